/*
 * Keeps, for one account and contact, a map from field id strings to a list of remote types plus
 * one int local type, and saves that map as a blob in one row of the contact field mapping content
 * provider. getFieldMapDataByteArray writes the map as a versioned stream and
 * createFieldMapDataFromByteArray replaces the map from such a stream. storeMappingToDb inserts or
 * updates the row chosen by m_databaseRecordId, and loadMappingFromDb rebuilds an entry from it.
 * Mappings added through addMapping are marked touched, while mappings read back from a blob are
 * not, so removeUntouchedMappingsWithPrefix can drop the ones that were not re-added since
 * loading.
 */
package com.pelvitec.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FieldMapEntry
{
	
	/**
	 * Field id prefixes; removeUntouchedMappingsWithPrefix selects keys with startsWith, so a
	 * prefix passed to it limits pruning to keys that begin with it.
	 */
	public static final String IM_PREFIX = "IM";
	public static final String ADDRESS_PREFIX = "AD";
	public static final String PHONE_PREFIX = "P#";
	public static final String EMAIL_PREFIX = "M@";
	public static final String WEBSITE_PREFIX = "WS";
	public static final String CONTACT_METHOD_PREFIX = "CM";
	
	
	/**
	 * touched is true only for mappings set through addMapping after this entry was built or
	 * loaded; mappings decoded from a blob start false and are the only ones pruning removes.
	 */
	private class TypeMapping
	{
		public List remoteTypes;
		public int localType;
		public boolean touched;
		
		public TypeMapping(List remoteTypes, int localType, boolean touched) {
			this.remoteTypes = remoteTypes;
			this.localType = localType;
			this.touched = touched;
		}
	}
	
	private static final String TAG = "FieldMapEntry";
	
	private Context m_context = null;
	private int m_accountId = 0;
	private int m_contactId = 0;
	private HashMap<String, TypeMapping> m_fieldTypeMap = new HashMap<String, TypeMapping>();
	/**
	 * -1 means no row is known, so storeMappingToDb inserts and records the new row id; any other
	 * value is the _id that updates and deletes target.
	 */
	private int m_databaseRecordId = -1;
	
	/**
	 * Written as the first int of every blob; createFieldMapDataFromByteArray rejects a blob whose
	 * first int differs.
	 */
	private static final int VERSION = 1;
	
	public FieldMapEntry(Context context, int accountId, int contactId, int databaseRecordId)
	{
		m_context = context;
		m_accountId = accountId;
		m_contactId = contactId;
		m_databaseRecordId = databaseRecordId;
	}
	
	public FieldMapEntry(Context context, int accountId, int contactId)
	{
		this(context, accountId, contactId, -1);
	}
	
	public int getAccountId()
	{
		return m_accountId;
	}
	
	public int getContactId()
	{
		return m_contactId;
	}
	
	public int getDatabaseRecordId()
	{
		return m_databaseRecordId;
	}
	
	public void addMapping(String fieldId, List remoteTypes, int localType)
	{
		m_fieldTypeMap.put(fieldId, new TypeMapping(remoteTypes, localType, true));
	}
	
	/**
	 * Deletes only the stored row and keeps the in-memory map, so a later storeMappingToDb inserts
	 * a fresh row with a new id.
	 */
	public void removeMapping()
	{
		if (m_databaseRecordId != -1)
		{
			m_context.getContentResolver().delete(Z7Content.ContactFieldMapping.CONTENT_URI, "_id=" + this.m_databaseRecordId, null);
			m_databaseRecordId = -1;
		}
	}
	
	public void removeMapping(String fieldId)
	{
		m_fieldTypeMap.remove(fieldId);
	}
	
	/**
	 * The iterator's own remove is needed because removing through the map while iterating its key
	 * set would throw ConcurrentModificationException. Example: after loading "P#1" and "P#2" and
	 * calling addMapping("P#1", ...), pruning "P#" removes only "P#2".
	 */
	public void removeUntouchedMappingsWithPrefix(String prefix)
	{
		Iterator<String> keyIterator = m_fieldTypeMap.keySet().iterator();
		while (keyIterator.hasNext())
		{
			String fieldId = keyIterator.next();
			if (fieldId.startsWith(prefix))
			{
				TypeMapping tm = m_fieldTypeMap.get(fieldId);
				if (!tm.touched)
				{
					keyIterator.remove();
				}
			}
		}
	}
	
	public int getLocalType(String fieldId, int defaultValue)
	{
		TypeMapping typeMapping = m_fieldTypeMap.get(fieldId);
		return (typeMapping != null) ? typeMapping.localType : defaultValue; 
	}
	
	public List getRemoteTypes(String fieldId)
	{
		TypeMapping typeMapping = m_fieldTypeMap.get(fieldId);
		return (typeMapping == null) ? null : typeMapping.remoteTypes; 
	}
	
	/**
	 * Blob layout: int version, then for each mapping a true boolean, the UTF field id, the int
	 * local type and the marshalled remote type list, then a false boolean ending the list.
	 */
	public byte[] getFieldMapDataByteArray()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			
			oos.writeInt(VERSION);
			
			Iterator<String> keyIterator = m_fieldTypeMap.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String fieldId = keyIterator.next();
				TypeMapping mapping = m_fieldTypeMap.get(fieldId);
				
				oos.writeBoolean(true);
				oos.writeUTF(fieldId);
				oos.writeInt(mapping.localType);
				Marshaller.encode(mapping.remoteTypes, oos);
			}
			oos.writeBoolean(false);
			
			// ObjectOutputStream buffers block data, so without this flush baos could lack the
			// last entries and the terminator.
			oos.flush();

		}
		catch (IOException e)
		{
		}

		return baos.toByteArray();
	}
	
	/**
	 * Reads the layout written by getFieldMapDataByteArray in the same order; entries are
	 * collected into a new map that replaces m_fieldTypeMap only after the terminator is read, so
	 * a failing stream leaves the current map as it was.
	 */
	public void createFieldMapDataFromByteArray(byte[] inputData) throws IOException
	{

		ByteArrayInputStream bais = new ByteArrayInputStream(inputData);
		ObjectInputStream ois = new ObjectInputStream(bais);
		
		int version = ois.readInt();
		if (version != VERSION)
		{
			throw new IOException("Unsupported version " + version);
		}
		
		HashMap<String, TypeMapping> fieldTypeMap = new HashMap<String, TypeMapping>();
		while (ois.readBoolean())
		{
			String fieldId = ois.readUTF();
			int localType = ois.readInt();
			List remoteTypes = (List)Marshaller.decode(ois);
			
			fieldTypeMap.put(fieldId, new TypeMapping(remoteTypes, localType, false));
		}
		m_fieldTypeMap = fieldTypeMap;
	}
	
	public void storeMappingToDb()
	{
		ContentValues cv = new ContentValues();
		cv.put("account_id", this.m_accountId);
		cv.put("contact_id", this.m_contactId);
		cv.put("mappings", this.getFieldMapDataByteArray());
		
		if (m_databaseRecordId == -1)
		{
			// The returned URI ends in the new row id; a last segment of 17 sets
			// m_databaseRecordId to 17, so the next store updates that row.
			Uri uri = m_context.getContentResolver().insert(Z7Content.ContactFieldMapping.CONTENT_URI, cv);
			m_databaseRecordId = Integer.parseInt(uri.getLastPathSegment());
		}
		else
		{
			m_context.getContentResolver().update(Z7Content.ContactFieldMapping.CONTENT_URI, cv, "_id=" + m_databaseRecordId, null);
		}
	}
	
	/**
	 * Uses only the first matching row. Returns null when no row exists or the blob cannot be
	 * read, unless createIfNotFound is set; in that case an entry with an empty map is returned,
	 * keeping the id of an unreadable row, or id -1 when no row exists.
	 */
	public static FieldMapEntry loadMappingFromDb(Context context, int accountId, int contactId, boolean createIfNotFound)
	{
		FieldMapEntry rv = null;
		
		String[] projection = new String[] { "_id", "mappings"};
		String selection = "account_id=" + accountId + " AND contact_id=" + contactId;
		
		Cursor c = context.getContentResolver().query(Z7Content.ContactFieldMapping.CONTENT_URI, projection, selection, null, null);
		try
		{
			if (c != null && c.moveToFirst())
			{
				// Column 0 is _id and column 1 is mappings, as ordered in the projection.
				FieldMapEntry e = new FieldMapEntry(context, accountId, contactId, c.getInt(0));
				try
				{
					e.createFieldMapDataFromByteArray(c.getBlob(1));
					rv = e;
				}
				catch (IOException ioe)
				{
					Z7Logger.e(TAG, "Failed to deserialize field mapping for entry " + accountId + " / " + contactId);
					if (createIfNotFound)
					{
						// Keeping the row id means a later storeMappingToDb overwrites the
						// unreadable row instead of inserting a second one for the same account
						// and contact.
						rv = e;
					}
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		if (rv == null && createIfNotFound)
		{
			rv = new FieldMapEntry(context, accountId, contactId);
		}
		
		return rv;
	}
	
}
