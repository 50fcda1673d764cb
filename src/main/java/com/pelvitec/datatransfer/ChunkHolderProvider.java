/*
 * Supplies a chunk holder; chunkers pass their expected chunk count as the initial size.
 */
package com.pelvitec.datatransfer;

public interface ChunkHolderProvider {
    public ChunkHolder getNewChunkHolder(int initialSize);
}
