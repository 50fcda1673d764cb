// Stands in for the SlideExpandableListView library's OnExpandListener (not served here).
package com.tjerkw.slideexpandable.library;

public interface OnExpandListener {
    /** visibility is the expandable view's new visibility, View.VISIBLE or View.GONE. */
    void onItemOpenChanged(int position, int visibility);
}
