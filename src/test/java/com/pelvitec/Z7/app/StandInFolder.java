package com.pelvitec.Z7.app;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/** A test's folder for the state of its stand-in servers; the servers handed to stopAfter stop after the test. */
public class StandInFolder extends TemporaryFolder {

    private final List<Runnable> mStops = new ArrayList<Runnable>();

    public void stopAfter(Runnable stop) {
        mStops.add(stop);
    }

    @Override
    protected void after() {
        for (Runnable stop : mStops) {
            stop.run();
        }
        super.after();
    }
}
