/*
 * Integration tests that run against a live MariaDB server and check that a DatabaseTrigger
 * creates a server-side trigger and reports each firing. A fresh connection is opened before every
 * test and closed after it. Each trigger gets calls::add as its listener, so every firing puts
 * that trigger object on the queue. The tests then wait on the queue to see a call, or to see
 * none, and query information_schema to check whether the trigger exists.
 */
package nl.pelbevik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.pelbevik.db.DatabaseTrigger.Event;
import nl.pelbevik.db.DatabaseTrigger.Time;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseTriggerTest {

    /**
     * The default URL selects database test, so an unqualified table jdbt lives in test; this is
     * why the checks use triggers("test", ...) and cleanup drops test.jdbt.
     */
    private static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test?user=root");

    private final BlockingQueue<DatabaseTrigger> calls = new LinkedBlockingQueue<>();
    private Connection conn;

    @Before
    public void connect() throws SQLException {
        conn = DriverManager.getConnection(URL);
    }

    @After
    public void cleanUp() throws SQLException {
        // IF EXISTS lets cleanup run after any test, including one that failed early or created
        // only one of the two objects.
        sql("DROP TABLE IF EXISTS test.jdbt");
        sql("DROP DATABASE IF EXISTS jdbt2");
        conn.close();
    }

    private void sql(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[0] binds to the first placeholder.
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    private int triggers(String database, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = ? AND TRIGGER_NAME = ?")) {
            ps.setString(1, database);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private DatabaseTrigger call() throws InterruptedException {
        // Returns null if nothing arrives within 5 seconds, which makes assertSame fail rather
        // than hang.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    private void assertNoCall() throws InterruptedException {
        assertNull(calls.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void watchAndBeTold() throws Exception {
        // Creating a trigger on a table that does not exist yet must throw SQLException.
        assertThrows(SQLException.class, () -> new DatabaseTrigger(conn, "jdbt", Time.AFTER, Event.INSERT, calls::add));
        sql("CREATE TABLE jdbt (id INT)");
        DatabaseTrigger trigger = new DatabaseTrigger(conn, "jdbt", Time.AFTER, Event.INSERT, calls::add);
        // The expected name is on, then the table, then the time and event, e.g. jdbt with AFTER
        // and INSERT gives onjdbtAfterInsert.
        assertEquals(1, triggers("test", "onjdbtAfterInsert"));
        for (int i = 0; i < 3; i++) {
            sql("INSERT INTO jdbt VALUES (?)", i);
            assertSame(trigger, call());
        }
        trigger.drop();
    }

    @Test
    public void namedDatabaseAndOtherEvents() throws Exception {
        sql("CREATE DATABASE jdbt2");
        sql("CREATE TABLE jdbt2.jdbt (id INT)");
        DatabaseTrigger update = new DatabaseTrigger(conn, "jdbt2", "jdbt", Time.BEFORE, Event.UPDATE, calls::add);
        sql("INSERT INTO jdbt2.jdbt VALUES (?)", 1);
        // An INSERT must not fire a BEFORE UPDATE trigger; the one-second wait checks this.
        assertNoCall();
        sql("UPDATE jdbt2.jdbt SET id = ? WHERE id = ?", 2, 1);
        assertSame(update, call());
        update.drop();
        assertEquals(0, triggers("jdbt2", "onjdbtBeforeUpdate"));

        DatabaseTrigger delete = new DatabaseTrigger(conn, "jdbt2", "jdbt", Time.AFTER, Event.DELETE, calls::add);
        sql("INSERT INTO jdbt2.jdbt VALUES (?)", 3);
        assertNoCall();
        sql("DELETE FROM jdbt2.jdbt WHERE id = ?", 3);
        assertSame(delete, call());
        delete.drop();
    }

    @Test
    public void dropStopsTheCalls() throws Exception {
        sql("CREATE TABLE jdbt (id INT)");
        DatabaseTrigger trigger = new DatabaseTrigger(conn, "jdbt", Time.AFTER, Event.INSERT, calls::add);
        trigger.drop();
        assertEquals(0, triggers("test", "onjdbtAfterInsert"));
        sql("INSERT INTO jdbt VALUES (?)", 1);
        assertNoCall();
    }
}
