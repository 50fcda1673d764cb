package com.pelvitec.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.pelvitec.Z7.util.TextUtil;

/** Accumulates data and gives its MD5 as lower-case hex. */
public class Md5Calculator {

    private final MessageDigest m_digest;

    public Md5Calculator() {
        try {
            m_digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(String s) {
        if (s != null) {
            update(s.getBytes(Charset.forName("UTF-8")));
        }
    }

    public void update(byte[] data) {
        m_digest.update(data);
    }

    public String md5() {
        return TextUtil.toHex(m_digest.digest());
    }
}
