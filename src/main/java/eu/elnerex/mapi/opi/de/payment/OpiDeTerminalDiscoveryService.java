/*
 * Checks whether attended terminals of the ATTENDED_OPI_DE type answer a status request, reusing
 * the shared discovery flow of its base class. A single lazily created instance is returned by
 * instance(). For each terminal, terminalStatus asks the payment administration service for its
 * status and reports the outcome through the inherited sendSuccess or sendError.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService;
import eu.elnerex.mapi.opi.terminalDiscovery.AbstractTerminalDiscoveryService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OpiDeTerminalDiscoveryService extends AbstractTerminalDiscoveryService {

    private static OpiDeTerminalDiscoveryService instance;
    TerminalApi paymentAdministrationService = new PaymentAdministrationService();

    public static OpiDeTerminalDiscoveryService instance() {
        if (instance == null) instance = new OpiDeTerminalDiscoveryService();
        return instance;
    }

    @Override
    public void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate delegate) {
        // The latch count equals the number of terminals and is set before the inherited check
        // starts; an empty list gives a count of zero.
        this.countDownLatch = new CountDownLatch(terminals.size());
        super.areTerminalsAvailable(terminals, delegate);
    }

    @Override
    public ExternalTerminal.TerminalType getTerminalType() {
        return ExternalTerminal.TerminalType.ATTENDED_OPI_DE;
    }

    @Override
    public void terminalStatus(ExternalTerminal term) {
        // Once discovery is aborted or an error has been recorded, later terminals get no status
        // request.
        if (aborted || this.errorOccurred) return;
        paymentAdministrationService.status(term, new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // The terminal takes the ID from the status reply before it is recorded as
                // successful and reported.
                term.terminalId(result.terminalId());
                successTerminals.add(term);
                sendSuccess(term);
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                sendError(term);
            }
        });
    }

    @Override
    public int getCompatibilityPort() {
        return 30007;
    }

    @Override
    public int getPort() {
        return 30002;
    }


}
