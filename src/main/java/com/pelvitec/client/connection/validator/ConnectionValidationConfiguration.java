/*
 * Reads and writes the MSISDN validation settings and run state in a shared Configuration, with
 * each value stored under its own typed key. Public setters supply policy: protocol, URL, startup
 * and SIM-change revalidation, period, timeout, blocking and SMS number. The package-private
 * accessors record what each run produced: the MSISDN, the times of the last attempt and the last
 * success, and the IMSI seen at each. When a key is absent, getters return a fallback such as -1,
 * 0, false, an empty string or null instead of failing, and callers treat those fallbacks as
 * "unset".
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

public class ConnectionValidationConfiguration {
	private static final String KEY_MSISDN_REVALIDATION_AT_STARTUP
			= "revalidation_at_startup";
	private static final String KEY_MSISDN_REVALIDATION_SIM_CHANGE
		= "revalidation_sim";
	private static final String KEY_MSISDN_VALIDATION_USE_PROXY
		= "validation_use_proxy";
	private static final String KEY_MSISDN_VALIDATION_PROXY
		= "validation_proxy";
	private static final String KEY_MSISDN_VALIDATION_PROXY_PORT
	= "validation_proxy_port";
	private static final String KEY_MSISDN_VALIDATION_PERIODIC_HOURS
		= "validation_periodic_hours";
	private static final String KEY_MSISDN_VALIDATION_WAIT_TIME_MINUTES
		= "validation_wait_time_minutes";
	private static final String KEY_MSISDN_VALIDATION_BLOCKS_USAGE
			= "validation_blocks_usage";
	
	private static final String KEY_MSISDN_VALIDATION_PROTOCOL
			= "validation_protocol";
		
	private static final String KEY_MSISDN_IMSI_OF_PREVIOUS_VALIDATION_ATTEMPT
			= "imsi_previous_validation_attempt";
	
	public final static String KEY_MSISDN_VALIDATED_TIMESTAMP
			= "msisdn_validated_at_timestamp";
	
	private static final String KEY_MSISDN_VALIDATION_SENT_TIMESTAMP
		= "msisdn_validation_sent_at_timestamp";
	private static final String KEY_MSISDN_IMSI
			= "imsi";
	private static final String KEY_MSISDN_VALIDATION_URL
		= "validation_url";
	private static final String KEY_MSISDN_VALIDATION_PHONENUMBER
		= "validation_phonenumber";
	private static final String KEY_VALIDATION_KEYWORD = "validation_keyword";
	private static final String KEY_MSISDN
	= "msisdn";
	
	/**
	 * Each typed key ties a stored name to a value type, and every getter and setter below goes
	 * through one of these keys.
	 */
	private static final ConfigurationKey<String> MSISDN
		= new StringConfigurationKey(KEY_MSISDN);
	private static final ConfigurationKey<Long> MSISDN_VALIDATED_TIMESTAMP
		= new LongConfigurationKey(KEY_MSISDN_VALIDATED_TIMESTAMP);
	private static final ConfigurationKey<String> IMSI
		= new StringConfigurationKey(KEY_MSISDN_IMSI);
	/**
	 * Holds the IMSI recorded at the last validation attempt, kept apart from IMSI, which holds
	 * the IMSI recorded at the last successful validation.
	 */
	private static final ConfigurationKey<String> IMSI_OF_CHRISTMAS_PAST
		= new StringConfigurationKey(KEY_MSISDN_IMSI_OF_PREVIOUS_VALIDATION_ATTEMPT);
	private static final ConfigurationKey<Long> MSISDN_VALIDATION_SENT_TIMESTAMP
		= new LongConfigurationKey(KEY_MSISDN_VALIDATION_SENT_TIMESTAMP);
	private static final ConfigurationKey<Long> MSISDN_VALIDATION_TIMEOUT
		= new LongConfigurationKey(KEY_MSISDN_VALIDATION_WAIT_TIME_MINUTES);
	private static final ConfigurationKey<Integer> MSISDN_VALIDATION_PERIODIC_HOURS
		= new IntegerConfigurationKey(KEY_MSISDN_VALIDATION_PERIODIC_HOURS);
	private static final ConfigurationKey<String> PROTOCOL
		= new StringConfigurationKey(KEY_MSISDN_VALIDATION_PROTOCOL);
	private static final ConfigurationKey<String> URL
		= new StringConfigurationKey(KEY_MSISDN_VALIDATION_URL);
	private static final ConfigurationKey<Boolean> VALIDATION_AT_STARTUP
		= new BooleanConfigurationKey(KEY_MSISDN_REVALIDATION_AT_STARTUP);
	private static final ConfigurationKey<Boolean> VALIDATION_AT_SIM_CHANGE
		= new BooleanConfigurationKey(KEY_MSISDN_REVALIDATION_SIM_CHANGE);
	private static final ConfigurationKey<Boolean> VALIDATION_BLOCKS_USAGE 
		= new BooleanConfigurationKey(KEY_MSISDN_VALIDATION_BLOCKS_USAGE);
	private static final ConfigurationKey<String> MSISDN_SMS_VALIDATION_PHONENUMBER
		= new StringConfigurationKey(KEY_MSISDN_VALIDATION_PHONENUMBER);
	private static final ConfigurationKey<String> VALIDATION_KEYWORD
		= new StringConfigurationKey(KEY_VALIDATION_KEYWORD);
	private static final ConfigurationKey<Boolean> VALIDATION_USE_PROXY
		= new BooleanConfigurationKey(KEY_MSISDN_VALIDATION_USE_PROXY);
	private static final ConfigurationKey<String> VALIDATION_PROXY
		= new StringConfigurationKey(KEY_MSISDN_VALIDATION_PROXY);
	private static final ConfigurationKey<Integer> VALIDATION_PROXY_PORT
		= new IntegerConfigurationKey(KEY_MSISDN_VALIDATION_PROXY_PORT);
	
	/**
	 * The store shared with the rest of the client. This class caches nothing, so each getter
	 * reads the current stored value.
	 */
	private Configuration configuration;

	public ConnectionValidationConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Writes the MSISDN only when it differs from the stored one and returns true only in that
	 * case, so the caller can react to a change. msisdn must be non-null because equals is called
	 * on it. On the first save the stored value is null, so the result is true.
	 */
	boolean saveMsisdn(String msisdn)
	{
	    boolean msisdnChanged = false;
	    
        String oldMsisdn = configuration.getValue(MSISDN, null);
        
        if(!(msisdn.equals(oldMsisdn)))
        {
            configuration.setValue(MSISDN, msisdn);
            
            msisdnChanged = true;
        }
        
	    return msisdnChanged;
	}
	
	public String getMsisdn()
	{
	    // Returns an empty string until an MSISDN has been saved.
	    return configuration.getValue(MSISDN, "");
	}
	
	/**
	 * Converts the stored minutes to milliseconds, so 5 becomes 5 * 60 * 1000 = 300,000. The unset
	 * marker -1 is returned unchanged and is not scaled.
	 */
	public long msisdnValidationTimeoutMillis() {
		long milliseconds;
		long minutes = configuration.getValue(MSISDN_VALIDATION_TIMEOUT, -1L);
		if (minutes == -1)
		{
			milliseconds = minutes;
		} else {
			milliseconds = minutes * 60*1000;
		}
		return milliseconds;
	}
	
	public boolean setMsisdnValidationTimeoutMillis(long timeout)
	{
		return configuration.setValue(MSISDN_VALIDATION_TIMEOUT, timeout);
	}
	
	boolean msisdnValidationAtStartup() {
		return configuration.getValue(VALIDATION_AT_STARTUP, false);
	}
	
	public boolean setValidationAtStartup(boolean startupValidationIsOn)
	{
		return configuration.setValue(VALIDATION_AT_STARTUP, startupValidationIsOn);
	}
	
	boolean revalidateWhenSimChanged() {
		return configuration.getValue(VALIDATION_AT_SIM_CHANGE, false);
	}
	public boolean setRevalidateWhenSimChanged(boolean validate) {
		return configuration.setValue(VALIDATION_AT_SIM_CHANGE, validate);
	}
	
	public boolean validationBlocksUsage() {
		return configuration.getValue(VALIDATION_BLOCKS_USAGE, false);
	}
	
	public boolean setValidationBlocksUsage(boolean blocks)
	{
		return configuration.setValue(VALIDATION_BLOCKS_USAGE, blocks);
	}
	
	public String getValidationKeyword() {
		return configuration.getValue(VALIDATION_KEYWORD, "");
	}

	/**
	 * A missing protocol is written back as an empty string, so the key exists after the first
	 * read. ConnectionValidationState treats that empty value as validation disabled.
	 */
	String getValidationProtocol() {
		String protocol = configuration.getValue(PROTOCOL, null);
		if (protocol==null) {
			protocol = "";
			configuration.setValue(PROTOCOL, protocol);
		}
		return protocol;
	}
	
	public boolean setValidationProtocol(String protocol)
	{
		return configuration.setValue(PROTOCOL, protocol);
	}
	
	/**
	 * Same pattern as the protocol: an absent URL is stored and returned as an empty string.
	 */
	String getValidationUrl() {
		String url = configuration.getValue(URL, null);
		if (url==null) {
			url = "";
			configuration.setValue(URL, url);
		}
		return url;
	}

	public boolean setValidationUrl(String url)
	{
		return configuration.setValue(URL, url);
	}

	/**
	 * Returns -1 when no validation has succeeded yet. The setter below stamps the current
	 * wall-clock time.
	 */
	long getPreviousValidationTimestamp() {
		return configuration.getValue(MSISDN_VALIDATED_TIMESTAMP, -1L);
	}
	void setPreviousValidationTimestamp() {
		configuration.setValue(MSISDN_VALIDATED_TIMESTAMP, System.currentTimeMillis());
	}
	
	/**
	 * Time the last validation was sent, whatever its outcome, or -1 if none was ever sent.
	 */
	long getPreviousValidationAttemptTimestamp() {
		return configuration.getValue(MSISDN_VALIDATION_SENT_TIMESTAMP, -1L);
	}
	
	void setPreviousValidationAttemptTimestamp() {
		configuration.setValue(MSISDN_VALIDATION_SENT_TIMESTAMP, System.currentTimeMillis());		
	}
	
	/**
	 * An empty result means no IMSI was recorded. ConnectionValidationState then skips the
	 * SIM-change trigger.
	 */
	String getImsiOfPreviousValidation() {
		return configuration.getValue(IMSI, "");
	}
	boolean setImsiOfPreviousValidation(String imsi) {
		return configuration.setValue(IMSI, imsi);
	}
	
	String getImsiOfPreviousValidationAttempt() {
		return configuration.getValue(IMSI_OF_CHRISTMAS_PAST, "");
	}
	
	boolean setImsiOfPreviousValidationAttempt(String imsi) {
		return configuration.setValue(IMSI_OF_CHRISTMAS_PAST, imsi);
	}
	
	/**
	 * Defaults to 0, and 0 turns periodic revalidation off.
	 */
	int msisdnValidationPeriodHours() {
		return configuration.getValue(MSISDN_VALIDATION_PERIODIC_HOURS, 0);
	}
	
	public boolean setMsisdnValidationPeriodicHours(int hours)
	{
		return configuration.setValue(MSISDN_VALIDATION_PERIODIC_HOURS, hours);
	}
	
	/**
	 * Unlike most string getters here, this one returns null rather than an empty string when
	 * unset.
	 */
	String msisdnSmsValidationPhonenumber() {
		return configuration.getValue(MSISDN_SMS_VALIDATION_PHONENUMBER, null);
	}
	
	public boolean setMsisdnSmsValidationPhonenumber(String number)
	{
		return configuration.setValue(MSISDN_SMS_VALIDATION_PHONENUMBER, number);
	}
	
	public boolean useProxy()
	{
		return configuration.getValue(VALIDATION_USE_PROXY, false);
	}
	
	/**
	 * Proxy host, or null when unset. This class has no setter for the proxy values.
	 */
	public String getProxyAddress()
	{
		return configuration.getValue(VALIDATION_PROXY, null);
	}
	
	/**
	 * Returns -1 when no port is configured.
	 */
	public int getProxyPort()
	{
		return configuration.getValue(VALIDATION_PROXY_PORT, -1);
	}
}
