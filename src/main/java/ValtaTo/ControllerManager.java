/*
 * Tracks the controller reached over the main link and drives it toward requested states. Status
 * messages from PacketsCommutator are decoded into battery, switch, control-flag and mode fields.
 * They also refresh a connection timestamp and tell listeners which peers are alive. The public
 * setters only record a target. A 250 ms timer task compares each target with the last reported
 * state and resends the matching command until they agree, but only while the controller counts as
 * connected. Commands leave through the ConnectionsManager singleton.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// this class handles operations with the Controller connected to the PC
// implemented using observer pattern. Usage:
//        ControllerManager.addListener(<outputForm>);
//        <outputForm> should implement ControllerManagerListener interface

public class ControllerManager implements PacketsSubscriber {
    private List<ControllerManagerListener> listeners = new ArrayList<ControllerManagerListener>();

    public void addListener(ControllerManagerListener toAdd) {
        listeners.add(toAdd);
    }

    public void removeListener(ControllerManagerListener toRemove) {
        listeners.remove(toRemove);
    }

    private long lastControllerHbTimestampMs = 0;

    private float _controllerBatPercents = 0;
    private boolean _isControllerBatFull = false;
    private boolean _isControllerManualControlEnabled = true;
    private boolean _isControllerIMUControlEnabled = false;
    private boolean _isControllerHeadfreeEnabled = false;

    private boolean _manualControlTargetValue = true;
    /**
     * The target and reported modes both start at default, so no mode command is sent until a
     * setter changes the target.
     */
    private int _targetControllerMode = CONTROLLER_MODE_DEFAULT;

    private final static int CONTROLLER_MODE_DEFAULT = 0;
    private final static int CONTROLLER_MODE_DEVICE_FLASHING = 1;
    private final static int CONTROLLER_MODE_WIRE_DEVICE_FLASHING = 2;

    private int _controllerMode = CONTROLLER_MODE_DEFAULT;
    private int _controllerLeftSwitch = 0;
    private int _controllerRightSwitch = 0;


    private PacketsTransmitter _transmitter;
    private static ControllerManager _instance = null;
    private Timer cmdProcessingTimer;
    private boolean manualControlSwitchCmd = false;
    private boolean modeSwitchCmd = false;

    private ControllerManager() {
        // Only SYS_STATUS is handled in onReceiveMavPacket; STATUSTEXT packets reach it and fall
        // through the switch.
        PacketsCommutator.addSubscriber(this, msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS);
        PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
        
        _transmitter = ConnectionsManager.getInstance();
        // resends pending commands until the controller reports the target state
        TimerTask manualControlTask = new TimerTask() {
            @Override
            public void run() {
                if (isControllerConnected()) {
                    // Manual control is resent only while a request is pending; once the reported
                    // state matches, the pending flag clears and later mismatches are left alone.
                    if (manualControlSwitchCmd) {
                        if(_manualControlTargetValue != _isControllerManualControlEnabled) {
                            setManualControlState(_manualControlTargetValue);
                            System.out.println(String.format("send setManualControlState: %s",
                                    String.valueOf(_manualControlTargetValue)));
                        } else {
                            manualControlSwitchCmd = false;
                        }
                    }
                    // The mode is resent on every tick where it differs from the report, whether a
                    // request is pending or not; modeSwitchCmd is only cleared here.
                    if(_targetControllerMode != _controllerMode){
                        setControllerMode(_targetControllerMode);
                        System.out.println(String.format("send setControllerMode: %s",
                                String.valueOf(_targetControllerMode)));
                    } else {
                        if(modeSwitchCmd) {
                            modeSwitchCmd = false;
                        }
                    }
                }
            }
        };
        cmdProcessingTimer = new Timer();
        // The first run is immediate and later runs follow every 250 ms until stop() cancels the
        // timer.
        cmdProcessingTimer.schedule(manualControlTask, 0, 250);
    }

    public static ControllerManager getInstance()
    {
        if (_instance == null)
            _instance = new ControllerManager();

        return _instance;
    }

    public void stop() {
        cmdProcessingTimer.cancel();
    }

    public void enableManualControl() {
        manualControlSwitchCmd = true;
        _manualControlTargetValue = true;
    }

    public void disableManualControl() {
        manualControlSwitchCmd = true;
        _manualControlTargetValue = false;
    }

    public void setFlashingMode() {
        modeSwitchCmd = true;
        _targetControllerMode = CONTROLLER_MODE_DEVICE_FLASHING;
    }

    public void setWireFlashingMode() {
        modeSwitchCmd = true;
        _targetControllerMode = CONTROLLER_MODE_WIRE_DEVICE_FLASHING;
    }

    public void setDefaultMode() {
        modeSwitchCmd = true;
        _targetControllerMode = CONTROLLER_MODE_DEFAULT;
    }

    private void setManualControlState(boolean enabled) {
        msg_command_int msg = new msg_command_int();
        msg.command = 31011;
        msg.param1 = enabled ? 1 : 0;
        // Connection id 0 is not -1, so the sysid is not forced to 255, and an active id, if set,
        // replaces it.
        _transmitter.sendMavlinkPacket(msg.pack(), 0);
    }

    private void setControllerMode(int mode) {
        msg_command_int msg = new msg_command_int();
        msg.command = 31012;
        msg.param1 = mode;
        _transmitter.sendMavlinkPacket(msg.pack(), 0);
    }

    private void decodeControllerState(long status) {
        // In the status word, bits 0-2 hold the battery level in steps of 13.5, bit 3 the full
        // flag, bits 4-5 and 6-7 the two switches, bits 8-10 the manual, IMU and headfree flags,
        // and bits 16-23 the mode. For 0x10107 the battery is 7 * 13.5 = 94.5, logged as 94;
        // manual control is on and the mode is 1.
        _controllerBatPercents = 13.5f * (status & 0x7);
        _isControllerBatFull = (status & 0x8) > 0; //Bool
        _controllerLeftSwitch = (int)(status>> 4 & 0x3); //0 - 1 - 2
        _controllerRightSwitch = (int)(status>> 6 & 0x3); // 0 - 1 - 2
        _isControllerManualControlEnabled = (status & 0x100) > 0;
        _isControllerIMUControlEnabled = (status & 0x200) > 0;
        _isControllerHeadfreeEnabled = (status & 0x400) > 0;
        _controllerMode = (int)((status >> 16) & 0xFF);
        System.out.println(String.format("Controller: bat %d, lsw: %s, rsw: %s, man: %s, imu: %s, hf: %s, mode: %s",
                (int)_controllerBatPercents,
                String.valueOf(_controllerLeftSwitch),
                String.valueOf(_controllerRightSwitch),
                String.valueOf(_isControllerManualControlEnabled),
                String.valueOf(_isControllerIMUControlEnabled),
                String.valueOf(_isControllerHeadfreeEnabled),
                String.valueOf(_controllerMode)
                ));
    }

    private final static int CONNECTED_TIMEOUT_MS = 3000;
    public boolean isControllerConnected() {
        // Connected means a controller status arrived in the last 3000 ms; before the first one
        // the timestamp is 0, so the controller reads as disconnected.
        return System.currentTimeMillis() - lastControllerHbTimestampMs < CONNECTED_TIMEOUT_MS;
    }
    /**
     * Schedules the same packet repeats times, 50 ms apart starting at 0, each on its own Timer;
     * for 5 repeats the sends happen at 0, 50, 100, 150 and 200 ms. With broadcast, connection id
     * -1 makes ConnectionsManager set sysid 255.
     */
    private void sendPacketRepeats(final MAVLinkPacket packet, int repeats, final boolean broadcast){
        for (int i = 0; i < repeats; i++) {
            new Timer().schedule(
                    new TimerTask() {

                        @Override
                        public void run() {
                            _transmitter.sendMavlinkPacket(packet, broadcast ? -1 : 0);
                        }
                    }, 50 * i);
        }
    }
    private final static int ESPNOW_ERASE_BINDING_PARAM_INDEX = 5998;
    public void espNowEraseBindingData() {
        msg_param_map_rc msg = new msg_param_map_rc();
        msg.param_index = ESPNOW_ERASE_BINDING_PARAM_INDEX;
        // Five sends without broadcast, so an active id, if set, becomes the sysid.
        sendPacketRepeats(msg.pack(), 5, false);
    }
    private final static int MAX_PEERS_COUNT = 20;

    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        switch (packet.msgid)
        {
            case msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS:
            {
                msg_sys_status sysmsg = new msg_sys_status();
                sysmsg.unpack(packet.payload);
                System.out.println(String.format("SysState msg: sysid: %d, compid: %d",packet.sysid, packet.compid));
                // Only status from sysid 255 and compid 255 counts as the controller; other
                // senders are logged and otherwise ignored.
                if(packet.sysid == 255 && packet.compid == 255){
                    ArrayList<Integer> alivePeers = new ArrayList<Integer>();
                    // Alive peers are the indices 0-19 of the present field for which Utils.getBit
                    // returns non-zero.
                    for (int i = 0; i < MAX_PEERS_COUNT; i++) {
                        if (Utils.getBit(sysmsg.onboard_control_sensors_present, i) != 0) {
                            alivePeers.add(i);
                        }
                    }
                    // The enabled field carries the controller state word; it is decoded before
                    // the listeners run, and the timestamp is refreshed last.
                    decodeControllerState(sysmsg.onboard_control_sensors_enabled);
                    for (ControllerManagerListener subs: listeners) {
                        subs.updatePeerConnections(alivePeers);
                    }
                    lastControllerHbTimestampMs = System.currentTimeMillis();

                }
                break;
            }

        }
    }

    // all listeners need to implement this interface
    public interface ControllerManagerListener {
        // these methods are the different events and
        // need to pass relevant arguments related to the event triggered
        void updatePeerConnections(ArrayList<Integer> alivePeers);
    }

}
