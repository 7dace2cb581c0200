/*
 * Holds the outcome of a request: a result state with optional error code and text, plus the
 * payloads a request can return, from transaction overview to terminal configuration and version
 * info. Lombok generates getters, setters, equals, hashCode, toString, an all-fields constructor
 * and a builder whose methods use the "with" prefix; since no field is final,
 * @RequiredArgsConstructor yields a no-argument constructor.
 */
package com.calderex.phoneposapi.transactionapi.data;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Data
@Builder(setterPrefix = "with")
@RequiredArgsConstructor
@ToString
public class BaseResult {
    ResultState state;
    String errorCode;
    String errorText;
    TransactionOverview transactionOverview;
    String terminalId;
    TerminalConfiguration terminalConfiguration;
    List<String> oamServerApplications;
    List<CardCircuits> cardCircuits;
    List<RequestType> requestTypes;
    ReconciliationResponse reconciliationResponse;
    TransactionDeclineInformation transactionDeclineInformation;
    PaymentAuthenticationDetails paymentAuthenticationDetails;
    TrackingToken trackingToken;
    PasswordLevel passwordLevel;
    PasswordCheck passwordCheck;
    List<OpenPreAuthorisation> openPreAuthorisations;
    ElmeVersionInfo elmeVersionInfo;
    /**
     * Boxed Boolean, so null can mean "not reported" alongside true and false.
     */
    Boolean cashbackPossible;

    public boolean canEqual(Object o) {
        return o instanceof BaseResult;
    }
}
