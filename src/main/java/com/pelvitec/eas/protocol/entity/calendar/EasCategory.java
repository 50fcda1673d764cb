package com.pelvitec.eas.protocol.entity.calendar;

/**
 * A calendar category name; equal names are equal categories.
 */
public class EasCategory {

    private final String mCategory;

    public EasCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EasCategory && (mCategory == null ? ((EasCategory) o).mCategory == null
                : mCategory.equals(((EasCategory) o).mCategory));
    }

    @Override
    public int hashCode() {
        return mCategory == null ? 0 : mCategory.hashCode();
    }

    @Override
    public String toString() {
        return mCategory;
    }
}
