package app.service;

/**
 * A service binding as its failures are reported against: the ServiceManager that holds it.
 */
public interface ConnectionRecord {
}
