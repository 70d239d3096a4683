/*
 * Sends MAVLink packets over a connection chosen by the caller's ID.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

public interface PacketsTransmitter {
    void sendMavlinkPacket(MAVLinkPacket packet, int connectionID);
    public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID);
}
