package ValtaTo;

import java.io.Serializable;

public class LEDsManager implements Serializable{	

	ParamService paramService = ParamService.getInstance();

	//Colors are sent as the raw int bits of the parameter value
	public void setLEDsColors(int frontColor, int backColor) {		
		paramService.modifyParameterValue("FrontLed", Float.intBitsToFloat(frontColor));
		paramService.modifyParameterValue("BackLed", Float.intBitsToFloat(backColor));
	}
}
