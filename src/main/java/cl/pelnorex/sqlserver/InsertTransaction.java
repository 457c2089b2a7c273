/*
 * Handles an insert request: the message data becomes the RUT of a new Empleados row, inserted
 * through a prepared statement that is closed even on failure, then an acknowledgement is sent.
 */
package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.Message;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;

/**
 * This class processes a single transaction.
 */
public final class InsertTransaction extends TransactionHandler {

    /** Creates a new instance */
    public InsertTransaction(SqlServer server) {
        super(server);
    }

    @SneakyThrows
    public final void processTransaction(String name, Message message) {
        String rut = message.getData();
        PreparedStatement st = database.prepareStatement("INSERT INTO Empleados (RUT) VALUES (?)");
        try {
            st.setString(1, rut);
            st.executeUpdate();
        } finally {
            st.close();
        }
        // Not reached when the insert throws, so a failed insert sends no acknowledgement from
        // here.
        server.sendAckReply("Row inserted successfuly");
    }

}
