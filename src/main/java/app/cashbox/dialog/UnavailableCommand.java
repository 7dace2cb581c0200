package app.cashbox.dialog;

/**
 * Stand-in action of the commands that the screens name but whose action is not part of this
 * code (see Command2): it is never available and does nothing.
 */
public final class UnavailableCommand extends ActionCommand {

    @Override
    public void execute() {
    }

    @Override
    public int isAvailable() {
        return 1;
    }

    @Override
    public boolean hasPermission() {
        return false;
    }
}
