package app.receipt.layout;

/**
 * Type of the card types a payment service reports (by name, through ServiceCache).
 */
public interface CardType {
}
