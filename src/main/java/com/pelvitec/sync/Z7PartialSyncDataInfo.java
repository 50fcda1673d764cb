/*
 * Carries the integer sizes and start position that describe a partial transfer of sync data,
 * stored as boxed Integer entries in an integer-keyed map. Each field has a setter that stores the
 * value, a getter that falls back to 0 when the key is absent, and a has method. The has method is
 * the only way to tell an unset field from a stored 0. isValidObject checks that every present
 * entry is an Integer, as the getters assume, which matters when the object is built from another
 * map through the copy constructor.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import org.apache.log4j.Logger;

public class Z7PartialSyncDataInfo extends IntArrayMap {
    
    /**
     * Logger named after this class; only isValidObject uses it, to report a mis-typed entry.
     */
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7PartialSyncDataInfo");
    
    public Z7PartialSyncDataInfo() {
    }

    public Z7PartialSyncDataInfo(IntArrayMap oData) {
        super(oData);
    }

    // ---------------------------------------------------------------

    public Z7Result setFullSize(int size) {
        // The size is boxed before it is stored, so isValidObject's Integer check passes for
        // values set here.
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(size));
        return Z7Result.Z7_OK;
    }

    public int getFullSize() {
        // Returns 0 when unset; use hasFullSize to tell that case from a transfer whose full size
        // really is 0.
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
    }

    public boolean hasFullSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE);
    }

    // ---------------------------------------------------------------

    public Z7Result setEstSize(int size) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, new Integer(size));
        return Z7Result.Z7_OK;
    }

    public int getEstSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, 0);
    }

    public boolean hasEstSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE);
    }

    // ---------------------------------------------------------------

    public Z7Result setStartPos(int pos) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS, new Integer(pos));
        return Z7Result.Z7_OK;
    }

    public int getStartPos() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS, 0);
    }

    public boolean hasStartPos() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS);
    }

    // ---------------------------------------------------------------

    public Z7Result setRequestedSize(int size) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, new Integer(size));
        return Z7Result.Z7_OK;
    }

    public int getRequestedSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, 0);
    }

    public boolean hasRequestedSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE);
    }

    // ---------------------------------------------------------------

    public boolean isValidObject() {
        boolean retVal = false;

        // Checks the keys in a fixed order (full size, estimated size, start position, requested
        // size) and stops at the first present entry that is not an Integer, logging only that
        // key. For example, a String under both full size and start position logs just the full
        // size error and returns false. Absent entries pass.
        if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
        } else if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
        } else if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
        } else if (this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) != null
                && !(this.get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
        } else {
            retVal = true;
        }

        return retVal;
    }

}
