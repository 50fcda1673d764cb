/*
 * Encrypts a byte payload with AES in CBC mode and authenticates it with a truncated HMAC, and
 * reverses both steps. encryptAndSign builds one buffer holding a random leading block, the
 * 16-byte HMAC of the plaintext, the plaintext and 1 to 16 pad bytes, then encrypts it under an
 * all-zero IV. decryptAndVerify decrypts, checks the padding and the HMAC, and returns the
 * plaintext or null. Mac and Cipher objects are kept per thread, and after a failure the calling
 * thread's instance is replaced from the provider recorded at construction.
 */
package com.pelvitec.security;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/* AES encryption and HMAC signing helper. */
class AES { 

  /**
   * Cipher block length in bytes; the leading random block, the HMAC slot and the pad range are
   * all measured in it.
   */
  public static final int BLOCK_SIZE=16;
  private static final String HMAC_ALGORITHM = "HmacMD5";
  /**
   * encryptAndSign copies BLOCK_SIZE bytes of the HMAC, so this must stay equal to BLOCK_SIZE.
   */
  public static final int HMAC_LENGTH = 16;

  public static final String KEYGENERATOR_ALGORITHM="AES";
  /**
   * NoPadding means every input given to this cipher must be a whole number of blocks, which is
   * why the code adds and checks its own pad bytes.
   */
  public static final String CBC_CIPHER_ALGORITHM="AES/CBC/NoPadding";

  private static final boolean _CIPHERBUG = true;

  private static final Logger m_logger = Logger.getLogger(AES.class);

  /**
   * Every cipher here uses this IV; in CBC the random first plaintext block changes every later
   * ciphertext block instead.
   */
  public static byte[] m_zero = new byte[BLOCK_SIZE];
  static {
    for ( int i=0;i<BLOCK_SIZE;i++ )  m_zero[i] = (byte)0;
  }


  /**
   * Held per thread because a Mac carries state between init and doFinal; if the algorithm is
   * missing initialValue yields null and the thread's first use fails with NullPointerException.
   */
  private ThreadLocal m_mac = 
    new ThreadLocal() {
      public Object initialValue() {
        Mac mac = null;
        try {
          mac = Mac.getInstance(HMAC_ALGORITHM);
        }  catch (Exception ex) {
        }
        return mac;
      }
    };
  
  /**
   * Same per-thread scheme as m_mac, for the CBC cipher.
   */
  private ThreadLocal m_cbcCipher = 
    new ThreadLocal() {
      public Object initialValue() {
        Cipher cipher = null;
        try {
          cipher = Cipher.getInstance(CBC_CIPHER_ALGORITHM);
        } catch (Exception ex) {
        }
        return cipher;
      }
    };

  private KeyGenerator m_keygen;
  /**
   * Recorded so that createMACInstance and createCBCCipherInstance build replacements from the
   * same providers.
   */
  private Provider m_macProvider;
  private Provider m_cbcCipherProvider;

  /* Constructor. */
  AES() throws Exception {
    // The constructing thread's instances are set directly so an unavailable algorithm throws
    // here; other threads get theirs from initialValue.
    m_keygen = KeyGenerator.getInstance(KEYGENERATOR_ALGORITHM);
    m_keygen.init(SecurityUtil.m_prng);
    m_mac.set(Mac.getInstance(HMAC_ALGORITHM));
    m_macProvider = ((Mac)m_mac.get()).getProvider();
    m_cbcCipher.set(Cipher.getInstance(CBC_CIPHER_ALGORITHM));
    m_cbcCipherProvider = ((Cipher)m_cbcCipher.get()).getProvider();
  }

  /* Generate a new, random, symmetric key. */
  byte[] generateRandomKey() {
    Key key = m_keygen.generateKey();
    return key.getEncoded();
  }

  /* Generate a random IV block and copy it into buf. */
  public static void nextIV(byte[] buf, int offset) {
    // Writes BLOCK_SIZE random bytes at buf[offset]; buf needs at least offset + 16 bytes or
    // arraycopy throws.
    byte[] iv = new byte[BLOCK_SIZE];
    SecurityUtil.m_prng.nextBytes(iv);
    System.arraycopy(iv, 0, buf, offset, BLOCK_SIZE);
  }

  /* Truncate an HMAC and return the truncated value. */
  public static byte[] truncateHMAC(byte[] src) {
    byte[] result;
    // Null and arrays of HMAC_LENGTH bytes or fewer come back as the same array; a 20-byte SHA1
    // value is cut to its first 16 bytes.
    if ( src != null && src.length > HMAC_LENGTH ) {
      result = new byte[HMAC_LENGTH];
      System.arraycopy(src, 0, result, 0, HMAC_LENGTH);
    } else {
      result = src;
    }
    return result;
  }

  private byte[] computeHMAC(byte[] key,byte[] appdata) throws Exception {
    SecretKeySpec rawKey = new SecretKeySpec(key,"MD5");
    try {
      ((Mac)m_mac.get()).init(rawKey);
      byte[] hmac = ((Mac)m_mac.get()).doFinal(appdata);
      return hmac;
    } catch (Exception ex) {
      // recreate the mac instance before rethrowing
      createMACInstance();
      throw ex;
    }
  }

  private byte[] sign(byte[] key,byte[] appdata) throws Exception {
    byte[] sig = computeHMAC(key,appdata);
    return truncateHMAC(sig);
  }

  /* Encrypt and sign appdata using the key. */
  byte[] encryptAndSign(byte[] key,byte[] appdata) throws Exception {
    byte[] hmac = sign(key,appdata);
    SecretKeySpec rawKey = new SecretKeySpec(key,KEYGENERATOR_ALGORITHM);
    IvParameterSpec params = new IvParameterSpec(m_zero);
    // padlen is always 1 to 16: a 20-byte payload gets 12 pad bytes and a buffer of 16 + 16 + 20 +
    // 12 = 64; a 32-byte payload gets a full block of 16.
    int padlen = BLOCK_SIZE - (appdata.length % BLOCK_SIZE);
    byte[] inbuf = new byte[BLOCK_SIZE + BLOCK_SIZE + appdata.length + padlen];

    // The random iv chaff is copied at the front of the buffer, followed by
    // the HMAC, followed by the app data, followed by the padding.
    nextIV(inbuf,0);
    System.arraycopy(hmac,0,inbuf,BLOCK_SIZE,BLOCK_SIZE);
    System.arraycopy(appdata,0,inbuf,BLOCK_SIZE+BLOCK_SIZE,appdata.length);
    // Each pad byte holds padlen, so the last decrypted byte tells decryptAndVerify how many bytes
    // to strip.
    for ( int i=inbuf.length-padlen; i<inbuf.length; i++ )
      inbuf[i] = (byte)padlen;

    try {
      ((Cipher)m_cbcCipher.get()).init(Cipher.ENCRYPT_MODE, rawKey, params);
      byte[] ciphertext =
        ((Cipher)m_cbcCipher.get()).doFinal(inbuf, 0, inbuf.length);
      return ciphertext;
    } catch (Exception ex) {
      // recreate the cipher instance before rethrowing
      createCBCCipherInstance();
      throw ex;
    }
  }

  /* Decrypt ciphertext and verify that it matches key. Returns null if it
     does not match. */
  byte[] decryptAndVerify(byte[] key,byte[] ciphertext) throws Exception {
    byte[] buf;
    int buflen;
    SecretKeySpec rawKey = new SecretKeySpec(key,KEYGENERATOR_ALGORITHM);
    IvParameterSpec params = new IvParameterSpec(m_zero);

    try {
      ((Cipher)m_cbcCipher.get()).init(Cipher.DECRYPT_MODE, rawKey, params);
      buf = ((Cipher)m_cbcCipher.get()).doFinal(ciphertext, 0, ciphertext.length);
      buflen = buf.length;
   } catch (Exception ex) {
      // recreate the cipher instance before rethrowing
      createCBCCipherInstance();
      throw ex;
    }
    // Fewer than two blocks cannot hold the leading block and the HMAC.
    if ( buflen < BLOCK_SIZE + BLOCK_SIZE ) return null;
    // The byte is signed, so a last byte above 127 gives a negative padlen and is rejected on the
    // next line.
    int padlen = (int)buf[buflen-1];
    if ( padlen <= 0 || padlen > BLOCK_SIZE ) return null;
    // With buflen 64 and padlen 12 this gives 64 - 32 - 12 = 20 payload bytes.
    int resultlen = buflen - BLOCK_SIZE - BLOCK_SIZE - padlen;
    if ( resultlen < 0 ) return null;
    int padDiff = 0;
    // Differences are OR-ed together rather than returning at the first bad byte, so the HMAC is
    // still computed before any rejection.
    for ( int i=buflen-padlen; i<buflen; i++ ) {
      padDiff |= buf[i] ^ padlen;
    }
    byte[] result = new byte[resultlen];
    System.arraycopy(buf,BLOCK_SIZE+BLOCK_SIZE,result,0,resultlen);
    byte[] hmac = sign(key,result);
    byte[] expected = new byte[hmac.length];
    // The expected HMAC is the second block of the decrypted buffer, matching where encryptAndSign
    // placed it.
    System.arraycopy(buf,BLOCK_SIZE,expected,0,hmac.length);
    boolean macOk = MessageDigest.isEqual(hmac, expected);
    // The non-short-circuit | evaluates both checks; any mismatch gives null, while cipher
    // failures such as a length that is not a whole number of blocks throw instead.
    if ( !macOk | padDiff != 0 ) return null;

    return result;
  }

  void createMACInstance() {
    try {
      // Only the calling thread's instance is replaced; a failure here is logged rather than
      // thrown, so the caller's original exception is the one that propagates.
      m_mac.set(Mac.getInstance(HMAC_ALGORITHM,m_macProvider));
    } catch (Exception ex) {
      m_logger.fatal("failed to instantiate mac",ex);
    }
  }

  void createCBCCipherInstance() {
    try {
      m_cbcCipher.set(
        Cipher.getInstance(CBC_CIPHER_ALGORITHM,m_cbcCipherProvider));
    } catch (Exception ex) {
      m_logger.fatal("failed to instantiate cbc cipher",ex);
    }
  }
  
}
