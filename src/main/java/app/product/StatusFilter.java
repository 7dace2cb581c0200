/*
 * Filters pricing rules by status: mode 0 keeps only ACTIVE rules, and any other mode keeps every
 * rule that is not DELETED.
 */
package app.product;

import java.util.function.Predicate;

import app.async.ItemStatus;

public final  class StatusFilter implements Predicate<ProductPricingRule>
{
    public final int mode;

    public StatusFilter(int mode)
    {
        this.mode = mode;
    }

    @Override
    public boolean test(ProductPricingRule it)
    {
        return switch (mode)
        {
            case 0 -> it.status == ItemStatus.ACTIVE;
            default -> it.status != ItemStatus.DELETED;
        };
    }
}
