/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message PARAM_MAP_RC.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

public class msg_param_map_rc {
    public static final int MAVLINK_MSG_ID_PARAM_MAP_RC = 50;
    public static final int MAVLINK_MSG_LENGTH = 37;

    public float param_value0;
    public float scale;
    public float param_value_min;
    public float param_value_max;
    public short param_index;
    public short target_system;
    public short target_component;
    public byte param_id[] = new byte[16];
    public short parameter_rc_channel_index;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_PARAM_MAP_RC);
        packet.payload.putFloat(param_value0);
        packet.payload.putFloat(scale);
        packet.payload.putFloat(param_value_min);
        packet.payload.putFloat(param_value_max);
        packet.payload.putShort(param_index);
        packet.payload.putUnsignedByte(target_system);
        packet.payload.putUnsignedByte(target_component);
        for (int i = 0; i < param_id.length; i++) {
            packet.payload.putByte(param_id[i]);
        }
        packet.payload.putUnsignedByte(parameter_rc_channel_index);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        param_value0 = payload.getFloat();
        scale = payload.getFloat();
        param_value_min = payload.getFloat();
        param_value_max = payload.getFloat();
        param_index = payload.getShort();
        target_system = payload.getUnsignedByte();
        target_component = payload.getUnsignedByte();
        for (int i = 0; i < param_id.length; i++) {
            param_id[i] = payload.getByte();
        }
        parameter_rc_channel_index = payload.getUnsignedByte();
    }

    /**
     * The MAVLink library casts each char to a byte; this stub encodes with the platform charset,
     * so non-ASCII text differs.
     */
    public void setParam_Id(String value) {
        MAVLinkPayload.setText(param_id, value);
    }

    /**
     * Decodes with the platform charset, not char by char as the library does.
     */
    public String getParam_Id() {
        return MAVLinkPayload.getText(param_id);
    }
}
