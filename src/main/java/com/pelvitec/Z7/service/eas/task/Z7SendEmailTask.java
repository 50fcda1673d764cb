/*
 * Sends one prepared EmailMessage through the protocol SendEmailTask and reports the outcome to
 * the mail content handler under the local id mEmailId. Success, failure and cancellation each map
 * to the matching sendSucceeded, sendFailed or sendCanceled call.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EasEmailSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.task.SendEmailTask;
import com.pelvitec.util.Z7Error;

public class Z7SendEmailTask extends Z7EasTask
{
    public final static String TAG = "Z7SendEmailTask";

    private final EmailMessage mEmail;
    private final EasEmailSyncContentHandler mEmailHandler;
    /**
     * Local id of the message being sent; all outcome reports to mEmailHandler are keyed by it.
     */
    private final int mEmailId;    
    

    public Z7SendEmailTask(EmailMessage email, int emailId, EasEventHandler easEventHandler)
    {
        super(SDTask.Type.EAS_SEND_EMAIL, easEventHandler);
        mEmail = email;
        mEmailId = emailId;
        mEmailHandler = (EasEmailSyncContentHandler)easEventHandler.getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
    }
    

    @Override
    public void execute()
    {
        getEasEventHandler().getAccount().getEmailSyncDataStore();
        executeEasTask(new SendEmailTask(mEmail));
    }    
    
    @Override
    protected void handleSDTaskFailed()
    {
        // The flag is true only when the recorded exception is an EasConnectorException; a null
        // exception gives false.
        mEmailHandler.sendFailed(mEmailId, mEasException instanceof EasConnectorException);
    }    

    @Override
    protected void handleSDTaskFinished()
    {
        mEmailHandler.sendSucceeded(mEmailId);
    }

    @Override
    protected void handleSDTaskCanceled()
    {
        mEmailHandler.sendCanceled(mEmailId);
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        // No exception gets special handling here, so this returns false for all of them.
        return false;
    }

}
