/*
 * Carries a list of MigratedAccountInfo entries across processes as a Parcelable, writing the
 * whole list in one call and reading it back into a new ArrayList.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the migration information.
 * 
 */
public class MigrationInfoResponse implements Parcelable {

    private final List<MigratedAccountInfo> mAccountInfo;

    /**
     * The constructor.
     */
    public MigrationInfoResponse(List<MigratedAccountInfo> migratedAccounts) {
        // Keeps the given list itself, not a copy.
        mAccountInfo = migratedAccounts;
    }

    /**
     * Returns the account info for the migrated accounts.
     * 
     * @return The account info for the migrated accounts.
     */
    public List<MigratedAccountInfo> getAccountInfo() {
        return mAccountInfo;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each entry is written with its class name and its own writeToParcel; a null list is
        // written as a null marker.
        dest.writeList(mAccountInfo);
    }

    /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<MigrationInfoResponse> CREATOR = new Parcelable.Creator<MigrationInfoResponse>() {
        @Override
        public MigrationInfoResponse createFromParcel(Parcel source) {
            // readList adds into the list it is given, so it starts empty, and the class loader
            // lets it find MigratedAccountInfo from the class name stored with each entry. A null
            // list written by writeToParcel comes back as this empty list, not as null.
            List<MigratedAccountInfo> info = new ArrayList<MigratedAccountInfo>();
            source.readList(info, getClass().getClassLoader());
            
            return new MigrationInfoResponse(info);
        }
        
        @Override
        public MigrationInfoResponse[] newArray(int size) {
            return new MigrationInfoResponse[size];
        }
    };
}
