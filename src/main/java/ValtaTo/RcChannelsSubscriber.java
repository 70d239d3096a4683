/*
 * Callbacks that RcChannelsManager invokes with collected maps and raw values.
 */
package ValtaTo;

public interface RcChannelsSubscriber {

    void rcChannelsMapReceived(RcChannelMapInfo[] mapInfos, int channelsCount);
    void rcChannelValuesReceived(int[] rawValues, int count);
}
