/*
 * Builds the menu presenter with this library's own menu and item layouts, sets no item limit, and
 * reserves a slot for the overflow button.
 */
package com.zalbera.view.menu;

import android.content.Context;

import com.pelvitec.uilib.R;

public class ActionMenuPresenter extends com.actionbarsherlock.internal.view.menu.ActionMenuPresenter {

    public ActionMenuPresenter(Context context) {
        super(context, R.layout.abm__action_menu_layout, R.layout.abm__action_menu_item_layout);
        setItemLimit(Integer.MAX_VALUE);
        setReserveOverflow(true);
    }
}
