/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message STATUSTEXT.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Unlike the library, this stub's pack sets no sysid or compid, where the library's stamps 255 and
 * 190.
 */
public class msg_statustext {
    public static final int MAVLINK_MSG_ID_STATUSTEXT = 253;
    public static final int MAVLINK_MSG_LENGTH = 51;

    public short severity;
    public byte text[] = new byte[50];

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_STATUSTEXT);
        packet.payload.putUnsignedByte(severity);
        for (int i = 0; i < text.length; i++) {
            packet.payload.putByte(text[i]);
        }
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        severity = payload.getUnsignedByte();
        for (int i = 0; i < text.length; i++) {
            text[i] = payload.getByte();
        }
    }

    public void setText(String value) {
        MAVLinkPayload.setText(text, value);
    }

    public String getText() {
        return MAVLinkPayload.getText(text);
    }
}
