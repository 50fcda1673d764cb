/*
 * Wraps a socket connection to the relay host and port taken from the server settings and adds
 * reopen-on-demand logic. open() only reopens when isConnected() reports that the socket needs
 * reopening, and it closes the socket again if that reopen fails. The stream getters, isClosed and
 * the address setter pass straight through to the same socket connection, so callers should call
 * open() before reading or writing.
 */
package com.pelvitec.client.connection;

import com.pelvitec.Z7.service.connection.Z7SocketConnection;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClientConnection
{
    private static final String TAG = "ClientConnection";


    private final Z7SocketConnection connectionProvider;

    public ClientConnection(ServerSettings settings)
    {
        String relayHost = settings.getRelayHost();
        int relayPort = settings.getRelayPort();

        connectionProvider = new Z7SocketConnection(relayHost, relayPort, settings.getBuild());
    }

    /**
     * Returns true without touching the socket when it is already connected; otherwise the result
     * is whatever the reopen attempt reports.
     */
    public boolean open()
    {
        boolean isOpened = true;

        if(!isConnected())
        {
            Z7Logger.d(TAG, "(re)opening socket");

            isOpened = connectionProvider.open();
            if(!isOpened)
            {
                Z7Logger.w(TAG, "connect - false (socket failed)");
                connectionProvider.close();
            }
        }

        return isOpened;
    }

    public void close()
    {
        connectionProvider.close();
    }

    public void setAddress(String address){
    	connectionProvider.setAddress(address);
    }
    
    boolean isClosed(){
    	return connectionProvider.isClosed();
    }
    
    public boolean isConnected(){
    	 return !connectionProvider.isNeedReopen();    	
    }
    
    DataInputStream getInputStream() throws IOException{
    	return connectionProvider.getInputStream();    	
    }
    
    DataOutputStream getOutputStream()throws IOException{
    	return connectionProvider.getOutputStream();    	
    }
}
