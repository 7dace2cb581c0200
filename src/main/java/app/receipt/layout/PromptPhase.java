package app.receipt.layout;

public enum PromptPhase implements PromptPhaseHolder {
    /**
     * Declaration order sets ordinal() and compareTo; appending keeps existing ordinals.
     */
    TOTAL_BEFORE_TAP, TOTAL_AFTER_TAP, TIP_BEFORE_TAP, TIP_AFTER_TAP;
}
