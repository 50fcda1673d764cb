/*
 * Builds POST EasRequests for ActiveSync commands and turns HTTP status codes into exceptions. The
 * other builders funnel into the five-argument overload: one defaults the content type to WBXML,
 * and both pass no extra headers. The check methods raise an authorization, provision or generic
 * EasException, and 200 is the only code that passes checkEasHttpResponseCode.
 */
package com.pelvitec.eas.network;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasProvisionException;
import com.pelvitec.eas.protocol.EasConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class EasHttpUtils {
    

    private static final String CONTENT_TYPE_WBXML = "application/vnd.ms-sync.wbxml";

    public static EasRequest createPostHttpRequest(String cmd,
            byte[] body, EasConnectionInfo connectionInfo) {
        return createPostHttpRequest(cmd, CONTENT_TYPE_WBXML, body, connectionInfo);
    }

    /**
     * Headers are added in this order: those from connectionInfo.setHeaders, then X-MS-WL, then
     * Content-Type if one is given, then the caller's headers. The entity is chosen by the runtime
     * type of param. Any other type, null included, leaves the request with no entity.
     */
    public static EasRequest createPostHttpRequest(String cmd,
            String contentType, EasHeader[] headers, Object param,
            EasConnectionInfo connectionInfo) {
        EasRequest req = new EasRequest();
        connectionInfo.setHeaders(req);
        req.setCommand(cmd);
        req.setConnectionInfo(connectionInfo);
        req.addHeader(new EasHeader("X-MS-WL", "SVNAndroidDevice/"
                + ConnectionInfo.VERSION));
        if (contentType != null)
            req.addHeader(new EasHeader("Content-Type", contentType));
        if (headers != null)
            for (EasHeader hdr : headers) {
                req.addHeader(hdr);
            }
        if (param instanceof byte[]) {
            req.setEntity(new EasByteArrayEntity((byte[]) param));
        }
        else if (param instanceof InputStream) {
            InputStream is = (InputStream) param;
            // The length comes from available(). If that call throws IOException, the length is -1
            // instead.
            try {
                req.setEntity(new EasInputStreamEntity(is, is.available()));
            } catch (IOException e) {
                req.setEntity(new EasInputStreamEntity(is, -1));
            }
        }
        else if (param instanceof File) {
            File f = (File) param;
            req.setEntity(new EasFileEntity(f));
        }
        return req;
    }

    public static EasRequest createPostHttpRequest(String cmd,
            String contentType, Object param, EasConnectionInfo connectionInfo) {
        return createPostHttpRequest(cmd, contentType, null, param, connectionInfo);
    }

    public static boolean isAuthError(int errorCode) {
        return ((errorCode == 401) || (errorCode == 403));
    }

    /**
     * 403 also counts as an auth error in isAuthError.
     */
    public static boolean isProvisionError(int errorCode) {
        return (errorCode == 449 || errorCode == 403);
    }

    public static void checkProvisionErrorCode(int code)
            throws EasException {
        if (isProvisionError(code))
            throw new EasProvisionException(code, "Provision Error: " + code);
    }

    public static void checkAuthErrorCode(int code)
            throws EasException {
        if (isAuthError(code))
            throw new EasAuthorizationException(code, "Authorization Error: "
                    + code);
    }

    /**
     * Auth errors are checked first, so 403 raises EasAuthorizationException and never reaches the
     * provision check. For example, 401 or 403 gives authorization, 449 gives provision, 200
     * returns, and 500 gives a plain EasException.
     */
    public static void checkEasHttpResponseCode(int code) throws EasException {
        checkAuthErrorCode(code);
        checkProvisionErrorCode(code);
        switch (code) {
            case 200:
                return;
            default:
                throw new EasException(code, "Response failed with code: "
                        + code);
        }
    }
    

    private static final String TAG = "EasHttpUtils";
}
