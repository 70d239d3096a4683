/*
 * Thread that binds a UDP socket to the given port on all local addresses and hands each received
 * datagram to its listeners in turn. The socket is created inside run. Closing it through
 * closeConnection makes the blocked receive throw, and the catch block then ends the thread; a
 * close while the listeners run ends the loop before the next receive.
 */
package ValtaTo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ReceiveUDP_Thread extends Thread {
    private int UDP_Port;
    private DatagramSocket socket;
    private DatagramPacket inPacket;
    private byte[] inputBuffer;

    private static final int BUFFER_SIZE = 1024;

    private List<UDP_Listener> listeners = new ArrayList<UDP_Listener>();
    public void addListener(UDP_Listener toAdd) {
        System.out.println(String.format("ValtaTo:ReceiveUDP_Thread(), port %d", UDP_Port));
        listeners.add(toAdd);
    }

    public ReceiveUDP_Thread(int UDP_Port){
        this.UDP_Port = UDP_Port;
    }

    public void closeConnection(){
        socket.close();
    }

    public void run(){
        try {
            inputBuffer = new byte[BUFFER_SIZE];

            SocketAddress socketAddr = new InetSocketAddress(UDP_Port);
            socket = new DatagramSocket(null);

            // Reuse has to be set on the unbound socket, which is why the socket is created with
            // null and bound afterwards.
            socket.setReuseAddress(true);        // reuse address option
            socket.bind(socketAddr);
            socket.setTrafficClass(0x00); // Traffic class - default
            // One buffer and one packet object are reused for every receive, so listeners must
            // copy the data before returning; datagrams longer than 1024 bytes are truncated.
            inPacket = new DatagramPacket(inputBuffer, inputBuffer.length);
            System.out.println(String.format("ValtaTo:ReceiveUDP_Thread create listen socket, port %d", UDP_Port));

            while(true){
                if ( !socket.isClosed() )
                    socket.receive(inPacket);
                else
                    break;
                for (UDP_Listener listener : listeners) {
                    // Each listener's exception is printed and swallowed, so the other listeners
                    // and the loop keep running.
                    try {
                        listener.onReceivePacket(inPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                sleep(0, 5);
            }
        } catch(Exception e) {
            if (socket!= null) socket.close();
            System.out.println(String.format("UDP RX thread interrupted!"));
            e.printStackTrace();
        }
    }
}
