/*
 * Routes each OPI administration call to the service for the terminal's country variant. Every
 * method reads the terminal type from the ExternalTerminal, resolves the target through
 * instance(), and passes the same terminal and delegate to the matching overload there. The class
 * keeps no state of its own and looks up the target again on every call. It overrides every
 * default method of OpiAdministrationApi, so the resolved service, not this class, decides whether
 * an operation is supported.
 */
package eu.elnerex.mapi.opi.api.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

@Deprecated
public class PaymentAdministrationService implements OpiAdministrationApi {

    /**
     * The attended and unattended variants of a country share one target, obtained from that
     * package's static instance(). Any other terminal type throws UnsupportedOperationException
     * carrying the MAPIError.UNSUPPORTED description. Because this is a switch over an enum, a
     * null terminal type throws NullPointerException before any case is tested. For example,
     * UNATTENDED_OPI_NL resolves to the nl package's service.
     */
    private OpiAdministrationApi instance(ExternalTerminal.TerminalType terminalType) {
        switch (terminalType) {
            // @formatter:off
            case ATTENDED_OPI_DE:
            case UNATTENDED_OPI_DE: return eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService.instance();
            case ATTENDED_OPI_NL:
            case UNATTENDED_OPI_NL: return eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService.instance();
            default:                throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
            // @formatter:on
        }
    }

    @Override
    public void repeatLastMessage(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).repeatLastMessage(externalTerminal, delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).reprintLastTicket(externalTerminal, delegate);
    }

    @Override
    public void status(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).status(externalTerminal, delegate);
    }

    /**
     * Forwards even operations whose interface default is unsupported, leaving the DE and NL
     * services to decide whether they handle them.
     */
    @Override
    public void cardReaderStatus(ExternalTerminal externalTerminal, CardReaderStatusDelegate delegate) {
        instance(externalTerminal.terminalType()).cardReaderStatus(externalTerminal, delegate);
    }

    @Override
    public void displayStartMenu(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).displayStartMenu(externalTerminal, delegate);
    }

    @Override
    public void initialisation(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).initialisation(externalTerminal, delegate);
    }

    @Override
    public void readMifareUID(ExternalTerminal externalTerminal, TokenServiceDelegate delegate) {
        instance(externalTerminal.terminalType()).readMifareUID(externalTerminal, delegate);
    }

    @Override
    public void reconciliationWithClosure(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).reconciliationWithClosure(externalTerminal, delegate);
    }

    /**
     * The compiler picks this overload from the delegate's static type, and the target receives
     * the same overload, so a call made with an OpiNlPaymentAdministrationDelegate stays on that
     * variant.
     */
    @Override
    public void repeatLastMessage(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).repeatLastMessage(externalTerminal, delegate);
    }

    @Override
    public void repeatLastPaymentResult(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).repeatLastPaymentResult(externalTerminal, delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).reprintLastTicket(externalTerminal, delegate);
    }

    @Override
    public void reprintTicket(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).reprintTicket(externalTerminal, delegate);
    }

    @Override
    public void startup(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).startup(externalTerminal, delegate);
    }

    @Override
    public void status(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).status(externalTerminal, delegate);
    }

    /**
     * This is the third status variant; the three status methods differ only in delegate type and
     * are forwarded the same way.
     */
    @Override
    public void status(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        instance(externalTerminal.terminalType()).status(externalTerminal, delegate);
    }
}
