/*
 * Predicate that accepts a Document2 of one owner type and owner id, limited to one document type
 * unless docType is 0, and only if it is not deleted.
 */
package app.cashbox.data;

import androidx.annotation.Nullable;

import java.util.function.Predicate;

import app.async.ItemStatus;
import app.settings3.EntityType;

public final class DiscountFilter implements Predicate {

public final Long ownerId;

public final EntityType ownerType;

public final int docType;

public DiscountFilter(EntityType ownerType, int docType, Long ownerId) {
    this.ownerType = ownerType;
    this.docType = docType;
    this.ownerId = ownerId;
}

@Override
public final boolean test(@Nullable Object obj) {
    // A null argument gives false; any other non-Document2 argument throws ClassCastException, and
    // ownerId is unboxed, so it must not be null.
    Document2 d2 = (Document2) obj;
    return d2 != null && d2.ownerType == this.ownerType && ((this.docType == 0 || d2.docType == this.docType) && d2.ownerId == this.ownerId.longValue() && d2.status != ItemStatus.DELETED);
}
}
