/*
 * Packs report entries into a ReportMarshaller packet and hands the report to the SevenTP
 * transport multiplexer, then passes the server's reply on to registered listeners. Calls must go
 * start, then addEntry until it returns false, then finish, and then executeTransfer with a token
 * and writer. addEntry and endMarshallerBlock share mMarshaller, mBlockPending and
 * mCurrentBlockType, so consecutive entries of one type share a block. Transport callbacks for
 * failure and timeout, and a command 2 response, decide whether notifyFailed or notifySuccess
 * runs.
 */
package com.pelvitec.asimov.reporting.protocol;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.holder.ReportEntryHolder;
import com.pelvitec.crcs.ReportDumpResponse;
import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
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
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Protocol to send reporting data over Seven data Framing transport (SevenTP)
 *
 * After protocol creation the start method should be called. After that
 * client can call addEntry until it returns false. After that either client calls
 * finish and creates a new protocol instance or resetState and uses this instance
 */

public class SevenTPReportProtocol implements IReportProtocol, Z7TransportDeliveryObserver, Z7TransportContentHandler {
    /**
     * Logger tag
     */
    public static final String TAG = "SevenTPReportProtocol";
    /**
     * Capacity of 8192 bytes handed to startPacket; once it is used up, commits fail and addEntry
     * returns false.
     */
    private static final int MAX_BUFFER = 8 * 1024;

    private ReportMarshaller mMarshaller;
    private Z7TransportMultiplexer mTransport;
    private byte mAccountId;
    /**
     * Counts committed records only for logging; cleared by executeTransfer and resetState.
     */
    private int mRecords = 0;
    private Z7TransportAddress mServiceAddress;
    private boolean mBlockPending;
    /**
     * Starts at 0 and is not cleared by resetState, so it keeps the last block's type.
     */
    private byte mCurrentBlockType;
    /**
     * A set, so registering the same listener twice has no effect; notification order is not
     * defined.
     */
    private Set<IProtocolListener> mProtocolListeners = new HashSet<IProtocolListener>();

    public SevenTPReportProtocol(Z7TransportMultiplexer transport, int nocID, byte accountID) {
        mTransport = transport;
        mAccountId = accountID;
        // Registering for CRCS content on this account is what routes server replies to
        // responseReceived.
        mTransport.setContentHandler(mAccountId, Z7Constants.Z7_CONTENT_ID_CRCS, this);
        mServiceAddress = new Z7TransportAddress(nocID, 7, mAccountId);
    }
    
    /**
     * Uses account id 0.
     */
    public SevenTPReportProtocol(Z7TransportMultiplexer transport, int nocID) {
        this(transport, nocID, (byte)0);
    }
    
    @Override
	public boolean finish() {
        try {
        	// need to write the end of the packet even if the buffer is not full
        	// a false may be returned if the buffer is full and if we dont write it here then it will lead to a corruption of data
            mMarshaller.endPacket();
        } catch (IOException e1) {
            Z7Logger.e(TAG, "End packet failed or failed to send over socket.");
            return false;
        }
        // all data should be sent to the socket
        Z7Logger.d(TAG, "Transmission completed.");
        // resetState drops the marshaller, so start must run again before the next addEntry.
        resetState();
        return true;
    }

    /**
     * Example: entries of types A, A, B open block A, append to it, then close A and open block B.
     * Calling this before start hits a null marshaller, and the exception is logged as a false
     * return.
     */
    @Override
	public boolean addEntry(ReportEntry entry) {
        try {
            if (entry != null) {
                byte currentType = entry.getEntryType();
                if (mCurrentBlockType != currentType) {
                    // Closing the open block on a type change keeps each block to one entry type.
                    endMarshallerBlock();
                }
                // A block starts only when none is open; if startBlock returns false, the record
                // is still written and its commit decides the result.
                ReportEntryHolder holder = ReportEntryTypeMapper.getHolder(currentType);
                //start new block
                if (!mBlockPending && mMarshaller.startBlock(holder.getTransactionName(),
                        1, holder.getHeaders(), holder.getIncludes())) {
                    mBlockPending = true;
                    mCurrentBlockType = currentType;
                    Z7Logger.d(TAG, "Started block with type " + currentType);
                }

            	// try to write the record, if the commit fails, we should check if it was because the buffer was too full
                if (holder.writeRecord(entry, mMarshaller).commit()) {
                    mRecords++;
                    return true;
                }
            } 
       		// Reached for a null entry or a failed commit; the open block is closed so finish can
       		// end the packet.
       		Z7Logger.d(TAG, "Don't have entries in storage or buffer is full. Records in package = " + mRecords );
            endMarshallerBlock();
        } catch (Exception e) {
            Z7Logger.e(TAG, "Record add or start block failed.");
        }

        return false;
    }

    /**
     * Does nothing when no block is open.
     */
    private void endMarshallerBlock() throws IOException {
        if (mBlockPending) {
            mMarshaller.endBlock();
            Z7Logger.d(TAG, "Block ended with type " + mCurrentBlockType);
            mBlockPending = false;
        }
    }

    @Override
	public boolean executeTransfer(Map<String, Object> transferParameters) {
        // Cleared even when the transfer is refused below.
        mRecords = 0;
        
        Object token = null;
        if (transferParameters != null) {
           token = transferParameters.get("token");
        }
        
        // A null map or a missing token means nothing is sent.
        if (token == null) {
            //do not send data without a token
            return false;
        }
        // The bytes come from this writer, not from mMarshaller; a value of another type throws
        // ClassCastException out of this method.
        AbstractZ7TransportMultiplexer.DataWriter writer = (AbstractZ7TransportMultiplexer.DataWriter) transferParameters.get("writer");
        // Passing this as the delivery observer makes the transport call sendFailed, sendSucceeded
        // or sendTimedOut for this token.
        Z7Result res = mTransport.sendData(
            mAccountId,
            mServiceAddress, 
            Z7Constants.Z7_CONTENT_ID_CRCS, 
            (short) 1, 
            writer, 
            this, 
            token);

        // Z7_OK only means the transport accepted the data; the result arrives later through the
        // callbacks.
        if (res == Z7Result.Z7_OK) {
            Z7Logger.d(TAG, "Execution success");
            return true;
        }
        return false;
    }

    @Override
	public boolean start(OutputStream outputStream) {
        // Each start creates a fresh marshaller, replacing any previous one.
        mMarshaller = new ReportMarshaller();
        try {
            boolean marshallerInited = mMarshaller.startPacket(System.currentTimeMillis(), outputStream, MAX_BUFFER);
            if (!marshallerInited) {
            	Z7Logger.d(TAG, "Ops, buffer is too small");
            	resetMarshaller();
				return false;
            }
        } catch (IOException e) {
            Z7Logger.e(TAG, "Start packet in marshaller failed. Reset.");
            resetMarshaller();
            return false;
        }
        Z7Logger.d(TAG, "Start successful.");
        return true;
    }

    @Override
	public void resetState() {
        resetMarshaller();
        mRecords = 0;
        mBlockPending = false;
    }

    private void resetMarshaller() {
        if (mMarshaller != null) {
            mMarshaller.reset();
            mMarshaller = null;
        }
    }


	@Override
	public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
		Z7Logger.e(TAG, "failed to Send :(");
		// Transport failures reach listeners with a null response.
		notifyFailed(null);
	}

	@Override
	public void sendSucceeded(Z7TransportAddress source, Object token) {
		// Delivery alone does not notify listeners; success is reported only from a command 2
		// response.
		Z7Logger.d(TAG, "send Successed");

	}

	@Override
	public void sendTimedOut(Z7TransportAddress source, Object token) {
		Z7Logger.d(TAG, "send TimeOut");
		notifyFailed(null);
	}

	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader context,
			short contentId, short commandId, InputStream data) {
		// Unsolicited data and requests are refused.
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result requestReceived(Object token,
			Z7TransportPacketHeader context, short contentId, short commandId,
			InputStream requestData) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result responseReceived(Object token,
			Z7TransportPacketHeader context, short contentId, short commandId,
			InputStream responseData) {
		Z7Result result = Z7Result.Z7_OK;
		try {
			// Only command 2 is handled: its body is decoded as an IntArrayMap and wrapped in a
			// ReportDumpResponse; other ids return unsupported without telling listeners.
			switch (commandId) {

			case 2: {
				IntArrayMap vm = (IntArrayMap) Marshaller.decode(responseData);
				handleResponse(new ReportDumpResponse(vm));
			}
				break;

			default: {
				result = Z7Result.Z7_E_UNSUPPORTED;
			}
				break;
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "Handling response error." + e.getMessage());
			// Decode or cast errors are reported to the transport only; listeners are not
			// notified.
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return result;

	}

    private void handleResponse(ReportDumpResponse resp) {
        if (resp.isSuccess()) {
            notifySuccess(resp);
        } else {
            notifyFailed(resp);
        }
    }
    
    @Override
	public void addListener(IProtocolListener protocolListener) {
    	// Null listeners are ignored.
    	if(protocolListener != null) {
    		mProtocolListeners.add(protocolListener);
    	}
	}
	
	private void notifyFailed(ReportDumpResponse resp) {
		for (IProtocolListener protocolListener : mProtocolListeners) {
			protocolListener.finishNotSuccess(resp);
		}
	}

	private void notifySuccess(ReportDumpResponse resp) {
		for (IProtocolListener protocolListener : mProtocolListeners) {
			protocolListener.finishSuccess(resp);
		}
	}

}
