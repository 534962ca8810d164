/*
 * Runs event scripts. loadScript reads the script entries from a packed resource into queue, and
 * step, called again and again, has each entry wait for one of its condition sets to pass and then
 * carry out that set's actions through the GameActions world, one action per call. The progress of
 * each script ID is kept in one FrameData per script path; these are held in savedStates and
 * shared by checkSlot, checkStateFor and the save code. saveRecord and loadRecord write and read
 * all of savedStates as one record in a RecordStore, which the constructor prepares. setWorld must
 * come before step, and a loadRecord takes effect at the next loadScript.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScriptRunner2 {
    /**
     * Every condition check and action is sent to this object. advanceWaiting calls it during
     * loadScript when the script has kind 0 entries, so it must be set before that as well as
     * before step.
     */
    private GameActions world;
    /**
     * Holds the ScriptEntry objects of the loaded script that are still active. Kind 0 entries are
     * removed when the script loads, and kind 1 entries once they finish.
     */
    private CommandList queue;
    /**
     * Holds one FrameData for each script path loaded since the last loadRecord, in first-load
     * order. It outlives loadScript calls and is exactly what saveRecord writes.
     */
    private CommandList savedStates = new CommandList();
    /**
     * Points at the savedStates element for the loaded path. progress[i] belongs to scriptIds[i]:
     * 0 means not finished, and k + 1 means finished through condition set k.
     */
    private FrameData currentState;
    /**
     * True only while step is looping. It tells saveRecord and action 0 that currentSlot and
     * pendingValue are valid.
     */
    private boolean running;
    /**
     * The ID of the entry step is handling, used with findSlot to reach its progress byte.
     */
    private int currentSlot;
    /**
     * Set to the entry's currentIndex + 1, the value its slot gets when its stage finishes.
     */
    private int pendingValue;

    /**
     * slotCount is not used; the store is always set up with 3 records.
     */
    public ScriptRunner2(int slotCount) {
        // This opens the store and, if it is empty, fills it with three records so that saveRecord
        // can call setRecord on IDs 1 to 3.
        initStore(3);
    }

    public final void setWorld(GameActions world) {
        this.world = world;
    }

    /**
     * Replaces queue with the entries in path, links currentState to the saved progress for path
     * or creates fresh progress, and then drops finished one-shot entries and runs the immediate
     * ones.
     */
    public final void loadScript(String path) {
        this.queue = new CommandList();
        this.running = false;
        DataInputStream stream = null;
        try {
            try {
                // The first four characters of path are cut off to give the resource name. The
                // full path is still the key used in savedStates.
                byte[] bytes = ResourceLoader.loadBytes(path.substring(4, path.length()), "/spa/spa.JFS");
                stream = new DataInputStream(new ByteArrayInputStream(bytes));
                // The format is a short entry count, then for each entry a short ID, a byte kind
                // and five tables. Each table is a byte row count, then each row as a byte length
                // followed by that many values.
                int count = stream.readShort();
                for (int i = 0; i < count; i++) {
                    ScriptEntry entry = new ScriptEntry();
                    entry.id = stream.readShort();
                    entry.kind = stream.readByte();
                    entry.conditionNegated = new byte[stream.readByte()][];
                    int j = 0;
                    while (j < entry.conditionNegated.length) {
                        entry.conditionNegated[j] = new byte[stream.readByte()];
                        int k = 0;
                        while (k < entry.conditionNegated[j].length) {
                            entry.conditionNegated[j][k] = stream.readByte();
                            k++;
                        }
                        j++;
                    }
                    // Type codes are stored as single bytes and widened to short.
                    entry.conditionTypes = new short[stream.readByte()][];
                    int j2 = 0;
                    while (j2 < entry.conditionTypes.length) {
                        entry.conditionTypes[j2] = new short[stream.readByte()];
                        int k2 = 0;
                        while (k2 < entry.conditionTypes[j2].length) {
                            entry.conditionTypes[j2][k2] = stream.readByte();
                            k2++;
                        }
                        j2++;
                    }
                    entry.conditionArgs = new String[stream.readByte()][];
                    int j3 = 0;
                    while (j3 < entry.conditionArgs.length) {
                        entry.conditionArgs[j3] = new String[stream.readByte()];
                        int k3 = 0;
                        while (k3 < entry.conditionArgs[j3].length) {
                            entry.conditionArgs[j3][k3] = stream.readUTF();
                            k3++;
                        }
                        j3++;
                    }
                    entry.actionTypes = new short[stream.readByte()][];
                    int j4 = 0;
                    while (j4 < entry.actionTypes.length) {
                        entry.actionTypes[j4] = new short[stream.readByte()];
                        int k4 = 0;
                        while (k4 < entry.actionTypes[j4].length) {
                            entry.actionTypes[j4][k4] = stream.readByte();
                            k4++;
                        }
                        j4++;
                    }
                    entry.actionArgs = new String[stream.readByte()][];
                    int j5 = 0;
                    while (j5 < entry.actionArgs.length) {
                        entry.actionArgs[j5] = new String[stream.readByte()];
                        int k5 = 0;
                        while (k5 < entry.actionArgs[j5].length) {
                            entry.actionArgs[j5][k5] = stream.readUTF();
                            k5++;
                        }
                        j5++;
                    }
                    int j6 = 0;
                    // actionStates has the same shape as actionTypes and starts at all 0, meaning
                    // not started. Codes 1 and 2 are set by markBlocked and markDone.
                    entry.actionStates = new short[entry.actionTypes.length][];
                    while (j6 < entry.actionStates.length) {
                        entry.actionStates[j6] = new short[entry.actionTypes[j6].length];
                        j6++;
                    }
                    this.queue.add(entry);
                }
                int index = indexOfRecord(path);
                if (index != -1) {
                    // Progress saved for this path is reused. The queue stays in file order here,
                    // which is fine because findSlot searches currentState.scriptIds, not queue,
                    // and that array was sorted when it was first built.
                    this.currentState = (FrameData) this.savedStates.get(index);
                } else {
                    // Sorting first makes ids ascending, which the binary search in findSlot
                    // needs. It also makes step visit entries in ID order on the first load.
                    sortEntries();
                    short[] ids = new short[this.queue.size()];
                    for (int i2 = 0; i2 < ids.length; i2++) {
                        ids[i2] = ((ScriptEntry) this.queue.get(i2)).id;
                    }
                    this.currentState = new FrameData();
                    this.currentState.name = path;
                    this.currentState.scriptIds = ids;
                    this.currentState.progress = new byte[ids.length];
                    this.savedStates.add(this.currentState);
                }
                // Both calls read or write progress through findSlot, so they must come after
                // currentState is set.
                removeFinished();
                advanceWaiting();
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex2) {
                // Exceptions are printed and not thrown. The queue may then hold only the entries
                // read so far, and currentState may still belong to the previous path.
                ex2.printStackTrace();
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
        } catch (Throwable th) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex4) {
                ex4.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Advances every script entry in the queue by one step.
     */
    public final void step() {
        // Each call moves every queued entry forward at most one state: a stage 0 entry can
        // trigger, and a stage 1 entry runs one action or finishes.
        this.running = true;
        int i = 0;
        while (i < this.queue.size()) {
            ScriptEntry entry = (ScriptEntry) this.queue.get(i);
            this.currentSlot = entry.id;
            // This is read before case 0 can change currentIndex. During the call in which an
            // entry triggers, it therefore reflects the old index.
            this.pendingValue = entry.currentIndex + 1;
            switch (entry.stage) {
                case 0:
                    // Condition sets are tried in order and the first one that passes is chosen,
                    // so set 0 has priority. The chosen set's first action runs on the next step.
                    for (int j = 0; j < entry.conditionTypes.length; j++) {
                        if (checkConditions(entry, j)) {
                            entry.stage = (byte) 1;
                            entry.currentIndex = (byte) j;
                            runSideEffects(entry, j);
                            break;
                        }
                    }
                    break;
                case 1:
                    // For example, an entry triggered through set 1 with three actions needs at
                    // least three more step calls before this check is true and its slot is set to
                    // 2.
                    if (allDone(entry, entry.currentIndex)) {
                        setSlot(findSlot(entry.id), (byte) 0, (byte) (entry.currentIndex + 1));
                        // Kinds other than 1 and 2 stay in stage 1 with every action done, so each
                        // later step writes the same slot value again.
                        switch (entry.kind) {
                            case 1:
                                // Kind 1 entries run once. The i-- stops the loop from skipping
                                // the entry that moves into this index.
                                this.queue.remove(i);
                                i--;
                                break;
                            case 2:
                                // Kind 2 entries go back to waiting and clear this set's action
                                // states so that they can trigger and run again. The slot keeps
                                // the value it was just given.
                                entry.stage = (byte) 0;
                                byte b = entry.currentIndex;
                                ScriptEntry scriptEntry = entry;
                                for (int k = 0; k < scriptEntry.actionStates[b].length; k++) {
                                    scriptEntry.actionStates[b][k] = 0;
                                }
                                break;
                        }
                    } else {
                        // Runs only the first action of the chosen set that is not done.
                        execute(entry, entry.currentIndex);
                    }
            }
            i++;
        }
        this.running = false;
    }

    /**
     * This method is used to check if a slot is at a certain state.
     * @param id The ID of the slot.
     * @param state The state of the slot.
     * @return True if the slot is at the state, false otherwise.
     */
    public final boolean checkSlot(int id, int state) {
        // Compares the stored progress byte for script id with state. A state of 0 asks whether it
        // has not finished yet, and k + 1 asks whether it finished through set k.
        return getSlot(findSlot(id), (byte) 0) == state;
    }

    /**
     * This method is used to check if a state is at a certain state.
     * @param name The name of the state.
     * @param id The ID of the state.
     * @param state The state of the state.
     * @return True if the state is at the state, false otherwise.
     */
    public final boolean checkStateFor(String name, int id, int state) {
        // Returns false when the named path has not been loaded since the last loadRecord.
        int index = indexOfRecord(name);
        if (index == -1) {
            return false;
        }
        FrameData existingState = this.currentState;
        // currentState is borrowed for a moment so that checkSlot and findSlot read the named
        // path's arrays. It is put back before returning.
        this.currentState = (FrameData) this.savedStates.get(index);
        boolean result = checkSlot(id, state);
        this.currentState = existingState;
        return result;
    }

    /**
     * Remove finished scripts from the queue.
     */
    private void removeFinished() {
        for (int i = 0; i < this.queue.size(); i++) {
            ScriptEntry entry;
            // A kind 1 entry with a nonzero slot finished in an earlier visit to this path, so it
            // is not queued again.
            if ((entry = (ScriptEntry) this.queue.get(i)).kind == 1 && getSlot(findSlot(entry.id), (byte) 0) != 0) {
                this.queue.remove(i);
                i--;
            }
        }
    }

    /**
     * Runs immediate scripts to completion and removes them from the queue.
     */
    private void advanceWaiting() {
        for (int i = 0; i < this.queue.size(); i++) {
            ScriptEntry entry = (ScriptEntry) this.queue.get(i);
            // Kind 0 entries run once during loadScript and are not gated by their progress byte,
            // so they run on every load of the path.
            if (entry.kind == 0) {
                int k = 0;
                while (k < entry.conditionTypes.length) {
                    if (!checkConditions(entry, k)) {
                        k++;
                    } else {
                        runSideEffects(entry, k);
                        // execute is repeated until every action is done, so this returns only
                        // after any waiting action's world check reports true.
                        while (!allDone(entry, k)) {
                            execute(entry, k);
                        }
                        setSlot(findSlot(entry.id), (byte) 0, (byte) (k + 1));
                        break;
                    }
                }
                // The entry is removed even when no condition set passed, and in that case its
                // slot is left as it was.
                this.queue.remove(i);
                i--;
            }
        }
    }

    /**
     * This method is used to set a slot to a certain state.
     * @param slot The slot to set.
     * @param flag The flag to set.
     * @param value The value to set.
     */
    private void setSlot(int slot, byte flag, byte value) {
        // The flag argument is not used by this method or by getSlot.
        this.currentState.progress[slot] = value;
    }

    /**
     * This method is used to get a slot's state.
     * @param slot The slot to get.
     * @param flag The flag to get.
     * @return The state of the slot.
     */
    private byte getSlot(int slot, byte flag) {
        return this.currentState.progress[slot];
    }

    /**
     * Find the index of a slot.
     * @param id The ID of the slot.
     * @return The index of the slot.
     */
    private int findSlot(int id) {
        // The result is meaningful only if currentState.scriptIds is sorted in ascending order.
        return Scene.binarySearch(this.currentState.scriptIds, id);
    }

    /**
     * This method is used to sort the entries in the queue.
     */
    private void sortEntries() {
        // Exchange sort by ascending id. For example, IDs 5,2,9,1 become 2,5,9,1, then 1,5,9,2,
        // then 1,2,9,5, then 1,2,5,9.
        for (int i = 0; i < this.queue.size() - 1; i++) {
            for (int j = i + 1; j < this.queue.size(); j++) {
                if (((ScriptEntry) this.queue.get(j)).id < ((ScriptEntry) this.queue.get(i)).id) {
                    this.queue.swap(i, j);
                }
            }
        }
    }

    /**
     * Find the index of a save state.
     * @param name The name of the save state.
     * @return The index of the save state.
     */
    private int indexOfRecord(String name) {
        // Linear search by exact name. It returns the first match, or -1 when there is none.
        for (int i = 0; i < this.savedStates.size(); i++) {
            FrameData frameData;
            if ((frameData = (FrameData) this.savedStates.get(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method is used to initialize the RecordStore.
     * @param slotCount The number of empty records to create, one a save slot.
     */
    private static void initStore(int slotCount) {
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // The second argument creates the store if it does not exist. The same store name is
            // used by saveRecord and loadRecord.
            recordStore = RecordStore.openRecordStore("ice_script_save", true);
            // Empty records are created only on first use, so record IDs 1 to slotCount exist
            // before saveRecord and loadRecord use them. Each one holds a state count of 0.
            if (recordStore.getNumRecords() == 0) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Each empty record is two bytes, a state count of 0, which loadRecord reads as an
                // empty savedStates list.
                dataOutputStream.writeShort(0);
                byte[] data = byteArrayOutputStream.toByteArray();
                for (int i = 0; i < slotCount; i++) {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex2) {
            // Failures here are swallowed. Later saves to a record that was not created then fail
            // in saveRecord.
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex3) {
            }
        } catch (Throwable th) {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex4) {
            }
            throw th;
        }
    }

    /**
     * Save the current state to a record.
     * @param recordId The ID of the record to save to.
     */
    public final void saveRecord(int recordId) {
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte previous = 0;
        try {
            try {
                // While step is running, the active script's stage is written before saving so
                // that a save made during an action records it. The slot gets its value back
                // afterwards.
                if (this.running) {
                    previous = getSlot(findSlot(this.currentSlot), (byte) 0);
                    setSlot(findSlot(this.currentSlot), (byte) 0, (byte) this.pendingValue);
                }
                recordStore = RecordStore.openRecordStore("ice_script_save", true);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // The layout is a short state count, then for each state a UTF name, a short ID
                // count, the IDs as shorts, a short progress length and the raw progress bytes.
                // loadRecord reads it back in this same order.
                dataOutputStream.writeShort(this.savedStates.size());
                for (int i = 0; i < this.savedStates.size(); i++) {
                    FrameData state = (FrameData) this.savedStates.get(i);
                    dataOutputStream.writeUTF(state.name);
                    dataOutputStream.writeShort(state.scriptIds.length);
                    for (int j = 0; j < state.scriptIds.length; j++) {
                        dataOutputStream.writeShort(state.scriptIds[j]);
                    }
                    dataOutputStream.writeShort(state.progress.length);
                    dataOutputStream.write(state.progress);
                }
                byte[] data = byteArrayOutputStream.toByteArray();
                // setRecord overwrites an existing record, so recordId must be one that initStore
                // created. Any other value fails and is thrown from the catch below as a
                // RuntimeException.
                recordStore.setRecord(recordId, data, 0, data.length);
                try {
                    if (this.running) {
                        // The slot gets back the value it had before the save, so step's own
                        // completion check still decides when the entry finishes.
                        setSlot(findSlot(this.currentSlot), (byte) 0, previous);
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                }
            } catch (Exception ex2) {
                try {
                    if (this.running) {
                        setSlot(findSlot(this.currentSlot), (byte) 0, previous);
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception ex3) {
                }
                // The caller learns that nothing was saved.
                throw new RuntimeException(ex2.toString());
            }
        } catch (Throwable th) {
            try {
                if (this.running) {
                    setSlot(findSlot(this.currentSlot), (byte) 0, previous);
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex4) {
            }
            // Errors other than Exception also restore the slot and close the store before they
            // propagate.
            throw th;
        }
    }

    /**
     * Load a record from the RecordStore.
     * @param recordId The ID of the record to load.
     */
    public final void loadRecord(int recordId) {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        // savedStates is replaced only once the whole record is read; a failed read keeps the
        // progress there was and is passed on to the caller. currentState still points to the old
        // object until loadScript is called.
        CommandList states = new CommandList();
        try {
            recordStore = RecordStore.openRecordStore("ice_script_save", true);
            // getRecord fails for a record ID that does not exist, which goes to the catch that
            // wraps the error.
            byte[] data = recordStore.getRecord(recordId);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            // This mirrors the layout written by saveRecord. A record made by initStore gives a
            // size of 0 and so an empty list.
            int size = dataInputStream.readShort();
            for (int i = 0; i < size; i++) {
                FrameData state = new FrameData();
                state.name = dataInputStream.readUTF();
                state.scriptIds = new short[dataInputStream.readShort()];
                for (int j = 0; j < state.scriptIds.length; j++) {
                    state.scriptIds[j] = dataInputStream.readShort();
                }
                state.progress = new byte[dataInputStream.readShort()];
                // readFully throws if the record ends before the stated progress length.
                dataInputStream.readFully(state.progress);
                states.add(state);
            }
            // Paths loaded later without an entry in this list start with fresh progress in
            // loadScript.
            this.savedStates = states;
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex3) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex4) {
            }
            // The failure reaches the caller as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(ex3.toString());
        } catch (Throwable th) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
            throw th;
        }
    }

    /**
     * Condition set stage passes when each of its conditions holds after optional negation, and an
     * empty set passes. Arguments are comma-separated integers unless the case reads a single
     * value.
     */
    private boolean checkConditions(ScriptEntry entry, int stage) {
        boolean all = true;
        // A type outside 0 to 10 leaves one unchanged. Because a false result has already
        // returned, that value is true, so an unknown type counts as met before negation.
        boolean one = true;
        for (int i = 0; i < entry.conditionTypes[stage].length; i++) {
            switch (entry.conditionTypes[stage][i]) {
                case 0:
                    int[] args = Scene.parseIntList(entry.conditionArgs[stage][i], ",");
                    one = this.world.checkFlag(args[0], args[1]);
                    break;
                case 1:
                    // The text before the split is passed as a flag name, and split[1] is parsed
                    // as two integers.
                    String[] split = Scene.splitString(entry.conditionArgs[stage][i], ",", 1);
                    int[] data = Scene.parseIntList(split[1], ",");
                    one = this.world.checkNamedFlag(split[0], data[0], data[1]);
                    break;
                case 2:
                    int[] check = Scene.parseIntList(entry.conditionArgs[stage][i], ",");
                    one = this.world.isUnitInArea(check[0], check[1], check[2], check[3], check[4]);
                    break;
                case 3:
                    int[] count = Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    one = this.world.hasAtLeast(count[0]);
                    break;
                case 4:
                    int[] has = Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    one = this.world.hasUnitWithId(has[0]);
                    break;
                case 5:
                    int[] owned = Scene.parseIntList(entry.conditionArgs[stage][i], ",");
                    one = this.world.hasEnoughItems(owned[0], owned[1]);
                    break;
                case 6:
                    int[] done = Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    one = this.world.isNpcTriggered(done[0]);
                    break;
                case 7:
                    int[] phase = Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    one = this.world.isOptionChosen(phase[0]);
                    break;
                case 8:
                    // The literal text null is passed on as a null reference rather than as a
                    // string.
                    if (entry.conditionArgs[stage][i].equals("null")) {
                        one = this.world.isSameName(null);
                        break;
                    } else {
                        one = this.world.isSameName(entry.conditionArgs[stage][i]);
                        break;
                    }
                case 9:
                    int[] unit = Scene.parseIntList(entry.conditionArgs[stage][i], ",");
                    one = this.world.isUnitAtDirection(unit[0], unit[1], unit[2]);
                    break;
                case 10:
                    int[] mode = Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    one = this.world.isEnabled(mode[0]);
                    break;
            }
            // A negation byte of 1 inverts the result, and any other value leaves it as it is.
            switch (entry.conditionNegated[stage][i]) {
                case 1:
                    one = !one;
                    break;
            }
            all = all && one;
            // The first condition that fails ends the check, so the world calls for later
            // conditions are not made.
            if (!all) {
                return false;
            }
        }
        return all;
    }

    /**
     * Called once when a set triggers. It runs extra world calls for condition types 6 and 7 of
     * that set. For type 6 the parsed argument is not used.
     */
    private void runSideEffects(ScriptEntry entry, int stage) {
        for (int i = 0; i < entry.conditionTypes[stage].length; i++) {
            switch (entry.conditionTypes[stage][i]) {
                case 6:
                    Scene.parseIntList(entry.conditionArgs[stage][i], null);
                    this.world.cancelSelection();
                    break;
                case 7:
                    this.world.endAction();
                    break;
            }
        }
    }

    /**
     * A set whose actions are all in state 2 counts as finished. A set with no actions is finished
     * at once, so its entry completes on the next step.
     */
    private static boolean allDone(ScriptEntry scriptEntry, int stage) {
        for (int i = 0; i < scriptEntry.actionStates[stage].length; i++) {
            if (scriptEntry.actionStates[stage][i] != 2) {
                return false;
            }
        }
        return true;
    }

    // Handles only the first action of the stage that is not yet done.
    private void execute(ScriptEntry entry, int stage) {
        // Action states are 0 for not started, 1 for started and waiting, and 2 for done. Most
        // types do their work and reach 2 in one call.
        boolean checkResult;
        for (int action = 0; action < entry.actionTypes[stage].length; action++) {
            if (entry.actionStates[stage][action] != 2) {
                // checkResult is true only the first time this action is reached, when it should
                // start. On later calls it is waiting.
                if (entry.actionStates[stage][action] != 0) {
                    checkResult = false;
                } else {
                    checkResult = true;
                }
                switch (entry.actionTypes[stage][action]) {
                    case 0:
                        if (checkResult) {
                            // During step the slot is set to the finishing value before
                            // enterScene, and it is not put back, so progress already shows this
                            // stage as finished when the scene is entered.
                            if (this.running) {
                                setSlot(findSlot(this.currentSlot), (byte) 0, (byte) this.pendingValue);
                            }
                            this.world.enterScene(entry.actionArgs[stage][action]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 1:
                        if (checkResult) {
                            this.world.loadMap(entry.actionArgs[stage][action]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 2:
                        if (checkResult) {
                            int[] tile = Scene.parseIntList(entry.actionArgs[stage][action], ",");
                            this.world.createNpc(tile[0], tile[1]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 3:
                        if (checkResult) {
                            int[] pos = Scene.parseIntList(entry.actionArgs[stage][action], ",");
                            this.world.setNpcPatrol(pos[0], pos[1], pos[2], pos[3], pos[4]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 4:
                        if (checkResult) {
                            // The argument is an integer, a comma, and then cells separated by |.
                            // Each cell becomes a grid parsed with / and : as delimiters, giving
                            // one int[][] per cell.
                            String[] parts = Scene.splitString(entry.actionArgs[stage][action], ",", -1);
                            int[] flag = Scene.parseIntList(parts[0], null);
                            String[] cells = Scene.splitString(parts[1], "|", -1);
                            int[][][] data = new int[cells.length][][];
                            for (int k = 0; k < data.length; k++) {
                                data[k] = Scene.parseIntGrid(cells[k], "/", ":");
                            }
                            this.world.setNpcDialog(flag[0], data);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 5:
                        // Types 5, 8, 9 and 10 start on the first call and are marked blocked.
                        // Each later call asks world whether the action has ended and marks it
                        // done when the answer is true.
                        if (checkResult) {
                            this.world.playGut(entry.actionArgs[stage][action]);
                            markBlocked(entry, stage, action);
                            return;
                        }
                        if (this.world.isGutDone()) {
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 6:
                        if (checkResult) {
                            int[] area = Scene.parseIntList(entry.actionArgs[stage][action], ",");
                            this.world.setNpcAction(area[0], area[1], area[2], area[3]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 7:
                        if (checkResult) {
                            this.world.readText(entry.actionArgs[stage][action]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 8:
                        if (checkResult) {
                            this.world.openSaveWindow();
                            markBlocked(entry, stage, action);
                            return;
                        }
                        // This action counts as done when isSaveWindowClosed returns true.
                        if (this.world.isSaveWindowClosed()) {
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 9:
                        if (checkResult) {
                            this.world.openShopWindow(entry.actionArgs[stage][action]);
                            markBlocked(entry, stage, action);
                            return;
                        }
                        if (this.world.updateShopWindow()) {
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 10:
                        if (checkResult) {
                            this.world.openSelectWindow(Scene.parseIntList(entry.actionArgs[stage][action], "/"));
                            markBlocked(entry, stage, action);
                            return;
                        }
                        if (this.world.updateSelectWindow()) {
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 11:
                        if (checkResult) {
                            int[] music = Scene.parseIntList(entry.actionArgs[stage][action], null);
                            this.world.playMusic(music[0]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 12:
                        // Unlock takes two calls. The first unlocks and marks the action blocked,
                        // and the next call marks it done without any check.
                        if (checkResult) {
                            int[] unit = Scene.parseIntList(entry.actionArgs[stage][action], null);
                            this.world.unlock(unit[0]);
                            markBlocked(entry, stage, action);
                            return;
                        }
                        markDone(entry, stage, action);
                        return;
                    case 13:
                        if (checkResult) {
                            int[] speed = Scene.parseIntList(entry.actionArgs[stage][action], null);
                            this.world.setLoadingTip(speed[0]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 14:
                        if (checkResult) {
                            this.world.setFlyingLicence(entry.actionArgs[stage][action]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 15:
                        if (checkResult) {
                            this.world.setFightShopList(entry.actionArgs[stage][action]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 16:
                        if (checkResult) {
                            int[] flag2 = Scene.parseIntList(entry.actionArgs[stage][action], ",");
                            this.world.setFlagState(flag2[0], flag2[1]);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 17:
                        if (checkResult) {
                            // Parses the argument and marks the action done with no world call.
                            // Type 20 does the same.
                            Scene.parseIntList(entry.actionArgs[stage][action], null);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 18:
                        if (checkResult) {
                            this.world.pauseGame();
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 19:
                        if (checkResult) {
                            this.world.resumeGame();
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 20:
                        if (checkResult) {
                            Scene.parseIntList(entry.actionArgs[stage][action], null);
                            markDone(entry, stage, action);
                            return;
                        }
                        break;
                    case 21:
                        if (checkResult) {
                            // Unlike the other cases this one has no return of its own, but the
                            // return after the switch ends the method the same way.
                            int[] damage = Scene.parseIntList(entry.actionArgs[stage][action], "/");
                            this.world.setBox(damage);
                            markDone(entry, stage, action);
                        }
                        break;
                }
                // A type not listed here returns without changing any state, so the stage stays on
                // that action in every later call.
                return;
            }
        }
    }

    /**
     * State 1 means started and waiting. allDone treats it the same as not started.
     */
    private static void markBlocked(ScriptEntry entry, int stage, int action) {
        entry.actionStates[stage][action] = 1;
    }

    /**
     * State 2 is the only value that allDone accepts and that execute skips.
     */
    private static void markDone(ScriptEntry entry, int stage, int action) {
        entry.actionStates[stage][action] = 2;
    }
}
