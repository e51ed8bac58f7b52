// Stand-in for the sending side, the program outside this project that streams gear and speed to
// the phone. Run with -Dbluecove.stack=emulator: it finds the phone's service by LFSMon.uuid and
// sends each line read from standard input, as typed, until the input ends.
package MideZo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Sender {

    public static void main(String[] args) throws Exception {
        send(System.in);
    }

    static void send(InputStream input) throws Exception {
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                .selectService(LFSMon.uuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        StreamConnection c = (StreamConnection) Connector.open(url);
        System.out.println("connected to " + url);
        OutputStream out = c.openOutputStream();
        BufferedReader lines = new BufferedReader(new InputStreamReader(input));
        for (String line; (line = lines.readLine()) != null;) {
            out.write(line.getBytes());
            out.flush();
        }
        out.close();
        c.close();
    }
}
