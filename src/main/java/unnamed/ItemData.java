package unnamed;

/**
 * A plain item holder. It has no validation, so callers set every field directly.
 */
public final class ItemData {
    public short itemId;
    public short count;
    public byte kind;
    public String label;
    public short[] attributes;
    public int price;
}
