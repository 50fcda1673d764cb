/*
 * Gathers the result of one Sync exchange: the server commands, the Responses object, the local
 * changes that were sent upstream, and flags for truncation, handling and finality. It also keeps
 * the sync key that was used to send the request, apart from the sync key it inherits.
 */
package com.pelvitec.eas.protocol.entity;

/**
 * Container object for response information from a Sync operation.
 *
 */
public class EasSyncResponse<T extends SyncCollection> extends EasSyncKeyContainer {

    /**
     * Fixed at construction and separate from the inherited sync key, which starts at the initial
     * key until setSyncKey is called.
     */
    private final String mOriginalSyncKey;
    private ExchangeSyncContent<T> mCommands;
    /**
     * Local changes which were sent upstream with this sync.
     */
    private ExchangeSyncContent<T> mLocalChanges;

    private boolean m_alreadyHandled = false;
    private Responses mResponses = new Responses();

    private int mTruncationSize = 0;
    
    private boolean mFinal;

    /**
     * Stores serverContent as given; getLogInfo and toString dereference it, so it must not be
     * null.
     */
    public EasSyncResponse(ExchangeSyncContent<T> serverContent, String originalSyncKey) {
        mCommands = serverContent;
        mOriginalSyncKey = originalSyncKey;
    }

    /**
     * Starts from an empty ExchangeSyncContent so that commands are never null.
     */
    public EasSyncResponse(String originalSyncKey) {
        this(new ExchangeSyncContent<T>(), originalSyncKey);
    }

    public ExchangeSyncContent<T> getCommands() {
        return mCommands;
    }

    public Responses getResponses() {
        return mResponses;
    }

    public String getOriginalSyncKey() {
        return mOriginalSyncKey;
    }

    public void setTruncationSize(int truncationSize) {
        mTruncationSize = truncationSize;
    }

    public int getTruncationSize() {
        return mTruncationSize;
    }

    public String getLogInfo() {
        return "SyncKey: " + getSyncKey() + "; collectionId: " + getCommands().getCollectionId();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(256);
        result.append("===============START EasSyncResponse Content    ===============\n");

        result.append(mCommands.toString());

        result.append(mResponses.toString());

        result.append("===============EasSyncResponse Content END      ===============\n");
        return result.toString();
    }

    public boolean isAlreadyHandled() {
        return m_alreadyHandled;
    }

    public void setAlreadyHandled(boolean v) {
        m_alreadyHandled = v;
    }

    public ExchangeSyncContent<T> getSentLocalChanges() {
        return mLocalChanges;
    }

    /**
     * The first call keeps the given object, and later calls merge into that same object through
     * addChanges, so a response that sends local changes in several rounds keeps all of them.
     */
    public void putSentLocalChanges(ExchangeSyncContent<T> localChanges) {
        if(mLocalChanges != null) {
            mLocalChanges.addChanges(localChanges);
        } else {
            mLocalChanges = localChanges;
        }
    }

    public boolean isFinal() {
        return mFinal;
    }

    public void setFinal(boolean isFinal) {
        mFinal = isFinal;
    }
   

}
