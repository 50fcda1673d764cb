package com.pelvitec.contact;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

/**
 * A GAL search request. Every option is an entry in the inherited int-keyed map except the task
 * id, which is a plain field outside the map.
 */
public class Z7GALRequest extends IntArrayMap
{

    /**
     * Not part of the map. A value of 0 means not set, as hasTaskId() shows.
     */
    protected int m_taskId;
    
    /**
     * Constructs a new request object with all default values.
     */
    public Z7GALRequest()
    {
        // 0 is the "not set" marker that hasTaskId() tests for.
        m_taskId = 0;
    }
    
    /**
     * Constructs a new request object as a copy of the specified object.
     */
    public Z7GALRequest( IntArrayMap obj )
    {
        // Only map entries are copied. m_taskId stays 0, so a copied request has no task id until
        // setTaskId() is called.
        super( obj );
    }
    
    /**
     * Sets the fields of a contact object that should be used for searching. 
     */
    public Z7Result setSearchFields( Z7Contact searchFields )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_FIELDS, searchFields );
        // Every setter in this class returns Z7_OK unconditionally, so the result never signals
        // failure.
        return Z7Result.Z7_OK;
    }
    
    /**
     * Returns the fields of a contact object that should be used for searching, 
     * or <code>null</code> if not set.
     */
    public Z7Contact getSearchFields()
    {
        // The cast throws ClassCastException if the value under this key is not a Z7Contact.
        return (Z7Contact) get( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_FIELDS );
    }

    /**
     * Returns whether a set of fields for searching has been set.  If so, then getSearchFields() 
     * should return a valid object.
     */
    public boolean hasSearchFields()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_FIELDS );
    }

    /**
     * Sets a string to use for completion searching.
     */
    public Z7Result setSearchString( String searchString )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING, searchString );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the string to use for completion searching, or <code>null</code> if not set.
     */
    public String getSearchString()
    {
        return getString( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING );
    }

    /**
     * Returns whether a string for completion searching has been set.  If so, then getSearchString() 
     * should return a valid string.
     */
    public boolean hasSearchString()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING );
    }

    /**
     * Sets the password that should be used for authenticating the request.
     */
    public Z7Result setPassword( String password )
    {
        // Stored under the settings password key rather than a contacts-request key, so any code
        // reading the password from this map must use that key.
        put( Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, password );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the password used for authenticating the request.
     */
    public String getPassword()
    {
        return getString( Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD );
    }

    /**
     * Returns whether a password has been set.  If so, then getPassword() 
     * should return a valid string.
     */
    public boolean hasPassword()
    {
        return containsKey( Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD );
    }

    /**
     * Sets the list of fields to be returned in each resulting contact object.
     */
    public Z7Result setResultFields( IntArrayMap resultFields )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS, resultFields );
        return Z7Result.Z7_OK;
    }
    
    /**
     * Returns the list of fields to be returned in each resulting contact object.
     */
    public IntArrayMap getResultFields()
    {
        return (IntArrayMap) get( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS );
    }

    /**
     * Returns whether the list of result fields has been set.  If so, then getResultFields() 
     * should return a valid map.
     */
    public boolean hasResultFields()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS );
    }

    /**
     * Sets the maximum number of contact objects to be returned.
     */
    public Z7Result setResultCount( int resultCount )
    {
        // Boxed because map values are objects. getInt() unboxes it on read.
        put( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT, new Integer( resultCount ) );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the maximum number of contact objects to be returned, or <code>0</code> if not set.
     */
    public int getResultCount()
    {
        // A stored 0 and a missing entry both return 0. Use hasResultCount() to tell them apart.
        return getInt( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT, 0 );
    }

    /**
     * Returns whether the maximum number of returned contact objects has been set.
     */
    public boolean hasResultCount()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT );
    }

    /**
     * Sets the index of the first result to be returned in the search.
     */
    public Z7Result setStartIndex( int startIndex )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX, new Integer( startIndex ) );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the index of the first result to be returned in the search.
     */
    public int getStartIndex()
    {
        // 0 is both the default and a valid first index. Check hasStartIndex() when the difference
        // matters.
        return getInt( Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX, 0 );
    }

    /**
     * Returns whether a result index has been set.  If so, then getStartIndex() 
     * should return a valid index.
     */
    public boolean hasStartIndex()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX );
    }

    /**
     * Sets the task id for the request.
     */
    public Z7Result setTaskId( int taskId )
    {
        m_taskId = taskId;
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the task id for the request.
     */
    public int getTaskId()
    {
        return m_taskId;
    }

    /**
     * Returns whether a task id has been set.  If so, then getTaskId() 
     * should return a valid id.
     */
    public boolean hasTaskId()
    {
        // Because 0 is the unset marker, setTaskId(0) makes this return false.
        return m_taskId != 0;
    }


}
