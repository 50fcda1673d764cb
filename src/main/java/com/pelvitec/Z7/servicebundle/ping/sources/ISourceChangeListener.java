package com.pelvitec.Z7.servicebundle.ping.sources;

import android.os.Bundle;

/**
 * A interface for classes which wants to get source change events.
 */
public interface ISourceChangeListener {

    /**
     * The callback is invoked when source changed.
     * @param sourceChangeBundle bundle contains source change types.
     */
	void onSourceChanged(Bundle sourceChangeBundle);

}
