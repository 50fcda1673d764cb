/*
 * Creates a temporary file, marked for deletion at exit, in a shared directory or the system
 * default, and keeps the latest output and input streams opened on it. Asking for an input stream
 * closes the writer first, so write, then read; release closes both streams and deletes the file.
 */
package com.pelvitec.eas.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Provide means of creating unique temporary file (in the temp directory)
 */
public class TempFile {

	private File mTempFile;
	private FileOutputStream mFileOutputStream;
	private FileInputStream mFileInputStream;
	
	/**
	 * Shared by all instances; null selects the system temp directory.
	 */
	private static File mTempDirectory = null;
	
	public static void setTempDirectory(File temp) {
		mTempDirectory = temp;
	}

	
	public TempFile() throws IOException {
		this("temp");
	}

	public TempFile(String prefix) throws IOException {
		
		if (mTempDirectory == null) {
			// A null suffix makes File.createTempFile use ".tmp".
			mTempFile = File.createTempFile(prefix, null);
		}
		else {
			mTempFile = File.createTempFile(prefix, null, mTempDirectory);
		}

		mTempFile.deleteOnExit();
	}

	
	public OutputStream getOutputStream() throws IOException {
		mFileOutputStream = new FileOutputStream(mTempFile);
		return mFileOutputStream;
	}
	
	public InputStream getInputStream() throws IOException {
		IOUtils.closeQuietly(mFileOutputStream);
		mFileOutputStream = null;
		IOUtils.closeQuietly(mFileInputStream);
		mFileInputStream = new FileInputStream(mTempFile);
		return mFileInputStream;
	}

	public void release() {
		IOUtils.closeQuietly(mFileOutputStream);
		mFileOutputStream = null;
		IOUtils.closeQuietly(mFileInputStream);
		mFileInputStream = null;
		mTempFile.delete();
	}
	
	public File getTempFile() {
		return mTempFile;
	}
}
