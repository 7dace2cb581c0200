package actions;

/**
 * An action the payment app client sends; it is either run directly (ActionDirect) or on the
 * remote side (ActionRemote).
 */
public interface ActionBase {
}
