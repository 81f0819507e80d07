/**
 * Per-object state. configure() resets motion fields and picks geometry, weight and solidity
 * by kind and variant.
 */
public final class Actor {
    /**
     * Set only by configure's table: 1 for the two entries with solid 0, and between 10 and 15 for
     * every other entry.
     */
    public int weight;
    public int kind;
    /**
     * Computed from x and stepWidth after the switch, so it reflects the step just chosen; x
     * itself is not stored.
     */
    public int anchorX;
    public int anchorY;
    public int vy;
    /**
     * Equals the y passed to configure; anchorY is always this value plus 160.
     */
    public int originY;
    public int vx;
    public int phase;
    public int z;
    /**
     * 1 for every table entry except kind 6 variant 2 and kind 9 variant 1, which set 0.
     */
    public int solid;
    public int vz;
    /**
     * Every value the table gives offsetX, offsetY, stepWidth and stepHeight is a multiple of 12,
     * from 0 up to 60.
     */
    public int offsetX;
    public int offsetY;
    public int stepWidth;
    public int stepHeight;
    /**
     * Body sizes run from 1 by 1 up to 15 wide, and in every entry the body is no larger than the
     * step on either axis.
     */
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Ranges from 1 on the non-solid entries to 40 on the solid 36-high steps.
     */
    public int clearance;

    /**
     * originY keeps y. Every call zeroes vx, vy, vz, phase and z.
     */
    private void configure(int kind, int x, int y, int variant) {
        // Stored first because the switch reads this.kind rather than the parameter.
        this.kind = kind;
        // Only y is kept as given; x goes only into anchorX.
        this.originY = y;
        this.vx = 0;
        this.vy = 0;
        this.vz = 0;
        this.phase = 0;
        this.z = 0;
        // A kind not listed, or a variant a kind does not cover, leaves the geometry fields as
        // they were. From the constructor they stay 0, so anchorX then equals x.
        switch(this.kind) {
            // Kinds 0 and 2 use one entry whatever the variant.
            case 0:
                this.offsetX = 0;
                this.offsetY = 0;
                this.stepWidth = 12;
                this.stepHeight = 12;
                this.bodyWidth = 6;
                this.bodyHeight = 8;
                this.clearance = 12;
                this.weight = 15;
                this.solid = 1;
                break;
            case 1:
                // The ifs are separate rather than else-if, but a variant equals at most one of
                // them, so at most one block runs. For kind 1 all three set the same values, and a
                // variant outside 0 to 2 changes nothing.
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.clearance = 12;
                    this.weight = 10;
                    this.solid = 1;
                }
                if(variant == 0) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.clearance = 12;
                    this.weight = 10;
                    this.solid = 1;
                }
                if(variant == 1) {
                    this.offsetX = 12;
                    this.offsetY = 0;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 6;
                    this.bodyHeight = 7;
                    this.clearance = 12;
                    this.weight = 10;
                    this.solid = 1;
                }
                break;
            case 2:
                this.offsetX = 0;
                this.offsetY = 12;
                this.stepWidth = 24;
                this.stepHeight = 12;
                this.bodyWidth = 14;
                this.bodyHeight = 9;
                this.clearance = 12;
                this.weight = 13;
                this.solid = 1;
                break;
            case 3:
                // Variant 2 is a small 12 by 12 step with clearance 7; variants 0 and 1 share a 12
                // by 36 step with a 1 by 1 body and clearance 40.
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 7;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 11;
                    this.solid = 1;
                }
                if(variant == 0) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.clearance = 40;
                    this.weight = 14;
                    this.solid = 1;
                }
                if(variant == 1) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.clearance = 40;
                    this.weight = 14;
                    this.solid = 1;
                }
                break;
            case 4:
                // For kind 4, variants 0 and 1 match each other and variant 2 uses a 12-wide step
                // and weight 11.
                if(variant == 0) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 12;
                    this.solid = 1;
                }
                if(variant == 1) {
                    this.offsetX = 12;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 12;
                    this.solid = 1;
                }
                if(variant == 2) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 12;
                    this.stepHeight = 12;
                    this.bodyWidth = 7;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 11;
                    this.solid = 1;
                }
                break;
            case 5:
                // Variants 0 and 1 match each other; variant 2 is a 12 by 24 step with a 7 by 14
                // body and clearance 22.
                if(variant == 0) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 12;
                    this.solid = 1;
                }
                if(variant == 1) {
                    this.offsetX = 24;
                    this.offsetY = 12;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 9;
                    this.bodyHeight = 3;
                    this.clearance = 7;
                    this.weight = 12;
                    this.solid = 1;
                }
                if(variant == 2) {
                    this.offsetX = 12;
                    this.offsetY = 24;
                    this.stepWidth = 12;
                    this.stepHeight = 24;
                    this.bodyWidth = 7;
                    this.bodyHeight = 14;
                    this.clearance = 22;
                    this.weight = 13;
                    this.solid = 1;
                }
                break;
            case 6:
                // Kind 6 covers only variants 1 and 2. Variant 2 has weight 1 and is not solid.
                if(variant == 1) {
                    // Variant 1 matches kind 3 variants 0 and 1 except for offsetY 48 instead of
                    // 36.
                    this.offsetX = 0;
                    this.offsetY = 48;
                    this.stepWidth = 12;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.clearance = 40;
                    this.weight = 14;
                    this.solid = 1;
                }
                if(variant == 2) {
                    this.offsetX = 0;
                    this.offsetY = 36;
                    this.stepWidth = 36;
                    this.stepHeight = 36;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.clearance = 1;
                    this.weight = 1;
                    this.solid = 0;
                }
                break;
            case 7:
                // Kinds 7, 8 and 9 cover only variant 1; any other variant keeps the previous
                // geometry.
                if(variant == 1) {
                    this.offsetX = 0;
                    this.offsetY = 60;
                    this.stepWidth = 24;
                    this.stepHeight = 24;
                    this.bodyWidth = 15;
                    this.bodyHeight = 1;
                    this.clearance = 30;
                    this.weight = 13;
                    this.solid = 1;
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
                    this.clearance = 14;
                    this.weight = 12;
                    this.solid = 1;
                }
                break;
            case 9:
                // Like kind 6 variant 2, this entry sets weight 1 and solid 0, but with a 24 by 12
                // step.
                if(variant == 1) {
                    this.offsetX = 24;
                    this.offsetY = 60;
                    this.stepWidth = 24;
                    this.stepHeight = 12;
                    this.bodyWidth = 1;
                    this.bodyHeight = 1;
                    this.clearance = 1;
                    this.weight = 1;
                    this.solid = 0;
                }
                break;
        }
        // Half the step width, rounded down, times 10. With x=100 and stepWidth 12 this gives
        // 160. With stepWidth 24 it gives 220.
        this.anchorX = x + (this.stepWidth / 2) * 10;
        // Built from the same y stored in originY. y 20 gives 180.
        this.anchorY = y + 160;
    }

    /**
     * All setup runs through configure, which is private, so construction is the only way shown to
     * fill these fields.
     */
    public Actor(int kind, int x, int y, int variant) {
        configure(kind, x, y, variant);
    }
}
