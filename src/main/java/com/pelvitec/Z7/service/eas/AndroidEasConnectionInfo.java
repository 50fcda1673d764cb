/*
 * Describes the device to the EAS protocol layer. The constructor computes three values once: a
 * hashed device id, a user agent and a fixed device type. The device id comes from the telephony
 * device id or else the Android ID. The user agent has the form name/version (Android release;
 * manufacturer and model). Model and manufacturer are read from Build on every call.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.EasConnectionInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidEasConnectionInfo extends EasConnectionInfo {

	private final static String TAG = "AndroidEasConnectionInfo";
	private Context mContext;
	private String mUserAgent;
	private String mDeviceType;

	public AndroidEasConnectionInfo(Context context) {
		mContext = context;
		super.setDeviceId(constructDeviceId());
		mUserAgent = constructUserAgent();
		mDeviceType = constructDeviceType();
	}

	@Override
	public String getDeviceType() {
		return mDeviceType;
	}
	
	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	private String constructUserAgent() {
	    String productName = "Outlook.com";
	    String productVersion = "7.8.2.12";
		StringBuilder sb = new StringBuilder();
	    if (productName.equalsIgnoreCase("Hotmail"))
	    {
	        sb.append("Outlook");
	    }
	    else
	    {
	        sb.append(productName);
	    }
	    sb.append('/').append(productVersion);
	    sb.append(" (").append("Android " + Build.VERSION.RELEASE).append("; ");
	    sb.append(constructDeviceModelInfo()).append(')');
	    return sb.toString();
	}
	
	/**
	 * Adds the manufacturer in front only when the model does not already start with it, ignoring
	 * case. Manufacturer "Acme" with model "X1" gives "AcmeX1", while model "acme X1" is kept as
	 * is.
	 */
	private String constructDeviceModelInfo() {
		String manufacturer = getDeviceManufacturer();
		String deviceModel = getDeviceModel();
		if (!deviceModel.toLowerCase().startsWith(manufacturer.toLowerCase()))
		{
			deviceModel = manufacturer + deviceModel;
		}
		return deviceModel;
	}
	
	private String constructDeviceType() {
		String devicePrefix = "SVNAndroidDevice";
		// Without a prefix, take manufacturer and model info as device type.
		return (devicePrefix != null) ? devicePrefix : constructDeviceModelInfo();
	}
	
	private String constructDeviceId() {
		String androidId = null;
		TelephonyManager telMan = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan != null)
		{
		   androidId = telMan.getDeviceId();
		}
		// Falls back to the Android ID when there is no telephony service or it returns no device
		// id.
		if (androidId == null)
		{
		   androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return createHashedClientDeviceId(androidId);
	}

	private String createHashedClientDeviceId(String androidId) 
	{
		String hashedId = null;

		androidId = "com.selnorel.Z7@" + androidId;
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			EasLogger.getDefaultLogger().w(TAG,"MD5 digest not found", e);
		}
		if (digest != null)
		{
			digest.update(androidId.getBytes());
			hashedId = toHex(digest.digest());
		}
		else
		{
			hashedId = Integer.toHexString(androidId.hashCode());
		}
		return hashedId;
	}

	/**
	 * BigInteger drops leading zero digits, and one zero is added back only when the length is
	 * odd: bytes 0x0A 0xBC give "abc", which is padded to "0abc".
	 */
	private static String toHex(byte[] bytes){
		BigInteger bi = new BigInteger(1, bytes);
		String s = bi.toString(16);
		if(s.length()%2 != 0) {
			// pad with leading zero if necessary
			s = "0"+s;
		}
		return s;
	}

	@Override
	public String getUserAgent() {
		return mUserAgent;
	}
}
