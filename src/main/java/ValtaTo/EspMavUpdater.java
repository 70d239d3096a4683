/*
 * Pushes a firmware file to the ESP as a stream of MAVLink LOG_DATA messages and follows the
 * device's LOG_REQUEST_DATA answers. flashFirmware reads the file on a new thread and runs
 * sendFirmware. sendFirmware sends a start packet and waits for the start reply, then sends chunks
 * in index order, then repeats a finish packet until the device reports an outcome.
 * onReceiveMavPacket, on the receiving side, only sets the shared volatile flags and the next
 * chunk index, which the sending loop polls. Outcomes reach the registered listeners on the
 * sending thread.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Flashes the ESP's own firmware over the ESP link: the file goes out in 85-byte chunks inside
 * MAVLink LOG_DATA messages, steered by the device's LOG_REQUEST_DATA replies (command in count,
 * argument in ofs), like StmMavUpdater.
 */
public class EspMavUpdater implements PacketsSubscriber {

    /**
     * Command codes the device puts in the count field of LOG_REQUEST_DATA; onReceiveMavPacket
     * ignores any other value.
     */
    private static final int OTA_START_REPLY_CMD    = 1;
    private static final int OTA_REPEAT_REQUEST_CMD = 2;
    private static final int OTA_NOT_READY_CMD      = 3;
    private static final int OTA_FINISHED_CMD       = 5;
    private static final int OTA_NEED_RESTART_CMD   = 6;
    private static final int OTA_CANCELLED_CMD      = 7;

    /**
     * 85 data bytes, 4 CRC bytes starting at this index and the size byte at the fixed index 89
     * together fill LOG_DATA's 90-entry data array.
     */
    private static final int CHUNK_SIZE = 85;
    /**
     * The start packet is sent up to 5 times, each followed by up to 1 s of waiting; the finish
     * packet up to 50 times, 100 ms apart, so about 5 s.
     */
    private static final int START_RETRIES = 5;
    private static final int FINISH_RETRIES = 50;

    /**
     * _isRunning makes flashFirmware refuse a second run; _isUpdating makes onReceiveMavPacket
     * drop replies that arrive outside a run.
     */
    private volatile boolean _isRunning = false;
    private volatile boolean _isUpdating = false;
    private volatile boolean _startReplyReceived = false;
    private volatile boolean _isStartAccepted = false;
    private volatile boolean _isFinished = false;
    private volatile boolean _isFinishSuccessfully = false;
    private volatile boolean _needRestart = false;
    private volatile boolean _isCancelled = false;
    /**
     * Read and advanced by the sending loop and rewound by repeat requests, both under
     * _nextChunkLock.
     */
    private volatile int _nextChunkIndex = 0;
    private final Object _nextChunkLock = new Object();

    public interface EspMavUpdaterListener {
        void updateStarted();
        void updateNotRespond();
        void updateDisconnectedAfterStart();
        void updateNotEnoughSize();
        void updateFinished(boolean isSuccess);
        void updateNeedRestartFlashing();
        void updateProgress(float value);
        void updateCancelled();
    }

    private List<EspMavUpdaterListener> listeners = new ArrayList<EspMavUpdaterListener>();

    public void addListener(EspMavUpdaterListener toAdd) {
        listeners.add(toAdd);
    }

    private static EspMavUpdater instance = null;

    /**
     * The constructor subscribes to LOG_REQUEST_DATA, so replies are handled only once getInstance
     * has been called.
     */
    public static EspMavUpdater getInstance() {
        if (instance == null) {
            instance = new EspMavUpdater();
        }
        return instance;
    }

    private EspMavUpdater() {
        PacketsCommutator.addSubscriber(this, msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA);
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        if (!_isUpdating) {
            return;
        }
        msg_log_request_data msg = new msg_log_request_data();
        msg.unpack(packet.payload);

        synchronized (_nextChunkLock) {
            // count carries the device's command and ofs its argument.
            switch ((int) msg.count) {
                case OTA_START_REPLY_CMD:
                    // Written before _startReplyReceived so that the sending thread, which waits
                    // on that volatile, then reads the matching acceptance; any argument but 1
                    // ends in updateNotEnoughSize.
                    _isStartAccepted = (msg.ofs == 1);
                    _startReplyReceived = true;
                    break;
                case OTA_REPEAT_REQUEST_CMD:
                case OTA_NOT_READY_CMD:
                    // Because this runs under the lock, the loop's increment for the chunk it is
                    // sending cannot overwrite it: the loop sends chunk 3 and sets 4, a repeat
                    // from 1 then sets 1, and chunk 1 goes next.
                    _nextChunkIndex = (int) msg.ofs;
                    System.out.println(String.format("ESP mav OTA repeat from chunk: %d", _nextChunkIndex));
                    break;
                case OTA_FINISHED_CMD:
                    // Same write order as the start reply; argument 1 means success.
                    _isFinishSuccessfully = (msg.ofs == 1);
                    _isFinished = true;
                    break;
                case OTA_NEED_RESTART_CMD:
                    _needRestart = true;
                    break;
                case OTA_CANCELLED_CMD:
                    _isCancelled = true;
                    break;
            }
        }
    }

    /**
     * Returns at once without notice while a run is active. Read or send errors are printed and
     * end the run, and the finally clears both flags so the next call can start.
     */
    public void flashFirmware(File file, int packetsDelayMs) {
        if (_isRunning) {
            return;
        }
        _isRunning = true;
        new Thread(() -> {
            try {
                _isUpdating = true;
                sendFirmware(Files.readAllBytes(file.toPath()), packetsDelayMs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _isUpdating = false;
                _isRunning = false;
            }
        }).start();
    }

    /**
     * Bytes go in as unsigned values, so byte -1 becomes 255. With size 0 only ofs and count are
     * set, as in the start packet.
     */
    private void sendPacket(long ofs, short count, byte[] bytes, int from, int size) {
        msg_log_data msg = new msg_log_data();
        msg.ofs = ofs;
        msg.count = count;
        for (int i = 0; i < size; i++) {
            msg.data[i] = (short) (bytes[from + i] & 0xff);
        }
        if (size > 0) {
            CRC32 crc = new CRC32();
            crc.update(bytes, from, size);
            long crc32_value = crc.getValue();
            // CRC32 of the bytes, LSB first, then their number, as in StmMavUpdater
            for (int i = 0; i < 4; i++) {
                msg.data[CHUNK_SIZE + i] = (short) ((crc32_value >> (8 * i)) & 0xff);
            }
            // The size byte lets the device tell a short last chunk from a full one: for 400 bytes
            // the last chunk is 60 bytes.
            msg.data[89] = (short) size;
        }
        ConnectionsManager.getInstance().sendMavlinkPacketToESP(msg.pack(), 0);
    }

    private void sendFirmware(byte[] firmware, int packetsDelayMs) throws Exception {
        // Leftovers of an earlier run are cleared first. _isStartAccepted is not cleared, but it
        // is only read after a new start reply has set it.
        _startReplyReceived = false;
        _isFinished = false;
        _needRestart = false;
        _isCancelled = false;
        _nextChunkIndex = 0;

        for (int retry = 0; retry < START_RETRIES && !_startReplyReceived; retry++) {
            // Start packet: count 0, the file length in ofs and no data.
            sendPacket(firmware.length, (short) 0, firmware, 0, 0);
            for (int i = 0; i < 100 && !_startReplyReceived; i++) {
                Thread.sleep(10);
            }
        }
        if (!_startReplyReceived) {
            for (EspMavUpdaterListener listener : listeners) {
                listener.updateNotRespond();
            }
            return;
        }
        if (!_isStartAccepted) {
            for (EspMavUpdaterListener listener : listeners) {
                listener.updateNotEnoughSize();
            }
            return;
        }
        for (EspMavUpdaterListener listener : listeners) {
            listener.updateStarted();
        }

        // Ceiling division: 400 bytes give (400 + 84) / 85 = 5 chunks, indices 0 to 4. The finish
        // packet then takes index 5.
        int chunksCount = (firmware.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        // 32 lowercase hex characters, so the digest fits in one chunk and gets its own CRC and
        // size byte.
        byte[] md5 = Utils.toHexString(MessageDigest.getInstance("MD5").digest(firmware)).getBytes();
        // Starting at -1 makes the first chunk always report progress.
        int lastProgress = -1;
        int finishRetries = FINISH_RETRIES;

        while (true) {
            // Checked at the top of every pass in the order restart, cancel, finish, so an outcome
            // takes effect within one packet delay or 100 ms.
            if (_needRestart) {
                for (EspMavUpdaterListener listener : listeners) {
                    listener.updateNeedRestartFlashing();
                }
                return;
            }
            if (_isCancelled) {
                for (EspMavUpdaterListener listener : listeners) {
                    listener.updateCancelled();
                }
                return;
            }
            if (_isFinished) {
                for (EspMavUpdaterListener listener : listeners) {
                    listener.updateFinished(_isFinishSuccessfully);
                }
                return;
            }

            int chunkIndex;
            // Reading, sending and advancing the index form one step under the lock, so a repeat
            // request lands either wholly before or wholly after it.
            synchronized (_nextChunkLock) {
                chunkIndex = _nextChunkIndex;
                if (chunkIndex < chunksCount) {
                    int from = chunkIndex * CHUNK_SIZE;
                    sendPacket(chunkIndex, (short) 1, firmware, from, Math.min(CHUNK_SIZE, firmware.length - from));
                    _nextChunkIndex = chunkIndex + 1;
                }
            }

            if (chunkIndex < chunksCount) {
                // With 5 chunks, chunk 0 gives (int) (100 * 1 / 5) = 20, sent as 0.2. Only changes
                // in whole percent reach listeners, and after a repeat request the value can drop
                // back.
                int progress = (int) (100.0f * (chunkIndex + 1) / chunksCount);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    for (EspMavUpdaterListener listener : listeners) {
                        listener.updateProgress(progress / 100.0f);
                    }
                }
                Thread.sleep(packetsDelayMs);
            } else if (finishRetries-- > 0) {
                // finish packet: the MD5 of the whole file as hex text, in the chunk layout
                sendPacket(chunksCount, (short) 1, md5, 0, md5.length);
                // A repeat request in this phase sends chunks again, but finishRetries is not
                // refilled.
                Thread.sleep(100);
            } else {
                // Reached after 50 finish packets brought no outcome.
                for (EspMavUpdaterListener listener : listeners) {
                    listener.updateDisconnectedAfterStart();
                }
                return;
            }
        }
    }
}
