/*
 * Base for record stores that keep numbered records under a resource name built from a store type
 * and an id. The constructor derives that name once through getName and keeps type and id, which
 * equals compares. Subclasses supply reading, writing, removing and listing of records, with
 * listings returned as Record pairs of id and data.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

public abstract class PersistenceCore
{
	public static final String	TAG					= "PersistenceCore";
	
	/**
	 * For TYPE_SYNC the id is packed: bits 0-7 hold the account id and bits 8-23 the folder id, so
	 * 0x00030205 gives account 5 and folder 0x302 = 770.
	 */
	public static final int		ACCOUNT_ID_MASK		= 0x000000FF;
	public static final int		CONTENT_ID_MASK		= 0x00FFFF00;

	/** For service state persistence */
	public static final int		TYPE_FOLDER			= 1;

	/** For Sync persistence */
	public static final int		TYPE_SYNC				= 4;

	/** For sync error log */
	public static final int		TYPE_SYNC_TX_LOG	= 5;
	public static final int		TYPE_PENDING_TX		= 6;

	/** Attachment Log */
	public static final int		TYPE_PENDING_ATTACHMENT_LOG	= 7;

	/** Holds Contact cache */
	public static final int		TYPE_CONTACT_CACHE	= 9;
	
	/** Holds basic reminder info */
	public static final int		TYPE_REMINDER		= 11;
	
	/** Holds calendar index */
	public static final int		TYPE_CALENDAR_INDEX	= 12;

	/** Holds calendar data */
	public static final int 	TYPE_CALENDAR_DATA	= 13; 
	
	/** Holds voice mail data */
	public static final int 	TYPE_VOICE_MAIL		= 15; 

	/** Holds feed folder */
	public static final int 	TYPE_FEED_FOLDER	= 19;
	
	/** Holds feed/rss items */
	public static final int 	TYPE_FEED_ITEM		= 20;

	/** holds the name used to store the resource */
	protected String	m_name;
	protected int		m_type;
	protected int		m_id;
	protected long   m_timestamp;
	/**
	 * m_name is null when getName does not know the type.
	 */
	protected PersistenceCore(int type, int id)
	{
		m_name = getName(type, id);
		m_type = type;
		m_id = id;
	}

	@Override
	public String toString()
	{
		return m_name;
	}

	/**
	 * Takes a PersistenceCore, not Object, so it overloads Object.equals and runs only when the
	 * argument's static type matches; name and timestamp are not compared, and c must be non-null.
	 */
	public boolean equals(PersistenceCore c)
	{
		return (m_id == c.m_id && m_type == c.m_type);
	}

	/** Retrieve the persistent store's resource name */
	public static String getName(final int type, final int id)
	{
		String name = String.valueOf(id);
		// Most types put the decimal id before a suffix; pendingAttLog, contact_cache and reminder
		// ignore the id, so every id maps to the same name for those types.
		switch (type)
		{
			case TYPE_FOLDER:
				name = name + ".Z7Folders";
				 break;
			case TYPE_SYNC:
				int acctId = id & ACCOUNT_ID_MASK;
                // With id 0x00030205 this yields 770, giving the name "5.sync.770".
                int folderId = (id & CONTENT_ID_MASK) >> 8;
                name = acctId + ".sync." + folderId;
				break;
			case TYPE_SYNC_TX_LOG:
				 name = name + ".syncTxLog.";
				 break;
			case TYPE_PENDING_TX:
				name = name + ".pendingTx";
				 break; 
			case TYPE_PENDING_ATTACHMENT_LOG:
				 name = "pendingAttLog";
				 break;   	
			case TYPE_CONTACT_CACHE:
				 name = "contact_cache";
				 break;
			case TYPE_REMINDER:
				 name = "reminder";
				 break;
			case TYPE_CALENDAR_INDEX:
				 name = name + ".calendar_index";
				 break;
			case TYPE_CALENDAR_DATA:
				 name = name + ".calendar_data";
				 break;       
			case TYPE_VOICE_MAIL:
				 name = name + ".voice_mail";
				 break;
			case TYPE_FEED_FOLDER:
				 name = name + ".feed_folder";
				 break;
			case TYPE_FEED_ITEM:
				 name = name + ".feed_items";
				 break;
			// Unknown types log an error and return null.
			default:
				Z7Logger.e(TAG,  "STORE NAEM NOT FOUND:" + type + " [" + id +"]");
				name = null;
		}

		return name;
	}

	public abstract int[] getRecordIDs();
	
	abstract int setRecord(int recordId, Object data) throws Exception;
	
	public abstract Object getRecord(int recordId);
	public abstract List<Record> getRecords();

	abstract void destroyStore();

	public abstract boolean removeRecord(int recordId);
	
	public abstract boolean appendColumn(int recordId, String name, String Value) throws Exception;
	/**
	 * Record entry class
	 */
	public static class Record
	{
		/**
		 * Pairs a record id with its stored object, as listed by getRecords.
		 */
		public int		id;
		public Object	data;

		public Record(int id, Object data)
		{
			this.id = id;
			this.data = data;
		}
	}

}
