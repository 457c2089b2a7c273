/*
 * Runs a network server that answers database requests. main picks a property file and builds the
 * server. The constructor loads the settings, creates the connection holder and registers the
 * transaction handlers by name. execute then hands control to the ServerChannel base class.
 * Settings come from lookupSetting, which checks system properties before the file. On a failed
 * transaction, rollbackTransaction logs the error, drops the connection after SQL errors and sends
 * a negative reply.
 */
package cl.pelnorex.sqlserver;

import cl.pelnorex.netclient.ServerChannel;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This server is able to fetch data from a remote database.
 */
public final class SqlServer extends ServerChannel {

    /** Logger for this class */
    private static final Logger logger = Logger.getLogger(SqlServer.class.getName());

    /** Server properties, including database connection information */
    private final Properties properties;
    
    /** Server Connection information */
    final ConnectionHolder database;
    
    /** Server name */
    private final String serverName;
    
    /** Creates a new instance */
    private SqlServer(String name, String propertyFileName) {
        serverName = name;
        // Properties must be loaded before ConnectionHolder is built, because its constructor
        // reads the sql.* settings through lookupSetting, and findSetting would hit a null
        // properties field otherwise.
        properties = loadProperties(propertyFileName);
        database = new ConnectionHolder(this, name);
        // Handlers copy server.database in their constructor, so they must be created after
        // database is assigned. Note that "UPDATE" maps to InsertTransaction and "PROCEDURE" maps
        // to ListTransaction.
        registerTransaction("QUERY", new QueryTransaction(this));
        registerTransaction("UPDATE", new InsertTransaction(this));
        registerTransaction("DELETE", new DeleteTransaction(this));
        registerTransaction("PROCEDURE", new ListTransaction(this));
    }
    
    /** Reads the server properties from the given file */
    @SneakyThrows
    private static Properties loadProperties(String propertyFileName) {
        Properties properties = new Properties();
        // A missing file throws FileNotFoundException, rethrown unchecked by SneakyThrows, so it
        // reaches the catch in main.
        try (InputStream input = new FileInputStream(propertyFileName)) {
            properties.load(input);
        }
        return properties;
    }
    
    public final String lookupSetting(String name, String defaultValue) {
        String value = findSetting(name);
        return (value != null) ? value : defaultValue;
    }
    
    private String findSetting(String name) {
        // Four places are searched in order, first hit wins. For "sql.url" that is the system
        // property sqlserver.sql.url, then the system property sql.url, then the same two keys in
        // the file. It returns null if none is set.
        String prefixed = "sqlserver." + name;
        
        String value = System.getProperty(prefixed);
        if (value != null) return value;
        
        value = System.getProperty(name);
        if (value != null) return value;
        
        value = properties.getProperty(prefixed);
        if (value != null) return value;

        value = properties.getProperty(name);
        if (value != null) return value;
        
        return null;
    }
    
    // ----------------------------------------------------------------- //
    // Initialization
    // ----------------------------------------------------------------- //

    public final void processInit(boolean face) {
        releaseHold();
    }
    
    // ----------------------------------------------------------------- //
    // Reset
    // ----------------------------------------------------------------- //

    @SneakyThrows
    public final void rollbackTransaction(String name, Object ref, Exception error) {
        logger.log(Level.SEVERE, "Unexpected server error", error);
        
        // Closing and nulling the connection makes the next getConnection call open a fresh one;
        // other errors keep the current connection.
        if (error instanceof SQLException && database.connection != null) {
            database.connection.close();
            database.connection = null;    
        }
        
        String text = error.getMessage();
        // Falls back to toString when the exception has no message, so the reply text is never
        // null.
        sendNakReply((text != null) ? text : error.toString());
    } 
    
    // ----------------------------------------------------------------- //
    // Startup
    // ----------------------------------------------------------------- //

    public static void main(String[] args) {
        try {
            // Server and property file
            String serverName = (args.length == 0) ? "SQLSER" : args[0].toUpperCase();
                        
            String propertyFileName;
            File propertyFile;
                        
            // For argument "test" this tries TEST.properties, then SQLSER.properties, then
            // METASER.properties; the last name is used even if that file is absent, and loading
            // then fails.
            propertyFileName = serverName + ".properties";
            propertyFile = new File(propertyFileName);
            
            if (!propertyFile.exists()) {
                propertyFileName = "SQLSER.properties";
                propertyFile = new File(propertyFileName);
                
                if (!propertyFile.exists()) {
                    propertyFileName = "METASER.properties";
                    propertyFile = new File(propertyFileName);   
                }
            }
            
            // Configures logging from the property file
            if (System.getProperty("java.util.logging.config.file") == null && propertyFile.exists()) {
                // Only used when no logging file was given on the command line; readConfiguration
                // applies it at once, since the LogManager is already set up by the static logger.
                System.setProperty("java.util.logging.config.file", propertyFileName);
                LogManager.getLogManager().readConfiguration();
            }
                        
            // Create server by property file
            SqlServer server = new SqlServer(serverName, propertyFileName);
            
            // Server configuration
            server.setTimeout(Integer.parseInt(server.lookupSetting("timeout", "0")));
            
            // Execute server
            String messageServer = server.lookupSetting("netserver.uri", "NETSERVER");
            // The defaults apply when neither system properties nor the file define these keys; a
            // non-numeric timeout makes parseInt throw into the catch below.
            String filePattern = server.lookupSetting("layouts.url", "file:///./layouts/*.asp");
            server.execute(server.serverName, messageServer, filePattern);
            
            // Logged only once execute returns without throwing.
            logger.info("Server terminated successfully");
        } catch (Throwable error) {
            // Any failure during startup or execution ends up here and is only logged.
            logger.log(Level.SEVERE, "Unexpected server termination", error);
        }
    }
}
