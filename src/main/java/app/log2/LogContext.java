/*
 * Pairs a LoggerProvider with lazily built per-context data and reports fixed log metadata: no
 * offset and priority 1.
 */
package app.log2;

import app.data.Expirable;
import app.dispatch.SwitchTask;
import app.tls.AbstractConverter;

import base.ClientLifecycle;

import logging.LogMeta;

import java.util.Map;

public final class LogContext implements Expirable, LogMeta {
	public final LoggerProvider config;
	public final ClientLifecycle lazy;
	/**
	 * Public and never changed by this class; isExpired just reports it.
	 */
	public boolean expired;

	public LogContext(final LoggerProvider config, final Map values) {
		super();
		this.config = config;
		this.lazy = new ClientLifecycle(new SwitchTask(this.config, values, 7), null);
	}

	@Override
	public final Integer getOffset() {
		return null;
	}

	@Override
	public final Integer getPriority() {
		return 1;
	}

	@Override
	public final boolean isExpired() {
		return this.expired;
	}

	@Override
	public final String toString() {
		return AbstractConverter.describeWithArgs(this, new Object[0], false);
	}
}
