/*
 * Supplies ChunkHolders that keep chunks and their Boolean flags in two parallel ArrayLists, so
 * the flag for the chunk at index i sits at index i in flags. Lookups go through indexOf, which
 * compares with Chunk.equals and scans linearly.
 */
package com.pelvitec.datatransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListChunkHolderProvider implements ChunkHolderProvider {

  private static class SingletonHolder {

    private static final ListChunkHolderProvider INSTANCE =
      new ListChunkHolderProvider();
  }

  private ListChunkHolderProvider() {

  }

  public static ListChunkHolderProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public ChunkHolder getNewChunkHolder(int size) {
    return new ListChunkHolder(size);
  }

  private class ListChunkHolder implements ChunkHolder {

    /**
     * chunks and flags must stay the same length and index-aligned; put, remove and clear each
     * change both lists together.
     */
    List<Chunk> chunks;
    List<Boolean> flags;

    public ListChunkHolder(int size) {
      chunks = new ArrayList<Chunk>(size);
      flags = new ArrayList<Boolean>(size);

    }

    @Override
    public Collection<Chunk> chunks() {
      // Returns the backing list itself, not a copy.
      return chunks;
    }

    @Override
    public void clear() {
      chunks.clear();
      flags.clear();
    }

    @Override
    public Boolean get(Chunk key) {
      // A chunk that is absent reads as true, whereas the map-based holder would give null for it.
      int ind = chunks.indexOf(key);
      return (ind >= 0)?flags.get(chunks.indexOf(key)):true;
    }

    @Override
    public void put(Chunk key, Boolean value) {
      // Appends a new chunk with its flag, or overwrites the flag in place, so a chunk is never
      // stored twice.
      int ind = chunks.indexOf(key);
      if (ind == -1) {
        chunks.add(key);
        flags.add(value);
      } else {
        flags.set(ind, value);
      }
    }

    @Override
    public Boolean remove(Chunk key) {
      int ind = chunks.indexOf(key);
      // An absent chunk yields false; otherwise the removed flag is returned and every later entry
      // shifts down by one in both lists, keeping them aligned.
      Boolean result = false;
      if (ind >= 0) {
        chunks.remove(ind);
        result = flags.remove(ind);
      }
      return result;
    }

    @Override
    public int size() {
      return chunks.size();
    }
  }
}
