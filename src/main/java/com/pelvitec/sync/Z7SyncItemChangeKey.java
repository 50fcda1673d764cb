/*
 * Contract for a change key: a string form, comparison with another key, and stream serialization
 * that reports a Z7Result.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.io.OutputStream;

public interface Z7SyncItemChangeKey
{
    public String getSerializedValue();

    /**
     * This overloads Object.equals instead of overriding it, so code that calls equals(Object)
     * does not reach this method.
     */
    public boolean equals(Z7SyncItemChangeKey compareTo);

    public Z7Result serialize(OutputStream output);

    public Z7Result deserialize(InputStream input);
        
}
