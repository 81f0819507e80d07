/*
 * Tests the pack readers and the drawing built on them. AnimPack and ResourcePack are loaded
 * through the MIDlet's class loader by reflection and also directly. A hand-built pack is read
 * whole and one byte at a time, and wrong headers are refused. SpriteLayout crops and turns a
 * four-colour row, and a Clip steps through its frames. Phone.start runs once before every test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packs, read through the MIDlet's own class loader, and the sprites and clips drawn from them.
 */
public class PackTest {
    /**
     * 24-bit colours, matched against pixels whose alpha draw strips off.
     */
    static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, Y = 0xFFFF00, W = 0xFFFFFF;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static Object anim(String res) throws Exception {
        return Phone.call(Phone.type("AnimPack"), "load", res);
    }

    static Object resources(String res) throws Exception {
        return Phone.type("ResourcePack").getConstructor(String.class).newInstance(res);
    }

    /** The message of the IllegalArgumentException that loading a pack ends in. */
    static String refusal(Callable<?> load) throws Exception {
        // Both loaders go through reflection, so the pack's exception arrives as the cause of an
        // InvocationTargetException. Null means the load succeeded.
        try {
            load.call();
        } catch(InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            return e.getCause().getMessage();
        }
        return null;
    }

    @Test
    public void packsReadTheirFormatsFindClipsAndCompareByContent() throws Exception {
        Object anim = anim("/xjoy.ant");
        for(String name : new String[] {"\u661f\u7ea7", "\u97f3\u4e50", "\u8001\u864e\u673a"})
            assertEquals(name, Phone.get(Phone.call(anim, "findClip", name), "name"));
        assertNull(Phone.call(anim, "findClip", "none"));
        // A second load is a separate object, so this equality compares content.
        assertEquals(anim, anim("/xjoy.ant"));

        Object pack = resources("/xjoy.bin");
        assertEquals(1, ((Number)Phone.call(pack, "count")).intValue());
        assertEquals(pack, resources("/xjoy.bin"));
        // Entry 0's data starts with byte 0x89, as a PNG file does.
        byte[] png = (byte[])Phone.get(Phone.call(Phone.type("ResourcePack"), "readEntry", "/xjoy.bin", 0), "data");
        assertEquals(0x89, png[0] & 0xFF);
        // The pack has one entry, so index 1 gives null.
        assertNull(Phone.call(Phone.type("ResourcePack"), "readEntry", "/xjoy.bin", 1));

        // Outside the MIDlet's class loader, where the host rewrites no resource lookup.
        assertEquals("\u661f\u7ea7", AnimPack.load("/xjoy.ant").findClip("\u661f\u7ea7").name);
        assertEquals(1, new ResourcePack("/xjoy.bin").count());
    }

    /** The bytes given, handed out at most one a read or skip, as a slow or packed stream may. */
    static InputStream trickle(byte[] bytes) {
        // At most one byte per read or skip, so any reader that assumes a full buffer from one
        // call would come up short.
        return new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
    }

    @Test
    public void aPackReadInSmallPiecesHoldsWholeEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A five-byte header, then a short count of 2 and two entries, each a UTF name, an int
        // length and that many bytes.
        out.write(new byte[] {(byte)0x88, 0x42, 0x49, 0x4E, 9});
        out.writeShort(2);
        out.writeUTF("a");
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        out.writeUTF("b");
        out.writeInt(2);
        out.write(new byte[] {4, 5});
        Constructor<ResourcePack> pack = ResourcePack.class.getDeclaredConstructor(InputStream.class);
        pack.setAccessible(true);
        // The pack read a byte at a time must equal the one read whole.
        assertEquals(pack.newInstance(new ByteArrayInputStream(bytes.toByteArray())), pack.newInstance(trickle(bytes.toByteArray())));
        Method entry = ResourcePack.class.getDeclaredMethod("readEntryFrom", InputStream.class, int.class);
        entry.setAccessible(true);
        // Index 1 is the second entry, reached by reading past the first.
        PackEntry b = (PackEntry)entry.invoke(null, trickle(bytes.toByteArray()), 1);
        assertEquals("b", b.name);
        assertArrayEquals(new byte[] {4, 5}, b.data);
    }

    @Test
    public void aWrongHeaderIsRefusedWithThePacksError() throws Exception {
        // Each file given to the other loader is refused with that loader's own message.
        assertEquals("\u52a8\u753b\u6570\u636e\u4e0d\u6b63\u786e\u3002", refusal(() -> anim("/xjoy.bin")));
        assertEquals("\u8d44\u6e90\u5305\u6570\u636e\u4e0d\u6b63\u786e\u3002", refusal(() -> resources("/xjoy.ant")));
    }

    /** A row of four colours, drawn as one part with the flags, into a white 4x4 image clipped. */
    static int[] draw(int flags, int cx, int cy, int cw, int ch, Listener listener) {
        Image row = Image.createRGBImage(new int[] {R, G, B, Y}, 4, 1, false);
        // A new mutable image starts white, so any pixel left undrawn reads as W.
        Image screen = Image.createImage(4, 4);
        new SpriteLayout(new int[][] {{0, 0, 0, 4, 1}}, new int[][] {{0, 0, 0, flags}})
            .draw(screen.getGraphics(), new Image[] {row}, 0, 0, cx, cy, cw, ch, null, listener);
        int[] rgb = new int[16];
        screen.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for(int i=0; i<16; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    static int[] row(int[] rgb) {
        return Arrays.copyOfRange(rgb, 0, 4);
    }

    static int[] column(int[] rgb) {
        return new int[] {rgb[0], rgb[4], rgb[8], rgb[12]};
    }

    @Test
    public void spritesCropAndTurnTheirParts() throws Exception {
        assertArrayEquals(new int[] {R, G, B, W}, row(draw(0, 0, 0, 3, 4, null)));
        // Flag 1 mirrors the row, and the clip width of 3 leaves the fourth pixel white.
        assertArrayEquals(new int[] {Y, B, G, W}, row(draw(1, 0, 0, 3, 4, null)));
        // Flag 4 turns the row into a column with R on top; clipping from y 1 hides it. Flag 16
        // puts Y on top instead.
        assertArrayEquals(new int[] {W, G, B, Y}, column(draw(4, 0, 1, 4, 3, null)));
        assertArrayEquals(new int[] {W, B, G, R}, column(draw(16, 0, 1, 4, 3, null)));
        // With a listener given, the top row is left all white.
        assertArrayEquals(new int[] {W, W, W, W}, row(draw(0, 0, 0, 4, 4, () -> {})));

        // The second part, at x 2 and turned by flag 4, becomes one pixel wide and four tall. With
        // the first part at -3 to 0, the box spans -3 to 2: width 6, height 4.
        SpriteLayout turned = new SpriteLayout(new int[][] {{0, 0, 0, 4, 1}}, new int[][] {{0, -3, 0, 0}, {0, 2, 0, 4}});
        assertEquals(-3, turned.minX);
        assertEquals(6, turned.width);
        assertEquals(4, turned.height);
        // Flag 16 gives the same box, yet the layouts are unequal, so equality looks beyond the
        // bounds.
        assertNotEquals(turned, new SpriteLayout(new int[][] {{0, 0, 0, 4, 1}}, new int[][] {{0, -3, 0, 0}, {0, 2, 0, 16}}));
    }

    @Test
    public void aClipShowsEachFrameForItsDelayThenTellsItsListenerOnce() throws Exception {
        SpriteLayout[] sprites = {new SpriteLayout(new int[][] {{0, 0, 0, 4, 1}}, new int[][] {{0, 0, 0, 0}})};
        Clip clip = new Clip(new ClipFrame[] {new ClipFrame(0, 2, 0, 0, null, sprites), new ClipFrame(0, 1, 0, 0, null, sprites)},
            "c", null, -1, (short)0, sprites, null);
        int[] told = new int[1];
        clip.listener = () -> told[0]++;
        // Before update, current is -1 and refresh does nothing. After it, two refreshes use up
        // frame 0's delay of 2 and move to frame 1.
        clip.refresh();
        clip.update();
        clip.refresh();
        clip.refresh();
        assertEquals(0, told[0]);
        // Frame 1's delay of 1 ends here; it is the last frame, so ticks becomes -1 and the
        // listener is told.
        clip.refresh();
        assertEquals(1, told[0]);
        // With ticks at -1 refresh returns at once, so the count stays 1.
        for(int i=0; i<5; i++) clip.refresh();
        assertEquals(1, told[0]);
    }
}
