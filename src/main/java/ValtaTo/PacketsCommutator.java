/*
 * Static dispatcher that routes each received MAVLink packet, by message id, to the subscribers
 * registered for that id. It drops packets from systems other than the active one and counts
 * sequence gaps on connection 0 for a drop rate. initialize must run before addSubscriber, since
 * that indexes one list per id from 0 to 255.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

import java.util.ArrayList;

public class PacketsCommutator {
    private static final int MAX_IDs = 255;
    private static ArrayList<ArrayList<PacketsSubscriber>> subscribersLists = new ArrayList<ArrayList<PacketsSubscriber>>();
    private static final Object subscribersListLock = new Object();

    public static void initialize() {
        synchronized (subscribersListLock) {
            for (int i = 0; i <= MAX_IDs; i++) {
                subscribersLists.add(new ArrayList<PacketsSubscriber>());
            }
        }
    }

    private static int prevPacketSeq = 0;
    private static int dropPackCounter = 0;
    private static int receivedPacksCounter = 0;
    private static int activeNanopixId = -1;

    public static void setActiveNanopixId(int id) {
        activeNanopixId = id;
    }

    public static synchronized void onReceivePacket(MAVLinkPacket packet, int connectionID) {
        if(DevEnvironment.getInstance().isDropRxPacket())
            return;

        // Sysid 0xff always passes, and with no active id set (-1) every system passes.
        if(activeNanopixId != -1 &&
           packet.sysid != 0xff &&
           packet.sysid != activeNanopixId)
            return;

        // Each gap in seq adds the missing count, e.g. 10 then 14 adds 3; a wrap from 255 to 0
        // gives a negative difference and adds nothing.
        if(connectionID == 0) { //Calculate drop packet statistics
            int packetSeq = packet.seq;
            int dif = packetSeq - prevPacketSeq;
            if (dif > 1) {
                dropPackCounter += dif - 1;
            }

            prevPacketSeq = packetSeq;
            receivedPacksCounter++;
        }

        int packetID = packet.msgid;
        boolean subscribersIsExist = false;
        synchronized (subscribersListLock) {
            if((packetID >= 0) && (packetID < subscribersLists.size())) {
                // Subscribers run on the caller's thread while subscribersListLock is held.
                for (PacketsSubscriber subs : subscribersLists.get(packetID)) {
                    subs.onReceiveMavPacket(packet, connectionID);
                    subscribersIsExist = true;
                }
            }
        }
        if (!subscribersIsExist) {
            System.out.println(String.format("No subscribers for packet ID: %d", packetID));
        }
    }

    public static void addSubscriber(PacketsSubscriber newSubscriber, int packetID) {
        synchronized (subscribersListLock) {
            if((packetID >= 0) && (packetID <= MAX_IDs))
                subscribersLists.get(packetID).add(newSubscriber);
        }
    }

    public static void removeSubscriber(PacketsSubscriber subscriber)
    {
        synchronized (subscribersListLock) {
            for(ArrayList<PacketsSubscriber> subscribersList:subscribersLists) {
                subscribersList.remove(subscriber);
            }
        }
    }

    public static int getReceivedPacksCounter() {
        return receivedPacksCounter;
    }

    /**
     * Counters reset on each call, so the rate covers only the time since the previous call, e.g.
     * 3 dropped over 97 received gives about 0.031.
     */
    public static synchronized float getDropRate() {
        float dropRate = 0;
        if(receivedPacksCounter > 0) {
            dropRate = (float)dropPackCounter / receivedPacksCounter;
        }
        receivedPacksCounter = 0;
        dropPackCounter = 0;
        return dropRate;
    }
}
