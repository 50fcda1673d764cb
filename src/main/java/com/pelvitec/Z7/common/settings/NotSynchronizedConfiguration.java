/*
 * Shared placeholder SynchronizedConfiguration with nothing to sync: it handles no setting, lists
 * an empty array, returns null limits and values, and throws RuntimeException from getEditor.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;

public class NotSynchronizedConfiguration implements SynchronizedConfiguration {

    /**
     * The single shared instance; the private constructor keeps other code from creating more.
     */
    public static final NotSynchronizedConfiguration instance = new NotSynchronizedConfiguration();

    private NotSynchronizedConfiguration() {
    }

    @Override
    public boolean canHandle(Z7Setting setting) {
        return false;
    }

    @Override
    public SynchronizedConfigurationEditor getEditor() {
        throw new RuntimeException("Not Editable");
    }

    @Override
    public Z7Setting[] getSynchronizedSettings() {
        return new Z7Setting[0];
    }

    @Override
    public Z7SettingLimits getLimits(Z7Setting setting) {
        return null;
    }

    @Override
    public Z7SettingValue getValues(Z7Setting setting, short sourceId) {
        return null;
    }

}
