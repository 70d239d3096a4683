/*
 * Runs two UDP channels, main and ESP, each with a receiver and a transmitter, and tracks remote
 * peers by source address. A datagram from a new address registers a peer with a pair of
 * connection IDs, and every datagram's bytes go one by one to that peer's Connection for the
 * channel it came in on. Outgoing MAVLink packets are found by main connection ID, encoded and
 * queued on the matching channel's transmitter to the peer's address. getInstance builds the
 * single instance lazily; building it starts all four threads and subscribes to heartbeat
 * messages.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_heartbeat;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpConnectionsManager implements PacketsSubscriber, PacketsTransmitter {

    public enum UDPLinkChannel {
        MainChannel,
        ESPChannel;
    }

    /**
     * The first call opens every socket and thread; later calls return the same object.
     */
    public static UdpConnectionsManager getInstance(){
        if (instance == null)
            instance = new UdpConnectionsManager();
        return instance;
    }

    /**
     * Each stop closes its socket, interrupts its thread and waits for it to end.
     */
    public void closeAllConnections(){
        try {
            udpReceiver.stopThread();
            udpTransmitter.stopThread();
            ESPudpReceiver.stopThread();
            ESPudpTransmitter.stopThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sending is paused; the receivers keep delivering incoming bytes.
     */
    public void pauseAllConnections(){
        udpTransmitter.pause();
        ESPudpTransmitter.pause();
    }

    public void resumeAllConnections(){
        udpTransmitter.resume();
        ESPudpTransmitter.resume();
    }

    @Override
    public synchronized void sendMavlinkPacket(MAVLinkPacket packet, int connectionID){
        UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.MainChannel);
        // An ID with no known peer drops the packet without error.
        if(conn!=null){
            // One static counter numbers every main-channel send across all peers, so sends to
            // different peers take consecutive numbers; ESP sends keep the seq set when packing.
            packet.seq = packetsSeqCounter;
            packetsSeqCounter++;
            udpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
        }

    }

    @Override
    public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID){
        UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.ESPChannel);
        if(conn!=null){
            ESPudpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
        }
    }

    /**
     * The id given is always the main one; on the ESP channel the peer's ESP ID is that plus one,
     * so id 2 finds the peer whose ESP connection is 3. Returns null when nothing matches.
     */
    private UDP_Connection getConnectionByID(int id, UDPLinkChannel channel)
    {
        for (UDP_Connection conn: udpConnections){
            if(channel == UDPLinkChannel.MainChannel){
                if(conn.mainConnection.connectionID == id){
                    return conn;
                }
            }else{
                // ESP-соединение имеет ID на единицу больше основного
                if(conn.espConnection.connectionID == id+1){
                    return conn;
                }
            }

        }
        return null;
    }

    @Override
    public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        try {

                msg_heartbeat msg = new msg_heartbeat();
                msg.unpack(packet.payload);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static UdpConnectionsManager instance = null;

    /**
     * One remote host, identified by address alone (not port), with its main and ESP Connection
     * objects.
     */
    private class UDP_Connection{
        public InetAddress address;
        public Connection mainConnection;
        public Connection espConnection;
        UDP_Connection(InetAddress address, Connection conn, Connection espConnection){
            this.address = address;
            mainConnection = conn;
            this.espConnection = espConnection;
        }
    }

    private static int packetsSeqCounter = 0;
    /**
     * Each transmitter sends to its port at the peer's address; the listener ports are given to
     * the receiver of the same channel.
     */
    private final static int LISTENER_PORT = 14550;
    private final static int TRANSMITTER_PORT = 14555;
    private final static int ESP_LISTENER_PORT = 5605;
    private final static int ESP_TRANSMITTER_PORT = 5610;

    private UDP_Receiver udpReceiver;
    private UDP_Transmitter udpTransmitter;
    private UDP_Receiver ESPudpReceiver;
    private UDP_Transmitter ESPudpTransmitter;

    private Listener mainListener;
    private Listener espListener;
    // sends walk the list while the receive threads may add a peer
    private CopyOnWriteArrayList<UDP_Connection> udpConnections;
    /**
     * Next free main ID; grows by 2 per new peer, giving 0/1 to the first peer and 2/3 to the
     * second.
     */
    private int connectionsCounter = 0;

    /**
     * One instance per channel; the channel decides which of a peer's two Connections receives the
     * bytes.
     */
    private class Listener implements UDP_Listener{
        private UDPLinkChannel channel;

        public Listener(UDPLinkChannel chan){
            channel = chan;
        }
        @Override
        public synchronized void onReceivePacket(DatagramPacket packet) {

            InetAddress address = packet.getAddress();
            // A datagram from an unknown address on either channel creates the peer's main/ESP
            // pair.
            // Both listeners check and add under one lock, so a peer is added once.
            synchronized (udpConnections) {
                boolean connectionIsExist = false;
                for (UDP_Connection conn: udpConnections){
                    if(conn.address.equals(address)){
                        connectionIsExist = true;
                        break;
                    }
                }
                if(!connectionIsExist){
                    System.out.println(String.format("ValtaTo:ConnectionsManager: new connection, mainID = %d, espID = %d", connectionsCounter, connectionsCounter+1));
                    udpConnections.add(new UDP_Connection(address, new Connection(connectionsCounter), new Connection(connectionsCounter+1)));
                    // Both IDs are reserved even when the first datagram arrives on the ESP
                    // channel.
                    connectionsCounter += 2;
                }
            }
            // Looked up again outside the lock: the copy-on-write list iterates over a snapshot
            // that already contains any peer added above. Only the first getLength bytes of the
            // buffer are fed.
            for (UDP_Connection conn: udpConnections){
                if(conn.address.equals(address)){
                    for(int i=0; i<packet.getLength(); i++){
                        if(channel == UDPLinkChannel.MainChannel){
                            conn.mainConnection.newByteReceived(packet.getData()[i]);
                        }else{
                            conn.espConnection.newByteReceived(packet.getData()[i]);
                        }
                    }
                    break;
                }
            }
        }

    };

    private UdpConnectionsManager() {

        mainListener = new Listener(UDPLinkChannel.MainChannel);
        espListener = new Listener(UDPLinkChannel.ESPChannel);
        udpConnections = new CopyOnWriteArrayList<>();
        udpReceiver = new UDP_Receiver(LISTENER_PORT, mainListener);
        udpTransmitter = new UDP_Transmitter(TRANSMITTER_PORT);

        ESPudpReceiver = new UDP_Receiver(ESP_LISTENER_PORT, espListener);
        ESPudpTransmitter = new UDP_Transmitter(ESP_TRANSMITTER_PORT);

        // Separate try blocks let the ESP channel start even if starting the main channel throws.
        try {
            udpReceiver.startConnection();
            udpTransmitter.startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ESPudpReceiver.startConnection();
            ESPudpTransmitter.startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PacketsCommutator.addSubscriber(this, msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
    }

}
