/*
 * Stand-in for the message server's client library, which no registry serves: only the members
 * that the SQL server calls. Each message is one UTF-8 text line over TCP.
 */
package cl.pelnorex.netclient;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A server's channel to the message server.
 */
public abstract class ServerChannel {

    /** Listeners by transaction name */
    private final Map<String, TransactionListener> listeners = new HashMap<>();

    /** Bound on the connect to the message server in seconds, 0 for none */
    private int timeout;

    /** Server name, announced when ready */
    private String serverName;

    /** Lines to the message server */
    private Writer output;

    /** Keeps the listener for the transactions named name */
    public final void registerTransaction(String name, TransactionListener listener) {
        listeners.put(name, listener);
    }

    /** Bounds the connect to the message server, in seconds; 0 for no bound */
    public final void setTimeout(int seconds) {
        timeout = seconds;
    }

    /**
     * Connects to messageServer (tcp://host:port) and serves its transactions, one at a time,
     * until it closes the connection. The layouts are not used: the stand-in's messages are plain
     * lines.
     */
    public final void execute(String serverName, String messageServer, String layouts) throws IOException {
        this.serverName = serverName;
        URI uri = URI.create(messageServer);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeout * 1000);
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            output = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            processInit(true);

            // Each line is "NAME DATA"; the data is the rest of the line after the first space.
            for (String line; (line = input.readLine()) != null; ) {
                int space = line.indexOf(' ');
                String name = (space < 0) ? line : line.substring(0, space);
                Message message = new Message((space < 0) ? "" : line.substring(space + 1));
                TransactionListener listener = listeners.get(name);
                if (listener == null) {
                    sendNakReply("Unknown transaction " + name);
                    continue;
                }
                try {
                    listener.processTransaction(name, message);
                } catch (Exception error) {
                    rollbackTransaction(name, message, error);
                }
            }
        }
    }

    /** Called once connected, before the first transaction */
    public abstract void processInit(boolean face);

    /** Called when a transaction fails */
    public abstract void rollbackTransaction(String name, Object ref, Exception error);

    /** Tells the message server that this server is ready */
    public final void releaseHold() {
        send("READY " + serverName);
    }

    /** Answers the current transaction */
    public final void sendAckReply(String text) {
        send("ACK " + text);
    }

    /** Answers the current transaction with a failure */
    public final void sendNakReply(String text) {
        send("NAK " + text);
    }

    /** Sends text to all the servers that listen to name */
    public final void sendMulticast(String name, String text) {
        send("MULTICAST " + name + " " + text);
    }

    /** Sends one line to the message server; line breaks in the text are sent as spaces */
    @SneakyThrows
    private void send(String line) {
        output.write(line.replaceAll("\\R", " ") + "\n");
        output.flush();
    }

}
