/*
 * Links the transport multiplexer to IAS polling. startPolling and stopPolling send requests with
 * command ids 1 and 3, and pass this object as delivery observer along with a caller token.
 * Replies come back through responseReceived, which treats the token as an Integer task id, stores
 * the decoded map on that SDTask and completes it through the TaskManager. Unsolicited command 5
 * messages reach dataReceived, which acknowledges them and asks the addressed EAS account to run a
 * single ping.
 */
package com.pelvitec.Z7.service.eas.ias;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class IASContentHandler implements Z7TransportContentHandler, Z7TransportDeliveryObserver {

    public static final String TAG = "IASContentHandler";
    
    private TaskManager m_taskManager;
    private final SystemDataCache mCache;
    private final Z7TransportMultiplexer mTransport;

    /**
     * The transport and task manager come from the connection context. The cache is used only to
     * resolve the account that a notification is addressed to.
     */
    public IASContentHandler(ConnectionContext bctx, SystemDataCache cache) {
        mTransport = bctx.getTransport();
        m_taskManager = bctx.getTaskManager();
        mCache = cache;
    }

    /* ------------------- handle EASEvents received from the IAS server ----------------------- */

    @Override
    public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short contentId, 
                                 short commandId, InputStream data) {
        Z7Logger.d(TAG, "data received " + Z7TransportMultiplexer.contentIdToString(contentId) +
                ", commandId: " + commandId + " from "+header.getSourceAddress());

        // Only command 5 is handled. Any other command leaves the stream unread and still returns
        // Z7_OK.
        switch (commandId) {
        case 5: // IAS sync notification
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "CMD_IAS_SYNC_NOTIFICATION received");
            }
            IntArrayMap parameters;
            try {
                // If decoding fails, the method returns Z7_E_INVALID_DATA before the
                // acknowledgement below, so a malformed notification is never acknowledged.
                parameters = (IntArrayMap) Marshaller.decode(data);
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Decoding IAS sync notification failed. ", e);
                }
                return Z7Result.Z7_E_INVALID_DATA;
            }
            Z7TransportAddress destAddress = header.getDestinationAddress();
            // The destination instance id is the account id. The same byte is used as the sender
            // of the acknowledgement and as the cache lookup key.
            byte accountId = destAddress.getInstanceId();
            
            // send the acknowledge
            mTransport.acknowledge(accountId, header.getSourceAddress(), token, true, (byte)Z7Result.Z7_OK.getValue());             
            
            // The acknowledgement has already gone out with Z7_OK, so a missing or non-EAS account
            // is only logged and the method still returns Z7_OK.
            Z7Account account = mCache.getAccountById(accountId);
            if (account != null) {
                if (account instanceof EASAccount) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, TAG, "sending a single PING request to the account: " + account.m_id);
                    }
                    ((EASAccount)account).getEasEventHandler().scheduleSinglePingRequest(); 
                } else {
                    Log.e(TAG, "Account: " + account.m_id + " is not an instance of EASAccount. Ignoring the IAS_SYNC_NOTIFICATION!");
                }    
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Account with ID="+accountId+" not found. Ignoring the IAS_SYNC_NOTIFICATION!");
                }
            }
            break;
        }
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short contentId, 
                                    short commandId, InputStream data) {
        // Incoming requests are only logged and answered with Z7_OK.
        Z7Logger.d(TAG, "request received "+ Z7TransportMultiplexer.contentIdToString(contentId) + 
                ", commandId: " + commandId);
        return Z7Result.Z7_OK;
    }

    /**
     * Handles the start polling and stop polling responses.
     */
    @Override
    public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, 
                                     short contentId, short commandId, InputStream data) {
        Z7Logger.d(TAG, "response received "+Z7TransportMultiplexer.contentIdToString(contentId) + 
                    ", commandId: " + commandId);

        Z7Result result = Z7Result.Z7_OK; 
        // The token is cast to Integer and used as the task id, so the token given to startPolling
        // or stopPolling must be that task's Integer id for the reply to be matched.
        SDTask task = m_taskManager.getTask((Integer) token);
        // A task that is no longer waiting is not completed again; its reply is neither decoded
        // nor stored, and the method returns Z7_E_CANCELED.
        if (!task.isWaiting()) {
            Z7Logger.w(TAG,"cancelled");
            result = Z7Result.Z7_E_CANCELED;
        } else  {
            // If decoding fails, params stays null, and the task is completed with
            // Z7_E_INVALID_DATA and a null value under RESULT_DATA.
            IntArrayMap params = null;
            try {
                params = (IntArrayMap)Marshaller.decode(data);                   
            } catch (IOException e) {
                Z7Logger.e(TAG, "FAILED to decode contact search response, ", e);
                result = Z7Result.Z7_E_INVALID_DATA;
            }
            // Commands 2 and 4 complete the task in the same way. Any other command decodes the
            // data but leaves the task waiting.
            switch (commandId) {
            case 2: // start polling response
                Z7Logger.i(TAG,"start polling response received");
                task.put(SDTask.RESULT_DATA, params);                
                m_taskManager.doDone(task, result);
                break;
            case 4: // stop polling response
                Z7Logger.i(TAG,"stop polling response received");
                task.put(SDTask.RESULT_DATA, params);                
                m_taskManager.doDone(task, result);
                break;
            }
        }       
        return result;
    }
    
    /* ---------------------------- send messages to the IAS server ---------------------------- */
    
    public Z7Result startPolling(int accountId, Z7TransportAddress destAddress, IntArrayMap data, Object token) {
        Z7Logger.d(TAG,"startPolling");
        // Command 1 starts polling with the caller's parameter map. Passing this as observer
        // routes delivery outcomes to the methods below.
        Z7Result result = mTransport.sendRequest((byte)accountId, destAddress, 
                Z7Constants.Z7_CONTENT_ID_IAS, (short) 1, data, this, token);
        return result;
    }
    
    public Z7Result stopPolling(int accountId, Z7TransportAddress destAddress, Object token) {
        Z7Logger.d(TAG,"stopPolling");
        // Stopping polling needs no parameters, so an empty map is sent with command 3.
        IntArrayMap data = new IntArrayMap();
        Z7Result result = mTransport.sendRequest((byte)accountId, destAddress, 
                Z7Constants.Z7_CONTENT_ID_IAS, (short) 3, data, this, token);
        return result;      
    }
    
    /* ---------------------- Z7TransportDeliveryObserver Implementation ----------------------- */
    
    @Override
    public void sendFailed(Z7TransportAddress toAddress, Object token, byte code) {
        // Failed, succeeded and timed-out deliveries are only logged. None of them completes or
        // cancels the pending SDTask.
        Z7Logger.e(TAG, "sendFailed. reasonCode: " + code);
    }

    @Override
    public void sendSucceeded(Z7TransportAddress toAddress, Object token) {
        Z7Logger.i(TAG, "sendSucceeded");
    }

    @Override
    public void sendTimedOut(Z7TransportAddress toAddress, Object token) {
        Z7Logger.e(TAG, "sendTimedOut");        
    }
    
}
