import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one canvas that hosts a scene: it passes on paints, keys and visibility, and while started
 * a thread refreshes the scene every TICK ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int TICK = 50;
    private static GameCanvas instance;
    public final int width;
    public final int height;
    private Scene scene;
    private Thread thread;

    /**
     * Full screen, as the splash is drawn over the whole display and the soft keys reach it.
     */
    private GameCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public static GameCanvas getInstance() {
        if(instance == null) instance = new GameCanvas();
        return instance;
    }

    /**
     * The scene's assets are loaded and the scene started before it is shown.
     */
    public final void setScene(Scene s) {
        s.loadAssets();
        s.update();
        scene = s;
    }

    public final void start() {
        if(thread != null) return;
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        thread = null;
    }

    public final void run() {
        while(thread == Thread.currentThread()) {
            scene.refresh();
            try {
                Thread.sleep(TICK);
            } catch(InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        scene.paint(g);
    }

    /**
     * The left soft key (-6) reaches the scene as 0x20000 and the right one (-7) as 0x40000;
     * any other key as 0.
     */
    protected final void keyPressed(int keyCode) {
        scene.handleKey(keyCode == -6 ? 0x20000 : keyCode == -7 ? 0x40000 : 0);
    }

    protected final void showNotify() {
        scene.onShow();
    }

    protected final void hideNotify() {
        scene.onHide();
    }

    /**
     * Draws a region with SpriteLayout's transform bits (1 mirror left-right, 2 mirror
     * top-bottom, 4, 8 and 16 turn 90, 180 and 270 degrees clockwise), pinned to MIDP's
     * transforms as SpriteLayout's crop table reads them. Other values draw untransformed.
     */
    public static void drawSprite(Graphics g, Image img, int sx, int sy, int sw, int sh, int flags, int x, int y, int anchor) {
        int transform;
        switch(flags) {
            case 1:
            case 10:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 2:
            case 9:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
            case 8:
                transform = Sprite.TRANS_ROT180;
                break;
            case 4:
                transform = Sprite.TRANS_ROT90;
                break;
            case 16:
                transform = Sprite.TRANS_ROT270;
                break;
            case 5:
            case 18:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            case 6:
            case 17:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
    }
}
