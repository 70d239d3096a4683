/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message PARAM_REQUEST_READ.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

public class msg_param_request_read {
    public static final int MAVLINK_MSG_ID_PARAM_REQUEST_READ = 20;
    public static final int MAVLINK_MSG_LENGTH = 20;

    public short param_index;
    public short target_system;
    public short target_component;
    public byte param_id[] = new byte[16];

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_PARAM_REQUEST_READ);
        packet.payload.putShort(param_index);
        packet.payload.putUnsignedByte(target_system);
        packet.payload.putUnsignedByte(target_component);
        for (int i = 0; i < param_id.length; i++) {
            packet.payload.putByte(param_id[i]);
        }
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        param_index = payload.getShort();
        target_system = payload.getUnsignedByte();
        target_component = payload.getUnsignedByte();
        for (int i = 0; i < param_id.length; i++) {
            param_id[i] = payload.getByte();
        }
    }

    /**
     * The MAVLink library casts each char to a byte; this stub uses the platform charset, so
     * non-ASCII text differs.
     */
    public void setParam_Id(String value) {
        MAVLinkPayload.setText(param_id, value);
    }
}
