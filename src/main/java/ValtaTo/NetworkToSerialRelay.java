package ValtaTo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class NetworkToSerialRelay implements UDP_Listener, SerialPortDataListener {
	
	public enum ConnectionStatus {Connected, AlreadyConnected, Busy, Error, NotFound, NotSelected};
	
    private static final int SERIAL_TX_QUEUE_SIZE = 1024;
    private static final int SERIAL_RX_QUEUE_SIZE = 1024;
    private static final int UART_BAUDRATE = 460800;
    
    private static final int LISTENER_PORT = 14550;
    private static final int TRANSMITTER_PORT = 14555;

    private InetAddress localhost = null;
    
    private UDP_Transmitter udpTransmitter = null;
    private UDP_Receiver udpReceiver = null;
    
    private OutputStream outStream;
    private InputStream inStream;
    
    private SerialPort serialPort = null;
    /**
     * Held by openPort and closePort so the two never interleave.
     */
    Object serialPortLock = new Object();
    
    /**
     * Starts true with no port open; it becomes false only after a successful open and true again
     * on each close.
     */
    private BooleanProperty isSerialClosed = new SimpleBooleanProperty(true);
    private static NetworkToSerialRelay instance = null;
    private Logger logger = Logger.getLogger(NetworkToSerialRelay.class.getName());
   
    private NetworkToSerialRelay() {
    	logger.log(Level.INFO, "NetworkToSerialRelay constructor started");
    	try {
			// Serial data is forwarded to this loopback address.
			localhost = InetAddress.getByName("127.0.0.1");	    
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    }
    
    private void openUdpConnections() {
    	// Only the transmitter is checked, so the pair is built once per open port; closePort
    	// resets both to null, and the next serial data rebuilds them.
    	if(udpTransmitter == null) {
			// The transmitter gets LISTENER_PORT (14550) and the receiver TRANSMITTER_PORT
			// (14555), with this relay as the receiver's callback.
			udpTransmitter = new UDP_Transmitter(LISTENER_PORT); 
			udpReceiver = new UDP_Receiver(TRANSMITTER_PORT, this);		
			
			try {
				udpReceiver.startConnection();
				udpTransmitter.startConnection();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "NetworkToSerialRelay can't start udpReceiver", e);
				e.printStackTrace();
			}
		}
    }
    
    public static NetworkToSerialRelay getInstance() {
    	if(instance == null) {
    		instance = new NetworkToSerialRelay();
    	}
    	return instance;    		
    }
    
    //Получить имена доступных СОМ-портов
    public String[] getAvailableSerialPorts() {
    	SerialPort [] ports = SerialPort.getCommPorts();
    	// Names follow the order SerialPort.getCommPorts returns; with no ports the array is
    	// empty.
    	String[] resArray = new String[ports.length];
    	for(int i = 0; i < ports.length; i++) {
    		resArray[i] = ports[i].getSystemPortName();
    	}
		return resArray;
    }
    
    /**
     * Returns false when no port is open or when reopening gives any status but Connected, for
     * example Busy when the port is held elsewhere.
     */
    public boolean reopenCurrentPort() {
    	String port = getCurrentPortName();
    	if(port != null) {
        	closePort();
        	ConnectionStatus status = openPort(port);
        	if(status == ConnectionStatus.Connected) {
        		return true;
        	}else {
        		return false;
        	}
    	}else {
    		return false;
    	}
    }
    
    public BooleanProperty isSerialPortClosed() {
    	return isSerialClosed;
    }
    
    //Закрыть СОМ порт
    public void closePort() {
    	synchronized(serialPortLock) {
	    	// With no port open, nothing is closed.
	    	if(serialPort != null) {
				try {
					// UDP is closed before the serial port, and failures there are printed without
					// stopping the serial close.
					if(udpTransmitter != null) {
						udpTransmitter.closeConnection();				
					}					
					if(udpReceiver != null) {
						udpReceiver.closeConnection();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				udpTransmitter = null;
				udpReceiver = null;
				
	    		serialPort.closePort();
	    		isSerialClosed.setValue(true);
	    		serialPort = null;
	    	}		
    	}
    }    
    
    //Получить имя открытого СОМ порта
    public String getCurrentPortName() {
    	if(serialPort != null) {
    		return serialPort.getSystemPortName();
    	}else {
    		return null;
    	}
    }
	
	@Override
	//See jSerialComm documentation - Serial Port Event Listening -> Type-safe Callback via Inheritance
	//Тип событий определяем в этом методе
	public int getListeningEvents() {
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}
	
	@Override	
	//Перенаправляем данные из СОМ-порта в UDP
	public void serialEvent(SerialPortEvent event) {
	      // Only data-available events are registered in getListeningEvents; this check drops any
	      // other type.
	      if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
	         return;
	      
	      // UDP is opened here, on the first data after a port opens, not in openPort.
	      openUdpConnections();
	      
	      int dataAvailable = serialPort.bytesAvailable();
	      if(dataAvailable > 0) {
	    	  byte[] newData = new byte[dataAvailable];
	          // readBytes may return fewer bytes than asked for or a value below one; only bytes
	          // actually read are sent, so 64 available and 60 read gives a 60-byte datagram.
	          int numRead = serialPort.readBytes(newData, newData.length);
	          if(numRead > 0) {
	        	  byte[] bufferToSend = new byte[numRead];
	        	  System.arraycopy( newData, 0, bufferToSend, 0, numRead );
	        	  
	        	  udpTransmitter.sendBytesArray(bufferToSend, localhost);
	          }
	      }		
	}
    
    //Открыть СОМ-порт
	public ConnectionStatus openPort(String portName) {
		synchronized(serialPortLock) {
			// A null name reports NotFound, the same as a name that matches no port.
			if(portName == null) {
				return ConnectionStatus.NotFound;
			}
			// An already open port is closed first, but the UDP objects are kept, unlike in
			// closePort.
			if(serialPort != null) {
				serialPort.closePort();
				isSerialClosed.setValue(true);
				serialPort = null;
			}
			for(SerialPort sp : SerialPort.getCommPorts()) {
				if (sp.getSystemPortName().equals(portName)) {
					serialPort = sp;
					sp.setBaudRate(UART_BAUDRATE);
					sp.setNumDataBits(8);
					sp.setNumStopBits(1);
					sp.setParity(SerialPort.NO_PARITY);
					// The 0 is the safety sleep time; both queue sizes are 1024 bytes.
					boolean res = sp.openPort(0, SERIAL_RX_QUEUE_SIZE, SERIAL_TX_QUEUE_SIZE);
					if(!res) {
						// On failure the field is cleared and isSerialClosed stays true.
						serialPort = null;
						return ConnectionStatus.Busy;
					}else {
						isSerialClosed.setValue(false);
						// Registering this relay starts serialEvent callbacks for incoming data.
						sp.addDataListener(this);
					}

					return ConnectionStatus.Connected; //Port is connected
				}
			}
			return ConnectionStatus.NotFound; //No device connected
		}
	}

	//Перенаправляем данные из UDP в СОМ-порт
	@Override
	public void onReceivePacket(DatagramPacket packet) {
		SerialPort port = serialPort; //closePort may clear the field meanwhile
		if(port != null) {
			// Only getLength bytes are written, since the datagram buffer can be longer than the
			// data received.
			port.writeBytes(packet.getData(), packet.getLength());				
		}
	}
}
