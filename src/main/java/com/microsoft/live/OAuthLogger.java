package com.microsoft.live;

/**
 * Logger interface for implementing own log mechanism
 */
public interface OAuthLogger {
	void w(String tag, String msg);
    void i(String tag, String msg);
    void v(String tag, String msg);
    void d(String tag, String msg);
    void e(String tag, String msg);
}
