package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists items as an icon followed by a text, for lists, dialogs and spinners.
 */
public class ImageListAdapter extends BaseAdapter {

    public interface ImageListItem {
        Drawable getDrawable();

        CharSequence getText();
    }

    private final LayoutInflater mInflater;
    private final List<? extends ImageListItem> mData;

    public ImageListAdapter(Context context, List<? extends ImageListItem> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.select_dialog_item, parent, false));
        ImageListItem item = mData.get(position);
        view.setText(item.getText());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), null, null, null);
        view.setCompoundDrawablePadding(view.getPaddingLeft());
        return view;
    }
}
