package com.pelvitec.Z7.api.im;

import com.pelvitec.Z7.api.ServiceCallback;

public interface GlobalInstantMessagingService {

    /**
     * Set/unset umbrella UI state active (ie tell the framework that some IM-related UI activity is in progress, like
     * the native client UI has focus) so that framework can tweak it's polling behavior
     * @param callback Optional callback that will be invoked on success
     */
    void setUIActive (ServiceCallback<Void> callback);

    /**
     * Counterpart of setUIActive; clears the umbrella UI-active state. The callback is optional.
     */
    void setUIInactive (ServiceCallback<Void> callback);
}
