/*
 * Keeps one peer per source address and carries MAVLink traffic over two UDP port pairs, a main
 * link and an ESP link. A datagram reaches the Listener for its channel. That Listener registers
 * an unseen address as a UDP_Connection holding two Connection parsers, then pushes each byte into
 * the parser for that channel. Sends go to every known peer through the chosen channel's
 * transmitter. The peer list is shared by the receive callbacks and the send methods.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionsManager implements PacketsTransmitter {
    //singletone and realization
    private static ConnectionsManager instance = null;
    class UDP_Connection
    {
        public InetAddress address;
        public Connection mainConnection;
        public Connection espConnection;
        UDP_Connection (InetAddress addr, Connection conn, Connection espConn)
        {
            address = addr;
            mainConnection = conn;
            espConnection = espConn;
            // Every newly seen peer clears the active id, so main-link sends keep their own sysid
            // until setActiveNanopixId is called again.
            resetActiveNanopixId();
        }
    }

    public static ConnectionsManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConnectionsManager();
        }

        return instance;
    }

    /**
     * This counter is shared by all peers, and each copy sent by sendMavlinkPacket takes the next
     * value, so one packet sent to three peers uses three sequence numbers.
     */
    private static int packetsSeqCounter = 0;

    private static final int LISTENER_PORT = 14550;
    private static final int TRANSMITTER_PORT = 14555;
    private static final int ESP_LISTENER_PORT = 5605;
    private static final int ESP_TRANSMITTER_PORT = 5610;
    UDP_Receiver udpReceiver;
    UDP_Transmitter udpTransmitter;
    UDP_Receiver ESPudpReceiver;
    UDP_Transmitter ESPudpTransmitter;

    public enum UDPLinkChannel
    {
        MainChannel,
        ESPChannel
    }
    //list of udp connections
    //if new ip is being listened we add in to the list
    Listener mainListener;
    Listener espListener;
    // sends walk the list while the receive threads may add a peer
    private CopyOnWriteArrayList<UDP_Connection> udpConnections;
    /**
     * Each peer takes two IDs, an even one for the main parser and the next odd one for the ESP
     * parser; the first peer gets 0 and 1, the second gets 2 and 3.
     */
    private int connectionsCounter = 0;
    private int activeNanopixId;
    public void setActiveNanopixId(int id)
    {
        activeNanopixId = id;
    }

    public void resetActiveNanopixId()
    {
        activeNanopixId = -1;
    }

    class Listener implements UDP_Listener
    {
        private UDPLinkChannel channel;
        public Listener(UDPLinkChannel chan)
        {
            channel = chan;
        }
        //gets callback from UDP manager
        public synchronized void onReceivePacket(DatagramPacket packet)
        {
            InetAddress address = packet.getAddress();
            //if no connection with this ip exists, add it to the list
            //then pass the data to the connection of this ip

            synchronized (udpConnections)
            {
                // The lookup and add share one lock because the main and ESP listeners are
                // separate objects, so their synchronized methods don't exclude each other;
                // without it, both could add the same address.
                boolean connectionIsExist = false;
                for(UDP_Connection conn: udpConnections)
                {
                    if (conn.address.equals(address))
                    {
                        connectionIsExist = true;
                        break;
                    }
                }
                if (!connectionIsExist)
                {
                    System.out.println(String.format("ValtaTo:ConnectionsManager: new connection, mainID = %d, espID = %d", connectionsCounter, connectionsCounter + 1));
                    udpConnections.add(new UDP_Connection (address, new Connection(connectionsCounter), new Connection(connectionsCounter + 1)));
                    connectionsCounter +=2;
                }
            }

            // This pass runs outside the lock; the copy-on-write list gives it a snapshot that
            // already holds any peer added above.
            for(UDP_Connection conn: udpConnections)
            {
                if (conn.address.equals(address))
                {
                    //transfer data to Connection
                    for(int i=0; i< packet.getLength(); i++) {
                        // Bytes 0 to getLength()-1 go one at a time to the parser for this
                        // listener's channel, so one datagram may complete zero, one or several
                        // packets.
                        if (channel == UDPLinkChannel.MainChannel) {
                            conn.mainConnection.newByteReceived(packet.getData()[i]);
                        } else {
                            conn.espConnection.newByteReceived(packet.getData()[i]);
                        }
                    }
                    break;
                }

            }
        }
    }

    //constructor
    private ConnectionsManager()
    {
        mainListener = new Listener(UDPLinkChannel.MainChannel);
        espListener = new Listener(UDPLinkChannel.ESPChannel);
        udpConnections = new CopyOnWriteArrayList<UDP_Connection>();
        udpReceiver = new UDP_Receiver(LISTENER_PORT, mainListener);
        udpTransmitter = new UDP_Transmitter(TRANSMITTER_PORT);
        ESPudpReceiver = new UDP_Receiver(ESP_LISTENER_PORT, espListener);
        ESPudpTransmitter = new UDP_Transmitter(ESP_TRANSMITTER_PORT);
        // The main and ESP links start in separate try blocks, so a failure on one still lets the
        // other start.
        try {
            udpReceiver.startConnection();
            udpTransmitter.startConnection();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try{
            ESPudpReceiver.startConnection();
            ESPudpTransmitter.startConnection();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void closeAllConnections()
    {
        try {
            udpReceiver.stopThread();
            udpTransmitter.stopThread();
            ESPudpReceiver.stopThread();
            ESPudpTransmitter.stopThread();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void pauseAllConnections()
    {
        // Only the transmitters pause; the receivers keep delivering incoming packets.
        udpTransmitter.pause();
        ESPudpTransmitter.pause();
    }

    
    public void resumeAllConnections()
    {
        udpTransmitter.resume();
        ESPudpTransmitter.resume();
    }
    
    //----PacketsTransmitter methods---
    public synchronized void sendMavlinkPacket(MAVLinkPacket packet, int connectionID)
    { 
        
        // A dropped packet is skipped for all peers at once.
        if (DevEnvironment.getInstance().isDropTxPacket())
            return;
        
        if (activeNanopixId >= 0)
            packet.sysid = activeNanopixId;
        
        // This check comes after the active id, so -1 wins and the sysid becomes 255 even when an
        // active id is set; other connectionID values have no effect here.
        if (connectionID == -1)
            packet.sysid = 255;

        for (UDP_Connection conn : udpConnections)
        {
            if (conn != null) {
                packet.seq = packetsSeqCounter;
                packetsSeqCounter++;
                udpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
            }
        }
    }

    public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID)
    {

        for (UDP_Connection conn : udpConnections)
        {
            if (conn != null) {
                // Unlike the main-link send, the packet goes out as given: there is no drop check,
                // no sysid or sequence rewriting, and connectionID is not used.
                ESPudpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
            }
        }
    }

    private UDP_Connection getConnectionByID(int id, UDPLinkChannel channel)
    {
        for (UDP_Connection conn : udpConnections)
        {
            if (channel == UDPLinkChannel.MainChannel)
            {
                if (conn.mainConnection.connectionID == id)
                    return conn;
            }
            else //esp channel
            {
                // A peer's ESP ID is its main ID plus one, so the caller passes the main ID on
                // both channels; id 2 finds the peer whose ESP connection is 3. Returns null when
                // no peer matches.
                if (conn.espConnection.connectionID == id + 1)
                    return conn;
            }
        }

        return null;
    }

    public ArrayList<String> getConnectionsIP()
    {
        ArrayList<String> ipList = new ArrayList<String>();

        for (UDP_Connection conn : udpConnections)
        {
            ipList.add(conn.address.getHostAddress());
        }
        return ipList;
    }
}
