import javax.microedition.lcdui.game.GameCanvas;

/**
 * Detects the soft key codes on each construction and keeps them in statics shared by all
 * canvases.
 */
public abstract class SoftKeyCanvas extends GameCanvas {

    public static int rightSoftKey;
    public static int leftSoftKey;

    public SoftKeyCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        // Outside the scanned -127 to 126 range, so it matches no key until a real code is found.
        rightSoftKey = 666666666;
        leftSoftKey = 666666666;

        this.findSoftKeys();
        setFullScreenMode(true);
    }

    protected final void findSoftKeys() {
        // Find the soft key codes by looking for key names that contain "SOFT".
        for (int i = -127; i < 127; i++) {
            try {
                if (this.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                    // A "1" in the name marks the left key and a "2" the right one.
                    if (this.getKeyName(i).indexOf("1") >= 0) {
                        leftSoftKey = i;
                    }
                    if (this.getKeyName(i).indexOf("2") >= 0) {
                        rightSoftKey = i;
                    }
                }
            } catch (Exception ex) {
                // getKeyName may throw for some codes; fall back to fixed codes for keys not found yet.
                if (leftSoftKey == 666666666) {
                    leftSoftKey = -6;
                }
                if (rightSoftKey == 666666666) {
                    rightSoftKey = -7;
                }
            }
        }
    }
}
