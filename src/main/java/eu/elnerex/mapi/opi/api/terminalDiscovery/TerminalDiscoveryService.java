/*
 * Looks for OPI terminals by starting the NL and DE discovery services with one combining
 * delegate. That delegate reports to the caller only after both services have called back. Each
 * terminal found is passed through at once as it arrives. Availability checks go to the NL service
 * alone.
 */
package eu.elnerex.mapi.opi.api.terminalDiscovery;

import eu.elnerex.mapi.core.api.TerminalDiscoveryApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;
import eu.elnerex.mapi.opi.nl.payment.OpiNlTerminalDiscoveryService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * OPI allows to find out if an SaleTerminal is available.
 */
@Deprecated
public class TerminalDiscoveryService implements TerminalDiscoveryApi {

    private OpiNlTerminalDiscoveryService opiNlTerminalDiscoveryService;
    private OpiDeTerminalDiscoveryService opiDeTerminalDiscoveryService;

    /**
     * Each instance owns its own NL and DE discovery service.
     */
    public TerminalDiscoveryService() {
        opiNlTerminalDiscoveryService = new OpiNlTerminalDiscoveryService();
        opiDeTerminalDiscoveryService = new OpiDeTerminalDiscoveryService();
    }

    private void startAutomaticTerminalDiscovery(final TerminalDiscoveryDelegate delegate, boolean activeDiscovery) {
        // Waits for both the NL and DE discovery to finish before reporting to the caller
        final TerminalDiscoveryDelegate discoveryDelegate = new TerminalDiscoveryDelegate() {
            // Set to two, one count per market service. A completion and an error both take one
            // count, so the second callback, whichever kind it is, decides what the caller
            // receives.
            CountDownLatch countDownLatch = new CountDownLatch(2);
            List<ExternalTerminal> allTerminals = new ArrayList<>();

            @Override
            public void onComplete(List<ExternalTerminal> terminals) {
                // Suppose NL completes with 3 terminals and DE then completes with 2: the caller
                // gets one onComplete with all 5. If DE errors instead, the caller gets only
                // onError, and the 3 terminals reach it through onNextTerminal alone.
                countDownLatch.countDown();
                allTerminals.addAll(terminals);
                if (countDownLatch.getCount() == 0) {
                    delegate.onComplete(allTerminals);
                }
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    delegate.onError(error);
                }
            }

            @Override
            public void onNextTerminal(ExternalTerminal terminal) {
                // Terminals are forwarded without merging or removing duplicates.
                delegate.onNextTerminal(terminal);
            }
        };
        // A new combining delegate is built for each call. Separate discovery runs therefore never
        // share a latch or a terminal list.
        opiNlTerminalDiscoveryService.automaticTerminalDiscovery(discoveryDelegate, activeDiscovery);
        opiDeTerminalDiscoveryService.automaticTerminalDiscovery(discoveryDelegate, activeDiscovery);
    }

    @Override
    public void areTerminalsAvailable(final List<ExternalTerminal> terminals, final TerminalDiscoveryDelegate delegate) {
        // DE terminals are not checked here. The NL service receives the whole list and the
        // caller's delegate directly.
        opiNlTerminalDiscoveryService.areTerminalsAvailable(terminals, delegate);
    }

    @Override
    public void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate, boolean newTerminalsOnly) {
        // The flag goes unchanged into both services as their second argument.
        startAutomaticTerminalDiscovery(delegate, newTerminalsOnly);
    }
}
