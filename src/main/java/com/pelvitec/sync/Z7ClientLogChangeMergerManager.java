/*
 * Chooses a log-change merger by content id, creating a new instance on every call.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;

public class Z7ClientLogChangeMergerManager
{
	/**
	 * Returns the merger for the given content id (256: email, 257: calendar, 258: contact).
	 */
	public static Z7LogChangeMerger getMerger(short nContentId)
	{
		Z7LogChangeMergerImpl merger;
		
		switch(nContentId)
		{							
			case Z7Constants.Z7_CONTENT_ID_MAIL:
				merger = new Z7ClientEmailLogChangeMerger();
			break;
			
			case Z7Constants.Z7_CONTENT_ID_CALENDAR:
				merger = new Z7ClientCalendarLogChangeMerger();
			break;
			
			case Z7Constants.Z7_CONTENT_ID_CONTACTS:
				merger = new Z7ClientContactLogChangeMerger();
			break;
			
			// Any unlisted content id falls back to the base merger's generic rules.
			default:
				merger = new Z7LogChangeMergerImpl();
			break;								
		}
		
		return merger;
	}
}
