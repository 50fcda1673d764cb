/*
 * Fetches the rest of one locally stored email from the EAS server and hands the result to a
 * caller-supplied listener. execute builds the request from the local message and its folder's
 * sync key and runs it through the inherited EAS plumbing. When the base class reports success,
 * handleSDTaskFinished reads the fetch response, merges attachment state and saves the new sync
 * key. On an EAS exception, handleTaskSpecificExceptions reports failure to the listener. execute
 * must run first, because both completion paths rely on the fields it sets.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.entity.EmailDAO;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.sync.ItemOperationFetch;
import com.pelvitec.eas.task.FetchItemTask;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

public class Z7FetchItemTask extends Z7EasTask
{
   /**
    * Set in execute from the message's parent id; handleSDTaskFinished uses its server id to store
    * the returned sync key.
    */
   private Folder                mFolder;
   private final SDSyncItemIdentifier mNativeId;
   private final long               mMessageId;
   /**
    * The locally built message; its attachments are the baseline for merging, and notifyFailed
    * sends its details to the listener.
    */
   private EmailMessage             mFetchRequestedItem;
   private final CoreTaskListener   mListener;
   private final String             mContentType;
   private final int                mExistedSize;
   private final int                mFullSize;

   public Z7FetchItemTask( final SDSyncItemIdentifier nativeId,
                           final long messageId,
                           final String contentType,
                           final EasEventHandler easHandler,
                           final int existedSize,
                           final int fullSize,
                           final CoreTaskListener l )
   {
      super(SDTask.Type.EAS_FETCH_ITEM, easHandler);
      mNativeId = nativeId;
      mMessageId = messageId;
      mListener = l;
      mContentType = contentType;
      mExistedSize = existedSize;
      mFullSize = fullSize;
   }

   public void execute()
   {
      final EmailDAO emailDAO = new EmailDAO(getEasAccount());
      final EmailMessage message = emailDAO.convertToEas(mNativeId);  // Convert a native id into an EAS message entity
      mFetchRequestedItem = message;
      // Only an exact "text/html" content type requests HTML; null or any other value requests
      // non-HTML.
      message.setIsHtml("text/html".equals(mContentType));
      // The range starts after the part already held. For example, existedSize 1024 and fullSize
      // 5000 pass 1024 and 3976.
      ItemOperationFetch.setEmailBodyRange(message, mExistedSize, (mFullSize-mExistedSize));

      final EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();
      mFolder = prefs.getFolderSerializer().getFolder(message.getParentId());  // Get the folder of the message's parent id
      final String syncKey = prefs.getSyncKeyMapper().getSyncKey(message.getParentId());
      final FetchItemTask fetchItemTask = new FetchItemTask(syncKey, mFolder, message);
      // Only Hotmail accounts get an attachment path calculator on the fetch task.
      if (getEasAccount().isHotmail())
      {
          fetchItemTask.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
      }
      // Registers this task as the EAS task's listener before running it, so results come back
      // through the base class's taskFinished and taskFailed.
      executeEasTask(fetchItemTask);
   }

   private void notifyCompleted( final EmailMessage m )
   {
      putSDTaskData(m);
      put(17, m.getText()); // email body

      // Send the attachments to the service
      final List<Attachment> atts = m.getAttachments();
      if (atts != null)
      {
         final List<Attachment> oldAtts = mFetchRequestedItem.getAttachments();
         final List<Z7SyncAttachment> z7atts = new ArrayList<Z7SyncAttachment>(atts.size());
         // Matches server attachments to local ones by index. If the server returns 3 and the
         // local message has 2, the third is converted exactly as received.
         for (int i = 0; i < atts.size(); i++)
         {
        	 final Attachment a = atts.get(i);
        	 if (oldAtts != null && oldAtts.size() > i)
        	 {
        	     final Attachment oldAtt = oldAtts.get(i);	 
        		 if (a.getContentId() == null)
        		 {
        		    a.setContentId(oldAtt.getContentId());
        		 }
        		 // A local download record wins, so the fetch doesn't lose the local file name,
        		 // size and MIME type.
        		 if (oldAtt.mIsDownloaded)
        		 {
        			 a.mIsDownloaded = true;
        			 a.mFileName = oldAtt.mFileName;
        			 a.mSize = oldAtt.mSize;
        			 a.mMimeType = oldAtt.mMimeType;
        		 }
        	 }
            final Z7SyncAttachment z7Att = EmailDAO.convertAttachmentToZ7(a);
            z7atts.add(z7Att);
         }
         put(7, z7atts); // attachments
      }
      
      // Fetch completed. Report it.
      getAccount().getReportFactory().createEmailReport().reportEmailReadMore(ReportStatus.OK);

      // The listener is notified only after the body and attachments are stored on the task, so it
      // can read them back.
      mListener.taskFinished(this, Z7Result.Z7_OK);                     // Notify the task finish the execution
   }

   private void notifyFailed()
   {
      // Fetch failed. Report it.
      getAccount().getReportFactory().createEmailReport().reportEmailReadMore(ReportStatus.FAIL);

      putSDTaskData(mFetchRequestedItem);
      mListener.taskFinished(this, Z7Result.Z7_E_FAIL);
   }

   private void putSDTaskData( final EmailMessage m )
   {
      put(15, mMessageId);
      put(16, EmailDAO.getMessageTextType(m));
      putInt(4, 0);
      putInt(11, -1);
   }

   protected void handleSDTaskFinished()
   {
      // Holds the raw EAS result stored by the base class's taskFinished before the scheduler
      // reported success.
      final EasFetchResponse fetchResponse = (EasFetchResponse) get(SDTask.RESULT_DATA);
      final List<EmailMessage> responseItem = fetchResponse.getEmailMessages();

      // If no item is returned, it is a failure.
      if (responseItem == null || responseItem.isEmpty())
      {
         notifyFailed();
      }
      else
      {
         // Only the first returned message is used; any others are ignored.
         notifyCompleted(responseItem.get(0));

         // update the synckey
         if( fetchResponse.getSyncKey() != null )
         {
            final EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();
            // The sync key is saved after the listener has been notified.
            prefs.getSyncKeyMapper().putSyncKey(mFolder.getServerId(), fetchResponse.getSyncKey());
         }
      }
   }

   protected boolean handleTaskSpecificExceptions( final EasException exception ) throws Z7Error
   {
      // Returning false lets handleEasException go on to its code-based handling, so the listener
      // hears of the failure before any provisioning or error mapping.
      notifyFailed();
      return false;
   }
   
   public String getContentType()
   {
	  return mContentType;
   }
}
