package com.pelvitec.datatransfer;

/**
 * The interface is used to provide Chunker instances.
 */
public interface ChunkerProvider {

  /**
   * Gets a new Chunker that will work upon a Chunk holder provided
   * by the specified ChunkHolderProvider
   *
   * @param chunkHolderProvider The provider of the ChunkHolder
   * @return a Chunker instance
   */
  Chunker getNewChunker(ChunkHolderProvider chunkHolderProvider);
}
