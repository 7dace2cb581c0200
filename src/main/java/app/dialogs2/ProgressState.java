/*
 * Progress of one run as done out of total steps, with a label for the current step.
 */
package app.dialogs2;

final public class ProgressState {
	public int total = 0;
	public int done = 0;
	public String message = null;
}
