/*
 * Stand-in for the MAVLink Java library (no registry serves it): a MAVLink v1 frame parser
 * fed one byte at a time. Written from the project's calls; see README.
 */
package com.MAVLink;

public class Parser {
    private byte[] frame = new byte[MAVLinkPacket.HEADER_LEN + 255 + 2];
    private int received = 0;

    /**
     * Returns the packet once a whole frame with a good checksum and a known message id has
     * arrived, else null. A bad frame is dropped and the parser waits for the next start marker.
     */
    public MAVLinkPacket mavlink_parse_char(int c) {
        if (received == 0 && c != MAVLinkPacket.MAVLINK_STX) {
            return null;
        }
        frame[received++] = (byte) c;
        if (received < MAVLinkPacket.HEADER_LEN) {
            return null;
        }
        int len = frame[1] & 0xFF;
        if (received < MAVLinkPacket.HEADER_LEN + len + 2) {
            return null;
        }
        received = 0;
        int msgid = frame[5] & 0xFF;
        if (MAVLinkPacket.CRC_EXTRA[msgid] < 0) {
            return null;
        }
        int crc = (frame[MAVLinkPacket.HEADER_LEN + len] & 0xFF) | (frame[MAVLinkPacket.HEADER_LEN + len + 1] & 0xFF) << 8;
        if (crc != MAVLinkPacket.checksum(frame, len, msgid)) {
            return null;
        }
        MAVLinkPacket packet = new MAVLinkPacket(len, msgid);
        packet.seq = frame[2] & 0xFF;
        packet.sysid = frame[3] & 0xFF;
        packet.compid = frame[4] & 0xFF;
        System.arraycopy(frame, MAVLinkPacket.HEADER_LEN, packet.payload.getData(), 0, len);
        return packet;
    }
}
