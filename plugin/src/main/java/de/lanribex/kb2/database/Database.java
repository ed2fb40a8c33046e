package de.lanribex.kb2.database;

import de.lanribex.util.configManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection to the database named in config.yml, opened when first asked for.
 */
public class Database {
    private Connection connection;

    // Runs schema.sql with the table prefix of config.yml, making the tables that are missing; Main calls it at enable.
    public void createTables() {
        try (Statement st = getConnection().createStatement(); InputStream in = Database.class.getResourceAsStream("/schema.sql")) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{prefix}", configManager.getSQLTable());
            for (String statement : schema.split(";")) {
                if (!statement.isBlank()) {
                    st.execute(statement);
                }
            }
        } catch (SQLException | IOException | NullPointerException e) {
            System.out.println("[KB] Could not create the tables: " + e.getMessage());
        }
    }

    public synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed() || !connection.isValid(2)) {
                connection = DriverManager.getConnection("jdbc:mariadb://" + configManager.getHost() + ":" + configManager.getPort() + "/" + configManager.getDatabase(),
                        configManager.getUser(), configManager.getPassword());
            }
        } catch (SQLException e) {
            System.out.println("[KB] Could not connect to the database: " + e.getMessage());
        }
        return connection;
    }
}
