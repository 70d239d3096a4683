/*
 * Checks StmMavUpdater's firmware transfer against an STM that playFlash simulates over a
 * LoopbackDevice. Each test calls flashFirmware with hex record lines, playFlash answers the
 * LOG_DATA packets, and the test then compares the offsets seen and the events recorded. start
 * runs Main once, joins the device and registers one listener that feeds the static events queue,
 * and drain empties both the device and the queue before each test. The last test drives
 * OTA_Manager over plain UDP sockets instead.
 */
package ValtaTo;

import static ValtaTo.LoopbackDevice.awaitEvent;
import static ValtaTo.LoopbackDevice.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StmMavUpdaterTest {
    static LoopbackDevice device;
    static BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // six 16-byte records, one of 8 bytes and the end record; each checksum is the line's index
    static List<String> hexLines = new ArrayList<>();
    // finish packets that the device answers with FLASHING_YET before its FINISHED
    static int flashingYetReplies;

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        device = new LoopbackDevice(LoopbackDevice.MAIN).join();
        for (int i = 0; i < 6; i++) {
            // Example: i = 2 gives ":10", address 0020, type 00, fifteen zero bytes then 03, and
            // 02 as the final byte, so every line ends with its own index.
            hexLines.add(String.format(":10%04X00%032X%02X", i * 16, i + 1, i));
        }
        hexLines.add(":08006000010203040506070806");
        hexLines.add(":00000001FF");
        // Registered once here, so the events of every test land in the same queue.
        StmMavUpdater.getInstance().addListener(LoopbackDevice.recorder(StmMavUpdater.StmMavUpdaterListener.class, events));
    }

    @BeforeEach
    void drain() throws Exception {
        // Emptying both keeps late packets or events from an earlier test from being read as this
        // test's.
        device.drain();
        events.clear();
    }

    // Plays the STM: answers each start, checks the CRC32 and size bytes of every packet, asks
    // `repeats` times for line 5 again, hashes bytes 1..data[0]+1 of the first packet of each line
    // in a pass and answers FINISHED 1 when the MD5 text matches. Returns the lines received.
    static List<Long> playFlash(int lastLine, int repeats) throws Exception {
        // Every LOG_DATA offset in arrival order, including start packets, resends and each finish
        // packet.
        List<Long> lines = new ArrayList<>();
        msg_log_data msg = new msg_log_data();
        MessageDigest md = null;
        // -1 lets the first data packet of a pass be hashed. A packet whose ofs is not above it is
        // a resend and is skipped, so in the first test the second 5 and 6 leave the digest alone.
        long hashedLine = -1;
        MAVLinkPacket packet;
        // receive gives null after 3000 ms without a packet, which ends the loop; the break after
        // FINISHED is the other way out.
        while ((packet = device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 3000)) != null) {
            msg.unpack(packet.payload);
            byte[] bytes = LoopbackDevice.checkedBytes(msg);
            lines.add(msg.ofs);
            if (msg.count == 0) {
                md = MessageDigest.getInstance("MD5");
                hashedLine = -1;
                device.send(reply(0, 1, 1));
            } else if (msg.ofs == lastLine && flashingYetReplies-- > 0) {
                device.send(reply(0, 4, 0));
            } else if (msg.ofs == lastLine) {
                // Signum 1 reads the digest as positive, and %032x pads it to exactly 32 lowercase
                // hex digits to compare with the finish packet's text.
                String md5 = String.format("%032x", new BigInteger(1, md.digest()));
                device.send(reply(0, 5, md5.equals(new String(bytes)) ? 1 : 0));
                break;
            } else if (msg.ofs > hashedLine) {
                // a packet ends with the checksum of its last line
                assertEquals(msg.ofs + msg.count - 1, bytes[bytes.length - 1]);
                md.update(bytes, 1, bytes[0] + 1);
                hashedLine = msg.ofs;
            }
            if (msg.ofs == 5 && repeats-- > 0) {
                device.send(reply(0, 2, 5));
            }
        }
        return lines;
    }

    @Test
    void flashesHexLinesSteeredByTheDevice() throws Exception {
        StmMavUpdater.getInstance().flashFirmware(hexLines);
        assertEquals(List.of(7L, 0L, 5L, 6L, 5L, 6L, 7L), playFlash(7, 1));
        assertNotNull(awaitEvent(events, "stmUpdateStarted", 1000));
        assertEquals("stmUpdateProgress[0.71]", awaitEvent(events, "stmUpdateProgress", 1000));
        assertEquals("stmUpdateFinished[COMPLETED]", awaitEvent(events, "stmUpdateFinished", 1000));
    }

    @Test
    void tenRepeatRequestsOfOneLineRestartTheTransfer() throws Exception {
        StmMavUpdater.getInstance().flashFirmware(hexLines);
        List<Long> lines = playFlash(7, 11);
        // a new start after the tenth repeat of line 5, then a whole pass
        assertEquals(2, lines.stream().filter(line -> line == 0).count());
        assertEquals(List.of(7L, 0L, 5L, 6L, 7L), lines.subList(lines.size() - 5, lines.size()));
        assertEquals("stmUpdateFinished[COMPLETED]", awaitEvent(events, "stmUpdateFinished", 1000));

        // five restarts in a row end the run as failed
        StmMavUpdater.getInstance().flashFirmware(hexLines);
        // With every line-5 packet answered by a repeat request, playFlash returns once the
        // program stops sending for 3000 ms.
        playFlash(7, Integer.MAX_VALUE);
        assertEquals("stmUpdateFinished[FAILED]", awaitEvent(events, "stmUpdateFinished", 1000));
    }

    @Test
    void finishPacketIsSentAgainWhileTheDeviceIsStillFlashing() throws Exception {
        // The first finish packet uses this up, which is why 7 appears twice at the end of the
        // expected list.
        flashingYetReplies = 1;
        StmMavUpdater.getInstance().flashFirmware(hexLines);
        assertEquals(List.of(7L, 0L, 5L, 6L, 7L, 7L), playFlash(7, 0));
        assertEquals("stmUpdateFinished[COMPLETED]", awaitEvent(events, "stmUpdateFinished", 1000));
    }

    @Test
    void flashRightAfterStopRunsAlone() throws Exception {
        StmMavUpdater updater = StmMavUpdater.getInstance();
        updater.flashFirmware(hexLines);
        // Takes the start packet and, after the start answer, the first data packet, so stop
        // interrupts a run that is already sending lines.
        device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 1000);
        device.send(reply(0, 1, 1));
        device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 1000);
        updater.stop();
        updater.flashFirmware(hexLines);
        assertEquals(List.of(7L, 0L, 5L, 6L, 7L), playFlash(7, 0));
        assertEquals("stmUpdateFinished[COMPLETED]", awaitEvent(events, "stmUpdateFinished", 1000));
    }

    @Test
    void fullRecordsRightBeforeTheEndRecordAreSent() throws Exception {
        List<String> fourRecords = new ArrayList<>(hexLines.subList(0, 4));
        fourRecords.add(":00000001FF");
        StmMavUpdater.getInstance().flashFirmware(fourRecords);
        assertEquals(List.of(4L, 0L, 4L), playFlash(4, 0));
        assertEquals("stmUpdateFinished[COMPLETED]", awaitEvent(events, "stmUpdateFinished", 1000));
    }

    @Test
    void noAnswerGivesNotRespond() throws Exception {
        StmMavUpdater.getInstance().flashFirmware(hexLines);
        assertNotNull(awaitEvent(events, "stmUpdateNotRespond", 7000));
    }

    @Test
    void otaManagerSendsHexToTheDeviceAddress() throws Exception {
        OTA_Manager ota = OTA_Manager.getInstance();
        ota.addListener(LoopbackDevice.recorder(OTA_Manager.OtaUpdateStatusListener.class, events));
        ota.initConnectionInfo(14600, 14601, InetAddress.getLoopbackAddress());
        // While another socket holds port 14600 on loopback, the update is expected to report
        // failure.
        try (DatagramSocket taken = new DatagramSocket(14600, InetAddress.getLoopbackAddress())) {
            ota.updateSTM(hexLines, false);
            assertEquals("updateComplete[false]", awaitEvent(events, "updateComplete", 1000));
        }

        // a device that does not answer
        ota.updateSTM(hexLines, false);
        assertEquals("updateComplete[false]", awaitEvent(events, "updateComplete", 5000));

        // a device that acknowledges with 0x79 as it goes
        try (DatagramSocket device = new DatagramSocket()) {
            new Thread(() -> {
                // Closing the socket at the end of the try block ends this loop. A send that fails
                // meanwhile is ignored, and the next check then sees the socket closed.
                while (!device.isClosed()) {
                    try {
                        device.send(new DatagramPacket("79".getBytes(), 2, InetAddress.getLoopbackAddress(), 14601));
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
            }).start();
            ota.updateSTM(hexLines, false);
            // The prefix includes 100, so only the full-progress status matches it.
            assertEquals("statusUpdated[100, true]", awaitEvent(events, "statusUpdated[100", 5000));
            assertEquals("updateComplete[true]", awaitEvent(events, "updateComplete", 2000));
        }
    }
}
