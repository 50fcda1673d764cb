/*
 * Installs an action bar screen layout inside the window's content frame and runs a Sherlock-style
 * options menu through that bar instead of the native menu panel. The setContentView and
 * addContentView overrides call installDecor on first use. installDecor moves any existing
 * children of the content frame into the new layout's content container, and initActionBar then
 * creates the ActionBarImpl. One MenuBuilder holds the menu: invalidateOptionsMenu clears it, and
 * preparePanel rebuilds it through the create and prepare callbacks, guarded by the prepared and
 * refresh flags. The menu's item-change hook shows the bar while the menu has items and hides it
 * when the menu is empty.
 */
package com.zalbera.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalbera.view.ActionBarContextView;
import com.zalbera.view.ActionBarImpl;
import com.zalbera.view.ActionBarView;
import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.MenuPresenter;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.Window;
import com.pelvitec.uilib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that installs the Mycroft action bar layout into its decor and
 * drives the Sherlock options menu through it.
 */
public class MycroftActivity extends SherlockActivity implements
		MenuBuilder.Callback, Window.Callback, MenuPresenter.Callback,
		MenuItem.OnMenuItemClickListener, ActionBarSherlock.OnPrepareOptionsMenuListener  {

	private static final String TAG = MycroftActivity.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * Looked up by onMenuItemClick to find the Sherlock item behind a native item;
	 * onPrepareOptionsMenu creates it on first successful prepare and clears it on later ones.
	 */
	protected HashMap<MenuItem, MenuItemImpl> mNativeItemMap;

	/**
	 * Built once by getSupportMenuInflater and reused afterwards.
	 */
	protected MenuInflater mMenuInflater;

	/**
	 * Created by initActionBar only when the activity is not a child; while null, the menu's item
	 * hook skips showing or hiding.
	 */
	private ActionBarImpl aActionBar;
	/**
	 * Found in the installed layout; while null, invalidateOptionsMenu only flags a refresh and
	 * the overflow open and close calls do nothing.
	 */
	private ActionBarView wActionBar;
	private ActionBarContextView mActionModeView;

	/**
	 * Content container returned by generateLayout; setContentView uses its null state to choose
	 * between installing the decor and clearing old content.
	 */
	private ViewGroup mContentParent;
	private ViewGroup mDecor;
	private ActionMode mActionMode;

	private MenuBuilder mMenu;
	/**
	 * Set while checkCloseActionMenu dismisses popups, so a nested close callback returns at once
	 * instead of recursing.
	 */
	private boolean mClosingActionMenu;
	/**
	 * True after preparePanel succeeds, which makes later calls return immediately until
	 * invalidateOptionsMenu or onPrepareOptionsMenu resets it.
	 */
	private boolean mMenuIsPrepared;
	/**
	 * Set by invalidateOptionsMenu so the next preparePanel reruns the create callback; it is
	 * cleared only when that callback succeeds.
	 */
	private boolean mMenuRefreshContent;
	/**
	 * Action view states saved before the menu is cleared, restored once by preparePanel and then
	 * dropped.
	 */
	private Bundle mMenuFrozenActionViewState;

	private boolean mReserveOverflow;
	/**
	 * Tells isReservingOverflow whether mReserveOverflow has been computed yet.
	 */
	private boolean mReserveOverflowSet = false;

	/**
	 * Checked by the runnable posted in installDecor so it does not invalidate the menu after
	 * onDestroy.
	 */
	private boolean mIsDestroyed;

	private boolean mIsFloating;

	// Default features
	private static final int DEFAULT_FEATURES = 0;

	/**
	 * Lazy initialization of the action bar.
	 */
	private void initActionBar() {
		// The decor goes in first so the layout holding the bar exists before the bar object is
		// created.
		if (mDecor == null) {
			installDecor();
		}
		if (aActionBar == null && !isChild()) {
			aActionBar = new ActionBarImpl(this, mFeatures,
					super.getSupportActionBar());
			// If a menu already exists, bar visibility is matched to its item count now, the same
			// rule onItemsChanged applies later; with no menu yet the bar is left as constructed.
			if (mMenu != null) {
				if (mMenu.size() > 0) {
					aActionBar.show();
				} else {
					aActionBar.hide();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		mIsDestroyed = true;
		super.onDestroy();
	}

	private void installDecor() {
		if (mDecor==null) {
			mDecor = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		}
        if (mContentParent == null) {
            // Save the views currently in mDecor so they can be moved
            // into mContentParent
            List<View> mOldViews = null;
            if (mDecor.getChildCount()>0) {
            	mOldViews = new ArrayList<View>(1);
            	// The count is taken before the loop because each removal shrinks the child list;
            	// always taking index 0 moves, for example, three children out in their original
            	// order.
            	int mCount = mDecor.getChildCount();
            	for (int i = 0; i < mCount; i++) {
            		View mView = mDecor.getChildAt(0);// Remove 0, we will be shifting the array
            		mDecor.removeView(mView);// Remove from parent
            		mOldViews.add(mView);// Save for later
            	}
            }

            // generateLayout fills the content frame with the action bar screen, so the saved
            // views are re-added to its inner container rather than the frame.
            mContentParent = generateLayout();

            // Re-add the saved views to the new content parent
            if (mOldViews!=null) {
            	for (View mView : mOldViews) {// For each original view
            		mContentParent.addView(mView);// Add it to our new content parent
            	}
            }


			wActionBar = (ActionBarView) mDecor.findViewById(R.id.abm__action_bar);
			if (wActionBar != null) {
				wActionBar.setWindowCallback(this);
				// Posted so the first invalidate runs after the current setup returns, and only if
				// the activity is still alive and nothing has created the menu by then.
				mDecor.post(new Runnable() {
		            @Override
		            public void run() {
		                if (!mIsDestroyed && !isFinishing()) {
		                    if (mMenu == null) {
		                        invalidateOptionsMenu();
		                    }
		                }
		            }
		        });
	        }
        }
		    
	}

	private ViewGroup generateLayout() {
		{
			// Throws if the styled attributes lack a value at the checked index, which the message
			// ties to not using one of the listed themes; the array is recycled only on the
			// non-throwing path.
			TypedArray a = getTheme().obtainStyledAttributes(
					R.styleable.MycroftTheme);
			mIsFloating = a.getBoolean(
					0,
					false);

			if (!a.hasValue(42)) {
				throw new IllegalStateException(
						"You must use Theme.Mycroft, Theme.Mycroft.Light, Theme.Mycroft.Light.DarkActionBar, or a derivative.");
			}
			a.recycle();
		}

		// Set up the action bar decor
		int layoutResource;
			// Passed to super.setContentView, not this class's override, which would call
			// installDecor again while mContentParent is still null.
			layoutResource = R.layout.abm__screen_actionbar;


		// Place our layout into the decor
		super.setContentView(layoutResource);

		// Now grab the content frame and return it (where the activity
		// view/fragments go)
		ViewGroup mContent = (ViewGroup) mDecor.findViewById(R.id.abm__content);
		if (mContent == null) {
			throw new RuntimeException("Couldn't find content container view");
		}
		
		return mContent;
	}

	@Override
	public MenuInflater getSupportMenuInflater() {
		// The themed context is used only if the bar exists at the first call; later calls reuse
		// the same inflater even if the bar is created afterwards.
		if (mMenuInflater == null) {
			if (aActionBar != null) {
				mMenuInflater = new MenuInflater(
						aActionBar.getThemedContext(), this);
			} else {
				mMenuInflater = new MenuInflater(this);
			}
		}
		return mMenuInflater;
	}

	@Override
	public void invalidateOptionsMenu() {
		// Item-change dispatch is stopped before clearing, so removing items does not toggle the
		// bar one item at a time; preparePanel restarts dispatch once the menu is rebuilt.
		if (mMenu != null) {
			Bundle savedActionViewStates = new Bundle();
			mMenu.saveActionViewStates(savedActionViewStates);
			if (savedActionViewStates.size() > 0) {
				mMenuFrozenActionViewState = savedActionViewStates;
			}
			// Need to clear mMenu now;
			// defer to preparePanel to populate it in
			// the case that this call enters prepareOptionsPanel synchronously
			mMenu.stopDispatchingItemsChanged();
			mMenu.clear();
		}

		mMenuRefreshContent = true;
		if (wActionBar != null) {
			// Prepare the options menu
			mMenuIsPrepared = false;
			preparePanel();
		}
	}
	
	@Override
	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * The native options menu is not used; the action bar menu is created
	 * through the Sherlock callbacks instead.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Always true so the platform goes on to call onPrepareOptionsMenu, where the Sherlock
		// menu is actually prepared.
		return true;
	}
	
	// Handles the MENU key press by toggling the overflow menu of the action bar.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only MENU is consumed here, toggling the overflow; every other key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.d(TAG, "[onKeyUp] menu");
			reopenMenu(true);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Native callback: prepares the Sherlock panel menu and resets the native
	 * item mapping. Returns true only if the panel was prepared and a menu exists.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean isOverflowReserved = false;
		if (mActionMode == null) {
			// Clearing the flag forces preparePanel to run the prepare callback again instead of
			// returning early.
			mMenuIsPrepared = false;
			if (preparePanel()) {
				if (mNativeItemMap == null) {
					mNativeItemMap = new HashMap<MenuItem, MenuItemImpl>();
				} else {
					mNativeItemMap.clear();
				}
				if (mMenu != null) {
					isOverflowReserved = true;
				}
			}
		}
		return isOverflowReserved;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view,
			com.actionbarsherlock.view.Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	private boolean isReservingOverflow() {
		// On its first call it fixes the value at true, and nothing in this class changes it, so
		// open and close depend only on wActionBar.
		if (!mReserveOverflowSet) {
			mReserveOverflow = true;
			mReserveOverflowSet = true;
		}
		return mReserveOverflow;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Item selections arrive through onMenuItemSelected(MenuBuilder, MenuItem) instead;
		// reaching this native callback throws.
		throw new IllegalStateException("Native callback invoked. Create a test case and report! (Mycroft/Sherlock)");
	}

	@Override
	public void openOptionsMenu() {
		if (isReservingOverflow() && wActionBar != null) {
			wActionBar.showOverflowMenu();
		}
	}

	@Override
	public void closeOptionsMenu() {
		if (isReservingOverflow() && wActionBar != null) {
			wActionBar.hideOverflowMenu();
		}
	}

	private boolean preparePanel() {

		if (mMenuIsPrepared) {
			return true;
		}

		if (mMenu == null || mMenuRefreshContent) {
			// initializePanelMenu creates the MenuBuilder on first use; if no menu results,
			// preparation fails.
			if ((mMenu == null) && (!initializePanelMenu() || (mMenu == null))) {
				return false;
			}

			// The menu is attached to the bar before the create callback runs, with dispatch
			// stopped so the additions reach the bar as one batch.
			if (wActionBar != null) {
				wActionBar.setMenu(mMenu, this);
			}
			mMenu.stopDispatchingItemsChanged();
			// If the create callback returns false, the menu is dropped and detached, so the next
			// prepare builds it again from scratch.
			if (!callbackCreateOptionsMenu(mMenu)) {
				mMenu = null;
				if (wActionBar != null) {
					wActionBar.setMenu(null, this);
				}
				return false;
			}

			mMenuRefreshContent = false;
		}

		mMenu.stopDispatchingItemsChanged();

		// States are restored after the items are created, so the saved action views have items to
		// attach to.
		if (mMenuFrozenActionViewState != null) {
			mMenu.restoreActionViewStates(mMenuFrozenActionViewState);
			mMenuFrozenActionViewState = null;
		}

		// If the prepare callback refuses, the menu is detached but kept, and dispatch resumes so
		// later item changes still update the bar.
		if (!callbackPrepareOptionsMenu(mMenu)) {
			if (wActionBar != null) {
				wActionBar.setMenu(null, this);
			}
			mMenu.startDispatchingItemsChanged();
			return false;
		}

		// Set the proper keymap
		KeyCharacterMap kmap = KeyCharacterMap
				.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		// The menu uses qwerty shortcuts unless the virtual keyboard reports a numeric type.
		mMenu.setQwertyMode(kmap.getKeyboardType() != KeyCharacterMap.NUMERIC);
		mMenu.startDispatchingItemsChanged();
		mMenuIsPrepared = true;
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu,
			com.actionbarsherlock.view.MenuItem item) {
	      // Forwards the selection to callbackOptionsItemSelected.
	      return callbackOptionsItemSelected(item);
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
		reopenMenu(true);
	}

	private void reopenMenu(boolean toggleMenuMode) {

		// Do we handle menu reopen
		if (wActionBar != null && wActionBar.isOverflowReserved()) {
			// With toggling, a MENU press while the overflow is open closes it; the next press
			// reopens it if the bar is visible and the prepare callback agrees.
			if (wActionBar.isOverflowMenuShowing() && toggleMenuMode) {
				wActionBar.hideOverflowMenu();
			} else if (wActionBar.getVisibility() == View.VISIBLE
					&& callbackPrepareOptionsMenu(mMenu)) {
				wActionBar.showOverflowMenu();
			}
		}
	}

	private boolean initializePanelMenu() {
		Context context = this;

		// When the bar exists and the widget theme attribute resolves to a nonzero resource, the
		// menu is built with that theme instead of the activity's.
		if (wActionBar != null) {
			TypedValue outValue = new TypedValue();
			Resources.Theme currentTheme = context.getTheme();
			currentTheme.resolveAttribute(R.attr.actionBarWidgetTheme, outValue,
					true);
			int targetThemeRes = outValue.resourceId;
			if (targetThemeRes != 0) {
				context = new ContextThemeWrapper(context, targetThemeRes);
			}
		}

		// Show the action bar only while the menu has items
		mMenu = new MenuBuilder(context){
			@Override
			protected void onItemsChanged(boolean structureChanged) {
				super.onItemsChanged(structureChanged);
				// The hook can fire before initActionBar has created the bar, for example during
				// the first prepare.
				if (aActionBar == null) {
					return;
				}
				if (this.size() > 0) {
					aActionBar.show();
				} else {
					aActionBar.hide();
				}
			}
		};
		mMenu.setCallback(this);

		return true;
	}

	void checkCloseActionMenu(com.actionbarsherlock.view.Menu menu) {
		if (mClosingActionMenu) {
			return;
		}

		mClosingActionMenu = true;
		wActionBar.dismissPopupMenus();

		mClosingActionMenu = false;
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		return true;
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		checkCloseActionMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// An unmapped item is logged, but the click is still reported as consumed.
		MenuItemImpl sherlockItem = mNativeItemMap.get(item);
		if (sherlockItem != null) {
			sherlockItem.invoke();
		} else {
			Log.e(TAG, "Options item \"" + item
					+ "\" not found in mapping");
		}

		return true;
	}

	protected final boolean callbackCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu) {
		// Panel listeners are tried first with feature id 0, then options listeners; with neither,
		// creation counts as successful.
		if (this instanceof ActionBarSherlock.OnCreatePanelMenuListener) {
			return onCreatePanelMenu(0, menu);
		} else if (this instanceof ActionBarSherlock.OnCreateOptionsMenuListener) {
			return ((ActionBarSherlock.OnCreateOptionsMenuListener) this)
					.onCreateOptionsMenu(menu);
		}
		return true;
	}

	protected final boolean callbackPrepareOptionsMenu(
			com.actionbarsherlock.view.Menu menu) {
		// Same order as creation; since this class implements OnPrepareOptionsMenuListener, the
		// second branch calls the Sherlock onPrepareOptionsMenu overload.
		if (this instanceof ActionBarSherlock.OnPreparePanelListener) {
			return onPreparePanel(0, null, menu);
		} else if (this instanceof ActionBarSherlock.OnPrepareOptionsMenuListener) {
			return onPrepareOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	protected final boolean callbackOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Returns false, meaning not handled, when neither listener interface is implemented.
		if (this instanceof ActionBarSherlock.OnMenuItemSelectedListener) {
			return onMenuItemSelected(0, item);
		} else if (this instanceof ActionBarSherlock.OnOptionsItemSelectedListener) {
			return ((ActionBarSherlock.OnOptionsItemSelectedListener) this)
					.onOptionsItemSelected(item);
		}
		return false;
	}

    @Override
    public void setContentView(View view) {
        // Wraps the view with fill-parent width and height.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The first call installs the decor; later calls replace the previous content. Either way,
        // the window callback is notified and the bar is then created if needed.
        if (mContentParent == null) {
            installDecor();
        } else {
            mContentParent.removeAllViews();
        }
        getLayoutInflater().inflate(layoutResID, mContentParent);
        final android.view.Window.Callback cb = getWindow().getCallback();
        if (cb != null) {
            cb.onContentChanged();
        }
        initActionBar();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        if (mContentParent == null) {
            installDecor();
        } else {
            mContentParent.removeAllViews();
        }
        mContentParent.addView(view, params);
        final android.view.Window.Callback cb = getWindow().getCallback();
        if (cb != null) {
            cb.onContentChanged();
        }
        initActionBar();
    }

    @Override
    public void addContentView(View view, android.view.ViewGroup.LayoutParams params) {
        // Unlike setContentView, this appends to the existing content without clearing it.
        if (mContentParent == null) {
            installDecor();
        }
        mContentParent.addView(view, params);
        initActionBar();
    }

	/**
	 * Passed to ActionBarImpl; it is private and never changed, so it stays 0 here.
	 */
	private int mFeatures = 0;
}
