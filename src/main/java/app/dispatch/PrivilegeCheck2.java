/*
 * A single-privilege filter term: it matches when the capability set's privileges contain its
 * transaction type, counts as size 1, and compares, hashes and prints by that type.
 */
package app.dispatch;

import app.payment.TransactionType;

public class PrivilegeCheck2 extends FilterTerm {
    public final TransactionType privilege;

    public PrivilegeCheck2(TransactionType type) {
        super(type);
        this.privilege = type;
    }

    /**
     * A null privilege never matches, yet caps.getClass() still throws NullPointerException when
     * caps is null.
     */
    @Override // app.dispatch.FilterExpression
    public final boolean matches(Capabilities caps) {
        TransactionType type = this.privilege;
        if (type != null) {
            return caps.privileges.contains(type);
        }
        caps.getClass();
        return false;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof PrivilegeCheck2)) {
            return false;
        }
        // Privileges are compared by reference, so two terms are equal only when they hold the
        // same type instance.
        if (other != this) {
            TransactionType thatPrivilege = ((PrivilegeCheck2) other).privilege;
            if (this.privilege != thatPrivilege) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public final int hashCode() {
        // hashCode and toString both dereference privilege, so they require it to be non-null.
        return this.privilege.hashCode();
    }

    @Override
    public final String toString() {
        TransactionType type = this.privilege;
        return type.toString();
    }
}
