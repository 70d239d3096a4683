/*
 * Manages RC channel data for the autopilot. It asks for RC_CHANNELS streaming with
 * MAV_CMD_SET_MESSAGE_INTERVAL, switches the "Use PPM" parameter through the shared
 * ParametersManager and sends PARAM_MAP_RC mappings. It also collects the mappings and raw channel
 * values the autopilot sends back, which arrive through PacketsCommutator. The channel count
 * carried by RC_CHANNELS decides when the collected map is reported to listeners. Outgoing
 * commands are sent several times, 50 ms apart, each on a new Timer. ParametersManager.initialize
 * must run before construction, because the constructor fetches the instance only once.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_rc_channels;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class transmits commands to configure RC channel mapping on the autopilot
 * and receives RC channel values and mapping info from it
 * **/

public class RcChannelsManager implements PacketsSubscriber {

    private List<RcChannelsSubscriber> listeners = new ArrayList<>();
    public void addListener(RcChannelsSubscriber toAdd) { listeners.add(toAdd); }
    public void removeListener(RcChannelsSubscriber toRemove) { listeners.remove(toRemove);}

    /**
     * Stays -1 until the first RC_CHANNELS packet; until then the map is never reported.
     */
    private int channelsCount; // Всего каналов от приемника
    /**
     * Indexed by channel number, with 32 slots; a null slot means no mapping has been received for
     * that channel.
     */
    private RcChannelMapInfo[] rcChannelsMapArray;
    /**
     * Counts the filled slots; replacing a slot that is already filled does not change it.
     */
    private int rcChannelsMapInfoCount = 0;


    /**
     * The transmitter member for transmit commands
     */
    private PacketsTransmitter transmitter;

    /**Parameters manager for transmit params configs to multirotor*/
    private ParametersManager parametersManager;

    /**
     * Constructor. Initalize internal variables
     *
     * @param transmitter Object for transmit packets
     */
    public RcChannelsManager(PacketsTransmitter transmitter) {
        rcChannelsMapArray = new RcChannelMapInfo[32];
        this.transmitter = transmitter;
        parametersManager = ParametersManager.getInstance();
        channelsCount = -1;

        // Запрашиваем значение параметра "Use PPM"
        for (int i = 0; i < 5; i++) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    parametersManager.requestParam("Use PPM", (short)-1);
                }
            }, 50 * i);
        }
        PacketsCommutator.addSubscriber(this, msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC);
        PacketsCommutator.addSubscriber(this, msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS);
    }

    private void sendPacketRepeats(MAVLinkPacket packet, int repeats) {
        // With repeats 5 the same packet object goes out at 0, 50, 100, 150 and 200 ms.
        for (int i = 0; i < repeats; i++) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    transmitter.sendMavlinkPacket(packet, 0);
                }
            }, 50 * i);
        }
    }

    /**
     * Generates packet which enables ot disables AP to transmit RC channels values
     */
    private void sendRcChannelsInfoStreamRate(int streamRate) {
        // 511 - MAV_CMD_SET_MESSAGE_INTERVAL
        msg_command_int msg = new msg_command_int();
        msg.command = 511;
        msg.param1 = msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS;
        // The interval is in microseconds. A non-positive rate becomes -1, which
        // MAV_CMD_SET_MESSAGE_INTERVAL treats as stopping the message; a rate of 20 Hz gives 50000.
        msg.param2 = streamRate <= 0 ? -1 : 1000000 / streamRate;
        MAVLinkPacket pack = msg.pack();
        sendPacketRepeats(pack, 5);
    }

    public void enableRcChannelsInfoStreaming() {
        sendRcChannelsInfoStreamRate(20);
    }

    public void enableControlByPPM() {
        // changeParam updates the cached value and marks it for the auto-send timer; the five
        // direct sends below go out whether or not that timer runs.
        parametersManager.changeParam("Use PPM", 1);
        for (int i = 0; i < 5; i++) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    parametersManager.setParam("Use PPM", 1);
                }
            }, 50 * i);
        }
    }

    public void disableControlByPPM() {
        parametersManager.changeParam("Use PPM", 0);
        for (int i = 0; i < 5; i++) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    parametersManager.setParam("Use PPM", 0);
                }
            }, 50 * i);
        }
    }
    public boolean isControlByPPM_Enabled() {
        // The request only starts a refresh. The result is the value already cached, so a reply
        // that arrives later affects only later calls; a missing parameter reads as 0 and gives
        // false.
        parametersManager.requestParam("Use PPM", (short)-1);
        return (parametersManager.getParamValue("Use PPM") > 0.5f);
    }

    public void disableRcChannelsInfoStreaming() {
        sendRcChannelsInfoStreamRate(0);
    }

    private void addRcChannelMapInfo(short rcChannelIndex, String paramName, short paramIndex,
                                     float scale) {
        // Negative channels and channels above 31 are ignored.
        if (rcChannelIndex < 0 || rcChannelIndex >= rcChannelsMapArray.length) {
            return;
        }
        // Entries are stored at their own channel index, so a match means the slot is already
        // taken; it is replaced without being counted again.
        for (RcChannelMapInfo info : rcChannelsMapArray) {
            if (info != null) { // если ячейка занята, то проверяем на равенство индексов
                if (info.rcChannelIndex == rcChannelIndex) {  // обновляем значение парметров
                    rcChannelsMapArray[rcChannelIndex] = new RcChannelMapInfo(rcChannelIndex, paramName, paramIndex, scale);
                    return;
                }
            }
        } // Добавляем инфу в ячейку с индексом канала
        // The constructor throws IllegalArgumentException for a paramIndex below -1 or a near-zero
        // scale; onReceiveMavPacket catches it.
        RcChannelMapInfo info = new RcChannelMapInfo(rcChannelIndex, paramName, paramIndex, scale);
        rcChannelsMapArray[rcChannelIndex] = info;
        rcChannelsMapInfoCount++;
    }
    /**
     * Generates packet which saves rc channel map to AP
     */
    public void setRcChannelMapInfo(short rcChannelIndex, String paramName,
                                  short paramIndex, float scale) {
        // Only sends the mapping, three times; the local array changes only when the autopilot
        // reports the mapping back as PARAM_MAP_RC.
        msg_param_map_rc msg = new msg_param_map_rc();
        msg.parameter_rc_channel_index = rcChannelIndex;
        msg.setParam_Id(paramName);
        msg.param_index = paramIndex;
        msg.scale = scale;
        MAVLinkPacket pack = msg.pack();
        sendPacketRepeats(pack, 3);
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        switch (packet.msgid) {
            case msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC:
                msg_param_map_rc msgMap = new msg_param_map_rc();
                msgMap.unpack(packet.payload);
                // A mapping that RcChannelMapInfo refuses (a zero scale, an index below -1) is not
                // stored, and the packets after it are still handled.
                try {
                    addRcChannelMapInfo(msgMap.parameter_rc_channel_index, msgMap.getParam_Id(), msgMap.param_index,
                            msgMap.scale);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The map is reported only once channelsCount is known and at least that many
                // slots are filled; after that, every further PARAM_MAP_RC reports the whole array
                // again.
                if (channelsCount > 0) {
                    if (rcChannelsMapInfoCount >= channelsCount) {
                        // Вызывать когда получены все каналы
                        for (RcChannelsSubscriber subs : listeners) {
                            subs.rcChannelsMapReceived(rcChannelsMapArray, rcChannelsMapInfoCount);
                        }
                    }
                }
                break;
            case msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS:{
                msg_rc_channels msgCh = new msg_rc_channels();
                msgCh.unpack(packet.payload);
                // Stored so that the PARAM_MAP_RC case can tell when the map is complete.
                channelsCount = msgCh.chancount;
                int[] values = new int[18];
                values[0] = msgCh.chan1_raw;
                values[1] = msgCh.chan2_raw;
                values[2] = msgCh.chan3_raw;
                values[3] = msgCh.chan4_raw;
                values[4] = msgCh.chan5_raw;
                values[5] = msgCh.chan6_raw;
                values[6] = msgCh.chan7_raw;
                values[7] = msgCh.chan8_raw;
                values[8] = msgCh.chan9_raw;
                values[9] = msgCh.chan10_raw;
                values[10] = msgCh.chan11_raw;
                values[11] = msgCh.chan12_raw;
                values[12] = msgCh.chan13_raw;
                values[13] = msgCh.chan14_raw;
                values[14] = msgCh.chan15_raw;
                values[15] = msgCh.chan16_raw;
                values[16] = msgCh.chan17_raw;
                values[17] = msgCh.chan18_raw;
                for(RcChannelsSubscriber subs : listeners) {
                    // The count is capped at 18, the number of raw fields in the message:
                    // chancount 8 gives 8, and chancount 20 gives 18.
                    subs.rcChannelValuesReceived(values, Math.min(channelsCount, values.length));
                }
                break;
            }
        }
    }
}
