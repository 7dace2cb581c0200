/*
 * Immutable holder for one cashier reply that carries a text, a yes/no and a numeric answer.
 * Instances are made through the Lombok builder on the constructor and read through fluent
 * getters.
 */
package eu.elnerex.mapi.core;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class CashierInputCallback {

    @Getter
    private String charCommand;
    @Getter
    private boolean booleanCommand;
    @Getter
    private Integer numberCommand;

    @Builder
    public CashierInputCallback(String charCommand, boolean booleanCommand, Integer numberCommand) {
        this.charCommand = charCommand;
        this.booleanCommand = booleanCommand;
        this.numberCommand = numberCommand;
    }

    /**
     * Returns a fresh builder; fields left unset stay null or false.
     */
    public static CashierInputCallback.CashierInputCallbackBuilder builder() {
        return new CashierInputCallback.CashierInputCallbackBuilder();
    }

}
