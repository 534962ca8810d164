package unnamed;

/**
 * A cutscene command: its id, kind and command (the Scene method it calls, see ScriptRunner.run),
 * its arguments, the ids of the commands it waits for, and the id its poll checks.
 */
public final class ItemData {
    public short id;
    public short command;
    public byte kind;
    public String args;
    public short[] waitFor;
    public int pollId;
}
