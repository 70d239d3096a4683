/*
 * Runs a firmware update of a device over UDP from a singleton. updateSTM creates the send socket
 * and a daemon receive thread on first use, interrupts and joins any running update, then starts a
 * worker thread that sends one-byte commands and batched HEX records. Each step waits for a reply
 * that the receive thread has pushed into rxQueue. initConnectionInfo must come before the first
 * updateSTM, because the socket and receive thread are built once from its ports. Listeners get
 * progress through statusUpdated and the result through updateComplete.
 */
package ValtaTo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class OTA_Manager implements UDP_Listener {

    public interface OtaUpdateStatusListener {
        public void statusUpdated(int percentage, boolean isSending);
        public void updateComplete(boolean isSuccess);
    }

    private ReceiveUDP_Thread rxUDP_Thread;
    private InetAddress deviceIpAddr;
    /**
     * Filled by onReceivePacket on the receive thread and drained by receiveResponse on the
     * worker; it holds at most 1000 replies, and add on a full queue throws IllegalStateException.
     */
    private Queue<byte[]> rxQueue = new ArrayBlockingQueue<byte[]>(1000, true);
    private List<OtaUpdateStatusListener> listeners = new ArrayList<OtaUpdateStatusListener>();
    private static OTA_Manager instance;
    private int txUDP_Port;
    private int rxUDP_Port;
    private DatagramSocket txSocket;
    private UpdateRoutine updateRoutine;
    private Thread updateThread;
    public void addListener(OtaUpdateStatusListener toAdd) {
        listeners.add(toAdd);
    }


    private OTA_Manager()
    {
    }

    public static synchronized OTA_Manager getInstance()
    {
        if (instance == null)
        {
            instance = new OTA_Manager();
        }
        return instance;
    }


    /**
     * Only stores the values; txUDP_Port is used both as the local bind port of the send socket
     * and as the destination port on the device.
     */
    public void initConnectionInfo(int TX_UDP_Port, int RX_UDP_Port, InetAddress deviceIpAddr) {
        this.deviceIpAddr = deviceIpAddr;
        this.txUDP_Port = TX_UDP_Port;
        this.rxUDP_Port = RX_UDP_Port;
    }

    public void logToConsole(String message) {
        System.out.println(message);
    }

    private enum OTA_Commands
    {
        EnterBOOT(0),
        StartUpload(1),
        StartVerify(2),
        GlobalErase(3),
        FinishUpdate(4);

        private final int value;

        private OTA_Commands(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }

    /**
     * updateComplete is called only when updateRoutine returns normally; a run ended by an
     * interrupt from a newer updateSTM gives no completion callback.
     */
    class UpdateRoutine implements Runnable {

        private boolean withVerify;
        private List<String> hexLines;

        UpdateRoutine(List<String> hexLines, boolean withVerify) {
            this.withVerify = withVerify;
            this.hexLines = hexLines;
        }

        @Override
        public void run() {
            logToConsole(String.format("OTA FlashLoader started, rxQueue size: %d!", rxQueue.size()));
            boolean updateIsOk = false;
            try {
                // Stale replies from an earlier run are dropped.
                rxQueue.clear();
                updateIsOk = updateRoutine(hexLines, withVerify);
                for (OtaUpdateStatusListener listener : listeners) {
                    listener.updateComplete(updateIsOk);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateSTM(List<String> hexLines, boolean withVerify) {
        if(txSocket == null) {
            try {
                txSocket = new DatagramSocket(txUDP_Port);
                txSocket.setTrafficClass(0);
            } catch (SocketException e) {
                e.printStackTrace();
                // no update can run without the socket
                for (OtaUpdateStatusListener listener : listeners) {
                    listener.updateComplete(false);
                }
                return;
            }
        }
        if(rxUDP_Thread == null) {
            rxUDP_Thread = new ReceiveUDP_Thread(rxUDP_Port);
            rxUDP_Thread.addListener(this);
            rxUDP_Thread.setDaemon(true);
            rxUDP_Thread.start();
        }

        updateRoutine = new UpdateRoutine(hexLines, withVerify);

        // The worker clears updateThread when it ends, so the field is read once.
        Thread oldThread = updateThread;
        if(oldThread != null) { // stop updating
            oldThread.interrupt();
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        updateThread = new Thread(updateRoutine);
        updateThread.start();
    }

    /**
     * The command's number goes out as a single-byte datagram; a send failure is only printed, so
     * the caller sees it only as a missing reply.
     */
    private void sendCommand(OTA_Commands command) {
        byte[] data = new byte[1];
        data[0] = (byte)command.getValue();
        DatagramPacket dp = new DatagramPacket(data, data.length, deviceIpAddr, txUDP_Port);

        try {
            txSocket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed order: EnterBOOT, 300 ms wait, one reply; a 1 s pause; GlobalErase, 900 ms wait, one
     * reply; StartUpload, two replies; then the records. Replies in the command phase are
     * discarded, so only sendHexRecords decides the result. An interrupt during any sleep ends the
     * run with InterruptedException.
     */
    private boolean updateRoutine(List<String> lines, boolean withVerify) throws InterruptedException {
        sendCommand(OTA_Commands.EnterBOOT);
        Thread.sleep(300);
        receiveResponse();

        Thread.sleep(1000);
        sendCommand(OTA_Commands.GlobalErase);
        Thread.sleep(900);
        receiveResponse();

        sendCommand(OTA_Commands.StartUpload);
        receiveResponse();
        receiveResponse();
        logToConsole("Start send HEX");
        boolean res = sendHexRecords(lines.toArray(new String[lines.size()]));
        Thread.sleep(500);
        updateThread = null;
        return res;
    }

    /**
     * Polls rxQueue up to 50 times with 1 ms sleeps and returns false if nothing arrives. A
     * two-character reply is read as a hex byte and passes only as 0x79, so "79" passes and "1F"
     * is logged and fails. A reply of any other length is logged and counts as success. Each call
     * consumes one reply, so extra replies wait for the next call.
     */
    private boolean receiveResponse() {
        boolean okResponse = true;

        try {
            boolean isDataAvailable = false;
            for (int i = 0; i < 50; i++) {
                if (!rxQueue.isEmpty()) {
                    isDataAvailable = true;
                    break;
                }
                Thread.sleep(1);
            }

            if(!isDataAvailable) {
                return false;
            }
            byte[] respBytes = rxQueue.remove();
            String respString = new String(respBytes);
            if(respString.length() == 2) {
                byte[] responceCode = new byte[2];
                if(respString.length() == 2)
                    responceCode = Utils.hexStringToByteArray(respString);
                else
                    responceCode[0] = (byte) respString.charAt(0);

                if (responceCode[0] != 0x79) {
                    logToConsole("Receive hex: " + respString);
                    okResponse = false;
                }

            }else {
                logToConsole("Msg: " + respString);
            }
        }
        catch (Exception e) {
            logToConsole(" Exception " + e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // the update is ended at its next sleep
            }
            return false;
        }
        return okResponse;
    }

    /**
     * Unboxes the list into a byte array, sends it once and returns whether the single reply that
     * follows is accepted.
     */
    private boolean trySendFirmwarePacket(List<Byte> packet_data) {

        // Constructing packet
        byte[] bytes = new byte[packet_data.size()];
        int j = 0;
        for (Byte b : packet_data) {
            bytes[j++] = b;
        }

        // Try to send the packet
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length, deviceIpAddr, txUDP_Port);
        try {
            txSocket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return receiveResponse();
    }

    /**
     * Up to 10 attempts, each a full send plus reply wait; false after all of them fail, which
     * aborts sendHexRecords.
     */
    private boolean sendFirmwarePacket(List<Byte> packet_data) {
        boolean res = false;
        int retryCounter = 10;
        do {
            logToConsole(String.format("sendFirmwarePacket: %d", packet_data.size()));
            res = trySendFirmwarePacket(packet_data);
            retryCounter--;
        } while (res == false && retryCounter > 0);

        return res;
    }

    /**
     * Consecutive 16-byte Intel HEX records whose addresses rise by 16 are merged, up to 16 per
     * batch, into one packet: length byte, address high and low, record type, data, and the last
     * record's checksum byte. A record of any other size is sent alone after the pending batch is
     * flushed. The length byte is the data size minus one, e.g. 16 records give 16*16-1 = 255 and
     * 3 give 47.
     */
    private boolean sendHexRecords(String[] lines) {
        boolean res = true;
        int lastProgress = -1;

        int batch_size = 16;
        int batch_num = 0;
        List<Byte> batch_data = new ArrayList<>(batch_size * 16 + 5);

        boolean send_batch = false;
        // checksum byte of the last record added to the batch
        byte batchChecksum = 0;

        int prev_address = -1;

        // Because the last line is skipped, i == lines.length - 2 below marks the final record
        // processed.
        for (int i = 0; i < lines.length - 1; i++) { // Skipping last line
            String line = lines[i];

            // The leading record mark is dropped, leaving count, address high, address low, type,
            // data bytes, checksum.
            byte[] lineData = Utils.hexStringToByteArray(line.substring(1, line.length()));
            int dataSize = lineData[0];

            if (dataSize != 16) {
                logToConsole(String.format("Not batchable data size (not 16 bytes): %d ", dataSize));
                if (batch_num != 0) { // If there's a hole of the size less than 16, we set earlier data size to less than 16, and send it immediately
                    batch_data.set(0, (byte) (batch_num * 16 - 1));
                    batch_data.add(batchChecksum);
                    boolean res2 = sendFirmwarePacket(batch_data);
                    if (res2 == false) { return false; }
                    batch_num = 0;
                }
                // (else we just send current data immediately, too)
                batch_data.clear();
                for (byte b : lineData) {
                    batch_data.add(b);
                }
                // A lone record keeps its own header and checksum; only the count byte is lowered
                // by one, e.g. 8 data bytes become 7.
                batch_data.set(0, (byte) (batch_data.get(0) - 1));
                send_batch = true;
                prev_address = -1;
            } else {
                byte addrMSB = lineData[1];
                byte addrLSB = lineData[2];
                // Address from two unsigned bytes, e.g. 0x12 and 0xF0 give 18*256+240 = 4848.
                int addr = (addrMSB & 0xff) * 256 + (addrLSB & 0xff);
                if (prev_address >= 0) { // Not processing first line in the hex
                    // Example: after 0x0100, a record at 0x0120 gives 32, so the pending batch is
                    // flushed and this record opens a new one.
                    if ((addr - prev_address) != 16) {
                        logToConsole(String.format("Address space not 16 bytes: %d", addr - prev_address));
                        batch_data.set(0, (byte) (batch_num * 16 - 1));
                        batch_data.add(batchChecksum);
                        boolean res2 = sendFirmwarePacket(batch_data);
                        if (res2 == false) { return false; }
                        batch_num = 0;
                        prev_address = -1; // will enter next conditions, and start new batch
                    }
                }
                prev_address = addr;
                if (batch_num == 0) {
                    batch_data.clear();
                    batch_data.add((byte) 0);
                    batch_data.add(addrMSB);
                    batch_data.add(addrLSB);
                    batch_data.add(lineData[3]);
                }
                for (int j = 0; j < dataSize; j++) {
                    batch_data.add(lineData[4 + j]);
                }
                batchChecksum = lineData[lineData.length - 1];
                batch_num++;
                // A batch is sent when it is full or at the last processed line, so no records
                // stay unsent.
                if (batch_num == batch_size || i == lines.length - 2) {
                    send_batch = true;
                    prev_address = -1;
                }
            }
            if (send_batch) {
                if (batch_num > 0) {
                    batch_data.set(0, (byte) (batch_num * 16 - 1));
                    // When batch_num is 0, batch_data is the lone record, which already ends with
                    // its checksum.
                    batch_data.add(lineData[lineData.length - 1]);
                }
                boolean res2 = sendFirmwarePacket(batch_data);
                if (res2 == false) { return false; }
                send_batch = false;
                batch_num = 0;
                // Float division keeps fractions before the cast, e.g. 201 lines and i = 99 give
                // 100*(100/200) = 50; listeners hear only values that differ from the previous
                // send.
                int progress = (int) (100 * ((i + 1) / (lines.length - 1f)));
                if(progress != lastProgress) {
                    logToConsole(String.format("Progress: %d, line: %d", progress, i));
                    for (OtaUpdateStatusListener listener : listeners) {
                        listener.statusUpdated(progress, true);
                    }
                }
                lastProgress = progress;
            }
        }

        return res;
    }

    @Override
    public synchronized void onReceivePacket(DatagramPacket packet) {
        logToConsole("RECEIVE packet size: " + packet.getLength());
        // Copy only the received bytes out of the packet buffer
        byte[] packetData = packet.getData();
        byte[] data = new byte[packet.getLength()];
        for (int i = 0; i < data.length; i++) {
            data[i] = packetData[i];
        }
        rxQueue.add(data);
    }
}
