/*
 * Holds the mutable state that one OPI NL state machine run shares between its steps: terminal and
 * payment inputs, receipt and journal text, device request and response, the typed service
 * response and identifiers. Fields are set through fluent setters that return the same context and
 * are read back through getters of the same name. Two getters build their value on demand.
 * privateData() and posData() each create their object on the first call that finds none, deriving
 * it from the terminal, payment and language fields. Those fields must therefore be set before
 * that first call, and later changes to them are not reflected.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.BarcodeBitmap;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.LogoBitmap;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import text.util.ValueChecks;

import java.util.List;

/**
 * R is the machine's concrete response type, so serviceResponse() returns it without a cast.
 */
public class OpiNlStateMachineContext<R extends AbstractResponse> {

   private BarcodeBitmap barcodeBitmap;
   /**
    * Receipt, offer and journal lists are stored and returned by reference, so every holder of the
    * context sees the same list.
    */
   private List<TextLine> customerReceipt;
   private List<TextLine> dccOffer;
   private Delegate delegate;
   private DeviceRequest deviceRequest;
   private DeviceResponse deviceResponse;
   private String eJournal;
   private List<TextLine> journalReceipt;
   private LanguageCode languageCode;
   private LogoBitmap logoBitmap;
   private List<TextLine> merchantReceipt;
   /**
    * Raw message bytes kept alongside newTerminalMessageText; the setter stores the given array
    * reference.
    */
   private byte[] newTerminalMessage;
   private String newTerminalMessageText;
   private Payment payment;
   private PosData posData;
   private boolean printCustomerReceipt;

   /**
    * Empty until privateData() or the privateDataBuilder setter fills it. The same builder is then
    * shared by every caller, so values added by one step remain for the next.
    */
   private PrivateData.PrivateDataBuilder privateDataBuilder;
   private String requestId;
   private R serviceResponse;
   private ExternalTerminal terminal;
   private TokenDelegate tokenServiceDelegate;
   private String workstationId;

   public OpiNlStateMachineContext<R> barcodeBitmap(BarcodeBitmap barcodeBitmap) {
      this.barcodeBitmap = barcodeBitmap;
      return this;
   }

   public OpiNlStateMachineContext<R> customerReceipt(List<TextLine> customerReceipt) {
      this.customerReceipt = customerReceipt;
      return this;
   }

   public OpiNlStateMachineContext<R> dccOffer(List<TextLine> dccOffer) {
      this.dccOffer = dccOffer;
      return this;
   }

   public OpiNlStateMachineContext<R> delegate(Delegate delegate) {
      this.delegate = delegate;
      return this;
   }

   public OpiNlStateMachineContext<R> deviceRequest(DeviceRequest deviceRequest) {
      this.deviceRequest = deviceRequest;
      return this;
   }

   public OpiNlStateMachineContext<R> deviceResponse(DeviceResponse deviceResponse) {
      this.deviceResponse = deviceResponse;
      return this;
   }

   public OpiNlStateMachineContext<R> eJournal(String eJournal) {
      this.eJournal = eJournal;
      return this;
   }

   public OpiNlStateMachineContext<R> journalReceipt(List<TextLine> journalReceipt) {
      this.journalReceipt = journalReceipt;
      return this;
   }

   public OpiNlStateMachineContext<R> languageCode(LanguageCode languageCode) {
      this.languageCode = languageCode;
      return this;
   }

   public OpiNlStateMachineContext<R> logoBitmap(LogoBitmap logoBitmap) {
      this.logoBitmap = logoBitmap;
      return this;
   }

   public OpiNlStateMachineContext<R> merchantReceipt(List<TextLine> merchantReceipt) {
      this.merchantReceipt = merchantReceipt;
      return this;
   }

   public OpiNlStateMachineContext<R> newTerminalMessage(byte[] newTerminalMessage) {
      this.newTerminalMessage = newTerminalMessage;
      return this;
   }

   public OpiNlStateMachineContext<R> newTerminalMessageText(String newTerminalMessageText) {
      this.newTerminalMessageText = newTerminalMessageText;
      return this;
   }

   public Payment payment() {
      return payment;
   }

   public OpiNlStateMachineContext payment(Payment payment) {
      this.payment = payment;
      return this;
   }

   public OpiNlStateMachineContext<R> posData(PosData posData) {
      this.posData = posData;
      return this;
   }

   public OpiNlStateMachineContext<R> printCustomerReceipt(boolean printCustomerReceipt) {
      this.printCustomerReceipt = printCustomerReceipt;
      return this;
   }

   /**
    * Creates the builder once, copying the terminal's merchant and customer email addresses when a
    * terminal is set and the address is non-empty. Every later call returns that same builder, so
    * for example the online-agent request adds its window to a builder that already carries the
    * emails. A terminal set after the first call never contributes its addresses.
    */
   public PrivateData.PrivateDataBuilder privateData() {
      if (ValueChecks.isEmpty(privateDataBuilder)) {
         privateDataBuilder = PrivateData.builder();
         if (ValueChecks.isNotEmpty(terminal) && ValueChecks.isNotEmpty(terminal.merchantEmailAddress())) {
            privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
         }
         if (ValueChecks.isNotEmpty(terminal) && ValueChecks.isNotEmpty(terminal.customerEmailAddress())) {
            privateDataBuilder.customerEmailAddress(terminal.customerEmailAddress());
         }
      }
      return privateDataBuilder;
   }

   /**
    * Replaces the shared builder outright; whatever it holds is used as is, with no email seeding.
    */
   public OpiNlStateMachineContext<R> privateDataBuilder(PrivateData.PrivateDataBuilder privateDataBuilder) {
      this.privateDataBuilder = privateDataBuilder;
      return this;
   }

   public OpiNlStateMachineContext<R> requestId(String requestId) {
      this.requestId = requestId;
      return this;
   }

   public OpiNlStateMachineContext<R> serviceResponse(R serviceResponse) {
      this.serviceResponse = serviceResponse;
      return this;
   }

   public OpiNlStateMachineContext<R> terminal(ExternalTerminal terminal) {
      this.terminal = terminal;
      return this;
   }

   public OpiNlStateMachineContext<R> tokenServiceDelegate(TokenDelegate tokenServiceDelegate) {
      this.tokenServiceDelegate = tokenServiceDelegate;
      return this;
   }

   public OpiNlStateMachineContext<R> workstationId(String workstationId) {
      this.workstationId = workstationId;
      return this;
   }

   public BarcodeBitmap barcodeBitmap() {
      return barcodeBitmap;
   }

   public List<TextLine> customerReceipt() {
      return customerReceipt;
   }

   public List<TextLine> dccOffer() {
      return dccOffer;
   }

   public Delegate delegate() {
      return delegate;
   }

   public DeviceRequest deviceRequest() {
      return deviceRequest;
   }

   public DeviceResponse deviceResponse() {
      return deviceResponse;
   }

   public String eJournal() {
      return eJournal;
   }

   public List<TextLine> journalReceipt() {
      return journalReceipt;
   }

   public LanguageCode languageCode() {
      return languageCode;
   }

   public LogoBitmap logoBitmap() {
      return logoBitmap;
   }

   public List<TextLine> merchantReceipt() {
      return merchantReceipt;
   }

   public byte[] newTerminalMessage() {
      return newTerminalMessage;
   }

   public String newTerminalMessageText() {
      return newTerminalMessageText;
   }

   /**
    * Built once, on the first call that finds no PosData, from the language code, payment and
    * terminal. Partial approval is only ever switched on here, never explicitly off, and acquirer
    * data is copied only when it is non-empty.
    */
   public PosData posData() {
      if (ValueChecks.isEmpty(posData))  {
         posData = new PosData();
         if (languageCode != null) {
            posData.languageCode(languageCode.value());
         }
         if (payment != null && payment.supportOfPartialApproval()) {
            posData.supportOfPartialApproval(true);
         }
         if (payment != null && !ValueChecks.isEmpty(payment.acquirerDiscretionaryData())) {
            posData.acquirerDiscretionaryData(payment.acquirerDiscretionaryData());
         }
         // Terminal flags are applied before the card check, so a terminal that supports Mifare
         // cards overrides its own requestTransactionInformation. For example, a terminal with
         // requestTransactionInformation false and Mifare support ends with includeFlexo true and
         // requestTransactionInformation true.
         if (ValueChecks.isNotEmpty(terminal)) {
            posData.requestTransactionInformation(terminal.requestTransactionInformation());
            posData.requestToken(terminal.requestToken());
            if (ValueChecks.isNotEmpty(terminal.printerStatus())) {
               posData.printerStatus(terminal.printerStatus().value());
            }
            if (terminal.supportMifareCards()) {
               posData.includeFlexo(true);
               posData.requestTransactionInformation(true);
            }
         }
      }
      return posData;
   }

   public boolean printCustomerReceipt() {
      return printCustomerReceipt;
   }

   /**
    * Plain field access, unlike privateData(): it returns null when no builder exists yet and
    * never creates one.
    */
   public PrivateData.PrivateDataBuilder privateDataBuilder() {
      return privateDataBuilder;
   }

   public String requestId() {
      return requestId;
   }

   public R serviceResponse() {
      return serviceResponse;
   }

   public ExternalTerminal terminal() {
      return terminal;
   }

   public TokenDelegate tokenServiceDelegate() {
      return tokenServiceDelegate;
   }

   public String workstationId() {
      return workstationId;
   }
}
