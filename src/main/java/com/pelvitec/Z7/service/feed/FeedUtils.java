/*
 * Shared constants and helpers for the feed service: log tags, timeouts, a search limit, one
 * prebuilt Z7Error per failure case, and two small helpers. The service in this package passes
 * these error instances to its report methods, applies TASK_TIMEOUT to each task it submits, and
 * calls getAPIStr to build the text of every callback log line.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

public final class FeedUtils
{
    public static final String FEED_ACCOUNT_CREATOR_TAG = "Z7ClientFeedAccountCreator";
    public static final String LOG_PREFIX = "[Feed] ";
    public final static String HTTP_PREFIX = "http://";
    public final static String FEED_USER_PREFIX = "ANFeedUser_";

    public static final int MAX_SEARCH_RESULTS = 25;
    /**
     * Passed to TaskManager.addTaskTimeout for each task that Z7ClientFeedService submits.
     */
    public static final int TASK_TIMEOUT = 20000;
    public static final int SUB_RESP_TIMEOUT = 30000;
    public static final int UNSUB_RESP_TIMEOUT = 30000;

    /**
     * Each error is a single shared static instance, so every report of the same failure passes
     * the same object.
     */
    public static final Z7Error Z7ERR_BAD_REQUEST = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST);
    public static final Z7Error Z7ERR_NETWORK = new Z7Error(Z7ErrorCode.Z7_ERR_CONNECT_FAILED);
    public static final Z7Error Z7ERR_SEND_FAILED = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_FAILED);
    public static final Z7Error Z7ERR_SEND_TIMEDOUT = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT);
    public static final Z7Error Z7ERR_SERVER_BUSY = new Z7Error(Z7ErrorCode.Z7_ERR_SERVER_BUSY);
    public static final Z7Error Z7ERR_INTERNAL = new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR);
    public static final Z7Error Z7ERR_LOGIN = new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED);
    public static final Z7Error Z7ERR_NO_ACCOUNT = new Z7Error(Z7ErrorCode.Z7_ERR_NO_SUCH_ACCOUNT);
    public static final Z7Error Z7ERR_SERVICE_DISABLED = new Z7Error(Z7ErrorCode.Z7_ERR_SERVICE_NOT_ENABLED);
    public static final Z7Error Z7ERR_DUPLICATE_SUBSCRIBE = new Z7Error(Z7ErrorCode.Z7_ERR_FEED_DUPLICATE_SUBSCRIPTION);
    public static final Z7Error Z7ERR_INVALID_FEED_ID = new Z7Error(Z7ErrorCode.Z7_ERR_FEED_INVALID_ID);

    public static boolean isValidURL(String url)
    {
        return (url != null && url.trim().startsWith(HTTP_PREFIX));
    }

    public static String getAPIStr(int type)
    {
        // Starts empty, so any type other than the four feed report codes yields "" rather than
        // null.
        String desc = "";
        switch (type)
        {
            case ANSharedConstants.REPORT_FEED_SERVICE_ACTIVATION:
                desc = "Feed Account Activation.";
                break;
            case ANSharedConstants.REPORT_FEED_SUBSCRIBE:
                desc = "Subscribe";
                break;
            case ANSharedConstants.REPORT_FEED_UNSUBSCRIBE:
                desc = "Unsubscribe";
                break;
            case ANSharedConstants.REPORT_FEED_SEARCH:
                desc = "Search";
                break;
        }
        return desc;
    }
}
