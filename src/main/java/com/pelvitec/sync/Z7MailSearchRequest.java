package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.Date;

/**
 * Parameters of a mail search request.
 *
 * @hide
 */

public class Z7MailSearchRequest extends IntArrayMap
{
    /**
     * {@hide}
     */
    public Z7MailSearchRequest(IntArrayMap intArrayMap)
    {
        super(intArrayMap);
    }

    /**
     * Get a readable string representation of this object
     *
     * <p>Note: this should only be used for informational or debugging
     * purposes.
     */
    @Override
    public String toString()
    {
        return super.toString();
    }

    /**
     * Set the earliest date of the items to search
     * @hide
     */
    public Z7Result setEarliestDate(Date date)
    {
        // Uses the same key as Z7MailSearchResponse.setEarliestDate.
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
     * Set the Id of the folder to search
     * @param folder Id of the folder to search
     * @return Z7_OK
     */
    public Z7Result setFolderId(int folder)
    {
        // getFolderId returns 0 when no folder is set, the same value as Z7_MSG_FOLDER_ID_NONE.
        // Use hasFolderId to tell an unset folder from an explicit 0.
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_FOLDER, folder);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the Id of the folder to search
     * @return The folder Id
     */
    public int getFolderId()
    {
        // Returns 0 when the key is absent.
        return getInt(Z7Constants.Z7_KEY_MAIL_SEARCH_FOLDER, 0);
    }

    /**
     * Check to see if the Id of the folder to search is present in this object
     * @return <code>true</code> if the Id of the folder to search is present; otherwise
     *         <code>false</code>
     */
    public boolean hasFolderId()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_FOLDER);
    }

    /**
     * Set the string to search for
     * @param searchString String to search for
     * @return Z7_OK
     */
    public Z7Result setSearchString(String searchString)
    {
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_STRING, searchString);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the string to search for
     * @return The search string
     */
    public String getSearchString()
    {
        return getString(Z7Constants.Z7_KEY_MAIL_SEARCH_STRING);
    }

    /**
     * Check to see if the search string is present in this object
     * @return <code>true</code> if the search string is present; otherwise
     *         <code>false</code>
     */
    public boolean hasSearchString()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_STRING);
    }

    /**
     * Set the Search Type, whether to search in sender or Subject.
     * @param searchType one of the Z7_MAIL_SEARCH_TYPE_* values
     * @return Z7_OK
     */
    public Z7Result setSearchType(int searchType)
    {
        // The type is a bit mask of SENDER (0x01) and SUBJECT (0x02). Unset means BOTH (0x03).
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_TYPE, searchType);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the Search Type
     * @return The Search Type
     */
    public int getSearchType()
    {
        // A missing type means search both sender and subject.
        return getInt(Z7Constants.Z7_KEY_MAIL_SEARCH_TYPE,
                Z7MailConstants.Z7_MAIL_SEARCH_TYPE_BOTH);
    }

    /**
     * Check to see if the search type is present in this object
     * @return <code>true</code> if the search type is present; otherwise
     *         <code>false</code>
     */
    public boolean hasSearchType()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_TYPE);
    }



    /**
     * Set the limit to search items to
     * @param limit Limit count desired
     * @return Z7_OK
     * @hide
     */
    public Z7Result setLimit(int limit)
    {
        // getLimit returns 0 when no limit is set; hasLimitCount tells that apart from an explicit
        // 0.
        put(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_LIMIT, limit);
        return Z7Result.Z7_OK;
    }

    /**
     * Get the limit of items to search
     * @hide
     */
    public int getLimit()
    {
        // Returns 0 when the key is absent.
        return getInt(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_LIMIT, 0);
    }

    /**
     * Check to see if the limit is present in this object
     * @hide
     */
    public boolean hasLimitCount()
    {
        return containsKey(Z7Constants.Z7_KEY_MAIL_SEARCH_RESULT_LIMIT);
    }
}
