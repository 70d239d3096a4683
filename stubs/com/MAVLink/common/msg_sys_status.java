/*
 * Stand-in for the MAVLink Java library (no registry serves it): MAVLink v1 message SYS_STATUS.
 * Written from the project's calls; see README.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Unlike the library class, this stub has no constructor that unpacks a MAVLinkPacket, and its
 * pack leaves sysid and compid unset where the library's sets 255 and 190.
 */
public class msg_sys_status {
    public static final int MAVLINK_MSG_ID_SYS_STATUS = 1;
    public static final int MAVLINK_MSG_LENGTH = 31;

    public long onboard_control_sensors_present;
    public long onboard_control_sensors_enabled;
    public long onboard_control_sensors_health;
    public int load;
    public int voltage_battery;
    public short current_battery;
    public int drop_rate_comm;
    public int errors_comm;
    public int errors_count1;
    public int errors_count2;
    public int errors_count3;
    public int errors_count4;
    public byte battery_remaining;

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH, MAVLINK_MSG_ID_SYS_STATUS);
        packet.payload.putUnsignedInt(onboard_control_sensors_present);
        packet.payload.putUnsignedInt(onboard_control_sensors_enabled);
        packet.payload.putUnsignedInt(onboard_control_sensors_health);
        packet.payload.putUnsignedShort(load);
        packet.payload.putUnsignedShort(voltage_battery);
        packet.payload.putShort(current_battery);
        packet.payload.putUnsignedShort(drop_rate_comm);
        packet.payload.putUnsignedShort(errors_comm);
        packet.payload.putUnsignedShort(errors_count1);
        packet.payload.putUnsignedShort(errors_count2);
        packet.payload.putUnsignedShort(errors_count3);
        packet.payload.putUnsignedShort(errors_count4);
        packet.payload.putByte(battery_remaining);
        return packet;
    }

    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        onboard_control_sensors_present = payload.getUnsignedInt();
        onboard_control_sensors_enabled = payload.getUnsignedInt();
        onboard_control_sensors_health = payload.getUnsignedInt();
        load = payload.getUnsignedShort();
        voltage_battery = payload.getUnsignedShort();
        current_battery = payload.getShort();
        drop_rate_comm = payload.getUnsignedShort();
        errors_comm = payload.getUnsignedShort();
        errors_count1 = payload.getUnsignedShort();
        errors_count2 = payload.getUnsignedShort();
        errors_count3 = payload.getUnsignedShort();
        errors_count4 = payload.getUnsignedShort();
        battery_remaining = payload.getByte();
    }
}
