/*
 * Typed get and set of settings through ConfigurationKey objects.
 */
package com.pelvitec.Z7.common.settings;

public interface Configuration {

    <T> T getValue(ConfigurationKey<T> key, T defaultValue);

    <T> boolean setValue(ConfigurationKey<T> key, T value);
}
