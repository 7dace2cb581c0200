/*
 * Declares the administration operations for OPI terminals, each taking the target
 * ExternalTerminal and a delegate. Only the three operations that take the imported
 * response-package PaymentAdministrationDelegate are abstract. Every other operation has a default
 * body that calls TerminalApi.unsupported(), so an implementation overrides only the operations
 * its terminals handle. Several operations are overloaded by delegate type, and two different
 * types share the simple name PaymentAdministrationDelegate, so the static type of the delegate
 * argument decides which overload runs.
 */
package eu.elnerex.mapi.opi.api.administration;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

/**
 * Administration service methods for OPI terminals.
 *
 */
@Deprecated
public interface OpiAdministrationApi extends TerminalApi {

    /**
     * Implementations must provide this overload; the variant taking
     * OpiNlPaymentAdministrationDelegate has a default body instead.
     */
    @Deprecated
    void repeatLastMessage(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate);

    @Deprecated
    void reprintLastTicket(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate);

    /**
     * Of the three status overloads, only this one has to be implemented.
     */
    @Deprecated
    void status(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate);

    @Deprecated
    default void cardReaderStatus(ExternalTerminal externalTerminal, CardReaderStatusDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void displayStartMenu(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void initialisation(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void readMifareUID(ExternalTerminal externalTerminal, TokenServiceDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void reconciliationWithClosure(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void repeatLastMessage(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    /**
     * The fully qualified name refers to a different delegate type from the imported
     * PaymentAdministrationDelegate, even though the simple names match.
     */
    @Deprecated
    default void repeatLastPaymentResult(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void reprintLastTicket(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void reprintTicket(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void startup(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void status(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }

    @Deprecated
    default void status(ExternalTerminal externalTerminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        TerminalApi.unsupported();
    }
}
