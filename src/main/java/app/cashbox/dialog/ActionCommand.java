package app.cashbox.dialog;

public abstract class ActionCommand {
}
