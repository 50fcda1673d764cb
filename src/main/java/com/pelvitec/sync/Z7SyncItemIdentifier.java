package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.io.OutputStream;

/*
    This class represents a sync item identifier which uniquely identifies sync 
    items at the sync storage during sync data communication. 
    
    The abstract representation enables the protocol handler to store the information 
    in any native format, e.g. a simple string or even a native object. 

    The protocol handler also needs to implement methods to copy, compare and 
    perform serialization and de-serialization of the sync item identifiers.
*/

public abstract class Z7SyncItemIdentifier 
{
	
	public abstract short getDataType();
	
    /**
     * This overloads rather than overrides Object.equals, so collections and Object-typed callers
     * do not use it.
     */
    public abstract boolean equals(Z7SyncItemIdentifier itemNativeIdentifier);

    /**
     * Compares a sync item identifier to another object of the same type.
     * 
     * This method is a helper method that should be used by the protocol implementation instead of 
     * the <code>equals</code> method because it can handle null objects. 
     */
    public static boolean isEqual(Z7SyncItemIdentifier identifierA, Z7SyncItemIdentifier identifierB) 
    {
        // The same reference, including both being null, is equal.
        if (identifierA == identifierB)
            return true;
        
        // Exactly one null is unequal, so the equals implementations never receive null from here.
        if (identifierA == null || identifierB == null)
            return false;
            
        return identifierA.equals(identifierB);
    }    
    
    @Override
    public abstract Z7SyncItemIdentifier clone();
    
    public abstract Z7Result serialize(OutputStream outStream);

    public abstract Z7Result deserialize(InputStream inStream);

    public abstract Z7SyncItemIdentifier normalize();    
    
    public abstract String toNativeId();
}
