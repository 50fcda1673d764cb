package com.pelvitec.Z7.service.settings;

/**
 * Connection-related configuration covering triggers, relay, service discovery, branding, log and
 * attachment paths. Relay host, relay port and brand id are the only writable values, and each
 * setter reports success as a boolean. Trigger values apply only where the implementation supports
 * triggers.
 */
public interface ServerSettings
{
	/**
	 * Fetches the trigger URL, if this particular settings implementation
	 * supports the functionality.
	 * @return A URL string
	 */
	public String getTriggerUrl();
	
	/**
	 * Fetches whether trigger functionality is enabled
	 * for the current settings implementation.
	 * @return Whether trigger functionality is enabled
	 */
	public boolean areTriggersEnabled();
	
	/**
	 * Fetches the current trigger prefix, if this particular
	 * settings implementation supports the functionality.
	 * @return A URL path
	 */
	public String getTriggerPrefix();

	/**
	 * Fetches the current trigger port, if this particular settings
	 * implementation supports the functionality.
	 * @return The port number for this settings implementation
	 */
	public int getTriggerPort();
	
	/**
	 * Fetches the current service discovery URL.
	 */
	public String getServiceDiscoveryUrl();

	/**
	 * Fetches the current build.
	 * @return The current build
	 */
	public String getBuild();

	/**
	 * Fetches the relay host name, if a relay is used.
	 * @return The relay host name
	 */
	public String getRelayHost();
	
	/**
	 * Sets the relay host name
	 * @param relayHost
	 * @return {@code true} if this operation succeeded
	 */
	public boolean setRelayHost(String relayHost);

	/**
	 * Fetches the port to connect to if a relay is used
	 * @return The relay port
	 */
	public int getRelayPort();
	
	/**
	 * Sets the port to connect to if a relay is used
	 * @param relayPort
	 * @return {@code true} if this operation succeeded
	 */
	public boolean setRelayPort(int relayPort);


	/**
	 * Gets the file system path where the logs can temporarily be stored.
	 */
	public String getBrandedLogPath();

	/**
	 * Checks if the phone should be relayless (direct connected).
	 */
	public boolean isRelayless();
	
	/**
	 * Checks if global service discovery is enabled
	 */
	public boolean isGlobalServiceDiscoveryEnabled();

	/**
	 * Gets the default folder/path where external attachments can be found
	 */
	public String getDefaultExternalAttachmentPath();
	
	/**
	 * Gets whether this service requires a SIM card
	 */
	public boolean simCardRequired();

	/**
	 * Gets the brand id
	 */
	public String getBrandId();

	/**
	 * Sets the brand id
	 */
	public boolean setBrandId(String brandId);
	
	/**
	 * Is IAS enabled?
	 */
	public boolean isIASEnabled();

	/**
	 * Gets the relay address
	 */
	public String getRelayAddress();
}
