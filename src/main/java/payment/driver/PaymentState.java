package payment.driver;

/**
 * Progress steps published by PaymentTask; it never publishes CANCEL_PAYMENT.
 */
public enum PaymentState {

	/** "Creating Payment Client" */
	CREATING_CLIENT,

	/** "Executing Payment" */
	EXECUTING_PAYMENT,

	/** "Payment Failed" */
	PAYMENT_FAILED,
	
	/** "Abort Payment" */
	CANCEL_PAYMENT,
	
}
