/*
 * Lends out JDBC connections opened through DriverManager with the stored URL and credentials, and
 * takes them back. The constructor opens ten connections into the idle list. getConnection moves
 * one from idle to used, opening a new one when idle is empty and fewer than maxSize are in use,
 * and releaseConnection moves it back. Both lists are plain ArrayLists with no locking, shared by
 * every caller of one pool. shutdown returns every used connection to idle and then closes the
 * idle ones.
 */
package com.torrara.api.component;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBPool {
    private final String url;
    private final String username;
    private final String password;
    private final List<Connection> idleConnections;  // 空闲连接池
    private final List<Connection> usedConnections = new ArrayList<>();  // 已用连接
    private final int initialSize;  // 初始大小
    private final int maxSize;      // 最大大小

    public DBPool(String url, String username, String password) throws SQLException {
        this.initialSize = 10;
        this.maxSize = 20;
        this.url = url;
        this.username = username;
        this.password = password;
        this.idleConnections = new ArrayList<>(initialSize);

        // 预创建初始连接，失败时关闭已创建的连接
        try {
            for (int i = 0; i < initialSize; i++) {
                idleConnections.add(createConnection());
            }
        } catch (SQLException e) {
            // Both lists exist by now, so shutdown can close the connections already opened before
            // the error is rethrown; a failure on the fourth open leaves three to close.
            shutdown();
            throw e;
        }
    }

    // 获取数据库连接
    public Connection getConnection() throws SQLException {
        if (idleConnections.isEmpty()) {
            // Only the used count is checked: with 20 checked out, the next request on an empty
            // idle list throws.
            if (usedConnections.size() >= maxSize) {
                throw new SQLException("连接池已满");
            }
            // 动态扩容
            idleConnections.add(createConnection());
        }

        // Removing the last entry avoids shifting the rest of the ArrayList.
        Connection connection = idleConnections.remove(idleConnections.size() - 1);
        usedConnections.add(connection);
        return connection;
    }

    // 释放连接回池
    public boolean releaseConnection(Connection connection) {
        idleConnections.add(connection);
        // The connection goes into idle whether or not it was found in used; the return value only
        // reports whether it was in used.
        return usedConnections.remove(connection);
    }

    // 创建新连接
    private Connection createConnection() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    // 获取当前连接池大小
    public int getSize() {
        // Counts connections in both states, so it can rise above 10 after growth.
        return idleConnections.size() + usedConnections.size();
    }

    // 关闭所有连接
    public void shutdown() throws SQLException {
        // Iterates over a copy because releaseConnection removes from usedConnections; this moves
        // checked-out connections to idle so the loop below closes them too.
        new ArrayList<>(usedConnections).forEach(this::releaseConnection);
        for (Connection conn : idleConnections) {
            conn.close();
        }
        idleConnections.clear();
    }
}
