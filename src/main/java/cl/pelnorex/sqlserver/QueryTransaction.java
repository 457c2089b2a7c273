package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.Message;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * This class processes a single transaction.
 */
public final class QueryTransaction extends TransactionHandler {

    /** Creates a new instance */
    public QueryTransaction(SqlServer server) {
        super(server);
    }
  
    @SneakyThrows
    public final void processTransaction(String name, Message message) {
        String rut = message.getData();
        // The statement is closed in finally even when execution fails, which also skips both
        // replies.
        PreparedStatement st = database.prepareStatement("SELECT * FROM Empleados WHERE RUT=?");
        String text;
        try {
            st.setString(1, rut);
            text = formatNames(st.executeQuery());
        } finally {
            st.close();
        }
        // The requester gets its reply first, then the same names are multicast under QUERYNAMES.
        server.sendAckReply("names=[" + text + "] for RUT=" + rut);
        server.sendMulticast("QUERYNAMES", text);
    }
    
    // ------------------------------------------------------------------------
    // Helper
    // ------------------------------------------------------------------------

    private static String formatNames(ResultSet rs) throws SQLException {
        try {
            StringBuilder text = new StringBuilder();
            // Each row becomes "NOMBRE PATERNO MATERNO", each part trimmed and a null part empty,
            // with rows joined by ", ". The result is empty when no row matches.
            while (rs.next()) {
                if (text.length() > 0) text.append(", ");
                text.append(Objects.toString(rs.getString("NOMBRE"), "").trim());
                text.append(" ");
                text.append(Objects.toString(rs.getString("PATERNO"), "").trim());
                text.append(" ");
                text.append(Objects.toString(rs.getString("MATERNO"), "").trim());
            }
            return text.toString();
        } finally {
            rs.close();
        }
    }
    
}
