package app.cashbox.dialog;

/**
 * Price request: the next product that is booked opens the position editor, so its price can be
 * entered. Running the command switches the request on, or off again when it is on. With the
 * argument TRUE it stays on (locked) for every following product until the command is run again.
 */
public final class PriceRequestCommand extends ActionCommand {
    /** Whether the next booked product asks for its price. */
    public boolean activeAdd = false;
    /** Whether the request stays on after a product was booked. */
    public boolean lockedAdd = false;

    @Override
    public void execute() {
        begin();
        if (activeAdd) {
            activeAdd = false;
            lockedAdd = false;
        } else {
            activeAdd = true;
            lockedAdd = Boolean.TRUE.equals(parameter);
        }
        finish();
    }
}
