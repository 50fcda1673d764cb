/*
 * Provides a preference store that always uses the "Global" category and account 0, and narrows
 * its content URI to one client by adding a client_id query parameter.
 */
package com.pelvitec.Z7.service.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.Z7.shared.Z7DBSharedPreferencesImpl;

public class Z7EngineDbSharedPreferences extends Z7DBSharedPreferencesImpl {

    private final int clientId;

    public Z7EngineDbSharedPreferences(Context context, int clientId) {
        super(context, Looper.getMainLooper(), "Global", 0);
        this.clientId = clientId;
    }

    @Override
    protected Uri getContentUri() {
        Uri contentUri = super.getContentUri();
        // For example, clientId 5 adds client_id=5 to whatever URI the parent builds.
        contentUri = contentUri.buildUpon().appendQueryParameter("client_id", String.valueOf(clientId)).build();
        return contentUri;
    }
}
