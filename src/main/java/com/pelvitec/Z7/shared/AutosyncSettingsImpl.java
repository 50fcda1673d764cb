/*
 * Exposes the autosync mode and poll interval from a Configuration, caching both at construction
 * and whenever refresh is called. The mode and interval getters return the cached copies, so a
 * change written to the Configuration is not seen until refresh runs again. The next trigger time
 * is not cached and goes straight through to the Configuration on every get and set.
 */
package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

public class AutosyncSettingsImpl implements IAutosyncSettings
{
	/**
	 * The poll interval is stored as a string and parsed in refresh.
	 */
	private static final StringConfigurationKey KEY_AUTOSYNC_POLL_INTERVAL = new StringConfigurationKey("autosync_pull_interval");
	private static final StringConfigurationKey KEY_AUTOSYNC_MODE = new StringConfigurationKey("autosync_mode");
    /**
     * Public so code outside this class can read or watch the next trigger time key directly.
     */
    public static final LongConfigurationKey KEY_AUTOSYNC_NEXT_TRIGGER_TIME = new LongConfigurationKey("autosync_next_trigger_time");

	private Configuration mSource;
	private TimeInterval mPollInterval;
	private AutosyncMode mAutoSyncMode;

	public AutosyncSettingsImpl(Configuration source)
	{
		mSource = source;
		// Filling the cache here means the mode getter never returns null after construction.
		refresh();
	}

	/**
	 * @see IAutosyncSettings#getAutosyncMode()
	 */
	@Override
	public AutosyncMode getAutosyncMode()
	{
		return mAutoSyncMode;
	}

	@Override
	public TimeInterval getPollInterval()
	{
		return mPollInterval;
	}

    @Override
    public Long getNextTriggerTime()
    {
        // Returns null when no trigger time has been saved, so callers must handle a missing
        // value.
        return mSource.getValue(KEY_AUTOSYNC_NEXT_TRIGGER_TIME, null);
    }

    @Override
    public void setNextTriggerTime(Long i_triggerTime)
    {
        mSource.setValue(KEY_AUTOSYNC_NEXT_TRIGGER_TIME, i_triggerTime);
    }

	/**
	 *  Refresh cached values in the Settings
	 */
	@Override
	public void refresh() 
	{
		String value = mSource.getValue(KEY_AUTOSYNC_MODE, null);

		if (value != null)
		{
			// Upper-casing lets stored text in any case match, so "pull" yields PULL; text naming
			// no constant makes Enum.valueOf throw IllegalArgumentException.
			mAutoSyncMode = AutosyncMode.valueOf(value.toUpperCase());
		}
		else
		{
			// With no stored mode, push is the default.
			mAutoSyncMode = AutosyncMode.PUSH;
		}

		value = mSource.getValue(KEY_AUTOSYNC_POLL_INTERVAL, null);

		// An empty string counts the same as no value, so mPollInterval becomes null rather than
		// being parsed.
		if ((value != null) && (value.length() > 0))
		{
			mPollInterval = TimeInterval.valueOf(value);
		}
		else
		{
			mPollInterval = null;
		}
	}
}
