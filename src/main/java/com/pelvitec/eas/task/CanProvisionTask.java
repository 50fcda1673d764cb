/*
 * Sends an initial Provision request that carries only the policy type, and parses the reply into
 * ProvisionData. Returns null when the server answers 400 or the parser reports failure.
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
 * {@link EASTask} to send can-provision command to Exchange.
 * 
 * @see ProvisionData
 */
public class CanProvisionTask extends EASTask {
	/** The task tag. */
	private final static String TAG = "CanProvisionTask";

	@Override
	public ProvisionData execute() throws EasException {
		ProvisionData data = null;
		final Serializer s = new Serializer();
		try {
			s.start(901)
					.start(902)
					.start(903)
					.data(904,
							getSyncService().getConnectionInfo().getPolicyType())
					.end().end().end().done();
		} catch (IOException ex) {
			throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
		}
		log().v(TAG, "sending provision request");
		EasResponse resp = sendHttpClientPost("Provision", s.toByteArray());
		log().v(TAG, "response: " + resp);
		try {
			// A 400 reply returns null before the status check and before any parsing.
			if ( (resp.getCode())  == 400) {
				return data;
			}

			checkEasHttpResponseCode(resp.getCode());

			InputStream is = resp.getEntity().getInputStream();
			if (is == null) {
				throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL,
						"Response InputStream is null");
			}

			ProvisionParser pp = new ProvisionParser();
			try {
				// When parse returns false, data stays null and null is returned.
				if (pp.parse(is)) {
					data = pp.getProvisionData();
				}
			} catch (IOException e) {
				throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			}
	
		} finally {
			// Runs on every path out of the try, including the 400 return and parse errors, so the
			// response entity is released each time.
			EasInputEntity entity = resp.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
		return data;
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
