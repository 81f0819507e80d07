/**
 * Holds a mutable x, y point plus a phase counter starting at zero.
 */
public final class Position {
    public int phase;
    public int x;
    public int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
        this.phase = 0;
    }
}
