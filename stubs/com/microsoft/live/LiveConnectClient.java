// Stands in for the Live SDK's LiveConnectClient (not served here): answers "me" with the signed-in address.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyStore;

public class LiveConnectClient {

    private final LiveConnectSession mSession;

    public LiveConnectClient(LiveConnectSession session, KeyStore keyStore) {
        mSession = session;
    }

    /** Answers on the main thread; only "me" is known, other paths get an error object. */
    public LiveOperation getAsync(String path, final LiveOperationListener listener) {
        JSONObject result = new JSONObject();
        try {
            if ("me".equals(path)) {
                result.put("id", mSession.getAddress());
                result.put("emails", new JSONObject().put("account", mSession.getAddress())
                        .put("preferred", mSession.getAddress()));
            } else {
                result.put("error", new JSONObject().put("code", "request_url_invalid")
                        .put("message", "Unknown path " + path));
            }
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage());
        }
        final LiveOperation operation = new LiveOperation(result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(operation);
            }
        });
        return operation;
    }
}
