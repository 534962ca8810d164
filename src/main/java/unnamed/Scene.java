/*
 * Runs the step commands of a scripted scene on top of the game state. Most commands pair a start
 * method that records parameters with a polling method that the caller invokes each frame until it
 * returns true. Units are found by their currentState id, first in the scene's own unit list and
 * then in GameState.globalUnits. Camera pans, emotes, timed waits, note boxes, dialogue scripts
 * and floating texts keep their progress in this object's fields between polls. Battle steps and
 * most settings are passed straight to game or game.battle. Static helpers at the end split
 * delimited text into strings, int lists and int grids, and binary-search sorted shorts.
 */
package unnamed;

import dream.GameState;
import dream.GameConfig;
import javax.microedition.lcdui.Image;

public class Scene {

	/**
	 * Same list object as game.units, set in the constructor, so lookups through either name see
	 * the same units.
	 */
	public CommandList sprites;
	/**
	 * The map taken from GameState.map at construction; it receives camera centring, shake and
	 * tint settings.
	 */
	MapScene config;
	public int boxCount;
	/**
	 * Four text layouts. Index 1 holds the dialogue script's current text, and floating texts
	 * claim indexes through findFreeBoxIndex.
	 */
	public TextLayout boxes[];
	int pageIndex;
	int pageCount;
	GameState game;
	/**
	 * True while a pan is running; startPan ignores new requests until stepPan clears it.
	 */
	public boolean scrolling;
	int targetCamX;
	int targetCamY;
	int startCamX;
	int startCamY;
	/**
	 * Length of the pan as given by Utils.estimateDistance; stepPan divides by it to spread the
	 * movement.
	 */
	int steps;
	int stepIndex;
	int speed;
	/**
	 * Holds int[6] entries built by showEmote; updateEmote draws and removes them.
	 */
	public CommandList emoteQueue;
	public Animation emoteSprite;
	public int moveId;
	/**
	 * xPath and yPath are the coordinate lists handed to startPath or startWalk, kept with moveId
	 * as the unit they belong to.
	 */
	public int xPath[];
	public int yPath[];
	public boolean pathDone;
	public boolean waiting;
	public boolean pendingReady;
	/**
	 * Holds {id, ticks left} pairs from startWait, counted down by isWaitDone.
	 */
	CommandList pendingEvents;
	/**
	 * Note box phase: 0 grows the frame, 1 shows the text, 2 closes the box and resets.
	 */
	private int phase;
	/**
	 * Counted down once per frame in phase 1, and the box closes when it reaches exactly 0. A
	 * start value of 0 or less goes negative and never hits 0, so such a box closes only by a key
	 * press.
	 */
	private int holdTicks;
	/**
	 * A value of 0 lets the confirm keys close the note box early; any other value blocks that.
	 */
	private int skippable;
	private int boxHeight;
	private int boxWidth;
	/**
	 * Number of growth steps. phaseProgress runs from 0 to phaseLength inclusive, so the frame
	 * grows over phaseLength + 1 frames.
	 */
	private int phaseLength;
	private int phaseProgress;
	/**
	 * True when the note box draws GameState.sharedTextBox, false when it draws the strings in
	 * lines.
	 */
	boolean noteMode;
	boolean noteActive;
	/**
	 * Frames spent in phase 1; a key skip counts only after more than 4 of them.
	 */
	int elapsedTicks;
	CommandList lines;
	/**
	 * Set when the face reveal ends. It makes state 0 of updateScript jump straight to state 2, so
	 * later pages of the same row do not replay the reveal.
	 */
	boolean finished;
	/**
	 * currentIndex is the script row whose text is laid out in boxes[1]; nextIndex is the row that
	 * supplies the speaker name and face.
	 */
	int currentIndex;
	int nextIndex;
	/**
	 * Each row holds [0] a speaker id passed to GameState.lookupText, [1] a kind from 0 to 3, and
	 * [2] the text line to lay out. Kinds 0 and 1 start new text; kinds 1 and 3 put the face at
	 * the left edge.
	 */
	int script[][];
	int iconX;
	int titleHeight;
	int textWidth;
	int panelHeight;
	public Image faceImage;
	public Animation nextIcon;
	private String speakerName;
	/**
	 * Dialogue state: 0 lays out the text, 1 reveals the face, 2 waits for keys, 4 means finished.
	 * Any other value draws nothing.
	 */
	int state;
	int stateDuration;
	int stateTicks;
	int faceX;
	int faceY;
	boolean faceAnimating;
	/**
	 * Lowered by one on every updateScript call. Keys are accepted only while it is negative, and
	 * each accepted press sets it to 5, which spaces presses about six frames apart.
	 */
	int cooldown;
	/**
	 * Shared colour. setTint stores the rgb here, placeSprite stores a pending colour here, and
	 * startFloatingText uses it as the text animation colour.
	 */
	int tintColor;
	CommandList effects;
	/**
	 * placeSprite's x argument; the stored tint is applied when placement ends only if this is 0.
	 */
	int tintPending;
	public int overlayX;
	public int overlayY;
	public int overlayW;
	public int overlayH;
	public int overlayStepX;
	public int overlayStepY;
	public boolean overlayOn;
	public boolean cgShown;
	public Image cgImage;
	public int cgX;
	public int cgY;
	public int cgTick;

	/**
	 * Tries game.findUnitIndex first and uses its result as an index into sprites; on -1 it scans
	 * the global units. It centres the camera on the found unit and selects it. If nothing
	 * matches, neither the camera nor the selection changes.
	 */
	public void focusSprite(int id) {
		int idx;
		if ((idx = game.findUnitIndex(id)) < 0) {
			for (int i = 0; i < GameState.globalUnits.size(); i++) {
				if (((Unit) GameState.globalUnits.get(i)).currentState == id) {
					config.centerCameraOn((Unit) GameState.globalUnits.get(i));
					game.selectedUnit = (Unit) GameState.globalUnits
							.get(i);
					return;
				}
			}
			return;
		}
		config.centerCameraOn((Unit) sprites.get(idx));
		game.selectedUnit = (Unit) sprites.get(idx);
	}

	/**
	 * Centres a 240x320 view on the point, then clamps it to the map. On a 480-pixel-wide map, x =
	 * 400 gives sx = 280, which is clamped to 240. The lower clamp runs last, so a map smaller
	 * than the screen ends at 0.
	 */
	public void scrollTo(int x, int y) {
		int sx = x - 120;
		int sy = y - 160;
		if (sx >= config.mapPixelWidth - 240) {
			sx = config.mapPixelWidth - 240;
		}
		if (sx < 0) {
			sx = 0;
		}
		if (sy >= config.mapPixelHeight - 320) {
			sy = config.mapPixelHeight - 320;
		}
		if (sy < 0) {
			sy = 0;
		}
		MapScene.setCameraX(sx);
		MapScene.setCameraY(sy);
		game.selectedUnit = null;
	}

	public void startPan(int x, int y, int spd) {
		game.selectedUnit = null;
		if (!scrolling) {
			stepIndex = 0;
			// Clamping applies only when the map is at least one screen in each direction. Smaller
			// maps take the plain centred value, which can be negative.
			if (config.mapPixelWidth >= 240 && config.mapPixelHeight >= 320) {
				if (x >= config.mapPixelWidth - 120) {
					targetCamX = config.mapPixelWidth - 240;
				} else if (x <= 120) {
					targetCamX = 0;
				} else {
					targetCamX = x - 120;
				}
				if (y >= config.mapPixelHeight - 160) {
					targetCamY = config.mapPixelHeight - 320;
				} else if (y <= 160) {
					targetCamY = 0;
				} else {
					targetCamY = y - 160;
				}
			} else {
				targetCamX = x - 120;
				targetCamY = y - 160;
			}
			// Computed from the camera's current position, so a pan started mid-movement measures
			// from wherever the camera is now.
			steps = Utils.estimateDistance(targetCamX, targetCamY,
					MapScene.cameraX, MapScene.cameraY);
			startCamX = MapScene.cameraX;
			startCamY = MapScene.cameraY;
			scrolling = true;
			speed = spd;
		}
	}

	/**
	 * Call once per frame until it returns true. Each step places the camera at start + delta *
	 * stepIndex * speed / steps. For example, start 0, target 100, steps 100 and speed 4 give
	 * camera 40 at stepIndex 10. It stops once both axes are within speed pixels or stepIndex
	 * passes steps / speed, then snaps to the exact target.
	 */
	public boolean stepPan() {
		if ((Math.abs(MapScene.cameraX - targetCamX) > speed || (Math
				.abs(MapScene.cameraY - targetCamY)) > speed)
				&& stepIndex <= (steps / speed)) {
			MapScene.cameraX = startCamX
					+ (((targetCamX - startCamX) * stepIndex) * speed)
					/ steps;
			MapScene.cameraY = startCamY
					+ (((targetCamY - startCamY) * stepIndex) * speed)
					/ steps;
			stepIndex++;
			return false;
		}
		MapScene.cameraX = targetCamX;
		MapScene.cameraY = targetCamY;
		stepIndex = 0;
		scrolling = false;
		return true;
	}

	/**
	 * Starts a map shake on config with the given layer and offsets; isMapIdle reports when
	 * config.shaking has cleared.
	 */
	public void paintMap(int layer, int xOff, int yOff) {
		config.startShake(layer, xOff, yOff);
	}

	public boolean isMapIdle() {
		if (!config.shaking) {
			return true;
		}
		return false;
	}

	public void startEffect(int mode) {
		GameState.overlayActive = true;
		GameState.overlayValue = mode;
		GameState.overlayPending = true;
	}

	public void stopEffect() {
		GameState.overlayActive = false;
		GameState.overlayPending = false;
	}

	/**
	 * Clears any tint, spawns the unit (passing y before x), and switches the game to mode 5. It
	 * keeps y as the colour that isPlacementDone applies later.
	 */
	public void placeSprite(int x, int y, int id) {
		clearTint();
		game.spawnUnit(id, y, x, true);
		game.mode = 5;
		tintColor = y;
		tintPending = x;
	}

	/**
	 * Once game.spawning is false, the stored colour goes through setTint, but only when x was 0.
	 * This happens on every poll after spawning ends.
	 */
	public boolean isPlacementDone() {
		if (!game.spawning && tintPending == 0) {
			setTint(tintColor);
		}
		if (!game.spawning) {
			return true;
		}
		return false;
	}

	public void setTileOffset(int camX, int camY) {
		game.moveCamera(camX, camY);
	}

	public void setLayer(int layer) {
		game.setLayer(layer);
	}

	public void setSpriteFrame(int id, int type, int line, int step) {
		for (int i = 0; i < game.units.size(); i++) {
			if (((Unit) game.units.get(i)).currentState == id) {
				byte kind = (byte) step;
				if (step == 2) {
					kind = 3;
				}
				if (step == 3) {
					kind = 3;
					((Unit) game.units.get(i)).weaponId = 2;
				}
				if (((Unit) game.units.get(i))
						.animator == null) {
					return;
				}
				((Unit) game.units.get(i)).animator.setState(type,
						line - 1 >= 0 ? line - 1 : line, kind);
				((Unit) game.units.get(i)).speed = type;
				((Unit) game.units.get(i))
						.posY = line - 1 >= 0 ? line - 1 : line;
				((Unit) game.units.get(i)).kind = kind;
				((Unit) game.units.get(i)).attack = 14;
				return;
			}
		}

		// Global units get only the animator state, speed and attack; their posY, kind and
		// weaponId are left unchanged.
		for (int i = 0; i < GameState.globalUnits.size(); i++) {
			if (((Unit) GameState.globalUnits.get(i)).currentState == id) {
				byte kind = (byte) step;
				if (step == 2) {
					kind = 3;
				}
				if (((Unit) GameState.globalUnits.get(i))
						.animator == null) {
					return;
				}
				((Unit) GameState.globalUnits.get(i)).animator
						.setState(type, line - 1 >= 0 ? line - 1 : line,
								kind);
				((Unit) GameState.globalUnits.get(i)).speed = type;
				((Unit) GameState.globalUnits.get(i)).attack = 14;
				return;
			}
		}

	}

	/**
	 * Only the first unit with the id is changed, scene units before global ones; an unknown id
	 * does nothing.
	 */
	public void setSpriteFacing(int id, int flip, int reverse) {
		for (int j = 0; j < sprites.size(); j++) {
			if (((Unit) sprites.get(j)).currentState == id) {
				((Unit) sprites.get(j)).setPosition(flip, reverse);
				return;
			}
		}
		for (int j = 0; j < GameState.globalUnits.size(); j++) {
			if (((Unit) GameState.globalUnits.get(j)).currentState == id) {
				((Unit) GameState.globalUnits.get(j)).setPosition(flip,
						reverse);
				return;
			}
		}
	}

	/**
	 * Passes the same three values to both applyStat and addBuff on the first matching unit.
	 */
	public void updateSprite(int id, int speed, int show, int color) {
		for (int j = 0; j < sprites.size(); j++) {
			if (((Unit) sprites.get(j)).currentState == id) {
				((Unit) sprites.get(j)).applyStat(speed, show, color);
				((Unit) sprites.get(j)).addBuff(speed, show, color);
				return;
			}
		}
		for (int j = 0; j < GameState.globalUnits.size(); j++) {
			if (((Unit) GameState.globalUnits.get(j)).currentState == id) {
				((Unit) GameState.globalUnits.get(j)).applyStat(speed, show,
						color);
				((Unit) GameState.globalUnits.get(j)).addBuff(speed, show,
						color);
				return;
			}
		}
	}

	/**
	 * Plays a sequence on the first matching unit; the fifth argument to playSequence is always 1.
	 */
	public void showSpriteImage(int id, int from, int to, int color,
			int effect) {
		for (int j = 0; j < sprites.size(); j++) {
			if (((Unit) sprites.get(j)).currentState == id) {
				GameState.playSequence((Unit) sprites.get(j), from, to, color,
						1, effect);
				return;
			}
		}

		for (int j = 0; j < GameState.globalUnits.size(); j++) {
			if (((Unit) GameState.globalUnits.get(j)).currentState == id) {
				GameState.playSequence((Unit) GameState.globalUnits
						.get(j), from, to, color, 1, effect);
				return;
			}
		}

	}

	/**
	 * Reports true when no unit has the id, so waiting on a missing unit ends at once.
	 */
	public boolean isSpriteIdle(int id) {
		for (int j = 0; j < sprites.size(); j++) {
			if (((Unit) sprites.get(j)).currentState == id) {
				return GameState.isUnitIdle((Unit) sprites.get(j));
			}
		}
		for (int j = 0; j < GameState.globalUnits.size(); j++) {
			if (((Unit) GameState.globalUnits.get(j)).currentState == id) {
				return GameState.isUnitIdle((Unit) GameState.globalUnits
						.get(j));
			}
		}

		return true;
	}

	public void showEmote(int id, int emote, int duration) {
		// Builds the queue and the emote sheet on first use. If the queue is missing but the sheet
		// exists, it makes only a new queue and resets the sheet mode.
		if (emoteQueue == null || emoteSprite == null) {
			emoteQueue = new CommandList();
			if (emoteSprite == null) {
				emoteSprite = new Animation(new SpriteSheet("/npc/phiz.j10"));
			}
			emoteSprite.setMode((byte) 0);
		}
		// entry: id, emote, duration, tick, unit index, from global list
		int entry[];
		if ((entry = new int[] { id, emote, duration, 0,
				game.findUnitIndex(id), 0 })[4] == -1) {
			// No break, so when several global units share the id, the last match is used. An id
			// found nowhere is dropped without queuing.
			for (int i = 0; i < GameState.globalUnits.size(); i++) {
				if (((Unit) GameState.globalUnits.get(i)).currentState == id) {
					entry[4] = i;
					entry[5] = 1;
				}
			}
			if (entry[4] == -1) {
				return;
			}
		}
		emoteQueue.add(entry);
	}

	/**
	 * Draws every queued emote whose id matches, each at its unit's current position, and moves
	 * its tick on by one. The frame loops as tick mod (last frame + 1). A duration of 10 returns
	 * true on the tenth call and removes the entry. If the queue is empty it returns true; if it
	 * holds only other ids it returns false.
	 */
	public boolean updateEmote(int id) {
		if (emoteQueue.size() == 0) {
			return true;
		}
		for (int i = 0; i < emoteQueue.size(); i++) {
			if (((int[]) emoteQueue.get(i))[0] == id) {
				int entry[];
				int x;
				int y;
				if ((entry = (int[]) emoteQueue.get(i))[5] == 0) {
					x = ((Unit) sprites.get(entry[4])).posX
							+ emoteSprite.getOffsetX(entry[1]) - 2;
					y = ((Unit) sprites.get(entry[4])).posY
							- ((Unit) sprites.get(entry[4])).animator
									.getOffsetY(((Unit) sprites.get(entry[4])).speed);
				} else {
					x = ((Unit) GameState.globalUnits.get(entry[4])).posX
							+ emoteSprite.getOffsetX(entry[1]) - 2;
					y = ((Unit) GameState.globalUnits.get(entry[4])).posY
							- ((Unit) GameState.globalUnits.get(entry[4])).animator
									.getOffsetY(((Unit) GameState.globalUnits
											.get(entry[4])).speed);
				}
				emoteSprite.drawFrame(GameState.graphics, x - MapScene.cameraX, y - MapScene.cameraY,
						entry[1], entry[3]
								% (emoteSprite.getLastFrame(entry[1]) + 1));
				entry[3]++;
				if (entry[3] >= entry[2]) {
					entry[3] = 0;
					emoteQueue.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These setters forward straight to GameState or game without checking their arguments.
	 */
	public void setSceneVar(int index, int value) {
		GameState.setTileOffsetValue(index, value);
	}

	public void setSceneOffset(int index, int value) {
		GameState.setSceneOffsetValue(index, value);
	}

	public void setSceneParam(int index, int value) {
		game.setSceneParam(index, value);
	}

	public void setSceneState(int index, int value) {
		game.setSceneState(index, value);
	}

	public void setSceneRect(int index, int first, int second) {
		game.setSceneRectValue(index, first, second);
	}

	public void setAmbientVolume(int value) {
		game.setAmbientVolumeValue(value);
	}

	public void checkSaveSlot(int id) {
		game.hasSaveSlot(id);
	}

	/**
	 * Spawns with zeroed arguments, enters mode 3, stores the path, locks the battle and marks the
	 * game as moving. isPathDone reads GameClock.battleOver.
	 */
	public void startPath(int id, int xs[], int ys[]) {
		game.spawnUnit(0, 0, 0, false);
		game.mode = 3;
		moveId = id;
		xPath = xs;
		yPath = ys;
		game.battle.locked = true;
		game.moving = true;
	}

	public boolean isPathDone() {
		return GameClock.battleOver;
	}

	/**
	 * Same as startPath but in mode 4 and without locking the battle; it clears pathDone, which
	 * isWalkDone reports.
	 */
	public void startWalk(int id, int xs[], int ys[]) {
		game.spawnUnit(0, 0, 0, false);
		game.mode = 4;
		moveId = id;
		xPath = xs;
		yPath = ys;
		pathDone = false;
	}

	public boolean isWalkDone() {
		return pathDone;
	}

	/**
	 * Starts the battle at GameState.eventIndex and sets pendingReady. Because waiting is cleared
	 * here, isEventResumed stays false until waiting is set true again.
	 */
	public void resumeEvent() {
		game.battle.begin(GameState.eventIndex);
		waiting = false;
		pendingReady = true;
		GameClock.debugMode = true;
		game.battle.active = false;
	}

	/**
	 * Consumes pendingReady on success, so it reports true only once per resumeEvent.
	 */
	public boolean isEventResumed() {
		if (waiting && pendingReady) {
			pendingReady = false;
			return true;
		}
		return false;
	}

	public void startBattleAttack(int attackerId, int targetId, int skillIndex, int flyFlag, int endFlag,
			int wait, int unused) {
		game.battle.startAttack(attackerId, targetId, skillIndex, flyFlag, endFlag, wait);
	}

	public boolean isBattleAttackDone() {
		return game.battle.isAttackDone();
	}

	public void startBattleHit(int unitId, int amount, int unused, int statusId) {
		game.battle.startHit(unitId, amount, statusId);
	}

	public boolean isBattleHitDone() {
		return game.battle.isHitDone();
	}

	public void startBattleItem(int unitId, int targetId, int itemId) {
		game.battle.startItem(unitId, targetId, itemId);
	}

	public boolean isBattleItemDone() {
		return game.battle.isItemDone();
	}

	public void toggleBattleUnit(int id) {
		GameClock.toggleUnit(id);
	}

	/**
	 * Always true, so a toggle step finishes on its first poll.
	 */
	public boolean isBattleUnitToggled(int id) {
		return true;
	}

	public void defeatBattleUnit(int id) {
		game.battle.defeatUnit(id);
	}

	public boolean isBattleUnitDefeated(int id) {
		return GameClock.isDefeated(id);
	}

	public void promptBattleAction(int turnInfo, int heroId, int slot) {
		game.battle.promptAction(turnInfo, heroId, slot);
	}

	public boolean isBattleActionChosen() {
		return game.battle.isActionChosen();
	}

	public void promptBattleSkill(int turnInfo, int heroId, int slot) {
		game.battle.promptSkill(turnInfo, heroId, slot);
	}

	public boolean isBattleSkillChosen() {
		return game.battle.isSkillChosen();
	}

	public void promptBattleItem(int turnInfo, int heroId, int itemId) {
		game.battle.promptItem(turnInfo, heroId, itemId);
	}

	public boolean isBattleItemChosen() {
		return game.battle.isItemChosen();
	}

	public void promptBattleTarget(int turnInfo, int targetId) {
		game.battle.promptTarget(turnInfo, targetId);
	}

	public boolean isBattleTargetChosen() {
		return game.battle.isTargetChosen();
	}

	public void startWait(int id, int ticks) {
		if (pendingEvents == null) {
			pendingEvents = new CommandList();
		}
		pendingEvents.add(new int[] { id, ticks });
	}

	/**
	 * Only the first entry with the id counts. Each call lowers its count, and a count of 3 gives
	 * false, false, then true. A count of 0 or less ends on the first call. An unknown id gives
	 * false.
	 */
	public boolean isWaitDone(int id) {
		for (int i = 0; i < pendingEvents.size(); i++) {
			int entry[];
			if ((entry = (int[]) pendingEvents.get(i))[0] == id) {
				if (entry[1]-- <= 1) {
					pendingEvents.remove(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Lays out a dialogue-file line as a note box of type 3, at minimum box width and with a
	 * height limit of 320.
	 */
	public void showDialogBox(int line, int hold, int skip) {
		showTextBox(GameState.dialogPath, 3, line, GameState.minBoxWidth,
				320, hold, skip);
	}

	/**
	 * Call each frame after showTextBox, showLines or showMessage; it returns true once the box
	 * has closed. Keys are reset on every frame while the box is active, so other code sees no
	 * presses during that time.
	 */
	public boolean updateNoteBox() {
		boolean note = noteMode;
		if (!noteActive) {
			return true;
		}
		if (lines == null && !note) {
			return true;
		}
		switch (phase) {
		case 0: {
			// box grows towards its full size
			int w = 3 * GameState.uiRects[0][2] + phaseProgress
					* (boxWidth - 3 * GameState.uiRects[0][2]) / phaseLength;
			int h = 2 * GameState.uiRects[0][3] + phaseProgress
					* (boxHeight - 2 * GameState.uiRects[0][3]) / phaseLength;
			game.drawFrame((240 - w) / 2, (320 - h) / 2, w, h);
			if (phaseProgress == phaseLength) {
				phase++;
			}
			phaseProgress++;
			// Kept at 0 while growing, so the skip delay counts from the first full-size frame.
			elapsedTicks = 0;
			break;
		}
		case 1:
			game.drawFrame((240 - boxWidth) / 2, (320 - boxHeight) / 2,
					boxWidth, boxHeight);
			if (note) {
				GameState.drawTextBox(GameState.sharedTextBox, 1,
						(240 - boxWidth) / 2 + GameState.uiRects[0][2],
						(320 - boxHeight) / 2 + GameState.uiRects[0][3], 4,
						0xffffff);
			} else {
				for (int i = 0; i < lines.size(); i++) {
					String s = (String) lines.get(i);
					int x = (240 - boxWidth) / 2 + GameState.uiRects[0][2];
					int y = (320 - boxHeight) / 2 + GameState.uiRects[0][3]
							+ i * (GameState.font.getHeight() + 1);
					// colour markup: text<p>word<p>text, p/g/b pick the colour
					int open = s.indexOf("<");
					int close = 0;
					if (open > 0) {
						close = s.indexOf(">", open + 5);
					}
					if (open > 0 && close > 0) {
						GameState.graphics.setColor(0xffffff);
						Utils.drawText(GameState.graphics,
								s.substring(0, open), x, y, 20);
						if (s.substring(open + 1, open + 2).equals("p")) {
							GameState.graphics.setColor(GameConfig.TEXT_COLORS[2]);
						} else if (s.substring(open + 1, open + 2).equals("g")) {
							GameState.graphics.setColor(GameConfig.TEXT_COLORS[1]);
						} else if (s.substring(open + 1, open + 2).equals("b")) {
							GameState.graphics.setColor(GameConfig.TEXT_COLORS[3]);
						}
						int x2 = x
								+ GameState.font.stringWidth(s.substring(0, open));
						Utils.drawText(GameState.graphics,
								s.substring(open + 3, close - 2), x2, y, 20);
						GameState.graphics.setColor(0xffffff);
						int x3 = x2
								+ GameState.font.stringWidth(s.substring(
										open + 3, close - 2));
						Utils.drawText(GameState.graphics,
								s.substring(close + 1, s.length()), x3, y, 20);
					} else {
						GameState.graphics.setColor(0xffffff);
						Utils.drawText(GameState.graphics, s, x, y, 20);
					}
				}
			}
			holdTicks--;
			if (holdTicks == 0) {
				phase++;
			}
			elapsedTicks++;
			break;
		// The closing phase resets everything for the next box and is the only case that returns
		// true, one call after the hold or skip ended.
		case 2:
			phaseProgress = 0;
			holdTicks = 0;
			phase = 0;
			lines = null;
			noteActive = false;
			return true;
		default:
			break;
		}
		// Jumps straight to phase 2, so the next call closes the box.
		if (skippable == 0
				&& phase == 1
				&& elapsedTicks > 4
				&& (GameState.keys.isPressed(32)
						|| GameState.keys.isPressed(4096) || GameState.keys
						.isPressed(8192))) {
			phase = 2;
		}
		GameState.keys.reset();
		return false;
	}

	/**
	 * Must run before updateScript. A first row of kind 0 or 1 starts at state 0, a first row of
	 * kind 2 or 3 sets state -1, and other kinds leave state as it was.
	 */
	public void startScript(int script[][]) {
		this.script = script;
		if (script[0][1] != 3 && script[0][1] != 2) {
			if (script[0][1] == 1 || script[0][1] == 0) {
				state = 0;
				nextIndex = 0;
				currentIndex = 0;
			}
		} else {
			state = -1;
			nextIndex = 0;
		}
		speakerName = GameState.lookupText(script[0][0], 1);
		updateFaceLayout();
		boxes[1].setAnimColorEnabled(false);
		nextIcon = new Animation(new SpriteSheet("/UI/buttom.j10"));
	}

	/**
	 * Call each frame; it returns false until the script has run out. advanceScript sets state 4,
	 * and the next call clears the dialogue fields and returns true.
	 */
	public boolean updateScript() {
		if (state == 4) {
			state = -1;
			nextIndex = 0;
			currentIndex = 0;
			finished = false;
			faceImage = null;
			nextIcon = null;
			return true;
		}
		switch (state) {
		case 0:
			if (finished) {
				state = 2;
			} else {
				stateTicks = 0;
				state = 1;
			}
			// Text always comes from the currentIndex row, and pageIndex restarts at 1 for each
			// new layout.
			pageCount = GameState.layoutText(GameState.dialogPath, boxes[1],
					3, script[currentIndex][2], textWidth, titleHeight);
			pageIndex = 1;
			// The string "null" from lookupText means the speaker has no face. In that case
			// faceImage keeps whatever it held before.
			if (!GameState.lookupText(script[nextIndex][0], 2).equals("null")) {
				faceImage = Utils.loadImage("/face/"
						+ GameState.lookupText(script[nextIndex][0], 2));
				// Faces for kinds 1 and 3 sit at x 0; all other kinds are right-aligned, moved
				// inward by half the border width.
				if (script[nextIndex][1] != 3 && script[nextIndex][1] != 1) {
					faceX = 240 - faceImage.getWidth()
							- GameState.uiRects[0][2] / 2;
				} else {
					faceX = 0;
				}
				faceY = 320 - panelHeight - faceImage.getHeight()
						+ GameState.uiRects[0][3] / 2;
			}
			speakerName = GameState.lookupText(script[nextIndex][0], 1);
			break;
		case 1:
			stateTicks++;
			// stateDuration is 2, so the face is revealed over two frames before the box starts
			// waiting for keys.
			if (stateTicks == stateDuration) {
				state++;
				finished = true;
				faceAnimating = true;
			}
			Utils.drawTiledImage(GameState.graphics, faceImage, faceX,
					faceY, stateTicks, stateDuration, 2, 20);
			game.drawPanel(0, 320 - panelHeight, 240, panelHeight,
					GameConfig.HIGHLIGHT_COLORS, speakerName);
			GameState.drawTextBox(boxes[1], pageIndex, iconX, 320
					- panelHeight + GameState.uiRects[0][3]
					+ GameState.font.getHeight(), 1, 9597530);
			break;
		case 2:
			if (faceAnimating) {
				faceAnimating = false;
			}
			if (faceImage != null) {
				Utils.drawImageAt(GameState.graphics, faceImage, faceX,
						faceY);
			}
			game.drawPanel(0, 320 - panelHeight, 240, panelHeight,
					GameConfig.HIGHLIGHT_COLORS, speakerName);
			GameState.drawTextBox(boxes[1], pageIndex, iconX, 320
					- panelHeight + GameState.uiRects[0][3]
					+ GameState.font.getHeight(), 1, 9597530);
			if (cooldown < 0) {
				nextIcon.draw(GameState.graphics, 240
						- GameState.uiRects[0][2] - nextIcon.getOffsetX(0) / 2,
						320 - GameState.uiRects[0][3]);
				nextIcon.advance();
			}
			break;
		case 4:
			stateTicks = 0;
			break;
		default:
			break;
		}
		// A press turns the page while pages remain; on the last page it moves to the next script
		// row. With pageCount 3, presses show pages 2 and 3, and the third press calls
		// advanceScript.
		cooldown--;
		if (state == 2
				&& cooldown < 0
				&& (GameState.keys.isPressed(32)
						|| GameState.keys.isPressed(4096) || GameState.keys
						.isPressed(8192))) {
			cooldown = 5;
			if (pageIndex < pageCount) {
				if (!faceAnimating) {
					pageIndex++;
				}
			} else {
				advanceScript();
			}
			GameState.keys.reset();
		}
		return false;
	}

	public void startFadeOut() {
		game.startFadeOut();
	}

	/**
	 * Clears GameState.pendingImage at the moment the fade reports done.
	 */
	public boolean isFadeOutDone() {
		if (game.isFadeOutDone()) {
			GameState.pendingImage = null;
			return true;
		}
		return false;
	}

	/**
	 * Takes only colours whose alpha byte is 0xff or 0x00 and ignores any other alpha. 0xff336699
	 * gives tint 0x336699 with alpha 255. The mask after the shift removes the sign that a
	 * negative colour would carry.
	 */
	public void setTint(int color) {
		if ((color & 0xff000000) != 0xff000000
				&& (color & 0xff000000) != 0) {
			return;
		}
		config.tintEnabled = true;
		config.tintColor = color & 0xffffff;
		config.tintAlpha = (color >> 24) & 0xff;
		tintColor = (color & 0xffffff);
	}

	public void clearTint() {
		config.tintEnabled = false;
		config.tintColor = 0xffffff;
		config.tintAlpha = 0;
	}

	/**
	 * Ignores durations of 0 or less. The first call creates the effect list and registers the
	 * dialogue file. The text line id is laid out at full-screen size, and the fade length is
	 * duration * 2 / 10, so a duration of 50 gives 10.
	 */
	public void startFloatingText(int id, int fromX, int fromY, int toX,
			int toY, int duration) {
		if (duration <= 0) {
			return;
		}
		if (effects == null) {
			effects = new CommandList();
			TextLayout.registerResource(GameState.dialogPath);
		}
		int box;
		if ((box = findFreeBoxIndex()) == -1) {
			return;
		}
		// entry: box, id, fromX, fromY, toX, toY, duration, tick
		int entry[] = { box, id, fromX, fromY, toX, toY, duration, 0 };
		effects.add(entry);
		GameState.layoutText(GameState.dialogPath, boxes[box], 3, entry[1],
				240, 320);
		boxes[box].setAnimation(tintColor, duration, (duration << 1) / 10);
		boxes[box].setAnimColorEnabled(true);
	}

	/**
	 * Each call moves the tick on by one and draws the text on the line from start to end. From
	 * (0,0) to (100,50) with duration 10, tick 5 draws at (50,25). The text is drawn for ticks 1
	 * to duration, and the next call frees the box and returns true. An unknown id gives false.
	 */
	public boolean isFloatingTextDone(int id) {
		for (int i = 0; i < effects.size(); i++) {
			if (((int[]) effects.get(i))[1] == id) {
				int entry[] = (int[]) effects.get(i);
				entry[7]++;
				if (entry[7] > entry[6]) {
					boxes[entry[0]].setAnimColorEnabled(false);
					effects.remove(i);
					return true;
				}
				boxes[entry[0]].paint(GameState.graphics, 1, entry[2]
						+ (entry[4] - entry[2]) * entry[7] / entry[6],
						entry[3] + (entry[5] - entry[3]) * entry[7]
								/ entry[6]);
				return false;
			}
		}
		return false;
	}

	public void setSceneIndex(int delay) {
		game.setSceneIndex(delay);
	}

	public boolean isSceneReady() {
		return game.isSceneReady(GameState.sceneDelay);
	}

	public void setMusicTrack(int track) {
		game.musicTrack = track;
		game.musicChanged = true;
	}

	public void playMusic(int id) {
		// Builds the resource path from the id; for example, 3 gives "/music/sg3.mid".
		game.playMusic("/music/sg" + id + ".mid", true);
		game.startMusic();
	}

	/**
	 * Flags are numbered from 1, so flag 1 sets flags[0]; any non-zero value counts as true.
	 */
	public void setFlagSlot(int flag, int value) {
		game.flags[flag - 1] = value != 0;
	}

	/**
	 * Searches only the scene's units; global units with the id are not changed.
	 */
	public void resetSprite(int id) {
		for (int i = 0; i < game.units.size(); i++) {
			if (((Unit) game.units.get(i)).currentState == id) {
				((Unit) game.units.get(i)).update(7);
				((Unit) game.units.get(i)).defense = 6;
				return;
			}
		}

	}

	/**
	 * Each call allocates a new 240x320 offscreen image and its Graphics for the overlay;
	 * hideOverlay releases both references.
	 */
	public void showOverlay(int x, int y, int w, int h, int stepX, int stepY) {
		overlayX = x;
		overlayY = y;
		overlayW = w;
		overlayH = h;
		overlayStepX = stepX;
		overlayStepY = stepY;
		overlayOn = true;
		game.overlayBuffer = Image.createImage(240, 320);
		game.overlayGraphics = game.overlayBuffer.getGraphics();
	}

	public void hideOverlay() {
		overlayOn = false;
		game.overlayBuffer = null;
		game.overlayGraphics = null;
	}

	/**
	 * Loads "/cg" + id + ".png" and restarts cgTick for the newly shown image.
	 */
	public void showCg(int id, int x, int y) {
		cgShown = true;
		cgImage = Utils.loadImage("/cg" + Integer.toString(id)
				+ ".png");
		cgX = x;
		cgY = y;
		cgTick = 0;
	}

	public void hideCg() {
		cgShown = false;
		cgImage = null;
	}

	/**
	 * Needs GameState.font, GameState.uiRects and GameState.map to be ready, because it measures
	 * layout from them and keeps the map. titleHeight fits three text lines plus 6 pixels, and
	 * panelHeight adds top and bottom borders to it.
	 */
	public Scene(GameState game) {
		boxCount = 4;
		boxes = new TextLayout[boxCount];
		boxWidth = GameState.minBoxWidth
				+ GameState.uiRects[0][2] * 2;
		phaseLength = 3;
		titleHeight = GameState.font.getHeight() * 3 + 6;
		textWidth = 240 - (GameState.uiRects[0][2] << 1) - 10;
		panelHeight = (GameState.uiRects[0][3] << 1) + titleHeight;
		stateDuration = 2;
		tintColor = 0xffffff;
		overlayX = 0;
		overlayY = 0;
		overlayW = 30;
		overlayH = 30;
		overlayStepX = 10;
		overlayStepY = 10;
		overlayOn = false;
		this.game = game;
		sprites = this.game.units;
		config = GameState.map;
		for (int j = 0; j < boxCount; j++) {
			boxes[j] = new TextLayout(GameState.font.getHeight
					());
		}

	}

	/**
	 * The height is the measured text plus two borders, but never less than three borders. With a
	 * border of 8, text 10 pixels tall gives 26, while text 5 pixels tall gives 21, raised to 24.
	 */
	public void showTextBox(String path, int type, int line, int width, int height, int ticks,
			int canSkip) {
		boxHeight = GameState.measureText(path, type, line, width, height)
				+ GameState.uiRects[0][3] * 2;
		if (boxHeight < GameState.uiRects[0][3] * 3) {
			boxHeight = GameState.uiRects[0][3] * 3;
		}
		boxWidth = GameState.minBoxWidth
				+ GameState.uiRects[0][2] * 2;
		holdTicks = ticks;
		skippable = canSkip;
		GameState.sharedTextBox.setAnimColorEnabled(false);
		noteMode = true;
		noteActive = true;
		if (path.equals("/gut/05.dlg") &&
				game.battle != null && (line == 39 || line == 47)) {
			game.battle.prepareEnemy((PlayerSprite) game.battle.enemySprites.get(0));
		}
	}

	/**
	 * The height allows one pixel between rows, so two 12-pixel rows with a border of 8 give 24 +
	 * 1 + 16 = 41. The width comes from the first row only. If that row has markup, the width of
	 * two "<p>" tags is taken off.
	 */
	public void showLines(CommandList rows, int ticks, int canSkip) {
		lines = rows;
		boxHeight = GameState.font.getHeight()
				* rows.size() + (rows.size() - 1)
				+ GameState.uiRects[0][3] * 2;
		boxWidth = GameState.font
				.stringWidth((String) rows.get(0)) +
				GameState.uiRects[0][2] * 2;
		if (((String) rows.get(0)).indexOf("<") > 0) {
			boxWidth -= GameState.font.stringWidth("<p>") << 1;
		}
		if (boxHeight < GameState.uiRects[0][3] * 3) {
			boxHeight = GameState.uiRects[0][3] * 3;
		}
		holdTicks = ticks;
		skippable = canSkip;
		noteMode = false;
		noteActive = true;
	}

	/**
	 * Wraps one string as a single row and always passes 0, so confirm keys can close it.
	 */
	public void showMessage(String line, int ticks, boolean fixed) {
		CommandList rows = new CommandList();
		rows.add(line);
		showLines(rows, ticks, 0);
	}

	/**
	 * Moving past the last row sets state 4. Rows of kind 0 or 1 start a new layout with a new
	 * face reveal. Rows of kind 2 or 3 change only the speaker and face while the earlier text
	 * stays on screen.
	 */
	public void advanceScript() {
		nextIndex++;
		if (nextIndex >= script.length) {
			nextIndex = 0;
			state = 4;
			return;
		}
		if (!GameState.lookupText(
				script[nextIndex][0], 2).equals("null")) {
			faceImage = Utils.loadImage("/face/"
					+ GameState.lookupText(script[nextIndex][0], 2));
		} else {
			faceImage = null;
		}
		speakerName = GameState.lookupText(script[nextIndex][0],
				1);
		if (script[nextIndex][1] == 1 || script[nextIndex][1] == 0) {
			currentIndex = nextIndex;
			state = 0;
			finished = false;
		}
		updateFaceLayout();
	}

	/**
	 * Whichever kind the row is, iconX ends as the left border width.
	 */
	public void updateFaceLayout() {
		if (script[nextIndex][1] != 3
				&& script[nextIndex][1] != 1) {
			iconX = GameState.uiRects[0][2];
			return;
		}
		iconX = GameState.uiRects[0][2];
	}

	/**
	 * Returns the lowest box index that no running effect uses, 0 when none run, and also 0 when
	 * all four are taken.
	 */
	public int findFreeBoxIndex() {
		if (effects.size() == 0) {
			return 0;
		}
		for (int i = 0; i < boxCount; i++) {
			boolean used = false;
			for (int j = 0; j < effects.size(); j++) {
				if (i == ((int[]) effects
						.get(j))[0]) {
					used = true;
				}
			}

			if (!used) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Leaves every field at its default, so game, config, boxes and sprites stay null.
	 */
	public Scene() {
	}

	/**
	 * Splits text on separator and trims each piece. A null separator or a limit of 0 gives the
	 * whole trimmed string as one element. A negative limit splits at every match. A positive limit
	 * stops after that many splits, and the rest becomes the last piece. Example: ("a, b, c", ",",
	 * 1) gives {"a", "b, c"}.
	 */
	public static String[] splitString(String text, String separator, int limit) {
		String pieces[];
		if (separator == null || limit == 0) {
			pieces = new String[1];
			pieces[0] = text.trim();
			return pieces;
		}
		CommandList parts = new CommandList();
		int start = 0;
		int end;
		// Each match adds a trimmed piece. Counting the limit down means a negative limit never
		// reaches 0 and so splits at every match.
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.add(text.substring(start, end).trim());
			start = end + 1;
			if (--limit == 0) {
				break;
			}
		}
		// The remainder is always added, so "a,,b" gives {"a", "", "b"} and a trailing separator
		// gives a trailing "".
		parts.add(text.substring(start, text.length()).trim());
		pieces = new String[parts.size()];
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = (String) parts.get(i);
		}

		return pieces;
	}

	/**
	 * values must be sorted ascending. It returns the index of a match, any one of several equal
	 * values, or -32768 when the value is absent or the array is empty.
	 */
	public static int binarySearch(short values[], int value) {
		int low = 0;
		int high = values.length - 1;
		do {
			if (low > high) {
				break;
			}
			// low and high are never negative here, so the shift is a plain floor of their
			// midpoint.
			int mid = low + high >> 1;
			int midValue = values[mid];
			if (value < midValue) {
				high = mid - 1;
			} else {
				if (value <= midValue) {
					return mid;
				}
				low = mid + 1;
			}
		} while (true);
		return -32768;
	}

	public static int[] parseIntList(String text, String separator) {
		String pieces[] = splitString(text, separator, -1);
		int values[] = new int[pieces.length];
		for (int i = 0; i < values.length; i++) {
			// Hex pieces are parsed as a long and then narrowed, so "0xFFFFFFFF" becomes -1. Empty
			// or non-numeric pieces throw NumberFormatException.
			if (pieces[i].startsWith("0x")) {
				values[i] = (int) Long.parseLong(
						pieces[i].substring(2).toUpperCase(), 16);
			} else {
				values[i] = Integer.parseInt(pieces[i]);
			}
		}

		return values;
	}

	/**
	 * Rows are split on rowSeparator and cells on cellSeparator. Rows may differ in length.
	 */
	public static int[][] parseIntGrid(String text, String cellSeparator, String rowSeparator) {
		// ("1,2;3", ",", ";") gives {{1, 2}, {3}}.
		String rows[] = splitString(text, rowSeparator, -1);
		int grid[][] = new int[rows.length][];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = parseIntList(rows[i], cellSeparator);
		}

		return grid;
	}

}
