package com.pelvitec.ias;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.Date;

/**
 * This is the data structure for IAS notifications to client app.
 * It carries the time of the last notification.
 *
 **/
public class Z7IASSyncNotification extends IntArrayMap {

	/***
	 * Default constructor
	 * 
	 ***/
	public Z7IASSyncNotification() {
	}
	
	public Z7IASSyncNotification(IntArrayMap obj) {
		super(obj);
	}

	/***
	 * Gets the time of the last notification
	 */
  public Date getLastNotificationTime() {
    // The cast expects a Date under this key, which setLastNotificationTime stores.
    return (Date) get(Z7Constants.Z7_KEY_IAS_NOTIF_TIMESTAMP);
  }
  
	/***
	 * Sets the time of the last notification
	 */
  public void setLastNotificationTime(Date lastNotificationTime) {
    put(Z7Constants.Z7_KEY_IAS_NOTIF_TIMESTAMP, lastNotificationTime);
  }
	
  /*** 
  * Returns true if the last known notification time field has been initialized,
  * otherwise false.
  ***/
  public boolean hasLastNotificationTime() { 
    // This tests only whether the timestamp key is present.
    return containsKey(Z7Constants.Z7_KEY_IAS_NOTIF_TIMESTAMP);
  }

}
