/*
 * Sends a Provision acknowledgement built from the stored ProvisionData and parses the reply into
 * new ProvisionData. mTempProvisionData must be set through the constructor or
 * setTempProvisionData before execute, because execute dereferences it at once. The stored data
 * drives the request body. When the server newly asks for remote wipe, the parsed data replaces
 * the stored data, so a second acknowledgement is built from the server's data.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.protocol.provision.ProvisionParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link EASTask} to send provision acknowledge command to Exchange.
 * 
 * @see ProvisionData
 */
public class AcknowledgeProvisionTask extends EASTask {
	private final static String TAG = "AcknowledgeProvisionTask";
	
	/** Temporary {@link ProvisionData}. */
	private ProvisionData mTempProvisionData;
	
	/** Default constructor. */
	public AcknowledgeProvisionTask() {
	}
	
	/**
	 * Constructs an acknowledge provision task with the given {@link ProvisionData} object.
	 * 
	 * @param tempProvisionData the temporary provision data object.
	 */
	public AcknowledgeProvisionTask(ProvisionData tempProvisionData) {
		mTempProvisionData = tempProvisionData;
	}
	
	/**
	 * Sets the {@link ProvisionData} object.
	 * 
	 * @param tempProvisionData the temporary provision data object.
	 */
	public void setTempProvisionData(ProvisionData tempProvisionData) {
		mTempProvisionData = tempProvisionData;
	}

	@Override
	public ProvisionData execute() throws EasException {
		// Records whether remote wipe was already required before the reply arrives, so the second
		// acknowledgement below is sent only when the reply newly adds that requirement.
		boolean requiresRemoteWipe = false;
		if (mTempProvisionData.getPolicySet() != null) {
			if (mTempProvisionData.getPolicySet().isRequireRemoteWipe()) {
				requiresRemoteWipe = true;
			}
		}
		log().v(TAG, "sending acknowledge policies request");
		EasResponse resp = sendAcknowledgePoliciesRequest();
		log().v(TAG, "response: " + resp);
		try {
			checkEasHttpResponseCode(resp.getCode());

			InputStream is = resp.getEntity().getInputStream();
			if (is == null) {
				throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
			}

			ProvisionParser pp = new ProvisionParser();
			pp.setProvisionData(mTempProvisionData);
			try {
				if (pp.parse(is)) {
					ProvisionData provisionData = pp.getProvisionData();
					/* if back-end is requesting remote-wipe then acknowledge
					 * twice
					 */
					if (provisionData != null && provisionData.getPolicySet() != null) {
						if (provisionData.getPolicySet().isRequireRemoteWipe()) {
							// Example: the stored policy set has no wipe requirement but the reply
							// requires it. The parsed data then replaces the stored data, so the
							// second request also carries the extra wipe block written by
							// sendAcknowledgePoliciesRequest. The body of that second reply is
							// discarded unread.
							if (!requiresRemoteWipe) {
								mTempProvisionData = provisionData;
								
								log().v(TAG, "sending acknowledge policies request (wipe)");
								EasResponse res = sendAcknowledgePoliciesRequest();
								log().v(TAG, "response: " + res);
								EasInputEntity resEntity = res.getEntity();
								if (resEntity != null) {
									resEntity.consumeContent();
								}
							}
						}
					}
					return provisionData;
				}
			} catch (IOException e) {
				throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			}
		} finally {
			EasInputEntity entity = resp.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
		// Reached when the parser returns false; the caller then gets the stored data back
		// unchanged.
		return mTempProvisionData;

	}

	private EasResponse sendAcknowledgePoliciesRequest() throws EasException {
		Serializer s = new Serializer();
		try {
			s.start(901).
					start(902).
					start(903).
					data(904, getSyncService().getConnectionInfo().getPolicyType());
			// The policy key is written only when present; otherwise the policy element goes out
			// without one.
			if (mTempProvisionData.getPolicyKey() != null)
				s.data(905, mTempProvisionData.getPolicyKey());
			s.data(907, "1").end().end(); // policy, policies

			// A policy set that requires remote wipe adds a second element after the policies
			// block, which also carries "1".
			if (mTempProvisionData.getPolicySet() != null) {
				if (mTempProvisionData.getPolicySet().isRequireRemoteWipe()) {
					s.start(908).data(907, "1").end();
				}
			}
			s.end().done();
			
		} catch (IOException ex) {
			throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
		}
		return sendHttpClientPost("Provision", s.toByteArray());
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
