package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * 
 * Base class for navigators with flat complexity.
 * 
 * 
 */
abstract class ItemNavigator<T extends Parcelable> implements Navigator<T> {
	/**
	 * Saved-state keys are prefixed with the runtime class name (see saveState) so several
	 * navigators can share one Bundle.
	 */
	private static final String TAG = ItemNavigator.class.getSimpleName();
	private static final String SAVEDSTATE_KEY_CURRENT = "__ITEMNAVI__CURRENT";
	private static final String SAVEDSTATE_KEY_ITEMS = "__ITEMNAVI__ITEMS";

	// The iterator over the items.
	protected ListIteratorWrapper<T> mItemIterator;
	
	// Our current list of items in this navigator.
	protected List<T> mItems;
	
	// The current item.
	protected T mCurrent;

	// The context to use when registering a content observer.
	private final Context mContext;

	// The Uri's to match against the observer.
	private final Uri[] mObservableUris;

	// We will be called back onChange() events on this item.
	private final ContentObserver mContentObserver;

	// What should we do when our current item disappears?
	private final CurrentItemRemovedStrategy<T> mItemDisappearedStrategy;

	/**
	 * Construct a new navigator with the default handler for content observer callbacks
	 * (usually the application's main thread.)
	 * 
	 * @param context the Context to use.
	 * @param itemStrategy the strategy to employ when the current items disappears
	 *        from the underlying storage. If you set this to null, the navigator
	 *        will not listen to content changes and will only act on calls to
	 *        refresh().
	 * @param observableUris an array of URIs to observe in case of backend changes.
	 */
	protected ItemNavigator(Context context,
			CurrentItemRemovedStrategy<T> itemStrategy, Uri... observableUris) {
		// Passes a Handler on the main looper to the ContentObserver created in the other
		// constructor.
		this(context, itemStrategy, new Handler(Looper.getMainLooper()), observableUris);
	}

	/**
	 * Construct a new navigator with a specific handler for content observer callbacks.
	 * 
	 * @param context the Context to use.
	 * @param itemStrategy the strategy to employ when the current items disappears
	 *        from the underlying storage. If you set this to null, the navigator
	 *        will not listen to content changes and will only act on calls to
	 *        refresh().
	 * @param observerCallbackHandler the handler to call back on in content changes.
	 * @param observableUris an array of URIs to observe in case of backend changes.
	 */
	protected ItemNavigator(Context context,
			CurrentItemRemovedStrategy<T> itemStrategy,
			Handler observerCallbackHandler, Uri... observableUris) {
		this.mContext = context;
		this.mObservableUris = observableUris;
		// The observer exists only when a strategy is given. Without one, registerObservers,
		// unregisterObservers and refreshItemSet do nothing.
		if (itemStrategy != null) {
			mContentObserver = new NavigatorContentObserver(
					observerCallbackHandler);
		} else {
			mContentObserver = null;
		}

		this.mItemDisappearedStrategy = itemStrategy;
	}

	/**
	 * This implementation wraps the passed in list with a ListIteratorWrapper 
	 * and makes the given position "current". If items are added to the list
	 * after we navigated to one, the returned ListIterator may be broken.
	 * <p>
	 * We solve this by providing for each navigator implementation a separate
	 * list of items.
	 * <p>
	 * Calling position() on a navigator after calling navigateTo(position) 
	 * will return position, that's the currently active element.
	 * 
	 * @see Navigator#current()
	 */
	@Override
	public T navigateTo(int position) throws NotFoundException {
		// The first call on any navigation method loads the items through refresh(null).
		init();

		// The wrapper replays next() position + 1 times, so its position() equals position and the
		// following next()/previous() step from this element.
		try {
			mItemIterator = new ListIteratorWrapper<T>(mItems, position);
			mCurrent = mItems.get(position);
		} catch (IndexOutOfBoundsException e) {
			throw new NotFoundException();
		} catch (NoSuchElementException e) {
			throw new NotFoundException();
		}
		return mCurrent;
	}

	/**
	 * This implementation will navigate to the given item over the sequence
	 * of items. If the item does not exist, a NotFoundException
	 * is thrown.
	 * 
	 * @throws NotFoundException in case <code>item</code> is not in the set of items
	 * 
	 * @see Navigator#navigateTo(Parcelable)
	 */
	@Override
	public void navigateTo(T item) throws NotFoundException {
		init();

		// The new iterator is stored only after the item is found, so a NotFoundException leaves
		// the old iterator and current item in place.
		ListIteratorWrapper<T> iter = new ListIteratorWrapper<T>(mItems);
		mCurrent = navigateIteratorTo(iter, item);
		mItemIterator = iter;
	}

	/**
	 * Scans from the start and matches with equals(). The first match wins, and the list's
	 * instance is returned rather than the argument. An empty list throws NoSuchElementException
	 * on the first next(), which is reported as NotFoundException.
	 */
	protected T navigateIteratorTo(ListIteratorWrapper<T> iter, T item) throws NotFoundException {
		try {
			do {
				T i = iter.next();
				if (i.equals(item)) {
					return i;
				}
			} while (iter.hasNext());
		} catch (NoSuchElementException e) {
		    
			throw new NotFoundException();
		}

		throw new NotFoundException();
	}

	@Override
	public boolean hasPrevious() {
		init();
		boolean result = false ;
		
		try {
			// The wrapper may step the underlying iterator when the direction changes, which can
			// throw.
			result = mItemIterator.hasPrevious() ;
		} catch (NoSuchElementException e) {
			//ignore - no item is a valid condition here
		}
		
		return result;
	}

	@Override
	public boolean hasNext() {
		init();
		boolean result = false ;
		
		try {
			result = mItemIterator.hasNext() ;
		} catch (NoSuchElementException e) {
			//ignore - no item is a valid condition here
		}
		return result;
	}

	@Override
	public T next() throws NotFoundException {
		init();
		
		try {
			mCurrent = mItemIterator.next();
		} catch (NoSuchElementException e) {
			throw new NotFoundException();
		}
		return mCurrent;
	}

	@Override
	public T previous() throws NotFoundException {
		init();
		
		try {
			mCurrent = mItemIterator.previous();
		} catch (NoSuchElementException e) {
			throw new NotFoundException();
		}
		return mCurrent;
	}

	@Override
	public T current() throws NotFoundException {
		// No check is made here: this is whatever was last stored, and may be null before any
		// navigation.
		init();
		return mCurrent;
	}

	@Override
	public T first() throws NotFoundException {
		init();
		
		// Starts a fresh iterator at the head. An empty list makes next() throw, which is reported
		// as NotFoundException.
		mItemIterator = new ListIteratorWrapper<T>(mItems);
		try {
			mCurrent = mItemIterator.next();
		} catch (NoSuchElementException e) {
			throw new NotFoundException();
		}
		return mCurrent;
	}

	@Override
	public T last() throws NotFoundException {
		init();
		
		mItemIterator = new ListIteratorWrapper<T>(mItems);
		// navigateTo replaces the iterator built above. With an empty list the index is -1, and
		// mItems.get(-1) becomes NotFoundException.
		mCurrent = navigateTo(mItems.size() - 1);
		return mCurrent;
	}

	/**
	 * Return the total number of items in this set.
	 */
	@Override
	public int count() {
		init();
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public void onActivate() {
		registerObservers();
	}

	@Override
	public void onDeactivate() {
		unregisterObservers();
	}

	/**
	 * Saves the state of the iterator over the set of items.
	 * 
	 * @param icicle
	 *            the bundle to save the state into.
	 */
	@Override
	public void saveState(Bundle icicle) {
		init();
		// Example key: "com.pelvitec.Z7.app.email.FlatClosedSetNavigator__ITEMNAVI__CURRENT".
		icicle.putParcelable(getClass().getName() + SAVEDSTATE_KEY_CURRENT,
				mCurrent);
		// Bundle only accepts an ArrayList, so the items are copied into one.
		icicle.putParcelableArrayList(getClass().getName()
				+ SAVEDSTATE_KEY_ITEMS, new ArrayList<T>(mItems));
	}

	/**
	 * Restores the state of the iterator over the set of items.
	 * 
	 * @param icicle
	 *            the bundle to restore the state from.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(Bundle icicle) {
		// Order matters. Restore the saved list, put the iterator back on the saved current item,
		// then reconcile with the backend.
		mItems = icicle.getParcelableArrayList(getClass().getName()
				+ SAVEDSTATE_KEY_ITEMS);
		mItemIterator = new ListIteratorWrapper<T>(mItems);
		mCurrent = icicle
				.getParcelable(getClass().getName() + SAVEDSTATE_KEY_CURRENT);

		try {
			// A failure only logs. mCurrent keeps the saved item, and the iterator stays at its
			// start.
			navigateTo(mCurrent);
		} catch (NotFoundException e) {
			Z7Logger.w(TAG, "[restoreState] old item set not containing old current: "
					+ mCurrent + " / " + mItems);
		}

		try {
			// Applies any backend changes made while the state was saved. This runs only when a
			// strategy is set.
			refreshItemSet();
		} catch (NotFoundException e) {
			// ignored: the current item is not in the refreshed item set
		}
	}

	/*
	 * Register content observers against the mObservableUris.
	 */
	private void registerObservers() {
		if (mContentObserver != null) {
			for (Uri uri : mObservableUris) {
				// notifyForDescendants is true, so changes to URIs below each observed URI also
				// trigger onChange.
				mContext.getContentResolver().registerContentObserver(uri, true,
						mContentObserver);
			}
		}
	}

	/*
	 * Unregister our content observer.
	 */
	private void unregisterObservers() {
		if (mContentObserver != null) {
			// One call removes this observer from every URI it was registered on.
			mContext.getContentResolver().unregisterContentObserver(
					mContentObserver);
		}
	}

	private void refreshItemSet() throws NotFoundException {
		if (mItemDisappearedStrategy != null && mItems != null) {
			// The strategy and refresh() see the previous items read-only.
			List<T> oldList = Collections.unmodifiableList(mItems);

			List<T> newList = refresh(oldList);

			// On an empty result the old list and iterator are kept; the strategy is only told.
			if (newList.size() == 0) {
				mItemDisappearedStrategy.noItemsToNavigate();
			} else if (!newList.contains(mCurrent)) {
				mItems = newList;
				mItemIterator = new ListIteratorWrapper<T>(mItems);
				T newActiveItem = mItemDisappearedStrategy
						.currentItemMissing(mCurrent, oldList,  
								newList);
				// A replacement the strategy picks is used only if it exists in the new list.
				// Otherwise mCurrent keeps the removed item.
				if (newActiveItem != null && newList.contains(newActiveItem)) {
					navigateTo(newActiveItem);
					mItemDisappearedStrategy.onCurrentItemChanged(true);
				}
			} else {
				mItems = newList;
				mItemIterator = new ListIteratorWrapper<T>(mItems);
				// Re-navigate so position() reflects the item's index in the new list.
				navigateTo(mCurrent);
				mItemDisappearedStrategy.onCurrentItemChanged(false);
			}
		}
	}

	private void init() {
		if (mItems == null) {
			mItems = refresh(null);
			mItemIterator = new ListIteratorWrapper<T>(mItems);
		}
	}

	/**
	 * Receives null on the first load, otherwise the unmodifiable previous list. Must return a
	 * non-null list.
	 */
	protected abstract List<T> refresh(List<T> oldList);

	@Override
	public int position() {
		// Does not call init(). Returns -1 until the iterator has returned an element.
		return mItemIterator == null ? -1 : mItemIterator.position();
	}

	/**
	 * A simple wrapper for java.util.ListIterator that supports the
	 * hasNext()/hasPrevious()/previous()/next() dance. LisetIterator of itself
	 * is seriously broken with respect to that.
	 * 
	 * This wrapper is also able to keep track of the items position in the items
	 * list.
	 * 
	 * 
	 * @param <T>
	 */
	public static class ListIteratorWrapper<T> {

		private final ListIterator<T> wrappedIterator;
		/**
		 * Remember the last direction. A plain ListIterator returns the same element when next()
		 * is followed by previous(). For [a,b,c]: next()→a, next()→b, previous() here yields a,
		 * not b.
		 */
		private boolean nextWasCalled = false;
		private boolean previousWasCalled = false;
		/**
		 * -1 means nothing returned yet. The first next() makes it 0.
		 */
		private int position = -1;

		public ListIteratorWrapper(List<T> list) {
			this.wrappedIterator = list.listIterator();
		}
		
		public ListIteratorWrapper(List<T> list, int position) {
		    this.wrappedIterator = list.listIterator();
		    
		    // move to position as if we were the iterator and call next()
		    for (int i = 0; i <= position; i++) {
		        this.next();
		    }
		}

		///////////////////////////////////////////////////////////////////////
		// methods from ListIterator
		///////////////////////////////////////////////////////////////////////

		public boolean hasNext() {
			// After previous(), the cursor sits before the current element. Step past it so the
			// answer concerns the element after current. This moves the cursor and flips the
			// flags.
			if (previousWasCalled) {
				wrappedIterator.next();
				previousWasCalled = false;
				nextWasCalled = true;
			}
			return wrappedIterator.hasNext();
		}

		public boolean hasPrevious() {
			// Mirror of hasNext: step back over the current element before asking.
			if (nextWasCalled) {
				wrappedIterator.previous();
				previousWasCalled = true;
				nextWasCalled = false;
			}
			return wrappedIterator.hasPrevious();
		}

		public T next() {
			nextWasCalled = true;
			// Skip the element just returned by previous() so next() moves forward.
			if (previousWasCalled) {
				previousWasCalled = false;
				wrappedIterator.next();
			}

			T result = wrappedIterator.next();
			position++;
			
			return result;
		}

		public T previous() {
			// Skip the element just returned by next() so previous() moves backward.
			if (nextWasCalled) {
				wrappedIterator.previous();
				nextWasCalled = false;
				previousWasCalled = true;
			}

            T result = wrappedIterator.previous();
            previousWasCalled = true;
            position--;
            
			return result;
		}
		
		///////////////////////////////////////////////////////////////////////
		// additional methods
		///////////////////////////////////////////////////////////////////////

		/**
		 * Set the position in the sequence of elements returned by 
		 * next()/previous().
		 * 
		 * A position of -1 means the iterator has no current element (yet).
		 */
		protected void setPosition(int position) {
			this.position = position;
		}
		
		/**
		 * Return the position (index in the list) for the current element.
		 */
		protected int position() {
			return position;
		}
	}

	/**
	 * A simple observer for the ItemNavigator "master" content provider. Use
	 * this on master table content change events.
	 * 
	 */
	private class NavigatorContentObserver extends ContentObserver {

		public NavigatorContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Failures to re-navigate after a change are dropped; current state stays as
			// refreshItemSet left it.
			try {
				refreshItemSet();
			} catch (NotFoundException e) {
				// do nothing here, see refreshItemSet for more info
			}
		}

	}

	public static class NotFoundException extends Exception {

		private static final long serialVersionUID = 4267916868700315461L;

		public NotFoundException() {
			super();
		}

		public NotFoundException(String message) {
			super(message);
		}

		public NotFoundException(String message, Throwable causedBy) {
			super(message, causedBy);
		}

	}
}
