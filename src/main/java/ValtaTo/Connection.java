/*
 * Turns a raw byte stream into MAVLink packets: each byte goes to this connection's own Parser as
 * an unsigned value, and every completed packet is handed to PacketsCommutator with this
 * connection's ID.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;

public class Connection implements StreamLink {
    public int connectionID;
    private Parser streamParcer;
    private MAVLinkPacket packet;
    Connection(int connectionID)
    {
        this.connectionID = connectionID;
        streamParcer = new Parser();
    }

    private static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }


    public synchronized void newByteReceived(byte newByte)
    {
        packet= streamParcer.mavlink_parse_char(toUnsignedInt(newByte)); //Parser newByte
        if(packet!=null) {
            PacketsCommutator.onReceivePacket(packet, connectionID);
        }
    }

}
