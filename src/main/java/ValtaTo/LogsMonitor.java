/*
 * Collects STATUSTEXT messages from the packet stream into an in-memory list of log lines and
 * passes each new line to listeners. The subscription to PacketsCommutator is made on the first
 * getInstance call.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.ArrayList;
import java.util.List;

public class LogsMonitor implements PacketsSubscriber {

	//listeners list
    private List<LogsMonitorListener> listeners = new ArrayList<LogsMonitorListener>();
    public void addListener(LogsMonitorListener toAdd) {listeners.add(toAdd);}

	private ArrayList<LogMessage> logMessages = new ArrayList<LogMessage>();
	private static LogsMonitor instance = null;

	private LogsMonitor() {
		PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
	}

	public static LogsMonitor getInstance() {
		if (instance == null)
			instance = new LogsMonitor();
		return instance;
	}

	/**
	 * Returns the live list itself, so callers see later additions and clearAll.
	 */
	public ArrayList<LogMessage> getLogMessages(){
		return logMessages;
	}
	
	public synchronized void clearAll() {
		logMessages.clear();
	}
	

	@Override
	public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
		msg_statustext msg = new msg_statustext();
		msg.unpack(packet.payload);
		String newLine = msg.getText();
		
		LogMessage.LogMessageType type = LogMessage.LogMessageType.DefaultLog;
		
		// Severity 0, 1 and 2 map to default, complete and error logs; any other value stays a
		// default log.
		switch(msg.severity) {
		case 0:
			type = LogMessage.LogMessageType.DefaultLog;
			break;
		case 1:
			type = LogMessage.LogMessageType.CompleteLog;
			break;
		case 2:
			type = LogMessage.LogMessageType.ErrorLog;
			break;
		default:
			break;
		}
		
		LogMessage newLogMsg = new LogMessage(newLine, type);
		logMessages.add(newLogMsg);
		for(LogsMonitorListener logsLst : listeners) {
			logsLst.newLogMessageReceived(newLogMsg);
		}		
	}

}
