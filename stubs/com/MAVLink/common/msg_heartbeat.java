/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message HEARTBEAT.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Packs HEARTBEAT into a 9-byte payload, 32-bit custom_mode first, then five unsigned bytes;
 * unpack rewinds and reads them in that order.
 */
public class msg_heartbeat {
    public static final int MAVLINK_MSG_ID_HEARTBEAT = 0;
    public static final int MAVLINK_MSG_LENGTH = 9;

    public long custom_mode;
    public short type;
    public short autopilot;
    public short base_mode;
    public short system_status;
    public short mavlink_version;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_HEARTBEAT);
        packet.payload.putUnsignedInt(custom_mode);
        packet.payload.putUnsignedByte(type);
        packet.payload.putUnsignedByte(autopilot);
        packet.payload.putUnsignedByte(base_mode);
        packet.payload.putUnsignedByte(system_status);
        packet.payload.putUnsignedByte(mavlink_version);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        custom_mode = payload.getUnsignedInt();
        type = payload.getUnsignedByte();
        autopilot = payload.getUnsignedByte();
        base_mode = payload.getUnsignedByte();
        system_status = payload.getUnsignedByte();
        mavlink_version = payload.getUnsignedByte();
    }
}
