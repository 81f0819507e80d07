/**
 * Per-object state. configure() resets motion fields and picks geometry and animation length by
 * kind and variant.
 */
public final class Actor {
    public int frameCount;
    public int kind;
    public int anchorX;
    public int anchorY;
    public int pending;
    public int originX;
    public int velocityX;
    public int phase;
    public int timer;
    public int looping;
    public int flag;
    public int offsetX;
    public int offsetY;
    public int stepWidth;
    public int stepHeight;
    public int bodyWidth;
    public int bodyHeight;
    public int spanWidth;

    /**
     * from becomes kind and startX becomes originX. to feeds only anchorX. Every call zeroes
     * velocityX, pending, flag, phase and timer.
     */
    private void configure(int from, int to, int startX, int variant) {
        this.kind = from;
        this.originX = startX;
        this.velocityX = 0;
        this.pending = 0;
        this.flag = 0;
        this.phase = 0;
        this.timer = 0;
        // A kind not listed, or a variant a kind does not cover, leaves the geometry fields as
        // they were. From the constructor they stay 0, so anchorX then equals to.
        switch(this.kind) {
            case 0:
                this.offsetX = 0;
                this.offsetY = 0;
                this.stepWidth = 12;
                this.stepHeight = 12;
                this.bodyWidth = 6;
                this.bodyHeight = 8;
                this.spanWidth = 12;
                this.frameCount = 15;
                this.looping = 1;
                break;
            case 1:
                // Variants 0, 1 and 2 of kind 1 set identical values.
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.spanWidth = 12;
                    this.frameCount = 10;
                    this.looping = 1;
                }
                if(variant == 0) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.spanWidth = 12;
                    this.frameCount = 10;
                    this.looping = 1;
                }
                if(variant == 1) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.spanWidth = 12;
                    this.frameCount = 10;
                    this.looping = 1;
                }
                break;
            case 2:
                this.offsetX = 0;
                this.offsetY = 12;
                this.stepWidth = 24;
                this.stepHeight = 12;
                this.bodyWidth = 14;
                this.bodyHeight = 9;
                this.spanWidth = 12;
                this.frameCount = 13;
                this.looping = 1;
                break;
            case 3:
                // For kind 3, variants 0 and 1 match each other and variant 2 differs.
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 7;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 11;
                    this.looping = 1;
                }
                if(variant == 0) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.spanWidth = 40;
                    this.frameCount = 14;
                    this.looping = 1;
                }
                if(variant == 1) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.spanWidth = 40;
                    this.frameCount = 14;
                    this.looping = 1;
                }
                break;
            case 4:
                // For kind 4, variants 0 and 1 match each other and variant 2 uses a 12-wide step
                // and 11 frames.
                if(variant == 0) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 12;
                    this.looping = 1;
                }
                if(variant == 1) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 12;
                    this.looping = 1;
                }
                if(variant == 2) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 7;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 11;
                    this.looping = 1;
                }
                break;
            case 5:
                if(variant == 0) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 12;
                    this.looping = 1;
                }
                if(variant == 1) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.spanWidth = 7;
                    this.frameCount = 12;
                    this.looping = 1;
                }
                // For kind 5, variant 2 alone uses a taller 24-high step.
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 24;
                    this.stepWidth = 12;
                    this.stepHeight = 24;
                    this.bodyWidth = 7;
                    this.bodyHeight = 14;
                    this.spanWidth = 22;
                    this.frameCount = 13;
                    this.looping = 1;
                }
                break;
            case 6:
                // Kind 6 covers only variants 1 and 2. Variant 2 is a single frame with looping 0.
                if(variant == 1) {
                    this.offsetX = 0;
                    this.offsetY = 48;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.spanWidth = 40;
                    this.frameCount = 14;
                    this.looping = 1;
                }
                if(variant == 2) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 36;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.spanWidth = 1;
                    this.frameCount = 1;
                    this.looping = 0;
                }
                break;
            case 7:
                // Kinds 7, 8 and 9 set geometry only for variant 1.
                if(variant == 1) {
                    this.offsetX = 0;
                    this.offsetY = 60;
                    this.stepWidth = 24;
                    this.stepHeight = 24;
                    this.bodyWidth = 15;
                    this.bodyHeight = 1;
                    this.spanWidth = 30;
                    this.frameCount = 13;
                    this.looping = 1;
                }
                break;
            case 8:
                if(variant == 1) {
                    this.offsetX = 24;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 5;
                    this.bodyHeight = 6;
                    this.spanWidth = 14;
                    this.frameCount = 12;
                    this.looping = 1;
                }
                break;
            case 9:
                if(variant == 1) {
                    this.offsetX = 24;
                    this.offsetY = 60;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.spanWidth = 1;
                    this.frameCount = 1;
                    this.looping = 0;
                }
                break;
        }
        // Half the step width, rounded down, times 10. With to=100 and stepWidth 12 this gives
        // 160. With stepWidth 24 it gives 220.
        this.anchorX = to + (this.stepWidth / 2) * 10;
        // Built from the same startX stored in originX. startX 20 gives 180.
        this.anchorY = startX + 160;
    }

    /**
     * k is the kind, f feeds anchorX, sx is the start value and v the variant.
     */
    public Actor(int k, int f, int sx, int v) {
        configure(k, f, sx, v);
    }
}
