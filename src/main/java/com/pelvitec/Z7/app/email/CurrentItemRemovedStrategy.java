package com.pelvitec.Z7.app.email;

import java.util.List;

/**
 * Encapsulates some interesting negotations for if the current item that a browser list might be
 * pointing at were to be removed in some way (eg. via sync, or deletion).
 *
 * @param <T>
 *            Some type representing the item that could be removed.
 */
public interface CurrentItemRemovedStrategy<T> {

    /**
     * Provide a method to allow the strategy to run if the current item was
     * missing from the backing model (eg. was deleted via sync).
     * 
     * @param item
     *            The item that was missing.
     * @return An alternative shoice of item to navigate to if the previous one
     *         was missing, this could be {code}null{endcode}.
     */
    T currentItemMissing(T item, List<T> previouslist, List<T> newlist);

    /**
     * Provide a method that will be called to allow the strategy to do some
     * additional operation once the current item has been changed. Especially
     * should be used to navigate to the new item.
     * 
     * @param naturalDelete
     *            whether the current item itself was removed
     */
    void onCurrentItemChanged(boolean naturalDelete);

    /**
     * Notify the strategy, if there are no items to navigate to.
     */
    void noItemsToNavigate();
}
