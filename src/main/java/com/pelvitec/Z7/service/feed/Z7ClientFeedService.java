/*
 * Client-side entry point for feed requests. Each remote request first checks the network. If
 * there is none, it reports a failure at once; otherwise it builds an SDTask, submits it to the
 * shared TaskManager with a timeout and returns the task's token. Task listeners report only
 * failures, and every report goes through sendFeedMessage, which fills a Message for the
 * SystemContext's service Handler. Wipes and read or new flag updates skip the network and call
 * the in-process Z7FeedContentProvider, reached through the client acquired in the constructor.
 */
package com.pelvitec.Z7.service.feed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.SystemContext;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;

public class Z7ClientFeedService
{
    protected static final String TAG = "Z7ClientFeedService";
    /**
     * Acquired once for Z7FeedContent.AUTHORITY and kept for this object's life; every local
     * provider call goes through it.
     */
    private ContentProviderClient mContentProviderClient;
    private SystemContext m_context;
    private final TaskManager m_scheduler;

    static public final String STR_SUCCESS = ", Success";
    static public final String STR_FAIL = ", Fail";
    static public final String STR_CALLBACK = "Sending Callback ";

    public Z7ClientFeedService(SystemContext context, TaskManager scheduler)
    {
        m_context = context;
        m_scheduler = scheduler;
        // acquireContentProviderClient returns null when no provider is registered for the
        // authority. A provider must be registered for getLocalFeedProvider to work.
        mContentProviderClient = m_context.getContext().getContentResolver()
                .acquireContentProviderClient(Z7FeedContent.AUTHORITY);
    }

    public Z7FeedContentProvider getLocalFeedProvider()
    {
        // getLocalContentProvider returns the provider object only when it runs in this process,
        // and the cast assumes that object is a Z7FeedContentProvider.
        return (Z7FeedContentProvider) mContentProviderClient.getLocalContentProvider();
    }

    public static boolean isFeedAccountProvisioned(Context context)
    {
        // The account counts as provisioned only when the stored id is positive, so both 0 and
        // negative ids read as not provisioned.
        return (UnsharedCommon.getFeedAccountId(context) > 0);
    }

    public void wipeData()
    {
        getLocalFeedProvider().destroyAll();
    }

    public void createFeedAccount()
    {
        //check connectivity
        if (!Network.isNetworkValid(m_context.getContext()))
        {
            Z7ClientFeedService.reportFeedAccountActivationStatus(m_context.getServiceHandler(),
                    Z7Result.Z7_E_FAIL, FeedUtils.Z7ERR_NETWORK);
            return;
        }

        // The provisioned check holds this object's monitor, so it is serialized with any other
        // block synchronized on this service.
        synchronized (this)
        {
            if (isFeedAccountProvisioned(m_context.getContext()))
            {
                // Creating an account that already exists is answered with a bad-request failure
                // rather than treated as success.
                Z7ClientFeedService.reportFeedAccountActivationStatus(m_context.getServiceHandler(),
                        Z7Result.Z7_E_FAIL, FeedUtils.Z7ERR_BAD_REQUEST);
                return;
            }
        }
    }

    //Subscribe a feed source
    public int subscribeChannel(String feedURL, long subDate)
    {
        //check connectivity
        if (!Network.isNetworkValid(m_context.getContext()))
        {
            reportFeedSubscribeStatus(m_context.getServiceHandler(), feedURL, Z7Result.Z7_E_FAIL, FeedUtils.Z7ERR_NETWORK);
            // -1 means no task was created. The failure has already been posted to the service
            // handler, so callers need not report it again.
            return -1;
        }

        SDTask task = getSubscribeTask(feedURL, subDate);
        // The token identifies the submitted task. A later failure arrives through the listener
        // set in getSubscribeTask, carrying the same URL.
        return submitTaskWithTimeout(task);
    }

    public int unsubscribeChannel(long feedId)
    {
        //check connectivity
        if (!Network.isNetworkValid(m_context.getContext()))
        {
            reportFeedUnsubscribeStatus(m_context.getServiceHandler(), feedId, Z7Result.Z7_E_FAIL, FeedUtils.Z7ERR_NETWORK);
            return -1;
        }

        SDTask task = getUnsubscribeTask(feedId);
        return submitTaskWithTimeout(task);
    }

    //Search feed channels
    public void searchChannels(final String searchStr)
    {
        //check connectivity
        if (!Network.isNetworkValid(m_context.getContext()))
        {
            // A search failure always carries a result count of 0.
            reportFeedSearchStatus(m_context.getServiceHandler(), Z7Result.Z7_E_FAIL, new Z7Error(Z7ErrorCode.Z7_ERR_CONNECT_FAILED), 0);
            return;
        }

        SDTask task = getSearchTask(searchStr);
        submitTaskWithTimeout(task);
    }

    //Delete from remote feed list
    public void deleteFeedItems(String feedids, long channelId)
    {
        //check connectivity
        if (!Network.isNetworkValid(m_context.getContext()))
            return;

        SDTask task = getPruneFeedItemsTask(feedids, channelId);
        submitTaskWithTimeout(task);
    }

    //Set IS_NEW for the given channels ("*" for all)
    public void markChannelsNew(final String csvCids, boolean isNew)
    {
        ArrayList<Integer> idlist = null;
        // "*" selects every channel: the id list stays null and the provider receives null instead
        // of a list. csvCids must not be null, because equals is called on it.
        if (!csvCids.equals("*"))
        {
            idlist = Utils.getIDArrayList(csvCids, ",");
        }
        getLocalFeedProvider().markChannelsNew(idlist, isNew);
    }

    public void markFeedItemsRead(final String csvfids, long channelId, boolean read)
    {
        ArrayList<Integer> idlist = null;
        if (!csvfids.equals("*"))
        {
            // Same convention as markChannelsNew: "*" passes null for all items of the channel;
            // otherwise the comma-separated ids are parsed into a list.
            idlist = Utils.getIDArrayList(csvfids, ",");
        }
        getLocalFeedProvider().markFeedItemsRead(idlist, channelId, read);
    }

    private SDTask getSubscribeTask(final String feedURL, long subscriptionDate)
    {
        SDTask task = new SDTask(SDTask.Type.SUBSCRIBE_FEED, null);
        task.put(1, feedURL);
        task.put(2, subscriptionDate);
        task.setConnectionMode(3);
        task.setCoreTaskListener(new CoreTaskListener()
        {
            // Only a failed result is reported, using the error the task holds under RESULT_DATA;
            // a successful result sends nothing from this listener.
            public void taskFinished(SDTask task, Z7Result res)
            {
                if (Z7Result.Z7_FAILED(res))
                {
                    reportFeedSubscribeStatus(m_context.getServiceHandler(),
                            feedURL, res, task.getError(SDTask.RESULT_DATA));
                }
            }
        });

        Z7Logger.i(TAG, FeedUtils.LOG_PREFIX + "Submit Subscribe Feed Task for "+feedURL);
        return task;
    }

    private SDTask getSearchTask(final String searchStr)
    {
        SDTask task = new SDTask(SDTask.Type.SEARCH_FEED, null);
        task.put(1, searchStr);
        task.setConnectionMode(3);
        task.setCoreTaskListener(new CoreTaskListener()
        {
            public void taskFinished(SDTask task, Z7Result res)
            {
                if (Z7Result.Z7_FAILED(res))
                {
                    reportFeedSearchStatus(m_context.getServiceHandler(), res,
                            task.getError(SDTask.RESULT_DATA), 0);
                }
            }
        });
        Z7Logger.i(TAG, FeedUtils.LOG_PREFIX + "Submit Search Feed Task for "+searchStr);
        return task;
    }

    private SDTask getUnsubscribeTask(final long feedId)
    {
        SDTask task = new SDTask(SDTask.Type.UNSUBSCRIBE_FEED, null);
        task.put(1, feedId);
        task.setConnectionMode(3);
        task.setCoreTaskListener(new CoreTaskListener()
        {
            public void taskFinished(SDTask task, Z7Result res)
            {
                if (Z7Result.Z7_FAILED(res))
                {
                    // The report carries the feedId captured when the task was built, so the
                    // receiver can match it to the original request.
                    reportFeedUnsubscribeStatus(m_context.getServiceHandler(),
                            feedId, res, task.getError(SDTask.RESULT_DATA));
                }
            }
        });

        Z7Logger.i(TAG, FeedUtils.LOG_PREFIX + " Submit Unsubscribe Task for ChannelId = " + feedId);
        return task;
    }

    private SDTask getPruneFeedItemsTask(final String feedids, final long channelId)
    {
        SDTask task = new SDTask(SDTask.Type.PRUNE_FEED_ITEMS, null);
        task.put(1, channelId);
        task.put(2, feedids);
        task.setConnectionMode(3);
        task.setCoreTaskListener(new CoreTaskListener()
        {
            // This listener does nothing, so neither the success nor the failure of a prune is
            // reported to the handler.
            public void taskFinished(SDTask task, Z7Result res)
            {
            }
        });
        Z7Logger.i(TAG, FeedUtils.LOG_PREFIX + "Delete FeedItems " + feedids+" from channel - "+channelId );
        return task;
    }

    private int submitTaskWithTimeout(SDTask task)
    {
        // The task is submitted before its timeout is registered, and every task from this class
        // gets the same FeedUtils.TASK_TIMEOUT.
        m_scheduler.submitTask(task);
        m_scheduler.addTaskTimeout(task, FeedUtils.TASK_TIMEOUT);
        return task.getToken();
    }

    public static void reportFeedSubscribeStatus(Handler handler, String feedURL, Z7Result res, Z7Error err)
    {
        // The URL becomes the message's obj, so the receiver can tell which subscription the
        // result belongs to.
        Message m = Message.obtain(handler, ANSharedConstants.REPORT_FEED_SUBSCRIBE, feedURL);
        final String logMsg = FeedUtils.getAPIStr(ANSharedConstants.REPORT_FEED_SUBSCRIBE) +" FeedURL "+feedURL;
        sendFeedMessage(m, logMsg, res, err);
    }

    public static void reportFeedUnsubscribeStatus(Handler handler, long channelId,
                                                   Z7Result res, Z7Error err)
    {
        // channelId is boxed to a Long as obj; the log labels it FeedId.
        Message m = Message.obtain(handler, ANSharedConstants.REPORT_FEED_UNSUBSCRIBE, channelId);
        final String logMsg = FeedUtils.getAPIStr(ANSharedConstants.REPORT_FEED_UNSUBSCRIBE)+
                " FeedId: "+channelId;
        sendFeedMessage(m, logMsg, res, err);
    }

    public static void reportFeedAccountActivationStatus(Handler handler, Z7Result res, Z7Error err)
    {
        Message m = Message.obtain(handler, ANSharedConstants.REPORT_FEED_SERVICE_ACTIVATION);
        final String logMsg = FeedUtils.getAPIStr(ANSharedConstants.REPORT_FEED_SERVICE_ACTIVATION);
        sendFeedMessage(m, logMsg, res, err);
    }

    public static void reportFeedSearchStatus(Handler handler, Z7Result res, Z7Error err, int
            numRes)
    {
        // numRes travels in obj as an Integer, because arg1 is taken by the status code set in
        // sendFeedMessage.
        Message m = Message.obtain(handler, ANSharedConstants.REPORT_FEED_SEARCH, numRes);
        final String logMsg = FeedUtils.getAPIStr(ANSharedConstants.REPORT_FEED_SEARCH);
        sendFeedMessage(m, logMsg, res, err);
    }

    private static void sendFeedMessage(Message m, String logMsg,  Z7Result res, Z7Error err)
    {
        // A failed result sets arg1 to 5 and always adds an "err_code" entry, substituting an
        // internal error when none was given. Exactly Z7_OK sets arg1 to 4. Any other result
        // leaves arg1 at the 0 that Message.obtain starts with and adds no suffix.
        if(Z7Result.Z7_FAILED(res))
        {
            logMsg += Z7ClientFeedService.STR_FAIL;
            m.arg1 = 5;
            if(err == null)
                err = new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR);
            // The stored value is the hashCode of the error code object. For example, subscribing
            // with no network gives what=REPORT_FEED_SUBSCRIBE, obj=the URL, arg1=5, err_code=hash
            // of Z7_ERR_CONNECT_FAILED, and the log line "[Feed] Sending Callback Subscribe
            // FeedURL <url>, Fail".
            int errCode = err.getErrorCode().hashCode();
            m.getData().putInt("err_code", errCode);
        }
        else if( Z7Result.Z7_OK.equals(res))
        {
            logMsg += Z7ClientFeedService.STR_SUCCESS;
            m.arg1 = 4;
        }

        Z7Logger.w(TAG, FeedUtils.LOG_PREFIX + Z7ClientFeedService.STR_CALLBACK+logMsg);
        // sendToTarget delivers the message to the handler given to Message.obtain, so the report
        // is handled on that handler's thread.
        m.sendToTarget();
    }
}
