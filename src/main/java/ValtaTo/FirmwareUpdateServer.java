/*
 * Serves firmware update requests over TCP on port 3333, one client at a time, and streams the
 * outcome back as newline-terminated JSON lines. A client sends one JSON line naming a firmware
 * file. The server thread checks the path, starts flashing through EspMavUpdater and prepares an
 * ESP data sender as a fallback. Callbacks from the updater and the sender push progress and
 * result lines onto responceQueue, each result followed by a "stop" marker. The server thread
 * writes queued lines to the client until it meets that marker, then closes the connection.
 */
package ValtaTo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.management.OperationsException;

public class FirmwareUpdateServer implements EspMavUpdater.EspMavUpdaterListener, FirmwareDataSender.FirmwareDataSenderListener {
	

	private Logger logger = Logger.getLogger("CoreLogger");
	private FirmwareDataSender _sender = null;
	
	/**
	 * Sender callbacks are forwarded to these listeners after the server queues its own reply;
	 * duplicates are ignored here, unlike in addListener.
	 */
	private List<FirmwareDataSender.FirmwareDataSenderListener> _proxyListeners = new ArrayList<FirmwareDataSender.FirmwareDataSenderListener>();
    public void addDataSenderListener(FirmwareDataSender.FirmwareDataSenderListener listener) { 
    	if(!_proxyListeners.contains(listener)) {
    		_proxyListeners.add(listener); 
    	}
    }
	
	@Override
	public void firmwareDataSenderProgress(int systemId, float progress) {
		// Progress is a fraction turned into a whole percent by truncation: 0.456 becomes 45.
		int percent = (int) (progress * 100);
    	String str = "{ \"progress\" : " + String.valueOf(percent) + " }\n";
    	responceQueue.add(str);
    	
    	//Proxy the same calls to alternative handler
    	for(FirmwareDataSender.FirmwareDataSenderListener listener : _proxyListeners) {
    		listener.firmwareDataSenderProgress(systemId, progress);
    	}
	}

	@Override
	public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
		String str = "";
		
		// NO_ERROR gives result_code 1, codes not listed give result_code 0, and the listed
		// failures give error codes 3 to 7; every branch ends with "stop" so the server thread
		// ends the connection.
		switch(errorCode) {
			case NO_ERROR:
				str = "{ \"result_code\" : " + String.valueOf(1) + " }\n";
		    	responceQueue.add(str);
		    	responceQueue.add("stop");
				break;
			case CANCELLED:
		    	responceQueue.add("{ \"error\" : \"cancelled\", \"error_code\" : 7 }\n");
		    	responceQueue.add("stop");
				break;
			case START_RESPONSE_TIMEOUT:
		    	responceQueue.add("{ \"error\" : \"not respond\", \"error_code\" : 6 }\n");
		    	responceQueue.add("stop");
				break;
			case FRAME_RESPONSE_TIMEOUT:
		    	responceQueue.add("{ \"error\" : \"device disconnected within uploading\", \"error_code\" : 5 }\n");
		    	responceQueue.add("stop");
				break;
			case INVALID_FW_SIZE:
		    	responceQueue.add("{ \"error\" : \"not enough size on device\", \"error_code\" : 4 }\n");
		    	responceQueue.add("stop");
				break;
			case NEED_RESTART:
				responceQueue.add("{ \"error\" : \"need restart\", \"error_code\" : 3 }\n");
		    	responceQueue.add("stop");
				break;
			default:
		    	str = "{ \"result_code\" : " + String.valueOf(0) + " }\n";
		    	responceQueue.add(str);		
		    	responceQueue.add("stop");
				break;
		}
		
    	for(FirmwareDataSender.FirmwareDataSenderListener listener : _proxyListeners) {
    		listener.firmwareDataSenderFinished(systemId, errorCode);
		}    	
    	
    	// Clearing the reference means a later updateNotRespond reports the factory's last refusal
    	// reason instead of starting this finished sender again.
    	_sender = null;
	}
	
	//listeners list
    private List<FirmwareUpdateServerListener> listeners = new ArrayList<FirmwareUpdateServerListener>();
    public void addListener(FirmwareUpdateServerListener toAdd) {listeners.add(toAdd);}
    public void clearListeners() {listeners.clear();}

	@Override
	public void updateStarted() {
    	for(FirmwareUpdateServerListener listener: listeners) {
    		// Listeners get the path text as the client sent it, not the file resolved inside the
    		// firmware folder.
    		listener.newFirmwareFilepath(fwInfo.firmware);
    	}
	}

	//Updater did not respond - start the data sender transaction if one was created
	@Override
	public void updateNotRespond() {
    	// When the updater gets no answer, the prepared data sender is started instead, and its
    	// own callbacks then supply the progress, result and stop lines. With no sender, the
    	// factory's last refusal reason becomes error 8, 10 or 9.
    	try {
    		if(_sender != null) {
    			_sender.start();
        	}else {
        		FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason();
        		switch(rejectedReason) {
        		case UPDATE_ALREADY_RUNNING:
    				responceQueue.add("{ \"error\" : \"already running\", \"error_code\" : 8 }\n");
        			break;
        		case MISSION_IS_RUNNING:
    				responceQueue.add("{ \"error\" : \"mission running\", \"error_code\" : 10 }\n");
        			break;
        		default:
    				responceQueue.add("{ \"error\" : \"unknown reason\", \"error_code\" : 9 }\n");
        			break;
        		}
        		responceQueue.add("stop");
        	}
    	}catch(OperationsException e) {
    		e.printStackTrace();
    		//The sender was started elsewhere
    		responceQueue.add("{ \"error\" : \"already running\", \"error_code\" : 8 }\n");
    		responceQueue.add("stop");
    	}
	}

	@Override
	public void updateDisconnectedAfterStart() {
    	responceQueue.add("{ \"error\" : \"device disconnected within uploading\", \"error_code\" : 5 }\n");
    	responceQueue.add("stop");
	}

	@Override
	public void updateNotEnoughSize() {
    	responceQueue.add("{ \"error\" : \"not enough size on device\", \"error_code\" : 4 }\n");
    	responceQueue.add("stop");
	}
	
	@Override
	public void updateFinished(boolean isSuccess) {
    	// A successful update gives result_code 1 and a failed one 0, the same values the sender
    	// path sends.
    	int res = isSuccess ? 1 : 0;
    	String str = "{ \"result_code\" : " + String.valueOf(res) + " }\n";
    	responceQueue.add(str);
    	responceQueue.add("stop");
	}
	
	@Override
	public void updateNeedRestartFlashing() {
		responceQueue.add("{ \"error\" : \"need restart\", \"error_code\" : 3 }\n");
    	responceQueue.add("stop");
	}

	@Override
	public void updateProgress(float value) {
		int percent = (int) (value * 100);
    	String str = "{ \"progress\" : " + String.valueOf(percent) + " }\n";
    	responceQueue.add(str);
	}

	@Override
	public void updateCancelled() {
		responceQueue.add("{ \"error\" : \"cancelled\", \"error_code\" : 7 }\n");
    	responceQueue.add("stop");
	}

	public interface FirmwareUpdateServerListener {
		public void newFirmwareFilepath(String path);
	}
	
	class FirmwareInfoMessage {
		String firmware;
	}
	
	FirmwareInfoMessage fwInfo = new FirmwareInfoMessage();
	
	EspMavUpdater updater;
	
	/**
	 * Callback threads add lines and the server thread drains them, hence a concurrent queue; the
	 * "stop" marker is never written to the client.
	 */
	ConcurrentLinkedQueue<String> responceQueue = new ConcurrentLinkedQueue<String>();
	
	ServerThread serverThread = new ServerThread();
	
	class ServerThread extends Thread {
		@Override
		public void run() {
			ServerSocket welcomeSocket = null;
			
			try {
				// If the port cannot be bound, the thread ends and no requests are served.
				welcomeSocket = new ServerSocket(3333);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			  while(true){
			    Socket connectionSocket = null;
				try {
					connectionSocket = welcomeSocket.accept();			  
			    
				    BufferedReader inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
		
				    DataOutputStream outToClient = new DataOutputStream(connectionSocket.getOutputStream());
				    			    
				    // For example, {"firmware":"fw\a.bin"} becomes {"firmware":"fw\\a.bin"}, which
				    // Gson reads back as fw\a.bin.
				    String request = inFromClient.readLine().replace("\\", "\\\\");	/*Escape backslashes for JSON parsing*/
				    logger.info("Received: " + request);
	
				    // Lines left over from an earlier client, such as progress queued after its
				    // stop marker, are dropped before this request is handled.
				    responceQueue.clear();
				    
			    	Gson gson = new Gson();
			    	fwInfo = gson.fromJson(request, FirmwareInfoMessage.class);
			    	logger.info("Firmware path received: " + fwInfo.firmware);
			    	
				    //The path is kept inside the firmware folder: setting firmware.dir, the working folder by default
				    Path folder = Paths.get(System.getProperty("firmware.dir", "")).toAbsolutePath().normalize();
				    Path path = folder.resolve(fwInfo.firmware).normalize();
				    File file = path.toFile();
				    
				    // Both paths are normalized before startsWith, so names that climb out are
				    // rejected: with folder /srv/fw, the name ../etc/x resolves to /srv/etc/x and
				    // gets error code 2. The continue still runs the finally block, which closes
				    // the socket.
				    if(!path.startsWith(folder) || !file.exists()){
				    	String str = "{ \"error\" : \"file not found\", \"error_code\" : 2 }\n";
				    	outToClient.writeBytes(str);
				    	continue;
				    }
				    
				    // The delay between packets goes to the updater: 6 ms normally, 11 ms with a
				    // controller connected.
				    int packetsDelayMs = 6;
				    if(ControllerManager.getInstance().isControllerConnected()) {
				    	//Delay needed for controller
				    	packetsDelayMs = 11;
				    }
				    
				    updater.flashFirmware(file, packetsDelayMs);				    
				    // The sender is created after flashing begins and runs only if
				    // updateNotRespond starts it; a refusal leaves _sender null and the reason in
				    // the factory.
				    _sender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(file);
				    if(_sender != null) {
					    // The server singleton listens to the sender, so the sender's progress and
					    // result reach the queue.
					    _sender.addListener(instance);
				    }
				    
				    // Polls every 10 ms and writes lines in queue order; only the stop marker ends
				    // the loop and, through finally, the connection.
				    while(true) {
		    			if(responceQueue.isEmpty()) {
		    				Thread.sleep(10);
		    			}else {
		    				//Dequeue and send
		    				String item = responceQueue.poll();
		    	    	    if (item.equals("stop")){
		    	    	    	break;
		    	    	    }else {
		    	    	    	outToClient.writeBytes(item);
		    	    	    }
		    			}
		    	    }
			    
				} catch (Exception e) {
					// Any failure, such as a malformed request, is printed and the loop goes on to
					// accept the next client.
					e.printStackTrace();
				} finally {
					//Closing the socket closes its streams and ends the client's connection
					if(connectionSocket != null) {
						try {
							connectionSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			  }
		}
	}
	
	/**
	 * Registering with the updater here routes its callbacks into the queue; the server thread
	 * waits for start().
	 */
	private FirmwareUpdateServer() {
		updater = EspMavUpdater.getInstance();
		updater.addListener(this);
	}
	
	private static FirmwareUpdateServer instance = null;
	
    public static FirmwareUpdateServer getInstance() {
    	if(instance == null) {
    		instance = new FirmwareUpdateServer();
    	}
    	return instance;
    }

	/**
	 * A thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public void start() {
		serverThread.start();
	}	
}
