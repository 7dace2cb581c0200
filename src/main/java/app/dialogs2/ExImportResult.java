/*
 * Outcome of one background run: status chooses the follow-up step, and result holds the message
 * to show.
 */
package app.dialogs2;

import app.files2.Message2;

final public class ExImportResult {
	final static int RESULT_FINISHED_OK_DO_NOTHING = 1;
	final static int RESULT_FINISHED_OK_CLOSE_ACTIVITY = 2;
	final static int RESULT_FINISHED_OK_NEEDS_RESTART = 3;

	public int status = RESULT_FINISHED_OK_DO_NOTHING;
	public Message2 result = null;
}
