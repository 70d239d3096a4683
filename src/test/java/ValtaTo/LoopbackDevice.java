package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_log_request_data;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Plays the device over loopback: receives what the core sends on one port (14555 main, 5610 ESP)
 * and sends frames to the core's port of the same channel (14550, 5605).
 */
class LoopbackDevice implements AutoCloseable {
    static final int MAIN = 14555;
    static final int ESP = 5610;

    private final DatagramSocket socket;
    private final int corePort;
    private final Parser parser = new Parser();

    LoopbackDevice(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(50);
        corePort = port == MAIN ? 14550 : 5605;
    }

    void send(MAVLinkPacket packet) throws Exception {
        byte[] frame = packet.encodePacket();
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), corePort));
    }

    /** The next packet with this message id, or null after timeoutMs. */
    MAVLinkPacket receive(int msgid, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[2048];
        while (System.currentTimeMillis() < deadline) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (SocketTimeoutException e) {
                continue;
            }
            for (int i = 0; i < datagram.getLength(); i++) {
                MAVLinkPacket packet = parser.mavlink_parse_char(buffer[i] & 0xFF);
                if (packet != null && packet.msgid == msgid) {
                    return packet;
                }
            }
        }
        return null;
    }

    /** A firmware reply: command in count, its argument in ofs. */
    static MAVLinkPacket reply(int id, int command, long ofs) {
        msg_log_request_data msg = new msg_log_request_data();
        msg.id = id;
        msg.count = command;
        msg.ofs = ofs;
        return msg.pack();
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    @Override
    public void close() {
        socket.close();
    }
}
