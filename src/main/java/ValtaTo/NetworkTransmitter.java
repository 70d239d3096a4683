/*
 * Sends a byte array as network data to the given destination address.
 */
package ValtaTo;

import java.net.InetAddress;

public interface NetworkTransmitter {
	public void sendBytesArray(byte[] data, InetAddress destAddress);
}
