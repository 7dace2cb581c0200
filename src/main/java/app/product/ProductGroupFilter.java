/*
 * Filters product groups against a reference group: mode 0 keeps its direct children, and any
 * other mode keeps every group except the reference itself.
 */
package app.product;

import java.util.function.Predicate;

public final  class ProductGroupFilter implements Predicate<ProductGroup>
{
    public final int mode;
    public final ProductGroup group;

    public ProductGroupFilter(ProductGroup group, int mode)
    {
        this.mode = mode;
        this.group = group;
    }

    @Override
    public boolean test(ProductGroup it)
    {
        return switch (mode)
        {
            case 0 -> it.parentId == group.groupId;
            default -> it.groupId != group.groupId;
        };
    }
}
