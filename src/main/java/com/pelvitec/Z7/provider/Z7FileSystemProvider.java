/*
 * Base provider that hands out files named by the path in the request URI, read-only, and reports
 * their name and size. openFile refuses any mode containing w and resolves the path canonically.
 * It opens the file read-only only if that path starts with the app cache directory, the logs
 * folder under the app files directory, or the external storage root. query builds a one-row
 * cursor from the same URI path, getType guesses the MIME type from the extension, and insert,
 * update and delete throw.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class Z7FileSystemProvider extends ContentProvider {

	final String[] ATTACHMENT_META_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	private static final String EXTERNAL_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		// Modes such as w, rw, wa and rwt all contain w and are refused, so only read modes reach
		// the file.
		if (mode.indexOf("w") >= 0)
			throw new SecurityException("Write access not allowed");

		//extract canonical path, to avoid relative path attacks
		File f = new File(uri.getPath());
		try {
			// Canonical resolution removes .. segments and follows symlinks before the prefix
			// test, so a path going through cache/.. is checked by where it really points.
			String fullPath = f.getCanonicalPath();
			if (!isPathAllowed(fullPath)) {
				throw new SecurityException("access denied: " + uri.getPath());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}

		if (f == null || !f.exists())
			throw new FileNotFoundException("File not found: " + uri);

		if (!f.canRead())
			throw new SecurityException("No read access: " + uri);

		ParcelFileDescriptor parcel = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		return parcel;
	}

	private boolean isPathAllowed(String fullPath) {

		String internalCachePath = canonicalPath(getContext().getCacheDir());
		String internaLogsPath = canonicalPath(new File(getContext().getFilesDir(), "logs"));
		String externalPath = canonicalPath(new File(EXTERNAL_FOLDER));

		return fullPath.startsWith(internalCachePath) || fullPath.startsWith(internaLogsPath) || fullPath.startsWith(externalPath);
	}

	/**
	 * Falls back to the absolute path when canonical resolution fails, so the allow-list still has
	 * a prefix to compare against.
	 */
	private static String canonicalPath(File dir) {
		try {
			return dir.getCanonicalPath();
		} catch (IOException e) {
			return dir.getAbsolutePath();
		}
	}
	
	@Override
	public boolean onCreate() { 
		return true; 
	}

	@Override
	public String getType(Uri uri) { 
		// MimeTypeMap returns null when the extension is unknown or absent.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { 
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) { 
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { 
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor mc = null;
		if (projection == null) {
			projection = ATTACHMENT_META_COLUMNS;
		}

		Object[] values = new Object[projection.length];
		final File f;
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			f = new File(uri.getPath());
		} else {
			f = new File(uri.getPath());
		}

		// A missing or unreadable file yields a null cursor rather than an exception.
		if (f.exists() == false || f.canRead() == false)
			return null;

		// Columns are filled in the caller's order, and names other than display name and size get
		// null; for example, the projection {size, _data} gives {file length, null}.
		for (int i = 0; i < projection.length; i++) {
			String column = projection[i];
			if (column.equals(OpenableColumns.DISPLAY_NAME)) {
				values[i] = f.getName();
			} else if (column.equals(OpenableColumns.SIZE)) {
				long size = f.exists() ? f.length() : -1;
				values[i] = size;
			} else {
				values[i] = null;
			}
		}

		mc = new MatrixCursor(projection);
		mc.addRow(values);

		return mc;
	}
}
