/*
 * Binds the two feed preferences, a truncation limit and a reverse-order flag, to feed-content
 * properties 2 and 4, and passes them with the shared preferences and the feed content id to the
 * account configuration base class.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.app.Z7Constants;

public class SDFeedSettingsStorage extends AccountSynchronizedConfiguration
{
	private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[]
	{
			// feed
			SynchronizedConfigurationKey.key("feed_truncation_limit", Z7Constants.Z7_CONTENT_ID_FEED, 0, 2),
			SynchronizedConfigurationKey.key("feed_reverse_order", Z7Constants.Z7_CONTENT_ID_FEED, 0, 4)};

	public SDFeedSettingsStorage(Z7DBSharedPreferences sharedPrefs)
	{
		super(sharedPrefs, keys, Z7Constants.Z7_CONTENT_ID_FEED);
	}
}
