/*
 * Handles a delete request: the message data is taken as a RUT, matching Empleados rows are
 * removed through a prepared statement that is closed even on failure, and an acknowledgement is
 * sent.
 */
package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.Message;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;

/**
 * This class processes a single transaction.
 */
public final class DeleteTransaction extends TransactionHandler {

    /** Creates a new instance */
    public DeleteTransaction(SqlServer server) {
        super(server);
    }

    @SneakyThrows
    public final void processTransaction(String name, Message message) {
        String rut = message.getData();
        PreparedStatement st = database.prepareStatement("DELETE Empleados WHERE RUT=?");
        try {
            st.setString(1, rut);
            st.executeUpdate();
        } finally {
            st.close();
        }
        // The reply is the same whether zero or many rows matched, since the update count is not
        // checked.
        server.sendAckReply("Row deleted successfuly");
    }

}
