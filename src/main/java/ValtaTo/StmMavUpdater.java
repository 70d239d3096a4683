package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class StmMavUpdater implements PacketsSubscriber {

    /**
     * Public Events
     */
    public static enum FlashingResultStatus {
        /**
         * Value passed to stmUpdateFinished: COMPLETED or FAILED follow the device's finish reply,
         * FAILED is also sent after five watchdog restarts, and DISCONNECTED means 50 finish
         * packets went unanswered.
         */
        COMPLETED,      // Flashing completed successfully
        FAILED,         // Flashing failed for other reasons
        DISCONNECTED    // Flashing stopped due to disconnecting from the device
    };

    /**
     * Private Events
     */
    private static final int OTA_START_REPLY_CMD         = 1;
    /**
     * Reply codes carried in the count field of LOG_REQUEST_DATA; ofs carries the argument, which
     * is an ack flag, a line index or a success flag depending on the code.
     */
    private static final int OTA_REPEAT_REQUEST_CMD      = 2;
    private static final int OTA_NOT_READY_CMD           = 3;
    private static final int OTA_FLASHING_YET_CMD        = 4;
    private static final int OTA_FINISHED_CMD            = 5;

    /**
     * A first request for a line sets the counter to 0 and each repeat adds one, so the eleventh
     * request in a row for the same line reaches 10 and makes sendHexRecords return NEED_RESTART.
     */
    private static final int REPLY_REQUESTS_WATCHDOG_LIMIT = 10;

    /**
     * The reply flags are written by onReceiveMavPacket and read by the worker thread, hence
     * volatile; sendHexRecords resets them before each attempt.
     */
    private volatile boolean _startAckReceived = false;
    private volatile boolean _isUpdating = false;

    private volatile boolean _isFinished = false;
    private volatile boolean _isFinishSuccessfully = false;
    private volatile boolean _isFlashingYetReceived = false;

    /**
     * Set by flashFirmware and cleared by stop() or at the end of UpdateRoutine; the send loop
     * runs only while it stays true.
     */
    private volatile boolean _isRunning = false;

    /**
     * _currentBatchLine is the first line of the batch being gathered and _nextLineIndex the next
     * record to read; the receiver sets both to the line the device asks for, which rewinds the
     * sender.
     */
    private volatile int _currentBatchLine = 0;
    private volatile int _nextLineIndex = 0;
    private volatile int _prevRequestedLineIndex = 0;
    private volatile int _watchdogCounter = 0;
    /**
     * Guards the line indices shared by the receiver and the send loop; the finish phase also
     * waits on it.
     */
    private final Object _nextLineLock = new Object();

    /**
     * Pacing bounds in ms: the delay starts at 20, grows on repeat or not-ready replies while
     * below 40 and shrinks by 0.1% per record while above 14, so it can end slightly past a bound,
     * e.g. 39 × 1.1 = 42.9.
     */
    private static final int DEFAULT_DELAY_MS = 20;
    private static final int MIN_DELAY_MS = 14;
    private static final int MAX_DELAY_MS = 40;

    // dynamically change delay in ms depending on ASK response
    // from the device. Value starts from bigger than minimum to
    // reduce transfer errors from very beginning
    private float _dynamic_delay_ms;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Created per attempt in sendHexRecords, fed the sent record bytes, and digested in the finish
     * phase.
     */
    private MessageDigest md = null;

    private PacketsTransmitter transmitter;

    /**
     * The single instance comes from getInstance; registering for the LOG_REQUEST_DATA message id
     * is what routes device replies into onReceiveMavPacket.
     */
    private StmMavUpdater() {

        transmitter = ConnectionsManager.getInstance();

        PacketsCommutator.addSubscriber(this, msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA);
    }

    /**
     * Result of one sendHexRecords attempt; only NEED_RESTART makes UpdateRoutine try again.
     */
    private enum SendStatus {
        COMPLETED,
        STOPPED,
        FAILED,
        NEED_RESTART
    };

    /*
     * Callbacks notifiers
     */
    public interface StmMavUpdaterListener {
        /**
         * Called from the worker thread: Started after the start ack, NotRespond after five
         * unanswered start packets, Progress with a 0–1 fraction when the whole percent changes,
         * and Finished at most once per run.
         */
        void stmUpdateStarted();
        void stmUpdateNotRespond();
        void stmUpdateFinished(FlashingResultStatus result);
        void stmUpdateProgress(float progress);
    }

    /**
     * Iterated by the worker thread; listeners stay registered across runs until clearListeners.
     */
    private List<StmMavUpdaterListener> listeners = new ArrayList<StmMavUpdaterListener>();

    public void addListener(StmMavUpdaterListener toAdd) {
        listeners.add(toAdd);
    }

    public void clearListeners() {
        listeners.clear();
    }

    private static StmMavUpdater instance = null;
    /**
     * Creates the instance on the first call, which also subscribes it to device replies.
     */
    public static StmMavUpdater getInstance() {

        if (instance == null) {
            instance = new StmMavUpdater();
        }

        return instance;
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {

        // Replies are ignored unless a run is in progress; the command in count selects which
        // shared state the ofs value updates.
        if (_isUpdating) {
            if (packet.msgid == msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA) {

                msg_log_request_data msg = new msg_log_request_data();
                msg.unpack(packet.payload);

                synchronized (_nextLineLock) {
                    switch ((int) msg.count) {
                        case OTA_START_REPLY_CMD: {
                            // The start counts as acknowledged only when ofs is 1; any other value
                            // leaves the worker retrying.
                            _startAckReceived = (msg.ofs == 1);
                            System.out.println("STM mav OTA start ACK received, ofs: " + String.valueOf(msg.ofs));
                            break;
                        }

                        case OTA_REPEAT_REQUEST_CMD: {

                            // The device asked for a line again: pacing slows by 2% and the sender
                            // moves back to line ofs.
                            if (_dynamic_delay_ms < MAX_DELAY_MS) {
                                _dynamic_delay_ms *= 1.02f;
                            }

                            _nextLineIndex = (int) msg.ofs;

                            // Counts consecutive requests for the same line; a request for a
                            // different line starts the count over at 0.
                            if (_prevRequestedLineIndex == _nextLineIndex) {
                                ++_watchdogCounter;
                            }
                            else {
                                _prevRequestedLineIndex = _nextLineIndex;
                                _watchdogCounter = 0;
                            }

                            // Moving the batch start to the requested line also makes the send
                            // loop drop any partly gathered batch.
                            _currentBatchLine = _nextLineIndex;
                            System.out.println(String.format("STM mav OTA repeat request, line: %d", _nextLineIndex));
                            break;
                        }

                        case OTA_NOT_READY_CMD: {

                            // Not ready backs off harder (10%) than a repeat and resends from ofs,
                            // but does not feed the watchdog.
                            if (_dynamic_delay_ms < MAX_DELAY_MS) {
                                _dynamic_delay_ms *= 1.1f;
                            }

                            _nextLineIndex = (int) msg.ofs;

                            _currentBatchLine = _nextLineIndex;
                            System.out.println(String.format("STM mav OTA wait and repeat, _nextLineIndex = %d", _nextLineIndex));
                            break;
                        }

                        case OTA_FLASHING_YET_CMD: {
                            System.out.println("STM mav OTA not finished, flashing yet...");
                            // Tells the finish phase to keep waiting instead of counting the
                            // finish packet as unanswered.
                            _isFlashingYetReceived = true;
                            break;
                        }

                        case OTA_FINISHED_CMD: {

                            // ofs 1 means the device reports success; _isFinished ends the finish
                            // phase either way.
                            _isFinishSuccessfully = (msg.ofs == 1);

                            if (_isFinishSuccessfully) {
                                System.out.println("STM mav OTA finished SUCCESSFULLY!");
                            }
                            else {
                                System.out.println("STM mav OTA failed!");
                            }

                            _isFinished = true;
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Worker body, run on its own thread by flashFirmware.
     */
    class UpdateRoutine implements Runnable {

        private List<String> hexLines;

        UpdateRoutine(List<String> hexLines) {
            this.hexLines = hexLines;
        }

        @Override
        public void run() {

            _isUpdating = true;

            int restartCount = 5;

            while (restartCount > 0) {

                progressProp.setValue(0);

                String hexCodeStrings[] = new String[hexLines.size()];
                SendStatus status = sendHexRecords(hexLines.toArray(hexCodeStrings));

                if (status != SendStatus.NEED_RESTART) {
                    break;
                }

                System.out.println(String.format("STM mav OTA WATCHDOG restarting (line: %d)!", _prevRequestedLineIndex));
                restartCount--;
            }

            // restartCount reaches 0 only when all five attempts returned NEED_RESTART; other
            // endings have already informed listeners or were stopped.
            if (restartCount == 0) {
                for (StmMavUpdaterListener listener : listeners) {
                    listener.stmUpdateFinished(FlashingResultStatus.FAILED);
                }
            }

            // Clearing both flags stops reply handling and lets flashFirmware start a new run.
            _isUpdating = false;
            _isRunning = false;
        }
    }

    /**
     * Only requests the stop: the worker sees the cleared flag at its next loop pass, or after an
     * unanswered start packet, and returns STOPPED without calling stmUpdateFinished.
     */
    public void stop() {
        _isRunning = false;
        progressProp.setValue(0);
    }

    private UpdateRoutine updateRoutine = null;
    private Thread updateThread = null;

    /**
     * Ignored while a run is active; otherwise starts a new worker thread on the given records.
     */
    public void flashFirmware(List<String> hexLines) {

        if (_isRunning) {
            return;
        }

        // A thread that stop() ended is let finish first, so that its exit cannot end this run.
        if (updateThread != null) {
            try {
                updateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        _isRunning = true;

        updateRoutine = new UpdateRoutine(hexLines);
        updateThread = new Thread(updateRoutine);
        updateThread.start();
    }

    /**
     * Unboxes the list into a new array of the same length and order.
     */
    private byte[] getBytes(List<Byte> packet_data) {

        byte[] bytes = new byte[packet_data.size()];

        int j = 0;
        for (Byte b : packet_data) {
            bytes[j++] = b;
        }

        return bytes;
    }

    /**
     * Builds a LOG_DATA message with ofs = line index and count = number of lines, puts the
     * payload, a CRC and a length byte into data, and sends it from component 1 on connection 0.
     */
    private void sendFirmwarePacket(List<Byte> packet_data, int lineIndex, int linesCount) {

        byte[] bytes = getBytes(packet_data);

        msg_log_data msg = new msg_log_data();

        msg.ofs = lineIndex;
        msg.count = (short) linesCount;

        // Payload fills data[0..n-1] and data[89] then records n; a full batch of five records is
        // 1 + 3 + 80 + 1 = 85 bytes, filling data[0..84] right up to the CRC at data[85].
        for (int i = 0; i < packet_data.size(); i++) {
            msg.data[i] = (short) (bytes[i] & 0xff);
        }

        // set used bytes in this packet
        msg.data[89] = (short) packet_data.size();

        // calculate CRC of the packet to check it up on device

        CRC32 crc = new CRC32();
        // CRC32 over exactly the payload bytes; the empty start packet gets the CRC of zero bytes.
        crc.update(bytes);
        long crc32_value = crc.getValue();

        // The 32-bit CRC sits in bytes 4..7 of the big-endian long; reading index 7 - i stores it
        // least significant byte first, so a CRC of 0x11223344 lands as 44 33 22 11 in
        // data[85..88].
        byte[] crc32_bytes = ByteBuffer.allocate(8).putLong(crc32_value).array();

        for (int i = 0; i < 4; i++) {
            msg.data[85 + i] = (short) (crc32_bytes[7 - i] & 0xff);
        }

        MAVLinkPacket packet = msg.pack();

        int defaultConnectionID = 0;
        packet.compid = 1;

        transmitter.sendMavlinkPacket(packet, defaultConnectionID);
    }

    private DoubleProperty progressProp = new SimpleDoubleProperty();

    public DoubleProperty progressProperty() { return progressProp; }

    /**
     * Adds count = first byte + 1 bytes, starting after the first, to the digest and returns that
     * count for the byte total, or 0 without a digest; for a full batch the first byte is 79, so
     * 80 bytes from index 1 are hashed.
     */
    private int updateFirmwareMD5(List<Byte> packet_data) {

        if (md != null) {

            // 0 byte contains how many data bytes in line
            int count = packet_data.get(0) + 1;

            md.update(getBytes(packet_data), 1, count);

            return count;
        }

        return 0;
    }

    // Sends the hex records to the device and waits for the flashing result.
    private SendStatus sendHexRecords(String[] lines) {

        // One attempt: reset shared state, get the start ack, send records until _nextLineIndex
        // reaches the last entry, then send the MD5 and wait for the result; the last entry is
        // never sent as a record, and its index is the ofs of the start and finish packets.
        int lastProgress = -1;

        // Up to five 16-byte records share one packet; batch_num counts those gathered so far.
        int batch_size = 5;
        int batch_num = 0;
        List<Byte> batch_data = new ArrayList<Byte>(16 * batch_size + 5);
        // checksum byte of the last line added to the batch
        byte batchChecksum = 0;

        // Set when data must go out in this pass: a full or final batch, or a single record whose
        // size is not 16.
        boolean batchSent = false;

        _currentBatchLine = 0;

        _startAckReceived = false;
        _isFinished = false;
        _isFinishSuccessfully = false;
        _isFlashingYetReceived = false;

        // reset line numbers
        _nextLineIndex = 0;
        _prevRequestedLineIndex = 0;
        _watchdogCounter = 0;
        _dynamic_delay_ms = DEFAULT_DELAY_MS;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Start handshake: up to five start packets with an empty payload, ofs = last index and
        // count 0, each followed by about one second of polling in 10 ms steps.
        int startFlashingRetries = 5;

        // start STM mavlink OTA

        while (startFlashingRetries > 0) {

            sendFirmwarePacket(new ArrayList<Byte>(), lines.length - 1, 0);

            float ackTimeout = 1.0f;

            while (!_startAckReceived && ackTimeout > 0.0f) {
                ackTimeout -= 0.01f;

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Success clears the ack flag and moves on to sending data.
            if (_startAckReceived && ackTimeout > 0.0f) {
                _startAckReceived = false;
                break;
            }

            startFlashingRetries--;

            if (startFlashingRetries == 0) {
                System.out.println("Can't start STM mav OTA");
                for (StmMavUpdaterListener listener : listeners) {
                    listener.stmUpdateNotRespond();
                }
                return SendStatus.FAILED;
            } else {
                System.out.println("Retry to start STM mav OTA");
            }

            // A stop is noticed here only after an unanswered start packet.
            if (!_isRunning) {
                return SendStatus.STOPPED;
            }
        }

        for (StmMavUpdaterListener listener : listeners) {
            listener.stmUpdateStarted();
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // begin send firmware data

        ArrayList<Byte> md5 = null;

        int md5LastLine = -1;
        long md5BytesCounter = 0;

        // Unanswered finish packets allowed before DISCONNECTED is reported.
        int resultRequestsReplies = 50;

        boolean needLoopDelay = false;

        while (_isRunning) {

            // Pause after each sent packet by the current delay, truncated to whole ms; it runs
            // outside the lock, so replies can be stored meanwhile.
            if (needLoopDelay) {
                needLoopDelay = false;
                try {
                    Thread.sleep((int) _dynamic_delay_ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Checked every pass, so a device stuck asking for one line restarts the whole
            // attempt.
            if (_watchdogCounter >= REPLY_REQUESTS_WATCHDOG_LIMIT) {
                return SendStatus.NEED_RESTART;
            }

            synchronized (_nextLineLock) {

                // A rewind by the device drops the lines gathered for the batch not sent yet.
                if (_nextLineIndex != _currentBatchLine + batch_num) {
                    batch_num = 0;
                }

                // Indices up to lines.length - 2 are data records; reaching the last index moves
                // to the finish phase.
                if (_nextLineIndex < lines.length - 1) {
                    // prepare to send data packet

                    String line = lines[_nextLineIndex];

                    // Drops the first character and parses the rest as hex: byte 0 gives the data
                    // length, bytes 1 and 2 the address, data starts at byte 4, and the last byte
                    // is taken as the checksum.
                    byte[] lineData = Utils.hexStringToByteArray(line.substring(1, line.length()));

                    int dataSize = lineData[0];
                    // check if data is 16 bytes in size we can gather packets in batches to optimize data transfer
                    if (dataSize != 16) {

                        // если строка не содержит 16 байт, отправляем либо жду всё что накопилось, либо строку без серии
                        System.out.println(String.format("Not batchable data size (not 16 bytes): %d ", dataSize));
                        // A pending batch is flushed first, closed with the checksum of its last
                        // gathered record, so records keep their order.
                        if (batch_num != 0)
                        {
                            // выставляем реальное число байт в данных
                            batch_data.set(0, (byte) (batch_num * 16 - 1));
                            // добавляем байт проверочной суммы
                            batch_data.add(batchChecksum);

                            // The batch start moves past the flushed records before they are sent.
                            int batch_line = _currentBatchLine;
                            _currentBatchLine += batch_num;

                            sendFirmwarePacket(batch_data, batch_line, batch_num);

                            // Lines resent after a rewind are not hashed again: only a packet
                            // starting after the last hashed start line is added.
                            if (batch_line > md5LastLine) {
                                md5BytesCounter += updateFirmwareMD5(batch_data);
                                md5LastLine = batch_line;
                            }

                            batch_num = 0;

                            try {
                                Thread.sleep((int)_dynamic_delay_ms);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // E.g. a record with 8 data bytes goes out whole with byte 0 = 7, so
                        // updateFirmwareMD5 hashes 8 bytes.
                        batch_data.clear();
                        // сохраняем строку целиком
                        for (byte b : lineData) {
                            batch_data.add(b);
                        }

                        // Вычитаем из этого случая формат данных и длину, чтобы воспользоваться общим алгоритмом далее
                        // так как там она всегда считается
                        batch_data.set(0, (byte) (batch_data.get(0) - 1));
                        // batch_num stays 0, so the packet below is counted as one line.
                        batchSent = true;
                    }
                    else
                    {
                        // adding bytes to batched packet
                        byte addrMSB = lineData[1];
                        byte addrLSB = lineData[2];

                        // A new batch takes its header (length placeholder, address, byte 3) from
                        // its first record; later records add only their 16 data bytes.
                        if (batch_num == 0) {
                            batch_data.clear();
                            batch_data.add((byte) 0);  // data length, set before sending

                            batch_data.add(addrMSB);    // addrMSB
                            batch_data.add(addrLSB);    // addrLSB

                            batch_data.add(lineData[3]);// low LSB
                        }

                        for (int j = 0; j < dataSize; j++) {
                            batch_data.add(lineData[j + 4]);
                        }
                        // Kept so that a flush caused by a following odd-sized record can close
                        // the batch.
                        batchChecksum = lineData[lineData.length - 1];

                        batch_num++;

                        //отправку не делаем, ждем полной серии
                        if (batch_num == batch_size || _nextLineIndex == lines.length - 2) {
                            // Flush when five records are gathered or this is the last data
                            // record.
                            batchSent = true;
                        }
                    }

                    if(batchSent) {

                        // Only batches get the length byte and a trailing checksum here; a single
                        // record already carries both.
                        if (batch_num > 0) {
                            // выставляем реальное число байт в данных
                            batch_data.set(0, (byte) (batch_num * 16 - 1));

                            // добавляем байт проверочной суммы
                            batch_data.add(lineData[lineData.length - 1]);
                        }

                        // A single record has batch_num 0, so the start advances by 1 and the line
                        // count sent is 1.
                        int batch_line = _currentBatchLine;
                        // if we don't send batch, need to increment line index
                        _currentBatchLine += Math.max(batch_num, 1);

                        sendFirmwarePacket(batch_data, batch_line, Math.max(batch_num, 1));

                        if (batch_line > md5LastLine) {
                            md5BytesCounter += updateFirmwareMD5(batch_data);
                            md5LastLine = batch_line;
                        }

                        batch_num = 0;

                        // Percent of data records done, e.g. with 101 lines, index 49 gives 100 ×
                        // 50 / 100 = 50; listeners and the property hear only changes.
                        int progress = (int) (100.0f * ((_nextLineIndex + 1) / (lines.length - 1.0f)));
                        if (progress != lastProgress) {
                            System.out.println(String.format("Progress: %d, line: %d, delay ms: %f", progress, _nextLineIndex, _dynamic_delay_ms));
                            for (StmMavUpdaterListener listener : listeners) {
                                listener.stmUpdateProgress((float) progress / 100);
                            }

                            progressProp.setValue((float) progress / 100);
                        }

                        lastProgress = progress;
                    }

                    ////////////////////////////////////////////////////////////////////////

                    _nextLineIndex++;

                    // reduce delay between sending lines
                    if (_dynamic_delay_ms > MIN_DELAY_MS) {
                        // Each record read speeds pacing by 0.1%; from 20 ms it takes about 357
                        // records to reach 14 ms.
                        _dynamic_delay_ms *= 0.999f;
                    }

                    // Only a sent packet earns the pause at the top of the loop; gathering a
                    // record into a batch goes straight to the next one.
                    if (batchSent) {
                        batchSent = false;
                        needLoopDelay = true;
                    }
                } else {
                    // send finish packet
                    if (md5 == null) {
                        // The digest is taken once per attempt; later finish retries reuse the
                        // same 32 hex characters, sent as their ASCII bytes.
                        md5 = new ArrayList<Byte>(32);

                        byte[] md5Bytes = md.digest();
                        String md5Str = Utils.toHexString(md5Bytes);
                        logger.info(String.format("STM firmware content MD5: %s, bytes count: %d", md5Str, md5BytesCounter));

                        for (int i = 0; i < 32; i++) {
                            md5.add(md5Str.getBytes()[i]);
                        }
                    }

                    // Finish packet: ofs is the last index, count 1, payload the MD5 text.
                    sendFirmwarePacket(md5, lines.length - 1, 1);

                    // Waits up to about 100 ms in 10 ms steps for either a still-flashing or a
                    // finished reply.
                    float ackTimeout = 0.1f;
                    while (!_isFlashingYetReceived && !_isFinished && ackTimeout > 0.0f) {
                        ackTimeout -= 0.01f;

                        // wait() lets the receiver take the lock and store the reply.
                        try {
                            _nextLineLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A result arrived in time: report it, then leave through the break below.
                    if (_isFinished && ackTimeout > 0.0f) {
                        for (StmMavUpdaterListener listener : listeners) {
                            listener.stmUpdateFinished(_isFinishSuccessfully ? FlashingResultStatus.COMPLETED : FlashingResultStatus.FAILED);
                        }
                    } else if (_isFlashingYetReceived && ackTimeout > 0.0f) {

                        // The device is still flashing: the result is reported when it arrives in
                        // this 100 ms pause, else the finish packet is sent again.
                        try {
                            _nextLineLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Cleared so the next pass waits for a fresh still-flashing reply.
                        _isFlashingYetReceived = false;

                        if (!_isFinished) {
                            // Sends the finish packet again; this path does not use up
                            // resultRequestsReplies.
                            continue;
                        }

                        for (StmMavUpdaterListener listener : listeners) {
                            listener.stmUpdateFinished(_isFinishSuccessfully ? FlashingResultStatus.COMPLETED : FlashingResultStatus.FAILED);
                        }

                    } else {

                        // No reply at all: after 50 silent finish packets, each spaced by the
                        // reset default delay, the device is reported disconnected.
                        resultRequestsReplies--;

                        if (resultRequestsReplies != 0) {
                            System.out.println("Retry to request STM mav OTA result");
                            _dynamic_delay_ms = DEFAULT_DELAY_MS;
                            needLoopDelay = true;
                            continue;
                        }

                        System.out.println("Can't get STM mav OTA result! Needed to repeat flashing");

                        for (StmMavUpdaterListener listener : listeners) {
                            listener.stmUpdateFinished(FlashingResultStatus.DISCONNECTED);
                        }
                    }

                    // Every reported result ends the loop.
                    break;
                }
            }
        }

        // check if we completed flashing successfully or stopped it manually
        if (_isRunning) {
            // COMPLETED only means the loop ended without stop(); the flashing result itself went
            // to listeners above.
            return SendStatus.COMPLETED;
        }

        return SendStatus.STOPPED;
    }
}
