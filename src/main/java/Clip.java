import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named run of frames. current is -1 until update() starts the clip at its first frame; ticks
 * counts the ticks spent on the current frame and is -1 once the last frame is held. The clip's
 * text and the sprite table are not kept: each frame holds its own sprite.
 */
public final class Clip {
    private final ClipFrame[] frames;
    public final String name;
    private int current;
    private short ticks;
    public Listener listener;

    public Clip(ClipFrame[] frames, String name, Object text, int current, short ticks, SpriteLayout[] sprites, Listener listener) {
        this.frames = frames;
        this.name = name;
        this.current = current;
        this.ticks = ticks;
        this.listener = listener;
    }

    public final void update() {
        current = 0;
        ticks = 0;
    }

    /**
     * One tick: a frame is left once its delay has passed. The last frame is held and the
     * listener told once.
     */
    public final void refresh() {
        if(current < 0 || ticks < 0) return;
        if(++ticks < frames[current].delay) return;
        ticks = 0;
        if(current < frames.length - 1) {
            current++;
            return;
        }
        ticks = -1;
        if(listener != null) listener.startGame();
    }

    public final void draw(Graphics g, Image[] images, int x, int y, int cx, int cy, int cw, int ch, Object context) {
        if(current < 0) return;
        frames[current].sprite.draw(g, images, x, y, cx, cy, cw, ch, context, null);
    }

    /**
     * Same name and equal frames in the same order.
     */
    public static boolean sameAs(Clip a, Clip b) {
        if(!a.name.equals(b.name) || a.frames.length != b.frames.length) return false;
        for(int i=0; i<a.frames.length; i++)
            if(!a.frames[i].equals(b.frames[i])) return false;
        return true;
    }
}
