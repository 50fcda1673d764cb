package com.pelvitec.eas.log;

/**
 * Logging interface of the EAS library; the host application supplies the implementation.
 */
public interface Logger {

    enum LogLevel { V, D, I, W, E }

    void v(String TAG, String msg);

    void d(String TAG, String msg);

    void i(String TAG, String msg);

    void w(String TAG, String msg);

    void w(String TAG, String msg, Throwable e);

    void e(String TAG, String msg);

    void e(String TAG, String msg, Throwable e);

    boolean isLoggable(LogLevel level);
}
