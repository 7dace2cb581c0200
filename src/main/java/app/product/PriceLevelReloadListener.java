/*
 * Rebuilds the price level array whenever the license status flag changes.
 */
package app.product;

import app.settings3.FlagListener;

public final class PriceLevelReloadListener implements FlagListener
{
    @Override
    public final void onChanged(boolean flag)
    {
        PriceLevel.load();
    }
}
