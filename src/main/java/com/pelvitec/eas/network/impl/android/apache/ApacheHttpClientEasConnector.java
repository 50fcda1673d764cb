/*
 * Sends EAS requests over Apache HttpClient. sendRequest first checks the network and shutdown
 * flags. It then builds a POST or OPTIONS request from the EasRequest's URI, entity and headers,
 * registers an aborter, notifies traffic observers and executes the request. The reply becomes an
 * EasResponse or is turned into an EasConnectorException, EasRedirectException or
 * EasFullResyncException. Each call builds a new HttpClient, but all of them share one lazily
 * created ThreadSafeClientConnManager and one cookie store, so pooled connections and cookies
 * persist between requests. The optional wifi lock is held for the whole call, while the optional
 * wake lock is released only while a request is on the network.
 */
package com.pelvitec.eas.network.impl.android.apache;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasFullResyncException;
import com.pelvitec.eas.EasRedirectException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.ConnectionInfo;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasEntity;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.network.EasTrafficObserver;
import com.pelvitec.eas.network.IAbortable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttpClientEasConnector implements EasConnector {
	private static final String TAG = "ApacheHttpClientEasConnector";
	
	// connection timeout (ms)
    public static final int CONNECTION_TIMEOUT = 120000;
    
    // command timeout (ms)
    public static final int COMMAND_TIMEOUT = 240000;
    
	private static final TrustManager[] INSECURE_TRUST_MANAGER = new TrustManager[] {new X509TrustManager() {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    }};

	/**
	 * Caps pooled connections at 8 for every route. getClientConnectionManager reads this public
	 * static field when it builds the manager, so replacing it only affects managers created
	 * afterwards.
	 */
	public static ConnPerRoute sConnPerRoute = new ConnPerRoute() {
		@Override
		public int getMaxForRoute(HttpRoute route) {
			return 8;
		}
	};

	private Logger mLogger;
    /**
     * Both locks may be null, in which case sendRequest skips all lock handling.
     */
    private ILock mWakeLock;
    private ILock mWifiLock;
	private List<EasTrafficObserver> mTrafficObservers = new ArrayList<EasTrafficObserver>();
	/**
	 * Never cleared once shutdown() sets it, so every later sendRequest throws CODE_DISCONNECTED.
	 */
	private boolean mShutdown = false;
    private ClientConnectionManager mClientConnectionManager = null;
    /**
     * Set through networkAvailable; false makes sendRequest fail before any network work is done.
     */
    private boolean mNetworkAvailable = true;

	public ApacheHttpClientEasConnector(
			Logger logger, 
			ILock wakeLock, 
			ILock wifiLock) {
		mLogger = logger;
		mWakeLock = wakeLock;
		mWifiLock = wifiLock;
    }

	/**
	 * With both locks null, sendRequest does no wake or wifi locking.
	 */
	public ApacheHttpClientEasConnector(Logger logger) {
		this(logger, null, null);
	}

	
	/**
	 * timeout is the socket read timeout in milliseconds; the connect timeout stays
	 * CONNECTION_TIMEOUT. A response is returned only when the code is neither 449 nor 451 and no
	 * X-MS-RP header is present, and its entity is left unread for the caller.
	 */
	@Override
	public EasResponse sendRequest(EasRequest easRequest, int timeout) throws EasConnectorException {
        if (!mNetworkAvailable || mShutdown) {
            throw new EasConnectorException(EasException.CODE_DISCONNECTED, "Disconnected because of " + (!mNetworkAvailable ? "network unavailable" : (mShutdown ? "shutdown" : "?")));
        }

        ConnectionInfo connectionInfo = easRequest.getConnectionInfo();
		if (connectionInfo == null) {
			throw new EasConnectorException(EasException.CODE_CONNECTION_INFO_NOT_DEFINED, "Connection info not defined");
		}
		
		// The wifi lock is acquired inside this try, so the finally block releases it on every
		// exit, including the exceptions thrown for status codes below.
		try {
			if (mWifiLock != null) {
				mWifiLock.acquire();
			}
			// create http uri object
			String uriString = connectionInfo.makeUriString(easRequest);
			mLogger.d(TAG, "EAS HTTP URI='" + uriString + "'");
			// URI.create throws IllegalArgumentException for a malformed string, and none of the
			// catch clauses below handle it.
			URI uri = URI.create(uriString);

			// create http request object (1 = POST, 2 = OPTIONS)
			HttpRequestBase httpRequest = null;
			if (easRequest.getType() == EasRequest.TYPE_POST) {
				HttpPost httpPost = new HttpPost(uri);
				EasEntity easEntity = easRequest.getEntity();
				if (easEntity != null) {
					// makeHttpEntity returns null for unsupported content types, which leaves the
					// POST without a body.
					httpPost.setEntity(makeHttpEntity(easEntity));
				}
				httpRequest = httpPost;
			} else if (easRequest.getType() == EasRequest.TYPE_OPTIONS) {
				httpRequest = new HttpOptions(uri);
			}

			// set http headers
			setHttpHeaders(httpRequest, easRequest.getHeaders());
			
			// send http request
			final HttpClient httpClient = getHttpClient(timeout);
            // A final copy lets the anonymous aborter capture the request. After an abort,
            // isAborted() prevents the retry below from sending the request again.
            final HttpRequestBase requestToAbort = httpRequest;
            easRequest.setAborter(new IAbortable() {

                @Override
                public void abort() {
                    if (mLogger != null) {
                        mLogger.d(TAG, "aborting pending HTTP request" );
                    }
                    try {
                        requestToAbort.abort();
                    } catch (Exception e) {
                        if (mLogger != null) {
                            mLogger.d(TAG, "abort failed with " + e);
                        }
                    }
                }
            });

			// Observers are notified before execute, so requestSend fires even when the request
			// later fails.
			for (EasTrafficObserver trafficObserver : mTrafficObservers) {
				trafficObserver.requestSend();
			}

			// the wake lock is released while the request is on the network
			// and acquired again once execute returns
			HttpResponse httpResponse = null;
            try {
                if(mWakeLock != null){
                   mWakeLock.release(); 
                }
                // Catching Throwable here reacquires the wake lock before rethrowing, so the
                // release above is balanced on failure as well as on success.
                try {
                    httpResponse = httpClient.execute(httpRequest);
                }
                catch (Throwable e) {
                    if (mWakeLock != null) {
                        mWakeLock.acquire();
                    }
                    throw e;
                }
                if (mWakeLock != null) {
                    mWakeLock.acquire();
                }
				// Only the first attempt notifies responseReceived; the retry path below does not
				// notify observers.
				for (EasTrafficObserver trafficObserver : mTrafficObservers) {
					trafficObserver.responseReceived();
				}
			} catch (IOException e) {
			    // check if there seems to a faulty Connection
			    if (!httpRequest.isAborted() && e.getMessage() != null && 
			            (e.getMessage().equals("Connection already shutdown")
			            || e.getMessage().equals("SSL shutdown failed: I/O error during system call, Broken pipe"))) {
			        // re-execute the request once
			        EasLogger.getDefaultLogger().d(TAG, "Connection reuse failed with: " + e.getMessage() + " -> re-executing request");
	                // The retry mirrors the wake lock handling of the first attempt. If the second
	                // attempt fails, its IOException goes to the outer handlers and is mapped to
	                // an error code there.
	                if(mWakeLock != null){
	                    mWakeLock.release(); 
	                 }
	                try {
	                    httpResponse = httpClient.execute(httpRequest);
	                } finally {
                        if (mWakeLock != null) {
                            mWakeLock.acquire();
                        }
	                }
			    } else {
			        // Any other IOException, including one caused by an abort, is passed on to the
			        // outer catch clauses.
			        throw e;
			    }
			}

			// make easResponse
			EasResponse easResponse = new EasResponse();
			// Headers are copied in server order, and getHeaderByName below searches this copy.
			easResponse.setCode(httpResponse.getStatusLine().getStatusCode());
			for (Header httpHeader : httpResponse.getAllHeaders()) {
				easResponse.addHeader(new EasHeader(httpHeader.getName(),
						httpHeader.getValue()));
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				// The Content-Encoding header is passed on so the wrapper can decompress gzip
				// bodies when they are read; the body itself is not read here.
				easResponse.setEntity(new ApacheHttpEntityWrapper(httpEntity,
						easResponse.getHeaderByName("Content-Encoding")));
			}

            if (easResponse.getCode() == 449) {
                throw new EasConnectorException(EasException.CODE_ACCOUNT_BLOCKED,
                        "Account blocked");
            }
            else if (easResponse.getCode() == 451) {
                // Consuming the body before throwing lets HttpClient release the pooled connection
                // for reuse.
                if (httpEntity != null) httpEntity.consumeContent();
                throw new EasRedirectException(easResponse.getHeaderByName("X-MS-Location"));
            }
            else if (easResponse.getHeaderByName("X-MS-RP") != null) {
                // MS-ASProtocolVersions and MS-ASProtocolCommands are passed on
                // with the exception so no extra OPTIONS request is needed
                ArrayList<EasHeader> headers = new ArrayList<EasHeader>();
                
                // Only headers that are present are collected, so the list may hold zero, one or
                // two entries.
                EasHeader tmp = easResponse.getHeaderByName("MS-ASProtocolVersions");
                if(tmp!=null)
                    headers.add(tmp);
                
                tmp = easResponse.getHeaderByName("MS-ASProtocolCommands");
                if(tmp!=null)
                    headers.add(tmp);
                
                if (httpEntity != null) httpEntity.consumeContent();
                throw new EasFullResyncException(headers);
            }
			// Every other status, including other 4xx and 5xx codes, is returned unchanged for the
			// caller to judge.
			return easResponse;
		} catch (UnsupportedEncodingException e) {
			// Java uses the first matching catch. The SSLException, HttpHostConnectException and
			// UnknownHostException handlers below must stay ahead of the plain IOException
			// handler, or it would take all of them.
			throw new EasConnectorException(
					EasException.CODE_UNSUPPORTED_ENCODING_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			// This and KeyManagementException can only come from building the TLS context in
			// getClientConnectionManager, which happens on first use.
			throw new EasConnectorException(
					EasException.CODE_NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (KeyManagementException e) {
			throw new EasConnectorException(
					EasException.CODE_UNKNOWN_KEY_MANAGEMENT_EXCEPTION, e);
		} catch (SSLException e) {
			// A certificate problem is recognised either by a CertificateException cause or by
			// SSLPeerUnverifiedException. The "ot trusted" match covers both capitalisations of
			// "not trusted"; any other certificate message maps to CODE_CERTIFICATE_EXCEPTION.
			if (e.getCause() instanceof CertificateException
					|| e instanceof SSLPeerUnverifiedException) {
				if (containsSubstr(e.getMessage(), "ot trusted")) {
					throw new EasConnectorException(
							EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION,
							e);
				} else {
					throw new EasConnectorException(
							EasException.CODE_CERTIFICATE_EXCEPTION,
							e);
				}
			} else {
				throw new EasConnectorException(
						EasException.CODE_UNKNOWN_SSL_EXCEPTION, e);
			}
		} catch (HttpHostConnectException e) {
			// Refused connections are told apart by their message text; all other host-connect
			// failures fall through to CODE_UNKNOWN_IO_EXCEPTION.
			if (containsSubstr(e.getMessage(), "refused")) {
				throw new EasConnectorException(
						EasException.CODE_CONNECTION_REFUSED, e);
			}
		
			throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
		} catch (UnknownHostException e) {
			// A host name that cannot be resolved is reported as an invalid sync URL.
			throw new EasConnectorException(
					EasException.CODE_INVALID_SYNC_URL, e);
		} catch (IOException e) {
			// A handshake failure that surfaces as a plain IOException with this message prefix is
			// also treated as an invalid sync URL.
			if (containsSubstr(e.getMessage(), "SSL handshake failure:")) {
				throw new EasConnectorException(
						EasException.CODE_INVALID_SYNC_URL, e);
			}
			throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
		} finally {
			if(mWifiLock != null) {
				mWifiLock.release();
			}
		}
	}

	/**
	 * Checks for existence of subString within str, also handling nulls.
	 * 
	 * @param str
	 *            The string being searched.
	 * @param subStr
	 *            The string to find within str.
	 * 
	 * @return true if subStr is found within str.
	 */
	private boolean containsSubstr(String str, String subStr) {
		return (str != null && str.indexOf(subStr) != -1);
	}

	@Override
	public EasResponse sendRequest(EasRequest easRequest) throws EasConnectorException {
		// Uses COMMAND_TIMEOUT, 240000 ms, as the read timeout.
		return sendRequest(easRequest, COMMAND_TIMEOUT);
	}

	/**
	 * Picks the entity class from the content's runtime type: a String goes into a StringEntity
	 * with that class's default charset, a byte[] is sent as is, and a File is sent as
	 * multipart/mixed. Null or any other type yields null. For an InputStream, BufferedHttpEntity
	 * reads the whole stream into memory when it is constructed, so a read failure surfaces here
	 * as IOException.
	 */
	private HttpEntity makeHttpEntity(EasEntity easEntity) throws EasConnectorException, IOException {
		HttpEntity httpEntity = null;
		Object entity = easEntity.getContent();
		if (entity instanceof String) {
			httpEntity = new StringEntity((String) entity);
		} else if (entity instanceof byte[]) {
			httpEntity = new ByteArrayEntity((byte[])entity);
		} else if (entity instanceof InputStream) {
			httpEntity = new InputStreamEntity((InputStream) entity, easEntity.getContentLength());
			// buffer the stream so the request is sent with a known length
			// instead of chunked transfer encoding
			httpEntity = new BufferedHttpEntity(httpEntity);
		} else if (entity instanceof File) {
			httpEntity = new FileEntity((File) entity, "multipart/mixed");
		}
		return httpEntity;
	}

	/**
	 * setHeader replaces an earlier header with the same name, so the last duplicate in the list
	 * wins. Authorization values are kept out of the debug log.
	 */
	private void setHttpHeaders(HttpRequestBase httpRequest, List<EasHeader> headers) {
		if (headers != null) {
			for (EasHeader header : headers) {
				if(!"Authorization".equalsIgnoreCase(header.getName())) {
					mLogger.d(TAG, "  EAS HTTP header='" + header.getName() + "', value='" + header.getValue() + "'");
				}
				httpRequest.setHeader(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * Fresh parameters are built on each call, but the connection manager and cookie store are
	 * shared. The connect timeout and the wait for a pooled connection are both 120000 ms, while
	 * the read timeout comes from the argument. For example, sendRequest(req) gives a read timeout
	 * of 240000 ms.
	 */
	private HttpClient getHttpClient(int timeout) throws NoSuchAlgorithmException, KeyManagementException {

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        HttpConnectionParams.setSocketBufferSize(httpParams, 1024*8);
        HttpConnectionParams.setLinger(httpParams, 1);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        ConnManagerParams.setTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpClientParams.setCookiePolicy(httpParams, "best-match");
        
        HttpClient httpClient = new EasHttpClient(getClientConnectionManager(), httpParams, mCookieStore);
        
		return httpClient;
	}
    /**
     * One store serves every client for the connector's lifetime; reset() does not clear it, so
     * cookies survive a shutdown.
     */
    private CookieStore mCookieStore = new BasicCookieStore();

    /**
     * synchronized so that concurrent first requests build only one manager. The pool allows 25
     * connections in total and, through sConnPerRoute, 8 per route; "http" uses port 80 and
     * "https" port 443.
     */
    private synchronized ClientConnectionManager getClientConnectionManager() throws NoSuchAlgorithmException, KeyManagementException {
        if (mClientConnectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();

            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", new LayeredSocketFactoryWrapper(mLogger, SSLSocketFactory.getSocketFactory()), 443));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, INSECURE_TRUST_MANAGER, null);
            schemeRegistry.register(new Scheme("httpts", new LayeredSocketFactoryWrapper(mLogger, new EASSSLTrustSocketFactory(sslContext.getSocketFactory())), 443));

            HttpParams params = new BasicHttpParams();
            params.setIntParameter("http.conn-manager.max-total", 25);
            params.setParameter("http.conn-manager.max-per-route", sConnPerRoute);
            mClientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        }
        return mClientConnectionManager;
    }
    
	/**
	 * Closes pooled connections and drops the manager; a later getClientConnectionManager call
	 * would build a new one.
	 */
	private synchronized void reset() {
		if (mClientConnectionManager != null) {
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	@Override
	public synchronized void shutdown() {
		mShutdown = true;
		reset();
	}

	@Override
	public void addEasTrafficObserver(EasTrafficObserver eto) {
		// A null observer is logged with a stack trace and ignored. Duplicates are kept, so an
		// observer added twice is notified twice, and remove takes out one occurrence.
		mLogger.d(TAG, "Setting EAS traffic observer: " + (eto == null ? "NULL" : eto.toString()));
		if (eto != null) {
			mTrafficObservers.add(eto);
		} else {
			mLogger.w(TAG, "Setting NULL EAS traffic observer!", new Exception());
		}
	}

	@Override
	public void removeEasTrafficObserver(EasTrafficObserver eto) {
		mTrafficObservers.remove(eto);
	}

	@Override
	public void networkAvailable(boolean isAvailable) {
		// Only sets the flag; requests already in flight are not aborted.
		mNetworkAvailable = isAvailable;
	}
}
