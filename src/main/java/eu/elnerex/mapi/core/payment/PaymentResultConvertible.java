package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Every accessor has a default, so an implementation overrides only the fields its response
 * carries. The defaults differ by member: some are empty strings, some null, some an UNKNOWN
 * constant. Check each default before dereferencing a result.
 */
public interface PaymentResultConvertible {
	/**
	 * AID of the card
	 * <p>
	 * Optional
	 */
	default List<String> accounts() {
		// Collections.EMPTY_LIST is the shared immutable raw list, unchecked-converted here.
		// Adding to the returned list throws UnsupportedOperationException, so copy it before
		// modifying. The other list defaults share this rule.
		return Collections.EMPTY_LIST;
	}

	/**
	 * The ID of the acquirer who performed the authorisation during a
	 * transaction
	 * <p>
	 * Optional
	 */
	default String acquirerId() {
		return "";
	}

	/**
	 * The reason for age verification
	 */
	default AgeVerification ageVerification() {
		return null;
	}

	/**
	 * Response of the authorisation request of an order.
	 * <p>
	 * Optional
	 */
	default AuthorisationResponse authorisationResponse() {
		return null;
	}

	/**
	 * Provides the action code which the terminal completed either successfully
	 * or unsuccessfully.
	 */
	default String actionCode() {
		return "";
	}

	/**
	 * Amount of the processing request in minor units of the used currency
	 */
	default BigDecimal amount() {
        // A default of zero cannot be told apart from a genuine zero amount. Check overallResult()
        // or the other fields to know whether an amount was supplied.
        return BigDecimal.ZERO;
    }

	/**
	 * Indicates the authorisation processing result of the terminal or external
	 * authorisation system
	 */
	default String answerCode() {
		return "";
	}

	/**
	 * Number of authorisation code of the acquirer
	 */
	default String approvalCode() {
		return "";
	}

	/**
	 * Describes the type of authorisation using a defined keyword
	 */
	default String authorisationType() {
		return "";
	}

	/**
	 * Brand of the used card circuit. See List of card circuit brands.
	 */
	default String cardCircuit() {
		return "";
	}

	/**
	 * Contains all CardCircuit brands the cardschemeID of EMV tag 4F matches
	 * with. (R-SCi)
	 * <p>
	 * Optional
	 */
	default List<CardCircuits> cardCircuits() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Language code of the card holder
	 */
	default String cardLanguageCode() {
		// Unlike most String accessors here, this returns null rather than "", so test for null
		// before calling methods on it.
		return null;
	}

	/**
	 * If doCardholderAuthentication was set, the response contains information
	 * about the successful or not successful cardholder authentication.
	 * <p>
	 * Optional
	 */
	default String cardHolderAuthentication() {
		return "";
	}

	/**
	 * PAN
	 */
	default String cardPAN() {
		return "";
	}

	/**
	 * The terminal state of the card (“CARD_READED”)
	 */
	default String cardReadingState() {
		return "";
	}

	/**
	 * Hashed digital token.
	 * <p>
	 * Optional
	 */
	default String cardToken() {
		// This defaults to null while token() defaults to "". Each needs its own emptiness check.
		return null;
	}

	/**
	 * Configuration data of the terminal and software
	 */
	default ConfigData configData() {
		return null;
	}

	/**
	 * If in a purchase transaction cashback is possible, then the value is set
	 * to true.
	 */
	default Boolean cashbackPossible() {
		// This defaults to a non-null FALSE, so auto-unboxing it is fine by default. Overrides
		// returning null would break that.
		return Boolean.FALSE;
	}

	/**
	 * Defines currency of the amount field.
	 */
	default Currency currency() {
		// The default amount comes with no currency. Null-check this before formatting or
		// converting the amount.
		return null;
	}

	/**
	 * Optional display response for terminals without separate customer display
	 * (like the [ING]Vis 3300). This display information must be shown to the
	 * customer by the POS.
	 * <p>
	 * Optional
	 */
	default DisplayResponse displayResponse() {
		return null;
	}

	/**
	 * eReceiptUrl
	 */
	default String eReceiptUrl() {
		return "";
	}

	/**
	 * A return code for the error occurred during an ECR confirmation command.
	 */
	default String elmeErrorCode() {
		return "";
	}

	/**
	 * Error description
	 */
	default String elmeErrorText() {
		return "";
	}

	/**
	 * Returns eLME version info.
	 */
	default ElmeVersionInfo elmeVersionInfo() {
		return null;
	}

	/**
	 * Error code
	 */
	default String errorCode() {
		return "";
	}

	/**
	 * Error description
	 */
	default String errorText() {
		return "";
	}

	/**
	 * Expiry date of the card. The format is YYMM (Year and month)
	 */
	default String expiryDate() {
		return "";
	}

	/**
	 * A Flexo Parameter is a key/value pair where the value is not normalised.
	 * If multiple notifications with same key occurs, every value is appended
	 * to an entry.
	 */
	default List<FlexoParameter> flexoParameters() {
		// This is the one list accessor that defaults to null instead of an empty list. Null-check
		// it before iterating.
		return null;
	}

	/**
	 * Hash of the debit and credit card number
	 */
	default String hashData() {
		return "";
	}

	/**
	 * Is used by the organizational unit of a service provider adapting eLME
	 * FlowID. By the value the shop DB is referenced so the correct receipt
	 * print layout is printed.
	 */
	default String merchantId() {
		return "";
	}

	/**
	 * Value of the MerchantReferenceNumber requested of the terminal.
	 * <p>
	 * Optional
	 */
	default Boolean merchantReferenceNumber() {
		// This Boolean defaults to null, unlike cashbackPossible() and regularCustomer(). Unboxing
		// it directly throws NullPointerException.
		return null;
	}

	/**
	 * OAM Application ID
	 */
	default List<String> oamServerApplications() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * List of OPenPreauthorisation objects
	 */
	default List<OpenPreAuthorisation> openPreAuthorisations() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * ID of the original request formed by POS and transferred by RuntimeMapi
	 * into the RequestID element of Result.
	 */
	default String originalRequestId() {
		return "";
	}

	/**
	 * The result object of the original request sent by the POS for which the
	 * notification was thrown.
	 */
	default String originalResult() {
		return "";
	}

	/**
	 * The state of the result. Depending on which request sent by the POS can
	 * result in either one or multiple flags. If the processing of a request
	 * has failed for any reason (e.g. the device is in use), then the state
	 * will be set to FAILED.
	 */
	default ResultState overallResult() {
		// This is UNKNOWN rather than null, so comparisons against ResultState constants need no
		// null guard for the default.
		return ResultState.UNKNOWN;
	}

	/**
	 * Shows if a password input is required and is there a minimum number of
	 * digits a password must have.
	 * <p>
	 * Optional
	 */
	default PasswordCheck passwordCheck() {
		return PasswordCheck.UNKNOWN;
	}

	/**
	 * Shows if a password input is required and is there a minimum number of
	 * digits a password must have.
	 * <p>
	 * Optional
	 */
	default PasswordLevel passwordLevel() {
		return PasswordLevel.UNKNOWN;
	}

	/**
	 * The payment authorisation details parameters forwards to an external
	 * service provider that type relative parameters are required from the
	 * service provider's authorisation. The type relative parameters to appear
	 * are settled by the content of the sent payment authorisation details
	 * element.
	 * <p>
	 * Optional
	 */
	default PaymentAuthenticationDetails paymentAuthenticationDetails() {
		return null;
	}

	/**
	 * Payment\Terminal hash value of the card number
	 */
	default String panHash() {
		return "";
	}

	/**
	 * Number of receipt
	 */
	default String receiptNumber() {
		return "";
	}

	/**
	 * Result Flag to identify regular customers that are allowed to skip the
	 * signature of the receipt.
	 */
	default Boolean regularCustomer() {
		return Boolean.FALSE;
	}

	/**
	 * Unique transaction ID (eLME TransactionID) of the POS for the whole
	 * payment token cycle. The ID shall be unique as long as it is needed to
	 * stay unique at the WebTicketList server.
	 */
	default String requestId() {
		return "";
	}

	/**
	 * List of RequestTypes of all admitted requests of the system
	 */
	default List<RequestType> requestTypes() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Return code from the terminal or external authorisation system
	 */
	default String returnCode() {
		return "";
	}

	/**
	 * Serial number of the terminal
	 */
	default String serialNumber() {
		return "";
	}

	/**
	 * Transmits terminal details like version, patch level, compatibility, etc.
	 * <p>
	 * Optional
	 */
	default TerminalConfiguration terminalConfiguration() {
		return null;
	}

	/**
	 * Defines the ID of the terminal with which the order was processed
	 */
	default String terminalId() {
		return "";
	}

	/**
	 * Provides information, if the terminal is in “FLEXO_CARD_REMOVED” state,
	 * “SLEEP” state or neither.
	 * <p>
	 * Optional
	 */
	default TerminalState terminalState() {
		return TerminalState.UNKNOWN;
	}

	/**
	 * Runtime-ECR internal tracking token, that MUST be used in a following
	 * cashRegisterTransactionCancelRequest to be successful which can cancel an
	 * authorised, but not recorded (to cash register) transaction.
	 * <p>
	 * Optional
	 */
	default TrackingToken trackingToken() {
		return null;
	}

	/**
	 * Decline information. Will be returned when the transaction result is
	 * FAILED.
	 * <p>
	 * Optional
	 */
	default TransactionDeclineInformation transactionDeclineInformation() {
		return null;
	}

    /**
	 * Date and time of the transaction in the format YYYY-MM-DDTHH:mm:ss.iii Z
	 */
	default String timestamp() {
		return "";
	}

	/**
	 * Unique tokenisation alias (only if a token request was done)
	 * <p>
	 * Optional
	 */
	default String token() {
		return "";
	}

	/**
	 * Describes the automatic transaction overview from the result response
	 * <p>
	 * Optional
	 */
	default TransactionOverview transactionOverview() {
		// The default builds a new TransactionOverview on every call. Changes made to the returned
		// object are not seen by the next call.
		return new TransactionOverview();
	}

	/**
	 * Identifies the corresponding payment event ID under which the transaction
	 * was processed by the acquirer.
	 */
	default String trxReferenceNumber() {
		return "";
	}

	/**
	 * Use identical workstationID which was requested by the POS. This value is
	 * needed, if there is a transaction loading process.
	 */
	default String workstationId() {
		return "";
	}

	/**
	 * This, like reconciliation(), defaults to null, while stan() defaults to "".
	 */
	default TunnelResponse tunnelResponse() {
		return null;
	}

	default String stan() {
		return "";
	}

    default ReconciliationResponse reconciliation() {
    	return null;
	}
}
