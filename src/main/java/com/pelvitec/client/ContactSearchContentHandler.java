/*
 * Handles transport traffic for contact (GAL) searches by completing the matching SDTask. A
 * response's token is its task id, the decoded map is stored under RESULT_DATA, and the task
 * manager is told the outcome. Incoming data and server requests are rejected as unsupported.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;

public class ContactSearchContentHandler implements Z7TransportContentHandler
{

    public static final String TAG = "ContactSearchContentHandler";
    /**
     * Resolves response tokens to tasks and receives their completion.
     */
    private TaskManager m_taskManager;

    public ContactSearchContentHandler(TaskManager taskManager)
    {
        m_taskManager = taskManager;
    }

    @Override
    public Z7Result dataReceived(Object token,
                                 Z7TransportPacketHeader header,
                                 short contentHandler,
                                 short command,
                                 InputStream is)
    {
        // Unsolicited data is only logged; the transport gets an unsupported result.
        Z7Logger.w(TAG, "Contact MGR received data");
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result requestReceived(Object token,
                                    Z7TransportPacketHeader header,
                                    short contentHandler,
                                    short command,
                                    InputStream is)
    {
        // not currently supported
        Z7Logger.w(TAG, "Contact MGR received request");
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result responseReceived(Object token,
                                     Z7TransportPacketHeader header,
                                     short contentHandler,
                                     short command,
                                     InputStream is)
    {
        // The token must be an Integer task id; any other type fails the cast.
        SDTask task = m_taskManager.getTask((Integer)token);
        Z7Logger.d(TAG, "Contact MGR Core received response " + task + " token:" + token);
        IntArrayMap result = null;
        Z7Logger.d(TAG, "result ==" + result);

        // Only GAL content for a known task is processed; otherwise the transport is told that no
        // content handler matched.
        if (task != null && contentHandler == Z7Constants.Z7_CONTENT_ID_GAL)
        {
            if (task.isWaiting())
            {
                try
                {
                    // If decoding fails, the task is completed with an error result and nothing is
                    // stored under RESULT_DATA.
                    result = (IntArrayMap)Marshaller.decode(is);
                }
                catch (IOException ioe)
                {
                    Z7Logger.e(TAG, "FAILED to decode contact search response, ", ioe);
                    m_taskManager.doDone(task, Z7Result.Z7_E_UNSUPPORTED);
                    // The transport still gets OK because the response was consumed; the failure
                    // is reported through the task.
                    return Z7Result.Z7_OK;
                }

                task.put(SDTask.RESULT_DATA, result);
                m_taskManager.doDone(task, Z7Result.Z7_OK);
                return Z7Result.Z7_OK;
            }
            else
            {
                // A task that is no longer waiting is not completed again, and the response is
                // reported as canceled.
                Z7Logger.w(TAG, "cancelled");
                return Z7Result.Z7_E_CANCELED;
            }
        }
        else
        {
            Z7Logger.e(TAG, "Wrong or no content " + contentHandler);
            return Z7Result.Z7_E_NO_CONTENT_HANDLER;
        }
    }
}
