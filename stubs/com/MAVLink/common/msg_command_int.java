/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message COMMAND_INT.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Writes the fields into a 35-byte COMMAND_INT payload in wire order, little-endian, and unpack
 * reads them back from the start in that order; unsigned values ride in wider Java types.
 */
public class msg_command_int {
    public static final int MAVLINK_MSG_ID_COMMAND_INT = 75;
    public static final int MAVLINK_MSG_LENGTH = 35;

    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public int x;
    public int y;
    public float z;
    public int command;
    public short target_system;
    public short target_component;
    public short frame;
    public short current;
    public short autocontinue;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_COMMAND_INT);
        packet.payload.putFloat(param1);
        packet.payload.putFloat(param2);
        packet.payload.putFloat(param3);
        packet.payload.putFloat(param4);
        packet.payload.putInt(x);
        packet.payload.putInt(y);
        packet.payload.putFloat(z);
        packet.payload.putUnsignedShort(command);
        packet.payload.putUnsignedByte(target_system);
        packet.payload.putUnsignedByte(target_component);
        packet.payload.putUnsignedByte(frame);
        packet.payload.putUnsignedByte(current);
        packet.payload.putUnsignedByte(autocontinue);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        param1 = payload.getFloat();
        param2 = payload.getFloat();
        param3 = payload.getFloat();
        param4 = payload.getFloat();
        x = payload.getInt();
        y = payload.getInt();
        z = payload.getFloat();
        command = payload.getUnsignedShort();
        target_system = payload.getUnsignedByte();
        target_component = payload.getUnsignedByte();
        frame = payload.getUnsignedByte();
        current = payload.getUnsignedByte();
        autocontinue = payload.getUnsignedByte();
    }
}
