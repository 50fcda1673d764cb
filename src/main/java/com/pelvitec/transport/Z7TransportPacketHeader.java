/*
 * Holds the header that comes before each transport packet and converts it to and from bytes.
 * Writing emits the magic value, version, opcode, total packet size, both addresses, the relay
 * hint and any optional attributes, with the opcode's high bit marking that attributes follow.
 * Reading starts after the magic value and strips that bit again. Validity is worked out on first
 * request and cached until deserialize or reset clears it. The protocol, the encryption flag and
 * the validation state stay in memory only.
 */
package com.pelvitec.transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Z7TransportPacketHeader
{
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.transport.Z7TransportPacketHeader");

	/**
	 * Null or empty means no attributes are written; only non-empty ones set the opcode flag and
	 * count toward size().
	 */
	private Z7OptionalAttributes	m_optionalAttributes;
	private Z7TransportAddress      m_sourceAddress;
	private Z7TransportAddress      m_destinationAddress;
 	private byte                 	m_relayIdHint;
	private byte                 	m_version;
	private byte                 	m_opcode;
	private int                  	m_packetSize;
	private boolean					m_validated;
	private boolean					m_valid;
	private byte 					m_reasonCode;
	private boolean					m_payloadEncrypted;
	private int						m_protocol;
	
    public static final int Z7_TRANSPORT_PACKET_HEADER_PROTOCOL_TCP  = 0;
    public static final int Z7_TRANSPORT_PACKET_HEADER_PROTOCOL_SMS  = 1;
    
    /**
     * Opcodes are bytes, so this bit is also their sign bit, and serialize therefore rejects any
     * negative opcode.
     */
    protected static final int OPTIONAL_HEADER_ATTRIBUTES_EXIST_FLAG = 128; // high bit is set in opcode
    
	public Z7TransportPacketHeader() {
		m_sourceAddress           = new Z7TransportAddress();
		m_destinationAddress      = new Z7TransportAddress();
	}
	
	/**
	 * Lets one instance be reused for another packet; the address objects are kept and reset in
	 * place, not replaced.
	 */
	public void reset() {
		m_optionalAttributes = null;
	 	m_version = 0;
		m_opcode = 0;
		m_packetSize = 0;
		m_sourceAddress.reset();
		m_destinationAddress.reset();
		m_relayIdHint = 0;
		m_validated = false;
		m_valid = false;
		m_reasonCode = 0;
		m_payloadEncrypted = false;
	    m_protocol = 0;
	}
	
	public Z7TransportPacketHeader(byte[] byteArray) {
		init(byteArray, 0);
	}
	
	public Z7TransportPacketHeader(byte[] byteArray, int offset) {
		init(byteArray, offset);
	}
	
	/**
	 * Reads from offset with no magic value, because deserialize starts at the version byte.
	 * Running past the array end becomes an EOFException, wrapped here in a RuntimeException.
	 */
	public void init(byte[] byteArray, int offset) {
		try {
			deserialize(new DataInputStream(new OffsetByteArrayInputStream(byteArray, offset)));
		} catch (IOException ex) { throw new RuntimeException(ex); }
	}
	
	public Z7TransportPacketHeader(byte version, byte opcode, int packetSize, Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, byte relayIdHint) {
		m_sourceAddress           = sourceAddress;
		m_destinationAddress      = destinationAddress;
		m_relayIdHint             = relayIdHint;
	 	m_version                 = version;
		m_opcode                  = opcode;
		m_packetSize			  = packetSize;
		m_validated = false;
		m_valid = false;
		m_reasonCode = 0;
		m_payloadEncrypted = false;
	    m_protocol = 0;
	}

	public Z7TransportPacketHeader(Z7TransportPacketHeader header) {
		m_sourceAddress           = new Z7TransportAddress(header.m_sourceAddress);
		m_destinationAddress      = new Z7TransportAddress(header.m_destinationAddress);
		m_relayIdHint             = header.m_relayIdHint;
	 	m_version                 = header.m_version;
		m_opcode                  = header.m_opcode;
		m_packetSize			  = header.m_packetSize;
		m_validated = header.m_validated;
		m_valid = header.m_valid;
		m_reasonCode = header.m_reasonCode;
		m_payloadEncrypted = header.m_payloadEncrypted;
	    m_protocol = header.m_protocol;
	}
	
	public byte getVersion() { return m_version; }
	public byte getOpcode()  { return m_opcode;  }
	public int  getPacketSize() { return m_packetSize; }
	/**
	 * The packet size counts the header as well, so a packetSize of 100 with no attributes leaves
	 * 100 - 25 = 75 payload bytes.
	 */
	public int  getPacketDataSize() { return m_packetSize - size(); }
	/**
	 * Of the 25 fixed bytes, the fields serialize writes directly take 9 (2 magic, 1 version, 1
	 * opcode, 4 size, 1 relay hint); the other 16 are counted for the two address encodings.
	 */
	public int size() {
		// fixed part of the header, including the magic bytes
		int result = 25;
		if (hasOptionalAttributes()) { result += m_optionalAttributes.sizeInBytes(); }
		return result;
	}
	public void setPacketSize(int packetSize) { m_packetSize = packetSize; }
	
	public Z7TransportAddress getSourceAddress() { return m_sourceAddress; }
	public Z7TransportAddress getDestinationAddress() { return m_destinationAddress; }
 
	public byte	getRelayIdHint() { return m_relayIdHint; }
	public void setRelayIdHint(byte value) { m_relayIdHint = value; }
	
	public void setPacketVersion(byte value) { m_version = value; }
	public void setPacketOpcode(byte value) { m_opcode  = value;  }

	/**
	 * The first call computes the result and caches it, and the setters never clear the cache, so
	 * later field changes keep the old answer until deserialize or reset. Each failing check
	 * overwrites the reason, so the last one wins: version 2 with packetSize 6000000 reports 0x41,
	 * not 0x00.
	 */
	public boolean isValid() {
		if (m_validated) {
			return m_valid;
		} else {
			m_validated = true;
			m_valid = true;
			m_reasonCode = 0;

			// Only version 1 passes. A bad version gives reason 0x00, the same value as a cleared
			// reason, so a zero reason alone does not mean the header is valid.
			if (m_version < 1 || m_version > 1) {
				m_valid = false;
				m_reasonCode = 0x00;	// Unknown version
			}
			// Opcodes 0 to 7 pass, though getOpcodeString names only 0 to 6.
			if (m_opcode > 7) {
				m_valid = false;
				m_reasonCode = 0x01;	// Unknown opcode
			}
			// The limit is 5 * 1024 * 1024 bytes of total packet size; the parser turns this
			// reason into an IOException.
			if (m_packetSize > 5242880) {
				m_valid = false;
				m_reasonCode = 0x41;	// Received packet too large
			}
			
			return m_valid;
		}
	}
	public byte getValidationReasonCode() {
		isValid();
		return m_reasonCode;
	}

	public boolean isPayloadEncrypted() { return m_payloadEncrypted; }
	public void setPayloadEncrypted(boolean value) { m_payloadEncrypted = value; }
	
    public void setProtocol(int proto) { m_protocol = proto;  }
    public int getProtocol() { return m_protocol; }
    
    public void setOptionalAttributes(Z7OptionalAttributes optionalAttributes) {
        m_optionalAttributes = optionalAttributes;
    }
    
    public Z7OptionalAttributes getOptionalAttributes() { return m_optionalAttributes; }
    
	/**
	 * The opcode's high bit must be clear because it is set here to mark attributes: opcode 3 with
	 * non-empty attributes is written as 0x83. Any failure, this check included, is logged and
	 * rethrown as an IOException that keeps only the message.
	 */
	public void serialize(DataOutputStream os) throws IOException {
	    try {
	        boolean hasOptionalAttributes = hasOptionalAttributes();
	        byte resultOpcode = m_opcode;
	        if ((resultOpcode & OPTIONAL_HEADER_ATTRIBUTES_EXIST_FLAG) != 0) { throw new IllegalStateException("Provided opcode " + resultOpcode + " high order bit must not be used"); }
	        if (hasOptionalAttributes) { resultOpcode |= OPTIONAL_HEADER_ATTRIBUTES_EXIST_FLAG; }
    	    os.writeShort(31287);
    		os.write(m_version);
    		os.write(resultOpcode);
    		os.writeInt(m_packetSize);
    		m_sourceAddress.serialize(os);
    		m_destinationAddress.serialize(os);
    		os.write(m_relayIdHint);
    		if (hasOptionalAttributes) { m_optionalAttributes.write(os); }
	    } catch (Exception e) { 
	        m_logger.warn("Error attempting to serialize the transport header[reason = " + e.getMessage() + "] buffer = " 
	                + os + " m_sourceAddress=" + m_sourceAddress + " m_destinationAddress=" + m_destinationAddress, e);
	        throw new IOException(e.getMessage());
	    }
	}
	/**
	 * The output starts with the magic value, so reading it back through init needs offset + 2.
	 */
	public void serialize(byte[] byteArray, int offset) {
		try {
			serialize(new DataOutputStream(new OffsetByteArrayOutputStream(byteArray, offset)));
		} catch (IOException ex) { throw new RuntimeException(ex); }		
	}
	
	/**
	 * The caller must already have consumed the magic value. No field is checked here; callers use
	 * isValid afterwards.
	 */
	public void deserialize(DataInputStream is) throws IOException {
		m_version             = is.readByte();
		m_opcode              = is.readByte();
		m_packetSize          = is.readInt();
		// After a byte-array constructor the addresses are still null, so they are created before
		// being filled.
		if (m_sourceAddress == null) { m_sourceAddress = new Z7TransportAddress(); }
		m_sourceAddress.deserialize(is);
		if (m_destinationAddress == null) { m_destinationAddress = new Z7TransportAddress(); }
		m_destinationAddress.deserialize(is);
		m_relayIdHint         = is.readByte();
		boolean optionAttributesExist = false;
		// XOR clears the flag because it is known to be set (0x83 becomes 3), so getOpcode and
		// isValid see the plain opcode.
		if (hasOptionalAttributes(m_opcode)) {
		    optionAttributesExist = true;
            m_opcode = (byte) (m_opcode ^ OPTIONAL_HEADER_ATTRIBUTES_EXIST_FLAG);
		}
		// These fields are not on the wire, so they are cleared to keep a reused instance from
		// carrying over the previous packet's state.
		m_validated = false;
		m_valid = false;
		m_reasonCode = 0;
		m_payloadEncrypted = false;
        m_protocol = 0;
        m_optionalAttributes = null;
        if (optionAttributesExist) {
            m_optionalAttributes = new Z7OptionalAttributes(); 
            m_optionalAttributes.read(is);
        }
	}

    private static boolean hasOptionalAttributes(byte opcode) {
        return (opcode & OPTIONAL_HEADER_ATTRIBUTES_EXIST_FLAG) != 0;
    }
	
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("Z7TransportPacketHeader : ");
	    sb.append("version = ").append(m_version).append(", opcode = ").append(m_opcode).append(", packetSize = ").append(m_packetSize);
	    sb.append(", src = ").append(m_sourceAddress).append(", dst = ").append(m_destinationAddress).append(", relayIdHint = ").append(m_relayIdHint);
	    sb.append(", optionalAttributes = ").append(m_optionalAttributes);
	    return sb.toString();
	}
	
	private boolean hasOptionalAttributes() {
	    return  m_optionalAttributes != null && !m_optionalAttributes.isEmpty();
	}

    public String getOpcodeString() {
		String opcode = null;
        switch (m_opcode) {
    		case 0:	opcode = "data"; break;
    		case 1:	opcode = "ACK"; break;
    		case 2:	opcode = "NACK"; break;
    		case 3:	opcode = "ping"; break;
    		case 4:	opcode = "PACK"; break;
    		case 5:	opcode = "status"; break;
            case 6:	opcode = "resolve"; break;
            default:	opcode = "unknown("+m_opcode+")";
		    }
        return opcode;
	}

	public String getOpcodeString2()
	{
		String opcode = null;
        switch (m_opcode)
		{
        	case 0:	opcode = "a data message"; break;
        	case 1:	opcode = "an acknowledgment"; break;
        	case 2:	opcode = "a not acknowledged"; break;
        	case 3:	opcode = "a ping"; break;
        	case 4:	opcode = "a partial acknowledgment"; break;
        	case 5:	opcode = "a status packet"; break;
        	case 6:	opcode = "a resolve"; break;
        	default:	opcode = "an unknown";
		}
		return opcode;
	}

    /**
     * Reads the caller's array in place from offset and returns -1 at its end. Only single-byte
     * read is defined, so DataInputStream pulls one byte at a time.
     */
    private static class OffsetByteArrayInputStream extends InputStream {
        private byte buf[];
        private int pos;

        public OffsetByteArrayInputStream(byte buf[], int offset) {
            this.buf = buf;
            this.pos = offset;
        }

        public int read() {
        	return (pos < buf.length) ? (buf[pos++] & 0xff) : -1;
        }
    }

	/**
	 * Writes into the caller's array from offset. When a write would pass the end, it continues in
	 * a larger copy (double the length, or one more byte if that is bigger) that only this stream
	 * refers to.
	 */
	private static class OffsetByteArrayOutputStream extends OutputStream {
		private byte buf[];
		private int count;

		public OffsetByteArrayOutputStream(byte buf[], int offset) { this.buf = buf; this.count = offset; }

		public synchronized void write(int b) {
			int newcount = count + 1;
 			if (newcount > buf.length) {
                byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
                System.arraycopy(buf, 0, newbuf, 0, buf.length);
                buf = newbuf;
			}
			buf[count] = (byte)b;
			count = newcount;
		}
	}
}
