/*
 * Runnable that runs one automatic discovery on a worker thread, choosing the NL or DE variant of
 * the service by mode.
 */
package eu.elnerex.mapi.api;

public final class AutomaticDiscoveryTask implements Runnable {
	public final int $private$mode;

	public final TerminalDiscoveryService service;

	public final boolean automatic;

	public AutomaticDiscoveryTask(TerminalDiscoveryService service, boolean automatic, int mode) {
		$private$mode = mode;
		this.service = service;
		this.automatic = automatic;
	}

	@Override
	public final void run() {
		switch ($private$mode) {
			case 0:
				service.startNlAutomaticDiscovery(automatic);
				return;
			default:
				// Any mode other than 0, including 1, selects DE.
				service.startDeAutomaticDiscovery(automatic);
				return;
		}
	}
}
