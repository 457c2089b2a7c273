package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.Message;

import java.sql.Connection;

/**
 * Procedure demonstration
 */
public final class ListTransaction extends TransactionHandler {

    /** Creates a new instance */
    public ListTransaction(SqlServer server) {
        super(server);
    }

    public final void processTransaction(String name, Message message) {
        String rut = message.getData();
        
        // The shared connection is used directly. The lookup closes its own statement.
        Connection conn = database.getConnection();
        EmployeeRecordSet ds = EmployeeLookup.findEmployeeByRut(conn, rut);
        // Records are joined as "Rut:X Sueldo:Y, Rut:..." and the text is empty when no rows or no
        // result set came back.
        StringBuilder text = new StringBuilder();
        for (EmployeeRecord r : (ds.employees != null) ? ds.employees : new EmployeeRecord[0]) {
            if (text.length() > 0) text.append(", ");
            text.append("Rut:").append(r.rut);
            text.append(" Sueldo:").append(r.salary);
        }
        server.sendAckReply(text.toString());
    }

}
