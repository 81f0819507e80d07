public final class Overlap {
    /**
     * True when the spans a..a+aw and b..b+bw share a pixel.
     */
    public static boolean overlaps(int a, int aw, int b, int bw) {
        return a < b + bw && b < a + aw;
    }
}
