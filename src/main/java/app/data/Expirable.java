/*
 * Marks objects that can report whether they have expired.
 */
package app.data;

public interface Expirable {
    boolean isExpired();
}
