/*
 * Runs one turn-based battle screen. begin wraps the party and the enemies into sprite lists,
 * places them in slot layouts, loads the battle's sheets and images, and rolls money and drops.
 * After that, update is called once per tick and advances the state machine held in phase2:
 * opening transition, player turn, enemy turn, scripted turns, results and exit. paint draws the
 * depth-sorted sprites, the menus, the hero cards and the message panel, and runs the per-frame
 * hit reactions. Actions run as per-tick step functions chosen by a unit's mp category and spawnX
 * skill id, each counting its own frames in width. The static lists battleSprites, messageQueue
 * and bonusList are shared with the static helpers, and reset must close a battle before the next
 * begin.
 */
package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
	/**
	 * The screen is fixed at 240 by 320 pixels. Every full-screen clip and fill, the card widths
	 * and the popup centring are derived from these two values.
	 */
	private static int screenWidth = 240, screenHeight = 320;
	/**
	 * Every start and prompt method switches autoBattle on, so once a script drives the battle it
	 * stays scripted. Damage then comes from each unit's waitTime instead of calculateDamage, and
	 * menus accept only the choice the script named. fastForward only turns on the speed icon in
	 * update and makes applyItem refuse item 22.
	 */
	public boolean autoBattle = false, fastForward = false;
	/**
	 * rowHeight is the font height plus 4 pixels. It spaces the popup list rows and the message
	 * panel rows, and it sets the results panel's growth check.
	 */
	private int rowHeight = GameState.font.getHeight() + 4;
	/**
	 * itemTable is taken from GameState.itemData in begin, so it stays null until the first begin
	 * call. Item names, descriptions, target counts and effect rows all come from it.
	 */
	private ScriptData itemTable;
	/**
	 * begin sets finished when a hero's equipment has already put a status on every enemy. The
	 * enemy-turn phase then hands control straight back to the player turn instead of letting
	 * enemies act. Outside autoBattle, enemyAutoAttack also puts status 4 back on each enemy at
	 * the start of every enemy turn.
	 */
	private boolean finished = false, enemyAutoAttack = false;
	/**
	 * lives stays at 2 in this class. applySkill multiplies item 24's bonuses by it, and divides a
	 * visible caster's heal base by lives + 1, which is 3.
	 */
	private int lives = 2;
	/**
	 * These flags are static and outlive a battle. battleOver makes update return at once.
	 * debugMode is set after the drops are banked. isOver is set when item 22 ends the fight.
	 */
	public static boolean battleOver, debugMode, isOver;
	/**
	 * reset puts phase back to this value, the sub-phase where the player chooses which hero acts.
	 */
	private static final int DRAGON_PHASE = 5;
	/**
	 * canRetry is decided at the end of begin. It is true only for exactly three enemies whose
	 * owner typeId is 3011.
	 */
	private boolean canRetry;
	/**
	 * phase2 is the top-level state that update switches on: 0 opening transition, 1 turn in
	 * progress, 2 script-driven, 3 results, 4 exit fade, 5 player turn start, 6 enemy turn start,
	 * 7 leaving, and 8 a unit with animationStep 9 attacking its own side.
	 */
	public int phase2;
	/**
	 * canAct gates both input and menu drawing. While it is true, handleInput drives the hero
	 * under heroSprites.cursor. While it is false, updateTurn drives the enemies one after
	 * another.
	 */
	private boolean canAct = true, dragging = false;
	/**
	 * actionPhase is the handshake with a script: 1 means an attack or item is running, 2 a
	 * scripted hit is playing out, 3 the script waits for the player's choice, and 0 idle. The
	 * isDone and isChosen methods only read it.
	 */
	private int actionPhase;
	/**
	 * heroSprites holds one MonsterSprite per party member, in party order. Its cursor marks the
	 * hero whose card is drawn wide and whose menu is open.
	 */
	private CommandList heroSprites;
	/**
	 * enemySprites holds one PlayerSprite per enemy. Its cursor marks the enemy that updateTurn is
	 * driving, or the enemy under the cursor while the player picks a target.
	 */
	public CommandList enemySprites;
	/**
	 * battleSprites is the static draw list. Every unit and every effect is added to it, paint
	 * depth-sorts it each frame, and removeDeadUnits drops entries whose score is 11.
	 */
	private static CommandList battleSprites;
	/**
	 * messageQueue holds the SaveSlots message entries shown in the top panel. bonusList holds
	 * short priority messages; while any exist, its front entry is shown in place of the queue.
	 */
	public static CommandList messageQueue;
	private static CommandList bonusList;
	private Image background, cursorImage;
	private static Image buffImage;
	/**
	 * spriteSheet holds the status icons that drawUnitSprite draws above units. spriteSheet,
	 * iconImage, bgImage and buffImage are static, set in begin and nulled in reset.
	 */
	public static Image spriteSheet;
	/**
	 * Source rectangles {x, y, w, h} in spriteSheet, one per status. drawUnitSprite picks the row
	 * with animationStep - 1.
	 */
	private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
	public static Image iconImage;
	/**
	 * battleContinues lets one party wipe revive everyone instead of ending the battle. The revive
	 * clears the flag again.
	 */
	public boolean battleContinues;
	/** A scripted battle runs; a cutscene path holds the battle. */
	public boolean active, locked;
	/**
	 * actionImage is a grey copy of the action ring sheet built by promptAction. It marks the
	 * highlighted ring entry when that entry is not the one the script allows.
	 */
	private Image actionImage;
	/**
	 * Battle field layout: panelTop 42 is the top edge, panelBottom = 42 + 216 = 258 is the bottom
	 * edge, and gridRows 118 is the top of the formation area that allySlots and enemySlots
	 * divide. panelHeight is the message panel height; it starts at 42 and grows on the results
	 * screen.
	 */
	private int panelWidth = 240, areaHeight = 216,
			panelTop = 42, panelBottom = panelTop + areaHeight,
			gridRows = 118, scrollOffset = 0, panelHeight = 42;

	private Image cursorImage2;
	/**
	 * Source rectangles in cursorImage2 for the action ring. drawSprite adds 5 to the index unless
	 * its last argument is true. Rows 0 to 4 are the large 35 by 31 highlighted icons and rows 5
	 * to 9 the small 17 by 17 ones.
	 */
	private short[][] spriteFrames = new short[][]{
			{0, 0, 35, 31},
			{0, 32, 35, 31},
			{36, 32, 35, 31},
			{36, 0, 35, 31},
			{0, 64, 35, 31},
			{18, 96, 17, 17},
			{36, 82, 17, 17},
			{0, 96, 17, 17},
			{36, 64, 17, 17},
			{54, 64, 17, 17}
	};

	/**
	 * actionIcons is the UI sheet for frame corners, digit glyphs, level icons and element icons.
	 * It is addressed through GameState.uiRects.
	 */
	public Image actionIcons;
	public static Image bgImage;
	/**
	 * effectSprites lists every live effect, and each entry is also in battleSprites. Action step
	 * functions find their own effects here by lifeTime, level, startX and startY.
	 */
	private CommandList effectSprites;
	/**
	 * begin loads backLayer, estateEffect, damagePool, labelPool and skillEffect3 once per battle.
	 * bgAnim is replaced by loadSkillSprite for each skill and freed by releaseEffects.
	 */
	private SpriteSheet backLayer, bgAnim, damagePool, estateEffect, labelPool, skillEffect3;
	/**
	 * One-frame paint requests: clearBackRequest fills the battle field white and flashRequest
	 * tints it red. paint clears each flag after drawing it once.
	 */
	private boolean clearBackRequest, flashRequest;
	/**
	 * elapsedTicks is a static tick counter advanced at the end of update. Phase changes set it to
	 * 0, and the shake starter flagHitEffect also zeroes it, so a phase's tick count restarts
	 * whenever a shake begins.
	 */
	public static long elapsedTicks;
	/**
	 * graphics is the context of the current paint call. drawSlotFrame draws part of its frame
	 * through this field, so that helper gives correct output only during paint.
	 */
	private Graphics graphics;
	public int bonusCount;
	/**
	 * dropList collects merged {itemId, amount} drops rolled in begin. Its cursor pages through
	 * them on the results screen.
	 */
	private CommandList dropList;
	public Image signImage = Utils.loadImage("/UI/sign.png");
	public short[][] frameTable = {
			{30, 30, 30, 30},
			{60, 33, 29, 29},
			{30, 0, 30, 30},
			{0, 30, 30, 32},
			{60, 0, 30, 30},
			{0, 0, 30, 30}
	};
	/**
	 * allySlots row n - 1 holds x, y pairs for a party of n heroes, and enemySlots rows 0 to 2 do
	 * the same for one to three enemies. Rows 3 and 4 are two layouts for four enemies, and begin
	 * picks one at random. A lone hero stands at x = 240*5/6 - 5 = 195, y = (118 + 258)/2 + 10 =
	 * 198; a lone enemy at x = 240/5 + 5 = 53 with the same y.
	 */
	private int[][] allySlots = {
			{(panelWidth * 5) / 6 - 5, (gridRows + panelBottom >> 1) + 10},
			{(panelWidth * 5) / 6 - 5, gridRows + (panelBottom - gridRows) / 3 + 7, (panelWidth * 6) / 7 + 5, gridRows + ((panelBottom - gridRows) * 3) / 4 + 10},
			{(panelWidth * 5) / 6 - 5, gridRows + (panelBottom - gridRows) / 4 + 13, (panelWidth * 7) / 8, (gridRows + panelBottom >> 1) + 13, (panelWidth * 5) / 6 - 5, gridRows + ((panelBottom - gridRows) * 7) / 8 + 5}},
			enemySlots = {
					{panelWidth / 5 + 5, (gridRows + panelBottom >> 1) + 10},
					{panelWidth / 5 + 4, gridRows + (panelBottom - gridRows) / 3 + 13, panelWidth / 5 + 10, gridRows + ((panelBottom - gridRows) * 3) / 4 + 13},
					{panelWidth / 5 + 10, gridRows + (panelBottom - gridRows) / 4 + 13, panelWidth / 5 - 8, (gridRows + panelBottom >> 1) + 10, panelWidth / 5 + 10, gridRows + ((panelBottom - gridRows) * 7) / 8 + 5},
					{panelWidth / 6 + 20, gridRows + (panelBottom - gridRows) / 4 + 13, panelWidth / 6 - 8, (gridRows + panelBottom >> 1), panelWidth / 6 + 20, (gridRows + panelBottom >> 1) + 20, panelWidth / 6 - 5, gridRows + ((panelBottom - gridRows) * 7) / 8 + 5},
					{panelWidth / 6 - 8, gridRows + (panelBottom - gridRows) / 4 + 13, panelWidth / 6 + 24, (gridRows + panelBottom >> 1) - 4, panelWidth / 6 + 14, (gridRows + panelBottom >> 1) + 24, panelWidth / 6 - 5, gridRows + ((panelBottom - gridRows) * 7) / 8 + 5}};
	/**
	 * owner provides the scene switch, the pause and dialog flags, the screen transitions and the
	 * game-over state that paint and update read.
	 */
	private GameState owner;
	/**
	 * actionCount counts calculateDamage calls. timer runs the hit flash: resetTimer loads 6 and
	 * paint steps it down once per frame. countdown paces the exit fade down from 18.
	 */
	private int actionCount = 0, timer, countdown;
	/**
	 * clearBoard darkens the battle field with a scanline overlay for the whole of a large skill.
	 */
	private boolean clearBoard;
	private static int[] colorTable;
	private static int bufferHeight;
	/**
	 * forcedHit makes the flash step only on even ticks. exiting runs the exit fade in paint until
	 * countdown reaches 0.
	 */
	private boolean forcedHit = false, exiting = false;
	/**
	 * alpha and colorWhite set the colour of the scanline overlay, and drawScanlines turns alpha
	 * into opacity 255 - alpha. fadeColor is the colour that the hit flash uses.
	 */
	private static int alpha = 191, colorWhite = 16777215, fadeColor;
	/**
	 * unitNames keeps the names of the first four enemies; slots past the enemy count stay null.
	 */
	private String[] unitNames;
	/**
	 * cooldown counts paint frames before the front bonusList message is dropped. enqueueMessage
	 * loads 12 each time it adds a priority message.
	 */
	private int cooldown;
	/**
	 * elapsed is the results sub-step: 1 experience, 2 money and drops, 3 and 4 level-up messages.
	 */
	private int elapsed;
	/**
	 * phase is the menu state of the current hero: 0 action ring, 1 pick enemy, 2 pick ally, 3
	 * action running, 4 item list, 5 pick acting hero, 6 skill list.
	 */
	private int phase = 5;
	/**
	 * isPlayerSide is cleared when the action ring's choice is committed and set again when that
	 * choice runs one call later. attackReady is cleared after an item or skill is chosen.
	 */
	private boolean isPlayerSide = true, attackReady;
	/**
	 * heightOffset lifts airborne units, their icons and their effects 35 pixels above their
	 * ground position.
	 */
	public static int heightOffset = 35;
	/**
	 * animSteps is the stage counter of the skill 23 sequence in updateState.
	 */
	private int animSteps;
	/**
	 * Coordinate tables, read as x, y pairs. runIntroPhase moves two sprites through
	 * introPositions, four values per frame, and then spawns one sprite per frame at each
	 * enterPositions pair. runExitPhase places one effect at each exitPositions pair every second
	 * frame. Heroes' copies shift left and enemies' copies shift right.
	 */
	private short[] introPositions = {191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223, 169, 181, 209, 232},
			enterPositions = {181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253},
			exitPositions = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};
	/**
	 * blank replaces the background with white while runSpawnPhase's large effect plays.
	 */
	private boolean blank;
	/**
	 * attacksPerTurn through energy hold the screen shake state that flagHitEffect starts and
	 * paint runs: attacksPerTurn is the ticks per pass, bonusGold the number of passes and
	 * dataIndex the axis.
	 */
	private static int attacksPerTurn;
	private static boolean animating;
	private static int dataIndex;
	private static int bonusGold;
	private static boolean autoScroll;
	public static int scrollX, scrollY;
	private static int shakeTick;
	private static int mouseX;
	private static int shakeRepeats;
	private static int energy;
	// screen shake offsets, indexed by shake tick
	private static byte[] offsetTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	/**
	 * startAttack and startItem set heroAttacks. It is true when the scripted actor is a hero, so
	 * scripted update runs the actor with updateState instead of dispatchState.
	 */
	private boolean heroAttacks;

	static {
		byte[] offsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	}

	/**
	 * Creates one effect sprite, copies the arguments onto it and adds it to both effectSprites
	 * and battleSprites. x and y go to the constructor, and with hasPos set, ox and oy overwrite
	 * posX and posY. p1 is the sequence. p2 and p3 become offsetY and originX, which paint adds to
	 * the position each frame. p5 and v1 become startX and startY, p6 the lifeTime tag (usually
	 * the skill id) and kind the level.
	 */
	private int addEffect(SpriteSheet res, int ox, int oy, int x, int y, boolean hasPos, boolean loop, int dir, int p1, int p2, int p3, int p4, int p5, int p6, int kind, int v1) {
		// Level -20 entries have no sheet. paint fills a translucent rectangle in colour frame,
		// using offsetY and originX as its width and height, and fades it over fadeDuration ticks.
		if (kind == -20) {
			SaveSlots projectile = new SaveSlots(x, y);
			projectile.hasPosition = hasPos;
			projectile.active = true;
			projectile.visible = true;
			projectile.loop = loop;
			projectile.level = kind;
			projectile.frame = p1;
			projectile.startX = p5;
			projectile.startY = v1;
			projectile.offsetY = p2;
			projectile.originX = p3;
			projectile.timer = 0;
			projectile.lifeTime = p6;
			if (hasPos) {
				projectile.posX = ox;
				projectile.posY = oy;
			}
			effectSprites.add(projectile);
			battleSprites.add(projectile);
			// The returned index refers to effectSprites only. The projectile is also added to the
			// shared static list.
			return effectSprites.indexOf(projectile);
		}

		// All other kinds draw from res, using sequence p1 in direction dir.
		SaveSlots projectile = new SaveSlots(res, x, y);
		projectile.hasPosition = hasPos;
		projectile.active = true;
		projectile.visible = true;
		projectile.loop = loop;
		projectile.level = kind;
		projectile.setMode((byte) dir);
		projectile.setSequence(p1, (byte) dir);
		projectile.startX = p5;
		projectile.startY = v1;
		projectile.offsetY = p2;
		projectile.originX = p3;
		projectile.timer = 0;
		projectile.lifeTime = p6;
		if (hasPos) {
			projectile.posX = ox;
			projectile.posY = oy;
		}
		// addStatusIcon passes lifeTime -200 and v1 12. amount then holds the lifetime that
		// updateEffects checks for level -16, so the icon is retired after 13 ticks.
		if (p6 == -200) {
			projectile.amount = v1;
		}
		projectile.linkIndex = -1;
		effectSprites.add(projectile);
		battleSprites.add(projectile);
		return effectSprites.indexOf(projectile);
	}

	/**
	 * Marks the first level -13 effect whose startY, startX and lifeTime match by setting score
	 * 11, and removeDeadUnits drops it on the next pass. type is not compared. Callers pass (-13,
	 * 1, targetIndex, skillId) to retire a stage-one missile.
	 */
	private void flagHitEffect(int type, int ownerId, int targetId, int effectId) {
		for (int i = 0; i < effectSprites.size(); i++) {
			SaveSlots projectile = (SaveSlots) effectSprites.get(i);
			if (projectile.level == -13 && projectile.startY == ownerId && projectile.startX == targetId && projectile.lifeTime == effectId) {
				projectile.score = 11;
				return;
			}
		}
	}

	/**
	 * Acts only on the tick when unit.width equals frame. Callers that run each tick and pass 1
	 * get this once, at the start of an action.
	 */
	private void animateUnit(Monster unit, int frame) {
		if (unit.width != frame) {
			return;
		}
		// Heroes stand on the right, so they step 10 pixels left toward the enemies; enemies step
		// 10 pixels right.
		if (unit.heroSide) {
			unit.posX -= 10;
		} else {
			unit.posX += 10;
		}
		// The cast flash is tagged with lifeTime -100, level unit.mp, and startX and startY 0. The
		// skill 23 sequence looks for exactly that tag to know when the flash has ended.
		if (unit.owner.typeId == 1001) {
			addEffect(skillEffect3, unit.posX + 25, unit.posY - unit.getOffsetY(unit.getSequence()) / 2 + 5, unit.posX + 25, unit.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.mp, 0);
		} else {
			addEffect(labelPool, unit.posX, unit.posY - unit.getOffsetY(unit.getSequence()) / 2 - (unit.airborne ? heightOffset : 0), unit.posX, unit.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.mp, 0);
		}
		// applyItem sets dead, so here it marks an item action. Items show only their name; skills
		// also queue their element icon first.
		if (!unit.dead) {
			int unitId = unit.spawnX;
			drawFrame(GameState.skillData.getDropId(unitId));
			showText(false, GameState.skillData.getName(unitId), 16777215, 16777215);
		} else {
			showText(false, itemTable.getName(unit.spawnX), 16777215, 16777215);
		}
	}

	/**
	 * Awards experience for one enemy, and only once: rewarded blocks a second award. Each hero
	 * gets the enemy's attack damage divided by the party size. The share is 0 when the hero's
	 * maxMp2 exceeds the enemy's by more than 10, halved when it exceeds it by more than 5, at
	 * least 1, and doubled when paused2 is set. 90 damage over three heroes with a gap of 7 gives
	 * 15, or 30 with paused2.
	 */
	private void randomizeState(PlayerSprite data) {
		if (data.rewarded) {
			return;
		}
		data.rewarded = true;
		int i = 0,
				totalEnemyHealth = 0;

		// totalEnemyHealth sums the heroes' maxMp2; below it is only tested for zero.
		for (int j = 0; j < heroSprites.size(); j++) {
			totalEnemyHealth += ((MonsterSprite) heroSprites.get(j)).heroRecord.maxMp2;
		}

		for (int j = 0; j < heroSprites.size(); j++) {
			MonsterSprite combatant = (MonsterSprite) heroSprites.get(j);
			if (totalEnemyHealth != 0) {
				i = data.enemyRecord.getAttackDamage() / heroSprites.size();
			}
			if (combatant.heroRecord.maxMp2 - data.enemyRecord.maxMp2 > 10) {
				i = 0;
			} else if (combatant.heroRecord.maxMp2 - data.enemyRecord.maxMp2 > 5) {
				i /= 2;
			}
			if (i <= 0) {
				i = 1;
			}
			if (data.paused2) {
				i += i;
			}
			combatant.exp += i;
		}

		// paused2 is consumed here, so the doubling applies to this award only.
		data.paused2 = false;
	}


	/**
	 * The owner supplies the scene, pause and transition state. begin must run before paint or
	 * update use any list.
	 */
	public GameClock(GameState owner) {
		this.owner = owner;
	}

	/**
	 * Sets up a battle. It rebuilds the static lists, wraps the party and the enemies into
	 * sprites, applies equipment and enemy-type rules, places everyone, loads sheets and images,
	 * rolls money and drops outside autoBattle, and picks enemy modes. party holds Hero entries
	 * and enemies holds Enemy entries.
	 */
	public final void begin(Image background, CommandList party, CommandList enemies) {
		// The static lists are recreated here, so entries left from an earlier battle are dropped
		// now rather than in reset.
		battleSprites = new CommandList();
		messageQueue = new CommandList();
		bonusList = new CommandList();
		dropList = new CommandList();
		bonusCount = 0;
		itemTable = GameState.itemData;
		this.heroSprites = new CommandList();

		for (int i = 0; i < party.size(); i++) {
			// originalSlot keeps the record's frame so that reset can put it back. During the
			// battle, frame is reused as a position id: 1 to 3 for heroes and 4 upward for
			// enemies. runMoveTurn matches its projectiles' startX against this id.
			MonsterSprite heroSprite = new MonsterSprite(((Hero) party.get(i)).animator.getSheet(), (Hero) party.get(i));
			heroSprite.heroSide = true;
			heroSprite.originalSlot = (byte) heroSprite.heroRecord.frame;
			// A hero that enters with owner state 2 keeps that status as animationStep 2, the
			// status that costs 1 hp each turn.
			if (heroSprite.heroRecord.state == 2) {
				heroSprite.animationStep = 2;
			}
			heroSprite.heroRecord.frame = i + 1;
			this.heroSprites.add(heroSprite);
		}

		effectSprites = new CommandList();
		this.enemySprites = new CommandList();

		for (int i = 0; i < enemies.size(); i++) {
			PlayerSprite enemySprite = new PlayerSprite(((Enemy) enemies.get(i)).animator.getSheet(), (Enemy) enemies.get(i), this);
			enemySprite.airborne = ((Enemy) enemies.get(i)).flying;
			enemySprite.heroSide = false;
			enemySprite.originalSlot = (byte) enemySprite.enemyRecord.frame;
			enemySprite.enemyRecord.frame = i + 4;
			enemySprite.setAnimation(0);
			// Enemy typeId 3008 starts boosted, with shield 5000 and twice its max hp, fully
			// healed.
			if (enemySprite.owner.typeId == 3008) {
				enemySprite.boosted = true;
				enemySprite.shield = 5000;
				enemySprite.owner.maxHp <<= 1;
				enemySprite.owner.hp = enemySprite.owner.maxHp;
			}
			this.enemySprites.add(enemySprite);
		}

		enemyAutoAttack = false;

		// Equipment slot 0 values 119 and 115 mark the hero as boosted. Value 114 has that hero
		// put status 4 on every enemy before the fight and sets enemyAutoAttack. mp is set to 1 so
		// that prepareSkill uses its fixed three-turn table.
		for (int i = 0; i < party.size(); i++) {
			if (((Hero) party.get(i)).getEquip(0) == 119
					|| ((Hero) party.get(i)).getEquip(0) == 115) {
				((Monster) this.heroSprites.get(i)).boosted = true;
			}

			if (((Hero) party.get(i)).getEquip(0)
					== 114) {

				for (int i2 = 0; i2 < this.enemySprites.size(); i2++) {
					((Monster) this.heroSprites.get(i)).mp = 1;
					prepareSkill(
							4, (Monster) this.heroSprites.get(i), (Monster) this.enemySprites.get(i2));
					drawStatusText((Monster) this.enemySprites.get(i2));
					enemyAutoAttack = true;
				}
			}
		}

		this.background = background;
		// Both teams go into battleSprites so that paint draws them.
		releaseSprites(this.heroSprites);
		releaseSprites(this.enemySprites);
		// Heroes take the x, y pairs from row count - 1 of allySlots. x and y also keep the home
		// position that resetPosition restores.
		int membersCount = this.heroSprites.size();
		if (this.heroSprites.size() != 0) {
			for (int i = 0; i < membersCount; i++) {
				MonsterSprite combatant = (MonsterSprite) this.heroSprites.get(i);
				combatant.posX = allySlots[membersCount - 1][i << 1];
				combatant.posY = allySlots[membersCount - 1][(i << 1) + 1];
				combatant.x = combatant.posX;
				combatant.y = combatant.posY;
			}
		}

		// With exactly four enemies, membersCount is reused as a random row index, 3 or 4,
		// choosing between the two four-enemy layouts.
		int membersCount2 = 0;
		if ((membersCount2 = this.enemySprites.size()) == 4) {
			membersCount =
					Utils.randomInt(3, 4);
		}
		for (int i = 0; i < membersCount2; i++) {
			PlayerSprite effectData = (PlayerSprite) this.enemySprites.get(i);
			if (membersCount2 == 4) {
				effectData.posX = enemySlots[membersCount][i << 1];
				effectData.posY = enemySlots[membersCount][(i << 1) + 1];
			} else {
				effectData.posX = enemySlots[membersCount2 - 1][i << 1];
				effectData.posY = enemySlots[membersCount2 - 1][(i << 1) + 1];
			}

			effectData.x = effectData.posX;
			effectData.y = effectData.posY;
		}

		// Sheets and images used for the whole battle; reset releases and nulls them.
		backLayer = new SpriteSheet("/hero/xiaoguo_002.j10");
		estateEffect = new SpriteSheet("/hero/efe_Estate.j10");
		cursorImage2 = Utils.loadImage("/UI/ui_f.png");
		bgImage = Utils.loadImage("/ui_num.png");
		actionIcons = Utils.loadImage("/UI/ui_2.png");
		damagePool = new SpriteSheet("/hero/effect_recover.j10");
		labelPool = new SpriteSheet("/hero/skill_effect.j10");
		skillEffect3 = new SpriteSheet("/hero/skill_effect3.j10");
		new SpriteSheet("/hero/xiaoguo_002.j10");
		cursorImage = Utils.loadImage("/face/image.png");
		spriteSheet = Utils.loadImage("/estate.png");
		iconImage = Utils.loadImage("/shadow.png");
		buffImage = Utils.loadImage("/UI/fight_buff.png");
		// The statics below carry over between battles, so they are cleared for the new one.
		phase2 = 0;
		elapsedTicks = 0L;
		battleOver = false;
		debugMode = false;
		unitNames = new String[4];

		for (int i = 0; i < this.enemySprites.size(); i++) {
			if (i < unitNames.length) {
				unitNames[i] = ((PlayerSprite) this.enemySprites.get(i)).enemyRecord.name;
			}

		}
		battleOver = false;
		canAct = true;

		// Money and drops are rolled only for player-driven battles. The gap minHealth -
		// averageHealth compares the smallest hero maxMp2 with the enemies' mean maxMp2, and both
		// rewards shrink as it grows.
		if (!autoBattle) {
			int minHealth = 0, averageHealth = 0;

			for (int i = 0; i < this.heroSprites.size(); i++) {
				if (i == 0) {
					minHealth =
							((MonsterSprite) this.heroSprites.get(i)).heroRecord.maxMp2;
				} else if (
						minHealth
								> ((MonsterSprite) this.heroSprites.get(i)).heroRecord.maxMp2) {
					minHealth =
							((MonsterSprite) this.heroSprites.get(i)).heroRecord.maxMp2;
				}
			}

			bonusCount = 0;

			for (int i = 0; i < this.enemySprites.size(); i++) {
				PlayerSprite data = (PlayerSprite) this.enemySprites.get(i);
				averageHealth += data.enemyRecord.maxMp2;
				int bonus = data.enemyRecord.rollGold();
				bonusCount += bonus;
			}

			if (this.enemySprites.size() > 0) {
				averageHealth /=
						this.enemySprites.size();
			}

			// Drop rolls also receive the gap. Item 177 is skipped, and repeated ids merge by
			// adding amounts, so rolls {5, 1} and {5, 2} leave one {5, 3}. The first roll's array
			// itself goes into dropList, and later merges change it in place.
			for (int i = 0; i < this.enemySprites.size(); i++) {
				CommandList temp = ((PlayerSprite) this.enemySprites.get(i)).enemyRecord.rollDrops(minHealth - averageHealth);
				if (temp.size() != 0) {
					for (int j = 0; j < temp.size(); j++) {
						int[] item = (int[]) temp.get(j);
						int id = item[0];
						int amount = item[1];
						if (id == 177) {
							continue;
						}
						boolean flag = false;
						for (int k = 0; k < dropList.size(); k++) {
							int[] drop = (int[]) dropList.get(k);
							if (drop[0] == id) {
								drop[1] += amount;
								flag = true;
								break;
							}
						}

						if (!flag) {
							dropList.add(item);
						}
					}
				}
			}

			// A gap above 10 cancels the money, and a gap above 5 keeps a tenth: 230 gold with a
			// gap of 7 becomes 23.
			if (minHealth - averageHealth > 10) {
				bonusCount =
						0;
			} else if (minHealth - averageHealth > 5) {
				bonusCount /= 10;
			}
		}

		phase2 = 0;
		elapsedTicks = 0L;
		isOver = false;

		// prepareEnemy gives the special enemy types 3009 to 3012 their starting mode.
		for (int i = 0; i < this.enemySprites.size(); i++) {
			prepareEnemy((PlayerSprite) this.enemySprites.get(i));
		}

		// With canRetry set, a wipe against this group goes to the results screen with nothing
		// earned.
		if (this.enemySprites.size() == 3
				&& ((PlayerSprite) this.enemySprites.get(0)).owner.typeId == 3011
				&& ((PlayerSprite) this.enemySprites.get(1)).owner.typeId == 3011
				&& ((PlayerSprite) this.enemySprites.get(2)).owner.typeId == 3011) {
			canRetry = true;
		} else {
			canRetry = false;
		}

		// When equipment has already applied statuses, the battle opens on the enemy-turn phase
		// with input off, and finished then skips the enemies' actions.
		if (enemyAutoAttack) {
			canAct = false;
			phase2 = 6;
			finished = true;
		}
	}

	/**
	 * Draws one 16 by 16 buff icon at the given screen position. The clip is reset to the full
	 * screen first, since the caller's clip may be narrower.
	 */
	public static void draw(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 119, 0, 16, 16);
	}

	/**
	 * Same as draw, using the 20 by 14 region at x 21 of buffImage.
	 */
	public static void drawBuffUp(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 21, 0, 20, 14);
	}

	/**
	 * Same as draw, using the 21 by 14 region at buffImage's origin.
	 */
	public static void drawBuffDown(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 0, 0, 21, 14);
	}

	/**
	 * Fills a width by fillHeight + 1 background, clipped two pixels wider, then passes both
	 * colours and sizes to Utils.drawGradient shifted two pixels up and left. The hero cards pass
	 * the bar's fill length as height; for example, hp 30 of 120 gives a fill of 8 out of 32.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillHeight, int color, int borderType, int borderColor) {
		graphics.setColor(color);
		graphics.setClip(x, y, width + 2, fillHeight + 2);
		graphics.fillRect(x, y, width, fillHeight + 1);
		Utils.drawGradient(graphics, borderType, borderColor, x - 2, y - 2, width, height, fillHeight, true);
	}

	/**
	 * Draws the status icon above a unit. Nothing is drawn for animationStep 7, the no-status
	 * value, unless alive is set.
	 */
	public static void drawUnitSprite(Graphics graphics, Monster unit) {
		if (unit.animationStep == 7 && !unit.alive) {
			return;
		}
		// Airborne units get their icon lifted by heightOffset. The (±1) << 3 term shifts it 8
		// pixels left for heroes and 8 right for enemies.
		int offsetY = unit.airborne ? heightOffset : 0;
		int anchor = unit.getOffsetY(0);
		// With alive set, a fixed 15 by 15 icon from the sheet's origin is drawn 10 pixels further
		// right instead of the status icon.
		if (unit.alive) {
			Utils.drawImageRegion(graphics, spriteSheet, 10 + unit.posX + ((unit.heroSide ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, 0, 0, 15, 15);
			return;
		}
		// frameRects has five rows, so this path expects animationStep 1 to 5.
		Utils.drawImageWithRect(graphics, spriteSheet, unit.posX + ((unit.heroSide ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, frameRects[unit.animationStep - 1]);
	}

	/**
	 * Ring icons are looked up in GameState.uiRects: selected icons use index frame + 8 and others
	 * frame + 12, so frame 1 draws rectangle 9 or 13.
	 */
	private void drawIconSprite(Graphics graphics, int x, int y, int frame, boolean selected) {
		int index = frame + 8;
		int base = 4;
		if (selected) {
			base = 0;
		}
		Utils.drawImageWithRect(graphics, actionIcons, x, y, GameState.uiRects[base + index]);
	}

	/**
	 * Draws one hero card in the bottom panel. A selected card is wide and shows the face, the
	 * level icon rows and the maxMp2 number. Every card with a hero shows hp and mp bars with
	 * their numbers. In autoBattle, or for an empty slot, only the bevelled background is drawn.
	 */
	private void drawItemCard(Graphics g, int x, int y, int w, int h, MonsterSprite unit, boolean selected) {
		int fillColor;
		if(selected) {
			fillColor = 16774566;
		} else {
			fillColor = 16764270;
		}

		drawBevelRect(g, x, y, w, h, fillColor, 6890006);
		int contentY = y + 3;
		int contentX = x + 5;
		if(unit != null && !this.autoBattle) {
			if(selected) {
				this.drawIconSprite(g, contentX, contentY, unit.heroRecord.getIndex(), selected);
			} else {
				// An unselected card centres its icon inside the narrow card.
				this.drawIconSprite(g, x + (w - GameState.uiRects[unit.heroRecord.getIndex() + 8][2]) / 2, contentY, unit.heroRecord.getIndex(), selected);
			}

			int frameY = contentY + (5 + GameState.uiRects[unit.heroRecord.getIndex() + 8][3]);
			if(selected) {
				// The face frame reaches down to 2 pixels above the bottom of the screen.
				this.drawSlotFrame(g, contentX - 1, frameY - 4, GameState.uiRects[unit.heroRecord.getIndex() + 8][2] + 2, screenHeight - frameY - 2, 53226, 12058095, unit);
				int iconY = y + 3;
				int iconX = contentX + (GameState.uiRects[unit.heroRecord.getIndex() + 8][2] + 4);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY, GameState.uiRects[44]);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.uiRects[44][3], GameState.uiRects[16]);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.uiRects[44][3] + GameState.uiRects[16][3] + 4, GameState.uiRects[17]);
				drawBevelRect(g, iconX + GameState.uiRects[44][2] + 3, iconY, 27, GameState.uiRects[44][3], 16762219, 16762219);
				int digitsWidth = 0;
				// Digit widths here are 5 for a 1, 6 for a 2 and 7 for any other digit. maxMp2 45
				// measures 7 + 7 = 14, so it starts 15 pixels left of the box's right edge.
				byte[] digits = Utils.toDigitBytes(unit.heroRecord.maxMp2);

				for(int i = 0; i < digits.length; ++i) {
					if(digits[i] == 1) {
						digitsWidth += 5;
					} else if(digits[i] == 2) {
						digitsWidth += 6;
					} else {
						digitsWidth += 7;
					}
				}

				// right-align the number inside the 27 pixel box
				this.drawItemRow(g, unit.heroRecord.maxMp2, iconX + GameState.uiRects[44][2] + 27 - digitsWidth - 1, iconY + 2, 2, 0);
			}

			int barY = y + 3 + (5 + GameState.uiRects[unit.heroRecord.getIndex() + 8][3]);
			int barX = x + w - 5 - 40;
			if(selected) {
				drawBevelRect(g, barX, barY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, barY, 40, 12, 16293698, 16293698);
			}

			int hp = unit.heroRecord.hp;
			// The fill length is hp * 32 / maxHp, computed as (hp << 5) * 100 / (maxHp * 100), so
			// 30 of 120 gives 8 pixels. maxHp must be above 0.
			drawPanel(g, barX + 5, barY + 4, 32, (hp << 5) * 100 / (unit.heroRecord.maxHp * 100), 7, 9783631, 32356, 10354438);
			this.drawItemRow(g, hp, barX + 1, barY - 1, 2, 0);

			int mpY = barY + 4 + 12;
			int mp = unit.heroRecord.mp;
			// mp uses the same 32-pixel scale, drawn 16 pixels below the hp bar.
			int mpFill = (mp << 5) * 100 / (unit.heroRecord.maxMp * 100);
			if(selected) {
				drawBevelRect(g, barX, mpY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, mpY, 40, 12, 16293698, 16293698);
			}

			drawPanel(g, barX + 5, mpY + 4, 32, mpFill, 7, 9783631, 16731648, 16774656);
			this.drawItemRow(g, mp, barX + 1, mpY - 1, 2, 0);
		}
	}

	/**
	 * Draws the item or skill popup, five rows high, for the hero under the heroSprites cursor.
	 * The hero's width field doubles as an open counter: the first call raises it from 0 straight
	 * to 20, and handleSkillInput ignores keys until it reaches 20.
	 */
	private void drawPopupList(CommandList list, Graphics g) {
		list.visibleRows = 5;
		// The panel is nine times the width of the word Single plus 10 wide, and eight text rows
		// high.
		int panelW = GameState.font.stringWidth("Single") * 9 + 10;
		int panelH = 8 * this.rowHeight;
		MonsterSprite unit;
		// the popup grows open over several frames
		if((unit = (MonsterSprite)this.heroSprites.get(this.heroSprites.cursor)).width < 20) {
			unit.width += 20;
		}

		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int grownW = 5 * unit.width;
		int grownH = 8 * unit.width;
		int left = centerX - (grownW > panelW ? panelW : grownW) / 2;
		int top = centerY - (grownH > panelH ? panelH : grownH) / 2;
		if(unit.width >= 20) {
			left = centerX - panelW / 2;
			top = centerY - panelH / 2;
		}

		top -= 10;
		panelH -= 2;
		if(unit.width < 20) {
			this.drawButtonFrame(g, left, top, grownW >= panelW ? panelW : grownW, grownH >= panelH ? panelH : grownH);
		} else {
			this.drawButtonFrame(g, left, top, panelW, panelH);
		}

		int innerW = panelW - 10;
		int innerH = panelH - 12;
		int innerX = left + 5;
		int innerY = top + 6;
		if(unit.width >= 20) {
			// The scroll bar on the right edge shows the firstIndex to lastIndex window out of the
			// whole list.
			GameState.drawScrollFrame(list, g, innerX + innerW - 9, innerY, 9, innerH - 1, list.firstIndex, list.lastIndex, list.visibleRows, 11224357, 16774566);

			for(int row = 0; row < 5; ++row) {
				drawBevelRect(g, innerX, innerY + row * (innerH / 5), innerW - 11, innerH / 5 - 1 - 1, 16764270, 6890006);
			}

			int rowStep = innerH / 5;

			for(int index = list.firstIndex; index <= list.lastIndex; ++index) {
				if(index == list.cursor) {
					drawBevelRect(g, innerX, innerY + (index - list.firstIndex) * rowStep, innerW - 11, rowStep - 1 - 1, 16774566, 6890006);
				}

				int textColor = 16777215;
				// In auto battle only the row matching unit.slot stays white; the rest are
				// grey.
				if(this.autoBattle) {
					if(index != unit.slot) {
						textColor = 11184810;
					} else {
						textColor = 16777215;
					}
				}

				// Each entry is {id, value}. In the skill list (phase 6), value is replaced by the
				// skill's cost from skillValue; in the item list (phase 4) it is the count held.
				int[] entry = (int[])list.get(index);
				int rowY = innerY + (index - list.firstIndex) * rowStep;
				boolean highlighted = index == list.cursor;
				int rowH = rowStep - 1;
				int textW = innerW - 9;
				int rightEdge = left + innerW - 9;
				int textX = innerX + 4;
				int id = entry[0];
				int value = entry[1];
				g.setClip(textX - 2, rowY - 2, textW + 4, rowH + 4);
				int valueWidth = 0;
				if(this.phase == 6) {
					value = this.skillValue(id, value);
					String label = GameState.skillData.getName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				} else if(this.phase == 4) {
					String label = GameState.itemData.getName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				}

				// Value digits are measured at 5 pixels for a 1 and 6 for any other digit, and
				// drawn so they end 5 pixels left of the list's right edge.
				byte[] digits = Utils.toDigitBytes(value);

				for(int i = 0; i < digits.length; ++i) {
					if(digits[i] == 1) {
						valueWidth += 5;
					} else {
						valueWidth += 6;
					}
				}

				this.drawItemRow(g, value, rightEdge - valueWidth - 5, rowY + (rowH - 10) / 2, 0, 0);
			}
		}
	}

	/**
	 * Two overlapping fills cut one pixel off each corner. The shadow is the same shape moved one
	 * pixel right and down; it is skipped when both colours match.
	 */
	private static void drawBevelRect(Graphics g, int x, int y, int w, int h, int color, int shadowColor) {
		if(shadowColor != color) {
			g.setClip(x + 1, y + 1, w, h);
			g.setColor(shadowColor);
			g.fillRect(x + 1, y + 2, w, h - 2);
			g.fillRect(x + 2, y + 1, w - 2, h);
		}

		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
	}

	/**
	 * Draws the rounded face frame: two outline boxes, a gradient fill, an optional face image
	 * from GameState.faceRects trimmed 5 pixels at the top and 8 at the bottom, a dark outline,
	 * and four 13 by 13 corners from actionIcons.
	 */
	private void drawSlotFrame(Graphics g, int x, int y, int w, int h, int color, int gradientColor, MonsterSprite unit) {
		g.setClip(x, y, w, h);
		drawBox(g, x + 1, y + 3, w - 3, h - 6, 16178044, 0, false, false);
		drawBox(g, x + 3, y + 1, w - 6, h - 3, 15971935, 0, false, false);
		// These lines draw through the paint context field rather than through g. paint passes
		// that same context, so the two agree only during paint.
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.setColor(16050056);
		this.graphics.drawLine(x + 3, y + 1, x + w - 6, y + 1);
		drawBox(g, x + 1, y + 2, w - 4, h - 4, color, gradientColor, true, true);
		if(unit != null) {
			int kind = unit.heroRecord.getIndex();
			Utils.drawImageRegion(g, this.cursorImage, x + 4, y, GameState.faceRects[kind][0], GameState.faceRects[kind][1] + 5, GameState.faceRects[kind][2], GameState.faceRects[kind][3] - 8);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(16180615);
			this.graphics.drawLine(x + 4, y + 1, x + w - 2, y + 1);
		}

		drawBox(g, x, y + 2, w - 1, h - 5, 9518848, 0, false, false);
		drawBox(g, x + 2, y, w - 5, h - 1, 9518848, 0, false, false);
		Utils.drawImageRegion(g, this.actionIcons, x, y, 0, 30, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x, y + h - 13, 0, 44, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 13, y, 14, 30, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 13, y + h - 13, 14, 44, 13, 13);
	}

	/**
	 * The frame used for the bottom panel and the popup: a light fill, three nested boxes, and
	 * four 14 by 14 corner pieces placed 5 pixels outside the rectangle.
	 */
	private void drawButtonFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x - 6, y - 6, w + 12, h + 12);
		g.setColor(16115896);
		g.fillRect(x, y, w, h);
		drawBox(g, x - 2, y - 2, w + 5, h + 5, 6890006, 0, true, false);
		drawBox(g, x, y, w, h, 16504470, 0, false, false);
		drawBox(g, x + 2, y + 2, w - 3, h - 3, 16157468, 0, true, false);
		Utils.drawImageRegion(g, this.actionIcons, x - 5, y - 5, 0, 0, 14, 14);
		Utils.drawImageRegion(g, this.actionIcons, x - 5, y + h - 8, 0, 15, 14, 14);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 8, y - 5, 15, 0, 14, 14);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 8, y + h - 8, 15, 15, 14, 14);
	}

	/**
	 * filled with gradient draws a top-to-bottom gradient through Utils.drawGradient, filled alone
	 * draws a solid rectangle, and otherwise an outline is drawn. The clip is one pixel larger on
	 * each side.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h, int color, int gradientColor, boolean filled, boolean gradient) {
		g.setColor(color);
		g.setClip(x - 1, y - 1, w + 2, h + 2);
		if(filled) {
			if(gradient) {
				Utils.drawGradient(g, color, gradientColor, x, y, w, h, h, false);
			} else {
				g.fillRect(x, y, w, h);
			}
		} else {
			g.drawRect(x, y, w, h);
		}
	}

	/**
	 * Integer percent: value * percent / 100, truncated toward zero, so 250 at 30 gives 75. value
	 * * percent * 100 must fit in an int, which needs value * percent below about 21 million.
	 */
	public static int percentOf(int value, int percent) {
		return value * percent * 100 / 10000;
	}

	/**
	 * Spawns the floating miss text above a unit once; reversed on the unit blocks a second one
	 * until resetUnits clears it. The text starts hidden, so updateEffects lifts it straight up
	 * and retires it after 10 ticks. For heroes it is shifted 10 pixels left.
	 */
	private void spawnEffect(Monster actor) {
		if(!actor.reversed) {
			actor.reversed = true;
			SaveSlots effect;
			(effect = new SaveSlots(null, actor.posX, actor.posY + 1)).level = -18;
			effect.spriteIndex = 2;
			effect.visible = false;
			if(actor.heroSide) {
				effect.posX -= 10;
			}

			effect.halfHeight = actor.getOffsetY(0);
			effect.frameHeight = 0;
			effect.offsetX = -12;
			this.effectSprites.add(effect);
			battleSprites.add(effect);
		}
	}

	/**
	 * A floating number at the unit's feet. Amounts of 0 or less spawn nothing.
	 */
	private void spawnNumber(Monster actor, boolean toLeft, int amount, int kind) {
		this.spawnDamageText(actor, toLeft, amount, kind, false);
	}

	/**
	 * kind picks the digit colour row in drawItemRow and how far up the number starts, 14 pixels
	 * per kind. Only kind 0 bounces sideways. raised starts the number 10 pixels up and 10 pixels
	 * right and always makes it bounce.
	 */
	private void spawnDamageText(Monster actor, boolean toLeft, int amount, int kind, boolean raised) {
		if(amount > 0) {
			SaveSlots text;
			(text = new SaveSlots(null, actor.x, this.panelBottom + 1)).frameWidth = amount;
			text.visible = kind == 0;
			text.posY = actor.y + 1 - kind * 14;
			if(raised) {
				text.posY = actor.y + 1 - 10;
				text.posX += 10;
				text.visible = true;
			}

			text.trail = true;
			text.halfHeight = actor.getOffsetY(0) / 2;
			// visible numbers bounce away sideways, the others rise straight up
			if(text.visible) {
				text.frameHeight = (toLeft ? -1 : 1) * Utils.randomInt(3, 5);
				text.offsetX = -1 * Utils.randomInt(5, 8);
			} else {
				text.frameHeight = 0;
				text.offsetX = -12;
			}

			text.level = -14;
			text.spriteIndex = kind;
			text.delay = 0;
			this.effectSprites.add(text);
			battleSprites.add(text);
		}
	}

	/**
	 * Stores a heal or regen amount in timer2 and mirrors it in frame2, which callers read back as
	 * the number to show.
	 */
	private static void setCount(Monster actor, int count) {
		actor.timer2 = count;
		actor.frame2 = actor.timer2;
	}

	/**
	 * Builds a per-turn queue of values in animFrames for a buff or regeneration; applyUnitEffects
	 * pops one entry per turn. data is an effect row {type, mode, amount, turns}, or a five-value
	 * row for a random hp share.
	 */
	private static void fillSlotArray(int[] data, int type, Monster actor, int base) {
		// A null row sets alive and queues two turns of ones in slot 5.
		if(data == null) {
			actor.alive = true;
			actor.animFrames[5] = null;
			actor.animFrames[5] = new int[2];

			for(int i = 0; i < actor.animFrames[5].length; ++i) {
				actor.animFrames[5][i] = 1;
			}
			return;
		}

		// Only effects lasting more than one turn build a queue. Type codes map to slots 1→0, 3→1,
		// 5→2, 6→3, 7→4, 11→5 and 12→6; any other code falls to slot 0.
		if(data[3] > 1) {
			// map the type code to its slot index
			int slot = 0;
			switch(type) {
			case 1:
				slot = 0;
				break;
			case 3:
				slot = 1;
				break;
			case 5:
				slot = 2;
				break;
			case 6:
				slot = 3;
				break;
			case 7:
				slot = 4;
				break;
			case 11:
				slot = 5;
				break;
			case 12:
				slot = 6;
				break;
			default:
				break;
			}

			// hp and mp effects queue turns - 1 values, since the caller applies the first turn
			// itself. A four-value row splits base evenly: base 120 over 3 turns gives two entries
			// of 39, at 100/3 = 33 percent. A five-value row queues a random 1 to 10 percent of
			// max hp per entry.
			if(type == 1 || type == 3) {
				actor.animFrames[slot] = null;
				actor.animFrames[slot] = new int[data[3] - 1];

				for(int i = 0; i < actor.animFrames[slot].length; ++i) {
					if(data.length == 4) {
						actor.animFrames[slot][i] = percentOf(base, 100 / data[3]);
					} else if(data.length == 5) {
						actor.animFrames[slot][i] = percentOf(actor.owner.maxHp, Utils.randomInt(1, 10));
					}
				}
				return;
			}

			// Other stats queue one value per turn, each the row's amount as a percent of base:
			// {5, 0, 10, 3} with base 40 gives [4, 4, 4].
			actor.animFrames[slot] = null;
			actor.animFrames[slot] = new int[data[3]];

			for(int i = 0; i < actor.animFrames[slot].length; ++i) {
				actor.animFrames[slot][i] = percentOf(base, data[2]);
			}
		}
	}

	/**
	 * Returns the damage percentage for one hit and records critical hits in target.ended. Bosses
	 * always take 50 and dodging targets take 100.
	 */
	private static int rollDamage(Monster attacker, Monster target) {
		if(target.boss) {
			target.ended = false;
			return 50;
		}

		if(target.flying) {
			target.ended = false;
			return 100;
		}

		// chance is capped at 50 percent
		int chance;
		// The critical chance is 5 * attacker speedBonus / target speedBonus, so 30 against 10
		// gives 15 percent. The target's speedBonus must not be 0. An ended flag that is already
		// set, for example by a script, also yields 150.
		if(Utils.randomInt(0, 100) < ((chance = 5 * attacker.owner.speedBonus / target.owner.speedBonus) < 50 ? chance : 50)) {
			target.ended = true;
		}

		if(target.ended) {
			return 150;
		}

		return 100;
	}

	/**
	 * Draws one frame: the background, the depth-sorted sprites and effects, selection arrows, the
	 * open menu, hero cards, the message panel and full-screen overlays. It then runs the
	 * per-frame hit reactions. Effects with velocities also move here, so their speed follows the
	 * paint rate.
	 */
	public final void paint(Graphics graphics) {
		this.graphics = graphics;
	
		// A pending scene change is handled first, and nothing is drawn this frame.
		if (owner.sceneChanging) {
			owner.setScene(GameState.nextState);
			return;
		}
		
		// During game over, a frame is drawn only when owner.needsRedraw is set, and the flag is
		// consumed.
		if (!owner.gameOver || (owner.gameOver && owner.needsRedraw)) {
			if (owner.needsRedraw) {
				owner.needsRedraw = false;
			}
			
			Graphics g = this.graphics;
			
			removeDeadUnits(battleSprites);
			
			// screen shake
			if (!animating) {
				// Outside a shake, scrollX snaps to ±2 in one frame: 7 becomes 7 - 5 = 2 and -7
				// becomes -2, while values of magnitude 2 or less stay. resetPosition is what
				// brings it back to 0.
				if (scrollX != 0) {
					scrollX -= (2 <= Math.abs(scrollX) && Math.abs(scrollX) > 0) ? (scrollX > 0 ? scrollX - 2 : scrollX + 2) : 0;
				}
			} else {
				// A shake with attacksPerTurn 6 and no autoScroll reads offsetTable[5] down to [0]
				// on ticks 1 to 6, adding 2, -2, 1, -1, 0 and 0 to scrollX. With bonusGold 1 the
				// shake then ends on the next frame.
				if (!autoScroll) {
					shakeTick++;
				}
				if (!autoScroll && shakeRepeats >= bonusGold) {
					animating = false;
					shakeRepeats = 0;
					shakeTick = 0;
				} else {
					// The shake offset index counts down as shakeTick rises. With autoScroll it
					// alternates between the last two entries by tick parity (-4, 4). An index
					// past the end is clamped the same way by parity, and a negative index gives
					// 0.
					int p = attacksPerTurn - shakeTick;
					int value = autoScroll ?(int) elapsedTicks:p;
					int offset = value;
					if (autoScroll) {
						offset = offset%2==0? offsetTable.length - 2: offsetTable.length - 1 ;
					}
					else if (offset> offsetTable.length-1) {
						offset = value%2==0? offsetTable.length - 2: offsetTable.length - 1 ;
					} 
					else {
						if (offset < 0) {
							offset = 0;
						}
					}
					offset = offsetTable[offset];
				
					// Case 0 falls through to 1: dataIndex 0 shakes X only, 1 shakes Y only. Case 2
					// shakes X and bobs Y by ±energy on alternate shakeTick ticks. Any other value
					// moves nothing.
					switch (dataIndex) {
						case 0:
							
						case 1:
							if (dataIndex == 0) {
								scrollX += offset;
							} else {
								scrollY += offset;
							}
							break;

						case 2:
							scrollX += offset;
							if (shakeTick % 2 == 0) {
								scrollY -= energy;
							} else {
								scrollY += energy;
							}
							break;
					}
					// Each run of attacksPerTurn ticks counts one repeat. shakeTick never advances
					// under autoScroll, so this branch never ends that shake.
					if (shakeTick >= attacksPerTurn) {
						shakeTick = 0;
						shakeRepeats++;
					}
				}
			}
			// The screen is cleared to black, then either filled white while blank is set or the
			// background is drawn at a horizontal offset taken from scrollY.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(blank){
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
			}else {
				Utils.drawImageAt(g, background, scrollY, 0);
			}
				
			// clearBoard forces a black overlay with alpha 63, which drawScanlines draws at
			// opacity 192, over the battle field only.
			if (clearBoard) {
				colorWhite = 0;
				alpha = 63;
				drawScanlines(null, g, 0, 0, screenWidth, panelBottom);
			}

			// insertion sort by depth
			// Insertion sort by depth key: height for blank actors, y otherwise. Lower keys draw
			// first, so nearer actors end on top. Equal keys never swap, so draw order among them
			// is stable. The list stays nearly sorted between frames, which keeps this pass cheap.
			for (int i = 1; i < battleSprites.size(); i++) {
				for (int f = i; f > 0; f--) {
					Monster cur = (Monster) battleSprites.get(f);
					Monster prev = (Monster) battleSprites.get(f - 1);
					if ((cur.blank && prev.blank) ? cur.height < prev.height : cur.blank ? cur.height < prev.posY : prev.blank ? cur.posY < prev.height : cur.posY < prev.posY) {
						Monster tmp = (Monster) battleSprites.get(f);
						battleSprites.set(f, battleSprites.get(f - 1));
						battleSprites.set(f - 1, tmp);
					
					} else {
						break;
					}
				}
			}
			for (int i = 0; i < battleSprites.size(); i++) {
				Monster h = (Monster) battleSprites.get(i);
				// Active effect sprites move by their offsetY, originX velocity before they are
				// drawn.
				if (h.isEffect && ((SaveSlots) h).active) {
					SaveSlots moving = (SaveSlots) h;
					moving.posX += moving.offsetY;
					moving.posY += moving.originX;
				}
				// Negative levels are effect kinds drawn here. Every other entry draws itself and
				// may get a selection arrow.
				switch (h.level) {
				
					case -19:
						break;

					// Level -18 is the floating text from spawnEffect, drawn halfHeight above its
					// anchor.
					case -18: {
						SaveSlots shot = (SaveSlots) battleSprites.get(i);
						g.setColor(0xffffff);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawString("Tránh", shot.posX, shot.posY - shot.halfHeight, 20);
						break;
					}

					case -12: {
						SaveSlots shot = (SaveSlots) battleSprites.get(i);
						if (shot == null) {
							break;
						}
						// Only rotation 3, the shots from renderEffect, is drawn here, and those
						// shots move only while enemies remain.
						switch (shot.rotation) {
							case 3:
								if (enemySprites.size() > 0 ) {
									shot.age += 2;
									if (!shot.flipped2) {
										shot.drawFrameAligned(g, shot.posX, shot.posY, 0, shot.getFrame(), 0, shot.speedY, 0, shot.accelY);
									}
									// A shot picks its sideways drift once, from a roll of 0 to
									// 100. Below 10 gives -5 and above 90 gives 5. 10 to 19 and 30
									// to 39 give -3, 20 to 29 gives -6, 40 to 49 gives 3, 60 to 69
									// gives 4, and the rest give 6.
									if (shot.offsetY == 0 && !shot.flipped2) {

										int n = Utils.randomInt(0, 100);
										if (n < 10) {
											shot.offsetY = -5;
										} else if (n > 90) {
											shot.offsetY = 5;
										} else if (n < 20) {
											shot.offsetY = -3;
										} else if (n < 30) {
											shot.offsetY = -6;
										} else if (n < 40) {
											shot.offsetY = -3;
										} else if (n < 50) {
											shot.offsetY = 3;
										} else if (n >= 60 && n < 70) {
											shot.offsetY = 4;
										} else {
											shot.offsetY = 6;
										}
									}
									shot.posX += shot.offsetY;
									shot.posY += shot.originX;
									// score is set to 11 once the shot has drifted more than 18
									// px from x, or when it is flipped2 and older than 15.
									if (Math.abs((shot.posX - shot.x)) > 18) {
										shot.score = 11;

									}
									if (shot.flipped2 && shot.age > 15) {
										shot.score = 11;
									}
								}
								break;
							default:
								break;

						}
						break;
					}
					// Level -14 is a floating number: frameWidth holds the amount and spriteIndex
					// the digit style.
					case -14: {
						SaveSlots e = (SaveSlots) battleSprites.get(i);
						drawItemRow(g, e.frameWidth, e.posX, e.posY - e.halfHeight, 1, e.spriteIndex);
						break;
					}
					// Level -11 draws a two-pixel red dash.
					case -11: {
						SaveSlots shot = (SaveSlots) battleSprites.get(i);
						g.setColor(0xff0000);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawLine(shot.posX, shot.posY - shot.halfHeight, shot.posX + 1, shot.posY - shot.halfHeight);
						break;
					}

					case -20: {
						SaveSlots shot = (SaveSlots) battleSprites.get(i);
						// Opacity runs from 0 up to 255 over fadeDuration ticks when flipped2 is
						// set, and from 255 down otherwise. Tick 3 of 10 while fading out gives
						// 255 - 76 = 179. Values under 5 snap to 0 and values over 250 snap to
						// 255.
						int res = (shot.flipped2) ? 255 * shot.fadeTick / shot.fadeDuration : 255 - 255 * shot.fadeTick / shot.fadeDuration;
						if (res < 5) {
							res = 0;
						}
						if (res > 250) {
							res = 255;
						}
						Utils.fillAlphaRect(g, shot.posX, shot.posY, shot.offsetY, shot.originX, shot.frame, res);												
						shot.fadeTick++;
						break;
					}
						
					default:
						h.paint(g);
						// Arrows while a turn runs with input on: in phases 5 and 6 over the
						// current hero unless it has acted, in phase 1 over each selected enemy,
						// and in phase 2 over each selected hero. In the scripted phase2 2 the
						// same arrows are drawn without the canAct check, except for phase 6.
						if (phase2 == 1 ) {
							if (canAct) {
								if (phase2 != 3 && phase2 != 4 && phase2 != 0) {
									switch (phase) {
										case 5:
											if (h == heroSprites.get(heroSprites.cursor)) {
												if (!h.onGround) {
													drawSelectionArrow(g, h);
												}
											}
											break;
										case 1:
											if (enemySprites.size() > 0) {
												if (h.selected && !h.heroSide) {
													drawSelectionArrowOffset(g, h);
												}
											}
											break;
										case 6:
											if (heroSprites.size() > 0) {
												if (!h.onGround && h == heroSprites.get(heroSprites.cursor)) {
													drawSelectionArrow(g, h);
												}
											}
											break;
										case 2:
											if (heroSprites.size() > 0) {
												if (h.selected && h.heroSide) {
													drawSelectionArrow(g, h);
												}
											}
											break;
										default:
											break;
									}
								}
							}
						}
					
						if (phase2 == 2) {
							switch (phase) {
								case 5:
									if (h == heroSprites.get(heroSprites.cursor)) {
										if (!h.onGround) {
											drawSelectionArrow(g, h);
										}
									}
									break;
								case 1:
									if (enemySprites.size() > 0) {
										if (h.selected && !h.heroSide) {
											drawSelectionArrowOffset(g, h);
										}
									}
									break;

								case 2:
									if (heroSprites.size() > 0) {
										if (h.selected && h.heroSide) {
											drawSelectionArrow(g, h);
										}
									}
									break;
							}
						}
					
						break;
				}
			}
			
			// Menu overlays for the current hero. Phase 0 draws the action ring, laid out by the
			// hero's step value: a tight cluster, then a turned ring, then the full ring with the
			// chosen entry highlighted. Phases 4 and 6 draw the item and skill popups.
			if (canAct) {
				switch (phase) {
					case 0:
						if (heroSprites.size() > 0) {
							MonsterSprite hudUnit = (MonsterSprite) heroSprites.get(heroSprites.cursor);

							if (hudUnit.state == 0) {
								int facingX = hudUnit.posX - hudUnit.getOffsetX(0) / 2;
								int facingY = hudUnit.posY - hudUnit.getOffsetY(0);

								// typeId 1001 moves the ring 20 pixels down, and 1003 moves it 10
								// pixels right.
								if (hudUnit.owner.typeId == 1001) {
									facingY += 20;
								}
								else {
									if (hudUnit.owner.typeId == 1003) {
										facingX += 10;
									}
								}
								if (hudUnit.step > 0 && hudUnit.step < 2) {
									drawSprite(g, cursorImage2, facingX - 4, facingY - 4, 2, false);
									drawSprite(g, cursorImage2, facingX + 4, facingY - 4, 1, false);
									drawSprite(g, cursorImage2, facingX + 4, facingY + 4, 4, false);
									drawSprite(g, cursorImage2, facingX - 4, facingY + 4, 3, false);
									drawSprite(g, cursorImage2, facingX, facingY, 0, false);
								}
								else {
									if (hudUnit.step >= 2 && hudUnit.step < 3) {
										drawSprite(g, cursorImage2, facingX - 10, facingY + 6, 1, false);
										drawSprite(g, cursorImage2, facingX - 6, facingY - 10, 3, false);
										drawSprite(g, cursorImage2, facingX + 10, facingY - 6, 2, false);
										drawSprite(g, cursorImage2, facingX + 6, facingY + 10, 4, false);
										drawSprite(g, cursorImage2, facingX, facingY, 0, false);
									}
									else {
										if (hudUnit.step >= 3) {
											drawSprite(g, cursorImage2, facingX, facingY - 18, 2, false);
											drawSprite(g, cursorImage2, facingX - 18, facingY, 3, false);
											drawSprite(g, cursorImage2, facingX + 18, facingY, 1, false);
											drawSprite(g, cursorImage2, facingX, facingY + 18, 4, false);
											drawSprite(g, cursorImage2, facingX, facingY, 0, false);
											// In autoBattle the highlighted entry is drawn from
											// the grey actionImage, when one exists, whenever it
											// is not the scripted slot.
											Image marker;
											if (autoBattle) {
												if (hudUnit.slot != hudUnit.facing) {
													if (actionImage != null) {
														marker = actionImage;
													}
													else {
														marker = cursorImage2;
													}
												}
												else {
													marker = cursorImage2;
												}
											}
											else {
												marker = cursorImage2;
											}
											// facing picks the highlighted entry: 0 centre, 1
											// right, 2 top, 3 left, 4 bottom, each 18 pixels from
											// the centre.
											switch (hudUnit.facing) {
												case 0:
													drawSprite(g, marker, facingX, facingY, 0, true);
													break;
												case 1:
													drawSprite(g, marker, facingX + 18, facingY, 1, true);
													break;
												case 2:
													drawSprite(g, marker, facingX, facingY - 18, 2, true);
													break;
												case 3:
													drawSprite(g, marker, facingX - 18, facingY, 3, true);
													break;
												case 4:
													drawSprite(g, marker, facingX, facingY + 18, 4, true);
													break;
												default:
													break;
											}
										}
									}
								}
							}
						}
						break;
					case 4:
						drawPopupList(GameState.items, g);
						break;
					case 6:
						drawPopupList(((MonsterSprite) heroSprites.get(heroSprites.cursor)).heroRecord.skills, g);
						break;
				}
			}
			
			// unit slots at the bottom of the screen
			int offsetY = screenHeight - this.areaHeight - this.panelTop;
			int rectX = 0;
			int rectY = screenHeight - offsetY;
			int rectW = screenWidth - 3;
			int rectH = offsetY - 4;
			
			drawButtonFrame(g, 1, rectY, rectW, rectH);
	
			for (int i = 0; i < 3; i ++) {
				int slotX = rectX + 5;
				int slotY = rectY + 4;
				int slotW = screenWidth- 14;
				int slotH = offsetY - 12;
				// Cards are drawn only outside autoBattle, and empty slots get a narrow blank
				// card. The x advance happens either way, so the layout stays fixed.
				if (!autoBattle) {
					if (i >= heroSprites.size()) {
						drawItemCard(g, slotX, slotY, (slotW * 2) / 9, slotH, null, false);
					}
					else {
						MonsterSprite unit = (MonsterSprite) heroSprites.get(i);

						if (i == heroSprites.cursor) {
							drawItemCard(g, slotX, slotY, (slotW * 5) / 9, slotH, unit, true);
						}
						else {
							drawItemCard(g, slotX, slotY, (slotW * 2) / 9, slotH, unit, false);
						}
					}
				}

				if (i == heroSprites.cursor) {
					rectX += (screenWidth - 14) * 5 / 9 + 2;
				}
				else {
					rectX += ((screenWidth - 14) * 2) / 9 + 2;
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			final int initColorX = screenWidth / 2;
			final int initColorY = 0 + panelHeight / 2;
			int xazimuth = 0;
			int panelX = initColorX;

			int panelY = initColorY;
			
			// bonusList shows its front message for 12 frames. cooldown counts down, and at 1 the
			// list shifts left and cooldown reloads 12, or the list clears when one entry is left.
			// This runs once per paint call, not per update tick.
			if (bonusList.size() > 0) {
				if (cooldown > 1) {
					cooldown--;
				} else if (cooldown == 1) {
					if (bonusList.size() == 1) {
						bonusList.clear();
						cooldown = 0; //reset cooldown
					} else {
						for (int i = 0; i < bonusList.size() - 1; i++) {
							bonusList.set(i, bonusList.get(i + 1));
						}
						bonusList.removeAt(bonusList.size() - 1);
						cooldown = 12;
					}
				}
			}
			
			int imageType = 16753461;
			int imageType2 = 12539458;
			// The top message panel spans the full width and is panelHeight tall.
			drawSlotFrame(g, initColorX - screenWidth / 2, initColorY - panelHeight / 2, screenWidth, panelHeight, imageType, imageType2, null);
			g.setClip(panelX - screenWidth / 2, panelY - panelHeight / 2, screenWidth, panelHeight);
			int id = 0;
			g.setColor(0);
			// Priority messages replace the normal queue while any exist.
			CommandList items = bonusList;
			if (bonusList.size() == 0 ) {
				items = messageQueue;
			}
			int y = panelY;
			// On the results screen, rows stack vertically around the panel middle. Otherwise
			// entries sit side by side, centred by their total width with 4 pixels between them:
			// widths 40 and 60 give 108 and a start at x 66.
			if (phase2 == 3) {
				int totalHeight = items.size() * rowHeight;
				y += rowHeight - 4;
				y -= totalHeight / 2;
				panelX = 0;
				id = 0;
			} else {
				for(int i = 0; i < items.size(); i ++) {
					id += ((Monster)items.get(i)).itemWidth + 4;
				}
				panelX = (screenWidth - id) / 2;
				y = panelY;
				id = 0;
			}

			for (int i = 0; i < items.size(); i++) {
				SaveSlots en = (SaveSlots) items.get(i);
				// showText also stores the text width in height, so this centres each results row
				// horizontally. Drawing stops while the growing panel is shorter than 60 pixels
				// plus one row per message.
				if (phase2 == 3) {
					panelX = screenWidth / 2 - en.height / 2;
					if (panelHeight < 60 + rowHeight * items.size()) {
						break;
					}
					id = 0;
				}
				// Level 0 is text that alternates between its two colours every 5 ticks outside
				// results. Level 1 is an icon region, level 2 a number held in the x field, and
				// level 3 the shared text box banner.
				switch (en.level) {
					case 0:
						g.setClip(0, 0, screenWidth, screenHeight);
						if (phase2 == 3) {
							GameState.drawOutlinedText(en.name, panelX + id, y + i * rowHeight + 1, 68, 9518848, en.textColor);
						} else {
							if (GameClock.elapsedTicks % 10 > 5) {
								g.setColor(en.textColor);
							} else {
								g.setColor(en.textColor2);
							}
							if (bonusList.size() > 0) {
								g.drawString(en.name, screenWidth / 2, panelY + xazimuth - this.rowHeight / 2 + 1, 17);
							} else {
								g.drawString(en.name, panelX + id, panelY + xazimuth - this.rowHeight / 2 + 1, 20);
							}
						}
						break;
					case 1:
						Utils.drawImageRegion(g, en.image, panelX + id, y - en.height / 2, en.x, en.y, en.frameW, en.height);
						break;
					case 2:
						int imgType = 5;
						if (phase2 != 3) {
							imgType = -5;
						}
						drawItemRow(g, en.x, panelX + id, y + imgType + i * rowHeight - rowHeight + 1, 0, 0);
						break;
					case 3:
						// outlined glyph: dark outline first, then white on top
						final int savedColor = GameState.sharedTextBox.animColor;
						y += en.y;
						 
						GameState.sharedTextBox.animColor = 9518848;
						GameState.sharedTextBox.paintMode(g, 1, -1, y - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, 1, y - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, 0, y - 1 - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, 0, y + 1 - rowHeight / 2, 4);

						GameState.sharedTextBox.paintMode(g, 1, -1, y - 1 - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, 1, y - 1 - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, 1, y + 1 - rowHeight / 2, 4);
						GameState.sharedTextBox.paintMode(g, 1, -1, y + 1 - rowHeight / 2, 4);
						
						GameState.sharedTextBox.animColor =0xffffff;
						GameState.sharedTextBox.paintMode(g, 1, 0, y - rowHeight / 2, 4);
						// sharedTextBox is shared, so its colour is restored after the outline pass.
						GameState.sharedTextBox.animColor = savedColor;
						break;
				}
				id += en.itemWidth + 4;
				
				// Only the front priority message is drawn.
				if (bonusList.size() > 0) {
					break;
				}
			}
			// On the results screen the panel grows by 216 / 4 = 54 pixels a frame until it
			// reaches 258.
			if (phase2 == 3) {
				if (panelHeight < panelBottom) {
					panelHeight += areaHeight / 4;
					if (panelHeight > panelBottom) {
						panelHeight = panelBottom;
					}
				}
			}

			// A flash loaded with 6 shows these frames: opacity 128, then 192, then a full white
			// fill when the decrement reaches 3, then 128, then two frames at alpha 255, which
			// drawScanlines draws fully transparent. The alpha is picked before the decrement, and
			// the white test comes after it.
			if (timer > 0) {
				colorWhite = fadeColor;
				switch (timer) {
					case 1:
						alpha = 255;
						break;
					case 2:
						alpha = 255;
						break;
					case 3:
						alpha = 127;
						break;
					case 4:
						alpha = 63;
						break;
					case 5:
						alpha = 63;
						break;
					case 6:
						alpha = 127;
						break;
				}
				if (!forcedHit) {
					timer--;
				} else {
					if (elapsedTicks % 2 == 0) {
						timer--;
						colorTable = null;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (timer == 3) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, panelBottom);
				} else {
					this.drawScanlines(null, g, 0, 0, screenWidth, panelBottom);
				}
			}
			if (clearBackRequest) {
				g.setClip(0, panelTop, screenWidth, panelBottom - panelTop);
				g.setColor(16777215);
				g.fillRect(0, panelTop, screenWidth, panelBottom - panelTop);
				clearBackRequest = false;
			}
			if (flashRequest) {
				Utils.fillAlphaRect(g, 0, panelTop, screenWidth, panelBottom - panelTop, 0xff0000, 100);
				flashRequest = false;
			}
			g.setColor(0xffffff);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The exit fade recomputes alpha every second tick as 255 / (20 / countdown) before
			// counting down. Countdown 18 gives 255, fully transparent; 10 gives 127, 3 gives 42
			// and 1 gives 12, so the screen darkens toward black. At 0 the divisor is 5 and the
			// fade ends.
			if (exiting) {
				colorWhite = 0;
				if (GameClock.elapsedTicks % 2 == 0) {
					colorTable = null;
					int val2 = 2;
					if (countdown != 0) {
						val2 = (10 * 2) / countdown;
					} else {
						val2 = 5;
					}
					alpha = 255 / val2;

					if (countdown > 0) {
						countdown--;
					} else {
						exiting = false;
					}
				}
				drawScanlines(null, graphics, 0, 0, screenWidth, screenHeight);
			}
		}
		// Game over queues state 4 and hides the menu. Otherwise the hit reactions advance once
		// per frame: enemies' shakes start at -8 and heroes' at 8.
		if (owner.gameOver) {
			GameState.nextState = 4;
			GameState.menuScreen.hide();
		} else {
			for (int i = 0; i < enemySprites.size(); i++) {
				distributeBonus((PlayerSprite) enemySprites.get(i), -8);
			}
			for (int i = 0; i < heroSprites.size(); i++) {
				updateMonsterBonus((MonsterSprite) heroSprites.get(i), 8);
			}
		}
			
	}

   /**
    * Starts the six-frame hit flash unless one is already running, and makes it step every frame.
    */
   private void resetTimer(boolean restart) {
      if(this.timer == 0) {
         this.timer = 6;
      }

      this.forcedHit = false;
   }

   /**
    * Fills a two-row buffer of width pixels with colorWhite at opacity 255 - alpha, since alpha is
    * bitwise inverted before it is shifted into the top byte. Alpha 63 gives 192, 191 gives 64 and
    * 255 gives 0. A buffer passed by the caller is used instead when given.
    */
   private static void drawScanlines(int[] pixelSrc, Graphics g, int x, int y, int width, int height) {
      int[] image;
      if(pixelSrc != null) {
         image = pixelSrc;
      } else {
         bufferHeight = width;
         image = new int[width << 1];
         int pixelAlpha = alpha;
         if(pixelAlpha <= 255) {
            pixelAlpha ^= 0xffffffff;
         }

         int pixel = pixelAlpha << 24 | colorWhite;

         for(int i = 0; i < image.length; ++i) {
            image[i] = pixel;
         }
      }

      // Draws every other pair of rows, two rows at a time
      for(int row = 0; row < height / 2; ++row) {
         // The strips start at y 0, 2, 4 and so on and are two rows tall, so together they cover
         // rows 0 to height - 1 for an even height, always starting at x 0.
         g.drawRGB(image, 0, width, 0, 0 + (row << 1), width, 2, true);
      }

   }

   private void drawFrame(int frame) {
      short width = GameState.uiRects[frame + 45 - 1][2];
      short[] rect = GameState.uiRects[frame + 45 - 1];
      enqueueMessage(false, null, 1, this.actionIcons, width, rect[0], rect[1], rect[2], rect[3], 0, 0);
   }

   private void drawStatusText(Monster charger) {
      String name = charger.owner.name;
      switch(charger.animationStep) {
         case 1:
            showText(true, new StringBuffer().append(name).append("Chảy máu").toString(), 16711680, 16711680);
            break;
         case 2:
            showText(true, new StringBuffer().append(name).append("Đầu độc").toString(), 6669328, 6669328);
            break;
         case 3:
            showText(true, new StringBuffer().append(name).append("Tê cóng").toString(), 4091120, 4091120);
            break;
         case 4:
            showText(true, new StringBuffer().append(name).append("Đốt cháy").toString(), 3736586, 3736586);
            break;
         case 5:
            showText(true, new StringBuffer().append(name).append("Bị tê liệt").toString(), 14857530, 14857530);
      }

   }

   private void drawAttackResult(Monster victim) {
      messageQueue.clear();
      enqueueMessage(false, null, 1, this.actionIcons, GameState.uiRects[44][2], GameState.uiRects[44][0],
            GameState.uiRects[44][1], GameState.uiRects[44][2], GameState.uiRects[44][3], 0, 0);
      drawDodge(victim.owner.maxMp2);
      drawFrame(victim.owner.getFrameIndex());
      showActionResult(false, victim);
   }

   private void showActionResult(boolean output, Monster user) {
      showText(false, user.owner.name, 16777215, 16777215);
   }

   private void drawDodge(int dodgeChance) {
      enqueueMessage(false, "Tránh", 2, this.actionIcons, 16, dodgeChance, 10, 0, 0, 0, 0);
   }

   private void drawTurnInfo(int turnNumber) {
      messageQueue.clear();
      GameState.sharedTextBox.loadTextWithSuffix(GameState.bannerTextPath, 3, (new StringBuffer()).append(turnNumber).append("").toString());
      GameState.sharedTextBox.layoutText(GameState.font, 4, screenWidth, screenHeight - 10);
      enqueueMessage(false, null, 3, null, 0, 0, 3, 0, 0, 16777215, 268435455);
   }

   private void showText(boolean hp, String text, int color, int speed) {
      enqueueMessage(hp, text, 0, null, GameState.font.stringWidth(text), 0, 0, 0,
            GameState.font.stringWidth(text), color, speed);
   }

   private void enqueueMessage(boolean hp, String text, int mode, Image icons, int iconCol, int id, int val, int col, int row, int flash, int color) {
      SaveSlots msg = new SaveSlots(null);
      msg.level = mode;
      msg.itemWidth = iconCol;
      msg.name = text;
      msg.x = id;
      msg.y = val;
      msg.frameW = col;
      msg.height = row;
      msg.image = icons;
      msg.textColor = flash;
      msg.textColor2 = color;
      msg.started = false;
      // Messages with hp set go to bonusList and reset cooldown to 12; all others go to
      // messageQueue.
      if(hp) {
         bonusList.add(msg);
         this.cooldown = 12;
         return;
      }
      messageQueue.add(msg);
   }

   public final void renderEffect(PlayerSprite img, int color) {
      switch(color) {
         case 0:
            return;
         case 1:
            return;
         case 2:
            return;
         case 3:
            int count = img.getOffsetY(0);
            int leaderPlaced = 0;

            for(int i = 0; i < count; i++) {
               SaveSlots shot;
               (shot = new SaveSlots(img.getSheet(), img.x, img.y)).level = -12;
               shot.offsetX = 0;
               shot.accelY = -count / count * (count - 1);
               shot.speedX = 0;
               shot.speedY = i * count / count;
               shot.offsetY = 0;
               shot.originX = 0;
               shot.damage = img.damage;
               shot.element = img.element;
               shot.rotation = color;
               shot.targetIndex = this.enemySprites.indexOf(img);
               // The first projectile is marked as leader and its slot is repeated
               if(leaderPlaced == 0) {
                  shot.flipped2 = true;
                  leaderPlaced = 1;
                  // Stepping i back makes the loop run count + 1 times. With count 3 there are
                  // four shots, and the leader and the next shot both get speedY 0.
                  i--;
               }

               this.effectSprites.add(shot);
               battleSprites.add(shot);
            }
            break;
         default:
            break;
      }
   }

  private int calculateDamage( Monster attacker, Monster target )
  {
    CommandList skillEffects = null;
    int[] baseEffect = null;
    target.posY = target.y;
    int power;

    if( attacker.mp != 1 && attacker.mp != 2 )
    {
      power = attacker.getCooldown();
      if( attacker.mp == 2 )
        power = attacker.getSpeed();
      skillEffects = GameState.skillData.makeItems( attacker.spawnX, attacker.range );
    } else {
      power = attacker.getSpeed();
    }

    // Outside autoBattle this clears ended before it is read below. flashRequest then stays
    // unset, and an effect whose type is 2 can never apply.
    if( !this.autoBattle )
      target.ended = false;

    if( skillEffects != null )
      baseEffect = (int[]) skillEffects.get( 0 );

    // some hero equipment pierces more of the target's defence
    int multiplier = 10;

    if( attacker.heroSide
    && ( ((Hero)attacker.owner).getEquip( 0 ) == 119
    || ((Hero)attacker.owner).getEquip( 0 ) == 117 ) )
      multiplier = 15;

    int damage;

    switch( attacker.mp )
    {
      case 1:
      case 2:
        damage = percentOf( percentOf( power - target.getRange(), rollDamage( attacker, target ) ), 50 );
        break;

      default:
        damage =
        ( power - ( target.getRange() * 100 - target.getRange()
        * GameState.skillData.getRate( attacker.spawnX ) * multiplier / 10 ) / 100 )
        * baseEffect[2]
        * rollDamage( attacker, target )
        / 100 / baseEffect[3] * Utils.randomInt( 90, 110 ) /
        10000;

        if( damage <= 0 )
          damage = 1;
        break;
    }

    if( target.animationStep == 3 )
    {
      target.animationStep = 7;
      target.hitboxes[2] = null;
    }

    int element;

    if( attacker.mp != 1 )
      element = GameState.skillData.getDropId( attacker.spawnX );
    else
      element = attacker.owner.getFrameIndex();

    Monster defender = target;
    int multiplier2;

    switch( element )
    {
      case 1:
        multiplier2 = defender.owner.getFrameIndex() == 2 ? 120 : defender.owner.getFrameIndex() == 4 || defender.owner.getFrameIndex() == 6 ? 85 : 100;
        break;

      case 2:
        multiplier2 = defender.owner.getFrameIndex() == 5 ? 120 : defender.owner.getFrameIndex() == 1 || defender.owner.getFrameIndex() == 6 ? 85 : 100;
        break;

      case 3:
        multiplier2 = defender.owner.getFrameIndex() == 4 ? 120 : defender.owner.getFrameIndex() == 5 || defender.owner.getFrameIndex() == 6 ? 85 : 100;
        break;

      case 4:
        multiplier2 = defender.owner.getFrameIndex() == 1 ? 120 : defender.owner.getFrameIndex() == 3 || defender.owner.getFrameIndex() == 6 ? 85 : 100;
        break;

      case 5:
        multiplier2 = defender.owner.getFrameIndex() == 3 ? 120 : defender.owner.getFrameIndex() == 2 || defender.owner.getFrameIndex() == 6 ? 85 : 100;
        break;

      case 6:
        multiplier2 = defender.owner.getFrameIndex() == 6 ? 100 : 120;
        break;

      default:
        multiplier2 = 100;
    }

    damage = damage * multiplier2 / 100; //--- multiplier based on slot ---

    int forced = 0;
    int[] forcedEffect = new int[1];
    boolean instantKill = false;

    if( !target.flying && target.atkMax >= attacker.defense - 1 )
    {
      if( attacker.heroSide && !target.heroSide )
        switch( ((Hero)attacker.owner).getEquip( 0 ) )
        {
          case 110:
            if( !((Enemy)target.owner).ranged )
            {
              if( Utils.randomInt( 0, 100 ) < 50 )
                forced = 1;

              forcedEffect = new int[]
                { 3, 1, 100, 3 };
            }
            break;

          case 114:
            forced = 1;
            forcedEffect = new int[]
              { 4, 1, 100, 2 };
            break;

          case 118:
            if( ((Enemy)target.owner).ranged )
              break;
            if( Utils.randomInt( 0, 100 ) < 15 )
            {
              damage = 99999;
              instantKill = true;
            }
            break;

          case 119:
            if( ((Enemy)target.owner).ranged )
              break;
            damage = 99999;
            instantKill = true;
            break;
        }
      else
        if( !attacker.heroSide && target.heroSide )
          switch( ((Hero)target.owner).getEquip( 0 ) )
          {
            case 113:
            case 119:
              forced = 1;
              forcedEffect = null;
              break;
          }
    }

    if( target.atkMax >= attacker.defense - 1 )
    {
      boolean applyEffect = false;

      if( target.ended )
        this.flashRequest = true;

      int[] effect = new int[1];

      if( forced != 0 )
      {
        if( forcedEffect != null )
        {
          applyEffect = true;
          effect = forcedEffect;
        }
      }
      else if( skillEffects != null && skillEffects.size() > 1 )
      {
        effect = (int[]) skillEffects.get( 1 );

        if( Utils.randomInt( 0, 100 ) < effect[2] )
        {
          applyEffect = true;

          if( effect[1] == 2 && !target.ended )
            applyEffect = false;
        }
      }

      switch( target.health )
      {
        case 10:
        case 13:
        case 21:
        case 22:
          if( attacker.mp != 2 && attacker.mp != 1 )
            applyEffect = false;
          break;

        case 11:
        case 12:
        case 20:
        case 23:
          if( attacker.mp == 2 || attacker.mp == 1 )
            applyEffect = false;
          break;
      }

      if( applyEffect && !target.flying )
      {
        if( !target.invincible )
          target.stunned = true;

        this.prepareSkill( effect[0], attacker, target );
        if( target.animationStep != 7 )
        {
          bonusList.clear();
          drawStatusText( target );
        }
      }
    }

    if( !instantKill && ( attacker.owner.typeId == 1001 || attacker.owner.typeId == 1004 ) && attacker.mp == 1 )
      damage /= 2;

    if( target.alive )
      damage = 1;

    ++this.actionCount;

    if( target.flying )
      return -999;
    else
      if( damage <= 0 )
        return 1;

    return damage;
  }

  private void addStatusIcon( int effectType, Monster monster )
  {
    if( effectType == 7 )
      return;

    int startX = monster.x;
    int startY = monster.posY - ( monster.airborne ? heightOffset : 0 ) - monster.getOffsetY( monster.getFrame() ) / 2;
    int column = 0;
    int row = 0;

    switch( effectType )
    {
      case 1:
        column = 2;
        row = 4;
        break;

      case 2:
        column = 0;
        row = 1;
        break;

      case 3:
        column = 0;
        row = 0;
        break;

      case 4:
        column = 0;
        row = 2;
        break;

      case 5:
        column = 2;
        row = 3;
        monster.setAnimation( 6 );
        break;
    }

    addEffect( estateEffect, startX, startY, monster.x, monster.y + 10, true, false, column, row, 0, 0, 0, battleSprites.indexOf( monster ), -200, -16, 12 );
  }

  private void prepareSkill( int effectType, Monster attacker, Monster target )
  {
    if( !target.alive && effectType != 7 )
    {
      // number of turns the effect lasts
      int duration = 0;

      if( attacker.mp == 1 )
      {
        switch( effectType )
        {
          case 1:
          case 2:
          case 4:
            duration = 3;
            break;

          case 3:
            duration = 2;
            break;

          case 5:
            duration = 1;
            break;
        }
      } else {
        CommandList skillEffects;

        if( ( skillEffects = GameState.skillData.makeItems( attacker.spawnX, attacker.range ) ) != null && skillEffects.size() > 1 )
          duration = ((int[]) skillEffects.get( 1 ))[3];
      }

      switch( effectType )
      {
        case 1:
          target.hitboxes[0] = null;
          target.hitboxes[0] = new int[duration];
          for( int i = 0; i < target.hitboxes[0].length; i++ )
            target.hitboxes[0][i] = percentOf( target.owner.maxHp, 3 * ( i + 1 ) );
          target.animationStep = 1;
          return;

        case 2:
          target.hitboxes[1] = null;
          target.hitboxes[1] = new int[duration];
          target.animationStep = 2;
          return;

        case 3:
          target.hitboxes[2] = null;
          target.hitboxes[2] = new int[duration];
          for( int i = 0; i < target.hitboxes[2].length; i++ )
          {
            target.hitboxes[2][i] = percentOf( target.owner.maxMp, 5 );
            if( target.hitboxes[2][i] <= 1 )
              target.hitboxes[2][i] = 1;
          }
          target.animationStep = 3;
          return;

        case 4:
          target.hitboxes[3] = null;
          target.hitboxes[3] = new int[3];
          target.hitY = -percentOf( target.getRange(), 30 );
          for( int i = 0; i < target.hitboxes[3].length; i++ )
          {
            target.hitboxes[3][i] = percentOf( target.owner.maxHp, 2 );
            if( target.hitboxes[3][i] <= 1 )
              target.hitboxes[3][i] = 1;
          }
          target.animationStep = 4;
          return;

        case 5:
          target.hitboxes[4] = null;
          target.hitboxes[4] = new int[duration];
          for( int i = 0; i < target.hitboxes[4].length; i++ )
            target.hitboxes[4][i] = 0;
          target.animationStep = 5;
          break;
      }
      return;
    }
  }

  /**
   * Depth y+1 draws just behind y+10. Each effect goes into both lists; removal is driven from
   * effectSprites by updateEffects.
   */
  private void spawnHitEffect( Monster monster, boolean nearDepth )
  {
    SaveSlots effect;

    if( nearDepth )
    {
      int startX = monster.posX;
      int startY = monster.posY - monster.getOffsetY( 0 ) / 2;
      ( effect = new SaveSlots( backLayer, startX, startY ) ).y = monster.y + 1;
      if( monster.airborne )
        effect.posY -= heightOffset;
      effect.active = true;
    } else {
      int startX = monster.posX;
      int startY = monster.posY - monster.getOffsetY( 0 ) / 2;
      ( effect = new SaveSlots( backLayer, startX, startY ) ).y = monster.y + 10;
      if( monster.airborne )
        effect.posY -= heightOffset;
      effect.active = true;
    }

    effect.setMode( (byte) 2 );
    effect.setSequence( 0, (byte) 2 );
    effect.level = -10;
    effectSprites.add( effect );
    battleSprites.add( effect );
  }

  private void updateEffects()
  {
    removeDeadUnits( effectSprites );

    for( int i = 0; i < effectSprites.size(); i++ )
    {
      SaveSlots effect;

      switch( ( effect = (SaveSlots) effectSprites.get( i ) ).level )
      {
        case -18:
        case -14:
          if( effect.visible )
          {
            // thrown in an arc until it lands
            effect.timer++;
            if( effect.timer == 1 )
            {
              effect.speedX = effect.frameHeight;
              effect.speedY = effect.offsetX;
              break;
            }
            if( effect.timer > 0 )
            {
              effect.posX += effect.speedX;
              effect.halfHeight -= effect.speedY;
              effect.speedY += 2;
              if( effect.halfHeight <= 0 )
                effect.score = 11;
            }
            break;
          }

          effect.timer++;
          if( effect.timer == 1 )
          {
            effect.speedY = effect.offsetX;
            break;
          }
          if( effect.timer > 0 )
          {
            if( elapsedTicks % 2L == 0L )
            {
              effect.halfHeight -= effect.speedY;
              effect.speedY++;
            }
            if( effect.timer > 10 )
              effect.score = 11;
          }
          break;

        case -16:
          effect.timer++;
          if( effect.timer > effect.amount )
            effect.score = 11;
          break;

        case -11:
          effect.timer++;
          if( effect.timer == 1 )
          {
            effect.speedX = effect.frameHeight;
            effect.speedY = effect.offsetX;
            break;
          }
          if( effect.timer > 0 )
          {
            effect.posX += effect.speedX;
            effect.halfHeight -= effect.speedY;
            effect.speedY++;
            if( effect.timer > 9 )
              effect.score = 11;
          }
          break;

        case -10:
          if( effect.isFinished() )
            effect.score = 11;
          break;
      }
    }
  }

  private static void releaseSprites( final CommandList sprites )
  {
    for( int i = 0; i < sprites.size(); i ++ )
    {
      Monster monster = (Monster) sprites.get( i );
      battleSprites.add( monster );
    }
  }

  public final void reset()
  {
    int index;

    if( autoBattle ) bonusCount = 0;
    if( this.heroSprites != null )
    {
      for( index = 0; index < this.heroSprites.size(); ++index )
      {
        MonsterSprite sprite;
        ( sprite = (MonsterSprite)this.heroSprites.get( index ) ).heroRecord.frame = sprite.originalSlot;

        if( sprite.animationStep != 2 )
        {
          sprite.animationStep = 7;
          sprite.owner.state = 7;
        } else {
          sprite.animationStep = 7;
          sprite.owner.state = 2;
        }

        sprite.getSheet().release();
      }

      this.heroSprites.clear();
      this.heroSprites = null;
    }

    if( this.enemySprites != null )
    {
      for( index = 0; index < this.enemySprites.size(); ++index )
      {
        PlayerSprite sprite;
        ( sprite = (PlayerSprite) this.enemySprites.get( index ) ).enemyRecord.frame = sprite.originalSlot;
        sprite.animationStep = 7;
        sprite.owner.state = 7;

        if( sprite.getSheet() != null )
          sprite.getSheet().release();
      }

      this.enemySprites.clear();
      this.enemySprites = null;
    }

    if( messageQueue != null )
    {
      messageQueue.clear();
      messageQueue = null;
    }

    if( this.dropList != null )
    {
      this.dropList.clear();
      this.dropList = null;
    }

    if( this.backLayer != null )
    {
      this.backLayer.release();
      this.estateEffect.release();
      this.damagePool.release();
      this.labelPool.release();
    }

    if( this.bgAnim != null )
    {
      this.bgAnim.release();
      this.bgAnim = null;
    }

    this.background = null;
    buffImage = null;
    this.cursorImage2 = null;
    this.actionIcons = null;
    bgImage = null;
    this.cursorImage = null;
    spriteSheet = null;
    iconImage = null;
    this.panelHeight = this.panelTop;
    this.scrollOffset = 0;

    this.phase = DRAGON_PHASE;
  }

	public final void update(KeyState keystate)
	{
		if ((fastForward || autoBattle) && !dream.GameState.speedIcon.isActive())
			dream.GameState.speedIcon.activate();
		if (battleOver)
		{
			return;
		}
		else
		{
			dream.GameState.messages.updateNoteBox();
			removeDeadUnits(enemySprites);
			removeDeadUnits(heroSprites);
			if (owner.paused || owner.dialogOpen)
			{
				updateEffects();
				return;
			}
			
			// phase machine
			switch (phase2)
			{
			default:
				break;

			case 7: // '\007'
				if (elapsedTicks == 1L)
					owner.startTransition(screenHeight / 20, 0, 0, 0);
				if (owner.transitionTick + 6 > owner.transitionEnd)
					begin(11);
				break;

			case 4: // '\004'
				if (elapsedTicks == 1L)
				{
					countdown = 18;
					exiting = true;
					break;
				}
				
				// The exit waits until countdown, set to 18 on the first tick, has come down to
				// 1 or below.
				if (elapsedTicks > 1L && countdown <= 1)
				{
					reset();
					// battleOver makes every later update return at once. The static fields below
					// outlive this battle, so they are reset here.
					battleOver = true;
					debugMode = false;
					exiting = false;
					colorTable = null;
					colorWhite = 16777215;
					alpha = 255 - 128;
					phase2 = 7;
					dream.GameState.nextState = 37;
					keystate.reset();
					return;
				}
				break;
				
			case 3: // '\003'
				switch (elapsed)
				{
				case 1: // '\001'
					if (messageQueue.size() == 0)
					{
						for (int i = 0; i < heroSprites.size(); i++)
						{
							MonsterSprite monstersprite = (MonsterSprite) heroSprites.get(i);
							if (monstersprite.score == 8)
								monstersprite.exp = 0;
							showText(false, (new StringBuffer()).append(monstersprite.heroRecord.name).append(
									"Kinh nghiệm +").append(monstersprite.exp).toString(), 16777215, 16777215);
						}

					}
					if (elapsedTicks > 12L || keystate.isPressed(4128) && elapsedTicks > 4L)
					{
						messageQueue.clear();
						for (int j = 0; j < heroSprites.size(); j++)
						{
							MonsterSprite monstersprite2 = (MonsterSprite) heroSprites.get(j);
							monstersprite2.heroRecord.dialog.clear();
							CommandList arraylist = monstersprite2.heroRecord.gainExp(monstersprite2.exp);
							if (arraylist != null)
							{
								for (int j2 = 0; j2 < arraylist.size(); j2++)
									showText(false, (String) arraylist.get(j2), 16777215, 16777215);
							}
						}

						if (messageQueue.size() > 0)
						{
							elapsedTicks = 0L;
							elapsed = 3;
							return;
						}
						heroSprites.cursor = 0;
						for (int k = 0; k < heroSprites.size(); k++)
						{
							MonsterSprite monstersprite3 = (MonsterSprite) heroSprites.get(k);
							String lines[] = monstersprite3.heroRecord.getLevelUpMessages();
							if (lines != null)
							{
								for (int i1 = 0; i1 < lines.length; i1++)
								{
									if (lines[i1] != null)
									{
										if (messageQueue.size() == 0)
											showActionResult(false, monstersprite3);
										showText(false, lines[i1], 16777215, 16777215);
									}
								}

							}
							// The pass stops at the first monster that produced text and records
							// it in heroSprites.cursor. Steps 3 and 4 then poll every monster again
							// from 0.
							if (messageQueue.size() > 0)
							{
								heroSprites.cursor = k;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.cursor = 0;
					}
					break;

				case 2: // '\002'
					if (messageQueue.size() == 0)
					{
						if (dropList.cursor == 0)
						{
							showText(false, "Nhận tiền", 16777215, 16777215);
							drawDodge(bonusCount);
						}
						if (dropList.size() > 0)
						{
							showText(false, "Nhận đạo cụ", 16777215, 16777215);
							int first;
							// Items are shown four per page, starting from dropList.cursor. With 10
							// drops the pages are 0-3, 4-7 and 8-9. The money line appears only on
							// the first page.
							for (int l = first = dropList.cursor; l < (first + 4 <= dropList.size() ? first + 4 : dropList.size()); l++)
							{
								int drop[] = (int[]) dropList.get(l);
								int yColor = 16777215;
								switch (dream.GameState.equipment.getSubtype(drop[0]))
								{
								case 1: // '\001'
								case 2: // '\002'
								case 3: // '\003'
									yColor = dream.GameConfig.TEXT_COLORS[dream.GameState.equipment.getSubtype(drop[0])];
									break;
								}
								if (drop[1] > 1)
									showText(false, (new StringBuffer()).append(dream.GameState.itemName(drop[0])).append(" x ")
											.append(drop[1]).toString(), yColor, 16777215);
								else
									showText(false, dream.GameState.itemName(drop[0]), yColor, 16777215);
								dropList.cursor++;
							}

						}
					}
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						if (dropList.cursor >= dropList.size())
						{
							for (int i3 = 0; i3 < heroSprites.size(); i3++)
							{
								MonsterSprite monstersprite4;
								(monstersprite4 = (MonsterSprite) heroSprites.get(i3)).owner.state = (byte) monstersprite4.animationStep;
								
								if (monstersprite4.score == 8)
								{
									monstersprite4.setAnimation(0);
									monstersprite4.heroRecord.hp = 1;
								}
							}

							for (int j3 = 0; j3 < dropList.size(); j3++)
								dream.GameState.addItem(((int[]) dropList.get(j3))[0], ((int[]) dropList.get(j3))[1]);

							messageQueue.clear();
							debugMode = true;
							phase2 = 7;
							elapsedTicks = 0L;
						} else
						{
							messageQueue.clear();
						}
					}
					break;

				case 3: // '\003'
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						messageQueue.clear();
						heroSprites.cursor = 0;
						for (int k1 = 0; k1 < heroSprites.size(); k1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) heroSprites.get(k1);
							String as2[] = monstersprite.heroRecord.getLevelUpMessages();
							for (int k2 = 0; k2 < as2.length; k2++)
							{
								if (as2[k2] != null)
								{
									if (messageQueue.size() == 0)
										showActionResult(false, monstersprite);
									showText(false, as2[k2], 16777215, 16777215);
								}
							}

							if (messageQueue.size() > 0)
							{
								heroSprites.cursor = k1;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.cursor = 0;
					}
					break;

				case 4: // '\004'
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						messageQueue.clear();
						heroSprites.cursor = 0;
						for (int l1 = 0; l1 < heroSprites.size(); l1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) heroSprites.get(l1);
							String lines[] = monstersprite.heroRecord.getLevelUpMessages();
							for (int l2 = 0; l2 < lines.length; l2++)
							{
								if (lines[l2] != null)
								{
									if (messageQueue.size() == 0)
										showActionResult(false, monstersprite);
									showText(false, lines[l2], 16777215, 16777215);
								}
							}

							if (messageQueue.size() > 0)
							{
								heroSprites.cursor = l1;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.cursor = 0;
					}
					break;
				}
				break;
				
			// Enemy's turn
			case 6: // '\006'
				int k3 = 5;
				for (int i4 = 0; i4 < enemySprites.size(); i4++)
				{
					if (((PlayerSprite) enemySprites.get(i4)).animationStep != 7)
					{
						k3 = 20;
						break;
					}
				}
				
				if (elapsedTicks == 1L)
				{
					messageQueue.clear();
					if (!finished)
						showText(false, "Hành động của kẻ thù", 16777215, 16777215);
					for (int j4 = 0; j4 < heroSprites.size(); j4++)
					{
						MonsterSprite monstersprite5 = (MonsterSprite) heroSprites.get(j4);
						if (monstersprite5.score != 8)
						{
							monstersprite5.onGround = false;
							monstersprite5.state = 0;
							phase = 5;
							heroSprites.cursor = 0;
						}
					}

					resetTurn(enemySprites);
					for (int k4 = 0; k4 < enemySprites.size(); k4++)
					{
						PlayerSprite playersprite = (PlayerSprite) enemySprites.get(k4);
						// With enemyAutoAttack on in manual play, the first monster prepares skill 4
						// against every player.
						if (enemyAutoAttack && !autoBattle)
						{
							((Monster) heroSprites.get(0)).mp = 1;
							prepareSkill(4, (Monster) heroSprites.get(0), playersprite);
						}
						advanceContinue(playersprite);
					}

					applyUnitEffects(enemySprites);
				} else
				if (elapsedTicks == (long)k3)
				{
					if (finished)
					{
						System.out.println((new StringBuffer()).append("Fight::udpate() waitTime = ").append(k3).toString());
						finished = false;
						phase2 = 5;
						elapsedTicks = 0L;
						canAct = true;
						return;
					}
				} else
				if (elapsedTicks > (long)k3)
				{
					phase2 = 1;
					elapsedTicks = 0L;
					canAct = false;
				}
				break;

			// Player's turn
			case 5: // '\005'
				int l4 = 5;
				boolean flag = false;
				for (int i5 = 0; i5 < heroSprites.size(); i5++)
				{
					if (((MonsterSprite) heroSprites.get(i5)).animationStep != 7)
					{
						l4 = 15;
						break;
					}
					if (((MonsterSprite) heroSprites.get(i5)).animFrames != null)
						flag = true;
				}

				if (elapsedTicks == 1L)
				{
					messageQueue.clear();
					showText(false, "Hành động của chúng tôi", 16777215, 16777215);
					for (int j5 = 0; j5 < enemySprites.size(); j5++)
					{
						PlayerSprite playersprite2 = (PlayerSprite) enemySprites.get(j5);
						playersprite2.state = 0;
						playersprite2.onGround = false;
					}

					phase = 5;
					resetTurn(heroSprites);
					for (int j1 = 0; j1 < heroSprites.size(); j1++)
						advanceContinue((Monster) heroSprites.get(j1));

					selectFirstReadyMonster();
					for (int k5 = 0; k5 < enemySprites.size(); k5++)
						prepareEnemy((PlayerSprite) enemySprites.get(k5));

				} else
				if (elapsedTicks == (long)l4)
				{
					if (flag)
					{
						applyUnitEffects(heroSprites);
						selectFirstReadyMonster();
					}
					for (int l5 = 0; l5 < enemySprites.size(); l5++)
					{
						PlayerSprite playersprite3 = (PlayerSprite) enemySprites.get(l5);
						if (playersprite3.enemyRecord.typeId == 3001)
						{
							if (playersprite3.scriptPos == playersprite3.enemyRecord.skills.size())
							{
								messageQueue.clear();
								dream.GameState.messages.showMessage((new StringBuffer()).append(playersprite3.enemyRecord.name).append("Vào một hòn đá")
										.toString(), 15, true);
								playersprite3.boss = true;
								playersprite3.health = 99;
							} else
							{
								playersprite3.health = 0;
								playersprite3.enemyRecord.skills.cursor = playersprite3.scriptPos;
								playersprite3.spawnX = ((int[]) playersprite3.enemyRecord.skills.get(playersprite3.enemyRecord.skills.cursor))[0];
								if (dream.GameState.skillData.getType(playersprite3.spawnX) == 1)
								{
									pickRandomTargets(1);
									for (int i6 = 0; i6 < heroSprites.size(); i6++)
									{
										if (((Monster) heroSprites.get(i6)).selected)
											playersprite3.lastX = i6;
									}

									messageQueue.clear();
									dream.GameState.messages.showMessage((new StringBuffer()).append(playersprite3.enemyRecord.name).append("Đối với")
											.append(((MonsterSprite) heroSprites.get(playersprite3.lastX)).heroRecord.name)
											.toString(), 15, true);
								} else
								{
									playersprite3.lastX = -1;
								}
							}
							playersprite3.scriptPos = (playersprite3.scriptPos + 1)
									% (playersprite3.enemyRecord.skills.size() + 1);
						}
					}

				} else
				if (elapsedTicks > (long)l4)
				{
					for (int j6 = 0; j6 < heroSprites.size(); j6++)
					{
						Monster monster2 = (Monster) heroSprites.get(j6);
						if (monster2.animationStep == 9)
						{
							phase2 = 8;
							elapsedTicks = 0L;
							canAct = true;
							monster2.state = 0;
							heroSprites.cursor = 0;
							return;
						}
					}

					phase2 = 1;
					for (int k6 = 0; k6 < heroSprites.size(); k6++)
					{
						MonsterSprite monster3 = (MonsterSprite) heroSprites.get(k6);
						monster3.kind = (byte)dream.GameState.equipment.getType(monster3.heroRecord.equipIds[0]);
					}

					canAct = true;
					elapsedTicks = 0L;
					messageQueue.clear();
				}
				break;
				
			// Initialize
			case 0:
				if (elapsedTicks == 0L)
					owner.startTransition(screenHeight / 20, 0, 0, 1);
				if (!owner.transitioning)
				{
					if (autoBattle)
					{
						phase2 = 2;
					} else
					{
						phase2 = 5;
					}
				}
				break;
				
			// Auto battle
			case 2:
				for (int i = 0; i < heroSprites.size();)
				{
					MonsterSprite monster = (MonsterSprite) heroSprites.get(i);
					updateMonsterBonus(monster, 6);
					i++;
				}
				for (int j = 0; j < enemySprites.size(); j++)
				{
					distributeBonus((PlayerSprite) enemySprites.get(j), -8);
				}
				switch (actionPhase)
				{
				default:
					break;

				case 1: // '\001'
					if (heroAttacks)
					{
						updateState((MonsterSprite) heroSprites.get(heroSprites.cursor));
						break;
					}
					dispatchState((PlayerSprite) enemySprites.get(enemySprites.cursor));
					if (((PlayerSprite) enemySprites.get(enemySprites.cursor)).onGround)
					{
						actionPhase = 0;
					}
					break;

				case 2: // '\002'
					boolean flag3 = true;
					for (int j4 = 0; j4 < battleSprites.size(); j4++)
					{
						Monster monster7;
						if (!(monster7 = (Monster) battleSprites.get(j4)).isEffect && monster7.score == 6)
						{
							flag3 = false;
							break;
						}
					}

					if (flag3)
					{
						actionPhase = 0;
					}
					break;
					
				case 3: // '\003'
					MonsterSprite monster2 = (MonsterSprite) heroSprites.get(heroSprites.cursor);
					switch (phase)
					{
					case 2: // '\002'
						handleUnitInput(monster2, keystate);
						break;

					case 4: // '\004'
						handleSkillInput(dream.GameState.items, monster2, keystate);
						break;

					case 5: // '\005'
						handleTargetInput(monster2, keystate);
						break;

					case 6: // '\006'
						handleSkillInput(monster2.heroRecord.skills, monster2,
								keystate);
						break;

					case 1: // '\001'
						handleEnemyInput(monster2, keystate);
						break;

					case 0: // '\0'
						handleActionInput(monster2, keystate);
						break;

					default:
					   	break;
					}
					break;
				}
				break;
				
			case 1: // '\001'
				for (int i = 0; i < heroSprites.size() && ((MonsterSprite) heroSprites.get(i)).score == 8; i++)
				{
					if (i == heroSprites.size() - 1)
					{
						if (!battleContinues)
						{
							phase2 = 4;
							elapsedTicks = 0L;
							messageQueue.clear();
							// When canRetry is set, a defeat still goes through the result
							// screens, but with no experience, money or drops.
							if (canRetry)
							{
								phase2 = 3;
								bonusCount = 0;
								for (int j = 0; j < heroSprites.size(); j++)
									((MonsterSprite) heroSprites.get(j)).exp = 0;
								dropList = new CommandList();
								autoScroll = false;
								timer = 0;
								clearBoard = false;
								clearBackRequest = false;
								phase2 = 3;
								elapsed = 1;
								elapsedTicks = 0L;
								clearBoard = false;
								clearBackRequest = false;
								timer = 0;
								messageQueue.clear();
								bonusList.clear();
								resetTurn(heroSprites);
								showText(false, "Không thách thức", 16777215, 16777215);
							}
						} else
						{
							// A revive restores every member in full and clears their status
							// counters. battleContinues is reset below, so it works once.
							for (int j = 0; j < heroSprites.size(); j++)
							{
								MonsterSprite member = (MonsterSprite) heroSprites.get(j);
								member.heroRecord.hp = member.heroRecord.maxHp;
								member.heroRecord.mp = member.heroRecord.maxMp;
								member.frame = 0;
								member.dead = true;
								spawnHitEffect(member, j, member, 0);
								member.dead = false;
								member.score = 0;
								messageQueue.clear();
								member.guarding = false;
								member.setAnimation(0);
								member.animationStep = 7;
								phase = 5;
								member.onGround = false;
								member.animationStep = 7;
								member.stunned = false;
								member.attacking = false;
								member.hitX = 0;
								member.hitW = 0;
								member.hitY = 0;
								if (((Hero) member.owner).getEquip(0) == 119 || ((Hero) member.owner).getEquip(0) == 115)
									fillSlotArray(new int[] { 1, 1, 1, 100, 10 }, 1, (Monster) heroSprites.get(j), 500000);
							}
							canAct = true;
							resetTurn(heroSprites);
							resetTurn(enemySprites);
							for (int j = 0; j < effectSprites.size(); j++)
							{
								SaveSlots projectile = (SaveSlots) effectSprites.get(j);
								projectile.score = 11;
								battleSprites.add(projectile);
							}
							clearBackRequest = false;
							clearBoard = false;
							battleContinues = false;
							fadeColor = 16777215;
							resetTimer(false);
						}
					}
				}
				updateTurn();
				handleInput(keystate);
				if (enemySprites.size() <= 0)
				{
					autoScroll = false;
					timer = 0;
					clearBoard = false;
					clearBackRequest = false;
					phase2 = 3;
					elapsed = 1;
					elapsedTicks = 0L;
					clearBoard = false;
					clearBackRequest = false;
					timer = 0;
					messageQueue.clear();
					bonusList.clear();
					resetTurn(heroSprites);
				}
				break;
				
			case 8:
				if (canAct)
				{
					if (heroSprites.cursor < heroSprites.size())
					{
						Monster actor = (Monster) heroSprites.get(heroSprites.cursor);
						switch (actor.state)
						{
						case 0:
						{
							CommandList list;
							if (actor.heroSide)
								list = heroSprites;
							else
								list = enemySprites;
							if (actor.animationStep == 9 && actor.score != 8)
							{
								// pick the nearest living neighbour in a random direction
								list.targetIndex = list.cursor;
								if (Utils.randomInt(0, 100) < 50)
								{
									list.targetIndex = --list.targetIndex < 0 ? list.size() - 1 : list.targetIndex;
									while (list.targetIndex != list.cursor && ((Monster) list.get(list.targetIndex)).score == 8)
										list.targetIndex = --list.targetIndex < 0 ? list.size() - 1 : list.targetIndex;
								} else
								{
									list.targetIndex = ++list.targetIndex > list.size() - 1 ? 0 : list.targetIndex;
									while (list.targetIndex != list.cursor && ((Monster) list.get(list.targetIndex)).score == 8)
										list.targetIndex = ++list.targetIndex > list.size() - 1 ? 0 : list.targetIndex;
								}
								if (list.cursor == list.targetIndex)
								{
									phase2 = 1;
									actor.width = 0;
									resetUnits(list);
									break;
								}
								actor.mp = 1;
								messageQueue.clear();
								actor.state = 2;
								actor.width = 0;
								resetUnits(list);
								break;
							}
							if (list.cursor < list.size() - 1)
							{
								list.cursor++;
								break;
							}
							phase2 = 1;
							actor.width = 0;
							resetUnits(list);
							break;
						}

						case 1:
							if (heroSprites.cursor < heroSprites.size())
							{
								heroSprites.cursor++;
								break;
							}
							phase2 = 1;
							heroSprites.cursor = 0;
							phase = 5;
							break;

						case 2:
							takeTurn(actor);
							break;

						default:
							break;
						}
						break;
					}
					messageQueue.clear();
					heroSprites.cursor = 0;
					phase2 = 1;
					return;
				}
				break;
			}
			
			updateEffects();
			elapsedTicks++;
			return;
		}
	}

    public final void begin(int battleId)
    {
        elapsedTicks = 0L;
        battleOver = true;
        exiting = false;
        dream.GameState.battleId = battleId;
        reset();
    }

    private void drawSprite(Graphics g, Image image, int x, int y, int index, boolean playerSide)
    {
        if (!playerSide) index += 5;
        Utils.drawImageWithRect(g, image, x - spriteFrames[index][2] / 2, y - spriteFrames[index][3] / 2, spriteFrames[index]);
    }

    private void drawSelectionArrow(Graphics g, Monster m)
    {
        if (this.heroSprites.size() <= 0)
        {
            return;
        }
        int cx = m.posX;
        int cy = m.posY - m.getOffsetY(0) - 30 - (int) (GameClock.elapsedTicks % 4L - 2);
        if (this.cursorImage2 != null)
        {
            Utils.drawImageRegion(g, this.cursorImage2, cx, cy, 54, 82, 14, 19);
        }
    }

    private void drawSelectionArrowOffset(Graphics g, Monster m)
    {
        if (this.enemySprites.size() <= 0)
        {
            return;
        }
        int cx = m.posX;
        // This matches drawSelectionArrow but checks enemySprites and lifts tall units by
        // heightOffset.
        int cy = m.posY - m.getOffsetY(0) - (m.airborne ? GameClock.heightOffset : 0) - 30 - (int) (GameClock.elapsedTicks % 4L - 2);
        if (this.cursorImage2 != null)
        {
            Utils.drawImageRegion(g, this.cursorImage2, cx, cy, 54, 82, 14, 19);
        }
    }

    private void handleInput(KeyState k)
    {
        if (this.heroSprites.size() < 0)
        {
            return;
        }
        if (!this.canAct)
        {
            return;
        }
        // The unit under the heroSprites cursor decides the handler. State 0 dispatches on
        // phase, state 1 looks for the next unit, and state 2 finishes the turn.
        MonsterSprite m = (MonsterSprite) this.heroSprites.get(this.heroSprites.cursor);
        switch (m.state)
        {
            case 0:
                switch (this.phase)
                {
                    case 0:
                        this.handleActionInput(m, k);
                        return;
                    case 1:
                        this.handleEnemyInput(m, k);
                        return;
                    case 2:
                        this.handleUnitInput(m, k);
                        return;
                    case 3:
                        return;
                    case 4:
                        this.handleSkillInput(dream.GameState.items, m, k);
                        return;
                    case 5:
                        this.handleTargetInput(m, k);
                        return;
                    case 6:
                        this.handleSkillInput(m.heroRecord.skills, m, k);
                        return;
                }
                return;
            case 1:
                for (int i = 0; i < this.heroSprites.size(); ++i)
                {
                    Monster e = (Monster) this.heroSprites.get(i);
                    if (e.score == 8)
                    {
                        e.onGround = true;
                        continue;
                    }
                    if (!e.onGround)
                    {
                        this.heroSprites.cursor = i;
                        this.phase = 5;
                        return;
                    }
                }
                this.phase2 = 6;
                GameClock.elapsedTicks = 0;
                return;
            case 2:
                this.updateState(m);
                return;
        }
    }

    private static void tickCounter(Monster m)
    {
        if (m.frameCount > 1)
        {
            --m.frameCount;
            m.state = 0;
            return;
        }
        m.onGround = true;
    }

    private static void moveCursorBack(CommandList list, boolean dummy)
    {
        if (list.size() <= 0) return;

        list.cursor--;
        if (list.cursor < 0) list.cursor = list.size() - 1;

        if (list.cursor == list.size() - 1)
        {
            list.lastIndex = list.size() - 1;
            list.firstIndex = (list.lastIndex - list.visibleRows + 1 > 0) ? list.lastIndex - list.visibleRows + 1 : 0;
        }
        else if (list.cursor < list.firstIndex)
        {
            list.firstIndex--;
            list.lastIndex--;
        }
    }

    private static void initScroll(CommandList list, int visible)
    {
        list.visibleRows = visible;
        list.firstIndex = 0;
        list.lastIndex = ((list.firstIndex + list.visibleRows - 1 > list.size() - 1) ? list.size() - 1 : (list.firstIndex + list.visibleRows - 1));
        list.cursor = 0;
    }

    private void moveCursorForward(CommandList list, boolean var)
    {
        if (list.size() <= 0) return;

        list.cursor++;
        if (list.cursor > list.size() - 1) list.cursor = 0;

        if (list.cursor == 0)
        {
            initScroll(list, list.visibleRows);
        }
        else if (list.cursor > list.lastIndex)
        {
            list.firstIndex++;
            list.lastIndex++;
        }
    }

    private void handleUnitInput(MonsterSprite unit, KeyState k)
    {
        if (k.isPressed(262176))
        {
            if (this.autoBattle)
            {
                if (unit.lastY == 1)
                {
                    if (((MonsterSprite) this.heroSprites.get(unit.slot)).selected)
                    {
                        this.actionPhase = 0;
                        this.phase = 3;
                    }
                }
                else if (unit.lastY > 1)
                {
                    this.actionPhase = 0;
                    this.phase = 3;
                }
                return;
            }
            unit.width = 0;
            this.phase = 3;
            unit.state = 2;
            messageQueue.clear();
            return;
        }
        else if (k.isPressed(16388))
        {
            if (unit.spawnX == 21 && !unit.dead)
            {
                return;
            }
            if (unit.dead && unit.spawnX == 24)
            {
                return;
            }
            rotateBackward(this.heroSprites);
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            if (unit.spawnX == 21 && !unit.dead)
            {
                return;
            }
            if (unit.dead && unit.spawnX == 24)
            {
                return;
            }
            rotateForward(this.heroSprites);
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            if (this.autoBattle)
            {
                return;
            }
            if (unit.dead)
            {
                this.phase = 4;
            }
            else
            {
                this.phase = 6;
            }
            unit.width = 0;
            messageQueue.clear();
            return;
        }
        // This runs only while messageQueue is empty. Each key handler clears it, so focus or text
        // follows the new selection on the next call.
        if (messageQueue.size() <= 0)
        {
            if (unit.lastY == 1)
            {

                for (int o = 0; o < this.heroSprites.size(); ++o)
                {
                    if (((MonsterSprite) this.heroSprites.get(o)).selected)
                    {
                        drawAttackResult((MonsterSprite) this.heroSprites.get(o));
                        break;
                    }
                }
            }
            else
            {
                showText(false, "Điều trị tất cả", 16777215, 16777215);
            }
        }
    }

    private void handleEnemyInput(MonsterSprite unit, KeyState k)
    {
        ++unit.width;
        if (unit.width < 2)
        {
            return;
        }
        if (k.isPressed(262176))
        {
            if (this.autoBattle)
            {
                if (unit.lastY == 1)
                {
                    if (((PlayerSprite) this.enemySprites.get(unit.slot)).selected)
                    {
                        this.actionPhase = 0;
                        this.phase = 3;
                    }
                    else
                    {
                        showText(true, "Sai", 16777215, 16711680);
                    }
                    return;
                }
                if (unit.lastY > 1)
                {
                    this.actionPhase = 0;
                    this.phase = 3;
                }
                return;
            }
            unit.state = 2;
            unit.width = 0;
            this.phase = 3;
            messageQueue.clear();
            return;
        }
        else if (k.isPressed(16388))
        {
            rotateBackward(this.enemySprites);
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            rotateForward(this.enemySprites);
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            if (this.autoBattle)
            {
                return;
            }
            this.phase = 0;
            unit.width = 0;
            messageQueue.clear();
            return;
        }
        for (int o = 0; o < this.enemySprites.size(); ++o)
        {
            PlayerSprite d = (PlayerSprite) this.enemySprites.get(o);
            if (d.selected)
            {
                d.hpBarVisible = true;
            }
            else
            {
                d.hpBarVisible = false;
            }
        }

        if (messageQueue.size() <= 0)
        {
            if (unit.lastY == 1)
            {
                for (int o = 0; o < this.enemySprites.size(); ++o)
                {
                    if (((PlayerSprite) this.enemySprites.get(o)).selected)
                    {
                        drawAttackResult((Monster) this.enemySprites.get(o));
                        break;
                    }
                }
            }
            else
            {
                showText(false, "Để tấn công tất cả", 16777215, 16777215);
            }
        }
    }

    private void handleSkillInput(CommandList skillList, MonsterSprite unit, KeyState k)
    {
        if (unit.width < 20)
        {
            return;
        }
        switch (unit.facing)
        {
            default:
                break;
            case 2:
            case 3:
                if (k.isPressed(8192))
                {
                    if (this.autoBattle)
                    {
                        return;
                    }
                    unit.width = 0;
                    this.phase = 0;
                    messageQueue.clear();
                    return;
                }
                if (k.isPressed(131328))
                {

                    moveCursorForward(skillList, true);

                    if (!this.autoBattle)
                    {
                        messageQueue.clear();
                    }

                }
                else if (k.isPressed(16388))
                {

                    moveCursorBack(skillList, true);

                    if (!this.autoBattle)
                    {
                        messageQueue.clear();
                    }

                }
                else if (k.isPressed(262176))
                {

                    if (skillList.size() <= 0)
                    {
                        return;
                    }
                    int skillID = ((int[]) skillList.get(skillList.cursor))[0];
                    if (this.autoBattle)
                    {
                        if (skillList.cursor == unit.slot)
                        {
                            this.actionPhase = 0;
                        }
                        return;
                    }
                    if (this.phase == 6)
                    {
                        applySkillItem(unit, skillID);
                        this.attackReady = false;
                    } else if (this.phase == 4)
                    {
                        applyItem(unit, skillID);
                        this.attackReady = false;
                    }
                    if (!this.autoBattle)
                    {
                        messageQueue.clear();
                    }
                    return;
                }
                break;
        }
        if (messageQueue.size() <= 0)
        {
            if (unit.facing == 3)
            {
                if (dream.GameState.items.size() > 0)
                {
                    int itemID = ((int[]) dream.GameState.items.get(dream.GameState.items.cursor))[0];
                    showText(false, itemTable.getDescription(itemID), 16777215, 16777215);
                }
                else
                {
                    showText(false, "Không có đạo cụ", 16777215, 16777215);
                }
            }
            else if (unit.facing == 2)
            {
                if (unit.heroRecord.skills.size() > 0)
                {
                    int skillID = ((int[]) unit.heroRecord.skills.get(unit.heroRecord.skills.cursor))[0];
                    drawFrame(dream.GameState.skillData.getType(skillID));
                    showText(false, dream.GameState.skillData.getName(skillID), 16777215, 16777215);
                }
                else
                {
                    showText(false, "Kỹ năng không có sẵn", 16777215, 16777215);
                }
            }
        }
    }

    private void handleActionInput(MonsterSprite unit, KeyState k)
    {
        if (unit.score == 8)
        {
            unit.onGround = true;

            unit.state = 1;
        }
        // A confirmed choice does not run at once. Confirm clears isPlayerSide, the next call
        // zeroes timer, and the call after that waits until no unit in enemySprites is animating
        // before running the chosen option. Timer then restarts from 0, so keys are read again
        // only once it has counted up to 3.
        if (this.isPlayerSide)
        {
            if (unit.width < 6)
            {
                ++unit.width;
            }

        }
        else
        {
            if (unit.width > 0)
            {
                unit.width = 0;
            }
            else if (unit.width == 0)
            {
                for (int i = 0; i < this.enemySprites.size(); ++i)
                {
                    PlayerSprite d = (PlayerSprite) this.enemySprites.get(i);
                    if (d.canJump)
                    {
                        return;
                    }
                }

                this.isPlayerSide = true;
                switch (unit.facing)
                {
                    case 0://Attack
                        // Attack switches to enemy targeting with one target and the cursor on the
                        // first enemy. This case returns before the shared clear below, so it
                        // clears messageQueue itself.
                        this.phase = 1;
                        unit.mp = 1;
                        this.enemySprites.cursor = 0;
                        unit.defense = 1;
                        unit.lastY = 1;
                        markActiveUnits(1, this.enemySprites);
                        messageQueue.clear();
                        return;
                    case 1://Block
                        unit.onGround = true;
                        unit.state = 1;
                        unit.score = 0;
                        if (!autoBattle) unit.guarding = true;
                        break;
                    case 2://Skill
                        this.phase = 6;
                        initScroll(unit.heroRecord.skills, 5);
                        break;
                    case 3://Potion
                        this.phase = 4;
                        initScroll(dream.GameState.items, 5);
                        break;
                    case 4://Save
                        dream.GameState.menuScreen.open(dream.GameState.saveSlot);
                        break;
                }
                messageQueue.clear();
            }
        }
        if (unit.width < 3)
        {
            return;
        }
        if (k.isPressed(262176))
        {
            if (this.autoBattle)
            {
                if (unit.facing == unit.slot)
                {
                    unit.onGround = true;

                    this.actionPhase = 0;

                    this.actionImage = null;
                    this.phase = 3;
                }
            }
            else
            {
                this.isPlayerSide = false;
            }
        }
        else if (k.isPressed(16388))
        {
            if (unit.facing == 4)
            {
                unit.facing = 0;
            }
            else
            {
                unit.facing = 2;
            }
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            if (unit.facing == 2)
            {
                unit.facing = 0;
            }
            else
            {
                unit.facing = 4;
            }
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(32784))
        {
            if (unit.facing == 1)
            {
                unit.facing = 0;
            }
            else
            {
                unit.facing = 3;
            }
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(65600))
        {
            if (unit.facing == 3)
            {
                unit.facing = 0;
            }
            else
            {
                unit.facing = 1;
            }
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            if (this.autoBattle)
            {
                return;
            }
            drawAttackResult(unit);
            this.phase = 5;
            if (!this.autoBattle)
            {
                messageQueue.clear();
            }
            return;
        }
        if (messageQueue.size() <= 0)
        {
            switch (unit.facing)
            {
                default:
                    break;
                case 0:
                    showText(false, "Thường xuyên phát động các cuộc tấn công", 16777215, 16777215);
                    break;
                case 1:
                    showText(false, "Các quốc phòng", 16777215, 16777215);
                    break;
                case 2:
                    showText(false, "Sử dụng kỹ năng phép thuật", 16777215, 16777215);
                    break;
                case 3:
                    showText(false, "Sử dụng đạo cụ", 16777215, 16777215);
                    break;
                case 4:
                    showText(false, "Vào", 16777215, 16777215);
                    showText(false, "Save", 15789630, 16327973);
                    break;
            }
        }
    }

    /* Moves forward to the next unit that has not acted and is not out (score 8) */
    private int findNextValid(CommandList list)
    {
        do
        {
            moveCursorForward(list, true);
            Monster m = (Monster) list.get(list.cursor);
            if (m.onGround || m.score == 8) continue;
            return list.cursor;
        }
        while (true);
    }

    /* Moves back to the previous unit that has not acted and is not out (score 8) */
    private int findPrevValid(CommandList list)
    {
        do
        {
            moveCursorBack(list, true);
            Monster m = (Monster) list.get(list.cursor);
            if (m.onGround || m.score == 8) continue;
            return list.cursor;
        }
        while (true);
    }

    private void handleTargetInput(MonsterSprite unit, KeyState k)
    {
        // Targeting input is held off while any unit in enemySprites has score 8 or 6 or a nonzero
        // actionState.
        for (int i = 0; i < this.enemySprites.size(); ++i)
        {
            PlayerSprite d = (PlayerSprite) this.enemySprites.get(i);
            if (d.score == 8 || d.score == 6 || d.hitCount != 0)
            {
                return;
            }
        }
        if (unit.score == 8)
        {
            unit.onGround = true;
            unit.state = 1;
        }
        if (k.isPressed(16388))
        {
            unit.width = 0;
            this.heroSprites.cursor = findPrevValid(this.heroSprites);
            messageQueue.clear();
        }
        else if (k.isPressed(131328))
        {
            unit.width = 0;
            findNextValid(this.heroSprites);
            messageQueue.clear();
        }
        else if (k.isPressed(266272))
        {
            messageQueue.clear();
            this.phase = 0;
            unit.facing = 0;
            unit.width = 0;
            return;
        }
        if (messageQueue.size() <= 0)
        {
            drawAttackResult((MonsterSprite) this.heroSprites.get(this.heroSprites.cursor));
        }
    }

    private void loadSkillSprite(boolean flag, Monster caster)
    {
        if (caster.spawnX != 103 && caster.spawnX != 105)
        {
            String path;
            if (caster.spawnX == 3 || caster.spawnX == 6)
            {
                path = "/hero/effect_recover.j10";
            }
            else if (caster.spawnX == 14 || caster.spawnX == 15 || caster.spawnX == 17)
            {
                path = "/hero/efe_Estate.j10";
            }
            else if (caster.spawnX == 10)
            {
                path = caster.heroSide
                        ? "/hero/s" + Integer.toString(dream.GameState.skillData.getSpriteId(4)) + ".j10"
                        : "/hero/effe_(a)_007.j10";
            }
            else
            {
                path = "/hero/s" + Integer.toString(dream.GameState.skillData.getSpriteId(caster.spawnX)) + ".j10";
            }
            this.bgAnim = new SpriteSheet(path);
            return;
        }
        this.bgAnim = caster.getSheet();
    }

    private void spawnHitEffect(Monster source, int frame, Monster skillUser, int unused)
    {
        if (!skillUser.dead && dream.GameState.skillData.getCategory(skillUser.spawnX) != 5)
        {
            addEffect(this.bgAnim, source.posX, 0, source.posX, source.posY + 1, false, false, 2, 0, 0, 0, 0, frame, skillUser.spawnX, -13, 0);
        }
    }

    private void updateSkillCast(Monster caster)
    {
        CommandList targets;
        // Allies aim at heroSprites and other casters at enemySprites.
        if (caster.heroSide)
        {
            targets = this.heroSprites;
        }
        else
        {
            targets = this.enemySprites;
        }
        ++caster.width;
        animateUnit(caster, 1);
        if (caster.width == 6)
        {
            loadSkillSprite(false, caster);
            resetUnits(targets);
            caster.reversed = false;
            caster.atkMin = -1;
            caster.setMode((byte) 1);
            caster.setAnimation(4);
            if (caster.heroSide)
            {
                caster.resist = skillValue(caster.spawnX, caster.range);
                caster.cost = caster.resist;
                giveReward((MonsterSprite) caster);
                return;
            }
        }
        else if (caster.width > 6)
        {
            if (!caster.reversed)
            {
                // The loop keeps going after hitApplied is set, so every selected target gets its
                // own effect in the same call. A selected shielded target gets no effect and sets
                // finished, so resetBattle runs at the end of this call.
                for (int i = 0; i < targets.size(); ++i)
                {
                    Monster target = (Monster) targets.get(i);
                    if (target.selected)
                    {
                        if (target.shielded)
                        {
                            caster.reversed = true;
                            caster.finished = true;
                        }
                        else
                        {
                            int hitY = target.posY + 1;
                            addEffect(this.bgAnim, target.posX, hitY, target.posX, target.posY + 1, true, false, 2, 0, 0, 0, 0, -1, caster.spawnX, 6, 0);
                            caster.reversed = true;
                        }
                    }
                }
            }
            // Every active effect from this caster's type is tested against every selected target.
            // Any hit applies the skill and makes resetBattle run this call.
            if (caster.reversed)
            {
                for (int i = 0; i < this.effectSprites.size(); ++i)
                {
                    SaveSlots effect = (SaveSlots) this.effectSprites.get(i);
                    if (effect.lifeTime == caster.spawnX)
                    {
                        for (int j = 0; j < targets.size(); ++j)
                        {
                            Monster target = (Monster) targets.get(j);
                            if (target.selected && collidesWith(effect, target, false))
                            {
                                applySkillEffect(caster, target);
                                caster.finished = true;
                            }
                        }
                    }
                }
            }
            if (caster.finished)
            {
                resetBattle(caster);
            }
        }
    }

    private void applySkillEffect(Monster caster, Monster target)
    {
        if (target.score == 8)
        {
            return;
        }
        dream.GameState.skillData.recordUse(caster.spawnX, 1);
        switch (caster.spawnX)
        {
            case 21:
                target.hitboxes = new int[6][];
                break;
            case 26:
                fillSlotArray(new int[]{5, 0, 10, 3}, 5, target, target.owner.attackBonus);
                fillSlotArray(new int[]{6, 0, 10, 3}, 6, target, target.owner.defenseBonus);
                fillSlotArray(new int[]{7, 0, 10, 3}, 7, target, target.owner.speedBonus);
                target.hitX = percentOf(target.owner.attackBonus, 10);
                target.hitW = percentOf(target.owner.defenseBonus, 10);
                target.hitY = percentOf(target.owner.speedBonus, 10);
                return;
            default:
                break;
        }
    }

    private void runAttackTurn(final Monster unit) {
        int n = 28;
        if (unit.owner.typeId == 1003) {
            n = 25;
        }

        ++unit.width;
        final CommandList prepareTurn = this.prepareTurn(unit, false, 1);
        int i = 0;
        if (unit.width == 5) {
            if (unit.owner.typeId == 1003 || unit.owner.typeId == 1001) {
                unit.setSequence(6, (byte) 1);
            } else if (unit.owner.typeId == 3006 || unit.owner.typeId == 3007) {
                unit.setSequence(2, (byte) 1);
            } else {
                unit.setSequence(1, (byte) 1);
            }
            while (i < prepareTurn.size()) {
                final Monster monster = (Monster) prepareTurn.get(i);
                if (monster.selected) {
                    this.setRecoil(unit, monster, unit.heroSide ? 10 : (-10 - unit.getOffsetX(unit.getSequence())));
                }
                ++i;
            }
        } else if (unit.width > 5) {
            int j = 0;
            while (j < prepareTurn.size()) {
                final Monster monster2 = (Monster) prepareTurn.get(j);
                if (monster2.selected) {
                    if (unit.getFrameId() > 0) {
                        int k = 0;
                        while (k < unit.getFrameId()) {
                            if (unit.getFrameValue(k, (byte) 1) == 1 && !unit.reversed) {
                                this.addEffect(this.bgAnim, monster2.posX, monster2.posY, monster2.posX, monster2.posY + 1, true, false, 2, 0, 0, 0, 0, j, unit.spawnX, -17, 0);
                                unit.reversed = true;
                            }
                            ++k;
                        }
                    }
                    final SaveSlots spriteBySeq = this.findSprite(j, -17, 0, unit.spawnX);
                    if (spriteBySeq != null && this.collidesWith(spriteBySeq, monster2, false) && spriteBySeq.atkMin != spriteBySeq.getFrame()) {
                        spriteBySeq.atkMin = spriteBySeq.getFrame();
                        ++monster2.atkMax;
                        if (unit.heroSide) {
                            this.attack(unit, monster2, false, true);
                        } else {
                            this.attackOnce(unit, monster2, false);
                        }
                    }
                    if (spriteBySeq != null && spriteBySeq.getFrameId() > 0) {
                        int l = 0;
                        while (l < spriteBySeq.getFrameId()) {
                            if (spriteBySeq.getFrameValue(l, (byte) 1) == 2) {
                                this.clearBackRequest = true;
                            }
                            ++l;
                        }
                    }
                    if (spriteBySeq != null && spriteBySeq.getFrame() >= spriteBySeq.getLastFrame(spriteBySeq.getSequence())) {
                        unit.finished = true;
                    }
                }
                ++j;
            }
        }
        if (unit.finished && unit.width >= n) {
            this.resetBattle(unit);
            this.finishAction(unit);
        }
    }

    private void runMoveTurn(final Monster unit) {
        ++unit.width;
        // Targets come from the opposing list: enemySprites for the player side, heroSprites
        // otherwise.
        final CommandList list = unit.heroSide ? this.enemySprites : this.heroSprites;

        if (unit.width == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            if (unit.heroSide) {
                this.knockBack(unit, GameClock.screenWidth / 10, unit.posY, unit.heroSide);
            }
            this.animateUnit(unit, 1);
            unit.finished = false;
            for (int i = 0; i < list.size(); ++i) {
                ((Monster) list.get(i)).finished = false;
            }
            this.resetUnits(this.enemySprites);
            this.resetUnits(this.heroSprites);
            return;
        }

        if (unit.width == 6) {
            this.loadSkillSprite(false, unit);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            unit.reversed = false;
            unit.finished = false;
            if (!this.autoBattle && unit.heroSide) {
                unit.resist = this.skillValue(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.giveReward((MonsterSprite) unit);
            }
            this.animSteps = 0;
            return;
        }

        if (unit.width > 6) {
            if (this.hasAttackFlag(unit) && unit.atkMax < unit.defense) {
                ++unit.atkMax;
                // Speed, start position and sprite variant keep their last values for unlisted kinds
                int hr = 0;
                int vr = 0;
                int ac = 0;
                int sp = 0;
                for (int j = 0; j < list.size(); j++) {
                    Monster k;
                    if ((k = (Monster) list.get(j)).selected) {
                        switch (unit.spawnX) {
                            case 1:
                                hr = 11 * (unit.heroSide ? -1 : 1);
                                vr = unit.posX;
                                ac = unit.posY - 1;
                                sp = unit.heroSide ? 0 : 1;
                                break;
                            case 19:
                            case 32:
                            case 33:
                            case 35:
                                hr = 25 * (unit.heroSide ? -1 : 1);
                                vr = unit.posX + unit.getOffsetX(unit.getSequence()) * (unit.heroSide ? -1 : 1) / 2;
                                ac = unit.posY - unit.getOffsetY(unit.getSequence()) / 2;
                                sp = 0;
                                break;
                            case 34:
                                hr = 25 * (unit.heroSide ? -1 : 1);
                                vr = unit.posX + unit.getOffsetX(unit.getSequence()) * (unit.heroSide ? -1 : 1) / 2;
                                ac = unit.posY - unit.getOffsetY(unit.getSequence()) / 2;
                                sp = 1;
                                break;
                            default:
                                break;
                        }
                        final int dy = (k.posY - unit.posY) * hr / (k.posX - 20 - unit.posX);
                        final int num = GameClock.screenHeight - 10;
                        this.addEffect(this.bgAnim, vr, ac, 100, num, true, false, 1, sp, hr, dy, 0, k.owner.frame, unit.spawnX, 7, 0);
                    }
                }
            }
            for (int i = 0; i < this.effectSprites.size(); ++i) {
                final SaveSlots slot = (SaveSlots) this.effectSprites.get(i);
                if (slot.lifeTime != unit.spawnX || slot.startY != 0) {
                    continue;
                }
                final SaveSlots slot2 = slot;
                if (slot2 != null && slot2.getFrameId() > 0) {
                    for (int m = 0; m < slot2.getFrameId(); ++m) {
                        if (slot2.getFrameValue(m, (byte) 1) == 2) {
                            this.clearBackRequest = true;
                            break;
                        }
                    }
                }

                for (int k = 0; k < list.size(); k++) {
                    Monster j;
                    if ((j = (Monster) list.get(k)).selected && slot.atkMin != slot.getFrame()
                            && j.owner.frame == slot.startX && this.collidesWith(slot, j, true)
                            && j.atkMax < unit.defense) {
                        slot.atkMin = slot.getFrame();
                        ++j.atkMax;
                        if (unit.heroSide) {
                            this.attack(unit, j, true, true);
                        } else {
                            this.attackOnce(unit, j, true);
                        }
                    }
                    if (j.selected && j.owner.frame == slot.startX) {
                        int hit = 0;
                        switch (unit.spawnX) {
                            case 1:
                                // The projectile ends once it leaves the screen
                                if (slot.posX <= GameClock.screenWidth && slot.posX >= 0 && slot.posY >= 0 && slot.posY <= GameClock.screenHeight) {
                                    break;
                                }
                                hit = 1;
                                slot.score = 11;
                                break;
                            case 19:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                                hit = 1;
                                if (this.collidesWith(slot, j, true)) {
                                    slot.score = 11;
                                }
                                break;
                            default:
                                break;
                        }
                        if (hit != 0 && j.atkMax >= unit.defense) {
                            j.finished = true;
                        }
                    }
                }
            }

            unit.finished = true;
            for (int i = 0; i < list.size(); i++) {
                Monster j;
                if ((j = (Monster) list.get(i)).selected && !j.finished) {
                    unit.finished = false;
                }
            }

            if (unit.finished) {
                this.resetBattle(unit);
                this.finishAction(unit);
            }
        }
    }

    /**
     * Searches for an active SaveSlots (projectile) matching the given parameters.
     *
     * <p>This method iterates over all projectiles and returns the first SaveSlots with matching
     * startX, effectType, stage and lifeTime fields.
     */
    private SaveSlots findSprite(final int startx, final int effectType, final int stage, final int lifeTime) {
        for (int i = 0; i < this.effectSprites.size(); ++i) {
            final SaveSlots slot = (SaveSlots) this.effectSprites.get(i);
            if (slot.startX == startx && slot.level == effectType && slot.startY == stage && slot.lifeTime == lifeTime) {
                return slot;
            }
        }
        return null;
    }

    private CommandList prepareTurn(final Monster unit, final boolean drawBg, final int startIndex) {
        final CommandList list = unit.heroSide ? this.enemySprites : this.heroSprites;
        if (unit.width == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            if (drawBg) {
                for (int i = 0; i < list.size(); ++i) {
                    if (((PlayerSprite) list.get(i)).selected) {
                        final int animCount = 10;
                        final Monster attacker = unit;
                        final int shiftX = GameClock.screenWidth / animCount;
                        final int startX = ((PlayerSprite) list.get(i)).posY;
                        this.knockBack(attacker, shiftX, startX, false);
                    }
                }
            }
            final int b = 1;
            this.animateUnit(unit, b);
        }
        if (unit.width == startIndex) {
            unit.reversed = false;
            unit.finished = false;
            for (int j = 0; j < list.size(); ++j) {
                final Monster k;
                (k = (Monster) list.get(j)).finished = false;
                k.reversed = false;
            }
            this.loadSkillSprite(false, unit);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            if (!this.autoBattle) {
                if (unit.heroSide) {
                    unit.resist = this.skillValue(unit.spawnX, unit.range);
                    unit.cost = unit.resist;
                    this.giveReward((MonsterSprite) unit);
                }
            }
            this.resetUnits(this.enemySprites);
            this.resetUnits(this.heroSprites);
        }
        return list;
    }

    private void runSpawnPhase(final Monster unit) {
        ++unit.width;
        final CommandList sourceList = unit.heroSide ? this.enemySprites : this.heroSprites;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.resetUnits(this.heroSprites);
            this.resetUnits(this.enemySprites);
            this.loadSkillSprite(false, unit);
            this.resetTimer(false);
            GameClock.fadeColor = 16777215;
            if (unit.heroSide) {
                unit.setAnimation(4);
                unit.setMode((byte) 1);
                unit.resist = this.skillValue(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.giveReward((MonsterSprite) unit);
            }
        } else if (unit.width > 6) {
            if (unit.width == 11) {
                this.blank = true;
                SaveSlots spr2;
                (spr2 = new SaveSlots(this.bgAnim, unit.heroSide ? this.allySlots[0][0] : this.enemySlots[0][0], this.panelBottom)).posY = unit.heroSide ? this.allySlots[0][1] : this.enemySlots[0][1] - 20;
                spr2.active = true;
                spr2.lifeTime = unit.spawnX;
                spr2.level = -15;
                spr2.setMode((byte) 2);
                spr2.setSequence(0, (byte) 2);
                this.effectSprites.add(spr2);
                GameClock.battleSprites.add(spr2);
            }

            for (int j = 0; j < sourceList.size(); j++) {
                final Monster f = (Monster) sourceList.get(j);
                for (int i = 0; i < this.effectSprites.size(); ++i) {
                    final SaveSlots proj = (SaveSlots) this.effectSprites.get(i);
                    if (proj.lifeTime != unit.spawnX) continue;

                    if (proj.isFinished()) {
                        proj.score = 11;
                        unit.finished = true;
                    }
                    if (!GameClock.animating && proj.getFrameId() > 0) {
                        this.flagHitEffect(0, 1, 6, true);
                    }
                    if (!this.collidesWith(proj, f, true) || proj.getFrame() == f.atkMin) continue;
                    f.atkMin = proj.getFrame();
                    if (f.atkMax > unit.defense) continue;
                    if (unit.heroSide) {
                        this.attack(unit, f, true, f.atkMax >= unit.defense);
                    } else {
                        this.attackOnce(unit, f, true);
                    }

                    ++f.atkMax;

                }
            }

            if (unit.finished) {
                this.clearBoard = false;
                GameClock.autoScroll = false;
                unit.atkMin = 0;
                GameClock.fadeColor = 16777215;
                this.blank = false;
                this.phase = 5;
                if (this.autoBattle) {
                    this.actionPhase = 0;
                }
                unit.width = 0;
                GameClock.messageQueue.clear();
                this.releaseEffects();
                this.resetBattle(unit);
                this.finishAction(unit);
            }
        }
    }

    private void runIntroPhase(final Monster unit) {
        final int moveEnd = 6 + (this.introPositions.length - 1) / 2 - 1;
        ++unit.width;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.resetUnits(this.heroSprites);
            this.loadSkillSprite(false, unit);
            this.clearBoard = true;
            if (!unit.heroSide) {
                this.markActiveUnits(5, this.heroSprites);
            } else {
                this.markActiveUnits(5, this.enemySprites);
            }

            for (int n2 = 0; n2 < 2; ++n2) {
                SaveSlots proj;
                if (!unit.heroSide) {
                    proj = new SaveSlots(this.bgAnim,
                                         this.introPositions[0 + (n2 << 1)],
                                         this.introPositions[1 + (n2 << 1)]);
                } else {
                    proj = new SaveSlots(this.bgAnim,
                                         this.introPositions[0 + (n2 << 1)] - (GameClock.screenWidth << 1) / 4,
                                         this.introPositions[1 + (n2 << 1)]);
                }
                proj.active = false;
                proj.lifeTime = unit.spawnX;
                proj.level = -15;
                proj.setMode((byte) 3);
                proj.setSequence(n2 == 1 ? 0 : 1, (byte) 3);
                this.effectSprites.add(proj);
                GameClock.battleSprites.add(proj);
            }

            if (!this.autoBattle) {
                if (unit.heroSide) {
                    unit.resist = this.skillValue(unit.spawnX, unit.range);
                    unit.cost = unit.resist;
                    this.giveReward((MonsterSprite) unit);
                }
            }
        } else if (unit.width > 6 && unit.width < moveEnd) {
            for (int k = 0; k < this.effectSprites.size(); ++k) {
                final SaveSlots proj = (SaveSlots) this.effectSprites.get(k);
                if (unit.width >= moveEnd || proj.lifeTime != unit.spawnX) {
                    continue;
                }
                final int frameStep;
                // Step frameStep reads four values starting at frameStep * 4. Once frameStep * 4
                // reaches length - 3 (17, so from frameStep = 5 or frame 11 on), no full step
                // remains and the sprites keep
                // their last position.
                if ((frameStep = unit.width - 6) << 2 >= this.introPositions.length - 3) {
                    continue;
                }
                for (int side = 0; side < 2; ++side) {
                    if (!unit.heroSide) {
                        proj.posX = this.introPositions[(frameStep << 2) + (side << 1)];
                    } else {
                        proj.posX = this.introPositions[(frameStep << 2) + (side << 1)] - (GameClock.screenWidth << 1) / 4;
                    }
                    proj.posY = this.introPositions[(frameStep << 2) + 1 + (side << 1)];
                    proj.setMode((byte) 3);
                    proj.setSequence((frameStep == 0) ? ((side == 1) ? 0 : 1) : 1, (byte) 3);
                }
            }
        } else if (unit.width >= moveEnd && unit.width < 31) {
            if (unit.width == moveEnd) {
                for (int n6 = 0; n6 < this.effectSprites.size(); ++n6) {
                    final SaveSlots proj;
                    if ((proj = (SaveSlots) this.effectSprites.get(n6)).lifeTime == unit.spawnX) {
                        proj.layer = 0;
                        proj.score = 11;
                    }
                }
                if (!GameClock.animating) {
                    this.flagHitEffect(0, 1, 2, true);
                }
            }
            final int i;
            if (unit.width < moveEnd + this.enterPositions.length / 2 + 3
                    && (i = unit.width - moveEnd) << 1 < this.enterPositions.length - 1) {
                SaveSlots proj;
                if (!unit.heroSide) {
                    proj = new SaveSlots(this.bgAnim, this.enterPositions[i << 1], this.enterPositions[(i << 1) + 1]);
                } else {
                    proj = new SaveSlots(this.bgAnim, this.enterPositions[i << 1] - (GameClock.screenWidth << 1) / 4, this.enterPositions[(i << 1) + 1]);
                }
                proj.active = false;
                proj.lifeTime = unit.spawnX;
                proj.level = -15;
                proj.setMode((byte) 2);
                proj.setSequence(2, (byte) 2);
                proj.atkMin = 0;
                proj.canHit = true;

                if (i << 1 == this.enterPositions.length - 2) {
                    proj.flipped2 = true;
                }
                this.effectSprites.add(proj);
                GameClock.battleSprites.add(proj);
            }

            for (int l2 = 0; l2 < this.effectSprites.size(); ++l2) {
                final SaveSlots proj;
                if ((proj = (SaveSlots) this.effectSprites.get(l2)).lifeTime != unit.spawnX || !proj.isFinished()) {
                    continue;
                }
                proj.score = 11;
                if (!proj.flipped2) {
                    continue;
                }
                unit.finished = true;
            }
        }
        final CommandList list = unit.heroSide ? this.enemySprites : this.heroSprites;
        for (int i2 = 0; i2 < list.size(); ++i2) {
            final Monster j = (Monster) list.get(i2);
            for (int n10 = 0; n10 < this.effectSprites.size(); ++n10) {
                final SaveSlots proj;
                if ((proj = (SaveSlots) this.effectSprites.get(n10)).lifeTime != unit.spawnX || !proj.canHit || j.atkMin == proj.getFrame() || !this.collidesWith(proj, j, false)) {
                    continue;
                }
                j.atkMin = proj.getFrame();
                if (j.atkMax > unit.defense) {
                    continue;
                }
                if (!unit.heroSide) {
                    this.attackOnce(unit, j, true);
                } else {
                    this.attack(unit, j, true, j.atkMax >= unit.defense);
                }

                ++j.atkMax;

            }
        }

        if (unit.width > 31 && unit.finished) {
            GameClock.scrollY = 0;
            GameClock.scrollX = 0;
            this.clearBoard = false;
            this.releaseEffects();
            this.resetBattle(unit);
            this.finishAction(unit);
        }
    }

    private void resetBattle(final Monster attacker) {
        this.clearBoard = false;
        this.clearBackRequest = false;
        this.timer = 0;
        GameClock.autoScroll = false;
        GameClock.animating = false;
        GameClock.scrollY = 0;
        GameClock.scrollX = 0;
        attacker.atkMin = -1;
        GameClock.fadeColor = 16777215;
        this.resetPosition(attacker);
        for (int i = 0; i < this.enemySprites.size(); ++i) {
            final PlayerSprite sprite;
            if ((sprite = (PlayerSprite) this.enemySprites.get(i)).moving) {
                this.resetPosition(sprite);
            }
        }
        for (int i = 0; i < this.heroSprites.size(); ++i) {
            final MonsterSprite monster2;
            if ((monster2 = (MonsterSprite) this.heroSprites.get(i)).moving) {
                this.resetPosition(monster2);
            }
        }
        this.resetUnits(this.enemySprites);
        this.resetUnits(this.heroSprites);
        attacker.reversed = false;
        attacker.finished = false;
        attacker.setAnimation(0);
        attacker.setMode((byte) 0);
        attacker.state = 1;
        attacker.width = 0;
        attacker.moving = false;
        attacker.spawnX = 0;
        this.phase = 5;
        this.tickCounter(attacker);
        if (this.autoBattle) {
            this.actionPhase = 0;
        }
        GameClock.messageQueue.clear();
    }

    private void runExitPhase(final Monster unit) {
        ++unit.width;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.clearBoard = true;
            this.loadSkillSprite(false, unit);
            this.resetUnits(this.heroSprites);
            this.resetUnits(this.enemySprites);
            if (unit.heroSide) {
                unit.resist = dream.GameState.skillData.calcDamage(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.giveReward((MonsterSprite) this.heroSprites.get(this.heroSprites.indexOf(unit)));
                unit.setMode((byte) 1);
                unit.setAnimation(4);
            }
            unit.damage = 0;
        } else if (unit.width > 6) {
            if (!unit.reversed) {
                if ((unit.heroSide && this.hasAttackFlag(unit)) || !unit.heroSide) {
                    unit.reversed = true;
                    this.resetTimer(false);
                    GameClock.fadeColor = 16711680;
                }
            } else {
                if (unit.width % 2 == 0) {
                    if (unit.damage < this.exitPositions.length - 1) {
                        this.addEffect(this.bgAnim, 0, 0, this.exitPositions[unit.damage] + (unit.heroSide ? 0 : (GameClock.screenWidth / 2 + 20)), this.exitPositions[unit.damage + 1], false, false, 2, 0, 0, 0, 0, -1, unit.spawnX, -13, 0);
                    } else {
                        unit.finished = true;
                    }
                    unit.damage += 2;
                }
                final CommandList list = unit.heroSide ? this.enemySprites : this.heroSprites;
                for (int i = 0; i < list.size(); ++i) {
                    final Monster j;
                    if ((j = (Monster) list.get(i)).selected) {
                        for (int l = 0; l < this.effectSprites.size(); ++l) {
                            final SaveSlots slot2;
                            if ((slot2 = (SaveSlots) this.effectSprites.get(l)).lifeTime == unit.spawnX && slot2.level == -13 && j.atkMax <= unit.defense && this.collidesWith(slot2, j, false) && slot2.atkMin != slot2.getFrame()) {
                                slot2.atkMin = slot2.getFrame();
                                if (unit.heroSide) {
                                    this.attack(unit, j, true, j.atkMax >= unit.defense);
                                } else {
                                    this.attackOnce(unit, j, true);
                                }
                                ++j.atkMax;
                            }
                        }
                    }
                }
                if (unit.finished && unit.width > 30) {
                    this.resetBattle(unit);
                    this.finishAction(unit);
                }
            }
        }
    }

    private static void knockBack(Monster unit, int dx, int newY, boolean reverse) {
        unit.posX += dx*(reverse?-1:1);
        unit.posY = newY;
    }

    private void updateBattle(Monster unit){
		Monster opponent = null;
		if (unit.heroSide) {
			for (int i = 0; i < enemySprites.size(); i++) {
				if (((PlayerSprite) enemySprites.get(i)).selected) {
					opponent = (PlayerSprite) enemySprites.get(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < heroSprites.size(); i++) {
				if (((MonsterSprite) heroSprites.get(i)).selected) {
					opponent = (MonsterSprite) heroSprites.get(i);
					break;
				}
			}
		}
		unit.width++;
        animateUnit(unit, 1);
        if (unit.width == 6) {
            resetUnits(enemySprites);
            loadSkillSprite(false, unit);
            spawnShot(unit, opponent, bgAnim, 0, unit.posX, unit.posY, 0, false, false);
            spawnShot(unit, opponent, bgAnim, 1, unit.posX, unit.posY, 0, false, false);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            clearBoard = true;
            if (unit.heroSide) {
                giveReward((MonsterSprite) unit);
            }
            unit.resist = GameState.skillData.calcDamage(unit.spawnX, unit.range);
            unit.cost = unit.resist;
            return;
		}
		if (unit.width > 6) {
			for (int i = 0; i < effectSprites.size(); i++) {
				boolean canHit;
		        int offset;
		        SaveSlots shot;
		        // -15 marks the shots created by spawnShot
		        if ((shot = (SaveSlots) effectSprites.get(i)).level == -15 && shot.lifeTime == unit.spawnX) {
		            switch (shot.startY) {
			        	case 0:
			            if (shot.isFinished()) {
		                	(shot).score = 11;
		            	}
			        	break;
			        case 1:
			        	if (!shot.landed) {
				            if (shot.posY + shot.originX > shot.alpha) {
				                shot.posY += shot.originX;
				                if (unit.width > 4 && unit.width % 2 == 0) {
				                    shot.originX--;
				                }
				            } else {
				                shot.posY = shot.alpha;
				                shot.width++;
				                if  (shot.width > 4) {
				                    shot.setMode((byte) 1);
				                    if (unit.heroSide) {
				                        shot.setSequence(2, (byte) 1);
				                    } else {
				                        shot.setSequence(8, (byte) 1);
				                    }
				                    shot.y = unit.y+1;
				                    shot.width = 0;
				                    shot.landed = true;
				                }
				            }
				            if (unit.getFrame() > 2) {
				                unit.setFrame(2);
				            }
				            break;
			        	}
			        	if ((shot).getSequence()!= 2 && (shot).getSequence() != 8) {
				            shot.width++;
				            Utils.randomInt(0, 100);
				            offset = (shot.width%3 -1) * (shot.getOffsetY(shot.getSequence())/4);
				            canHit = false;
				            if (opponent.atkMax < unit.defense) {
				                if (shot.width % 2 == Utils.randomInt(0, 1)) {
				                    canHit = true;
				                }
				                if (unit.heroSide) {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX - shot.getOffsetX(shot.getSequence())/3, shot.posY - offset, offset, canHit, false);
				                } else {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX + shot.getOffsetX(shot.getSequence())/3, shot.posY - offset, offset, canHit, false);
				                }
				            } else {
				                (shot).score = 11;
				                if (unit.heroSide) {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX - shot.getOffsetX(shot.getSequence())/3, shot.posY - offset, offset, false, true);
				                } else {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX + shot.getOffsetX(shot.getSequence())/3, shot.posY - offset, offset, false, true);
				                }
				            }
			        	} else if ((shot).isFinished()) {
				            shot.width++;
				            if (shot.width == 1 && timer == 0) {
				                timer = 6;
				            }
				            if  (shot.width > 4) {
				                shot.y = unit.y+1;
				                shot.setMode((byte) 0);
				                if (unit.heroSide) {
				                    shot.setSequence(3, (byte) 0);
				                } else {
				                    shot.setSequence(9, (byte) 0);
				                }
				                shot.width = 0;
				            }
			        	}
			        	break;
			        case 2:
				        shot.posX += shot.offsetY;
				        shot.posY += shot.originX;
				        if (shot.posY > opponent.y - opponent.getOffsetY(opponent.getSequence())/4) {
				            spawnShot(unit, opponent, bgAnim, 3, shot.posX+10, shot.posY-10, 0, shot.flipped2, shot.looping);
				            shot.setMode((byte) 2);
				            (shot).score = 11;
				        }
				    break;
				    case 3:
				   		if (shot.isFinished()) {
					        shot.setMode((byte) 2);
					        shot.score = 11;
					        if (shot.looping) {
					            unit.finished = true;
					        }
				    	}
				        if (collidesWith(shot, opponent, false)) {
					        if (shot.atkMin != shot.getFrame()) {
					            if (!animating) {
					                flagHitEffect(0, 1, 24, false);
					            }
					            if (shot.flipped2) {
					                shot.atkMin = shot.getFrame();
					                attack(unit, opponent, true, opponent.atkMax >= unit.defense);
					                opponent.atkMax++;
					            }
					        }
				    	}
				    break;
		            }
		        }
			}
			if (unit.width > 40 && unit.finished && unit.width > 40) {
		        resetPosition(unit);
		        clearBoard = false;
		        autoScroll = false;
				resetPosition(unit);
		        unit.setAnimation(0);
		        unit.setMode((byte) 0);
		        unit.state = 1;
		        unit.width = 0;
		        phase = 5;
		        finishAction(unit);
		        tickCounter(unit);
		        if (autoBattle) {
		            actionPhase = 0;
		        }
		        messageQueue.clear();
		        if (effectSprites.size() == 0) {
		            releaseEffects();
		        } else {
		            for (int i = 0; i < effectSprites.size();i++) {
		                if (((SaveSlots) effectSprites.get(i)).lifeTime == unit.spawnX) {
		                    break;
		                }
		                if (i == effectSprites.size() - 1) {
		                    releaseEffects();
		                }
		            }
		        }
		        unit.atkMin = -1;
		        opponent.atkMin = -1;
		        resetUnits(enemySprites);
		        resetUnits(heroSprites);
			}
		}
	}

	private void spawnShot(Monster unit, Monster target, SpriteSheet sheet, int kind, int x, int y, int alphaValue, boolean flippedFlag, boolean loopingFlag)  {
		// only skill 13 creates shots here
		switch(unit.spawnX) {
			case 13:
			switch (kind) {
			    case 0:
			        SaveSlots shot;
			        (shot=new SaveSlots(sheet, unit.posX, unit.posY+1)).y = unit.y+1;
			        shot.active = true;
			        shot.lifeTime = unit.spawnX;
			        shot.startX = heroSprites.indexOf(unit);
			        shot.level = -15;
			        shot.setMode((byte) 2);
			        shot.setSequence(0, (byte) 2);
			        shot.startY = kind;
			        effectSprites.add(shot);
			        battleSprites.add(shot);
			        break;
			    case 1:
			        (shot=new SaveSlots(sheet, unit.posX+8, unit.posY-unit.getOffsetY(unit.getSequence()))).x=unit.posX+8;
			        shot.y = unit.y+1;
			        shot.active = true;
			        shot.flipped2 = true;
			        shot.alpha = panelTop + shot.getOffsetY(3)/2;
			        shot.setMode((byte) 0);
			        shot.lifeTime = unit.spawnX;
			        shot.startX = heroSprites.indexOf(unit);
			        shot.setSequence(1, (byte) 0);
			        shot.level = -15;
			        shot.originX = -(shot.posY-shot.alpha)/10;
			        shot.startY = kind;
			        effectSprites.add(shot);
			        battleSprites.add(shot);
			        break;
			    case 2:
			        (shot=new SaveSlots(sheet, x, y)).x=target.x;
			        shot.y = unit.y+1;
			        shot.looping = loopingFlag;
			        shot.flipped2 = flippedFlag;
			        shot.lifeTime = unit.spawnX;
			        shot.startX = heroSprites.indexOf(target);
			        shot.setMode((byte) 3);
			        if (unit.heroSide) {
			            shot.setSequence(4, (byte) 3);
			        } else {
			            shot.setSequence(10, (byte) 3);
			        }
			        shot.level = -15;
			        shot.startY = kind;
			        if (unit.heroSide) {
			            shot.offsetY = -42;
			        } else {
			            shot.offsetY = 42;
			        }
			        shot.alpha = alphaValue;
			        shot.originX = (Math.abs(shot.offsetY)*Math.abs(y-(target.y-alphaValue))*100/Math.abs(x-target.x))/ 100;
			        shot.active = true;
			        effectSprites.add(shot);
			        battleSprites.add(shot);
			        break;
			    case 3:
			        (shot=new SaveSlots(sheet, x, y)).y = y;
			        shot.looping = loopingFlag;
			        shot.lifeTime = unit.spawnX;
			        shot.startX = heroSprites.indexOf(target);
			        shot.setMode((byte) 2);
			        shot.setSequence(5, (byte) 2);
			        shot.flipped2 = flippedFlag;
			        shot.level = -15;
			        shot.startY = kind;
			        effectSprites.add(shot);
			        battleSprites.add(shot);
			        break;
			}
		}
	}

	private void resetUnits(CommandList list) {
		for (int i = 0; i< list.size(); i++) {
			(((Monster)list.get(i))).atkMax = 0;
			(((Monster)list.get(i))).atkMin = -1;

			if (!autoBattle) {
				(((Monster)list.get(i))).flying = false;
			}
			(((Monster)list.get(i))).reversed = false;
		}
		autoScroll = false;
	}

	private void giveReward(MonsterSprite sprite) {
		int bonus = 0;
		CommandList entries;
		int[] entry;
		entry = null;
		if((entries=GameState.skillData.makeItems(sprite.spawnX, sprite.range)) != null) {
			entry = (int[])entries.get(0);
		}
		for (int i = 0; i < enemySprites.size(); i++) {
			PlayerSprite player;
			if((player=(PlayerSprite)enemySprites.get(i)).selected) {
				switch (sprite.mp) {
					case 2:
						bonus+=percentOf(sprite.getSpeed()-player.getRange(), entry[2])/10;
						break;
					case 3:
					case 4:
					case 7:
						// Example: range 10 and growth 20 give (1000 - 200)/100 = 8, subtracted
						// from the cooldown. Each selected player's term is divided by 1000.
						bonus+=(sprite.getCooldown()-(player.getRange()*100-player.getRange()*GameState.skillData.getRate(sprite.spawnX))/100)*entry[2]/1000;
						break;
				}
			}
		}
		sprite.heroRecord.addSkillProgress(sprite.heroRecord.skills.cursor, bonus);
	}

	private void updateEnemy(Monster unit) {
		Monster opponent;
		int limit;

		CommandList list;
		limit = 25;

		if (unit.spawnX == 5 || unit.spawnX == 30) {
			limit = 35;
		}
		if (unit.heroSide) {
			list = enemySprites;
		} else {
			list = heroSprites;
		}
		unit.width++;
	    animateUnit(unit, 6);
	    if (unit.width == 6) {
	    	//init
	        unit.reversed = false;
	        loadSkillSprite(false, unit);
	        unit.setMode((byte) 1);
	        unit.setAnimation(4);
	        if (unit.heroSide) {
	            unit.resist = skillValue(unit.spawnX, unit.range);
	            unit.cost = unit.resist;
	            giveReward((MonsterSprite) unit);
	        }
	        resetUnits(list);
	        if (unit.spawnX == 11) {
	            clearBoard = true;
	        }
	        return;
	    }
	    if (unit.width > 6) {
	    	//strike
	        if (hasAttackFlag(unit) && !unit.reversed) {
		        for (int i = 0; i < list.size(); i++) {
		            if (!(opponent=(Monster)list.get(i)).selected) {
		                continue;
		            }
		            spawnHitEffect(opponent, i, unit, 0);
		        }
		        unit.reversed = true;
		    }
		    for (int i = 0; i < effectSprites.size(); i++) {
		        SaveSlots shot = (SaveSlots) effectSprites.get(i);
		        if (shot.lifeTime == unit.spawnX) {
		            if (!GameClock.animating && !unit.finished) {
		                flagHitEffect(0, 1, 12, false);
		            }
		        }

		        // Iterate over targets
		        for (int j = 0; j < list.size(); j++) {
		            opponent = (Monster) list.get(j);
		            if (!opponent.selected) {
		                continue;
		            }
		            if (shot.lifeTime == unit.spawnX) {
		                if (shot.startX == j || shot.startX == 99) {

		                        if (shot.getFrameId() > 0) {
		                            int index2 = 0;
		                            do {
		                                if (index2 < shot.getFrameId()) {
		                                    if (shot.getFrameValue(index2, (byte) 1) == 0) {
		                                        clearBackRequest = true;
		                                    }
		                                    index2++;
		                                }
		                            } while (index2 < shot.getFrameId());
		                        }
		                        if (shot.atkMin != shot.getFrame() && collidesWith(shot, opponent, false)) {
		                            if (unit.spawnX != 5 || j == list.size() - 1) {
		                                shot.atkMin = shot.getFrame();
		                            }
		                            if (opponent.atkMax < unit.defense) {
		                                opponent.atkMax++;
		                                if (unit.heroSide) {
		                                    attack(unit, opponent, true, true);
		                                } else {
		                                    attackOnce(unit, opponent, true);
		                                }
		                            }
		                        }
		                }
		            }
		        }
		    }
	        if (unit.width >= limit) {
	        	resetBattle(unit);
	            finishAction(unit);
	        }
	    }

	}

	private void releaseEffects() {
	    if (bgAnim != null) {
	        bgAnim.release();
	        bgAnim = null;
	    }
	}

	private void updateSequence(CommandList list, Monster unit) {
		boolean paused;
		paused = unit.dead;
		unit.width++;
		animateUnit(unit, 1);
		if (unit.width == 6) {
			unit.setAnimation(4);
			unit.setMode((byte) 1);
			if (unit.heroSide && paused) {
				int[] entry;
				if ((entry=(int[])GameState.items.get(GameState.items.cursor))[1] > 1) {
					entry[1]--;
				} else {
					GameState.items.removeElement(entry);
				}
			}
		} else if (unit.width > 6) {
			if (unit.getFrame() >= unit.getLastFrame(unit.getSequence()) - 1) {
				if (!unit.reversed) {
					for (int i = 0; i < list.size(); i++) {
						Monster target;
						if ((target = (Monster) list.get(i)).selected) {
							spawnHitEffect(target, i, unit, 0);
							target.hitH = -1;
						}
					}
					unit.reversed = true;
				}
				for (int i = 0; i < list.size(); i++) {
					Monster target;
					if ((target = (Monster) list.get(i)).selected) {
						switch (target.hitH) {
							case -1:
								if (unit.dead && unit.spawnX == 22) {
									GameState.messages.showMessage("Tho\u00e1t", 10, true);
								}
								target.hitH++;
								break;
							case 0:
								addEffect(damagePool, target.posX, target.posY, target.posX, target.posY + 1, true, true, 2, 0, 0, 0, 0, i, unit.spawnX, -13, 0);
								target.hitH++;
								break;
							case 1:
								for (int j = 0; j < effectSprites.size(); j++) {
									SaveSlots shot;
									if ((shot = (SaveSlots) effectSprites.get(j)).lifeTime == unit.spawnX && 
										shot.level == -13 && 
										shot.startY == 0 && 
										shot.atkMin != shot.getFrame() && 
										shot.getFrameData(shot.getSequence(), shot.getFrame())==1) {
											shot.atkMin = shot.getFrame();
              								applySkill(paused, unit, target);
              								target.hitH = 2;
                    				}
                    			}
                    			break;
							case 2:
								unit.finished = true;
								break;
							default:
							break;
						}
					}
				}
			}
		}
		if (unit.finished) {
			unit.atkMin = 0;
			unit.setAnimation(0);
            unit.setMode((byte) 0);
            resetPosition(unit);
            resetUnits(heroSprites);
            resetUnits(enemySprites);
	        clearBoard = false;
	        if (unit.spawnX == 24 && unit.dead) {
	            unit.state = 0;
	            unit.setAnimation(0);
	            unit.setMode((byte) 0);
	            unit.finished = false;
	        	phase = 0;
	        } else {
	            unit.state = 1;
	            unit.width = 0;
	            phase = 5;
	            tickCounter(unit);
	        }
	        unit.dead = false;
	        messageQueue.clear();
	        if (autoBattle) {
	            actionPhase = 0;
	        }
		}
	}

	/**
	 * Per-tick update for contact and effect attacks. Units on the heroes' side act on
	 * enemySprites, others on heroSprites.
	 */
	private void updateUnit(Monster unit) {
		CommandList list;
		if (unit.heroSide) {
			list = enemySprites;
		} else {
			list = heroSprites;
		}
		unit.width++;
		if (unit.width == 1) {
			animateUnit(unit, 1);
		}
		if (unit.width == 6) {
			loadSkillSprite(false, unit);
			unit.defense = GameState.skillData.records[GameState.skillData.indexOf(unit.spawnX)* GameState.skillData.stride+ GameState.skillData.priceColumn];
			unit.atkMin = -1;
			for (int i = 0; i < list.size(); i++) {
				(((Monster)list.get(i))).atkMax=0;
				(((Monster)list.get(i))).atkMin=0;
			}
			resetUnits(list);
			if (unit.heroSide) {
				unit.resist = skillValue(unit.spawnX, unit.range);
				unit.cost = unit.resist;
				giveReward((MonsterSprite) unit);
			}
			if (unit.actionVariant == 0 || unit.actionVariant == 2) {
				addEffect(bgAnim, unit.x, unit.y, unit.x, unit.y+1, true, false, 2, 0, 0, 0, 0, -1, unit.spawnX, 2, 0);
				if (unit.heroSide && unit.actionVariant == 0) {
					unit.setAnimation(18);
					unit.setMode((byte) 3);
				}
				return;
			}
		} else if (unit.width > 6) {
			if (!unit.reversed) {
				if (unit.actionVariant == 1) {
					for (int i = 0; i < list.size(); i++) {
						Monster target;

						if (!(target = (Monster)list.get(i)).selected) {
							continue;
						}
						if (unit.heroSide) {
							setRecoil(unit, target, 0);
						} else {
							setReflect(unit, target);
						}
						break;
					}
					unit.reversed = true;
					unit.setMode((byte) 1);
           			unit.setAnimation(3);
           			return;
				}
				for (int i = 0; i < effectSprites.size(); i++) {
					SaveSlots shot;
					if((shot = (SaveSlots) effectSprites.get(i)).lifeTime == unit.spawnX) {
						if (shot.isFinished()) {
							for (int j = 0; j < list.size(); j++) {
								Monster target;
		                    	if(!(target = (Monster)list.get(j)).selected) {
		                    		continue;
		                    	}
		                    	if (unit.heroSide) {
           							setRecoil(unit, target, 0);
           						} else {
           							setReflect(unit, target);
           						}
           						break;
		                    }
		                    unit.reversed = true;
		           			unit.setAnimation(3);
           					unit.setMode((byte) 1);
						}
					}
				}
				return;
			} else {
				if (unit.isFinished()) {
					resetPosition(unit);
					unit.setMode((byte) 0);
					unit.setAnimation(0);
				}
				for (int i = 0; i < list.size(); i++) {
					Monster target;
					if((target = (Monster) list.get(i)).selected) {
						if(!collidesWith(unit, target, false) || target.atkMin == unit.getFrame()) {
							
						} else {
		                    target.atkMin = unit.getFrame();
		                    if(unit.actionVariant==0) {
		                    	if(target.atkMax<unit.defense) {
		                    		if(unit.heroSide) {
		                    			attack(unit, target, false, true);
		                    		} else {
		                    			attackOnce(unit, target, false);
		                    		}
		                    		target.atkMax++;
		                    	}
		                    } else if(unit.actionVariant==1 || unit.actionVariant==2) {
		                    	int px = target.posX;
                              	int py = target.posY - target.getOffsetY(0)/2;
                              	int orientation = 0;
                              	if(unit.spawnX==14) {
                              		orientation = 0;
                              	} else if(unit.spawnX==15) {
                              		orientation = 3;
                              	} else if(unit.spawnX==17) {
                              		orientation = 1;
                              	}
                              	addEffect(bgAnim, px, py, px, panelBottom+1, true, false, 2, orientation, 0, 0, 0, -1, unit.spawnX, 2, 0);
		                    }
						}
						SaveSlots shot;
						for (int j = 0; j < effectSprites.size(); j++) {
							shot = (SaveSlots) effectSprites.get(j);
							if(shot.lifeTime != unit.spawnX || !collidesWith(shot, target, false)) {
								continue;
							}
							if (shot.atkMin != shot.getFrame()) {
					             shot.atkMin = shot.getFrame();
					             //hit target
					             if (target.atkMax<unit.defense) {
		           					if(unit.heroSide) {
		           						attack(unit, target, false, true);
		           					} else {
		           						attackOnce(unit, target, false);
		           					}
		           					target.atkMax++;
		           					if(target.atkMax==unit.defense) {
		           						target.finished = true;
		           					}
		           				}
		          			}
						}
					}
				}
				if (unit.finished || unit.width > 26) {
					resetBattle(unit);
           			finishAction(unit);
				}
			}
		}
	}

    private static boolean hasAttackFlag(Monster monster) {
        if (monster.getFrameId() > 0) {
            for (int i = 0; i < monster.getFrameId(); ++i) {
                if (monster.getFrameValue(i, (byte) 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    private void takeTurn(Monster attacker) {
        CommandList targetList;
        Monster target;

        // When phase2 is 8 the lists swap roles, so a heroSide attacker targets heroSprites instead
        // of enemySprites.
        if (this.phase2 == 8) {
            targetList = attacker.heroSide ? this.heroSprites : this.enemySprites;
        } else {
            targetList = attacker.heroSide ? this.enemySprites : this.heroSprites;
        }

        if (this.autoBattle) {
            if (this.phase2 == 8) {
                target = (Monster) targetList.elementAt(targetList.targetIndex);
            } else if ((target = (Monster) targetList.elementAt(targetList.cursor)) == null) {
                target = (Monster) targetList.elementAt(targetList.cursor);
            }
        } else if (this.phase2 == 8) {
            target = (Monster) targetList.elementAt(targetList.targetIndex);
        } else if ((target = (Monster) targetList.elementAt(targetList.cursor)) == null) {
            target = (Monster) targetList.elementAt(targetList.cursor);
        }

        ++attacker.width;

        if (attacker.width == 1) {
            this.resetUnits(targetList);
            attacker.defense = 1;
            attacker.atkMin = -1;
            attacker.posX -= 2;
            this.drawFrame(attacker.owner.getFrameIndex());
            this.showText(false, "T\u1ed5ng t\u1ea5n c\u00f4ng", 16777215, 16777215);
            attacker.atkMin = -1;
            if (!this.autoBattle) {
                // 按等级差计算闪避
                boolean dodge;
                if (attacker != null && target != null && !target.boss) {
                    int attackerLevel = attacker.owner.maxMp2;
                    int targetLevel = target.owner.maxMp2;
                    int levelPercent = targetLevel > attackerLevel ? 100 * (targetLevel - attackerLevel) / attackerLevel : 0;
                    int levelGap = targetLevel > attackerLevel ? 3 * (targetLevel - attackerLevel) : 0;
                    int chance = levelPercent + 5 < levelGap ? levelPercent : levelGap;
                    dodge = Utils.randomInt(0, 100) <= chance;
                } else {
                    dodge = false;
                }
                target.flying = dodge;
                if (target.animationStep == 3) {
                    target.flying = false;
                }
            }
        } else if (attacker.width == 2) {
            if (target != null) {
                if (attacker.heroSide) {
                    setRecoil(attacker, target, 0);
                } else {
                    setReflect(attacker, target);
                }
            }

            if (attacker.owner.typeId == 1001 || attacker.owner.typeId == 1004) {
                attacker.defense = 2;
            }
        } else if (attacker.width >= 3) {
            if (attacker.width == 3) {
                attacker.setMode((byte) 1);
                attacker.setAnimation(3);
            }
            
            if (collidesWith(attacker, target, false)) {
                if (target.flying) {
                    boolean cycleSlot = (target.heroSide);
                    target.posX = target.x + (cycleSlot ? 10 : -15);
                    spawnEffect(target);
                } else {
                    if (target.atkMax < attacker.defense) {
                        if (attacker.heroSide) {
                            this.attack(attacker, target, false, true);
                        } else {
                            this.attackOnce(attacker, target, false);
                        }
                        ++target.atkMax;
                    }
                }
            }

            if (attacker.isFinished() && attacker.width >= 9) {
                if (this.phase2 == 8) {
                    attacker.onGround = true;
                }
                resetBattle(attacker);
                finishAction(attacker);
            }
        }
    }
    
    private void applySkill(boolean fromItem, Monster caster, Monster target) {
        MonsterSprite monsterSprite;
        PlayerSprite playerSprite;
        int amount = 0;

        int skillId;
        if (fromItem) {
            if ((skillId = caster.spawnX) == 22) {

                // 设置阶段
                phase2 = 4;
                messageQueue.clear();
                elapsedTicks = 0L;
                isOver = true;
                for (int i = 0; i < heroSprites.size(); ++i) {
                    if ((monsterSprite = (MonsterSprite)heroSprites.elementAt(i)).score == 8) {
                        monsterSprite.heroRecord.hp = 1;
                        monsterSprite.setAnimation(0);
                    }
                }
                return;
            }

            if (skillId == 23) {
                for (int i = 0; i < enemySprites.size(); ++i) {
                if ((playerSprite = (PlayerSprite)enemySprites.elementAt(i)).owner.typeId < 3000 && playerSprite.velocityX == 0) {
                    playerSprite.velocityX = 99999;
                    spawnNumber(playerSprite, true, playerSprite.velocityX, 0);
                    spawnHitEffect(playerSprite, true);
                    playerSprite.paused2 = true;
                    }
                }
                return;
            }
            
            if (skillId == 24) {
                target.hitX += target.getSpeed() * this.lives;
                target.hitW += target.getCooldown() * this.lives;
                target.visible = true;
                return;
            }
            int[] skill = null;
            CommandList effects = itemTable.getActions(skillId);
            int targetType;
            if ((targetType = itemTable.getTarget(skillId)) == 8) {
                if (target.score == 8) {
                    target.setAnimation(0);
                    target.owner.hp = 1;
                }
            } else if (targetType == 6 || targetType == target.animationStep) {
                target.animationStep = 7;
            }
            if (target.score != 8) {
                for (int index = 0; index < effects.size(); ++index) {
                    switch ((skill = (int[]) effects.elementAt(index))[0]) {
                        case 1:
                            if (skill[1] == 0) {
                                this.setCount(target, percentOf(target.owner.maxHp, skill[2]));
                                amount = target.frame2;
                            } else {
                                this.setCount(target, skill[2]);
                                amount = target.frame2;
                            }
                            break;
                        case 3:
                            if (skill[1] == 0) {
                                if (target.heroSide) {
                                    target.targetX = percentOf(((MonsterSprite)target).heroRecord.maxMp, skill[2]);
                                    amount = target.targetX;
                                }
                            } else {
                                target.targetX = skill[2];
                                amount = target.targetX;
                            }
                            break;
                        case 5:
                            target.hitX = percentOf(target.owner.attackBonus, skill[2]);
                            target.hitW = percentOf(target.owner.attackBonus, skill[2]);
                            break;
                        case 7:
                            target.hitY = percentOf(target.owner.speedBonus, skill[2]);
                    }

                    if (skill[3] > 1) {
                        int slotValue = 0;
                        switch (skill[0]) {
                            case 1:
                                slotValue = percentOf(((MonsterSprite)target).heroRecord.maxHp, skill[2]);
                                break;
                            case 3:
                                slotValue = percentOf(((MonsterSprite)target).heroRecord.maxMp, skill[2]);
                                break;
                            case 5:
                                slotValue = percentOf(((MonsterSprite)target).heroRecord.attackBonus, skill[2]);
                                break;
                            case 6:
                                slotValue = percentOf(((MonsterSprite)target).heroRecord.defenseBonus, skill[2]);
                                break;
                            case 7:
                                slotValue = percentOf(((MonsterSprite)target).heroRecord.speedBonus, skill[2]);
                        }
                        fillSlotArray(skill, skill[0], target, slotValue);

                    
                    }
                    if (amount > 0) {
                        if (skill[0] == 3) {
                            this.spawnNumber(target, false, amount, 2);
                        } else if (skill[0] == 1) {
                            this.spawnNumber(target, false, amount, 1);
                        }
                    }
                }
            }
            
        } else {
            skillId = caster.spawnX;
            int skillLevel = ((int[])caster.owner.skills.elementAt(caster.owner.skills.cursor))[1];
            CommandList recoverList = dream.GameState.skillData.makeItems(skillId, skillLevel);
            ScriptTable skillTable = dream.GameState.skillData;
            short targetType = skillTable.records[skillTable.indexOf(skillId) * skillTable.stride + skillTable.typeColumn];
            caster.resist = this.skillValue(skillId, skillLevel);
            caster.cost = caster.resist;
            if (targetType == 8) {
                if (target.score == 8) {
                    target.setAnimation(0);
                    target.owner.hp = 1;
                }
            } else if (targetType == 6 || targetType == target.animationStep) {
                target.animationStep = 7;
            }

            if (target.score != 8) {
                for (int index = 0; index < recoverList.size(); ++index) {
                    int[] recover;
                    int recoverType = (recover = (int[])recoverList.elementAt(index))[0];
                    int recoverValue = recover[1];
                    int levelBonus = recover[2];
                    int rounds = recover[3];
                    System.out.println("Fight::getRecover() 回复类型 = " + recoverType);
                    System.out.println("Fight::getRecover() 回复数值 = " + recoverValue);
                    System.out.println("Fight::getRecover() 升级威力增加 = " + levelBonus);
                    System.out.println("Fight::getRecover() 回合数 = " + rounds);
                    switch(recoverType) {
                        case 1:
                            if(recoverValue == 0) {
                                if (rounds == 1) {
                                    this.setCount(target, percentOf(target.owner.maxHp, levelBonus));
                                    amount = target.frame2;
                                } else {
                                    this.setCount(target, percentOf(percentOf(target.owner.maxHp, levelBonus), 100 / rounds));
                                    amount = target.frame2;
                                    this.fillSlotArray(recover, 1, target, percentOf(((MonsterSprite)target).heroRecord.maxHp, levelBonus));
                                }

                                if(caster.heroSide) {
                                    ((MonsterSprite)caster).heroRecord.addSkillProgress(((MonsterSprite)caster).heroRecord.skills.cursor, target.frame2 / 10);
                                }
                            } else {
                                int base;
                                if (rounds == 1) {
                                    base = caster.getCooldown();
                                    if (caster.visible) {
                                        base /= this.lives + 1;
                                    }

                                    this.setCount(target, base * levelBonus / 100);
                                    amount = target.frame2;
                                    if(caster.heroSide) {
                                        ((MonsterSprite)caster).heroRecord.addSkillProgress(((MonsterSprite)caster).heroRecord.skills.cursor, percentOf(target.owner.maxHp, levelBonus) / 10);
                                    }
                                } else {
                                    base = caster.getCooldown();
                                    if (caster.visible) {
                                        base /= this.lives + 1;
                                    }

                                    this.setCount(target, percentOf(base * levelBonus / 100, 100 / rounds));
                                    amount = target.frame2;
                                    this.fillSlotArray(recover, 1, target, percentOf(caster.getCooldown(), levelBonus));
                                    if (caster.heroSide) {
                                        ((MonsterSprite)caster).heroRecord.addSkillProgress(((MonsterSprite)caster).heroRecord.skills.cursor, target.frame2 / 10);
                                    }
                                }
                            }
                    }

                    if (amount > 0) {
                        if (recoverType == 3) {
                            this.spawnNumber(target, false, amount, 2);
                        } else if (recoverType == 1) {
                            this.spawnNumber(target, false, amount, 1);
                        }
                    }
                }
            }

            return;
        }
    }

    private void attack(Monster attacker, Monster target, boolean special, boolean finalHit) {
        if (this.autoBattle) {
            this.prepareUnit(target, target.waitTime, true, special);
        } else {
            target.width = 0;
            int damage = this.calculateDamage(attacker, target);
            if (target.alive) {
                damage = percentOf(damage, 100);
                if (attacker.comboLevel > 1) {
                    damage /= 3;
                }

                if (damage <= 0) {
                    damage = 1;
                }

                attacker.velocityX += damage;
                spawnNumber(attacker, false, damage, 0);
                this.spawnHitEffect(attacker, special);
                if (!attacker.flying) {
                    attacker.setAnimation(6);
                }
            } else {
                if (damage == -999) {
                    spawnEffect(target);
                    return;
                }

                damage = this.attackOnceDamage(attacker, target, special, damage);
                if (damage > 0) {
                    this.spawnNumber(target, attacker.heroSide, damage, 0);
                }

                this.spawnHitEffect(target, special);
                if (finalHit) {
                    target.velocityX += target.velocityY;
                    target.velocityY = 0;
                    target.velocityX += damage;
                    target.setAnimation(6);
                } else {
                    target.velocityY += damage;
                }

                if (attacker.owner.typeId == 1001) {
                    int equip = ((Hero)attacker.owner).getEquip(0);
                    if (equip == 111) {
                        boolean lastHit = attacker.mp == 1 ? target.atkMax >= attacker.defense - 1 : target.atkMax >= attacker.defense;
                        if (lastHit) {
                            int bonus = this.attackOnceDamage(attacker, target, special, 100);
                            if (damage > 0) {
                                this.spawnNumber(target, attacker.heroSide, bonus, 0);
                            }

                            target.velocityX += bonus;
                        }
                    }
                }
            }
        }

    }

    private int attackOnce(Monster attacker, Monster target, boolean special) {
        if (target.score == 8) {
            return 0;
        } else {
            int damage;
            if (this.autoBattle) {
                this.prepareUnit(target, target.waitTime, false, false);
                return target.waitTime;
            } else {
                damage = this.calculateDamage(attacker, target);
                if (target.alive) {
                    damage = percentOf(damage, 100);
                    if (damage <= 0) {
                        damage = 1;
                    }

                    attacker.velocityX += damage;
                    this.spawnNumber(attacker, false, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    if (!attacker.flying) {
                        attacker.setAnimation(6);
                    }

                    return 1;
                } else if (damage == -999) {
                    spawnEffect(target);
                    return damage;
                } else if (target.shielded) {
                    damage = percentOf(damage, 30);
                    attacker.velocityX += damage;
                    this.spawnNumber(attacker, false, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    if (!attacker.flying) {
                        attacker.setAnimation(6);
                    }

                    return damage;
                } else {
                    damage = this.attackOnceDamage(attacker, target, special, damage);
                    target.velocityX += damage;
                    if (target.velocityX > 0) {
                        this.spawnNumber(target, false, damage, 0);
                    }

                    this.spawnHitEffect(target, special);
                    if (!target.flying) {
                        target.setAnimation(6);
                    }

                    return damage;
                }
            }
        }
    }

    /**
     * Target mode is checked first, and any return there skips the attacker-mode step. Halving
     * keeps a floor of 1, so 7 gives 3 and 1 gives 1. Modes 10/13 and 20/23 send the hit back to
     * the attacker, 11 and 21 absorb half into target.timer2, 12 and 22 block one hit kind, and
     * 32 doubles the damage.
     */
    private int attackOnceDamage(Monster attacker, Monster target, boolean special, int damage) {
        switch(target.health) {
            case 10:
            case 13:
                if (special) {
                    attacker.velocityX += damage;
                    this.spawnNumber(attacker, !attacker.heroSide, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    return 0;
                }
                break;
            case 11:
                if (special) {
                    return damage / 2 > 0 ? damage / 2 : 1;
                }

                target.timer2 += damage / 2 > 0 ? damage / 2 : 1;
                this.spawnNumber(target, !target.heroSide, target.timer2, 1);
                return 0;
            case 12:
                if (!special) {
                    return 0;
                }
                break;
            case 20:
            case 23:
                if (!special) {
                    attacker.velocityX += damage;
                    this.spawnNumber(attacker, !attacker.heroSide, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    return 0;
                }
                break;
            case 21:
                if (!special) {
                    return damage / 2 > 0 ? damage / 2 : 1;
                }

                target.timer2 += damage / 2 > 0 ? damage / 2 : 1;
                this.spawnNumber(target, target.heroSide, target.timer2, 1);
                return 0;
            case 22:
                if (special) {
                    return 0;
                }
                break;
            case 32:
                return damage << 1;
            default:
        }

        switch(attacker.health) {
            case 30:
            case 33:
                if (target.boss) {
                    return damage * 5;
                }
                break;
            case 31:
                if (target.boss) {
                    return 1;
                }
                return 99999;
        }

        return damage;
    }

    public final void prepareEnemy(PlayerSprite sprite) {
        switch(sprite.owner.typeId) {
            case 3009:
                if (sprite.health == 0) {
                    sprite.health = Utils.randomInt(1, 3) * 10;
                } 
                break;
            case 3010:
                if (this.autoBattle) {
                    if (sprite.health == 0 || sprite.health == 30) {
                        sprite.health = 10;
                        return;
                    }

                    if (sprite.health == 10) {
                        sprite.health = 20;
                        return;
                    }

                    if (sprite.health == 20) {
                        sprite.health = 30;
                        return;
                    }
                } else {
                    int mode;
                    while((mode = Utils.randomInt(1, 3) * 10) == sprite.health) {
                        ;
                    }

                    sprite.health = mode;
                }
                break;
            case 3011: {
                int mode;
                while((mode = Utils.randomInt(1, 3) * 10) == sprite.health) {
                    ;
                }

                sprite.health = mode;
                break;
            }
            case 3012: {
                int mode;
                while((mode = Utils.randomInt(1, 3) * 10 + Utils.randomInt(1, 3)) == sprite.health) {
                    ;
                }

                sprite.health = mode;
            }
        }

    }

    /**
     * 攻击位置设置：攻击者站在目标右侧
     *
     * @param attacker 攻击者
     * @param target   目标
     * @param recoil   水平偏移量
     */
    private static void setRecoil(Monster attacker, Monster target, int recoil) {
        int recoilPos = recoil;
        
        recoilPos += target.posX;
        recoilPos += target.getOffsetX(0) / 2;
        recoilPos += attacker.getOffsetX(0) / 3;
        attacker.posX = recoilPos;
        attacker.posY = target.posY + 3;
    }

    /**
     * 攻击位置设置：攻击者站在目标左侧
     *
     * @param monster
     * @param target
     */
    private static void setReflect(Monster monster, Monster target) {
        int y = target.posX;
        y -= target.getOffsetX(0) / 2;
        y -= monster.getOffsetX(0) / 3;
        monster.posX = y;
        monster.posY = target.posY + 3;
    }

    /**
     * The end of an actor's action, after resetBattle: it holds no action or item until it
     * chooses again.
     */
    private void finishAction(Monster unit) {
        unit.mp = 0;
        unit.dead = false;
    }

    private static void resetPosition(Monster monster) {
        monster.posX = monster.x;
        monster.posY = monster.y;
        scrollY = 0;
        scrollX = 0;
    }

    private void updateTurn() {
        if (this.canAct) {
            return;
        }

        if (this.enemySprites.size() > 0) {
            PlayerSprite currch = (PlayerSprite) this.enemySprites.elementAt(this.enemySprites.cursor);
            if(currch.hitCount != 0) {
                return;
            }
            
            switch (currch.state) {
                case 0:
                    PlayerSprite currchar = currch;
                    if (this.heroSprites.size() <= 0 || currchar.score != 0) { 
                        break;
                    }

                    if (currchar.stunned) {
                        currchar.onGround = true;
                        return;
                    }

                    for(int i = 0; i < this.heroSprites.size(); ++i) {
                        MonsterSprite monsterch = (MonsterSprite)this.heroSprites.elementAt(i);
                        if (monsterch.score != 8 && (monsterch.stunned || monsterch.velocityX > 0)) {
                            return;
                        }
                    }

                    int startIcon;
                    if (currchar.enemyRecord.typeId == 3001) {
                        if (currchar.health == 99) {
                            currchar.onGround = true;
                            currchar.boss = true;
                            currchar.state = 1;
                            return;
                        }

                        if (currchar.lastX == -1) {
                            this.pickRandomTargets(5);
                        }

                        this.applySkillItem(currchar, currchar.spawnX);
                    } else {
                        startIcon = 40;
                        if (currchar.owner.typeId > 3000) {
                            startIcon = 100;
                        }

                        if (Utils.randomInt(0, 100) <= startIcon && currchar.enemyRecord.skills.size() > 0) {
                            currchar.enemyRecord.skills.cursor = Utils.randomInt(0, currchar.enemyRecord.skills.size() - 1);
                            int iconType = ((int[]) currchar.enemyRecord.skills
                                    .elementAt(currchar.enemyRecord.skills.cursor))[0];
                            this.pickRandomTargets(dream.GameState.skillData.targetCount(iconType));
                            this.applySkillItem(currchar, iconType);
                        } else {
                            this.pickRandomTargets(1);
                            currchar.mp = 1;
                        }
                    }
                    
                    messageQueue.clear();
                    currchar.state = 2;
                    currchar.width = 0;
                    this.resetUnits(this.heroSprites);
                    break;
                case 1:
                    int i;
                    for (i = 0; i < this.enemySprites.size(); ++i) {
                        currch = (PlayerSprite) this.enemySprites.elementAt(i);
                        if (!currch.onGround && !currch.stunned) {
                            this.enemySprites.cursor = i;
                            currch.setAnimation(0);
                            return;
                        }
                    }

                    for (i = 0; i < this.heroSprites.size(); ++i) {
                        MonsterSprite currme = (MonsterSprite) this.heroSprites.elementAt(i);
                        if (currme.pendingDamage != 0)
                        {
                            return;
                        }
                    }

                    messageQueue.clear();
                    this.phase2 = 5;
                    elapsedTicks = 0L;
                    break;
                case 2:
                    this.dispatchState(currch);
            }
        }

    }

    private void advanceContinue(Monster unit) {

        int index = 0;

        switch (unit.animationStep) {
            case 1:
                index = 0;
                if (unit.hitboxes[0] == null) {
                    return;
                }
                unit.velocityX += unit.hitboxes[0][0];
                unit.setAnimation(6);
                spawnNumber(unit, !unit.heroSide, unit.hitboxes[0][0], 0);
                addStatusIcon(unit.animationStep, unit);
                break;
            case 2:
                index = 1;
                unit.velocityX++;
                unit.setAnimation(6);
                spawnNumber(unit, !unit.heroSide, 1, 0);
                addStatusIcon(unit.animationStep, unit);
                break;
            case 3:
                index = 2;
                if (unit.heroSide) {
                    unit.resist = unit.hitboxes[2][0];
                    unit.cost = unit.resist;
                    spawnNumber(unit, !unit.heroSide, unit.resist, 2);
                }
                unit.onGround = true;
                unit.state = 1;
                addStatusIcon(unit.animationStep, unit);
                break;
            case 4:
                index = 3;

                unit.hitY = -percentOf(unit.owner.speedBonus, 30);
                unit.velocityX += unit.hitboxes[3][0];
                unit.setAnimation(6);
                spawnNumber(unit, !unit.heroSide, unit.hitboxes[3][0], 0);
                addStatusIcon(unit.animationStep, unit);
                break;
            case 5:
                index = 4;
                addStatusIcon(unit.animationStep, unit);
                unit.onGround = true;
                unit.state = 1;
                break;
            case 9:
                break;
            default:
                return;
        }

        if (unit.owner.typeId > 3000) {
            if (unit.hitboxes[index] != null && unit.hitboxes[index].length > 1) {
                int[] nEstate = new int[1];
                System.out.println(new StringBuffer().append("Fight::setContinueEstate Index = ").append(index).append(", unit.hitboxes[Index].length = ").append(unit.hitboxes[index].length).toString());
                nEstate[0] = unit.hitboxes[index][unit.hitboxes[index].length - 1];
                unit.hitboxes[index] = nEstate;
            }
        }

        if (unit.animationStep == 2 || unit.hitboxes[index] == null) {
            return;
        }

        // Drop the value that was just applied; an exhausted estate ends the effect
        if (unit.hitboxes[index].length > 1) {
            int[] nEstate = new int[(unit.hitboxes[index].length - 1)];
            for (int i1 = 0; i1 < nEstate.length; i1++) {
                nEstate[i1] = unit.hitboxes[index][(i1 + 1)];
            }
            unit.hitboxes[index] = nEstate;
        } else {
            unit.hitboxes[index] = null;
            unit.animationStep = 7;
        }
    }

    private static void applyRandomPenalty(Monster unit) {
        if (unit.boosted) {
            unit.boosted = false;
            unit.hitX = 0;
            unit.hitW = 0;
            switch (Utils.randomInt(0, 4)) {
                case 0:
                    unit.owner.attackBonus--;
                    break;
                case 1:
                    unit.owner.speedBonus--;
                    break;
                case 2:
                    unit.owner.defenseBonus--;
                    break;
                case 3:
                    unit.owner.attackBonus--;
                    break;
                case 4:
                    unit.owner.extraBonus--;
                    break;
                default:
                    break;
            }
        }
    }

    private void applyUnitEffects(CommandList list) {
        for (int i = 0; i < list.size(); i++) {
            Monster unit = (Monster) list.get(i);

            if (unit.poisoned && unit.owner.hp > 0) {
                if (unit.poisonDamage != 0) {
                    setCount(unit, unit.poisonDamage);
                    spawnNumber(unit, false, unit.frame2, 1);
                } else {
                    setCount(unit, (Utils.randomInt(unit.poisonMin, unit.poisonMax) * unit.owner.attackBonus) / 100);

                    spawnNumber(unit, false, unit.frame2, 1);
                }
            }

            for (int j = 0; j < unit.animFrames.length; j++) {
                if (unit.animFrames[j] == null) {
                    continue;
                }
                int[][] source;
                int index;
                int[] replacement;
                if (unit.score == 8) {
                    source = unit.animFrames;
                    index = j;
                    replacement = null;
                } else {
                    source = unit.animFrames;
                    index = j;
                    Monster target = unit;
                    int kind = j;
                    int[] rest = null;

                    int length = target.animFrames[kind].length;
                    if (length <= 0) {
                        replacement = null;
                    } else {
                        switch (kind) {
                            case 0:
                                setCount(target, target.animFrames[kind][0]);
                                this.spawnNumber(target, false, target.frame2, 1);
                                break;
                            case 1:
                                int value = target.animFrames[kind][0];
                                target.targetX = value;
                                this.spawnNumber(target, false, target.targetX, 2);
                                break;
                            case 2:
                                target.hitX = target.animFrames[kind][0];
                                break;
                            case 3:
                                target.hitW = target.animFrames[kind][0];
                                break;
                            case 4:
                                target.hitY = target.animFrames[kind][0];
                                break;
                            case 5:
                                if (target.animFrames[kind] != null) {
                                    target.alive = true;
                                }
                                break;
                            case 6:
                                target.stunned = true;
                                break;
                            default:
                                break;
                        }

                        if (length > 1) {
                            rest = new int[length - 1];
                            for (int k = 0; k < rest.length; k++) {
                                rest[k] = target.animFrames[kind][(k + 1)];
                            }
                        } else {
                            switch (kind) {
                                case 2:
                                    target.hitX = 0;
                                    break;
                                case 3:
                                    target.alive = false;
                                    break;
                                case 4:
                                    target.hitY = 0;
                                    break;
                                case 5:
                                    target.stunned = false;
                                    break;
                                case 6:
                                    target.stunned = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        replacement = rest;
                    }
                }
                source[index] = replacement;
            }
        }
    }

    // Spirit cost of a skill; skill 26 scales with the selected monster's level
    private int skillValue(int id, int level) {
        MonsterSprite m = (MonsterSprite) heroSprites.get(heroSprites.cursor);

        int value = (m.owner.maxMp2 * 3 * 2) + 32;
        int result = 0;
        switch (id) {
            case 26:
                result = (value << 4) / 100;
                break;
            default:
                result = GameState.skillData.calcDamage(id, level);
        }
        return result;
    }

    private void resetTurn(CommandList list) {
        for (int i = 0; i < list.size(); i++) {
            Monster unit = (Monster) list.get(i);
            if (!autoBattle) {
                unit.guarding = false;
            }
            resetPosition(unit);
            if (unit.score != 8) {
                unit.setAnimation(0);
                unit.setMode((byte) 0);
                unit.state = 0;
            } else {
                unit.onGround = true;
            }
        }
        list.cursor = 0;
    }

    // Marks up to count random selectable monsters as targets and selects the first of them
    private void pickRandomTargets(int count) {
        CommandList candidates = new CommandList();
        for (int i = 0; i < heroSprites.size(); i++) {
            Monster unit = (Monster) heroSprites.get(i);
            unit.selected = false;
            if (unit.score != 8 && !unit.invincible) {
                candidates.add(unit);
            }
        }
        while (candidates.size() > count) {
            candidates.remove(Utils.randomInt(0, candidates.size() - 1));
        }
        boolean selected = false;
        for (int i = 0; i < candidates.size(); i++) {
            Monster unit = (Monster) candidates.get(i);
            unit.selected = true;
            if (!selected) {
                heroSprites.cursor = heroSprites.indexOf(unit);
                selected = true;
            }
        }
    }

    // Selects the lowest-indexed monster that is not in state 8 and has not finished its turn
    private void selectFirstReadyMonster() {
        for (int i = heroSprites.size() - 1; i >= 0; i--) {
            MonsterSprite monster = (MonsterSprite) heroSprites.get(i);
            if (monster.score != 8 && !monster.onGround) {
                heroSprites.cursor = i;
            }
        }
    }

    /**
     * Draws the number as digit glyphs in one of three styles. The caller's clip rectangle is
     * saved here and set back at the end.
     */
    public final void drawItemRow(Graphics g, int number, int x, int y, int type, int digitStyle) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        byte[] imgNum = Utils.toDigitBytes(number);
        switch (type) {
            case 0: {
                int move = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    Utils.drawImageWithRect(g, actionIcons, x + move, y, GameState.uiRects[imgNum[b] + 22]);
                    if (imgNum[b] == 1) {
                        move += 5;
                    } else if (imgNum[b] == 2) {
                        move += 7;
                    } else {
                        move += 8;
                    }
                }

                break;
            }
            case 1: {
                int moveNum = (imgNum.length * 7) / 2;
                int moveS = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    byte num = imgNum[b];
                    if (bgImage != null) {
                        int style = digitStyle;
                        int drawY = y - 6;
                        int drawX = x + moveS - moveNum;
                        byte digit = num;
                        Graphics g1 = g;
                        int srcX = 0 + (digit << 3);
                        int width = 8;
                        if (digit == 1) {
                            width = 5;
                        }
                        if (digit > 1) {
                            srcX = 13 + ((digit - 2) << 3);
                        }
                        switch (style) {
                            case 2:
                            case 3:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 0, width, 11);
                                break;

                            case 1:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 22, width, 11);
                                break;

                            case 0:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 11, width, 11);
                                break;
                        }
                    }
                    if (imgNum[b] == 1) {
                        moveS += 5;
                    } else {
                        moveS += 7;
                    }
                }
                break;
            }
            case 2: {
                int move = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    Utils.drawImageWithRect(g, actionIcons, x + move, y, GameState.uiRects[imgNum[b] + 33]);
                    if (imgNum[b] == 1) {
                        move += 5;
                    } else {
                        move += 6;
                    }
                }

                break;
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private void distributeBonus(PlayerSprite hero, int i) {
        if (hero.score == 0 && hero.stunned) {
            if (!hero.invincible) {
                addStatusIcon(hero.animationStep, hero);
            }
            hero.stunned = false;
        }
        if (hero.score != 6) {
            return;
        }
        hero.hitTimer++;
        if (hero.hitTimer == 1) {
            hero.shake = -8;
            hero.posX = hero.x;
            return;
        }
        if (hero.hitTimer > 1) {
            if (hero.shake != 0) {
                hero.posX += hero.shake;
                hero.shake = clampSign(hero.shake, 1);
            } else {
                hero.posX = hero.x;
                hero.hitTimer = 0;
                hero.setAnimation(0);
                hero.pendingDamage += hero.velocityX;
                hero.hitCount = hero.pendingDamage;
                hero.velocityX = 0;
                if (hero.invincible) {
                    bonusList.clear();
                    showText(true, new StringBuffer().append(hero.owner.name).append("Giảm").toString(), 0x00ffffff, 0x00ffffff);
                    randomizeState(hero);
                }

            }
        }
    }

    private void updateMonsterBonus(MonsterSprite monster, int i) {
        if (monster.score == 0 && monster.stunned) {
            addStatusIcon(monster.animationStep, monster);
            monster.stunned = false;
        }
        if (monster.owner.hp <= 0) {
            monster.owner.hp = 0;
            monster.setAnimation(8);
        }
        if (monster.score != 6) {
            return;
        }
        monster.hitTimer++;
        if (monster.hitTimer == 1) {
            monster.shake = i;
            return;
        }
        if (monster.hitTimer > 1) {
            if (monster.shake != 0) {
                monster.posX += monster.shake;
                monster.shake = clampSign(monster.shake, 1);
            } else {
                resetPosition(monster);
                monster.hitTimer = 0;
                monster.setAnimation(0);
                monster.pendingDamage += monster.velocityX;
                monster.hitCount = monster.pendingDamage;
                monster.velocityX = 0;
                if (monster.invincible) {
                    bonusList.clear();
                    showText(true, new StringBuffer().append(monster.owner.name).append("Giảm").toString(), 0x00ffffff, 0x00ffffff);
                }
            }
        }
    }

    // Shrinks the offset by one and flips its sign, so the shake swings back and forth until it stops
    private static int clampSign(int offset, int unused) {
        if (1 > Math.abs(offset)) {
            return 0;
        }
        if (Math.abs(offset) > 0) {
            if (offset > 0) {
                return -(offset - 1);
            }
            return -(offset) - 1;
        }
        return 0;
    }

    private static void removeDeadUnits(CommandList list) {
        if (list.size() == 0) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Monster unit = (Monster) list.get(i);
            if (unit == null) {
                list.remove(i);
                list.cursor = 0;
                i--;
            } else if (unit.score == 11) {
                list.remove(i);
                list.cursor = 0;
                i--;
            }
        }
    }

    /**
     * The target count comes from itemTable. Item 22 is refused in auto or fast-forward mode, and
     * also when any enemySprites hero has targetStats.id above 3000. Items 25 and 26 are always
     * refused, and item 24 is refused while the unit is boosted.
     */
    private void applyItem(Monster unit, int itemId) {
        int cost = itemTable.getValue(itemId);

        unit.lastY = cost;
        unit.spawnX = itemId;
        unit.dead = true;
        unit.mp = 5;
        unit.reversed = false;
        unit.finished = false;
        unit.width = 0;
        if (unit.spawnX == 22) {
            if (autoBattle || fastForward) {
                bonusList.clear();
                showText(true, "Bạn không thể sử dụng", 0x00ffffff, 0x00ffffff);

                unit.spawnX = -1;
                attackReady = false;
                return;
            }
            for (int i = 0; i < enemySprites.size(); i++) {
                PlayerSprite hero = (PlayerSprite) enemySprites.get(i);
                if (hero.enemyRecord.typeId > 3000) {
                    bonusList.clear();
                    showText(true, "Bạn không thể sử dụng", 0x00ffffff, 0x00ffffff);
                    return;
                }
            }
        }

        if (unit.spawnX == 25 || unit.spawnX == 26) {
            bonusList.clear();
            showText(true, "Không có sẵn chiến đấu", 0x00ffffff, 0x00ffffff);

            return;
        }

        if (unit.spawnX == 24 && unit.boosted) {
            bonusList.clear();
            showText(true, "Có thể không còn sử dụng", 0x00ffffff, 0x00ffffff);
            return;
        }

        // Phase is 2 normally and 3 under autoBattle. Item 23 then forces phase 1 and marks
        // targets in enemySprites instead.
        phase = 2;

        if (autoBattle) {
            phase = 3;
        } else {
            markActiveUnits(cost, heroSprites);
        }

        if (unit.spawnX == 23) {
            phase = 1;
            markActiveUnits(cost, enemySprites);
        }

    }

    private void applySkillItem(Monster unit, int skillId) {
        int cost = GameState.skillData.targetCount(skillId);

        unit.lastY = cost;
        unit.spawnX = skillId;
        unit.dead = false;
        unit.width = 0;
        int next, prev;
        if (unit.heroSide) {
            next = 2;
            prev = 1;
        } else {
            next = 1;
            prev = 2;
        }

        unit.range = unit.owner.skillLevel(skillId);
        if (!autoBattle && unit.heroSide && unit.owner.mp < skillValue(unit.spawnX, unit.range)) {
            if (bonusList.size() == 0) {
                showText(true, "Thiếu sức mạnh tinh thần", 0x00ff0000, 0x00ffffff);
            }
            return;
        }

        int[] rawData = (int[]) GameState.skillData.makeItems(skillId, unit.range).get(0);

        int type = GameState.skillData.getType(skillId);
        switch (type) {
            case 1:
                phase = prev;
                unit.mp = 1;
                enemySprites.cursor = 0;
                break;
            case 2:
                unit.mp = 2;
                unit.actionVariant = 0;
                switch (skillId) {
                    case 4:
                    case 10:
                    case 14:
                    case 15:
                    case 17:
                        unit.actionVariant = 1;
                        break;
                    case 18:
                        unit.actionVariant = 0;
                        break;
                    default:
                        unit.actionVariant = 0;
                }
                phase = prev;
                enemySprites.cursor = 0;
                unit.reversed = false;
                unit.finished = false;
                break;
            case 3:
            case 7:
                unit.mp = type;
                phase = prev;
                unit.reversed = false;
                enemySprites.cursor = 0;
                unit.finished = false;
                break;
            case 4:
                phase = prev;
                enemySprites.cursor = 0;
                unit.mp = 4;
                unit.reversed = false;
                unit.finished = false;
                break;
            case 5:
                unit.reversed = false;
                unit.finished = false;
                unit.mp = 5;
                phase = next;
                break;
            case 6:
                phase = next;
                unit.mp = 6;
                if (skillId == -100) {
                    phase = 3;
                    if (unit.heroSide) {
                        markActiveUnits(cost, enemySprites);
                    }
                    return;
                }
                break;
        }
        if (!unit.heroSide) {
            phase = 3;
        }


        if (autoBattle) {
            phase = 3;
            if (cost > 1) {
                if (unit.mp == 5 || unit.mp == 6) {
                    if (unit.heroSide) {
                        markActiveUnits(cost, heroSprites);
                    } else {
                        markActiveUnits(cost, enemySprites);
                    }
                } else {
                    if (!unit.heroSide) {
                        markActiveUnits(cost, heroSprites);
                    } else {
                        markActiveUnits(cost, enemySprites);
                    }
                }
            }
            unit.defense = rawData[3];
        } else {
            if (GameState.skillData.getType(skillId) == 5 || unit.mp == 6) {
                unit.defense = 1;
                if (unit.heroSide) {
                    markActiveUnits(cost, heroSprites);
                }
            } else {
                unit.defense = rawData[3];
                if (unit.heroSide) {
                    markActiveUnits(cost, enemySprites);
                }
            }
        }

        unit.width = 0;

    }

    /**
     * Shifts the targeted flags one slot forward cyclically, so [T, F, F] becomes [F, T, F]. It
     * also advances selectedIndex, or activeIndex for heroSprites, with wrap-around. The list must
     * not be empty.
     */
    private void rotateForward(CommandList list) {

        boolean prev = ((Monster) list.get(list.size() - 1)).selected;

        for (int i = list.size() - 1; i >= 0; i--) {
            if (i == 0) {
                ((Monster) list.get(i)).selected = prev;
            } else {
                ((Monster) list.get(i)).selected = ((Monster) list.get(i - 1)).selected;
            }
        }

        if (list != heroSprites) {
            list.cursor = ++list.cursor > list.size() - 1 ? 0 : list.cursor;
        } else {
            list.targetIndex = ++list.targetIndex > list.size() - 1 ? 0 : list.targetIndex;
        }

    }

    private void rotateBackward(CommandList list) {

        boolean first = ((Monster) list.get(0)).selected;

        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                ((Monster) list.get(i)).selected = first;
            } else {
                ((Monster) list.get(i)).selected = ((Monster) list.get(i + 1)).selected;
            }
        }

        if (list != heroSprites) {
            list.cursor = --list.cursor < 0 ? list.size() - 1 : list.cursor;
        } else {
            list.targetIndex = --list.targetIndex < 0 ? list.size() - 1 : list.targetIndex;
        }
    }

    private static void markActiveUnits(int numberUnit, CommandList list) {
        if (numberUnit > list.size()) {
            int length = list.size();
            for (int i = 0; i < length; i++) {
                Monster unit = (Monster) list.get(i);
                unit.selected = true;
                if (unit.score == 8 || unit.invincible) {
                    unit.selected = false;
                } else {
                    unit.finished = false;
                    unit.reversed = false;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                ((Monster) list.get(i)).selected = false;
                ((Monster) list.get(i)).finished = false;
                ((Monster) list.get(i)).reversed = false;
            }
            if (numberUnit == 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.cursor) {
                        ((Monster) list.get(i)).selected = true;
                        ((Monster) list.get(i)).finished = false;
                        ((Monster) list.get(i)).reversed = false;
                    }
                }
            } else {
                for (int i = 0; i < numberUnit; i++) {
                    Monster unit = (Monster) list.get(i);
                    ((Monster) list.get(i)).selected = true;
                    if (unit.score == 8 || unit.invincible) {
                        continue;
                    }
                    ((Monster) list.get(i)).finished = false;
                    ((Monster) list.get(i)).reversed = false;
                }
            }
        }
    }


    // True if an attack box of monster is active; with checkAttack, only if it also overlaps a body box of target
    private static boolean collidesWith(Monster monster, Monster target, boolean checkAttack) {
        if (target != null && monster != null) {
            // Targets on layer 8 or 11 are never hit unless heroSide. Line 447 moves finished
            // projectiles of skill 9 onto layer 11.
            if ((target.score != 8 && target.score != 11) || target.heroSide) {
                if (monster.getFrameId() > 0) {
                    for (int i = 0; i < monster.getFrameId(); i++) {
                        if (monster.getFrameValue(i, (byte) 1) == 1) {
                            if (checkAttack) {
                                if (target.getFrameId() > 0) {
                                    for (int k = 0; k < target.getFrameId(); k++) {
                                        if (target.getFrameValue(k, (byte) 1) == 0) {
                                            return Utils.intersects(monster.posX + monster.getFrameValue(i, (byte) 2), monster.posY + monster.getFrameValue(i, (byte) 3), monster.getFrameValue(i, (byte) 4), monster.getFrameValue(i, (byte) 5), target.posX + target.getFrameValue(k, (byte) 2), target.posY + target.getFrameValue(k, (byte) 3), target.getFrameValue(k, (byte) 4), target.getFrameValue(k, (byte) 5));
                                        }
                                    }
                                }
                            } else {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Runs one update step of an actor, chosen by its category and type id
    private void updateState(MonsterSprite target) {
        switch (target.mp) {
            case 1:
                takeTurn(target);
                return;
            case 2:
                if (target.spawnX == 20) {
                    Monster monster = target;
                    CommandList perform = prepareTurn(monster, false, 3);
                    if (monster.width == 0) {
                        for (int j = 0; j < perform.size(); j++) {
                            Monster unit = (Monster) perform.get(j);
                            if (unit.selected) {
                                if (monster.heroSide) {
                                    setRecoil(monster, unit, 30);
                                } else {
                                    setReflect(monster, unit);
                                }
                            }
                        }
                    }
                    monster.width = monster.width + 1;
                    if (monster.width > 3) {
                        if (hasAttackFlag(monster) && !monster.reversed && monster.atkMin != monster.getFrame()) {
                            monster.reversed = true;
                            monster.atkMin = monster.getFrame();
                            for (int i3 = 0; i3 < perform.size(); i3++) {
                                Monster unit = (Monster) perform.get(i3);
                                if (unit.selected) {
                                    // The offset flips with heroSide. For a unit at x = 100 that is
                                    // not heroSide, this effect starts at 120, the one at 153 at
                                    // 100, and the one at 158 at 80.
                                    this.addEffect(this.bgAnim, unit.posX + (unit.heroSide ? -20 : 20), unit.posY, unit.posX + 1, screenHeight, true, true, 2, unit.heroSide ? 1 : 0, 0, 0, 0, i3, monster.spawnX, -17, 0);
                                }
                            }
                        }
                        if (monster.reversed) {
                            for (int i8 = 0; i8 < perform.size(); i8++) {
                                Monster unit2 = (Monster) perform.get(i8);
                                if (unit2.selected) {
                                    for (int i9 = 0; i9 < 3; i9++) {
                                        SaveSlots findSprite = this.findSprite(i8, -17, i9, monster.spawnX);
                                        if (findSprite != null && collidesWith(findSprite, unit2, false) && findSprite.atkMin != findSprite.getFrame()) {
                                            findSprite.atkMin = findSprite.getFrame();
                                            unit2.atkMax++;
                                            if (monster.heroSide) {
                                                this.attack(monster, unit2, false, unit2.atkMax >= monster.defense);
                                            } else {
                                                this.attackOnce(monster, unit2, false);
                                            }
                                        }
                                        if (i9 == 0) {
                                            if (findSprite != null && findSprite.getFrame() == 3) {
                                                this.addEffect(this.bgAnim, unit2.posX, unit2.posY, unit2.posX + 1, screenHeight, true, true, 2, unit2.heroSide ? 1 : 0, 0, 0, 0, i8, monster.spawnX, -17, 1);
                                            }
                                        }
                                        if (i9 == 1) {
                                            if (findSprite != null && findSprite.getFrame() == 3) {
                                                this.addEffect(this.bgAnim, unit2.posX - (unit2.heroSide ? -20 : 20), unit2.posY, unit2.posX + 1, screenHeight, true, true, 2, unit2.heroSide ? 1 : 0, 0, 0, 0, i8, monster.spawnX, -17, 2);
                                            }
                                        }
                                        if (i9 == 2 && unit2.atkMax >= monster.defense) {
                                            monster.finished = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (monster.finished) {
                        this.resetBattle(monster);
                        finishAction(monster);
                        return;
                    }
                    return;
                } else if (target.spawnX == 23) {
                    Monster monster2 = target;
                    monster2.width = monster2.width + 1;
                    CommandList perform2 = this.prepareTurn(monster2, false, 1);
                    if (monster2.width == 1) {
                        this.animSteps = 0;
                        this.clearBoard = true;
                        for (int i10 = 0; i10 < this.heroSprites.size(); i10++) {
                            if (monster2.owner.frame != ((Monster) this.heroSprites.get(i10)).owner.frame) {
                                ((Monster) this.heroSprites.get(i10)).canJump = true;
                            }
                        }
                    }
                    if (monster2.width > 1) {
                        switch (this.animSteps) {
                            case 0:
                                this.addEffect(this.bgAnim, monster2.posX + 10, monster2.posY, monster2.posX + 10, screenHeight, true, false, 2, 0, 0, 0, 0, 0, monster2.spawnX, -13, 0);
                                this.animSteps = 1;
                                break;
                            case 1:
                                SaveSlots findSprite2 = this.findSprite(0, monster2.mp, 0, -100);
                                if (findSprite2 == null) {
                                    if (monster2.getFrame() == monster2.getLastFrame(monster2.getSequence()) - 2) {
                                        this.addEffect(this.bgAnim, screenWidth / 2 - 10, (this.panelTop + this.panelBottom) / 2 + 50, monster2.posX, 0, true, false, 1, 1, 0, 0, 0, 0, monster2.spawnX, -13, 1);
                                        this.animSteps = 2;
                                        break;
                                    }
                                    if (monster2.getFrame() == monster2.getLastFrame(monster2.getSequence()) - 3) {
                                        this.clearBackRequest = true;
                                    }
                                }
                                break;
                            case 2:
                                SaveSlots findSprite3 = this.findSprite(0, -13, 1, monster2.spawnX);
                                if (findSprite3 != null && findSprite3.getFrame() == 5) {
                                    this.addEffect(this.bgAnim, monster2.posX, (this.panelTop + this.panelBottom) / 2 + 70, monster2.posX, screenHeight, true, false, 2, 2, 0, 0, 0, 0, monster2.spawnX, -13, 2);
                                    monster2.canJump = true;
                                    this.animSteps = 3;
                                }
                                break;
                            case 3:
                                SaveSlots findSprite4 = this.findSprite(0, -13, 2, monster2.spawnX);
                                if (findSprite4 != null && findSprite4.getFrameId() > 0) {
                                    int i24 = 0;
                                    while (true) {
                                        if (i24 >= findSprite4.getFrameId()) {
                                            break;
                                        }
                                        if (findSprite4.getFrameValue(i24, (byte) 1) == 1 && findSprite4.atkMin != findSprite4.getFrame()) {
                                            int i25 = 0;
                                            while (true) {
                                                if (i25 >= perform2.size()) {
                                                    break;
                                                }
                                                ((PlayerSprite) perform2.get(i25)).atkMax++;
                                                this.attack(monster2, (PlayerSprite) perform2.get(i25), false, ((PlayerSprite) perform2.get(i25)).atkMax >= monster2.defense);
                                                i25++;
                                            }
                                            flagHitEffect(0, 1, 5, true);
                                            findSprite4.atkMin = findSprite4.getFrame();
                                        } else if (findSprite4.getFrameValue(i24, (byte) 1) == 2 && findSprite4.atkMin != findSprite4.getFrame()) {
                                            this.flashRequest = true;
                                            findSprite4.atkMin = findSprite4.getFrame();
                                        } else if (findSprite4.getFrameValue(i24, (byte) 1) == 3 && findSprite4.atkMin != findSprite4.getFrame()) {
                                            this.clearBackRequest = true;
                                            findSprite4.atkMin = findSprite4.getFrame();
                                        }
                                        i24++;
                                    }
                                }
                                if (findSprite4 != null && findSprite4 != null && findSprite4.getFrame() == 30) {
                                    monster2.canJump = false;
                                    monster2.posX = screenWidth - 50;
                                    monster2.posY = screenHeight - 130;
                                    monster2.setSequence(1, (byte) 3);
                                }
                                if (findSprite4 == null) {
                                    monster2.finished = true;
                                    for (int i26 = 0; i26 < this.heroSprites.size(); i26++) {
                                        ((Monster) this.heroSprites.get(i26)).canJump = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (monster2.finished) {
                        this.resetBattle(monster2);
                        finishAction(monster2);
                        this.clearBoard = false;
                        this.releaseEffects();
                        this.flagHitEffect(-13, 1, 0, 23);
                        this.flagHitEffect(-13, 2, 0, 23);
                    }
                    return;
                } else if (target.spawnX == 4 || target.spawnX == 10) {
                    runAttackTurn(target);
                    return;
                } else {
                    updateUnit(target);
                    return;
                }
            case 3:
                if (target.spawnX == 22) {
                    Monster monster3 = target;
                    monster3.width = monster3.width + 1;
                    CommandList perform3 = this.prepareTurn(monster3, true, 7);
                    if (monster3.width == 1) {
                        monster3.setMode((byte) 1);
                        monster3.setAnimation(4);
                    }
                    if (monster3.width == 7) {
                        for (int i27 = 0; i27 < perform3.size(); i27++) {
                            Monster unit3 = (Monster) perform3.get(i27);
                            if (unit3.selected) {
                                this.addEffect(this.bgAnim, monster3.posX, monster3.posY, monster3.posX, screenHeight, true, true, 2, 0, 0, 0, 0, i27, monster3.spawnX, -17, 0);
                            }
                        }
                    } else if (monster3.width > 7) {
                        for (int i28 = 0; i28 < perform3.size(); i28++) {
                            Monster unit4 = (Monster) perform3.get(i28);
                            if (unit4.selected) {
                                SaveSlots findSprite5 = this.findSprite(i28, -17, 0, monster3.spawnX);
                                if (collidesWith(findSprite5, unit4, false) && findSprite5.atkMin != findSprite5.getFrame()) {
                                    findSprite5.atkMin = findSprite5.getFrame();
                                    unit4.atkMax++;
                                    if (monster3.heroSide) {
                                        this.attack(monster3, unit4, true, true);
                                    } else {
                                        this.attackOnce(monster3, unit4, true);
                                    }
                                }
                                if (findSprite5 != null && findSprite5.getFrameId() > 0) {
                                    int i29 = 0;
                                    while (true) {
                                        if (i29 >= findSprite5.getFrameId()) {
                                            break;
                                        }
                                        if (findSprite5.getFrameValue(i29, (byte) 1) == 2) {
                                            this.clearBackRequest = true;
                                        }
                                        i29++;
                                    }
                                }
                                if (findSprite5 == null) {
                                    monster3.finished = true;
                                }
                            }
                        }
                    }
                    if (monster3.finished) {
                        this.resetBattle(monster3);
                        this.releaseEffects();
                        finishAction(monster3);
                        return;
                    }
                    return;
                } else if (target.spawnX == 8) {
                    updateEnemy(target);
                    return;
                } else if (target.spawnX == 11) {
                    runExitPhase(target);
                    return;
                } else {
                    runIntroPhase(target);
                    return;
                }
            case 4:
                MonsterSprite monsterSprite2 = target;
                switch (monsterSprite2.spawnX) {
                    case 9:
                        MonsterSprite monsterSprite3 = monsterSprite2;
                        monsterSprite3.width = monsterSprite3.width + 1;
                        PlayerSprite playerSprite5 = null;
                        for (int i30 = 0; i30 < this.enemySprites.size(); i30++) {
                            if (((PlayerSprite) this.enemySprites.get(i30)).selected) {
                                playerSprite5 = (PlayerSprite) this.enemySprites.get(i30);
                                break;
                            }
                        }
                        if (monsterSprite3.width == 1) {
                            this.clearBoard = true;
                            this.animateUnit((Monster) monsterSprite3, 1);
                            return;
                        }
                        if (monsterSprite3.width == 6) {
                            // With no target the skill only waits for its wrap-up.
                            if (playerSprite5 == null) {
                                monsterSprite3.finished = true;
                                return;
                            }
                            monsterSprite3.atkMin = 0;
                            playerSprite5.atkMin = 0;
                            setRecoil(monsterSprite3, playerSprite5, 0);
                            monsterSprite3.canJump = true;
                            this.loadSkillSprite(false, monsterSprite3);
                            playerSprite5.atkMin = -1;
                            this.resetUnits(this.enemySprites);
                            monsterSprite3.resist = dream.GameState.skillData.calcDamage(monsterSprite3.spawnX, monsterSprite3.range);
                            monsterSprite3.cost = monsterSprite3.resist;
                            this.giveReward(monsterSprite3);
                            SaveSlots projectile = new SaveSlots(this.bgAnim, playerSprite5.posX + playerSprite5.getOffsetX(0) / 2, playerSprite5.posY + 1);
                            SaveSlots projectile2 = projectile;
                            projectile.posY -= 5;
                            projectile2.active = true;
                            projectile2.setMode((byte) 1);
                            projectile2.setSequence(0, (byte) 1);
                            projectile2.lifeTime = monsterSprite3.spawnX;
                            projectile2.heroSide = true;
                            projectile2.flipped2 = true;
                            this.effectSprites.add(projectile2);
                            battleSprites.add(projectile2);
                            return;
                        }
                        if (monsterSprite3.width >= 6) {
                            for (int i31 = 0; i31 < this.effectSprites.size(); i31++) {
                                SaveSlots projectile3 = (SaveSlots) this.effectSprites.get(i31);
                                if (projectile3.lifeTime == monsterSprite3.spawnX) {
                                    // Three projectile stages, all tagged by lifeTime = spawnX.
                                    // heroSide marks the first, flipped2 alone the second (the
                                    // lift), and neither the third (the hits). Each stage spawns
                                    // the next only once, guarded by reversed.
                                    if (projectile3.heroSide) {
                                        if (projectile3.isOnLastFrame() && !projectile3.reversed) {
                                            projectile3.reversed = true;
                                            SaveSlots projectile4 = new SaveSlots(this.bgAnim, playerSprite5.x, playerSprite5.y + 1);
                                            projectile4.setMode((byte) 0);
                                            projectile4.setSequence(1, (byte) 0);
                                            projectile4.lifeTime = monsterSprite3.spawnX;
                                            projectile4.heroSide = false;
                                            projectile4.flipped2 = true;
                                            this.effectSprites.add(projectile4);
                                            battleSprites.add(projectile4);
                                            playerSprite5.atkMin = 0;
                                            this.resetTimer(false);
                                            fadeColor = 16777215;
                                        }
                                    } else if (projectile3.flipped2) {
                                        if (hasAttackFlag(projectile3) && playerSprite5.atkMin != projectile3.getFrame()) {
                                            playerSprite5.atkMin = projectile3.getFrame();
                                            if (playerSprite5.posY > playerSprite5.y - 24) {
                                                playerSprite5.posX -= 2;
                                                playerSprite5.posY -= 4;
                                            } else if (!projectile3.reversed) {
                                                projectile3.reversed = true;
                                                SaveSlots projectile5 = new SaveSlots(this.bgAnim, playerSprite5.x, playerSprite5.y + 1);
                                                projectile5.active = true;
                                                projectile5.posX = playerSprite5.posX;
                                                projectile5.posY = playerSprite5.posY;
                                                projectile5.setMode((byte) 2);
                                                projectile5.setSequence(2, (byte) 2);
                                                projectile5.lifeTime = monsterSprite3.spawnX;
                                                projectile5.heroSide = false;
                                                projectile5.flipped2 = false;
                                                SaveSlots.lightning = true;
                                                playerSprite5.atkMin = 0;
                                                this.effectSprites.add(projectile5);
                                                battleSprites.add(projectile5);
                                            }
                                        }
                                    } else {
                                        if (hasAttackFlag(projectile3) && playerSprite5.atkMin != projectile3.getFrame()) {
                                            playerSprite5.atkMin = projectile3.getFrame();
                                            if (playerSprite5.atkMax < monsterSprite3.defense) {
                                                this.attack(monsterSprite3, playerSprite5, true, false);
                                                playerSprite5.atkMax++;
                                            }
                                        }
                                        if (projectile3.getFrameId() > 0 && !hasAttackFlag(projectile3)) {
                                            this.clearBackRequest = true;
                                        }
                                        if (projectile3.isFinished()) {
                                            monsterSprite3.finished = true;
                                            for (int i32 = 0; i32 < this.effectSprites.size(); i32++) {
                                                SaveSlots projectile6 = (SaveSlots) this.effectSprites.get(i32);
                                                if (projectile6.lifeTime == monsterSprite3.spawnX) {
                                                    projectile6.score = 11;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (monsterSprite3.finished && monsterSprite3.width > 40) {
                                if (playerSprite5 != null && playerSprite5.velocityX != 0) {
                                    playerSprite5.pendingDamage += playerSprite5.velocityX;
                                    playerSprite5.velocityX = 0;
                                }
                                this.releaseEffects();
                                monsterSprite3.canJump = false;
                                this.clearBoard = false;
                                if (playerSprite5 != null) {
                                    resetPosition(playerSprite5);
                                    playerSprite5.atkMin = 0;
                                    PlayerSprite.facingRight = false;
                                    playerSprite5.reversed = false;
                                    playerSprite5.finished = false;
                                    this.resetUnits(this.enemySprites);
                                }
                                MonsterSprite.tintSwitch = false;
                                finishAction(monsterSprite3);
                                monsterSprite3.atkMin = 0;
                                resetPosition(monsterSprite3);
                                monsterSprite3.setAnimation(0);
                                monsterSprite3.setMode((byte) 0);
                                monsterSprite3.state = 1;
                                monsterSprite3.width = 0;
                                this.phase = 5;
                                tickCounter(monsterSprite3);
                                if (this.autoBattle) {
                                    this.actionPhase = 0;
                                }
                                messageQueue.clear();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case 12:
                        this.updateBattle(monsterSprite2);
                        return;
                    case 13:
                        this.runSpawnPhase(monsterSprite2);
                        return;
                    default:
                        return;
                }
            case 5:
                // spawnX 23 with a flash request is sequenced against enemySprites. Every other case
                // uses heroSprites.
                if (target.dead && target.spawnX == 23) {
                    updateSequence(enemySprites, target);
                    return;
                } else {
                    updateSequence(this.heroSprites, target);
                    return;
                }
            case 6:
                if (target.spawnX == 21) {
                    Monster monster4 = target;
                    monster4.width = monster4.width + 1;
                    CommandList commandList;
                    // heroSide selects which side's list is the target list.
                    if (monster4.heroSide) {
                        commandList = this.heroSprites;
                    } else {
                        commandList = this.enemySprites;
                    }
                    if (monster4.width == 1) {
                        monster4.setMode((byte) 0);
                        monster4.setSequence(0, (byte) 0);
                        knockBack(monster4, screenWidth / 10, monster4.posY, monster4.heroSide);
                        this.animateUnit(monster4, 1);
                    }
                    if (monster4.width == 2) {
                        monster4.reversed = false;
                        monster4.finished = false;
                        for (int i33 = 0; i33 < commandList.size(); i33++) {
                            Monster monster5 = (Monster) commandList.get(i33);
                            monster5.finished = false;
                            monster5.reversed = false;
                        }
                        this.loadSkillSprite(false, monster4);
                        monster4.setMode((byte) 1);
                        monster4.setAnimation(4);
                        // Skill value and reward are granted only for a heroSide actor outside auto
                        // battle.
                        if (!this.autoBattle && monster4.heroSide) {
                            monster4.resist = this.skillValue(monster4.spawnX, monster4.range);
                            monster4.cost = monster4.resist;
                            this.giveReward((MonsterSprite) monster4);
                        }
                        this.resetUnits(this.enemySprites);
                        this.resetUnits(this.heroSprites);
                    }
                    if (monster4.width == 3) {
                        for (int i34 = 0; i34 < commandList.size(); i34++) {
                            Monster monster6 = (Monster) commandList.get(i34);
                            if (monster6.selected) {
                                this.addEffect(this.bgAnim, monster6.posX, monster6.posY, monster6.posX, screenHeight, true, true, 2, 1, 0, 0, 0, i34, monster4.spawnX, -17, 1);
                            }
                        }
                    } else if (monster4.width > 2) {
                        for (int i35 = 0; i35 < commandList.size(); i35++) {
                            Monster monster7 = (Monster) commandList.get(i35);
                            if (monster7.selected) {
                                SaveSlots findSprite6 = this.findSprite(i35, -17, 1, monster4.spawnX);
                                if (collidesWith(findSprite6, monster7, false) && findSprite6.atkMin != findSprite6.getFrame()) {
                                    findSprite6.atkMin = findSprite6.getFrame();
                                    monster7.atkMax++;
                                    this.applySkillEffect(monster4, monster7);
                                }
                                if (findSprite6 == null) {
                                    monster4.finished = true;
                                }
                                if (findSprite6 != null && findSprite6.getFrameId() > 0) {
                                    int i36 = 0;
                                    while (true) {
                                        if (i36 >= findSprite6.getFrameId()) {
                                            break;
                                        } else if (findSprite6.getFrameValue(i36, (byte) 1) == 2) {
                                            this.clearBackRequest = true;
                                            return;
                                        } else if (findSprite6.getFrameValue(i36, (byte) 1) == 1) {
                                            this.addEffect(this.bgAnim, monster4.posX, monster4.posY, monster4.posX, monster4.posY, true, true, 2, 0, 0, 0, 0, 0, monster4.spawnX, -17, 0);
                                            this.applySkill(false, monster4, monster4);
                                        }
                                        i36++;
                                    }
                                }
                            }
                        }
                    }
                    if (monster4.finished) {
                        this.resetBattle(monster4);
                        this.releaseEffects();
                        return;
                    }
                    return;
                }
                updateSkillCast(target);
                return;
            case 7:
                runMoveTurn(target);
                return;
            default:
                break;
        }
    }

   private void dispatchState(PlayerSprite hero) {
      switch (hero.mp) {
         case 1:
            this.takeTurn(hero);
            return;
         case 2:
            switch (hero.spawnX) {
               case 10:
                  this.runAttackTurn(hero);
                  return;
               default:
                  this.updateUnit(hero);
                  return;
            }
         case 3:
            if (hero.spawnX == 8) {
               this.updateEnemy(hero);
            } else if (hero.spawnX == 11) {
               this.runExitPhase(hero);
            } else {
               this.runIntroPhase(hero);
            }
            return;
         case 4:
            switch (hero.spawnX) {
               case 12:
                  this.updateBattle(hero);
                  return;
               case 13:
                  this.runSpawnPhase(hero);
                  return;
               default:
                  return;
            }
         case 5:
            this.updateSequence(this.enemySprites, hero);
            return;
         case 6:
            this.updateSkillCast(hero);
            return;
         case 7:
            if (hero.spawnX != 24 && hero.spawnX != 28 && hero.spawnX != 29 && hero.spawnX != 31) {
               this.runMoveTurn(hero);
               return;
            }
            // Projectile skills: launch a missile at every selected target and fly it across the screen
            ++hero.width;
            CommandList targets = this.prepareTurn(hero, false, 6);
            if (hero.width > 6) {
               if (hasAttackFlag(hero) && !hero.reversed && hero.atkMin != hero.getFrame()) {
                  hero.atkMin = hero.getFrame();
                  this.addEffect(this.bgAnim, hero.posX + 30, hero.posY - hero.getOffsetY(hero.getSequence()) / 2 + 10, hero.posX, screenHeight, true, true, 2, 0, 0, 0, 0, 0, hero.spawnX, -13, 0);
               }

               SaveSlots launcher;
               if (!hero.reversed && (launcher = this.findSprite(0, -13, 0, hero.spawnX)) != null && launcher.getFrame() == launcher.getLastFrame(launcher.getSequence())) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Monster target;
                     if ((target = (Monster)targets.get(i)).selected) {
                        this.addEffect(this.bgAnim, hero.posX + 55, hero.posY - hero.getOffsetY(hero.getSequence()) / 2 + 10, hero.posX, screenHeight, true, true, 1, 1, 0, 0, 0, i, hero.spawnX, -13, 1);
                     }
                  }

                  hero.reversed = true;
               }

               if (hero.reversed) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Monster target;
                     if ((target = (Monster)targets.get(i)).selected) {
                        SaveSlots missile;
                        if ((missile = this.findSprite(i, -13, 1, hero.spawnX)) != null && collidesWith(missile, target, true) && missile.atkMin != missile.getFrame()) {
                           missile.atkMin = missile.getFrame();
                           ++target.atkMax;
                           if (hero.heroSide) {
                              this.attack(hero, target, true, true);
                           } else {
                              this.attackOnce(hero, target, true);
                              if (hero.spawnX != 28 && hero.spawnX != 29) {
                                 if (hero.spawnX == 31) {
                                    target.hitY = -100;
                                    this.addEffect(new SpriteSheet("/hero/f_defdown.j10"), target.posX, target.posY, target.posX, target.posY, true, true, 2, 0, 0, 0, 0, 0, hero.spawnX, -13, 0);
                                 }
                              } else {
                                 int drained = target.damage;
                                 if (target.owner.mp < drained) {
                                    drained = target.owner.mp;
                                    target.owner.mp = 0;
                                 } else {
                                    target.owner.mp -= target.damage;
                                 }

                                 this.addEffect(new SpriteSheet("/hero/f_manadown.j10"), target.posX, target.posY, target.posX, target.posY, true, true, 2, 0, 0, 0, 0, 0, hero.spawnX, -13, 0);
                                 this.spawnDamageText(target, false, drained, 3, true);
                              }
                           }
                        }

                        if (missile != null && missile.posX < screenWidth && hero.width >= 8) {
                           missile.posX += 20;
                           missile.posY = hero.posY - hero.getOffsetY(hero.getSequence()) / 2 + (target.posY - hero.posY) * (missile.posX - missile.x) / (screenWidth - missile.x) + 10;
                        }

                        if (missile != null && missile.posX > screenWidth) {
                           this.flagHitEffect(-13, 1, i, hero.spawnX);
                           if (hero.spawnX != 28 && hero.spawnX != 24 && hero.spawnX != 31) {
                              if (hero.spawnX == 29 && i == targets.size() - 1) {
                                 hero.finished = true;
                              }
                           } else {
                              hero.finished = true;
                           }
                        }
                     }
                  }
               }
            }

            if (hero.finished) {
               this.resetBattle(hero);
               this.releaseEffects();
            }
            return;
         default:
      }
   }

   private static void flagHitEffect(int firstId, int secondId, int attacks, boolean scroll) {
      scrollX = 0;
      animating = true;
      attacksPerTurn = attacks;
      shakeTick = 0;
      elapsedTicks = 0L;
      autoScroll = scroll;
      dataIndex = 0;
      bonusGold = 1;
   }

   private void prepareUnit(Monster unit, int amount, boolean numberFlag, boolean hitFlag) {
      unit.width = 0;
      this.spawnNumber(unit, numberFlag, amount, 0);
      this.spawnHitEffect(unit, hitFlag);
      unit.setAnimation(6);
   }

   public final void startAttack(int attackerId, int targetId, int skillIndex, int flyFlag, int endFlag, int wait) {
      Monster attacker = null;
      this.autoBattle = true;

      // Attacker and target both write selectedIndex of their own list. If both sit in the same
      // list, the later match in battleSprites wins.
      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit = (Monster)battleSprites.get(i);
         if (!unit.isEffect) {
            if (unit.owner.typeId == attackerId) {
               // An attacker on the heroes' side sets heroAttacks, and the selection loops below
               // then pick the target from enemySprites. Otherwise the target is picked from
               // heroSprites.
               if (unit.heroSide) {
                  this.heroAttacks = true;
                  this.heroSprites.cursor = this.heroSprites.indexOf(unit);
               } else {
                  this.heroAttacks = false;
                  this.enemySprites.cursor = this.enemySprites.indexOf(unit);
               }

               attacker = unit;
               unit.width = 0;
            }

            if (unit.owner.typeId == targetId) {
               if (unit.heroSide) {
                  this.heroSprites.cursor = this.heroSprites.indexOf(unit);
               } else {
                  this.enemySprites.cursor = this.enemySprites.indexOf(unit);
               }

               unit.width = 0;
               if (flyFlag == 1) {
                  unit.flying = true;
               } else {
                  unit.flying = false;
               }

               if (endFlag == 1) {
                  unit.ended = true;
               } else {
                  unit.ended = false;
               }

               unit.waitTime = wait;
            }
         }
      }

      if (attacker != null) {
         this.autoBattle = true;
         if (skillIndex == -1) {
            if (this.heroAttacks) {
               for(int i = 0; i < this.enemySprites.size(); ++i) {
                  if (i == this.enemySprites.cursor) {
                     ((PlayerSprite)this.enemySprites.get(i)).selected = true;
                     ((PlayerSprite)this.enemySprites.get(i)).waitTime = wait;
                  } else {
                     ((PlayerSprite)this.enemySprites.get(i)).selected = false;
                  }
               }
            } else {
               for(int i = 0; i < this.heroSprites.size(); ++i) {
                  if (i == this.heroSprites.cursor) {
                     ((MonsterSprite)this.heroSprites.get(i)).selected = true;
                     ((MonsterSprite)this.heroSprites.get(i)).waitTime = wait;
                  } else {
                     ((MonsterSprite)this.heroSprites.get(i)).selected = false;
                  }
               }
            }

            attacker.mp = 1;
            attacker.defense = 1;
         } else {
            int skillId = 0;
            if (attacker.owner.skills.size() > 0) {
               if (skillIndex >= attacker.owner.skills.size()) {
                  skillIndex = attacker.owner.skills.size() - 1;
               }

               skillId = ((int[])attacker.owner.skills.get(skillIndex))[0];
            }

            this.applySkillItem(attacker, skillId);
            if (attacker.lastY == 1) {
               if (this.heroAttacks) {
                  for(int i = 0; i < this.enemySprites.size(); ++i) {
                     if (i == this.enemySprites.cursor) {
                        ((PlayerSprite)this.enemySprites.get(i)).selected = true;
                        ((PlayerSprite)this.enemySprites.get(i)).waitTime = wait;
                     } else {
                        ((PlayerSprite)this.enemySprites.get(i)).selected = false;
                     }
                  }
               } else {
                  for(int i = 0; i < this.heroSprites.size(); ++i) {
                     if (i == this.heroSprites.cursor) {
                        ((MonsterSprite)this.heroSprites.get(i)).selected = true;
                        ((MonsterSprite)this.heroSprites.get(i)).waitTime = wait;
                     } else {
                        ((MonsterSprite)this.heroSprites.get(i)).selected = false;
                     }
                  }
               }
            } else if (attacker.lastY > 1) {
               if (this.heroAttacks) {
                  for(int i = 0; i < this.enemySprites.size(); ++i) {
                     ((PlayerSprite)this.enemySprites.get(i)).waitTime = wait;
                  }
               } else {
                  for(int i = 0; i < this.heroSprites.size(); ++i) {
                     ((MonsterSprite)this.heroSprites.get(i)).waitTime = wait;
                  }
               }
            }

            attacker.onGround = false;
            attacker.width = 0;
         }

         attacker.onGround = false;
         attacker.width = 0;
         // actionPhase 1 makes isAttackDone() and isItemDone() report false until another call
         // changes it.
         this.actionPhase = 1;
         this.phase2 = 2;
         this.phase = 3;
         messageQueue.clear();
      }
   }

   public final boolean isAttackDone() {
      return this.actionPhase == 1 ? false : true;
   }

   public final void startHit(int unitId, int wait, int statusId) {
      this.autoBattle = true;

      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit;
         if ((unit = (Monster)battleSprites.get(i)).owner.typeId == unitId) {
            unit.width = 0;
            unit.waitTime = wait;
            this.spawnNumber(unit, !unit.heroSide, wait, 0);
            unit.setAnimation(6);
            if (statusId != 0) {
               unit.stunned = true;
               this.addStatusIcon(statusId, unit);
            }

            this.actionPhase = 2;
            unit.width = 0;
            return;
         }
      }

   }

   public final boolean isHitDone() {
      return this.actionPhase == 2 ? false : true;
   }

   public final void startItem(int unitId, int targetId, int moveId) {
      Monster mover = null;

      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit = (Monster)battleSprites.get(i);
         if (!unit.isEffect) {
            if (unit.owner.typeId == unitId) {
               if (mover != null) {
                  return;
               }

               mover = unit;
               if (unit.heroSide) {
                  this.heroAttacks = true;
                  this.heroSprites.cursor = this.heroSprites.indexOf(unit);
               } else {
                  this.heroAttacks = false;
                  this.enemySprites.cursor = this.enemySprites.indexOf(unit);
               }
            }

            if (unit.owner.typeId == targetId) {
               unit.selected = true;
            }
         }
      }

      if (mover != null) {
         messageQueue.clear();
         this.applyItem(mover, moveId);
         this.attackReady = false;
         mover.state = 3;
         mover.width = 0;
         this.actionPhase = 1;

         for(int i = 0; i < dream.GameState.items.size(); ++i) {
            if (((int[])dream.GameState.items.get(i))[0] == moveId) {
               dream.GameState.items.cursor = i;
            }
         }

      }
   }

   public final boolean isItemDone() {
      return this.actionPhase != 1;
   }

   public static void toggleUnit(int unitId) {
      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit;
         if (!(unit = (Monster)battleSprites.get(i)).isEffect && unit.owner.typeId == unitId) {
            unit.boss = !unit.boss;
         }
      }

   }

   public final void defeatUnit(int unitId) {
      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit;
         if (!(unit = (Monster)battleSprites.get(i)).isEffect && unit.owner.typeId == unitId) {
            unit.owner.hp = 0;
            messageQueue.clear();
            this.showText(true, new StringBuffer().append(unit.owner.name).append("Gi\u1ea3m").toString(), 16777215, 16777215);
            break;
         }
      }

   }

   public static boolean isDefeated(int unitId) {
      for(int i = 0; i < battleSprites.size(); ++i) {
         Monster unit;
         if (!(unit = (Monster)battleSprites.get(i)).isEffect && unit.owner.typeId == unitId) {
            if (unit.score == 8) {
               break;
            }

            return false;
         }
      }

      return true;
   }

   public final void promptAction(int turnInfo, int monsterId, int slot) {
      if (slot < 0 || slot > 4) {
         return;
      }

      MonsterSprite monster;
      for(int i = 0; i < this.heroSprites.size(); ++i) {
         if ((monster = (MonsterSprite)this.heroSprites.get(i)).owner.typeId == monsterId) {
            this.heroSprites.cursor = this.heroSprites.indexOf(monster);
            monster.facing = 0;
            monster.slot = slot;
            monster.width = 0;
            monster.onGround = false;
            monster.state = 0;
         }
      }

      this.autoBattle = true;
      PngImage sheet = null;
      byte frame = 2;
      (sheet = new PngImage("/UI/ui_f.png", (byte)1)).toGray(2);
      this.actionImage = sheet.toImage();
      this.phase = 0;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
   }

   public final boolean isActionChosen() {
      return this.actionPhase == 3 ? false : true;
   }

   public final void promptSkill(int turnInfo, int monsterId, int slot) {
      MonsterSprite monster;
      for(int i = 0; i < this.heroSprites.size(); ++i) {
         if ((monster = (MonsterSprite)this.heroSprites.get(i)).heroRecord.typeId == monsterId) {
            if (slot >= monster.heroRecord.skills.size()) {
               slot = monster.heroRecord.skills.size() - 1;
            }

            this.heroSprites.cursor = this.heroSprites.indexOf(monster);
            monster.slot = slot;
            monster.width = 0;
            monster.onGround = false;
            monster.state = 0;
            monster.heroRecord.skills.cursor = 0;
         }
      }

      this.autoBattle = true;
      this.phase = 6;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
      this.initScroll(((MonsterSprite)this.heroSprites.get(this.heroSprites.cursor)).heroRecord.skills, 5);
   }

   public final boolean isSkillChosen() {
      return this.actionPhase == 3 ? false : true;
   }

   public final void promptItem(int turnInfo, int monsterId, int dataId) {
      int i = 0;

      while(i < this.heroSprites.size()) {
         MonsterSprite monster;
         if ((monster = (MonsterSprite)this.heroSprites.get(i)).heroRecord.typeId != monsterId) {
            ++i;
            continue;
         }

         monster.slot = -1;

         for(int j = 0; j < dream.GameState.items.size(); ++j) {
            int[] entry;
            if ((entry = (int[])dream.GameState.items.get(j))[0] == dataId) {
               monster.slot = j;
            }
         }

         if (monster.slot == -1) {
            return;
         }

         this.heroSprites.cursor = this.heroSprites.indexOf(monster);
         monster.width = 0;
         monster.onGround = false;
         monster.state = 0;
         dream.GameState.items.cursor = 0;
         break;
      }

      this.autoBattle = true;
      this.phase = 4;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
      this.initScroll(dream.GameState.items, 5);
   }

   public final boolean isItemChosen() {
      return this.actionPhase == 3 ? false : true;
   }

   /** Hands the battle to the given phase, as the script's last tutorial step does. */
   private void setPhaseState(int state) {
      this.phase2 = state;
   }

   public final void promptTarget(int turnInfo, int targetId) {
      this.setPhaseState(1);
      // The acting monster is whichever entry of heroSprites is currently selected.
      MonsterSprite monster = (MonsterSprite)this.heroSprites.get(this.heroSprites.cursor);
      this.autoBattle = true;
      // A targetId of -1 targets all of enemySprites and -2 all of heroSprites. Any other value
      // targets the single live unit with that owner id.
      if (targetId == -1) {
         this.markActiveUnits(this.enemySprites.size(), this.enemySprites);
         monster.lastY = this.enemySprites.size();
         this.phase = 1;
         this.enemySprites.cursor = 0;
      } else {
         Monster target;
         if (targetId == -2) {
            this.markActiveUnits(this.heroSprites.size(), this.heroSprites);
            monster.lastY = this.heroSprites.size();
            this.phase = 2;
         } else {
            int i = 0;

            while(true) {
               if (i >= battleSprites.size()) {
                  this.actionPhase = 3;
                  this.drawTurnInfo(turnInfo);
                  return;
               }

               if (!(target = (Monster)battleSprites.get(i)).isEffect && target.owner.typeId == targetId) {
                  if (target.heroSide) {
                     this.phase = 2;
                     monster.lastY = 1;
                     monster.slot = this.heroSprites.indexOf(target);
                     this.markActiveUnits(monster.lastY, this.heroSprites);
                     break;
                  }

                  this.phase = 1;
                  this.enemySprites.cursor = 0;
                  monster.lastY = 1;
                  monster.slot = this.enemySprites.indexOf(target);
                  this.markActiveUnits(monster.lastY, this.enemySprites);
                  break;
               }

               ++i;
            }
         }
      }

      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
   }

   public final boolean isTargetChosen() {
      return this.actionPhase != 3;
   }
}
