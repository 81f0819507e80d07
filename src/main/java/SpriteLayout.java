/*
 * Holds one sprite as a list of placed pieces over a shared table of image parts, each piece being
 * a part index, an x and y offset and a transform flag. The constructor computes the bounding box
 * of all pieces once, and draw uses it to skip the whole sprite when it misses the clip rectangle.
 * For each piece that overlaps, draw trims it to the clip area, maps the trimmed edges back into
 * the source image according to the flag, and passes that region to GameCanvas.drawSprite when no
 * listener is given.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayout {
    /**
     * Rows are image index, source x, source y, width and height; the pack loader gives all its
     * layouts this same array.
     */
    private final int[][] parts;
    /**
     * Rows are part index, x offset, y offset and transform flag, relative to the draw position.
     */
    private final int[][] frames;
    public final int minX;
    public final int minY;
    public final int width;
    public final int height;

    public SpriteLayout(int[][] parts, int[][] frames) {
        this.parts = parts;
        this.frames = frames;
        // Example: a 10 by 20 part at (0,0) with flag 0 and a 4 by 6 part at (5,-3) with flag 4
        // end at (10,20) and (11,1), giving minX 0, minY -3, width 11 and height 23.
        if(frames.length > 0) {
            int startX = Integer.MAX_VALUE;
            int startY = Integer.MAX_VALUE;
            int endX = Integer.MIN_VALUE;
            int endY = Integer.MIN_VALUE;
            for(int i=0; i<frames.length; i++) {
                int[] part = parts[frames[i][0]];
                if(frames[i][1] < startX) startX = frames[i][1];
                if(frames[i][2] < startY) startY = frames[i][2];
                int frameEndX;
                int frameEndY;
                // transforms with bit 0x4 or 0x10 swap width and height
                if((frames[i][3] & 0x4) != 0 || (frames[i][3] & 0x10) != 0) {
                    frameEndX = frames[i][1] + part[4];
                    frameEndY = frames[i][2] + part[3];
                } else {
                    frameEndX = frames[i][1] + part[3];
                    frameEndY = frames[i][2] + part[4];
                }
                if(frameEndX > endX) endX = frameEndX;
                if(frameEndY > endY) endY = frameEndY;
            }
            this.minX = startX;
            this.minY = startY;
            this.width = endX - startX;
            this.height = endY - startY;
        } else {
            // With no pieces the box is empty at the origin, and collides then always reports
            // false.
            this.minY = minX = width = height = 0;
        }
    }

    private boolean collides(int x, int y, int cx, int cy, int cw, int ch) {
        if(this.frames.length > 0) {
            // The stored box is shifted by the draw position and must overlap the clip area on
            // both axes.
            if(Overlap.overlaps(x + this.minX, this.width, cx, cw) && Overlap.overlaps(y + this.minY, this.height, cy, ch))
                return true;
            return false;
        }
        return false;
    }

    public final void draw(Graphics g, Image[] images, int x, int y, int cx, int cy, int cw, int ch, Object context, Listener listener) {
        // The whole sprite is skipped here before any piece is examined.
        if(!collides(x, y, cx, cy, cw, ch)) return;
        final int cr = cx + cw;
        final int cb = cy + ch;
        int[] part;
        int flags;
        int px;
        int py;
        int pw;
        int ph;
        for(int i=0; i<frames.length; i++) {
            part = parts[frames[i][0]];
            pw = part[3];
            ph = part[4];
            flags = frames[i][3];
            px = x + frames[i][1];
            py = y + frames[i][2];
            // Swapped pieces take their on-screen size with the part's width and height exchanged.
            if((flags & 0x4) != 0 || (flags & 0x10) != 0) {
                pw = ph;
                ph = part[3];
            }
            // A piece of a visible sprite can still lie fully outside the clip area, so each piece
            // is tested again.
            if(!Overlap.overlaps(px, pw, cx, cw) || !Overlap.overlaps(py, ph, cy, ch))
                continue;
            int sx = part[1];
            int sy = part[2];
            int sw;
            int sh;
            final int pr = px + pw;
            final int pb = py + ph;
            final boolean cropLeft = px < cx;
            final boolean cropRight = pr > cr;
            final boolean cropTop = py < cy;
            final boolean cropBottom = pb > cb;
            // Screen-space amounts to cut from each side. Example: px -5, pw 20 and a clip from 0
            // to 100 give left 5 and right 0, so drawing starts at x 0.
            int left = cropLeft ? cx - px : 0;
            int top = cropTop ? cy - py : 0;
            int right = cropRight ? pr - cr : 0;
            int bottom = cropBottom ? pb - cb : 0;
            final int drawX = px + left;
            final int drawY = py + top;
            // source region sizes are taken from the unrotated part
            switch(flags) {
                // Flag values not listed get the same mapping as 0. In the example above, flag 0
                // moves sx by 5 and gives sw 15; flags 1 and 10 take the cut from the other end of
                // the source, so sx stays put while sw is still 15.
                default:
                case 0:
                    sx += left;
                    sy += top;
                    sw = part[3] - left - right;
                    sh = part[4] - top - bottom;
                    break;
                case 1:
                case 10:
                    sx += right;
                    sy += top;
                    sw = part[3] - left - right;
                    sh = part[4] - top - bottom;
                    break;
                case 2:
                case 9:
                    sx += left;
                    sy += bottom;
                    sw = part[3] - left - right;
                    sh = part[4] - top - bottom;
                    break;
                case 3:
                case 8:
                    sx += right;
                    sy += bottom;
                    sw = part[3] - left - right;
                    sh = part[4] - top - bottom;
                    break;
                // Cases 4, 5, 6, 16, 17 and 18 are the listed flags with bit 0x4 or 0x10 set, so
                // here screen top and bottom cuts move source x and screen left and right cuts
                // move source y.
                case 4:
                    sx += top;
                    sy += right;
                    sw = part[3] - top - bottom;
                    sh = part[4] - left - right;
                    break;
                case 5:
                case 18:
                    sx += top;
                    sy += left;
                    sw = part[3] - top - bottom;
                    sh = part[4] - left - right;
                    break;
                case 6:
                case 17:
                    sx += bottom;
                    sy += right;
                    sw = part[3] - top - bottom;
                    sh = part[4] - left - right;
                    break;
                case 16:
                    sx += bottom;
                    sy += left;
                    sw = part[3] - top - bottom;
                    sh = part[4] - left - right;
                    break;
            }
            // Drawing happens only when listener is null, with the trimmed source region and the
            // flag passed through unchanged.
            if(listener == null) GameCanvas.drawSprite(g, images[part[0]], sx, sy, sw, sh, flags, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The box is compared first, then every part and piece value in order; layouts that share one
     * parts table compare that table with itself.
     */
    public final boolean equals(Object obj) {
        if(!(obj instanceof SpriteLayout)) return false;
        SpriteLayout other = (SpriteLayout)obj;
        if(this.minX != other.minX || this.minY != other.minY || this.width != other.width || this.height != other.height ||
            this.parts.length != other.parts.length || this.frames.length != other.frames.length)
            return false;
        for(int i=0; i<this.parts.length; i++) {
            if(this.parts[i].length != other.parts[i].length) return false;
            for(int j=0; j<this.parts[i].length; j++)
                if(this.parts[i][j] != other.parts[i][j]) return false;
        }
        for(int i=0; i<this.frames.length; i++) {
            if(this.frames[i].length != other.frames[i].length) return false;
            for(int j=0; j<this.frames[i].length; j++)
                if(this.frames[i][j] != other.frames[i][j]) return false;
        }
        return true;
    }
}
