/*
 * Receiver for packets routed by message id from PacketsCommutator.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

public interface PacketsSubscriber {
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID);
}
