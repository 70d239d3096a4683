package ValtaTo;

/**
 * Small conversions shared by the parameter, controller and firmware classes.
 */
public class Utils {

    /**
     * Returns bit number bitIndex of value, 0 or 1.
     */
    public static int getBit(long value, int bitIndex) {
        return (int) ((value >> bitIndex) & 1);
    }

    /**
     * Example: "0A1f" gives {0x0A, 0x1F}. An odd last character is ignored.
     */
    public static byte[] hexStringToByteArray(String str) {
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Reads the bytes up to the first zero or the end of the array.
     */
    public static String getTextFromBytes(byte[] data) {
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length);
    }

    /**
     * Lowercase hex text, two characters a byte: {0x0A, 0xFF} gives "0aff".
     */
    public static String toHexString(byte[] data) {
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }
}
