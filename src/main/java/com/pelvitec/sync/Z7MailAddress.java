package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import org.apache.log4j.Logger;

/**
 * A Z7MailAddress represents e-mail address info (address, name, address type).  <br>
 * <p>
 * 
 * The parameters included in this mail address are:
 * <ul>
 * <li>[POS] Z7_KEY_MAIL_ADDRESS_ID (int)
 * <li>[POS] Z7_KEY_MAIL_ADDRESS (String)
 * <li>[POS] Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME (String)
 * <li>[POS] Z7_KEY_MAIL_ADDRESS_TYPE (int)
 * </ul>
 */

public class Z7MailAddress extends IntArrayMap
{
    /**
     * Default constructor for a Z7MailAddress with an initial capacity of 3
     */
    public Z7MailAddress()
    {
        this(3);
    }
    
    /**
     * Constructor for a Z7MailAddress with a given initial capacity
     *
     * @param size The initial capacity of this Z7MailAddress
     */
    public Z7MailAddress(int size)
    {
        super(size);
    }
    
    
    /**
     * Constructor for a Z7MailAddress specifying the id, address, displayName, and addressType.
     *
     * @param addressId The email address' id
     * @param address The email address
     * @param displayName The display name that may have come with the email address
     * @param addressType The type of email address
     */
    public Z7MailAddress(int addressId, String address, String displayName, int addressType)
    {
        this();

        setAddressId(addressId);
        setAddress(address);
        setDisplayName(displayName);
        setAddressType(addressType);
    }
    
    
    /**
     * Constructor for a Z7MailAddress where the passed in IntArrayMap is the base.
     *
     * @param map The IntArrayMap to create the Z7MailAddress out of.
     */
    public Z7MailAddress(IntArrayMap map)
    {
        super(map);
    }
    
    /**
     * Sets the email address id for this email address.
     *
     * @param addressId the email address id.
     */
    public Z7Result setAddressId(int addressId)
    {
        // Stored as an Integer, the type that isValidObject requires for this key.
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID, new Integer(addressId));
    
        return Z7Result.Z7_OK;
    }
    
    /**
     * Gets the email address id for this email address if present.  If not present, return -1.
     *
     * @return the email address id for this email address if present or -1 if not present.
     */
    public int getAddressId()
    {
        // -1 is the default when the id is absent, so a stored id of -1 looks the same as a
        // missing one.
        return getInt(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID, -1);
    }
    
    /**
     * Sets the actual email address for this mail address.
     *
     * @param address the email address.
     */
    public Z7Result setAddress(String address)
    {
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS, address);
    
        return Z7Result.Z7_OK;
    }
    
    /**
     * Gets the actual email address from this mail address.
     *
     * @return the email address for this mail address.
     */
    public String getAddress()
    {
        return getString(Z7Constants.Z7_KEY_MAIL_ADDRESS);
    }
    
    /**
     * Sets the display name of this email address.
     *
     * @param displayName the display name of the email address.
     */
    public Z7Result setDisplayName(String displayName)
    {
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME, displayName);
    
        return Z7Result.Z7_OK;
    }
    
    /**
     * Gets the display name of this email address.
     *
     * @return the display name of this email address.
     */
    public String getDisplayName()
    {
        return getString(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME);
    }
    
    /**
     * Sets the type of email address this mail address is.
     *
     * @param addressType the type of address this mail address is.
     */
    public Z7Result setAddressType(int addressType)
    {
        // Stored as an Integer, the type that isValidObject requires for this key.
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE, new Integer(addressType));
    
        return Z7Result.Z7_OK;
    }
    
    /**
     * Gets the type of email address of this mail address, or 0 if not present.
     *
     * @return the type of email address of this mail address.
     */
    public int getAddressType()
    {
        // 0 is the default when the type is absent, so a stored type of 0 looks the same as a
        // missing one.
        return getInt(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE, 0);
    }

    /**
     * Gives names only for the address, display name and type keys. The id key and every other key
     * return null.
     */
    public String getNameForKey(int key)
    {
        if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS)
        {
            return "address";
        }
        else if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME)
        {
            return "display_name";
        }
        else if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE)
        {
            return "type";
        }
        return null;
    }
    
    /**
     * Call to check if the data structure is in a valid state for use by the Z7 system.  If not, return false and log
     * the problem.
     *
     * @return true if the data structure is valid and false if it is not. 
     */
    public boolean isValidObject()
    {
        // Each field may be absent, and only a present value of the wrong type fails. Checks stop
        // at the first bad field, so each call logs at most one error.
        boolean valid = false;
        if (get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) != null && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) instanceof Integer))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
        }
        else if (get(Z7Constants.Z7_KEY_MAIL_ADDRESS) != null && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS) instanceof String))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
        }
        else if (get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) != null && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) instanceof String))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
        }
        else if (get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) != null && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) instanceof Integer))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
        }
        else
        {
            // Reached when every present field has its expected type, so an address with none of
            // these fields is valid.
            valid = true;
        }

        return valid;
    }

	/**
	 * Static, so all instances share it. isValidObject uses it for its type errors.
	 */
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7MailAddress");
}
