/*
 * Holds one frame of a clip: the sprite taken from the table when built, how many ticks it is
 * shown for, and two lists of HitPoints that are filled after construction through addPoint and
 * addNamedPoint. Equality compares every stored field. The sprite is compared by its own equals,
 * the text null-safely, and both point lists element by element in order. Clip.sameAs relies on
 * this to compare clips by content.
 */
import java.util.Vector;

/**
 * Shows sprites[spriteIndex] for delay ticks. Its points are shifted by that sprite's box corner,
 * offsetX and offsetY.
 */
public final class ClipFrame {
    private final int spriteIndex;
    public final SpriteLayout sprite;
    public final int delay;
    private final int offset;
    private final long flags;
    private final Object text;
    public final int offsetX;
    public final int offsetY;
    private final Vector points = new Vector();
    private final Vector namedPoints = new Vector();

    public ClipFrame(int spriteIndex, int delay, int offset, long flags, Object text, SpriteLayout[] sprites) {
        this.spriteIndex = spriteIndex;
        // An index outside the table throws here. offsetX and offsetY below read this sprite, so
        // it has to be set before them.
        this.sprite = sprites[spriteIndex];
        this.delay = delay;
        this.offset = offset;
        this.flags = flags;
        this.text = text;
        this.offsetX = sprite.minX;
        this.offsetY = sprite.minY;
    }

    public final void addPoint(HitPoint p) {
        points.addElement(p);
    }

    public final void addNamedPoint(HitPoint p) {
        namedPoints.addElement(p);
    }

    /**
     * Order counts: the same points added in another order compare unequal.
     */
    private static boolean samePoints(Vector a, Vector b) {
        if(a.size() != b.size()) return false;
        for(int i=0; i<a.size(); i++)
            if(!a.elementAt(i).equals(b.elementAt(i))) return false;
        return true;
    }

    public final boolean equals(Object obj) {
        if(!(obj instanceof ClipFrame)) return false;
        ClipFrame o = (ClipFrame)obj;
        return spriteIndex == o.spriteIndex && sprite.equals(o.sprite) && delay == o.delay && offset == o.offset &&
            flags == o.flags && (text == null ? o.text == null : text.equals(o.text)) &&
            samePoints(points, o.points) && samePoints(namedPoints, o.namedPoints);
    }
}
