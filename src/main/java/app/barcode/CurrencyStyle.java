package app.barcode;

public interface CurrencyStyle {
    int style();
}
