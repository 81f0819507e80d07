/**
 * Box geometry keyed by state.
 */
public final class Hitbox {
    public int state;
    public int offsetX;
    public int offsetY;
    public int halfWidth;
    public int halfHeight;
    public int width;
    public int height;

    /**
     * Only state 0 sets a size: an 18 by 18 box with half sizes 9 at offset 0. Other states leave
     * every field at 0 when called from the constructor.
     */
    private void setState(int newState) {
        this.state = newState;
        switch(this.state) {
            case 0:
                this.offsetX = 0;
                this.offsetY = 0;
                this.halfWidth = 9;
                this.halfHeight = 9;
                this.width = 18;
                this.height = 18;
                break;
        }
    }

    public Hitbox(int s) {
        setState(s);
    }
}
