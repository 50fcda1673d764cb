/*
 * A preference row lets the user pick a path with FileBrowserActivity and keeps the chosen path as
 * its string value. Font names and sizes from the CustomPreference styleable are read at
 * construction and applied to the title and summary views on every bind. A click starts the
 * browser with the current value as its start path. The result returns through
 * onActivityPreferenceFinished, where a change listener cuts the path down to one relative to
 * external storage and commits it to a global shared preference before setText persists it.
 * SavedState keeps the value across recreation only when the preference is not persistent.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.preferences.ActivityPreferenceCallback;
import com.pelvitec.Z7.app.preferences.ActivityPreferenceRunner;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.common.SDTools;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

public class FileBrowserPreference extends Preference implements
		ActivityPreferenceCallback {
	private static final String TAG = "FileBrowserPreference";

	private TextView mTitleView;
	private TextView mSummaryView;
	private final Context mContext;
	private String mText;
	private String mTitleFont;
	private String mSummaryFont;
	private float mTitleFontSize;
	private float mSummaryFontSize;

	private static final float DEFAULT_TITLE_FONT_SIZE = 22;
	private static final float DEFAULT_SUMMARY_FONT_SIZE = 22;
	
	/**
	 * Written by the change listener inside onActivityPreferenceFinished and read right after
	 * callChangeListener returns, so it carries the shortened path from the listener back to
	 * setText.
	 */
	String newDefaultPath = null;

	public FileBrowserPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initStyling(attrs);
	}

	public FileBrowserPreference(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		initStyling(attrs);
	}

	public FileBrowserPreference(Context context) {
		super(context, null);
		mContext = context;
		initStyling(null);
	}
	
	/**
	 * Relies on mTitleView having been set by onBindView. Any exception from the font lookup or
	 * styling is logged and turns into a false return.
	 */
	public boolean setCustomTitleFont(String fontId) {
		boolean updated = true;

		try {
			Typeface titleFont = FontFactory.getInstance().getFont(mContext, fontId);
			mTitleView.setTypeface(titleFont);
			mTitleView.setTextSize(mTitleFontSize);
		} catch (Exception e) {
			Z7Logger.e(TAG, "Could not get font typeface " + fontId
					+ " for view "
					+ mContext.getResources().getResourceEntryName(mTitleView.getId())
					+ ":" + e.getMessage());
			updated = false;
		}

		return updated;
	}

	public boolean setCustomSummaryFont(String fontId) {
		boolean updated = true;

		try {
			Typeface summaryFont = FontFactory.getInstance().getFont(mContext, fontId);
			mSummaryView.setTypeface(summaryFont);
			mSummaryView.setTextSize(mSummaryFontSize);
		} catch (Exception e) {
			Z7Logger.e(TAG, "Could not get font typeface " + fontId
					+ " for view "
					+ mContext.getResources().getResourceEntryName(mSummaryView.getId())
					+ ":" + e.getMessage());
			updated = false;
		}

		return updated;
	}
	
    /**
     * The row view can be rebuilt on each bind, so the two views are looked up again and both
     * fonts reapplied every time.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mTitleView = (TextView) view.findViewById(android.R.id.title);
        mSummaryView = (TextView) view.findViewById(android.R.id.summary);
        setCustomTitleFont(mTitleFont);
        setCustomSummaryFont(mSummaryFont);
    }

	/**
	 * Uses fixed indices 0 to 3 of the styleable. With null attrs, as in the one-argument
	 * constructor, both fonts come back null and both sizes fall back to 22.
	 */
	private void initStyling(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs,
				R.styleable.CustomPreference);
		try {
			// Indices into R.styleable.CustomPreference
			mTitleFont = a.getString(0);
			mSummaryFont = a.getString(2);
			mTitleFontSize = a.getFloat(1, DEFAULT_TITLE_FONT_SIZE);
			mSummaryFontSize = a.getFloat(3, DEFAULT_SUMMARY_FONT_SIZE);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Registering here as well as in startFileBrowser lets the runner send browser results to
		// this preference.
		setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
		if (getContext() instanceof ActivityPreferenceRunner) {
			((ActivityPreferenceRunner)getContext()).registerActivityResultCallback(this);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public boolean shouldDisableDependents() {
		// A null or empty path disables dependent preferences.
		return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
	}

	public void setText(String text) {
		// mText must be set before shouldDisableDependents reads it in the notify step.
		mText = text;
		persistString(text);
		notifyDependencyChange(shouldDisableDependents());
	}

	public String getText() {
		return mText;
	}

	@Override
	protected void onClick() {
		// A null start path makes startFileBrowser fall back to the current value.
		startFileBrowser(null);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.text = getText();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Uses an exact class match, so state from a superclass or subclass goes straight to the
		// superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Restoring non-persistent state brings back the saved path.
		setText(myState.text);
	}

	/**
	 * Example: with defaultPath null and mText "Music", the intent gets browse_mode, startpath
	 * "Music" and browserroot set to the external storage directory. If both are empty, only
	 * browse_mode is sent. The launch uses request code 1 and happens only when the context is an
	 * Activity.
	 */
	private void startFileBrowser(String defaultPath) {
		if (!SDTools.isSDCardAvailable()) {
			Toast.makeText(getContext(), R.string.memory_card_not_available, Toast.LENGTH_LONG).show();
		} else {
			Intent browserIntent = new Intent(getContext(), FileBrowserActivity.class);
			
			if (TextUtils.isEmpty(defaultPath)){
				defaultPath = mText;
			}
			 
			browserIntent.putExtra("browse_mode", FileBrowserActivity.BrowserMode.FILE_INSERTION.getBrowseModeStr());
			
			if (!TextUtils.isEmpty(defaultPath)){
				browserIntent.putExtra("startpath", defaultPath);
				browserIntent.putExtra("browserroot", Environment.getExternalStorageDirectory().toString());
			}

			if (getContext() instanceof ActivityPreferenceRunner) {
				((ActivityPreferenceRunner)getContext()).registerActivityResultCallback(this);
			}
			if (getContext() instanceof Activity) {
				((Activity)getContext()).startActivityForResult(browserIntent, 1);
			}
		}
	}

	@Override
	public void onActivityPreferenceFinished(int resultCode,
			Intent resultIntent) {
		// Any other result code, or an intent without a "path" extra, leaves the value unchanged.
		if (resultCode == Activity.RESULT_OK){
			if (resultIntent.hasExtra("path")){
				String newPath = resultIntent.getStringExtra("path");
				
				// Set change listener that stores the path relative to the external storage root
				setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String rootPath  = Environment.getExternalStorageDirectory().getPath();
						newDefaultPath = (String) newValue;
						
						// Example: with root "/storage/emulated/0" and value
						// "/storage/emulated/0/Download/x", the substring after length+1 gives
						// "Download/x". A value equal to the root becomes "".
						if (newDefaultPath.startsWith(rootPath)){
							//Store path in shared prefs
							if (newDefaultPath.equalsIgnoreCase(rootPath)){
								newDefaultPath = "";
							}
							else{
								String tmpPath = newDefaultPath.substring(rootPath.length()+1);            // +1 for trailing /
								newDefaultPath = tmpPath;
							}
							
							// Commit the change so we can read it if it's needed
							return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(getContext())
									   .edit().putString(
											   "edittext_default_path_to_save_attachments", newDefaultPath)
									   .commit();
						}						
						// Paths outside the root are rejected, so setText is skipped and the old
						// value stays.
						return false;  // Block default save						
					}
				});
				
				if (callChangeListener(newPath)){
					// Persists the relative newDefaultPath, not the absolute newPath from the
					// browser.
					setText(newDefaultPath);
				}
			}
		}
	}
	
    /**
     * Parcels the path after the superclass state. The Parcel constructor must read the fields in
     * the same order that writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {

        String text;

        public SavedState(Parcel source) {
            super(source);
            text = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
    
}
