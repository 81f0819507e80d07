/*
 * Runs a three-step menu scene on the shared GameCanvas: state 0 shows the star clip, state 1 the
 * music clip and state 2 the slot clip. loadAssets has to succeed before painting, since paint
 * draws the current clip with the static image array it fills. In state 1 two keys choose music on
 * or off and move to state 2, and from state 2 startGame or returnToMenu hands the display to
 * tabaxi.canvas. The static playing flag keeps the last music choice.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {
    public final int getId() { return 1; }

    public final boolean loadAssets() {
        try {
            // Any failure lands in the catch and the method returns false after System.gc(),
            // including a star or slot clip that findClip does not find, since the null is
            // dereferenced at once.
            AnimPack anim = AnimPack.load("/xjoy.ant");
            this.starMenu = anim.findClip("星级");
            this.musicMenu = anim.findClip("音乐");
            this.slotMenu = anim.findClip("老虎机");
            this.starMenu.listener = this;
            this.slotMenu.listener = this;
            ResourcePack pack = new ResourcePack("/xjoy.bin");
            // images is static and assigned before its entries load, so a failure partway leaves a
            // partly filled array in place.
            images = new Image[pack.count()];
            for(int i=0; i<images.length; i++) {
                // Each call reopens the resource and scans from its start to entry i.
                byte[] data = ResourcePack.readEntry("/xjoy.bin", i).data;
                images[i] = Image.createImage(data, 0, data.length);
            }
            return true;
        } catch(Throwable t) {}
        System.gc();
        return false;
    }

    public final void update() {
        // Only the star clip advances here, whatever the state.
        starMenu.update();
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvas.width, canvas.height);
        // A state outside 0 to 2 leaves only the black fill on screen.
        switch(state) {
            case 0:
                starMenu.draw(g, images, 0, 0, 0, 0, canvas.width, canvas.height, null);
                return;
            case 1:
                musicMenu.draw(g, images, 0, 0, 0, 0, canvas.width, canvas.height, null);
                return;
            case 2:
                slotMenu.draw(g, images, 0, 0, 0, 0, canvas.width, canvas.height, null);
                return;
        }
    }

    public final void clearScreen(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvas.width, canvas.height);
    }

    public final void refresh() {
        // State 1 has no refresh call, but every state repaints. serviceRepaints waits for the
        // pending paint to run, so the frame is drawn before this returns.
        switch(state) {
            case 0:
                starMenu.refresh();
                break;
            case 2:
                slotMenu.refresh();
                break;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void handleKey(int key) {
        // Key 0 is ignored, and only state 1 reacts, to two key codes; each ends in state 2 with
        // the slot clip updated.
        if(key == 0) return;
        if(state == 1) {
            switch(key) {
            case 0x20000:
                playing = true;
                Music.play("/xjoy.mid");
                Music.setRepeat(1);
                Music.setMute(false);
                state = 2;
                slotMenu.update();
                return;
            case 0x40000:
                // This key only mutes; no track is started.
                playing = false;
                Music.setMute(true);
                state = 2;
                slotMenu.update();
                return;
            }
        }
    }

    public final void onShow() {
        canvas.start();
    }

    public final void onHide() {
        canvas.stop();
    }

    public final void startGame() {
        // From state 2 the display switches to tabaxi.canvas and a repaint is flagged; from state
        // 0 or 1 the scene moves to the music step.
        if(state == 2) {
            Display.getDisplay(tabaxi.instance).setCurrent(tabaxi.canvas);
            tabaxi.canvas.needsRepaint = true;
        } else {
            state = 1;
            musicMenu.update();
        }
    }

    public final void returnToMenu() {
        // Going from 0 to 1 here does not update the music clip, and in state 1 nothing happens.
        switch(state) {
            case 0:
                state = 1;
                break;
            case 2:
                Display.getDisplay(tabaxi.instance).setCurrent(tabaxi.canvas);
                break;
        }
    }

    private Clip starMenu;
    private Clip musicMenu;
    private Clip slotMenu;
    private GameCanvas canvas = GameCanvas.getInstance();
    private int state = 0;
    public static Image[] images;
    public static boolean playing = false;
}
