package com.pelvitec.sync;

import java.io.IOException;
import java.io.InputStream;

// Interface to an object which provides an input stream when needed.
public interface InputStreamSource
{
	public void consumeStream() throws IOException;
	/**
	 * Opening may throw IOException, so the stream is only obtained when it is needed.
	 */
	public InputStream getInputStream() throws IOException;
}
