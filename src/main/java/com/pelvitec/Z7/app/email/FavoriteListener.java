package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.api.pim.PIMItemId;

/**
 * Callbacks for checking and unchecking items in favorite mode, each given the item's id.
 */
public interface FavoriteListener {

    /* 
    * Called when user checks an item in favorite mode.
    */
    void onFavoriteChecked(PIMItemId item);
    

    /* 
    * Called when user unchecks an item in favorite mode.
    */
    void onFavoriteUnchecked(PIMItemId item);

}
