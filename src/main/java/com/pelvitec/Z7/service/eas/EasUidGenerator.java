/*
 * Supplies one shared UidGenerator whose ids are the bytes of a fresh random UUID string, encoded
 * with the platform default charset.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.util.UidGenerator;

import java.util.UUID;

public class EasUidGenerator implements UidGenerator {
    private static final UidGenerator mInstance = new EasUidGenerator();

    // Singleton
    private EasUidGenerator() {}

    public static UidGenerator getInstance() {
        return mInstance;
    }

    @Override
    public byte[] generateUid() {
        return UUID.randomUUID().toString().getBytes();
    }
}
