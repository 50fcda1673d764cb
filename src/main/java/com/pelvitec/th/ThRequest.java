package com.pelvitec.th;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Wrapper around incoming request. Handles unmarshalling
 * by taking a serialized request and converting it to a IntArrayMap before passing
 * it off to the subclass for conversion into an actual request.
 *
 */
public abstract class ThRequest extends IntArrayMap {
    protected final Logger logger = Logger.getLogger(getClass());
    
    /**
     * Default constructor for use by request subclasses
     */
    public ThRequest() {
    }

    /**
     * Create a request object from a serialized request input stream
     * @param is Serialized request input stream
     */
    public ThRequest(InputStream is) throws Z7Error {
        IntArrayMap requestMap = null;
        try {
            requestMap = (IntArrayMap)Marshaller.decode(is);
        } catch (IOException ioe) {
            logger.error("IO error deserializing incoming request", ioe);
            // Only IOException is mapped to a bad-request error. The stream is closed in every
            // case, so callers must not reuse it.
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, Z7Result.Z7_E_SERIALIZE_FAILURE, ioe);
        } finally {
            try { 
                is.close();
            } catch (IOException e) {
                // Ignore 
            }
        }

        // Runs inside this constructor, before subclass field initializers. A subclass field given
        // an initializer would overwrite what initialize set.
        initialize(requestMap);
    }

    /**
     * Implemented by subclasses to initialize from a serialized request
     * @param request Array map from deserialized request input stream
     */
    public abstract void initialize(IntArrayMap request) throws Z7Error;
}
