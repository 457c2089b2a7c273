package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.TransactionListener;

/**
 * This class processes a single transaction.
 */
public abstract class TransactionHandler implements TransactionListener {

    /** Owner server */
    protected final SqlServer server;

    /** Connection information */
    protected final ConnectionHolder database;

    /**
     * The server must have created its holder before any handler is built.
     */
    public TransactionHandler(SqlServer server) {
        this.server = server;
        this.database = server.database;
    }
}
