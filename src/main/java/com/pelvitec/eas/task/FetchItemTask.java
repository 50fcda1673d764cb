/*
 * Fetches a single email message from a folder with an item fetch operation, using the given sync
 * key. The fetch's result is returned as the task result.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.sync.IMimeAttachmentPathCalculator;
import com.pelvitec.eas.protocol.sync.ItemOperationFetch;

public class FetchItemTask extends EASTask {
    private static final String TAG = "FetchItemTask";
    private String mSyncKey;
    private Folder mFolder;
    private EmailMessage mMessage;
    /**
     * Stays null unless setAttachmentPathCalculator is called before the task runs. It is passed
     * to the fetch as is.
     */
    private IMimeAttachmentPathCalculator mPathCalculator;

    public FetchItemTask(String syncKey, Folder folder, EmailMessage m) {
        super();
        mMessage = m;
        mFolder = folder;
        mSyncKey = syncKey;
    }

    @Override
    public Object execute() throws EasException {
        log().d(TAG, "executiong FetchItemTask");
        return new ItemOperationFetch(this, mPathCalculator).fetchItem(mSyncKey, mFolder, mMessage);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public void setAttachmentPathCalculator(IMimeAttachmentPathCalculator p) {
        mPathCalculator = p;
    }
}
