package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.CashierInputCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.CommandRequest;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TextlineFormatting;
import eu.elnerex.mapi.core.payment.receipt.Barcode;
import eu.elnerex.mapi.core.payment.receipt.Logo;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.util.AbstractBuilder;
import eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer;
import eu.elnerex.mapi.opi.core.util.UsefulMethods;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Logger;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractMessage;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Command;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceipt;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutDeviceTargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Output;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Param;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.opi.nl.xml.SimpleXmlMapper;
import text.util.ValueChecks;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Base state machine for the OPI-NL protocol variant.
 *
 * @param <T> the concrete state machine type
 * @param <R> the service response type
 */
public abstract class AbstractOpiNlStateMachine<T extends AbstractOpiNlStateMachine<T, R>, R extends AbstractResponse>
    extends AbstractContextStateMachine<OpiNlStateMachineStateType, T, OpiNlStateMachineContext<R>> {

  //
  // ======== Fields ========
  //

  /**
   * The delegate used to exchange messages with the terminal.
   */
  protected OpiCommunicationDelegate communicationDelegate;

  /**
   * The mapper that maps the objects contained in the OPI-NL protocol to and from xml.
   */
  protected SimpleXmlMapper xmlMapper;

  /**
   * The used connection manager, if available.
   * Otherwise null.
   */
  protected OpiConnectionManager socketManager;

  /**
   * This charset encodes every outgoing XML message and decodes every incoming one, so overriding
   * it in the builder changes both directions.
   */
  protected Charset characterEncoding = Charset.forName("UTF-8");

  private final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();

  //parameter that is configurable by client
  private String workstationId = Workstation.id();
  //additional parameter that can be used for logging
  private Logger logger;


  //
  // ======== Initialisation ========
  //

  public AbstractOpiNlStateMachine() {
    // Each state machine gets its own context, which the builders fill before start().
    super(new OpiNlStateMachineContext<>());
  }


  //
  // ======== Implemented Abstract Methods ========
  //

  /*
   * ========================================================================================================================
   * 
   * ================================================ PUBLIC METHODS
   * ================================================
   * 
   * ========================================================================================================================
   */

  @Override
  public void start() {

    //initially, register a listener at the communication delegate
    //in order to route the incoming messages to the state machine
    this.nextState(OpiNlStateMachineStateType.REGISTERING_ON_VIRTUAL_SOCKET);

  }


  /*
   * ========================================================================================================================
   * 
   * ================================================ ABSTRACT METHODS
   * ================================================
   * 
   * ========================================================================================================================
   */

  /**
   * Map the internal {@link AbstractResponse} to the corresponding {@link Result}.
   * Called when the overall result type of the {@link AbstractResponse} is
   * {@link OverallResultType#SUCCESS}.
   *
   * @param resp service response to convert
   * @return null by default
   */
  public Result convertServiceResponseToSuccessResult(R resp) {
    return null;
  }


  /**
   * Map the internal {@link AbstractResponse} to the corresponding {@link Result}.
   * Called when the overall result type of the {@link AbstractResponse} is not
   * {@link OverallResultType#SUCCESS}.
   *
   * @param resp service response to convert
   * @return null by default
   */
  public Result convertServiceResponseToFailureResult(R resp) {
    return null;
  }


  /**
   * Request the {@link AbstractServiceRequest} to start the operation with.
   *
   * @return the {@link AbstractServiceRequest}
   */
  public abstract AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context);


  /**
   * The {@link Class} of the {@link AbstractResponse}.
   *
   * @return the {@link Class}
   */
  public abstract Class<R> getServiceResponseClass();


  /**
   * Type refers to generic parameter of the actual state machine (subtype).
   * This is used by the state machine to determine if this operation requires a customer
   * identification.
   *
   * @param resp the response potentially containing a customer identification request
   *
   * @return true if a customer identification is required
   */
  public abstract boolean requestCustomerIdentification(R resp);


  /**
   * Type refers to generic parameter of the actual state machine (subtype).
   * This is used by the state machine to determine if this operation requires a customer signature.
   *
   * @param resp the response potentially containing a customer signature request
   *
   * @return true if a customer signature is required
   */
  public abstract boolean requestCustomerSignature(R resp);


  /**
   * Type refers to generic parameter of the actual state machine (subtype).
   * This is used by the state machine to determine if this operation requires a merchant
   * signature.
   *
   * @param resp the response potentially containing a merchant signature request
   *
   * @return true if a merchant signature is required
   */
  public abstract boolean requestMerchantSignature(R resp);


  /*
   * ========================================================================================================================
   * 
   * ================================================ PRIVATE METHODS ================================================
   * 
   * ========================================================================================================================
   */

  /**
   * Register a listener that stores each incoming terminal message in the context
   * and triggers the state machine to analyse it.
   */
  private void registerInternalOpiMessageListener() {
    communicationDelegate.newMessage(new OpiCommunicationDelegate.MessageCallback() {

      @Override
      public void message(byte[] newMessage) {
        //pass this message to the state machine (will start in state ANALYSING_NEW_TERMINAL_MESSAGE)
        context().newTerminalMessage(newMessage);
        // The raw bytes have to be in the context before the state is requested, because
        // ANALYSING_NEW_TERMINAL_MESSAGE reads them from there.
        nextState(OpiNlStateMachineStateType.ANALYSING_NEW_TERMINAL_MESSAGE);
      }
    });

  }



  /**
   * Send a device response that aborts the pending input request.
   */
  private void sendAbortInputDeviceResponse() {
    // The abort is sent as an INPUT response whose output and overall results are both SUCCESS.
    // The request ID and output target are echoed from the pending device request.
    DeviceRequest deviceRequest = context().deviceRequest();
    
    DeviceResponse deviceResponse = DeviceResponse.builder()
        .requestType(RequestType.INPUT.value())
        .input(DeviceResponse.buildAbortInput())
        .output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
        .requestId(context().deviceRequest().requestId())
        .workstationId(context().workstationId())
        .overallResult(OverallResultType.SUCCESS.value())
        .build();
    
    String responseAsString = xmlMapper.convertToString(deviceResponse);
    log(LogLevel.TRACE, responseAsString);
    communicationDelegate.write(responseAsString.getBytes(characterEncoding));
  }
  


  /**
   * The name match is exact and case-sensitive.
   */
  private static boolean isCardUid(Param param) {
    return param.name().equals("RSVUID");
  }


  /*
   * ========================================================================================================================
   * 
   * ========================================== STATE MACHINE STATE HANDLERS
   * ========================================
   * 
   * ========================================================================================================================
   */

  @Override
  public void handleState(final OpiNlStateMachineStateType state) {

    log(LogLevel.DEBUG, "Handling state: " + state);
    switch (state) {

      // The listener has to be in place before SENDING_SERVICE_REQUEST writes anything. Otherwise
      // a terminal reply that arrives straight after the write would not reach this state machine.
      case REGISTERING_ON_VIRTUAL_SOCKET:
        //register listeners on the internal Virtual Socket
        registerInternalOpiMessageListener();
        
        // interlude on the way to processing the service request
        nextState(OpiNlStateMachineStateType.DETERMINING_WORKSTATION_ID);
        break;

      // sendInputDeviceResponse and the abort-input response read the context copy. The field
      // defaults to Workstation.id() unless the builder's workstationId replaced it.
      case DETERMINING_WORKSTATION_ID:
        //in case of a custom workstation Id, set the one passed by the client
        context().workstationId(this.workstationId);

        nextState(OpiNlStateMachineStateType.SENDING_SERVICE_REQUEST);
        break;
        
      // The request ID is stored in the context before the write, so
      // ANALYSING_NEW_TERMINAL_MESSAGE can match a reply that comes back at once.
      case SENDING_SERVICE_REQUEST:
        //determine and send the service request
        AbstractMessage serviceRequest = getServiceRequest(context());

        //store in the context
        context().requestId(serviceRequest.requestId());

        //send in 'out' direction
        String serviceRequestAsString = xmlMapper.convertToString(serviceRequest);
        log(LogLevel.TRACE, serviceRequestAsString);
        communicationDelegate.write(serviceRequestAsString.getBytes(characterEncoding));
        nextState(OpiNlStateMachineStateType.WAITING_FOR_TERMINAL_ANWSER);
        break;


      // The abort carries the field workstation ID and an empty PosData. context().requestId() is
      // left unchanged, so incoming service responses are still matched against the original
      // request's ID.
      case ABORT_REQUEST:
        ServiceRequest abortRequest = ServiceRequest.builder()
            .requestType(RequestType.ABORT_REQUEST.value())
            .workstationId(workstationId)
            .posData(new PosData())
            .build();
        String abortRequestAsString = xmlMapper.convertToString(abortRequest);
        log(LogLevel.TRACE, abortRequestAsString);
        communicationDelegate.write(abortRequestAsString.getBytes(characterEncoding));
        nextState(OpiNlStateMachineStateType.WAITING_FOR_TERMINAL_ANWSER);
        break;


      case ANALYSING_NEW_TERMINAL_MESSAGE:

        //decode the message
        String newTerminalMessageString = new String(context().newTerminalMessage(), characterEncoding);

        //add to the context
        context().newTerminalMessageText(newTerminalMessageString);

        log(LogLevel.TRACE, newTerminalMessageString);

        //it's either input/output or a service response
        boolean isDeviceRequest = opiMessageAnalyzer.isDeviceRequest(newTerminalMessageString);
        if (isDeviceRequest) {
          //device request
          Optional<String> requestId = opiMessageAnalyzer.extractRequestId(newTerminalMessageString);
          // A device request without a request ID is dropped silently and no state is requested,
          // since every device response built here echoes that ID.
          if (requestId.isPresent()) {
            nextState(OpiNlStateMachineStateType.PROCESSING_DEVICE_REQUEST);
          }

        } else {
          //service response
          Optional<String> requestId = opiMessageAnalyzer.extractRequestId(newTerminalMessageString);

          // A service response is processed only when its request ID equals the one stored when
          // the service request was sent. A response with no ID or a different ID is logged and
          // dropped, and no state is requested.
          if (requestId.isPresent() && requestId.get().equals(context().requestId())) {
            //the id matches, process it
            nextState(OpiNlStateMachineStateType.PROCESSING_SERVICE_RESPONSE);
          } else {
            //the id doesn't match, discard it
            log(LogLevel.DEBUG, "Discarding message: not for this state machine (unmatched request ID " + requestId.orElse(null) + " )");
          }
        }
        break;


      case PROCESSING_DEVICE_REQUEST:
        //process the input / output

        //parse the message
        DeviceRequest deviceRequest = xmlMapper.convertToInstance(context().newTerminalMessageText(), DeviceRequest.class);

        //add to the context
        context().deviceRequest(deviceRequest);

        switch (deviceRequest.requestType()) {
          case OUTPUT:
            nextState(OpiNlStateMachineStateType.PROCESSING_OUTPUT_DEVICE_REQUEST);
            // The output state is requested first and the device response states after it. For a
            // delivery-box target no device response is requested here, so this class never
            // answers the terminal for that target.
            if (!OutDeviceTargetType.DELIVERY_BOX.equals(deviceRequest.output().outDeviceTarget()))
              handleDeviceRequest();
            break;

          case INPUT:
            //an input request may come with an output as well
            nextState(OpiNlStateMachineStateType.PROCESSING_INPUT_DEVICE_REQUEST);
            if (deviceRequest.output() != null)
              nextState(OpiNlStateMachineStateType.PROCESSING_OUTPUT_DEVICE_REQUEST);
            break;


          default:
            handleDeviceRequest();
            throw new RuntimeException("DeviceRequest with requestType " + deviceRequest.requestType() + " is currently not supported");
        }
        break;


      case PROCESSING_OUTPUT_DEVICE_REQUEST:
        //find out which output device target this is for, and branch accordingly
        OutDeviceTargetType outDeviceTarget = context().deviceRequest().output().outDeviceTarget();
        switch (outDeviceTarget) {
          case CASHIER_DISPLAY:
            nextState(OpiNlStateMachineStateType.PROCESSING_CASHIER_DISPLAY_OUTPUT);
            break;

          case CUSTOMER_DISPLAY:
            nextState(OpiNlStateMachineStateType.PROCESSING_CUSTOMER_DISPLAY_OUTPUT);
            break;

          case PRINTER:
            nextState(OpiNlStateMachineStateType.PROCESSING_PRINTER_OUTPUT);
            break;

          case JOURNAL_PRINTER:
            nextState(OpiNlStateMachineStateType.PROCESSING_JOURNAL_PRINTER_OUTPUT);
            break;

          case E_JOURNAL:
            nextState(OpiNlStateMachineStateType.PROCESSING_E_JOURNAL_OUTPUT);
            break;

          case DELIVERY_BOX:
            nextState(OpiNlStateMachineStateType.PROCESSING_DELIVERY_BOX_OUTPUT);
            break;

          default:
            break;
        }
        break;


      case PROCESSING_CASHIER_DISPLAY_OUTPUT:

        handleDisplayCashier();
        break;

      case PROCESSING_CUSTOMER_DISPLAY_OUTPUT:

        handleCustomerDisplay();
        break;

      case PROCESSING_PRINTER_OUTPUT:
        //check presence of e-receipt
        if (context().deviceRequest().output().eReceipt() != null) {
          // The e-receipt state is requested before the ticket-type state, so the delegate
          // receives the e-receipt first.
          nextState(OpiNlStateMachineStateType.PROCESSING_E_RECEIPT_OUTPUT);
        }
        
        switch (context().deviceRequest().output().ticketType()) {
          case CUSTOMER_RECEIPT:
            nextState(OpiNlStateMachineStateType.PROCESSING_CUSTOMER_RECEIPT_PRINTER);
            break;

          case MERCHANT_RECEIPT:
            nextState(OpiNlStateMachineStateType.PROCESSING_MERCHANT_RECEIPT_PRINTER);
            break;
            
          case DCC_OFFER:
            nextState(OpiNlStateMachineStateType.PROCESSING_DCC_OFFER_PRINTER);
            break;

          default:
            throw new RuntimeException("DeviceRequest with ticketType " + context().deviceRequest().output().ticketType() + " is currently not supported");
            
        }
        break;

      case PROCESSING_E_RECEIPT_OUTPUT:

        processEReceipt();
        break;


      case PROCESSING_CUSTOMER_RECEIPT_PRINTER:

        handleProcessPrinterAndJournalOutputDeviceRequest();
        break;


      // The merchant receipt is only cached here. It is printed from
      // PRINTING_RECEIPTS_AND_STORING_E_JOURNAL after the service response has arrived.
      case PROCESSING_MERCHANT_RECEIPT_PRINTER:
        //copy the receipt
        context().merchantReceipt(context().deviceRequest().output().textLines());
        
        break;


      case PROCESSING_DCC_OFFER_PRINTER:
        
        //cache the DCC Offer
         handleProcessingDccOffer();
        break;
        

      case PROCESSING_JOURNAL_PRINTER_OUTPUT:

        handleProcessingJournalPrinter();
        break;


      // The e-journal is kept as raw XML extracted from the message text, not as a parsed object.
      case PROCESSING_E_JOURNAL_OUTPUT:
        String eJournalText = opiMessageAnalyzer.retrieveEJournalXml(context().newTerminalMessageText());
        context().eJournal(eJournalText);
        
        break;


      case PROCESSING_DELIVERY_BOX_OUTPUT:
        processDeliveryBoxOutput();
        
        break;
        

      case PROCESSING_INPUT_DEVICE_REQUEST:
        //for an input device, retrieve the command from the context
        Command command = context().deviceRequest().input().command();

        String cashierDisplaySubText = processCashierDisplayOutputDeviceRequest().get();
        
        //now process the input device
        Optional<CashierInput> cashierInput = Optional.of(new CashierInput(cashierDisplaySubText,
            context().deviceRequest().output().textLines().stream()
                .map(eu.elnerex.mapi.core.payment.TextLine::of).collect(Collectors.toList()),
            new CommandRequest(command.minLength(), command.maxLength(),
                command.timeOut(), command.unpredicatableNumber(), command.command())));

        if (cashierInput.isPresent()) {
          context().delegate().askCashierInput(cashierInput.get(), new InputCallback() {

            @Override
            public void abort() {
              // Cancelling at the cashier answers the pending input request with an abort-input
              // device response.
              sendAbortInputDeviceResponse();
            }


            @Override
            public void passInput(CashierInputCallback cic) {
              
              
              // The reply type follows the command name, matched case-sensitively. GetAmount,
              // GetDecimals and GetMenu send the number input, GetConfirmation sends the boolean
              // and GetChar sends the char. Any other command, or a missing input or command,
              // falls back to a plain device response.
              if (ValueChecks.notNull(context().deviceRequest().input())
                  && ValueChecks.notNull(context().deviceRequest().input().command())) {
                // pick the input based on the command
                switch (context().deviceRequest().input().command().command()) {
                
                  //Numeric
                  case "GetAmount":
                  case "GetDecimals":
                  case "GetMenu":
                    sendInputDeviceResponse(cic.numberCommand());
                    break;
  
                  //Boolean
                  case "GetConfirmation":
                    sendInputDeviceResponse(cic.booleanCommand());
                    break;
  
                  //Char
                  case "GetChar":
                    sendInputDeviceResponse(cic.charCommand());
                    break;
  
                  default:
                    handleDeviceRequest();
                    break;
                }
              
              } else {
                handleDeviceRequest();
              }

            }

          });
          // Waiting is requested right after the prompt is handed over; the input answer is
          // written from the callback, not from this state.
          nextState(OpiNlStateMachineStateType.WAITING_FOR_TERMINAL_ANWSER);

        }
        break;


      case SENDING_DEVICE_RESPONSE:
        handleSuccessDeviceResponse();
        break;


      case PROCESSING_SERVICE_RESPONSE:

        handleServiceResponse();
        break;


      case PRINTING_RECEIPTS_AND_STORING_E_JOURNAL:
        //an interlude state that detects which states need to be executed in the coming part,
        //and appends them one by one

        //~~~~~~~~~~~~~~ RECEIPTS ~~~~~~~~~~~~~~

        //first customer receipt
        if (UsefulMethods.notNull(context().customerReceipt())) {
          // Each cache is filled only by its own output device request, so a receipt the terminal
          // never sent stays null and its state is skipped.
          nextState(OpiNlStateMachineStateType.PRINTING_CUSTOMER_RECEIPT);
        }

        //then merchant receipt
        if (UsefulMethods.notNull(context().merchantReceipt())) {
          nextState(OpiNlStateMachineStateType.PRINTING_MERCHANT_RECEIPT);
        }

        //then journal receipt
        if (UsefulMethods.notNull(context().journalReceipt())) {
          nextState(OpiNlStateMachineStateType.PRINTING_JOURNAL_RECEIPT);
        }
        
        //then e-journal
        if (UsefulMethods.notNull(context().eJournal())) {
          nextState(OpiNlStateMachineStateType.STORING_E_JOURNAL);
        }

        //then DCC Offer
        if (UsefulMethods.notNull(context().dccOffer())) {
          nextState(OpiNlStateMachineStateType.PRINTING_DCC_OFFER);
        }

        break;


      case PRINTING_CUSTOMER_RECEIPT:

        handlePrintCustomerReceipt();
        break;


      case PRINTING_MERCHANT_RECEIPT:

        handlePrintMerchantReceipt();
        break;


      case PRINTING_JOURNAL_RECEIPT:

        handlePrintJournalReceipt();
        break;


      case STORING_E_JOURNAL:

        handleStoreEJournal();
        break;


      case PRINTING_DCC_OFFER:

        handlePrintDccOffer();
        break;


      case ASKING_CUSTOMER_IDENTIFICATION:

        //ask customer identification, using the non-blocking callback
        context().delegate().askCustomerIdentification(new Callback() {

          @Override
          public void proceed() {
            //proceed with signature
            nextState(OpiNlStateMachineStateType.ASKING_SIGNATURE);
          }

        });
        break;


      // Only one signature state is requested per pass. When a merchant signature is required the
      // customer check is not made, and both callbacks go straight to RETURNING_RESULT.
      case ASKING_SIGNATURE:

        //first, evaluate if a merchant signature is needed
        //then, evaluate if a customer signature is needed
        //in that order

        if (requestMerchantSignature((R) context().serviceResponse())) {
          nextState(OpiNlStateMachineStateType.ASKING_MERCHANT_SIGNATURE);

        } else if (requestCustomerSignature((R) context().serviceResponse())) {
          nextState(OpiNlStateMachineStateType.ASKING_CUSTOMER_SIGNATURE);

        } else {
          //display no more info
          //immediately request result
          nextState(OpiNlStateMachineStateType.RETURNING_RESULT);
        }
        break;


      case ASKING_MERCHANT_SIGNATURE:
        //Always ask the merchant signature. Method is called only if needed.
        context().delegate().askMerchantSignature(new Callback() {

          @Override
          public void proceed() {
            nextState(OpiNlStateMachineStateType.RETURNING_RESULT);
          }

        });
        break;


      case ASKING_CUSTOMER_SIGNATURE:
        //Always ask the customer signature. Method is called only if needed.
        context().delegate().askCustomerSignature(new Callback() {

          @Override
          public void proceed() {
            nextState(OpiNlStateMachineStateType.RETURNING_RESULT);
          }

        });
        break;


      case RETURNING_RESULT:

        handleReturningResult();
        break;

      case STOPPING_STATE_MACHINE:
        
        //inform eventual listener
        notifyStopped();
        break;
    }
  }
  
  /**
   * Handles a delivery box output; does nothing by default.
   */
  public void processDeliveryBoxOutput() {
	  
  }

  /**
   * Nothing is shown when the device request has no customer display output.
   */
  public void handleCustomerDisplay() {
    if (context().deviceRequest().hasCustomerDisplayOutput()) {
      //now use the customerDisplay
      context().delegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
    }
  }

  /**
   * SENDING_DEVICE_RESPONSE is requested before waiting, so the answer is written before the next
   * terminal message is expected.
   */
  public void handleDeviceRequest() {
    //send the device response and wait for the next terminal message
    nextState(OpiNlStateMachineStateType.SENDING_DEVICE_RESPONSE);
    nextState(OpiNlStateMachineStateType.WAITING_FOR_TERMINAL_ANWSER);

  }

  /**
   * The output lines go to the delegate twice: as a formatted TextLine list, and as one joined
   * string.
   */
  public void handleDisplayCashier() {
    if(ValueChecks.notNull(context().deviceRequest().output().textLines())){
      context().delegate().showTerminalOutputLines(context().deviceRequest().output().textLines().stream()
          .map(eu.elnerex.mapi.core.payment.TextLine::of).collect(Collectors.toList()));
    }
    Optional<String> cashierDisplay = processCashierDisplayOutputDeviceRequest();
    if (cashierDisplay.isPresent()) {
      // The delegate set by the payment or administration builder takes precedence. The token flow
      // builder sets only tokenServiceDelegate, which is served by the second branch.
      if (context().delegate() != null) {
        context().delegate().showTerminalOutput(Collections.singletonList(cashierDisplay.get()));
      } else if (context().tokenServiceDelegate() != null) {
        context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(cashierDisplay.get()));
      }
    }
  }

  /**
   * This is the FAILURE counterpart of handleSuccessDeviceResponse and is built the same way.
   */
  public void handleFailureDeviceResponse() {
    DeviceRequest deviceRequest = context().deviceRequest();
    
    DeviceResponse deviceResponse = DeviceResponse.builder()
        .requestType(RequestType.OUTPUT.value())
        .output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.FAILURE))
        .requestId(deviceRequest.requestId())
        .workstationId(workstationId())
        .overallResult(OverallResultType.FAILURE.value())
        .build();

    String deviceResponseAsString = xmlMapper.convertToString(deviceResponse);
    log(LogLevel.TRACE, deviceResponseAsString);
    communicationDelegate.write(deviceResponseAsString.getBytes(characterEncoding));
  }

  public void handlePrintCustomerReceipt() {
    PaymentReceipt.PaymentReceiptBuilder paymentReceiptBuilder = PaymentReceipt.builder();
    // Logo and barcode are attached only when their bitmap data is also present; a bitmap without
    // data is left off the receipt.
    if (context().logoBitmap() != null && context().logoBitmap().bitmapData() != null) {
      paymentReceiptBuilder.logo(new Logo(context().logoBitmap().name(),
          context().logoBitmap().bitmapData().bitmapData(), context().logoBitmap().bitmapData().bitmapHash()));
    }
    if (context().barcodeBitmap() != null && context().barcodeBitmap().bitmapData() != null) {
      paymentReceiptBuilder.barcode(new Barcode(context().barcodeBitmap().barcodeType(),
          context().barcodeBitmap().barcodeNr(), context().barcodeBitmap().bitmapData().bitmapData(),
          context().barcodeBitmap().bitmapData().bitmapHash()));
    }

    PaymentReceipt paymentReceipt = paymentReceiptBuilder
        .formattedTextLines(convertTextlines(context().customerReceipt()))
        .printingRequired(context().printCustomerReceipt()).build();
    context().delegate().printCustomerReceiptAndSignature(paymentReceipt);
  }

  public void handlePrintDccOffer() {
    PaymentReceipt paymentReceipt = PaymentReceipt.builder()
        .formattedTextLines(convertTextlines(context().dccOffer())).build();
    context().delegate().printDccOffer(paymentReceipt);
  }

  public void handlePrintJournalReceipt() {
    PaymentReceipt paymentReceipt = PaymentReceipt.builder()
        .formattedTextLines(convertTextlines(context().journalReceipt())).build();
    context().delegate().printJournalReceipt(paymentReceipt);
  }

  public void handlePrintMerchantReceipt() {
    PaymentReceipt paymentReceipt = PaymentReceipt.builder()
        .formattedTextLines(convertTextlines(context().merchantReceipt())).build();
    context().delegate().printMerchantReceiptAndSignature(paymentReceipt);
  }

  /**
   * printingRequired is true only for receiptCopies > 0. With 0 copies the lines are still cached
   * and passed on, but flagged as not to be printed. With 2 copies they are flagged once, and the
   * count itself is not forwarded.
   */
  public void handleProcessPrinterAndJournalOutputDeviceRequest() {

    //for printer, store the customerReceipt
    boolean printingRequired = context().deviceRequest().output().receiptCopies() > 0;
    context().customerReceipt(context().deviceRequest().output().textLines());
    context().printCustomerReceipt(printingRequired);

    //possible additional data
    if (context().deviceRequest().output().logoBitmap() != null) {
      // Logo and barcode are replaced only when the new output carries one, so earlier ones stay
      // in the context.
      context().logoBitmap(context().deviceRequest().output().logoBitmap());
    }
    if (context().deviceRequest().output().barcodeBitmap() != null) {
      context().barcodeBitmap(context().deviceRequest().output().barcodeBitmap());
    }

    // Any other state machine prints the cached customer receipt later, from
    // PRINTING_RECEIPTS_AND_STORING_E_JOURNAL.
    if (this instanceof SubMenuStateMachine) {
      //a sub menu prints the customer receipt right away
      if (UsefulMethods.notNull(context().customerReceipt())) {
        handlePrintCustomerReceipt();
      }
    }
  }

  /**
   * Unlike the other receipts, the DCC offer is printed as soon as it arrives, in addition to
   * being cached.
   */
  public void handleProcessingDccOffer() {
    //cache the DCC Offer
    context().dccOffer(context().deviceRequest().output().textLines());

    handlePrintDccOffer();
  }

  public void handleProcessingJournalPrinter() {
    //cache the journal receipt
    context().journalReceipt(context().deviceRequest().output().textLines());
  }

  /**
   * The result is handed to the delegate before the stop is requested, so listeners are notified
   * only after onResult.
   */
  public void handleReturningResult() {
    // find out which kind of result
    AbstractResponse serviceResponse = context().serviceResponse();
    // Success is decided by the overall result alone. Both default converters return null, so
    // onResult receives null unless the subclass overrides the matching converter.
    Result result = OverallResultType.SUCCESS.equals(serviceResponse.overallResultType())
        ? convertServiceResponseToSuccessResult((R) serviceResponse)
        : convertServiceResponseToFailureResult((R) serviceResponse);

    context().delegate().onResult(result);

    this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    
  }

  /**
   * The response class comes from getServiceResponseClass(). The unchecked casts to R here and in
   * the signature states hold only while that method returns R's class.
   */
  public void handleServiceResponse() {
    // a service response has arrived
    AbstractResponse resp = (AbstractResponse) xmlMapper.convertToInstance(context().newTerminalMessageText(), getServiceResponseClass());
    context().serviceResponse((R) resp);
    // The receipts state is requested before the identification or signature state, so the
    // receipts cached during the transaction are handled first. RETURNING_RESULT is reached only
    // from the signature step.
    nextState(OpiNlStateMachineStateType.PRINTING_RECEIPTS_AND_STORING_E_JOURNAL);
    if (requestCustomerIdentification((R) resp)) {
      nextState(OpiNlStateMachineStateType.ASKING_CUSTOMER_IDENTIFICATION);

    } else {
      nextState(OpiNlStateMachineStateType.ASKING_SIGNATURE);
    }
    
  }

  public void handleStoreEJournal() {
    //hand the e-journal to the delegate
    context().delegate().storeEJournal(context().eJournal());
    
  }

  /**
   * This is always an OUTPUT response with SUCCESS, echoing the current device request's ID and
   * output target, and using the field workstation ID.
   */
  public void handleSuccessDeviceResponse() {
    DeviceRequest deviceRequest = context().deviceRequest();
    
    DeviceResponse deviceResponse = DeviceResponse.builder()
        .requestType(RequestType.OUTPUT.value())
        .output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
        .requestId(deviceRequest.requestId())
        .workstationId(workstationId)
        .overallResult(OverallResultType.SUCCESS.value())
        .build();
    
    String deviceResponseAsString = xmlMapper.convertToString(deviceResponse);
    log(LogLevel.TRACE, deviceResponseAsString);
    communicationDelegate.write(deviceResponseAsString.getBytes(characterEncoding));
  }

  /*
   * ========================================================================================================================
   * 
   * ================================================= GENERIC HELPERS
   * =================================================
   * 
   * ========================================================================================================================
   */

  /**
   * Log the string onto the {@link Logger}, if it exists.
   *
   * @param logLevel the log level to display this on
   * @param logMessage the (to be) logged message
   */
  public void log(LogLevel logLevel, String logMessage) {
    // Without a logger this does nothing. TRACE calls carry the complete XML of each message.
    if (UsefulMethods.notNull(logger)) {
      this.logger.log(logLevel, logMessage);
    }
  }

  /**
   * Return the workstation ID.
   *
   * @return workstation ID
   */
  public String workstationId() {
    return workstationId;
  }

  /**
   * Get the xml mapper of the state machine.
   *
   * @return xml mapper
   */
  public SimpleXmlMapper xmlMapper() {
    return xmlMapper;
  }

  /**
   * Never returns null: a null list gives an empty list. Height and width are each mapped through
   * TextlineFormatting.findByValue.
   */
  public List<eu.elnerex.mapi.core.payment.TextLine> convertTextlines(List<TextLine> textlines) {
  	List<eu.elnerex.mapi.core.payment.TextLine> convertedTextlines = new ArrayList<>();
    if (textlines != null) {
      for (TextLine textlineInContext : textlines) {
      	convertedTextlines.add(
      	    new eu.elnerex.mapi.core.payment.TextLine(
      	        textlineInContext.text(),
      	        TextlineFormatting.findByValue(textlineInContext.height()),
      	        TextlineFormatting.findByValue(textlineInContext.width()),
      	        textlineInContext.menuItem()));
      }
    
    }
    return convertedTextlines;
  }

  /**
   * Get the current character encoding set on the state machine.
   *
   * @return character encoding
   */
  public Charset characterEncoding() {
    return characterEncoding;
  }

  /**
   * Get the internal logger.
   */
  public Logger logger() {
    return logger;
  }

  /**
   * Returns null when the output has no main text, and handleCustomerDisplay passes that null on.
   */
  public MainTextRequest customerDisplayMainText() {
    Output output = context().deviceRequest().output();
    if (output.mainText() != null) {
      return new MainTextRequest(output.mainText().text(), output.mainText().textID(), output.mainText().languageCode());
    } else {
      return null;
    }
  }

  /**
   * Returns null when the output has no sub text.
   */
  public DisplayTextRequest customerDisplaySubText() {
    Output output = context().deviceRequest().output();
    if (output.subText() != null) {
      return new DisplayTextRequest(output.subText().text());
    } else {
      return null;
    }
  }

  /**
   * Joins the text of every RSVUID param with no separator: params "AB" and "CD" give "ABCD".
   * Returns null when flexo or its param list is null, and an empty string when no param has that
   * name.
   */
  public String getCardUIDFromCardServiceResponse(CardServiceResponse cardServiceResponse) {
    if (ValueChecks.notNull(cardServiceResponse.flexo()) && ValueChecks.notNull(cardServiceResponse.flexo().param())) {
      List<String> tokensList = cardServiceResponse.flexo().param().stream()
          .filter(param -> isCardUid(param))
          .map(param -> param.text())
          .collect(Collectors.toList());
      return tokensList.stream().collect(Collectors.joining());
    }
    return null;
  }

  /**
   * Each non-null text is trimmed and ended with a newline. For example, "  Insert card " and
   * "PIN" give "Insert card\nPIN\n".
   */
  public Optional<String> processCashierDisplayOutputDeviceRequest() {
    StringBuilder stringBuilder = new StringBuilder();
    if(context().deviceRequest().output().textLines()!=null) {
    	for(TextLine textLine : context().deviceRequest().output().textLines()) {
    		if (textLine.text() != null) {
    			// A line of only spaces still adds "\n", so the result can be present yet blank.
    			stringBuilder.append(textLine.text().trim()).append("\n");
    		}
    	}
    }
    // The result is empty only when there are no lines or every text is null.
    if (stringBuilder.length() > 0) {
      return Optional.of(stringBuilder.toString());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Pass the e-receipt of the device request to the delegate.
   */
  public void processEReceipt() {
    EReceipt eReceipt = context().deviceRequest().output().eReceipt();
    context().delegate().eReceipt(new EReceiptRequest(eReceipt.url(), eReceipt.status(), null));
  }

  /**
   * The device request must carry an output, because its target is echoed. The input value is
   * passed to buildInput together with the command name.
   */
  public <V> void sendInputDeviceResponse(V input) {
    //send the device response containing the input
    DeviceRequest deviceRequest = context().deviceRequest();
    
    DeviceResponse deviceResponse = DeviceResponse.builder()
        .requestType(RequestType.INPUT.value())
        .input(DeviceResponse.buildInput(input, deviceRequest.input().command().command()))
        .output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
        .requestId(context().deviceRequest().requestId())
        .workstationId(context().workstationId())
        .overallResult(OverallResultType.SUCCESS.value())
        .build();
    
    String deviceResponseAsString = xmlMapper.convertToString(deviceResponse);
    log(LogLevel.TRACE, deviceResponseAsString);
    communicationDelegate.write(deviceResponseAsString.getBytes(characterEncoding));
  }


  /**
   * The built state machine was configured and built
   * using the builder. The methods of this {@link AbstractBuilder} are then available
   * by the concrete Builder that initiated the {@link AbstractOpiNlStateMachine}.
   * Parameter T refers to the generic parameter of {@link AbstractOpiNlStateMachine}.
   * Generic parameter B refers to the Builder Type itself, to enable the builder pattern.
   * 
   */

  public static abstract class Builder<T extends AbstractOpiNlStateMachine<T, R>, B extends Builder<T, B, R>, R extends AbstractResponse>
      extends AbstractBuilder<T> {

    /**
     * The private constructor can be reached only from classes nested in
     * AbstractOpiNlStateMachine, so the three flow builders below are its only direct subclasses.
     */
    private Builder () {}
    
    /**
     * The (B) casts are correct only when each concrete builder passes itself as its own B.
     */
    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B languageCode(LanguageCode languageCode) {
      ((OpiNlStateMachineContext) construction.context()).languageCode(languageCode);
      return (B) this;
    }
    
    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B terminal(ExternalTerminal externalTerminal) {
      ((OpiNlStateMachineContext) construction.context()).terminal(externalTerminal);
      return (B) this;
    }

    /**
     * The no-argument variant uses the shared SimpleXmlMapper.instance().
     */
    @SuppressWarnings("unchecked")
    public B xmlMapper() {
      construction.xmlMapper = SimpleXmlMapper.instance();
      return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B xmlMapper(SimpleXmlMapper xmlMapper) {
      construction.xmlMapper = xmlMapper;
      return (B) this;
    }


    @SuppressWarnings("unchecked")
    public B characterEncoding(Charset characterEncoding) {
      construction.characterEncoding = characterEncoding;
      return (B) this;
    }

    /**
     * The cast is needed because logger and workstationId are private, and private members cannot
     * be reached through the type variable T.
     */
    @SuppressWarnings("unchecked")
    public B logger(Logger logger) {
      ((AbstractOpiNlStateMachine<?, ?>) construction).logger = logger;
      return (B) this;
    }

    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B workstationId(String workstationId) {
      ((AbstractOpiNlStateMachine<?, ?>) construction).workstationId = workstationId;
      return (B) this;
    }

    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B opiCommunicationDelegate(OpiCommunicationDelegate opiCommunicationDelegate) {
      construction.communicationDelegate = opiCommunicationDelegate;
      return (B) this;

    }

    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B socketManager(OpiConnectionManager socketManager) {
      construction.socketManager = socketManager;
      return (B)this;
    }

  }
  
  /**
   * Build a state machine for administration flow (excluding token flow).
   */
  
  public static abstract class AbstractAdministrationFlowBuilder<T extends AbstractOpiNlStateMachine<T, R>, B extends AbstractAdministrationFlowBuilder<T, B, R>, R extends AbstractResponse>
      extends Builder<T, B, R> {
    
    
    public AbstractAdministrationFlowBuilder () {
      super();
    }
    
    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B initialiseAsAdministrationFlow(Delegate delegate) {
      //set relevant fields on the context
      ((OpiNlStateMachineContext) construction.context()).delegate(delegate);
      return (B) this;      
    }
      
  }
  
  /**
   * Build a state machine for token flow.
   */
  
  public static abstract class AbstractTokenFlowBuilder<T extends AbstractOpiNlStateMachine<T, R>, B extends AbstractTokenFlowBuilder<T, B, R>, R extends AbstractResponse>
      extends Builder<T, B, R> {
    
    
    public AbstractTokenFlowBuilder () {
      super();
    }
    
    /**
     * Only tokenServiceDelegate is set here, not delegate; handleDisplayCashier is where the
     * fallback to it happens.
     */
    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B initialiseAsTokenFlow(TokenDelegate tokenManageDelegate) {
      //set relevant fields on the context
      ((OpiNlStateMachineContext) construction.context()).tokenServiceDelegate(tokenManageDelegate);
      return (B) this;      
    }
      
  }
  
  /**
   * Build a state machine for payment flow (excluding token flow).
   */
  
  public static abstract class AbstractPaymentFlowBuilder<T extends AbstractOpiNlStateMachine<T, R>, B extends AbstractPaymentFlowBuilder<T, B, R>, R extends AbstractResponse>
      extends Builder<T, B, R> {
    
    
    public AbstractPaymentFlowBuilder () {
      super();
    }

    @SuppressWarnings("unchecked") //below cast is guaranteed to be correct
    public B initialiseAsPaymentFlow(Payment payment, Delegate delegate) {
      //set relevant fields on the context
      ((OpiNlStateMachineContext) construction.context()).payment(payment);
      //set relevant fields on the context
      ((OpiNlStateMachineContext) construction.context()).delegate(delegate);
      return (B) this;
    }
        
  }

  /**
   * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
   * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
   */
  public static boolean a(Param param) {
    return isCardUid(param);
  }
}
