/*
 * Callback receiving each new log message as LogsMonitor records it.
 */
package ValtaTo;

public interface LogsMonitorListener {

	public void newLogMessageReceived(LogMessage logMessage);

}
