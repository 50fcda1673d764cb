/*
 * Splits an input stream into transport packets with three states: a two-byte magic value, then a
 * header, then a payload whose length is the packet size minus the header size. A keep-alive magic
 * value is reported and parsing stays in the magic state. Each finished packet goes to the
 * listener with its buffered payload, and then the parser resets. setSink must come first, since
 * every stage calls the listener.
 */
package com.pelvitec.transport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class Z7TransportProtocolParser {

	public static final int INPUT_MODE_BLOCKING = 0;
	public static final int INPUT_MODE_NONBLOCKING = 1;

	// Parsing states
	//
	private static final int INPUT_STATE_READING_MAGIC_BYTES = 0;
	private static final int INPUT_STATE_READING_HEADER = 1;
	private static final int INPUT_STATE_READING_BODY = 2;

	protected static final Logger m_logger = Logger.getLogger("com.pelvitec.transport.Z7TransportProtocolParser");

	protected short m_nMagicBytes = 0;

	// Buffer and parsing data.  The size of the data buffer
	// is m_nBodyLength (the length of the packet excluding header)
	// m_nParsePos holds the number of bytes parsed
	//
	protected byte[] m_abDataBuffer = null;
	/**
	 * In the body state this is also the index in m_abDataBuffer where the next read lands.
	 */
	protected int m_nParsePos = 0;	
	protected int m_nBodyLength = 0;

	// after receiving full header, this is set
	//
	protected Z7TransportPacketHeader m_header = null;

	// Sink for data read from our InputStream
	//
	protected Z7TransportProtocolListener m_sink = null;

	// State of the Parser's input processing
	//
	protected int m_nInputState = INPUT_STATE_READING_MAGIC_BYTES;
	protected int m_nInputMode = INPUT_MODE_BLOCKING;

	public Z7TransportProtocolParser() {
	}

	public void setSink( Z7TransportProtocolListener sink ) {
		m_sink = sink;
	}

	public int getInputMode() {
		return m_nInputMode;
	}

	public void setInputMode( int nMode ) {
		m_nInputMode = nMode;
	}

	/**
	 * In blocking mode the loop runs until a read throws, for example at end of stream. In
	 * non-blocking mode it returns once available() reports nothing. State carries over between
	 * calls, so the next call resumes where this one stopped.
	 */
	public void process( InputStream is ) throws IOException {
		DataInputStream dis = new DataInputStream( is );
		
		while ( isStreamReadable( is ) ) {
			switch ( m_nInputState ) {
				case INPUT_STATE_READING_MAGIC_BYTES:
					m_nMagicBytes = dis.readShort();
					m_nParsePos += 2;
					processMagicBytes();
					break;

				case INPUT_STATE_READING_HEADER:
					m_header = new Z7TransportPacketHeader();
					m_header.deserialize( dis );

					m_nParsePos += m_header.size();
					// Only an oversized packet stops parsing; headers that fail other checks still
					// reach the listener. The size check runs last in isValid, so an oversized
					// packet reports 0x41 even when its version is also wrong.
					if ( !m_header.isValid() && m_header.getValidationReasonCode() == 0x41 ) {
						throw new IOException( "transport packet too large: " + m_header.getPacketSize() );
					}
					processHeader();
					break;

				case INPUT_STATE_READING_BODY:
					// Asks only for the bytes still missing, so a payload may take several passes
					// to complete.
					int nBytesRead = dis.read(m_abDataBuffer, m_nParsePos, m_nBodyLength - m_nParsePos);
					if (nBytesRead < 0) { throw new IOException("EOF return in InputStream.read"); }
					if (m_logger.isTraceEnabled()) { m_logger.trace("CE I/O thread read:" + nBytesRead + " bytes"); }
					m_nParsePos += nBytesRead;

					if ( m_nParsePos >= m_nBodyLength ) {
						processBody();
					}
					break;

			}	// switch m_nInputState
		
		} // while
	}

	public void reset() {

		// Release processing resources
		//
		m_nParsePos = 0;
		m_nBodyLength = 0;
		m_abDataBuffer = null;
		m_header = null;

		// Start from the top
		//
		setInputState( INPUT_STATE_READING_MAGIC_BYTES );
	}

	protected boolean isStreamReadable( InputStream is ) throws IOException {
		boolean bReadable = true;
		if ( m_nInputMode != INPUT_MODE_BLOCKING ) {
			int nAvailable = is.available();
			if ( nAvailable <= 0 ) {
				bReadable = false;
			}
		}
		return bReadable;
	}

	protected void processMagicBytes() throws IOException {

		// A keep-alive has no header, so the state stays at reading magic bytes.
		if ( m_nMagicBytes == -9510 ) {
			m_sink.onKeepAlive();
			m_nParsePos = 0;
		}
		else if ( m_nMagicBytes == 31287 ) {
			m_sink.onMagicBytes();
			setInputState( INPUT_STATE_READING_HEADER );
		}
		else {
			throw new IOException( "unrecognized transport packet magic bytes" );
		}
	}

	protected void processHeader() {
		m_sink.onHeader( m_header );

		// Buffer the packet payload
		//
		m_nBodyLength = m_header.getPacketDataSize();
		// A zero-length payload gets no buffer and is delivered at once.
		if ( m_nBodyLength > 0 ) {
			m_abDataBuffer = new byte[ m_nBodyLength ];
		}
		m_nParsePos = 0;

		setInputState( INPUT_STATE_READING_BODY );
		if ( m_nBodyLength == 0 ) {
			processBody();
		}
	}

	protected void processBody() {

		DataInputStream is = null;
		if ( m_nBodyLength > 0 ) {
			is = new DataInputStream( new ByteArrayInputStream( m_abDataBuffer ) );
		}

		// The stream is null for an empty payload, so listeners must accept null; reset then
		// readies the parser for the next magic value.
		m_sink.onPacket( m_header, is ); 

		reset();
	}

	protected void setInputState( int nState ) {
		m_nInputState = nState;
	}

}
