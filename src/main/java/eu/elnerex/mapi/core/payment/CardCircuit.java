package eu.elnerex.mapi.core.payment;

/**
 * The card scheme (circuit) a payment ran on, as the terminal names it. Names the terminal sends
 * that are not listed here map to UNKNOWN.
 */
public enum CardCircuit {
    GIROCARD,
    MAESTRO,
    VPAY,
    MASTERCARD,
    VISA,
    AMEX,
    DINERS,
    JCB,
    UNIONPAY,
    DISCOVER,
    UNKNOWN;

    /** The circuit of the given name (case and blanks ignored), UNKNOWN when none matches. */
    public static CardCircuit from(String name) {
        if (name != null) {
            String key = name.replace(" ", "").replace("_", "");
            for (CardCircuit circuit : values()) {
                if (circuit.name().equalsIgnoreCase(key)) {
                    return circuit;
                }
            }
        }
        return UNKNOWN;
    }
}
