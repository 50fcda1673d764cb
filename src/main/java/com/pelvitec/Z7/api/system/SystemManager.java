package com.pelvitec.Z7.api.system;

import com.pelvitec.Z7.api.ServiceCallback;

import java.util.HashMap;

/**
 * Client-side access to the Z7 system service: settings, connection listeners, log level and log
 * archiving. Only getConnectionSettings returns a value. zipLogs reports the archive path through
 * its callback, and runBound only runs its task once the service is bound.
 */
public interface SystemManager {

    /**
     * Updates existing settings and/or adds new ones.
     * @param changedSettings HashMap of name-value pairs.
     */
    void updateSettings(final HashMap<String, Object> changedSettings);

    /**
     * Returns ConnectionSettings class that represents the whole set of connection settings.
     * @return Connection settings.
     */
    ConnectionSettings getConnectionSettings();

    /**
     * Sets connection settings.
     * @param settings New connection settings.
     */
    void setConnectionSettings(ConnectionSettings settings);

    /**
     * Registers new connection callback with the service.
     * @param callback listener to register
     */
    void registerCallback(Z7ConnectionListener callback);

    /**
     * Unregisters connection callback with the service.
     * @param callback listener to unregister
     */
    void unregisterCallback(Z7ConnectionListener callback);

    /**
     * Runs asynchronous task once the service is bound.
     * @param runnable task to run
     */
    void runBound(Runnable runnable);

    /**
     * Sets the log level
     *
     * @param logLevel new log level
     */
    void setLogLevel(final int logLevel);

    /**
     * Archives the Z7 logs into the files in given dir.
     *
     * @param dir
     *            - path to the directory where the logs to be saved.
     * @param callback
     *            - async callback passing the path and names of the archived
     *            logs.
     */
    void zipLogs(final String dir, ServiceCallback<String> callback);
}
