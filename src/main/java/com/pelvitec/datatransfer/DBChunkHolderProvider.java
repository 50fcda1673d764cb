/*
 * Hands out ChunkHolder instances through one lazily created provider instance. Each
 * getNewChunkHolder call ignores its size argument and returns a new inner holder.
 */
package com.pelvitec.datatransfer;

import java.util.Set;

/**
 * Provides ChunkHolder stored in database. This is still not implemented
 */
public class DBChunkHolderProvider implements ChunkHolderProvider {

  /**
   * The JVM initializes this nested class only when getInstance first reads INSTANCE, so the
   * single provider is created once, on first use.
   */
  private static class SingletonHolder {

    private static final DBChunkHolderProvider INSTANCE =
      new DBChunkHolderProvider();
  }

  /**
   * Private so that getInstance is the only way to obtain the provider.
   */
  private DBChunkHolderProvider() {

  }

  public static DBChunkHolderProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public ChunkHolder getNewChunkHolder(int size) {
    // The size hint is not used here; each call yields a fresh holder object.
    return new DBChunkHolder();
  }

  private class DBChunkHolder implements ChunkHolder {

    @Override
    public Set<Chunk> chunks() {
      return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public Boolean get(Chunk key) {
      return null;
    }

    @Override
    public void put(Chunk key, Boolean value) {

    }

    @Override
    public Boolean remove(Chunk key) {
      return null;
    }

    @Override
    public int size() {
      return 0;
    }

  }

}
