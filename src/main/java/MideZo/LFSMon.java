/*
 * A MIDlet that offers a Bluetooth serial-port service, accepts one client at a time and shows the
 * gear and speed values it sends on a Screen. startApp builds the screen and calls run_server,
 * which makes the device discoverable and starts a thread running run. run opens the service
 * notifier, then loops, accepting a connection and reading '#'-terminated messages until the
 * stream ends. destroyApp sets done and closes the notifier so that loop can finish.
 */
package MideZo;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LFSMon extends MIDlet implements Runnable {
    
    LocalDevice device;
    DiscoveryAgent agent;
    
    private static Display display;
    
    private Screen screen;
    
    /**
     * The false flag makes this a 128-bit UUID; it becomes part of the service URL that clients
     * look up.
     */
    public static final UUID uuid = new UUID("94f39d297d6d437d973bfba39e49d4ee", false);
    
    public boolean done = false;
    /**
     * Set again for each accepted client and cleared when read reports end of stream.
     */
    public boolean connected = true;
    
    public StreamConnectionNotifier server;

    /**
     * If Bluetooth is unavailable, no thread starts and server stays null, so a later startApp can
     * try again.
     */
    public void run_server() {
        try {			
            device = LocalDevice.getLocalDevice();
            // general inquiry access code
            device.setDiscoverable(DiscoveryAgent.GIAC);
            // The accept loop blocks, so it runs on its own thread.
            Thread t = new Thread(this);
            t.start();
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }
    
    public void run (){
        String appName = "LFS Outgauge Monitor";
        StreamConnection c = null;
        InputStream in = null;

        try {
            String url = "btspp://localhost:" + uuid.toString()
                    + ";name=" + appName + 
                    ";authorize=false" + 
                    ";authenticate=false" + 
                    ";encrypt=false";
            log("server url: " + url);
            server = (StreamConnectionNotifier) Connector.open(url);
            ServiceRecord rec = device.getRecord(server);
            // Attribute 0x0008 is the SDP ServiceAvailability attribute; 0xFF marks the service as
            // fully available.
            rec.setAttributeValue(0x0008, new DataElement(DataElement.U_INT_1, 0xFF));
        } catch (Exception e) {
            e.printStackTrace();
            log(e.getClass().getName() + " " + e.getMessage());
            // Without a notifier there is nothing to accept; the next startApp tries again.
            if (server == null) return;
        }
        // Each pass serves one client; the display is reset to speed "0" and gear "N" before
        // waiting for the next one.
        while (!done){
            try{
                display = Display.getDisplay(this);
                display.setCurrent(screen);
                screen.updateSpeed("0");
                screen.updateGear("N");
                // Blocks until a client connects.
                c = server.acceptAndOpen();
                RemoteDevice dev = RemoteDevice.getRemoteDevice(c);
                in = c.openInputStream();
                int erg;
                String serg;
                String output = "";
                connected = true;
                // messages are "GEA:<gear>#" or "SPD:<speed>#"
                while (connected){
                    erg = in.read();
                    // Each byte becomes one char, so only single-byte text is decoded correctly.
                    serg = String.valueOf((char) erg);
                    // For the bytes "SPD:120#GEA:3#", the first '#' calls updateSpeed("120") and
                    // the second calls updateGear("3"). Any other prefix is dropped.
                    if (serg.equals("#")){
                        if (output.startsWith("GEA:")) screen.updateGear(output.substring(4));
                        if (output.startsWith("SPD:")) screen.updateSpeed(output.substring(4));
                        output = "";
                    } else {
                        output = output + serg;
                    }
                    // At end of stream, -1 has already been appended as a char. That has no
                    // effect, because output is created again for each client.
                    if (erg == -1) connected = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // An open input stream keeps the connection open, also when the link drops.
                try {
                    if (in != null) in.close();
                    if (c != null) c.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    public void log(String s){} 

    public void startApp() {
        // On resume the server started before is still running.
        if (server != null) return;
        screen = new Screen(this);
        run_server();
    }

    public void pauseApp() {
    
    }

    public void destroyApp(boolean unconditional) {
        done = true;
        try {
            // Closing the notifier ends a pending accept, so the server loop sees done.
            if (server != null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
