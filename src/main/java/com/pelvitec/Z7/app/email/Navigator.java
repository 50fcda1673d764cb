package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * The navigator interface.
 * 
 * 
 */
interface Navigator<T extends Parcelable> {

	/**
	 * Move to the item with the given index in the set of items.
	 * 
	 * @param position
	 *            the index to move to.
	 * @return the item pointed to by the navigator.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T navigateTo(int position) throws ItemNavigator.NotFoundException;

	/**
	 * Move to a specified item which is known to be in the set.
	 * 
	 * @param item the item to move to.
	 * @throws ItemNavigator.NotFoundException in case <code>item</code> is not in the set
	 */
	public void navigateTo(T item) throws ItemNavigator.NotFoundException;

	/**
	 * Is there a valid previous item?
	 * 
	 * @return true if and only if I can grab a previous item.
	 */
	public boolean hasPrevious();

	/**
	 * Is there a valid next item?
	 * 
	 * @return true if and only if I can grab a next item.
	 */
	public boolean hasNext();

	/**
	 * Get the next item.
	 * 
	 * @return the next item in the set.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T next() throws ItemNavigator.NotFoundException;

	/**
	 * Get the previous item.
	 * 
	 * @return the previous item in the set.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T previous() throws ItemNavigator.NotFoundException;

	/**
	 * Get the current item.
	 * 
	 * @return the current item.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T current() throws ItemNavigator.NotFoundException;

	/**
	 * Return the position of the current item in the set.
	 */
	public int position();

	/**
	 * Get the head item.
	 * 
	 * @return the head item of the set.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T first() throws ItemNavigator.NotFoundException;

	/**
	 * Get the tail item.
	 * 
	 * @return the tail item of the set.
	 * @throws ItemNavigator.NotFoundException in case the navigator has no item to navigate to
	 */
	public T last() throws ItemNavigator.NotFoundException;

	/**
	 * Return the total number of items in this set.
	 */
	public int count();

	/**
	 * Called when the navigator becomes active; starts listening to changes
	 * of the set of items.
	 */
	public void onActivate() ;
	
	/**
	 * Called when the navigator becomes inactive; stops listening to changes
	 * of the set of items.
	 */
	public void onDeactivate() ;
	
	/**
	 * Saves the state of the iterator over the set of items.
	 * 
	 * @param context
	 *            the bundle to save the state into.
	 */
	public void saveState(Bundle context);
	
	/**
	 * Restores the state of the iterator over the set of items.
	 * 
	 * @param context
	 *            the bundle to restore the state from.
	 */
	public void restoreState(Bundle context) throws ItemNavigator.NotFoundException;
}
