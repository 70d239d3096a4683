/*
 * Declares one callback, newByteReceived, taking a single byte.
 */
package ValtaTo;

public interface StreamLink {

        void newByteReceived(byte c);

}
