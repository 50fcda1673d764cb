package com.pelvitec.Z7.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * Reusable component for automatically and lazily spawning a background thread with a Handler, e.g. when you need to
 * off-load work.
 *
 * BgHandlerProvider ensures that the background {@link HandlerThread} will be launched as needed (if not already
 * running) when the {@link #getBgHandler()} method is called.
 *
 * BgHandlerProvider doesn't itself mandate any specific thread model.
 */
public class BgHandlerProvider {

    // ==========================================================================================
    // Constants
    // ==========================================================================================

    public static final String TAG = "BgHandler";

    // ==========================================================================================
    // Fields
    // ==========================================================================================

    /** Lock for any thread interactions involving this class. */
    protected final Object mBgHandlerLock;

    /**
     * Shared by all instances so that default thread names differ: "BgHandler.0", "BgHandler.1"
     * and so on.
     */
    private static int sBgHandlerId = 0;

    private Handler mBgHandler;

    private final Handler.Callback mCallback;

    private final String mThreadName;

    // ==========================================================================================
    // Constructors
    // ==========================================================================================

    public BgHandlerProvider() {
        this((Handler.Callback) null);
    }

    public BgHandlerProvider(Handler.Callback callback) {
        // Each call of this constructor uses up one id, even if the thread is never started.
        this(TAG + "." + sBgHandlerId++, callback);
    }

    public BgHandlerProvider(String threadName) {
        this(threadName, null);
    }

    public BgHandlerProvider(String threadName, Handler.Callback callback) {
        mBgHandlerLock = new Object();
        mThreadName = threadName;
        mCallback = callback;
    }

    // ==========================================================================================
    // Methods
    // ==========================================================================================

    public Handler getBgHandler() {
        synchronized (mBgHandlerLock) {
            Looper origBgLooper = (mBgHandler == null) ? null : mBgHandler.getLooper();
            // Also replaces a handler whose looper thread has ended. Callers that keep a Handler
            // across that point still hold the old, dead one, so they should call this method
            // again.
            if (origBgLooper == null || !origBgLooper.getThread().isAlive()) {
                HandlerThread ht = new HandlerThread(mThreadName);
                ht.start();
                // HandlerThread.getLooper() returns null for a thread that is not alive, so the
                // handler is built only after isAlive() is true. Interrupts are ignored and do not
                // end this wait.
                while (!ht.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // keep waiting for the thread to start
                    }
                }
                mBgHandler = new Handler(ht.getLooper(), mCallback);

                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "Created new background Handler running on new HandlerThread: "
                            + ht);
                }

            }
            return mBgHandler;
        }
    }

    /**
     * Call when/if mBgHandler not needed anymore.
     */
    public void destroyBgHandler() {
        synchronized (mBgHandlerLock) {
            if (mBgHandler != null) {
                Looper looper;
                Thread ht;
                if (((looper = mBgHandler.getLooper()) != null) && ((ht = looper.getThread()) != null)
                        && ht.isAlive()) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, TAG, "Quitting background HandlerThread: " + ht);
                    }
                    // Looper.quit() ends the thread's loop and drops any messages still queued.
                    looper.quit();
                }
                // Cleared even if the thread had already died, so the next getBgHandler() starts a
                // new thread.
                mBgHandler = null;
            }
        }
    }

}
