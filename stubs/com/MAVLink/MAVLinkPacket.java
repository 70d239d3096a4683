/*
 * Stand-in for the MAVLink Java library (no registry serves it): a MAVLink v1 frame.
 * Written from the project's calls; see README.
 */
package com.MAVLink;

import com.MAVLink.Messages.MAVLinkPayload;

public class MAVLinkPacket {
    public static final int MAVLINK_STX = 0xFE;
    public static final int HEADER_LEN = 6;

    /** CRC_EXTRA of each known message id, -1 for an unknown one. */
    static final int[] CRC_EXTRA = new int[256];
    static {
        java.util.Arrays.fill(CRC_EXTRA, -1);
        int[][] known = {{0, 50}, {1, 124}, {20, 214}, {22, 220}, {23, 168}, {50, 78}, {65, 118},
                {69, 243}, {75, 158}, {119, 116}, {120, 134}, {253, 83}};
        for (int[] k : known) {
            CRC_EXTRA[k[0]] = k[1];
        }
    }

    public int len;
    public int seq;
    public int sysid = 255;
    public int compid = 190;
    public int msgid;
    public MAVLinkPayload payload;

    public MAVLinkPacket(int payloadLength, int msgid) {
        len = payloadLength;
        payload = new MAVLinkPayload(payloadLength);
        this.msgid = msgid;
    }

    /** CRC-16/MCRF4XX step for one byte. */
    static int crcAccumulate(int b, int crc) {
        int tmp = (b & 0xFF) ^ (crc & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    /** Checksum over the frame bytes 1 .. 5+len, then the message's CRC_EXTRA. */
    static int checksum(byte[] frame, int len, int msgid) {
        int crc = 0xFFFF;
        for (int i = 1; i < HEADER_LEN + len; i++) {
            crc = crcAccumulate(frame[i], crc);
        }
        return crcAccumulate(CRC_EXTRA[msgid & 0xFF], crc);
    }

    public byte[] encodePacket() {
        byte[] frame = new byte[HEADER_LEN + len + 2];
        frame[0] = (byte) MAVLINK_STX;
        frame[1] = (byte) len;
        frame[2] = (byte) seq;
        frame[3] = (byte) sysid;
        frame[4] = (byte) compid;
        frame[5] = (byte) msgid;
        System.arraycopy(payload.getData(), 0, frame, HEADER_LEN, len);
        int crc = checksum(frame, len, msgid);
        frame[HEADER_LEN + len] = (byte) crc;
        frame[HEADER_LEN + len + 1] = (byte) (crc >> 8);
        return frame;
    }
}
