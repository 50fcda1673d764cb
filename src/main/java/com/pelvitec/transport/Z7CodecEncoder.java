package com.pelvitec.transport;

import java.io.IOException;

/**
 * This interface is used to "finish" a codec on the client,
 * basically it is used for a codec stream that is used for encoding
 * only to signal the stream that it needs to write out any closing chars
 * it might have.
 * 
 *
 */
public interface Z7CodecEncoder
{
	/**
	 * This method is used to signal the stream to finish
	 * its job.  The stream can write to the internal OutputStream
	 * if it needs to write closing chars or what not.
	 * 
	 * @throws IOException
	 */
	public void finishCodec() throws IOException;
}
