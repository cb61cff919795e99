/*
 * Base canvas that switches to full-screen mode on creation and paints nothing; its static fields
 * hold the negative key codes for the arrow, fire and soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas
{
    static int keyDown;
    static int keyLeft;
    static int keyRight;
    static int keySoftLeft;
    static int keySoftRight;
    static int keyFire;
    static int keyUp;

    static {
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keySoftLeft = -6;
        keySoftRight = -7;
    }

    public FullScreenCanvas() {
        setFullScreenMode(true);
    }

    public void paint(final Graphics g) {
    }
}
