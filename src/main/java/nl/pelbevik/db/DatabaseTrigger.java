/*
 * Turns row changes on a MySQL-style table into notifications by pairing a native pipe with a
 * database trigger. Loading the class extracts and loads the platform's native library. The
 * constructor asks that library for a pipe named after the trigger, then replaces any same-named
 * trigger with one that writes to the pipe for each affected row. The pipe handle kept in hPipe is
 * closed by drop() after the trigger is removed, or by the constructor when creating the trigger
 * fails. onDatabaseTrigger passes this object to the registered monitor.
 */
package nl.pelbevik.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseTrigger {

    private String name;
    private String table;
    private String database;
    /**
     * Native pipe handle from createPipe; -1 means creation failed. The same value is later passed
     * to closePipe.
     */
    private long hPipe;
    private DatabaseTriggerMonitor monitor;
    private Time time;
    private Event event;
    private Connection conn;

    /**
     * A case-insensitive match on os.name chooses the .dll name and the named-pipe path.
     */
    private static boolean isWin = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") > -1;

    // Copy the platform's native library to a temp file and load it from there
    static {
        try {
            // The JVM data model picks the build, e.g. "64" gives "/lib/libjdbtp64.so" or
            // "/lib/jdbtp64.dll".
            String libFile = "/lib/libjdbtp" + System.getProperty("sun.arch.data.model") + ".so";
            if (isWin) libFile = "/lib/jdbtp" + System.getProperty("sun.arch.data.model") + ".dll";
            InputStream in = new BufferedInputStream(DatabaseTrigger.class.getResourceAsStream(libFile));
            File fileOut = File.createTempFile("jdbtp", null);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileOut));
            int bytesRead;
            byte[] buffer = new byte[65536];
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
            out.close();
            System.load(fileOut.toString());
            fileOut.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
            // Without the library no native method can run, so any failure ends the JVM with
            // status 1.
            System.exit(1);
        }
    }

    public enum Time {
        BEFORE("Before"),
        AFTER("After");

        private String id;

        private Time(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * Uppercase keyword for the trigger SQL, e.g. AFTER; toString's "After" goes into the
         * trigger name.
         */
        public String toSQL() {
            return id.toUpperCase();
        }
    }

    public enum Event {
        INSERT("Insert"),
        UPDATE("Update"),
        DELETE("Delete");

        private String id;

        private Event(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }

        public String toSQL() {
            return id.toUpperCase();
        }
    }

    /**
     * Both native calls are synchronized, so calls on one instance do not overlap.
     */
    private synchronized native long createPipe(String triggerName);
    private synchronized native void closePipe(long hPipe);

    public DatabaseTrigger(Connection conn, String table, Time time, Event event, DatabaseTriggerMonitor monitor) throws SQLException {
        this(conn, null, table, time, event, monitor);
    }

    public DatabaseTrigger(Connection conn, String database, String table, Time time, Event event, DatabaseTriggerMonitor monitor) throws SQLException {
        // The name joins table, time and event, e.g. table "orders", AFTER, INSERT gives
        // "onordersAfterInsert". The same name identifies both the pipe and the trigger.
        this.name = "on" + table + time.toString() + event.toString();

        this.conn = conn;
        this.table = table;
        this.database = database;
        this.time = time;
        this.event = event;
        this.monitor = monitor;
        this.hPipe = createPipe(name);
        // When the native call returns -1 no pipe exists: no trigger is created and the caller is told.
        if (this.hPipe != -1) { // pipe was created
            // On Windows the path names a named pipe on this host; elsewhere it names the file under
            // /tmp/jdbpipe that the native library watches.
            String pipePath = isWin ? "\\\\\\\\" + getComputerName() + "\\\\pipe\\\\" + name : "/tmp/jdbpipe/" + name;
            // Dropping first lets a trigger left by an earlier run be replaced instead of making
            // CREATE fail.
            String sqlDrop = "DROP TRIGGER IF EXISTS " + (database != null ? ("`" + database + "`.") : "") + "`" + name + "`";
            String sqlCreate =
    new StringBuilder()
            .append("CREATE TRIGGER " + (database != null ? ("`" + database + "`.") : "") + "`").append(name).append("` ").append(time.toSQL()).append(" ").append(event.toSQL()).append(" ON " + (database != null ? ("`" + database + "`.") : "") + "`" + table + "` ")
            .append("FOR EACH ROW BEGIN ")
            .append("	DECLARE CONTINUE HANDLER FOR SQLEXCEPTION BEGIN END; ")
            .append("	BEGIN ")
            .append("		SELECT 1 INTO OUTFILE '").append(pipePath).append("'; ")
            .append("	END; ")
            .append("END;")
            .toString();
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sqlDrop);
                stmt.execute(sqlCreate);
            } catch (SQLException e) {
                // The pipe is closed before rethrowing so a failed construction leaves no open
                // handle.
                closePipe(hPipe);
                throw e;
            } finally {
                stmt.close();
            }
        } else {
            throw new SQLException("Could not open the pipe for trigger " + name);
        }
    }

    public void drop() throws SQLException {
        drop(conn);
    }

    /**
     * The given connection only runs the DROP; the pipe closed afterwards is the one this instance
     * opened.
     */
    public void drop(Connection conn) throws SQLException {
        String sqlDrop = "DROP TRIGGER IF EXISTS " + (database != null ? ("`" + database + "`.") : "") + "`" + name + "`";
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sqlDrop);
        } finally {
            stmt.close();
        }

        closePipe(this.hPipe);
    }

    public String getTable() {
        return table;
    }

    public String getDatabase() {
        return database;
    }

    public Connection getConnection() {
        return conn;
    }

    public Time getTime() {
        return time;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Forwards to the monitor with this trigger, so the monitor can read its table, time and
     * event.
     */
    private void onDatabaseTrigger() {
        monitor.onTrigger(this);
    }

    private String getComputerName() {
        // COMPUTERNAME is used only when the local host lookup throws; that exception is ignored.
        String hostname = System.getenv("COMPUTERNAME");
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
        }
        return hostname;
    }

}
