package com.pelvitec.transport;

import com.pelvitec.util.IntArrayMap;

import java.util.List;

/**
 * @classdesc
 * An object representing information about an endpoint owned by a client.
 * 
 */
public class Z7EndpointInfo
{
    private Z7TransportProfile m_profile;
    private List m_codecChain;
    /**
     * The current key, the public key and the previous key can each be null, for example the
     * previous key after the four-argument constructor.
     */
    private byte[] m_key;
    private byte[] m_publicKey;

    /** The previous encryption key. */
    private byte[] m_previousEncryptionKey;
    
    /**
     * These keys tie toIntArrayMap to the IntArrayMap constructor and must stay matched.
     * SHARED_SECRET is used by neither.
     */
    public static final int CODEC_CHAIN = 10000;
    public static final int KEY = 10001;
    public static final int PUBLIC_KEY = 10002;
    public static final int SHARED_SECRET = 10003;
    public static final int PROFILE = 10004;
    public static final int PREVIOUS_KEY = 10005;
    
    /**
     * @API{}
     * Creates a Z7EndpointInfo.
     * 
     * @param profile The Z7TransportProfile to use.
     * @param codecChain The codec chain to use.
     * @param key The key to use.
     * @param publicKey The public key
     * @param previousKey The previous key.
     * 
     * 
     */
    public Z7EndpointInfo(Z7TransportProfile profile, List codecChain, byte[] key, byte[] publicKey, byte[] previousKey)
    {
        m_profile = profile;
        m_codecChain = codecChain;
        m_key = key;
        m_publicKey = publicKey;
        m_previousEncryptionKey = previousKey;        
    }
    
    /**
     * Leaves the previous key null.
     */
    public Z7EndpointInfo(Z7TransportProfile profile, List codecChain, byte[] key, byte[] publicKey)
    {
        this(profile, codecChain, key, publicKey, null);
    }
    
    /**
     * @API{}
     * Creates a Z7EndpointInfo from an IntArrayMap.
     * 
     * @param data IntArrayMap containing values for this object.
     * 
     */
    public Z7EndpointInfo(IntArrayMap data)
    {
        // Reads back exactly the keys written by toIntArrayMap. The profile is always built from
        // the PROFILE entry.
        m_codecChain = data.getList(CODEC_CHAIN);
        m_key = data.getBytes(KEY);
        m_publicKey = data.getBytes(PUBLIC_KEY);
        m_profile = new Z7TransportProfile(data.getIntArrayMap(PROFILE));
        m_previousEncryptionKey = data.getBytes(PREVIOUS_KEY);
    }
    
    /**
     * @API{Endpoint, get, profile}
     * Retrieve the transport profile to use with this Z7EndpointInfo.
     * 
     * @return The profile to use with this Z7EndpointInfo.
     * @see Z7TransportProfile
     */
    public Z7TransportProfile getProfile()
    {
        return m_profile;
    }
    
    /**
     * @API{Endpoint, get, codecChain}
     * Retrieve the codec chain used for this Z7EndpointInfo.
     * 
     * @return The List of codecs used for this Z7EndpointInfo.
     * @see Z7TransportCodec
     */
    public List getCodecChain()
    {
        return m_codecChain;
    }
    
    /**
     * @API{Endpoint, get, key}
     * Retrieve the encryption key this Z7EndpointInfo.
     * 
     * @return The key of this object.
     */
    public byte[] getKey()
    {
        return m_key;
    }
    
    /**
     * @API{Endpoint, get, publicKey}
     * Retrieve the public key this Z7EndpointInfo.
     * 
     * @return The public key of this object.
     */
    public byte[] getPublicKey()
    {
        return m_publicKey;
    }

    /** Retrieves the previous encryption key used by this 
     * instance.
     *
     * */
    public byte[] getPreviousKey() {
        return m_previousEncryptionKey;
    }

    /**
     * @API{Endpoint, set, profile}
     * Set the transport profile to use with this Z7EndpointInfo.
     * 
     * @param profile The profile to use with this Z7EndpointInfo.
     * @see Z7TransportProfile
     */
    public void setProfile(Z7TransportProfile profile)
    {
        m_profile = profile;
    }
    
    /**
     * @API{Endpoint, set, codecChain}
     * Set the codec chain to use with this Z7EndpointInfo.
     * 
     * @param codecChain The List of codecs to use with this Z7EndpointInfo.
     * @see Z7TransportCodec
     */
    public void setCodecChain(List codecChain)
    {
        m_codecChain = codecChain;
    }
    
    /**
     * @API{Endpoint, set, key}
     * Set the encryption key this Z7EndpointInfo.
     * 
     * @param key The key to use for this object.
     */
    public void setKey(byte[] key)
    {
        m_key = key;
    }
    
    /**
     * @API{Endpoint, set, publicKey}
     * Set the public key this Z7EndpointInfo.
     * 
     * @param publicKey The public key to use for this object.
     */
    public void setPublicKey(byte[] publicKey)
    {
        m_publicKey = publicKey;
    }

    /** Sets the previous encryption key 
     * 
     * @param previous The previous encryption key.*/
    public void setPreviousKey( byte[] previous ) {
        m_previousEncryptionKey = previous;
    }
    
    
    /**
     * Only the profile is printed, so key material never appears in this string.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[profile=");
        sb.append(m_profile);
        
        return sb.toString();
    }
    
    public IntArrayMap toIntArrayMap()
    {
        // A null profile is written as an empty map so that PROFILE is always present for the
        // IntArrayMap constructor. The other fields are put as they are, nulls included.
        IntArrayMap profile = (m_profile==null) ? new IntArrayMap() : new IntArrayMap(m_profile);
        IntArrayMap data = new IntArrayMap();
        data.put(CODEC_CHAIN, m_codecChain);
        data.put(KEY, m_key);
        data.put(PUBLIC_KEY, m_publicKey);
        data.put(PROFILE, profile);
        data.put(PREVIOUS_KEY, m_previousEncryptionKey);
        
        return data;
    }
    
    public Object clone() {
        // The same list and key arrays are handed over, so this copy shares them with the
        // original, and changes to their contents show in both.
        return new Z7EndpointInfo(this.m_profile, this.m_codecChain, this.m_key, this.m_publicKey, this.m_previousEncryptionKey);
    }
}
