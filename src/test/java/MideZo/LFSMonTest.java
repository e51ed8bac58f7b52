/*
 * Runs the LFSMon MIDlet headless on an in-process Bluetooth emulator, plays the sending side
 * through Sender on separate emulated devices, and polls the phone's form until the expected speed
 * and gear show. startPhone runs once, so all tests share one phone and rely on it returning to 0
 * and N after each client closes.
 */
package MideZo;

import static org.junit.Assert.assertEquals;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class LFSMonTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes this thread's emulated stack the default, so threads without a stack of their own
        // use the phone's device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MideZo.LFSMon"});
    }

    private static void assertScreen(String speed, String gear) throws InterruptedException {
        String shown = null;
        // Polls every 100 ms, at most 300 times (about 30 s), until the joined text matches, e.g.
        // "120" and "N" give "120 N"; the assert then shows the last text read, or null if no form
        // appeared.
        for (int i = 0; i < 300 && !(speed + " " + gear).equals(shown); i++) {
            Thread.sleep(100);
            Form screen = (Form) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (screen != null) {
                shown = ((StringItem) screen.get(0)).getText() + " " + ((StringItem) screen.get(1)).getText();
            }
        }
        assertEquals(speed + " " + gear, shown);
    }

    /** Starts a client on a device of its own; what the test writes here, it sends to the phone. */
    private static PipedOutputStream connect() throws Exception {
        PipedInputStream lines = new PipedInputStream();
        PipedOutputStream client = new PipedOutputStream(lines);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                // Returns once the test closes its end of the pipe, since readLine then gives null
                // and send closes the connection.
                Sender.send(lines);
                // a client device left running keeps the next client's search from finding the phone
                BlueCoveImpl.shutdownThreadBluetoothStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return client;
    }

    @Test
    public void startShowsIdleValuesAndIsDiscoverable() throws Exception {
        assertScreen("0", "N");
        assertEquals(DiscoveryAgent.GIAC, LocalDevice.getLocalDevice().getDiscoverable());
    }

    @Test
    public void showsGearAndSpeedAndDropsOtherMessages() throws Exception {
        PipedOutputStream client = connect();
        // Sender sends this without its line end; only the SPD value may reach the screen, so gear
        // stays N.
        client.write("XYZ:9##SPD:120#\n".getBytes());
        assertScreen("120", "N");
        client.write("XYZ:9##GEA:3#\n".getBytes());
        assertScreen("120", "3");
        client.close();
    }

    @Test
    public void resetsOnDisconnectAndServesTheNextClient() throws Exception {
        PipedOutputStream client = connect();
        client.write("SPD:120#\n".getBytes());
        assertScreen("120", "N");
        client.close();
        // Closing the client must put the phone back to its idle values.
        assertScreen("0", "N");
        client = connect();
        client.write("GEA:5#\n".getBytes());
        assertScreen("0", "5");
        client.close();
    }
}
