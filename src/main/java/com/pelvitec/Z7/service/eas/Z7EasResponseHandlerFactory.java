/*
 * Builds both response handlers once, in the constructor, from the account's preferences. Each
 * create method then returns that same instance on every call. No move-items handler is provided.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;
import com.pelvitec.eas.service.response.IEasResponseHandlerFactory;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;

public class Z7EasResponseHandlerFactory implements IEasResponseHandlerFactory {

    private EASAccount mAccount;
    
    private IEasMeetingResponseHandler mMeetingResponseHandler;
    
    private IEasSettingsResponseHandler mSettingsResponseHandler;
    
    
    public Z7EasResponseHandlerFactory(EASAccount account) {
        mAccount = account;
        // The key mapper and the meeting request map both come from the same account preferences
        // object, so the meeting handler works on that account's stored state.
        KeyMapper mKeyMapper=account.getEasAccountPreferences().getKeyMapper();
        IMeetingRequestMapDAO mMeetingRequestDao = account.getEasAccountPreferences().getMeetingRequestMapper();
        mMeetingResponseHandler = new Z7EasMeetingResponseHandler(mKeyMapper , mMeetingRequestDao);
        mSettingsResponseHandler = new Z7EasSettingsResponseHandler(account);
    }

    @Override
    public IEasMeetingResponseHandler createMeetingResponseHandler() {
        return mMeetingResponseHandler;
    }

    @Override
    public IEasMoveItemsResponseHandler createMoveItemsResponseHandler() {
        // Callers get null for move-items responses.
        return null;
    }

    @Override
    public IEasSettingsResponseHandler createSettingsResponseHandler() {
        return mSettingsResponseHandler;
    }

}
