/*
 * Lets a host take an ActivityPreferenceCallback to be told of activity results.
 */
package com.pelvitec.Z7.app.preferences;

public interface ActivityPreferenceRunner {
    public void registerActivityResultCallback(ActivityPreferenceCallback callback);
}
