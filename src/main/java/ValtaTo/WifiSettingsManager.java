/*
 * Controls the ESP module's Wi-Fi by sending text commands as MAVLink STATUSTEXT messages on the
 * ESP channel and parsing STATUSTEXT replies. Outgoing commands start with "ESP:", while replies
 * are recognised by an "ESP." prefix and update the cached SSID, password or channel before every
 * registered listener is notified.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingsManager implements PacketsSubscriber {
    public enum AuthSettingsValidationStatus{ALL_OK, TOO_LONG_SSID, TOO_LONG_PASS, TOO_SHORT_SSID, TOO_SHORT_PASS}

    //*** listeners routines
    private List<WifiSettingsListener> listeners = new ArrayList<WifiSettingsListener>();

    public void addListener(WifiSettingsListener toAdd) {
        listeners.add(toAdd);
    }

    String SSID = "";
    String PASS = "";
    String wifiChannel = "";
    //***

    PacketsTransmitter transmitter;
    public WifiSettingsManager(PacketsTransmitter transmitter){
        PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
        this.transmitter = transmitter;
    }

    public void sendText(String str){
        msg_statustext msg = new msg_statustext();
        msg.setText(str);
        msg.severity=0;
        MAVLinkPacket pack = msg.pack();
        // Main ID 0 maps to ESP ID 1, the ESP connection of the first peer heard from; with no
        // peer yet, the text is dropped.
        transmitter.sendMavlinkPacketToESP(pack, 0);
    }

    public void restartWiFi(){
        sendText("ESP:reboot");
    }

    public void resetToRandomSSID(){
        sendText("ESP:setRandomSSID");
    }

    public void readSSID_Pass(){
        sendText("ESP:ssid_pass_request");
    }

    public void writeSSID_Pass(String ssid, String pass){
        // For ssid "Net" and pass "secret12" this sends "ESP:setAuth:Net,secret12;"; the cached
        // values change at once, without waiting for a reply.
        sendText("ESP:setAuth:" + ssid + "," + pass + ";");
        SSID = ssid;
        PASS = pass;
    }

    public void setWifiChannel(String channel){
        sendText("ESP:setChan:" + channel);
        wifiChannel = channel;
    }

    public String getSSID(){
        return SSID;
    }

    public String getPass(){
        return PASS;
    }

    public AuthSettingsValidationStatus isSSID_PassValid(String editSSID, String editPass){
        AuthSettingsValidationStatus res = AuthSettingsValidationStatus.ALL_OK;

        // Checks run in order and each failure overwrites the previous one, so a password problem
        // wins: an empty SSID with pass "abc" returns TOO_SHORT_PASS. Valid lengths are 1..18 for
        // the SSID and 8..18 for the password.
        if(editSSID.length()>18) res = AuthSettingsValidationStatus.TOO_LONG_SSID;
        if(editSSID.length()<1) res = AuthSettingsValidationStatus.TOO_SHORT_SSID;
        if(editPass.length()>18) res = AuthSettingsValidationStatus.TOO_LONG_PASS;
        if(editPass.length()<8) res = AuthSettingsValidationStatus.TOO_SHORT_PASS;

        return res;
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        msg_statustext msg = new msg_statustext();
        msg.unpack(packet.payload);
        String newLine = msg.getText();
        System.out.println(newLine);
        // Texts shorter than four characters are compared whole, so substring cannot throw.
        String startEspToken = newLine.length() >= 4 ? newLine.substring(0,4) : newLine;
        if (startEspToken.equals("ESP.")) {
            // "ESP.auth:Net:secret12" splits into ESP.auth, Net and secret12; "ESP.wifiChan:6"
            // sets the channel to 6. Replies with too few parts are ignored.
            String[] separated = newLine.split("\\:");
            if(separated[0].equals("ESP.auth") && separated.length >= 3){
                SSID = separated[1];
                PASS = separated[2];
                for (WifiSettingsListener listener : listeners)
                    listener.authSettingsChanged(SSID, PASS);
            }
            if(separated[0].equals("ESP.wifiChan") && separated.length >= 2){
                wifiChannel = separated[1];
                for (WifiSettingsListener listener : listeners)
                    listener.wifiChannelChanged(wifiChannel);
            }
        }
    }
}
