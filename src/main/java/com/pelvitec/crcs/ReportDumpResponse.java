/*
 * Holds the position a server reached in a report dump, as an int map keyed by the last-block and
 * last-record constants. The constructors copy a map or store two ints, and the getters cast and
 * unbox the stored values.
 */
package com.pelvitec.crcs;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/******************************************************************************
 * This object holds the report dump response i.e. the last block the server
 * got.
 */

public class ReportDumpResponse extends IntArrayMap {
    public ReportDumpResponse() {
        super();
    }
    
    public ReportDumpResponse(int lastBlock, int lastRecord) {
        put(Z7Constants.Z7_KEY_CRCS_LAST_BLOCK, lastBlock);
        put(Z7Constants.Z7_KEY_CRCS_LAST_RECORD, lastRecord);
    }
    
    public ReportDumpResponse(IntArrayMap other) {
        super(other);
    }
    
    /**
     * Returns true only when the last-block key is absent, so a response built from two ints
     * reports false.
     */
    public boolean isSuccess() {
        return !containsKey(Z7Constants.Z7_KEY_CRCS_LAST_BLOCK);
    }
    
    public int getLastBlock() {
        Integer result = (Integer)get(Z7Constants.Z7_KEY_CRCS_LAST_BLOCK);
        return result;
    }
    
    public int getLastRecord() {
        Integer result = (Integer)get(Z7Constants.Z7_KEY_CRCS_LAST_RECORD);
        return result;
    }
}
