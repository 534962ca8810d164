package unnamed;

/**
 * A scene's saved script progress: its path, its scripts' ids, sorted, and their progress.
 */
public final class FrameData
{
    public String name;
    public short[] scriptIds;
    public byte[] progress;
}
