package com.pelvitec.eas.util;

import java.io.OutputStream;

/**
 * Base64-encoding output stream with android.util.Base64 flags.
 */
public class Base64OutputStream extends android.util.Base64OutputStream {

    public Base64OutputStream(OutputStream out, int flags) {
        super(out, flags);
    }
}
