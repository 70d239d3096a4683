/*
 * Builds a DeviceStatusInfo for a named device with two flags: is_dev_available at bit 1 and
 * is_dev_selftest_passed at bit 2.
 */
package ValtaTo;

public class DeviceStatusInfoFactory {
    public static DeviceStatusInfo createDeviceStatusInfo(String devName){
        DeviceStatusInfo info = new DeviceStatusInfo(devName);
        info.addLogicalParam(2, "is_dev_selftest_passed");
        info.addLogicalParam(1, "is_dev_available");
        return info;
    }
}
