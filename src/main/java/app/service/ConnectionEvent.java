/*
 * Kinds of connection failure that a ConnectionException records.
 */
package app.service;

public enum ConnectionEvent {
    NULL,
    DIED,
    CONNECT,
    DISCONNECT,
    UNUSABLE;
    ConnectionEvent() {
    }
}
