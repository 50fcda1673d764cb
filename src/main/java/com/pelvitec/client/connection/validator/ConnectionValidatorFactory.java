/*
 * Builds a new MsisdnConnectionValidator on each request, choosing its strategy from a protocol
 * string. get() uses the configured protocol, while get(String) lets ConnectionValidationState
 * pass its current one, which in dual mode is http or sms. Every validator and strategy it builds
 * receives the same context, state, configuration and transport settings.
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.transport.Z7TransportSettings;

class ConnectionValidatorFactory {
	private static final String TAG = "ConnectionValidatorFactory";
	
	private final SystemContext m_context;
	private final ConnectionValidationState validationState;
	private final ConnectionValidationConfiguration configuration;
	private final Z7TransportSettings m_settings;
	
	public ConnectionValidatorFactory(SystemContext context,
			ConnectionValidationState validationState,
			ConnectionValidationConfiguration configuration,
			Z7TransportSettings settings) {
		m_context = context;
		this.validationState = validationState;
		this.configuration = configuration;
		this.m_settings = settings;
	}

	public MsisdnConnectionValidator get() {
		return get(configuration.getValidationProtocol());
	}

	public MsisdnConnectionValidator get(String validationProtocol) 
	{
		Z7Logger.v(TAG, "Requesting ConnectionValidator : " + validationProtocol);
		
		Z7Logger.v(TAG, "Local 7tp address:" + m_settings.getLocalAddress());
			
		return new MsisdnConnectionValidator(m_context,
				validationState,
				getValidationStrategy(validationProtocol),
				null,
				m_settings);
	}

	private MsisdnValidationStrategy getValidationStrategy(
			String validationProtocol) {
		MsisdnValidationStrategy strategy;
		// Only the exact value sms selects the SMS strategy. Any other value, including http,
		// dual, empty or null, selects HTTP, and calling equals on the constant accepts a null
		// argument.
		if (ConnectionValidationState.VALIDATION_PROTOCOL_SMS
				.equals(validationProtocol)) {
			strategy = new SmsMsisdnValidationStrategy(m_context,
					validationState, configuration);
		} else {
			strategy = new HttpMsisdnValidationStrategy(
					validationState, configuration);
		}
		return strategy;
	}
	
}
