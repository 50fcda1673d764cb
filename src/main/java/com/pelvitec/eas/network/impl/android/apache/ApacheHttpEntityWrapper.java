/*
 * Adapts an Apache HttpEntity to EasInputEntity and converts IOExceptions into
 * EasConnectorException with CODE_UNKNOWN_IO_EXCEPTION. The Content-Encoding header given to the
 * constructor decides whether getInputStream wraps the body in a GZIPInputStream, and whether
 * getInputStreamLength reports the raw length or -1.
 */
package com.pelvitec.eas.network.impl.android.apache;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasInputEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;

public class ApacheHttpEntityWrapper implements EasInputEntity {
	private EasHeader mContentEncoding;
	private HttpEntity mEntity;

	public ApacheHttpEntityWrapper(HttpEntity entity, EasHeader contentEncoding) {
		mEntity = entity;
		mContentEncoding = contentEncoding;
	}

	@Override
	public Object getContent() throws EasConnectorException {
		Object result = null;
		try {
	        result = mEntity.getContent();
        } catch (IOException e) {
	        throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
        }
		return result;
	}

	@Override
	public long getContentLength() {
		return mEntity.getContentLength();
	}

	@Override
	public InputStream getInputStream() throws EasConnectorException {
		InputStream result = null;
		// "gzip" is matched ignoring case; any other encoding is returned raw. The GZIPInputStream
		// constructor reads the gzip header immediately, so a body that is not gzip fails here
		// with an IOException.
		if ((mContentEncoding != null) && ("gzip".equalsIgnoreCase(mContentEncoding.getValue()))) {
			try {
				result = new GZIPInputStream((InputStream) getContent());
			} catch (IOException e) {
				throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
			}
		} else {
			result = (InputStream) getContent();
		}
		return result;
	}

	@Override
	public long getInputStreamLength() {
		// Returns -1 for gzip because the Content-Length describes compressed bytes and does not
		// give the decompressed size.
		return ((mContentEncoding != null) && ("gzip".equalsIgnoreCase(mContentEncoding.getValue()))) ? -1 : getContentLength();
	}

	@Override
	public void consumeContent() throws EasConnectorException {
		try {
	        mEntity.consumeContent();
        } catch (IOException e) {
	        throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
        }
	}
}
