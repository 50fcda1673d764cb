package com.pelvitec.security;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.math.ec.rfc7748.X25519;

import com.pelvitec.transport.Z7TransportAddress;

/**
 * Key agreement (Curve25519), key derivation and AES encryption helpers.
 */
public class SecurityUtil {

    private static final Logger m_logger = Logger.getLogger(SecurityUtil.class);

    /** The built-in global key. */
    public static final byte[] SEVENKEY = { 0x37, 0x5a, 0x37, 0x2d, 0x47, 0x6c, 0x6f, 0x62, 0x61, 0x6c, 0x2d, 0x4b,
            0x65, 0x79, 0x2d, 0x31 };

    public static final SecureRandom m_prng = new SecureRandom();

    private static AES s_aes;

    public static byte[] generateRandomBytes(int count) {
        byte[] b = new byte[count];
        m_prng.nextBytes(b);
        return b;
    }

    /** Returns {private key, public key}, 32 bytes each. */
    public static Object[] generateCurve25519KeyPair() {
        byte[] priv = new byte[X25519.SCALAR_SIZE];
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePrivateKey(m_prng, priv);
        X25519.generatePublicKey(priv, 0, pub, 0);
        return new Object[] { priv, pub };
    }

    /** Returns the 32-byte shared secret, or null when a key is missing or invalid. */
    public static byte[] generateCurve25519SharedSecret(byte[] privateKey, byte[] publicKey) {
        if (privateKey == null || publicKey == null || privateKey.length != X25519.SCALAR_SIZE
                || publicKey.length != X25519.POINT_SIZE) {
            return null;
        }
        byte[] secret = new byte[X25519.POINT_SIZE];
        return X25519.calculateAgreement(privateKey, 0, publicKey, 0, secret, 0) ? secret : null;
    }

    public static byte[] deriveAESKey(byte[] ephemeralSharedSecret, byte[] sharedSecret,
            Z7TransportAddress initiator, Z7TransportAddress responder) {
        return deriveAESKey(ephemeralSharedSecret, sharedSecret, initiator, responder, 128);
    }

    /**
     * SHA-256 over both secrets and the NOC and host ids of both addresses (when given), cut to numBits.
     * Returns null when a secret is missing.
     */
    public static byte[] deriveAESKey(byte[] ephemeralSharedSecret, byte[] sharedSecret,
            Z7TransportAddress initiator, Z7TransportAddress responder, int numBits) {
        if (ephemeralSharedSecret == null || sharedSecret == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ephemeralSharedSecret);
            md.update(sharedSecret);
            for (Z7TransportAddress a : new Z7TransportAddress[] { initiator, responder }) {
                if (a != null) {
                    md.update(new Z7TransportAddress(a, (byte) 0).toByteArray());
                }
            }
            byte[] key = new byte[Math.min(numBits, 256) / 8];
            System.arraycopy(md.digest(), 0, key, 0, key.length);
            return key;
        } catch (Exception e) {
            m_logger.error("failed to derive AES key", e);
            return null;
        }
    }

    /** HMAC-SHA256 of the challenge under the key. */
    public static byte[] getAuthChallengeResponse(byte[] key, byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(challenge);
        } catch (Exception e) {
            m_logger.error("failed to compute challenge response", e);
            return null;
        }
    }

    private static synchronized AES aes() throws Exception {
        if (s_aes == null) {
            s_aes = new AES();
        }
        return s_aes;
    }

    /** Encrypts and signs data with AES.encryptAndSign; null on failure. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            return aes().encryptAndSign(key, data);
        } catch (Exception e) {
            m_logger.warn("encryption failed", e);
            return null;
        }
    }

    /** Decrypts and verifies data; null when the key is wrong or the data corrupt. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        try {
            return aes().decryptAndVerify(key, data);
        } catch (Exception e) {
            m_logger.warn("decryption failed: " + e);
            return null;
        }
    }
}
