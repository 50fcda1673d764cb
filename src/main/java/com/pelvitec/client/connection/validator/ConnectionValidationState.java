/*
 * Decides whether MSISDN validation should run, runs it and reports the outcome to registered
 * listeners. shouldValidate checks the triggers, and validateConnection gets a validator for the
 * current protocol from the factory. Validators report back through validationStarting,
 * validationSent and validationCompleted. Attempts and successes are persisted through
 * ConnectionValidationConfiguration, and a changed MSISDN submits a profile update. In dual mode
 * the current protocol starts as HTTP and switches to SMS for one retry after an HTTP failure.
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.transport.Z7TransportSettings;

import java.util.ArrayList;
import java.util.List;

public class ConnectionValidationState {
	public static final String VALIDATION_PROTOCOL_HTTP = "http";
	public static final String VALIDATION_PROTOCOL_SMS = "sms";
	public static final String VALIDATION_PROTOCOL_DUAL = "dual";
	
	private static final String TAG = "ConnectionValidationState";

	/**
	 * Notifications loop over an array copy of this list, so a listener can add or remove
	 * listeners inside a callback without disturbing the loop.
	 */
	private List<ConnectionValidationListener> listeners = new ArrayList<ConnectionValidationListener>();

	private final ConnectionValidatorFactory validatorFactory;
	private final ConnectionValidationConfiguration configuration;
	/**
	 * The protocol in use right now, which in dual mode is http or sms rather than dual. It is
	 * read from configuration only in the constructor, and afterwards only validationCompleted
	 * changes it.
	 */
	private String validationProtocol;

	private final LegacyTaskExecutor m_taskExecutor;
	private final TelephonyInformation m_telephony;


	/**
	 * Construction time of this object. Startup validation is required when the last validation
	 * happened before it.
	 */
	private long startupTimestamp;
	
	public ConnectionValidationState(SystemContext context,
			LegacyTaskExecutor taskExecutor,
			ConnectionValidationConfiguration configuration,
			Z7TransportSettings settings,
			TelephonyInformation telephony){
		super();
		startupTimestamp = System.currentTimeMillis();
		m_taskExecutor = taskExecutor;
		m_telephony = telephony;
		validatorFactory = new ConnectionValidatorFactory(context, this, configuration, settings);
		this.configuration = configuration;
		// Dual mode always starts with the HTTP attempt.
		validationProtocol = isDualValidation() ? VALIDATION_PROTOCOL_HTTP : configuration.getValidationProtocol();
	}

	//
	//
	// External interface
	//
	//

	public void addConnectionValidationListener(
			ConnectionValidationListener listener) {
		listeners.add(listener);
	}

	public void removeValidationListener(ConnectionValidationListener listener) {
		listeners.remove(listener);
	}

	public void validateConnection() {
		if (!isValidationEnabled()) {
			Z7Logger.d(TAG, "No validation in use");
		} else {
			// The factory builds a new validator on every call.
			MsisdnConnectionValidator validator = validatorFactory.get(validationProtocol);
			validator.validateConnection();
		}
	}

	
	//
	//
	// Notifications from validators
	//
	//
	
	public void validationStarting() {
		Z7Logger.i(TAG, "validationStarting");
	}

	public void validationSent() {
		Z7Logger.i(TAG, "validationSent");
		// Attempt data is saved before listeners run, so they already see the new attempt
		// timestamp and IMSI.
		saveValidationAttemptInfo();
		ConnectionValidationListener[] l=null;
		l = listeners.toArray(new ConnectionValidationListener[0]);
		for (ConnectionValidationListener connectionValidationListener : l) {
			connectionValidationListener.onValidationSent(isValidationBlocking());
		}
	}

	public void validationCompleted(String msisdn) {
		Z7Logger.i(TAG, "validationCompleted: " + msisdn);
		// A null msisdn marks a failed validation.
		boolean success = msisdn!=null;
		if (success) {
			saveValidationInfo(msisdn);
		}
		
		if (isDualValidation()) {
			// Only an HTTP failure in dual mode triggers a retry. An SMS failure or any success
			// falls to the else branch.
			if (!success && validationProtocol.equals(VALIDATION_PROTOCOL_HTTP)) {
				Z7Logger.i(TAG, "dual validation: http validation failed, trying sms");
				validationProtocol = VALIDATION_PROTOCOL_SMS;
				// The SMS validator later calls this method again. With the protocol now sms, that
				// call resets the protocol to http and notifies listeners, so listeners hear about
				// the outcome only once.
				validateConnection();
				return; // validation not complete
			} else {
				// Resetting to HTTP makes the next run in dual mode start with HTTP again.
				validationProtocol = VALIDATION_PROTOCOL_HTTP;
			}
		}
		
		notifyConnectionListeners(msisdn);
	}
	
	private void notifyConnectionListeners(String msisdn)
	{
		boolean success = msisdn!=null;
		
		ConnectionValidationListener[] l=null;
		l = listeners.toArray(new ConnectionValidationListener[0]);
		for (ConnectionValidationListener connectionValidationListener : l) {
			if (success) {
				connectionValidationListener.onValidate(msisdn);
			} else {
				connectionValidationListener.onValidateFailed(isValidationBlocking());
			}
		}
	}
	
	//
	//
	// State
	//
	//
	
	private void saveValidationAttemptInfo() {
		configuration.setPreviousValidationAttemptTimestamp();
		// The subscriber ID is stored as the attempt IMSI, which the SIM-change check uses when
		// validation is non-blocking.
		configuration.setImsiOfPreviousValidationAttempt(m_telephony.getSubscriberId());
	}
	
	private void saveValidationInfo(String msisdn) {
		// The MSISDN is saved before the timestamp and IMSI. A profile update is submitted only
		// when saveMsisdn reports a change, which includes the first successful validation.
		boolean hasMsisdnChanged = configuration.saveMsisdn(msisdn);
		configuration.setPreviousValidationTimestamp();
		configuration.setImsiOfPreviousValidation(m_telephony.getSubscriberId());
		if(hasMsisdnChanged)	
		{
			m_taskExecutor.submitUpdateProfile();
		}
	}

	//
	//
	// Logic whether or not validation should start
	// 
	//
	
	public boolean shouldValidate() {
		// Returns true if any trigger applies. Triggers are checked in order and the first match
		// wins, so the order only decides which reason gets logged.
		boolean validate = false;
		if (!isValidationEnabled()) {
			Z7Logger.i(TAG, "msisdn validation disabled");
		} else {
			if (initialValidationRequired()) {
				validate = true;							
				Z7Logger.i(TAG, "initial validation required");
			} else if (startupValidationRequired()) {
				validate = true;											
				Z7Logger.i(TAG, "startup triggers validation");
			} else if (simChangeValidationRequired()) {
				validate = true;											
				Z7Logger.i(TAG, "sim change triggers validation");
			} else if (periodicMsisdnValidationRequired()) {
				validate = true;											
				Z7Logger.i(TAG, "periodic revalidation triggers validation");
			} else {
				Z7Logger.i(TAG, "validation not required");
			}
		}
		return validate;
	}

	public boolean isValidationEnabled() {
		String protocol = configuration.getValidationProtocol();
		// An empty protocol, which is what getValidationProtocol stores when none is configured,
		// counts as disabled.
		return protocol!=null && protocol.length() > 0;
	}

	private boolean isDualValidation() {
		String protocol = configuration.getValidationProtocol();
		return protocol!=null && protocol.equals(VALIDATION_PROTOCOL_DUAL);
	}

	private boolean initialValidationRequired() {
		return !hasBeenValidatedPreviously();
	}
	
	private boolean startupValidationRequired() {
		// For example, if this object was built at time T and the last validation was at T minus
		// one hour, this returns true. Once a validation finishes during this run, its timestamp
		// is at least T and this returns false.
		return configuration.msisdnValidationAtStartup() && getPreviousValidationTimestamp() < startupTimestamp;
	}
	
	private boolean simChangeValidationRequired() {
		boolean validate = false;
		if (configuration.revalidateWhenSimChanged()) {
			String oldImsi = getImsiOfPreviousValidation();
			// An empty stored IMSI means none was ever recorded, so a SIM change cannot be
			// detected and the check does not fire.
			if (oldImsi!=null && oldImsi.length() > 0) {
				String newImsi = m_telephony.getSubscriberId();
				if (!oldImsi.equals(newImsi)) {
					validate = true;									
				}
			}
		}
		return validate;
	}
	
	private boolean periodicMsisdnValidationRequired() {
		boolean validate = false;				
		long validationPeriod = msisdnValidationPeriodMillis();
		if (validationPeriod > 0) {
			long previousValidation = getPreviousValidationTimestamp();
			// For example, with a 24-hour period the limit is 86,400,000 ms. A last validation 25
			// hours ago gives 90,000,000 ms, which exceeds the limit, so the check fires.
			long timeSince = System.currentTimeMillis() - previousValidation;
			if (timeSince > validationPeriod) {
				validate = true;						
			}
		}
		return validate;
	}

	private boolean hasBeenValidatedPreviously() {
		// The stored default of -1 means no validation has been recorded.
		return getPreviousValidationTimestamp() > 0;
	}

	/**
	 * Blocking mode counts only confirmed successes. Non-blocking mode also counts validations
	 * that were sent but never confirmed.
	 */
	private long getPreviousValidationTimestamp() {
		return configuration.validationBlocksUsage() ? 
				configuration.getPreviousValidationTimestamp() :
					configuration.getPreviousValidationAttemptTimestamp();
	}

	private String getImsiOfPreviousValidation() {
		return isValidationBlocking() ? configuration
				.getImsiOfPreviousValidation() : configuration
				.getImsiOfPreviousValidationAttempt();
	}

	public boolean isValidationBlocking() {
		return configuration.validationBlocksUsage();
	}

	public long msisdnValidationTimeoutMillis() {
		return configuration.msisdnValidationTimeoutMillis();
	}

	public long msisdnValidationPeriodMillis() {
		int validationPeriodHours = configuration
				.msisdnValidationPeriodHours();
		// The 60L literal makes the product a long. For example, 24 hours gives 86,400,000 ms. Int
		// arithmetic would overflow above about 596 hours.
		return validationPeriodHours * 60L * 60 * 1000;
	}
	
	public boolean isPeriodicRevalidationEnabled() {
		return isValidationEnabled() && msisdnValidationPeriodMillis() > 0;
	}
	
	/**
	 * Returns the configured protocol, which can be dual, not the http or sms currently in use.
	 */
	public String getValidationProtocol() {
		return configuration.getValidationProtocol();
	}
}
