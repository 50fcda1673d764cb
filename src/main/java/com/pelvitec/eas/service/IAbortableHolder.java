/*
 * Receives each outgoing request just before it is sent, so the holder can abort it.
 */
package com.pelvitec.eas.service;

import com.pelvitec.eas.network.IAbortable;

public interface IAbortableHolder {
	void setAbortable(IAbortable abortable);
}
