package amounts;

/**
 * How an amount annotation is drawn; DEFAULT draws it plainly.
 */
public enum AmountMode {
    DEFAULT
}
