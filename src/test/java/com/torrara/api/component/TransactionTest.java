/*
 * Checks transactions and connection pools against the real database. The first test, inside a
 * full Spring Boot context, expects DemoTransactionService.saveTwo to keep both of its rows or
 * neither, depending on whether it throws. The others drain DBManager's pool until it refuses, and
 * fill a DBPool built from application.properties to its limit, checking sizes, reuse and
 * shutdown.
 */
package com.torrara.api.component;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.druid.pool.DruidDataSource;
import com.torrara.api.TestDb;
import com.torrara.api.service.DemoTransactionService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A random port lets the full web application start without clashing with one already running.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TransactionTest {

    @Autowired
    private DemoTransactionService service;

    private static int rows(String name) {
        return TestDb.rows("SELECT id FROM demo_item WHERE name = ?", name).size();
    }

    @Test
    void commitsOnReturnAndRollsBackOnThrow() {
        // This class has no per-test setup, so the table is rebuilt here before rows are counted.
        TestDb.createDemoTables();
        // The throwing call must leave no row behind, the returning one exactly two.
        assertThrows(IllegalStateException.class, () -> service.saveTwo("rolled back", true));
        assertEquals(0, rows("rolled back"));
        assertEquals("saved", service.saveTwo("committed", false));
        assertEquals(2, rows("committed"));
    }

    @Test
    void exhaustedPoolIsClosedBeforeItIsDropped() throws SQLException {
        List<Connection> held = new ArrayList<>(List.of(DBManager.getConnection()));
        // Captured before draining, so the assertion below checks the pool that was exhausted,
        // whatever DBManager holds afterwards.
        DruidDataSource pool = DBManager.dataSource;
        // getConnection returns null once no connection is left, which ends the loop.
        for (Connection conn = DBManager.getConnection(); conn != null; conn = DBManager.getConnection())
            held.add(conn);
        // The connection taken first plus those from the loop make 15 in all.
        assertEquals(15, held.size());
        assertTrue(pool.isClosed());
        for (Connection conn : held)
            conn.close();
        // After every held connection is closed, DBManager must again hand out a usable
        // connection.
        DBManager.getConnection().close();
    }

    @Test
    void poolLendsTwentyThenRefuses() throws SQLException {
        DBPool pool = new DBPool(TestDb.URL, DBConfig.getProperty("db.username"), DBConfig.getProperty("db.password"));
        // The pool starts with 10 connections and grows as more are lent, up to 20.
        assertEquals(10, pool.getSize());
        List<Connection> lent = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            lent.add(pool.getConnection());
        assertEquals(20, pool.getSize());
        // The twenty-first request fails, with the exact message checked on the next line.
        SQLException full = assertThrows(SQLException.class, pool::getConnection);
        assertEquals("连接池已满", full.getMessage());

        // A released connection is the very object lent out next.
        assertTrue(pool.releaseConnection(lent.get(0)));
        assertSame(lent.get(0), pool.getConnection());
        // Shutdown closes lent connections too, and the pool then counts zero.
        pool.shutdown();
        assertTrue(lent.get(5).isClosed());
        assertEquals(0, pool.getSize());
    }
}
