/*
 * Keeps a local copy of the device's parameter table in step over MAVLink. A 25 ms timer either
 * resends the oldest unacknowledged change as PARAM_SET or requests a missing index with
 * PARAM_REQUEST_READ. PARAM_VALUE replies, delivered by PacketsCommutator, fill the map,
 * acknowledge changes and notify listeners. State shared by the timer, the receive thread and
 * callers is guarded by syncObject. initialize with a transmitter must come before any traffic is
 * sent or handled.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ParamService implements PacketsSubscriber {

    private Map<String, OnboardParameter> paramsMap;
    private List<Short> unsynchronizedParameterIndexes;
    private short lastRequestedParamIndex = -1;
    private volatile boolean isParamsSynchronized = false;
    private Timer paramUpdaterTimer = null;
    private final Object syncObject = new Object();
    private PacketsTransmitter transmitter;
    private boolean isInitialized = false;
    private static ParamService instance = null;
    private Logger logger = Logger.getLogger(NetworkToSerialRelay.class.getName());
    private boolean isAllAcked;
    private boolean isServiceStarted = false;

    public void initialize(PacketsTransmitter transmitter) {
        if(transmitter != null) {
            this.transmitter = transmitter;
            isInitialized = true;
        }

        isServiceStarted = false;
    }

    /**
     * The subscription indexes PacketsCommutator's per-id lists, so PacketsCommutator.initialize
     * must run before the first getInstance.
     */
    private ParamService() {
        paramsMap = new HashMap<String, OnboardParameter>();
        unsynchronizedParameterIndexes = new LinkedList<>();
        eraseAllParameters();
        PacketsCommutator.addSubscriber(this, msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE);
        isServiceStarted = false;
    }

    public static ParamService getInstance() {
        if(instance == null) {
            instance = new ParamService();
        }
        return instance;
    }

    public void eraseAllParameters() {
        synchronized (syncObject) {
            isAllAcked = true;
            isParamsSynchronized = false;
            lastRequestedParamIndex = -1;
            unsynchronizedParameterIndexes.clear();
            paramsMap.clear();
        }
    }

    /**
     * Returns the live map, so callers see later changes and share it with the timer.
     */
    public Map<String, OnboardParameter> getAllParams() {
        return paramsMap;
    }

    public void start() {
        if(isServiceStarted)
            return;

        // Each tick sends at most one packet, and pending writes take priority over reads. Moving
        // the sent parameter's timestamp to now makes the next tick pick a different unacked one,
        // so several pending changes are resent in turn.
        TimerTask paramUpdaterTask = new TimerTask() {
            public void run()  {
                if(!isInitialized)
                    return;

                OnboardParameter eldestParam = null;
                synchronized (syncObject) {
                    //1. find eldest unacked parameter and send it (and update its last mod ts)
                    long minTimestamp = Long.MAX_VALUE;
                    for (OnboardParameter param : paramsMap.values()) {
                        if (!param.isAcked()) {
                            long lastTs = param.getLastModificationTs();
                            if (lastTs < minTimestamp) {
                                minTimestamp = lastTs;
                                eldestParam = param;
                            }
                        }
                    }

                    //if no unacked parameter, poll list
                    if(eldestParam == null) {
                        // isAllAcked is cleared by each accepted change, so allAcked fires once
                        // per round of changes.
                        if(!isAllAcked) {
                            isAllAcked = true;
                            for (ParamServiceListener listener : listeners) {
                                listener.allAcked();
                            }
                        }
                        boolean requested = false;
                        // The list stays in ascending order, so this picks the next missing index
                        // after the last one requested; e.g. with 3 and 7 missing and 7 last
                        // requested, none is higher and the block below requests 3.
                        for(int i = 0; i < unsynchronizedParameterIndexes.size(); i++) {
                            short index = unsynchronizedParameterIndexes.get(i);
                            if(index > lastRequestedParamIndex) {
                                requestParamByIndex(index);
                                lastRequestedParamIndex = index;
                                requested = true;
                                break;
                            }
                        }
                        if(!requested && unsynchronizedParameterIndexes.size() != 0) {
                            lastRequestedParamIndex = unsynchronizedParameterIndexes.get(0);
                            requestParamByIndex(lastRequestedParamIndex);
                        }
                        // Before the first reply the list is empty, and index 0 is asked for; its
                        // reply carries param_count, which seeds the list.
                        if(!requested && !isParamsSynchronized) {
                            requestParamByIndex((short)0);
                        }
                    } else {
                        sendParamByName(eldestParam.getName(), eldestParam.getNewValue());
                        eldestParam.setLastModificationTsToNow();
                    }
                }
            }
        };

        paramUpdaterTimer = new Timer();
        // The first run is immediate, and later runs follow with a 25 ms delay.
        paramUpdaterTimer.schedule(paramUpdaterTask, 0, 25);
        //period in msec
        isServiceStarted = true;
    }

    public boolean isAllSynchronized() {
        return isParamsSynchronized;
    }

    public void stop() {
        paramUpdaterTimer.cancel();
        isServiceStarted = false;
    }

    /**
     * Returns false for an unknown name or a restore already pending; the map lookup is done
     * outside the lock.
     */
    public boolean restoreDefaultValue(String name) {
        OnboardParameter param = paramsMap.get(name);
        if(param != null) {
            boolean res;
            synchronized (syncObject) {
                res = param.restoreDefaultValue();
                if(res) {
                    isAllAcked = false;
                }
            }
            return res;
        } else {
            return false;
        }
    }

    /**
     * Returns false for an unknown name or a value equal to the one already to be sent.
     */
    public boolean modifyParameterValue(String name, float value) {
        OnboardParameter param = paramsMap.get(name);
        if(param != null) {
            boolean res;
            synchronized (syncObject) {
                res = param.modifyValue(value);
                if(res) {
                    isAllAcked = false;
                }
            }
            return res;
        } else {
            return false;
        }
    }

    public void requestParamByIndex(short index) {
        logger.info("requestParamByIndex " + String.valueOf(index));
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    private void sendParamByName(String name, float newValue) {
        msg_param_set msg = new msg_param_set();
        msg.setParam_Id(name);
        msg.param_value = newValue;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }


    public interface ParamServiceListener {
        void wholeParamsListReceived(Map<String, OnboardParameter> params);
        void paramAcked(OnboardParameter param, boolean isDefaultRestoring);
        void paramUpdated(OnboardParameter param);
        void allAcked();
    }

    // the timer and the receive thread walk the list while a caller may add a listener
    private List<ParamServiceListener> listeners = new CopyOnWriteArrayList<ParamServiceListener>();

    public void addListener(ParamServiceListener listener) {
        // A listener added after synchronization gets the whole map at once, so it does not miss
        // that callback.
        if(!listeners.contains(listener) && listener != null) {
            listeners.add(listener);
            if(isParamsSynchronized) {
                listener.wholeParamsListReceived(paramsMap);
            }
        }
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        if(!isInitialized)
            return;

        synchronized (syncObject) {

            msg_param_value msg = new msg_param_value();
            msg.unpack(packet.payload);

            String paramName = Utils.getTextFromBytes(msg.param_id);

            System.out.println(String.format("New param: %s | value %f | index %d | params count %d | listeners %d",
                    paramName, msg.param_value, msg.param_index, msg.param_count, listeners.size()));

            if(!isParamsSynchronized) {
                if (unsynchronizedParameterIndexes.size() == 0) {
                    // Filled once from the first reply while not synchronized, listing every index
                    // from 0 to param_count - 1 as missing.
                    for (short i = 0; i < msg.param_count; i++) {
                        unsynchronizedParameterIndexes.add(i);
                    }
                }
            }

            if(!paramsMap.containsKey(paramName)) {
                OnboardParameter param = new OnboardParameter(paramName, msg.param_index, msg.param_value);
                // Min and max bounds are packed into the last four bytes of the param id
                int len = msg.param_id.length;
                // Each bound is a signed big-endian 16-bit number, e.g. bytes 0xFF 0x9C give -100
                // and 0x00 0x64 give 100.
                float minValue = (short)((msg.param_id[len-4]&0xff) << 8 | msg.param_id[len-3]&0xff);
                float maxValue = (short)((msg.param_id[len-2]&0xff) << 8 | msg.param_id[len-1]&0xff);
                param.setMinMaxBounds(minValue, maxValue);
                paramsMap.put(paramName, param);
            } else {
                OnboardParameter param = paramsMap.get(paramName);
                // Read before tryAckNewValue, which overwrites both, so paramAcked can report a
                // restore and fire only for a change that was pending.
                boolean isRestoringDefault = param.isRestoringDefault();
                boolean paramAcked = param.isAcked();
                if(param.tryAckNewValue(msg.param_value)) {
                    if(!paramAcked) {
                        for (ParamServiceListener listener : listeners) {
                            listener.paramAcked(param, isRestoringDefault);
                        }
                    }
                }

                // After a successful ack the confirmed value already matches, so paramUpdated
                // fires only when the device reports a value of its own.
                if(param.isValueUpdated(msg.param_value)) {
                    for (ParamServiceListener listener : listeners) {
                        listener.paramUpdated(param);
                    }
                }
            }

            // Boxing to Short selects remove(Object), which deletes the index value rather than
            // the element at that position.
            unsynchronizedParameterIndexes.remove(new Short((short)msg.param_index));
        }
        // The flag is set once when the last missing index arrives, and wholeParamsListReceived
        // fires at that point.
        if(!isParamsSynchronized) {
            if (unsynchronizedParameterIndexes.size() == 0) {
                isParamsSynchronized = true;
                for (ParamServiceListener listener : listeners) {
                    listener.wholeParamsListReceived(paramsMap);
                }
            }
        }
    }
}
