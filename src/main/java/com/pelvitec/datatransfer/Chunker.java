package com.pelvitec.datatransfer;

import java.io.IOException;
import java.util.Iterator;

/**
 * A class designed to return a total list
 * of chunks; iterable (returns the next chunk
 * and assigns it if something else requests next)
 */
public abstract class Chunker<T> {

    /**
     * AutomatedAttachmentUploader sets the same size explicitly.
     */
    public static final int DEFAULT_CHUNK_SIZE = 32768;

    protected ChunkHolderProvider mChunkHolderProvider;
    protected ChunkHolder mChunks;
    /**
     * Subclasses set mTotalNumChunks after splitting. mNumChunksDone grows by one per chunkDone
     * call.
     */
    protected int mTotalNumChunks, mNumChunksDone;
    /**
     * This is set by the first getNextChunk and then locks both the chunk size and the target.
     */
    protected boolean mChunkRequested;
    protected int mChunkMaxSize;

    protected T target;

    public Chunker(ChunkHolderProvider h) {
        mChunkHolderProvider = h;
        mChunkMaxSize = DEFAULT_CHUNK_SIZE;
    }

    // Stores the target; subclasses split it into chunks
    public void initChunksFromTarget(T target) throws IOException, IllegalArgumentException {
        // This only stores the target; subclasses call it first and then split.
        if (mChunkRequested) {
            throw new IllegalStateException("Can't initialize after chunks requested");
        }

        this.target = target;
    }

    // Sets the maximum chunk size and clears the previous state
    public void setChunkSize(int size) throws IllegalArgumentException, IOException {
        if (mChunkRequested) {
            throw new IllegalStateException("Chunk size changing not allowed after requesting chunk");
        }

        this.mChunkMaxSize = size;

        // If the chunks was already initialised, re-initialise
        if (mChunks != null) {
            mChunks.clear();
            // Use target if possible
            if (target != null) {
                initChunksFromTarget(target);
            }
        }
    }

    /**
     * This returns true when every other chunk still held has been requested; done chunks are
     * removed and no longer count.
     */
    public boolean isTheChunkLast(Chunk chunk) {
        if (target == null) {
            throw new IllegalStateException("Target not initialized");
        }
        if (mChunks == null) {
            throw new IllegalStateException("Chunks not initialized");
        }

        for (Object cc : mChunks.chunks()) {
            Chunk<T> c = (Chunk<T>) cc;
            if (c != chunk && mChunks.get(c) == false) {
                return false;
            }
        }
        return true;
    }

    // Returns whether there are still chunks not yet requested
    public boolean hasNextChunk() {
        if (target == null) {
            throw new IllegalStateException("Target not initialized");
        }
        if (mChunks == null) {
            throw new IllegalStateException("Chunks not initialized");
        }

        // This is a linear scan on every call.
        for (Object cc : mChunks.chunks()) {
            Chunk<T> c = (Chunk<T>) cc;
            if (mChunks.get(c) == false) {
                return true;
            }
        }
        return false;
    }

    // Returns the next pending chunk marking it requested
    public Chunk<T> getNextChunk() {
        if (target == null) {
            throw new IllegalStateException("Target not initialized");
        }
        if (mChunks == null) {
            throw new IllegalStateException("Chunks not initialized");
        }

        // This is set even when no chunk remains.
        mChunkRequested = true;

        // The order in which chunks are handed out is the holder collection's order.
        for (Chunk c : mChunks.chunks()) {
            if (mChunks.get(c) == false) {
                mChunks.put(c, true);
                return (Chunk<T>)c;
            }
        }

        // null means every chunk held has already been requested.
        return null;
    }

    // Prunes the chunk from the chunks, counting it as done
    public void chunkDone(Chunk<T> c) {
        // Each call counts once, so it must be made once per chunk.
        mChunks.remove(c);
        mNumChunksDone++;
    }

    // Marks the chunk as not requested so it can be requested again
    // WARNING: no cancel will be sent
    public void resetChunk(Chunk<T> c) {
        // The chunk becomes available to getNextChunk again.
        mChunks.put(c, false);
    }

    // Returns the percentage done
    public int getDonePercentage() {
        // Integer division rounds down, so 1 of 3 gives 33; zero chunks gives 0 rather than
        // dividing by zero.
        return mTotalNumChunks == 0 ? 0 : (mNumChunksDone * 100) / mTotalNumChunks;
    }

    // Resizes the target
    public abstract void resizeTarget(long newSize) throws IllegalArgumentException, IllegalStateException, IOException;

    // Returns the total size of the target
    public abstract long getTotalSize();

    // Closes the chunker
    public abstract void close() throws IOException;
}
