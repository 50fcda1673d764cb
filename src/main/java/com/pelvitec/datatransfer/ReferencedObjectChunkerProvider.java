package com.pelvitec.datatransfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chunker provider that serve as a Chunker factory. The Chunker is
 * readonly because it's work upon {@link ObjectReference}
 * object that just keep uri-string to be able to create input-stream
 * described the object internal data which filled via requesting
 * next chunks from potentially different process/thread.
 */
public class ReferencedObjectChunkerProvider implements ChunkerProvider {

  /**
   * Represents Chunk implementation that works upon {@link ObjectReference}
   * instance. Just keep the offset and the length of the Chunk to be able
   * to read data from {@link ObjectReference} instance on demand anywhere (also
   * from remote process).
   */
  private class ReferencedObjectChunk extends Chunk<ObjectReference> {

    protected ReferencedObjectChunk(
      int offset, int length, int sequence, ObjectReference chunker) {
      super(offset, length, sequence);
      super.setTarget(chunker);
    }

    /**
     * Request data via {@link ObjectReference} run in different thread or
     * process.
     *
     * @return returned data.
     * @throws IOException if something goes wrong.
     */
    @Override
    public byte[] readFromTarget() throws IOException {
      byte[] chunkBuff = null;
      // Without a target there is nothing to read, so null is returned.
      if (target == null) {
        return chunkBuff;
      }
      synchronized (target) {
        chunkBuff = new byte[length];
        // The shared stream can only move forward. It is reused only when it has not passed this
        // chunk's offset and reports at least length bytes available.
        if (target.getInputStream() != null &&
          target.getCurrentStreamOffset() <= offset &&
          target.getInputStream().available() >= length) {
          if (target.getCurrentStreamOffset() < offset) {
            // Skips forward over the gap so sequential chunks can be served from one open stream.
            target.getInputStream().skip(offset - target.getCurrentStreamOffset());
          }
          int bytesRead = target.getInputStream().read(chunkBuff);
          while (bytesRead < length) {
            bytesRead += target.getInputStream().read(chunkBuff, bytesRead, chunkBuff.length - bytesRead);
          }
          // Records the new stream position so the next chunk in sequence continues without
          // skipping.
          target.setCurrentStreamOffset(offset+length);
        } else if (target.getUriString() != null) {
          InputStream in = null;
          try {
            in = target.constructInputStream();
            long toSkip = offset;
            while (toSkip > 0) {
              long skipped = in.skip(toSkip);
              if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("Unexpected end of stream");
                skipped = 1;
              }
              toSkip -= skipped;
            }
            int total = 0;
            while (total < length) {
              int n = in.read(chunkBuff, total, length - total);
              if (n < 0) throw new IOException("Unexpected end of stream");
              total += n;
            }
          } finally {
            if (in != null) in.close();
          }
        } else {
          // With neither a usable stream nor a URI, null is returned, the same as when there is no
          // target.
          chunkBuff = null;
        }
      }
      return chunkBuff;
    }

    /**
     * Not implemented: the Chunker provided by this provider is readonly
     * and shouldn't be used to write data.
     */
    @Override
    public void writeToTarget(byte[] data) throws IllegalArgumentException,
      IOException {
      // Chunks from this provider are read-only.
      throw new IllegalArgumentException(
        "Not implemented! ReferencedObjectChunker is for read only");
    }
  }

  /**
   * Represents Chunker implementation that works upon {@link ObjectReference}
   *
   */
  private class ReferencedObjectChunker extends Chunker<ObjectReference> {

    private long mFullSize;

    private ReferencedObjectChunker(ChunkHolderProvider chunkHandlerProvider) {
      super(chunkHandlerProvider);
    }

    /**
     * Closes opened target.
     */
    @Override
    public void close() throws IOException {
      if (target.getInputStream() != null) {
        target.getInputStream().close();
      }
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
    public void initChunksFromTarget(ObjectReference objectReference) throws IOException,
      IllegalArgumentException {
      super.initChunksFromTarget(objectReference);
      // The opened stream is stored on the reference so chunks can read from it sequentially. If
      // there is no URI it is null and no chunks or size are set.
      InputStream in = objectReference.constructInputStream();
      objectReference.setInputStream(in);
      if (in == null) {
        return;
      }
      // The total size is counted on a stream of its own, read to its end, as available() may
      // report less than the whole content.
      InputStream counter = objectReference.constructInputStream();
      mFullSize = 0;
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = counter.read(buffer)) >= 0; ) {
          mFullSize += n;
        }
      } finally {
        counter.close();
      }
      if (mFullSize > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Too big file: " + mFullSize + " > "
          + Integer.MAX_VALUE);
      }
      // Capacity is the chunk count plus one, as in the RandomAccessFile chunker.
      this.mChunks = mChunkHolderProvider
        .getNewChunkHolder((int) (mFullSize / mChunkMaxSize) + 1);
      // creates new Chunks with loaded flag equal to 'false'.
      int offset = 0;
      int c = 0;
      while (offset < mFullSize) {
        int chunkSize = (int) Math.min(mChunkMaxSize, mFullSize - offset);
        // Every chunk points at the chunker's target rather than at the objectReference parameter.
        mChunks
          .put(new ReferencedObjectChunk(offset, chunkSize, c++, target), false);
        offset += mChunkMaxSize;
      }
      mTotalNumChunks = mChunks.size();
    }

    /**
     * Not implemented because ReferencedObjectChunker is readonly.
     */
    @Override
    public void resizeTarget(long newSize) throws IOException, IllegalArgumentException,
      IllegalStateException {
      // A read-only chunker cannot change the size of its source.
      throw new IllegalArgumentException(
        "Not implemented! ReferencedObjectChunker is for read only");
    }
  }

  /**
   * The holder class is loaded on the first getInstance call, so the single instance is created
   * lazily and once.
   */
  private static class SingletonHolder {

    private static final ReferencedObjectChunkerProvider INSTANCE =
      new ReferencedObjectChunkerProvider();
  }

  private ReferencedObjectChunkerProvider() {

  }

  public static ReferencedObjectChunkerProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public Chunker<ObjectReference> getNewChunker(ChunkHolderProvider chunkHandlerProvider) {
    return new ReferencedObjectChunker(chunkHandlerProvider);
  }

}
