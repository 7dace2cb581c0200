package command;

import android.app.Activity;

/**
 * Base of a command button's action in the command-class version of the code (Command_Scale). A
 * command runs on the activity it is bound to; onExecute wraps its work in beforeExecute and
 * afterExecute, between which it counts as running. getState answers 0 for "may run" and 1 for
 * "blocked".
 */
public abstract class Command {

    public Activity activity;
    public boolean running = false;

    public void init(Activity activity) {
        this.activity = activity;
    }

    public abstract int getState();

    public abstract boolean isEnabled();

    public abstract void onExecute();

    public void beforeExecute() {
        this.running = true;
    }

    public void afterExecute() {
        this.running = false;
    }
}
