/*
 * Sends manual control commands as MAVLink MANUAL_CONTROL packets on connection 0, unless sending
 * has been blocked.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_manual_control;

public class ManualController {	
	private static ManualController instance = null;
	private PacketsTransmitter transmitter;
	
	/**
	 * Volatile, so a block set on one thread applies to the next send on another.
	 */
	private volatile boolean isManualControlBlocked = false;
	
    private ManualController() {
    	transmitter = ConnectionsManager.getInstance();
    }
    
    public static ManualController getInstance() {
    	if(instance == null) {
    		instance = new ManualController();
    	}
    	return instance;
    }

    public void blockManualControl() {
    	isManualControlBlocked = true;
    }
    
    public void unlockManualControl() {
    	isManualControlBlocked = false;
    }
       
    // x - roll, y - pitch, z - throttle, r - yaw 
    public synchronized void sendManualControl(short thr, short yawRate, short rollSetPoint, short pitchSetPoint) {
    	// While blocked, commands are dropped without any notice to the caller.
    	if(isManualControlBlocked) return;
    	
    	msg_manual_control msg = new msg_manual_control();    	
		// Argument order differs from field order: roll goes to x, pitch to y, throttle to z and
		// yaw rate to r.
		msg.x = rollSetPoint; 
		msg.y = pitchSetPoint;
		msg.z = thr;		
		msg.r = yawRate;
		
		msg.buttons = 0;
		msg.target = 0;
		
		MAVLinkPacket packet = msg.pack();
		final int defaultConnectionID = 0;
		transmitter.sendMavlinkPacket(packet, defaultConnectionID);
		
    }	
}
