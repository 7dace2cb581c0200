/*
 * Abstract base that pairs a key and amount formatting with an active flag and a status message;
 * subclasses take new values through apply or update.
 */
package app.exchange;

import app.async.DateIntervalEnum;
import app.files2.Message2;

public abstract class AbstractHolder
	{
	public abstract String format(int amount, DateIntervalEnum paper);
	public abstract String getKey();


	public boolean active = false;

	public Message2 state = Message2.newInfo();


	public String getLabel()
		{
		return null;
		}

	public String getDescription()
		{
		return null;
		}

	public String getDetail()
		{
		return "";
		}

	public final Message2 getState()
		{
		// The field is public and may be set to null elsewhere; replacing it here means callers
		// never get null.
		if (state == null)
			state = Message2.newInfo();
		return state;
		}


	public abstract void apply(String text, int amount, DateIntervalEnum papers, boolean active);

	public abstract void update(String text, int amount, boolean active);
	}
