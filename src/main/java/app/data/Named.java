/*
 * A contract for objects that expose a name string.
 */
package app.data;

public interface Named {
    String getName();
}
