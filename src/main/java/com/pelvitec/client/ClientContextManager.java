package com.pelvitec.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.util.FutureResponse;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one ClientContextHolder per client id. Id 0 is the engine and never gets one. Callers
 * block on a FutureResponse until creation finishes.
 */
public class ClientContextManager
{

    private static final String TAG = "ClientContextManager";
    private final SystemContext m_systemContext;
    private final ClientConfigurationManager m_manager;
    private final Looper m_schedulerLooper;
    /**
     * A pending response exists from registration until creation completes; the holder then moves
     * into services.
     */
    private Map<Integer, FutureResponse<ClientContextHolder>> syncContextResponses = new ConcurrentHashMap<Integer, FutureResponse<ClientContextHolder>>();
    private Map<Integer, ClientContextHolder> services = new ConcurrentHashMap<Integer, ClientContextHolder>();

    public ClientContextManager(SystemContext systemContext, ClientConfigurationManager manager, final Looper schedulerLooper)
    {
        m_systemContext = systemContext;
        m_manager = manager;
        m_schedulerLooper = schedulerLooper;
        // Register a pending response for every client.
        m_manager.forEachClient(new Using<Integer>()
        {

            @Override
            public void use(Integer with)
            {
                syncContextResponses.put(with, new FutureResponse<ClientContextHolder>());
            }

        });

        // Create all context for all clients (NOT BLOCKING INIT THREAD)
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                m_manager.forEachClient(new Using<Integer>()
                {

                    @Override
                    public void use(Integer with)
                    {
                        if (with != 0)
                        {
                            // Create the context now, rather than wait for
                            // the
                            // get block.
                            createClientContext(schedulerLooper, with);
                        }
                    }

                });
            }
        }).start();
    }

    /**
     * @return the ClientContext corresponding to this service.
     */
    public ClientContext getClientContext(final int clientId)
    {
        ClientContext serviceContext = null;

        if (clientId == 0)
        {
            throw new RuntimeException("Engine shouldn't have client context");
        }
        // Context already initialized?
        ClientContextHolder holder = services.get(clientId);
        if (holder != null)
        {
            serviceContext = holder.getServiceContext();
        }
        else
        {
            // Not currently being initialized? The response is read once, so creation finishing
            // and removing it meanwhile leaves this caller with the response it waits on.
            FutureResponse<ClientContextHolder> response = syncContextResponses.get(clientId);
            if (response == null)
            {
                response = new FutureResponse<ClientContextHolder>();
                syncContextResponses.put(clientId, response);

                // Kick off possible blocking init in separate thread.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        createClientContext(m_schedulerLooper, clientId);
                    }
                }).start();
            }

            // Now, wait for the result to kick back.
            try
            {
                // Blocks until createClientContext sets the result. If interrupted, null is
                // returned.
                serviceContext = response.get().getServiceContext();
            }
            catch (InterruptedException iex)
            {
                Z7Logger.e(TAG, "Getting client context failed", iex);
            }
        }

        return serviceContext;
    }

    /**
     * @return List of client contexts present in this service
     */
    public List<ClientContext> getAllClientContexts()
    {
        // Waits for every context still being created. The contains check stops a holder that
        // moved into services between the two loops from being added twice.
        ArrayList<ClientContext> contexts = new ArrayList<ClientContext>();
        for (ClientContextHolder contextHolder : services.values())
        {
            contexts.add(contextHolder.getServiceContext());
        }
        for (FutureResponse<ClientContextHolder> contextHolder : Collections.unmodifiableCollection(syncContextResponses.values()))
        {
            try
            {
                // Waits for contexts still being initialized.
                ClientContext context = contextHolder.get().getServiceContext();
                if (!contexts.contains(context))
                {
                    contexts.add(context);
                }
            }
            catch (InterruptedException e)
            {
                Z7Logger.w(TAG, "Initializing SyncContext failed");
            }
        }
        return contexts;
    }

    /**
     * Execute an {@link Using} for every configured client id
     * 
     * @param using
     *        The {@link Using} to execute
     */
    public void forEachClient(final Using<Integer> using)
    {
        m_manager.forEachClient(using);
    }

    /**
     * Removes the data of a client whose context was built; one never built is not built for this
     * (its configuration is gone). Both maps are then cleared for that id.
     */
    public void removeClientContext(int clientId)
    {
        Z7Logger.i(TAG, "Removing client context, clientId=" + clientId);
        ClientContext clientContext = services.containsKey(clientId) ? getClientContext(clientId) : null;
        if (clientContext != null)
        {
            clientContext.removeData();
            services.remove(clientId);
            syncContextResponses.remove(clientId);
        }
    }

    public void setConnected(boolean isConnected, Network.ConnectionType ct)
    {
        for (ClientContext clientContext : getAllClientContexts())
        {
            if (clientContext != null && clientContext.getConnectionManager() != null)
            {
                Z7Logger.i(TAG, "setConnected called with isConnected = " + isConnected + ", connectionType = " + ct);
                clientContext.setConnected(isConnected, ct);
            }
            else
            {
                Z7Logger.w(TAG, "connection manager not ready... setConnected not set!");
            }
        }
    }

    /**
     * Updates the profile of every client that has accounts, and of its non-terminated accounts.
     */
    public void updateAllProfiles()
    {
        // Clients with no accounts are left untouched. Accounts in status 5 are not updated.
        forEachClient(new Using<Integer>()
        {

            @Override
            public void use(Integer clientId)
            {
                // the engine has no client context
                if (clientId == 0)
                    return;

                ClientContext clientContext = getClientContext(clientId);
                Collection<Z7Account> accounts = clientContext.getSystemDataCache().getAccounts();
                if (accounts.size() == 0)
                    return;

                clientContext.updateProfile();
                for (Z7Account acc : accounts)
                {
                    if (acc.m_accountStatus != 5)
                    {
                        acc.updateProfile();
                    }
                }
            }
        });
    }

    /**
     * Does nothing without a pending response, so a client removed meanwhile is not recreated. The
     * holder goes into services before the result is set, so waiters and later lookups both find
     * it.
     */
    private void createClientContext(final Looper schedulerLooper, Integer with)
    {
        // Create a new {@link ClientContextHolder} for
        // this clientId and return it, as well as update
        // the map.
        FutureResponse<ClientContextHolder> holderResponse = syncContextResponses.get(with);
        if (holderResponse != null)
        {
            ClientContextHolder clientContextHolder = new ClientContextHolder(with, m_systemContext, schedulerLooper);
            services.put(with, clientContextHolder);
            holderResponse.setResult(clientContextHolder);
            syncContextResponses.remove(with);
            ClientContext clientContext = clientContextHolder.getServiceContext();

            // It is possible that new accounts have been setup since this client
            // was unloaded from memory. We need to let the Client know
            // who is configured on the device even if cache is blank
            clientContext.getSystemDataCache().updateAccountServicesFromExternalStates();

            // Initialize network into service
            ConnectivityManager ch = (ConnectivityManager)m_systemContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = ch.getActiveNetworkInfo();

            Z7Logger.i(TAG, "--- network info " + activeNetwork + " ---");
            // A null active network is reported as disconnected.
            clientContext.getConnectionManager().scheduleConnectionState((activeNetwork != null && activeNetwork.isConnected()),
                Network.ConnectionType.getType(activeNetwork));
            clientContext.getTaskExecutor().submitLogSystemInfoTask();
        }
    }
}
