package com.pelvitec.transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Endpoint address: NOC id, host id and instance id. On the wire it is 8 bytes: the NOC id in 3
 * bytes (signed), the host id in 4 and the instance id in 1, all big-endian. Its string form is
 * "noc-host-instance".
 */
public class Z7TransportAddress {

    public static final int SIZE = 8;

    private int m_nocId;
    private int m_hostId;
    private byte m_instanceId;

    public Z7TransportAddress() {
    }

    public Z7TransportAddress(int nocId, int hostId, byte instanceId) {
        m_nocId = nocId;
        m_hostId = hostId;
        m_instanceId = instanceId;
    }

    public Z7TransportAddress(Z7TransportAddress base, byte instanceId) {
        this(base.m_nocId, base.m_hostId, instanceId);
    }

    public Z7TransportAddress(Z7TransportAddress other) {
        setAddress(other);
    }

    public Z7TransportAddress(byte[] data) {
        this(data, 0);
    }

    public Z7TransportAddress(byte[] data, int offset) {
        initialize(data, offset);
    }

    /** Parses the toString() form; null or empty gives the zero address. */
    public Z7TransportAddress(String s) {
        if (s != null && s.length() > 0) {
            int firstDash = s.indexOf('-', 1);
            int secondDash = s.indexOf('-', firstDash + 2);
            m_nocId = Integer.parseInt(s.substring(0, firstDash));
            m_hostId = Integer.parseInt(s.substring(firstDash + 1, secondDash));
            m_instanceId = Byte.parseByte(s.substring(secondDash + 1));
        }
    }

    public int getNOCId() {
        return m_nocId;
    }

    public int getHostId() {
        return m_hostId;
    }

    public byte getInstanceId() {
        return m_instanceId;
    }

    public void setInstanceId(byte instanceId) {
        m_instanceId = instanceId;
    }

    public void setAddress(Z7TransportAddress other) {
        m_nocId = other.m_nocId;
        m_hostId = other.m_hostId;
        m_instanceId = other.m_instanceId;
    }

    public void reset() {
        m_nocId = 0;
        m_hostId = 0;
        m_instanceId = 0;
    }

    public void initialize(byte[] data) {
        initialize(data, 0);
    }

    public void initialize(byte[] data, int offset) {
        m_nocId = (data[offset] << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
        m_hostId = (data[offset + 3] << 24) | ((data[offset + 4] & 0xff) << 16) | ((data[offset + 5] & 0xff) << 8) | (data[offset + 6] & 0xff);
        m_instanceId = data[offset + 7];
    }

    public byte[] toByteArray() {
        return new byte[] { (byte) (m_nocId >> 16), (byte) (m_nocId >> 8), (byte) m_nocId, (byte) (m_hostId >> 24),
                (byte) (m_hostId >> 16), (byte) (m_hostId >> 8), (byte) m_hostId, m_instanceId };
    }

    public void serialize(DataOutputStream os) throws IOException {
        os.write(toByteArray());
    }

    public void serialize(byte[] data, int offset) {
        System.arraycopy(toByteArray(), 0, data, offset, SIZE);
    }

    public void deserialize(DataInputStream is) throws IOException {
        byte[] b = new byte[SIZE];
        is.readFully(b);
        initialize(b, 0);
    }

    /** Same NOC and host, whatever the instance. */
    public boolean equalsBase(Z7TransportAddress other) {
        return other != null && other.m_nocId == m_nocId && other.m_hostId == m_hostId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Z7TransportAddress && equalsBase((Z7TransportAddress) o)
                && ((Z7TransportAddress) o).m_instanceId == m_instanceId;
    }

    @Override
    public int hashCode() {
        return (m_nocId * 31 + m_hostId) * 31 + m_instanceId;
    }

    @Override
    public String toString() {
        return m_nocId + "-" + m_hostId + "-" + m_instanceId;
    }
}
