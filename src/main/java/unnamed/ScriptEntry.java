package unnamed;

/**
 * One event script: its id, kind (0 runs at load, 1 once, 2 repeats), stage and current action
 * group, and its condition and action groups.
 */
public final class ScriptEntry {

    public short id;
    public byte kind;
    public byte stage;
    public short[][] conditionTypes;
    public short[][] actionTypes;
    public short[][] actionStates;
    public String[][] conditionArgs;
    public String[][] actionArgs;
    public byte[][] conditionNegated;
    public byte currentIndex;
    static {
        String[] operators = new String[]{"&&", "!"};
        // Condition names that can be combined with the operators above.
        String[] conditionNames = new String[]{"ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap", "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger", "ifSelectWindow", "ifLatestTask", "ifNpcAction", "ifQueryCharge"};

        String[] commandNames = new String[]{"readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog", "playGut", "setNpcAction", "readText", "openSaveWindow", "openShopWindow", "openSelectWindow", "playMusic", "openChargeWindow", "setLoadingTip", "setFlyingLicence", "setFightShopList", "setAppear", "openCity", "setKeyForbidden", "setKeyReact", "setInCity", "setBox"};
    }
}
