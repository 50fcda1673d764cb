package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.util.Z7ErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

/**
 * Strategy to validate the MSISDN over HTTP. An HTTP request is created and sent to the MSISDN
 * validation server. This happens on a separate thread. When the response has been received (or when
 * an error occurs) the state is notified.
 */
public class HttpMsisdnValidationStrategy implements MsisdnValidationStrategy {

    private static final String TAG = "HttpMsisdnValidationStrategy";
    private static final String ERROR_TAG = "ErrorCode:";
    private static final String FAIL_STRING = ERROR_TAG + 2099 + "\n" + "Failure";
    private static final int HTTP_TIMEOUT = 30000;

    private final ConnectionValidationState validationState;
    private final ConnectionValidationConfiguration configuration;

    public HttpMsisdnValidationStrategy(final ConnectionValidationState validationState,
            final ConnectionValidationConfiguration configuration) {
        this.validationState = validationState;
        this.configuration = configuration;
    }

    /**
     * Sends a MSISDN validation HTTP request on a separate thread.
     *
     * @param msisdn the MSISDN number (may be null or empty)
     * @param message the message to send to the server (e.g verification message)
     */
    @Override
    public void validate(final String msisdn, final String message) {
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doValidate(msisdn, message);
            }
        });

        networkThread.start();
    }

    /**
     * Sends a MSISDN validation HTTP request.
     *
     * @param msisdn the MSISDN number (may be null or empty)
     * @param message the message to send to the server (e.g verification message)
     */
    private void doValidate(final String msisdn, final String message) {
        Z7Logger.v(TAG, "Validation MSISDN: " + msisdn);

        String response = httpValidation(message, msisdn);
        Z7Logger.v(TAG, "response:" + response);

        int validationError = getValidationError(response);

        if (response != null && validationError == 0) {
            // if no error then get the MSISDN from the response
            String newMsisdn = getMSISDN(response);
            String oldMsisdn = configuration.getMsisdn();
            Z7Logger.i(TAG, "Validated MSISDN over HTTP: '"
                    + newMsisdn + "' old was: '" + oldMsisdn + "'");

            if (newMsisdn.length() != 0) {
                validationState.validationCompleted(newMsisdn);
                return;
            }
        }
        validationState.validationCompleted(null);
    }

    /**
     * Returns the MSISDN from the given response string.
     *
     * @param response
     *            the HTTP response string
     * @return the MSISDN as a string
     */
    private String getMSISDN(final String response) {
        return getNumberFromIndex(response, 0);
    }

    /**
     * Returns the error code from the given response string.
     *
     * @param response
     *            the HTTP response string
     * @return the error code as an int.
     */
    private int getValidationError(final String response) {
        int errorCode = Z7ErrorCode.Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED.hashCode();
        int errorTagLocation = response.indexOf(ERROR_TAG);
        if (errorTagLocation > -1) { // 'ErrorCode' found at position
            String error = getNumberFromIndex(response, errorTagLocation + ERROR_TAG.length());
            try {
                errorCode = Integer.parseInt(error);
            } catch (NumberFormatException e) {
                Z7Logger.w(TAG, "Failed to parse error code from response. "
                        + "Error code string = " + error);
            }
        } else {
            Z7Logger.w(TAG, "Invalid MSISDN " + "validation response. " + ERROR_TAG
                    + "not found from response");
        }
        return errorCode;
    }

    /**
     * Returns the actual positive number from the given string starting at the given position.
     *
     * @param string the string to parse
     * @param index the index where to start looking from the number
     * @return the actual number
     */
    private String getNumberFromIndex(final String string, final int index) {
        int start = Utils.findNextNumber(string, index);
        int end = Utils.findNextNonNumber(string, start);

        if (start <= 0) {
            start = 0;
        }
        if (end <= 0) {
            end = string.length();
        }

        return string.substring(start, end);
    }

    /**
     * HTTP validation. Constructs the URL by adding the encoded message as a parameter.
     *
     * @param validationMessage the message to be sent to the MSISDN validation HTTP server.
     * @param msisdn the user's MSISDN (may be null or empty)
     * @return the server's HTTP response.
     */
    private String httpValidation(final String validationMessage, final String msisdn) {
        HttpURLConnection connection = null;
        String validationResult = FAIL_STRING;
        try {
            URL url = createValidationUrl(validationMessage);
            connection = createConnection(url);

            // Add MSISDN if specified
            if (msisdn != null && msisdn.trim().length() != 0) {
                Z7Logger.d(TAG, "Adding MSISDN to request");
                connection.addRequestProperty("msisdn", msisdn);
            }

            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);

            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            connection.connect();

            int responseCode = connection.getResponseCode();
            Z7Logger.i(TAG, "HTTP Response: " + responseCode + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            int contentLength = connection.getContentLength();
            String contentEncoding = connection.getContentEncoding();
            Z7Logger.v(TAG, " Content-type: " + contentType + ", Content-length: " + contentLength
                    + ", Content-encoding: " + contentEncoding);

            String content = TextUtil.streamToString(connection.getInputStream(), contentEncoding);
            Z7Logger.i(TAG, " Content:\n" + content);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                validationResult = content;
            }
        } catch (MalformedURLException mue) {
            Z7Logger.e(TAG, "Invalid HTTP validation URL", mue);

        } catch (IOException ioe) {
            Z7Logger.e(TAG, "IOException while sending HTTP Validation", ioe);
        } catch (Exception e) {
            Z7Logger.e(TAG, "Exception while sending HTTP Validation", e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                    Z7Logger.i(TAG, "Disconnected from MSISDN validation HTTP server");
                } catch (Exception e) {
                    Z7Logger.w(TAG, "Failed to disconnect from MSISDN " + "validation HTTP server",
                            e);
                }
            }
        }
        return validationResult;
    }

    /**
     * Creates the URI for validation.
     *
     * @param validationMessage the message to send with HTTP request
     * @return the URI
     * @throws MalformedURLException if the URL was malformed
     */
    private URL createValidationUrl(final String validationMessage) throws MalformedURLException {
        StringBuilder buf = new StringBuilder();
        buf.append(configuration.getValidationUrl());

        buf.append(TextUtil.urlEncode(validationMessage));

        String localIpAddress = Utils.getLocalIpAddress();
        if ((localIpAddress != null) && (localIpAddress.length() > 0)) {
            Z7Logger.d(TAG, "Adding local IP to request: " + localIpAddress);
            buf.append("&clientip=");
            buf.append(TextUtil.urlEncode(localIpAddress));
        }

        URL url = new URL(buf.toString());

        Z7Logger.i(TAG, "Created MSISDN validation URL: " + url);
        return url;
    }

    /**
     * Creates a HTTP Connection.
     *
     * A proxy is added if it is set in configuration.
     *
     * @param url the URL for the HTTP request
     * @return the created HTTP Connection
     * @throws IOException if connection creation failed
     */
    private HttpURLConnection createConnection(final URL url) throws IOException {
        Z7Logger.v(TAG, "Use HTTP Proxy? " + configuration.useProxy());

        HttpURLConnection connection;
        if (configuration.useProxy()) {
            Z7Logger.v(TAG, "HTTP Proxy: " + configuration.getProxyAddress() + ":"
                    + configuration.getProxyPort());

            Proxy proxy = createProxy();
            connection = (HttpURLConnection) url.openConnection(proxy);

        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        return connection;
    }


    /**
     * Create a Proxy instance with the IP address and port number of the proxy server. Using the
     * HTTP proxy type.
     *
     * @return the created proxy.
     */
    private Proxy createProxy() {
        String proxyAddress = configuration.getProxyAddress();
        int proxyPort = configuration.getProxyPort();

        SocketAddress socketAddress = new InetSocketAddress(proxyAddress, proxyPort);
        return new Proxy(Proxy.Type.HTTP, socketAddress);
    }
}
