package actions;

/**
 * An action that resolves to the runtime capabilities of the payment app.
 */
public interface ActionDirect extends ActionBase {
}
