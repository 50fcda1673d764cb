/*
 * Holds one client application's configuration, built either from the meta-data in its manifest or
 * from a stored database row. getAsContentValues turns it back into a row, using the same column
 * names the Cursor constructor reads. parseClientConfig returns null when the package's meta-data
 * lacks the permission key, so callers must check for null. When encryption is requested, each
 * parse makes a fresh random key.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.security.SecurityUtil;

public class ClientConfiguration {
	public final static String TAG = "ClientConfig";

	public final static String METADATA_PERMISSION = "Z7MetaData.ClientConfig.Permission";
	public final static String METADATA_ENCRYPTION_ENABLED = "Z7MetaData.ClientConfig.UseEncryption";
	public final static String METADATA_CLIENT_API_VERSION = "Z7MetaData.ClientConfig.ApiVersion";
	public final static String METADATA_DEBUG_URI = "Z7MetaData.ClientConfig.DebugUri";

	int version;// service api version

	String packageName; // client package

	byte[] encryptionKey; // random key, generated when the client enables encryption
	public byte[] getKey() {
		return encryptionKey;
	}

	String permission; // permission declared in the client meta data

	String debugUri;
	public Uri getDebugUri() {
		// Both a null and an empty string give null rather than an empty Uri.
		return TextUtils.isEmpty(debugUri) ? null : Uri.parse(debugUri);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("ClientConfig [");
		sb.append(" permission:").append(permission);
		sb.append(" packageName:").append(packageName);
		// Only whether a key exists is printed, never its bytes.
		sb.append(" enc:").append(encryptionKey != null);
		sb.append(" version:").append(version);
		sb.append(']');
		
		return sb.toString();
	}

	/**
	 * Used only by parseInfo, which fills the fields from meta-data.
	 */
	private ClientConfiguration() {
		super();
	}

	/**
	 * Deserialize from a database cursor.
	 */
	public ClientConfiguration(Cursor c)
	{
		// Reads the cursor's current row, so the cursor must already be positioned on it. A
		// missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
		packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
		permission = c.getString(c.getColumnIndexOrThrow("permission"));
		encryptionKey = c.getBlob(c.getColumnIndexOrThrow("key"));
		version = c.getInt(c.getColumnIndexOrThrow("version"));
        debugUri = c.getString(c.getColumnIndexOrThrow("debug_uri"));
	}

	private static ClientConfiguration parseInfo(ApplicationInfo appInfo) {
		ClientConfiguration cc = null;
		if (null != appInfo.metaData && appInfo.metaData.containsKey(METADATA_PERMISSION)) {
			cc = new ClientConfiguration();
			cc.packageName = appInfo.packageName;
			cc.permission = appInfo.metaData.getString(METADATA_PERMISSION);
            cc.debugUri = appInfo.metaData.getString(METADATA_DEBUG_URI);
			// The API version defaults to 0 when the meta-data omits it. The encryption flag
			// defaults to false, which leaves encryptionKey null.
			cc.version = appInfo.metaData.getInt(METADATA_CLIENT_API_VERSION, 0);
			if (appInfo.metaData.getBoolean(METADATA_ENCRYPTION_ENABLED)) {
                cc.encryptionKey = SecurityUtil.generateRandomBytes(64);
			}
		}
		return cc;
	}

	/**
	 * Create a client configuration from information in an application manifest meta data section.
	 *
	 * @throws PackageManager.NameNotFoundException
	 */
	public static ClientConfiguration parseClientConfig(Context context, String packageName)
			throws PackageManager.NameNotFoundException {
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		return parseInfo(ai);
	}

	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("permission", permission);
		cv.put("package_name", packageName);
		cv.put("version", version);
		// The key column is left out when there is no key, so an update built from these values
		// does not overwrite a stored key.
		if (null != encryptionKey) {
			cv.put("key", encryptionKey);
		}
        cv.put("debug_uri", debugUri);

		return cv;
	}

	public String getPackageName() {
		return this.packageName;
	}
}
