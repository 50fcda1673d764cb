/*
 * Decides when stored report entries are sent. Strategies registered through addStrategy call back
 * into triggerChanged or forceConnectionUp. The agent then hands its protocol, provider and itself
 * to the executor, which answers through executionSuccess or executionFailed, and those answers
 * reset the alarms of the time strategy. One object may fill several strategy roles at once, and
 * the provider is registered as a strategy too when it implements IReportingStrategy. Each trigger
 * reads the stored strategies, protocol, provider and executor afresh, so setProtocol and
 * setExecutor take effect on the next trigger.
 */
package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.protocol.IReportProtocol;
import com.pelvitec.asimov.reporting.strategy.IConnectionStrategy;
import com.pelvitec.asimov.reporting.strategy.IReportingStrategy;
import com.pelvitec.asimov.reporting.strategy.IStorageStrategy;
import com.pelvitec.asimov.reporting.strategy.IStrategyListener;
import com.pelvitec.asimov.reporting.strategy.ITimeScheduleStrategy;

import java.util.HashSet;
import java.util.Set;

public final class ReportingAgent implements IStrategyListener, IReportExecutorListener {

	private Set<IReportingStrategy> strategies = new HashSet<IReportingStrategy>();

	private ITimeScheduleStrategy timeStrategy;

	private IConnectionStrategy connectionStrategy;

	private IStorageStrategy storageStrategy;

	private IReportProvider provider;

	private IReportExecutor executor;

	private IReportProtocol protocol;

	public ReportingAgent(IReportExecutor executor, IReportProtocol protocol, IReportProvider provider) {
		this.executor = executor;
		this.protocol = protocol;
		// Runs after the field initializers, so the strategies set already exists when a provider
		// that is also a strategy is registered here.
		setReportProvider(provider);
	}

	public void setReportProvider(IReportProvider provider) {
		if (provider instanceof IReportingStrategy) {
			addStrategy((IReportingStrategy) provider);
		}
		this.provider = provider;
	}

	/**
	 * A strategy already in the set is ignored, judged by its equals and hashCode. For each role
	 * the strategy implements, it replaces any strategy held earlier for that role; the earlier
	 * one stays in the set and keeps this agent as its listener.
	 */
	public void addStrategy(IReportingStrategy strategy) {
		if ((strategy != null) && (!strategies.contains(strategy))) {
			if (strategy instanceof ITimeScheduleStrategy) {
				this.timeStrategy = ((ITimeScheduleStrategy) strategy);
			}
			if (strategy instanceof IStorageStrategy) {
				this.storageStrategy = ((IStorageStrategy) strategy);
			}
			if (strategy instanceof IConnectionStrategy) {
				this.connectionStrategy = ((IConnectionStrategy) strategy);
			}
			strategy.addListener(this);
			strategies.add(strategy);
		}
	}

	public synchronized void triggerChanged(IReportingStrategy strategy) {
		// Sends only when both a connection strategy and a storage strategy are registered, the
		// connection is up and storage allows sending. The strategy argument itself is not
		// consulted.
		if ((connectionStrategy != null) && (connectionStrategy.isConnected()) && (storageStrategy != null) && (storageStrategy.isAllowToSend())) {
			executor.startTransfer(protocol, provider, this);
		}
	}

	public synchronized void forceConnectionUp(IReportingStrategy strategy) {
		if (connectionStrategy != null) {
			// Unlike triggerChanged, this path skips the storage check. When disconnected, it only
			// asks for a connection and starts no transfer in this call.
			if (connectionStrategy.isConnected()) {
				executor.startTransfer(protocol, provider, this);
			} else {
				connectionStrategy.connect();
			}
		}
	}

	/**
	 * Sets the day alarm and cancels any pending hour alarm, so an hour alarm set by
	 * executionFailed lasts only until the next success.
	 */
	public void executionSuccess() {
		if (timeStrategy != null) {
			timeStrategy.setDayAlarm();
			timeStrategy.cancelHourAlarm();
		}
	}

	public void executionFailed() {
		if (timeStrategy != null) {
			timeStrategy.setHourAlarm();
		}
	}

	public IReportProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(IReportProtocol protocol) {
		this.protocol = protocol;
	}


	public IReportExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(IReportExecutor executor) {
		this.executor = executor;
	}
}
