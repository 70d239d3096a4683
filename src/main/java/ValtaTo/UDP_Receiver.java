/*
 * Owns one daemon ReceiveUDP_Thread for a port, registers a single listener with it, and offers
 * start, close, and a stop that closes, interrupts and then waits for the thread to finish.
 */
package ValtaTo;

public class UDP_Receiver {

    private int udpPort;
    private ReceiveUDP_Thread connThread;

    public UDP_Receiver(int udpPort, UDP_Listener listener){
        connThread = new ReceiveUDP_Thread(udpPort);
        connThread.addListener(listener);
        connThread.setDaemon(true);
        this.udpPort = udpPort;
    }

    public void startConnection() throws Exception {
        connThread.start();
    }

    public void closeConnection() throws Exception {

        connThread.closeConnection();
    }

    public void stopThread() {
        try {
            closeConnection();
            connThread.interrupt();
            connThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
