package unnamed;

/**
 * A PathFinder grid node: g is the steps from the start, h the estimate to the end, f their sum.
 */
public final class PathNode {

    public byte x;
    public byte y;
    public byte g;
    public byte h;
    public byte f;
    public PathNode parent;
    public int heapIndex;

    public PathNode(byte x, byte y, byte g, byte h) {
        this.x = x;
        this.y = y;
        this.g = g;
        this.h = h;
        // f is a byte and wraps past 127: g 100 plus h 40 stores -116.
        this.f = (byte) (g + h);
    }
}
