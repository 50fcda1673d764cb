/*
 * Backs a list of accounts with one check box per row, keeping the checked state in a boolean
 * array that parallels the account list and is seeded from each account's paused flag. When there
 * is more than one account, row 0 acts as a select-all box: toggling it sets every other entry.
 * Toggling any other entry recomputes row 0, which is checked only when all of rows 1 onward are
 * checked. Both listeners write the array and call notifyDataSetChanged, so getView redraws each
 * row from it, and isChecked exposes the result.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountInformation;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.List;

public class PauseAccountListAdapter extends BaseAdapter {

    private OneCheckedListener mCheckListener;
    private Context mContext;

    /**
     * Parallel to mAccountArr; its length is fixed at construction, so the account list must keep
     * its size afterwards.
     */
    private boolean[] mCheckedAccountsArr;

    private List<AccountInformation> mAccountArr;

    private ResourceHelper mResourceHelper;

    public PauseAccountListAdapter(Context aContext, List<AccountInformation> aAccountArr) {

        if (aContext == null || aAccountArr == null)
            throw new RuntimeException(
                    "SignOutAccountListAdapter does not accept null values.");

        this.mContext = aContext;
        this.mAccountArr = aAccountArr;
        this.mCheckListener = new OneCheckedListener(this);
        this.mCheckedAccountsArr = new boolean[mAccountArr.size()];
        for (int i = 0; i < this.mCheckedAccountsArr.length; i++) {
            this.mCheckedAccountsArr[i] = aAccountArr.get(i).isPaused();
        }

        mResourceHelper = new ResourceHelper(aContext.getResources());
    }

    @Override
    public int getCount() {
        return this.mAccountArr.size();
    }

    @Override
    public Object getItem(int aPosition) {
        validatePosition(aPosition);

        return this.mAccountArr.get(aPosition);
    }

    @Override
    public long getItemId(int aPosition) {
        validatePosition(aPosition);

        return aPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        validatePosition(position);

        // A new row is inflated on every call and convertView is not reused, so each row gets a
        // fresh tag and fresh listeners.
        View listItemView = buildNewListItem();

        return fillListItemView(listItemView, position);

    }

    private void validatePosition(int aPosition) {

        // Rejects positions above size - 1, for example 3 with three accounts; negative positions
        // pass here and are left to the list or array access.
        if (aPosition > this.mAccountArr.size() - 1) {
            throw new RuntimeException(aPosition
                    + " is outsize that account arr!");
        }
    }

    private View fillListItemView(View itemView, final int aPosition) {

        TextView accountNamefield = null;
        ImageView accountIspIcon = null;

        accountNamefield = (TextView) itemView
                .findViewById(R.id.im_signout_account_list_item_text);

        accountIspIcon = (ImageView) itemView
                .findViewById(R.id.im_signout_account_list_item_icon);
        final CheckBox check = (CheckBox) itemView.findViewById(R.id.im_signout_account_list_item_checkbox);
        // The box is set before any listener is attached, so binding a row does not fire a change
        // callback.
        check.setChecked(this.mCheckedAccountsArr[aPosition]);
        // The tag carries the row index, so the shared listeners can find the array entry from the
        // button alone.
        check.setTag(new Integer(aPosition));
        
        // Row 0 is the select-all row only with two or more accounts; a single account is shown as
        // an ordinary row with its icon.
        if (aPosition == 0 && this.mAccountArr.size() > 1) {

            accountIspIcon.setVisibility(View.GONE);
            check.setOnCheckedChangeListener(new AllCheckedListener(this));

        } else {

            check.setOnCheckedChangeListener(this.mCheckListener);
            String ispName = this.mAccountArr.get(aPosition).getIspName();
            int emailIspImage = mResourceHelper.getEmailIspImage(ispName);
            accountIspIcon.setImageResource(emailIspImage);

        }

        /*
         * All items get account name.
         */
        accountNamefield.setText(this.mAccountArr.get(aPosition)
                .getAccountName());

        // Clicking anywhere on the row flips the check box, which in turn fires that box's change
        // listener.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (check != null) {
                    check.setChecked(!check.isChecked());
                }
            }

        });

        return itemView;
    }

    private View buildNewListItem() {
        return ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.im_signout_account_list_item, null);
    }

    private void updateCheckboxBackendArr(View aCheckbox, boolean aIsChecked) {
        Integer checkboxIndex = (Integer) aCheckbox.getTag();
        if (checkboxIndex.intValue() >= 0) {
            this.mCheckedAccountsArr[checkboxIndex.intValue()] = aIsChecked;
        }
    }

    private void updateAllCheckboxBackendExceptFirst(boolean aIsChecked) {

        // Starts at 1 because index 0 is the select-all entry, which updateCheckboxBackendArr has
        // already set.
        for (int i = 1; i < this.mCheckedAccountsArr.length; i++) {
            this.mCheckedAccountsArr[i] = aIsChecked;
        }
    }

    private void setChecked(int aPosition, boolean aIsChecked) {
        validatePosition(aPosition);

        this.mCheckedAccountsArr[aPosition] = aIsChecked;

    }

    private boolean areAllChecked(int startIndex) {
        for (int i = startIndex; i < this.mCheckedAccountsArr.length; i++) {
            if (this.mCheckedAccountsArr[i] == false)
                return false;
        }
        return true;
    }

    public boolean isChecked(int aPosition) {
        validatePosition(aPosition);
        
        return this.mCheckedAccountsArr[aPosition];
    }

    public final class AllCheckedListener implements
            CompoundButton.OnCheckedChangeListener {
        private PauseAccountListAdapter mAdapter;

        public AllCheckedListener(PauseAccountListAdapter aAdapter) {
            this.mAdapter = aAdapter;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Example with three accounts: checking row 0 sets entries 0, 1 and 2 to true, and
            // notifyDataSetChanged then redraws every row with the new states.
            mAdapter.updateCheckboxBackendArr(buttonView, isChecked);
            mAdapter.updateAllCheckboxBackendExceptFirst(isChecked);

            mAdapter.notifyDataSetChanged();
        }

    }

    public final class OneCheckedListener implements
            CompoundButton.OnCheckedChangeListener {
        private PauseAccountListAdapter mAdapter;

        public OneCheckedListener(PauseAccountListAdapter aAdapter) {
            this.mAdapter = aAdapter;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            mAdapter.updateCheckboxBackendArr(buttonView, isChecked);

            // With a single account there is no select-all row to recompute. Example: checking row
            // 2 when the entries are [false, true, false] gives [false, true, true], so
            // areAllChecked(1) is true and entry 0 becomes true.
            if (mAdapter.getCount() > 1) {
                if (mAdapter.areAllChecked(1)) {
                    mAdapter.setChecked(0, true);
                } else {
                    mAdapter.setChecked(0, false);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

    }

}
