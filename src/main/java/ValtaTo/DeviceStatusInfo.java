/*
 * Names bit fields of a device status mask and reads them out. Each title maps to a start and end
 * bit; equal bounds mark a one-bit flag, and different bounds mark a numeric field. After setMask,
 * getValues extracts every field from the stored mask in the map's iteration order.
 */
package ValtaTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

public class DeviceStatusInfo {
    public class DeviceStatusValue {
        public int value;
        public boolean isLogical;
        
        public DeviceStatusValue(int value, boolean isLogical){
            this.value = value;
            this.isLogical = isLogical;
        }
    }
    
    private Map<String, Pair<Integer, Integer>> bitNumberValueTitles = new HashMap<String, Pair<Integer, Integer>>();
    /**
     * The mask stays 0 until setMask is called, so every value reads 0 before then.
     */
    private int mask;
    private String name;
    
    public DeviceStatusInfo(String name){
        this.name = name;
    }
    
    void setMask(int mask){
        this.mask = mask;
    }
    
    public void addLogicalParam(int bitNumber, String title){
        // Reusing a title replaces its earlier field.
        bitNumberValueTitles.put(title, new Pair(bitNumber, bitNumber));
    }
    
    public void addNumericParam(int bitNumberStart, int bitNumberEnd, String title){
        bitNumberValueTitles.put(title, new Pair(bitNumberStart, bitNumberEnd));
    }
    
    public String getName(){
        return name;
    }
    
    public Set<String> getTitles(){
        return bitNumberValueTitles.keySet();
    }
    
    private static int bitExtracted(int value,int end,int start)
    {
        // Returns end-start bits starting at one-based position start: with start 3 and end 6 it
        // shifts right by 2 and keeps 3 bits, so mask 28 (11100) gives 7.
        return ((1 << (end-start)) - 1) & (value >> (start-1));
    }
    
    public List<DeviceStatusValue> getValues(){
        List<DeviceStatusValue> values = new ArrayList<DeviceStatusValue>();
        for(Pair<Integer, Integer> bitInterval: bitNumberValueTitles.values()){
            int startBit = bitInterval.getKey();
            int endBit = bitInterval.getValue();
            boolean isLogical = (startBit == endBit);
            int intVal = 0;
            if(isLogical){
                // Flags use startBit as a zero-based index, so bit 2 of mask 4 reads 1.
                intVal = (mask >> startBit) & 1;
            }else{
                intVal = bitExtracted(mask, endBit, startBit);
            }
            values.add(new DeviceStatusValue(intVal, isLogical));    
        }
        return values;
    }
}
