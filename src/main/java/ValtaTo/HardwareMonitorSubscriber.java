/*
 * Callback receiving each device status that HardwareMonitor parses from parameters.
 */
package ValtaTo;

public interface HardwareMonitorSubscriber
{
	public void hwDeviceStatusUpdated(DeviceStatusInfo deviceStatusInfo);
}
