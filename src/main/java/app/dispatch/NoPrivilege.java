/*
 * Shared INSTANCE rejects any Capabilities, null included, reports a size of zero and prints as
 * "!privilege".
 */
package app.dispatch;

// Filter that never matches.
public final class NoPrivilege implements FilterExpression {
    public static final NoPrivilege INSTANCE = new NoPrivilege();

    @Override
    public boolean matches(Capabilities context) {
        return false;
    }

    @Override
    public int getSize() { return 0; }

    @Override
    public String toString() { return "!privilege"; }
}
