/*
 * Runs the serial relay against a pseudo-terminal pair made by socat. The program opens the
 * /dev/ttyUSB9 end as its serial port, while the test writes and reads the other end directly. The
 * test checks port lookup and opening, that serial bytes reach PacketsCommutator subscribers
 * unchanged, and that packets sent on the main channel come out of the serial line. It also checks
 * how reopening behaves before and after closing.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_statustext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkToSerialRelayTest {

    @Test
    void relaysBetweenSerialPortAndUdp() throws Exception {
        // socat's pty pair stands in for the serial device; the test writes and reads the peer end
        File peer = File.createTempFile("serial", ".peer");
        // Only an unused path is needed, and socat creates its link there itself.
        peer.delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB9",
                "pty,raw,echo=0,link=" + peer).start();
        try {
            // socat creates its links in the background, so the program must not start until both
            // exist.
            assertTrue(LoopbackDevice.waitFor(() -> peer.exists() && new File("/dev/ttyUSB9").exists(), 3000));
            Main.main(new String[0]);
            BlockingQueue<MAVLinkPacket> heartbeats = new LinkedBlockingQueue<>();
            PacketsCommutator.addSubscriber((packet, connectionID) -> heartbeats.add(packet), msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);

            NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
            assertTrue(Arrays.asList(relay.getAvailableSerialPorts()).contains("ttyUSB9"));
            // Ports are named without the /dev prefix; an unknown name and null both give
            // NotFound.
            assertEquals(NetworkToSerialRelay.ConnectionStatus.NotFound, relay.openPort("ttyNoSuchPort"));
            assertEquals(NetworkToSerialRelay.ConnectionStatus.NotFound, relay.openPort(null));
            assertEquals(NetworkToSerialRelay.ConnectionStatus.Connected, relay.openPort("ttyUSB9"));
            assertFalse(relay.isSerialPortClosed().get());

            try (FileOutputStream out = new FileOutputStream(peer); FileInputStream in = new FileInputStream(peer)) {
                MAVLinkPacket heartbeat = new msg_heartbeat().pack();
                out.write(heartbeat.encodePacket());
                // The packet the subscriber received, encoded again, matches the bytes written to
                // the serial end byte for byte.
                assertArrayEquals(heartbeat.encodePacket(), heartbeats.poll(2, TimeUnit.SECONDS).encodePacket());

                msg_statustext msg = new msg_statustext();
                msg.setText("to serial");
                Parser parser = new Parser();
                MAVLinkPacket packet = null;
                // sent again until it arrives: the relay's UDP receiver starts with the first serial data
                for (int i = 0; i < 20 && (packet == null || packet.msgid != msg_statustext.MAVLINK_MSG_ID_STATUSTEXT); i++) {
                    ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
                    Thread.sleep(100);
                    while (in.available() > 0 && (packet == null || packet.msgid != msg_statustext.MAVLINK_MSG_ID_STATUSTEXT)) {
                        packet = parser.mavlink_parse_char(in.read());
                    }
                }
                msg.unpack(packet.payload);
                assertEquals("to serial", msg.getText());
            }

            // Reopening succeeds while a port is current, and returns false after closePort.
            assertTrue(relay.reopenCurrentPort());
            assertEquals("ttyUSB9", relay.getCurrentPortName());
            relay.closePort();
            assertTrue(relay.isSerialPortClosed().get());
            assertFalse(relay.reopenCurrentPort());
        } finally {
            // Stops socat so the pty links do not outlive the test.
            socat.destroy();
        }
    }
}
