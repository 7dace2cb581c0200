package app.dispatch;

import app.ProtocolVersion;

/**
 * Tells which request class handles a protocol version: the local dispatcher for local channels,
 * the remote request router for remote ones.
 */
public interface TypeRegistry {
    Class typeFor(ProtocolVersion protocol);
}
