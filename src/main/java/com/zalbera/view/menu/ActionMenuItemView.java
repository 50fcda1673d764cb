/*
 * Extends the action-bar menu item view so that a long press on an item without visible text shows
 * its lower-cased title in a short Toast just above the item.
 */
package com.zalbera.view.menu;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ActionMenuItemView extends com.actionbarsherlock.internal.view.menu.ActionMenuItemView{
    public ActionMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ActionMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionMenuItemView(Context context) {
        super(context);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unhandled when the item already shows its text.
        if (hasText()) {
            // Abort early since our text is sufficient
            return false;
        }
        
        final Context context = getContext();
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int halfScreenWidth = metrics.widthPixels / 2;
        final int height = getHeight();
        final int halfWidth = getWidth() / 2;
        
        final CharSequence menuItemPromptStr = getItemData().getTitle();
        // A null title gives an empty toast; toLowerCase uses the default locale.
        final CharSequence menuItemPromptLowCaseStr = (menuItemPromptStr != null) ? menuItemPromptStr.toString().toLowerCase() : "";
        final Toast cheatSheet = Toast.makeText(context, menuItemPromptLowCaseStr, Toast.LENGTH_SHORT);
        
        final int[] screenPos = new int[2];
        getLocationOnScreen(screenPos);
        
        // Because the gravity is CENTER_HORIZONTAL, x is an offset from the screen's centre: with
        // the item at screen x 600, item width 80 and screen width 1080, x = 600 + 40 - 540 = 100.
        // Likewise y places the toast 1.5 item heights above the item's top: with the top at 200
        // and height 96, y = 200 - 144 = 56.
        final int x = screenPos[0] + halfWidth - halfScreenWidth;
        final int y = screenPos[1] - (int) (height * 1.5);
        
        cheatSheet.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, x, y);
        cheatSheet.show();
        return true;
    }
}
