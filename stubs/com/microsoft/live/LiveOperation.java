// Stands in for the Live SDK's LiveOperation (not served here).
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

    private final JSONObject mResult;

    LiveOperation(JSONObject result) {
        mResult = result;
    }

    public JSONObject getResult() {
        return mResult;
    }
}
