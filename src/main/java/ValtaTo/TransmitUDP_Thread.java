/*
 * Sends queued datagrams from a background thread: callers enqueue payloads with addToSend, and
 * run drains the queue through one socket bound to any free local port, sending each packet to
 * UDP_Port at its given address. The running flag lets pauseThread and resumeThread stop and
 * restart draining without ending the thread, and isClosed tells an outside watcher whether run
 * has ended. run leaves its loop only through an exception, such as an interrupt during the 5 ms
 * idle sleep, and then closes the socket.
 */
package ValtaTo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class TransmitUDP_Thread extends Thread {

    /**
     * Starts true, so a thread not yet started reads as closed; run sets it false on entry and
     * true again when it ends.
     */
    public boolean isClosed = true;
    private int UDP_Port;
    private DatagramSocket socket;
    private LinkedBlockingQueue<DatagramPacket> txQueue = new LinkedBlockingQueue<DatagramPacket>();
    private final static int BUFFER_SIZE = 1024;

    public TransmitUDP_Thread(int UDP_Port) {
        System.out.println(String.format("ValtaTo:TransmitUDP_Thread(), port %d", UDP_Port));
        this.UDP_Port = UDP_Port;
    }



    public synchronized void addToSend(byte[] data, InetAddress address){
        try{
            // The queue is unbounded, so put does not wait here; the destination port is fixed per
            // thread and only the address varies.
            txQueue.put(new DatagramPacket(data,data.length,address,UDP_Port));
        }
        catch (InterruptedException e){e.printStackTrace();}
    }

    private volatile boolean running = true;

    public void closeConnection() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {

        try {
            isClosed = false;
            socket = new DatagramSocket();
            socket.setTrafficClass(0);
            while (true) {
                if (!running) {
                    Thread.yield();
                } else {
                    // Checking size first means take never waits, so the loop keeps re-reading
                    // running and reaches the interruptible sleep when idle.
                    if(txQueue.size()>0){
                        DatagramPacket dp = txQueue.take();
                        if(!socket.isClosed()){
                            socket.send(dp);
                        }
                    }
                    else sleep(5);
                }
            }
        } catch (Exception e) {
            if(socket!= null)
                socket.close();
            e.printStackTrace();
            System.out.println(String.format("UDP TX thread interrupted!"));
            isClosed = true;
        }
    }

    public void pauseThread() {

        running = false;
        System.out.println("================= PAUSE THREAD ==================running is " + running);
    }

    public void resumeThread() {

        running = true;
        System.out.println("================= RESUME THREAD ==================running is " + running);
    }
}
