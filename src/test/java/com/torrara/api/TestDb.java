/*
 * Gives tests direct JDBC access to the database named in application.properties, through
 * DriverManager rather than a pool. Each call opens a connection, binds the given parameters to
 * the ? placeholders in order, runs the statement and closes everything again. rows copies a
 * query's result into maps, so nothing stays open after it returns. createDemoTables rebuilds the
 * demo tables for tests that need known rows.
 */
package com.torrara.api;

import com.torrara.api.component.DBConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The tests' own JDBC access to the program's database, with parameters
public final class TestDb {

    /**
     * Built when the class loads, which is also the first DBConfig read; db.url holds
     * "host:port/database".
     */
    public static final String URL = "jdbc:mysql://" + DBConfig.getProperty("db.url");

    /**
     * A new physical connection on every call; the caller must close it.
     */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, DBConfig.getProperty("db.username"), DBConfig.getProperty("db.password"));
    }

    public static void exec(String sql, Object... params) {
        try (Connection conn = connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds to the first ?.
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            st.execute();
        } catch (SQLException e) {
            // SQL errors become unchecked, so a test fails with the cause instead of declaring
            // SQLException.
            throw new IllegalStateException(e);
        }
    }

    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (Connection conn = connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // Keys are column labels, so aliases apply; a HashMap keeps no column order, and a
                // repeated label keeps the last value.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                    row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // The tables of the tests' own beans, made anew
    public static void createDemoTables() {
        // Dropping first restarts the auto-increment ids at 1 and leaves both tables empty; the
        // columns mirror the bean fields in snake_case, with del_flag defaulting to 0.
        exec("DROP TABLE IF EXISTS demo_item");
        exec("CREATE TABLE demo_item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), note VARCHAR(255),"
                + " qty INT, gmt_create DATETIME, del_flag INT DEFAULT 0) DEFAULT CHARSET = utf8mb4");
        exec("DROP TABLE IF EXISTS demo_task");
        exec("CREATE TABLE demo_task (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), task_type VARCHAR(100),"
                + " fz_workflow_id BIGINT, fz_workflow_name VARCHAR(100)) DEFAULT CHARSET = utf8mb4");
    }
}
