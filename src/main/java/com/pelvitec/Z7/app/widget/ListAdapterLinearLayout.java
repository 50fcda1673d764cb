package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.AttachmentAdapter;

import java.util.ArrayList;

/**
 * A linear layout that creates its children from a ListAdapter and offers
 * list view like header/footer views and item listeners.
 */

public class ListAdapterLinearLayout extends LinearLayout {

	@SuppressWarnings("unused")
    private static final String TAG = "LinearListAdapterLayout"; 

	/**
	 * The id of an existing resource is reused as a view tag key, because setTag(int, Object) only
	 * accepts keys that are resource ids.
	 */
	private static final int LISTENER = R.id.footer_section;

	private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Headers and footers are listed in the order they were added, and are passed to
     * HeaderViewListAdapter when the adapter is set.
     */
    private ListView mEnclosingListView;
    private ArrayList<ListView.FixedViewInfo> mHeaders;
    private ArrayList<ListView.FixedViewInfo> mFooters;

    private ListAdapter mAdapter;
    private DataSetObserver mDataObserver;

	/**
	 * When collapsible and holding more than one row, only row 0 stays visible while collapsed;
	 * every later row follows mExpanded.
	 */
	private boolean mCollapsible = false;
    private boolean mExpanded = false;
    private int mCollapserResId = -1;
    private int mCollapseButtonResId = -1;
    private int mExpandButtonResId = -1;
    private int[] mHiddenWhenCollapsed;
    private int[] mHiddenWhenExpanded;

    private boolean mDrawDividers;

    /**
     * A layout resource id inflated between rows; null turns dividers off, and mDrawDividers
     * always mirrors that.
     */
    private Integer mDivider;
    
    private OnItemClickListener mInternalClickListener;
    private OnCreateContextMenuListener mInternalContextMenuListner;
    private OnFocusChangeListener mInternalFocusListener;
    private OnTouchListener mInternalTouchListener;
    private OnSelectedListener mInternalSelectedListener;
    
    private OnVisibilityChangeListener mVisibilityChangeListener;

    /**
     * The listener runs after super, so it sees the new selected state.
     */
    @Override
    public void setSelected(boolean selected) {
	    super.setSelected(selected);
	    if (mInternalSelectedListener != null) {
	    	mInternalSelectedListener.onSelectedListener(this, selected);
	    }
    };
    
    public ListAdapterLinearLayout(Context context) {
    	super(context);
        init(context);
    }

    public ListAdapterLinearLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mHeaders = new ArrayList<ListView.FixedViewInfo>();
        mFooters = new ArrayList<ListView.FixedViewInfo>();
        mDrawDividers = false;
        // Only used to create the FixedViewInfo holders for the
        // fixed views (header/footer).
        mEnclosingListView = new ListView(context);
    }

    /**
     * Rebuilds every child from the adapter on each call, passing a null convertView so nothing is
     * recycled. It calls super.removeAllViews because the override below also drops the headers,
     * footers and adapter.
     */
    private void populate() {
        super.removeAllViews();
        if (mAdapter != null) {
        	int count = mAdapter.getCount();
        	for (int i = 0; i < count; i++) {

                // Create each child from the adapter data
        		View v = mAdapter.getView(i, null, this);

        		// Set listeners
        		InternalOnEventListener listener = new InternalOnEventListener(i);
                if (mInternalClickListener != null || v.getTag(LISTENER) != null) {
            		v.setFocusable(true);
                    v.setOnClickListener(listener);
                }
                
                if (mInternalContextMenuListner != null) {
            		v.setFocusable(true);
                	v.setOnCreateContextMenuListener(listener);
                }
                
                if (mInternalFocusListener != null) {
                	v.setFocusable(true);
                	v.setOnFocusChangeListener(listener);
                }
                
                if (mInternalTouchListener != null) {
                	v.setFocusable(true);
                	v.setOnTouchListener(listener);
                }
                
                if (v.getBackground() == null) {
                }

                // With a single row, no toggle is shown and nothing is hidden.
                if (mCollapsible && count > 1) {
	                if (i == 0) {
	                	// Row 0's layout must contain an ImageView with the collapser id.
	                	ImageView iv = (ImageView) v.findViewById(mCollapserResId);
	                	iv.setVisibility(View.VISIBLE);
	                	// This replaces any focus listener attached above for row 0, so focus on
	                	// row 0 is handed to the toggle button.
	                	v.setOnFocusChangeListener(new ItemFocusPasser(iv));
	                	if (mExpanded) {
	                		iv.setImageResource(mCollapseButtonResId);
                            iv.setContentDescription(mContext.getString(R.string.content_desc_attachment_arrow_down));
	                	} else {
	                		iv.setImageResource(mExpandButtonResId);
                            iv.setContentDescription(mContext.getString(R.string.content_desc_attachment_arrow_up));
	                	}

	                	iv.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								toggleExpanded();
							}
	                	});
	                	
	                	// The count shown is every row but the first, including fixed views when
	                	// the adapter is wrapped. For example, 4 rows show "+3".
	                	if (v.findViewById(R.id.hidden_rows)!= null){
	                		View tv = v.findViewById(R.id.hidden_rows);
	                		tv.setVisibility(View.VISIBLE);
	                		
	                		if(tv != null && tv instanceof TextView){
	                			((TextView)tv).setText("+"+(count-1));
	                		}
	                	}
	                } else {
	                	v.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
	                }
	 
	                setChildVisibilities(v);
                }
                setSpecialBackground(v, i, count);
                addView(v);
                // Dividers are hidden while rows are collapsed, and never added after the last row.
                // For example, 3 rows plus 2 dividers give 5 children.
                if (mDrawDividers && i+1 < count) {
                	View divider = mInflater.inflate(mDivider, null);
                	if (mCollapsible && !mExpanded) {
                		divider.setVisibility(View.GONE);
                	}
                	addView(divider);
                }
        	}
        }
    }

    /**
     * Must be called before setAdapter, because populate reads these fields. Null id arrays become
     * empty arrays, so the visibility loops need no null checks.
     */
    public void makeCollapsable(int resourceId, int collapseIconId, int expandIconId, int[] idsHiddenWhenExpanded, int[] idsHiddenWhenCollapsed) {
    	mCollapsible = true;
    	mCollapserResId = resourceId;
    	mCollapseButtonResId = collapseIconId;
    	mExpandButtonResId = expandIconId;
    	
    	mHiddenWhenCollapsed = (idsHiddenWhenCollapsed == null) ? new int[0] : idsHiddenWhenCollapsed;
    	mHiddenWhenExpanded = (idsHiddenWhenExpanded == null) ? new int[0] : idsHiddenWhenExpanded;
    }

    /**
     * Flips the state on the existing children without repopulating; child 0 is taken as the
     * collapser row. Throws if makeCollapsable was never called.
     */
    public void toggleExpanded() {
    	if (!mCollapsible) {
    		throw new IllegalStateException("View not made collapsible.");
    	}

    	mExpanded = !mExpanded;
    	int count = getChildCount();
    	View v = getChildAt(0);

    	ImageView iv = (ImageView) v.findViewById(mCollapserResId);
    	iv.setImageResource(mExpanded ? mCollapseButtonResId : mExpandButtonResId);
        if (mExpanded) {
            iv.setContentDescription(mContext.getString(R.string.content_desc_attachment_arrow_down));
        } else {
            iv.setContentDescription(mContext.getString(R.string.content_desc_attachment_arrow_up));
        }

    	setChildVisibilities(v);
    	setSpecialBackground(v, 0 ,count);
    	// Rows are hidden when collapsed, and their backgrounds are only refreshed when they are
    	// shown.
    	for (int i = 1; i < count; i++) {
    		v = getChildAt(i);
    		v.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
    		if (mExpanded) {
    			setChildVisibilities(v);
    		    setSpecialBackground(v, i, count);
    		}
    	}
    }
    
    /**
     * Only rows tagged with an AttachmentAdapter.ViewHolder that has a specialBackground are
     * changed. A lone row, or a collapsed list, gets the single background; otherwise the
     * background follows position. For example, with count 3, row 0 is top, row 1 middle and row 2
     * bottom.
     */
    private void setSpecialBackground(View v, int pos, int count) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof AttachmentAdapter.ViewHolder) {
            AttachmentAdapter.ViewHolder vh = (AttachmentAdapter.ViewHolder)tag;
            if (vh.specialBackground != null) {
                if (count == 1 || (mCollapsible && !mExpanded)) {
                    vh.specialBackground.setBackgroundResource(vh.bgSingle);
                } else if (pos == 0) {
                    vh.specialBackground.setBackgroundResource(vh.bgTop);
                } else if (pos == (count - 1)) {
                    vh.specialBackground.setBackgroundResource(vh.bgBottom);
                } else {
                    vh.specialBackground.setBackgroundResource(vh.bgMiddle);
                }
            }
        }
    }
    
    /**
     * Ids that are not found in the row are skipped.
     */
    private void setChildVisibilities(View v) {
    	int j;
    	for (j = 0; j < mHiddenWhenCollapsed.length; j++) {
    		View v2 = v.findViewById(mHiddenWhenCollapsed[j]);
    		if (v2 != null) {
    			v2.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
    		}
    	}
    	for (j = 0; j < mHiddenWhenExpanded.length; j++) {
    		View v2 = v.findViewById(mHiddenWhenExpanded[j]);
    		if (v2 != null) {
    			v2.setVisibility(mExpanded ? View.GONE : View.VISIBLE);
    		}
    	}
    }

    /**
     * Sets the adapter for this list
     * 
     * @param adapter
     */
    public void setAdapter(ListAdapter adapter) {
        // Passing the current adapter again does nothing, not even a repopulate. The old adapter
        // is unregistered so its changes stop rebuilding this layout.
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataObserver);
            }
            // Once any fixed view exists, the adapter is wrapped, so positions, ids and
            // getAdapter() all include the headers first and the footers last.
            if (mHeaders.size() > 0 || mFooters.size() > 0) {
                mAdapter = new HeaderViewListAdapter(mHeaders, mFooters,
                                adapter);
            } else {
                mAdapter = adapter;
            }

            if (mAdapter != null) {
                mDataObserver = new InternalDataSetObserver();
                mAdapter.registerDataSetObserver(mDataObserver);
            }
            // Also runs for a null adapter, which leaves the layout empty.
            populate();
        }
    }

    /**
     * Adds a "fixed view" to the top of this list. Calling this method
     * <b>must</b> happen before a call to {@link #setAdapter(ListAdapter)}.
     * 
     * @param view The view to add.
     * @param data Data to associate with this view
     * @param isSelectable
     */
    public void addHeaderView(View view, CharSequence data, boolean isSelectable) {
        // Wrapping happens only inside setAdapter, so headers added afterwards would never show.
        if (mAdapter != null) {
            throw new IllegalStateException(
                            "Cannot add header view to list -- setAdapter has already been called.");
        }
        addFixedView(view, data, isSelectable, mHeaders);
    }

    /**
     * Adds a "fixed view" to the bottom of this list.
     * 
     * @param view The view to add.
     * @param data Data to associate with this view
     * @param isSelectable whether the item is selectable
     */
    public void addFooterView(View view, CharSequence data, boolean isSelectable) {
        addFooterView(view, data, isSelectable, null);
    }
    /**
     * An optional click listener is stored as a tag on the footer, and it takes precedence over
     * the item click listener. If an adapter is already set, the list is rebuilt at once.
     */
    public void addFooterView(View view, CharSequence data, boolean isSelectable, View.OnClickListener clickListener) {
        addFixedView(view, data, isSelectable, mFooters, clickListener);

        // Repopulate so the UI is updated
        if (mAdapter != null && !(mAdapter instanceof HeaderViewListAdapter)) {
            ListAdapter adapter = mAdapter;
            mAdapter.unregisterDataSetObserver(mDataObserver);
            mAdapter = null;
            setAdapter(adapter);
        } else if (mDataObserver != null) {
            mDataObserver.onChanged();
        }
    }

    /**
     * Removes a previously-added header view. Requires that an adapter has
     * been set after the header views were added.
     * 
     * @param v The view to remove
     * @return true if the view was removed, false otherwise
     */
    public boolean removeHeaderView(View v) {
        // If headers exist, mAdapter must be the HeaderViewListAdapter wrapper. The local entry is
        // removed even when the wrapper reports false.
        boolean result = false;
        if (mHeaders.size() > 0) {
            result = ((HeaderViewListAdapter) mAdapter).removeHeader(v);
            if (result) {
                mDataObserver.onChanged();
            }
            removeFixedView(v, mHeaders);
        }
        return result;
    }

    /**
     * Removes a previously-added footer view. Requires that an adapter has
     * been set after the footer views were added.
     * 
     * @param v The view to remove
     * @return true if the view was removed, false otherwise
     */
    public boolean removeFooterView(View v) {
        boolean result = false;
        if (mFooters.size() > 0) {
            result = ((HeaderViewListAdapter) mAdapter).removeFooter(v);
            if (result) {
                mDataObserver.onChanged();
            }
            removeFixedView(v, mFooters);
        }
        return result;
    }

    /**
     * Returns the number of header views in this list.
     * 
     * @return The number of header views, 0 if there are none.
     */
    public int getHeaderViewsCount() {
        return mHeaders.size();
    }

    /**
     * Returns the number of footer views in this list.
     * 
     * @return The number of footer views, 0 if there are none.
     */
    public int getFooterViewsCount() {
        return mFooters.size();
    }

    /**
     * Matches by equals. If nothing matches, remove(null) removes nothing, because null views are
     * never added.
     */
    private void removeFixedView(View v, ArrayList<ListView.FixedViewInfo> where) {
        ListView.FixedViewInfo vi = null;
        for (ListView.FixedViewInfo fvi : where) {
            if (fvi.view.equals(v)) {
                vi = fvi;
                break;
            }
        }
        where.remove(vi);
    }

    private void addFixedView(View v, CharSequence data, boolean isSelectable,
                              ArrayList<ListView.FixedViewInfo> where) {
        addFixedView(v, data, isSelectable, where, null);
    }
    
    /**
     * A null view is ignored.
     */
    private void addFixedView(View view, CharSequence data, boolean isSelectable,
            ArrayList<ListView.FixedViewInfo> container, View.OnClickListener listener) {

        if (view != null) {
            // FixedViewInfo is an inner class of ListView, which is why it needs an instance to be
            // created.
            ListView.FixedViewInfo fv = mEnclosingListView.new FixedViewInfo();
            fv.view = view;
            fv.data = data;
            fv.isSelectable = isSelectable;

            // Fixed views that are not selectable are made neither clickable nor focusable. The
            // default selector applies only when no background is set.
            fv.view.setClickable(fv.isSelectable);
            fv.view.setFocusable(fv.isSelectable);

            if (fv.view.getBackground() == null) {
            	fv.view.setBackgroundResource(android.R.drawable.list_selector_background);
            }

            if (listener != null)
                fv.view.setTag(LISTENER, listener);
            
            container.add(fv);
        }
    }

    /**
     * Every footer with equal data is toggled, so each footer must have non-null data when this is
     * called.
     */
    public void setFooterViewVisible(CharSequence data, boolean visible) {
        for (ListView.FixedViewInfo f : mFooters) {
            if (f.data.equals(data)) {
                f.view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Register a callback to be invoked when an item in this layout has
     * been clicked.
     *
     * @param l The callback that will be invoked.
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        // Listeners are attached to rows only in populate, so set them before setAdapter or before
        // the next data change.
        mInternalClickListener = l;
    }

    /**
     * Sets a listener to be called when the system detects a change in focus
     * on one of its child elements.
     * 
     * @param l The callback that will be invoked.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
    	// This takes this class's own OnFocusChangeListener, so it overloads View's method instead
    	// of overriding it, and it applies to rows rather than the layout.
    	mInternalFocusListener = l;
    }

    /**
     * Sets a listener to be called when a touch event is dispatched
     * to one of its child elements.
     * 
     * @param l The callback that will be invoked.
     */
    public void setOnTouchListener(OnTouchListener l) {
    	mInternalTouchListener = l;
    }

    /**
     * Sets a listener to be called when the selected state of this layout
     * changes.
     * 
     * @param l The callback that will be invoked.
     */
    public void setOnSelectedListener(OnSelectedListener l) {
    	mInternalSelectedListener = l;
    }
    
    /**
     * Sets the divider that is drawn between each child. Passing in null will
     * result in no divider drawn. The divider is inflated from a layout and can
     * be anything.
     * 
     * @param divider The layout resource.
     */
    public void setDivider(Integer divider) {
    	// Takes effect at the next populate.
    	mDivider = divider;
    	mDrawDividers = (divider != null);
    }

    /**
     * @return The ListAdapter associated with this list
     */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Includes headers and footers when the adapter is wrapped.
     */
    public int getCount() {
    	return (mAdapter != null) ? mAdapter.getCount() : 0;
    }
    
    // Overridden methods for ViewGroup ---------------------------------------------------------

    /**
     * Removes all the data, header views, footer views and children views from the list.
     */
    @Override
    public void removeAllViews() {
            // The fixed views are cleared first, so setAdapter(null) does not wrap and the layout
            // returns to its initial state.
            mHeaders.clear();
            mFooters.clear();
            setAdapter(null);
            super.removeAllViews();
    }

    /**
     * Register a callback to be invoked when a context menu is requested on
     * one of the items.
     *
     * @param l The callback that will run
     */
    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        // Context menus attach to each row at populate, not to this layout.
        mInternalContextMenuListner = l;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mVisibilityChangeListener != null) {
            mVisibilityChangeListener.onVisibilityChanged(this, visibility);
        }
    }

    /**
     * Register a callback to be invoked when a visibility change happens on
     * this layout.
     *
     * @param l The callback that will be invoked.
     */
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener l) {
        this.mVisibilityChangeListener = l;
    }

    /**
     * Visibility change listener
     */
    public interface OnVisibilityChangeListener {
        public void onVisibilityChanged(View v, int visibility);
    }

    /**
     * Interface definition for a callback to be invoked when an item in the ListAdapterLinearLayout has
     * been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this view has been
         * clicked.
         *
         * @param parent The ListAdapterLinearLayout where the click happened
         * @param view The view that was clicked (this
         *            will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id The row id of the item that was clicked.
         */
        void onItemClick(ListAdapterLinearLayout parent, View view, int position, long id);
    }

    /**
     * Interface definition for a callback to be invoked when the focus state
     * of a view changed.
     */
    public interface OnFocusChangeListener {

        /**
         * Called when the focus state of a view has changed.
         * 
         * @param v The view whose state has changed.
         * @param hasFocus The new focus state of v.
         */
        void onFocusChange(View v, boolean hasFocus);
    }

    /**
     * Interface definition for a callback to be invoked when a touch event has
     * been generated in the ListAdapterLinearLayout.
     */
    public interface OnTouchListener {

        /**
         * Called when a touch event is dispatched to the ListAdapterLinearLayout.
         * 
         * @param v The view the touch event has been dispatched to.
         * @param event The MotionEvent object containing full information about
         *      the event.
         */
        void onTouch(View v, MotionEvent event);
    }

    /**
     * Interface definition for a callback to be invoked when the selected
     * state of the ListAdapterLinearLayout changes.
     */
    public interface OnSelectedListener {

        /**
         * Called when the selected state of the view changes
         * @param v The view whose selected state changed.
         * @param selected The new selected state.
         */
        void onSelectedListener(View v, boolean selected);
    }
    
	/**
	 * Forwards row events to the outer listeners, adding the row's adapter position and id.
	 */
	private class InternalOnEventListener implements OnClickListener, OnCreateContextMenuListener, View.OnFocusChangeListener, View.OnTouchListener {
		private int mPosition;

		public InternalOnEventListener(int pos) {
			mPosition = pos;
		}

		public void onClick(View v) {
			// A listener tagged on a footer takes precedence over the item click listener.
			Object viewListener = v.getTag(LISTENER);

            if (viewListener != null && viewListener instanceof View.OnClickListener) {
                ((View.OnClickListener) viewListener).onClick(v);

            } else if (mInternalClickListener != null) {
                mInternalClickListener.onItemClick(ListAdapterLinearLayout.this, v, mPosition, mAdapter.getItemId(mPosition));

            }
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (mInternalContextMenuListner != null) {
				// Builds the same menu info AdapterView gives, so handlers can read the position
				// and id.
				ContextMenu.ContextMenuInfo mi = new AdapterView.AdapterContextMenuInfo(v, mPosition, mAdapter.getItemId(mPosition)); 
				mInternalContextMenuListner.onCreateContextMenu(menu, v, mi);
			}
		}

		public void onFocusChange(View v, boolean hasFocus) {
			if (mInternalFocusListener != null) {
				mInternalFocusListener.onFocusChange(v, hasFocus);
			}
		}

		public boolean onTouch(View v, MotionEvent event) {
			if (mInternalTouchListener != null) {
				mInternalTouchListener.onTouch(v, event);
			}
			// Returning false leaves the touch unconsumed, so the row's own click and focus
			// handling still runs.
			return false;
		}
	}

	/**
	 * Requests focus for the target on every focus change, whether focus is gained or lost.
	 */
	private class ItemFocusPasser implements View.OnFocusChangeListener {
        private View passTo;

        public ItemFocusPasser(View passTo) {
            this.passTo = passTo;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (passTo != null) {
                passTo.requestFocus();
            }
        }
    };

    /**
     * Any data change rebuilds every row; invalidation does not.
     */
    private class InternalDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            populate();
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }
}
