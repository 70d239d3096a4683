/*
 * Wraps a TransmitUDP_Thread for one destination port and passes sendBytesArray calls to its
 * queue. A timer checks the thread every 500 ms after a 1 s delay and, once its isClosed flag is
 * set, replaces it with a new thread on the same port. stopThread cancels that timer before
 * closing and joining the current thread, so no replacement is started afterwards.
 */
package ValtaTo;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class UDP_Transmitter implements NetworkTransmitter{

    private int udpPort;
    private TransmitUDP_Thread connThread;

    private Timer autoRestartThreadTimer;

    public UDP_Transmitter(int udpPort){
        connThread = new TransmitUDP_Thread(udpPort);
        connThread.setDaemon(true);
        this.udpPort = udpPort;

        autoRestartThreadTimer = new Timer();

        // autoRestartThreadTimerTask is a field initializer, which runs before this constructor
        // body, so it already exists when scheduled here.
        autoRestartThreadTimer.schedule(autoRestartThreadTimerTask, 1000, 500); //FIXME: добавить константы
    }

    // перезапускает поток передачи, если он завершился
    TimerTask autoRestartThreadTimerTask = new TimerTask() {

        @Override
        public void run() {
            if(connThread.isClosed){
                connThread.interrupt();
                // Packets still queued in the old thread are not moved over; only sends made after
                // this line reach the new queue.
                connThread = new TransmitUDP_Thread(udpPort);
                connThread.start();
            }
        }
    };

    public void startConnection() throws Exception {
        connThread.start();
    }

    public void closeConnection() throws Exception {
        connThread.closeConnection();
    }

    public void pause() {
        connThread.pauseThread();
    }

    public void resume() {
        connThread.resumeThread();
    }

    public void stopThread() {
        try {
            autoRestartThreadTimer.cancel();
            closeConnection();
            connThread.interrupt();
            connThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        String str = "";
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte into 0..255, so -1 becomes 255 and prints as 0xFF;
            // {10, -1} gives "0x0A, 0xFF, " with a trailing separator, and an empty array gives an
            // empty string.
            int v = bytes[j] & 0xFF;
            str += "0x";
            str += hexArray[v >>> 4];
            str += hexArray[v & 0x0F];
            str += ", ";
        }
        return str;
    }

    @Override
    public synchronized void sendBytesArray(byte[] data, InetAddress address) {
        connThread.addToSend(data, address);

    }

}
