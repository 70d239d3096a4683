package ValtaTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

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

    /** Sends heartbeats until ConnectionsManager knows this device's address. */
    LoopbackDevice join() throws Exception {
        while (ConnectionsManager.getInstance().getConnectionsIP().isEmpty()) {
            send(new msg_heartbeat().pack());
            Thread.sleep(50);
        }
        // lets heartbeats still on their way land before the test starts
        Thread.sleep(100);
        return this;
    }

    void send(MAVLinkPacket packet) throws Exception {
        byte[] frame = packet.encodePacket();
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), corePort));
    }

    /** The next packet with this message id (any id when negative), or null after timeoutMs. */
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
                if (packet != null && (msgid < 0 || packet.msgid == msgid)) {
                    return packet;
                }
            }
        }
        return null;
    }

    /** Reads and drops what arrives until the link is quiet. */
    void drain() throws Exception {
        receive(256, 300);
    }

    /** A firmware reply: command in count, its argument in ofs. */
    static MAVLinkPacket reply(int id, int command, long ofs) {
        msg_log_request_data msg = new msg_log_request_data();
        msg.id = id;
        msg.count = command;
        msg.ofs = ofs;
        return msg.pack();
    }

    /** A listener of the given interface that records each call as "name[args]". */
    static <T> T recorder(Class<T> type, BlockingQueue<String> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(events, args)
                        : events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)))));
    }

    /** The next recorded call that starts with prefix, skipping others; null after timeoutMs. */
    static String awaitEvent(BlockingQueue<String> events, String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    /** The bytes data[0..data[89]-1] of a firmware packet, after checking their CRC32 in data[85..88]. */
    static byte[] checkedBytes(msg_log_data msg) {
        byte[] bytes = new byte[msg.data[89]];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) msg.data[i];
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        assertEquals(crc.getValue(), msg.data[85] | msg.data[86] << 8 | msg.data[87] << 16 | (long) msg.data[88] << 24);
        return bytes;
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
