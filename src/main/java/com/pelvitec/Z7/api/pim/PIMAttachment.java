/*
 * Declares download and cancel control for one attachment of a message.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.api.AsyncCallListener;

public interface PIMAttachment {

	void cancelDownload();

	void download(String fullOutputPath, AsyncCallListener<Void> callListener);

}
