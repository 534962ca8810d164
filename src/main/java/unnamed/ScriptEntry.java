package unnamed;

/**
 * Holds one map's tile, metadata and collision grids. width and height are signed bytes, so each
 * tops out at 127.
 */
public final class ScriptEntry {

    public short mapId;
    public byte width;
    public byte height;
    public short[][] tileIds;
    public short[][] tileMeta;
    public short[][] collision;
    public String[][] textLines;
    public String[][] labels;
    public byte[][] triggerTypes;
    public byte flags;
    static {
        String[] operators = new String[]{"&&", "!"};
        // Condition names that can be combined with the operators above.
        String[] conditionNames = new String[]{"ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap", "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger", "ifSelectWindow", "ifLatestTask", "ifNpcAction", "ifQueryCharge"};

        String[] commandNames = new String[]{"readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog", "playGut", "setNpcAction", "readText", "openSaveWindow", "openShopWindow", "openSelectWindow", "playMusic", "openChargeWindow", "setLoadingTip", "setFlyingLicence", "setFightShopList", "setAppear", "openCity", "setKeyForbidden", "setKeyReact", "setInCity", "setBox"};
    }
}
