package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

/**
 * The interface to be implemented by specific services doing
 * event processing for data-transfer.
 *
 */
public interface Z7ContentSpecificService
{
    /**
     * Handles data-transfer specific requests.
     *
     * @param rctx        the transport address
     * @param correlator  the correlator data of the request
     * @param value       the actual value of the request
     * @param requestType the request type
     * @param requestData the data associated with the request
     *
     * @return result of the operation
     */
    Z7Result processRequest(Z7TransportAddress rctx, byte correlator, Object value, short requestType, IntArrayMap requestData);

    /**
     * Handles data-transfer responses.
     *
     * @param value        the value of the original request doing the response
     * @param responseType the response type
     * @param responseData the response data (map containing identifier representing the response context together with specific response information)
     *
     * @return result of the operation
     */
    Z7Result processResponse(Object value, short responseType, IntArrayMap responseData);
}
