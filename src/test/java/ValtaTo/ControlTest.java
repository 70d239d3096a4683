/*
 * Runs the whole core through Main.main and drives its control-side managers through two
 * LoopbackDevice ends, one on the main link and one on the ESP link. Each test sends MAVLink
 * packets with send, reads what the core emitted with receive and a timeout, and turns listener
 * callbacks into strings in the shared events queue. Helpers build STATUSTEXT and SYS_STATUS
 * packets and fetch the next COMMAND_INT with a given command. The tests share one core and its
 * singletons, so listeners added by one test stay registered for the later ones.
 */
package ValtaTo;

import static ValtaTo.LoopbackDevice.awaitEvent;
import static ValtaTo.LoopbackDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_manual_control;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;
import com.MAVLink.common.msg_rc_channels;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ControlTest {
    static LoopbackDevice device;
    static LoopbackDevice esp;
    /**
     * Callbacks from every test land here; clearing it before each test keeps earlier events away
     * from poll.
     */
    static BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        device = new LoopbackDevice(LoopbackDevice.MAIN).join();
        esp = new LoopbackDevice(LoopbackDevice.ESP);
    }

    @BeforeEach
    void clear() {
        events.clear();
    }

    static MAVLinkPacket statusText(int severity, String text) {
        msg_statustext msg = new msg_statustext();
        msg.severity = (short) severity;
        msg.setText(text);
        return msg.pack();
    }

    static MAVLinkPacket controllerStatus(long present, long state) {
        msg_sys_status msg = new msg_sys_status();
        msg.onboard_control_sensors_present = present;
        msg.onboard_control_sensors_enabled = state;
        MAVLinkPacket packet = msg.pack();
        packet.sysid = 255;
        packet.compid = 255;
        return packet;
    }

    // the next COMMAND_INT with this command as "param1 param2", or null
    static String command(int command) throws Exception {
        // COMMAND_INT packets with other commands are skipped. Each receive waits up to 1 s, so
        // null means no match before a 1 s gap. param1 1.0 and param2 0.0 give "1 0".
        msg_command_int msg = new msg_command_int();
        for (MAVLinkPacket packet; (packet = device.receive(msg_command_int.MAVLINK_MSG_ID_COMMAND_INT, 1000)) != null; ) {
            msg.unpack(packet.payload);
            if (msg.command == command) {
                return (int) msg.param1 + " " + (int) msg.param2;
            }
        }
        return null;
    }

    @Test
    void logsMonitorKeepsDeviceLogsBySeverity() throws Exception {
        // Severities 0, 1 and 2 are expected as DefaultLog, CompleteLog and ErrorLog, in the order
        // sent, each as type:line.
        LogsMonitor logs = LogsMonitor.getInstance();
        // The log is shared by all tests, so it is emptied first and the size check counts only
        // these three.
        logs.clearAll();
        logs.addListener(message -> events.add(message.type + ":" + message.line));
        for (int severity = 0; severity < 3; severity++) {
            device.send(statusText(severity, "log " + severity));
        }
        assertEquals("DefaultLog:log 0", events.poll(2, TimeUnit.SECONDS));
        assertEquals("CompleteLog:log 1", events.poll(2, TimeUnit.SECONDS));
        assertEquals("ErrorLog:log 2", events.poll(2, TimeUnit.SECONDS));
        assertEquals(3, logs.getLogMessages().size());
        logs.clearAll();
        assertTrue(logs.getLogMessages().isEmpty());
    }

    @Test
    void manualControlGoesOutUnlessBlocked() throws Exception {
        ManualController control = ManualController.getInstance();
        // While blocked, nothing may arrive within 300 ms.
        control.blockManualControl();
        control.sendManualControl((short) 1, (short) 2, (short) 3, (short) 4);
        assertNull(device.receive(msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL, 300));
        control.unlockManualControl();
        control.sendManualControl((short) 500, (short) -20, (short) 30, (short) -40);
        msg_manual_control msg = new msg_manual_control();
        msg.unpack(device.receive(msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL, 2000).payload);
        // Arguments (500, -20, 30, -40) are expected as x = 30, y = -40, z = 500, r = -20, so the
        // third and fourth arguments land in x and y.
        assertEquals(List.of(30, -40, 500, -20), List.of((int) msg.x, (int) msg.y, (int) msg.z, (int) msg.r));
    }

    @Test
    void controllerStateAndCommandsResentUntilReported() throws Exception {
        ControllerManager controller = ControllerManager.getInstance();
        controller.addListener(peers -> events.add(peers.toString()));
        assertFalse(controller.isControllerConnected());
        // present = 0b1001 has bits 0 and 3 set, matching the expected peer list [0, 3].
        device.send(controllerStatus(0b1001, 0x100));
        assertEquals("[0, 3]", events.poll(2, TimeUnit.SECONDS));
        assertTrue(waitFor(controller::isControllerConnected, 1000));

        controller.disableManualControl();
        assertEquals("0 0", command(31011));
        // A second identical command shows it is resent while the reported state differs. Once
        // SYS_STATUS reports the matching state, drain drops queued copies and none follows within
        // a second.
        assertEquals("0 0", command(31011));
        device.send(controllerStatus(0b1001, 0));
        device.drain();
        assertNull(command(31011));

        controller.setFlashingMode();
        // The same resend-until-reported pattern holds for flashing mode, with param1 1 and the
        // state 1 << 16.
        assertEquals("1 0", command(31012));
        assertEquals("1 0", command(31012));
        device.send(controllerStatus(0b1001, 1 << 16));
        device.drain();
        assertNull(command(31012));

        controller.espNowEraseBindingData();
        msg_param_map_rc msg = new msg_param_map_rc();
        // At least five PARAM_MAP_RC messages with the same index are expected, so this request is
        // repeated too.
        for (int i = 0; i < 5; i++) {
            msg.unpack(device.receive(msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC, 1000).payload);
            assertEquals(5998, msg.param_index);
        }
        // without SYS_STATUS for 3 s the controller counts as gone
        assertTrue(waitFor(() -> !controller.isControllerConnected(), 3500));
    }

    @Test
    void rcChannelsValuesMapAndPpm() throws Exception {
        // A fresh instance built on the shared ConnectionsManager, so its listener starts empty.
        RcChannelsManager rc = new RcChannelsManager(ConnectionsManager.getInstance());
        rc.addListener(new RcChannelsSubscriber() {
            public void rcChannelsMapReceived(RcChannelMapInfo[] infos, int count) {
                events.add(count + " " + infos[1].paramName + " " + infos[1].paramIndex + " " + infos[1].scale);
            }
            public void rcChannelValuesReceived(int[] values, int count) {
                events.add(Arrays.toString(Arrays.copyOf(values, count)));
            }
        });
        msg_rc_channels channels = new msg_rc_channels();
        // chancount 2 makes the manager report two values, and the listener copies exactly count
        // entries.
        channels.chancount = 2;
        channels.chan1_raw = 1100;
        channels.chan2_raw = 1900;
        device.send(channels.pack());
        assertEquals("[1100, 1900]", events.poll(2, TimeUnit.SECONDS));

        rc.setRcChannelMapInfo((short) 1, "Gain", (short) 4, 0.5f);
        msg_param_map_rc map = new msg_param_map_rc();
        // At least three mapping messages are expected, and the last one read is checked.
        for (int i = 0; i < 3; i++) {
            map.unpack(device.receive(msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC, 1000).payload);
        }
        assertEquals("1 Gain 4 0.5", map.parameter_rc_channel_index + " " + map.getParam_Id() + " " + map.param_index + " " + map.scale);
        // An echo for channel 1 alone gives no map event within 300 ms. After channel 0 is echoed
        // as well, the listener gets count 2 with channel 1's entry.
        device.send(map.pack());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        map.parameter_rc_channel_index = 0;
        device.send(map.pack());
        assertEquals("2 Gain 4 0.5", events.poll(2, TimeUnit.SECONDS));
        // index -1 names the parameter by its id
        map.parameter_rc_channel_index = 1;
        // The entry with index -1 is reported as -1.
        map.param_index = -1;
        device.send(map.pack());
        assertEquals("2 Gain -1 0.5", events.poll(2, TimeUnit.SECONDS));
        // A scale of 0.000005 is rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new RcChannelMapInfo((short) 0, "Gain", (short) 0, 0.000005f));

        rc.enableRcChannelsInfoStreaming();
        // Enabling and disabling streaming send the same command and first parameter; only the
        // second changes, from 50000 to -1.
        assertEquals("65 50000", command(511));
        device.drain();
        rc.disableRcChannelsInfoStreaming();
        assertEquals("65 -1", command(511));

        msg_param_value ppm = new msg_param_value();
        // 7 bytes is the length of "Use PPM"; the zero bytes after it end the name, and
        // param_count 1 makes this single value the complete list.
        System.arraycopy("Use PPM".getBytes(), 0, ppm.param_id, 0, 7);
        ppm.param_count = 1;
        device.send(ppm.pack());
        assertTrue(waitFor(ParametersManager.getInstance()::isAllParamsReceived, 2000));
        assertFalse(rc.isControlByPPM_Enabled());
        // Enabling flips the flag at once and sends PARAM_SET "Use PPM" with 1.0.
        rc.enableControlByPPM();
        assertTrue(rc.isControlByPPM_Enabled());
        msg_param_set set = new msg_param_set();
        set.unpack(device.receive(msg_param_set.MAVLINK_MSG_ID_PARAM_SET, 1000).payload);
        assertEquals("Use PPM 1.0", Utils.getTextFromBytes(set.param_id) + " " + set.param_value);
        rc.disableControlByPPM();
        assertFalse(rc.isControlByPPM_Enabled());
    }

    @Test
    void wifiSettingsGoToTheEspAndRepliesReachListeners() throws Exception {
        WifiSettingsManager wifi = new WifiSettingsManager(ConnectionsManager.getInstance());
        // The recorder turns each callback into name[args], as the assertions below show.
        wifi.addListener(LoopbackDevice.recorder(WifiSettingsListener.class, events));
        wifi.writeSSID_Pass("Net", "12345678");
        wifi.setWifiChannel("6");
        wifi.readSSID_Pass();
        wifi.restartWiFi();
        wifi.resetToRandomSSID();
        msg_statustext msg = new msg_statustext();
        // The STATUSTEXT messages on the ESP link are expected in the order of the calls above.
        for (String text : new String[] {"ESP:setAuth:Net,12345678;", "ESP:setChan:6", "ESP:ssid_pass_request", "ESP:reboot", "ESP:setRandomSSID"}) {
            msg.unpack(esp.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000).payload);
            assertEquals(text, msg.getText());
        }
        esp.send(statusText(0, "ESP.auth:Home:secret99"));
        esp.send(statusText(0, "ESP.wifiChan:11"));
        assertEquals("authSettingsChanged[Home, secret99]", awaitEvent(events, "auth", 2000));
        assertEquals("wifiChannelChanged[11]", awaitEvent(events, "wifi", 2000));
        // getSSID returns the SSID from the device's reply, not the one written.
        assertEquals("Home", wifi.getSSID());

        assertEquals(WifiSettingsManager.AuthSettingsValidationStatus.ALL_OK, wifi.isSSID_PassValid("Net", "12345678"));
        // 19 characters is too long for both SSID and password. With an empty SSID and a
        // four-character password, TOO_SHORT_PASS is the expected result.
        assertEquals(WifiSettingsManager.AuthSettingsValidationStatus.TOO_LONG_SSID, wifi.isSSID_PassValid("x".repeat(19), "12345678"));
        assertEquals(WifiSettingsManager.AuthSettingsValidationStatus.TOO_SHORT_SSID, wifi.isSSID_PassValid("", "12345678"));
        assertEquals(WifiSettingsManager.AuthSettingsValidationStatus.TOO_LONG_PASS, wifi.isSSID_PassValid("Net", "x".repeat(19)));
        assertEquals(WifiSettingsManager.AuthSettingsValidationStatus.TOO_SHORT_PASS, wifi.isSSID_PassValid("", "1234"));
    }
}
