/*
 * Builds generic administration results that extend Result with an optional payload of type S,
 * mostly through static factories that assign the inherited Result fields directly. Failure
 * factories take a nested Result, a PaymentResultConvertible or a bare ResultState. Success
 * factories take a state, a state with a terminal id, a convertible or a nested Result. Which
 * fields get filled depends on the factory chosen, and any field a factory does not copy stays at
 * its default.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

public class PaymentAdministrationResult<S> extends Result {

    /**
     * Payload of type S. It is set by the one-argument constructor, by result(S) and by the
     * failure(S) and success(S) factories; the state-only and convertible factories leave it null.
     */
    private S result;

    /**
     * Forces FAILURE whatever state the nested result carries, copies its error code and text, and
     * keeps the nested result as payload; a null argument fails on the errorCode() call.
     */
    public static <S extends Result> PaymentAdministrationResult<S> failure(S result) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = ResultState.FAILURE;
        res.errorCode = result.errorCode();
        res.errorText = result.errorText();
        res.result = result;
        return res;
    }

    public static <S> PaymentAdministrationResult<S> success(ResultState resultState) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = resultState;
        return res;
    }

    /**
     * Returns this, so a payload can be chained onto a factory that leaves it empty, such as
     * success(ResultState).
     */
    public PaymentAdministrationResult<S> result(S result) {
        this.result = result;
        return this;
    }

    @Override
    public String toString() {
        // Prints the payload under the label resultState, then appends Result's own string.
        return "PaymentAdministrationResult{" +
                "resultState=" + result +
                "} " + super.toString();
    }

    public PaymentAdministrationResult(S result) {
        super();
        this.result = result;
    }

    public PaymentAdministrationResult() {
    }

    public S result() {
        return this.result;
    }

    /**
     * Despite the name, the state comes from overallResult(), so it is whatever the convertible
     * reports; this copies terminal, configuration and reconciliation data but neither the error
     * code, the error text nor a payload.
     */
    public static <S> PaymentAdministrationResult<S> success(PaymentResultConvertible convertible) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = convertible.overallResult();
        res.terminalId = convertible.terminalId();
        res.terminalConfiguration = convertible.terminalConfiguration();
        res.oamServerApplications = convertible.oamServerApplications();
        res.cardCircuits = convertible.cardCircuits();
        res.requestTypes = convertible.requestTypes();
        res.cashbackPossible = convertible.cashbackPossible();
        res.reconciliationResponse = convertible.reconciliation();
        res.passwordLevel = convertible.passwordLevel();
        res.passwordCheck = convertible.passwordCheck();
        res.elmeVersionInfo = convertible.elmeVersionInfo();
        res.merchantReferenceNumber = convertible.merchantReferenceNumber();
        res.regularCustomer = convertible.regularCustomer();
        res.displayResponse = convertible.displayResponse();
        res.eReceiptUrl = convertible.eReceiptUrl();
        res.openPreAuthorisations = convertible.openPreAuthorisations();
        res.timestamp = convertible.timestamp();
        res.accounts = convertible.accounts();
        res.authorisationResponse = convertible.authorisationResponse();
        res.cardLanguageCode = convertible.cardLanguageCode();
        res.flexoParameters = convertible.flexoParameters();
        res.tunnelResponse = convertible.tunnelResponse();
        return res;
    }

    /**
     * Copies only the error code and text, decline information and tunnel response; the state
     * again comes from the convertible instead of being forced to FAILURE.
     */
    public static <S> PaymentAdministrationResult<S> failure(PaymentResultConvertible convertible) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = convertible.overallResult();
        res.errorCode = convertible.errorCode();
        res.errorText = convertible.errorText();
        res.transactionDeclineInformation = convertible.transactionDeclineInformation();
        res.tunnelResponse = convertible.tunnelResponse();
        return res;
    }

    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        // The error code is the textual form of the given state, and the error text stays null.
        res.errorCode = resultState.toString();
        res.state = resultState;
        return res;
    }

    public static <S> PaymentAdministrationResult<S> success(ResultState resultState, String terminalId) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = resultState;
        res.terminalId = terminalId;
        return res;
    }

    /**
     * Forces SUCCESS, keeps the nested result as payload and copies only the terminal, overview,
     * card circuit, pre-authorisation, display and e-receipt fields from it.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S result) {
        PaymentAdministrationResult<S> res = new PaymentAdministrationResult<>();
        res.state = ResultState.SUCCESS;
        res.result = result;
        res.terminalId = result.terminalId();
        res.terminalConfiguration = result.terminalConfiguration();
        res.transactionOverview = result.transactionOverview();
        res.cardCircuits = result.cardCircuits();
        res.openPreAuthorisations = result.openPreAuthorisations();
        res.displayResponse = result.displayResponse();
        res.eReceiptUrl = result.eReceiptUrl();
        return res;
    }

}
