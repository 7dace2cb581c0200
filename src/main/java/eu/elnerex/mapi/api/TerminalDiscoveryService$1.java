/*
 * Merges the answers of the two parallel backend calls, NL and DE, into one callback stream. Found
 * terminals are posted to the main loop at once. onComplete and onError each count the latch down,
 * and only the second report posts the final completion or error downstream, with the terminals
 * gathered so far.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class TerminalDiscoveryService$1 implements TerminalDiscoveryDelegate {
	final TerminalDiscoveryService service;
	final TerminalDiscoveryDelegate downstream;
	/**
	 * Set to 2, one count per backend; whichever backend reports last triggers the downstream
	 * callback.
	 */
	CountDownLatch countDownLatch;
	List<ExternalTerminal> allTerminals;
	
	public TerminalDiscoveryService$1(TerminalDiscoveryService terminalDiscoveryService, TerminalDiscoveryDelegate terminalDiscoveryDelegate) {
		service = terminalDiscoveryService;
		downstream = terminalDiscoveryDelegate;
		countDownLatch = new CountDownLatch(2);
		allTerminals = new ArrayList<>();
	}

	static void forwardError(TerminalDiscoveryDelegate terminalDiscoveryDelegate, eu.elnerex.mapi.core.api.response.result.Error error) {
		terminalDiscoveryDelegate.onError(error);
	}

	void forwardComplete(TerminalDiscoveryDelegate terminalDiscoveryDelegate) {
		terminalDiscoveryDelegate.onComplete(allTerminals);
	}

	static void forwardNextTerminal(TerminalDiscoveryDelegate terminalDiscoveryDelegate, ExternalTerminal externalTerminal) {
		terminalDiscoveryDelegate.onNextTerminal(externalTerminal);
	}

	@Override
	public void onComplete(List<ExternalTerminal> terminals) {
		// Example: NL completes with 3 terminals (count 1, nothing posted), then DE with 2 (count
		// 0), so downstream onComplete gets all 5.
		countDownLatch.countDown();
		allTerminals.addAll(terminals);
		if (countDownLatch.getCount() == 0) {
			AndroidMainLoopScheduler.instance().execute(new MainLoopDelegateTask(this, downstream));
		}
	}

	@Override
	public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
		countDownLatch.countDown();
		// Only the last report decides: if NL completes and DE then fails, the error is sent and
		// the NL terminals are not.
		if (countDownLatch.getCount() == 0) {
			// A downstream that also implements the OPI delegate gets its no-argument onError
			// posted first, then the Error-carrying callback as well.
			if (downstream instanceof eu.elnerex.mapi.opi.terminalDiscovery.TerminalDiscoveryDelegate) {
				AndroidMainLoopScheduler.instance().execute(
						() -> ((eu.elnerex.mapi.opi.terminalDiscovery.TerminalDiscoveryDelegate) downstream).onError()
				);
			}
			AndroidMainLoopScheduler.instance().execute(new MainLoopDelegateTask(downstream, error, 2));
		}
	}

	@Override
	public void onNextTerminal(ExternalTerminal terminal) {
		AndroidMainLoopScheduler.instance().execute(new MainLoopDelegateTask(downstream, terminal, 1));
	}
}
