/*
 * Checks that UdpConnectionsManager learns the main and ESP peers from their heartbeats, which
 * PacketsCommutator hands to a subscriber as connection ids 0 and 1, and then delivers a
 * STATUSTEXT to each peer through its own send method.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_statustext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UdpConnectionsManagerTest {

    @Test
    void registersThePeerAndSendsToItOnBothChannels() throws Exception {
        PacketsCommutator.initialize();
        UdpConnectionsManager manager = UdpConnectionsManager.getInstance();
        BlockingQueue<Integer> connectionIds = new LinkedBlockingQueue<>();
        PacketsCommutator.addSubscriber((packet, connectionID) -> connectionIds.add(connectionID), msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
        try (LoopbackDevice device = new LoopbackDevice(LoopbackDevice.MAIN); LoopbackDevice esp = new LoopbackDevice(LoopbackDevice.ESP)) {
            // each link sends until its heartbeat reaches the subscriber with its connection id
            do {
                device.send(new msg_heartbeat().pack());
            } while (!Integer.valueOf(0).equals(connectionIds.poll(100, TimeUnit.MILLISECONDS)));
            do {
                esp.send(new msg_heartbeat().pack());
            } while (!Integer.valueOf(1).equals(connectionIds.poll(100, TimeUnit.MILLISECONDS)));

            msg_statustext msg = new msg_statustext();
            msg.setText("main");
            manager.sendMavlinkPacket(msg.pack(), 0);
            // receive gives null on timeout, so a missing reply fails here with an exception.
            msg.unpack(device.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000).payload);
            assertEquals("main", msg.getText());
            msg.setText("esp");
            manager.sendMavlinkPacketToESP(msg.pack(), 0);
            msg.unpack(esp.receive(msg_statustext.MAVLINK_MSG_ID_STATUSTEXT, 2000).payload);
            assertEquals("esp", msg.getText());
        }
    }
}
