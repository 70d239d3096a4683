/*
 * Callbacks for credentials or Wi-Fi channel reported back by the ESP.
 */
package ValtaTo;

public interface WifiSettingsListener {
    public void authSettingsChanged(String SSID, String PASS);
    public void wifiChannelChanged(String str);
}
