package cl.pelnorex.sqlserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Plays the message server for a test: SqlServer.main runs in a thread and connects to it.
 */
final class MessageServer {

    static {
        // As if given on the command line, so that main keeps the handler that collects the log.
        System.setProperty("java.util.logging.config.file", "SQLSER.properties");
    }

    /** Logger of the server */
    private static final Logger logger = Logger.getLogger(SqlServer.class.getName());

    /** What the server logs while it runs */
    private final List<LogRecord> log = new CopyOnWriteArrayList<>();

    /** Collects the log */
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) { log.add(record); }
        public void flush() { }
        public void close() { }
    };

    /** Listens for the server */
    private final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

    /** Runs SqlServer.main */
    private final Thread main;

    /** Connection with the server, accepted at the first line */
    private Socket socket;
    private BufferedReader input;
    private Writer output;

    /** Starts SqlServer.main with the given arguments, pointed at this message server */
    MessageServer(String... args) throws IOException {
        listener.setSoTimeout(10000);
        System.setProperty("sqlserver.netserver.uri", "tcp://localhost:" + listener.getLocalPort());
        logger.addHandler(handler);
        main = new Thread(() -> SqlServer.main(args));
        main.start();
    }

    /** Reads the next line that the server sends */
    String read() throws IOException {
        if (socket == null) {
            socket = listener.accept();
            socket.setSoTimeout(10000);
            input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            output = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
        return input.readLine();
    }

    /** Sends a transaction line and reads the answer */
    String send(String line) throws IOException {
        output.write(line + "\n");
        output.flush();
        return read();
    }

    /** Closes the connection, waits for main to return, and gives what the server logged */
    List<LogRecord> stop() throws Exception {
        if (socket != null) socket.close();
        listener.close();
        main.join(10000);
        logger.removeHandler(handler);
        if (main.isAlive()) throw new AssertionError("main did not return");
        return log;
    }

}
