/*
 * Checked exception carrying a numeric code alongside its message text.
 */
package app.error;

public final class ErrorCodeException extends Exception {
	public final int code;

	public ErrorCodeException(int code, String message) {
		super(message);
		this.code = code;
	}
}
