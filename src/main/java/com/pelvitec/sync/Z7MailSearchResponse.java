package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Date;

/**
 * Result of a mail search.
 *
 * @hide
 */

public class Z7MailSearchResponse extends IntArrayMap
{
    public Z7MailSearchResponse()
    {
        super();
    }

    /**
     * {@hide}
     */
    public Z7MailSearchResponse(IntArrayMap intArrayMap)
    {
        super(intArrayMap);
    }

    /**
     * Get a readable string representation of this object
     * <p>Note: this should only be used for informational or debugging
     * purposes.
     */
    @Override
    public String toString()
    {
        return super.toString();
    }

    /**
     * Set the result count of the items searched in a map
     * @param count Count of items found
     * @return Z7_OK
     * @hide
     */
    public Z7Result setResultCount(int count)
    {
        // getResultCount returns 0 when no count is set; use hasResultCount to tell an unset count
        // from an explicit 0.
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_COUNT, count);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the number of items in the result set
     * @return The count of items
     * @hide
     */
    public int getResultCount()
    {
        return getInt(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_COUNT, 0);
    }

    /**
     * Check to see if the result count is present in this object
     * @return <code>true</code> if the count of results is present; otherwise
     *         <code>false</code>
     * @hide
     */
    public boolean hasResultCount()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_COUNT);
    }

    /**
     * Set the earliest date of the items to search
     * @hide
     */
    public Z7Result setEarliestDate(Date date)
    {
        // Uses the same key as Z7MailSearchRequest.setEarliestDate.
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_EARLIEST, date);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the earliest date of data to search
     * @hide
     */
    public Date getEarliestDate()
    {
        return getDate(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_EARLIEST);
    }

    /**
     * Check to see if the earliest date is present in this object
     * @hide
     */
    public boolean hasEarliestDate()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_EARLIEST);
    }

    /**
     * Set the error of the search
     * @param error Error of the search
     * @return Z7_OK
     * @hide
     */
    public Z7Result setError(Z7Error error)
    {
        // hasError only tests whether the key is present, not what value was stored.
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_ERROR, error);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the error of the search
     * @return The error
     * @hide
     */
    public Z7Error getError()
    {
        // Calls the map's getError(int) overload, not this method, so there is no recursion.
        return getError(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_ERROR);
    }

    /**
     * Check to see if an error is present in this object
     * @return <code>true</code> if an error is present; otherwise
     *         <code>false</code>
     * @hide
     */
    public boolean hasError()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_ERROR);
    }
}
