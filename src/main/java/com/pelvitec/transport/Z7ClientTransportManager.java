/*
 * Reacts to transport traffic for client accounts. Every sent or received packet refreshes the
 * connection manager's activity tracking, and received packets also drive account state from their
 * nack reason and the account's status. The account is found in the SystemDataCache by the
 * instance id of the packet's destination address, so packets for unknown ids only refresh
 * activity. Relogin nacks rebuild the peer address with resetEndpointPeerAddress before the
 * account or provisioning handler is updated. A keepalive timeout asks the connection manager to
 * disconnect.
 */
package com.pelvitec.transport;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientCoreProvisioningContentHandler;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;

public class Z7ClientTransportManager implements Z7TransportTrafficObserver {
    public static final String TAG = "Z7ClientTransportManager";
    /**
     * Supplies the connection manager and task executor; dataReceived and dataSent check the
     * manager for null before using it.
     */
    private final ConnectionContext m_context;
    private final SystemDataCache m_cache;
    /**
     * May be null; only the silent relogin nack, reason 71, uses it.
     */
    private final ClientCoreProvisioningContentHandler m_provisioningContentHandler;

    public Z7ClientTransportManager(ConnectionContext context, SystemDataCache cache, ClientCoreProvisioningContentHandler pch) {
        this.m_context = context;
        this.m_cache = cache;
        this.m_provisioningContentHandler = pch;
    }

    @Override // com.pelvitec.transport.Z7TransportTrafficObserver
    public void dataReceived(Z7TransportPacketHeader packetHeader, short packetId, byte nackReason, short contentId, short capabilityId, short uniqueId) {
        // The account is looked up first so that its own socket activity can be updated along with
        // the connection manager.
        Z7Account account = this.m_cache.getAccountById(packetHeader.getDestinationAddress().getInstanceId());
        Z7ClientConnectionManager connectionManager = this.m_context.getConnectionManager();
        if (connectionManager != null) {
            if (account != null) {
                account.getConnection().updateSocketActivity();
            }
            connectionManager.onTransportDataSentOrReceived();
        }
        if (account != null) {
            // Nack reasons are handled here first. Cases that return stop all processing, while
            // 49, 69 and unlisted reasons go on to the status checks below.
            switch (nackReason) {
                case 25:
                    Z7TransportAddress curAddr = account.getConnection().getAddress();
                    // Only an account with a known address that is not already processing a
                    // relogin is moved to status 4 and given a reset peer address; otherwise the
                    // nack is only logged.
                    if (curAddr != null && !account.isProcessingRelogin()) {
                        Z7Logger.w(TAG, "Client account " + account.m_name + " relogin required, unable to route data");
                        Z7Logger.d(TAG, "From:" + packetHeader.getSourceAddress() + " current:" + curAddr);
                        account.setStatus((byte) 4);
                        resetEndpointPeerAddress(account, curAddr);
                        return;
                    } else {
                        Z7Logger.w(TAG, "Error, account " + account.m_name + " with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
                        return;
                    }
                case 49:
                    Z7Logger.e(TAG, "TODO - reauthenticate code missing.");
                    break;
                case 67:
                    Z7Logger.w(TAG, "Client account " + account.m_name + " subscription has expired, unable to route data");
                    // The task executor fetches the nack details asynchronously.
                    this.m_context.getTaskExecutor().submitGetNackDetails(account, nackReason);
                    return;
                case 69:
                    Z7Logger.i(TAG, "Received nack " + ((int) nackReason) + ", key renewal required.");
                    break;
                case 71:
                    Z7Logger.i(TAG, "Got silent relogin required nack");
                    // Here the address is rebuilt from the packet's source rather than the
                    // account's stored address, and the rebuilt address, with instance id 0, is
                    // what the provisioning handler receives.
                    Z7TransportAddress address = resetEndpointPeerAddress(account, packetHeader.getSourceAddress());
                    if (this.m_provisioningContentHandler != null) {
                        this.m_provisioningContentHandler.reloginRequiredNotification(address, packetHeader.getDestinationAddress(), true, null);
                        return;
                    } else {
                        Z7Logger.w(TAG, "Cannot process silent relogin required nack, provisioning content handler not available");
                        return;
                    }
                default:
                    break;
            }
            // In status 3 the nack reason decides whether pending data survives. The first group
            // marks the connection down and keeps pending data, and the second group also times it
            // out. For example, reason 49, falling through from above, lands in the first group.
            byte status = account.m_accountStatus;
            if (status == 3) {
                switch (nackReason) {
                    case 16:
                    case 48:
                    case 49:
                    case 50:
                        Z7Logger.i(TAG, "Received nack: " + ((int) nackReason) + " for packet, flagging account " + account.m_name + " connection as down, leaving pending data as is");
                        account.setAccountConnectionUp(false, false);
                        return;
                    case 18:
                    case 19:
                    case 23:
                    case 26:
                    case 66:
                    case 68:
                        Z7Logger.i(TAG, "Received nack: " + ((int) nackReason) + " for packet, flagging account " + account.m_name + " connection as down and timing out all pending data");
                        account.setAccountConnectionUp(false, true);
                        return;
                    default:
                        break;
                }
            } else if (status == 6) {
                switch (packetHeader.getOpcode()) {
                    case 2:
                    case 3:
                    case 7:
                        break;
                    default:
                        account.setStatus((byte) 3);
                        account.setAccountConnectionUp(true, false);
                        return;
                }
            }
            // Opcode 2 packets that get this far are only logged.
            if (packetHeader.getOpcode() == 2) {
                Z7Logger.i(TAG, "Received nack: " + ((int) nackReason) + " for packet for account " + account.m_name + ", ignoring for now");
            }
        }
    }

    /**
     * Builds a new address from curAddr and sets its instance id to 0. When the account has a
     * simple data transfer provider, the provider is given this address; the address is returned
     * either way.
     */
    private Z7TransportAddress resetEndpointPeerAddress(Z7Account account, Z7TransportAddress curAddr) {
        Z7TransportAddress address = new Z7TransportAddress(curAddr);
        address.setInstanceId((byte) 0);
        if (account.getSimpleDataTransferServiceProvider() != null) {
            account.getSimpleDataTransferServiceProvider().updateCompletePeerAddress(address);
        }
        return address;
    }

    @Override // com.pelvitec.transport.Z7TransportTrafficObserver
    public void dataSent(Z7TransportPacketHeader packetHeader, short packetId, short contentId, short capabilityId, short uniqueId) {
        Z7ClientConnectionManager connectionManager = this.m_context.getConnectionManager();
        if (connectionManager != null) {
            connectionManager.onTransportDataSentOrReceived();
        }
    }

    @Override // com.pelvitec.transport.Z7TransportTrafficObserver
    public void statusReceived(Z7TransportPacketHeader packetHeader, boolean cacheable, boolean autoAdvanceRead) {
        // A status message for a known account sets its endpoint status to 1; for unknown ids the
        // account is null, and the log line prints that null.
        Z7Account account = this.m_cache.getAccountById(packetHeader.getDestinationAddress().getInstanceId());
        Z7Logger.d(TAG, "Status message received from " + packetHeader.getSourceAddress() + " for account #" + ((int) packetHeader.getDestinationAddress().getInstanceId()) + " (" + account + ")");
        if (account != null) {
            account.setEndpointStatus((byte) 1);
        }
    }

    @Override // com.pelvitec.transport.Z7TransportTrafficObserver
    public void keepaliveTimedOut() {
        Z7Logger.i(TAG, "Keepalive timed out, forcing disconnection");
        this.m_context.getConnectionManager().scheduleDisconnect(false);
    }
}
