package com.pelvitec.Z7.app.ping.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvitec.Z7.common.ping.shared.AddressBookDataEntry;

import java.util.List;

/**
 * Lists a contact's address book entries (numbers, addresses) to pick one from.
 */
public class ABDataAdapter extends ArrayAdapter<AddressBookDataEntry> {

    public ABDataAdapter(Context context, List<AddressBookDataEntry> entries) {
        super(context, android.R.layout.select_dialog_item, entries);
    }
}
