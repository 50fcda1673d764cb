package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Adapter over a cursor that a {@link CursorFactory} creates on a worker thread, both for a new
 * factory and again (requery) when the cursor's content changes. The adapter owns its cursors.
 */
public abstract class Z7CursorAdapter extends BaseAdapter {

    private static final String TAG = "Z7CursorAdapter";

    /** Listener type: a newly created cursor is in place. */
    public static final int TYPE_CURSOR_LOADED = 1;
    /** Reason: a new factory was set. */
    public static final int REASON_NEW_FACTORY = 0;
    /** Reason: the content of the previous cursor changed. */
    public static final int REASON_CONTENT_CHANGED = 1;

    public interface OnDataSetChangedListener {
        void onChanged(int type, int reason);
    }

    protected Context mContext;
    protected Cursor mCursor;
    protected boolean mDataValid;
    protected int mRowIDColumn;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CursorFactory mCursorFactory;
    private int mLoadGeneration;
    private OnDataSetChangedListener mOnDataSetChangedListener;

    private final ContentObserver mChangeObserver = new ContentObserver(mHandler) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    };

    public Z7CursorAdapter(Context context, CursorFactory cursorFactory) {
        mContext = context;
        changeCursor(cursorFactory);
    }

    public void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
        mOnDataSetChangedListener = listener;
    }

    /** Creates the factory's cursor in the background and shows it when ready. */
    public void changeCursor(CursorFactory cursorFactory) {
        mCursorFactory = cursorFactory;
        load(REASON_NEW_FACTORY);
    }

    /** Shows nothing until the next cursor arrives. */
    public void emptyCursor() {
        mLoadGeneration++;
        changeCursor((Cursor) null);
    }

    /** Called when the content of the cursor changed: queries the factory again. */
    protected void onContentChanged() {
        load(REASON_CONTENT_CHANGED);
    }

    private void load(final int reason) {
        final CursorFactory factory = mCursorFactory;
        final int generation = ++mLoadGeneration;
        if (factory == null) {
            return;
        }
        new Thread(TAG) {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = factory.createCursor();
                    if (cursor != null) {
                        // Fills the cursor window here rather than on the UI thread.
                        cursor.getCount();
                    }
                } catch (RuntimeException e) {
                    Z7Logger.e(TAG, "cursor creation failed", e);
                }
                final Cursor created = cursor;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (created != null) {
                            factory.utilizeCursor(created);
                        }
                        if (generation != mLoadGeneration) {
                            if (created != null) {
                                created.close();
                            }
                            return;
                        }
                        changeCursor(created);
                        if (mOnDataSetChangedListener != null) {
                            mOnDataSetChangedListener.onChanged(TYPE_CURSOR_LOADED, reason);
                        }
                    }
                });
            }
        }.start();
    }

    /** Replaces the cursor; the old one is closed. */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        if (old != null) {
            old.unregisterContentObserver(mChangeObserver);
            old.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
            mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIDColumn = -1;
            mDataValid = false;
            notifyDataSetInvalidated();
        }
        if (old != null) {
            old.close();
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mDataValid && mCursor != null) {
            mCursor.moveToPosition(position);
            return mCursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v = convertView != null ? convertView
                : newView(mContext, mCursor, parent, getItemViewType(position));
        bindView(v, mContext, mCursor);
        return v;
    }

    /** Makes a row view of the view type for the cursor's current row. */
    public abstract View newView(Context context, Cursor cursor, ViewGroup parent, int viewType);

    /** Binds the cursor's current row to a row view. */
    public abstract void bindView(View view, Context context, Cursor cursor);
}
