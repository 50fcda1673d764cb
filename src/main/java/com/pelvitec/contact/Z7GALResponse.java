package com.pelvitec.contact;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.List;

/**
 * A GAL search response. All of its values live in the inherited map, so the copy constructor
 * carries every field.
 */
public class Z7GALResponse extends IntArrayMap
{

    /**
     * Constructs a new response object with all default values.
     */
    public Z7GALResponse()
    {
    }

    
    /**
     * Constructs a new response object as a copy of the specified object.
     */
    public Z7GALResponse( IntArrayMap obj )
    {
        super( obj );
    }

    
    /**
     * Output is exactly that of IntArrayMap, since every field is a map entry.
     */
    public String toString()
    {
        return super.toString();
    }
    
    /**
     * Sets the result list to be returned from this response.
     */
    public Z7Result setResultList( List resultList )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST, resultList );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the result list returned from this response.
     */
    public List getResultList()
    {
        return getList( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST );
    }


    /**
     * Returns whether the result list has been set.  If so, then 
     * getResultList() should return a valid list.
     */
    public boolean hasResultList()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST );
    }


    /**
     * Sets an estimated total number of contact objects that would have been returned based on the given search criteria.
     */
    public Z7Result setResultCount( int resultCount )
    {
        // An estimate of all matches, not the size of the result list. For example, it may be 200
        // while the list holds 20 entries starting at index 40.
        put( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_COUNT, new Integer( resultCount ) );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the estimated total number of matching contact objects, or <code>0</code> if not set.
     */
    public int getResultCount()
    {
        // An unset count and a stored 0 both return 0. Check hasResultCount() to tell them apart.
        return getInt( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_COUNT, 0 );
    }

    /**
     * Returns whether the result count has been set.
     */
    public boolean hasResultCount()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_COUNT );
    }

    /**
     * Sets the index of the first result returned in this response.
     */
    public Z7Result setStartIndex( int startIndex )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_START_INDEX, new Integer( startIndex ) );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the index of the first result returned in this response.
     */
    public int getStartIndex()
    {
        // Index 0 is also returned when no index is stored. Use hasStartIndex() to distinguish the
        // two.
        return getInt( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_START_INDEX, 0 );
    }

    /**
     * Returns whether a result index has been set.  If so, then getStartIndex() 
     * should return a valid index.
     */
    public boolean hasStartIndex()
    {
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_START_INDEX );
    }

    /**
     * Sets the error to be set as a result of this response.
     */
    public Z7Result setError( Z7Error error )
    {
        put( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR, error );
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the error as a result of this response.
     */
    public Z7Error getError()
    {
        // The cast throws ClassCastException if the value under this key is not a Z7Error.
        return (Z7Error) get( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR );
    }

    /**
     * Returns whether the error has been set for this response.  If so, then 
     * getError() should return a valid Z7Error instance.
     */
    public boolean hasError()
    {
        // Tests only whether the key is present, independent of whether a result list or count was
        // also set.
        return containsKey( Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR );
    }

}
