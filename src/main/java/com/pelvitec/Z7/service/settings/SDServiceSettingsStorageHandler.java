package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.SynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.setting.Z7ServiceSettingsStorageHandler;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.util.Z7Result;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stages value and limit changes in m_pending and applies them to the configuration only on
 * commit, then notifies listeners. Reads go straight to the configuration, so staged changes are
 * not visible through getValue or getLocalLimits until committed.
 */
public final class SDServiceSettingsStorageHandler implements Z7ServiceSettingsStorageHandler
{
    private static final String TAG = "SDServiceSettingsStorageHandler";

    protected static final Z7Setting SUPPORTED_PROPERTIES_SETTING = new Z7Setting((short) 0, 0, 12);
    /**
     * SDMailSettingsStorage.canHandle also accepts this setting, which matches its key with
     * content id 0.
     */
    protected static final Z7Setting EXCLUSIVE_ACCOUNT_SETTING = new Z7Setting((short) 0, 0, 0);

	/**
	 * Null when no listener is registered. removeListener resets it to null once the last one is
	 * removed.
	 */
	private Vector m_listeners;

    private final SynchronizedConfiguration m_configuration;
 
    /**
     * Null when nothing is pending. Holds Z7SettingValue and Z7SettingLimits entries in call
     * order; commit writes them in that order and then resets this to null.
     */
    private Vector m_pending;


    // /////////////////////////////////////////////////////////////////////////
    // Ctors/dtors
    // /////////////////////////////////////////////////////////////////////////
    public SDServiceSettingsStorageHandler(
            final SynchronizedConfiguration configuration)
    {
        m_configuration = configuration;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Returns <code>true</code> if the underlying configuration is capable of
     * handling the input setting.
     *
     * @param setting
     *            The setting for which support is to be queried
     *
     * @return boolean <code>true</code> if the setting can be handled;
     *         <code>false</code> if not
     */
    public final boolean handleableSetting(final Z7Setting setting)
    {
        return m_configuration.canHandle(setting);
    }

    public Object[] enumerateSettings()
    {
        return m_configuration.getSynchronizedSettings();
    }

    /**
     * Returns the limits for a setting, if these are known.
     *
     * @see #setRemoteLimits
     *
     * @param setting
     *            The setting for which the limits are to be fetched
     *
     * @param low
     *            Recipient for lower limit value
     *
     * @param high
     *            Recipient for higher limit value
     *
     * @return {@link Z7Result#Z7_OK} if the limits were found
     *         and set into the out parameters, {@link Z7Result#Z7_E_NOT_FOUND}
     *         if the limits are not known, or {@link Z7Result#Z7_E_UNSUPPORTED}
     *         if the setting cannot be handled.
     */
    public synchronized Z7Result getLocalLimits(Z7Setting setting, Object[] low, Object[] high)
    {
        Z7Result result;

        if (!m_configuration.canHandle(setting))
        {
            result = Z7Result.Z7_E_UNSUPPORTED;
        }
        else
        {
            // For case where low == high == null
        		Z7SettingLimits sl = m_configuration.getLimits(setting);
            
            // A limits object with both ends null counts as not found. With only one end null,
            // that end is reported as null alongside Z7_OK. The out arrays are written only on
            // Z7_OK and need at least one slot.
            if (sl==null || (sl.getLowLimit() == null && sl.getHighLimit() == null))
            {
                result = Z7Result.Z7_E_NOT_FOUND;
            }
            else
            {
                low[0] = sl.getLowLimit();
                high[0] = sl.getHighLimit();
                result = Z7Result.Z7_OK;
            }
        }

        return result;
    }

    /**
     * Notifies the setting asker of a remote change to the current limits on
     * the provided setting. The new limits are kept pending until committed.
     *
     * @see #getLocalLimits
     * @see #commit
     *
     * @param setting
     *            The current setting
     *
     * @param lowValue
     *            The new minimum value, or <code>null</code> to state that a
     *            minimum should no longer be used
     *
     * @param highValue
     *            The new maximum value, or <code>null</code> to state that a
     *            maximum should no longer be used
     *
     * @return {@link Z7Result#Z7_OK} if limits were queued or were already
     *         identical, or {@link Z7Result#Z7_S_NOTHING_TO_DO} if the setting
     *         cannot be handled.
     */

    public synchronized Z7Result setRemoteLimits(Z7Setting setting, Object lowValue,
            Object highValue)
    {
        Z7Result result;
        if (!m_configuration.canHandle(setting))
        {
            result = Z7Result.Z7_S_NOTHING_TO_DO;
        }
        else
        {
            // No limits yet: queue the new ones. Identical limits: nothing
            // needs to be done. Differing limits: the new ones are queued.
        	Z7SettingLimits sl = m_configuration.getLimits(setting);
            // Compares against the committed limits, not pending ones, so an identical pair that
            // is already queued is queued again.
            if (sl == null)
            {
                result = updateLimits(setting, lowValue,highValue);
            }
            else if (compareValues(sl.getLowLimit(), lowValue)
                    && compareValues(sl.getHighLimit(), highValue))
            {
                // Just catching this base case
                result = Z7Result.Z7_OK;
            }
            else
            {
                result = updateLimits(setting, lowValue, highValue);
            }
        }

        return result;
    }
    
    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean compareValues(Object oldValue, Object newValue)
    {
    	boolean equals;
    	
    	if(oldValue == null)
    	{
    		equals = newValue == null;	
    	}else{
    		equals = oldValue.equals(newValue);
    	}
    	
    	return equals;
    }

    private Z7Result updateLimits(Z7Setting setting, Object lowValue, Object highValue)
    {
    	return addToPending(new Z7SettingLimits(setting.getContentId(), setting.getContext(), setting.getProperty(),
    			lowValue, highValue));
    }
    

    // /////////////////////////////////////////////////////////////////////////
    // Getting/setting values
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Fetches a setting value from the configuration.
     *
     * @param setting
     *            The setting who's value is to be fetched
     *
     * @param value
     *            Out parameter for the setting's value
     *
     * @param flags
     *            In-out parameter for the value flags, will be set to the
     *            value's flags.
     *
     * @return {@link Z7Result#Z7_OK} if the value was found
     *         and set into the out parameters, {@link Z7Result#Z7_E_NOT_FOUND}
     *         if the value is not known, or {@link Z7Result#Z7_E_UNSUPPORTED}
     *         if the setting cannot be handled.
     */
    public synchronized Z7Result getValue(Z7Setting setting, Object[] value, short[] flags)
    {
        Z7Result result = null;

        if (!m_configuration.canHandle(setting))
        {
            result = Z7Result.Z7_E_UNSUPPORTED;
        }
        else
        {
        		// The caller's flags[0] goes in as the requested value flag. It is overwritten
        		// with the stored flags only on Z7_OK. A stored null value counts as not found.
        		Z7SettingValue sv = m_configuration.getValues(setting, flags[0]);
            if (sv==null || sv.getValue() == null)
            {
                result = Z7Result.Z7_E_NOT_FOUND;
            }
            else
            {
                value[0] = sv.getValue();
                flags[0] = sv.getFlags();
                result = Z7Result.Z7_OK;
            }
        }

        return result;
    }

    /**
     * Updates a setting's value. The update is only kept pending until
     * {@link #commit} is called.
     *
     * @see #commit
     *
     * @param setting
     *            The setting who's value is to be updated
     *
     * @param newValue
     *            Input parameter for the new value
     *
     * @param flags
     *            Input parameter for the flags for the new value
     *
     * @return {@link Z7Result#Z7_OK} if the value was handled,
     *         {@link Z7Result#Z7_S_NOTHING_TO_DO} if the setting cannot be handled,
     *         {@link Z7Result#Z7_E_VALUE_DEFAULT_OVERRIDDEN} if a default value
     *         would be overridden, or {@link Z7Result#Z7_E_FAIL} if the limit
     *         check failed.
     */
    public synchronized Z7Result setValue(Z7Setting setting, Object newValue, short flags)
    {
    		Z7Result r = Z7Result.Z7_OK;
        if (!m_configuration.canHandle(setting))
        {
        		r = Z7Result.Z7_S_NOTHING_TO_DO;
        }
        else
        {
        		Z7Logger.i(TAG, "Setting value for setting " + setting + " value='" + newValue + "' flags=0x" + Integer.toHexString(flags));
        		// Only bits 0x40 and 0x01 survive; for example, 0x43 becomes 0x41. The comparisons
        		// below see only the masked flags.
        		flags = (short)(flags & 0x41);
            // Fetch old value before committing, if there was one.
            Object[] oldValue = new Object[1];
            short[] oldFlags = new short[1];
            // The result is ignored. If nothing is stored, oldValue[0] stays null and oldFlags[0]
            // stays 0, so any non-null new value counts as a change.
            getValue(setting, oldValue, oldFlags);

            // Don't override a default value locally when the stored value
            // also has the default flag set.
            if(((flags & 0x40) != 0) &&
                    ((oldFlags[0] & 0x40) != 0))
            {
                Z7Logger.d(TAG,"Default value overridden locally, remote value has default flag set");
                r = Z7Result.Z7_E_VALUE_DEFAULT_OVERRIDDEN;
            }
            else
            {
                // Create a new SettingValue object locally.
        		Z7SettingValue newV = new Z7SettingValue(setting.getContentId(), setting.getContext(), setting.getProperty(), newValue, flags);

                // Run input limit checks here. If the value exceeds the limits, set it
                // to the highest/lowest.
                Z7SettingLimits limits = m_configuration.getLimits(setting);
                // A value outside the limits is clamped to the limit object itself rather than
                // rejected. Limits come from the committed configuration.
                if (limits != null)
                {
                    Z7Result limitResult = checkLimits(newV);
                    if (limitResult == Z7Result.Z7_E_VALUE_TOO_HIGH)
                    {
                    Z7Logger.v(TAG, "New setting out of bounds, too high, applying high limit: "
                            + limits.getHighLimit());
                        newV.setValue(limits.getHighLimit());
                    }
                    else if (limitResult == Z7Result.Z7_E_VALUE_TOO_LOW)
                    {
                    Z7Logger.v(TAG, "New setting out of bounds, too low, applying low limit:"
                            + limits.getLowLimit());
                        newV.setValue(limits.getLowLimit());
                    }
                    else if (limitResult == Z7Result.Z7_E_FAIL)
                    {
                    Z7Logger.v(TAG, "Setting limit check failed");
                        return Z7Result.Z7_E_FAIL;
                    }
                }

                // Either the value or the flags must be changed
                boolean sameValues = compareValues(oldValue[0], newV.getValue());
                
                // Compared after clamping and masking. A value clamped back to what is already
                // stored, with the same flags, queues nothing.
                if (sameValues && oldFlags[0] == flags)
                {
                    // This isn't considered an error, return Z7Result.Z7_OK
                    Z7Logger.v(TAG,"New setting identical to old, returning Z7_OK");
                }
                else
                {
                    // Store new value in pending transaction.
                    Z7Logger.v(TAG,"Applying new setting value");
                    addToPending(newV);
                }
            }
        }

       return r;
    }

    /**
     * Commits the pending settings to the configuration, persists them and
     * notifies the registered listeners of each changed setting.
     *
     * @return always {@link Z7Result#Z7_OK}.
     */
    public synchronized Z7Result commit()
    {
    		Z7Logger.d(TAG,"Commiting pending settings, num pending:" + (m_pending!=null?m_pending.size():0));
        final SynchronizedConfigurationEditor editor = m_configuration.getEditor();

        // Actually store the pending values.
        if(m_pending != null){
        	for (Enumeration e = m_pending.elements(); e.hasMoreElements();)
			{
        		final Z7Setting s = (Z7Setting) e.nextElement();
                Z7Setting oldS;
                
                if(s instanceof Z7SettingValue){
                		Z7SettingValue settingValue = (Z7SettingValue) s;
                		// Read before editor.setValue so listeners receive the previous value.
                		// Null when nothing was stored.
                		Z7SettingValue oldVal = m_configuration.getValues(s, settingValue.getFlags());
                		
                		Z7Logger.d(TAG,"commit settingvalue, old=" + oldVal + ", new=" + settingValue);
                		// The queued value is written with the flags setValue queued (bits 0x40 and 0x01).
        			
        			editor.setValue((Z7SettingValue) s);
        			oldS = oldVal;
                }else if(s instanceof Z7SettingLimits){
                		oldS = m_configuration.getLimits(s);
                		
                		Z7Logger.d(TAG,"commit settinglimit, old=" + oldS + ", new=" + s);
                		editor.setLimits((Z7SettingLimits) s);
            		
                }else{
                		// Other entry types are skipped without notifying listeners.
                		continue;
                }
                
                // Listeners run for each entry before persist is called, and receive the old
                // setting first.
                notifyListeners(s, oldS);
			}

	        // Cleared before persist, so if persist throws, these entries are not retried by a
	        // later commit.
	        m_pending = null;
	        editor.persist();
        }
        
        return Z7Result.Z7_OK;
    }
    
    /**
     * Checks the input value against the limits defined through
     * <code>getLocalLimits</code>.
     *
     * @see #getLocalLimits(Z7Setting, Object[], Object[])
     * @see #setRemoteLimits(Z7Setting, Object, Object)
     *
     * @param value
     *            The value to check
     *
     * @return {@link Z7Result#Z7_OK} if the value is within limits, or the value's
     *         limits are unknown. {@link Z7Result#Z7_E_VALUE_TOO_HIGH} if the value
     *         exceeded the high limit, or {@link Z7Result#Z7_E_VALUE_TOO_LOW} if the
     *         value exceeded the low limit.
     */
    public Z7Result checkLimits(Z7SettingValue value)
    {
        Z7Result result;
        
        Object[] low = new Object[1];
        Object[] high = new Object[1];
        // Limits stay unset when the setting is unsupported or has none. The null ends then make
        // the matching checks below skip.
        getLocalLimits(value, low, high);
        
        // Null values means no value, which is perfectly fine.
        if (value == null)
        {
            result = Z7Result.Z7_OK;
        }
        else
        {
            result = Z7Result.Z7_OK;
            long v;
        
            try
            {
                // Numbers compare by value, Dates by milliseconds and Strings by length. Any other
                // type passes unchecked.
                v = getLongRepresentation(value.getValue());
            }
            catch (IllegalArgumentException iae)
            {
                // The value cannot be represented as a number, so no limits exist.
                return result;
            }
            
            try
            {
                long l = getLongRepresentation(low[0]);
                if (v < l)
                {
                    result = Z7Result.Z7_E_VALUE_TOO_LOW;
                }
            }
            catch (IllegalArgumentException iae)
            {
                // No lower bounds exists
            }
            // High is checked after low, so with inverted limits both fire and TOO_HIGH wins: low
            // 10, high 5 and value 7 give Z7_E_VALUE_TOO_HIGH. A String "abcdef" against high 5 is
            // too high by its length 6.
            try
            {
                long h = getLongRepresentation(high[0]);
                if (v > h)
                {
                    result = Z7Result.Z7_E_VALUE_TOO_HIGH;
                }
            }
            catch (IllegalArgumentException iae)
            {
                // No upper bounds exists
            }
        }
        
        return result;
    }
    
    /**
     * Tries to get the provided object's long value. Note that a long will be returned
     * even if the value isn't a Number, but rather a String (its length) or a Date. 
     * @param o A <code>String, Date</code> or a <code>Number</code>
     * @return A long representation of the input value
     */
    private static long getLongRepresentation(Object o)
    {
    		// Non-integral Numbers are truncated by longValue, so 2.9 is compared as 2.
    		long longValue = 0;
    	
        if (o == null)
        {
            // Callers treat this exception as "no bound", not as an error.
            throw new IllegalArgumentException("Convertable argument null");
        }
        else if (o instanceof Number)
        {
            longValue = ((Number) o).longValue();
        }
        else if (o instanceof Date)
        {
            longValue = ((Date) o).getTime(); 
        }
        else if (o instanceof Byte)
        {
        		longValue = ((Byte)o).byteValue();
        }
        else if (o instanceof String)
        {
            longValue = ((String)o).length();
        }
        else
        {
            throw new IllegalArgumentException("Argument not expressable as number: " + o);
        }

        return longValue;
    }
    
    /**
     * Add a SDSettingChangeListener for the settings storage
     * @param l The listener that will be called back
     */
    
    public void addListener(SDSettingChangeListener l)
    {
    	// Created lazily. A listener already present, as decided by equals, is not added twice.
    	if(m_listeners == null){
    		m_listeners = new Vector();
    	}
    	
    	if(!m_listeners.contains(l)){
    		m_listeners.addElement(l);
    	}
    }
  
    /**
     * Removes the supplied SDSettingChangeListener from the settings storage
     * @param l The listener to be removed
     */
    public void removeListener(SDSettingChangeListener l)
    {
    	if(m_listeners != null){
    		m_listeners.removeElement(l);
    		
         	if(m_listeners.isEmpty()){
         		m_listeners = null;
         	}
    	}
    }
    
    /**Notifies every registered listener that the changed setting has been persisted to the store
     * @param s Setting that was changed
     * @param oldS Previous setting
     */
    private void notifyListeners(Z7Setting s, Z7Setting oldS)
    {
    	// An exception from one listener is logged and stops delivery to the remaining listeners
    	// for this setting only. Commit continues with the next entry.
    	try {
    		if(m_listeners != null)
    		{
        		for(Enumeration e = m_listeners.elements(); e.hasMoreElements();)
        		{
        			SDSettingChangeListener l = (SDSettingChangeListener) e.nextElement();
    			
        			l.settingChanged(oldS, s);
        		}   
        	}
    	}catch (Exception e)
    	{
    		Z7Logger.e(TAG,"NotifyListeners", e);
    	}
    }
    
    /**
     * Entries are never merged: queuing the same setting twice keeps both, and commit writes both
     * in order. Always returns Z7_OK.
     */
    private Z7Result addToPending(Z7Setting newValue)
    {
    		if(m_pending == null){
    			m_pending = new Vector();
    		}
    		
    		m_pending.addElement(newValue);
    		
    		return Z7Result.Z7_OK;
    }
}
