package com.pelvitec.Z7.app.email;

/**
 * Listener for selection state changes.
 * 
 */
public interface SelectionListener {
	/**
	 * Called when the selection state has changed.
	 */
	public void onSelectionChanged();
}
