package app.receipt.layout;

/**
 * Type of a channel identifier that may stand where a merchant id is expected.
 */
public interface ChannelId {
}
