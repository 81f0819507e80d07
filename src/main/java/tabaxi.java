import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the game canvas and shows the splash screen; later starts
 * (after a pause) change nothing.
 */
public final class tabaxi extends MIDlet {
    public static tabaxi instance;
    public static RiverGameCanvas canvas;

    protected final void startApp() {
        if(instance != null) return;
        instance = this;
        canvas = new RiverGameCanvas();
        GameCanvas.getInstance().setScene(new MenuScreen());
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
