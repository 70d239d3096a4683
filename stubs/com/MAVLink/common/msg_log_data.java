/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message LOG_DATA.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Packs LOG_DATA as ofs, id, count, then 90 data bytes, 97 in all; unpack reads them back in
 * order.
 */
public class msg_log_data {
    public static final int MAVLINK_MSG_ID_LOG_DATA = 120;
    public static final int MAVLINK_MSG_LENGTH = 97;

    public long ofs;
    public int id;
    public short count;
    public short data[] = new short[90];

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_LOG_DATA);
        packet.payload.putUnsignedInt(ofs);
        packet.payload.putUnsignedShort(id);
        packet.payload.putUnsignedByte(count);
        for (int i = 0; i < data.length; i++) {
            packet.payload.putUnsignedByte(data[i]);
        }
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        ofs = payload.getUnsignedInt();
        id = payload.getUnsignedShort();
        count = payload.getUnsignedByte();
        for (int i = 0; i < data.length; i++) {
            data[i] = payload.getUnsignedByte();
        }
    }
}
