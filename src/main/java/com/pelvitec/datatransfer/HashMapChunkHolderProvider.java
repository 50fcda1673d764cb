/*
 * Supplies ChunkHolders backed by a HashMap from chunk to a Boolean flag, through one lazily
 * created provider instance. Each getNewChunkHolder call returns a new holder whose map starts
 * with the requested capacity.
 */
package com.pelvitec.datatransfer;

import java.util.HashMap;
import java.util.Set;

public class HashMapChunkHolderProvider implements ChunkHolderProvider {

  /**
   * Initialized by the JVM on the first getInstance call, so the provider is built once and only
   * when needed.
   */
  private static class SingletonHolder {

    private static final HashMapChunkHolderProvider INSTANCE =
      new HashMapChunkHolderProvider();
  }

  private HashMapChunkHolderProvider() {
  }
  public static HashMapChunkHolderProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public ChunkHolder getNewChunkHolder(int size) {
    return new HashMapChunkHolder(size);
  }

  private class HashMapChunkHolder implements ChunkHolder {

    HashMap<Chunk, Boolean> map;

    public HashMapChunkHolder(int size) {
      // size is only the initial HashMap capacity, not a limit; the map grows past it as chunks
      // are put.
      map = new HashMap<Chunk, Boolean>(size);
    }

    @Override
    public Set<Chunk> chunks() {
      // Returns the map's live key view, so removing a chunk through it also removes its flag.
      return map.keySet();
    }

    @Override
    public void clear() {
      map.clear();
    }

    @Override
    public Boolean get(Chunk key) {
      // Gives null for a chunk that was never put, as HashMap.get does.
      return map.get(key);
    }

    @Override
    public void put(Chunk key, Boolean value) {
      map.put(key, value);
    }

    @Override
    public Boolean remove(Chunk key) {
      return map.remove(key);
    }

    @Override
    public int size() {
      return map.size();
    }
  }
}
