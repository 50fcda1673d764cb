package com.pelvitec.datatransfer;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileChunkerProvider implements ChunkerProvider {

  /**
   * Represents Chunk implementation that works upon RandomAccessFile target
   */
  private class RandomAccessFileChunk extends Chunk<RandomAccessFile> {

    protected RandomAccessFileChunk(
      int offset, int length, int sequence, RandomAccessFile randomAccessFile) {
      super(offset, length, sequence);
      super.setTarget(randomAccessFile);
    }

    /**
     * Read data from file.
     *
     * @return read data
     * @throws IOException if something goes wrong
     */
    @Override
    public byte[] readFromTarget() throws IOException {
      byte[] chunkBuff = new byte[length];
      // All chunks share one RandomAccessFile and its single file pointer, so seek, read and
      // restore must not interleave with other chunks.
      synchronized (target) {
        // The caller's file position is saved and restored so that reading a chunk does not move
        // it.
        long filePointer = target.getFilePointer();
        target.seek(offset);
        // Throws EOFException if the file ends before offset + length.
        target.readFully(chunkBuff);
        target.seek(filePointer);
      }
      return chunkBuff;
    }

    /**
     * Write data into file at specified position.
     *
     * @param data the data to write
     * @throws IllegalArgumentException, IOException
     */
    @Override
    public void writeToTarget(byte[] data) throws IllegalArgumentException,
      IOException {
      long filePointer = target.getFilePointer();
      synchronized (target) {
        target.seek(offset);
        target.write(data);
        target.seek(filePointer);
      }
    }
  }

  /**
   * Represents Chunker implementation that works upon RandomAccessFile target
   */
  private class RandomAccessFileChunker extends Chunker<RandomAccessFile> {

    private long mFullSize;
    private RandomAccessFile mFile;

    private RandomAccessFileChunker(ChunkHolderProvider chunkHandlerProvider) {
      super(chunkHandlerProvider);
    }

    /**
     * Closes opened target.
     */
    @Override
    public void close() throws IOException {
      mFile.close();
    }

    /**
     * Gets total file size.
     */
    @Override
    public long getTotalSize() {
      return mFullSize;
    }

    /**
     * Inits Chunks information from provided target.
     *
     * @throws IOException              if something goes wrong.
     * @throws IllegalArgumentException if something goes wrong.
     */
    @Override
    public void initChunksFromTarget(RandomAccessFile file) throws IOException,
      IllegalArgumentException {
      super.initChunksFromTarget(file);
      mFile = file;
      mFullSize = file.length();
      // Chunk offsets and lengths are ints, so a file longer than Integer.MAX_VALUE bytes cannot
      // be described.
      if (mFullSize > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Too big file: " + mFullSize + " > "
          + Integer.MAX_VALUE);
      }
      // Capacity is the chunk count plus one. For example, 100000 bytes with a max chunk size of
      // 32768 gives 3 + 1 = 4, and four chunks are created.
      this.mChunks = mChunkHolderProvider
        .getNewChunkHolder((int) (mFullSize / mChunkMaxSize) + 1);
      // creates new Chunks with loaded flag equal to 'false'.
      int offset = 0;
      int c = 0;
      // An empty file produces no chunks and mTotalNumChunks becomes 0.
      while (offset < mFullSize) {
        // Only the last chunk can be shorter. In the example above it is 100000 - 98304 = 1696
        // bytes.
        int chunkSize = (int) Math.min(mChunkMaxSize, mFullSize - offset);
        mChunks.put(new RandomAccessFileChunk(offset, chunkSize, c++, file),
          false);
        offset += mChunkMaxSize;
      }
      mTotalNumChunks = mChunks.size();
    }

    /**
     * Changes the size of the file.
     */
    @Override
    public void resizeTarget(long newSize) throws IOException,
      IllegalArgumentException, IllegalStateException {
      // Once a chunk has been handed out, the chunk layout must stay fixed.
      if (newSize < 0 || newSize > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Invalid new size: " + newSize);
      } else if (mChunkRequested) {
        throw new IllegalStateException(
          "Can't change file size after chunk requested");
      }
      // Resizing rebuilds every chunk with its loaded flag set to false. When the length is
      // already equal, nothing is rebuilt.
      if (mFile.length() != newSize) {
        mFile.setLength(newSize);
        initChunksFromTarget(mFile);
      }
    }
  }

  private static class SingletonHolder {

    private static final RandomAccessFileChunkerProvider INSTANCE =
      new RandomAccessFileChunkerProvider();
  }

  private RandomAccessFileChunkerProvider() {
  }

  public static RandomAccessFileChunkerProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public Chunker getNewChunker(ChunkHolderProvider chunkHandlerProvider) {
    return new RandomAccessFileChunker(chunkHandlerProvider);
  }

}
