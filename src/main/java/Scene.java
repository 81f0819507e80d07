import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas calls on the scene it hosts; a scene also hears the end of its clips.
 */
public abstract class Scene implements Listener {
    public abstract boolean loadAssets();
    public abstract void update();
    public abstract void paint(Graphics g);
    public abstract void refresh();
    public abstract void handleKey(int key);
    public abstract void onShow();
    public abstract void onHide();
}
