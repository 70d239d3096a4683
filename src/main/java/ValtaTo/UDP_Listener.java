package ValtaTo;

import java.net.DatagramPacket;

/**
 * Сущность, реализующая данный интерфейс, хочет получать UDP-датаграммы;
 * onReceivePacket() вызывается при получении очередного пакета
 */
public interface UDP_Listener {
    /**
     * Called per datagram. Only the first packet.getLength() bytes of getData() are payload.
     */
    public abstract void onReceivePacket(DatagramPacket packet);
}
