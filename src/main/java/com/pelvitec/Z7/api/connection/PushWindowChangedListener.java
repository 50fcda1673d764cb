/*
 * Callback that the settings invoke after refreshValues finds that any cached push-window value
 * changed.
 */
package com.pelvitec.Z7.api.connection;

public interface PushWindowChangedListener {
	void onPushWindowChanged();
}
