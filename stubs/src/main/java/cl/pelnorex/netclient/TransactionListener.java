/*
 * Stand-in for the message server's client library, which no registry serves: only the members
 * that the SQL server calls.
 */
package cl.pelnorex.netclient;

/**
 * Processes the transactions registered under one name.
 */
public interface TransactionListener {

    /** Processes one transaction received from the message server */
    void processTransaction(String name, Message message);

}
