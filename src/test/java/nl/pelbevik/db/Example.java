package nl.pelbevik.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Watches a table and prints a line for each firing, until Enter.
 * Arguments: JDBC URL, table, BEFORE|AFTER, INSERT|UPDATE|DELETE.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try (Connection conn = DriverManager.getConnection(args[0])) {
            // An unknown time or event name throws IllegalArgumentException, which the
            // SQLException handler does not catch.
            DatabaseTrigger trigger = new DatabaseTrigger(conn, args[1], DatabaseTrigger.Time.valueOf(args[2]),
                    DatabaseTrigger.Event.valueOf(args[3]),
                    t -> System.out.println("Fired: " + t.getTime() + " " + t.getEvent() + " on " + t.getTable()));
            System.out.println("Watching " + args[1] + "; press Enter to stop.");
            // Any input byte ends the wait. The drop below then runs while the connection is still
            // open.
            System.in.read();
            trigger.drop();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
