/*
 * Converts values of a fixed set of types to and from a tagged binary format carried over
 * DataOutputStream and DataInputStream. To write a value, serialize asks checkType for an int tag,
 * writes that tag and then a payload specific to the type. To read it back, deSerialize reads the
 * tag and dispatches to the matching reader, so every writer and its reader must use the same
 * bytes in the same order. Lists and maps recurse through serialize and deSerialize for each
 * element, and an element of an unsupported type is written as the NULL tag so the element count
 * still matches. Mail, contact, folder and similar items travel as their IntArrayMap contents,
 * while identifiers, change keys and settings read and write their own fields.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7CalendarSyncItemChangeKey;
import com.pelvitec.sync.Z7ClientFeedFolderChangeKey;
import com.pelvitec.sync.Z7ClientFeedItemChangeKey;
import com.pelvitec.sync.Z7ClientFolderChangeKey;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7ContactSyncItemChangeKey;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps no state of its own; the static fields are constants, so each call depends only on the
 * stream and object it is given.
 */
public class DataSerializer
{
    /**
     * Each value is written as a 4-byte big-endian int ahead of its payload, so these numbers are
     * part of the stored data: changing one makes bytes written earlier decode as a different type
     * or as null.
     */
    public static final int DATA_TYPE_Z7Mail                        = 0;
    public static final int DATA_TYPE_Z7MailFlags                   = 1;
    public static final int DATA_TYPE_Z7SyncAttachment              = 2;
    public static final int DATA_TYPE_Z7SyncItem                    = 3;
    public static final int DATA_TYPE_Z7SyncItemData                = 4;
    public static final int DATA_TYPE_Z7MailAddress                 = 5;
    public static final int DATA_TYPE_Z7Error                       = 6;
    public static final int DATA_TYPE_List                          = 7;
    public static final int DATA_TYPE_ArrayMap                      = 8;
    public static final int DATA_TYPE_IntArrayMap                   = 9;
    public static final int DATA_TYPE_ByteArray                     = 10;
    public static final int DATA_TYPE_Byte                          = 11;
    public static final int DATA_TYPE_Long                          = 12;
    public static final int DATA_TYPE_String                        = 13;
    public static final int DATA_TYPE_Boolean                       = 14;
    public static final int DATA_TYPE_Integer                       = 15;
    public static final int DATA_TYPE_Short                         = 16;
    public static final int DATA_TYPE_Date                          = 17;
    public static final int DATA_TYPE_Z7Folder                      = 18;
    public static final int DATA_TYPE_Z7EmailHeader                 = 19;
    public static final int DATA_TYPE_Z7EmailFolder                 = 20;
    public static final int DATA_TYPE_ArrayList                     = 21;
    public static final int DATA_TYPE_Z7Account                     = 22;
    public static final int DATA_TYPE_Z7Contact                     = 23;
    public static final int DATA_TYPE_GeneralSettings               = 24;
    public static final int DATA_TYPE_Z7SyncMapItem                 = 25;
    public static final int DATA_TYPE_NULL                          = 26;
    public static final int      DATA_TYPE_Z7TransportAddress        = 27;
    public static final int      DATA_TYPE_Z7EndpointInfo            = 28;
    public static final int      DATA_TYPE_Hashtable                 = 29;
    public static final int      DATA_TYPE_Z7Appointment             = 31;
    public static final int      DATA_TYPE_LongArray                 = 32;
    public static final int      DATA_TYPE_Z7TimeZone                = 33;
    public static final int      DATA_TYPE_Z7Setting                 = 35;
    public static final int      DATA_TYPE_Z7SettingValue            = 36;
    public static final int      DATA_TYPE_Z7SettingLimits           = 37;
    
    /**
     * Tags 39, 40, 48 and 50 are used both as top-level tags and as the identifier-type field
     * inside a sync map item.
     */
    public static final int      DATA_TYPE_Z7ClientFolderIdentifier  = 39;
    public static final int      DATA_TYPE_SDSyncItemIdentifier      = 40;
    public static final int      DATA_TYPE_Z7SyncItemChangeKey       = 41;
    /**
     * Tags 42 to 47 and 49 are never returned by checkType; they are written as a second int after
     * tag 41, or on their own inside a sync map item, to pick the concrete change-key class.
     */
    public static final int      DATA_TYPE_Z7ClientContactChangeKey  = 42;
    public static final int      DATA_TYPE_Z7ClientCalendarChangeKey = 43;
    public static final int      DATA_TYPE_Z7ClientMailChangeKey     = 44;
    public static final int      DATA_TYPE_Z7ClientFolderChangeKey   = 45;
    public static final int      DATA_TYPE_Z7ClientFeedItemChangeKey = 46;
    public static final int      DATA_TYPE_Z7ClientFeedFolderChangeKey = 47;
    public static final int      DATA_TYPE_Z7ClientFeedFolderIdentifier = 48;
    public static final int      DATA_TYPE_Z7CalendarFolderChangeKey = 49;
    public static final int      DATA_TYPE_Z7CalendarFolderIdentifier = 50;
    

    /**
     * Log tag passed to Z7Logger for every error reported from this class.
     */
    public static final String TAG = "DataSerializer";
    
    /**
     * Blocks construction; all entry points are static.
     */
    private DataSerializer()
    {
    }

    /**
     * Returns the tag of the first instanceof test that matches, so order matters. Z7Mail,
     * Z7Folder and the other item types are passed to serializeIntArrayMap, so they are
     * IntArrayMap subtypes and must stay ahead of the IntArrayMap test. For example, a Z7Mail gets
     * tag 0 here; it would get tag 9 and come back as a plain IntArrayMap if tested later. The
     * exception is thrown before anything is written, which lets collection writers put a NULL tag
     * in its place.
     */
    private static int checkType(Object object) throws NotSupportedTypeException
    {
    	if( object == null ) return DATA_TYPE_NULL;
		if( object instanceof Z7Mail ) return DATA_TYPE_Z7Mail;
		if( object instanceof Z7Contact ) return DATA_TYPE_Z7Contact;
		if( object instanceof Z7Appointment) return DATA_TYPE_Z7Appointment;
		if( object instanceof Z7Folder ) return DATA_TYPE_Z7Folder;
		if( object instanceof Z7SyncAttachment) return DATA_TYPE_Z7SyncAttachment;
		if( object instanceof Z7SyncItem)  return DATA_TYPE_Z7SyncItem;
		if( object instanceof Z7SyncItemData) return DATA_TYPE_Z7SyncItemData;
		if( object instanceof Z7MailAddress) return DATA_TYPE_Z7MailAddress;
        // The three setting types are tested limits first, then value, then setting; a class
        // matching more than one gets the earliest tag.
        if( object instanceof Z7SettingLimits)  return DATA_TYPE_Z7SettingLimits;   
		if( object instanceof Z7SettingValue)  return DATA_TYPE_Z7SettingValue;
		if( object instanceof Z7Setting)  return DATA_TYPE_Z7Setting;
		
		if( object instanceof ArrayList) return DATA_TYPE_ArrayList;
		if( object instanceof byte[]) return DATA_TYPE_ByteArray;
		if( object instanceof Byte) return DATA_TYPE_Byte;
		if( object instanceof Long) return DATA_TYPE_Long;
		if( object instanceof long[]) return DATA_TYPE_LongArray;
		if( object instanceof String) return DATA_TYPE_String;
		if( object instanceof Boolean) return DATA_TYPE_Boolean;
		if( object instanceof Integer) return DATA_TYPE_Integer;
		if( object instanceof Short) return DATA_TYPE_Short;
		if( object instanceof Date) return DATA_TYPE_Date;
		// An object that is both an IntArrayMap and an ArrayMap is tagged 9 and read back through
		// the IntArrayMap reader.
		if( object instanceof IntArrayMap) return DATA_TYPE_IntArrayMap;
		if( object instanceof ArrayMap) return DATA_TYPE_ArrayMap;
		if( object instanceof Z7Account) return DATA_TYPE_Z7Account;
		if( object instanceof Z7SyncMapItem) return DATA_TYPE_Z7SyncMapItem;
		if( object instanceof Z7TransportAddress) return DATA_TYPE_Z7TransportAddress;
		if( object instanceof Z7EndpointInfo) return DATA_TYPE_Z7EndpointInfo;
		if( object instanceof Hashtable ) return DATA_TYPE_Hashtable;
		if( object instanceof Z7TimeZone ) return DATA_TYPE_Z7TimeZone;
		if( object instanceof Z7MailFolderIdentifier ) return DATA_TYPE_Z7ClientFolderIdentifier;
		if( object instanceof Z7FeedFolderIdentifier ) return DATA_TYPE_Z7ClientFeedFolderIdentifier;
		if( object instanceof Z7CalendarFolderIdentifier ) return DATA_TYPE_Z7CalendarFolderIdentifier;
		if( object instanceof SDSyncItemIdentifier ) return DATA_TYPE_SDSyncItemIdentifier;
		// Every change-key class shares tag 41; which class it was is recorded by
		// serializeZ7SyncItemChangeKey as a second tag.
		if( object instanceof Z7SyncItemChangeKey) return DATA_TYPE_Z7SyncItemChangeKey;

		throw new NotSupportedTypeException("Type:"+object.getClass().getName());
    }
    
	/**
	 * Reads one 4-byte tag and hands the rest of the stream to the matching reader. Tag 26 (NULL),
	 * and any tag with no case, returns null after consuming only the tag. A ClassCastException
	 * from a reader is logged with the tag and also gives null. IOException, including
	 * EOFException at the end of input, reaches the caller.
	 */
	public static Object deSerialize(DataInputStream dis) throws NotSupportedTypeException, IOException
	{
		
		Object o = null;
		int type = dis.readInt();
		
		try
		{
		    switch( type )
		    {
                case DATA_TYPE_Z7Mail: return deSerializeZ7Mail(dis);
                case DATA_TYPE_Z7SyncAttachment: return deSerializeZ7SyncAttachment(dis);
                case DATA_TYPE_Z7SyncItem: return deSerializeZ7SyncItem(dis);
                case DATA_TYPE_Z7SyncItemData: return deSerializeZ7SyncItemData(dis);
                case DATA_TYPE_Z7MailAddress: return deSerializeZ7MailAddress(dis);
                case DATA_TYPE_ArrayList: return deSerializeArrayList(dis);
                case DATA_TYPE_ByteArray: return deSerializeByteArray(dis);
                case DATA_TYPE_Byte: return deSerializeByte(dis);
                case DATA_TYPE_Long: return deSerializeLong(dis);
                case DATA_TYPE_String: return deSerializeString(dis);
                case DATA_TYPE_Boolean: return deSerializeBoolean(dis);
                case DATA_TYPE_Integer: return deSerializeInteger(dis);
                case DATA_TYPE_Short: return deSerializeShort(dis);
                case DATA_TYPE_Date: return deSerializeDate(dis);
                case DATA_TYPE_IntArrayMap: return deSerializeIntArrayMap(dis);
                case DATA_TYPE_ArrayMap: return deSerializeArrayMap(dis);
                case DATA_TYPE_Z7Folder: return deSerializeZ7Folder(dis);
                case DATA_TYPE_Z7Account: return deSerializeZ7Account(dis);
                case DATA_TYPE_Z7Contact: return deSerializeZ7Contact(dis);
                case DATA_TYPE_Z7SyncMapItem: return deSerializeZ7SyncMapItem(dis);
                // The payload is a length-prefixed byte array produced by toByteArray and parsed
                // again from offset 0.
                case DATA_TYPE_Z7TransportAddress: return new Z7TransportAddress(deSerializeByteArray(dis), 0);
                // The payload is the IntArrayMap written by toIntArrayMap.
                case DATA_TYPE_Z7EndpointInfo: return new Z7EndpointInfo(deSerializeIntArrayMap(dis));
                case DATA_TYPE_Hashtable: return deSerializeHashtable(dis);
                case DATA_TYPE_Z7Appointment: return deSerializeZ7Appointment(dis);
                case DATA_TYPE_LongArray: return deSerializeLongArray(dis);
                case DATA_TYPE_Z7TimeZone: return deSerializeZ7TimeZone(dis);
                case DATA_TYPE_Z7Setting: return deserializeZ7Setting(dis);
                case DATA_TYPE_Z7SettingValue: return deserializeZ7SettingValue(dis);
                case DATA_TYPE_Z7SettingLimits: return deserializeZ7SettingLimits(dis);
                case DATA_TYPE_Z7ClientFolderIdentifier: return deserializeZ7ClientFolderIdentifier(dis);
                case DATA_TYPE_Z7ClientFeedFolderIdentifier: return deserializeZ7ClientFeedFolderIdentifier(dis);
                case DATA_TYPE_Z7CalendarFolderIdentifier:
                    return deserializeZ7CalendarFolderIdentifier(dis);
                    
                case DATA_TYPE_SDSyncItemIdentifier:
                    return deserializeSDSyncItemIdentifier(dis);
                case DATA_TYPE_Z7SyncItemChangeKey:
                    return deserializeZ7SyncItemChangeKey(dis);
                    
            }
		}
		catch( ClassCastException cce )
		{
		    Z7Logger.e(TAG, "Deserialize failed for " + type, cce);
		}
        
        return o;
	}

    /**
     * Called after tag 41 has already been consumed, or directly from the sync map item reader. It
     * reads the sub-tag, creates an empty instance of the matching class (four of them are built
     * with -1L before their fields are read), then lets that key read its own fields. An
     * IOException from that read is logged, and the instance created so far is returned.
     */
    private static Z7SyncItemChangeKey deserializeZ7SyncItemChangeKey(DataInputStream dis)
    {
        Z7SyncItemChangeKey cKey = null;
        try
        {
            int keyType = dis.readInt();
            switch( keyType )
            {
                case DATA_TYPE_Z7ClientMailChangeKey:
                    cKey = new Z7ClientMailChangeKey();
                    break;
                case DATA_TYPE_Z7ClientFolderChangeKey:
                    cKey = new Z7ClientFolderChangeKey();
                    break;
                case DATA_TYPE_Z7ClientContactChangeKey:
                    cKey = new Z7ContactSyncItemChangeKey(-1L);
                    break;
                case DATA_TYPE_Z7ClientCalendarChangeKey:
                    cKey = new Z7CalendarSyncItemChangeKey(-1L);
                    break;
                case DATA_TYPE_Z7ClientFeedItemChangeKey:
                    cKey = new Z7ClientFeedItemChangeKey(-1L);
                    break;
                case DATA_TYPE_Z7ClientFeedFolderChangeKey:
                    cKey = new Z7ClientFeedFolderChangeKey(-1L);
                    break;
                case DATA_TYPE_Z7CalendarFolderChangeKey:
                    cKey = new Z7CalendarFolderChangeKey();
                    break;
            }
            cKey.deserialize(dis);
        }
        catch( IOException e )
        {
            Z7Logger.e(TAG, "deserializeZ7SyncItemChangeKey", e);
        }
        
        return cKey;
    }

    /**
     * Each identifier reader creates an empty object and lets it read its own fields; there is no
     * length prefix, so its deserialize must consume exactly what its serialize wrote.
     */
    private static SDSyncItemIdentifier deserializeSDSyncItemIdentifier(DataInputStream dis)
    {
        SDSyncItemIdentifier identifier = new SDSyncItemIdentifier();
        identifier.deserialize(dis);
        return identifier;
    }

    private static Z7MailFolderIdentifier deserializeZ7ClientFolderIdentifier(DataInputStream dis)
    {
        Z7MailFolderIdentifier identifier = new Z7MailFolderIdentifier();
        identifier.deserialize(dis);
        return identifier;
    }

    private static Z7FeedFolderIdentifier deserializeZ7ClientFeedFolderIdentifier(DataInputStream dis)
    {
        Z7FeedFolderIdentifier identifier = new Z7FeedFolderIdentifier();
        identifier.deserialize(dis);
        return identifier;
    }
    
    private static Z7CalendarFolderIdentifier deserializeZ7CalendarFolderIdentifier(DataInputStream dis)
    {
        Z7CalendarFolderIdentifier identifier = new Z7CalendarFolderIdentifier();
        identifier.deserialize(dis);
        return identifier;
    }
    
    // Deserializes data and returns the deserialized object
	public static Object deSerialize(byte[] data) throws NotSupportedTypeException, IOException
	{
		// A null array gives null without parsing. Only the first tagged value is read; any bytes
		// after it are ignored.
		if ( data == null ) return null;
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		Object o = deSerialize(dis);
		dis.close();
		return o;
	}
    
    /**
     * checkType runs before anything is written, so an unsupported object throws with the stream
     * untouched. A null object writes only tag 26, which is 4 bytes in all.
     */
    public static void serialize(DataOutputStream dos, Object object) throws IOException, NotSupportedTypeException
    {
        int type = checkType(object);
        dos.writeInt(type);
        
        switch( type )
        {
               case DATA_TYPE_Z7Mail: serializeZ7Mail(dos,(Z7Mail)object); break;
               case DATA_TYPE_Z7Contact: serializeZ7Contact(dos,(Z7Contact)object); break;
               case DATA_TYPE_Z7Appointment: serializeZ7Appointment(dos,(Z7Appointment)object); break;
               case DATA_TYPE_Z7Folder: serializeIntArrayMap(dos,(Z7Folder)object); break;
               case DATA_TYPE_Z7SyncAttachment: serializeIntArrayMap(dos,(Z7SyncAttachment)object); break;
               case DATA_TYPE_Z7SyncItem: serializeIntArrayMap(dos,(Z7SyncItem)object); break;
               case DATA_TYPE_Z7SyncItemData: serializeIntArrayMap(dos,(Z7SyncItemData)object); break;
               case DATA_TYPE_Z7MailAddress: serializeIntArrayMap(dos,(Z7MailAddress)object); break;
               case DATA_TYPE_ArrayList: serializeArrayList(dos,(ArrayList)object); break;
               case DATA_TYPE_ByteArray: serializeByteArray(dos,(byte[])object); break;
               case DATA_TYPE_Byte: serializeByte(dos,(Byte)object); break;
               case DATA_TYPE_Long: serializeLong(dos,(Long)object); break;
               case DATA_TYPE_LongArray: serializeLongArray(dos,(long[])object); break;
               case DATA_TYPE_String: serializeString(dos,(String)object); break;
               case DATA_TYPE_Boolean: serializeBoolean(dos,(Boolean)object); break;
               case DATA_TYPE_Integer: serializeInteger(dos,(Integer)object); break;
               case DATA_TYPE_Short: serializeShort(dos,(Short)object); break;
               case DATA_TYPE_Date: serializeDate(dos,(Date)object); break;
               case DATA_TYPE_Z7Error:
               case DATA_TYPE_List:
               case DATA_TYPE_NULL: break;
               case DATA_TYPE_IntArrayMap: serializeIntArrayMap(dos,(IntArrayMap)object); break;
               case DATA_TYPE_ArrayMap: serializeArrayMap(dos,(ArrayMap)object); break;
               case DATA_TYPE_Z7Account: serializeZ7Account(dos,(Z7Account)object); break;
               case DATA_TYPE_Z7SyncMapItem: serializeZ7SyncMapItem(dos,(Z7SyncMapItem)object); break;
               // A transport address is stored as a length-prefixed byte array, matching the read
               // side's deSerializeByteArray.
               case DATA_TYPE_Z7TransportAddress: serializeByteArray(dos, ((Z7TransportAddress)object).toByteArray()); break;
               // An endpoint info is stored as the IntArrayMap from toIntArrayMap, and its reader
               // passes that map to the Z7EndpointInfo constructor.
               case DATA_TYPE_Z7EndpointInfo: serializeIntArrayMap(dos, ((Z7EndpointInfo)object).toIntArrayMap()); break;
               case DATA_TYPE_Hashtable: serializeHashtable(dos,(Hashtable)object); break;
                case DATA_TYPE_Z7TimeZone:
                    serializeZ7TimeZone(dos,(Z7TimeZone)object);
                    break;
                    
                case DATA_TYPE_Z7Setting:
                    serializeZ7Setting(dos,(Z7Setting)object);
                    break;
                        
                case DATA_TYPE_Z7SettingValue:
                    serializeZ7SettingValue(dos,(Z7SettingValue)object);
                    break;
                        
                case DATA_TYPE_Z7SettingLimits:
                    serializeZ7SettingLimits(dos,(Z7SettingLimits)object);
                    break;
                    

               case DATA_TYPE_Z7ClientFolderIdentifier:
                   serializeZ7ClientFolderIdentifier(dos, (Z7MailFolderIdentifier)object);
                   break;
                
               case DATA_TYPE_Z7ClientFeedFolderIdentifier:
                   serializeZ7ClientFeedFolderIdentifier(dos, (Z7FeedFolderIdentifier)object);
                   break;
                case DATA_TYPE_Z7CalendarFolderIdentifier:
                    serializeZ7CalendarFolderIdentifier(dos, (Z7CalendarFolderIdentifier) object);
                    break;
                 
               case DATA_TYPE_SDSyncItemIdentifier:
                   serializeSDSyncItemIdentifier(dos, (SDSyncItemIdentifier)object);
                   break;
               case DATA_TYPE_Z7SyncItemChangeKey:
                   serializeZ7SyncItemChangeKey(dos,(Z7SyncItemChangeKey)object);
                   break;
                
                default:
                   throw new NotSupportedTypeException("[Serializing] Type:"+type);
        }
    }
    
    /**
     * Contact and calendar keys are tested before mail, folder and feed keys, and the first match
     * sets the sub-tag. Any other subclass throws IllegalArgumentException; that is unchecked and
     * is not caught by the collection writers. An IOException while writing is logged here and not
     * rethrown.
     */
    private static void serializeZ7SyncItemChangeKey(DataOutputStream dos, Z7SyncItemChangeKey object)
    {
        int type;
        if ( object instanceof Z7ContactSyncItemChangeKey)
            type = DATA_TYPE_Z7ClientContactChangeKey;
        else if ( object instanceof Z7CalendarSyncItemChangeKey)
            type = DATA_TYPE_Z7ClientCalendarChangeKey;
        else if( object instanceof Z7ClientMailChangeKey )
            type = DATA_TYPE_Z7ClientMailChangeKey;
        else if ( object instanceof Z7ClientFolderChangeKey )
            type = DATA_TYPE_Z7ClientFolderChangeKey;
        else if ( object instanceof Z7ClientFeedItemChangeKey)
            type = DATA_TYPE_Z7ClientFeedItemChangeKey;
        else if ( object instanceof Z7ClientFeedFolderChangeKey)
            type = DATA_TYPE_Z7ClientFeedFolderChangeKey;
        else if ( object instanceof Z7CalendarFolderChangeKey)
            type = DATA_TYPE_Z7CalendarFolderChangeKey;
        else
            throw new IllegalArgumentException("unsupported changekey "+ object);
        
        try
        {
            // Only the sub-tag is written here; the outer tag 41, when present, was written by
            // serialize.
            dos.writeInt(type);
            object.serialize(dos);
        }
        catch( IOException e )
        {
            Z7Logger.e(TAG, "serializeZ7SyncItemChangeKey", e);
        }
    }

    /**
     * Writes the identifier's own bytes with no length prefix, as the matching deserialize method
     * expects.
     */
    private static void serializeZ7ClientFolderIdentifier(DataOutputStream dos,
            Z7MailFolderIdentifier object)
    {
        object.serialize(dos);
    }
    
    private static void serializeZ7ClientFeedFolderIdentifier(DataOutputStream dos,
            Z7FeedFolderIdentifier object)
    {
        object.serialize(dos);
    }

    private static void serializeZ7CalendarFolderIdentifier(DataOutputStream dos,
            Z7CalendarFolderIdentifier object)
    {
        object.serialize(dos);
    }

    /**
     * Builds a whole buffer holding the tag followed by the payload. For example, Integer 5 gives
     * the 8 bytes 00 00 00 0F 00 00 00 05, which is tag 15 and then the value.
     */
    public static byte[] serialize(Object object) throws IOException, NotSupportedTypeException
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
    	serialize(dos, object);
        byte[] data=baos.toByteArray();
        dos.close();
        baos.close();
        return data;
    }

    // Writes the integer value
    private static void serializeInteger(DataOutputStream dos, Integer num) throws IOException
    {
        // 4 bytes, big-endian.
        dos.writeInt(num);
    }
    
    private static Integer deSerializeInteger(DataInputStream dis) throws IOException
    {
    	return new Integer(dis.readInt());
    }

    // Encodes string as length of its UTF-8 bytes, then the bytes themselves
    private static void serializeString(DataOutputStream dos, String str) throws IOException
    {
    	// A null string is written as empty, so it reads back as "" and not null. For example,
    	// "ab" becomes 00 00 00 02 61 62: a byte count, not a character count, followed by the
    	// UTF-8 bytes.
    	if ( str == null ) str = "";
    	byte buffer[] = str.getBytes("UTF-8");
        dos.writeInt(buffer.length);
        dos.write(buffer);
    }
    
    private static String deSerializeString(DataInputStream dis) throws IOException
    {
    	int size = dis.readInt();
    	byte bb[] = new byte[size];
    	
    	// readFully either fills all size bytes or throws EOFException, so a cut-off string never
    	// decodes partially.
    	dis.readFully(bb,0,bb.length);
    	
        return new String(bb,"UTF-8");
    }
    
    private static void serializeByte(DataOutputStream dos, Byte b) throws IOException
    {
        // Exactly one byte.
        dos.writeByte(b.byteValue());
    }
    
    private static Byte deSerializeByte(DataInputStream dis) throws IOException
    {
        return new Byte(dis.readByte());
    }
    
    private static void serializeDate(DataOutputStream dos, Date d) throws IOException
    {
        // Stored as 8 bytes of milliseconds since the epoch.
        dos.writeLong(d.getTime());
    }
    
    private static Date deSerializeDate(DataInputStream dis) throws IOException
    {
    	long time = dis.readLong();
    	
    	return new Date(time);
    }
    
    private static void serializeShort(DataOutputStream dos, Short d) throws IOException
    {
        // Exactly two bytes.
        dos.writeShort(d.shortValue());
    }
    
    private static Short deSerializeShort(DataInputStream dis) throws IOException
    {
    	return new Short(dis.readShort());
    }
    
    private static void serializeBoolean(DataOutputStream dos, Boolean b) throws IOException
    {
        // One byte, as written by DataOutputStream.writeBoolean.
        dos.writeBoolean(b);
    }
    
    private static Boolean deSerializeBoolean(DataInputStream dis) throws IOException
    {
        return dis.readBoolean();
    }
    
    private static void serializeLong(DataOutputStream dos, Long b) throws IOException
    {
        dos.writeLong(b);
    }
    
    private static Long deSerializeLong(DataInputStream dis) throws IOException
    {
        return new Long(dis.readLong());
    }
    
    private static void serializeLongArray(DataOutputStream dos, long[] values) throws IOException
    {
        // A count followed by 8 bytes per element; {1, 2} gives 4 + 16 = 20 bytes of payload.
        dos.writeInt(values.length);
        for( int i = 0; i < values.length; i++ ) {
            dos.writeLong(values[i]);
        }
    }
    
    private static long[] deSerializeLongArray(DataInputStream dis) throws IOException
    {
        int count = dis.readInt();
        long[] values = new long[count];
        for( int i = 0; i < count; i++ ) {
            values[i] = dis.readLong();
        }
        return values;
    }
    // Encodes byte array as byte array length integer, then byte array itself 
    private static void serializeByteArray(DataOutputStream dos, byte[] b) throws IOException
    {
        // A 4-byte length followed by the raw bytes; a 3-byte array takes 7 bytes.
        dos.writeInt(b.length);
        dos.write(b);
    }
    
    private static byte[] deSerializeByteArray(DataInputStream dis) throws IOException
    {
        int length = dis.readInt();
        byte[] b = new byte[length];
        dis.readFully(b,0,b.length);
        return b;
    }
    
    // Encodes map as array length integer, 
    // then integer/object for each element in the array map
    private static void serializeIntArrayMap(DataOutputStream dos, IntArrayMap am) throws IOException
    {
        int size = am.size();
        dos.writeInt(size);

        for(int i=0;i<size;i++)
        {
            try
            {
                // The key goes out before the value is examined. If the value's type is
                // unsupported, serialize throws in checkType before writing anything, so the catch
                // supplies the missing value tag.
                dos.writeInt(am.getKeyAt(i));
                serialize(dos, am.getAt(i));
            }
            catch( NotSupportedTypeException e )
            {
                // An unsupported value is stored as null so the entry stays complete.
                dos.writeInt(DATA_TYPE_NULL);
            }
        }
    }
    
    /**
     * Mirrors serializeIntArrayMap: a count, then an int key and a tagged value per entry, added
     * to the map in the order they were read.
     */
    private static IntArrayMap deSerializeIntArrayMap(DataInputStream dis) throws IOException
    {
        Object o = null;
        int size = dis.readInt();
        IntArrayMap am = new IntArrayMap(size);

        for(int i=0;i<size;i++)
        {
        	int index = dis.readInt();

            try
            {
                o = deSerialize(dis);
            }
            catch( NotSupportedTypeException e )
            {
            }

            am.put(index, o);
        }
        
        return am;
    }
    
    private static void serializeZ7Mail(DataOutputStream dos, Z7Mail mail) throws IOException
    {
    	// A mail is written as its IntArrayMap entries. The reader creates an empty Z7Mail and
    	// copies the entries in with putAll, whereas contact and appointment pass the map to their
    	// constructors.
    	serializeIntArrayMap(dos, mail);
    }
    
    private static Z7Mail deSerializeZ7Mail(DataInputStream dis) throws IOException
    {
    	Z7Mail ret = new Z7Mail();
    	ret.putAll(deSerializeIntArrayMap(dis));
    	return ret;
    }
    
    private static void serializeZ7Contact(DataOutputStream dos, Z7Contact contact) throws IOException
    {
    	serializeIntArrayMap(dos, contact);
    }
    
    private static Z7Contact deSerializeZ7Contact(DataInputStream dis) throws IOException
    {
    	return new Z7Contact(deSerializeIntArrayMap(dis));
    }

    private static void serializeZ7Appointment(DataOutputStream dos, Z7Appointment appointment) throws IOException
    {
        serializeIntArrayMap(dos, appointment);
    }
    
    private static Z7Appointment deSerializeZ7Appointment(DataInputStream dis) throws IOException
    {
        return new Z7Appointment(deSerializeIntArrayMap(dis));
    }

    private static void serializeZ7TimeZone(DataOutputStream dos, Z7TimeZone z7t) throws IOException
    {
        // Twelve shorts, 24 bytes: bias, start month, day, day of week, hour and minute, first for
        // standard time and then for daylight time. The reader is Marshaller.readTimeZoneData, so
        // any change to this order or width must match there.
        dos.writeShort(z7t.getStandardBias());
        dos.writeShort(z7t.getStandardStartMonth());
        dos.writeShort(z7t.getStandardStartDay());
        dos.writeShort(z7t.getStandardStartDayOfWeek());
        dos.writeShort(z7t.getStandardStartHour());
        dos.writeShort(z7t.getStandardStartMinute());
        dos.writeShort(z7t.getDaylightBias());
        dos.writeShort(z7t.getDaylightStartMonth());
        dos.writeShort(z7t.getDaylightStartDay());
        dos.writeShort(z7t.getDaylightStartDayOfWeek());
        dos.writeShort(z7t.getDaylightStartHour());
        dos.writeShort(z7t.getDaylightStartMinute());
    }
    
    private static Z7TimeZone deSerializeZ7TimeZone(DataInputStream dis) throws IOException
    {
        Marshaller msh = new Marshaller(dis);
        return msh.readTimeZoneData();
    }
    
    private static Z7Folder deSerializeZ7Folder(DataInputStream dis) throws IOException
    {
        // A folder is written by serializeIntArrayMap and read back as IntArrayMap, then wrapped
        // in Z7SyncItemData, then in Z7Folder.
        return new Z7Folder(deSerializeZ7SyncItemData(dis));
    }
    
    private static Z7SyncItemData deSerializeZ7SyncItemData(DataInputStream dis) throws IOException
    {
        return new Z7SyncItemData(deSerializeIntArrayMap(dis));
    }
    
    private static void serializeArrayMap(DataOutputStream dos, ArrayMap am) throws IOException
    {
        // A null map writes a count of 0, so it reads back as an empty ArrayMap rather than null.
        int size = 0;
        if( am == null )
        {
            // do nothing, still write 0, see next line
        }
        else
        {
            size = am.size();
        }
        dos.writeInt(size);
        for(int i=0; i<size; i++)
        {
        	try
        	{
        		// The value is checked before the key is written, so a key never goes out without
        		// its value. For example, a String key with an unsupported value produces 00 00 00
        		// 1A 00 00 00 1A (two NULL tags, 8 bytes) instead of the key.
        		checkType(am.getAt(i));
        		serialize(dos, am.getKeyAt(i));
        		serialize(dos, am.getAt(i));
        	}
        	catch( NotSupportedTypeException e )
        	{
        		dos.writeInt(DATA_TYPE_NULL);
        		dos.writeInt(DATA_TYPE_NULL);
        	}
        }
    }
    
    private static ArrayMap deSerializeArrayMap(DataInputStream dis) throws IOException
    {
    	// key and value are reset for each entry, so a NULL-tagged pair is passed to put as null
    	// and null, and the entry count matches the count that was written.
    	Object key,value;

    	int size = dis.readInt();
    	ArrayMap am = new ArrayMap(size);
    	
        for(int i=0; i<size; i++)
        {        	
        	key = null;
    		value = null;
        	try
        	{
        		key = deSerialize(dis);
        		value = deSerialize(dis);
        	}
        	catch( NotSupportedTypeException e )
        	{
        		e.printStackTrace();
        	}
        	am.put(key, value);
        }
        
        return am;
    }
    
	/**
	 * Always writes exactly limit bytes: the string's UTF-8 bytes up to a cut point e, then
	 * spaces.
	 */
	private static void serializeFixedLengthString(DataOutputStream dos, String s, int limit) throws IOException
	{
		if ( s == null ) s = "";
    	byte sData[] = s.getBytes("UTF-8");
		byte bb[];
		int e, i;

		// When the whole string fits, it is copied entirely; for example, "ab" with limit 5
		// becomes 61 62 20 20 20.
		if ( sData.length <= limit )
		{
			e = sData.length;
		}
		else
		{
			// If the byte just before the limit has its high bit clear, it is a single-byte
			// character, so cutting right after it at limit splits nothing.
			if ( (sData[limit-1] & 0x80) == 0 )
			{
				e = limit;
			}
			else
			{
				// e tracks the start of the last character that begins before the limit
				for( i = 0, e = 0; i < limit; )
				{
					e = i;
					if ( sData[i] >> 2 == 0x3F )
					{
						i += 6;
					}
					else
					{
						if ( sData[i] >> 3 == 0x1F )
						{
							i += 5;
						}
						else
						{
							if ( sData[i] >> 4 == 0x0F )
							{
								i += 4;
							}
							else
							{
								if ( sData[i] >> 5 == 0x07 )
								{
									i += 3;
								}
								else
								{
									if ( sData[i] >> 6 == 0x03 )
									{
										i += 2;
									}
									else
									{
										i++;
									}
								}
							}
						}
					}
				}
				
				if ( i == limit )
				{
					e = limit;
				}
			}
		}

		// The buffer is always limit bytes long; positions from e up to limit are filled with 0x20
		// as padding.
		bb = new byte[limit];
		System.arraycopy(sData, 0, bb, 0, e);
		
		for( i = e; i < limit; i++ )
		{
			bb[i] = 0x20;
		}
		
    	dos.write(bb,0,limit);
	}
    
	private static String deSerializeFixedLengthString(DataInputStream dis, int limit) throws IOException
	{
		byte sData[] = new byte[limit];
    	
		dis.read(sData,0,limit);
		
    	// trim removes the space padding added by the writer, along with any leading or trailing
    	// whitespace the original string had.
    	return new String(sData,"UTF-8").trim();
	}

    private static void serializeArrayList(DataOutputStream dos, ArrayList list) throws IOException
    {
        // A count, then one tagged value per element. An unsupported element becomes a NULL tag,
        // so the reader still finds size values.
        int size = list.size();
        dos.writeInt(size);
        
        for(int i=0; i<size; i++)
        {
            try
            {
                serialize(dos, list.get(i));
            }
            catch( NotSupportedTypeException e )
            {
                dos.writeInt(DATA_TYPE_NULL);
            }
        }
    }
    
    private static java.util.ArrayList deSerializeArrayList(DataInputStream dis) throws IOException
    {
        int size = dis.readInt();
    	// Every decoded element is added, including null from a NULL tag, so positions match those
    	// of the written list.
    	ArrayList al = new ArrayList(size);
    	
        for(int i=0; i<size; i++)
        {
            try
            {
                al.add(deSerialize(dis));
            }
            catch( NotSupportedTypeException e )
            {
            }
        }
        
        return al;
    }
    
    @SuppressWarnings("unused")
    private static void serializeZ7Account(DataOutputStream dos, Z7Account account) throws IOException, NotSupportedTypeException
    {
        // Both Z7Account paths always throw RuntimeException. Collection writers catch only
        // NotSupportedTypeException, so a Z7Account inside a list or map ends the whole call.
        throw new RuntimeException("should not be used!");
    }
    
    private static Z7Account deSerializeZ7Account(DataInputStream dis) throws IOException, NotSupportedTypeException
    {
        throw new RuntimeException("should not be used!");
    }

    // Reads and discards a stored account settings record
    @SuppressWarnings("unused")
    private Object deSerializeZ7AccountSettings(DataInputStream dis) throws IOException
    {
    	// Reads in this fixed order: an int, a length-prefixed string, six booleans, four ints,
    	// then four single bytes.
    	int AccountType = dis.readInt();
    	String DisplayName = deSerializeString(dis);
		boolean AutoAttachPublicKey = dis.readBoolean();
		boolean Default = dis.readBoolean();
		boolean AlwaysCheckLink = dis.readBoolean();
		boolean Disabled = dis.readBoolean();
		boolean HandlesSignatures = dis.readBoolean();
		boolean UseSSL = dis.readBoolean();
		int z7settings = dis.readInt();
		int z7PushOptions = dis.readInt();
		int rsettings = dis.readInt();
		int SideSyncLength = dis.readInt();
		
		byte r1 = dis.readByte();
		byte r2 = dis.readByte();
		byte r3 = dis.readByte();
		byte r4 = dis.readByte();
		     	
     	// The trailing boolean and long are read only when more than 532 bytes remain available;
     	// otherwise the record ends after the four bytes.
     	if ( dis.available() > 532 )
    	{
    		boolean KeepSignatures = dis.readBoolean();
    		long durationAutoVerifyCert = dis.readLong();
    	}
    	return null;
    }
    
    private static void serializeSDSyncItemIdentifier(DataOutputStream dos, SDSyncItemIdentifier object) throws IOException {
        // Writes the identifier's own bytes with no tag or length; callers write the tag first
        // when one is needed.
        object.serialize(dos);
    }
    
    //Writes sync map item
    private static void serializeZ7SyncMapItem(DataOutputStream dos, Z7SyncMapItem map) throws IOException {
        Z7SyncItemIdentifier identifier = map.getNativeId();
        // Layout: short data type, int identifier tag, identifier bytes, int item id, boolean
        // change-key flag, optional change key, int parent folder id, then three shorts for local
        // changes, remote changes and state flags. Without a change key, this is 21 bytes plus the
        // identifier's bytes.
        dos.writeShort(map.getDataType());
        // The identifier tag reuses the top-level tag values so the reader knows which identifier
        // class to create. Any other identifier is logged and raises IOException after the data
        // type has already been written.
        if( identifier instanceof SDSyncItemIdentifier )
        {
            SDSyncItemIdentifier nid = (SDSyncItemIdentifier)identifier;
            dos.writeInt(DataSerializer.DATA_TYPE_SDSyncItemIdentifier);
            serializeSDSyncItemIdentifier(dos, nid);
        }
        else if( identifier instanceof Z7MailFolderIdentifier )
        {
            Z7MailFolderIdentifier nid = (Z7MailFolderIdentifier)identifier;
            dos.writeInt(DataSerializer.DATA_TYPE_Z7ClientFolderIdentifier);
            serializeZ7ClientFolderIdentifier(dos,nid);
        }
        else if( identifier instanceof Z7FeedFolderIdentifier )
        {
            Z7FeedFolderIdentifier nid = (Z7FeedFolderIdentifier)identifier;
            dos.writeInt(DataSerializer.DATA_TYPE_Z7ClientFeedFolderIdentifier);
            serializeZ7ClientFeedFolderIdentifier(dos ,nid);
        }
        else if( identifier instanceof Z7CalendarFolderIdentifier )
        {
            Z7CalendarFolderIdentifier nid = (Z7CalendarFolderIdentifier)identifier;
            dos.writeInt(DataSerializer.DATA_TYPE_Z7CalendarFolderIdentifier);
            serializeZ7CalendarFolderIdentifier(dos, nid);
        }
        else
        {
            Z7Logger.e(TAG, "Unknown map item identifier type: " + identifier.getClass().toString());
            throw new IOException("Unsupported item identifier");
        }

        dos.writeInt(map.getItemId());
        // The presence flag lets a null change key round-trip. The key itself carries only its
        // sub-tag, not tag 41, matching deserializeZ7SyncItemChangeKey on the read side.
        dos.writeBoolean( map.getChangeKey() != null );
        if( map.getChangeKey() != null )
            serializeZ7SyncItemChangeKey(dos, map.getChangeKey());
        
        dos.writeInt(map.getParentFolderId());
        dos.writeShort(map.getLocalChangeCount());
        dos.writeShort(map.getRemoteChangeCount());
        dos.writeShort(map.getStateFlags());
    }
    
    //Retrieves sync map item 
    private static Z7SyncMapItem deSerializeZ7SyncMapItem(DataInputStream dis) throws IOException
    {
        int parentFolderId;
        int itemId = 0;
        Z7SyncItemIdentifier identifier = null;
        Z7SyncItemChangeKey cKey = null;
        short dataType;
        short localChangeCount;
        short remoteChangeCount;
        short stateFlags;
        
        // Fields are read in exactly the order serializeZ7SyncMapItem writes them; an unknown
        // identifier tag raises IOException before the identifier's bytes are read.
        dataType = dis.readShort();

        int idType = dis.readInt();
        if( idType == DATA_TYPE_SDSyncItemIdentifier )
        {
            identifier = new SDSyncItemIdentifier();
        }
        else if( idType == DATA_TYPE_Z7ClientFolderIdentifier )
        {
            identifier = new Z7MailFolderIdentifier();
        }
        else if( idType == DATA_TYPE_Z7ClientFeedFolderIdentifier )
        {
            identifier = new Z7FeedFolderIdentifier();
        }
        else if( idType == DATA_TYPE_Z7CalendarFolderIdentifier )
        {
            identifier = new Z7CalendarFolderIdentifier();
        }
        else
        {
            Z7Logger.e(TAG, "Unknown identifier type " + idType);
            throw new IOException("Unknown identifier type");
        }
        
        if (identifier != null)
        {
            identifier.deserialize(dis);
        }

        itemId = dis.readInt();
        boolean nullableChangeKey = dis.readBoolean();
        if( nullableChangeKey )
            cKey = deserializeZ7SyncItemChangeKey(dis);
        
        parentFolderId = dis.readInt();

        localChangeCount = dis.readShort();
        remoteChangeCount = dis.readShort();
        stateFlags = dis.readShort();
    
        // The constructor takes the parent folder id, item id, identifier, change key and data
        // type. The two counts and the state flags are then applied through their setter methods.
        Z7SyncMapItem tempMapItem = new Z7SyncMapItem(parentFolderId, itemId, identifier, cKey, dataType);
        tempMapItem.setLocalChangeCount(localChangeCount);
        tempMapItem.setRemoteChangeCount(remoteChangeCount);
        tempMapItem.addStateFlags(stateFlags);
        return tempMapItem;
    }

    //Retrieves MailAddress
    private static Z7MailAddress deSerializeZ7MailAddress(DataInputStream dis) throws IOException
    {
    	// Mail address, sync item and sync attachment are each read from an IntArrayMap and
    	// wrapped in their own class.
    	return new Z7MailAddress(deSerializeIntArrayMap(dis));
    }

    //Retrieves sync item
    private static Z7SyncItem deSerializeZ7SyncItem(DataInputStream dis) throws IOException
    {
    	return new Z7SyncItem(deSerializeIntArrayMap(dis));
    }

    //Retrieves Sync Attachment
    private static Z7SyncAttachment deSerializeZ7SyncAttachment(DataInputStream dis) throws IOException
    {
    	return new Z7SyncAttachment(deSerializeIntArrayMap(dis));
    }
    
    private static void serializeHashtable(DataOutputStream dos, Hashtable h) throws IOException
    {
    	// Entries are written in the Hashtable's enumeration order, so two equal tables can
    	// produce different bytes. The value is checked before the key is written; if either key
    	// or value is unsupported, the stack trace is printed and two NULL tags take the pair's
    	// place, and the reader then drops that pair.
    	dos.writeInt(h.size());
    	for( Enumeration e = h.keys(); e.hasMoreElements(); )
    	{
    		Object key = e.nextElement();
    		try {
    			checkType(h.get(key));
    			serialize(dos,key);
    			serialize(dos, h.get(key));
    		} catch( NotSupportedTypeException e1 ) {
    			e1.printStackTrace();
    			dos.writeInt(DATA_TYPE_NULL);
    			dos.writeInt(DATA_TYPE_NULL);
    		}
    	}
    }
    
    private static Hashtable deSerializeHashtable(DataInputStream dis) throws IOException
    {
    	// Reads a count, then exactly that many key and value pairs, each value carrying its own
    	// tag.
    	Hashtable h = new Hashtable();
    	int size = dis.readInt();
    	for( int i = 0; i < size; i++ )
    	{
    		try {
    			Object key = deSerialize(dis);
    			Object val = deSerialize(dis);
    			// Hashtable rejects null keys and values, so an entry whose key or value decodes
    			// to null is dropped. An I/O error is passed to the caller; any other exception
    			// inside an entry is printed, and reading moves on to the next entry.
    			if ( key != null && val != null )
    				h.put(key, val);
    		} catch( IOException e ) {
    			throw e;
    		} catch( Exception e ) {
    			e.printStackTrace();
    		}
    		
    	}
    	
    	return h;
    }
    
    private static void serializeZ7Setting(DataOutputStream dos, Z7Setting s) throws IOException
    {
        // Settings objects write their own fields; their readers below report success through a
        // Z7Result instead of throwing.
        s.serialize(dos);
    }
    
    //Retrieves setting
    private static Z7Setting deserializeZ7Setting(DataInputStream dis)
    {
        // If deserialize reports failure, null is returned in place of the partly filled setting.
        Z7Setting s = new Z7Setting();
        Z7Result result = s.deserialize(dis);
        if( !Z7Result.Z7_SUCCEEDED(result) ) {
            s = null;
        }
        return s;
    }
    
    private static void serializeZ7SettingValue(DataOutputStream dos, Z7SettingValue s) throws IOException
    {
        try {
            // Any exception from the value's own writer is logged and swallowed, so serialize
            // returns normally even if the payload is incomplete.
            s.serialize(dos);
        }
        catch( Exception ex ) {
            Z7Logger.e(TAG, "error", ex);
        }
        
    }
    
    //Retrieves setting value
    private static Z7SettingValue deserializeZ7SettingValue(DataInputStream dis)
    {
        // If deserialize reports failure, null is returned instead of the setting value.
        Z7SettingValue s = new Z7SettingValue();
        Z7Result result = s.deserialize(dis);
        if( !Z7Result.Z7_SUCCEEDED(result) ) {
            s = null;
        }
        return s;
    }
    
    private static void serializeZ7SettingLimits(DataOutputStream dos, Z7SettingLimits s) throws IOException
    {
        s.serialize(dos);
    }
    
    //Retrieves setting limits
    private static Z7SettingLimits deserializeZ7SettingLimits(DataInputStream dis)
    {
        // The same rule applies to limits: a failed Z7Result gives null.
        Z7SettingLimits s = new Z7SettingLimits();
        Z7Result result = s.deserialize(dis);
        if( !Z7Result.Z7_SUCCEEDED(result) ) {
            s = null;
        }
        return s;
    }
}
