/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message MANUAL_CONTROL.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Packs MANUAL_CONTROL as four signed 16-bit axes, buttons and target, 11 bytes; unpack reads them
 * back in order.
 */
public class msg_manual_control {
    public static final int MAVLINK_MSG_ID_MANUAL_CONTROL = 69;
    public static final int MAVLINK_MSG_LENGTH = 11;

    public short x;
    public short y;
    public short z;
    public short r;
    public int buttons;
    public short target;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_MANUAL_CONTROL);
        packet.payload.putShort(x);
        packet.payload.putShort(y);
        packet.payload.putShort(z);
        packet.payload.putShort(r);
        packet.payload.putUnsignedShort(buttons);
        packet.payload.putUnsignedByte(target);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        x = payload.getShort();
        y = payload.getShort();
        z = payload.getShort();
        r = payload.getShort();
        buttons = payload.getUnsignedShort();
        target = payload.getUnsignedByte();
    }
}
