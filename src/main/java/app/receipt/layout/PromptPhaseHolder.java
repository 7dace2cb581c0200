package app.receipt.layout;

/**
 * A tap-to-pay prompt phase: a PromptPhase constant, or a cached value for a name that has no
 * constant.
 */
public interface PromptPhaseHolder {
}
