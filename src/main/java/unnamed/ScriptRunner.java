/*
 * Loads a list of commands from a packed resource and steps through them over repeated run()
 * calls, with each command calling into the Scene given by setGame. Each command carries an id, a
 * two-level opcode (kind, then command), an argument string and the ids it must wait for. After
 * load sorts the commands by id, idTable and states are parallel arrays reached through
 * lookupIndex, while the working list shrinks as commands finish. A command starts once every
 * dependency is in state 2, then either finishes at once or is polled on later passes until its
 * Scene check reports completion.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// ════════════════════════════════════════════════════════════════════════════
// ScriptRunner
// 讀取 .gut → 維護指令清單 → 逐條執行
// ════════════════════════════════════════════════════════════════════════════

public final class ScriptRunner {
  
    /**
     * Must be set before run(), which calls it for the first command it starts; waiting commands
     * poll whichever Scene is held here on each pass.
     */
    private Scene game;          // 指令的執行對象
    /**
     * Null until load() is first called, so run() needs a prior load; entries are removed during
     * run(), so list positions do not match idTable positions.
     */
    private CommandList commands;    // List<ItemData>

    /**
     * load() does not reset this counter, so the numbers that kind 3 command 0 hands out keep
     * rising across scripts loaded into the same runner.
     */
    private int slotCounter;                        // 事件編號計數

    // 二分查找表：id 需有序
    private short[] idTable;
    /**
     * Holds one entry per loaded command, in the same order as idTable. Entries are never removed,
     * which is why isFinished scans this array rather than the working list.
     */
    private byte[]  states;   // 0=init 1=running 2=terminated

    // ── 初始化 ────────────────────────────────────────────────────────────

    public final void setGame(Scene game) {
        this.game = game;
    }

    /**
     * Clears all prior state before reading, so a failed load leaves no commands and idTable and
     * states null even when some commands were already parsed.
     */
    public final void load(String filePath) {
        commands  = new CommandList();
        idTable    = null;
        states     = null;

        DataInputStream dis = null;
        try {
            // The first four characters of filePath are dropped before the lookup in /gut/gut.JFS,
            // and a shorter path throws here. If the resource is missing, loadBytes returns null
            // and the ByteArrayInputStream constructor throws. In both cases the catch leaves an
            // empty script.
            byte[] bytes = ResourceLoader.loadBytes(filePath.substring(4, filePath.length()), "/gut/gut.JFS");
            dis = new DataInputStream(new ByteArrayInputStream(bytes));

            // Reads big-endian, as DataInputStream does: a short count, then for each command a
            // short id, a byte kind, a byte command, a modified-UTF-8 argument string, a byte
            // dependency count and that many short ids. A count of zero or less gives an empty
            // script, which isFinished reports as done.
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                ItemData cmd = new ItemData();
                cmd.id = dis.readShort();
                cmd.kind    = dis.readByte();
                cmd.command  = dis.readByte();
                cmd.args    = dis.readUTF();

                // 依賴清單（byte 表示數量，最多 127）
                int depCount   = dis.readByte();
                cmd.waitFor = new short[depCount];
                for (int d = 0; d < depCount; d++) {
                    cmd.waitFor[d] = dis.readShort();
                }
                // Commands are appended in file order; their order only matters once sortCommands
                // has run.
                commands.add(cmd);
            }

            // The sort must come before idTable is built, because lookupIndex searches idTable and
            // that search needs ascending ids.
            sortCommands();
            idTable = new short[commands.size()];
            for (int i = 0; i < idTable.length; i++) {
                idTable[i] = ((ItemData) commands.get(i)).id;
            }
            // All states start at 0, so each command gets an init pass the first time its
            // dependencies allow it to run.
            states = new byte[idTable.length];

        } catch (Exception e) {
            // A failed load runs nothing: run() needs idTable and states for every command.
            commands = new CommandList();
        } finally {
            // Closing in finally covers both success and failure; dis stays null when the path or
            // the lookup throws before the stream exists.
            try { if (dis != null) dis.close(); } catch (Exception ignored) {}
        }
    }

    // ── 主執行迴圈 ───────────────────────────────────────────────────────

    public final void run() {
        // commands.size() is read again on each iteration because entries are removed inside the
        // loop. Each removal is paired with i-- so the entry that slides into position i is not
        // skipped.
        for (int i = 0; i < commands.size(); i++) {
            ItemData cmd = (ItemData) commands.get(i);
            // The state index comes from the id, not from i, because earlier removals have shifted
            // list positions.
            int cmdIdx = lookupIndex(cmd.id);

            // 檢查所有依賴是否已完成
            boolean depsOk = true;
            // A dependency counts only in state 2, so one that is still waiting (state 1) blocks.
            // The list is in id order and finished entries are marked within the same pass, so a
            // command that waits only on lower ids can start in the pass where they finish. For
            // example, if id 5 completes on its init pass, id 6 waiting on 5 starts right after
            // it; a dependency on a higher id delays the start until the next pass.
            if (cmd.waitFor != null) {
                for (int d = 0; d < cmd.waitFor.length; d++) {
                    if (states[lookupIndex(cmd.waitFor[d])] != 2) {
                        depsOk = false; break;
                    }
                }
            }

            // A blocked command is left untouched for the next pass, and one already in state 2 is
            // removed without running again.
            if (!depsOk || states[cmdIdx] == 2) {
                if (states[cmdIdx] == 2) { commands.removeAt(i); i--; }
                continue;
            }

            // 首次執行時啟動指令；需等待者之後每輪輪詢直到完成
            boolean init = (states[cmdIdx] == 0);

      
            // Each case does its setup only on the init pass, then calls markDone to finish at
            // once or markWaiting to be polled; on later passes only the else-if check runs. An
            // unmatched kind or command leaves the state at 0, so that entry stays in the list, is
            // visited on every pass and keeps isFinished returning false.
            switch (cmd.kind) {

                // In kind 0, commands 2, 3 and 6 are polled after they start, and commands 0, 1, 4
                // and 5 finish on their init pass.
                case 0:
                    switch (cmd.command) {
                        case 0:
                            if (init) {
                                // Each case reads as many values from the parsed array as its
                                // Scene call takes, so the argument string must supply at least
                                // that many. Here only a[0] is used.
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.focusSprite(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 1:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.scrollTo(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 2:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.startPan(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.stepPan()) markDone(cmd);
                            break;
                        case 3:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.paintMap(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.isMapIdle()) markDone(cmd);
                            break;
                        case 4:
                            if (init) {
                                // A null separator is passed when the arguments hold a single value.
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.startEffect(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 5:
                            if (init) {
                               game.stopEffect();
                                markDone(cmd);
                            }
                            break;
                        case 6:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                               game.placeSprite(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.isPlacementDone()) markDone(cmd);
                            break;
                    }
                    break;

                // In kind 1, commands 5 and 6 are polled, and commands 0 to 4 and 7 to 13 finish
                // on their init pass.
                case 1:
                    switch (cmd.command) {
                        case 0:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setTileOffset(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 1:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setLayer(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 2:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSpriteFrame(a[0], a[1], a[2], a[3]);
                                markDone(cmd);
                            }
                            break;
                        case 3:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSpriteFacing(a[0], a[1], a[2]);
                                markDone(cmd);
                            }
                            break;
                        case 4:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.updateSprite(a[0], a[1], a[2], a[3]);
                                markDone(cmd);
                            }
                            break;
                        case 5:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                               game.showSpriteImage(a[0], a[1], a[2], a[3], a[4]);
                                // The sprite id is kept in pollId because markWaiting releases the
                                // arguments and polling needs the id again.
                                cmd.pollId = a[0];
                                markWaiting(cmd);
                            } else if (game.isSpriteIdle(cmd.pollId)) markDone(cmd);
                            break;
                        case 6:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                               game.showEmote(a[0], a[1], a[2]);
                                cmd.pollId = a[0];
                                markWaiting(cmd);
                            } else if (game.updateEmote(cmd.pollId)) markDone(cmd);
                            break;
                        case 7:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSceneVar(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 8:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSceneOffset(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 9:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSceneParam(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 10:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSceneState(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 11:
                            if (init) {
                               int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setSceneRect(a[0], a[1], a[2]);
                                markDone(cmd);
                            }
                            break;
                        case 12:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.setAmbientVolume(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 13:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                               game.checkSaveSlot(a[0]);
                                markDone(cmd);
                            }
                            break;
                       
                    }
                    break;

                // Every command in kind 2 waits after starting, and each polls its own Scene
                // check.
                case 2:
                    switch (cmd.command) {
                        case 0: // 三段格式 "id,a/b/...,c/d/..."
                            if (init) {
                                // For "3,1/2/3,4/5/6" the parts are "3", "1/2/3" and "4/5/6".
                                // startPath then gets 3 and the two lists made by splitting the
                                // last two parts on "/".
                                String[] parts = Scene.splitString(cmd.args, ",", -1);
                               // Arguments with fewer than three comma parts throw here and abort the
                               // rest of this run() pass.
                               game.startPath(Scene.parseIntList(parts[0], null)[0], Scene.parseIntList(parts[1], "/"), Scene.parseIntList(parts[2], "/"));
                                markWaiting(cmd);
                            } else if (game.isPathDone()) markDone(cmd);
                            break;
                        case 1: // 同上格式
                            if (init) {
                                String[] parts = Scene.splitString(cmd.args, ",", -1);
                                game.startWalk(Scene.parseIntList(parts[0], null)[0], Scene.parseIntList(parts[1], "/"), Scene.parseIntList(parts[2], "/"));
                                markWaiting(cmd);
                            } else if (game.isWalkDone()) markDone(cmd);
                            break;
                        case 2:
                            if (init) {
                               game.resumeEvent();
                                // resumeEvent takes no arguments, so args is never read on this
                                // path and is only cleared by markWaiting.
                                markWaiting(cmd);
                            } else if (game.isEventResumed()) markDone(cmd);
                            break;
                        case 3:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                // startBattleAttack takes seven values, more than any other
                                // command, so its argument string needs at least seven
                                // comma-separated numbers.
                                game.startBattleAttack(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
                               markWaiting(cmd);
                            } else if (game.isBattleAttackDone()) markDone(cmd);
                            break;
                        case 4:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.startBattleHit(a[0], a[1], a[2], a[3]);
                               markWaiting(cmd);
                            } else if (game.isBattleHitDone()) markDone(cmd);
                            break;
                        case 5:
                            if (init) {
                               int[] a = Scene.parseIntList(cmd.args, ",");
                               game.startBattleItem(a[0], a[1], a[2]);
                               markWaiting(cmd);
                            } else if (game.isBattleItemDone()) markDone(cmd);
                            break;
                        case 6:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.toggleBattleUnit(a[0]);
                                cmd.pollId = a[0];
                               markWaiting(cmd);
                            } else if (game.isBattleUnitToggled(cmd.pollId)) markDone(cmd);
                            break;
                        case 7:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.defeatBattleUnit(a[0]);
                                cmd.pollId = a[0];
                              markWaiting(cmd);
                            } else if (game.isBattleUnitDefeated(cmd.pollId)) markDone(cmd);
                            break;
                        case 8:
                            if (init) {
                               int[] a = Scene.parseIntList(cmd.args, ",");
                                game.promptBattleAction(a[0], a[1], a[2]);
                               markWaiting(cmd);
                            } else if (game.isBattleActionChosen()) markDone(cmd);
                            break;
                         case 9:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.promptBattleSkill(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.isBattleSkillChosen()) markDone(cmd);
                            break;
                        case 10:
                            if (init) {
                                int[] a  = Scene.parseIntList(cmd.args, ",");
                                game.promptBattleItem(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.isBattleItemChosen()) markDone(cmd);
                            break;
                        case 11:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.promptBattleTarget(a[0], a[1]);
                                markWaiting(cmd);
                            } else if (game.isBattleTargetChosen()) markDone(cmd);
                            break;
                       
                    }
                    break;

                // In kind 3, commands 0 to 3 and 6 to 8 are polled, and commands 4, 5 and 9 to 16
                // finish on their init pass.
                case 3:
                    switch (cmd.command) {
                        // For example, with slotCounter at 7 the event is queued as slot 7, pollId
                        // becomes 7, and the next queued event uses 8.
                        case 0: // 以遞增的事件編號排入，等待該事件完成
                            if (init) {
                                int[] gut = Scene.parseIntList(cmd.args, null);
                                game.startWait(slotCounter, gut[0]);
                                cmd.pollId = slotCounter; slotCounter++;
                              markWaiting(cmd);
                            } else if (game.isWaitDone(cmd.pollId)) markDone(cmd);
                            break;
                        case 1:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.showDialogBox(a[0], a[1], a[2]);
                                markWaiting(cmd);
                            } else if (game.updateNoteBox()) markDone(cmd);
                            break;
                        case 2:
                            if (init) {
                                // The arguments are parsed as rows split by "/" and fields split by
                                // ":".
                                game.startScript(Scene.parseIntGrid(cmd.args, "/", ":"));
                                markWaiting(cmd);
                            } else if (game.updateScript()) markDone(cmd);
                            break;
                        case 3:
                            if (init) {
                               game.startFadeOut();
                              markWaiting(cmd);
                            } else if (game.isFadeOutDone()) markDone(cmd);
                            break;
                        case 4:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.setTint(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 5:
                            if (init) {
                                game.clearTint();
                                markDone(cmd);
                            }
                            break;
                        case 6:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.startFloatingText(a[0], a[1], a[2], a[3], a[4], a[5]);
                                cmd.pollId = a[0];
                              markWaiting(cmd);
                            } else if (game.isFloatingTextDone(cmd.pollId)) markDone(cmd);
                            break;
                        case 7:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.setSceneIndex(a[0]);
                                markWaiting(cmd);
                            } else if (game.isSceneReady()) markDone(cmd);
                            break;
                        case 8: // 空指令：等待一輪後完成
                            // With no Scene call, this case only spends a pass: if its
                            // dependencies clear on pass n, it finishes on pass n+1, and anything
                            // waiting on it is held back by that one pass.
                            if (init)   markWaiting(cmd);
                            else if (true) markDone(cmd);
                            break;
                        case 9:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                                game.setMusicTrack(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 10:
                            if (init) {
                              int[] a = Scene.parseIntList(cmd.args, null);
                                game.playMusic(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 11:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.setFlagSlot(a[0], a[1]);
                                markDone(cmd);
                            }
                            break;
                        case 12:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, null);
                               game.resetSprite(a[0]);
                                markDone(cmd);
                            }
                            break;
                        case 13:
                            if (init) {
                               int[] a = Scene.parseIntList(cmd.args, ",");
                                game.showOverlay(a[0], a[1], a[2], a[3], a[4], a[5]);
                                markDone(cmd);
                            }
                            break;
                        case 14:
                            if (init) {
                                game.hideOverlay();
                               markDone(cmd);
                            }
                            break;
                        case 15:
                            if (init) {
                                int[] a = Scene.parseIntList(cmd.args, ",");
                                game.showCg(a[0], a[1], a[2]);
                               markDone(cmd);
                            }
                            break;
                        case 16:
                            if (init) {
                                game.hideCg();
                               markDone(cmd);
                            }
                            break;
                    }
                    break;
            }

            // 清理已終態的條目
            if (states[cmdIdx] == 2) { commands.removeAt(i); i--; }
        }
    }

    /** 所有指令皆已完成時回傳 true */
    public final boolean isFinished() {
        // Before any load, and after a failed one, states is null and the script counts as
        // finished; an empty script also returns true.
        if (states == null) return true;
        for (int i = 0; i < states.length; i++) {
            // Reads states rather than the working list, so it returns true only once every loaded
            // command has reached 2.
            if (states[i] != 2) return false;
        }
        return true;
    }

    // ── 狀態輔助 ─────────────────────────────────────────────────────────

    private void markWaiting(ItemData cmd) {
        states[lookupIndex(cmd.id)] = 1;
        // Every command reads its arguments only on the init pass, so the string can be dropped once
        // it starts.
        cmd.args = null; // 釋放字串記憶體
    }

    /**
     * Clears args as markWaiting does; run() removes the entry itself after the switch.
     */
    private void markDone(ItemData cmd) {
        states[lookupIndex(cmd.id)] = 2;
        cmd.args = null;
    }

    // ── 排序與查找 ────────────────────────────────────────────────────────

    private void sortCommands() {
        // Exchange sort over the list: for each position i, any later entry with a smaller id is
        // swapped in, so i ends up holding the smallest remaining id. For ids 4,2,3, the pass at
        // i=0 gives 2,4,3 and the pass at i=1 gives 2,3,4. Equal ids are never swapped.
        for (int i = 0; i < commands.size() - 1; i++) {
            for (int j = i + 1; j < commands.size(); j++) {
                if (((ItemData) commands.get(j)).id < ((ItemData) commands.get(i)).id) {
                    commands.swap(i, j);
                }
            }
        }
    }

    private int lookupIndex(int id) {
        // A command's own id and its dependency ids all go through this one search over the sorted
        // idTable.
        return Scene.binarySearch(idTable, id);
    }
}
