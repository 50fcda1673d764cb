/*
 * Declares a single comparison between two folders, used as a pluggable display ordering.
 */
package com.pelvitec.Z7.util;

public interface FolderSorting {
  int compareFolder(FolderComparable o1, FolderComparable o2);
}
