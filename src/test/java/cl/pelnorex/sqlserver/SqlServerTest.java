/*
 * Runs SqlServer.main against a MessageServer and checks its start: a name given as argument is
 * announced upper-cased, and an empty sql.url property makes main log an unexpected termination
 * whose cause names that property.
 */
package cl.pelnorex.sqlserver;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tests the start of the server.
 */
class SqlServerTest {

    @Test
    void startAnnouncesTheUpperCasedNameAndEndsWhenTheMessageServerCloses() throws Exception {
        MessageServer messages = new MessageServer("abc");
        assertEquals("READY ABC", messages.read());
        List<LogRecord> log = messages.stop();
        assertEquals("Server terminated successfully", log.get(log.size() - 1).getMessage());
    }

    @Test
    void emptyUrlStopsTheStart() throws Exception {
        // The property is cleared in the finally block so that the empty value does not reach the
        // tests that run after this one.
        System.setProperty("sqlserver.sql.url", "");
        List<LogRecord> log;
        try {
            log = new MessageServer().stop();
        } finally {
            System.clearProperty("sqlserver.sql.url");
        }
        LogRecord record = log.get(log.size() - 1);
        assertEquals("Unexpected server termination", record.getMessage());
        assertEquals("sql.url property is not defined", record.getThrown().getMessage());
    }

}
