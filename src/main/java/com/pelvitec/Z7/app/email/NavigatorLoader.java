/*
 * Builds an email navigator off the UI thread. It reads eight positional parameters and picks a
 * navigator class from the search and conversation flags. It then positions the navigator on the
 * given item, restores saved state when a bundle is given, and hands the result to a Target. A
 * null result means positioning or restoring failed.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Target;

public class NavigatorLoader extends AsyncTask<Object, Void, Navigator<PIMItemId>> {
    private Context mContext;
    private CurrentItemRemovedStrategy<PIMItemId> mRemoveStrategy;

    NavigatorLoader(Context context, CurrentItemRemovedStrategy<PIMItemId> removeStrategy) {
        mContext = context;
        mRemoveStrategy = removeStrategy;
    }

    @Override
    protected Navigator<PIMItemId> doInBackground(Object... params) {
        // Parameters are positional and cast without checks, in this order: selection, sort order,
        // conversations flag, remote search flag, backend search flag, current item, saved state,
        // target.
        String selection = (String) params[0];
        String sortOrder = (String) params[1];
        boolean useConversations = (Boolean) params[2];
        boolean useRemoteSearch = (Boolean) params[3];
        boolean isBackendSearchResult = (Boolean) params[4];
        PIMItemId current = (PIMItemId) params[5];
        Bundle savedNavigatorState = (Bundle) params[6];
        Target<Navigator<PIMItemId>> navigatorSetTarget = (Target<Navigator<PIMItemId>>) params[7];

        Navigator<PIMItemId> navigator;
        Uri uri = Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED;

        // Scopes the observed URI to the current item's account, so current must not be null.
        uri = uri.buildUpon().appendPath(String.valueOf(current.getAccount())).build();

        // Remote search takes precedence over conversations, which take precedence over backend
        // search; remote search results get no removal strategy.
        if (useRemoteSearch) {
            navigator = new RemoteSearchResultsNavigator(mContext, null, selection, uri);
        } else if (useConversations) {
            navigator = new ConversationNavigator(mContext, mRemoveStrategy, selection, uri);
        } else if (isBackendSearchResult) {
            navigator = new FlatOpenSetNavigator(mContext, mRemoveStrategy, selection, sortOrder, uri);
        } else {
            navigator = new FlatClosedSetNavigator(mContext, mRemoveStrategy, selection, sortOrder, uri);
        }

        try {
            // Positions on current before restoring saved state; a NotFoundException from either
            // step discards the navigator.
            navigator.navigateTo(current);

            if (savedNavigatorState != null) {
                navigator.restoreState(savedNavigatorState);
            }
        } catch (ItemNavigator.NotFoundException e) {
            navigator = null;
        }

        // The target receives the navigator here, still on the background thread, before the
        // return value reaches the UI thread.
        navigatorSetTarget.set(navigator);
        return navigator;
    }
}
