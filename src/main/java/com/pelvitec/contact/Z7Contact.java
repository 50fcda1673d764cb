package com.pelvitec.contact;

import java.util.ArrayList;
import java.util.List;

import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;

/**
 * Contact item data (content 258). Each field id (0 formatted name, 1 name, 4 phones, 5 e-mails, ...)
 * holds a value list alternating parameter map and value; the first entry is the field's default
 * value. Key 42 holds 0 for a category (group), 1 for a contact.
 */
public class Z7Contact extends Z7SyncItemData {

    private static final int KEY_IS_CATEGORY = 42;

    public Z7Contact() {
    }

    public Z7Contact(IntArrayMap map) {
        super(map);
    }

    public boolean hasValueList(int field) {
        return get(field) instanceof List;
    }

    public Z7ContactValueList getValueList(int field) {
        return hasValueList(field) ? new Z7ContactValueList(getList(field)) : null;
    }

    /** The field's value list, created empty when missing; changes go into this contact. */
    public Z7ContactValueList accessValueList(int field) {
        if (!hasValueList(field)) {
            put(field, new ArrayList());
        }
        return getValueList(field);
    }

    public boolean hasDefaultValue(int field) {
        return hasValueList(field) && getValueList(field).hasDefault();
    }

    public Object getDefaultValue(int field) {
        return hasValueList(field) ? getValueList(field).getDefaultValue() : null;
    }

    /** Makes value the field's default, replacing the current one. */
    public void forceDefaultValue(int field, Object value) {
        accessValueList(field).forceDefaultValue(value);
    }

    public boolean isCategory() {
        return getInt(KEY_IS_CATEGORY, 1) == 0;
    }

    public void setIsCategory(boolean category) {
        put(KEY_IS_CATEGORY, Integer.valueOf(category ? 0 : 1));
    }

    /** The formatted name of the contact held by the item (or of the item's own fields). */
    public static String toShortString(Z7SyncItem item) {
        IntArrayMap data = item.getItemData() != null ? item.getItemData() : item;
        Object name = new Z7Contact(data).getDefaultValue(0);
        return name != null ? name.toString() : "<no name>";
    }
}
