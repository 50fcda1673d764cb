/*
 * Builds log strings from plain strings, maps, lists and sync objects, with sensitive text
 * shortened to a visible head, three asterisks and a visible tail. Every masking path ends in the
 * private appendMasked(String, int, int, StringBuffer), which takes its head and tail lengths from
 * a MaskSpec. Each public call writes into one StringBuffer, using walkers that recurse through
 * nested maps and lists and choose a MaskSpec from the integer key a value is stored under.
 * maskIntArrayMap works differently: it rewrites the strings inside a deep-cloned map and then
 * prints that map.
 */
package com.pelvitec.client.util;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

/**
 * Utility class with static method(s) to help print / log sensitive data (such as
 * email/im body) that may need to be masked.
 * 
 * Each method needs to specify the masking level for each string... see the MaskSpec enum.
 * 
 * All the "append" type methods may have "public" scope (xxxx -> appendXxxx) in order to 
 * support "convenience" methods that return Strings.
 * 
 * The "get" type methods (getXxxx -> xxxx) should ensure efficient string processing by 
 * using StringBuffer objects.
 */
public class SensitiveDataPrinter
{

    /**
     * Represents the number of visible / non-visible characters for masked strings,
     * for various types of confidential data. 
     */
    public enum MaskSpec
    {
        /**
         * Each pair is (characters kept at the start, characters kept at the end). For NAME,
         * "abcdefghi" has 9 characters, more than 4 + 2, so it prints as "abcd***hi"; a string of
         * 6 or fewer characters is shown whole.
         */
        NAME (4, 2), // for names
        EMAIL_ADDRESS (3, 6), // for email addresses
        SUBJECT (7, 2), // Mail subject
        IM_BODY (2, 1), // IM body
        APPOINTMENT_DESCRIPTION (7, 2), 
        APPOINTMENT_LOCATION (5, 1), 
        ;
        
        /** Number of characters visible at the beginning of the string */
        int mCharsVisibleBeginning;
        /** Number of characters visible at the end of the string */
        int mCharsVisibleEnd; 
        
        MaskSpec(int charsVisibleBeginning, int charsVisibleEnd)
        {
            mCharsVisibleBeginning = charsVisibleBeginning;
            mCharsVisibleEnd = charsVisibleEnd;
        }
    };
    
    /**
     * Convenience form that fills a fresh buffer through appendMasked and returns its text.
     */
    public static String getMasked(String original, MaskSpec mask)
    {
        StringBuffer buffer = new StringBuffer();
        appendMasked(original, mask, buffer);
        return buffer.toString();
    }
    
    public static void appendMasked(String original, MaskSpec mask, StringBuffer buf)
    { 
        appendMasked(original, mask.mCharsVisibleBeginning, mask.mCharsVisibleEnd, buf);
    }
    /**
     * A string no longer than the two visible parts combined is appended unchanged, because
     * nothing lies between them to hide. Otherwise the hidden middle always becomes exactly three
     * asterisks, so the output length does not show how many characters were dropped.
     */
    private static void appendMasked(String original, int charsVisibleBeginning, int charsVisibleEnd, StringBuffer buf)
    { 
        // A null string counts as length 0, so it takes the early branch, and StringBuffer.append
        // then writes the text "null".
        int length = (original == null ? 0 : original.length());
        
        if (length <= charsVisibleBeginning + charsVisibleEnd)
        {
            buf.append(original);
            return;
        }
        
        // Example with IM_BODY (2, 1): "hello" has length 5, which is more than 3, giving "he" +
        // "***" + "o" = "he***o".
        buf.append(original.substring(0, charsVisibleBeginning));
        buf.append("***");
        buf.append(original.substring(length - charsVisibleEnd));
    }
    
    /**
     * Returns a masked log string based on the message body info inside a IntArrayMap
     */
    public static String getMaskedImData(IntArrayMap map)
    {
        // Prints the map as {key=value,...}. Only a String stored under the IM body key is masked;
        // every other value is written through its own toString.
        StringBuffer buf = new StringBuffer();
        
        int[] keys = map.getKeys();
        buf.append("{");
        boolean isFirst = true;
        for (int i : keys)
        {
            if (isFirst) 
            {
                isFirst = false;
            } 
            else 
            {
                buf.append(",");
            }
            buf.append(i);
            buf.append("=");
            Object o = map.get(i);
            // The instanceof test stops a non-string body, such as a nested map, from being cast;
            // such a value is printed as is.
            if ((i == Z7ExtConstants.Z7Constants.Z7_KEY_IM_BODY) && (o instanceof String))
            {
                appendMasked((String)o, MaskSpec.IM_BODY, buf);
            }
            else
            {
                buf.append(o);
            }
        }
        buf.append("}");

        return buf.toString();
    }
    

    /**
     * Accepts the IntArrayMap and returns the hash where all the sensitive data would be masked
     */
    public static String maskIntArrayMap(IntArrayMap itemData)
    {
        //clone the @param itemData
        IntArrayMap maskedItemData;
        // Masking is done on the map returned by deepClone, because mapParser rewrites the values
        // of whatever map it is given.
        maskedItemData = itemData.deepClone();
        //loop through the cloned map
        IntArrayMap iamp = mapParser(maskedItemData);        
        // The output is the masked map's own toString, not the {key=value} format built by the
        // append methods.
        return iamp.toString();
    }
    
    /**
     * Masks all strings in the list, recursing into nested maps and lists
     */
    private static List listParser(List itemData)
    {
        // Replaces elements in place by index with set, so the list must support set. Every string
        // is masked with IM_BODY whatever its position, nested maps and lists are rewritten
        // recursively, and null and other values are left alone. Example: "hi" has length 2, not
        // above 3, so it stays "hi".
        for (int i = 0; i < itemData.size(); i++)
        {
            Object o = itemData.get(i);
            if(o != null)
            {
	            if(o instanceof String)
	            {
	                String masked = getMasked((String)o, MaskSpec.IM_BODY);
	                itemData.set(i, masked);
	            }
	            else if(o instanceof IntArrayMap)
	            {
	                IntArrayMap masked = mapParser((IntArrayMap)o);
	                itemData.set(i, masked);
	            }
	            else if(o instanceof List)
	            {
	                List masked = listParser((List)o);
	                itemData.set(i, masked);
	            }
            }
        }   
        return itemData;
    }
    
    /**
     * Masks all strings in the IntArrayMap, recursing into nested maps and lists
     */
    private static IntArrayMap mapParser(IntArrayMap map)
    {
        // Applies the same rules as listParser to every key. Strings are masked with IM_BODY
        // regardless of their key, and nested containers are masked recursively and stored back
        // with put.
        int[] keys = map.getKeys();
        // A map without a key array is returned untouched.
        if (keys != null)       
        {
            for (int i : keys)
            {
               Object o = map.get(i);
               if(o != null)
               {
	               if(o instanceof String)
	               {
	                   String masked = getMasked((String)o, MaskSpec.IM_BODY);
	                   map.put(i, masked);
	               }
	               else if(o instanceof IntArrayMap)
	               {
	                   IntArrayMap masked = mapParser((IntArrayMap)o);
	                   map.put(i, masked);
	               }
	               else if(o instanceof List)
	               {
	                   List masked = listParser((List)o);
	                   map.put(i, masked);
	               }
               }
            }
        }
        return map;
    }


    //-------------------------------------------------------------------------
    // Masking TX log
    //-------------------------------------------------------------------------

    public static String getMaskedTxLog(IntArrayMap map)
    {
        // Renders a transaction log map by sending every value through processTxLogObject, so sync
        // items inside it get their field-specific masks and nested containers follow the same
        // rules.
        StringBuffer buffer = new StringBuffer();
        appendMaskedTxLog(map, buffer);
        return buffer.toString();
    }
    
    private static void appendMaskedTxLog(IntArrayMap map, StringBuffer buf)
    {
        int[] keys = map.getKeys();
        buf.append("{");
        boolean isFirst = true;
        for (int key : keys)
        {
            if (isFirst) 
                isFirst = false;
            else
                buf.append(",");

            buf.append(key);
            buf.append("=");
            Object o = map.get(key);

            processTxLogObject(o, buf);
        }
        buf.append("}");
    }
    
    /**
     * Lists are printed as [a, b] with a comma and a space, while maps use a bare comma.
     */
    private static void appendMaskedTxLog(java.util.List list, StringBuffer buf)
    {
        buf.append("[");

        int count = list.size();
        for (int i = 0; i < count; i++)
        {
            if (i != 0)
                buf.append(", ");
            
            Object o = list.get(i);
            
            processTxLogObject(o, buf);
        }
        buf.append("]");
    }

    /**
     * The first matching type decides the format. Anything that is not a sync item, map or list,
     * including null, is appended through StringBuffer.append(Object).
     */
    private static void processTxLogObject(Object o, StringBuffer buf)
    {
        if (o instanceof Z7SyncItemData)
            SensitiveDataPrinter.appendMasked((Z7SyncItemData)o, buf);
        else if (o instanceof Z7SyncItem)
            SensitiveDataPrinter.appendMasked((Z7SyncItem)o, buf);
        else if (o instanceof IntArrayMap)
            appendMaskedTxLog((IntArrayMap)o, buf);
        else if (o instanceof java.util.List)
            appendMaskedTxLog((java.util.List)o, buf);
        else
            buf.append(o);
    }

    
    //-------------------------------------------------------------------------
    // Masking sync items
    //-------------------------------------------------------------------------
    
    /**
     * Returns a masked string document
     */
    public static String getMasked(Z7SyncItem map)
    {
        StringBuffer buf = new StringBuffer();
        appendMasked(map, buf);
        return buf.toString();
    }
    
    /**
     * Only values that are Z7SyncItemData get masked; every other top-level field of the sync item
     * is written as is.
     */
    private static void appendMasked(Z7SyncItem map, StringBuffer buf)
    {
        int[] keys = map.getKeys();
        buf.append("{");
        boolean isFirst = true;
        for (int i : keys)
        {
            if (isFirst) 
            {
                isFirst = false;
            } 
            else 
            {
                buf.append(",");
            }
            buf.append(i);
            buf.append("=");
            Object o = map.get(i);
            if (o instanceof Z7SyncItemData)
            {
                appendMasked((Z7SyncItemData)o, buf);
            }
            else
            {
                buf.append(o);
            }
        }
        buf.append("}");
    }

    /**
     * Picks a masking rule by value type: strings by their key, lists by their key, and meeting
     * participants through their own name and address rules.
     */
    public static void appendMasked(Z7SyncItemData map, StringBuffer buf)
    {
        int[] keys = map.getKeys();
        buf.append("{");
        boolean isFirst = true;
        for (int i : keys)
        {
            if (isFirst) 
            {
                isFirst = false;
            } 
            else 
            {
                buf.append(",");
            }
           
            buf.append(i);
            buf.append("=");
            Object o = map.get(i);
            if (o instanceof String)
            {
                appendMaskedSyncItemDataChild(i, (String)o, buf);
            }
            else if (o instanceof List)
            {
                appendMaskedSyncItemDataChild(i, (List)o, buf);
            }
            else if (o instanceof Z7MeetingParticipant)
            {
                appendMasked((Z7MeetingParticipant)o, buf);
            }
            else if (o instanceof IntArrayMap)
            {
                // Nested IntArrayMap values are printed through their own toString without
                // masking, exactly like the fallback branch below.
                buf.append(o);
            }
            else
            {
                buf.append(o);
            }
        }
        buf.append("}");
    }
    
    /**
     * Calendar summary, description and location are masked with SUBJECT, APPOINTMENT_DESCRIPTION
     * and APPOINTMENT_LOCATION; any other string field is written whole. For example, the location
     * "Room 42 North" has 13 characters and uses spec (5, 1), so it prints as "Room ***h".
     */
    private static void appendMaskedSyncItemDataChild(int key, String original, StringBuffer buf)
    {
        if (key == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY)
        { 
            appendMasked(original, MaskSpec.SUBJECT, buf);
        }
        else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION)
        { 
            appendMasked(original, MaskSpec.APPOINTMENT_DESCRIPTION, buf);
        }
        else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION)
        { 
            appendMasked(original, MaskSpec.APPOINTMENT_LOCATION, buf);
        }
        else
        { 
            buf.append(original);
        }
    }
    
    /**
     * Only the attendee list is expanded element by element, with each Z7MeetingParticipant
     * masked. Other lists, and attendees that are not participants, are printed with their own
     * toString.
     */
    private static void appendMaskedSyncItemDataChild(int key, List list, StringBuffer buf)
    {
        if (key == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES)
        { 
            buf.append("[");
            
            int count = list.size();
            for (int i = 0; i < count; i++)
            {
                if (i != 0)
                    buf.append(", ");
                
                Object o = list.get(i);
                
                if (o instanceof Z7MeetingParticipant)
                    appendMasked((Z7MeetingParticipant)o, buf);
                else
                    buf.append(o);
            }
            buf.append("]");
        }
        else
        { 
            buf.append(list);
        }
    }
    
    
    /**
     * Masks a participant's display name with NAME and email address with EMAIL_ADDRESS. For
     * example, a 12-character value "abcdefghijkl" under the email key is longer than 3 + 6, so it
     * becomes "abc***ghijkl".
     */
    private static void appendMasked(Z7MeetingParticipant map, StringBuffer buf)
    {
        int[] keys = map.getKeys();
        buf.append("{");
        boolean isFirst = true;
        for (int i : keys)
        {
            if (isFirst) 
            {
                isFirst = false;
            } 
            else 
            {
                buf.append(",");
            }
            buf.append(i);
            buf.append("=");
            Object o = map.get(i);
            
            // Non-string values skip the key checks and are appended as is, so a name or address
            // stored as another type is not masked.
            if (o instanceof String)
            {
                if (i == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME)
                {
                    appendMasked((String)o, MaskSpec.NAME, buf);
                }
                else if (i == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS)
                {
                    appendMasked((String)o, MaskSpec.EMAIL_ADDRESS, buf);
                }
                else
                {
                    buf.append(o);
                }
            }
            else 
                buf.append(o);
        }
        buf.append("}");
    }
}
