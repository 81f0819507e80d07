/**
 * A boat type's box geometry.
 */
public final class Hitbox {
    public int type;
    public int offsetX;
    public int offsetY;
    public int halfWidth;
    public int halfHeight;
    public int width;
    public int height;

    /**
     * Only type 0 sets a size: an 18 by 18 box with half sizes 9 at offset 0. Other types leave
     * every field at 0 when called from the constructor.
     */
    private void setType(int type) {
        this.type = type;
        switch(this.type) {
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

    public Hitbox(int type) {
        setType(type);
    }
}
