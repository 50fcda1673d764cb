/*
 * Describes one ActiveSync HTTP request: command, optional arguments, headers, connection info,
 * method type and body. It can be cancelled from another thread. Abort state is kept here so that
 * an abort arriving before the transport registers its aborter is not lost.
 */
package com.pelvitec.eas.network;

import java.util.ArrayList;
import java.util.List;

public class EasRequest implements IAbortable {
    
    public static final byte TYPE_POST = 1;
    public static final byte TYPE_OPTIONS = 2;
    
    private String mCommand; // command path, e.g. FolderSync
    private String mArgs; // optional command args, e.g. Foldersync&Cmd=ChangeKey
    private ConnectionInfo mConnectionInfo;
    private List<EasHeader> mHeaders;
    private byte mType;
    private EasEntity mEntity;
    private IAbortable mAborter;
    private boolean mIsAborted = false;
    
    public EasRequest() {
        this(TYPE_POST);
    }
    
    /**
     * The no-argument constructor delegates here with TYPE_POST, so POST is the default.
     */
    public EasRequest(byte type) {
        mType = type;
    }
    
    public String getCommand() {
        return mCommand;
    }
    
    public void setCommand(String command) {
        mCommand = command;
    }

    public String getArgs() {
        return mArgs;
    }
    
    public void setArgs(String args) {
        mArgs = args;
    }
    
    public List<EasHeader> getHeaders() {
        return mHeaders;
    }
    
    public void setHeaders(List<EasHeader> headers) {
        mHeaders = headers;
    }
    
    /**
     * The list is created on the first add, so getHeaders returns null until a header is added or
     * setHeaders is called. After setHeaders, adds append to the list that was passed in.
     */
    public void addHeader(EasHeader header) {
        if (mHeaders == null) {
            mHeaders = new ArrayList<EasHeader>();
        }
        mHeaders.add(header);
    }
    
    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }
    
    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        mConnectionInfo = connectionInfo;
    }
    
    public byte getType() {
        return mType;
    }
    
    public void setType(byte type) {
        mType = type;
    }
    
    public EasEntity getEntity() {
        return mEntity;
    }
    
    public void setEntity(EasEntity entity) {
        mEntity = entity;
    }
    
    /**
     * If abort already ran, the new aborter is aborted at once. Passing null only clears the
     * current aborter. This method and abort share the object lock, so they cannot interleave.
     */
    public synchronized void setAborter(IAbortable aborter) {
        mAborter = aborter;
        if (mIsAborted && mAborter != null) {
            mAborter.abort();
        }
    }

    /**
     * Only the first call has any effect: it forwards to the current aborter, if there is one, and
     * sets the flag that setAborter checks later.
     */
    public synchronized void abort() {
        if (!mIsAborted) {
            if (mAborter != null) {
                mAborter.abort();
            }
            mIsAborted = true;
        }
    }
    
    public synchronized boolean isAborted() {
        return mIsAborted;
    }
}
