/*
 * Runs firmware uploads end to end against a loopback device that plays the firmware side of the
 * protocol. Each test gets a sender from the singleton factory, either directly or through the TCP
 * server on port 3333. playTransfer then answers the start message, rebuilds the streamed bytes
 * from their offsets and asks for frame after frame until the file is complete. A recorder proxy
 * writes every listener callback into events. The static queues and counters are shared between
 * playTransfer and the assertions, so drain resets them before each test.
 */
package ValtaTo;

import static ValtaTo.LoopbackDevice.awaitEvent;
import static ValtaTo.LoopbackDevice.reply;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.OperationsException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FirmwareDataSenderTest {
    static LoopbackDevice device;
    static BlockingQueue<String> events = new LinkedBlockingQueue<>();
    static FirmwareDataSenderFactory factory;
    /**
     * Filled from a Random seeded with 2, so every run uploads the same 6000 bytes and the ESP
     * test can compare them byte for byte.
     */
    static byte[] firmware = new byte[6000];
    static File binFile;
    static File hexFile;
    /**
     * The expected STM stream: the packets built from the data records, in order.
     */
    static ByteArrayOutputStream hexPackets = new ByteArrayOutputStream();
    // lengths of the frames the device received, and the messages received at offset 0
    static List<Integer> frames = new ArrayList<>();
    /**
     * Counts LOG_DATA messages whose ofs is 0; a resent first frame makes it 2.
     */
    static int messagesAtZero;

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        // join blocks until ConnectionsManager has learnt the device address, so senders created
        // later have somewhere to send.
        device = new LoopbackDevice(LoopbackDevice.MAIN).join();
        factory = FirmwareDataSenderFactory.getInstance();
        new Random(2).nextBytes(firmware);
        // the server takes files inside its working folder
        binFile = File.createTempFile("esp", ".bin", new File("target"));
        Files.write(binFile.toPath(), firmware);
        // 200 records of 16 bytes and the end record; each is sent as one packet of 21 bytes
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // The fields, in hex, are the length 10 (16 bytes), the address i*16, the type 00, 16
            // data bytes holding i as a 32-digit number, and a last byte of i. For i = 1 that is
            // address 0010 with data ending in 01, then 01, which decodes to 1+2+1+16+1 = 21
            // bytes.
            String line = String.format("10%04X00%032X%02X", i * 16, i, i);
            lines.add(":" + line);
            byte[] packet = Utils.hexStringToByteArray(line);
            // In the expected packet the first byte goes from 0x10 to 0x0F, which the sender's
            // output must match.
            packet[0]--;
            hexPackets.write(packet);
        }
        // The Intel HEX end-of-file record adds no packet to the expected stream.
        lines.add(":00000001FF");
        hexFile = File.createTempFile("stm", ".hex", new File("target"));
        Files.write(hexFile.toPath(), lines);
    }

    @BeforeEach
    void drain() throws Exception {
        // Drops packets left by an earlier test, such as the tail of a cancelled upload, so the
        // first LOG_DATA that playTransfer reads is the new start message.
        device.drain();
        events.clear();
        frames.clear();
        messagesAtZero = 0;
    }

    // Plays the device: accepts the start, reassembles the stream from the offsets, answers each
    // frame (a pause in the messages) with the next offset it wants, the first one once with a
    // smaller offset when repeat is set, and ends with FINISHED 1. Returns the stream.
    static byte[] playTransfer(int id, boolean repeat) throws Exception {
        msg_log_data msg = new msg_log_data();
        // The first LOG_DATA is the start request, and its ofs is taken as the total length that
        // sizes the stream buffer. The 7000 ms wait covers the delay before the server's sender
        // begins.
        msg.unpack(device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 7000).payload);
        byte[] stream = new byte[(int) msg.ofs];
        // Command 1 with argument 1 accepts the start; senderRulesAndOutcomes shows that argument
        // 0 ends the upload with INVALID_FW_SIZE.
        device.send(reply(id, 1, 1));
        int next = 0;
        int frameStart = 0;
        while (next < stream.length) {
            // A 100 ms gap with no message is read as the end of a frame.
            MAVLinkPacket packet = device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 100);
            if (packet != null) {
                msg.unpack(packet.payload);
                for (int i = 0; i < msg.count; i++) {
                    stream[(int) msg.ofs + i] = (byte) msg.data[i];
                }
                messagesAtZero += msg.ofs == 0 ? 1 : 0;
                // next only moves on a message that starts exactly where the stream has reached,
                // so resent data is not counted twice; with next at 2700, a message with ofs 2700
                // and count n moves it to 2700+n.
                next = msg.ofs == next ? next + msg.count : next;
            } else if (next > frameStart && repeat) {
                repeat = false;
                device.send(reply(id, 2, next - 1));
            } else if (next > frameStart) {
                // Records the frame's length, then asks for the offset where the next frame must
                // start.
                frames.add(next - frameStart);
                frameStart = next;
                device.send(reply(id, 2, next));
            }
        }
        // The last frame ends with the loop rather than with a pause, so it is recorded here. The
        // reply with next equal to the length confirms all the data before command 5 finishes with
        // 1.
        frames.add(next - frameStart);
        device.send(reply(id, 2, next));
        device.send(reply(id, 5, 1));
        return stream;
    }

    @Test
    void espSenderSendsTheFileInFrames() throws Exception {
        FirmwareDataSender sender = factory.tryToCreateEspFirmwareSender(binFile);
        sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
        sender.start();
        assertArrayEquals(firmware, playTransfer(1, false));
        // 6000 bytes come as two frames of 2700 and a remainder of 600.
        assertEquals(List.of(2700, 2700, 600), frames);
        // The recorder formats each call as its name followed by its arguments, here the id 1 and
        // the result.
        assertEquals("firmwareDataSenderFinished[1, NO_ERROR]", awaitEvent(events, "firmwareDataSenderFinished", 2000));
    }

    @Test
    void stmSenderSendsWholeRecordsInEachFrame() throws Exception {
        FirmwareDataSender sender = factory.tryToCreateStmFirmwareSender(hexFile);
        sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
        sender.start();
        assertArrayEquals(hexPackets.toByteArray(), playTransfer(2, false));
        // Frames hold only whole 21-byte packets: 128 in the first and the other 72 in the second.
        assertEquals(List.of(128 * 21, 72 * 21), frames);
        assertEquals("firmwareDataSenderFinished[2, NO_ERROR]", awaitEvent(events, "firmwareDataSenderFinished", 2000));
    }

    @Test
    void serverFallsBackToTheSenderWhenEspDoesNotAnswer() throws Exception {
        try (Socket client = new Socket("127.0.0.1", 3333)) {
            client.setSoTimeout(15000);
            // One JSON request line names the firmware file; the server runs the upload and writes
            // its answers back on the same socket.
            client.getOutputStream().write(("{\"firmware\": \"" + binFile.getPath() + "\"}\n").getBytes());
            // Reply ids must match the sender's; the server's upload answers to 1, as the direct
            // ESP sender does.
            playTransfer(1, false);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("{ \"progress\" : 45 }", in.readLine());
            String line;
            // Skips any further progress lines; the first line of another kind must be the result.
            while ((line = in.readLine()).contains("progress")) {
            }
            assertEquals("{ \"result_code\" : 1 }", line);
        }
    }

    @Test
    void frameIsResentAfterRepeatRequestWithSmallerOffset() throws Exception {
        factory.tryToCreateEspFirmwareSender(binFile).start();
        playTransfer(1, true);
        // The offset-0 message arrives once with the first frame and once more after the request
        // for next-1, so the frame is resent from its start.
        assertEquals(2, messagesAtZero);
    }

    @Test
    void senderRulesAndOutcomes() throws Exception {
        FirmwareDataSender sender = factory.tryToCreateEspFirmwareSender(binFile);
        sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
        sender.start();
        // A sender can be started only once; the second call throws while the first upload still
        // waits for its start reply.
        assertThrows(OperationsException.class, sender::start);
        // While an upload runs, the factory returns null and stores the reason in
        // getLastRejectedReason.
        assertNull(factory.tryToCreateStmFirmwareSender(hexFile));
        assertEquals(FirmwareDataSenderFactory.RejectedReason.UPDATE_ALREADY_RUNNING, factory.getLastRejectedReason());
        SystemManager.getInstance().missionStarted();
        assertNull(factory.tryToCreateEspFirmwareSender(binFile));
        assertEquals(FirmwareDataSenderFactory.RejectedReason.MISSION_IS_RUNNING, factory.getLastRejectedReason());
        SystemManager.getInstance().missionFinished();
        // The first sender never got a start reply, so it finishes with START_RESPONSE_TIMEOUT.
        assertTrue(awaitEvent(events, "firmwareDataSenderFinished", 7000).endsWith("START_RESPONSE_TIMEOUT]"));

        // a reply for the other system is ignored
        sender = factory.tryToCreateEspFirmwareSender(binFile);
        sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
        sender.start();
        device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 2000);
        // The id 2 reply is ignored; the id 1 reply with argument 1 starts the transfer, and the
        // next LOG_DATA is a data message.
        device.send(reply(2, 1, 0));
        device.send(reply(1, 1, 1));
        device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 2000);
        // Command 7 from the device cancels the running upload.
        device.send(reply(1, 7, 0));
        assertTrue(awaitEvent(events, "firmwareDataSenderFinished", 2000).endsWith("CANCELLED]"));

        // This is the @BeforeEach method; calling it here also clears events and frames and drops
        // what remains of the cancelled upload.
        drain();
        sender = factory.tryToCreateEspFirmwareSender(binFile);
        sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
        sender.start();
        device.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 2000);
        // An accept argument of 0 ends the upload with INVALID_FW_SIZE.
        device.send(reply(1, 1, 0));
        assertTrue(awaitEvent(events, "firmwareDataSenderFinished", 2000).endsWith("INVALID_FW_SIZE]"));

        // a file that is not hex gives no STM sender
        assertNull(factory.tryToCreateStmFirmwareSender(binFile));
        // A null sender with NOT_REJECTED tells an unusable file apart from a refused request.
        assertEquals(FirmwareDataSenderFactory.RejectedReason.NOT_REJECTED, factory.getLastRejectedReason());
    }

    @Test
    void serverAnswersAlreadyRunningWhenItsSenderWasStartedElsewhere() throws Exception {
        try (Socket client = new Socket("127.0.0.1", 3333)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write(("{\"firmware\": \"" + binFile.getPath() + "\"}\n").getBytes());
            // started while the ESP is still asked to start, so it runs when the ESP gives up
            Thread.sleep(3000);
            // getActiveSender returns the sender that the server created for the request above.
            FirmwareDataSender sender = factory.getActiveSender();
            sender.addListener(LoopbackDevice.recorder(FirmwareDataSender.FirmwareDataSenderListener.class, events));
            sender.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("{ \"error\" : \"already running\", \"error_code\" : 8 }", in.readLine());
            // Cancels the upload, so the next sender the factory is asked for is not refused with
            // UPDATE_ALREADY_RUNNING.
            device.send(reply(1, 7, 0));
            assertTrue(awaitEvent(events, "firmwareDataSenderFinished", 2000).endsWith("CANCELLED]"));
        }
    }
}
