/*
 * Runnable that runs one terminal availability check on a worker thread, handing the whole list to
 * the NL or DE check by mode.
 */
package eu.elnerex.mapi.api;

import java.util.List;

public final class AvailabilityCheckTask implements Runnable {

	public final int $private$mode;

	public final TerminalDiscoveryService service;

	public final List terminals;

	public AvailabilityCheckTask(TerminalDiscoveryService service, List terminals, int mode) {
		$private$mode = mode;
		this.service = service;
		this.terminals = terminals;
	}

	@Override
	public final void run() {
		switch ($private$mode) {
			case 0:
				service.runNlAvailabilityCheck(terminals);
				return;
			// Any mode but 0 selects DE; each check method filters the list to its own terminal
			// types.
			default:
				service.runDeAvailabilityCheck(terminals);
				return;
		}
	}
}
