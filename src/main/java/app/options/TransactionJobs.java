package app.options;

import java.util.ArrayList;

import app.connection.ClientConnector;

/**
 * The transaction jobs of the current client's session (the client of ClientConnector.instance),
 * in the order the registry holds them; empty while no client has a connector.
 */
final class TransactionJobs {

    private TransactionJobs() {
    }

    static ArrayList all() {
        ClientConnector connector;
        synchronized (ClientConnector.lock) {
            connector = ClientConnector.instance;
        }
        return connector == null ? new ArrayList() : connector.host.getSession().registry.getAllTasks();
    }
}
