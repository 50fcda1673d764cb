/*
 * Exposes a sync identifier and a file name for an attachment.
 */
package com.pelvitec.sync;

public interface IZ7SyncAttachment {
	public String getSyncId();
	public String getFilename();
}
