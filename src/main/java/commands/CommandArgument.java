package commands;

/**
 * An item a receipt command carries along (see ReceiptCommand.addItem); a command copied to
 * another takes its items over in order.
 */
public interface CommandArgument {
}
