/*
 * Immutable record of why a transaction was declined, holding the module plus separate host and
 * terminal reasons, with fluent getters and a Lombok toString listing all three.
 */
package eu.elnerex.mapi.core;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
public class TransactionDeclineInformation {

    @Getter
    @Accessors(fluent = true)
    private String module;
    @Getter
    @Accessors(fluent = true)
    private String hostDeclineReason;
    @Getter
    @Accessors(fluent = true)
    private String terminalDeclineReason;

    /**
     * Any argument may be null; nothing is checked.
     */
    public TransactionDeclineInformation(final String module, final String hostDeclineReason,
                                         final String terminalDeclineReason) {
        this.module = module;
        this.hostDeclineReason = hostDeclineReason;
        this.terminalDeclineReason = terminalDeclineReason;
    }

}
