package app.product;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.cashbox.data.ProtocolEntry;
import app.helper.DbUtility;
import app.settings3.EntityType;

/**
 * A quantity and price pair for a product. A quantity of 0 stands for the plain sales price; any
 * other quantity marks a bulk price for that quantity.
 */
public final class LineItem
{
    public final Product product;

    public double quantity, price;

    public LineItem(double quantity, double price, Product product)
    {
        this.quantity = quantity;
        this.price = price;
        this.product = product;
    }

    /**
     * Logs with an empty old value, because a new item has no previous price.
     */
    public static LineItem create(double quantity, double price, Product product)
    {
        // Collect quantity and price.
        var item = new LineItem(quantity, price, product);

        // Mark the product as changed.
        product.toggleState();

        // Log the operation.
        var productId = product.productId;
        var labelBuilder = new StringBuilder();
        labelBuilder.append(product.textShort).append(" ");
        labelBuilder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_quantity));
        labelBuilder.append(" ").append(quantity);
        ProtocolEntry.logWithResource(R.string.lbl_priceBulk_Price, productId, labelBuilder.toString(), "", Double.toString(price), EntityType.PRODUCT);

        // Return result.
        return item;
    }

    /**
     * Setting an equal price returns before logging or marking the product, so repeated calls
     * cause no protocol noise.
     */
    public final void setPrice(double newPrice)
    {
        // Validate input.
        if (Utility.compareDoubles(price, newPrice) == 0)
            return;

        var productId = product.productId;

        // If item has a quantity, log the price change.
        if (quantity != 0.0)
        {
            var labelBuilder = new StringBuilder();
            labelBuilder.append(product.textShort).append(" ");
            labelBuilder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_quantity));
            labelBuilder.append(" ").append(quantity);
            ProtocolEntry.logWithResource(R.string.lbl_priceBulk_Price, productId, labelBuilder.toString(), Double.toString(price), Double.toString(newPrice), EntityType.PRODUCT);
        }

        // Set new sales price.
        price = newPrice;

        // Mark the product as changed.
        product.toggleState();
    }

    @Override
    public String toString()
    {
        // The result for price 2.5 and quantity 10 is "2.5;10.0". With quantity 0 it is only the
        // rounded price, "2.5".
        if (quantity == 0.0)
        {
            // No quantity, only the sales price.
            return Double.toString(Utility.roundTo(price, 6));
        }
        else
        {
            // This is a quantity record with its associated sales price.
            return Utility.roundTo(price, 6) + ";" + quantity;
        }
    }
}
