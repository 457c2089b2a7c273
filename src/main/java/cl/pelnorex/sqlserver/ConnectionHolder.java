package cl.pelnorex.sqlserver;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Server Connection information
 */
public final class ConnectionHolder {

	/** Server properties */
	private final Properties properties;

	/** Connection information */
	private final String url;

	/** Server Connection */
	Connection connection;

	/** Creates a new instance */
	public ConnectionHolder(SqlServer server, String serverName) {
		// Server properties
		String driverName = server.lookupSetting("sql.driver", null);
		// An empty driver name counts as undefined. Loading the class lets an older driver
		// register itself with DriverManager.
		if ((driverName != null) && (!driverName.isEmpty())) {
			try {
				Class.forName(driverName);
			} catch (Throwable error) {
				throw new IllegalArgumentException("Could not load driver: " + driverName, error);
			}
		} else {
			throw new NullPointerException("sql.driver property is not defined");
		}

		// Connection information
		this.url = server.lookupSetting("sql.url", null);

		// The URL is checked at construction, so bad settings fail at startup, not at the first
		// transaction.
		if ((url == null) || (url.isEmpty())) {
			throw new NullPointerException("sql.url property is not defined");
		}

		// Connection information
		properties = new Properties();

		String text = server.lookupSetting("sql.user", null);
		// User and password are passed only when non-empty. Otherwise the driver's defaults apply.
		if ((text != null) && (!text.isEmpty()))
			properties.put("user", text);

		text = server.lookupSetting("sql.password", null);
		if ((text != null) && (!text.isEmpty()))
			properties.put("password", text);

		// Application name reported to the database
		text = "PELNOREX SqlServer " + serverName;
		// Each driver takes the application name under its own key, e.g. "PELNOREX SqlServer SQLSER".
		// Other URLs send none.
		if (url.startsWith("jdbc:oracle:")) {
			properties.setProperty("v$session.program", text);
		} else if (url.startsWith("jdbc:postgresql:")) {
			properties.setProperty("ApplicationName", text);
		} else if (url.startsWith("jdbc:sqlserver:")) {
			properties.setProperty("applicationName", text);
		}
	}

	/**
	 * Obtains a connection to the database.
	 */
	@SneakyThrows
	public final Connection getConnection() {
		// The connection is reopened lazily after rollbackTransaction sets it to null or after it
		// is closed. With autocommit, each statement commits on its own.
		if ((connection == null) || connection.isClosed()) {
			connection = DriverManager.getConnection(url, properties);
			connection.setAutoCommit(true);
		}

		return connection;
	}

	/**
	 * Obtains a prepared statement for executing the given SQL query.
	 */
	public final PreparedStatement prepareStatement(String query) throws SQLException {
		// The caller owns the statement and must close it. The connection is shared.
		return getConnection().prepareStatement(query);
	}
}
