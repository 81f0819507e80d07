/**
 * A boat: still at (x, y) with full health. Positions and speeds are in tenths of a logical pixel;
 * z below 0 is above the water.
 */
public final class Boat {
    public int type;
    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;
    public int maxHealth = 100;
    public int health = maxHealth;

    public Boat(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
