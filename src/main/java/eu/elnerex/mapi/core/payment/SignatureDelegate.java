package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Callback;

/**
 * The customer signature step of a payment.
 */
public interface SignatureDelegate {

    /**
     * Given to the delegate that asks the customer for a signature; signatureAsked (or proceed)
     * tells the flow that the signature was asked for, so it can go on.
     */
    interface SignatureAsked extends Callback {
        void signatureAsked();

        @Override
        default void proceed() {
            signatureAsked();
        }
    }
}
