/*
 * Callback handed the result code and Intent data when an activity-backed preference finishes.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;

public interface ActivityPreferenceCallback {
    public void onActivityPreferenceFinished(int resultCode, Intent data);
}
