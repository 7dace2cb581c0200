package app.payment;

/**
 * The key apps are indexed by when requests are matched to their target apps; an AppIdentifier
 * is one.
 */
public interface IntegrationKey {
}
