/*
 * Builds a JDBC connection from the db.url, db.user and db.password keys of db.properties, reading
 * the file again on every call. The DAOs and tests each open their own connection and close it
 * themselves.
 */
package com.renvalor.framework.connector;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Opens connections to the database named in the db.properties settings file on the classpath.
 */
public class JDBCConnector {

    private static final String SETTINGS_FILE = "db.properties";

    /**
     * Opens a new connection on each call; the caller closes it, as the DAOs do with
     * try-with-resources. The small settings file is read on each call, so a missing or broken
     * file fails here as an ordinary exception, which the DAOs log and report.
     */
    public static Connection getConnection() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = JDBCConnector.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        // A missing key yields null, which is handed to DriverManager unchanged.
        return DriverManager.getConnection(settings.getProperty("db.url"),
                settings.getProperty("db.user"), settings.getProperty("db.password"));
    }
}
