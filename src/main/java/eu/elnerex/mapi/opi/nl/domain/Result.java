/*
 * Holds one terminal result as a set of optional parts and builds it step by step. Callers get a
 * ResultBuilder from builder(), set only the parts a given response carries, and call build().
 * build() hands every builder field to the constructor in one positional call, so any part never
 * set stays null. The initialiseAs... shortcuts fix resultType to PAYMENT or ADMINISTRATION and
 * can also attach the part that kind of result carries. The finished Result exposes only
 * accessors, and its lastPaymentResult field lets one result nest another.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;

import java.util.List;

/**
 * Fields are assigned only in the constructor and have no setters, so a Result's references change
 * only by building a new one. Referenced lists and objects are held as given, not copied.
 */
public class Result {
    /**
     * Kept as the raw string; ConvertibleResultWrapper turns it into a ResultState only when
     * overallResult() is read.
     */
    private String state;
    private ResultType resultType;
    /**
     * Top-level terminal id, which the wrapper falls back to only when paymentDetails is absent.
     * When payment details exist, their own terminal id wins even if it is null.
     */
    private String terminalId;
    private PaymentDetails paymentDetails;
    /**
     * An earlier Result nested inside this one, set directly or by
     * initialiseAsAdministrationResult(Result). The wrapper reads its state and its payment
     * details' request id as the original transaction's values.
     */
    private Result lastPaymentResult;
    private TransactionOverview transactionOverview;
    private TerminalConfiguration terminalConfiguration;
    /**
     * The three list fields hold the caller's list instances, so later changes to a passed list
     * show through the accessors. Null means the part was never set, not that it is empty.
     */
    private List<OpenPreAuthorisation> openPreAuthorisations;
    private List<CardCircuits> cardCircuits;
    private TransactionDeclineInformation transactionDeclineInformation;
    private TrackingToken trackingToken;
    private DisplayResponse displayResponse;
    private AuthorisationResponse authorisationResponse;
    private String cardLanguageCode;
    private MAPIError error;
    private List<FlexoParameter> flexoParameters;
    private TunnelResponse tunnelResponse;
    private String requestID;

    /**
     * Takes all eighteen parts positionally and checks none of them, so any argument may be null;
     * the builder is the usual way in.
     */
    public Result(String state,
                  ResultType resultType,
                  String terminalId,
                  PaymentDetails paymentDetails,
                  Result lastPaymentResult,
                  TransactionOverview transactionOverview,
                  TerminalConfiguration terminalConfiguration,
                  List<OpenPreAuthorisation> openPreAuthorisations,
                  List<CardCircuits> cardCircuits,
                  TransactionDeclineInformation transactionDeclineInformation,
                  TrackingToken trackingToken,
                  DisplayResponse displayResponse,
                  AuthorisationResponse authorisationResponse,
                  String cardLanguageCode,
                  MAPIError error,
                  List<FlexoParameter> flexoParameters,
                  TunnelResponse tunnelResponse,
                  String requestID) {
        this.state = state;
        this.resultType = resultType;
        this.terminalId = terminalId;
        this.paymentDetails = paymentDetails;
        this.lastPaymentResult = lastPaymentResult;
        this.transactionOverview = transactionOverview;
        this.terminalConfiguration = terminalConfiguration;
        this.openPreAuthorisations = openPreAuthorisations;
        this.cardCircuits = cardCircuits;
        this.transactionDeclineInformation = transactionDeclineInformation;
        this.trackingToken = trackingToken;
        this.displayResponse = displayResponse;
        this.authorisationResponse = authorisationResponse;
        this.cardLanguageCode = cardLanguageCode;
        this.error = error;
        this.flexoParameters = flexoParameters;
        this.tunnelResponse = tunnelResponse;
        this.requestID = requestID;
    }

    /**
     * Each call returns a fresh, empty builder, so no builder state is shared between results.
     */
    public static ResultBuilder builder() {
        return new ResultBuilder();
    }

    public AuthorisationResponse authorisationResponse() {
        return authorisationResponse;
    }

    public List<CardCircuits> cardCircuits() {
        return cardCircuits;
    }

    public String cardLanguageCode() {
        return cardLanguageCode;
    }

    public DisplayResponse displayResponse() {
        return displayResponse;
    }

    public MAPIError error() {
        return error;
    }

    public List<FlexoParameter> flexoParameters() {
        return flexoParameters;
    }

    /**
     * Returns null unless the builder set it, either through lastPaymentResult(Result) or through
     * initialiseAsAdministrationResult(Result).
     */
    public Result lastPaymentResult() {
        return lastPaymentResult;
    }

    public List<OpenPreAuthorisation> openPreAuthorisations() {
        return openPreAuthorisations;
    }

    public PaymentDetails paymentDetails() {
        return paymentDetails;
    }

    public String requestID() {
        return requestID;
    }

    public ResultType resultType() {
        return resultType;
    }

    public String state() {
        return state;
    }

    public TerminalConfiguration terminalConfiguration() {
        return terminalConfiguration;
    }

    public String terminalId() {
        return terminalId;
    }

    public TrackingToken trackingToken() {
        return trackingToken;
    }

    public TransactionDeclineInformation transactionDeclineInformation() {
        return transactionDeclineInformation;
    }

    public TransactionOverview transactionOverview() {
        return transactionOverview;
    }

    public TunnelResponse tunnelResponse() {
        return tunnelResponse;
    }

    /**
     * Mutable and chainable: every setter returns this, and a later call for the same field
     * overwrites an earlier one. Several fields have two setters that write the same field:
     * state/withState, displayResponse/withDisplayResponse,
     * openPreAuthorisations/withOpenPreAuthorisations, trackingToken/withTrackingToken,
     * transactionDeclineInformation/withTransactionDeclineInformation and
     * tunnelResponse/withTunnel.
     */
    public static class ResultBuilder {
        private String state;
        private ResultType resultType;
        private List<CardCircuits> cardCircuits;
        private String terminalId;
        private PaymentDetails paymentDetails;
        private Result lastPaymentResult;
        private TransactionOverview transactionOverview;
        private TerminalConfiguration terminalConfiguration;
        private List<OpenPreAuthorisation> openPreAuthorisations;
        private TransactionDeclineInformation transactionDeclineInformation;
        private AuthorisationResponse authorisationResponse;
        private String cardLanguageCode;
        private MAPIError error;
        private TrackingToken trackingToken;
        private DisplayResponse displayResponse;
        private List<FlexoParameter> flexoParameters;
        private TunnelResponse tunnelResponse;
        private String requestID;

        public ResultBuilder authorisationResponse(AuthorisationResponse authorisationResponse) {
            this.authorisationResponse = authorisationResponse;
            return this;
        }

        /**
         * Arguments must follow the constructor's parameter order, not the builder's field order.
         * Four of them are Strings (state, terminalId, cardLanguageCode, requestID), so swapping
         * two would still compile and silently misplace values. The builder stays usable after
         * build(), and a second build() yields a new Result that shares the same referenced
         * objects.
         */
        public Result build() {
            return new Result(
                    state,
                    resultType,
                    terminalId,
                    paymentDetails,
                    lastPaymentResult,
                    transactionOverview,
                    terminalConfiguration,
                    openPreAuthorisations,
                    cardCircuits,
                    transactionDeclineInformation,
                    trackingToken,
                    displayResponse,
                    authorisationResponse,
                    cardLanguageCode,
                    error,
                    flexoParameters,
                    tunnelResponse,
                    requestID);
        }

        public ResultBuilder cardCircuits(List<CardCircuits> cardCircuits) {
            this.cardCircuits = cardCircuits;
            return this;
        }

        public ResultBuilder cardLanguageCode(String cardLanguageCode) {
            this.cardLanguageCode = cardLanguageCode;
            return this;
        }

        public ResultBuilder displayResponse(DisplayResponse displayResponse) {
            this.displayResponse = displayResponse;
            return this;
        }

        public ResultBuilder error(MAPIError error) {
            this.error = error;
            return this;
        }

        public ResultBuilder flexoParameters(List<FlexoParameter> flexoParameters) {
            this.flexoParameters = flexoParameters;
            return this;
        }

        /**
         * Sets resultType to ADMINISTRATION and nests the given earlier result, leaving every
         * other field as it was. Like the other overloads, this means two shortcuts in a row keep
         * both attached parts: for example, the TransactionOverview overload followed by the List
         * overload leaves both transactionOverview and cardCircuits set.
         */
        public ResultBuilder initialiseAsAdministrationResult(Result lastPaymentResult) {
            this.resultType(ResultType.ADMINISTRATION);
            this.lastPaymentResult(lastPaymentResult);
            return this;
        }

        /**
         * Sets resultType to PAYMENT and attaches the payment details. An administration shortcut
         * called afterwards switches resultType to ADMINISTRATION but keeps paymentDetails.
         */
        public ResultBuilder initialiseAsPaymentResult(PaymentDetails paymentDetails) {
            this.resultType(ResultType.PAYMENT);
            this.paymentDetails(paymentDetails);
            return this;
        }

        public ResultBuilder lastPaymentResult(Result lastPaymentResult) {
            this.lastPaymentResult = lastPaymentResult;
            return this;
        }

        public ResultBuilder openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return this;
        }

        public ResultBuilder paymentDetails(PaymentDetails paymentDetails) {
            this.paymentDetails = paymentDetails;
            return this;
        }

        public ResultBuilder requestID(String requestID) {
            this.requestID = requestID;
            return this;
        }

        public ResultBuilder resultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        public ResultBuilder state(String state) {
            this.state = state;
            return this;
        }

        public ResultBuilder terminalConfiguration(TerminalConfiguration terminalConfiguration) {
            this.terminalConfiguration = terminalConfiguration;
            return this;
        }

        public ResultBuilder terminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        /**
         * Prints every builder field in constructor order, rendering nested results and lists
         * through their own toString. The output therefore grows with a nested lastPaymentResult.
         */
        public String toString() {
            return "Result.ResultBuilder(state=" + this.state + ", resultType=" + this.resultType + ", terminalId=" + this.terminalId + ", paymentDetails=" + this.paymentDetails + ", lastPaymentResult=" + this.lastPaymentResult + ", transactionOverview=" + this.transactionOverview + ", terminalConfiguration=" + this.terminalConfiguration + ", openPreAuthorisations=" + this.openPreAuthorisations + ", cardCircuits=" + this.cardCircuits + ", transactionDeclineInformation=" + this.transactionDeclineInformation + ", trackingToken=" + this.trackingToken + ", displayResponse=" + this.displayResponse + ", authorisationResponse=" + this.authorisationResponse + ", cardLanguageCode=" + this.cardLanguageCode + ", error=" + this.error + ", flexoParameters=" + this.flexoParameters + ", tunnelResponse=" + this.tunnelResponse + ", requestID=" + this.requestID + ")";
        }

        public ResultBuilder trackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return this;
        }

        public ResultBuilder transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return this;
        }

        public ResultBuilder transactionOverview(TransactionOverview transactionOverview) {
            this.transactionOverview = transactionOverview;
            return this;
        }

        public ResultBuilder tunnelResponse(TunnelResponse tunnelResponse) {
            this.tunnelResponse = tunnelResponse;
            return this;
        }

        public ResultBuilder withDisplayResponse(DisplayResponse displayResponse) {
            this.displayResponse = displayResponse;
            return this;
        }

        public ResultBuilder withOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return this;
        }

        public ResultBuilder withState(String state) {
            this.state = state;
            return this;
        }

        public ResultBuilder withTrackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return this;
        }

        public ResultBuilder withTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return this;
        }

        /**
         * Writes the same field as tunnelResponse(TunnelResponse); only the name differs.
         */
        public ResultBuilder withTunnel(TunnelResponse tunnelResponse) {
            this.tunnelResponse = tunnelResponse;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(TransactionOverview transactionOverview) {
            this.resultType(ResultType.ADMINISTRATION);
            this.transactionOverview(transactionOverview);
            return this;
        }

        /**
         * Sets only resultType, for payment results whose details are attached separately or not
         * at all.
         */
        public ResultBuilder initialiseAsPaymentResult() {
            this.resultType(ResultType.PAYMENT);
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(List<CardCircuits> cardCircuits) {
            this.resultType(ResultType.ADMINISTRATION);
            this.cardCircuits(cardCircuits);
            return this;
        }

        /**
         * Sets only resultType to ADMINISTRATION and leaves any previously attached part
         * untouched.
         */
        public ResultBuilder initialiseAsAdministrationResult() {
            this.resultType(ResultType.ADMINISTRATION);
            return this;
        }
    }
}
