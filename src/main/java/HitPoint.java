/**
 * A frame's rectangle, with an optional name.
 */
public final class HitPoint {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final String name;

    /**
     * No field is checked. name may be null.
     */
    public HitPoint(int x, int y, int width, int height, String name) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public final boolean equals(Object obj) {
        if(!(obj instanceof HitPoint)) return false;
        HitPoint o = (HitPoint)obj;
        // A null name matches only another null name, so two equal rectangles, one named and one
        // not, are unequal.
        return x == o.x && y == o.y && width == o.width && height == o.height && (name == null ? o.name == null : name.equals(o.name));
    }
}
