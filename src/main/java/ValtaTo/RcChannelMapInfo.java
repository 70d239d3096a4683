/*
 * Holds one mapping from an RC channel to a parameter. It rejects a negative channel, a parameter
 * index below -1 (-1 names the parameter by its id), and any scale whose absolute value is below
 * 0.00001, with IllegalArgumentException.
 */
package ValtaTo;

public class RcChannelMapInfo {
        public short rcChannelIndex = Short.MAX_VALUE;
        public String paramName;
        public short paramIndex = Short.MAX_VALUE;
        public float scale; // принудительно запрещено ставить scale = 0

    RcChannelMapInfo(short rcChannelIndex, String paramName,
                                   short paramIndex, float scale) {
        // Example: scale 0.000005 throws, while scale -0.5 is accepted, since only its magnitude
        // is checked.
        if (rcChannelIndex < 0) throw new IllegalArgumentException("Param rcChannelIndex is negative");
        else if (paramIndex < -1) throw new IllegalArgumentException("Param paramIndex is below -1");
        else if (Math.abs(scale) < 0.00001) throw new IllegalArgumentException("Param scale == 0");

        this.rcChannelIndex = rcChannelIndex;
        this.paramName = paramName;
        this.paramIndex = paramIndex;
        this.scale = scale;
    }
}
