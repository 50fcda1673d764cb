package com.pelvitec.Z7.util;

import com.pelvitec.util.IntArrayMap;

public class FixedFolderSorting implements FolderSorting {

  /**
   * Special ids in display order; the array index is the rank. For example, id 6 has index 2 and
   * sorts third.
   */
  final static int[] FOLDERS_ORDER =  { 1, 2, 6, 4, 5, 3 };
  static IntArrayMap map = new IntArrayMap();
  static {
    for (int i = 0; i < FOLDERS_ORDER.length; i++) {
      map.put(FOLDERS_ORDER[i], new Integer(i));
    }
  }

  @Override
  public int compareFolder(FolderComparable o1, FolderComparable o2) {
    Integer idx1 = (Integer) map.get(o1.getSpecialId());
    Integer idx2 = (Integer) map.get(o2.getSpecialId());

    // Folders without a fixed position go after all ordered folders
    if (idx1 == null)
      idx1 = new Integer(Integer.MAX_VALUE);
    if (idx2 == null)
      idx2 = new Integer(Integer.MAX_VALUE);

    // Equal ranks fall back to the folder name: same special id, or both unranked. Names must be
    // non-null.
    if (!idx1.equals(idx2))
      return idx1.compareTo(idx2);

    // Sort by name if folders on the same level
    return o1.getFolderName().compareTo(o2.getFolderName());
  }

}
