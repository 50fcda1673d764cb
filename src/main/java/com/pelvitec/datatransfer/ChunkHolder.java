package com.pelvitec.datatransfer;

import java.util.Collection;

/**
 * A simple interface for a chunk holder
 */
public interface ChunkHolder {
    public void clear();
    public int size();
    public Collection<Chunk> chunks();
    /**
     * The value is true once getNextChunk has handed the chunk out, and false while it waits.
     */
    public Boolean get(Chunk chunk);
    public void put(Chunk chunk, Boolean resetState);
    public Boolean remove(Chunk chunk);
}
