/*
 * Keeps a local copy of the autopilot's parameter table and keeps it in step with the autopilot
 * over MAVLink. initialize makes the single shared instance and registers it for PARAM_VALUE
 * packets. onReceiveMavPacket then fills paramsList and reports every value, and the completed
 * table, to the static listeners. An optional 100 ms timer resends edited values and, until the
 * table is complete, requests missing indices one at a time. A local edit sets a per-parameter
 * resend counter, which the timer counts down and a matching echo from the autopilot clears.
 * initialize must run before getInstance or any send, since the transmitter is set there.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Класс, для работы с параметрами автопилота из любого места приложения, который можно получить с помощью статического метода
 * **/

public class ParametersManager implements PacketsSubscriber {

    /**
     * The auto-send timer sends each local edit at most this many times, once per 100 ms tick,
     * unless a matching echo from the autopilot clears it earlier.
     */
    private static final int RESEND_COUNT = 5;    // Кол-во попыток отправить параметр МК
    // Список слушателей события принятия параметров и их значений
    private static List<ParametersTuningSubscriber> listeners = new ArrayList<>();
    public void addListener(ParametersTuningSubscriber toAdd) {
        listeners.add(toAdd);
    }
    public void clearListeners() { listeners.clear(); }
    private static ParametersManager instance = null;
    /**
     * Created on each enable and dropped on disable; it runs autoSendingTimerTask at once and then
     * every 100 ms on its own thread.
     */
    private static Timer autoSendingTimer = null;
    private boolean autoSendingMode = false;
    public void setAutoSendingMode(boolean isEnable) {
        // A call with the mode already in force does nothing, so enabling twice never schedules
        // the task twice.
        if (autoSendingMode == isEnable) return;
        autoSendingMode = isEnable;
        if (autoSendingMode) {
            if (autoSendingTimer == null) {
                autoSendingTimer = new Timer();
                // a TimerTask is scheduled only once, so each enable runs the task through a new one
                autoSendingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // the tick shares paramsList and its counters with the packet handler
                        synchronized (ParametersManager.this) {
                            autoSendingTimerTask.run();
                        }
                    }
                }, 0, 100);
            }
        } else {
            if (autoSendingTimer != null) {
                autoSendingTimer.cancel();
                autoSendingTimer = null;
            }
        }

    }
    /**
     * Holds one flag per index. The first timer tick after paramsCount is known sizes it;
     * onReceiveMavPacket sets the flags, and the reset methods set it back to null.
     */
    private volatile boolean[] paramReceivedStatus = null;
    /**
     * Start of the scan for missing indices. It moves by one each tick and wraps to 0 at the array
     * length, so requests spread over the table instead of always asking for the lowest gap.
     */
    private int indexToRequest = 0;
    TimerTask autoSendingTimerTask = new TimerTask() {
        @Override
        public void run() {
            // First part of each tick: every parameter with a pending counter is sent once and its
            // counter reduced, so a counter of 5 gives five sends over about half a second.
            for (int i = 0; i < paramsList.size(); i++) {
                if (paramsList.get(i).isChangedSendCounter > 0) {
                    setParam(paramsList.get(i).name, paramsList.get(i).value);
                    paramsList.get(i).isChangedSendCounter--;
                    paramsList.get(i).lastSendTs = Instant.now().toEpochMilli();
                }
            }

            // Second part: while the table is incomplete, at most one PARAM_REQUEST_READ goes out
            // per tick.
            if (!isAllParamsReceived()) {   // Если не все параметры получены
                if (paramsCount != 0) {       // Если первоначально определен список параметров (на основе одного из принятых параметров)
                    if (paramReceivedStatus == null) { // Первый запуск
                        paramReceivedStatus = new boolean[paramsCount];
                        for (int i = 0; i < paramsCount; i++) paramReceivedStatus[i] = false;
                    }
                    // Example: with 4 flags, false only at 1 and 3, a start of 2 requests index 3;
                    // a start of 4 wraps to 0 and requests index 1. If nothing is missing at or
                    // after the start, that tick sends nothing.
                    if (indexToRequest >= paramReceivedStatus.length) indexToRequest = 0;
                    for (int i = indexToRequest; i < paramReceivedStatus.length; i++) {
                        if (!paramReceivedStatus[i]) {
                            requestParam((short)i);
                            break;
                        }
                    }
                    indexToRequest++;
                } else {  // Если нет информации о кол-ве параметров
                    // With no count known yet, index 0 is requested; the param_count in the reply
                    // then sizes the table.
                    paramReceivedStatus = null;
                    requestParam((short) 0);
                }
            }
        }
    };

    /**
     * One table entry, decoded from a PARAM_VALUE packet; lastSendTs and isChangedSendCounter
     * belong to the resend logic.
     */
    public class Parameter {
        public String name;
        public int index;
        public float value;
        /**
         * minValue and maxValue are read from the last four bytes of the id field in
         * onReceiveMavPacket.
         */
        public short minValue;
        public short maxValue;
        public long lastSendTs = 0;
        public int isChangedSendCounter = 0;

        /**
         * Two entries are equal when their index matches; name and value are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            boolean retVal = false;
            if (obj instanceof Parameter){
                Parameter other = (Parameter) obj;
                retVal = other.index == index;
            }
             return retVal;
        }
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
            return hash;
        }
    }

    /**
     * Filled only by onReceiveMavPacket, in arrival order, so a position in the list need not
     * equal the parameter index.
     */
    List<Parameter> paramsList = new ArrayList<>();
    public int paramsCount = 0;

    PacketsTransmitter transmitter;

    /**
     * Guards the PacketsCommutator registration so that repeated initialize calls register only
     * once.
     */
    public static boolean isSubscribedRx = false;
    private ParametersManager(){}
    public static void initialize(PacketsTransmitter transmitter){
        // A later call, as after a reconnect, keeps the subscribed instance and sets its transmitter.
        if (instance == null) instance = new ParametersManager();
        if (!isSubscribedRx) {
            PacketsCommutator.addSubscriber(instance, msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE);
            isSubscribedRx = true;
        }
        instance.transmitter = transmitter;
    }
    public static ParametersManager getInstance(){
        return instance;
    }

    public boolean isAllParamsReceived() {
        // False while paramsCount is 0, so an empty table never counts as complete.
        return ((paramsCount == paramsList.size()) && (paramsCount > 0));
    }
    public List<Parameter> getParamsList() { return paramsList; }
    public void updateParamsValues () {
        // Requests only index 0; the reply refreshes that entry and reports the current
        // param_count.
        requestParam((short)0);
    }

    /**
     * Linear search by name; an unknown name gives 0, which cannot be told apart from a real zero.
     */
    public float getParamValue(String name) {
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(name)) {
                return paramsList.get(i).value;
            }
        }
        return 0.f;
    }

    /**
     * Looks up by index rather than name and marks the entry even when the value is unchanged; an
     * unknown index is ignored.
     */
    public synchronized void markParamAsChanged(int index, float value) {
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).index == index) {
                paramsList.get(i).isChangedSendCounter = RESEND_COUNT;
                paramsList.get(i).value = value;
                return;
            }
        }
    }
    /**
     * Метод изменяет значение параметра и помечает его для отправки в автопилот
     * @param name имя параметра
     * @param value новое значение параметра
     * */
    public synchronized void changeParam(String name, float value) {
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(name)) {
                // Exact float comparison: writing the current value again marks nothing, and an
                // unknown name is ignored.
                if (paramsList.get(i).value != value) {
                    paramsList.get(i).isChangedSendCounter = RESEND_COUNT;
                    paramsList.get(i).value = value;
                }
                return;
            }
        }
    }

    public synchronized void eraseAllParams() {
        indexToRequest = 0;
        paramReceivedStatus = null;
        paramsCount = 0;
        paramsList.clear();
    }

    /**
     * Clears the resend counter only when the echoed value equals the local one by Float.compare;
     * a different echo leaves the edit pending, so the timer keeps resending it.
     */
    private void unmarkParamIfValid(Parameter param) {
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(param.name)) {
                if (Float.compare(paramsList.get(i).value, param.value) == 0) {
                    paramsList.get(i).isChangedSendCounter = 0;
                }
                return;
            }
        }
    }

    /**
     * Метод передает в автопилот все измененные параметры (без получения от автопилота "ACK")
     * **/
    public void sendChangedParams() {
        // Sends each pending edit once and zeroes its counter, so the auto-send timer will not
        // resend it.
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).isChangedSendCounter > 0) {
                setParam(paramsList.get(i).name, paramsList.get(i).value);
                paramsList.get(i).isChangedSendCounter = 0;
            }
        }
    }

    /**
     * Метод начинает загрузку параметров автопилота.
     * Принятые параметры можно получить асинхронно с помощью интерфейса <@ParametersTuningSubscriber>
     * **/
    public synchronized void startLoadParams() {
        // Clearing all state first lets the next PARAM_VALUE reply rebuild the table and the timer
        // resize paramReceivedStatus.
        paramsList.clear();
        indexToRequest = 0;
        paramReceivedStatus = null;
        paramsCount = 0;
        requestParam((short)0);
    }
    /**
     * Метод устанавливает значиение параметра
     * @param name имя параметра
     * @param value значение параметра
     * */
    public void setParam(String name, float value) {
        // Only the id and the value are set; the other message fields keep the defaults of the
        // message class.
        msg_param_set msg = new msg_param_set();
        msg.setParam_Id(name);
        msg.param_value = value;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }
    /**
     * Метод запрашивает у автопилота конкретный параметр
     * @param index индекс параметра
     * */
    public void requestParam(short index) {
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }
    /**
     * Метод запрашивает у автопилота конкретный параметр
     * @param strId имя параметра
     * */
    public void requestParam(String strId, short index) {
        msg_param_request_read msg = new msg_param_request_read();
        // An index of -1, as RcChannelsManager passes, makes MAVLink look the parameter up by its
        // id.
        msg.param_index = index;
        msg.setParam_Id(strId);
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    public void requestEspParam(String strId, short index) {
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        msg.setParam_Id(strId);
        MAVLinkPacket pack = msg.pack();
        // Same request as requestParam(String, short), but routed through sendMavlinkPacketToESP.
        transmitter.sendMavlinkPacketToESP(pack, 0);
    }

    @Override
    synchronized public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        // Runs for every PARAM_VALUE packet; synchronized, so two deliveries cannot interleave
        // their updates of paramsList.
        msg_param_value msg = new msg_param_value();
        msg.unpack(packet.payload);
        // Отладочный вывод
        System.out.println(String.format("New param: %s | value %f | index %d | params count %d | listeners %d",
                getText(msg.param_id), msg.param_value, msg.param_index, msg.param_count, listeners.size()));

        Parameter param = new Parameter();
        param.name = getText(msg.param_id);
        param.value = msg.param_value;
        param.index = msg.param_index;
        int len = msg.param_id.length;
        // Big-endian 16-bit values: bytes 0x01 and 0x2C at len-4 and len-3 give 0x012C = 300.
        // Masking with 0xFF stops a negative byte from sign-extending before the shift.
        param.minValue = (short)(((msg.param_id[len - 4] & 0xFF) << 8) | (msg.param_id[len - 3] & 0xFF));
        param.maxValue = (short)(((msg.param_id[len - 2] & 0xFF) << 8) | (msg.param_id[len - 1] & 0xFF));

        // Taken from every packet, so the latest reply defines the table size.
        paramsCount = msg.param_count;


        // Entries are added only while the table is short and only for an index not yet stored, so
        // duplicates and extras never grow it. allParamsReceived fires when an add makes the size
        // reach the count.
        if (paramsList.size() < paramsCount) {  // Если принятых пока мало
            boolean found = false;
            for (Parameter p : paramsList) {
                if (p.index == param.index) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                paramsList.add(param);
                if (paramsList.size() == paramsCount) { // Если получены все параметры

                    for (ParametersTuningSubscriber subscriber : listeners) {
                        subscriber.allParamsReceived(paramsList);
                    }
                }
            }
        }
        // An entry already stored takes the reported value, unless a local edit is still pending.
        for (Parameter p : paramsList) {
            if (p.name.equals(param.name) && p.isChangedSendCounter == 0) p.value = param.value;
        }
        if (paramReceivedStatus != null){
            if (param.index >= 0 && param.index < paramReceivedStatus.length)
                paramReceivedStatus[param.index] = true;
        }
        // paramValueReceived fires for every packet, duplicates included.
        for (ParametersTuningSubscriber subscriber : listeners) {
            subscriber.paramValueReceived(param);
        }
        unmarkParamIfValid(param); // Если параметр был изменен в хабе, то проверяем, а нет ли этой пометки (если мы не успели отправить в автопилот)
    }

    /**
     * Reads bytes up to the first zero or the end of the array, turning each byte into one char.
     */
    public String getText(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) break;
            result += (char)data[i];
        }
        return result;
    }
}
