/**
 * Pair of coordinates stored as shorts.
 */
public class Point2 {
    /** X coordinate */
    public short x;

    /** Y coordinate */
    public short y;

    /**
     * Values are cast to short, so anything outside the short range wraps.
     */
    public Point2(int px, int py) {
        this.x = (short) px;
        this.y = (short) py;
    }
}
