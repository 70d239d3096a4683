/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message LOG_REQUEST_DATA.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Packs LOG_REQUEST_DATA as ofs, count, id and two target bytes, 12 in all; unpack reads them back
 * in order.
 */
public class msg_log_request_data {
    public static final int MAVLINK_MSG_ID_LOG_REQUEST_DATA = 119;
    public static final int MAVLINK_MSG_LENGTH = 12;

    public long ofs;
    public long count;
    public int id;
    public short target_system;
    public short target_component;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_LOG_REQUEST_DATA);
        packet.payload.putUnsignedInt(ofs);
        packet.payload.putUnsignedInt(count);
        packet.payload.putUnsignedShort(id);
        packet.payload.putUnsignedByte(target_system);
        packet.payload.putUnsignedByte(target_component);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        ofs = payload.getUnsignedInt();
        count = payload.getUnsignedInt();
        id = payload.getUnsignedShort();
        target_system = payload.getUnsignedByte();
        target_component = payload.getUnsignedByte();
    }
}
