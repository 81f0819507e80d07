/*
 * Reads an animation pack from a class-path resource: a fixed header, one shared table of image
 * parts, sprite layouts built over that table, then named clips whose frames point into the
 * layouts and carry hit points. parse reads strictly in stream order, so every field has to be
 * consumed in the order the file stores it, even when its value is dropped. load is the public
 * entry and passes no text source, so stored strings are used as read. After loading, findClip
 * looks clips up by name, and equals compares packs layout by layout and clip by clip.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AnimPack {
    /**
     * Opens the resource beside this class and hands the stream to parse, which also closes it.
     */
    private static AnimPack loadResource(String res, TextSource ts) throws IOException, IllegalArgumentException {
        return parse(AnimPack.class.getResourceAsStream(res), ts);
    }

    private static AnimPack parse(InputStream in, TextSource ts) throws IOException, IllegalArgumentException {
        // Every read goes through this one DataInputStream, and the finally block closes it
        // whether parsing returns or throws.
        DataInputStream data = new DataInputStream(new ByteStream(in));
        try {
            // The first and fifth bytes are masked with 0xFF because readByte is signed: 0x88
            // arrives as -120 and only the mask turns it back into 136. The || chain stops at the
            // first mismatch, so when this throws the stream has been read only partway through
            // the header.
            if((data.readByte() & 0xFF) != 0x88 || data.readByte() != 0x41 || data.readByte() != 0x4E || data.readByte() != 0x54 || (data.readByte() & 0xFF) != 2)
                throw new IllegalArgumentException("\u52a8\u753b\u6570\u636e\u4e0d\u6b63\u786e\u3002");
            // A flag decides whether two shorts follow; they are read only to move past them.
            if(data.readBoolean()) {
                data.readShort();
                data.readShort();
            }
            // Each part record is a short followed by four ints, which SpriteLayout uses as image
            // index, source x, source y, width and height. The inner arrays allocated here are
            // replaced by the literal arrays below.
            final int[][] parts = new int[data.readShort()][5];
            for(int i=0; i<parts.length; i++) {
                parts[i] = new int[] {
                    data.readShort(),
                    data.readInt(),
                    data.readInt(),
                    data.readInt(),
                    data.readInt()
                };
            }
            // Every layout gets the same parts array, so the part indexes in all frame records
            // refer to this one table.
            SpriteLayout[] sprites = new SpriteLayout[data.readShort()];
            for(int i=0; i<sprites.length; i++) {
                // A frame record is a part index, an x and y offset and one transform byte.
                int[][] frames = new int[data.readShort()][4];
                for(int j=0; j<frames.length; j++) {
                    frames[j] = new int[] {
                        data.readShort(),
                        data.readInt(),
                        data.readInt(),
                        data.readByte()
                    };
                }
                sprites[i] = new SpriteLayout(parts, frames);
            }
            // Clips come after all layouts, so a clip frame's sprite index can refer to any layout
            // in the array.
            Clip[] clips = new Clip[data.readShort()];
            for(int i=0; i<clips.length; i++) {
                final String name = data.readUTF();
                // When the flag is false no string is read and the clip text stays null.
                final boolean hasClipText = data.readBoolean();
                final Object clipText;
                if(hasClipText) {
                    if(ts == null) {
                        clipText = data.readUTF();
                    } else {
                        // the stored text is skipped and the source supplies the value
                        data.readUTF();
                        clipText = ts.read();
                    }
                } else {
                    clipText = null;
                }
                ClipFrame[] cfs = new ClipFrame[data.readShort()];
                for(int j=0; j<cfs.length; j++) {
                    // Each clip frame is read as sprite index, delay, offset, flags and optional
                    // text, then two counted lists of points.
                    final short spriteIndex = data.readShort();
                    final int frameDelay = data.readInt();
                    final int frameOffset = data.readInt();
                    final long frameFlags = data.readLong();
                    final boolean hasFrameText = data.readBoolean();
                    final Object frameText;
                    if(hasFrameText) {
                        if(ts == null) {
                            frameText = data.readUTF();
                        } else {
                            // The stored string is still consumed here so that the following
                            // fields line up.
                            data.readUTF();
                            frameText = ts.read();
                        }
                    } else {
                        frameText = null;
                    }
                    // The frame is built before its points because each point is shifted by the
                    // frame's offsetX and offsetY.
                    cfs[j] = new ClipFrame(spriteIndex, frameDelay, frameOffset, frameFlags, frameText, sprites);
                    int count = data.readShort();
                    for(int k=0; k<count; k++) {
                        // Java evaluates arguments left to right, which matches the file: x, y,
                        // two ints, then a flag and, only when it is true, a name. With offsetX 10
                        // a stored x of 5 becomes 15.
                        cfs[j].addPoint(new HitPoint(data.readInt() + cfs[j].offsetX, data.readInt() + cfs[j].offsetY, data.readInt(), data.readInt(), data.readBoolean() ? data.readUTF() : null));
                    }
                    // Named points differ only in that the name is always present, with no flag
                    // before it.
                    count = data.readShort();
                    for(int k=0; k<count; k++)
                        cfs[j].addNamedPoint(new HitPoint(data.readInt() + cfs[j].offsetX, data.readInt() + cfs[j].offsetY, data.readInt(), data.readInt(), data.readUTF()));
                }
                clips[i] = new Clip(cfs, name, clipText, -1, (short)0, sprites, null);
            }
            return new AnimPack(sprites, clips, parts);
        } finally {
            if(data != null) try {
                data.close();
            } catch(IOException ignore) {}
        }
    }

    /**
     * With a null text source, every stored string in the file becomes the text value directly.
     */
    public static final AnimPack load(String res) throws IOException, IllegalArgumentException {
        return loadResource(res, null);
    }

    /**
     * Linear search in file order: the first clip whose name equals the argument wins. Names come
     * from readUTF and are never null, so a null argument matches nothing and returns null.
     */
    public final Clip findClip(String name) {
        for(int i=0; i<this.clips.length; i++)
            if(this.clips[i].name.equals(name)) return this.clips[i];
        return null;
    }

    private AnimPack(SpriteLayout[] sl, Clip[] c, int[][] p) {
        this.sprites = sl;
        this.clips = c;
    }

    public final SpriteLayout[] sprites;
    public final Clip[] clips;

    /**
     * Packs match when they hold the same number of layouts and clips and each pair at the same
     * index matches, so order matters.
     */
    private static boolean sameAs(AnimPack one, Object another) {
        if(!(another instanceof AnimPack)) return false;
        AnimPack o = (AnimPack)another;
        if(one.sprites.length != o.sprites.length || one.clips.length != o.clips.length)
            return false;
        for(int i=0; i<one.sprites.length; i++)
            if(!one.sprites[i].equals(o.sprites[i])) return false;
        for(int i=0; i<one.clips.length; i++)
            if(!Clip.sameAs(one.clips[i], o.clips[i])) return false;
        return true;
    }

    public final boolean equals(Object obj) {
        return sameAs(this, obj);
    }

    /**
     * Built only from the two lengths, so any two packs that sameAs accepts hash alike.
     */
    public final int hashCode() {
        return this.sprites.length * 31 + this.clips.length;
    }
}
