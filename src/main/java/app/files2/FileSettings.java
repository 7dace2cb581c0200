/*
 * Contract whose isAvailable defaults to the result of check; it also holds three shared
 * dispatcher instances, created once when the interface is initialized.
 */
package app.files2;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;

public interface FileSettings {
	public static final ClockDispatcher directoryFilters = new ClockDispatcher(11);
	public static final DisplayDispatcher scanFilters    = new DisplayDispatcher(11);
	public static final SettingsDispatcher mediaFilters  = new SettingsDispatcher(12);

	boolean check();

	default boolean isAvailable() {
		return check();
	}
}
