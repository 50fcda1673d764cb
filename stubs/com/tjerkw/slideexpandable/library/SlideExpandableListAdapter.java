// Stands in for the SlideExpandableListView library's SlideExpandableListAdapter (not served here): a row's toggle view shows or hides its expandable view.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SlideExpandableListAdapter implements WrapperListAdapter {

    private final ListAdapter mWrapped;
    private final int mToggleButtonId;
    private final int mExpandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        mWrapped = wrapped;
        mToggleButtonId = toggleButtonId;
        mExpandableViewId = expandableViewId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = mWrapped.getView(position, convertView, parent);
        View toggle = view.findViewById(mToggleButtonId);
        final View expandable = view.findViewById(mExpandableViewId);
        if (toggle != null && expandable != null) {
            // The wrapped adapter binds the expandable view's visibility; the toggle flips it.
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visibility = expandable.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    expandable.setVisibility(visibility);
                    if (mWrapped instanceof OnExpandListener) {
                        ((OnExpandListener) mWrapped).onItemOpenChanged(position, visibility);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mWrapped.isEmpty();
    }
}
