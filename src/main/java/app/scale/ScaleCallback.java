package app.scale;

/**
 * Receives the readings of a scale while a product is weighed.
 */
public interface ScaleCallback {
    /**
     * gross, tare and net weight, the number of decimals, the unit text, the price, and whether
     * the weight is negative, the reading failed and the reading is final.
     */
    void onScaleData(double gross, double tare, double net, int decimals, String unit, double price,
                     boolean negative, boolean error, boolean isFinal);
}
