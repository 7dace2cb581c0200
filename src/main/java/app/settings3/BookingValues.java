/*
 * Mutable holder for an amount and two flags, starting at zero and false.
 */
package app.settings3;

public final class BookingValues {
    public double amount = 0.0;
    public boolean isFixed = false;
    public boolean favorite = false;

}
