/*
 * Probes OPI NL terminals for reachability by sending each one a payment-administration status
 * request. Replies are turned into success or error reports through the inherited discovery
 * machinery. A single instance is created lazily and reused.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;
import eu.elnerex.mapi.opi.terminalDiscovery.AbstractTerminalDiscoveryService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OpiNlTerminalDiscoveryService extends AbstractTerminalDiscoveryService {

    /**
     * Created on the first call to instance() and shared after that.
     */
    private static OpiNlTerminalDiscoveryService instance;


	/**
	 * Service to implement Payment Administration callbacks to check if terminal is reachable
	 */
	TerminalApi paymentAdministrationService = new PaymentAdministrationService();
	
	public static OpiNlTerminalDiscoveryService instance() {
        if (instance == null) {
            instance = new OpiNlTerminalDiscoveryService();
        }
        return instance;
    }

	@Override
	public int getPort() {
		// Standard OPI port; getCompatibilityPort() supplies the alternative 4102.
		return 4100;
	}	
	
	@Override
	public int getCompatibilityPort() {
		return 4102;
	}

	/**
	 * Send status request through payment administration service
	 */
	@Override
	public void terminalStatus(ExternalTerminal term) {
		// A discovery run that was aborted, or already hit an error, sends no further requests.
		if (aborted || errorOccurred) {
			return;
		}

		paymentAdministrationService.status(term, new TerminalDelegate() {
			@Override
			public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
				sendError(term);
			}
			
			@Override
			public void onPaymentAdministrationSuccess(PaymentAdministrationResult paymentAdministrationResult) {
				// On success, the terminal gets the ID the terminal reported and is recorded among
				// the reachable terminals before success is signalled.
				term.terminalId(paymentAdministrationResult.terminalId());
				successTerminals.add(term);
				sendSuccess(term);
			}
		});
	}

	@Override
	public ExternalTerminal.TerminalType getTerminalType() {
		return ExternalTerminal.TerminalType.ATTENDED_OPI_NL;
	}

	/**
	 * Create the countdown latch based on the number of terminals
	 */
	@Override
	public void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate delegate) {
		// The latch is rebuilt with one count per terminal before the base class runs, so each
		// call works with a fresh count. Three terminals give a count of 3, and an empty list
		// gives 0.
		countDownLatch = new CountDownLatch(terminals.size());
		super.areTerminalsAvailable(terminals, delegate);
	}

}
