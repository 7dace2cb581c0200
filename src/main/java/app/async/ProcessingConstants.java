/*
 * Holds shared dispatcher instances as interface fields, which are implicitly public, static and
 * final. Each is constructed once when the interface initializes, and the same object is seen by
 * every implementer and caller. Extending FileSettings passes that interface's members on to
 * implementers as well.
 */
package app.async;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;
import app.files2.FileSettings;

public interface ProcessingConstants extends FileSettings {

    /** The default usability check: a mode that check() accepts always. */
    ClockDispatcher DEFAULT = new ClockDispatcher(4);
    ClockDispatcher smallBlockCache = new ClockDispatcher(5);
    SettingsDispatcher mediumAlphaCache = new SettingsDispatcher(9);
    ClockDispatcher mediumBlockCache = new ClockDispatcher(9);
    DisplayDispatcher mediumGammaCache = new DisplayDispatcher(9);
    DisplayDispatcher smallGammaCache = new DisplayDispatcher(5);
    SettingsDispatcher sixAlphaCache = new SettingsDispatcher(6);
    DisplayDispatcher sixGammaCache = new DisplayDispatcher(6);
    SettingsDispatcher sevenAlphaCache = new SettingsDispatcher(7);
    ClockDispatcher sevenBlockCache = new ClockDispatcher(7);
    DisplayDispatcher sevenGammaCache = new DisplayDispatcher(7);
}
