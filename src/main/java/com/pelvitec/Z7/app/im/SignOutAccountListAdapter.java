/*
 * Backs a sign-out dialog's list of accounts, with a checkbox on each row whose state lives in a
 * boolean array that parallels the account list by position. When the list has more than one
 * entry, position 0 is drawn as an "All" row with no ISP icon. Its listener sets every other
 * entry, and one shared listener serves the remaining rows and keeps the "All" entry in step. Each
 * listener writes the array first, then sets the dialog's positive button and calls
 * notifyDataSetChanged, so getView rebuilds every row from the array. A checkbox change needs the
 * dialog's positive button to exist, because both listeners call setEnabled on it.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountInformation;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.List;

public class SignOutAccountListAdapter extends BaseAdapter {

    /**
     * Pairs an account name with an ISP name; the constructor throws if either is null, so both
     * getters never return null.
     */
    public final class SignOutDialogDataItem {
        private String mAccountName;
        private String mIsp;

        public SignOutDialogDataItem(String aAccountName, String aIsp) {
            if (aAccountName == null || aIsp == null) { throw new RuntimeException(
                    "SignOutDialogDataItem can't hol null values"); }
            mAccountName = aAccountName;
            mIsp = aIsp;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public String getIsp() {
            return mIsp;
        }

    }

    public final class SignOutOneCheckedListener implements CompoundButton.OnCheckedChangeListener {

        private SignOutAccountListAdapter mAdapter;

        public SignOutOneCheckedListener(SignOutAccountListAdapter aAdapter) {
            this.mAdapter = aAdapter;
        }

        /**
         * Records the tapped row, sets the OK button from the account rows (index 1 and up) and
         * resyncs the "All" entry. Example: with All plus two checked accounts, unchecking one
         * leaves getSomeChecked(1) true, so OK stays enabled, and areAllChecked(1) false, so index
         * 0 becomes false.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mAdapter.updateCheckboxBackendArr(buttonView, isChecked);
            Button okButton = SignOutAccountListAdapter.this.mDialog
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            // if there is only one account (means the ALL_ITEM option does not exist) then
            // enable/disable the button accordingly and return;
            if (mAdapter.getCount() <= 1) {
                okButton.setEnabled(isChecked);
                return;
            }

            // if any other items than the "All" option is checked then just
            // enable the ok button
            if (isChecked) {
                okButton.setEnabled(true);
            }
            else {
                // checked false so let's see if others than the "All" option
                // are checked
                // if not then we disable the button
                okButton.setEnabled(getSomeChecked(1));
            }

            // the All option flips between empty when its not all of them are
            // checked,
            // and checked when they all are
            if (mAdapter.areAllChecked(1)) {
                // Only the array changes here, so the "All" checkbox's listener does not fire and
                // cannot overwrite every row; the redraw from notifyDataSetChanged shows the new
                // state.
                mAdapter.setChecked(0, true);
            }
            else {
                mAdapter.setChecked(0, false);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /*
     * This listener adjusts the checkboxes of all the other items depending on the state of this
     * one.
     */
    public final class SignOutAllCheckedListener implements CompoundButton.OnCheckedChangeListener {

        private SignOutAccountListAdapter mAdapter;

        public SignOutAllCheckedListener(SignOutAccountListAdapter aAdapter) {
            this.mAdapter = aAdapter;
        }

        /**
         * Copies the "All" state to every account entry, so OK is enabled exactly when "All" is
         * checked.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mAdapter.updateCheckboxBackendArr(buttonView, isChecked);
            // Must run before notifyDataSetChanged so the rebuilt rows read the new states.
            mAdapter.updateAllCheckboxBackendExceptFirst(isChecked);
            mAdapter.notifyDataSetChanged();
            Button okButton = SignOutAccountListAdapter.this.mDialog
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setEnabled(isChecked);
        }
    }

    private AlertDialog mDialog;

    private Context mContext;
    private List<AccountInformation> mAccountArr;

    /**
     * Indexed by list position and holding the same number of entries as mAccountArr, it starts
     * all false. Its size is fixed here, so the account list must not change size after
     * construction.
     */
    private boolean[] mCheckedAccountsArr;

    // this object holds resource ids for images and strings
    private ResourceHelper mResourceHelper;

    /**
     * A single instance shared by all non-"All" rows; it finds its row through the checkbox tag.
     */
    private SignOutOneCheckedListener mCheckListener;

    public SignOutAccountListAdapter(Context aContext, List<AccountInformation> aAccountArr,
            AlertDialog aDialog) {
        if (aContext == null || aAccountArr == null || aDialog == null) {
            throw new RuntimeException("SignOutAccountListAdapter does not accept null values.");
        }
        this.mContext = aContext;
        this.mAccountArr = aAccountArr;
        this.mDialog = aDialog;
        this.mCheckListener = new SignOutOneCheckedListener(this);

        this.mCheckedAccountsArr = new boolean[this.mAccountArr.size()];
        this.mResourceHelper = new ResourceHelper(mContext.getResources());

    }

    public int getCount() {
        return this.mAccountArr.size();
    }

    public Object getItem(int aPosition) {
        validatePosition(aPosition);
        return this.mAccountArr.get(aPosition);
    }

    public long getItemId(int aPosition) {
        validatePosition(aPosition);
        return aPosition;
    }

    /**
     * Ignores convertView and inflates a fresh row every time, so each new checkbox has no
     * listener when fillListItemView sets its checked state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        validatePosition(position);
        View listItemView = buildNewListItem(parent);
        return fillListItemView(listItemView, position, parent);
    }

    /**
     * Checks only the upper bound; a negative position fails later, in List.get or the array
     * access.
     */
    private void validatePosition(int aPosition) {
        if (aPosition > this.mAccountArr.size() - 1) { throw new RuntimeException(aPosition
                + " is outsize that account arr!"); }
    }

    private View fillListItemView(View itemView, int aPosition, ViewGroup aParent) {
        TextView accountNamefield = (TextView) itemView
                .findViewById(R.id.im_signout_account_list_item_text);

        ImageView accountIspIcon = (ImageView) itemView
                .findViewById(R.id.im_signout_account_list_item_icon);

        final CheckBox check = (CheckBox) itemView
                .findViewById(R.id.im_signout_account_list_item_checkbox);

        // Set before any listener is attached, so restoring the state during a redraw does not
        // fire a change callback.
        check.setChecked(this.mCheckedAccountsArr[aPosition]);
        // The position travels with the checkbox so updateCheckboxBackendArr knows which array
        // entry to write.
        check.setTag(new Integer(aPosition));

        // item is 0 then it is the "ALL" option
        if (aPosition == 0 && this.mAccountArr.size() > 1) {
            accountIspIcon.setVisibility(View.GONE);

            check.setOnCheckedChangeListener(new SignOutAllCheckedListener(this));
        }
        else {
            check.setOnCheckedChangeListener(this.mCheckListener);
            accountIspIcon.setImageResource(this.mResourceHelper.getImIspImage(this.mAccountArr.get(
                    aPosition).getIspName()));
        }

        accountNamefield.setText(this.mAccountArr.get(aPosition).getAccountName());

        // Tapping anywhere on the row toggles the checkbox, which fires the same listener as a
        // direct tap.
        itemView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (check != null) {
                    check.setChecked(!check.isChecked());
                }
            }
        });

        return itemView;
    }

    private View buildNewListItem(ViewGroup aParent) {
        LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.im_signout_account_list_item, null);
    }

    private void updateCheckboxBackendArr(View aCheckbox, final boolean aIsChecked) {
        // Relies on the tag set in fillListItemView; the index comes from getView, which was
        // checked by validatePosition.
        Integer checkboxIndex = (Integer) aCheckbox.getTag();
        if (checkboxIndex.intValue() >= 0) {
            this.mCheckedAccountsArr[checkboxIndex.intValue()] = aIsChecked;
        }
    }

    /**
     * Index 0 is left to the caller, which has already written it.
     */
    private void updateAllCheckboxBackendExceptFirst(boolean aIsChecked) {
        for (int i = 1; i < this.mCheckedAccountsArr.length; i++) {
            this.mCheckedAccountsArr[i] = aIsChecked;
        }
    }

    /**
     * Returns at the first checked entry; an empty range, where startIndex is at least the length,
     * gives false.
     */
    private boolean getSomeChecked(int startIndex) {
        for (int i = startIndex; i < this.mCheckedAccountsArr.length; i++) {
            if (this.mCheckedAccountsArr[i]) { return true; }
        }
        return false;
    }

    private void setChecked(int aPosition, boolean aIsChecked) {
        validatePosition(aPosition);
        this.mCheckedAccountsArr[aPosition] = aIsChecked;
    }

    /**
     * Return true if all items (starting from startIndex) are checked or false other wise.
     */
    private boolean areAllChecked(int startIndex) {
        // An empty range gives true, because the loop finds nothing unchecked.
        for (int i = startIndex; i < this.mCheckedAccountsArr.length; i++) {
            if (!this.mCheckedAccountsArr[i]) { return false; }
        }

        return true;
    }

    /**
     * Reads the stored state rather than any view, so it stays valid after rows are rebuilt.
     */
    public boolean isChecked(int aPosition) {
        validatePosition(aPosition);
        return this.mCheckedAccountsArr[aPosition];
    }

}
