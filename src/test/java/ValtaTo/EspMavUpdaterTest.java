/*
 * Checks EspMavUpdater end to end over the loopback ESP link: once through the update server's
 * socket on port 3333, otherwise by calling flashFirmware directly. playFlash answers the updater
 * as the device would. Listener callbacks are recorded as text in events, which, like the ESP
 * link's queue, is emptied before each test. Every test flashes the same 400 random bytes, written
 * to a temporary file.
 */
package ValtaTo;

import static ValtaTo.LoopbackDevice.awaitEvent;
import static ValtaTo.LoopbackDevice.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EspMavUpdaterTest {
    static LoopbackDevice esp;
    static BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Seed 1 gives the same bytes every run; at 85 per chunk that is chunks 0 to 4, the last with
     * 60 bytes.
     */
    static byte[] firmware = new byte[400];
    static File file;

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        esp = new LoopbackDevice(LoopbackDevice.ESP).join();
        new Random(1).nextBytes(firmware);
        // the server takes files inside its working folder
        file = File.createTempFile("esp", ".bin", new File("target"));
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        // The updater is a singleton, so this one recorder serves every test.
        EspMavUpdater.getInstance().addListener(LoopbackDevice.recorder(EspMavUpdater.EspMavUpdaterListener.class, events));
    }

    @BeforeEach
    void drain() throws Exception {
        esp.drain();
        events.clear();
    }

    // Plays the ESP through a flash: accepts the start, checks each chunk's CRC32 and size bytes,
    // asks once for a repeat from chunk repeatFrom (when >= 0) and answers FINISHED 1 when the MD5
    // text of the finish packet matches the bytes received. Returns the chunk indices seen.
    static List<Long> playFlash(int repeatFrom) throws Exception {
        List<Long> chunks = new ArrayList<>();
        byte[] received = new byte[firmware.length];
        msg_log_data msg = new msg_log_data();
        MAVLinkPacket packet;
        while ((packet = esp.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 3000)) != null) {
            msg.unpack(packet.payload);
            // count 0 marks the start packet, which is accepted only when ofs equals the file
            // length.
            if (msg.count == 0) {
                esp.send(reply(0, 1, msg.ofs == firmware.length ? 1 : 0));
                continue;
            }
            byte[] bytes = LoopbackDevice.checkedBytes(msg);
            chunks.add(msg.ofs);
            // The first index past the data is the finish packet: 5 * 85 = 425 >= 400.
            if (msg.ofs * 85 >= firmware.length) {
                // %032x keeps leading zeros, giving the same 32 lowercase hex characters the
                // updater sends.
                String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(received)));
                esp.send(reply(0, 5, md5.equals(new String(bytes)) ? 1 : 0));
                break;
            }
            System.arraycopy(bytes, 0, received, (int) msg.ofs * 85, bytes.length);
            // With repeatFrom 1, seeing chunk 3 asks to go on from chunk 1, so chunk 1 appears
            // twice; setting -1 stops further requests.
            if (repeatFrom >= 0 && msg.ofs == repeatFrom + 2) {
                esp.send(reply(0, 2, repeatFrom));
                repeatFrom = -1;
            }
        }
        return chunks;
    }

    @Test
    void serverFlashesEspFirmware() throws Exception {
        try (Socket client = new Socket("127.0.0.1", 3333)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(("{\"firmware\": \"" + file.getPath() + "\"}\n").getBytes());
            // Six indices: the five chunks and the finish packet at index 5.
            assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L), playFlash(-1));
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // The first progress line is 20, the share after chunk 0 of 5. The result line follows
            // the remaining progress lines, and then the server closes the socket.
            assertEquals("{ \"progress\" : 20 }", in.readLine());
            String line;
            while ((line = in.readLine()).contains("progress")) {
            }
            assertEquals("{ \"result_code\" : 1 }", line);
            assertNull(in.readLine());
        }
    }

    @Test
    void repeatRequestGoesOnFromThatChunk() throws Exception {
        EspMavUpdater.getInstance().flashFirmware(file, 6);
        List<Long> chunks = playFlash(1);
        assertEquals(2, Collections.frequency(chunks, 1L), chunks.toString());
        assertNotNull(awaitEvent(events, "updateStarted", 1000));
        assertEquals("updateFinished[true]", awaitEvent(events, "updateFinished", 2000));
    }

    @Test
    void deviceOutcomesEndTheFlash() throws Exception {
        EspMavUpdater.getInstance().flashFirmware(file, 6);
        assertNotNull(esp.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 2000));
        // A start argument of 0 rejects the size.
        esp.send(reply(0, 1, 0));
        assertNotNull(awaitEvent(events, "updateNotEnoughSize", 2000));

        for (String outcome : new String[] {"6 updateNeedRestartFlashing", "7 updateCancelled"}) {
            drain();
            EspMavUpdater.getInstance().flashFirmware(file, 6);
            esp.receive(msg_log_data.MAVLINK_MSG_ID_LOG_DATA, 2000);
            esp.send(reply(0, 1, 1));
            // The outcome's first character is the command, sent right after the start is
            // accepted; the rest is the expected event.
            esp.send(reply(0, Integer.parseInt(outcome.substring(0, 1)), 0));
            assertNotNull(awaitEvent(events, outcome.substring(2), 2000), outcome);
        }

        drain();
        EspMavUpdater.getInstance().flashFirmware(file, 6);
        // With no answers, five start tries of up to 1 s each finish inside 7 s, and updateStarted
        // must never appear.
        assertNotNull(awaitEvent(events, "updateNotRespond", 7000));
        assertTrue(events.stream().noneMatch(event -> event.startsWith("updateStarted")));
    }
}
