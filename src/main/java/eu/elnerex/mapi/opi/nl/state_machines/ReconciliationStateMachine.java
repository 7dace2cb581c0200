/*
 * Builds a terminal reconciliation request, optionally the variant that closes the period, and
 * turns the reply into a transaction overview for the caller. The nested Builder sets the optional
 * shift number and the closure flag on the instance before use. getServiceRequest reads both
 * fields to fill the outgoing request, and the same closure flag picks the label under which
 * success and failure are logged. A reply that carries reconciliation data is mapped into a
 * TransactionOverview with one TerminalTransactions entry per card circuit total.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import text.util.StringUtils;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.TerminalTransactions;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.TransactionOverviewStatus;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CircuitTotal;
import eu.elnerex.mapi.opi.nl.transfer_objects.Reconciliation;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class ReconciliationStateMachine
    extends AbstractOpiNlStateMachine<ReconciliationStateMachine, ServiceResponse> {

  /**
   * Optional; when null, no shift number is written into the request's POS data.
   */
  private Integer shiftNumber;

  /**
   * False sends a plain reconciliation logged as "transaction overview"; true sends the closing
   * variant logged as "period closing".
   */
  private boolean withClosure = false;

  /**
   * A null reconciliation yields an empty overview instead of failing. The shift number text must
   * parse as a decimal integer, so "7" becomes 7. The status is upper-cased before the enum
   * lookup, and text with no matching constant makes valueOf throw IllegalArgumentException.
   */
  private TransactionOverview returnTransactionOverview(final Reconciliation reconciliation) {
    if (reconciliation != null) {
      return new TransactionOverview(reconciliation.dateOfShift(),
          Integer.parseInt(reconciliation.shiftNumber()),
          TransactionOverviewStatus.valueOf(reconciliation.status().toUpperCase()),
          reconciliation.clerkID(), reconciliation.firstTransactionDate(),
          reconciliation.lastTransactionDate(),
          terminalTransactions(reconciliation.circuitTotals()));
    } else {
      return new TransactionOverview();
    }
  }

  /**
   * A null list gives an empty list, never null. Each total's payment count is parsed from text,
   * and its amount is paired with the Currency for its ISO 4217 code, for example "EUR".
   */
  private List<TerminalTransactions> terminalTransactions(final List<CircuitTotal> circuitTotals) {
    final ArrayList<TerminalTransactions> transactions = new ArrayList<>();
    if (circuitTotals != null) {
      for (final CircuitTotal circuitTotal : circuitTotals) {
        transactions.add(new TerminalTransactions(CardCircuit.from(circuitTotal.cardCircuit()),
            Integer.parseInt(circuitTotal.numberOfPayments()), circuitTotal.acquirer(),
            new Money(circuitTotal.totalAmount().amount(),
                Currency.getInstance(circuitTotal.totalAmount().currency()))));
      }
    }
    return transactions;
  }

  /**
   * Static so the nested Builder can set the field on the instance it is constructing; the same
   * holds for setWithClosure.
   */
  public static void setShiftNumber(final ReconciliationStateMachine stateMachine,
      final Integer shiftNumber) {
    stateMachine.shiftNumber = shiftNumber;
  }

  public static void setWithClosure(final ReconciliationStateMachine stateMachine,
      final boolean withClosure) {
    stateMachine.withClosure = withClosure;
  }

  @Override
  public Class<ServiceResponse> getServiceResponseClass() {
    return ServiceResponse.class;
  }

  /**
   * Reconciliation requests no customer identification here, and the two signature checks below
   * also always answer false.
   */
  @Override
  public boolean requestCustomerIdentification(final ServiceResponse serviceResponse) {
    return false;
  }

  @Override
  public boolean requestCustomerSignature(final ServiceResponse serviceResponse) {
    return false;
  }

  @Override
  public boolean requestMerchantSignature(final ServiceResponse serviceResponse) {
    return false;
  }

  @Override
  public Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
    final ElkLogger logger = ElkLogger.instance();
    final LogRequest.LogRequestBuilder builder =
        LogRequest.builder().terminal_action_type(withClosure ? "period closing" : "transaction overview");
    // The action is logged as completed even on failure, with the terminal's response result added
    // to the log entry; the returned result's state is the overall result value.
    return StringUtils.logResult(OpiChHelpers.addResponseResult(serviceResponse,
            StringUtils.addContext(context(), builder))
            .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger)
        .withState(serviceResponse.overallResultType().value())
        .build();
  }

  @Override
  public Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
    final ElkLogger logger = ElkLogger.instance();
    final LogRequest.LogRequestBuilder builder =
        LogRequest.builder().terminal_action_type(withClosure ? "period closing" : "transaction overview");
    final LogRequest.LogRequestBuilder logRequestBuilder = OpiChHelpers.addResponseResult(serviceResponse, StringUtils.addContext(context(), builder));
    logger.log(logRequestBuilder.terminal_action_status(LogStatus.COMPLETED).type(LogType.TERMINAL_ACTION)
        .build());
    // The overview built from the reply's reconciliation block is returned as an administration
    // result, with the overall result value as its state.
    return Result.builder().initialiseAsAdministrationResult(returnTransactionOverview(serviceResponse.reconciliation())).withState(serviceResponse.overallResultType().value())
        .build();
  }

  @Override
  public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
    if (shiftNumber != null) {
      // Writes into the context's POS data, so the shift number stays there for any later request
      // built from the same context.
      context.posData().shiftNumber(String.valueOf(shiftNumber));
    }
    // The closure flag selects the request type, and private data is built from the context's
    // private data builder.
    return ServiceRequest.builder()
        .requestType(
            (withClosure ? RequestType.RECONCILIATION_WITH_CLOSURE : RequestType.RECONCILIATION)
                .value())
        .workstationId(context.workstationId()).posData(context.posData())
        .privateData(context.privateData().build()).build();
  }

  public static class Builder
      extends AbstractAdministrationFlowBuilder<ReconciliationStateMachine, Builder, ServiceResponse> {
    /**
     * Both setters apply to the instance held in construction and return the builder for chaining.
     */
    public Builder shiftNumber(Integer shiftNumber) {
      setShiftNumber(construction, shiftNumber);
      return this;
    }

    public Builder withClosure(boolean withClosure) {
      setWithClosure(construction, withClosure);
      return this;
    }

    @Override
    public ReconciliationStateMachine createConstruction() {
      return new ReconciliationStateMachine();
    }
  }
}
