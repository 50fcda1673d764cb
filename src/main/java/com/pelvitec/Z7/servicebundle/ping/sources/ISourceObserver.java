package com.pelvitec.Z7.servicebundle.ping.sources;

import android.os.Bundle;

/**
 * A interface implemented by source observer
 */
public interface ISourceObserver {

    /**
     * Register a listener to monitor source change events.
     * @param sourceChangeListener interested in getting source change events.
     */
    void registerListener(ISourceChangeListener sourceChangeListener);

    /**
     * Unregister a listener to stop getting source change events.
     * @param sourceChangeListener interested in stop getting source change events.
     */
    void unregisterListener(ISourceChangeListener sourceChangeListener);

    /**
     * Notify the source's change event as soon as it's available.
     * @param bundle a Bundle contains source change contents
     */
    void notifyChange(Bundle bundle);

}
