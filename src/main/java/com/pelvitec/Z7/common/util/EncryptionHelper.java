package com.pelvitec.Z7.common.util;

import com.pelvitec.Z7.shared.Z7Logger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper
{
    // Use DESede encrytion.
    // Simple DES encryption is not secure anymore because of small key space
    // This implementation uses ECB mode
    // Algorithm: CBC would be the most secure (and correct for data 
    // longer than the block size), but requires handling of initial vector and padding which need handling of correct data size

	private static final String TAG = "EncryptionHelper";
	private static final String mEncoding = "UTF-8";

	public enum Algorithm
	{
		TripleDES,
		DES
	}
	
    private Cipher mCipher = null;
    private Key mKey = null;
    
    public EncryptionHelper(byte[] nArrKeyIn)
    {
        initialize(nArrKeyIn, Algorithm.TripleDES);
    }
    
    public EncryptionHelper(byte[] nArrKeyIn, Algorithm nType)
    {
        initialize(nArrKeyIn, nType);
    }
    
    public void initialize(byte[] nArrKeyIn, Algorithm nType)
    {
        try 
        {
            mKey = generateKey(nType, nArrKeyIn); 
            switch (nType) {
                case TripleDES:
                    mCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                    break;
                case DES:
                    mCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            handleException(e);
            throw new IllegalStateException("EncryptionHelper initialization failed", e);
        }
    }
    
    /**
     * Create a base64 encrypted (i.e. readable) form of a string
     * @param strData
     * @return
     */
  
    public String encryptAndBase64Encode(String strData)
    {
        String result = null;
        try 
        {
            result = new String(Base64.encode(encryptToByte(strData)));
        }
        catch (Exception e)
        {
            // Ignore
            handleException(e);
        }
        return result;
    }
    
    /**
     * Encrypt a string
     * @param strData
     * @return
     */
    public byte[] encryptToByte(String strData)
    {
        byte[] result = null;
        try 
        {
            
            byte[] plain = strData.getBytes(mEncoding);
            result = encryptToByte(plain);
        }
        catch (Exception e)
        {
            // Ignore
            handleException(e);
        }
        return result;
    }
    
    /**
     * Encrypt a byte array
     * @param plain
     * @return
     */
    public byte[] encryptToByte(byte[] plain)
    {
        byte[] encrypt = null;
        try 
        {
            mCipher.init(Cipher.ENCRYPT_MODE, mKey);
            encrypt = mCipher.doFinal(plain);
        }
        catch (Exception e)
        {
            // Ignore
            handleException(e);
        }
        return encrypt;
    }
    
    /**
     * Get the decrypted form of a base 64 encrypted
     * @param strData
     * @return
     */
    public String decryptBase64Encoded(String strData)
    {
        return decrypt(strData != null ? Base64.decode(strData) : null);
    }
    
    /**
     * Decrypt a byte array
     * @param encryptedData
     * @return
     */
    public String decrypt(byte[] encryptedData)
    {
        String result = null;
        try {
            result = new String(decryptToByte(encryptedData), mEncoding);
        } catch (Exception e) {
            // Ignore
            handleException(e);
        }
        return result;
    }
    
    /**
     * Decrypt a byte array and return byte array instead of string
     * @param encrypt
     * @return
     */
    public byte[] decryptToByte(byte[] encrypt)
    {
    	byte[] decrypt = null;
        try {
            mCipher.init(Cipher.DECRYPT_MODE, mKey);
            decrypt = mCipher.doFinal(encrypt);
        } catch (Exception e) {
            // Ignore
            handleException(e);
        }
        return decrypt;
    }
    
    // Just log this exceptions for debugging. These exceptions
    // should not happen. If there is no cipher or the encrypting mechanism
    // does not work at all, this class should be changed.
    private void handleException(Exception e)
    {
    	Z7Logger.e(TAG, "exception", e);
    }


    private Key generateKey(Algorithm algorithm, byte[] nArrKeyIn) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException        
    {
        Key key = null;
        switch ( algorithm ) {
            case TripleDES:
                // Triple DES (24 bytes)
                byte[] arrDesKey = nArrKeyIn;
                
                // In case fewer than 24 bytes are given, extend with filler bytes.
                int nNeededLength = 24;
                int nKeyInLength = nArrKeyIn.length;
                if (nKeyInLength < nNeededLength) {
                    arrDesKey = new byte[nNeededLength];
                    System.arraycopy(nArrKeyIn, 0, arrDesKey, 0, nKeyInLength);
                    
                    fillKeyData(arrDesKey, nKeyInLength);
                }
                
                KeySpec ks = new DESedeKeySpec(arrDesKey);
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
                key = skf.generateSecret(ks);
                break;
            case DES:
                KeySpec ks1 = new DESKeySpec(nArrKeyIn);
                SecretKeyFactory skf1 = SecretKeyFactory.getInstance("DES");
                key = skf1.generateSecret(ks1);
                break;
            default:
                key = new SecretKeySpec(nArrKeyIn, algorithm.toString());
        }
        
        
        return key;
    }
    
    /**
     * Fill in the key data. Important is that the key size is at least 24
     * @param arrKeyInOut
     * @param nStart Offset to start with
     */
    private void fillKeyData(byte[] arrKeyInOut, int nStart)
    {
        // Add some pseudo data in a deterministic way
        
        for (int i = nStart; i < arrKeyInOut.length; ++i) 
        {
            // initial seed
            arrKeyInOut[i] = (byte)(arrKeyInOut[0] ^ i);
            
            // add some pseudo data
            for (int j = i - nStart; j < i; ++j) {
                arrKeyInOut[i] ^= (arrKeyInOut[j] * 38) ^ j;
            }
        }
    }

}
