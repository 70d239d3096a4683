/*
 * Checks the parameter layer against a simulated device: a daemon thread answers
 * PARAM_REQUEST_READ and PARAM_SET from a four-entry table and records what it received.
 * ParamService, ParametersManager, HardwareMonitor, LEDsManager and OnboardParameter are all
 * checked against that table. The values array is shared by the device thread and the tests, so a
 * value a test writes there is what the device reports next. ParamService events are recorded from
 * before the device joins, so the first full sync is captured.
 */
package ValtaTo;

import static ValtaTo.LoopbackDevice.awaitEvent;
import static ValtaTo.LoopbackDevice.recorder;
import static ValtaTo.LoopbackDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParamsTest {
    static final String[] NAMES = {"Gain", "FrontLed", "BackLed", "HM:imu"};
    /**
     * HM:imu's default is the float with bit pattern 0b010, which the monitor test expects to read
     * as available but not self-tested.
     */
    static final float[] DEFAULTS = {1, 0, 0, Float.intBitsToFloat(0b010)};
    /**
     * The device's current values, written by the device thread on PARAM_SET and by tests
     * directly.
     */
    static float[] values = DEFAULTS.clone();
    static LoopbackDevice device;
    // PARAM_SET "name=value" and requests by name "?name" that the device received
    static BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        // Registered before join so that the first wholeParamsListReceived is not missed.
        ParamService.getInstance().addListener(recorder(ParamService.ParamServiceListener.class, events));
        device = new LoopbackDevice(LoopbackDevice.MAIN).join();
        Thread thread = new Thread(ParamsTest::playDevice);
        // Runs as a daemon so its endless loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @BeforeEach
    void clear() {
        received.clear();
    }

    // name, value, index and the bounds -100..100 in the last four bytes of param_id
    static MAVLinkPacket paramValue(int index) {
        msg_param_value msg = new msg_param_value();
        msg.param_value = values[index];
        msg.param_count = NAMES.length;
        msg.param_index = index;
        // Copies the name's characters; all names are ASCII and at most 8 long, so they end before
        // the bound bytes at 12.
        System.arraycopy(NAMES[index].getBytes(), 0, msg.param_id, 0, NAMES[index].length());
        // The bounds are big-endian 16-bit values: -100 is 0xFF9C in bytes 12 and 13, and 100 is
        // 0x0064 in bytes 14 and 15, with byte 14 left at 0.
        msg.param_id[12] = (byte) 0xFF;
        msg.param_id[13] = (byte) 0x9C;
        msg.param_id[15] = 100;
        return msg.pack();
    }

    // The device answers a request by index, or by name for index -1, and a set with the value
    // it keeps: the new one, or its default for Float.MAX_VALUE
    static void playDevice() {
        try {
            while (true) {
                // Accepts any message id; a null after 1 s just loops again.
                MAVLinkPacket packet = device.receive(-1, 1000);
                int index = -1;
                if (packet != null && packet.msgid == msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ) {
                    msg_param_request_read msg = new msg_param_request_read();
                    msg.unpack(packet.payload);
                    String name = Utils.getTextFromBytes(msg.param_id);
                    // A request with a negative param_index is looked up by name; an unknown name
                    // gives -1 and gets no answer.
                    index = msg.param_index >= 0 ? msg.param_index : Arrays.asList(NAMES).indexOf(name);
                    if (msg.param_index < 0) {
                        received.add("?" + name);
                    }
                } else if (packet != null && packet.msgid == msg_param_set.MAVLINK_MSG_ID_PARAM_SET) {
                    msg_param_set msg = new msg_param_set();
                    msg.unpack(packet.payload);
                    String name = Utils.getTextFromBytes(msg.param_id);
                    // Float's toString makes entries such as Gain=7.0.
                    received.add(name + "=" + msg.param_value);
                    index = Arrays.asList(NAMES).indexOf(name);
                    if (index >= 0) {
                        // The device restores the default only for Float.MAX_VALUE, which is how
                        // restoreDefaultValue below ends at the default.
                        values[index] = msg.param_value == Float.MAX_VALUE ? DEFAULTS[index] : msg.param_value;
                    }
                }
                // Also keeps a requested index beyond the table from being answered.
                if (index >= 0 && index < NAMES.length) {
                    device.send(paramValue(index));
                }
            }
        } catch (Exception e) {
            // Any failure ends the simulated device, and after that no request gets an answer.
            e.printStackTrace();
        }
    }

    @Test
    void paramServiceSyncsTheTableAndResendsUntilEchoed() throws Exception {
        ParamService service = ParamService.getInstance();
        // The service fetches the whole table on its own once the device has joined.
        assertNotNull(awaitEvent(events, "wholeParamsListReceived", 3000));
        assertEquals(Set.of(NAMES), service.getAllParams().keySet());
        assertEquals(-100, service.getAllParams().get("Gain").getMin());
        assertEquals(100, service.getAllParams().get("Gain").getMax());

        assertTrue(service.modifyParameterValue("Gain", 5));
        // The last argument of paramAcked is false for a change and true for a restore.
        assertTrue(awaitEvent(events, "paramAcked", 2000).endsWith("false]"));
        assertNotNull(awaitEvent(events, "allAcked", 1000));
        // Reads the device's own table, so the PARAM_SET really arrived.
        assertEquals(5, values[0]);

        assertTrue(service.restoreDefaultValue("Gain"));
        assertTrue(awaitEvent(events, "paramAcked", 2000).endsWith("true]"));
        // The device answered the restore with the default 1, which became the new value.
        assertEquals(1, service.getAllParams().get("Gain").getNewValue());
    }

    @Test
    void parametersManagerLoadsChangesAndRequests() throws Exception {
        // a second initialize, as after a reconnect
        ParametersManager.initialize(ConnectionsManager.getInstance());
        ParametersManager manager = ParametersManager.getInstance();
        BlockingQueue<String> loaded = new LinkedBlockingQueue<>();
        manager.addListener(recorder(ParametersTuningSubscriber.class, loaded));
        manager.setAutoSendingMode(true);
        manager.setAutoSendingMode(false);
        // The mode ends up on; it is switched both ways before loading.
        manager.setAutoSendingMode(true);
        manager.startLoadParams();
        assertNotNull(awaitEvent(loaded, "allParamsReceived", 3000));
        // Min and max come from bytes 12 to 15 of param_id, as paramValue builds them.
        assertEquals(4, manager.getParamsList().size());
        assertEquals(-100, manager.getParamsList().get(0).minValue);
        assertEquals(100, manager.getParamsList().get(0).maxValue);

        // a value the device reports after the table is complete refreshes the copy
        values[0] = 3;
        manager.updateParamsValues();
        assertTrue(waitFor(() -> manager.getParamValue("Gain") == 3, 2000));

        // auto-send mode sends a change until the device echoes it
        manager.changeParam("Gain", 7);
        assertEquals("Gain=7.0", received.poll(2, TimeUnit.SECONDS));
        // No second PARAM_SET arrives within 300 ms, because the device's echo ends the resending
        // and leaves the counter at 0.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, manager.getParamsList().get(0).isChangedSendCounter);

        manager.setAutoSendingMode(false);
        manager.changeParam("Gain", 8);
        // In manual mode a change waits until sendChangedParams.
        manager.sendChangedParams();
        assertEquals("Gain=8.0", received.poll(2, TimeUnit.SECONDS));
        // Sending a change does not report the whole table again.
        assertNull(awaitEvent(loaded, "allParamsReceived", 300));

        // Index -1 makes the request go by name, which the device records as "?HM:imu".
        manager.requestParam("HM:imu", (short) -1);
        assertEquals("?HM:imu", received.poll(2, TimeUnit.SECONDS));
        // Closing the ESP device at the end frees port 5610.
        try (LoopbackDevice esp = new LoopbackDevice(LoopbackDevice.ESP)) {
            manager.requestEspParam("Gain", (short) -1);
            msg_param_request_read msg = new msg_param_request_read();
            msg.unpack(esp.receive(msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ, 2000).payload);
            assertEquals("Gain", Utils.getTextFromBytes(msg.param_id));
        }
    }

    @Test
    void hardwareMonitorGivesDeviceStatusBits() throws Exception {
        // Waits for the first sync so the first status comes from the default 0b010.
        assertTrue(waitFor(() -> ParamService.getInstance().isAllSynchronized(), 3000));
        BlockingQueue<DeviceStatusInfo> infos = new LinkedBlockingQueue<>();
        HardwareMonitor.getInstance().addListener(infos::add);
        assertEquals(Map.of("is_dev_available", 1, "is_dev_selftest_passed", 0), status(infos.poll(1, TimeUnit.SECONDS)));

        // 0b110 sets both reported bits; 0b100 below keeps only the self-test one.
        ParamService.getInstance().modifyParameterValue("HM:imu", Float.intBitsToFloat(0b110));
        assertEquals(Map.of("is_dev_available", 1, "is_dev_selftest_passed", 1), status(infos.poll(2, TimeUnit.SECONDS)));

        // a status the device reports on its own reaches the subscribers too
        values[3] = Float.intBitsToFloat(0b100);
        // Sent without any request, as a value the device reports on its own.
        device.send(paramValue(3));
        assertEquals(Map.of("is_dev_available", 0, "is_dev_selftest_passed", 1), status(infos.poll(2, TimeUnit.SECONDS)));
    }

    /**
     * Pairs each title with the value at the same position; the name is HM:imu without its prefix.
     */
    static Map<String, Integer> status(DeviceStatusInfo info) {
        assertEquals("imu", info.getName());
        Map<String, Integer> status = new HashMap<>();
        Iterator<DeviceStatusInfo.DeviceStatusValue> values = info.getValues().iterator();
        for (String title : info.getTitles()) {
            status.put(title, values.next().value);
        }
        return status;
    }

    @Test
    void ledColoursAreSentAsParameterBits() throws Exception {
        assertTrue(waitFor(() -> ParamService.getInstance().isAllSynchronized(), 3000));
        // FrontLed gets the first colour and BackLed the second.
        new LEDsManager().setLEDsColors(0x00FF8000, 0x000000FF);
        // Each colour travels as the bit pattern of a float parameter, so the check compares bits
        // rather than float values.
        assertTrue(waitFor(() -> Float.floatToIntBits(values[1]) == 0x00FF8000 && Float.floatToIntBits(values[2]) == 0xFF, 2000));
        assertTrue(waitFor(() -> ParamService.getInstance().getAllParams().get("BackLed").isAcked(), 1000));
    }

    @Test
    void parameterRules() throws Exception {
        // a change is acked only by its own value; a restore accepts any value
        OnboardParameter param = new OnboardParameter("P", 0, 1);
        // modifyValue(1) reports no change, so 1 is the value the parameter holds.
        assertFalse(param.modifyValue(1));
        assertTrue(param.modifyValue(2));
        assertFalse(param.tryAckNewValue(3));
        assertTrue(param.tryAckNewValue(2));
        // A restore is accepted once; repeating it while it is pending returns false.
        assertTrue(param.restoreDefaultValue());
        assertFalse(param.restoreDefaultValue());
        assertTrue(param.tryAckNewValue(9));
        // a value the device changed itself replaces a pending one
        param.modifyValue(4);
        assertTrue(param.isValueUpdated(6));
        assertTrue(param.isAcked());
        assertEquals(6, param.getNewValue());
        // the confirmed value set back before the ack replaces the pending one
        assertTrue(param.modifyValue(7));
        assertTrue(param.modifyValue(6));
        assertEquals(6, param.getNewValue());

        // an unknown name, or the current value again, marks nothing to send
        ParametersManager manager = ParametersManager.getInstance();
        manager.setAutoSendingMode(true);
        manager.startLoadParams();
        // Loads the table first so that Gain is known and its value can be read.
        assertTrue(waitFor(manager::isAllParamsReceived, 3000));
        manager.setAutoSendingMode(false);
        manager.changeParam("Nope", 1);
        manager.changeParam("Gain", manager.getParamValue("Gain"));
        manager.sendChangedParams();
        // No PARAM_SET reaches the device within 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }
}
