/*
 * Holds the outcome of a request: a ResultState, an error code and text, and many optional
 * response payloads, each of which stays null unless set. Values are gathered in the nested,
 * self-typed ResultBuilder and turned into an object by a subclass's build(). The copying
 * constructor moves every builder field into the Result. After that, paired fluent accessors read
 * and overwrite single fields, with each setter returning this for chaining. Both toString methods
 * print all fields in one fixed order. In both, the hashData and timestamp segment goes through
 * OpiChHelpers.appendAll.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;

import java.util.List;

/**
 * Result of a request, holding the result state and the optional response
 * data. Built through {@link ResultBuilder}.
 */
public abstract class Result {

	/**
	 * The result state of the requested process.
	 */
	protected ResultState state;

	/**
	 * Set independently of state; nothing in this class checks that an error code or text goes
	 * with a particular ResultState, and either may be null.
	 */
	protected String errorCode;
	protected String errorText;

	/**
	 * The reference-typed payload fields below have no defaults and no validation, so a reader
	 * must expect null for any payload the request did not produce.
	 */
	protected TransactionOverview transactionOverview;

	protected String terminalId;

	protected TerminalConfiguration terminalConfiguration;
	/**
	 * List fields are stored by reference: the constructor and setters assign the caller's list
	 * directly, so later changes to that list are seen through this Result.
	 */
	protected List<String> oamServerApplications;
	protected List<CardCircuits> cardCircuits;
	protected List<RequestType> requestTypes;
	protected ReconciliationResponse reconciliationResponse;
	protected TransactionDeclineInformation transactionDeclineInformation;
	protected PaymentAuthenticationDetails paymentAuthenticationDetails;
	protected TrackingToken trackingToken;
	protected PasswordLevel passwordLevel;
	protected PasswordCheck passwordCheck;
	protected List<OpenPreAuthorisation> openPreAuthorisations;
	protected ElmeVersionInfo elmeVersionInfo;
	/**
	 * Boxed Boolean, so there are three states: null when not reported, TRUE, or FALSE. Unboxing a
	 * null value into a boolean throws NullPointerException.
	 */
	protected Boolean cashbackPossible;

	protected String serialNumber;
	/**
	 * Also a boxed Boolean, with the same three-state rule as cashbackPossible; callers must
	 * null-check before unboxing.
	 */
	protected Boolean merchantReferenceNumber;
	/**
	 * Boxed Boolean like the two flags above; null means the value was never set on the builder or
	 * through the setter.
	 */
	protected Boolean regularCustomer;
	protected DisplayResponse displayResponse;
	protected AgeVerification ageVerification;
	protected String eReceiptUrl;
	protected String hashData;
	protected String timestamp;
	protected List<String> accounts;
	protected AuthorisationResponse authorisationResponse;
	protected String cardLanguageCode;
	protected List<FlexoParameter> flexoParameters;
	protected TunnelResponse tunnelResponse;
	/**
	 * Last field in declaration order; it is also the last value printed by both toString methods.
	 */
	protected String requestID;

	/**
	 * Copies all values from the given builder.
	 */
	public Result(ResultBuilder<?, ?> b) {
		// The builder's fields are private, but Java lets the enclosing class read a nested
		// class's private members, so the constructor reads them directly. Every field listed
		// above must have a line here. Otherwise a value set on the builder is silently dropped.
		this.state = b.state;
		this.errorCode = b.errorCode;
		this.errorText = b.errorText;
		this.transactionOverview = b.transactionOverview;
		this.terminalId = b.terminalId;
		this.terminalConfiguration = b.terminalConfiguration;
		this.oamServerApplications = b.oamServerApplications;
		this.cardCircuits = b.cardCircuits;
		this.requestTypes = b.requestTypes;
		this.reconciliationResponse = b.reconciliationResponse;
		this.transactionDeclineInformation = b.transactionDeclineInformation;
		this.paymentAuthenticationDetails = b.paymentAuthenticationDetails;
		this.trackingToken = b.trackingToken;
		this.passwordLevel = b.passwordLevel;
		this.passwordCheck = b.passwordCheck;
		this.openPreAuthorisations = b.openPreAuthorisations;
		this.elmeVersionInfo = b.elmeVersionInfo;
		this.cashbackPossible = b.cashbackPossible;
		this.serialNumber = b.serialNumber;
		this.merchantReferenceNumber = b.merchantReferenceNumber;
		this.regularCustomer = b.regularCustomer;
		this.displayResponse = b.displayResponse;
		this.ageVerification = b.ageVerification;
		this.eReceiptUrl = b.eReceiptUrl;
		this.hashData = b.hashData;
		this.timestamp = b.timestamp;
		// Like the other list fields, this copies only the reference, so the Result and the
		// builder share one list instance.
		this.accounts = b.accounts;
		this.authorisationResponse = b.authorisationResponse;
		this.cardLanguageCode = b.cardLanguageCode;
		this.flexoParameters = b.flexoParameters;
		this.tunnelResponse = b.tunnelResponse;
		this.requestID = b.requestID;
	}

	/**
	 * Leaves every field null, including state, so state() and resultState() return null until
	 * state(ResultState) is called.
	 */
	public Result() {
	}

	/**
	 * C is the concrete Result type that build() returns, and B is the concrete builder type
	 * itself. Setters return B through self(), so a chain keeps the subclass type. For example,
	 * with SubBuilder extends ResultBuilder<Sub, SubBuilder>, the call b.state(s).errorCode(c)
	 * still returns SubBuilder, so SubBuilder's own setters can follow.
	 */
	public abstract static class ResultBuilder<C extends Result, B extends ResultBuilder<C, B>> {

		/**
		 * Kept private so values reach a Result only through the copying constructor that build()
		 * implementations can call.
		 */
		private ResultState state;
		private String errorCode;
		private String errorText;
		private TransactionOverview transactionOverview;
		private String terminalId;
		private TerminalConfiguration terminalConfiguration;
		private List<String> oamServerApplications;
		private List<CardCircuits> cardCircuits;
		private List<RequestType> requestTypes;
		private ReconciliationResponse reconciliationResponse;
		private TransactionDeclineInformation transactionDeclineInformation;
		private PaymentAuthenticationDetails paymentAuthenticationDetails;
		private TrackingToken trackingToken;
		private PasswordLevel passwordLevel;
		private PasswordCheck passwordCheck;
		private List<OpenPreAuthorisation> openPreAuthorisations;
		private ElmeVersionInfo elmeVersionInfo;
		private Boolean cashbackPossible;
		private String serialNumber;
		private Boolean merchantReferenceNumber;
		private Boolean regularCustomer;
		private DisplayResponse displayResponse;
		private AgeVerification ageVerification;
		private String eReceiptUrl;
		private String hashData;
		private String timestamp;
		private List<String> accounts;
		private AuthorisationResponse authorisationResponse;
		private String cardLanguageCode;
		private List<FlexoParameter> flexoParameters;
		private TunnelResponse tunnelResponse;
		private String requestID;

		/**
		 * The result state of the requested process.
		 */
		public B state(ResultState state) {
			// Each setter here overwrites its field and returns self(). Calling one twice keeps
			// only the last value, and passing null clears a value set earlier.
			this.state = state;
			return self();
		}

		public B errorCode(String errorCode) {
			this.errorCode = errorCode;
			return self();
		}

		public B errorText(String errorText) {
			this.errorText = errorText;
			return self();
		}

		public B transactionOverview(TransactionOverview transactionOverview) {
			this.transactionOverview = transactionOverview;
			return self();
		}

		public B terminalId(String terminalId) {
			this.terminalId = terminalId;
			return self();
		}

		public B terminalConfiguration(TerminalConfiguration terminalConfiguration) {
			this.terminalConfiguration = terminalConfiguration;
			return self();
		}

		/**
		 * Stores the given list reference unchanged; an empty list and null stay distinct and both
		 * reach the Result as given.
		 */
		public B oamServerApplications(List<String> oamServerApplications) {
			this.oamServerApplications = oamServerApplications;
			return self();
		}

		public B cardCircuits(List<CardCircuits> cardCircuits) {
			this.cardCircuits = cardCircuits;
			return self();
		}

		public B requestTypes(List<RequestType> requestTypes) {
			this.requestTypes = requestTypes;
			return self();
		}

		public B reconciliationResponse(ReconciliationResponse reconciliationResponse) {
			this.reconciliationResponse = reconciliationResponse;
			return self();
		}

		public B transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
			this.transactionDeclineInformation = transactionDeclineInformation;
			return self();
		}

		public B paymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
			this.paymentAuthenticationDetails = paymentAuthenticationDetails;
			return self();
		}

		public B trackingToken(TrackingToken trackingToken) {
			this.trackingToken = trackingToken;
			return self();
		}

		public B passwordLevel(PasswordLevel passwordLevel) {
			this.passwordLevel = passwordLevel;
			return self();
		}

		public B passwordCheck(PasswordCheck passwordCheck) {
			this.passwordCheck = passwordCheck;
			return self();
		}

		public B openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
			this.openPreAuthorisations = openPreAuthorisations;
			return self();
		}

		public B elmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
			this.elmeVersionInfo = elmeVersionInfo;
			return self();
		}

		public B cashbackPossible(Boolean cashbackPossible) {
			this.cashbackPossible = cashbackPossible;
			return self();
		}

		public B serialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
			return self();
		}

		/**
		 * The flag setters take a Boolean, so null can be passed to mark a flag as unset.
		 */
		public B merchantReferenceNumber(Boolean merchantReferenceNumber) {
			this.merchantReferenceNumber = merchantReferenceNumber;
			return self();
		}

		public B regularCustomer(Boolean regularCustomer) {
			this.regularCustomer = regularCustomer;
			return self();
		}

		public B displayResponse(DisplayResponse displayResponse) {
			this.displayResponse = displayResponse;
			return self();
		}

		public B ageVerification(AgeVerification ageVerification) {
			this.ageVerification = ageVerification;
			return self();
		}

		public B eReceiptUrl(String eReceiptUrl) {
			this.eReceiptUrl = eReceiptUrl;
			return self();
		}

		public B hashData(String hashData) {
			this.hashData = hashData;
			return self();
		}

		public B timestamp(String timestamp) {
			this.timestamp = timestamp;
			return self();
		}

		public B accounts(List<String> accounts) {
			this.accounts = accounts;
			return self();
		}

		public B authorisationResponse(AuthorisationResponse authorisationResponse) {
			this.authorisationResponse = authorisationResponse;
			return self();
		}

		public B cardLanguageCode(String cardLanguageCode) {
			this.cardLanguageCode = cardLanguageCode;
			return self();
		}

		public B flexoParameters(List<FlexoParameter> flexoParameters) {
			this.flexoParameters = flexoParameters;
			return self();
		}

		public B tunnelResponse(TunnelResponse tunnelResponse) {
			this.tunnelResponse = tunnelResponse;
			return self();
		}

		/**
		 * Last setter; the builder has no reset, so to reuse a builder each field must be
		 * overwritten by hand.
		 */
		public B requestID(String requestID) {
			this.requestID = requestID;
			return self();
		}

		@Override
		public String toString() {
			// Reads the builder's own fields, not a built Result. The output begins with
			// "Result.ResultBuilder(" so it can be told apart from Result.toString.
			// StringBuilder.append prints null fields as the text "null".
			ResultState state = this.state;
			String errorCode = this.errorCode;
			String errorText = this.errorText;
			TransactionOverview transactionOverview = this.transactionOverview;
			String terminalId = this.terminalId;
			TerminalConfiguration terminalConfiguration = this.terminalConfiguration;
			List<String> oamServerApplications = this.oamServerApplications;
			List<CardCircuits> cardCircuits = this.cardCircuits;
			List<RequestType> requestTypes = this.requestTypes;
			ReconciliationResponse reconciliationResponse = this.reconciliationResponse;
			TransactionDeclineInformation transactionDeclineInformation = this.transactionDeclineInformation;
			PaymentAuthenticationDetails paymentAuthenticationDetails = this.paymentAuthenticationDetails;
			TrackingToken trackingToken = this.trackingToken;
			PasswordLevel passwordLevel = this.passwordLevel;
			PasswordCheck passwordCheck = this.passwordCheck;
			List<OpenPreAuthorisation> openPreAuthorisations = this.openPreAuthorisations;
			ElmeVersionInfo elmeVersionInfo = this.elmeVersionInfo;
			Boolean cashbackPossible = this.cashbackPossible;
			String serialNumber = this.serialNumber;
			Boolean merchantReferenceNumber = this.merchantReferenceNumber;
			Boolean regularCustomer = this.regularCustomer;
			DisplayResponse displayResponse = this.displayResponse;
			AgeVerification ageVerification = this.ageVerification;
			String eReceiptUrl = this.eReceiptUrl;
			String hashData = this.hashData;
			String timestamp = this.timestamp;
			List<String> accounts = this.accounts;
			AuthorisationResponse authorisationResponse = this.authorisationResponse;
			String cardLanguageCode = this.cardLanguageCode;
			List<FlexoParameter> flexoParameters = this.flexoParameters;
			TunnelResponse tunnelResponse = this.tunnelResponse;
			String requestID = this.requestID;
			// The label for each field is appended before its value, so the order of the append
			// pairs sets the printed order.
			StringBuilder builder = new StringBuilder("Result.ResultBuilder(state=");
			builder.append(state);
			builder.append(", errorCode=");
			builder.append(errorCode);
			builder.append(", errorText=");
			builder.append(errorText);
			builder.append(", transactionOverview=");
			builder.append(transactionOverview);
			builder.append(", terminalId=");
			builder.append(terminalId);
			builder.append(", terminalConfiguration=");
			builder.append(terminalConfiguration);
			builder.append(", oamServerApplications=");
			builder.append(oamServerApplications);
			builder.append(", cardCircuits=");
			builder.append(cardCircuits);
			builder.append(", requestTypes=");
			builder.append(requestTypes);
			builder.append(", reconciliationResponse=");
			builder.append(reconciliationResponse);
			builder.append(", transactionDeclineInformation=");
			builder.append(transactionDeclineInformation);
			builder.append(", paymentAuthenticationDetails=");
			builder.append(paymentAuthenticationDetails);
			builder.append(", trackingToken=");
			builder.append(trackingToken);
			builder.append(", passwordLevel=");
			builder.append(passwordLevel);
			builder.append(", passwordCheck=");
			builder.append(passwordCheck);
			builder.append(", openPreAuthorisations=");
			builder.append(openPreAuthorisations);
			builder.append(", elmeVersionInfo=");
			builder.append(elmeVersionInfo);
			builder.append(", cashbackPossible=");
			builder.append(cashbackPossible);
			builder.append(", serialNumber=");
			builder.append(serialNumber);
			builder.append(", merchantReferenceNumber=");
			builder.append(merchantReferenceNumber);
			builder.append(", regularCustomer=");
			builder.append(regularCustomer);
			builder.append(", displayResponse=");
			builder.append(displayResponse);
			builder.append(", ageVerification=");
			builder.append(ageVerification);
			builder.append(", eReceiptUrl=");
			builder.append(eReceiptUrl);
			builder.append(", hashData=");
			// The helper receives the builder along with the hashData value, the ", timestamp="
			// label, the timestamp value and the ", accounts=" label. The chain that follows
			// therefore appends the accounts value directly, with no label of its own.
			OpiChHelpers.appendAll(builder, hashData, ", timestamp=", timestamp, ", accounts=");
			// Appends the last five values with their labels and closes with ")"; the labels must
			// stay in step with the field order used in Result.toString.
			return builder.append(accounts).append(", authorisationResponse=").append(authorisationResponse)
					.append(", cardLanguageCode=").append(cardLanguageCode).append(", flexoParameters=")
					.append(flexoParameters).append(", tunnelResponse=").append(tunnelResponse).append(", requestID=")
					.append(requestID).append(")").toString();
		}

		/**
		 * Each concrete builder supplies this. The constructor Result(ResultBuilder) is the path
		 * shown here that carries the builder's values into a Result, so an implementation that
		 * skips it returns an object with every field null.
		 */
		public abstract C build();

		/**
		 * Must return this builder cast to B. If it returned another instance, chained setters
		 * would write into that other object and later calls would lose the earlier values.
		 */
		protected abstract B self();
	}

	/**
	 * Accessors return the stored reference itself; a caller that changes a returned list changes
	 * this Result's content.
	 */
	public List<String> accounts() {
		return this.accounts;
	}

	/**
	 * Setters on Result return the base type Result, not the subclass type. A chain that starts on
	 * a subclass instance therefore loses the subclass's own methods after the first call.
	 */
	public Result accounts(List<String> accounts) {
		this.accounts = accounts;
		return this;
	}

	/**
	 * Returns null when no age verification was set, either through the builder or through the
	 * setter below.
	 */
	public AgeVerification ageVerification() {
		return this.ageVerification;
	}

	public Result ageVerification(AgeVerification ageVerification) {
		this.ageVerification = ageVerification;
		return this;
	}

	public AuthorisationResponse authorisationResponse() {
		return this.authorisationResponse;
	}

	public Result authorisationResponse(AuthorisationResponse authorisationResponse) {
		this.authorisationResponse = authorisationResponse;
		return this;
	}

	public List<CardCircuits> cardCircuits() {
		return this.cardCircuits;
	}

	public Result cardCircuits(List<CardCircuits> cardCircuits) {
		this.cardCircuits = cardCircuits;
		return this;
	}

	public String cardLanguageCode() {
		return this.cardLanguageCode;
	}

	public Result cardLanguageCode(String cardLanguageCode) {
		this.cardLanguageCode = cardLanguageCode;
		return this;
	}

	/**
	 * Returns the boxed value as stored, so null means no value was set.
	 */
	public Boolean cashbackPossible() {
		return this.cashbackPossible;
	}

	public Result cashbackPossible(Boolean cashbackPossible) {
		this.cashbackPossible = cashbackPossible;
		return this;
	}

	public DisplayResponse displayResponse() {
		return this.displayResponse;
	}

	public Result displayResponse(DisplayResponse displayResponse) {
		this.displayResponse = displayResponse;
		return this;
	}

	public String eReceiptUrl() {
		return this.eReceiptUrl;
	}

	public Result eReceiptUrl(String eReceiptUrl) {
		this.eReceiptUrl = eReceiptUrl;
		return this;
	}

	public ElmeVersionInfo elmeVersionInfo() {
		return this.elmeVersionInfo;
	}

	public Result elmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
		this.elmeVersionInfo = elmeVersionInfo;
		return this;
	}

	/**
	 * May be null even when state signals failure, because the two fields are set independently.
	 */
	public String errorCode() {
		return this.errorCode;
	}

	public Result errorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String errorText() {
		return this.errorText;
	}

	public Result errorText(String errorText) {
		this.errorText = errorText;
		return this;
	}

	public List<FlexoParameter> flexoParameters() {
		return this.flexoParameters;
	}

	public Result flexoParameters(List<FlexoParameter> flexoParameters) {
		this.flexoParameters = flexoParameters;
		return this;
	}

	/**
	 * Returns the raw string as set; this class neither checks nor computes it.
	 */
	public String hashData() {
		return this.hashData;
	}

	public Result hashData(String hashData) {
		this.hashData = hashData;
		return this;
	}

	public Boolean merchantReferenceNumber() {
		return this.merchantReferenceNumber;
	}

	public Result merchantReferenceNumber(Boolean merchantReferenceNumber) {
		this.merchantReferenceNumber = merchantReferenceNumber;
		return this;
	}

	public List<String> oamServerApplications() {
		return this.oamServerApplications;
	}

	public Result oamServerApplications(List<String> oamServerApplications) {
		this.oamServerApplications = oamServerApplications;
		return this;
	}

	/**
	 * Null and an empty list are different outcomes here: null means the field was never set.
	 */
	public List<OpenPreAuthorisation> openPreAuthorisations() {
		return this.openPreAuthorisations;
	}

	public Result openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
		this.openPreAuthorisations = openPreAuthorisations;
		return this;
	}

	public PasswordCheck passwordCheck() {
		return this.passwordCheck;
	}

	public Result passwordCheck(PasswordCheck passwordCheck) {
		this.passwordCheck = passwordCheck;
		return this;
	}

	public PasswordLevel passwordLevel() {
		return this.passwordLevel;
	}

	public Result passwordLevel(PasswordLevel passwordLevel) {
		this.passwordLevel = passwordLevel;
		return this;
	}

	public PaymentAuthenticationDetails paymentAuthenticationDetails() {
		return this.paymentAuthenticationDetails;
	}

	public Result paymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
		this.paymentAuthenticationDetails = paymentAuthenticationDetails;
		return this;
	}

	public ReconciliationResponse reconciliationResponse() {
		return this.reconciliationResponse;
	}

	public Result reconciliationResponse(ReconciliationResponse reconciliationResponse) {
		this.reconciliationResponse = reconciliationResponse;
		return this;
	}

	public Boolean regularCustomer() {
		return this.regularCustomer;
	}

	public Result regularCustomer(Boolean regularCustomer) {
		this.regularCustomer = regularCustomer;
		return this;
	}

	public String requestID() {
		return this.requestID;
	}

	public Result requestID(String requestID) {
		this.requestID = requestID;
		return this;
	}

	public List<RequestType> requestTypes() {
		return this.requestTypes;
	}

	public Result requestTypes(List<RequestType> requestTypes) {
		this.requestTypes = requestTypes;
		return this;
	}

	/**
	 * Returns the same field as state(); the two accessors are interchangeable and differ only in
	 * name.
	 */
	public ResultState resultState() {
		return this.state;
	}

	public String serialNumber() {
		return this.serialNumber;
	}

	public Result serialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	/**
	 * Shares the field read by resultState(); a call to state(ResultState) changes what both
	 * accessors return.
	 */
	public ResultState state() {
		return this.state;
	}

	/**
	 * Overwrites the state in place on an already built Result. Anything holding this instance
	 * sees the new state.
	 */
	public Result state(ResultState state) {
		this.state = state;
		return this;
	}

	public TerminalConfiguration terminalConfiguration() {
		return this.terminalConfiguration;
	}

	public Result terminalConfiguration(TerminalConfiguration terminalConfiguration) {
		this.terminalConfiguration = terminalConfiguration;
		return this;
	}

	public String terminalId() {
		return this.terminalId;
	}

	public Result terminalId(String terminalId) {
		this.terminalId = terminalId;
		return this;
	}

	public String timestamp() {
		return this.timestamp;
	}

	public Result timestamp(String timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Reads each value through its accessor rather than the field. A subclass that overrides an
	 * accessor therefore changes what is printed here, while the builder's toString always prints
	 * raw fields.
	 */
	@Override
	public String toString() {
		// All values are read first into locals and appended afterwards, so the printed text shows
		// one snapshot of the accessor results.
		ResultState state = state();
		String errorCode = errorCode();
		String errorText = errorText();
		TransactionOverview transactionOverview = transactionOverview();
		String terminalId = terminalId();
		TerminalConfiguration terminalConfiguration = terminalConfiguration();
		List<String> oamServerApplications = oamServerApplications();
		List<CardCircuits> cardCircuits = cardCircuits();
		List<RequestType> requestTypes = requestTypes();
		ReconciliationResponse reconciliationResponse = reconciliationResponse();
		TransactionDeclineInformation transactionDeclineInformation = transactionDeclineInformation();
		PaymentAuthenticationDetails paymentAuthenticationDetails = paymentAuthenticationDetails();
		TrackingToken trackingToken = trackingToken();
		PasswordLevel passwordLevel = passwordLevel();
		PasswordCheck passwordCheck = passwordCheck();
		List<OpenPreAuthorisation> openPreAuthorisations = openPreAuthorisations();
		ElmeVersionInfo elmeVersionInfo = elmeVersionInfo();
		Boolean cashbackPossible = cashbackPossible();
		String serialNumber = serialNumber();
		Boolean merchantReferenceNumber = merchantReferenceNumber();
		Boolean regularCustomer = regularCustomer();
		DisplayResponse displayResponse = displayResponse();
		AgeVerification ageVerification = ageVerification();
		String eReceiptUrl = eReceiptUrl();
		String hashData = hashData();
		String timestamp = timestamp();
		List<String> accounts = accounts();
		AuthorisationResponse authorisationResponse = authorisationResponse();
		String cardLanguageCode = cardLanguageCode();
		List<FlexoParameter> flexoParameters = flexoParameters();
		TunnelResponse tunnelResponse = tunnelResponse();
		String requestID = requestID();
		// The "Result(" prefix separates this output from the builder's "Result.ResultBuilder("
		// output, even though the field list after it is the same.
		StringBuilder builder = new StringBuilder("Result(state=");
		builder.append(state);
		builder.append(", errorCode=");
		builder.append(errorCode);
		builder.append(", errorText=");
		builder.append(errorText);
		builder.append(", transactionOverview=");
		builder.append(transactionOverview);
		builder.append(", terminalId=");
		builder.append(terminalId);
		builder.append(", terminalConfiguration=");
		builder.append(terminalConfiguration);
		builder.append(", oamServerApplications=");
		builder.append(oamServerApplications);
		builder.append(", cardCircuits=");
		builder.append(cardCircuits);
		builder.append(", requestTypes=");
		builder.append(requestTypes);
		builder.append(", reconciliationResponse=");
		builder.append(reconciliationResponse);
		builder.append(", transactionDeclineInformation=");
		builder.append(transactionDeclineInformation);
		builder.append(", paymentAuthenticationDetails=");
		builder.append(paymentAuthenticationDetails);
		builder.append(", trackingToken=");
		builder.append(trackingToken);
		builder.append(", passwordLevel=");
		builder.append(passwordLevel);
		builder.append(", passwordCheck=");
		builder.append(passwordCheck);
		builder.append(", openPreAuthorisations=");
		builder.append(openPreAuthorisations);
		builder.append(", elmeVersionInfo=");
		builder.append(elmeVersionInfo);
		builder.append(", cashbackPossible=");
		builder.append(cashbackPossible);
		builder.append(", serialNumber=");
		builder.append(serialNumber);
		builder.append(", merchantReferenceNumber=");
		builder.append(merchantReferenceNumber);
		builder.append(", regularCustomer=");
		builder.append(regularCustomer);
		builder.append(", displayResponse=");
		builder.append(displayResponse);
		builder.append(", ageVerification=");
		builder.append(ageVerification);
		builder.append(", eReceiptUrl=");
		builder.append(eReceiptUrl);
		builder.append(", hashData=");
		// Same helper call as in the builder's toString. It receives the hashData and timestamp
		// values with their labels, ending with the ", accounts=" label, which the accounts value
		// directly after it needs.
		OpiChHelpers.appendAll(builder, hashData, ", timestamp=", timestamp, ", accounts=");
		// Closes the list with requestID and ")"; adding a field means updating this chain, the
		// builder's chain and the constructor together.
		return builder.append(accounts).append(", authorisationResponse=").append(authorisationResponse)
				.append(", cardLanguageCode=").append(cardLanguageCode).append(", flexoParameters=")
				.append(flexoParameters).append(", tunnelResponse=").append(tunnelResponse).append(", requestID=")
				.append(requestID).append(")").toString();
	}

	/**
	 * Returns the stored token reference, or null when none was set.
	 */
	public TrackingToken trackingToken() {
		return this.trackingToken;
	}

	public Result trackingToken(TrackingToken trackingToken) {
		this.trackingToken = trackingToken;
		return this;
	}

	/**
	 * Null unless a decline was recorded through the builder or the setter below.
	 */
	public TransactionDeclineInformation transactionDeclineInformation() {
		return this.transactionDeclineInformation;
	}

	public Result transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
		this.transactionDeclineInformation = transactionDeclineInformation;
		return this;
	}

	/**
	 * Returns the stored overview as given, with no copy and no check against state.
	 */
	public TransactionOverview transactionOverview() {
		return this.transactionOverview;
	}

	public Result transactionOverview(TransactionOverview transactionOverview) {
		this.transactionOverview = transactionOverview;
		return this;
	}

	/**
	 * Returns the stored tunnel response, or null if none was set.
	 */
	public TunnelResponse tunnelResponse() {
		return this.tunnelResponse;
	}

	/**
	 * Like every setter on Result, this returns the base type and changes this instance in place.
	 */
	public Result tunnelResponse(TunnelResponse tunnelResponse) {
		this.tunnelResponse = tunnelResponse;
		return this;
	}
}
