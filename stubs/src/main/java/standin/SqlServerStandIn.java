/*
 * Stand-in for Microsoft SQL Server, which does not run here: a JDBC driver for URLs
 * jdbc:standin:<H2 URL> that hands every call on to H2 (run it with MODE=MSSQLServer). The one
 * change: a callable statement {?=call ...} answers its return status, parameter 1, with 0, the
 * status SQL Server gives for a procedure that ends without RETURN; H2 has no such status.
 */
package standin;

import lombok.SneakyThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * JDBC driver of the SQL Server stand-in, registered when its class is loaded.
 */
public final class SqlServerStandIn implements Driver {

    /** Prefix of the URLs that this driver accepts, followed by the rest of an H2 URL */
    private static final String PREFIX = "jdbc:standin:";

    /** A call that returns a status */
    private static final Pattern RETURN_STATUS = Pattern.compile("\\{\\s*\\?\\s*=\\s*call\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new SqlServerStandIn());
        } catch (SQLException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /** Opens an H2 connection for the URL, or answers null for another driver's URL */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection connection = org.h2.Driver.load().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            Object result = invoke(connection, method, args);
            if (method.getName().equals("prepareCall") && RETURN_STATUS.matcher((String) args[0]).matches()) {
                return returningStatus((CallableStatement) result);
            }
            return result;
        });
    }

    /** A callable statement whose parameter 1 is read as the return status 0 */
    private static CallableStatement returningStatus(CallableStatement statement) {
        return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
            if (method.getName().equals("getInt") && Integer.valueOf(1).equals(args[0])) return 0;
            return invoke(statement, method, args);
        });
    }

    /** Calls the method on H2's object, throwing what it throws */
    @SneakyThrows
    private static Object invoke(Object target, Method method, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return (url != null) && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

}
