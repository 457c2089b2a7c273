/*
 * Stand-in for the message server's client library, which no registry serves: only the members
 * that the SQL server calls.
 */
package cl.pelnorex.netclient;

/**
 * A transaction received from the message server.
 */
public final class Message {

    /** Transaction data */
    private final String data;

    /** Creates a new instance */
    public Message(String data) {
        this.data = data;
    }

    /** Transaction data, empty when the line had none */
    public String getData() {
        return data;
    }

}
