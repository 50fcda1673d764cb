package com.pelvitec.Z7.app;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a contact found by a directory search (a row of Z7Content.Search given as the data URI):
 * its name and its email addresses and phone numbers. The menu saves it to the contacts.
 */
public class ViewContactActivity extends ListActivity {

    private static final String TAG = "ViewContactActivity";

    /** Contact lists of (type, value) pairs shown: email addresses, then phone numbers. */
    private static final int[] SHOWN_LISTS = {5, 4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> lines = new ArrayList<String>();
        Cursor c = getContentResolver().query(getIntent().getData(), new String[] {"name", "blob"}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    setTitle(c.getString(0));
                    Z7ThinContact contact = new Z7ThinContact((IntArrayMap) Marshaller.decode(c.getBlob(1)));
                    for (int list : SHOWN_LISTS) {
                        List<?> values = contact.getList(list);
                        if (values != null) {
                            for (Iterator<?> i = values.iterator(); i.hasNext();) {
                                i.next();
                                Object value = i.hasNext() ? i.next() : null;
                                if (value instanceof String && ((String) value).trim().length() > 0) {
                                    lines.add((String) value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Z7Logger.e(TAG, "onCreate(): cannot read contact " + getIntent().getData(), e);
            } finally {
                c.close();
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.im_contacts_invite_contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            ((ClientApplication) getApplication()).getApiResolver(this).getGlobalPIMService()
                    .saveSearchContact(Long.parseLong(getIntent().getData().getLastPathSegment()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
