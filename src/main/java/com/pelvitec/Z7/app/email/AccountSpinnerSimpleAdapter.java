package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Utility;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for spinner that displays account name and icon for account type. Uses SimpleAdapter.ViewBinder to be able
 * to display icon based on account type and to show the account name in the text view.
 */
public class AccountSpinnerSimpleAdapter extends SimpleAdapter implements SpinnerAdapter {

    static final String KEY_ACCOUNT_ID = "account_id";
    static final String KEY_ACCOUNT_NAME = "account_name";

    public AccountSpinnerSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        setViewBinder(new Binder(context));
    }

    /**
     * Every bound value is cast to String, so the data maps must hold Strings under the bound
     * keys. The account_icon value must parse as a decimal integer, or Integer.valueOf throws
     * NumberFormatException.
     */
    class Binder implements ViewBinder {
        private Context mContext;

        public Binder(Context ctx) {
            mContext = ctx;
        }

        public boolean setViewValue(View view, Object data, String textRepresentation) {
            String sData = (String)data;
            switch (view.getId()) {
                case R.id.text1:
                    ((TextView)view).setText(sData);
                    break;
                case R.id.account_icon:
                    ((ImageView)view).setImageResource(Utility.getAccountImageResource(mContext, Integer.valueOf(sData)));
                    break;
            }
            // Returning true for every view, including ids not handled above, stops SimpleAdapter
            // from applying its own default binding.
            return true;
        }
        
    }
}
