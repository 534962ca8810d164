package unnamed;

/**
 * Named record holding a short array and a byte array.
 */
public final class FrameData
{
    public String name;
    public short[] shorts;
    public byte[] bytes;
}
