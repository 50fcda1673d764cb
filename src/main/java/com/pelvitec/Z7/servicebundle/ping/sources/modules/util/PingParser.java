/*
 * Splits a ping string into items on "||" and each item's fields on "::", URL-decoding every
 * field.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules.util;

import java.net.URLDecoder;
import java.util.ArrayList;

public class PingParser {
	
	/**
	 * Returns null for null or empty input, for an item with neither 5 nor 3 fields, or when
	 * decoding or the integer type parse throws IllegalArgumentException.
	 */
	public static ArrayList<PingData> pingParser(String pingData)
	{
		ArrayList<PingData> pingList = null;
		
		if(pingData == null || pingData.length() <= 0)
			return pingList;
		
		String[] items = pingData.split("\\|\\|");
	
		pingList = new ArrayList<PingData>();
	
		if(items != null)
		{
			try
			{
			for(String item : items)
			{
				PingData ping = null;
				// The -1 limit keeps trailing empty fields: "1::text/plain::" yields 3 fields with
				// empty text instead of 2.
				String[] fields = item.split("::", -1);

	
				if(fields != null && fields.length == 5)
				{
					ping = new PingData(URLDecoder.decode(fields[0]),Integer.parseInt(URLDecoder.decode(fields[1])),URLDecoder.decode(fields[2]),URLDecoder.decode(fields[3]),URLDecoder.decode(fields[4]));
	
					pingList.add(ping);
				}							
				else if(fields != null && fields.length == 3)
				{
					ping = new PingData(Integer.parseInt(URLDecoder.decode(fields[0])),URLDecoder.decode(fields[1]),URLDecoder.decode(fields[2]));
				
					pingList.add(ping);
				}
				else
				{
					// a malformed item invalidates the whole list
					pingList = null;
					break;
				}
			}
			}
			catch(IllegalArgumentException e)
			{
				// a malformed item invalidates the whole list
				pingList = null;
			}
		}
		
		return pingList;
	}
}
