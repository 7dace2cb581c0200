/*
 * Robolectric tests of the customer model. They create customers, write them, and drop the cache
 * through reload, so look-ups build new objects from stored data. They then check the read-back
 * fields, that only one customer stays default, how customer numbers are matched, and which
 * cashboxes list a customer.
 */
package app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.settings3.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Customers: saved and read back, the default customer, number look-up and cashbox assignment. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    /**
     * Runs the customer's pending work first, then clears the loaded flag while holding cacheLock,
     * so the next look-up reloads from storage; assertNotSame below depends on getting a new
     * instance.
     */
    private static void reload() {
        Customer.runAllPending();
        synchronized (Customer.cacheLock) {
            Customer.cacheLoaded = false;
        }
    }

    @Test
    public void savedCustomerIsReadBackAndOnlyOneIsDefault() {
        Customer.getAllCustomers(); // the screen lists the customers before its New button adds one
        Customer first = Customer.createNext();
        first.setName("Miller");
        first.setCity("Graz");
        first.setCustomerNumber("K-100\nAB12*");
        first.setDefault(true);
        first.save();
        Customer second = Customer.createNext();
        second.setName("Smith");
        second.setDefault(true); // takes the default over
        second.save();

        // After the reload the loaded copy is a different object with the saved values, and first
        // is no longer default because second took the default over.
        reload();
        Customer loaded = Customer.getById(first.customerId);
        assertNotSame(first, loaded);
        assertEquals("Miller", loaded.getName());
        assertEquals("Graz", loaded.city);
        assertFalse(loaded.defaultCustomer);
        assertTrue(Customer.getById(second.customerId).defaultCustomer);
        // Ids are handed out one after the other: second is exactly one above first.
        assertEquals(first.customerId + 1, second.customerId);
        // An id no customer was given yields the shared EMPTY customer, not null.
        assertSame(Customer.EMPTY, Customer.getById(987654L));

        // a line matches from its start, a line with '*' as a pattern
        assertTrue(loaded.matchesNumberPattern("k-1"));
        // Matching ignores case: "k-1" is the start of the line "K-100", and "AB1234" fits "AB12*"
        // because the star takes the rest.
        assertTrue(loaded.matchesNumberPattern("AB1234"));
        // "K-1000" runs past the end of "K-100", so it fails, and a single blank matches no line.
        assertFalse(loaded.matchesNumberPattern("K-1000"));
        assertFalse(loaded.matchesNumberPattern(" "));
    }

    @Test
    public void customerListedForOtherCashboxesIsNotInThisOne() {
        // Membership is decided by the cashbox name setting; a new customer with no list yet is in
        // the cashbox "Bar".
        SettingKey.CASHBOX_NAME.setString("Bar");
        Customer customer = Customer.createNext();
        assertTrue(customer.isInCashbox());
        // The list is separated by newlines, and "Bar " with a trailing blank still matches "Bar";
        // a list without the name excludes the customer.
        customer.setCashboxes("Terrace\nBar ");
        assertTrue(customer.isInCashbox());
        customer.setCashboxes("Terrace");
        assertFalse(customer.isInCashbox());
        SettingKey.CASHBOX_NAME.resetValue();
    }
}
