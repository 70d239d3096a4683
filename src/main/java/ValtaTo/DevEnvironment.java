/*
 * Singleton that injects random packet loss; ConnectionsManager checks isDropTxPacket before each
 * main-link send.
 */
package ValtaTo;

import java.util.Random;

public class DevEnvironment {
    //singletone and realization
    private static DevEnvironment instance = null;
    private Random rand;
    private float txDropPacketRate = 0;
    private float rxDropPacketRate = 0;
    
    private DevEnvironment(){
        this.rand = new Random(System.currentTimeMillis());
    }
    
    public void setTxDropPacketRate(float rate){
        this.txDropPacketRate = rate;
    }
    
    public void setRxDropPacketRate(float rate) {
        this.rxDropPacketRate = rate;
    }
    
    public boolean isDropTxPacket(){
        // Rates are fractions tested against a draw from 0 to 999: at 0.25 a packet drops when the
        // draw is below 250, about a quarter of calls. A rate of 1 or more always drops, and a
        // rate of 0 skips the draw.
        if (txDropPacketRate != 0  &&  rand.nextInt(1000) < txDropPacketRate * 1000)
            return true;
        else 
            return false;
    }
    
    public boolean isDropRxPacket(){
        if (rxDropPacketRate != 0  && rand.nextInt(1000) < rxDropPacketRate * 1000)
            return true;
        else
            return false;
    }
    
    public static DevEnvironment getInstance()
    {
        if (instance == null){
            instance = new DevEnvironment();
        }

        return instance;
    }
}
