/*
 * Builds endpoint connections of two kinds from collaborators fixed at construction, so every
 * connection it creates shares the same endpoint manager, transport connection, task manager,
 * inactivity interval source and inactivity handler. Connected endpoints get all of these plus a
 * caller-supplied subscriber id, while connectionless ones receive only the interval source and
 * the handler.
 */
package com.pelvitec.client.connection;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.client.endpoint.ConnectedEndpointConnection;
import com.pelvitec.client.endpoint.ConnectionlessEndpointConnection;
import com.pelvitec.client.endpoint.EndpointConnection;
import com.pelvitec.client.endpoint.EndpointConnectionManager;
import com.pelvitec.client.task.inactivity.InactivityHandler;

public class EndpointConnectionFactory {

    /**
     * Selects which class create builds; a value added here also needs its own branch in create,
     * or create returns null for it.
     */
    public enum EndpointType {
        CONNECTED, CONNECTIONLESS
    }

    private EndpointConnectionManager mEndpointConnectionManager;
    private TransportConnection mConnection;
    private TaskManager mTaskManager;
    private InactivityHandler mCallbackManager;
    private Source<Long> mInactivityInterval;

    public EndpointConnectionFactory(EndpointConnectionManager endpointConnectionManager, 
                                        InactivityHandler callbackManager, TaskManager taskManager, 
                                        Source<Long> inactivityInterval, TransportConnection connection) {
        mEndpointConnectionManager = endpointConnectionManager;
        mConnection = connection;
        mTaskManager = taskManager;
        mInactivityInterval = inactivityInterval;
        mCallbackManager = callbackManager;
    }

    /**
     * A null type matches neither branch and yields null, so callers must check the result; the
     * subscriber id is ignored for CONNECTIONLESS.
     */
    public EndpointConnection create(EndpointType type, byte subscriberId) {
        return (type == EndpointType.CONNECTED) ? new ConnectedEndpointConnection(mEndpointConnectionManager, mConnection, 
                                                                        mTaskManager, mInactivityInterval, 
                                                                        mCallbackManager, subscriberId)
                                                : (type == EndpointType.CONNECTIONLESS) ? new ConnectionlessEndpointConnection(
                                                                                            mInactivityInterval, mCallbackManager)
                                                : null;
    }


}
