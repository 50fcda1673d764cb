package com.pelvitec.Z7.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The implementation of UidGenerator for Z7 platform: UIDs start with a MAPI prefix, followed by a
 * Z7-Android-specific prefix, the device ID of the client and a random byte sequence.
 *
 */
public class Z7UidGenerator implements UidGenerator {

    private static final byte[] ANDROID_PREFIX =
        new byte[] { (byte) 'Z', (byte) '7', (byte) ':', (byte) 'A', (byte) 'N' };

    private static final byte[] MAPI_PREFIX =
        new byte[] { 0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xe0, 0x00, 0x74, (byte) 0xc5, (byte) 0xb7,
            0x10, 0x1a, (byte) 0x82, (byte) 0xe0, 0x08, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Encoded with the platform default charset.
     */
    private byte[] mDeviceId = null;

    public Z7UidGenerator(String deviceId) {
        if (deviceId != null) {
            mDeviceId = deviceId.getBytes();
        } else {
            // A null device id becomes 15 '0' characters.
            mDeviceId = "000000000000000".getBytes();
        }
    }

    /**
     * Generates a new UID for use as a message UID. The UID is coded as an sequence of bytes.
     * 
     * @return the UID for new message
     */
    @Override
    public byte[] generateUid() {
        // The random bytes are the only part that differs between calls. The prefixes and the
        // device id repeat.
        Random rnd = new Random();
        byte[] randomPart = new byte[64];
        rnd.nextBytes(randomPart);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(MAPI_PREFIX);
            stream.write(ANDROID_PREFIX);
            stream.write(mDeviceId);
            stream.write(randomPart);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Layout: 20-byte MAPI prefix, 5-byte "Z7:AN", device id bytes, then 64 random bytes. With
        // a 15-byte id that makes 104 bytes.
        return stream.toByteArray();
    }
}
