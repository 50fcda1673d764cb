package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Md5Calculator;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents a subscription request. Value objects are converted from an array map
 * and have the following keys:
 *      pollingInterval:        (long) interval between polls in seconds.
 *      ttl:                    (long) time to live for the subscription in the handler.
 *      clientSubscriptionId:   (long) client identifier for this subscription. Must be unique per
 *                                     client connection and non zero. Key into queue.
 *      uri:                    (String) URI for the data to be polled
 *      headers:                (String) HTTP header elements followed by CRLF, 
 *                                       excluding request line
 *      body:                   (byte[]) Optional body to send along with any post requests.
 *      readTimeout:            (long) Read timeout in seconds.
 *      cacheContent:           (boolean) Indicates that the data portion of the response can and 
 *                                        should be cached by in the server.
 *      maxNotificationDelay:   (long) The maximum delay for which the notification removal can
 *                                     be postponed. Zero if not specified.
 *      
 *
 */
public class ThSubscribeRequest extends ThRequest {
    private String uri;
    private String headers;
    private byte[] body;
    private long clientSubscriptionId;
    private long ttl;
    private List pollingIntervals;
    private long readTimeout;
    private boolean cacheContent;
    private String responseDataHash;
    private long maxNotificationDelay;
    /**
     * Recomputed by setHeaders and setBody; initialize sets the body through setBody once the
     * headers are assigned.
     */
    private long totalSize;

    public ThSubscribeRequest(InputStream is) throws Z7Error {
        super(is);
    }

    @Override
    public void initialize(IntArrayMap request) throws Z7Error {
        // Required fields are checked in this order, so the first missing one decides the error
        // message.
        String val = (String)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_URL);
        if(val == null)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No URI present");
        uri = val;

        val = (String)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_HEADER_LIST);
        if(val == null)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No headers present");
        headers = val;

        // Zero is rejected as well as a missing value, so subscription ids are always non-zero.
        Long stmp = (Long)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_ID);
        if(stmp == null || stmp == 0)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No clientSubscriptionId present");
        clientSubscriptionId = stmp;

        stmp = (Long)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_TIME_TO_LIVE_IN_SECONDS);
        if(stmp == null)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No time to live value present");
        // A ttl of zero is accepted; only negative values are rejected.
        if(stmp < 0)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "Invalid time to live value " + stmp);
        ttl = stmp;

        List pis = null;
        
        // The interval may arrive as a single Long or as a List. A single value is wrapped in a
        // one-element list so both forms go through setPollingIntervals.
        Object piTemp = request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_INTERVAL_IN_SECONDS);
        if(piTemp instanceof List)
        {
        	pis = (List)piTemp;
        }
        else
        {
        	Long piLong = (Long)piTemp;
            // A single zero interval is rejected here. List entries are checked in
            // setPollingIntervals.
            if(piLong == null || piLong == 0)
                throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No pollingInterval present");
            pis = new ArrayList();
            pis.add(piLong);
        }
        
        // An empty list is rejected here; setPollingIntervals repeats the check for callers
        // outside parsing.
        if(pis.size() == 0)
        	throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No pollingInterval present");
        setPollingIntervals(pis);
        
        // A missing read timeout or maximum notification delay defaults to 0.
        stmp = (Long)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_READ_TIMEOUT);
        if(stmp == null)
        	stmp = new Long(0);
		readTimeout = stmp;
		
        stmp = (Long)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_MAX_NOTIFICATION_DELAY_IN_SECONDS);
        if(stmp == null)
        	stmp = new Long(0);
		maxNotificationDelay = stmp;
		        
        // The body is optional and stays null when absent. Set through setBody so the total size
        // counts the headers and body parsed here.
        setBody((byte[])request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_BODY));
        // cacheContent defaults to false when absent.
        cacheContent = request.getBoolean(Z7Constants.Z7_KEY_TH_POLL_REQUEST_CACHE_CONTENT, false);
        
        // The hash is required even when cacheContent is false. Without it the whole request is
        // rejected.
        val = request.getString(Z7Constants.Z7_KEY_TH_RESPONSE_DATA_HASH);
        if(val == null)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No response data hash present");
        responseDataHash = val;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri the uri to set
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return the headers
     */
    public String getHeaders() {
        return headers;
    }

    /**
     * @param headers the header elements, CRLF separated and without
     *      the http request line (or HTTP version) to set
     */
    public void setHeaders(String headers) {
        this.headers = headers;
        setTotalSize();
    }

    /**
     * @return the body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * @param body the data to output with post requests
     */
    public void setBody(byte[] body) {
        this.body = body;
        setTotalSize();
    }

    /**
     * @return the clientSubscriptionId
     */
    public long getClientSubscriptionId() {
        return clientSubscriptionId;
    }

    /**
     * @param clientSubscriptionId the clientSubscriptionId to set
     */
    public void setClientSubscriptionId(long clientSubscriptionId) {
        this.clientSubscriptionId = clientSubscriptionId;
    }

    /**
     * @return the ttl
     */
    public long getTtl() {
        return ttl;
    }

    /**
     * @param ttl the ttl to set
     */
    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * @return the pollingIntervals
     */
    public List getPollingIntervals() {
        return pollingIntervals;
    }

    /**
     * @param pollingIntervals the pollingInterval to set
     */
    public void setPollingIntervals(List pollingIntervals) throws Z7Error {
        // Every element is checked before assignment, so a rejected list leaves the previous value
        // in place. Elements must be non-zero Longs; negative values pass. For example, [30, 0]
        // throws on the second element.
        if(pollingIntervals == null || pollingIntervals.size() <  1 )
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No pollingInterval present");
        
    	ListIterator iter = pollingIntervals.listIterator();
    	while(iter.hasNext())
    	{
    		Object o = iter.next();
    		if(o != null && !(o instanceof Long))
    		{
    			throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "Invalid pollingInterval type [" + o.getClass().toString() + "] present");
    		}
    		
    		Long pi = (Long)o;
    		if(pi == null || pi == 0)
    			throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "Invalid pollingInterval [" + pi  + "] present");
    	}
        
    	// The caller's list is stored as given, so later changes to it show through.
    	this.pollingIntervals = pollingIntervals;
    }

    /**
     * @return the read timeout
     */
    public long getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the read timeout to set
     */
    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean cacheContent) {
        this.cacheContent = cacheContent;
    }

	/**
	 * @return the responseDataHash
	 */
	public String getResponseDataHash() {
	    return responseDataHash;
	}

	/**
	 * @param responseDataHash the responseDataHash to set
	 */
	public void setResponseDataHash(String responseDataHash) {
	    this.responseDataHash = responseDataHash;
	}

	/**
	 * @return the maxNotificationDelay
	 */
	public long getMaxNotificationDelay() {
	    return maxNotificationDelay;
	}

	/**
	 * @param maxNotificationDelay the maxNotificationDelay to set
	 */
	public void setMaxNotificationDelay(long maxNotificationDelay) {
	    this.maxNotificationDelay = maxNotificationDelay;
	}

	/**
	 * @return the totalSize
	 */
	public long getTotalSize() {
	    return totalSize;
	}

	/**
	 * Headers must be non-null here. Header characters are added to body bytes: 40-character
	 * headers with a 100-byte body give 140.
	 */
	private void setTotalSize() {
	    int headerSize = headers.length();
	    totalSize = headerSize + (body == null ? 0 : body.length);
	}

    /**
     * Calculate key based on URI,polling interval,headers, and body
     * @return
     */
    public String calculateKey() {
      Md5Calculator cal = new Md5Calculator();
      // uri is joined with the list's toString, so uri "u" with intervals [30, 60] hashes "u[30,
      // 60]". Reordering the intervals changes the key. ttl, ids and timeouts do not affect it.
      cal.update(uri+pollingIntervals);
      cal.update(headers);
      // A null body contributes nothing to the key.
      if (null!=body)
        cal.update(body);
      
      return cal.md5();
    }

    /**
     * @return String representation of the request
     */
    public String toString() {
        // Headers and body are left out of this string. Fields in seconds get an "s" suffix.
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        // URI
        builder.append("URI:");
        builder.append(getUri());
        builder.append("|");

        // Client subscription ID
        builder.append("clientSubscriptionI:");
        builder.append(getClientSubscriptionId());
        builder.append("|");

        // Polling interval
        builder.append("pollingInterval: ");
        builder.append(getPollingIntervals().toString());
        builder.append("s|");

        // TTL
        builder.append("ttl: ");
        builder.append(getTtl());
        builder.append("s|");

        // Read timeout
        builder.append("readTimeout: ");
        builder.append(getReadTimeout());
        builder.append("s|");

        // Cache content
        builder.append("cacheContent: ");
        builder.append(isCacheContent());
        builder.append("|");

        // Response data hash
        builder.append("responseDataHash: ");
        builder.append(getResponseDataHash());
        builder.append("|");

        // Max notification delay
        builder.append("maxNotificationDelay: ");
        builder.append(getMaxNotificationDelay());
        builder.append("s");

        builder.append("]");
        return builder.toString();
    }
}
