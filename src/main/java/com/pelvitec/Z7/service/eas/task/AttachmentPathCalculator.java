/*
 * Builds attachment file locations for an email by resolving the message's local key through the
 * account's key mapper, then passing it with the account id and app context to the shared path
 * helpers.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.sync.IMimeAttachmentPathCalculator;

import java.io.File;

final class AttachmentPathCalculator implements IMimeAttachmentPathCalculator {
    
    private EASAccount mEasAccount;

    public AttachmentPathCalculator(EASAccount easAccount){
        mEasAccount = easAccount;
    }

    @Override
    public File getAttachmentPath(EmailMessage emailMessage, String fileName) {
        Integer localKey = mEasAccount.getEasAccountPreferences().getKeyMapper()
            .getLocalKey(emailMessage);
        // For example, key 42 and "a.pdf" give "42_a.pdf"; the external path below passes the key
        // and the name separately instead.
        String customFilename = localKey + "_" + fileName;
        return UnsharedCommon.getInternalAttachmentPath(mEasAccount.getServiceContext().getContext(),
            mEasAccount.getAccountId(), customFilename);
    }

    @Override
    public File getExternalAttachmentPath(EmailMessage emailMessage, String fileName) {
        return UnsharedCommon.getExternalAttachmentPath(mEasAccount.getServiceContext().getContext(),
            mEasAccount.getAccountId(), mEasAccount.getEasAccountPreferences().getKeyMapper()
                .getLocalKey(emailMessage), fileName);
    }
}
