package com.pelvitec.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A horizontally scrolling strip with the selected item centred, built on the platform Gallery.
 */
public class Z7Gallery extends Z7AdapterView<SpinnerAdapter> {

    private final Gallery mGallery;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyStatus();
        }

        @Override
        public void onInvalidated() {
            updateEmptyStatus();
        }
    };

    public Z7Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGallery = new Gallery(context);
        addView(mGallery, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Focus asked of this view goes to the strip, so keys move its selection.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(Z7Gallery.this, view, position, id);
                }
            }
        });
        mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return mOnItemLongClickListener != null
                        && mOnItemLongClickListener.onItemLongClick(Z7Gallery.this, view, position, id);
            }
        });
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(Z7Gallery.this, view, position, id);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onNothingSelected(Z7Gallery.this);
                }
            }
        });
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mGallery.getAdapter();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        SpinnerAdapter old = mGallery.getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(mObserver);
        }
        mGallery.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        updateEmptyStatus();
    }

    @Override
    public int getSelectedItemPosition() {
        return mGallery.getSelectedItemPosition();
    }
}
