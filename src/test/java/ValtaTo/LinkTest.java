/*
 * Checks the UDP links, the packet routing and the TCP firmware server of a running program. A
 * loopback device on the main channel joins first, and a second device plays the ESP. A
 * PacketsCommutator subscriber records every heartbeat together with the connection it came in on,
 * so tests can see which channel delivered a packet and which packets the routing let through.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_statustext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LinkTest {
    static LoopbackDevice device;
    static LoopbackDevice esp;
    static BlockingQueue<MAVLinkPacket> heartbeats = new LinkedBlockingQueue<>();
    static BlockingQueue<Integer> connectionIds = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        device = new LoopbackDevice(LoopbackDevice.MAIN).join();
        // Not joined; packets from the ESP device are told apart by connection id 1 in
        // connectionIds.
        esp = new LoopbackDevice(LoopbackDevice.ESP);
        PacketsCommutator.addSubscriber((packet, connectionID) -> {
            heartbeats.add(packet);
            connectionIds.add(connectionID);
        }, msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
    }

    @BeforeEach
    void clear() {
        heartbeats.clear();
        connectionIds.clear();
    }

    /**
     * seq is set by hand so that tests can put gaps into the main link's sequence numbers.
     */
    static MAVLinkPacket heartbeat(int sysid, int seq) {
        MAVLinkPacket packet = new msg_heartbeat().pack();
        packet.sysid = sysid;
        packet.seq = seq;
        return packet;
    }

    @Test
    void startAnswersFirmwareRequests() throws Exception {
        try (Socket client = new Socket("127.0.0.1", 3333)) {
            // A path that does not exist makes the server answer with an error that contains "file
            // not found".
            client.getOutputStream().write("{\"firmware\": \"no/such/file.bin\"}\n".getBytes());
            String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
            assertTrue(line.contains("\"file not found\""), line);
        }
    }

    @Test
    void packetsGoBothWaysOnBothChannels() throws Exception {
        device.send(heartbeat(1, 0));
        // Connection id 0 is the main channel and 1 is the ESP channel.
        assertEquals(0, connectionIds.poll(2, TimeUnit.SECONDS));
        esp.send(heartbeat(1, 0));
        assertEquals(1, connectionIds.poll(2, TimeUnit.SECONDS));

        msg_statustext msg = new msg_statustext();
        msg.setText("to main");
        // Connection index 0 reaches the main device, while sendMavlinkPacketToESP reaches the ESP
        // socket.
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
        msg.unpack(device.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000).payload);
        assertEquals("to main", msg.getText());

        msg.setText("to esp");
        ConnectionsManager.getInstance().sendMavlinkPacketToESP(msg.pack(), 0);
        msg.unpack(esp.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000).payload);
        assertEquals("to esp", msg.getText());
        assertEquals("[127.0.0.1]", ConnectionsManager.getInstance().getConnectionsIP().toString());
    }

    @Test
    void closeWhileAListenerRunsEndsTheReceiveThread() throws Exception {
        ReceiveUDP_Thread thread = new ReceiveUDP_Thread(14603);
        AtomicInteger deliveries = new AtomicInteger();
        // The listener closes the thread from inside its own callback; the test then checks that
        // no further packet is handed over.
        thread.addListener(packet -> {
            deliveries.incrementAndGet();
            thread.closeConnection();
        });
        thread.start();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Datagrams repeat every 50 ms because the thread may not have bound port 14603 when
            // the first one is sent.
            while (deliveries.get() == 0) {
                socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 14603));
                Thread.sleep(50);
            }
        }
        thread.join(1000);
        // Exactly one delivery, even though more datagrams may have been sent before the loop saw
        // the first one.
        assertEquals(1, deliveries.get());
    }

    @Test
    void routingRules() throws Exception {
        // only the active system id and 0xff pass the filter
        PacketsCommutator.setActiveNanopixId(7);
        // sysid 5 is filtered out, so the two heartbeats polled are 0xff and 7, in the order they
        // were sent.
        device.send(heartbeat(5, 0));
        device.send(heartbeat(0xff, 0));
        device.send(heartbeat(7, 0));
        assertEquals(0xff, heartbeats.poll(2, TimeUnit.SECONDS).sysid);
        assertEquals(7, heartbeats.poll(2, TimeUnit.SECONDS).sysid);
        // Resets the active id so the sysid 1 heartbeats below are not blocked by the filter on 7.
        PacketsCommutator.setActiveNanopixId(-1);

        // forward jumps of seq on the main link count as drops, a wrap does not
        PacketsCommutator.getDropRate();
        for (int seq : new int[] {1, 4, 0, 1}) {
            device.send(heartbeat(1, seq));
            // Waiting for each heartbeat keeps them arriving in the order of their seq values.
            heartbeats.poll(2, TimeUnit.SECONDS);
        }
        // The jump from 1 to 4 skips two numbers, while the step from 4 back to 0 adds none.
        assertEquals(0.5f, PacketsCommutator.getDropRate());

        // DevEnvironment drops every packet sent at rate 1
        msg_statustext msg = new msg_statustext();
        DevEnvironment.getInstance().setTxDropPacketRate(1);
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
        // At rate 1 nothing arrives within 300 ms; rate 0 is restored so later sends go through.
        assertNull(device.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 300));
        DevEnvironment.getInstance().setTxDropPacketRate(0);
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
        assertTrue(device.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000) != null);
    }
}
