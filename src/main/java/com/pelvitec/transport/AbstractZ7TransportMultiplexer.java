/*
 * Multiplexes one pair of data streams between many local instances and remote endpoints. Outgoing
 * data, requests, responses, pings, acks, nacks and status packets are each serialized under a
 * single send mutex. Incoming bytes go through a protocol parser that hands finished packets back
 * to processPacket, which dispatches them by opcode. Data payloads pass through a codec chain
 * built from the abstract getEncoderStream and getDecoderStream, and are then routed by content id
 * and local instance to registered content handlers. Sent packets that expect an answer wait in a
 * pending-delivery table keyed by packet id, and received requests and ack-requesting data wait in
 * a second table until acknowledge or sendResponse is called. processInput and processTimeouts
 * must be driven from outside, the latter repeatedly, for input, expiries, partial acks and
 * keepalive checks to happen.
 */
package com.pelvitec.transport;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.AccessibleByteArrayOutputStream;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.StringUtils;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Acts both as the sending transport and as the parser's listener, so one object owns both
 * directions of the link. A subclass supplies only the codec streams; if one returns null for a
 * codec id, the packet being built or decoded fails.
 */
public abstract class AbstractZ7TransportMultiplexer implements Z7Transport, Z7TransportProtocolListener {
    /**
     * Content id used as the upper key half for default handlers registered per address. Shifted
     * left 16 it fills the upper half with 0xFFFF, so default entries live in the same maps as
     * ordinary ones, and processPayload tries them after the exact content id keys.
     */
    private static final short DEFAULT_CONTENTHANDLER_ID = -1;

    protected static final Logger m_logger = Logger.getLogger( "com.pelvitec.transport.AbstractZ7TransportMultiplexer" );

    /**
     * Count of data packets whose final write failed in doSend, summed over every instance of the
     * class. doSend increments it under the class lock; the static accessors at the end of the
     * class read and reset it.
     */
    private static long packageDroppedCount = 0L;

    /**
     * Lock held around every write to m_outputStream, so a packet's header and body reach the
     * stream back to back even when several threads send at once. setDataStreams also swaps the
     * streams under it.
     */
    private Object m_sendMutex; // guards output stream

    /**
     * Sent packets awaiting an ack, response or status answer, keyed by their 16-bit packet id.
     * sendPing, sendStatus and doSend add entries only when a delivery observer is given. Acks,
     * nacks, responses, status lists, timeouts and abandonDeliveries remove them.
     */
    private IntArrayMap m_pendingDeliveries; // guarded by self
    /**
     * Handlers registered for one remote address: address to an IntArrayMap whose int key is
     * contentId << 16 | local instance id. processPayload consults it before m_contentHandlers.
     */
    private ArrayMap/* <Z7TransportAddress, IntArrayMap<Z7TransportContentHandler>> */m_addressContentHandlers; // guarded by self
    /**
     * Handlers that apply to any source address, keyed with the same contentId << 16 | instance
     * layout as the per-address maps.
     */
    private IntArrayMap/* <Z7TransportContentHandler> */m_contentHandlers; // guarded by self
    /**
     * Optional observer of packets sent and received and of keepalive expiry; while null, nothing
     * is reported.
     */
    private Z7TransportTrafficObserver m_trafficObserver;
    /**
     * Optional byte counter for data, ack and keepalive traffic; while null, nothing is counted.
     */
    private Z7TransportTrafficStatisticsObserver m_trafficStatisticsObserver;
    private Z7TransportStatusProvider m_statusProvider;

    /**
     * Received requests and ack-requesting data packets that are not yet answered. Each
     * Z7TransportPendingPacketInfo is its own key. The same object is the token handed to the
     * content handler and expected back in acknowledge and sendResponse.
     */
    private ArrayMap m_pendingReceivedPackets; // guarded by self
    /**
     * Maps a content id to a List of Integer command ids that may arrive unencrypted from an
     * endpoint with which a key is shared. A -1 entry allows every command of that content.
     */
    private IntArrayMap m_allowedUnencryptedContents; // guarded by self

    /**
     * Written only inside synchronized(m_sendMutex) blocks; setDataStreams replaces it under the
     * same lock.
     */
    protected DataOutputStream m_outputStream; // guarded by m_sendMutex
    /**
     * Read only by the parser in processInput; setDataStreams replaces it.
     */
    protected DataInputStream m_inputStream;

    private Z7TransportSettings m_settings;

    /**
     * The timeout and interval fields below all start at 0, which turns the matching pass in
     * processTimeouts off. Only m_keepaliveTimeout is compared against System.currentTimeMillis()
     * differences, so it is in milliseconds. The others are handed on to the delivery and
     * pending-packet objects.
     */
    private int m_deliveryTimeout;
    private int m_requestTimeout;
    private int m_keepaliveTimeout;
    private int m_partialAckInterval;
    private int m_maxProcessingTime;

    /**
     * Time of the first keepalive sent since the peer last showed it was alive, or 0 when none is
     * outstanding. onKeepAlive and onMagicBytes clear it, and processTimeouts reports expiry.
     */
    protected long m_keepaliveLastSent;

    /**
     * Non-null while a logical timeout is in force. While set, outgoing ping, status and data
     * headers carry the timeout as optional attribute 0, until an answer to one of its recorded
     * packet ids arrives. Writes happen under m_globalAttributesMutex.
     */
    private LogicalTimeoutInfo m_pendingLogicalTimeoutInfo;
    private Object m_globalAttributesMutex = new Object();

    /**
     * Last-resort handler, tried in processPayload after every per-address key and both general
     * keys miss.
     */
    private Z7TransportContentHandler m_defaultContentHandler;

    /**
     * Decodes the raw input stream and calls back into this object, which the constructor
     * registers as its sink.
     */
    private Z7TransportProtocolParser m_transportParser;

    /**
     * Every timeout starts disabled and no observer, status provider or handler is set; the
     * streams can be replaced later with setDataStreams.
     */
    public AbstractZ7TransportMultiplexer(DataOutputStream os,
            DataInputStream is, Z7TransportSettings settings,
            Z7TransportProtocolParser transportParser) {
        m_sendMutex = new Object();

        m_pendingDeliveries = new IntArrayMap();
        m_addressContentHandlers = new ArrayMap();
        m_contentHandlers = new IntArrayMap();
        m_trafficObserver = null;
        m_trafficStatisticsObserver = null;
        m_statusProvider = null;

        m_pendingReceivedPackets = new ArrayMap();
        m_allowedUnencryptedContents = new IntArrayMap();

        m_outputStream = os;
        m_inputStream = is;
        m_settings = settings;

        m_deliveryTimeout = 0;
        m_requestTimeout = 0;
        m_keepaliveTimeout = 0;
        m_partialAckInterval = 0;
        m_maxProcessingTime = 0;
        m_keepaliveLastSent = 0;

        m_defaultContentHandler = null;

        m_transportParser = transportParser;
        // Registers this object as the parser's sink, so that packets the parser completes are
        // delivered back here.
        m_transportParser.setSink(this);
    }

    public AbstractZ7TransportMultiplexer(DataOutputStream os,
            DataInputStream is, Z7TransportSettings settings) {
        // Uses a newly created Z7TransportProtocolParser, so this multiplexer owns its own parser
        // state.
        this(os, is, settings, new Z7TransportProtocolParser());
    }

    public Z7TransportSettings getSettings() {
        return m_settings;
    }

    /**
     * Returns 0 when no keepalive is outstanding, otherwise the millisecond time of the first
     * unanswered one.
     */
    public long getLastSentKeepaliveTick() {
        return m_keepaliveLastSent;
    }

    /**
     * Passed straight to the parser; nothing in this class reads the mode.
     */
    public void setInputMode(int nMode) {
        m_transportParser.setInputMode(nMode);
    }

    /**
     * The swap happens under the send mutex, so no sender writes half a packet to the old stream
     * and the rest to the new one. Pending tables and the parser's state are not touched here.
     */
    public void setDataStreams(DataOutputStream os, DataInputStream is) {
        synchronized (m_sendMutex) {
            m_outputStream = os;
            m_inputStream = is;
        }
        if ( m_logger.isDebugEnabled() ) {
            m_logger.debug("Input/Output streams have be reset");
        }
    }

    // can pass null instead of contentHandler to disable current handler
    public Z7TransportContentHandler setContentHandler(byte localInstanceId,
            Z7TransportAddress address, short contentId, Z7TransportContentHandler contentHandler) {
        // Creates the per-address map on first use and keeps it even after its last handler is
        // removed. Returns the handler previously stored under the same key, or null.
        synchronized (m_addressContentHandlers) {
            IntArrayMap map = (IntArrayMap) m_addressContentHandlers.get(address);
            if (map == null) {
                map = new IntArrayMap();
                m_addressContentHandlers.put(address, map);
            }
            // The byte is sign-extended by the cast, so masking with 0xFF maps it to 0..255; for
            // example instance byte 0x80 (-128) becomes 128.
            short sLocalInstanceId = (short)((short)localInstanceId & 0x00FF);        
            // The upper 16 bits hold the content id and the lower 16 the instance, so content id 5
            // with instance 2 gives 0x00050002. A negative short keeps only its low 16 bits, so
            // content id -1 gives 0xFFFF0000 | instance.
            int contentInstanceId = contentId << 16 | sLocalInstanceId;
            Z7TransportContentHandler oldContentHandler;
            // A null handler removes the key rather than storing null, so lookups fall through to
            // the next candidate key.
            if (contentHandler != null) {
                oldContentHandler =(Z7TransportContentHandler) map.put(contentInstanceId, contentHandler);
            } else {
                oldContentHandler = (Z7TransportContentHandler) map.remove(contentInstanceId);
            }
            return oldContentHandler;
        }
    }

    public Z7TransportContentHandler setDefaultContentHandler(byte localInstanceId,
            Z7TransportAddress address, Z7TransportContentHandler contentHandler) {
        // Stored under content id -1. processPayload tries that key after both the exact and the
        // instance-0 keys for the packet's own content id.
        return setContentHandler(localInstanceId, address, DEFAULT_CONTENTHANDLER_ID, contentHandler);
    }

    public Z7TransportTrafficObserver setTrafficObserver(
            Z7TransportTrafficObserver observer) {
        // Returns the observer it replaces, or null; the new one takes effect for the next packet
        // sent or received.
        Z7TransportTrafficObserver oldObserver = m_trafficObserver;
        m_trafficObserver = observer;
        return oldObserver;
    }

    public Z7TransportTrafficStatisticsObserver setTrafficStatisticsObserver(
            Z7TransportTrafficStatisticsObserver observer) {
        Z7TransportTrafficStatisticsObserver oldObserver = m_trafficStatisticsObserver;
        m_trafficStatisticsObserver = observer;
        return oldObserver;
    }

    /**
     * Queried by processStatus when a peer asks for a status response. With no provider set, the
     * reply reports no data available and not paused.
     */
    public Z7TransportStatusProvider setStatusProvider(
            Z7TransportStatusProvider statusProvider) {
        Z7TransportStatusProvider oldStatusProvider = m_statusProvider;
        m_statusProvider = statusProvider;
        return oldStatusProvider;
    }

    public Z7TransportContentHandler setContentHandler(byte localInstanceId, short contentId,
            Z7TransportContentHandler contentHandler) {
        // Same key layout and the same null-removes behaviour as the per-address overload. These
        // handlers match packets from any source once no per-address handler matched.
        synchronized (m_contentHandlers) {
            short sLocalInstanceId = (short)((short)localInstanceId & 0x00FF);        
            int contentInstanceId = contentId << 16 | sLocalInstanceId;
            Z7TransportContentHandler oldContentHandler;
            if (contentHandler != null) {
                oldContentHandler =(Z7TransportContentHandler) m_contentHandlers.put(contentInstanceId, contentHandler);
            } else {
                oldContentHandler = (Z7TransportContentHandler) m_contentHandlers.remove(contentInstanceId);
            }
            return oldContentHandler;
        }
    }

    /**
     * Unlike the keyed overloads, this single handler is tied to no content id or instance and is
     * tried last of all.
     */
    public Z7TransportContentHandler setDefaultContentHandler(Z7TransportContentHandler contentHandler) {
        Z7TransportContentHandler oldContentHandler = m_defaultContentHandler;
        m_defaultContentHandler = contentHandler;
        return oldContentHandler;
    }

    /**
     * Command ids are compared with Integer objects built from the packet's short command id. A
     * command id above 0x7FFF therefore matches only if it is registered as its negative short
     * value, for example 0x8000 as -32768.
     */
    public void allowUnencryptedContent(short contentId, int commandId) {
        synchronized (m_allowedUnencryptedContents) {
            List allowedCommandIds = (List) m_allowedUnencryptedContents
                    .get(contentId);
            if (allowedCommandIds == null) {
                allowedCommandIds = new ArrayList();
                m_allowedUnencryptedContents.put(contentId, allowedCommandIds);
            }
            // Adding is idempotent: an id already listed, or any id once the -1 wildcard is
            // listed, is not added again.
            if (allowedCommandIds.contains(new Integer(commandId))
                    || allowedCommandIds.contains(new Integer(-1)))
                return; // already allowed
            // Once the wildcard is stored the specific ids are redundant, so they are dropped and
            // the list holds only -1.
            if(commandId == -1) {
                allowedCommandIds.clear();
            }
            allowedCommandIds.add(new Integer(commandId));
        }
    }

    /**
     * Writes a bare two-byte marker with no packet header; the traffic statistics observer is told
     * that 2 bytes went out. Any exception, including a runtime one from the stream, yields
     * Z7_E_SOCKET_SEND_FAILED instead of propagating.
     */
    public Z7Result sendLinkKeepalive() {
        synchronized (m_sendMutex) {
            try {
                m_outputStream.writeShort(-9510);
                m_outputStream.flush();

                // Only the first unanswered keepalive sets the time, so further keepalives do not
                // push the deadline back. For example, a first send at 1000 ms with a 30000 ms
                // timeout expires after 31000 ms however many more keepalives follow.
                if (m_keepaliveLastSent == 0) {
                    m_keepaliveLastSent = System.currentTimeMillis();
                }
                if (m_trafficStatisticsObserver != null) {
                    m_trafficStatisticsObserver.keepAliveBytesOut(2);
                }
            }
            catch (IOException e) {
                return Z7Result.Z7_E_SOCKET_SEND_FAILED;
            }
            catch (Exception e) {
                return Z7Result.Z7_E_SOCKET_SEND_FAILED;
            }
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Holds the timeout value sent as optional attribute 0 and the packet ids of outgoing packets
     * that expect an answer; an answer to any one of them ends the logical timeout. keys serves as
     * a set, and its Boolean values are never read.
     */
    private static class LogicalTimeoutInfo {
        private static final int MAX_PENDING_KEYS = 1000;

        private IntArrayMap keys = new IntArrayMap();
        /**
         * Copied into each outgoing header's optional attributes while this info is the current
         * one.
         */
        private long timeout;

        public LogicalTimeoutInfo(long timeout_) {
            this.timeout = timeout_;
        }

        public boolean hasPendingPacketIds() {
            // True once any answer-expecting packet was sent under this info and the set was not
            // cleared since.
            return !keys.isEmpty();
        }

        public boolean hasPendingPacket(short keyId) {
            return keys.containsKey(keyId);
        }

        public void addPendingPacketId(short key) {
            // Cap the number of tracked packet ids
            if (keys.size() > MAX_PENDING_KEYS) {
                // The check runs before the put, so the set grows to 1001 ids; the next add clears
                // it and leaves 1. Ids dropped by the clear can no longer end the logical timeout
                // when their answers arrive.
                keys.clear();
            }
            keys.put(key, Boolean.TRUE);
        }
    }

    public Z7Result sendPing(byte localInstanceId, Z7TransportAddress destination,
            Z7TransportDeliveryObserver deliveryObserver, Object token, boolean recordRoute,
            boolean enableTrigger) {
        // No urgent trigger and no response by relay.
        return sendPing(localInstanceId, destination, deliveryObserver, token, recordRoute,
                enableTrigger, false, false);
    }

    /**
     * Sends a ping whose body is only the packet id and flags; the peer's processPacket routes
     * opcode 3 to processPing. A peer answers a ping without flag 1 by echoing it with flag 1 set,
     * which processPing here matches against m_pendingDeliveries. Without a delivery observer
     * nothing is tracked, so no success or timeout is ever reported.
     */
    public Z7Result sendPing(byte localInstanceId, Z7TransportAddress destination,
            Z7TransportDeliveryObserver deliveryObserver, Object token, boolean recordRoute,
            boolean enableTrigger, boolean enableUrgentTrigger,
            boolean responseByRelay) {

        // The source combines this host's address with the sending local instance, which is what
        // the peer's reply is addressed to.
        Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), localInstanceId);

        short flags;
        flags = (short) 0;

        if (recordRoute) {
            // Bit layout follows logPingPacket: 2 record route and 4 enable trigger, with 8 and 16
            // from the urgent-trigger and relay-response arguments. For example, recordRoute with
            // enableTrigger gives 2 | 4 = 6.
            flags = (short) 2;
        }

        if (enableTrigger) {
            flags |= 4;
        }

        if (enableUrgentTrigger) {
            flags |= 8;
        }

        if (responseByRelay) {
            flags |= 16;
        }

        // find most recently used relay id hint for the destination
        byte relayIdHint = m_settings.getRelayIdHint(destination);

        // The id comes from the same settings counter that data and status packets use.
        short packetId = m_settings.getNextPacketId();

        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                (byte) 1,
                (byte) 3,
                0, localAddress, destination, relayIdHint);        
        // Runs before setPacketSize, so header.size() is read after any optional attributes are
        // attached. The ping counts as answer-expecting, so an active logical timeout records its
        // id.
        supplyOptionalHeaderAttributes(packetId, header, null, true);
        // The body is the 2-byte packet id plus the 2-byte flags; no link addresses are written
        // here, even with record route set.
        header.setPacketSize(header.size() + 2 + 2);

        boolean debug = m_logger.isDebugEnabled();
        if (debug) {
            m_logger.debug("sending ping packet id " + (packetId & 0xFFFF));
        }

        // Registered before the write, so a reply handled on the input side right after the flush
        // already finds the entry.
        if (deliveryObserver != null) {
            synchronized (m_pendingDeliveries) {
                m_pendingDeliveries.put(packetId,
                        new Z7TransportDeliveryInfo(deliveryObserver, token,
                                destination, (short) 0, false, localInstanceId, false));
            }
        }
        // Log the message
        String msg = transportMessageToString(true, header, (short) 0,
                (short) 0, deliveryObserver, token, false, (byte) 1,
                (short) 0, packetId, (short) 0);
        // Logged at info level before the write is attempted, so the line appears even if sending
        // fails.
        m_logger.info(msg);

        try {
            synchronized (m_sendMutex) {
                if (debug) {
                    m_logger.debug("ping packet header " + header);
                }
                // The header, id and flags go out under one lock hold, as one contiguous packet.
                header.serialize(m_outputStream);

                m_outputStream.writeShort(packetId);
                m_outputStream.writeShort(flags);
                m_outputStream.flush();

                // The traffic observer hears only about pings whose flush succeeded.
                if (m_trafficObserver != null) {
                    m_trafficObserver.dataSent(header, packetId, flags,
                            (short) 0, (short) 0);
                }
            }
        }
        catch (IOException e) {
            m_logger.warn("Failed to send ping");
            // On failure the pending entry is undone and the observer is told reason 19, which
            // nackReasonCodeToString renders as "No route to destination".
            synchronized (m_pendingDeliveries) {
                m_pendingDeliveries.remove(packetId);
            }
            if (deliveryObserver != null) {
                deliveryObserver.sendFailed(localAddress, token, (byte) 19);
            }
            return Z7Result.Z7_E_SOCKET_SEND_FAILED;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Any keepalive from the peer clears the outstanding keepalive, so processTimeouts stops
     * counting toward expiry; 2 incoming bytes are counted.
     */
    public void onKeepAlive() {
        m_keepaliveLastSent = 0;
        if (m_trafficStatisticsObserver != null) {
            m_trafficStatisticsObserver.keepAliveBytesIn(2);
        }
    }

    /**
     * Clears the outstanding keepalive the same way, without touching statistics.
     */
    public void onMagicBytes() {
        m_keepaliveLastSent = 0;
    }

    /**
     * Remembers the relay id hint carried by each incoming header for its sender, so later packets
     * sent to that address use the hint.
     */
    public void onHeader(Z7TransportPacketHeader packetHeader) {
        if (m_logger.isDebugEnabled())
            m_logger.debug("Received packet header: " + packetHeader);
        m_settings.setRelayIdHint(packetHeader.getSourceAddress(), packetHeader
                .getRelayIdHint());
    }

    /**
     * Pushes the source address onto log4j's nested diagnostic context, so log lines written while
     * the packet is processed carry it. NDC.remove() in finally clears this thread's context even
     * if processing throws. The Z7Result from processPacket stays in res and is not passed back.
     */
    public void onPacket(Z7TransportPacketHeader header, DataInputStream is) {
        Z7Result[] res = new Z7Result[] { Z7Result.Z7_OK };
        try {
            NDC.push(header.getSourceAddress().toString());
            processPacket(res, header, is);
        }
        finally {
            NDC.remove();
        }
    }

    /**
     * Lets the parser consume input from the current stream; packets it completes come back
     * through the sink callbacks. The only result other than Z7_OK comes from an IOException,
     * which processInputError turns into Z7_E_SOCKET_RECEIVE_FAILED.
     */
    public Z7Result processInput() {
        Z7Result[] res = new Z7Result[] { Z7Result.Z7_OK };
        try {
            m_transportParser.process(m_inputStream);
        }
        catch (IOException e) {
            return processInputError(e);
        }
        return res[0];
    }

    protected Z7Result processInputError(IOException e) {
    	// An interrupt that is already pending is only logged. An InterruptedIOException sets the
    	// flag again, so callers further up can still see the interrupt.
    	if (Thread.currentThread().isInterrupted()) {
			m_logger.error("Thread " + Thread.currentThread() + " has been interrupted");
		}else
		if(e instanceof InterruptedIOException) {
			Thread.currentThread().interrupt();
			m_logger.error("Thread " + Thread.currentThread() + " has been interrupted via InterruptedIOException");
		}
        m_logger.warn("Multiplex processing exception: " + e);
        // After any read error the parser is reset, and every pending delivery fails with reason
        // 19 ("No route to destination").
        resetInput();
        abandonDeliveries((byte) 19);
        return Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
    }

    /**
     * Dispatches a complete packet by opcode: 0 data, 1 ack, 2 nack, 3 ping, 4 partial ack, 5
     * status. Each handler reports through res[0], which is returned. Unknown opcodes get nack 1
     * ("Invalid operation type code") and invalid headers get a nack with the header's validation
     * code.
     */
    public Z7Result processPacket(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream in) {
        if (m_logger.isDebugEnabled())
            m_logger.debug("Received all packet data, now processing");

        boolean proceed = true;
        if (packetHeader.isValid()) {
            switch (packetHeader.getOpcode()) {
            case 0: {
                // decrypted only records that the stream was marked, so a retry with the previous
                // key is possible; nothing is decrypted at this point.
                boolean decrypted = false;
                Z7Result[] endpointInfoResult = new Z7Result[1];
                // Looked up for the local instance the packet is addressed to and for the sending
                // endpoint.
                Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(
                        packetHeader.getDestinationAddress().getInstanceId(),
                        packetHeader.getSourceAddress(),
                        endpointInfoResult);
                // A retry needs both a previous key and a stream that can rewind to the start of
                // the body. When mark is unsupported, a failure is not retried.
                if (endpointInfo != null
                        && endpointInfo.getPreviousKey() != null
                        && in.markSupported()) {
                    // The mark limit is the body size, enough to rewind over everything
                    // processData can read from this packet.
                    in.mark(packetHeader.getPacketDataSize());
                    decrypted = true;
                }
                // processPayload fetches the endpoint info from settings itself, so the keys it
                // decodes with are whatever settings hold at that moment.
                proceed = processData(res, packetHeader, in);
                if (endpointInfo != null) {
                    // Only encryption or compression failures trigger the retry. Any other error,
                    // such as a failed socket read, leaves the keys as they are.
                    if ((res[0].equals(Z7Result.Z7_E_ENCRYPTION_FAILED) ||
                            res[0].equals(Z7Result.Z7_E_COMPRESSION_FAILED))
                            && decrypted) {
                        // try again with old key
                        if (endpointInfo.getPreviousKey() != null) {
                            try {
                                // If the reset fails, the retry still runs, reading from wherever
                                // the stream now stands.
                                in.reset();
                            }
                            catch (IOException e) {
                                m_logger
                                .warn("Failed to reset input stream to process data again with different key: "
                                        + e);
                            }
                            // Switch keys - but save the original keys,
                            // because the new ones could be invalid, and if
                            // this doesn't work, we need the original ones
                            // again.
                            byte[] key = endpointInfo.getKey();
                            byte[] previousKey = endpointInfo.getPreviousKey();
                            endpointInfo.setKey(previousKey);
                            endpointInfo.setPreviousKey(key);
                            m_logger.info("Processing packet failed with decryption failed error code "
                                    + "and we have pending encryption key. Retrying with old "
                                    + "encryption key");
                            // The swapped pair is written back to settings, which is where
                            // processPayload's decoder chain takes its key from for the retry.
                            m_settings.setEndpointInfo(
                                    packetHeader
                                    .getDestinationAddress()
                                    .getInstanceId(),
                                    packetHeader
                                    .getSourceAddress(),
                                    false, endpointInfo);
                            // Retries the whole body with the swapped keys. proceed keeps the
                            // first attempt's value, while res[0] now holds the retry's result.
                            processData(res, packetHeader, in);
                            if (Z7Result.Z7_SUCCEEDED(res[0])) {
                                // The old key worked; keep the keys swapped
                                // in memory without persisting them yet.
                                m_logger.info("Processing data with old encryption "
                                        + "key succeeded. Swapped keys but not persisting yet");
                            }
                            else {
                                // Restores the original order, so later packets are tried with the
                                // current key first again.
                                endpointInfo.setKey(key);
                                endpointInfo.setPreviousKey(previousKey);
                                m_settings.setEndpointInfo(
                                        packetHeader
                                        .getDestinationAddress()
                                        .getInstanceId(),
                                        packetHeader
                                        .getSourceAddress(),
                                        false, endpointInfo);
                            }
                        }
                    }
                    else if (Z7Result.Z7_SUCCEEDED(res[0])
                            && endpointInfo.getPreviousKey() != null) {
                        // Data was processed with the current key; drop the
                        // previous key unless the settings already hold it
                        // as the previous key of a newer key.
                        Z7EndpointInfo newEndpointInfo = m_settings.
                                getEndpointInfo(packetHeader.getDestinationAddress().getInstanceId(),
                                                packetHeader.getSourceAddress(), endpointInfoResult);
                        // Re-read, because settings may have changed while the packet was
                        // processed; the local endpointInfo is the copy taken before processData
                        // ran.
                        if (newEndpointInfo == null || newEndpointInfo.getPreviousKey() == null
                                || !StringUtils.compareByteArrays(newEndpointInfo.getPreviousKey(), endpointInfo.getKey())) {
                            m_logger.info("Got data with currently active encryption key."
                                            + " Invalidating other encryption key");
                            byte[] previousKey = null;
                            // Only the previous key is cleared; the current key and codec chain
                            // are written back unchanged.
                            endpointInfo.setPreviousKey(previousKey);
                            m_settings.setEndpointInfo(
                                    packetHeader
                                    .getDestinationAddress()
                                    .getInstanceId(),
                                    packetHeader
                                    .getSourceAddress(),
                                    false, endpointInfo);
                        }
                    }
                }
                break;
            }
            case 1: {
                proceed = processAck(res, packetHeader, in);
                break;
            }
            case 2: {
                proceed = processNack(res, packetHeader, in);
                break;
            }
            case 3: {
                proceed = processPing(res, packetHeader, in);
                break;
            }
            case 4: {
                proceed = processPartialAck(res, packetHeader, in);
                break;
            }
            case 5: {
                proceed = processStatus(res, packetHeader, in);
                break;
            }
            default: {
                // Nacked with packet id 0 because no body, and so no packet id, is read for an
                // unknown opcode. Reason 1 is "Invalid operation type code".
                sendNack(packetHeader.getDestinationAddress().getInstanceId(),
                		packetHeader.getSourceAddress(), (short) 0,
                        (byte) 1);
                break;
            }
            }
            // A handler that returns false has already put its failure into res[0], so both exits
            // return the same value.
            if (!proceed)
                return res[0];
        }
        else { // invalid packet received, reject it
            m_logger.warn("invalid packet header " + packetHeader.getValidationReasonCode());
            // Sent from the addressed local instance back to the sender, with packet id 0 and the
            // header's own validation reason.
            sendNack(packetHeader.getDestinationAddress().getInstanceId(),
            		packetHeader.getSourceAddress(), (short) 0,
                    packetHeader.getValidationReasonCode());
        }

        return res[0];
    }

    /**
     * Each call runs three independent passes: expiry of pending deliveries, partial acks or drops
     * for received packets still in progress, and keepalive expiry. A failed partial-ack write
     * returns early and skips the keepalive check for this call.
     */
    public void processTimeouts() {
        // The delivery pass is skipped entirely while both timeouts are 0.
        if (m_deliveryTimeout > 0 || m_requestTimeout > 0) {
            // Find timed-out packets
            List timedOut = new ArrayList();
            synchronized (m_pendingDeliveries) {
                // After removeAt, both the index and the cached size step back, so the element
                // shifted into slot i is examined next. For example, with entries A, B, C and B
                // expired, i returns to 1 and C is checked rather than skipped.
                for (int i = 0, numDeliveryInfo = m_pendingDeliveries.size(); i < numDeliveryInfo; i++) {
                    Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                            .getAt(i);
                    if (deliveryInfo.hasTimedOut(m_deliveryTimeout,
                            m_requestTimeout)) {
                        timedOut.add(deliveryInfo);
                        m_pendingDeliveries.removeAt(i);
                        // decrease counters and iterator index because an
                        // element has been removed...
                        i--;
                        numDeliveryInfo--;
                    }
                }
            }

            // Notify observers of timeouts
            for (Iterator iter = timedOut.iterator(); iter.hasNext();) {
                Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) iter
                        .next();
                if (deliveryInfo.getDeliveryObserver() != null) {
                    deliveryInfo.getDeliveryObserver().sendTimedOut(
                            deliveryInfo.getDestinationAddress(),
                            deliveryInfo.getToken());
                }
            }
        }

        // Find packets to send partial acks for...
        if (!m_pendingReceivedPackets.isEmpty()
                && (m_partialAckInterval > 0 || m_maxProcessingTime > 0)) {
            synchronized (m_pendingReceivedPackets) {
                for (int i = 0; i < m_pendingReceivedPackets.size(); ++i) {
                    Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) m_pendingReceivedPackets
                            .getAt(i);
                    // Packets held longer than m_maxProcessingTime are forgotten without any nack.
                    // A later acknowledge for one of them returns Z7_OK without sending, and
                    // sendResponse returns Z7_E_INVALID_PARAMETER.
                    if (packetInfo.hasTimedOut(m_maxProcessingTime)) {
                        m_pendingReceivedPackets.removeAt(i);
                        --i;
                    }
                    else if (packetInfo
                            .shouldSendPartialAck(m_partialAckInterval)) {
                        // Once the partial-ack interval has passed, an opcode-4 packet carrying
                        // this one packet id goes back to the sender, whose processPartialAck
                        // applies it to its pending entry.
                        byte relayIdHint = m_settings.getRelayIdHint(packetInfo
                                .getSourceAddress());
                        // Sent from the local instance the packet was addressed to, back to the
                        // packet's source.
                        Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), packetInfo.getLocalInstanceId());

                        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                                (byte) 1,
                                (byte) 4,
                                0, localAddress, packetInfo
                                .getSourceAddress(), relayIdHint);
                        // The body is only the 2-byte packet id.
                        header.setPacketSize(header.size() + 2);

                        synchronized (m_sendMutex) {
                            try {
                                header.serialize(m_outputStream);
                                m_outputStream.writeShort(packetInfo
                                        .getPacketId());
                                m_outputStream.flush();

                                // Reached only after a successful flush, so a failed write does
                                // not count as a partial ack sent.
                                packetInfo.partialAckSent();
                            }
                            catch (IOException e) {
                                m_logger
                                        .warn("failed to send partial ack");
                                // Returning here abandons the rest of the scan and the keepalive
                                // check for this call.
                                return;
                            }
                        }
                        // Called while m_pendingReceivedPackets is still held, unlike the timeout
                        // callbacks above.
                        if (m_trafficObserver != null) {
                            m_trafficObserver.dataSent(header, packetInfo
                                    .getPacketId(), (short) 0, (short) 0,
                                    (short) 0);
                        }
                    }
                }
            }
        }

        // Mark keepalive timeout
        if (m_keepaliveLastSent != 0
                && m_keepaliveTimeout != 0
                && System.currentTimeMillis() - m_keepaliveLastSent > m_keepaliveTimeout) {
            m_logger.warn("Keepalive timed out");
            m_keepaliveLastSent = 0;
            if (m_trafficObserver != null)
                m_trafficObserver.keepaliveTimedOut();
        }
    }

    /**
     * True while any sent packet awaits an answer, or any received packet awaits acknowledge or a
     * response. The two tables are checked one after the other, each under its own lock.
     */
    public boolean hasPendingData() {
        synchronized (m_pendingDeliveries) {
            if (!m_pendingDeliveries.isEmpty())
                return true;
        }
        synchronized (m_pendingReceivedPackets) {
            if (m_pendingReceivedPackets.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the parser is reset; neither pending table is touched.
     */
    public void resetInput() {
    	m_transportParser.reset();
    }

    /**
     * Handed to each pending delivery's timeout check; delivery expiry is off only while this and
     * the request timeout are both 0.
     */
    public void setDeliveryTimeout(int deliveryTimeout) {
        m_deliveryTimeout = deliveryTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        m_requestTimeout = requestTimeout;
    }

    /**
     * In milliseconds; 0 turns keepalive expiry off.
     */
    public void setLinkKeepaliveTimeout(int keepaliveTimeout) {
        m_keepaliveTimeout = keepaliveTimeout;
    }

    /**
     * The partial-ack pass in processTimeouts runs while this or the maximum processing time is
     * positive.
     */
    public void setPartialAckInterval(int partialAckInterval) {
        m_partialAckInterval = partialAckInterval;
    }

    public void setMaxProcessingTime(int processingTime) {
        m_maxProcessingTime = processingTime;
    }

    /**
     * Sends plain data with encryption disabled and an empty codec chain, so the endpoint's
     * configured chain is not used and only doSend's host-id-4 rule can add a codec. It also sets
     * a 60-byte limit on the encoded body beyond the 4-byte packet id and flags word. Flag 512 is
     * always set, and flag 1 (ack requested) is added only when an observer is given.
     */
    public Z7Result sendDataThroughAnyChannel(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token) {
        short packetId = m_settings.getNextPacketId();
        short flags = 512;
        

        if (deliveryObserver != null) {
            flags = (short) 513;
        }

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Dispatching data [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF) + 
                          "] to " + toAddress);
            m_logger.debug("  assigned packetId: " + (packetId & 0xFFFF));
            if (deliveryObserver != null) {
                m_logger.debug("  delivery observer on token: " + token);
            }
        }

        // Priority 1, which transportMessageToString describes as neither low (0) nor high (2).
        return doSend(localInstanceId, toAddress, contentId, commandId, packetId,
                       data, deliveryObserver, token, true,
				       (byte) 1, flags,
                       null, 60, new ArrayList(), null);
    }

    public Z7Result sendDataThroughAnyChannel(byte localInstanceId, Z7TransportAddress toAddress,
				       short contentId, short commandId, Object data) {
        // No delivery observer, so the packet is not tracked and no ack is requested.
        return sendDataThroughAnyChannel(localInstanceId, toAddress, contentId, commandId, data, 
        				 null, null);
    }

    /**
     * Builds data flags in logDataPacket's layout: 8 ordered, 64 trigger, 0x100 urgent trigger,
     * and 1 (ack requested) when an observer is given; ordered with an observer gives 8 | 1 = 9.
     * There is no size limit (0), and the endpoint's codec chain is used. A null endpointInfo
     * makes doSend look it up in settings.
     */
    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean deliverInOrder, boolean disableEncryption, byte priority,
            boolean enableTrigger, boolean enableUrgentTrigger,
            Z7EndpointInfo endpointInfo ) {

        short flags = 0;
        if (deliverInOrder) {
            flags = 8;
        }

        if (enableTrigger) {
            flags |= 64;
        }
        
        if (enableUrgentTrigger) {
            flags |= 0x100;
        }

        if (deliveryObserver != null) {
            flags |= 1;
        }

        short packetId = m_settings.getNextPacketId();

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Sending data [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF) +
                          "] to " + toAddress);
            m_logger.debug("  assigned packetId " + (packetId & 0xFFFF));
            if (deliveryObserver != null) {
                m_logger.debug("  delivery observer on token: " + token);
            }
        }

        return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data,
                       deliveryObserver, token, disableEncryption, priority,
                       flags, endpointInfo, 0, null, null);
    }

    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean deliverInOrder, boolean disableEncryption, byte priority,
            boolean enableTrigger, boolean enableUrgentTrigger ) {
        // Lets doSend look up the endpoint info in settings.
        return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
                        deliverInOrder, disableEncryption, priority, enableTrigger,
                        enableUrgentTrigger, null);
    }

    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean deliverInOrder, boolean disableEncryption, byte priority,
            boolean enableTrigger) {
        // No urgent trigger.
        return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
                         deliverInOrder, disableEncryption, priority, enableTrigger, false);
    }

    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean deliverInOrder, boolean disableEncryption, byte priority) {
        // No trigger.
        return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
                        deliverInOrder, disableEncryption, priority, false);
    }

    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token) {
        // Unordered and encrypted, at priority 1.
        return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
                        false, false, (byte) 1);
    }

    public Z7Result sendData(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean deliverInOrder, boolean disableEncryption) {
        // Priority 1.
        return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
                        deliverInOrder, disableEncryption, (byte) 1);
    }

    /**
     * Flag 16 marks a request. After an ack, this side's processAck keeps the entry pending, and
     * only a response carrying flag 32 and the same packet id, a nack, or a timeout removes it. A
     * delivery observer and a token are both needed to match the response back to the caller; if
     * either is missing, Z7_E_INVALID_PARAMETER is returned and nothing is sent.
     */
    public Z7Result sendRequest(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption, byte priority, boolean enableTrigger, 
            Z7EndpointInfo endpointInfo ) {

        Z7Result res;

        // No ack flag is set; a request still counts as answer-expecting in doSend, through flag
        // 16.
        short flags = (short) 16;

        if (enableTrigger) {
            flags |= 64;
        }

        if (deliveryObserver == null) {
            m_logger
                    .error("must pass delivery observer to sendRequest()");
            res = Z7Result.Z7_E_INVALID_PARAMETER;
        }
        else if (token == null) {
            m_logger.error("must pass token to sendRequest()");
            res = Z7Result.Z7_E_INVALID_PARAMETER;
        }
        else {

            short packetId = m_settings.getNextPacketId();

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Sending request [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF) +
                              "] to " + toAddress);
                m_logger.debug("  assigned packetId " + (packetId & 0xFFFF));
                if (deliveryObserver != null) {
                    m_logger.debug("  delivery observer on token: " + token);
                }
            }

            res = doSend(localInstanceId, toAddress, contentId, commandId, packetId, data,
                          deliveryObserver, token, disableEncryption,
                          priority, flags, endpointInfo, 0, null, null);
        }
        return res;
    }

    public Z7Result sendRequest(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption, byte priority, boolean enableTrigger) {
        // Lets doSend look up the endpoint info in settings.
        return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
                token, disableEncryption, priority, enableTrigger, null);
    }

    public Z7Result sendRequest(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption, byte priority) {
        // No trigger.
        return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
                token, disableEncryption, priority, false);
    }

    public Z7Result sendRequest(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption) {
        // Priority 1.
        return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
                token, disableEncryption,
                (byte) 1);
    }

    public Z7Result sendRequest(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data,
            Z7TransportDeliveryObserver deliveryObserver, Object token) {
        // Encrypted, at priority 1.
        return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
                token, false,
                (byte) 1);
    }

    /**
     * token must be the Z7TransportPendingPacketInfo handed to requestReceived. It is removed from
     * the pending table and its packet id reused, so the requester's processPayload finds its
     * pending request under the same id. A second call with the same token, or with one already
     * dropped by processTimeouts, fails with Z7_E_INVALID_PARAMETER.
     */
    public Z7Result sendResponse(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data, Object token,
            boolean disableEncryption, byte priority, boolean enableTrigger,                            
            Z7EndpointInfo endpointInfo 
            ) {

        Z7Result res;

        // Flag 32 marks a response. Flag 128 (partial response) is never set here, so the
        // requester removes its pending entry on receipt.
        short flags = (short) 32;
        if (enableTrigger) {
            flags |= 64;
        }
        if ((token != null) && (token instanceof Z7TransportPendingPacketInfo)) {
            synchronized (m_pendingReceivedPackets) {
                // Removing first means a response can be sent only once per request token.
                if (m_pendingReceivedPackets.remove(token) == null) {
                    m_logger
                            .warn("Unable to find pending received packet for token("
                                    + token
                                    + ") from requestReceived() back to sendResponse()");
                    return Z7Result.Z7_E_INVALID_PARAMETER;
                }
            }

            Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) token;
            short packetId = packetInfo.getPacketId();

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Sending response [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF) +
                              "] to " + toAddress);
                m_logger.debug("  response to packetId " + (packetId & 0xFFFF));
            }

            // No observer or token: the response itself is not tracked, and its delivery is not
            // confirmed.
            res = doSend(localInstanceId, toAddress, contentId, commandId, packetId, data, null, null,
                          disableEncryption, priority, flags,
                          endpointInfo, 0, null, null);
        }
        else {
            m_logger
                    .error("must pass token("
                            + token
                            + ") from requestReceived() back to sendResponse()");
            res = Z7Result.Z7_E_INVALID_PARAMETER;
        }
        return res;
    }

    public Z7Result sendResponse(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data, Object token,
            boolean disableEncryption, byte priority, boolean enableTrigger) {
        // Lets doSend look up the endpoint info in settings.
        return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption,
                priority, enableTrigger, null);
    }

    public Z7Result sendResponse(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data, Object token,
            boolean disableEncryption, byte priority) {
        // No trigger.
        return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption,
                priority, false);
    }

    public Z7Result sendResponse(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data, Object token,
            boolean disableEncryption) {
        // Priority 1.
        return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption,
                (byte) 1);
    }

    public Z7Result sendResponse(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, Object data, Object token) {
        // Encrypted, at priority 1.
        return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, false,
                (byte) 1);
    }

    /**
     * Answers a tracked received packet. Tokens that are null, of another type or no longer
     * tracked return Z7_OK without sending. A positive ack goes to the source recorded in the
     * token, and only if that sender asked for one.
     */
    public Z7Result acknowledge(byte localInstanceId, Z7TransportAddress address, Object token,
			     boolean positive, byte nackReason) {

        Z7Result res;

        if ((token != null) && (token instanceof Z7TransportPendingPacketInfo)) {
            Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) token;
            synchronized (m_pendingReceivedPackets) {
                // Already answered or expired, so there is nothing to send.
                if (!m_pendingReceivedPackets.containsKey(token)) {
                    return Z7Result.Z7_OK;
                }

                // remove pending info from tracker unless it's a request
                // that is being positively acknowledged
                if (positive && !packetInfo.ackRequested()) {
                    // A positive ack for a packet that did not request one sends nothing and
                    // leaves the entry in place, so a request stays available for sendResponse.
                    return Z7Result.Z7_OK;
                }
                // A positively acked request stays until sendResponse removes it; data packets and
                // every nack remove the entry here.
                if (!(packetInfo.isRequest() && positive)) {
                    m_pendingReceivedPackets.remove(token);
                }
            }

            if (positive) {
                byte relayIdHint = m_settings.getRelayIdHint(packetInfo.getSourceAddress());
                Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), localInstanceId);

                // Opcode 1 from the given local instance, with the single 2-byte packet id as its
                // body.
                Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                        (byte) 1,
                        (byte) 1,
                        0, localAddress, packetInfo.getSourceAddress(), relayIdHint);
                header.setPacketSize(header.size() + 2);

                // nackReason is logged even for a positive ack; the three-argument overload passes
                // 0.
                m_logger.info(transportMessageToString(true, header, (short) 0,
                        (short) 0, null, null, false, (byte) 1, (short) 0,
                        packetInfo.getPacketId(), (short) nackReason));

                synchronized (m_sendMutex) {
                    try {
                        header.serialize(m_outputStream);
                        m_outputStream.writeShort(packetInfo.getPacketId());
                        m_outputStream.flush();
                    }
                    catch (IOException e) {
                        m_logger.warn("failed to send ack");
                        return Z7Result.Z7_E_SOCKET_SEND_FAILED;
                    }
                }

                // notify traffic observer that packet was acknowledged
                if (m_trafficObserver != null)
                    m_trafficObserver.dataSent(header, packetInfo
                            .getPacketId(), (short) 0, (short) 0, (short) 0);

                // notify traffic statistics observer that packet was
                // acknowledged
                if (m_trafficStatisticsObserver != null)
                    m_trafficStatisticsObserver.dataBytesOut(header,
                            (short) 0, (short) 0);
                res = Z7Result.Z7_OK;
            }
            else {
                // Negative answers go out as an opcode-2 nack carrying the caller's reason.
                res = sendNack(localInstanceId, packetInfo.getSourceAddress(), packetInfo.getPacketId(), nackReason);
            }
        }
        else {
            res = Z7Result.Z7_OK;
        }
        return res;
    }

    public Z7Result acknowledge(byte localInstanceId, Z7TransportAddress address, Object token) {
        // Positive, with reason 0.
        return acknowledge(localInstanceId, address, token, true, (byte) 0);
    }

    /**
     * Reads the 2-byte packet id and the 2-byte flags/priority word that doSend wrote, then passes
     * the rest of the body to processPayload. Fragmented packets (flag 2) are refused with nack
     * 32, "Fragment reassembly unsupported". Returns true only when the payload produced no
     * failing result.
     */
    public boolean processData(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream inputStream) {
        short packetId;
        short flags;
        
        boolean debug = m_logger.isDebugEnabled();

        try {
            packetId = inputStream.readShort();
            if (debug) {
                m_logger.debug("Received packet id "+(packetId & 0xFFFF));
            }
            
            // Flags and priority are stored as one short value:
            // the upper bits are flags and the lower 2 bits are priority
            flags = inputStream.readShort();
            if (debug) {
                m_logger.debug("Received flags "+(flags >> 2)+" and priority "+(flags & 3));            
            }
        }
        catch (IOException e) {
            m_logger.warn("failed to read packet identifer or packet flags/priority");
            res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
            return false;
        }

        // The flags word is shifted right by 2 just below, undoing doSend's flags << 2 | priority.
        // For example, 102 (binary 1100110) gives flags 25 (ack, ordered, request) and priority 2.
        // Being an arithmetic shift, it keeps a set sign bit set.
        boolean proceed = false;
        // Remove priority flag to get the correct flags value.
        flags >>= 2;
        if ((flags & 2) != 0) { // fragmentation, don't support
            sendNack(packetHeader.getDestinationAddress().getInstanceId(),
					packetHeader.getSourceAddress(), packetId,
                    (byte) 32);
            // The failure in res[0] is what processPacket returns for this packet.
            res[0] = Z7Result.Z7_E_TRANS_UNSUPPORTED_FEATURE;
        }
        else {
            // Receives the already shifted flags, so bit values there match logDataPacket.
            res[0] = processPayload(packetHeader, packetId, flags, inputStream);
            if (Z7Result.Z7_FAILED(res[0])) {
                m_logger.warn("Failed to process payload: "+res[0]);
            }
            else {
                proceed = true;
            }
        }

        return proceed;
    }

    /**
     * The body is a run of 2-byte packet ids, so the count is the body size divided by 2; a 6-byte
     * body acks three packets, and a trailing odd byte is not read.
     */
    private boolean processAck(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream in) {
        final int numberOfAcks = packetHeader.getPacketDataSize() / 2;
        for (int i = 0; i < numberOfAcks; i++) {
            short packetId;
            try {
                packetId = in.readShort();
            }
            catch (IOException e) {
                m_logger.warn("Failed to read packet id from ack packet");
                res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                return false;
            }

            // Runs before the lookup, so any ack for a recorded packet id ends the logical
            // timeout, even when the pending entry is unknown or its address does not match.
            releasePendingLogicalTimeoutInfoIfAny(packetId);

            // Only the first id of a multi-id ack reaches the traffic observer, while statistics
            // count every id.
            if (m_trafficObserver != null && i == 0) {
                m_trafficObserver.dataReceived(packetHeader, packetId,
                        (byte) 0, (short) 0, (short) 0, (short) 0);
            }
            if (m_trafficStatisticsObserver != null) {
                m_trafficStatisticsObserver.dataBytesIn(packetHeader,
                        (short) 0, (short) 0);
            }

            Z7TransportDeliveryInfo deliveryInfo;
            synchronized (m_pendingDeliveries) {
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                        .get(packetId);
                if (deliveryInfo == null) {
                    m_logger.warn("Received ack for unknown packet id "
                            + (packetId & 0xFFFF) + " from "
                            + packetHeader.getSourceAddress());
                    continue;
                }
                Z7TransportAddress address = packetHeader
                        .getSourceAddress();
                Z7TransportAddress expectedAddress = deliveryInfo
                        .getDestinationAddress();
                // An ack whose source fails equalsBase against the destination recorded at send
                // time is ignored, and the entry stays pending.
                if (address != null && expectedAddress != null
                        && !address.equalsBase(expectedAddress)) {
                    m_logger.warn("Received ack with matching packet ("
                            + (packetId & 0xFFFF)
                            + "), but different transport address.");
                    continue;
                }
            }

            // A request stays in the table, marked as received, to await its response; any other
            // entry is finished by the ack.
            if (deliveryInfo.isRequest()) {
                deliveryInfo.requestWasReceived();
            }
            else {
                synchronized (m_pendingDeliveries) {
                    m_pendingDeliveries.remove(packetId);
                }
            }

            // The observer is told of success and then detached from the entry, which for a
            // request remains in the table.
            if (deliveryInfo.getDeliveryObserver() != null) {
                deliveryInfo.getDeliveryObserver().sendSucceeded(
                        packetHeader.getSourceAddress(),
                        deliveryInfo.getToken());
                deliveryInfo.detachDeliveryObserver();
            }

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Processed ACK for packet id ["
                        + (packetId & 0xFFFF) + "], token ["
                        + deliveryInfo.getToken() + "]");
            }
        }
        return true;
    }

    /**
     * Each entry is 11 bytes, as sendNack writes them: a 2-byte packet id, the 8-byte address of
     * the node reporting the failure, and a 1-byte reason. A 22-byte body therefore carries two
     * nacks. The address is read only to move past it.
     */
    private boolean processNack(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream in) {
        final int numberOfAcks = packetHeader.getPacketDataSize() / 11;
        for (int i = 0; i < numberOfAcks; i++) {
            short packetId;
            try {
                packetId = in.readShort();
            }
            catch (IOException e) {
                m_logger.warn("Failed to read packet id from nack packet");
                res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                return false;
            }

            byte[] addr = new byte[8];
            try {
                in.readFully(addr);
            }
            catch (IOException e) {
                m_logger
                        .warn("Failed to read failure address from nack packet");
                res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                return false;
            }

            byte reasonCode;
            try {
                reasonCode = in.readByte();
            }
            catch (IOException e) {
                m_logger.warn("Failed to read reason code from nack packet");
                res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                return false;
            }

            Z7TransportDeliveryInfo deliveryInfo;
            synchronized (m_pendingDeliveries) {
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                        .get(packetId);
                if (deliveryInfo == null) {
                    m_logger.warn("Received nack for unknown packet id "
                            + (packetId & 0xFFFF));
                    continue;
                }
                Z7TransportAddress sourceAddress = packetHeader
                        .getSourceAddress();
                Z7TransportAddress expectedAddress = deliveryInfo
                        .getDestinationAddress();
                if (sourceAddress != null
                        && expectedAddress != null
                        && !sourceAddress
                                .equalsBase(expectedAddress)) {
                    m_logger.warn("Received nack with matching packet ("
                            + (packetId & 0xFFFF)
                            + "), but different transport address.");
                    continue;
                }
                // A nack ends the delivery whether or not it was a request.
                m_pendingDeliveries.remove(packetId);
            }

            // Reason 64 is "Packet out of order" in nackReasonCodeToString.
            if (reasonCode == 64) {
                // Out-of-order NACK: move the send sequence number by a
                // time-based offset and reset it.
                short sequenceNumber = m_settings.getNextSendSequenceNumber(packetHeader
                		.getDestinationAddress().getInstanceId(),
                		packetHeader.getSourceAddress(), deliveryInfo
                                .getContentId());
                // The low 16 bits of the current time are added to the next send sequence number
                // and the sum is cut to 16 bits; a time ending in 0x1234 plus 5 gives 0x1239. The
                // result is installed for this local instance, peer and content id.
                sequenceNumber = (short) ((short) (int) System
                        .currentTimeMillis() + sequenceNumber);
                m_settings.resetSendSequenceNumbers(
                		packetHeader.getDestinationAddress().getInstanceId(),
                		packetHeader.getSourceAddress(), deliveryInfo
                                .getContentId(), sequenceNumber);
            }

            if (m_trafficObserver != null) {
                m_trafficObserver.dataReceived(packetHeader, packetId,
                        reasonCode, (short) 0, (short) 0, (short) 0);
            }
            if (m_trafficStatisticsObserver != null) {
                m_trafficStatisticsObserver.dataBytesIn(packetHeader,
                        (short) 0, (short) 0);
            }
            // The sender's observer receives the nack's own reason code.
            deliveryInfo.getDeliveryObserver().sendFailed(
                    packetHeader.getSourceAddress(),
                    deliveryInfo.getToken(), reasonCode);

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Processes NACK for packet id ["
                        + (packetId & 0xFFFF) + "], token ["
                        + deliveryInfo.getToken() + "], reason "
                        + (reasonCode & 0xFF));
            }
        }
        return true;
    }

    /**
     * Reads the packet id and flags and, if record route (2) is set, the 8-byte link addresses
     * that fill the rest of the body. A ping with flag 1 is a reply to one of ours and settles the
     * pending entry. Any other ping is echoed back with flag 1 added, the same packet id and the
     * links that were read.
     */
    public boolean processPing(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream inputStream) {
        short packetId;
        try {
            packetId = inputStream.readShort();
        }
        catch (IOException e) {
            m_logger.warn("Failed to read packet id from ping packet");
            res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
            return false;
        }

        short flags;
        try {
            flags = inputStream.readShort();
        }
        catch (IOException e) {
            m_logger.warn("Failed to read flags from ping packet");
            res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
            return false;
        }
        boolean debug = m_logger.isDebugEnabled();
        if (debug) {
            m_logger.debug("Received ping packet id "+(packetId & 0xFFFF));
        }        

        if (m_trafficObserver != null) {
            m_trafficObserver.dataReceived(packetHeader, packetId, (byte) 0,
                    flags, (short) 0, (short) 0);
        }
        if (m_trafficStatisticsObserver != null) {
            m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short) 0,
                    (short) 0);
        }

        int numberOfLinks = 0;
        Z7TransportAddress[] linkArray = null;
        // The links fill the body after the 2-byte id and the 2-byte flags, so a 28-byte body
        // gives (28 - 4) / 8 = 3 links.
        if ((flags & 2) != 0) { // record route set
            // read in the contents of the packet...
            numberOfLinks = (packetHeader.getPacketDataSize() - 2 - 2)
                    / 8;
            linkArray = new Z7TransportAddress[numberOfLinks];
            byte[] addr = new byte[8];
            for (int i = 0; i < numberOfLinks; i++) {
                try {
                    inputStream.readFully(addr, 0,
                            8);
                }
                catch (IOException e) {
                    m_logger.warn("Failed to read ping link address");
                    res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                    return false;
                }
                // Each address is initialized from the 8 bytes just read into the shared buffer.
                linkArray[i] = new Z7TransportAddress();
                linkArray[i].initialize(addr);
            }
        }
        if ((flags & 1) != 0) { // response
            Z7TransportDeliveryInfo deliveryInfo;
            synchronized (m_pendingDeliveries) {
                // The matching entry is removed, and its observer is told of success.
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                        .remove(packetId);
            }
            if (deliveryInfo != null) {
                deliveryInfo.getDeliveryObserver().sendSucceeded(
                        packetHeader.getSourceAddress(),
                        deliveryInfo.getToken());
            }
            else {
                m_logger
                        .warn("Received ping response for unknown packet id "
                                + (packetId & 0xFFFF));
            }
            // A reply whose id the logical timeout recorded ends it.
            releasePendingLogicalTimeoutInfoIfAny(packetId);
        }
        else {
            // The echo goes back with the incoming addresses swapped and reuses the incoming
            // packet size.
            byte relayIdHint = m_settings.getRelayIdHint(packetHeader.getSourceAddress());
            Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                    (byte) 1,
                    (byte) 3,
                    packetHeader.getPacketSize(),
                    packetHeader.getDestinationAddress(),
                    packetHeader.getSourceAddress(), relayIdHint);

            if (debug) {
                m_logger.debug("Sending ping reply to packet id "+(packetId & 0xFFFF));
            }
            
            // Flag 1 turns the echo into a reply, which the original sender's processPing routes
            // to its pending entry.
            flags |= 1;

            synchronized (m_sendMutex) {
                if (debug) {
                    m_logger.debug("ping header: "+header);
                }
                try {
                    header.serialize(m_outputStream);
                    m_outputStream.writeShort(packetId);
                    m_outputStream.writeShort(flags);
                    // Links are written back in the order they arrived.
                    if ((flags & 2) != 0) { // record route set
                        for (int i = 0; i < numberOfLinks; i++) {
                            linkArray[i].serialize(m_outputStream);
                        }
                    }
                    m_outputStream.flush();
                }
                catch (IOException e) {
                    m_logger.warn("Failed to send ping reply");
                    res[0] = Z7Result.Z7_E_SOCKET_SEND_FAILED;
                    return false;
                }
            }
            if (m_trafficObserver != null) {
                m_trafficObserver.dataSent(header, packetId, flags,
                        (short) 0, (short) 0);
            }
            if (m_trafficStatisticsObserver != null) {
                m_trafficStatisticsObserver.dataBytesOut(header,
                        (short) 0, (short) 0);
            }
        }

        return true;
    }

    /**
     * Uses the same 2-bytes-per-id body as processAck. Each matching pending entry records a
     * partial ack and stays pending, so the sender keeps waiting for the full answer. Unlike
     * processAck, every id is reported to the traffic observer.
     */
    private boolean processPartialAck(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream in) {
        final int numberOfAcks = packetHeader.getPacketDataSize() / 2;
        for (int i = 0; i < numberOfAcks; i++) {
            short packetId;
            try {
                packetId = in.readShort();
            }
            catch (IOException e) {
                m_logger
                        .warn("Failed to read packet id from partial ack packet");
                res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                return false;
            }

            // As with acks, a recorded packet id ends the logical timeout before the lookup.
            releasePendingLogicalTimeoutInfoIfAny(packetId);

            if (m_trafficObserver != null) {
                m_trafficObserver.dataReceived(packetHeader, packetId,
                        (byte) 0, (short) 0, (short) 0, (short) 0);
            }
            if (m_trafficStatisticsObserver != null) {
                m_trafficStatisticsObserver.dataBytesIn(packetHeader,
                        (short) 0, (short) 0);
            }

            Z7TransportDeliveryInfo deliveryInfo;
            synchronized (m_pendingDeliveries) {
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                        .get(packetId);
                if (deliveryInfo == null) {
                    m_logger
                            .warn("Received pack for unknown packet id "
                                    + (packetId & 0xFFFF) + " from "
                                    + packetHeader.getSourceAddress());
                    continue;
                }
                Z7TransportAddress address = packetHeader
                        .getSourceAddress();
                Z7TransportAddress expectedAddress = deliveryInfo
                        .getDestinationAddress();
                if (address != null && expectedAddress != null
                        && !address.equalsBase(expectedAddress)) {
                    m_logger.warn("Received pack with matching packet ("
                            + packetId
                            + "), but different transport address.");
                    continue;
                }
            }

            // The entry is not removed; only an ack, nack, response or timeout ends it.
            deliveryInfo.partialAckReceived();

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Processed PACK for packet id ["
                        + (packetId & 0xFFFF) + "], token ["
                        + deliveryInfo.getToken() + "]");
            }
        }
        return true;
    }

    /**
     * Process a Status packet
     */
    private boolean processStatus(Z7Result[] res,
            Z7TransportPacketHeader packetHeader, DataInputStream in) {
        // The body starts with the packet id and flags. Bit meanings follow logStatusPacket: 1 ack
        // requested, 2 packet list, 4 response requested, 8 response, 0x10 data available, 0x20
        // pause.
        short packetId;
        short flags;
        try {
            packetId = in.readShort();
            flags = in.readShort();
        }
        catch (IOException ex) {
            m_logger.error("Failed to read packet id and flags from 'status' packet", ex);
            res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
            return false;
        }

        if (m_trafficObserver != null) {
            m_trafficObserver.dataReceived(packetHeader, packetId, (byte) 0,
                    flags, (short) 0, (short) 0);
        }
        if (m_trafficStatisticsObserver != null) {
            m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short) 0,
                    (short) 0);
        }

        // A response is accepted only for a status we sent and still track. An unexpected one
        // returns true with Z7_S_NOTHING_TO_DO, and its packet list is not read.
        if ((flags & 8) != 0) {
            // verify existence of a pending packet id for this response
            synchronized (m_pendingDeliveries) {
                if (!m_pendingDeliveries.containsKey(packetId)) {
                    m_logger.warn("Ignoring an unexpected status response with packet id " + packetId);
                    res[0] = Z7Result.Z7_S_NOTHING_TO_DO;
                    return true;
                }
            }
            // A tracked status response ends a logical timeout that recorded its id.
            releasePendingLogicalTimeoutInfoIfAny(packetId);
        }

        // Packet list: reconcile pending deliveries with the listed packet ids
        if ((flags & 2) != 0) {
            // Used as a set of listed ids; the stored value is never read.
            IntArrayMap packetIds = new IntArrayMap();

            // The list fills the body after the 4-byte id and flags. Subtracting 3 rather than 4
            // still gives the count through integer division: a 10-byte body gives (10 - 3) / 2 =
            // 3 ids.
            final int numberToAck = (packetHeader.getPacketDataSize() - 2 - 1) / 2;
            for (int i = 0; i < numberToAck; ++i) {
                short id;
                try {
                    id = in.readShort();
                }
                catch (IOException e) {
                    m_logger.warn("Failed to read packet id from status packet");
                    res[0] = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                    return false;
                }
                packetIds.put(id, this);
            }

            // The status packet's own id counts as listed, so our pending status entry is not
            // timed out by its own response.
            if ((flags & 8) != 0) {
                packetIds.put(packetId, this);
            }

            List timedOut = new ArrayList();

            synchronized (m_pendingDeliveries) {
                for (int i = 0, numDeliveryInfo = m_pendingDeliveries.size(); i < numDeliveryInfo; i++) {
                    Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries.getAt(i);

                    // Only deliveries sent from the addressed local instance to exactly this
                    // sender (equals, not equalsBase) are reconciled against the list.
                    if (deliveryInfo.getDestinationAddress().equals(packetHeader.getSourceAddress()) &&
                    		deliveryInfo.getLocalInstanceId() == packetHeader.getDestinationAddress().getInstanceId()) {
                        short id = (short) m_pendingDeliveries.getKeyAt(i);

                        // Listed ids get partialAckReceived and stay pending.
                        if (packetIds.containsKey(id)) {
                            deliveryInfo.partialAckReceived();
                            if (packetId != id && m_logger.isDebugEnabled()) {
                                m_logger.debug("received partial ack for packet id " + (id & 0xFFFF) + ", token " + deliveryInfo.getToken() + " (via STATUS packet)");
                            }
                        }
                        else {
                            // If packet was sent recently, do nothing--it might
                            // not make it to the other side by the time we process
                            // their status messages.
                            if (deliveryInfo.wasSentRecently()) {
                                if (m_logger.isDebugEnabled()) {
                                    m_logger.debug("Packet " + (id & 0xFFFF)
                                           + " was not listed in received STATUS packet "
                                           + "but it was sent recently. Not "
                                           + "resending it yet, token "
                                           + deliveryInfo.getToken());
                                }
                            }
                            else if (deliveryInfo.isStatusPacket()) {
                                // Pending status packet was not listed in the status response,
                                // so it gets a shorter timeout.
                                 if (m_logger.isDebugEnabled()) {
                                     m_logger.debug("Timing out pending STATUS packet " + (id & 0xFFFF)
                                             + " sooner (not immediately) as its packet id is not in STATUS list, token " + deliveryInfo.getToken());
                                 }

                                 // Receives both configured timeouts. The entry stays in the table
                                 // until the regular expiry pass in processTimeouts removes it.
                                 deliveryInfo.timeOutSooner( m_deliveryTimeout, m_requestTimeout );
                            }
                            else {
                                // Regular (non-status) packet was pending, but the packet list 
                                // in the status response didn't contain the packet, so we time it
                                // out immediately.
                                if (m_logger.isDebugEnabled()) {
                                    m_logger.debug("Time-out pending packet " + (id & 0xFFFF)
                                            + " immediately as its packet id is not in STATUS list, token " + deliveryInfo.getToken());
                                }

                                timedOut.add(deliveryInfo);
                                m_pendingDeliveries.removeAt(i);

                                // decrease counters and iterator index because an element has been removed...
                                i--;
                                numDeliveryInfo--;
                            }
                        }
                    }
                }
            }

            // timed out the packet(s)
            for (Iterator iter = timedOut.iterator(); iter.hasNext();) {
                // Timeout callbacks run after the lock is released, as in processTimeouts.
                Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) iter.next();

                if (deliveryInfo.getDeliveryObserver() != null) {
                    deliveryInfo.getDeliveryObserver().sendTimedOut(deliveryInfo.getDestinationAddress(), deliveryInfo.getToken());
                }
            }
        }

        if (m_trafficObserver != null) {
            // Reports the peer's data-available (0x10) and pause (0x20) bits for every status
            // packet that got this far.
            m_trafficObserver.statusReceived(packetHeader, (flags & 0x10) != 0, (flags & 0x20) != 0);
        }

        // Response, response-requested and ack-requested are handled as exclusive cases in that
        // order, so a packet with both 8 and 1 set is not acked.
        if ((flags & 8) != 0) {
            Z7TransportDeliveryInfo deliveryInfo;
            // notify delivery observer that status request was successfully processed
            synchronized (m_pendingDeliveries) {
                // Removing the entry ends the status request, and its observer gets sendSucceeded.
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries.remove(packetId);
            }
            if (deliveryInfo != null) {
                deliveryInfo.getDeliveryObserver().sendSucceeded(packetHeader.getSourceAddress(), deliveryInfo.getToken());
            }
            else {
                m_logger.warn("Received status response for unknown packet id " + (packetId & 0xFFFF));
            }
        }
        else if ((flags & 4) != 0) {
            // The reply reuses the request's packet id with flag 8 set. It lists our pending
            // received ids only if the request carried a list, and reports data availability and
            // pause from the status provider.
            byte localInstanceId = packetHeader.getDestinationAddress().getInstanceId();
            // send a response with the current status
            Z7TransportAddress endpointAddress = packetHeader.getSourceAddress();
            boolean dataAvailable = false;
            // Without a status provider, both values stay false.
            if(m_statusProvider != null) {
            	dataAvailable = m_statusProvider.isDataAvailable(localInstanceId, endpointAddress);
            }
            boolean stop = false;
            if(m_statusProvider != null) {
            	stop = m_statusProvider.isPaused(localInstanceId, endpointAddress);
            }
            sendStatus(localInstanceId, endpointAddress, null, null, ((flags & 2) != 0),
                      dataAvailable, stop, true, packetId);
        }
        else if ((flags & 1) != 0) {
            // send ack for the status packet
            byte relayIdHint = m_settings.getRelayIdHint(packetHeader.getSourceAddress());

            // A plain opcode-1 ack from the addressed instance, with the status packet id as its
            // only body.
            Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                    (byte) 1,
                    (byte) 1,
                    0,
                    packetHeader.getDestinationAddress(),
                    packetHeader.getSourceAddress(), relayIdHint);

            header.setPacketSize(header.size() + 2/* packet id */);

            synchronized (m_sendMutex) {
                try {
                    header.serialize(m_outputStream);
                    m_outputStream.writeShort(packetId);
                    m_outputStream.flush();
                }
                catch (IOException e) {
                    m_logger.warn("failed to send ack");
                    // Returns false without setting res[0], so processPacket returns the Z7_OK it
                    // started with.
                    return false;
                }
            }

            // notify traffic observer that packet was acknowledged
            if (m_trafficObserver != null)
                m_trafficObserver.dataSent(header, packetId, flags, (short) 0, (short) 0);
        }

        return true;
    }

    /**
     * Reads the rest of a data packet after the id and flags: an optional sequence number, the
     * codec chain descriptor, then, through the decoder chain, the content id, command id and the
     * handler's payload. It picks the handler, enforces the unencrypted-content rule and ordering,
     * matches responses to pending requests, and tracks requests and ack-requesting data. Most
     * rejections send a nack only when the sender asked for an ack (1) or sent a request (16), and
     * return Z7_OK.
     */
    public Z7Result processPayload(Z7TransportPacketHeader header,
				   short packetId, short flags, DataInputStream inputStream) {
        short packetSeq = 0;
        Z7Result res;

        // The sequence number is present only on ordered packets (8) and comes before the chain
        // length, matching doSend's write order.
        if ((flags & 8) != 0) { // ordered packet
            try {
                packetSeq = inputStream.readShort();
            }
            catch (IOException e) {
                m_logger.warn("Failed to read packet sequence number");
                return Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
            }
        }
        // A response whose packet id the logical timeout recorded ends it here, even if the rest
        // of the packet is rejected later.
        if ((flags & 32) != 0) {
            // response

            releasePendingLogicalTimeoutInfoIfAny(packetId);
        }

        byte chainLength;
        try {
            // Counts descriptor bytes, not codecs, since an extended codec id uses two. The byte
            // is signed, so a value above 127 reads as negative and no descriptor is read.
            chainLength = inputStream.readByte();
        }
        catch (IOException e) {
            m_logger.warn("Failed to read codec chain length");
            return Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
        }

        List codecChain = new ArrayList();
        boolean codecChainOK = true;
        // Each descriptor failure below nacks with reason 50, "Invalid codec descriptor", when an
        // answer was expected, and stops building the chain.
        while (chainLength > 0) {
            byte firstByte;
            try {
                firstByte = inputStream.readByte();
            }
            catch (IOException e) {
                m_logger.warn("Failed to read codec chain descriptor");
                if ((flags & 1) != 0 || (flags & 16) != 0) {
                    sendNack(header.getDestinationAddress().getInstanceId(),
                    		header.getSourceAddress(), packetId,
						     (byte) 50);
                }
                codecChainOK = false;
                break;
            }
            --chainLength;

            short codecId = ((short) firstByte);
            // A first byte with all three top bits set (0xE0) starts a two-byte id: bytes 0xE1
            // 0x05 give (short)0xE105. Any other first byte is a whole id, so 0x40 is codec 64.
            if ((0xE0 & firstByte) == 0xE0) { // extended codec type
                // The remaining length must still cover the second byte; otherwise the descriptor
                // is rejected.
                if (chainLength == 0) {
                    m_logger.warn("Codec chain descriptor ended unexpectedly");
                    if ((flags & 1) != 0 || (flags & 16) != 0) {
                        sendNack(header.getDestinationAddress().getInstanceId(),
                        		 header.getSourceAddress(), packetId, (byte) 50);
                    }
                    codecChainOK = false;
                    break;
                }
                try {
                    byte secondByte = inputStream.readByte();
                    --chainLength;
                    codecId = (short) ((codecId << 8) | (secondByte & 0xFF));
                }
                catch (IOException e) {
                    m_logger.warn("Failed to read codec chain descriptor");
                    if ((flags & 1) != 0 || (flags & 16) != 0) {
                        sendNack(header.getDestinationAddress().getInstanceId(),
                        		 header.getSourceAddress(), packetId, (byte) 50);
                    }
                    codecChainOK = false;
                    break;
                }
            }
            // Ids are kept in descriptor order, which is the order the decoders are built in
            // below.
            codecChain.add(new Short(codecId));
        }

        boolean debug = m_logger.isDebugEnabled();
        Z7Result[] endpointInfoResult = new Z7Result[]{Z7Result.Z7_OK};
        Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(
        		header.getDestinationAddress().getInstanceId(),
				header.getSourceAddress(), endpointInfoResult);
        // The endpoint's current key, or null for an unknown endpoint; codecs 64, 96 and 97 cannot
        // be decoded without it.
        byte[] key = endpointInfo != null ? endpointInfo.getKey() : null;

        // Each decoder wraps the previous one in descriptor order, starting from the raw input.
        // doSend writes descriptor entries from its last encoder to its first, so the chain is
        // unwrapped in reverse of how it was applied: a sent chain [64, 32] is described as 32,
        // 64, the 32 decoder reads the raw bytes, and the 64 decoder reads from it.
        InputStream lastStreamInChain = inputStream;

        // build input stream chain in list order
        boolean isEncrypted = false;
        // Building stops at the first failure. isEncrypted, which ends up in
        // header.setPayloadEncrypted, is true only if codec 64 was reached before that point.
        for (Iterator iter = codecChain.iterator(); codecChainOK
                && iter.hasNext();) {
            short codecId = ((Short) iter.next()).shortValue();
            boolean replayAttackPossible = false;
            InputStream streamTemp = null;
            switch (codecId) {
            // Codec 32 needs no key; 64, 96 and 97 do, and only 64 marks the payload as encrypted.
            case 32:
                streamTemp = getDecoderStream(codecId, key, lastStreamInChain);
                break;
            case 64:
                replayAttackPossible = true;
                isEncrypted = true;
                if (key != null) {
                    streamTemp = getDecoderStream(codecId, key,
                            lastStreamInChain);
                }
                break;
            case 96:
                replayAttackPossible = true;
                if (key != null) {
                    streamTemp = getDecoderStream(codecId, key,
                            lastStreamInChain);
                }
                break;
            case 97:
                replayAttackPossible = true;
                if (key != null) {
                    streamTemp = getDecoderStream(codecId, key,
                            lastStreamInChain);
                }
                break;
            // An id with no case here gets nack 48, "Unsupported coded in chain", when an answer
            // was expected.
            default:
                // unknown or unsupported codec...
                m_logger.warn("Unknown codec id " + (codecId & 0XFFFF));
                if ((flags & 1) != 0 || (flags & 16) != 0) {
                    sendNack(header.getDestinationAddress().getInstanceId(),
                             header.getSourceAddress(), packetId,
                            (byte) 48);
                }
                codecChainOK = false;
                break;
            }

            // Checked in order: an earlier failure, already nacked as needed; a key codec without
            // a key; and a decoder the subclass could not build, which gets nack 49.
            if (!codecChainOK) {
                // do nothing in this case
            }
            // verify that there is a key
            else if (replayAttackPossible && key == null) {
                m_logger
                        .warn("received message from unknown endpoint "
                                + header.getSourceAddress());
                // Reason 26 ("Unknown endpoint") when settings had no entry for the sender,
                // otherwise 49 ("Codec processing error").
                byte nackCode = 49;
                if (endpointInfoResult[0].equals(Z7Result.Z7_E_NOT_FOUND)) {
                    nackCode = 26;
                }
                if ((flags & 1) != 0 || (flags & 16) != 0) {
                    sendNack(header.getDestinationAddress().getInstanceId(),
                             header.getSourceAddress(), packetId, nackCode);
                }
                codecChainOK = false;
            }
            else if (streamTemp != null) {
                lastStreamInChain = streamTemp;
            }
            else {
                if ((flags & 1) != 0 || (flags & 16) != 0) {
                    sendNack(header.getDestinationAddress().getInstanceId(),
                             header.getSourceAddress(), packetId,
                            (byte) 49);
                }
                codecChainOK = false;
            }
        }
        
        // Flag payload with a flag indicating if it was encrypted or not
        header.setPayloadEncrypted(isEncrypted);
        // Chain failures still return Z7_OK, so processData reports success and processPacket does
        // not retry with the previous key.
        res = Z7Result.Z7_OK; // default result

        // finishCodec is called on the outermost stream, if it is a Z7CodecEncoder, here and on
        // every later early exit.
        if (!codecChainOK) {
        	cleanUpCodecChain(lastStreamInChain);
        }
        else {
            if (debug) {
                m_logger.debug("codec chain built with " + codecChain.size() + " codecs " + codecChain);
            }

            short contentId;
            short commandId;

            try {
                DataInputStream dis;
                // Wraps only when needed. DataInputStream reads nothing ahead, so the handler,
                // which later reads from lastStreamInChain directly, gets every byte after the two
                // ids.
                if (lastStreamInChain instanceof DataInputStream) {
                    dis = (DataInputStream) lastStreamInChain;
                }
                else {
                    dis = new DataInputStream(lastStreamInChain);
                }
                contentId = dis.readShort();
                commandId = dis.readShort();
            }
            catch (IOException ex) {
            	cleanUpCodecChain(lastStreamInChain);
                // java.util.zip.ZipException becomes Z7_E_COMPRESSION_FAILED, one of the two
                // results for which processPacket retries with the previous key; other read errors
                // become Z7_E_SOCKET_RECEIVE_FAILED.
                if (ex.getClass().getName().equals("java.util.zip.ZipException")) {
                    m_logger.warn("Failed to uncompress packet content identifier with error = "+ex);
                    res = Z7Result.Z7_E_COMPRESSION_FAILED;
                    return res;
                }
                else {
                    m_logger.warn("Failed to read packet content identifier with error = "+ex);
                    res = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                    return res;
                }
            }

            if (debug) {
                m_logger.debug("Received content id "+(contentId & 0xFFFF)+", command id "+(commandId & 0xFFFF));
            }

            // notify statistics observer that data was received for content
            if (m_trafficStatisticsObserver != null) {
                // Counted per content and command once the ids are decoded, even if the packet is
                // dropped by the checks below.
                m_trafficStatisticsObserver.dataBytesIn(header, contentId,
                        commandId);
            }

            // allow protocol messages through unencrypted, but only from
            // non-endpoint sources...
            if (!isEncrypted && key != null) // received unencrypted data from
                // someone with which we share the
                // same key.
            {
                synchronized (m_allowedUnencryptedContents) {
                    List allowedCommandIds = (List) m_allowedUnencryptedContents.get(contentId);
					// A null list means nothing is allowed for this content id; otherwise the
					// command id or the -1 wildcard must be listed.
					if (allowedCommandIds == null
							|| (!allowedCommandIds.contains(new Integer(commandId)) && !allowedCommandIds
									.contains(new Integer(-1)))) {
                        // ignore this packet... but who sent it?
                        Z7TransportAddress sourceAddress = header.getSourceAddress();

                        // A sender whose host id and instance id are both 0 still passes. Any
                        // other source gets nack 49 if it expected an answer, and the packet is
                        // dropped.
                        if (sourceAddress.getHostId() != 0 || sourceAddress.getInstanceId() != 0) {
                            m_logger.warn("Received unencrypted data (content id "
                                    + (contentId & 0xFFFF) + ", command id " + (commandId & 0xFFFF)
                                    + ") from endpoint with which we share an "
                                    + "encryption key (" + sourceAddress.getNOCId() + "-" + sourceAddress.getHostId() + "-" + sourceAddress.getInstanceId() 
                                    + ") => ignoring data");
                            if ((flags & 1) != 0
                                    || (flags & 16) != 0)
                                sendNack(header.getDestinationAddress().getInstanceId(),
                                		header.getSourceAddress(), packetId, (byte) 49);

                            cleanUpCodecChain(lastStreamInChain);
                            res = Z7Result.Z7_OK;
                            return res;
                        }
                    }
                }
            }

            // Four candidate keys come from these: exact content and instance, content with
            // instance 0, and the same two with content -1. Content 0x10 to instance 2 tries
            // 0x00100002, 0x00100000, 0xFFFF0002 and 0xFFFF0000.
            int contentInstanceId = contentId << 16 | (header.getDestinationAddress().getInstanceId() & 0xFF);
            int contentDefaultInstanceId = contentId << 16 | 0;
            Z7TransportContentHandler contentHandler = null;
            // Lookup order: all four keys on the sender's exact address, then, if its instance id
            // is not 0, all four on the same address with instance 0, then the first two keys in
            // the general table, then the global default handler. The first match wins.
            synchronized (m_addressContentHandlers) {
                // Table with content handlers per source address
                IntArrayMap map = (IntArrayMap) m_addressContentHandlers.get(header.getSourceAddress());
                if(map != null) { // found
                    // First try content handler registered for this instance id. If not found,
                    // try default
                    contentHandler = (Z7TransportContentHandler) map.get(contentInstanceId);
                    if (contentHandler == null) {
                        contentHandler = (Z7TransportContentHandler) map.get(contentDefaultInstanceId);
                        if (contentHandler == null) {
                            // Try default handler for the destination
                            int contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16 | (header.getDestinationAddress().getInstanceId() & 0xFF);
                            contentHandler = (Z7TransportContentHandler) map.get(contentDefaultHandlerInstanceId);
                            if (contentHandler == null) {
                                // Try default handler without instance id
                                contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16;
                                contentHandler = (Z7TransportContentHandler) map.get(contentDefaultHandlerInstanceId);
                            }
                        }
                    }
                }
                // If nothing was found, try the base instance of the source, i.e. source when instance id == 0
                if (contentHandler == null && header.getSourceAddress().getInstanceId() != 0) {
                    // The base address keeps the sender's NOC id and host id with instance 0,
                    // which is where handlers for every instance of that sender are registered.
                    Z7TransportAddress baseAddress = new Z7TransportAddress(header.getSourceAddress().getNOCId(), 
                                                                            header.getSourceAddress().getHostId(), (byte)0);
                    map = (IntArrayMap)m_addressContentHandlers.get(baseAddress);
                    if (map != null) {
                        contentHandler = (Z7TransportContentHandler) map.get(contentInstanceId);
                        if (contentHandler == null) {
                            contentHandler = (Z7TransportContentHandler) map.get(contentDefaultInstanceId);
                            if (contentHandler == null) {
                                // Try default handler for the destination
                                int contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16 | (header.getDestinationAddress().getInstanceId() & 0xFF);
                                contentHandler = (Z7TransportContentHandler) map.get(contentDefaultHandlerInstanceId);
                                if (contentHandler == null) {
                                    // Try default handler without instance id
                                    contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16;
                                    contentHandler = (Z7TransportContentHandler) map.get(contentDefaultHandlerInstanceId);
                                }
                            }
                        }
                    }
                }
            }

            if (contentHandler == null) {
                synchronized (m_contentHandlers) {
                    // Not found as source-specific, look in general handlers
                    contentHandler = (Z7TransportContentHandler) m_contentHandlers
                            .get(contentInstanceId);
                    if (contentHandler == null) {
                        contentHandler = (Z7TransportContentHandler) m_contentHandlers.get(contentDefaultInstanceId);
                        if (contentHandler == null) {
                            // Reached only when neither general key matched; the global handler
                            // may itself be null.
                            contentHandler = m_defaultContentHandler;
                        }
                    }
                }
            }

            // Without a handler, nack 24 ("Content handler unavailable") goes out if the sender
            // expected an answer, and the result stays Z7_OK.
            if (contentHandler == null) {
                m_logger.warn("No handler available for content id: " + Integer.toHexString(contentInstanceId)
                    + " (default id: " + Integer.toHexString(contentDefaultInstanceId) + ") => ignoring data");
                cleanUpCodecChain(lastStreamInChain);
                res = Z7Result.Z7_OK;
                if ((flags & 1) != 0
                        || (flags & 16) != 0)
                    sendNack(header.getDestinationAddress().getInstanceId(),
                    		header.getSourceAddress(), packetId,
                            (byte) 24);
            }
            else {
                // Ordering is checked only after a handler is found, so packets without one never
                // touch the receive sequence.
                if ((flags & 8) != 0) { // packet has sequence number
                    if (debug) {
                        m_logger.debug("Received sequence number"+(packetSeq & 0xFFFF));
                    }
                    // A set top bit requests a reset: the low 15 bits go to
                    // resetReceiveSequenceNumbers for this instance, sender and content id, so
                    // 0x8005 passes 5, and the packet is then delivered. Otherwise the value must
                    // equal the next expected number masked to 15 bits.
                    if ((packetSeq & 0x8000)!=0) {
                        m_settings.resetReceiveSequenceNumbers(header.getDestinationAddress().getInstanceId(),
                        		header.getSourceAddress(), contentId, (short) (packetSeq & 0x7FFF));
                    }
                    else {
                        short expectedSequenceNumber = (short) ((m_settings.getNextReceiveSequenceNumber(
                        		header.getDestinationAddress().getInstanceId(),
                        		header.getSourceAddress(), contentId)) & 0x7FFF);
                        // A mismatch is nacked with 64 whether or not an ack was requested. The
                        // sender's processNack then moves its send sequence.
                        if (packetSeq != expectedSequenceNumber) {
                            m_logger.warn("Received packet out of order");
                            sendNack(header.getDestinationAddress().getInstanceId(),
                            		header.getSourceAddress(), packetId,
                                    (byte) 64);
                            cleanUpCodecChain(lastStreamInChain);
                            res = Z7Result.Z7_OK;
                            return res;
                       }
                    }
                }

                // pass data to appropriate content handler...
                Z7TransportPendingPacketInfo packetInfo = null;
                if ((flags & 32) != 0) // response
                {
                    Z7TransportDeliveryInfo deliveryInfo = null;
                    {
                        // The entry is removed unless the response is partial (128) or its sender
                        // fails equalsBase against the request's destination. A partial response
                        // leaves the entry for the final one.
                        boolean removePendingDelivery = (flags & 128) == 0; // not a partial response
                        synchronized (m_pendingDeliveries) {
                            deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries
                                    .get(packetId);
                            if (deliveryInfo != null) {
                                Z7TransportAddress address = header
                                        .getSourceAddress();
                                Z7TransportAddress expectedAddress = deliveryInfo
                                        .getDestinationAddress();
                                if (address != null
                                        && expectedAddress != null
                                        && !address
                                                .equalsBase(expectedAddress)) {
                                    m_logger
                                            .warn("Received response with matching packet ("
                                                    + packetId
                                                    + "), but different transport address.");
                                    removePendingDelivery = false;
                                    deliveryInfo = null;
                                }
                            }
                            if (removePendingDelivery) {
                                m_pendingDeliveries.remove(packetId);
                            }
                        }
                    }
                    // An unmatched response still counts as processed: no handler is called, and
                    // the result stays Z7_OK.
                    if (deliveryInfo == null) {
                        m_logger.warn("Received response for unknown packet id "+(packetId & 0xFFFF));
                    }
                    else if (deliveryInfo.getContentId() != contentId) {
                        // A non-partial response already removed the delivery above, so a mismatching
                        // content id also ends the request.
                        m_logger.error("Received response (packet id " + (packetId & 0xFFFF) + 
                                      ") whose content id (" + (contentId & 0xFFFF) +
                                      ") does not match the content id of the original request ("
                                      + deliveryInfo.getContentId()
                                      + ") - ignoring packet");
                    }
                    else {
                        // The token is the one the caller passed to sendRequest, which lets its
                        // handler tie the response to the request.
                        Object token = deliveryInfo.getToken();
                        // notify observer when non-partial response has arrived
                        if ((flags & 128) == 0 && deliveryInfo.getDeliveryObserver() != null) {
                            // Partial responses reach the handler without telling the observer.
                            // Only the final one does, and only while an observer is still
                            // attached.
                            deliveryInfo.getDeliveryObserver().sendSucceeded(
                                    header.getSourceAddress(), token);
                        }

                        // Log the message
                        m_logger.info(transportMessageToString(false, header,
                                contentId, commandId, null, token,
                                false,
                                (byte) 1,
                                flags,
                                packetId, (short)0));
                        if (debug) {
                            m_logger.debug("passing response to content handler, original token: "+token);
                        }
                        // The handler reads the payload from the end of the decoder chain.
                        res = contentHandler.responseReceived(token, header, contentId, commandId, lastStreamInChain);
                    }
                }
                else if ((flags & 16) != 0) // request
                {
                    // Built from the sender, the packet id, a request marker, flag 1 and the
                    // addressed instance. The same object is the map key, the map value and the
                    // token given to the handler, to be passed back to acknowledge and
                    // sendResponse.
                    packetInfo = new Z7TransportPendingPacketInfo(
                            header.getSourceAddress(), packetId, true,
                            ((flags & 1) != 0),
                            header.getDestinationAddress().getInstanceId());
                    // Stored before the handler runs, so the handler may call sendResponse or
                    // acknowledge from within requestReceived.
                    synchronized (m_pendingReceivedPackets) {
                        m_pendingReceivedPackets.put(packetInfo, packetInfo);
                    }

                    if (debug) {
                        m_logger.debug("passing request to content handler");
                    }

                    // Log the message
                    m_logger.info(transportMessageToString(false, header,
                            contentId, commandId, null, packetInfo,
                            false,
                            (byte) 1,
                            flags,
                            packetId, (short)0));

                    res = contentHandler.requestReceived(packetInfo, header, contentId,
                            commandId, lastStreamInChain);
                }
                else { // data
                    // Plain data is tracked only when an ack was requested; otherwise the handler
                    // gets a null token, for which acknowledge does nothing.
                    if ((flags & 1) != 0) {
                        packetInfo = new Z7TransportPendingPacketInfo(header
                                .getSourceAddress(), packetId, false, true, header.getDestinationAddress().getInstanceId());
                        synchronized (m_pendingReceivedPackets) {
                            m_pendingReceivedPackets.put(packetInfo, packetInfo);
                        }
                    }

                    if (debug) {
                        m_logger.debug("passing data to content handler");
                    }

                    // Log the message
                    m_logger.info(transportMessageToString(false, header,
                            contentId, commandId, null, packetInfo,
                            false,
                            (byte) 1,
                            flags,
                            packetId, (short)0));

                    res = contentHandler.dataReceived(packetInfo, header, contentId, commandId,
                            lastStreamInChain);
                }

                // The traffic observer is then told about every packet that reached a handler
                // branch, including responses that were ignored above.
                if (debug) {
                    m_logger.debug("...content handler returned result code: " + res);
                }

                // notify traffic observer that message was received
                if (m_trafficObserver != null)
                    m_trafficObserver.dataReceived(header, packetId,
                            (byte) 0, flags, contentId, commandId);
            }
        }

        return res;
    }

    /**
     * Sends an ack or nack with a caller-chosen source address; no pending table is consulted and
     * no observer is notified. A positive body is the 2-byte packet id under opcode 1. A negative
     * one is 11 bytes under opcode 2: the id, the given local address and the reason.
     */
    public Z7Result sendAcknowledgementOnBehalfOf(Z7TransportAddress localAddress,
            Z7TransportAddress destination, short packetId, boolean bPositive,
            byte reasonCode) {
        Z7Result res;

        // The hint is looked up for the destination, as for every other outgoing packet.
        byte relayIdHint = m_settings.getRelayIdHint(destination);

        int dataSize;

        byte opcode;
        if (bPositive) {
            dataSize = 2;
            opcode = 1;
        }
        else // !positive
        {
            dataSize = 2 + 8 + 1;
            opcode = 2;
        }

        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                (byte) 1, opcode,
                0, localAddress, destination, relayIdHint);
        header.setPacketSize(header.size() + dataSize);

        // For a positive ack the logged reason is forced to 0.
        m_logger.info(transportMessageToString(true, header, (short) 0, (short) 0,
                null, null, false, (byte) 1, (short) 0, packetId, (short) (bPositive ? 0 : reasonCode)));

        synchronized (m_sendMutex) {
            try {
                header.serialize(m_outputStream);
                m_outputStream.writeShort(packetId);
                // Only a nack carries the reporting address and reason, matching processNack's
                // 11-byte entries.
                if (!bPositive) {
                    localAddress.serialize(m_outputStream);
                    m_outputStream.write(reasonCode);
                }
                m_outputStream.flush();
                res = Z7Result.Z7_OK;
            }
            catch (IOException e) {
                m_logger.warn("Failed to send ack/nack");
                return Z7Result.Z7_E_SOCKET_SEND_FAILED;
            }
        }
        return res;
    }

    /**
     * Always sends from this host's address with the given instance, so the 8-byte address in the
     * body is this node's. Callers in processPacket and processPayload ignore the returned result.
     */
    private Z7Result sendNack(byte localInstanceId, Z7TransportAddress destination, short packetId, byte reasonCode) {
        Z7Result res;
        Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), localInstanceId);
        byte relayIdHint = m_settings.getRelayIdHint(destination);

        // packet id, 64 bit local address, reason code
        int dataSize = 2 + 8 + 1;

        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                (byte) 1,
                (byte) 2,
                0, localAddress, destination, relayIdHint);
        // The body is 11 bytes: 2 packet id, 8 address, 1 reason.
        header.setPacketSize(header.size() + dataSize);

        m_logger.info(transportMessageToString(true, header, (short) 0,
                (short) 0, null, null, false, (byte) 1,
                (short) 0, packetId, (short) reasonCode));

        synchronized (m_sendMutex) {
            try {
                header.serialize(m_outputStream);
                m_outputStream.writeShort(packetId);
                localAddress.serialize(m_outputStream);
                m_outputStream.write(reasonCode);
                m_outputStream.flush();
                res = Z7Result.Z7_OK;
            }
            catch (IOException e) {
                m_logger.warn("Failed to send nack");
                return Z7Result.Z7_E_SOCKET_SEND_FAILED;
            }
        }

        // The observers hear only about nacks whose flush succeeded.
        if (m_trafficObserver != null)
            m_trafficObserver.dataSent(header, packetId, (short) 0, (short) 0,
                    (short) 0);
        if (m_trafficStatisticsObserver != null)
            m_trafficStatisticsObserver.dataBytesOut(header, (short) 0, (short) 0);
        return res;
    }

    /**
     * Sends a fresh status request under a new packet id; flag 8 is never set from here.
     */
    public Z7Result sendStatus(byte localInstanceId, Z7TransportAddress toAddress,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean sendFullList, boolean dataAvailable, boolean pause) {
        return sendStatus(localInstanceId, toAddress, deliveryObserver, token, sendFullList, dataAvailable, pause, false, m_settings.getNextPacketId());
    }

    /**
     * With an observer, the flags gain 1 and 4 (ack and response requested) and the packet is
     * tracked. 0x10, 0x20 and 8 carry data available, pause and the response marker. A full list
     * with an observer and data available gives 2 | 5 | 0x10 = 0x17.
     */
    private Z7Result sendStatus(byte localInstanceId, Z7TransportAddress toAddress,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean sendFullList, boolean dataAvailable, boolean pause, boolean response,
            short packetId) {

        short flags = 0;
        if (sendFullList) {
            flags = (short) 2;
        }
        if (deliveryObserver != null) {
            flags |= 5;
        }
        if (dataAvailable)
            flags |= 0x10;
        if (pause)
            flags |= 0x20;
        if (response)
            flags |= 8;

        // Filled only for a full list; otherwise the body holds just the id and flags.
        List pendingPacketIds = new ArrayList();

        // if full list is being sent, check if we have to acknowledge any
        // pending messages from the endpoint
        if (sendFullList) {
            // Lists packets from toAddress for this local instance that still await acknowledge or
            // a response, so the peer's processStatus can reconcile its own pending table.
            synchronized (m_pendingReceivedPackets) {
                for (int i = 0; i < m_pendingReceivedPackets.size(); ++i) {
                    Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) m_pendingReceivedPackets
                            .getAt(i);
                    // Exact address and instance match, mirroring the filter the receiving
                    // processStatus applies to its pending table.
                    if (packetInfo.getSourceAddress().equals(toAddress) && packetInfo.getLocalInstanceId() == localInstanceId) {
                        pendingPacketIds.add(new Short(packetInfo.getPacketId()));
                    }
                }
            }
        }

        byte relayIdHint = m_settings.getRelayIdHint(toAddress);
        Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), localInstanceId);

        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                (byte) 1,
                (byte) 5,
                0, localAddress, toAddress, relayIdHint);
        // An answer is expected when an ack (1) or a response (4) is requested; a reply to a
        // status request expects neither.
        boolean isAnswerExpected = (flags & 5) != 0;
        supplyOptionalHeaderAttributes(packetId, header, null, isAnswerExpected);
        // The body is the 2-byte packet id, the 2-byte flags and 2 bytes per listed id, so three
        // ids give header.size() + 10.
        header.setPacketSize(header.size() + 2 + 2 + 2 * pendingPacketIds.size());

        if (deliveryObserver != null) {
            synchronized (m_pendingDeliveries) {
                // Tracked with content id -1. processStatus treats it as a status entry when the
                // peer's list omits it.
                m_pendingDeliveries.put(packetId,
                        new Z7TransportDeliveryInfo(deliveryObserver, token, toAddress, (short) -1, false, localInstanceId, true));
            }
        }

        // Log the message
        m_logger.info(transportMessageToString(true, header, (short) 0, (short) 0,
                deliveryObserver, token, false
                , (byte) 1,
                (short) 0,
                packetId, (short) 0));

        synchronized (m_sendMutex) {
            try {
                header.serialize(m_outputStream);
                m_outputStream.writeShort(packetId);
                m_outputStream.writeShort(flags);
                // Ids go out in table order, right after the flags.
                for (Iterator iter = pendingPacketIds.iterator(); iter.hasNext();) {
                    Short key = (Short) iter.next();
                    m_outputStream.writeShort(key.shortValue());
                }
                m_outputStream.flush();
            }
            catch (IOException e) {
                m_logger.warn("failed to send status");
                // The entry is undone on failure, but no observer is notified here, unlike in
                // sendPing and doSend.
                synchronized (m_pendingDeliveries) {
                    m_pendingDeliveries.remove(packetId);
                }
                return Z7Result.Z7_E_SOCKET_SEND_FAILED;
            }
        }

        if (m_trafficObserver != null)
            m_trafficObserver.dataSent(header, packetId, flags, (short) 0,
                    (short) 0);
        return Z7Result.Z7_OK;
    }

    /**
     * Empties the pending table one entry at a time, so each sendFailed runs without
     * m_pendingDeliveries held. Entries an observer adds during a callback are drained as well.
     * The address passed to sendFailed is the local sender's own.
     */
    public void abandonDeliveries(byte reason) {
        Z7TransportDeliveryInfo deliveryInfo;
        while ((deliveryInfo = getNextPendingDelivery()) != null) {
            if (deliveryInfo.getDeliveryObserver() != null) {
                Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), deliveryInfo.getLocalInstanceId());
                deliveryInfo.getDeliveryObserver().sendFailed(localAddress, 
                                                              deliveryInfo.getToken(),
                                                              reason);
            }
        }
    }

    /**
     * Takes the first entry out under the lock, or returns null once the table is empty.
     */
    private Z7TransportDeliveryInfo getNextPendingDelivery() {
        Z7TransportDeliveryInfo deliveryInfo = null;
        synchronized (m_pendingDeliveries) {
            if (m_pendingDeliveries.size() > 0) {
                deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries.removeAt(0);
            }
        }
        return deliveryInfo;
    }

    /**
     * Silently drops every entry of that observer, compared by identity; no callback is made.
     */
    public void abandonDeliveries(Z7TransportDeliveryObserver deliveryObserver) {
        synchronized (m_pendingDeliveries) {
            // Stepping i and the cached size back after removeAt keeps the shifted entry from
            // being skipped.
            for (int i = 0, numDeliveryInfo = m_pendingDeliveries.size(); i < numDeliveryInfo; i++) {
                Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries.getAt(i);
                if (deliveryInfo.getDeliveryObserver() == deliveryObserver) {
                    m_pendingDeliveries.removeAt(i);

                    // decrease counters and iterator index because an element
                    // has been removed...
                    i--;
                    numDeliveryInfo--;
                }
            }
        }
    }

    /**
     * Unlike processTimeouts, this calls the observer's sendTimedOut while m_pendingDeliveries is
     * held.
     */
    public void timeoutDeliveries(Z7TransportDeliveryObserver deliveryObserver) {
        synchronized (m_pendingDeliveries) {
            for (int i = 0, numDeliveryInfo = m_pendingDeliveries.size(); i < numDeliveryInfo; i++) {
                Z7TransportDeliveryInfo deliveryInfo = (Z7TransportDeliveryInfo) m_pendingDeliveries.getAt(i);
                if (deliveryInfo.getDeliveryObserver() == deliveryObserver) {
                    deliveryInfo.getDeliveryObserver().sendTimedOut(
                            deliveryInfo.getDestinationAddress(),
                            deliveryInfo.getToken());
                    m_pendingDeliveries.removeAt(i);

                    // decrease counters and iterator index because an element
                    // has been removed...
                    i--;
                    numDeliveryInfo--;
                }
            }
        }
    }

    /**
     * Same as the full doSend, without external optional attributes.
     */
    protected Z7Result doSend(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, short packetId,
            Object data, Z7TransportDeliveryObserver deliveryObserver, 
            Object token, boolean disableEncryption, byte priority,
            short flags, Z7EndpointInfo endpointInfo,
            int maxPayloadSize, List codecChain) {
        return doSend(localInstanceId, toAddress, contentId, commandId, packetId,
                      data, deliveryObserver, token, disableEncryption, priority,
                      flags, endpointInfo, maxPayloadSize, codecChain, null);
    }

    /**
     * Builds the whole data packet in memory before touching the socket: packet id, flags/priority
     * word, optional sequence number, codec descriptor, then content id, command id and payload
     * through the encoder chain. The header and buffer are written under the send mutex only when
     * everything encoded and fits maxPayloadSize (0 means no limit), so a failure before that puts
     * no bytes on the wire. Returns Z7_OK or the first failure code.
     */
    protected Z7Result doSend(byte localInstanceId, Z7TransportAddress toAddress,
            short contentId, short commandId, short packetId,
            Object data, Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption, byte priority,
            short flags, Z7EndpointInfo endpointInfo,
            int maxPayloadSize, List codecChain, Z7OptionalAttributes optionalAttributes) {
        Z7Result res = Z7Result.Z7_OK;

        if (m_logger.isDebugEnabled())
        {
            m_logger.debug( "doSend called with:"
                          + "\nlocalInstanceId=" + localInstanceId
                          + "\ntoAddress=" + toAddress
                          + "\ncontentId=" + contentId
                          + "\ncommandId=" + commandId
                          + "\npacketId=" + packetId
                          + "\ndata=" + data
                          + "\ntoken=" + token
                          + "\ndisableEncryption=" + disableEncryption
                          + "\npriority=" + priority
                          + "\nflags=" + flags
                          + "\nendpointInfo=" + endpointInfo
                          + "\nmaxPayloadSize=" + maxPayloadSize ); 
        }
        // The relay hint last seen from this destination, recorded by onHeader.
        byte relayIdHint = m_settings.getRelayIdHint(toAddress);
        Z7TransportAddress localAddress = new Z7TransportAddress(m_settings.getLocalAddress(), localInstanceId);

        // Opcode 0 (data); the size is filled in once the body length is known.
        Z7TransportPacketHeader header = new Z7TransportPacketHeader(
                (byte) 1,
                (byte) 0, 0,
                localAddress, toAddress, relayIdHint);
        
        // Acks requested (1) and requests (16) expect an answer, so an active logical timeout
        // records their ids.
        boolean isAnswerExpected = (flags & (1 | 16)) != 0;
        supplyOptionalHeaderAttributes(packetId, header, optionalAttributes, isAnswerExpected);
        
        if (m_logger.isDebugEnabled())
        {
            m_logger.debug( "optionalAttributes(external)=" + optionalAttributes
                          + "\noptionalAttributes(final)=" + header.getOptionalAttributes());
        }
        
        // The whole body is assembled here, so its length is known before the header is written.
        AccessibleByteArrayOutputStream bufferOutputStreamBytes = new AccessibleByteArrayOutputStream();
        DataOutputStream bufferOutputStream = new DataOutputStream(
                bufferOutputStreamBytes);

        Z7Result[] endpointInfoResult = new Z7Result[1];

        // A caller-supplied endpointInfo overrides the settings lookup for both the key and the
        // default codec chain.
        if (endpointInfo == null) {
            endpointInfo = m_settings.getEndpointInfo(localInstanceId, toAddress,
                                                      endpointInfoResult);
        }
        byte[] key = null;

        // With encryption disabled there is no key, and key codecs are left out below rather than
        // failing.
        if (disableEncryption) {
            key = null;
        }
        else if (endpointInfo != null) {
            key = endpointInfo.getKey();
        }

        boolean codecChainOK = true;
        OutputStream lastStreamInChain = bufferOutputStream;
        // The descriptor is built separately because it must precede the encoded body in the
        // buffer, yet is only known once the chain is built.
        AccessibleByteArrayOutputStream codecChainDescriptorOutputStreamBytes = new AccessibleByteArrayOutputStream();
        DataOutputStream codecChainDescriptorOutputStream = new DataOutputStream(codecChainDescriptorOutputStreamBytes);

        boolean debug = m_logger.isDebugEnabled();
        if (key == null) {
            if (debug && disableEncryption == true) {
                m_logger.debug("disabling encryption for this message");
            }
        }
        
        // Without an explicit chain, the endpoint's configured chain is used, or none for an
        // unknown endpoint. sendDataThroughAnyChannel passes an empty list, so this default never
        // applies to it.
        if (codecChain == null) {
        	if (endpointInfo == null) {
				codecChain = new ArrayList();
        	}else{
        		codecChain = endpointInfo.getCodecChain();
        	}
        }
        int numCodecs = codecChain.size();

        // Use compression when both ends have host id 4
        if (localAddress.getHostId() == 4 && toAddress != null
        				&& toAddress.getHostId() == 4) {
        	// we add the compression to the codec chain unless it is already set
        	Short compression = new Short((short) 32);
        	// Appended at the end, codec 32 becomes the encoder nearest the buffer and the first
        	// decoder on the receiving side.
        	if (!codecChain.contains(compression)) {
        		codecChain.add(compression);
        		numCodecs = codecChain.size();
        	}
        }

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Applying "+numCodecs+" codecs with key="+key);
        }
        // build output stream chain from the end of the list to the start
        for (int i = numCodecs - 1; i >= 0; --i) {
            // Encoders are built from the end of the list, each wrapping the previous one, so
            // codec 0 ends up outermost and sees the data first. Descriptor entries are written in
            // the same end-to-start order, which is the order the receiver builds its decoders in.
            try {
                short codecId = ((Short) codecChain.get(i)).shortValue();
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Applying codec with id="+codecId);
                }
                // Codec 32 needs no key; 64, 96 and 97 do, mirroring the decoding side in
                // processPayload.
                boolean keyRequired = false;
                OutputStream streamTemp = null;
                switch (codecId) {
                case 32:
                    streamTemp = getEncoderStream(codecId, key, lastStreamInChain);
                    break;
                case 64:
                    keyRequired = true;
                    if (key != null) {
                        streamTemp = getEncoderStream(codecId, key,
                                lastStreamInChain);
                    }
                    break;
                case 96:
                    keyRequired = true;
                    if (key != null) {
                        streamTemp = getEncoderStream(codecId, key,
                                lastStreamInChain);
                    }
                    break;
                case 97:
                    keyRequired = true;
                    if (key != null) {
                        streamTemp = getEncoderStream(codecId, key,
                                lastStreamInChain);
                    }
                    break;
                default:
                    // unknown or unsupported codec...
                    m_logger.error("unsupported codecId " + codecId);
                    // An unknown codec id stops the build with Z7_E_UNSUPPORTED_CODEC.
                    res = Z7Result.Z7_E_UNSUPPORTED_CODEC;
                    codecChainOK = false;
                    break;
                }
                if (!codecChainOK)
                    break;

                // codecs needing a key are skipped when encryption is disabled
                if (!disableEncryption || !keyRequired) {
                    // Reached when encryption is enabled or the codec needs no key. A needed key
                    // that is missing gives Z7_E_INVALID_STATE, and a codec the subclass could not
                    // build gives Z7_E_CODEC_CREATION_FAILURE.
                    if (keyRequired && key == null) {
                        m_logger.error("trying to encrypt packet, but don't have a key for the endpoint");
                        res = Z7Result.Z7_E_INVALID_STATE;
                        codecChainOK = false;
                        break;
                    }
                    else if (streamTemp == null) {
                        res = Z7Result.Z7_E_CODEC_CREATION_FAILURE;
                        codecChainOK = false;
                        break;
                    }
                    else {
                        lastStreamInChain = streamTemp;
                        // Only applied codecs are described, so a key codec skipped for disabled
                        // encryption is missing from the descriptor as well.
                        writeCodecId(codecChainDescriptorOutputStream, codecId);
                    }
                }
            }
            catch (IOException e) 
            {
                // Only writing the descriptor can throw here; the outermost encoder built so far
                // is finished before giving up.
                m_logger.warn("Error writing codec chain descriptor");
                
                // close stream if one is open to cleanup resources.
                // Not the DataOutputStream of the chain
                // as we don't know what it is
                if ( lastStreamInChain instanceof Z7CodecEncoder )
                {
                    try
                    {
                        ((Z7CodecEncoder) lastStreamInChain).finishCodec();
                    }
                    catch ( IOException ioe )
                    {
                        m_logger.warn( "Unable to close Z7CodecEncoder", ioe );
                    }
                }
                res = Z7Result.Z7_E_SOCKET_SEND_FAILED;
                codecChainOK = false;
                break;
            }
        }

        if (codecChainOK) {
            if (debug) {
                m_logger.debug("Codec chain built with "+codecChain.size()+" codecs " + codecChain);
            }
            // Stays true only if every field and the payload were encoded and the size limit
            // holds.
            boolean everythingWrittenOK = true;
            try {
                if (debug) {
                    m_logger.debug("Sending packet id "+(packetId & 0xFFFF));
                }
                // These fields go into the buffer directly, outside the encoder chain, because the
                // receiver's processData and processPayload read them before building their
                // decoders.
                bufferOutputStream.writeShort(packetId);

                // Both flags and priority bits are passed as one short
                // value: flags in the upper bits, priority in the low 2
                // bits
                if (debug) {
                    m_logger.debug("Sending flags "+(flags & 0xFFFF)+" and priority "+(priority & 3));
                }
                // Flags take the upper 14 bits and priority the low 2: flags 25 with priority 2
                // gives 25 << 2 | 2 = 102. Flag bits above bit 13 do not survive the shift.
                bufferOutputStream
                        .writeShort((short) (flags << 2 | (priority & 3)));

                if ((flags & 8) != 0) { // ordered packet
                    // Drawn per local instance, destination and content id. The receiver checks it
                    // in processPayload, and a nack 64 makes processNack move it.
                    short sequence = m_settings.getNextSendSequenceNumber(localInstanceId,
                    		toAddress, contentId);
                    if (debug) {
                        m_logger.debug("Sending sequence number "+(sequence & 0xFFFF));
                    }
                    bufferOutputStream.writeShort(sequence);
                }

                // write out codec chain descriptor
                if (debug) {
                    m_logger.debug("Sending codec chain descriptor length byte "+codecChainDescriptorOutputStreamBytes.size());
                }
                // The length is the descriptor's byte count cast to a byte, so codecs 64 and 32
                // give two one-byte entries and length 2.
                bufferOutputStream.write(
                        (byte) codecChainDescriptorOutputStreamBytes.size());
                if (debug) {
                    m_logger.debug("Sending codec chain descriptor "+codecChainDescriptorOutputStreamBytes);
                }
                bufferOutputStream.write(
                        codecChainDescriptorOutputStreamBytes.getByteArray(), 0,
                        codecChainDescriptorOutputStreamBytes.size());

                // Now have the content write the remaining portion of the
                // message body...
                DataOutputStream os;
                // The content id and command id are the first bytes to pass through the encoders;
                // the receiver reads them from its decoder chain.
                if (lastStreamInChain instanceof DataOutputStream) {
                    os = (DataOutputStream) lastStreamInChain;
                }
                else {
                    os = new DataOutputStream(lastStreamInChain);
                }
                if (debug) {
                    m_logger.debug("Writing content id short "+contentId);
                }
                os.writeShort(contentId);
                if (debug) {
                    m_logger.debug("Writing command id short  "+commandId);
                }
                os.writeShort(commandId);
                // The wrapper writes straight through to lastStreamInChain, so the payload,
                // written next directly to that stream, follows the ids in order.
                os.flush();
                if (data instanceof byte[])// byte array is not accepted by generic marshaller
                {
                    // A byte array is copied as is, with no length prefix; the handler on the
                    // other side reads to the end of its stream.
                    lastStreamInChain.write((byte[]) data);
                }
                else if (data instanceof DataWriter) {
                    ((DataWriter) data).write(lastStreamInChain);
                }
                else {
                    // A DataWriter writes its own bytes; any other object is serialized by
                    // Marshaller.
                    Marshaller marshaller = new Marshaller(lastStreamInChain);
                    marshaller.write(data);
                }

                if (debug) {
                    m_logger.debug("Marshalled data represented as "+data.getClass().getName());
                }
                // Flushing the outermost encoder pushes what it holds down toward the buffer.
                lastStreamInChain.flush();
            }
            catch (IOException ex) {
                m_logger.warn("Failed to serialize data: " + ex.getMessage());

                // a partially encoded packet is not sent
                res = Z7Result.Z7_E_SOCKET_SEND_FAILED;
                // The failure result is kept, and the packet is not sent.
                everythingWrittenOK = false;
            }
            finally
            {
                // close stream if one is open to cleanup resources. 
                // Not the DataOutputStream of the chain
                if ( lastStreamInChain instanceof Z7CodecEncoder )
                {
                    // finishCodec runs whether or not writing succeeded, and before the buffer
                    // size is measured below.
                    try
                    {
                        ((Z7CodecEncoder) lastStreamInChain).finishCodec();
                    }
                    catch ( IOException ioe )
                    {
                        m_logger.warn( "Unable to close Z7CodecEncoder", ioe );
                    }
                }
            }

            // The 4 subtracted bytes are the packet id and the flags word. With
            // sendDataThroughAnyChannel's 60-byte limit, a 65-byte buffer gives 61 > 60 and
            // Z7_E_OVERFLOW, and nothing is sent.
            if (everythingWrittenOK && maxPayloadSize > 0
                    && bufferOutputStreamBytes.size() - 4 > maxPayloadSize) {
                m_logger.error("Payload size "+bufferOutputStreamBytes.size()
                        +" exceeds maximum payload size "+(maxPayloadSize + 4));
                res = Z7Result.Z7_E_OVERFLOW;
                everythingWrittenOK = false;
            }

            // transmit data over the wire if everything is ok
            if (everythingWrittenOK) {
                if (debug) {
                    m_logger.debug("Payload size after codec processing: " + bufferOutputStreamBytes.size());
                }
                // The final size is the serialized header plus the whole encoded body.
                header.setPacketSize(header.size() + bufferOutputStreamBytes
                        .size());

                // Log the message
                m_logger.info(transportMessageToString(true, header, contentId,
                        commandId, deliveryObserver, token, disableEncryption,
                        priority,
                        flags,
                        packetId, (short)0));

                // Registered before the write, so an ack handled on the input side right after the
                // flush already finds the entry. Flag 16 decides later whether an ack finishes the
                // entry or leaves it waiting for a response.
                if (deliveryObserver != null) {
                    boolean isRequest = ((flags & 16) != 0);
                    synchronized (m_pendingDeliveries) {
                        m_pendingDeliveries
                                .put(
                                        packetId,
                                        new Z7TransportDeliveryInfo(
                                                deliveryObserver, token,
                                                toAddress, contentId, isRequest, localInstanceId, false));
                    }
                }
                synchronized (m_sendMutex) {
                    if(debug)
                    {
                        m_logger.debug("send data header: "+header);
                    }
                    try {
                        // Header and body go out under one lock hold, so other senders cannot
                        // interleave.
                        header.serialize(m_outputStream);
                        m_outputStream.write(bufferOutputStreamBytes
                                .getByteArray(), 0, bufferOutputStreamBytes
                                .size());
                        m_outputStream.flush();

                        // Statistics are updated under the send mutex, only after a successful
                        // flush.
                        if (m_trafficStatisticsObserver != null)
                            m_trafficStatisticsObserver.dataBytesOut(header,
                                    contentId, commandId);
                    }
                    catch (IOException ex) {
                        m_logger.trace("Failed to send data ", ex);
                        m_logger.warn("Failed to send data, m_outputStream = " + m_outputStream);
                        // The counter is static and shared by every instance, hence the class
                        // lock.
                        synchronized (AbstractZ7TransportMultiplexer.class) {
                            ++packageDroppedCount;
                        }
                        res = Z7Result.Z7_E_SOCKET_SEND_FAILED;
                        // The observer hears reason 19 before the entry is removed.
                        if (deliveryObserver != null) {
                            deliveryObserver
                                    .sendFailed(localAddress, token, (byte) 19);
                        }
                        synchronized (m_pendingDeliveries) {
                            m_pendingDeliveries.remove(packetId);
                        }
                        return res;
                    }
                }

                // The traffic observer is told only about packets that were fully written.
                if (m_trafficObserver != null)
                    m_trafficObserver.dataSent(header, packetId, flags,
                            contentId, commandId);
            }
        }
        return res;
    }

    /**
     * Writes a codec id as one byte when none of its top three bits (0xE000) is set, else as a
     * full short. 32 becomes the single byte 0x20, and 0xE105 the two bytes 0xE1 0x05, which
     * processPayload reads back as one extended id.
     */
    private void writeCodecId(DataOutputStream outputStream, short codecId) throws IOException
    {
        if ((0xe000 & codecId) != 0)
        {
            outputStream.writeShort( codecId );
        }
        else
        {
            outputStream.write( (byte)codecId);
        }
    }
    
    /**
     * Only the outermost stream is finished, and only if it is a Z7CodecEncoder; the raw input or
     * a plain DataInputStream is left as is. Errors are logged, never thrown.
     */
    private void cleanUpCodecChain(InputStream inputStream)
    {
        // Finish the codec if the stream is one.
        if ( inputStream != null && inputStream instanceof Z7CodecEncoder )
        {
            try
            {
                ((Z7CodecEncoder)inputStream).finishCodec();
            }
            catch ( IOException ioe )
            {
                m_logger.error( "Unable to clean up the inputstream", ioe );
            }
        }
    }
    
    /**
     * Returns a decoder for a codec id reading from lastStreamInChain, or null if none can be
     * built. processPayload calls it for codecs 64, 96 and 97 only with a non-null key, and for 32
     * with whatever key it has.
     */
    public abstract InputStream getDecoderStream(short codecId, byte[] key,
            InputStream lastStreamInChain);

    /**
     * Returns an encoder writing into lastStreamInChain, or null. doSend calls it for codecs 64,
     * 96 and 97 only with a non-null key, and for 32 with whatever key it has.
     */
    public abstract OutputStream getEncoderStream(short codecId, byte[] key,
            OutputStream lastStreamInChain);

    /**
     * Lets a payload write its own bytes into the outermost encoder instead of going through
     * Marshaller; doSend flushes the stream afterwards.
     */
    public interface DataWriter {
        public void write(OutputStream output) throws IOException;
    }

    public void applyLogicalTimeout(long timeout) {
        // Zero or negative values throw IllegalArgumentException before any state changes.
        if (timeout <= 0) {
            throw new IllegalArgumentException(
                    "Logical timeout value must be positive");
        }
        // A new info replaces any current one and discards its recorded ids. From then on,
        // outgoing ping, status and data headers carry the value until an answer to one of the new
        // ids arrives.
        LogicalTimeoutInfo info = new LogicalTimeoutInfo(timeout);
        synchronized (m_globalAttributesMutex) {
            m_pendingLogicalTimeoutInfo = info;
        }
    }

    /**
     * Combines the logical timeout attribute with the caller's optional attributes, and sets them
     * on the header only if the result is not empty.
     */
    private void supplyOptionalHeaderAttributes(short packetId,
            Z7TransportPacketHeader header,
            Z7OptionalAttributes optionalAttributes, boolean isAnswerExpected) {
        Z7OptionalAttributes attributes = null;
        // The unlocked null check is repeated under m_globalAttributesMutex, because another
        // thread may clear the info in between.
        if (isLogicalTimeoutInfoSendingActive()) {
            synchronized (m_globalAttributesMutex) {
                if (isLogicalTimeoutInfoSendingActive()) {
                    // Only answer-expecting packets are recorded, so only their answers can end
                    // the logical timeout; the attribute itself goes on every packet while the
                    // info is active.
                    if (isAnswerExpected) {
                        m_pendingLogicalTimeoutInfo
                                .addPendingPacketId(packetId);
                    }

                    // Attribute key 0 carries the timeout value.
                    attributes = new Z7OptionalAttributes();
                    attributes
                            .put(
                                    0,
                                    m_pendingLogicalTimeoutInfo.timeout);
                }
            }
        }
        // The caller's attributes are put after ours, so on a shared key the caller's value wins,
        // as the comment below says.
        if (optionalAttributes != null && !optionalAttributes.isEmpty()) {
            if (attributes == null) {
                attributes = new Z7OptionalAttributes();
            }
            // passed-in attributes override ours
            attributes.putAll(optionalAttributes);
        }
        if (attributes != null && !attributes.isEmpty()) {
            header.setOptionalAttributes(attributes);
        }
    }

    /**
     * Clears the logical timeout entirely when the packet id is one it recorded. After that, no
     * header carries attribute 0 until applyLogicalTimeout is called again.
     */
    private void releasePendingLogicalTimeoutInfoIfAny(short packetId) {
        if (isLogicalTimeoutInfoSendingActive()) {
            synchronized (m_globalAttributesMutex) {
                // Rechecked under the lock, since another thread may have cleared or replaced the
                // info after the unlocked check.
                if (isLogicalTimeoutInfoSendingActive() &&
                    m_pendingLogicalTimeoutInfo.hasPendingPacket(packetId)) {
                    m_pendingLogicalTimeoutInfo = null;
                }
            }
        }
    }

    /**
     * A plain unlocked read; supplyOptionalHeaderAttributes and
     * releasePendingLogicalTimeoutInfoIfAny repeat it under m_globalAttributesMutex before acting.
     */
    protected final boolean isLogicalTimeoutInfoSendingActive() {
        return m_pendingLogicalTimeoutInfo != null;
    }

    /**
     * True while a logical timeout is active and holds at least one recorded answer-expecting
     * packet id.
     */
    protected final boolean isLogicalTimeoutInfoPendingForResponse() {
        return m_pendingLogicalTimeoutInfo != null
                && m_pendingLogicalTimeoutInfo.hasPendingPacketIds();
    }

    /**
     * Display name for logs; ids without a case give "Unknown(" plus the number. The short
     * overload further down covers more ids, and Java picks it for short arguments.
     */
    public static String contentIdToString(int contentId) {
        String s;
        switch (contentId) {
        case Z7Constants.Z7_CONTENT_ID_NONE:
            s = "None";
            break;
        case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
            s = "Unauthenticated";
            break;
        case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
            s = "Directory service";
            break;
        case Z7Constants.Z7_CONTENT_ID_PROVISION:
            s = "Provision";
            break;
        case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
            s = "Authenticate";
            break;
        case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
            s = "Monitor service";
            break;
        case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
            s = "Resource service";
            break;
        case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
            s = "Upgrade service";
            break;
        case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
            s = "System email service";
            break;
        case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
            s = "Connector";
            break;
        case Z7Constants.Z7_CONTENT_ID_ADMINSERVICE:
            s = "Admin service";
            break;
        case Z7Constants.Z7_CONTENT_ID_DIAGNOSTICSSERVICE:
            s = "Diagnostic service";
            break;
        case Z7Constants.Z7_CONTENT_ID_STATISTICSSERVICE:
            s = "Statistics service";
            break;
        case Z7Constants.Z7_CONTENT_ID_NOTIFICATION_CHANNEL:
            s = "Notification channel";
            break;
        case Z7Constants.Z7_CONTENT_ID_STREAM_CONTROL:
            s = "Stream control";
            break;
        case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
            s = "Data transfer";
            break;
        case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
            s = "Account settings";
            break;
        case Z7Constants.Z7_CONTENT_ID_MAIL:
            s = "Mail";
            break;
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
            s = "Calendar";
            break;
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
            s = "Contacts";
            break;
        case Z7Constants.Z7_CONTENT_ID_TRIGGER:
            s = "Trigger";
            break;
        case Z7Constants.Z7_CONTENT_ID_GAL:
            s = "Search";
            break;
        case Z7Constants.Z7_CONTENT_ID_NOC:
            s = "Noc";
            break;
        case Z7Constants.Z7_CONTENT_ID_AUDIO:
            s = "Audio";
            break;
        case Z7Constants.Z7_CONTENT_ID_IMAGES:
            s = "Images";
            break;
        case Z7Constants.Z7_CONTENT_ID_VIDEO:
            s = "Video";
            break;
        case Z7Constants.Z7_CONTENT_ID_HTTP_PROXY:
            s = "HTTP proxy";
            break;
        case Z7Constants.Z7_CONTENT_ID_FEED:
            s = "Feed";
            break;
        // A literal id named "Billing service"; commandIdToString gives it its own command table.
        case 286:
            s = "Billing service";
            break;
        case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
            s = "Traffic Harmonizer";
            break;
        case Z7Constants.Z7_CONTENT_ID_CRCS:
            s = "Client Reporting";
            break;
        case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
            s = "Policy Management";
            break;
        case Z7Constants.Z7_CONTENT_ID_TEST:
            s = "Test";
            break;
        case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
            s = "Custom start";
            break;
        default:
            s = "Unknown(" + contentId + ")";
            break;
        }
        return s;
    }

    /**
     * Article-prefixed form for building sentences such as "a mail ..."; ids without a case give
     * "unknown(" plus the number.
     */
    public static String contentIdToString2(int contentId) {
        String s;
        switch (contentId) {
        case Z7Constants.Z7_CONTENT_ID_NONE:
            s = "none";
            break;
        case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
            s = "an unauthenticated";
            break;
        case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
            s = "a directory service";
            break;
        case Z7Constants.Z7_CONTENT_ID_PROVISION:
            s = "a provisioning";
            break;
        case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
            s = "an authenticate";
            break;
        case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
            s = "a monitor service";
            break;
        case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
            s = "a resource service";
            break;
        case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
            s = "an upgrade service";
            break;
        case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
            s = "a system email service";
            break;
        case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
            s = "a connector";
            break;
        case Z7Constants.Z7_CONTENT_ID_ADMINSERVICE:
            s = "an administrator service";
            break;
        case Z7Constants.Z7_CONTENT_ID_DIAGNOSTICSSERVICE:
            s = "a diagnostic service";
            break;
        case Z7Constants.Z7_CONTENT_ID_STATISTICSSERVICE:
            s = "a statistics service";
            break;
        case Z7Constants.Z7_CONTENT_ID_NOTIFICATION_CHANNEL:
            s = "a notification channel";
            break;
        case Z7Constants.Z7_CONTENT_ID_STREAM_CONTROL:
            s = "a stream control";
            break;
        case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
            s = "a data transfer";
            break;
        case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
            s = "an account settings";
            break;
        case Z7Constants.Z7_CONTENT_ID_MAIL:
            s = "a mail";
            break;
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
            s = "a calendar";
            break;
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
            s = "a contacts";
            break;
        case Z7Constants.Z7_CONTENT_ID_TRIGGER:
            s = "a trigger";
            break;
        case Z7Constants.Z7_CONTENT_ID_GAL:
            s = "a search";
            break;
        case Z7Constants.Z7_CONTENT_ID_NOC:
            s = "a noc";
            break;
        case Z7Constants.Z7_CONTENT_ID_AUDIO:
            s = "an audio";
            break;
        case Z7Constants.Z7_CONTENT_ID_IMAGES:
            s = "an images";
            break;
        case Z7Constants.Z7_CONTENT_ID_VIDEO:
            s = "a video";
            break;
        case Z7Constants.Z7_CONTENT_ID_HTTP_PROXY:
            s = "an http proxy";
            break;
        case Z7Constants.Z7_CONTENT_ID_FEED:
            s = "a feed";
            break;
        case 286:
            s = "a billing service";
            break;
        case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
            s = "a traffic harmonizer";
            break;
        case Z7Constants.Z7_CONTENT_ID_CRCS:
            s = "a client reporting";
            break;
        case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
            s = "a policy mgmt";
            break;
        case Z7Constants.Z7_CONTENT_ID_TEST:
            s = "a test";
            break;
        case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
            s = "a custom start";
            break;
        default:
            s = "unknown(" + contentId + ")";
            break;
        }
        return s;
    }

    /**
     * Names a command within its content id, each content id having its own table. Unknown pairs
     * give "Unknown (n)". The feed content id has no table, so its commands always give that text.
     */
    public static String commandIdToString(int commandId, int contentId)
    {
        String s;
        switch (contentId)
        {
        case Z7Constants.Z7_CONTENT_ID_NONE:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Challenge";
                break;
            case 2:
                s = "Challenge response";
                break;
            case 4:
                s = "Register Diffie-Hellman";
                break;
            case 5:
                s = "Register Diffie-Hellman response";
                break;
            case 6:
                s = "Register predefined service";
                break;
            case 7:
                s = "Register predefined service response";
                break;
            case 8:
                s = "Registration invalid";
                break;
            case 9:
                s = "Register relay";
                break;
            case 10:
                s = "Challenge invalid";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Get available connectors";
                break;
            case 2:
                s = "Get available connectors response";
                break;
            case 3:
                s = "Look up service";
                break;
            case 4:
                s = "Look up service response";
                break;
            case 5:
                s = "Register connector";
                break;
            case 6:
                s = "Register connector response";
                break;
            case 7:
                s = "Add staged account";
                break;
            case 8:
                s = "Add staged account response";
                break;
            case 9:
                s = "Update account";
                break;
            case 10:
                s = "Update account response";
                break;
            case 11:
                s = "Delete account";
                break;
            case 12:
                s = "Delete account response";
                break;
            case 13:
                s = "Unregister connector";
                break;
            case 14:
                s = "Unregister connector response";
                break;
            case 15:
                s = "Send marketing mail";
                break;
            case 16:
                s = "Send marketing mail response";
                break;
            case 17:
                s = "Add Isp Server";
                break;
            case 18:
                s = "Add Isp Server Response";
                break;
            case 19:
                s = "Delete staged account";
                break;
            case 20:
                s = "Delete staged account response";
                break;
            case 21:
                s = "Update staged account";
                break;
            case 22:
                s = "Update staged account response";
                break;
            case 23:
                s = "Validate URL";
                break;
            case 24:
                s = "Validate URL Response";
                break;
            case 25:
                s = "Get connector subscription info"; 
                break;
            case 26:
                s = "Get connector subscription info response";
                break;
            case 33:
                s = "Get client branding settings";
                break;
            case 34:
                s = "Get client branding settings response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_PROVISION:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Register Diffie-Hellman";
                break;
            case 2:
                s = "Register Diffie-Hellman response";
                break;
            case 3:
                s = "Update profile";
                break;
            case 4:
                s = "Wipe device";
                break;
            case 7:
                s = "Update connector subscription";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Login";
                break;
            case 2:
                s = "Login status";
                break;
            case 3:
                s = "Logout";
                break;
            case 4:
                s = "Relogin required";
                break;
            case 5:
                s = "Fetch password request";
                break;
            case 6:
                s = "Fetch password response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Get relay info";
                break;
            case 2:
                s = "Get relay info response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
            switch (commandId)
            {
            case 1:
                s = "Get resource info";
                break;
            case 2:
                s = "Get resource info response";
                break;
            case 3:
                s = "Get resource data";
                break;
            case 4:
                s = "Get resource data response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
            switch (commandId)
            {
            case 1:
                s = "Check update availability";
                break;
            case 2:
                s = "Check update availability response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
            switch (commandId)
            {
            case 1:
                s = "Send system email";
                break;
            case 2:
                s = "Send system email response";
                break;
            case 3:
                s = "Send system SMS";
                break;
            case 4:
                s = "Send system SMS response";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
            switch (commandId)
            {
            case 1:
                s = "ISP Notification";
                break;
            case 2:
                s = "Schedule wipe device notification";
                break;
            case 3:
                s = "Removed Endpoint Cache";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_NOTIFICATION_CHANNEL:
            switch (commandId)
            {
            case 1:
                s = "Power save mode entered";
                break;
            case 2:
                s = "Power save mode exited";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
            switch (commandId)
            {
            case 1:
                s = "Download info";
                break;
            case 2:
                s = "Download info response";
                break;
            case 3:
                s = "Download info error";
                break;
            case 4:
                s = "Download chunk";
                break;
            case 5:
                s = "Download chunk response";
                break;
            case 6:
                s = "Download chunk error";
                break;
            case 7:
                s = "Download cancel";
                break;
            case 8:
                s = "Download cancel response";
                break;
            case 9:
                s = "Download cancel error";
                break;
            case 10:
                s = "Upload info";
                break;
            case 11:
                s = "Upload info response";
                break;
            case 12:
                s = "Upload info error";
                break;
            case 13:
                s = "Upload chunk";
                break;
            case 14:
                s = "Upload chunk response";
                break;
            case 15:
                s = "Upload chunk error";
                break;
            case 16:
                s = "Upload cancel";
                break;
            case 17:
                s = "Upload cancel response";
                break;
            case 18:
                s = "Upload cancel error";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
            switch (commandId)
            {
            case 0:
                s = "General settings";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_MAIL:
            switch (commandId)
            {
            case 0:
                s = "Unknown";
                break;
            case 1:
                s = "Add";
                break;
            case 2:
                s = "Update";
                break;
            case 3:
                s = "Delete";
                break;
            case 4:
                s = "Item request";
                break;
            case 5:
                s = "Item response";
                break;
            case 6:
                s = "Prune";
                break;
            case 7:
                s = "Status";
                break;
            case 100:
                s = "search";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_TRIGGER:
            switch (commandId)
            {
            case 0:
                s = "NF trigger";
                break;
            case 1:
                s = "NF user-message";
                break;
            case 2:
                s = "NF internal message";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_GAL:
            switch (commandId)
            {
            case 0:
                s = "Basic query";
                break;
            case 1:
                s = "Details request";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_FEED:
            s = "Unknown (" + commandId + ")";
            break;
        case 286:
            switch (commandId)
            {
            case 1:
                s = "Display AOC";
                break;
            case 2:
                s = "Display AOC response";
                break;
            default:
                s = "Unknow (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
            switch (commandId)
            {
            case 1001:
                s = "start polling";
                break;
            case 1002:
                s = "stop polling";
                break;
            case 1003:
                s = "invalidate cache";
                break;
            case 1004:
                s = "get cached response";
                break;
            case 1005:
                s = "stop caching response";
                break;
            case 1006:
                s = "mixed list response";
                break;
            case 1007:
                s = "set clumping";
                break;
            case 1008:
                s = "flush clumping";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_CRCS:
            switch (commandId)
            {
            case 1:
            case 2:
                s = "Dump transactions";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
            switch (commandId)
            {
            case 1:
                s = "data request";
                break;
            case 2:
                s = "server response";
                break;
            case 3:
                s = "update notification";
                break;
            case 6:
                s = "data";
                break;
            default:
                s = "unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_TEST:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        // Content ids without a case only name command 0, as "None".
        default:
            switch (commandId)
            {
            case 0:
                s = "None";
                break;
            default:
                s = "Unknown (" + commandId + ")";
                break;
            }
            break;
        }
        return s;
    }
    
    /**
     * Lower-case form used by transportMessageToString. Most cases return directly. The ping
     * content id with a command other than 1 to 3, and the IAS content id with any command, break
     * out to the shared polling table below.
     */
    public static String commandIdToString2(int commandId, int contentId) {
        switch (contentId) {
        case Z7Constants.Z7_CONTENT_ID_NONE:
            switch (commandId) {
            case 0:
                return "message";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
            switch (commandId) {
            case 0:
                return "message";
            case 1:
                return "challenge";
            case 2:
                return "challenge response";
            case 4:
                return "register Diffie-Hellman";
            case 5:
                return "register Diffie-Hellman response";
            case 6:
                return "register predefined service";
            case 7:
                return "register predefined service response";
            case 8:
                return "registration invalid";
            case 9:
                return "register relay";
            case 10:
                return "challenge invalid";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
            switch (commandId) {
            case 0:
                return "None";
            case 1:
                return "get available connectors";
            case 2:
                return "get available connectors response";
            case 3:
                return "look up service";
            case 4:
                return "look up service response";
            case 5:
                return "register connector";
            case 6:
                return "register connector response";
            case 7:
                return "add staged account";
            case 8:
                return "add staged account response";
            case 9:
                return "update account";
            case 10:
                return "update account response";
            case 11:
                return "delete account";
            case 12:
                return "delete account response";
            case 13:
                return "unregister connector";
            case 14:
                return "unregister connector response";
            case 15:
                return "send marketing mail";
            case 16:
                return "send marketing mail response";
            case 17:
                return "add ISP Server";
            case 18:
                return "add ISP Server response";
            case 19:
                return "delete staged account";
            case 20:
                return "delete staged account response";
            case 21:
                return "update staged account";
            case 22:
                return "update staged account response";
            case 23:
                return "validate URL";
            case 24:
                return "validate URL Response";
            case 33:
                return "Get client branding settings";
            case 34:
                return "Get client branding settings response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_PROVISION:
            switch (commandId) {
            case 0:
                return "unknown";
            case 1:
                return "register Diffie-Hellman";
            case 2:
                return "register Diffie-Hellman response";
            case 3:
                return "update profile";
            case 4:
                return "wipe device";
            case 7:
                return "update connector subscription";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
            switch (commandId) {
            case 0:
                return "none";
            case 1:
                return "login";
            case 2:
                return "login status";
            case 3:
                return "logout";
            case 4:
                return "relogin required";
            case 5:
                return "fetch password request";
            case 6:
                return "fetch password response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
            switch (commandId) {
            case 0:
                return "None";
            case 1:
                return "get relay info";
            case 2:
                return "get relay info response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
            switch (commandId) {
            case 1:
                return "get resource info";
            case 2:
                return "get resource info response";
            case 3:
                return "get resource data";
            case 4:
                return "get resource data response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
            switch (commandId) {
            case 1:
                return "check update availability";
            case 2:
                return "check update availability response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
            switch (commandId) {
            case 1:
                return "send system email";
            case 2:
                return "send system email response";
            case 3:
                return "send system SMS";
            case 4:
                return "send system SMS response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
            switch (commandId) {
            case 1:
                return "ISP Notification";
            case 3:
                return "Remove Endpoint Cache";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_NOTIFICATION_CHANNEL:
            switch (commandId) {
            case 1:
                return "power save mode entered";
            case 2:
                return "power save mode exited";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
            switch (commandId) {
            case 1:
                return "download info";
            case 2:
                return "download info response";
            case 3:
                return "download info error";
            case 4:
                return "download chunk";
            case 5:
                return "download chunk response";
            case 6:
                return "download chunk error";
            case 7:
                return "download cancel";
            case 8:
                return "download cancel response";
            case 9:
                return "download cancel error";
            case 10:
                return "upload info";
            case 11:
                return "upload info response";
            case 12:
                return "upload info error";
            case 13:
                return "upload chunk";
            case 14:
                return "upload chunk response";
            case 15:
                return "upload chunk error";
            case 16:
                return "upload cancel";
            case 17:
                return "upload cancel response";
            case 18:
                return "upload cancel error";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
            switch (commandId) {
            case 0:
                return "general settings";
            default:
                return "Unknown (" + commandId + ")";
            }
        // These five content ids share one command table.
        case Z7Constants.Z7_CONTENT_ID_MAIL:
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        case Z7Constants.Z7_CONTENT_ID_TASKS:
        case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
            switch (commandId) {
            case 0:
                return "unknown";
            case 1:
                return "get updates";
            case 2:
                return "updates";
            case 3:
                return "start full item refresh";
            case 4:
                return "full item refresh";
            case 5:
                return "results";
            case 6:
                return "get item data";
            case 7:
                return "item data";
            case 8:
                return "check for updates";
            case 9:
                return "get inconsistent items";
            case 10:
                return "inconsistent items";
            case 11:
                return "purge folder";
            case 100:
                return "search";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_TRIGGER:
            switch (commandId) {
            case 0:
                return "NF trigger";
            case 1:
                return "NF user-message";
            case 2:
                return "NF internal message";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_GAL:
            switch (commandId) {
            case 0:
                return "Basic query";
            case 1:
                return "Details request";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_FEED:
            switch (commandId) {
            case 0:
                return "None";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
            switch (commandId) {
            case 1:
                return "State Reset Notification";
            case 8:
                return "Operation Mode Change Request";
            case 9:
                return "Operation Mode Change Response";
            case 10:
                return "Gateway Status Notification";
            case 11:
                return "Presence Update Request";
            case 12:
                return "Presence Update Response";
            case 13:
                return "Instant Message Request";
            case 14:
                return "Instant Message Response";
            case 15:
                return "Roster Update Request";
            case 16:
                return "Roster Update Response";
            case 17:
                return "Avatar Data Request";
            case 18:
                return "Avatar Data Response";
            case 19:
                return "Personal Info Update Request";
            case 20:
                return "Personal Info Update Response";
            case 21:
                return "File Transfer Invite Request";
            case 22:
                return "File Transfer Invite Response";
            case 23:
                return "File Transfer Invite Reply Request";
            case 24:
                return "File Transfer Invite Reply Response";
            case 25:
                return "File Transfer Cancel Request";
            case 26:
                return "File Transfer Cancel Response";
            case 27:
                return "File Transfer Inband Data Request";
            case 28:
                return "File Transfer Inband Data Response";
            case 29:
                return "File Transfer Status Notification";
            case 30:
                return "Ping Subscribe Network Change Request";
            case 31:
                return "Ping Subscribe Network Change Response";
            case 32:
                return "MUC Exit Room Request";
            case 33:
                return "MUC Exit Room Response";
            case 34:
                return "MUC Invite Request";
            case 35:
                return "MUC Invite Response";
            case 36:
                return "MUC Invite Reply Request";
            case 37:
                return "MUC Invite Reply Response";
            case 38:
                return "MUC Presence Update Request";
            case 39:
                return "MUC Presence Update Response";
            case 40:
                return "MUC Error Notification Request";
            case 41:
                return "MUC Error Notification Response";
            case 42:
                return "Ping User Profile Update Request";
            case 43:
                return "Ping User Profile Update Response";
            case 44:
                return "Ping User Profile Get Request";
            case 45:
                return "Ping User Profile Get Response";
            default:
                return "Unknown (" + commandId + ")";
            }
        // Commands 1 to 3 return here; any other ping command falls through to the polling table.
        case Z7Constants.Z7_CONTENT_ID_PING:
            switch (commandId) {
            case 1:
                return "Ping Register";
            case 2:
                return "Ping Unregister";
            case 3:
                return "Ping Message";
            default:
                break;
            }
            break;
        case 286:
            switch (commandId) {
            case 1:
                return "display aoc";
            case 2:
                return "display aoc response";
            default:
                return "Unknow (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
            switch (commandId) {
            case 1001:
                return "start polling";
            case 1002:
                return "stop polling";
            case 1003:
                return "invalidate cache";
            case 1004:
                return "get cached response";
            case 1005:
                return "stop caching response";
            case 1006:
                return "mixed list response";
            case 1007:
                return "set clumping";
            case 1008:
                return "flush clumping";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_CRCS:
            switch (commandId) {
            case 1:
                return "dump transactions request";
            case 2:
                return "dump transactions response";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
            switch (commandId) {
            case 1:
                return "data request";
            case 2:
                return "server response";
            case 3:
                return "update notification";
            case 6:
                return "data";
            default:
                return "unknown (" + commandId + ")";
            }
        // Every IAS command goes to the polling table.
        case Z7Constants.Z7_CONTENT_ID_IAS:
            break;
        case Z7Constants.Z7_CONTENT_ID_TEST:
            switch (commandId) {
            case 0:
                return "unknown";
            default:
                return "Unknown (" + commandId + ")";
            }
        case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
            switch (commandId) {
            case 0:
                return "unknown";
            default:
                return "Unknown (" + commandId + ")";
            }
        // Content ids without a case return here and never reach the polling table.
        default:
            return commandId == 0 ? "unknown" : "Unknown (" + commandId + ")";
        }

        // content 292, and content 284 with other command ids, use the polling commands
        switch (commandId) {
        case 1:
            return "Start Polling";
        case 2:
            return "Start Polling Response";
        case 3:
            return "Stop Polling";
        case 4:
            return "Stop Polling Response";
        case 5:
            return "Sync Notification";
        default:
            break;
        }
        return commandId == 0 ? "unknown" : "Unknown (" + commandId + ")";
    }
    
    /**
     * Picked for short arguments; covers more ids than the int version, such as tasks, SMS and
     * ping, and returns a plain "Unknown" for the rest.
     */
    public static String contentIdToString(short contentId)
    {
        String s;
        switch (contentId)
        {
            case Z7Constants.Z7_CONTENT_ID_NONE:
                s = "None";
                break;
            case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
                s = "Unauthenticated";
                break;
            case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
                s = "Directory service";
                break;
            case Z7Constants.Z7_CONTENT_ID_PROVISION:
                s = "Provision";
                break;
            case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
                s = "Authenticate";
                break;
            case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
                s = "Monitor service";
                break;
            case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
                s = "Resource service";
                break;
            case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
                s = "Upgrade service";
                break;
            case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
                s = "System email service";
                break;
            case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
                s = "Connector";
                break;
            case Z7Constants.Z7_CONTENT_ID_ADMINSERVICE:
                s = "Admin service";
                break;
            case Z7Constants.Z7_CONTENT_ID_DIAGNOSTICSSERVICE:
                s = "Diagnostics service";
                break;
            case Z7Constants.Z7_CONTENT_ID_STATISTICSSERVICE:
                s = "Statistics service";
                break;
            case Z7Constants.Z7_CONTENT_ID_NOTIFICATION_CHANNEL:
                s = "Notification channel";
                break;
            case Z7Constants.Z7_CONTENT_ID_STREAM_CONTROL:
                s = "Stream control";
                break;
            case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
                s = "Data transfer";
                break;
            case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
                s = "Account settings";
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                s = "Mail";
                break;
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                s = "Calendar";
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                s = "Contacts";
                break;
            case Z7Constants.Z7_CONTENT_ID_TASKS:
                s = "Tasks";
                break;
            case Z7Constants.Z7_CONTENT_ID_TRIGGER:
                s = "Trigger";
                break;
            case Z7Constants.Z7_CONTENT_ID_GAL:
                s = "Search";
                break;
            case Z7Constants.Z7_CONTENT_ID_NOC:
                s = "Noc";
                break;
            case Z7Constants.Z7_CONTENT_ID_AUDIO:
                s = "Audio";
                break;
            case Z7Constants.Z7_CONTENT_ID_IMAGES:
                s = "Images";
                break;
            case Z7Constants.Z7_CONTENT_ID_VIDEO:
                s = "Video";
                break;
            case Z7Constants.Z7_CONTENT_ID_HTTP_PROXY:
                s = "HTTP proxy";
                break;
            case Z7Constants.Z7_CONTENT_ID_SMS:
                s = "SMS";
                break;
            case Z7Constants.Z7_CONTENT_ID_TUNNELING:
                s = "Tunneling";
                break;
            case Z7Constants.Z7_CONTENT_ID_LOCAL_CONTACTS:
                s = "Local contacts";
                break;
            case Z7Constants.Z7_CONTENT_ID_RECENT_CONTACTS:
                s = "Recent contacts";
                break;
            case Z7Constants.Z7_CONTENT_ID_SOCKS_PROXY:
                s = "Socks proxy";
                break;
            case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
                s = "Voicemail";
                break;
            case Z7Constants.Z7_CONTENT_ID_FEED:
                s = "Feed";
                break;
            case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
                s = "Instant Messaging";
                break;
            case Z7Constants.Z7_CONTENT_ID_PING:
                s = "Ping";
                break;
            case 286:
                s = "Billing service";
                break;
            case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
                s = "Traffic harmonizer";
                break;
            case Z7Constants.Z7_CONTENT_ID_CRCS:
                s = "CRCS";
                break;
            case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
                s = "Profile policy management";
                break;
            case Z7Constants.Z7_CONTENT_ID_IAS:
                s = "Intelligent Activesync";
                break;
            case Z7Constants.Z7_CONTENT_ID_TEST:
                s = "Test";
                break;
            case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
                s = "Custom start";
                break;
            case Z7Constants.Z7_CONTENT_ID_CUSTOM_END:
                s = "Custom end";
                break;
            default:
                s = "Unknown";
                break;

        }
        return s;
    }

    /**
     * transportMessageToString calls this one with the packet's short content id; ids without a
     * case give a plain "unknown".
     */
    public static String contentIdToString2(short contentId)
    {
        String s;
        switch (contentId)
        {
            case Z7Constants.Z7_CONTENT_ID_NONE:
                s = "none";
                break;
            case Z7Constants.Z7_CONTENT_ID_UNAUTHENTICATED:
                s = "an unauthenticated";
                break;
            case Z7Constants.Z7_CONTENT_ID_DIRECTORYSERVICE:
                s = "a directory service";
                break;
            case Z7Constants.Z7_CONTENT_ID_PROVISION:
                s = "a provisioning";
                break;
            case Z7Constants.Z7_CONTENT_ID_AUTHENTICATE:
                s = "an authenticate";
                break;
            case Z7Constants.Z7_CONTENT_ID_MONITORSERVICE:
                s = "a monitor service";
                break;
            case Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE:
                s = "a resource service";
                break;
            case Z7Constants.Z7_CONTENT_ID_UPGRADESERVICE:
                s = "an upgrade service";
                break;
            case Z7Constants.Z7_CONTENT_ID_SYSTEMEMAILSERVICE:
                s = "a system email service";
                break;
            case Z7Constants.Z7_CONTENT_ID_CONNECTOR:
                s = "a connector";
                break;
            case Z7Constants.Z7_CONTENT_ID_ADMINSERVICE:
                s = "an administrator service";
                break;
            case Z7Constants.Z7_CONTENT_ID_DIAGNOSTICSSERVICE:
                s = "a diagnostics service";
                break;
            case Z7Constants.Z7_CONTENT_ID_STATISTICSSERVICE:
                s = "a statistics service";
                break;
            case Z7Constants.Z7_CONTENT_ID_STREAM_CONTROL:
                s = "a stream control";
                break;
            case Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER:
                s = "a data transfer";
                break;
            case Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS:
                s = "an account settings";
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                s = "a mail";
                break;
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                s = "a calendar";
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                s = "a contacts";
                break;
            case Z7Constants.Z7_CONTENT_ID_TRIGGER:
                s = "a trigger";
                break;
            case Z7Constants.Z7_CONTENT_ID_GAL:
                s = "a search";
                break;
            case Z7Constants.Z7_CONTENT_ID_NOC:
                s = "a noc";
                break;
            case Z7Constants.Z7_CONTENT_ID_AUDIO:
                s = "an audio";
                break;
            case Z7Constants.Z7_CONTENT_ID_IMAGES:
                s = "an images";
                break;
            case Z7Constants.Z7_CONTENT_ID_VIDEO:
                s = "a video";
                break;
            case Z7Constants.Z7_CONTENT_ID_HTTP_PROXY:
                s = "an http proxy";
                break;
            case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
                s = "a voicemail";
                break;
            case Z7Constants.Z7_CONTENT_ID_FEED:
                s = "a feed";
                break;
            case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
                s = "an instant messaging";
                break;
            case Z7Constants.Z7_CONTENT_ID_PING:
                s = "a ping messaging";
                break;
            case 286:
                s = "a billing service";
                break;
            case Z7Constants.Z7_CONTENT_ID_TRAFFIC_HARMONIZER:
                s = "a traffic harmonizer";
                break;
            case Z7Constants.Z7_CONTENT_ID_CRCS:
                s = "a client reporting";
                break;
            case Z7Constants.Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT:
                s = "a policy mgmt";
                break;
            case Z7Constants.Z7_CONTENT_ID_IAS:
                s = "an intelligent activesync";
                break;
            case Z7Constants.Z7_CONTENT_ID_TEST:
                s = "a test";
                break;
            case Z7Constants.Z7_CONTENT_ID_CUSTOM_START:
                s = "a custom start";
                break;
            default:
                s = "unknown";
                break;
        }
        return s;
    }

    /**
     * Short names for nack reason codes, used for both sendNack and processNack codes. Codes
     * without a case, such as 27 and 28, give "Unknown error".
     */
    public static String nackReasonCodeToString(short nackReasonCode)
    {
        String s;
        switch (nackReasonCode)
        {
            case -1:
                s = "Application packet error";
                break;
            case 0:
                s = "Unsupported protocol version";
                break;
            case 1:
                s = "Invalid operation type code";
                break;
            case 16:
                s = "Destination host not connected";
                break;
            case 17:
                s = "Invalid source";
                break;
            case 18:
                s = "Invalid destination";
                break;
            case 19:
                s = "No route to destination";
                break;
            case 20:
                s = "Receive buffer full";
                break;
            case 21:
                s = "Network congestion";
                break;
            case 22:
                s = "Packet too large";
                break;
            case 23:
                s = "Destination unavailable";
                break;
            case 24:
                s = "Content handler unavailable";
                break;
            case 25:
                s = "Relogin required";
                break;
            case 26:
                s = "Unknown endpoint";
                break;
            case 32:
                s = "Fragment reassembly unsupported";
                break;
            case 33:
                s = "Fragment timeout";
                break;
            case 34:
                s = "Insufficient memory for reassembly";
                break;
            case 35:
                s = "Invalid fragment offset";
                break;
            case 48:
                s = "Unsupported coded in chain";
                break;
            case 49:
                s = "Codec processing error";
                break;
            case 50:
                s = "Invalid codec descriptor";
                break;
            case 64:
                s = "Packet out of order";
                break;
            case 65:
                s = "Packet max size reached";
                break;
            case 70:
                s = "Server busy";
                break;
            case 71:
                s = "Silent relogin required";
                break;
            default:
                s = "Unknown error";
                break;
        }
        return s;
    }

    /**
     * Sentence form appended to nack log lines by transportMessageToString. Unlike the short form,
     * it names 27 and 28 and puts the code into the unknown text.
     */
    public static String nackReasonCodeToString2(short nackReasonCode)
    {
        String s;
        switch (nackReasonCode)
        {
            case -1:
                s = "Application packet error occurred";
                break;
            case 0:
                s = "The packet had an unsupported protocol version";
                break;
            case 1:
                s = "The packet had an invalid operation type code";
                break;
            case 16:
                s = "The destination host is not connected";
                break;
            case 17:
                s = "The source address was invalid";
                break;
            case 18:
                s = "The destination address was invalid";
                break;
            case 19:
                s = "No route could be traced to packet's destination";
                break;
            case 20:
                s = "The receive buffer is full";
                break;
            case 21:
                s = "Network congestion was detected";
                break;
            case 22:
                s = "The packet was too large";
                break;
            case 23:
                s = "The route to destination is unavailable";
                break;
            case 24:
                s = "The content handler is unavailable";
                break;
            case 25:
                s = "Account relogin is required before the account can receive messages";
                break;
            case 26:
                s = "The end point is unknown";
                break;
            case 27:
                s = "Paused";
                break;
            case 28:
                s = "Unsupported command";
                break;
            case 32:
                s = "Fragment reassembly is unsupported.";
                break;
            case 33:
                s = "Fragment timeout occurred";
                break;
            case 34:
                s = "There was insufficient memory for reassembly";
                break;
            case 35:
                s = "Invalid fragment offset was found";
                break;
            case 48:
                s = "Unsupported codec was found in packet's codec chain";
                break;
            case 49:
                s = "A codec processing error occurred";
                break;
            case 50:
                s = "Invalid codec descriptor was encountered";
                break;
            case 64:
                s = "The was received out of order";
                break;
            case 65:
                s = "Packet maximum size was reached";
                break;
            case 70:
                s = "Server busy";
                break;
            case 71:
                s = "Silent relogin required";
                break;
            default:
                s = "An unknown error occurred (" + nackReasonCode + ")";
                break;
        }
        return s;
    }

    /**
     * Builds the one-line info log for a packet. Opcode, addresses, size and relay hint come from
     * the header, the rest from the arguments; the receive side passes a null observer and false
     * for disableEncryption. A sent data request with content id 0 reads "---> Sending a data
     * message request [src->dst:id] of n bytes to endpoint ...".
     */
    public static String transportMessageToString( boolean sending,
            Z7TransportPacketHeader header, short contentId, short commandId,
            Z7TransportDeliveryObserver deliveryObserver, Object token,
            boolean disableEncryption, byte priority, short flags,
            short packetId, short reasonCode)
    {
        StringBuffer s = new StringBuffer();
        byte opCode = header.getOpcode();

        if (sending)
        {
            s.append("---> Sending ");
        }
        else
        {
            s.append("<--- Received ");
        }
        // Data (0) adds no opcode word; nack (2) and status (5) add "message" after the opcode
        // name.
        switch (opCode)
        {
            case 0:
            {
                break;
            }
            case 3:
            {
                s.append(header.getOpcodeString());
                s.append(" ");

                break;
            }
            case 4:
            {
                s.append(header.getOpcodeString());
                s.append(" ");

                break;
            }
            case 1:
            {
                s.append(header.getOpcodeString());
                s.append(" ");

                break;
            }
            case 2:
            {
                s.append(header.getOpcodeString());
                s.append(" message ");

                break;
            }
            case 5:
            {
                s.append(header.getOpcodeString());
                s.append(" message ");

                break;
            }
            default:
            {
                s.append(" ");
            }
        }
        // For data, the content and command names come first. "request" or "response" is added
        // from flags 16 and 32 only when the text does not already contain that lower-case word.
        if (opCode == 0) // data message
        {
            if (contentId != 0)
            {
                s.append(contentIdToString2(contentId));
                s.append(" ");
                s.append(commandIdToString2(commandId,contentId));
                s.append(" ");
            }
            else
            {
                s.append("a data message ");
            }           
            if(((flags & 16) != 0) && (s.toString().indexOf("request") == -1))
            {
                s.append("request ");
            }
            if(((flags & 32) != 0) && (s.toString().indexOf("response") == -1))
            {
                s.append("response ");
            }
        }

        Z7TransportAddress destinationAddress = header.getDestinationAddress();
        Z7TransportAddress sourceAddress = header.getSourceAddress();

        // For ack, nack and partial ack the bracket lists destination first; for other opcodes
        // source comes first. The packet id inside is the signed short, so id 65535 shows as -1,
        // while "for packet id" below prints 65535.
        if ( opCode == 1 || opCode == 2 || opCode == 4)
        {
            s.append("[");
            s.append(Integer.toHexString(destinationAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getInstanceId()));
            s.append("->");
            s.append(Integer.toHexString(sourceAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getInstanceId()));
            s.append(":");
            s.append(packetId);
            s.append("] ");
        }
        else
        {
            s.append("[");
            s.append(Integer.toHexString(sourceAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getInstanceId()));
            s.append("->");
            s.append(Integer.toHexString(destinationAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getInstanceId()));
            s.append(":");
            s.append(packetId);
            s.append("] ");            
        }

        // "(total)" marks the size of received acks and nacks.
        if (!sending && (opCode == 1 || opCode == 2))
        {
            s.append("of (total) ");
            s.append(header.getPacketSize());
            s.append(" bytes ");
        }
        else
        {
            s.append("of ");
            s.append(header.getPacketSize());
            s.append(" bytes ");
        }


        if (opCode == 1 || opCode == 2)
        {
            s.append("for packet id ");
            s.append((packetId & 0xFFFF));
            s.append(" ");
        }
        // Only the far end is named: the destination when sending, the source when receiving.
        if (sending)
        {
            s.append("to endpoint ");
            s.append(Integer.toHexString(destinationAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(destinationAddress.getInstanceId()));
        }
        else
        {
            s.append("from endpoint ");
            s.append(Integer.toHexString(sourceAddress.getNOCId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getHostId()));
            s.append("-");
            s.append(Integer.toHexString(sourceAddress.getInstanceId()));
        }
        s.append(" ");

        boolean detailsAdded = false;
        // Priority 0 is called low and 2 high; 1 and 3 add nothing.
        if (priority == 0)
        {
            s.append("with low priority ");
            detailsAdded = true;
        }
        if (priority == 2)
        {
            s.append("with high priority ");
            detailsAdded = true;
        }
        if (disableEncryption)
        {
            if (detailsAdded)
            {
                s.append("and ");
            }

            s.append("without encryption ");
        }

        // A trailing space is trimmed before each sentence-ending period, so the line reads "...
        // 1-2-3. The ...".
        if (opCode == 2) //if dealing with NACK
        {
            if(s.charAt(s.length()-1) == ' ')
            {
                s.delete(s.length()-1,s.length());
            }
            s.append(". ");
            s.append(nackReasonCodeToString2(reasonCode));
        }

        // Ack requests are mentioned only for status (5) and data (0) packets, whose flag 1 means
        // ack requested.
        if (opCode == 5 && (flags & 1) != 0)
        {
            if(s.charAt(s.length()-1) == ' ')
            {
                s.deleteCharAt(s.length()-1);
            }
            s.append(". The message is requesting acknowledgement ");
        }
        if (opCode == 0 && (flags & 1) != 0)
        {
            s.append(". The message is requesting acknowledgement ");
        }
        if (deliveryObserver != null)
        {
            if(s.charAt(s.length()-1) == ' ')
            {
                s.deleteCharAt(s.length()-1);
            }
            // The token text follows "(token" directly, without a space.
            s.append(". A delivery observer is observing this message (token");
            s.append(token != null ? token.toString(): "null");
            s.append(") ");
        }

        if(s.charAt(s.length()-1) == ' ')
        {
            s.deleteCharAt(s.length()-1);
        }
        // Masked to 0..255, so a hint byte of 0x80 prints as 128.
        s.append(". The message has a relay id hint ");
        s.append(header.getRelayIdHint() & 0xFF);
        return s.toString();
    }

    /**
     * Multi-line ON/OFF breakdown of the six status flag bits, with the packet id printed
     * unsigned, so -1 shows as 65535.
     */
    private String logStatusPacket(int packetId, short flags)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("processed STATUS packet id [").append(0xFFFF & packetId).append("]\n");
        sb.append("Ack Requested: ");
        if ((flags & 1) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        sb.append("\nPacket List: ");
        if ((flags & 2) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        sb.append("\nResponse Requested: ");
        if ((flags & 4) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        sb.append("\nResponse: ");
        if ((flags & 8) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nData Available: ");
        if ((flags & 0x10) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        sb.append("\nPause: ");
        if ((flags & 0x20) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        return sb.toString();
    }

    /**
     * Same kind of breakdown for ping's response, record-route and trigger bits.
     */
    private String logPingPacket(int packetId, short flags)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("processed PING packet id [").append(0xFFFF & packetId).append("]\n");
        sb.append("Response: ");
        if ((flags & 1) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nRecord Packet Route: ");
        if ((flags & 2) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nEnable Trigger: ");
        if ((flags & 4) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        return sb.toString();
    }

    /**
     * A header line plus the count for a batch of acks of the named kind.
     */
    private String logAckPacket(int numOfAcks, String packetName)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("processing ").append(packetName).append(" packet\n");
        sb.append("Number of ").append(packetName).append("'s: ").append(numOfAcks);
        return sb.toString();
    }

    /**
     * Spells out data flag bits 1 through 0x40 from already shifted flags; higher bits, such as
     * 128 for a partial response, are not shown.
     */
    private String logDataPacket(int packetId, short flags)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("processed DATA packet id [").append(0xFFFF & packetId).append("]\n");
        sb.append("Ack Requested: ");
        if ((flags & 1) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nContains Fragment: ");
        if ((flags & 2) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nDon't Fragment: ");
        if ((flags & 4) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nOrdered: ");
        if ((flags & 8) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nRequest: ");
        if ((flags & 0x10) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nResponse: ");
        if ((flags & 0x20) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }
        sb.append("\nEnable Trigger: ");
        if ((flags & 0x40) != 0)
        {
            sb.append("ON");
        }
        else
        {
            sb.append("OFF");
        }

        return sb.toString();
    }

    /**
     * Total over all instances since class load or the last reset.
     */
    static public long getPackageDroppedCount() {
        return packageDroppedCount;
    }

    /**
     * Resets the shared total for every instance at once.
     */
    static public void resetPackageDroppedCount() {
        packageDroppedCount = 0;
    }
}
