/*
 * Adapts the EAS library's Logger interface to Z7Logger through one shared instance. Each level
 * method passes its tag and message straight through, and isLoggable converts the library's level
 * to a java.util.logging Level before asking Z7Logger.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.log.Logger;

import java.util.logging.Level;

public class EasAndroidLogger implements Logger {

	/**
	 * Created when the class loads; the private constructor keeps getInstance returning this one
	 * object.
	 */
	private static EasAndroidLogger mInstance = new EasAndroidLogger();
	
	private EasAndroidLogger() {
		
	}
	
	public static Logger getInstance(){
		return mInstance;
	}
	@Override
	public void v(String TAG, String msg) {
		Z7Logger.v(TAG,msg);
	}

	@Override
	public void d(String TAG, String msg) {
		Z7Logger.d(TAG,msg);
	}

	@Override
	public void i(String TAG, String msg) {
		Z7Logger.i(TAG,msg);
	}

	@Override
	public void w(String TAG, String msg) {
		Z7Logger.w(TAG,msg);
	}

	@Override
	public void w(String TAG, String msg, Throwable e) {
		Z7Logger.w(TAG,msg,e);
	}

	@Override
	public void e(String TAG, String msg) {
		Z7Logger.e(TAG,msg);
	}

	@Override
	public void e(String TAG, String msg, Throwable e) {
		Z7Logger.e(TAG,msg,e);
	}

	@Override
	public boolean isLoggable(LogLevel level) {
		Level anLogLevel;
		// D maps to FINE and V to FINEST, and any unlisted level is checked as INFO.
		switch(level){
		case D:
			anLogLevel=Level.FINE;
			break;
		case I:
			anLogLevel=Level.INFO;
			break;
		case W:
			anLogLevel=Level.WARNING;
			break;
		case V:
			anLogLevel=Level.FINEST;
			break;
		case E:
			anLogLevel=Level.SEVERE;
			break;
		default:
			anLogLevel=Level.INFO;
		}
		return Z7Logger.isLoggable(anLogLevel);
	}

}
