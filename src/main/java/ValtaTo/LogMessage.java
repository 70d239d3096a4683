/*
 * Holds one status text line and its log category: default, complete or error.
 */
package ValtaTo;

public class LogMessage {
	public String line;
	public LogMessageType type;
	
	public enum LogMessageType {
		DefaultLog,
		CompleteLog,
		ErrorLog
	};
	
	public LogMessage(String text, LogMessageType type) {
		this.line = text;
		this.type = type;
	}
}
