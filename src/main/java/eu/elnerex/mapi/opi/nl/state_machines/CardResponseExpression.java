/*
 * Holds a card service response and an integer selector, and defers evaluation until execute() is
 * called. execute() then answers one of six yes/no questions by passing the response to static
 * checks on two state machines.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Resolves one identification or signature flag of a card service response, chosen by the selector.
 */
public final class CardResponseExpression implements PropertyExpression {
  public final int selector;
  public final CardServiceResponse response;
  
  public CardResponseExpression(CardServiceResponse response, int selector) {
     this.selector = selector;
     this.response = response;
  }
  
  @Override
  public final Object execute() {
     // Selectors 0 to 2 use CardValidationStateMachine's checks, and 3 and 4 use
     // RepeatLastMessageOpiNlStateMachine's checks.
     switch (this.selector) {
        case 0:
           return CardValidationStateMachine.isMerchantSignatureRequested(this.response);
        case 1:
           return CardValidationStateMachine.isCustomerIdentificationRequested(this.response);
        case 2:
           return CardValidationStateMachine.isCustomerSignatureRequested(this.response);
        case 3:
           return RepeatLastMessageOpiNlStateMachine.isCustomerIdentificationRequired(this.response);
        case 4:
           return RepeatLastMessageOpiNlStateMachine.isMerchantSignatureRequired(this.response);
        // Any other selector, negative values included, ends here at the
        // customer-signature-required check.
        default:
           return RepeatLastMessageOpiNlStateMachine.isCustomerSignatureRequired(this.response);
     }
  }
}
