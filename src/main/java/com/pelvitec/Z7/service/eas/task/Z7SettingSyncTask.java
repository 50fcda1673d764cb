/*
 * Reads out-of-office and alias settings from the server, or uploads out-of-office settings, using
 * a settings request built from a content bit mask. After success, an uploaded vacation reply is
 * saved to the account preferences. After failure, automatic retrievals are handed to the setting
 * sync manager for retry. Both outcomes then broadcast a SETTING_SYNC_COMPLETED intent built from
 * the stored preferences, except for automatic retrievals.
 */
package com.pelvitec.Z7.service.eas.task;

import android.content.Intent;

import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;
import com.pelvitec.eas.task.SettingsTask;
import com.pelvitec.util.Z7Error;

import java.util.logging.Level;

public class Z7SettingSyncTask extends Z7EasTask
{
    public final static String TAG = "Z7SettingSyncTask";
    /**
     * True for a get request and false for a set request; this also decides whether the UI
     * broadcast and the failure retry happen.
     */
    private boolean mIsRetrieving = false;
    /**
     * Manual retrievals are broadcast to the UI and are not retried automatically.
     */
    private boolean mIsManual = false;
    
    /**
     * Bit mask of the setting kinds, where bit 1 is out-of-office and bit 2 is the alias list.
     */
    private int mContentType = 0;
    private VacationReply mVacationReply = null;
    
    public Z7SettingSyncTask(EasEventHandler easEventHandler, boolean isRetrieving, boolean isManual, int contentType, VacationReply vacationReply)
    {
        super(SDTask.Type.EAS_SETTING_SYNC, easEventHandler);
        mIsRetrieving = isRetrieving;
        mIsManual = isManual;
        mContentType = contentType;
        mVacationReply = vacationReply;
    }
    
    public Z7SettingSyncTask(EasEventHandler easEventHandler, boolean isRetrieving, boolean isManual, int contentType)
    {
        this(easEventHandler, isRetrieving, isManual, contentType, null);
    }

    @Override
    public void execute()
    {
        final EasSettings settings = new EasSettings();
        if (mIsRetrieving)
        {
            // client request to retrieve the OOF and alias 
            settings.setOperationMode(EasSettings.SettingOperationMode.SETTING_GET);
            //OOF = 1
            //ALIAS = 2
            settings.setOperationContent(mContentType & 3);
        }
        else
        {
            // client request to upload OOF settings, right now DA does not support alias updating
            settings.setOperationMode(EasSettings.SettingOperationMode.SETTING_SET);
            //OOF = 1
            settings.setOperationContent(mContentType & 1);
            
            // A vacation reply is attached only when the out-of-office bit is set and a reply was
            // supplied.
            if ((mContentType & 1) != 0 && mVacationReply != null)
                settings.setVacationReply(mVacationReply);
        }
        
        final IActiveSyncService service = getEasAccount().getActiveSyncService();
        final IEasSettingsResponseHandler responseHandler = getEasAccount().getResponseHandlerFactory().createSettingsResponseHandler();
        executeEasTask(new SettingsTask(service, responseHandler, settings));
    }


    @Override
    protected void handleSDTaskFinished()
    {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "Setting sync task is finished.");
        
        // The same condition as in execute(), so the local preferences are updated only with a
        // reply that the server accepted.
        if (!mIsRetrieving && (mContentType & 1) != 0 && mVacationReply != null)
            getEasAccount().getEasAccountPreferences().setVacationReply(mVacationReply);
        
        notifyUI();
    }


    @Override
    protected void handleSDTaskFailed()
    {
        // Only automatic retrievals schedule a retry; manual requests and uploads report the
        // failure without retrying.
        if (mIsRetrieving && !mIsManual)
        {
            getEasAccount().getEasSettingSyncManager().retryAfterFailure();
        }
        
        notifyUI();
        super.handleSDTaskFailed();
    }
    
    private void notifyUI()
    {
        int errorCode = 0;
        // Uses the code of the recorded exception, or 0 when none was stored, as on success.
        if (mEasException != null)
        {
            errorCode = mEasException.getCode();
        }
        
        // Automatic retrievals send no broadcast; manual retrievals and every upload do.
        if (mIsManual || !mIsRetrieving)
        {
            Intent intent = new Intent("com.selnorel.Z7.SETTING_SYNC_COMPLETED");
            intent.putExtra("account_id", Integer.valueOf(getEasAccount().getAccountId()));
            intent.putExtra("is_retrieving_setting", mIsRetrieving);
            intent.putExtra("error_code", Integer.valueOf(errorCode));
            if ((mContentType & 1) != 0)
            {
                // Out-of-office values are read from the stored preferences, not from the request
                // that was sent.
                VacationReply oof = getEasAccount().getEasAccountPreferences().getVacationReply();
                intent.putExtra("oof_is_enabled", oof.getState() != 0);
                boolean isOnlyRepliedToContacts = true;
                OofMessage msg = oof.getMsgAppliesToExternalUnknown();
                String reply = null;
                // If the external-unknown message is missing or disabled, the internal message's
                // text is used, or an empty string if there is none, and the reply is marked as
                // going only to contacts. Otherwise the external message's text is used and that
                // flag is false.
                if (msg == null || !msg.isEnabled())
                {
                    msg = oof.getMsgAppliesToInternal();
                    reply = msg == null ? "" : msg.getRelyMessage();
                }
                else//Expect to reply both InternalGroup and External group.
                {
                    reply = msg.getRelyMessage();
                    isOnlyRepliedToContacts = false;
                }
                
                intent.putExtra("oof_is_only_replied_to_contacts", isOnlyRepliedToContacts);
                intent.putExtra("oof_is_allowed", oof.getAllowFlag());
                intent.putExtra("oof_reply_message", reply);
            }
            
            // The alias list is added only when bit 2 of the mask is set, which is possible only
            // for retrievals.
            if ((mContentType & 2) != 0)
            {
                intent.putExtra("alias_list", getEasAccount().getEasAccountPreferences().getEmailAddresses());
            }
            
            getEasAccount().getClientContext().getEventBroadcaster().broadcastEvent(intent, getEasAccount().getClientId());
        }
    }


    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        return false;
    }

}
