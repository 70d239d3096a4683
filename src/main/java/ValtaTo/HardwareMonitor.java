/*
 * Turns onboard parameters named "HM:<device>" into per-device status objects and notifies
 * subscribers on each change. It registers with ParamService at construction. The full list,
 * single updates and acknowledgements all pass through parseParameter, and other parameters are
 * ignored.
 */
package ValtaTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareMonitor implements ParamService.ParamServiceListener {

	//listeners list
    private List<HardwareMonitorSubscriber> listeners = new ArrayList<HardwareMonitorSubscriber>();
    /**
     * If parameters are already synchronized, the whole list is replayed at once; this notifies
     * every subscriber, not only the new one.
     */
    public void addListener(HardwareMonitorSubscriber toAdd) { 
    	listeners.add(toAdd);
    	if(paramService.isAllSynchronized()) {
    		wholeParamsListReceived(paramService.getAllParams());
    	}
    }
    public void clearListeners() { listeners.clear(); }
    
    
    private Map<String, DeviceStatusInfo> devStatus = new HashMap<>();
	
	private static HardwareMonitor instance = null;
	private ParamService paramService = ParamService.getInstance();
	
	private HardwareMonitor() {
		paramService.start();
		paramService.addListener(this);
	}
	public static HardwareMonitor getInstance() {
		if(instance == null) {
			instance = new HardwareMonitor();
		}
		return instance;
	}
	
	
	private void parseParameter(OnboardParameter param) {
		if(param.getName().startsWith("HM:")) {
			// The device name is the text between the first and second colon: "HM:GPS" gives GPS.
			String devName = param.getName().split(":")[1];
			DeviceStatusInfo deviceStatusInfo = null;
			// One status object per device is created the first time it appears and is updated in
			// place afterwards.
			if(!devStatus.containsKey(devName)) {
				deviceStatusInfo = DeviceStatusInfoFactory.createDeviceStatusInfo(devName);
				devStatus.put(devName, deviceStatusInfo);
			}
			deviceStatusInfo = devStatus.get(devName);
			// The parameter carries an integer mask stored as float bits; floatToIntBits gets the
			// integer back.
			int mask = Float.floatToIntBits(param.getNewValue());
			deviceStatusInfo.setMask(mask);
			
			for (HardwareMonitorSubscriber s : listeners) {
				s.hwDeviceStatusUpdated(deviceStatusInfo);
			}
		}
	}
	
	@Override
	public void allAcked() {

	}

	@Override
	public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
		for(OnboardParameter param: params.values()) {
			parseParameter(param);
		}
	}

	@Override
	public void paramUpdated(OnboardParameter updatedParam) {
		parseParameter(updatedParam);
	}

	@Override
	public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {
		parseParameter(updatedParam);
	}
	
}
