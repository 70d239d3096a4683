/*
 * Holds one process-wide flag telling whether a mission runs, set and cleared through the
 * MissionStateSubscriber callbacks.
 */
package ValtaTo;

/**
 * Keeps the mission state; FirmwareDataSenderFactory refuses senders while a mission runs.
 */
public class SystemManager implements MissionStateSubscriber {
    private static SystemManager instance = null;
    /**
     * volatile so a value written by a callback thread is seen by isMissionRunning callers on
     * other threads.
     */
    private volatile boolean isMissionRunning = false;

    private SystemManager() {
    }

    public static SystemManager getInstance() {
        if (instance == null) {
            instance = new SystemManager();
        }
        return instance;
    }

    public boolean isMissionRunning() {
        return isMissionRunning;
    }

    @Override
    public void missionStarted() {
        isMissionRunning = true;
    }

    @Override
    public void missionFinished() {
        isMissionRunning = false;
    }
}
