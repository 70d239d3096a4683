/*
 * Builds the single firmware data sender used for ESP or STM updates and loads it with firmware
 * bytes. It refuses while a mission runs or while an earlier sender is still running. Both public
 * builders go through _tryToCreateSender, which records why a request was refused in _lastReason
 * and keeps an accepted sender as the active one, so callers that get null read the reason
 * afterwards. If reading the file fails, the active sender is dropped and null is returned.
 */
package ValtaTo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

//Firmware data sender factory creates senders - only one can be running at once
//This is a singleton class
public class FirmwareDataSenderFactory {

	static final int ESP_SYSTEM_ID = 1;
	static final int STM_SYSTEM_ID = 2;
	static final int ESP_FRAME_SIZE = 2700; //Frame size to transmit
	static final int STM_FRAME_SIZE = 2700; //Frame size to transmit
    
    private static FirmwareDataSenderFactory _instance = null;
    private FirmwareDataSender _dataSender = null;
    public enum RejectedReason  {NOT_REJECTED, UPDATE_ALREADY_RUNNING, MISSION_IS_RUNNING}; 
    private RejectedReason _lastReason = RejectedReason.NOT_REJECTED;
    
    private FirmwareDataSenderFactory() {
    	
    }
    
    public static FirmwareDataSenderFactory getInstance() {
    	if(_instance == null) {
    		_instance = new FirmwareDataSenderFactory();
    	}
    	return _instance;
    }
    
    public FirmwareDataSender tryToCreateEspFirmwareSender(File file) {
    	// ESP firmware is queued as a single packet holding the whole file; false is the packet
    	// mode passed to the sender.
    	FirmwareDataSender sender = _tryToCreateSender(ESP_FRAME_SIZE, ESP_SYSTEM_ID, false);
    	if(sender != null) {
    		// The buffer is sized from the file length, and readFully throws if fewer bytes can be
    		// read, which sends control to the catch.
    		byte[] fileData = new byte[(int) file.length()];
    		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
    		    dis.readFully(fileData);
    		    dis.close();
    		    
    		    sender.addDataPacket(fileData);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			// Clearing _dataSender as well as the local keeps getActiveSender from returning a
    			// sender without data; _lastReason stays NOT_REJECTED, so callers see no refusal
    			// reason.
    			_dataSender = null;
    			sender = null;
    		}
    	}
    	return sender;
    }
    

    public FirmwareDataSender tryToCreateStmFirmwareSender(File file) {
    	FirmwareDataSender sender = _tryToCreateSender(STM_FRAME_SIZE, STM_SYSTEM_ID, true);
    	if(sender != null) {
    		 try (BufferedReader br = new BufferedReader(new FileReader(file))) {
	    	      
	    	      String firmwareDataLine;
	    	      while ((firmwareDataLine = br.readLine()) != null) {
	    	    	  // Each line loses its first character and the rest is decoded from hex; each
	    	    	  // kept line becomes one packet.
	    	    	  byte[] firmwareDataLineBytes = Utils.hexStringToByteArray(firmwareDataLine.substring(1, firmwareDataLine.length()));
	    	    	  if(firmwareDataLineBytes[0] != 0) {//Skip lines whose first byte is zero
	    	    		  // The first byte is reduced by one before queuing, so a line decoding to
	    	    		  // 05 A1 ... is queued as 04 A1 ....
	    	    		  firmwareDataLineBytes[0]--;
		    	    	  sender.addDataPacket(firmwareDataLineBytes);		    	    	  
	    	    	  }
	    	      }
	    	      br.close();
	    	      
    		 } catch(Exception e) {
    			 e.printStackTrace();
    			 _dataSender = null;
    			 sender = null;
    		 }
    	}
    	return sender;
    }
    
    public RejectedReason getLastRejectedReason() {
    	return _lastReason;
    }
    
    public FirmwareDataSender getActiveSender() {
    	return _dataSender;
    }
    
    /**
     * The mission check comes first, so a running mission and a running sender together report
     * MISSION_IS_RUNNING. A finished or absent sender is replaced, and _lastReason is reset on
     * success so an older refusal is not reported later.
     */
    private FirmwareDataSender _tryToCreateSender(int frameSize, int systemId, boolean solidPacketMode) {
    	if(!SystemManager.getInstance().isMissionRunning()) { //No mission
    		if(_dataSender == null || !_dataSender.isRunning()) { //No running sender
    			_dataSender = new FirmwareDataSender(frameSize, systemId, solidPacketMode);
    			_lastReason = RejectedReason.NOT_REJECTED;
    			return _dataSender;
    		}else {//Another sender is still running
    			_lastReason = RejectedReason.UPDATE_ALREADY_RUNNING;
    			return null;
    		}
    	}else {
    		//System is busy now - sender can't be created
    		_lastReason = RejectedReason.MISSION_IS_RUNNING;
    		return null;
    	}
    }
    
}
