/*
 * Carries the item counts and start index that describe a partial sync of a list, stored as boxed
 * Integer entries in an integer-keyed map. Each field has a setter, a getter that falls back to 0,
 * and a has method that tells an unset field from a stored 0. isValidObject checks that each
 * present entry is an Integer.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import org.apache.log4j.Logger;

public class Z7PartialSyncListInfo extends IntArrayMap {
    
    /**
     * Logger named after this class; only isValidObject uses it.
     */
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7PartialSyncListInfo");
    
    public Z7PartialSyncListInfo() {
    }

    public Z7PartialSyncListInfo(IntArrayMap oData) {
        super(oData);
    }

    // ---------------------------------------------------------------

    public Z7Result setFullCount(int size) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT, new Integer(size));
        return Z7Result.Z7_OK;
    }

    /**
     * getFullSize and hasFullSize read the full count key that setFullCount writes, so these three
     * methods together handle one field.
     */
    public int getFullSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT, 0);
    }

    public boolean hasFullSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT);
    }

    // ---------------------------------------------------------------


    public Z7Result setStartIndex(int pos) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX, new Integer(pos));
        return Z7Result.Z7_OK;
    }

    public int getStartIndex() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX, 0);
    }

    public boolean hasStartIndex() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX);
    }

    // ---------------------------------------------------------------

    public Z7Result setRequestedCount(int size) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT, new Integer(size));
        return Z7Result.Z7_OK;
    }

    public int getRequestedCount() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT, 0);
    }

    public boolean hasRequestedCount() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT);
    }

    // ---------------------------------------------------------------

    public boolean isValidObject() {
        boolean retVal = false;

        // Tests full count, then start index, then requested count, and stops at the first present
        // entry that is not an Integer, logging only that key and returning false. Absent entries
        // pass, so an empty object is valid.
        if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
        } else if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
        } else if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
        } else {
            retVal = true;
        }

        return retVal;
    }

    
}
