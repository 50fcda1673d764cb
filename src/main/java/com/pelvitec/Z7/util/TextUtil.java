package com.pelvitec.Z7.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import com.pelvitec.util.IOUtils;

public class TextUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Lower-case hex form of the bytes; null gives null. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] c = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            c[2 * i] = HEX[(data[i] >> 4) & 0xf];
            c[2 * i + 1] = HEX[data[i] & 0xf];
        }
        return new String(c);
    }

    /** Bytes of a hex string (either case); null gives null. */
    public static byte[] toByte(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the whole stream as text in the given charset, UTF-8 when it is missing or unknown. */
    public static String streamToString(InputStream is, String encoding) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        IOUtils.copy(is, os);
        Charset cs;
        try {
            cs = Charset.forName(encoding);
        } catch (Exception e) {
            cs = Charset.forName("UTF-8");
        }
        return new String(os.toByteArray(), cs);
    }

    public static String getUTF16LEString(byte[] data) {
        return data == null ? null : new String(data, Charset.forName("UTF-16LE"));
    }
}
