/*
 * Each test starts SqlServer.main with no arguments through a fresh MessageServer and waits for
 * READY SQLSER. It then sends transaction lines and compares the ACK, NAK and MULTICAST lines it
 * reads back, and stop closes the connection after each test.
 */
package cl.pelnorex.sqlserver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests the transactions on the rows of empleados.sql, each with its own RUTs.
 */
class TransactionsTest {

    /** The test's message server, with the server connected */
    private MessageServer messages;

    @BeforeEach
    void start() throws Exception {
        messages = new MessageServer();
        assertEquals("READY SQLSER", messages.read());
    }

    @AfterEach
    void stop() throws Exception {
        messages.stop();
    }

    @Test
    void queryAnswersAndMulticastsTheNames() throws Exception {
        assertEquals("ACK names=[JUAN PEREZ SOTO] for RUT=11111111-1", messages.send("QUERY 11111111-1"));
        // The multicast comes as a separate line after the ACK, so it is read here before the next
        // send; otherwise that send would return this line instead of its own answer.
        assertEquals("MULTICAST QUERYNAMES JUAN PEREZ SOTO", messages.read());
        messages.send("UPDATE 77777777-7");
        assertEquals("ACK names=[  ] for RUT=77777777-7", messages.send("QUERY 77777777-7"));
    }

    @Test
    void updateInsertsTheRut() throws Exception {
        assertEquals("ACK Row inserted successfuly", messages.send("UPDATE 44444444-4"));
        assertEquals("ACK Rut:44444444-4 Sueldo:null", messages.send("PROCEDURE 44444444-4"));
    }

    @Test
    void deleteRemovesTheRut() throws Exception {
        messages.send("UPDATE 55555555-5");
        assertEquals("ACK Row deleted successfuly", messages.send("DELETE 55555555-5"));
        // A RUT with no rows left still gets an ACK, with empty text after the space.
        assertEquals("ACK ", messages.send("PROCEDURE 55555555-5"));
    }

    @Test
    void procedureListsEachRowOfTheRut() throws Exception {
        assertEquals("ACK Rut:22222222-2 Sueldo:1800000, Rut:22222222-2 Sueldo:1200000", messages.send("PROCEDURE 22222222-2"));
    }

    @Test
    void failedSqlAnswersNakAndTheNextTransactionSeesTheSameData() throws Exception {
        messages.send("UPDATE 66666666-6");
        // The 13-character RUT fails in SQL; the PROCEDURE that follows checks that the row
        // inserted before the failure is still there.
        String reply = messages.send("UPDATE 1234567890123");
        assertTrue(reply.startsWith("NAK Value too long for column"), reply);
        assertEquals("ACK Rut:66666666-6 Sueldo:null", messages.send("PROCEDURE 66666666-6"));
    }

}
