/*
 * Carries one discovery callback onto the main loop: the scheduler calls execute, which chooses by
 * kind whether to report completion, one found terminal or an error, casting the payload to match.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public final class MainLoopDelegateTask implements AndroidMainLoopScheduler.Executable {
	public final TerminalDiscoveryDelegate delegate;
	public final Object payload;

	// kind=0, payload=TerminalDiscoveryService$1
	// kind=1, payload=ExternalTerminal
	// other kinds, payload=Error
	public final int  kind;

	/**
	 * Kind 0: the payload is the merging delegate, whose collected terminals are reported on
	 * completion.
	 */
	public MainLoopDelegateTask(TerminalDiscoveryService$1 service, TerminalDiscoveryDelegate delegate) {
		this.delegate = delegate;
		this.payload = service;
		kind = 0;
	}

	public MainLoopDelegateTask(TerminalDiscoveryDelegate delegate, Object externalTerminal, int kind) {
		this.kind = kind;
		this.delegate = delegate;
		this.payload = externalTerminal;
	}

	@Override
	public final void execute() {
		switch (kind) {
			case 0:
				((TerminalDiscoveryService$1) payload).forwardComplete(delegate);
				return;
			case 1:
				TerminalDiscoveryService$1.forwardNextTerminal(delegate, (ExternalTerminal) payload);
				return;
			// Any kind other than 0 or 1 casts the payload to Error; the merging delegate uses 2.
			default:
				TerminalDiscoveryService$1.forwardError(delegate, (eu.elnerex.mapi.core.api.response.result.Error) payload);
				return;
		}
	}
}
