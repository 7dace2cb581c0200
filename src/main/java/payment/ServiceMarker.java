package payment;

/**
 * A value of the payment service that log messages show by its own text (see
 * CashboxUtils.getCustomString) when the logger asks for it.
 */
public interface ServiceMarker {
}
