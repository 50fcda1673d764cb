/*
 * Holds an attachment's fields as entries in an int-keyed map, with a setter, getter and usually a
 * presence check for each key. Content is kept either as a byte array or as a stream source;
 * getData copies the stream into bytes on first use, stores them, and then drops the stream entry.
 * getSyncId falls back from the content URI to the filename. isValidObject checks the runtime
 * types of the stored values before it checks the nested data info.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Z7SyncAttachment represents an attachment. Attachments are a map of properties which include 
 * filename and actual attachment content.<br>An attachment may be defined by a 
 * filename only, without an actual associated content.
 */

public class Z7SyncAttachment extends IntArrayMap implements IZ7SyncAttachment {
	

	/**
	 * Attachment is sent synchronously
	 */
	public static final int ATTACHMENT_SYNC_MODE = 0;
	

	/**
	 * Attachment is sent asynchronously
	 */
	public static final int ATTACHMENT_ASYNC_MODE = 1;	

	/**
	 * Shared by every instance; used to log stream read failures in getData and type mismatches in
	 * isValidObject.
	 */
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncAttachment");
	
	public Z7SyncAttachment()
	{
		super();
	}
	
	public Z7SyncAttachment(int sizeHint)
	{
		super(sizeHint);
	}
	
	/**
	 * A data info entry is always stored, even when both sizes are negative; a negative size just
	 * leaves that field of the data info unset.
	 */
	public Z7SyncAttachment(String filename, int fullSize, int estSize, String contentType)
	{
		this();
		
		setFilename(filename);
		
		Z7PartialSyncDataInfo dataInfo = new Z7PartialSyncDataInfo();
		
		if (fullSize >= 0)
			dataInfo.setFullSize(fullSize);
		if (estSize >= 0)
			dataInfo.setEstSize(estSize);
		setDataInfo(dataInfo);
		
		setContentType(contentType);
	}
	
	/**
	 * Runs the four-argument constructor first, so filename, data info and content type are in
	 * place before the display name is added.
	 */
	public Z7SyncAttachment(String filename, int fullSize, int estSize, String contentType, String displayName)
	{
		this(filename, fullSize, estSize, contentType);
		setDisplayName(displayName);
	}	
	
	public Z7SyncAttachment(IntArrayMap map)
	{
		super(map);
	}		

	/* (non-Javadoc)
	 * @see com.pelvitec.sync.IZ7SyncAttachment#getSyncId()
	 */
	public String getSyncId()
	{
		// The content URI takes precedence; the filename is returned only when the URI entry reads
		// as null, and the result is null when neither is set.
		String str = getString(Z7Constants.Z7_KEY_SYNC_CONTENT_URI);
		if (str == null)
			str = this.getFilename();
		return str;
	}
	
	public void setContentUri(String mContentUri) {
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_URI, mContentUri);
	}

	public String getContentUri() {
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_URI);
	}	
	
	
	public void setFilename(String filename)
	{
		put(Z7Constants.Z7_KEY_SYNC_FILENAME, filename);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvitec.sync.IZ7SyncAttachment#getFilename()
	 */
	public String getFilename()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_FILENAME);
	}	

	public void setDisplayName(String displayName)
	{
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME, displayName);
	}
	
	
	public String getDisplayName()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME);
	}
	
	/**
	 * Strings of 8 characters or fewer, and null, come back unchanged; longer ones keep their
	 * length. Example: "testfile.jpg" has length 12, so end is 7, giving "tes", then 4 stars for
	 * indexes 3 to 6, then "e.jpg": "tes****e.jpg".
	 */
	public static String getShadowedFilenameForLog(String filename)
	{
		String str = filename;
		if (str != null && str.length() > 8)
		{
			int end = str.length() - 5;
			StringBuffer sb = new StringBuffer(str.substring(0, 3));
			for (int i = 3; i < end; i++)
			{
				sb.append("*");
			}
			//keep the first 3 and the last 5 characters. Example: tes*****e.jpg
			sb.append(str.substring(end , str.length()));
			str = sb.toString();
		}			
		return str;
	}	

	public boolean hasFilename()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_FILENAME);
	}

	public void setContentType(String contentType)
	{
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, contentType);
	}

	public String getContentType()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE);
	}
	
	public boolean hasContentType()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE);
	}	

	
	public void setContentId(String contentId)
	{
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_ID, contentId);
	}

	public String getContentId()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_ID);
	}

	
	public boolean hasContentId()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_ID);
	}	

	public void setContentLocation(String contentLocation)
	{
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION, contentLocation);
	}

	public String getContentLocation()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION);
	}

	public boolean hasContentLocation()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION);
	}
	
	
	/**
	 * Only the presence of the content ID or content location key counts here, not its value.
	 */
	public boolean isInlined()
	{
		return hasContentId() || hasContentLocation();
	}
	

	public void setDataInfo(Z7PartialSyncDataInfo dataInfo)
	{
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, dataInfo);
	}	
	
	
	public Z7PartialSyncDataInfo getDataInfo()
	{
		// Wraps the stored entry in a new Z7PartialSyncDataInfo on each call; a stored value that
		// is not an IntArrayMap makes the cast throw ClassCastException.
		return new Z7PartialSyncDataInfo((IntArrayMap) (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO)));
	}	
	
	public boolean hasDataInfo()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO);
	}		


	
	public void setData(byte[] value)
	{
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA, value);
	}

	/**
	 * Returns the attachment data. If no data is stored yet, it is read from the
	 * data stream (if any), stored, and the data stream is released.
	 */
	public byte[] getData()
	{
		// Stored bytes always win; the stream source is read only while no data entry exists.
		if(!hasData()){
			
			InputStreamSource issSource = null;
			InputStream in = null;
			try
			{                         
				issSource = getDataStream();
				
				if(issSource == null)
				{
					// With no stream source, nothing is stored and null is returned; the finally
					// block still runs.
					return null;
				}
					
				in = issSource.getInputStream();    	
					
				if(in == null)
				{
					return null;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[4 * 1024]; // read in 4KB chunks

				//
				// now read the bytes from the input stream...
				// 
				int byteCount;
				// Reads until read returns -1, so the whole stream is copied regardless of its
				// length, in 4 KB chunks.
				while ((byteCount = in.read(buffer)) >= 0)
				{
					baos.write(buffer, 0, byteCount);
				}

				//
				// now we need to get the bytes from the output stream and free it... 
				//
				byte[] reply = baos.toByteArray();
				baos.close(); // free the output stream resources
						
				// Storing the bytes makes hasData true, which is what lets the finally block drop
				// the stream entry.
				setData(reply);
				
			} catch (IOException e) {
				// No bytes are stored on failure, so the call returns whatever the data key holds,
				// and the stream entry stays for a retry.
				m_logger.error("Failed to read attachment data stream", e);
				// the stored data (if any) is returned below
			}finally{
				
				try {
					if(issSource != null){
						// consumeStream is called on the source after both success and failure,
						// before the input stream is closed; close errors are ignored.
						issSource.consumeStream();
					}
					if (in != null){
						in.close();
					}
				} catch (IOException e) {
					
				}
				
				// The stream entry is cleared only after a successful copy. After a failed read,
				// the entry is kept so a later call can read again. After a successful read,
				// hasData is true, so the stream is never consulted again.
				if (hasData())
					setDataStream(null);
			}
			return getBytes(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
			
		}

		return getBytes(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
		
	}	
	
	public boolean hasData()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
	}		
	
	
	public void setDataStream(InputStreamSource dataStream)
	{
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM, dataStream);
	}	
	
	
	public InputStreamSource getDataStream()
	{
		return (InputStreamSource)get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM);
	}		
	
	public boolean hasDataStream()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM);
	}			

	public void setCanDownload(boolean canDownload)
	{
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD, new Boolean(canDownload));	
	}
	
	
	public boolean getCanDownload()
	{
		// A missing entry reads as true, so attachments are downloadable unless set otherwise.
		return getBoolean(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD, true);	
	}	
	
	public boolean hasCanDownload()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD);
	}			

	public boolean getIsDownloaded()
	{
		// A missing entry reads as false.
		return getBoolean(Z7Constants.Z7_KEY_SYNC_IS_DOWNLOADED, false);	
	}	
	
	public void setIsDownloaded(boolean isDownloaded)
	{
		put(Z7Constants.Z7_KEY_SYNC_IS_DOWNLOADED, new Boolean(isDownloaded));	
	}
		
	public boolean isValidObject()
	{
		boolean ret = false;
		
		// Each check accepts a null value; the first non-null value of the wrong type is logged
		// and the method returns false without checking the rest.
		if (get(Z7Constants.Z7_KEY_SYNC_FILENAME) != null && !(get(Z7Constants.Z7_KEY_SYNC_FILENAME) instanceof String))
			m_logger.error("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
		else
			if (get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) != null && !(get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) instanceof String))
				m_logger.error("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
			else
				if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null && !(get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) instanceof IntArrayMap))
					m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
				else
					if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) != null && !(get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) instanceof byte[]))
						m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
					else
					{
						// Once all types pass, the result is the data info's own validity, or true
						// when there is no data info.
						if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null)
						{
							Z7PartialSyncDataInfo dataInfo = new Z7PartialSyncDataInfo((IntArrayMap) (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO)));
							ret = dataInfo.isValidObject(); 
						}
						else
							ret = true;
					}
		
		return ret;
	}
	
}
