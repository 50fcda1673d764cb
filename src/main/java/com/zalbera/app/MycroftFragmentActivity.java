package com.zalbera.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Watson;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalbera.view.ActionBarContextView;
import com.zalbera.view.ActionBarImpl;
import com.zalbera.view.ActionBarView;
import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuPresenter;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.Window;
import com.pelvitec.uilib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that puts its content inside its own screen layout and feeds native options-menu
 * callbacks into a Sherlock MenuBuilder. It shows its action bar only while that menu has items.
 */
public class MycroftFragmentActivity extends SherlockFragmentActivity
		implements
		ActionBarSherlock.OnActionModeStartedListener,
		ActionBarSherlock.OnActionModeFinishedListener,
		MenuItem.OnMenuItemClickListener,
		Window.Callback,
		MenuBuilder.Callback,
		MenuPresenter.Callback{
	private static final String TAG = MycroftFragmentActivity.class.getSimpleName();

	private static final boolean DEBUG = false;

	private static final int DEFAULT_FEATURES = 0;

	private ActionBarImpl aActionBar;

	private ActionBarView wActionBar;

	private ViewGroup mContentParent;

	private ViewGroup mDecor;

	private int mFeatures = DEFAULT_FEATURES;

	private boolean mIsDestroyed;

	private boolean mIsFloating;

	protected MenuInflater mMenuInflater;

	private ActionMode mActionMode;

	private ActionBarContextView mActionModeView;

	private MenuBuilder mMenu;

	private Bundle mMenuFrozenActionViewState;

	private boolean mMenuIsPrepared;

	private boolean mClosingActionMenu;

	private boolean mMenuRefreshContent;

	private boolean mReserveOverflow;

	private boolean mReserveOverflowSet = false;

	private boolean mIgnoreNativeCreate = false;

	private boolean mIgnoreNativePrepare = false;

	private boolean mIgnoreNativeSelected = false;

	protected HashMap<MenuItem, MenuItemImpl> mNativeItemMap;

	private boolean mForceActionBarHidden;

	private void initActionBar() {
		// Make sure we've got everything figured out.
		if (mDecor == null) {
			installDecor();
		}

		// Child activities get no action bar. Creating it needs the decor installed first; later
		// calls leave the existing instance alone.
		if (aActionBar == null && !isChild()) {
			aActionBar = new ActionBarImpl(this, mFeatures, super.getSupportActionBar());
			resetBottomActionBarVisibility();
		}

	}

	@Override
	protected void onDestroy() {
		mIsDestroyed = true;
		super.onDestroy();
	}

	private void installDecor() {
		if (mDecor == null) {
			// Despite the field name, this is the android.R.id.content frame, not the window's
			// decor view itself.
			mDecor = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
		}

		if (mContentParent == null) {
			List<View> theChildren = null;

			// Save any children inflated from the theme so we don't lose them.
			if (mDecor.getChildCount() > 0) {
				theChildren = new ArrayList<View>(1);
				int theCount = mDecor.getChildCount();
				for (int i = 0; i < theCount; i++) {
					// Always take index 0: each removal shifts the remaining children down, and
					// the count was read beforehand, so every child is moved once and in order.
					View child = mDecor.getChildAt(0);
					mDecor.removeView(child);
					theChildren.add(child);
				}
			}

			mContentParent = (ViewGroup)generateLayout();

			// Put our saved children in.
			if (theChildren != null) {
				for (View child : theChildren) {
					mContentParent.addView(child);
				}
			}

			wActionBar = (ActionBarView)mDecor.findViewById(R.id.abm__action_bar);
			if (wActionBar != null) wActionBar.setWindowCallback(this);
		}
	}

	private ViewGroup generateLayout() {
		// Apply data from current theme.

		TypedArray a = getTheme().obtainStyledAttributes(R.styleable.MycroftTheme);

		mIsFloating = a.getBoolean(0, false);

		// Throws unless the theme defines the styleable entry at index 42, so the activity only
		// runs under one of the named themes or a derivative.
		if (!a.hasValue(42)) {
			throw new IllegalStateException("You must use Theme.Mycroft, " + "Theme.Mycroft.Light, "
					+ "Theme.Mycroft.Light.DarkActionBar, "
					+ "or a derivative.");
		}

		// The TypedArray is recycled here and must not be read after this line.
		a.recycle();

		int layoutResource = R.layout.abm__screen_actionbar;
		// Calls the superclass directly; this class's own setContentView overrides would call
		// installDecor again and recurse.
		super.setContentView(layoutResource);

		// Looked up again because the layout set just above has replaced the content frame's
		// children.
		mDecor = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);

		ViewGroup contentParent = (ViewGroup)mDecor.findViewById(R.id.abm__content);
		if (contentParent == null) {
			throw new RuntimeException("Couldn't find content container view");
		}

		return contentParent;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getSherlock().dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MenuInflater getSupportMenuInflater() {
		// Created once. The themed context is used only if the action bar already exists at the
		// first call.
		if (mMenuInflater == null) {
			if (aActionBar != null) {
				mMenuInflater = new MenuInflater(aActionBar.getThemedContext(), this);
			} else {
				mMenuInflater = new MenuInflater(this);
			}
		}
		return mMenuInflater;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The menu key is consumed on key down so the native panel never opens; the overflow is
		// toggled on key up instead.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.d(TAG, "[onKeyUp] menu");
			if (aActionBar != null) {
				if (aActionBar.isShowing()) {
					// Passing true toggles: an overflow that is already showing is hidden.
					reopenMenu(true);
				}
			}
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * Whether an overflow item is reserved in the action bar. Always true;
	 * the value is fixed on first use.
	 */
	private boolean isReservingOverflow() {
		// Fixed to true on first use; later calls return the stored value.
		if (!mReserveOverflowSet) {
			mReserveOverflow = true;
			mReserveOverflowSet = true;
		}
		return mReserveOverflow;
	}

	/**
	 * Native options item callback. Menu items are dispatched through the
	 * Sherlock menu instead, so this must never be invoked.
	 * 
	 * @param item The menu item that was selected.
	 * @return never returns normally.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		throw new IllegalStateException("Native callback invoked. "
				+ "Create a test case and report! (Mycroft/Sherlock)");
	}

	@Override
	public void openOptionsMenu() {
		if (isReservingOverflow()) {
			if (wActionBar != null) {
				wActionBar.showOverflowMenu();
			}
		}
	}

	@Override
	public void closeOptionsMenu() {
		if (isReservingOverflow()) {
			if (wActionBar != null) {
				wActionBar.hideOverflowMenu();
			}
		}
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		if (getSherlock().dispatchMenuOpened(featureId, menu)) {
			return true;
		}
		return super.onMenuOpened(featureId, menu);
	}

	/** Shared code to close menus. */
	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		checkCloseActionMenu(menu);
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		return true;
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		getSherlock().dispatchPanelClosed(featureId, menu);
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// A click on an unmapped item is logged and still reported as handled.
		MenuItemImpl sherlockItem = mNativeItemMap.get(item);
		if (sherlockItem != null) {
			sherlockItem.invoke();
		} else {
			Log.e(TAG, "Options item \"" + item + "\" not found in mapping");
		}
		return true;
	}

	/** Menu item was selected */
	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, com.actionbarsherlock.view.MenuItem item) {
		return callbackOptionsItemSelected(item);
	}

	/** Menu mode was changed */
	@Override
	public void onMenuModeChange(MenuBuilder menu) {
		reopenMenu(true);
	}

	/** Shared code to open the menus. */
	private void reopenMenu(boolean toggleMenuMode) {
		if (wActionBar != null && wActionBar.isOverflowReserved()) {
			// Hides when already showing and toggling. Otherwise it shows only if the bar is
			// visible and the prepare callback agrees.
			if (wActionBar.isOverflowMenuShowing() && toggleMenuMode) {
				wActionBar.hideOverflowMenu();
			} else if (wActionBar.getVisibility() == View.VISIBLE) {
				if (callbackPrepareOptionsMenu(mMenu)) {
					wActionBar.showOverflowMenu();
				}
			}
		}
	}

	/** Shared code to close the menus */
	void checkCloseActionMenu(com.actionbarsherlock.view.Menu menu) {
		// Re-entry guard: if dismissing the popups calls back into this method, the nested call
		// returns at once.
		if (mClosingActionMenu) {
			return;
		}

		mClosingActionMenu = true;
		wActionBar.dismissPopupMenus();
		mClosingActionMenu = false;
	}

	/**
	 * Same as {@link #invalidateOptionsMenu()}.
	 */
	@Override
	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * Rebuilds the options menu. This should be called any time the contents
	 * of the options menu change.
	 */
	@Override
	public void invalidateOptionsMenu() {
		// Stash the current expanded action view.
		if (mMenu != null) {
			final Bundle savedActionViewStates = new Bundle();
			mMenu.saveActionViewStates(savedActionViewStates);
			// An empty bundle is not stored, so an earlier frozen state still waiting to be
			// restored is not replaced by nothing.
			if (savedActionViewStates.size() > 0) {
				mMenuFrozenActionViewState = savedActionViewStates;
			}

			// Dispatching stops before clear() so the removals do not trigger item-change updates;
			// preparePanel starts it again.
			mMenu.stopDispatchingItemsChanged();
			mMenu.clear();
		}
		mMenuRefreshContent = true;
		// Delegate the content generation for the icon menu so that
		// applications can populate this list as needed.
		if (wActionBar != null) {
			// Forces preparePanel to run fully instead of returning its cached result.
			mMenuIsPrepared = false;
			preparePanel();
		}
	}

	private boolean preparePanel() {
		if (mMenuIsPrepared) {
			return true;
		}

		if (mMenu == null || mMenuRefreshContent) {
			if (mMenu == null) {
				// On failure mMenu stays null and the panel reports false.
				if (!initializePanelMenu() || mMenu == null) {
					return false;
				}
			}

			if (wActionBar != null) {
				wActionBar.setMenu(mMenu, this);
			}

			// Callback and return if the callback does not want to show the menu
			mMenu.stopDispatchingItemsChanged();
			// If the app declines the menu, it is dropped and mMenuRefreshContent stays true, so
			// the next prepare builds it again.
			if (!onCreateSupportOptionsMenu(mMenu)) {
				mMenu = null;
				if (wActionBar != null) {
					// Since we know that it won't be started, make sure
					// that the overflow will be removed.
					wActionBar.setMenu(null, this);
				}
				return false;
			}

			mMenuRefreshContent = false;
		}
		// Preparing the menu items for itemSelected and any ongoing
		// changes to individual items that are not eagerly pushed.
		mMenu.stopDispatchingItemsChanged();

		// Restore action view state before we prepare. This gives apps
		// an opportunity to override frozen/restored state in onPrepare.
		if (mMenuFrozenActionViewState != null) {
			// Restored once, before the prepare callback, so the app can still override the
			// restored state; it is then cleared.
			mMenu.restoreActionViewStates(mMenuFrozenActionViewState);
			mMenuFrozenActionViewState = null;
		}

		if (!callbackPrepareOptionsMenu(mMenu)) {
			if (wActionBar != null) {
				// The app didn't want to show the menu for now but it still exists.
				// Clear it out of the action bar.
				wActionBar.setMenu(null, this);
			}
			// Dispatching restarts even on failure so later item changes still reach listeners.
			mMenu.startDispatchingItemsChanged();
			return false;
		}

		// Set the proper keymap
		KeyCharacterMap kmap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		// A NUMERIC virtual keyboard switches the menu to numeric shortcuts; any other type uses
		// qwerty shortcuts.
		mMenu.setQwertyMode(kmap.getKeyboardType() != KeyCharacterMap.NUMERIC);
		mMenu.startDispatchingItemsChanged();

		// The result is cached until invalidateOptionsMenu or onPrepareOptionsMenu clears this
		// flag.
		mMenuIsPrepared = true;
		return true;
	}

	/**
	 * Creates the menu, themed from the action bar widget theme when an
	 * action bar is present.
	 */
	private boolean initializePanelMenu() {
		Context context = this;

		// If we have an action bar, initialize the menu with a context themed from it.
		if (wActionBar != null) {
			final TypedValue outValue = new TypedValue();
			final Resources.Theme currentTheme = context.getTheme();
			currentTheme.resolveAttribute(R.attr.actionBarWidgetTheme, outValue, true);

			final int targetThemeRes = outValue.resourceId;
			// A resourceId of 0 means the attribute did not resolve to a theme resource; the plain
			// activity context is kept.
			if (targetThemeRes != 0) {
				context = new ContextThemeWrapper(context, targetThemeRes);
			}
		}

		mMenu = new MenuBuilder(context) {
			@Override
			protected void onItemsChanged(boolean structureChanged) {
				super.onItemsChanged(structureChanged);
				// Each item change re-evaluates whether the bar should be shown, based on the new
				// item count.
				resetBottomActionBarVisibility();
			}
		};
		mMenu.setCallback(this);

		return true;
	}

	/**
	 * Dispatches a selected item to {@code onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)}
	 * or to {@code onOptionsItemSelected(item)}, depending on the listener implemented.
	 */
	protected final boolean callbackOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;

		// OnMenuItemSelectedListener wins when both interfaces are implemented; with neither, the
		// item is reported as not handled.
		if (this instanceof ActionBarSherlock.OnMenuItemSelectedListener) {
			result = onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else if (this instanceof Watson.OnOptionsItemSelectedListener) {
			Watson.OnOptionsItemSelectedListener listener = (Watson.OnOptionsItemSelectedListener)this;
			result = listener.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Calls {@link #onCreateSupportOptionsMenu(com.actionbarsherlock.view.Menu)} with the current menu.
	 */
	protected final boolean callbackCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The argument is ignored; the current mMenu is always passed on.
		boolean result = onCreateSupportOptionsMenu(mMenu);

		return result;
	}

	/**
	 * Calls {@link #onPrepareSupportOptionsMenu(com.actionbarsherlock.view.Menu)}.
	 */
	protected final boolean callbackPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean result = onPrepareSupportOptionsMenu(menu);

		return result;
	}

	/**
	 * Sets the content view, filling the content container.
	 */
	@Override
	public void setContentView(View view) {
		// A view given without params fills the container in both directions.
		this.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replacement for {@link android.app.Activity#setContentView(int)}.
	 */
	@Override
	public void setContentView(int layoutResId) {
		if (mContentParent == null) {
			installDecor();
		} else {
			// setContentView replaces the existing content; addContentView below appends to it.
			mContentParent.removeAllViews();
		}
		LayoutInflater inflate = getLayoutInflater();
		inflate.inflate(layoutResId, mContentParent);
		// Tells the window callback about the new content, as the native setContentView would.
		android.view.Window.Callback cb = getWindow().getCallback();
		if (cb != null) {
			cb.onContentChanged();
		}
		// initActionBar runs after the content is in place and creates the bar only once.
		initActionBar();
	}

	/**
	 * Replacement for {@link android.app.Activity#setContentView(View, ViewGroup.LayoutParams)}.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (mContentParent == null) {
			installDecor();
		} else {
			mContentParent.removeAllViews();
		}
		mContentParent.addView(view, params);
		android.view.Window.Callback cb = getWindow().getCallback();
		if (cb != null) {
			cb.onContentChanged();
		}
		initActionBar();
	}

	/**
	 * Replacement for {@link android.app.Activity#addContentView(View, ViewGroup.LayoutParams)}.
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		if (mContentParent == null) {
			installDecor();
		}
		mContentParent.addView(view, params);
		initActionBar();
	}

	/**
	 * Hide the bottom menubar view
	 */
	public void hideMenuActionBar() {
		mForceActionBarHidden = true;
		resetBottomActionBarVisibility();
	}

	/**
	 * Show the bottom menubar view
	 */
	public void showMenuActionBar() {
		mForceActionBarHidden = false;
		resetBottomActionBarVisibility();
	}

	/**
	 * Returns 0 when there is no bar or it is hidden.
	 */
	protected int getMenuBarHeight() {
		int height = 0;
		if (aActionBar != null) {
			if (aActionBar.isShowing()) {
				height = aActionBar.getHeight();
			}
		}
		return height;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// This is intentionally an empty method. It exists to satisfy the
		// interface and also to ensure that the native OPM callbacks never
		// actually get invoked.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean result = preparePanel();

		return result;
	}

	public boolean onCreateSupportOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		return true;
	}

	/**
	 * Prepares the menu panel unless an action mode is active; the native
	 * menu is shown only if a menu was prepared.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		if (mActionMode == null) {
			// Each native prepare rebuilds state. While an action mode is active, the result stays
			// false and the native menu is not shown.
			mMenuIsPrepared = false;
			boolean panelOpen = preparePanel();
			if (panelOpen) {
				if (mNativeItemMap == null) {
					mNativeItemMap = new HashMap<MenuItem, MenuItemImpl>();
				} else {
					// Emptied on every prepare so native items from an earlier menu cannot stay
					// mapped.
					mNativeItemMap.clear();
				}
				result = (mMenu != null);
			}
		}
		return result;
	}

	@Override
	public final boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return onPrepareSupportOptionsMenu(mMenu);
	}

	public boolean onPrepareSupportOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

	@Override
	public final boolean onCreatePanelMenu(int featureId, Menu menu) {
		boolean result = false;
		// The flag blocks re-entry: a nested native create during this call falls through to the
		// superclass.
		if (featureId == Window.FEATURE_OPTIONS_PANEL && !mIgnoreNativeCreate) {
			mIgnoreNativeCreate = true;
			result = onCreateOptionsMenu(menu);
			mIgnoreNativeCreate = false;
			if (wActionBar != null && mMenu != null) {
				resetBottomActionBarVisibility();
			}
		} else {
			result = super.onCreatePanelMenu(featureId, menu);
		}

		return result;
	}

	/**
	 * Show or hide the menubar action bar based on content
	 */
	private void resetBottomActionBarVisibility() {
		if (aActionBar != null) {
			// The bar is shown only when the menu has at least one item and has not been forcibly
			// hidden.
			if (mMenu != null && mMenu.size() > 0 && !mForceActionBarHidden) {
				aActionBar.show();
			} else {
				aActionBar.hide();
			}
		}
	}

	@Override
	public final boolean onPreparePanel(int featureId, View view, Menu menu) {
		boolean result = false;

		if (featureId == Window.FEATURE_OPTIONS_PANEL && !mIgnoreNativePrepare) {
			mIgnoreNativePrepare = true;
			result = onPrepareOptionsMenu(menu);
			mIgnoreNativePrepare = false;
		} else {
			result = super.onPreparePanel(featureId, view, menu);
		}

		return result;
	}

	@Override
	public final boolean onPreparePanel(int featureId, View view, com.actionbarsherlock.view.Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;

		if (featureId == Window.FEATURE_OPTIONS_PANEL && !mIgnoreNativeSelected) {
			mIgnoreNativeSelected = true;
			// Wrapping the item routes the call to the Sherlock-typed overload; the native
			// overload always throws.
			result = onOptionsItemSelected(new MenuItemWrapper(item));
			mIgnoreNativeSelected = false;
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}

		return result;
	}
}
