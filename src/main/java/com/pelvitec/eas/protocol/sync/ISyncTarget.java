package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;

/**
 * A sync target is used to carry out the logic of a particular sync operation
 * 
 */

public interface ISyncTarget<T extends SyncCollection> {
	
	/**
	 * Sends the necessary EAS messages and interprets the response
	 * @param request the EasSyncRequest containing the details of the desired sync
	 * @return the EasSyncResponse containing the responses according to the request
	 * @throws EasException
	 */
	EasSyncResponse<T> performSync(EasSyncRequest<T> request) throws EasException;

}
