/*
 * Callbacks that ParametersManager invokes from onReceiveMavPacket: one for each received value
 * and one when the table completes.
 */
package ValtaTo;

import java.util.List;

public interface ParametersTuningSubscriber {
    /**
     * Обратный вызов события приема текущего значения параметра
     * */
    public void paramValueReceived(ParametersManager.Parameter param);

    /**
     * Обратный вызов события приема всех параметров
     * */
    public void allParamsReceived(List<ParametersManager.Parameter> paramsList);
}
