package com.pelvitec.eas.util;

/**
 * RFC 2047 encoding of header text, done by mime4j.
 */
public class EncoderUtil {

    public enum Usage { TEXT_TOKEN, WORD_ENTITY }

    public static String encodeIfNecessary(String text, Usage usage, int usedCharacters) {
        return org.apache.james.mime4j.codec.EncoderUtil.encodeIfNecessary(text,
                org.apache.james.mime4j.codec.EncoderUtil.Usage.valueOf(usage.name()), usedCharacters);
    }
}
