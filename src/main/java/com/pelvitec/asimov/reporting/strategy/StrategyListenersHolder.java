/*
 * Forwards each strategy event to every registered listener in the order they were added, and is
 * itself an IStrategyListener.
 */
package com.pelvitec.asimov.reporting.strategy;

import java.util.LinkedList;

public class StrategyListenersHolder implements IStrategyListener {
    private LinkedList<IStrategyListener> mListeners = new LinkedList<IStrategyListener>();

    @Override
    public void triggerChanged(IReportingStrategy strategy) {
        for (IStrategyListener l : mListeners) {
            l.triggerChanged(strategy);
        }
    }

    @Override
    public void forceConnectionUp(IReportingStrategy strategy) {
        for (IStrategyListener l : mListeners) {
            l.forceConnectionUp(strategy);
        }
    }

    /**
     * No checks: a listener added twice gets each event twice, and a null one throws
     * NullPointerException when events are sent.
     */
    public void addListener (IStrategyListener l) {
        mListeners.add(l);
    }
}
