/*
 * Sends a list of data packets, joined into one byte stream, to one system on the main link and
 * waits for that system's acknowledgements. start subscribes to LOG_REQUEST_DATA and runs transfer
 * on a new thread. onReceiveMavPacket keeps only that system's replies, queues them for
 * awaitReply, and sets abortCode on a restart or cancel command. transfer announces the stream
 * length, sends each frame from getFrameEnds until it is acknowledged, then waits for the final
 * verdict, and the worker thread passes the resulting code to the listeners.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.OperationsException;

/**
 * Sends a stream of firmware data packets to the device over the main link in frames of MAVLink
 * LOG_DATA messages. The device answers each frame with LOG_REQUEST_DATA (command in count,
 * argument in ofs). Created by FirmwareDataSenderFactory.
 */
public class FirmwareDataSender implements PacketsSubscriber {

    /**
     * NEED_RESTART covers both the device's restart command and a FINISHED reply whose argument is
     * not 1.
     */
    public enum ErrorCodes {NO_ERROR, CANCELLED, START_RESPONSE_TIMEOUT, FRAME_RESPONSE_TIMEOUT, INVALID_FW_SIZE, NEED_RESTART};

    public interface FirmwareDataSenderListener {
        void firmwareDataSenderProgress(int systemId, float progress);
        void firmwareDataSenderFinished(int systemId, ErrorCodes errorCode);
    }

    private static final int START_REPLY_CMD    = 1;
    private static final int REPEAT_REQUEST_CMD = 2;
    private static final int FINISHED_CMD       = 5;
    private static final int NEED_RESTART_CMD   = 6;
    private static final int CANCELLED_CMD      = 7;

    /**
     * Bytes per LOG_DATA message; a frame is cut into messages of this size, the last one shorter.
     */
    private static final int MESSAGE_DATA_SIZE = 90;
    private static final int SEND_RETRIES = 5;
    private static final int RESPONSE_TIMEOUT_MS = 1000;
    private static final int FINISH_TIMEOUT_MS = 5000;

    private final int frameSize;
    private final int systemId;
    /**
     * When set, each data packet is kept whole inside one frame; otherwise frames are cut at every
     * frameSize bytes regardless of packet edges.
     */
    private final boolean solidPacketMode;
    private List<byte[]> dataPackets = new ArrayList<byte[]>();
    private List<FirmwareDataSenderListener> listeners = new ArrayList<FirmwareDataSenderListener>();
    /**
     * Filled by the receiving thread and drained by awaitReply, which drops replies carrying
     * another command.
     */
    private LinkedBlockingQueue<msg_log_request_data> replies = new LinkedBlockingQueue<msg_log_request_data>();
    /**
     * Set by onReceiveMavPacket and cleared by start.
     */
    private volatile ErrorCodes abortCode = null;
    private volatile boolean isRunning = false;

    public FirmwareDataSender(int frameSize, int systemId, boolean solidPacketMode) {
        this.frameSize = frameSize;
        this.systemId = systemId;
        this.solidPacketMode = solidPacketMode;
    }

    public void addListener(FirmwareDataSenderListener toAdd) {
        listeners.add(toAdd);
    }

    /**
     * The list is kept after a run, so a second start sends these packets again along with any
     * added later.
     */
    public void addDataPacket(byte[] packet) {
        dataPackets.add(packet);
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * The reply queue and abort code are reset before subscribing, so leftovers of an earlier run
     * cannot end this one.
     */
    public void start() throws OperationsException {
        if (isRunning) {
            throw new OperationsException("Firmware data sender is already running");
        }
        isRunning = true;
        abortCode = null;
        replies.clear();
        PacketsCommutator.addSubscriber(this, msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA);
        new Thread(() -> {
            // An InterruptedException from transfer leaves CANCELLED as the result.
            ErrorCodes result = ErrorCodes.CANCELLED;
            try {
                result = transfer();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Listeners run on the worker thread after isRunning is false, so a listener may call
            // start again.
            PacketsCommutator.removeSubscriber(this);
            isRunning = false;
            for (FirmwareDataSenderListener listener : listeners) {
                listener.firmwareDataSenderFinished(systemId, result);
            }
        }).start();
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        msg_log_request_data msg = new msg_log_request_data();
        msg.unpack(packet.payload);
        // Replies addressed to other system ids are dropped, so each sender sees only its own
        // system.
        if (msg.id != systemId) {
            return;
        }
        // abortCode is set before the reply is queued, so an awaitReply blocked in poll wakes on
        // this reply and sees the abort on its next check.
        if (msg.count == NEED_RESTART_CMD) {
            abortCode = ErrorCodes.NEED_RESTART;
        } else if (msg.count == CANCELLED_CMD) {
            abortCode = ErrorCodes.CANCELLED;
        }
        replies.add(msg);
    }

    /**
     * ofs is both the byte offset in the stream and the message's ofs field; count never exceeds
     * MESSAGE_DATA_SIZE.
     */
    private void sendData(byte[] stream, int ofs, int count) {
        msg_log_data msg = new msg_log_data();
        msg.id = systemId;
        msg.ofs = ofs;
        msg.count = (short) count;
        for (int i = 0; i < count; i++) {
            msg.data[i] = (short) (stream[ofs + i] & 0xff);
        }
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
    }

    // Waits for a reply with the given command; null on timeout or when the device aborted
    private msg_log_request_data awaitReply(int command, long timeoutMs) throws InterruptedException {
        // Replies with another command are consumed and lost, such as a late REPEAT_REQUEST while
        // waiting for FINISHED.
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left;
        while (abortCode == null && (left = deadline - System.currentTimeMillis()) > 0) {
            msg_log_request_data reply = replies.poll(left, TimeUnit.MILLISECONDS);
            if (reply != null && reply.count == command) {
                return reply;
            }
        }
        return null;
    }

    // End offsets of the frames in the stream
    private List<Integer> getFrameEnds() {
        // Solid mode, frameSize 200, packets of 120, 100 and 50 bytes: 120 + 100 > 200 closes a
        // frame at 120, then 50 fits, giving ends [120, 270].
        List<Integer> frameEnds = new ArrayList<Integer>();
        int frameStart = 0;
        int end = 0;
        for (byte[] packet : dataPackets) {
            // in solid packet mode a packet that does not fit closes the frame before it
            if (solidPacketMode && end > frameStart && end + packet.length - frameStart > frameSize) {
                frameEnds.add(end);
                frameStart = end;
            }
            end += packet.length;
            // otherwise the stream is cut every frameSize bytes
            while (!solidPacketMode && end - frameStart >= frameSize) {
                frameStart += frameSize;
                frameEnds.add(frameStart);
            }
        }
        if (end > frameStart) {
            frameEnds.add(end);
        }
        return frameEnds;
    }

    private ErrorCodes transfer() throws InterruptedException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] packet : dataPackets) {
            data.writeBytes(packet);
        }
        byte[] stream = data.toByteArray();

        msg_log_request_data reply = null;
        // Start message: count left at 0 and the stream length in ofs. Up to 5 tries of 1 s each,
        // ending early on a reply or an abort.
        for (int retry = 0; retry < SEND_RETRIES && reply == null && abortCode == null; retry++) {
            msg_log_data msg = new msg_log_data();
            msg.id = systemId;
            msg.ofs = stream.length;
            ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
            reply = awaitReply(START_REPLY_CMD, RESPONSE_TIMEOUT_MS);
        }
        // An abort wins over the timeout, since awaitReply also returns null after an abort.
        if (abortCode != null) {
            return abortCode;
        }
        if (reply == null) {
            return ErrorCodes.START_RESPONSE_TIMEOUT;
        }
        // Any start argument other than 1 means the device rejected the size.
        if (reply.ofs != 1) {
            return ErrorCodes.INVALID_FW_SIZE;
        }

        int frameStart = 0;
        // An empty stream yields no frames, and the transfer goes straight to the FINISHED wait.
        for (int frameEnd : getFrameEnds()) {
            // Counts every unanswered round of this frame, not only consecutive ones; the fifth
            // ends the transfer.
            int unansweredSends = 0;
            do {
                // Each round resends the whole frame from frameStart, whatever offset the device
                // reported.
                for (int ofs = frameStart; ofs < frameEnd; ofs += MESSAGE_DATA_SIZE) {
                    sendData(stream, ofs, Math.min(MESSAGE_DATA_SIZE, frameEnd - ofs));
                }
                reply = awaitReply(REPEAT_REQUEST_CMD, RESPONSE_TIMEOUT_MS);
                if (abortCode != null) {
                    return abortCode;
                }
                // A reply whose ofs is below frameEnd sends the frame again without counting as
                // unanswered; only ofs >= frameEnd moves on.
                if (reply == null && ++unansweredSends == SEND_RETRIES) {
                    return ErrorCodes.FRAME_RESPONSE_TIMEOUT;
                }
            } while (reply == null || reply.ofs < frameEnd);

            for (FirmwareDataSenderListener listener : listeners) {
                // With frame ends [200, 270] the listeners see 200 / 270, about 0.74, then 1.0.
                listener.firmwareDataSenderProgress(systemId, frameEnd / (float) stream.length);
            }
            frameStart = frameEnd;
        }

        // A FINISHED timeout is reported as FRAME_RESPONSE_TIMEOUT.
        reply = awaitReply(FINISHED_CMD, FINISH_TIMEOUT_MS);
        if (abortCode != null) {
            return abortCode;
        }
        if (reply == null) {
            return ErrorCodes.FRAME_RESPONSE_TIMEOUT;
        }
        return reply.ofs == 1 ? ErrorCodes.NO_ERROR : ErrorCodes.NEED_RESTART;
    }
}
