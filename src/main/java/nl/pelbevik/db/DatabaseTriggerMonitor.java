/*
 * Receives the DatabaseTrigger whose onDatabaseTrigger handler has run.
 */
package nl.pelbevik.db;

public interface DatabaseTriggerMonitor {

	void onTrigger(DatabaseTrigger dbTrigger);

}
