/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message PARAM_VALUE.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Unlike the library, whose pack stamps sysid 255 and compid 190 on the packet, this stub's pack
 * sets no sender ids itself.
 */
public class msg_param_value {
    public static final int MAVLINK_MSG_ID_PARAM_VALUE = 22;
    public static final int MAVLINK_MSG_LENGTH = 25;

    public float param_value;
    public int param_count;
    public int param_index;
    public byte param_id[] = new byte[16];
    public short param_type;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_PARAM_VALUE);
        packet.payload.putFloat(param_value);
        packet.payload.putUnsignedShort(param_count);
        packet.payload.putUnsignedShort(param_index);
        for (int i = 0; i < param_id.length; i++) {
            packet.payload.putByte(param_id[i]);
        }
        packet.payload.putUnsignedByte(param_type);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        param_value = payload.getFloat();
        param_count = payload.getUnsignedShort();
        param_index = payload.getUnsignedShort();
        for (int i = 0; i < param_id.length; i++) {
            param_id[i] = payload.getByte();
        }
        param_type = payload.getUnsignedByte();
    }
}
