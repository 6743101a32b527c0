package com.lanrarix.service.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Connections to the cloud database (MariaDB). Inside the EJB container the settings name its
 * DataSource (db.jndiName), whose connections join the container's transactions; elsewhere a
 * connection is opened from db.url, db.user and db.password.
 */
public class Database {

    public static Connection getConnection() throws SQLException {
        String jndiName = System.getProperty("db.jndiName");
        if (jndiName != null && !jndiName.isEmpty()) {
            try {
                return ((DataSource) new InitialContext().lookup(jndiName)).getConnection();
            } catch (NamingException e) {
                throw new SQLException("No DataSource at " + jndiName, e);
            }
        }
        return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
                System.getProperty("db.password"));
    }
}
