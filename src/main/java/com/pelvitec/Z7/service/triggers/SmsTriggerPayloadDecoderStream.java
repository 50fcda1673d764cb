package com.pelvitec.Z7.service.triggers;

import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.transport.Z7AESEncryptionCodec;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Yields the Base64-decoded payload, decrypted with the relay key by Z7AESEncryptionCodec.
 */
class SmsTriggerPayloadDecoderStream extends FilterInputStream
{
    SmsTriggerPayloadDecoderStream(String base64Content, byte[] relayKey)
    {
        super(createDecoderStream(base64Content, relayKey));
    }

    private static InputStream createDecoderStream(String base64Content, byte[] relayKey)
    {
        if (base64Content == null)
        {
            throw new IllegalArgumentException("null content passed to trigger decoder stream");
        }

        // Base64 text is ASCII, so the default charset used by getBytes does not change the bytes.
        InputStream contentStream = new ByteArrayInputStream(Base64.decode(base64Content.getBytes()));
        
        return Z7AESEncryptionCodec.getDecoder(relayKey, contentStream);
    }
}
