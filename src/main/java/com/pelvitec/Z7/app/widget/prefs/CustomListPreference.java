package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.CustomDialogPreference;

/**
 * A list preference (android:entries / android:entryValues) shown in a {@link CustomAlertDialog}:
 * picking an entry stores its value and closes the dialog.
 */
public class CustomListPreference extends CustomDialogPreference {

    private static final int[] LIST_ATTRS = {android.R.attr.entries, android.R.attr.entryValues};

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;
    private int mClickedDialogEntryIndex;
    private ListView mListView;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, LIST_ATTRS);
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /** Replaces the entries, also in the open dialog. */
    public void updateEntries(CharSequence[] entries, CharSequence[] entryValues) {
        setEntries(entries);
        setEntryValues(entryValues);
        if (mListView != null) {
            bindList();
        }
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
    }

    public void setValueIndex(int index) {
        if (mEntryValues != null) {
            setValue(mEntryValues[index].toString());
        }
    }

    /** The value set, else the one stored after the screen was built (settings screens copy theirs in late). */
    public String getValue() {
        return mValue != null ? mValue : getPersistedString(null);
    }

    public CharSequence getEntry() {
        int index = findIndexOfValue(getValue());
        return index >= 0 && mEntries != null ? mEntries[index] : null;
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void bindList() {
        mListView.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_single_choice, mEntries));
        mClickedDialogEntryIndex = findIndexOfValue(mValue);
        if (mClickedDialogEntryIndex >= 0) {
            mListView.setItemChecked(mClickedDialogEntryIndex, true);
            mListView.setSelection(mClickedDialogEntryIndex);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(CustomAlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException("CustomListPreference requires an entries array and an entryValues array.");
        }
        mListView = new ListView(getContext());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bindList();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mClickedDialogEntryIndex = position;
                // The selection counts as a positive result.
                CustomListPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                getDialog().dismiss();
            }
        });
        builder.setView(mListView);
        builder.setMessage(null);
        builder.setPositiveButton((CharSequence) null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        mListView = null;
        if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
            String value = mEntryValues[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
    }
}
