/*
 * Drives the Sync command loop for one folder. syncWithOptions encodes each request with
 * Serializer, posts it through the task, and hands the body to a provider chosen by the folder's
 * content target. It repeats while the provider or the request asks for more. The response object
 * carries the sync key from one round to the next. Subclasses may override contentReceived to
 * consume each round's result and start a fresh response. Flags kept on the task record which
 * option packets were already sent, so the options sent depend on earlier syncs on the same task.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.task.ExchangeSyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public abstract class ContentSync<T extends SyncCollection> {
    private static final String TAG = "ContentSyncTarget";
    private static final boolean DEBUG_CAPTURE = false;
    /**
     * Shared with subclasses; supplies the connection info, logging, HTTP posting and the
     * option-packet flags that persist across calls.
     */
    protected ExchangeSyncTask mTask;

    /**
     * 240 seconds, used instead of COMMAND_TIMEOUT when the response reports an initial sync.
     */
    static final int INITIAL_TIMEOUT = 240*1000;

    // Maximum number of loops
    static final int MAX_LOOPING_COUNT = 3;
    // Maximum vs. default timeouts
    static final int COMMAND_TIMEOUT = 2 * 60 * 1000;
    private boolean mVersion2003;
    private boolean mVersion2010;
    private boolean mSupportsMime;

    /**
     * The protocol and MIME flags are read once here, so later changes to the connection info are
     * not seen by this instance.
     */
    public ContentSync(ExchangeSyncTask task) {
        this.mTask = task;
        this.mVersion2003 = task.getSyncService().getConnectionInfo().isProtocolVersionUnder2007();
        this.mVersion2010 = task.getSyncService().getConnectionInfo().isProtocolVersionEquals2010();
        // MIME support is enabled for Hotmail connections
        mSupportsMime = task.getSyncService().getConnectionInfo().isHotmail();
    }

    protected boolean isVersion2003() {
        return mVersion2003;
    }

    protected boolean isVersion2010() {
        return mVersion2010;
    }

    protected boolean supportsMime() {
        return mSupportsMime;
    }

    /**
     * Hook called after each round's response is parsed. Returning true lets syncWithOptions
     * either return the response marked handled or start a new response for the next round. The
     * base version returns false, so every round accumulates into one response.
     */
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse syncResponse) throws EasException{
        return false;
    }

    /**
     * Builds an empty response for one round, seeded with the given sync key, the request's
     * truncation size when properties exist, and the folder's server id as the commands'
     * collection id.
     */
    private EasSyncResponse<T> initResponse(EasSyncRequest<T> request, String syncKey) {
        EasSyncResponse<T> response = new EasSyncResponse<>(syncKey);

        response.setSyncKey(syncKey);

        final SyncProperties syncProperties = request.getSyncProperties();
        if (syncProperties != null) {
            response.setTruncationSize(syncProperties.getTruncationSize());
        }

        response.getCommands().setCollectionId(request.getSyncFolder().getServerId());

        return response;
    }

    /**
     * Uses the request's own properties; syncWithOptions lets a caller send different options for
     * the same request.
     */
    protected EasSyncResponse sync(EasSyncRequest<T> request) throws EasException {
        return syncWithOptions(request, request.getSyncProperties());
    }

    /**
     * Runs one Sync round per pass until redo ends. redo comes from the provider's parse result,
     * is forced off by an empty body or too many looping rounds, and is forced on when a handled
     * round leaves more to send.
     */
    protected EasSyncResponse syncWithOptions(EasSyncRequest<T> request, SyncProperties properties) throws EasException {
        EasSyncResponse<T> response = null;
        boolean redo = true;
        int loopingCount = 0;
        String syncKey = request.getSyncKey();
        response = initResponse(request, syncKey);

        // Built once and reused for every round of this call.
        SyncPropertiesSerializer easOptions = new SyncPropertiesSerializer(properties, isVersion2003(), isVersion2010(), supportsMime());
        Folder syncFolder = request.getSyncFolder();

        // A fresh provider is built for each call; an unsupported content target throws before
        // anything is sent.
        AbstractSyncProvider<T> syncProvider = (AbstractSyncProvider<T>) getSyncProvider(syncFolder.getContentTarget());

        while (redo) {
            // Read per round from the current response: an initial round sends only the supported
            // tags and gets the longer timeout, while later rounds send options and pending local
            // changes.
            boolean isInitialSync = response.isInitialSync();
            Serializer s = new Serializer();
            try {
                // Sync / Collections / Collection; the class tag is only sent before 2010
                if (isVersion2010()) {
                    s.start(5)
                    .start(28)
                    .start(15)
                    .data(11, response.getSyncKey())
                    .data(18, syncFolder.getServerId());
                } else {
                    String collectionClass = syncFolder.getCollectionClass();

                    s.start(5)
                    .start(28)
                    .start(15)
                    .data(16, collectionClass)
                    .data(11, response.getSyncKey())
                    .data(18, syncFolder.getServerId());
                }

                if(!isInitialSync) {

                    // The task's flags make the first non-initial round on this task send options
                    // with serialize(s, true) and the next one with false, both adding element 30
                    // with value 0 on 2010; later rounds omit that element.
                    if(!mTask.isSyncFirstPacketSettingsSent()) {
                        if (isVersion2010()) {
                            s.data(30, 0);
                        }
                        easOptions.serialize(s, true);
                        mTask.setSyncFirstPacketSettingsSent(true);
                    } else if(!mTask.isSyncOrdinaryPacketSettingsSent()) {
                        if (isVersion2010()) {
                            s.data(30, 0);
                        }
                        easOptions.serialize(s, false);
                        mTask.setSyncOrdinaryPacketSettingsSent(true);
                    } else {
                        easOptions.serialize(s, false);
                    }

                    // Recorded on the response even when null or without changes.
                    ExchangeSyncContent<T> sentLocalChanges = sendLocalChanges(request, syncProvider, s);

                    response.putSentLocalChanges(sentLocalChanges);
                } else {
                    serializeSupportedTags(response, syncProvider, s);
                }

                // Closes the three elements opened at the top of the request.
                s.end().end().end().done();
            } catch (IOException ex) {
                throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
            }

            mTask.log().i(TAG, "Processing request " + response.getLogInfo());

            // For example 240000 ms on an initial round, 120000 ms otherwise.
            int timeOut = isInitialSync ? INITIAL_TIMEOUT : COMMAND_TIMEOUT;

            mTask.log().v(TAG, "sending Sync request s: " + s.toString());

            // The folder is marked out of sync only while the post runs; if the post throws,
            // setInSync is not reached and the mark stays.
            syncFolder.setOutOfSync();

            EasResponse resp = mTask.sendHttpClientPost("Sync", s.toByteArray(), timeOut);
            syncFolder.setInSync();

            mTask.log().v(TAG, "response: " + resp);

            try {
                mTask.checkEasHttpResponseCode(resp.getCode());

                InputStream is = resp.getEntity().getInputStream();
                int contLen = resp.getContentLength();
                // A body is parsed when its length is positive, or unknown (-1) with bytes already
                // available; a zero length, or an unknown length with nothing readable, ends the
                // loop.
                if (contLen > 0 || (contLen == -1 && is != null && is.available() > 0)) {
                    redo = syncProvider.parseResponse(response, is);
                } else {
                    // Empty response body; nothing more to fetch
                    mTask.log().v(TAG, "response with empty body.");
                    redo = false;
                }

                mTask.log().d(TAG, "Received server response:\n" + response);
            }
            catch (IOException e) {
                mTask.log().e(TAG, "response parsing failed", e);

                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            } catch (ParseException e) {
                mTask.log().e(TAG, "response parsing failed", e);

                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            } finally {
                // Runs on success and on every status or parse failure, so the body is consumed
                // before any exception propagates.
                EasResponse.consumeContent(resp);
            }

            // Set before contentReceived sees the response, from whether the provider reported
            // more to fetch.
            response.setFinal(!redo);

            if (contentReceived(request, response)) {
                // Handled content plus pending outgoing data forces another round even if the
                // server had nothing more.
                if (request.hasMoreToSend()) {
                    redo = true;
                }

                if (!redo) {
                    response.setAlreadyHandled(true);

                    return response;
                }

                mTask.log().d(TAG, "Response cleared");

                // Handled commands are dropped; the next round starts from a clean response but
                // keeps the latest sync key.
                response = initResponse(request, response.getSyncKey());
            }

            // Counts consecutive rounds in which the provider reports looping: with
            // MAX_LOOPING_COUNT 3, counts 1 to 3 continue and the fourth stops the loop. A
            // non-looping round resets the count to 0.
            if (syncProvider.isLooping()) {
                loopingCount++;

                if (redo && loopingCount > MAX_LOOPING_COUNT) {
                    redo = false;
                }
            } else {
                loopingCount = 0;
            }
        }

        // Also covers loops ended by the looping limit, where setFinal(!redo) had just seen redo
        // as true.
        response.setFinal(true);

        return response;
    }

    private ExchangeSyncContent<T> sendLocalChanges(EasSyncRequest<T> request, AbstractSyncProvider<T> syncProvider, Serializer s)
        throws IOException {

        // Changes are serialized only when present and non-empty, but the collection is returned
        // either way.
        ExchangeSyncContent<T> localChanges = request.getPendingLocalChanges();

        if (localChanges != null && localChanges.hasChanges()) {
            mTask.log().d(TAG, "Sending local changes");

            syncProvider.sendLocalChanges(s, localChanges);
        }

        return localChanges;
    }

    private void serializeSupportedTags(EasSyncResponse<T> response, AbstractSyncProvider<T> syncProvider, Serializer s) throws IOException{
        // When the provider gives no supported tags, no element is written at all.
        if(syncProvider.getSupportedTags() != null) {
            s.start(32);
            for(int supportedTag : syncProvider.getSupportedTags()) {
                s.tag(supportedTag);
            }
            s.end();
        }
    }

    /**
     * Email and Contacts providers get the pre-2007 flag and Calendar gets the protocol version;
     * any other target throws CODE_SYNC_PROVIDER_NOT_IMPLEMENTED.
     */
    private AbstractSyncProvider getSyncProvider(ExchangeSyncTask.SyncTarget syncTarget) throws EasException{
        AbstractSyncProvider provider = null;
        switch (syncTarget) {
        case Email:
            provider = new EmailSyncProvider(mVersion2003, mTask.getAttachmentPathCalculator());
            break;
        case Calendar:
            provider = new CalendarSyncProvider(mTask.getSyncService().getConnectionInfo().getProtocolVersion());
            break;
        case Contacts:
            provider = new ContactsSyncProvider(mVersion2003);
            break;
        default:
            throw new EasException(EasException.CODE_SYNC_PROVIDER_NOT_IMPLEMENTED, "SyncProvider is not implemented");
        }

        return provider;
    }
}
