package eu.elnerex.mapi.opi.core.terminal.client;

import java.net.Socket;

/**
 * Gives the sockets that the terminal clients connect with.
 */
public interface SocketFactory {
    Socket createSocket();
}
