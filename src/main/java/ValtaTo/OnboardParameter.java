/*
 * Holds one device parameter as a confirmed value and a requested value that waits for the
 * device's acknowledgement. The modification timestamp orders resends. A requested value of
 * Float.MAX_VALUE marks a request to restore the default. Bounds start as 0 to 1 until
 * setMinMaxBounds replaces them.
 */
package ValtaTo;

import java.time.Instant;

public class OnboardParameter {
    private long lastModificationTs;
    private float value;
    private float newValue;
    private boolean isAcked;
    private int index;
    private String name;
    private float min, max;

    public OnboardParameter(String name, int index, float initialValue) {
        this.name = name;
        this.index = index;
        this.value = initialValue;
        this.newValue = initialValue;
        this.isAcked = true;
        this.min = 0;
        this.max = 1;
        this.lastModificationTs = Instant.now().toEpochMilli();
    }

    /**
     * Compares against the value to be sent, which is the confirmed one unless a request is
     * pending. Setting that value again does not queue a send; setting the confirmed value back
     * while a request is pending queues it in place of the pending one.
     */
    public boolean modifyValue(float value) {
        if(this.newValue != value) {
            newValue = value;
            isAcked = false;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    /**
     * Float.MAX_VALUE is written as the requested value; it serves only as a restore marker and is
     * never a real setting.
     */
    public boolean restoreDefaultValue() {
        if(newValue != Float.MAX_VALUE) {
            newValue = Float.MAX_VALUE;
            isAcked = false;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    public boolean isRestoringDefault() {
        return newValue == Float.MAX_VALUE;
    }

    /**
     * Succeeds when a pending request is echoed exactly, or during a restore, where any reported
     * value is taken as the new default. Example: request 5 pending, device reports 5, so value
     * and newValue become 5 and the parameter is acked.
     */
    public boolean tryAckNewValue(float value) {
        if((!isAcked && value == newValue) || (newValue == Float.MAX_VALUE)) {
            this.value = value;
            this.newValue = value;
            this.isAcked = true;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    /**
     * Adopts a device-reported value that differs from the confirmed one and drops any pending
     * request; e.g. value 2 with 5 pending and a report of 3 leaves value and newValue at 3.
     */
    public boolean isValueUpdated(float value) {
        if(value != this.value) {
            this.value = value;
            this.newValue = value;
            this.isAcked = true;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    public boolean isAcked() {
        return this.isAcked;
    }

    public long getLastModificationTs() {
        return this.lastModificationTs;
    }

    public void setLastModificationTsToNow() {
        lastModificationTs = Instant.now().toEpochMilli();
    }

    public String getName() {
        return this.name;
    }

    public float getNewValue() {
        return this.newValue;
    }

    public void setMinMaxBounds(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return this.min;
    }

    public float getMax() {
        return this.max;
    }


}
