package com.pelvitec.sync;

/**
 * Picks a client merger by content id. Any other id gets the default Z7LogChangeMergerImpl, so the
 * result is never null.
 */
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
			case 256:
				merger = new Z7ClientEmailLogChangeMerger();
			break;
			
			case 257:
				merger = new Z7ClientCalendarLogChangeMerger();
			break;
			
			case 258:
				merger = new Z7ClientContactLogChangeMerger();
			break;
			
			default:
				merger = new Z7LogChangeMergerImpl();
			break;								
		}
		
		return merger;
	}
}
