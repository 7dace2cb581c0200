/*
 * Tests SettingKey's stored values, unsaved edits and per-user values. Each test resets the keys
 * it changes, so later tests see the defaults again. SettingKey.reloadAll reads every key back
 * from the Settings table. So a value that survives reloadAll was stored, not only held in memory.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: defaults, values kept in the Settings table, unsaved edits and per-user values. */
@RunWith(RobolectricTestRunner.class)
public class SettingKeyTest {

    @Test
    public void valuesAreStoredAndDefaultsComeBackOnReset() {
        // Resets first, because an earlier test may have left a value here; after the reset the
        // default is 1.
        SettingKey.RECEIPT_NUMBER_NEXT.resetValue();
        assertEquals(1L, SettingKey.RECEIPT_NUMBER_NEXT.getLong());
        SettingKey.CASHBOX_NAME.setString("Bar 2");
        SettingKey.RECEIPT_NUMBER_NEXT.setLong(1500);
        // Without this reload the asserts below could pass on values still held in memory, without
        // proving they reached the table.
        SettingKey.reloadAll(); // read again from the Settings table
        assertEquals("Bar 2", SettingKey.CASHBOX_NAME.getString());
        assertEquals(1500, SettingKey.RECEIPT_NUMBER_NEXT.getInt());
        SettingKey.CASHBOX_NAME.resetValue();
        SettingKey.RECEIPT_NUMBER_NEXT.resetValue();
        SettingKey.reloadAll();
        assertEquals("Cashbox", SettingKey.CASHBOX_NAME.getString());
        assertEquals(1L, SettingKey.RECEIPT_NUMBER_NEXT.getLong());
    }

    @Test
    public void unsavedEditsAreWrittenBySaveAllOrDropped() {
        SettingKey.CASHBOX_NAME.resetValue();
        // The false argument leaves the value unsaved. getString still returns it at once, as the
        // next assert shows, but only saveAll writes it to the table.
        SettingKey.CURRENCY.setString("CHF", false);
        SettingKey.CASHBOX_NAME.setString("Terrace", false);
        assertEquals("CHF", SettingKey.CURRENCY.getString());
        // Drops only this key's unsaved edit. saveAll then writes CURRENCY ("CHF"), and
        // CASHBOX_NAME reads back as its default "Cashbox".
        SettingKey.CASHBOX_NAME.resetState(); // the form was left without saving
        SettingKey.saveAll();
        SettingKey.reloadAll();
        assertEquals("CHF", SettingKey.CURRENCY.getString());
        assertEquals("Cashbox", SettingKey.CASHBOX_NAME.getString());
        SettingKey.CURRENCY.resetValue();
    }

    @Test
    public void perUserValuesAreKeptApart() {
        SettingKey key = SettingKey.SHOW_MY_RECEIPTS_ONLY;
        // Turns the setting on for user 7 only. After the reload, user 8 still has it off.
        key.setEnabledFor(7, true);
        SettingKey.reloadAll();
        assertTrue(key.isEnabledFor(7));
        assertFalse(key.isEnabledFor(8));
        // A single resetValue clears user 7's value too, so later tests start without it.
        key.resetValue();
    }
}
