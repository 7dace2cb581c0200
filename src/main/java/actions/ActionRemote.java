package actions;

/**
 * An action that resolves to a list of names on the remote side.
 */
public interface ActionRemote extends ActionBase {
}
