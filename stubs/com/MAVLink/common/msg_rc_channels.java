/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message RC_CHANNELS.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Writes and reads the RC_CHANNELS payload in wire order; unlike the library class, this stub has
 * no constructor that decodes a MAVLinkPacket and no toString, and its pack sets no sysid or
 * compid where the library's stamps 255 and 190.
 */
public class msg_rc_channels {
    public static final int MAVLINK_MSG_ID_RC_CHANNELS = 65;
    public static final int MAVLINK_MSG_LENGTH = 42;

    public long time_boot_ms;
    public int chan1_raw;
    public int chan2_raw;
    public int chan3_raw;
    public int chan4_raw;
    public int chan5_raw;
    public int chan6_raw;
    public int chan7_raw;
    public int chan8_raw;
    public int chan9_raw;
    public int chan10_raw;
    public int chan11_raw;
    public int chan12_raw;
    public int chan13_raw;
    public int chan14_raw;
    public int chan15_raw;
    public int chan16_raw;
    public int chan17_raw;
    public int chan18_raw;
    public short chancount;
    public short rssi;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_RC_CHANNELS);
        packet.payload.putUnsignedInt(time_boot_ms);
        packet.payload.putUnsignedShort(chan1_raw);
        packet.payload.putUnsignedShort(chan2_raw);
        packet.payload.putUnsignedShort(chan3_raw);
        packet.payload.putUnsignedShort(chan4_raw);
        packet.payload.putUnsignedShort(chan5_raw);
        packet.payload.putUnsignedShort(chan6_raw);
        packet.payload.putUnsignedShort(chan7_raw);
        packet.payload.putUnsignedShort(chan8_raw);
        packet.payload.putUnsignedShort(chan9_raw);
        packet.payload.putUnsignedShort(chan10_raw);
        packet.payload.putUnsignedShort(chan11_raw);
        packet.payload.putUnsignedShort(chan12_raw);
        packet.payload.putUnsignedShort(chan13_raw);
        packet.payload.putUnsignedShort(chan14_raw);
        packet.payload.putUnsignedShort(chan15_raw);
        packet.payload.putUnsignedShort(chan16_raw);
        packet.payload.putUnsignedShort(chan17_raw);
        packet.payload.putUnsignedShort(chan18_raw);
        packet.payload.putUnsignedByte(chancount);
        packet.payload.putUnsignedByte(rssi);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        time_boot_ms = payload.getUnsignedInt();
        chan1_raw = payload.getUnsignedShort();
        chan2_raw = payload.getUnsignedShort();
        chan3_raw = payload.getUnsignedShort();
        chan4_raw = payload.getUnsignedShort();
        chan5_raw = payload.getUnsignedShort();
        chan6_raw = payload.getUnsignedShort();
        chan7_raw = payload.getUnsignedShort();
        chan8_raw = payload.getUnsignedShort();
        chan9_raw = payload.getUnsignedShort();
        chan10_raw = payload.getUnsignedShort();
        chan11_raw = payload.getUnsignedShort();
        chan12_raw = payload.getUnsignedShort();
        chan13_raw = payload.getUnsignedShort();
        chan14_raw = payload.getUnsignedShort();
        chan15_raw = payload.getUnsignedShort();
        chan16_raw = payload.getUnsignedShort();
        chan17_raw = payload.getUnsignedShort();
        chan18_raw = payload.getUnsignedShort();
        chancount = payload.getUnsignedByte();
        rssi = payload.getUnsignedByte();
    }
}
