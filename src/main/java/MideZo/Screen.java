/*
 * Shows speed and gear as two labelled texts on one form, which the update methods replace.
 */
package MideZo;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Screen extends Form {

    private StringItem speed = new StringItem("Speed: ", "");
    private StringItem gear = new StringItem("Gear: ", "");

    public Screen(LFSMon midlet) {
        super("LFS Outgauge Monitor");
        // Order matters: the test reads item 0 as speed and item 1 as gear.
        append(speed);
        append(gear);
    }

    public void updateSpeed(String s) {
        speed.setText(s);
    }

    public void updateGear(String g) {
        gear.setText(g);
    }
}
