package com.pelvitec.Z7.servicebundle.ping.sources;

/**
 * A interface for classes who's ready to handle source observers
 */
public interface IModuleBusyListener {


    /**
     * The callback is invoked when source observer's busy state is changed.
     * @param isBusy whether the source observer is busy or not.
     */
    void onBusyStatusChanged(boolean isBusy);
}
