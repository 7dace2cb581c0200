/*
 * Copies single fields from a CardServiceResponse into a PaymentDetails or PaymentCard builder,
 * one value per method. Each method walks a chain of nested response parts with Optional, so a
 * null at any link, including the final value, leaves the builder untouched instead of throwing.
 * Values come from four places: the tender's authorisation response, the tender's total amount,
 * the original header and the terminal block. The class holds no state, so the methods can be
 * called in any order on one shared instance, but the cardServiceResponse argument itself is
 * dereferenced directly and must not be null.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.Optional;

public class PaymentCardHelper
{

    /**
     * Reads tender, then authorisationResponse, then acquirerBatch; for example, a response
     * without a tender sets no acquirer batch, and the builder keeps whatever it held before.
     */
    public void convertAcquirerBatch( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::authorisationResponse ).map(
            authorisationResponse -> authorisationResponse.acquirerBatch() ).ifPresent( paymentDetailsBuilder::acquirerBatch );
    }

    /**
     * Amount and currency come from the tender's total amount, not from the authorisation
     * response.
     */
    public void convertAmount( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::totalAmount ).map( TotalAmount::amount ).ifPresent( paymentDetailsBuilder::amount );
    }

    public void convertApprovalCode( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::authorisationResponse ).map( authorisationResponse -> authorisationResponse.approvalCode() ).ifPresent(
            paymentDetailsBuilder::approvalCode );
    }

    /**
     * Targets the PaymentCard builder rather than PaymentDetails, as convertMaskedCardNumber also
     * does.
     */
    public void convertCardCircuit( CardServiceResponse cardServiceResponse, PaymentCard.PaymentCardBuilder paymentCardBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() )
            .map( Tender::authorisationResponse )
            .map( authorisationResponse -> authorisationResponse.cardCircuit() )
            .ifPresent( paymentCardBuilder::cardCircuit );
    }

    public void convertCardToken( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() )
            .map( Tender::authorisationResponse )
            .map( authorisationResponse -> authorisationResponse.cardToken() )
            .ifPresent( paymentDetailsBuilder::cardToken );
    }

    public void convertCurrency( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::totalAmount ).map( TotalAmount::currency ).ifPresent(
            paymentDetailsBuilder::currency );
    }

    /**
     * The masked card number is stored in the card builder's pan field.
     */
    public void convertMaskedCardNumber( CardServiceResponse cardServiceResponse, PaymentCard.PaymentCardBuilder paymentCardBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() )
            .map( Tender::authorisationResponse )
            .map( authorisationResponse -> authorisationResponse.maskedCardNumber() )
            .ifPresent( paymentCardBuilder::pan );
    }

    /**
     * Request and workstation IDs are taken from the original header, so they are set only when
     * the response includes one.
     */
    public void convertOriginalHeaderRequestId( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.originalHeader() ).map( header -> header.requestId() ).ifPresent( paymentDetailsBuilder::requestId );
    }

    public void convertOriginalHeaderWorkstationId( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.originalHeader() ).map( header -> header.workstationId() ).ifPresent( paymentDetailsBuilder::workstationId );
    }

    /**
     * STAN and terminal ID come from the terminal block of the response, not from the tender.
     */
    public void convertStan( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.terminal() ).map( terminal -> terminal.stan() ).ifPresent( paymentDetailsBuilder::stan );
    }

    public void convertTerminalId( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.terminal() ).map( terminal -> terminal.terminalId() ).ifPresent( paymentDetailsBuilder::terminalId );
    }

    public void convertTimeStamp( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::authorisationResponse ).map( authorisationResponse -> authorisationResponse.timestamp() ).ifPresent(
            paymentDetailsBuilder::timestamp );
    }

    public void convertToken( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() ).map( Tender::authorisationResponse ).map(
            authorisationResponse -> authorisationResponse.token() ).ifPresent( paymentDetailsBuilder::token );
    }

    public void convertTrxReferenceNumber( CardServiceResponse cardServiceResponse, PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder )
    {
        Optional.ofNullable( cardServiceResponse.tender() )
            .map( Tender::authorisationResponse )
            .map( authorisationResponse -> authorisationResponse.trxReferenceNumber() )
            .ifPresent( paymentDetailsBuilder::trxReferenceNumber );
    }
}
