package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
	private static int screenWidth = 240, screenHeight = 320;
	public boolean autoBattle = false, fastForward = false;
	/**
	 * Evaluated at construction, so GameState.font must already be set.
	 */
	private int rowHeight = GameState.font.getHeight() + 4;
	private ScriptData hud;
	private boolean finished = false, enemyAutoAttack = false;
	private int lives = 2;
	public static boolean isLoaded, debugMode, isOver;
	private static final int DRAGON_PHASE = 5;
	private boolean canRetry;
	public int phase2;
	private boolean canAct = true, dragging = false;
	private int actionPhase;
	private CommandList enemyList2;
	public CommandList enemyList;
	private static CommandList projectiles;
	public static CommandList effectList;
	private static CommandList bonusList;
	private Image background, cursorImage;
	private static Image buffImage;
	public static Image spriteSheet;
	private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
	public static Image iconImage;
	public boolean battleContinues;
	private Image actionImage;
	private int panelWidth = 240, areaHeight = 216,
			panelTop = 42, panelBottom = panelTop + areaHeight,
			gridRows = 118, scrollOffset = 0, panelHeight = 42;

	private Image cursorImage2;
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

	public Image actionIcons;
	public static Image bgImage;
	private CommandList projectiles2;
	private SpriteSheet backLayer, bgAnim, damagePool, estateEffect, labelPool, skillEffect3;
	private boolean clearBackRequest, flashRequest;
	public static long elapsedTicks;
	private Graphics graphics;
	public int bonusCount;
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
	 * Row n - 1 holds n x,y pairs. For one ally, x = 240 * 5 / 6 - 5 = 195 and y = ((118 + 258) >>
	 * 1) + 10 = 198, with panelBottom = 42 + 216. These initializers read panelWidth, gridRows and
	 * panelBottom, so those fields must stay declared above.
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
	private GameState owner;
	private int actionCount = 0, timer, countdown;
	private boolean clearBoard;
	private static int[] colorTable;
	private static int bufferHeight;
	private boolean forcedHit = false, exiting = false;
	private static int alpha = 191, colorWhite = 16777215, fadeColor;
	private String[] unitNames;
	private int cooldown;
	private int elapsed;
	private int phase = 5;
	private boolean isPlayerSide = true, attackReady;
	public static int heightOffset = 35;
	private int animSteps;
	private short[] introPositions = {191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223, 169, 181, 209, 232},
			enterPositions = {181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253},
			exitPositions = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};
	private boolean blank;
	private static int attacksPerTurn;
	private static boolean animating;
	private static int dataIndex;
	private static int bonusGold;
	private static boolean autoScroll;
	public static int scrollX, scrollY;
	private static int mouseY;
	private static int lastMouseX;
	private static int energy;
	// screen shake offsets, indexed by shake tick
	private static byte[] offsetTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	private boolean isReady;

	static {
		byte[] offsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	}

	private int addEffect(SpriteSheet res, int ox, int oy, int x, int y, boolean hasPos, boolean loop, int dir, int p1, int p2, int p3, int p4, int p5, int p6, int kind, int v1) {
		// Kind -20 has no animation resource. Direction is not applied, the action is stored raw,
		// and linkIndex and amount stay unset.
		if (kind == -20) {
			SaveSlots projectile = new SaveSlots(x, y);
			projectile.hasPosition = hasPos;
			projectile.active = true;
			projectile.visible = true;
			projectile.loop = loop;
			projectile.kind = kind;
			projectile.action = p1;
			projectile.targetId = p5;
			projectile.ownerId = v1;
			projectile.offsetX = p2;
			projectile.offsetY = p3;
			projectile.timer = 0;
			projectile.effectId = p6;
			if (hasPos) {
				projectile.posX = ox;
				projectile.posY = oy;
			}
			projectiles2.add(projectile);
			projectiles.add(projectile);
			// The returned index refers to projectiles2 only. The projectile is also added to the
			// shared static list.
			return projectiles2.indexOf(projectile);
		}

		SaveSlots projectile = new SaveSlots(res, x, y);
		projectile.hasPosition = hasPos;
		projectile.active = true;
		projectile.visible = true;
		projectile.loop = loop;
		projectile.kind = kind;
		projectile.setDirection((byte) dir);
		projectile.setAction(p1, (byte) dir);
		projectile.targetId = p5;
		projectile.ownerId = v1;
		projectile.offsetX = p2;
		projectile.offsetY = p3;
		projectile.timer = 0;
		projectile.effectId = p6;
		if (hasPos) {
			projectile.posX = ox;
			projectile.posY = oy;
		}
		// For effectId -200, v1 serves as both the owner id and the amount.
		if (p6 == -200) {
			projectile.amount = v1;
		}
		projectile.linkIndex = -1;
		projectiles2.add(projectile);
		projectiles.add(projectile);
		return projectiles2.indexOf(projectile);
	}

	private void flagHitEffect(int type, int ownerId, int targetId, int effectId) {
		for (int i = 0; i < projectiles2.size(); i++) {
			SaveSlots projectile = (SaveSlots) projectiles2.get(i);
			// Only the first matching projectile is flagged.
			if (projectile.kind == -13 && projectile.ownerId == ownerId && projectile.targetId == targetId && projectile.effectId == effectId) {
				projectile.state = 11;
				return;
			}
		}
	}

	private void animateUnit(Monster unit, int frame) {
		// Acts only on the given frame, so the 10 px step toward the facing side and the effect
		// fire once per pass.
		if (unit.frame != frame) {
			return;
		}
		if (unit.facingLeft) {
			unit.posX -= 10;
		} else {
			unit.posX += 10;
		}
		// Type 1001 takes its effect from skillEffect3, shifted 25 px right. Other units use
		// labelPool, raised by heightOffset when flying.
		if (unit.template.typeId == 1001) {
			addEffect(skillEffect3, unit.posX + 25, unit.posY - unit.getFrameHeight(unit.getCurrentFrame()) / 2 + 5, unit.posX + 25, unit.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.effectKind, 0);
		} else {
			addEffect(labelPool, unit.posX, unit.posY - unit.getFrameHeight(unit.getCurrentFrame()) / 2 - (unit.flying ? heightOffset : 0), unit.posX, unit.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.effectKind, 0);
		}
		// Regular skills are looked up in SkillData, special ones in the skill table.
		if (!unit.specialSkill) {
			int unitId = unit.skillId;
			drawFrame(GameState.skillData.getEffectId(unitId));
			showText(false, GameState.skillData.getName(unitId), 16777215, 16777215);
		} else {
			showText(false, hud.getName(unit.skillId), 16777215, 16777215);
		}
	}

	private void randomizeState(PlayerSprite data) {
		// Exp is paid at most once for each defeated unit.
		if (data.rewarded) {
			return;
		}
		data.rewarded = true;
		int i = 0,
				totalEnemyHealth = 0;

		for (int j = 0; j < enemyList2.size(); j++) {
			totalEnemyHealth += ((MonsterSprite) enemyList2.get(j)).stats.level;
		}

		for (int j = 0; j < enemyList2.size(); j++) {
			MonsterSprite combatant = (MonsterSprite) enemyList2.get(j);
			if (totalEnemyHealth != 0) {
				// Each ally's share is the exp divided by the number of allies. It is halved when
				// the ally is more than 5 levels above, zeroed when more than 10 above, and then
				// raised to at least 1. Example: 30 exp over 3 allies gives 10; 7 levels above
				// gives 5; double exp gives 10.
				i = data.stats.getExp() / enemyList2.size();
			}
			if (combatant.stats.level - data.stats.level > 10) {
				i = 0;
			} else if (combatant.stats.level - data.stats.level > 5) {
				i /= 2;
			}
			if (i <= 0) {
				i = 1;
			}
			if (data.doubleExp) {
				i += i;
			}
			combatant.expGained += i;
		}

		// Double exp applies to one payout only.
		data.doubleExp = false;
	}


	public GameClock(GameState owner) {
		this.owner = owner;
	}

	public final void begin(Image background, CommandList enemyList2, CommandList enemyList) {
		// These lists are static and are rebuilt here, so only one battle's state exists at a
		// time.
		projectiles = new CommandList();
		effectList = new CommandList();
		bonusList = new CommandList();
		dropList = new CommandList();
		bonusCount = 0;
		hud = GameState.skillTable;
		this.enemyList2 = new CommandList();

		for (int i = 0; i < enemyList2.size(); i++) {
			MonsterSprite combatant = new MonsterSprite(((Hero) enemyList2.get(i)).animation.copy(), (Hero) enemyList2.get(i));
			combatant.facingLeft = true;
			// The slot from outside the battle is saved before it is overwritten with the battle
			// slot.
			combatant.originalSlot = (byte) combatant.stats.slot;
			if (combatant.stats.condition == 2) {
				combatant.status = 2;
			}
			combatant.stats.slot = i + 1;
			this.enemyList2.add(combatant);
		}

		projectiles2 = new CommandList();
		this.enemyList = new CommandList();

		for (int i = 0; i < enemyList.size(); i++) {
			PlayerSprite effectData = new PlayerSprite(((Enemy) enemyList.get(i)).animation.copy(), (Enemy) enemyList.get(i), this);
			effectData.flying = ((Enemy) enemyList.get(i)).flying;
			effectData.facingLeft = false;
			effectData.originalSlot = (byte) effectData.stats.slot;
			// Allies are renumbered from 1 and enemies from 4, so slot numbers never collide
			// between the two sides.
			effectData.stats.slot = i + 4;
			effectData.setAction(0);
			if (effectData.template.typeId == 3008) {
				effectData.boosted = true;
				effectData.shield = 5000;
				// This type fights with doubled max hp, starts at full hp and gets a 5000 shield.
				effectData.template.maxHp <<= 1;
				effectData.template.hp = effectData.template.maxHp;
			}
			this.enemyList.add(effectData);
		}

		enemyAutoAttack = false;

		for (int i = 0; i < enemyList2.size(); i++) {
			if (((Hero) enemyList2.get(i)).getSkill(0) == 119
					|| ((Hero) enemyList2.get(i)).getSkill(0) == 115) {
				((Monster) this.enemyList2.get(i)).boosted = true;
			}

			// Skill 114 applies skill 4 to every enemy before the first turn. It also sets
			// enemyAutoAttack, which takes control away from the player below.
			if (((Hero) enemyList2.get(i)).getSkill(0)
					== 114) {

				for (int i2 = 0; i2 < this.enemyList.size(); i2++) {
					((Monster) this.enemyList2.get(i)).effectKind = 1;
					prepareSkill(
							4, (Monster) this.enemyList2.get(i), (Monster) this.enemyList.get(i2));
					drawStatusText((Monster) this.enemyList.get(i2));
					enemyAutoAttack = true;
				}
			}
		}

		this.background = background;
		releaseSprites(this.enemyList2);
		releaseSprites(this.enemyList);
		int membersCount = this.enemyList2.size();
		if (this.enemyList2.size() != 0) {
			for (int i = 0; i < membersCount; i++) {
				MonsterSprite combatant = (MonsterSprite) this.enemyList2.get(i);
				// Row membersCount - 1 holds one x,y pair per ally, so i << 1 is the x and the
				// next entry the y. A party of more than three allies would index past allySlots.
				combatant.posX = allySlots[membersCount - 1][i << 1];
				combatant.posY = allySlots[membersCount - 1][(i << 1) + 1];
				combatant.homeX = combatant.posX;
				combatant.homeY = combatant.posY;
			}
		}

		int membersCount2 = 0;
		// With four enemies, the value from randomInt(3, 4) picks the layout row. Otherwise row
		// count - 1 is used, so more than four enemies would overrun the table.
		if ((membersCount2 = this.enemyList.size()) == 4) {
			membersCount =
					Utils.randomInt(3, 4);
		}
		for (int i = 0; i < membersCount2; i++) {
			PlayerSprite effectData = (PlayerSprite) this.enemyList.get(i);
			if (membersCount2 == 4) {
				effectData.posX = enemySlots[membersCount][i << 1];
				effectData.posY = enemySlots[membersCount][(i << 1) + 1];
			} else {
				effectData.posX = enemySlots[membersCount2 - 1][i << 1];
				effectData.posY = enemySlots[membersCount2 - 1][(i << 1) + 1];
			}

			effectData.homeX = effectData.posX;
			effectData.homeY = effectData.posY;
		}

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
		phase2 = 0;
		elapsedTicks = 0L;
		isLoaded = false;
		debugMode = false;
		unitNames = new String[4];

		for (int i = 0; i < this.enemyList.size(); i++) {
			// Only the first four enemy names fit in unitNames.
			if (i < unitNames.length) {
				unitNames[i] = ((PlayerSprite) this.enemyList.get(i)).stats.name;
			}

		}
		isLoaded = false;
		canAct = true;

		if (!autoBattle) {
			int minHealth = 0, averageHealth = 0;

			for (int i = 0; i < this.enemyList2.size(); i++) {
				if (i == 0) {
					minHealth =
							((MonsterSprite) this.enemyList2.get(i)).stats.level;
				} else if (
						minHealth
								> ((MonsterSprite) this.enemyList2.get(i)).stats.level) {
					minHealth =
							((MonsterSprite) this.enemyList2.get(i)).stats.level;
				}
			}

			bonusCount = 0;

			for (int i = 0; i < this.enemyList.size(); i++) {
				PlayerSprite data = (PlayerSprite) this.enemyList.get(i);
				averageHealth += data.stats.level;
				int bonus = data.stats.getGold();
				bonusCount += bonus;
			}

			if (this.enemyList.size() > 0) {
				averageHealth /=
						this.enemyList.size();
			}

			for (int i = 0; i < this.enemyList.size(); i++) {
				CommandList temp = ((PlayerSprite) this.enemyList.get(i)).stats.getDrops(minHealth - averageHealth);
				if (temp.size() != 0) {
					for (int j = 0; j < temp.size(); j++) {
						int[] item = (int[]) temp.get(j);
						int id = item[0];
						int amount = item[1];
						if (id == 177) {
							continue;
						}
						boolean flag = false;
						// Drops with the same id are merged. The first array added for an id
						// accumulates the later amounts.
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

			// Gold drops to a tenth when the weakest ally is more than 5 levels above the average
			// enemy, and to zero when more than 10 above. Example: 20 against 12 gives a gap of 8,
			// so gold / 10.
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

		for (int i = 0; i < this.enemyList.size(); i++) {
			prepareEnemy((PlayerSprite) this.enemyList.get(i));
		}

		if (this.enemyList.size() == 3
				&& ((PlayerSprite) this.enemyList.get(0)).template.typeId == 3011
				&& ((PlayerSprite) this.enemyList.get(1)).template.typeId == 3011
				&& ((PlayerSprite) this.enemyList.get(2)).template.typeId == 3011) {
			canRetry = true;
		} else {
			canRetry = false;
		}

		// This runs after phase2 has been reset to 0 above, so it must stay last to take effect.
		if (enemyAutoAttack) {
			canAct = false;
			phase2 = 6;
			finished = true;
		}
	}

	public static void draw(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 119, 0, 16, 16);
	}

	public static void drawBuffUp(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 21, 0, 20, 14);
	}

	public static void drawBuffDown(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawImageRegion(graphics, buffImage, srcUf, srcVf, 0, 0, 21, 14);
	}

	public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillHeight, int color, int borderType, int borderColor) {
		graphics.setColor(color);
		// The clip is 2 px wider and taller than the fill.
		graphics.setClip(x, y, width + 2, fillHeight + 2);
		graphics.fillRect(x, y, width, fillHeight + 1);
		Utils.drawGradient(graphics, borderType, borderColor, x - 2, y - 2, width, height, fillHeight, true);
	}

	public static void drawUnitSprite(Graphics graphics, Monster unit) {
		// Status 7 hides the marker unless the unit is marked. The unmarked path indexes
		// frameRects by status - 1, so it needs a status from 1 to 5.
		if (unit.status == 7 && !unit.marked) {
			return;
		}
		int offsetY = unit.flying ? heightOffset : 0;
		int anchor = unit.getFrameHeight(0);
		if (unit.marked) {
			// The marker is shifted 8 px toward the facing side, plus 10 px further when marked.
			Utils.drawImageRegion(graphics, spriteSheet, 10 + unit.posX + ((unit.facingLeft ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, 0, 0, 15, 15);
			return;
		}
		Utils.drawImageWithRect(graphics, spriteSheet, unit.posX + ((unit.facingLeft ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, frameRects[unit.status - 1]);
	}

	private void drawIconSprite(Graphics graphics, int x, int y, int frame, boolean selected) {
		int index = frame + 8;
		int base = 4;
		// Unselected icons come from statTable[frame + 12], selected ones from statTable[frame + 8].
		if (selected) {
			base = 0;
		}
		Utils.drawImageWithRect(graphics, actionIcons, x, y, GameState.statTable[base + index]);
	}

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
				this.drawIconSprite(g, contentX, contentY, unit.monsterData.getIndex(), selected);
			} else {
				this.drawIconSprite(g, x + (w - GameState.statTable[unit.monsterData.getIndex() + 8][2]) / 2, contentY, unit.monsterData.getIndex(), selected);
			}

			int frameY = contentY + (5 + GameState.statTable[unit.monsterData.getIndex() + 8][3]);
			if(selected) {
				this.drawSlotFrame(g, contentX - 1, frameY - 4, GameState.statTable[unit.monsterData.getIndex() + 8][2] + 2, screenHeight - frameY - 2, 53226, 12058095, unit);
				int iconY = y + 3;
				int iconX = contentX + (GameState.statTable[unit.monsterData.getIndex() + 8][2] + 4);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY, GameState.statTable[44]);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.statTable[44][3], GameState.statTable[16]);
				Utils.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.statTable[44][3] + GameState.statTable[16][3] + 4, GameState.statTable[17]);
				drawBevelRect(g, iconX + GameState.statTable[44][2] + 3, iconY, 27, GameState.statTable[44][3], 16762219, 16762219);
				// Sums per-digit widths so the number can be right-aligned: digit byte 1 counts 5
				// pixels, 2 counts 6, any other 7.
				int digitsWidth = 0;
				byte[] digits = Utils.toDigitBytes(unit.monsterData.maxMp2);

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
				this.drawCount(g, unit.monsterData.maxMp2, iconX + GameState.statTable[44][2] + 27 - digitsWidth - 1, iconY + 2, 2, 0);
			}

			int barY = y + 3 + (5 + GameState.statTable[unit.monsterData.getIndex() + 8][3]);
			int barX = x + w - 5 - 40;
			if(selected) {
				drawBevelRect(g, barX, barY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, barY, 40, 12, 16293698, 16293698);
			}

			int hp = unit.monsterData.hp;
			// Fill runs 0..32 pixels: hp 50 of maxHp 200 gives 1600 * 100 / 20000 = 8. maxHp must
			// be nonzero.
			drawPanel(g, barX + 5, barY + 4, 32, (hp << 5) * 100 / (unit.monsterData.maxHp * 100), 7, 9783631, 32356, 10354438);
			this.drawCount(g, hp, barX + 1, barY - 1, 2, 0);

			int mpY = barY + 4 + 12;
			int mp = unit.monsterData.mp;
			// Same 0..32 scale as hp; maxMp must be nonzero.
			int mpFill = (mp << 5) * 100 / (unit.monsterData.maxMp * 100);
			if(selected) {
				drawBevelRect(g, barX, mpY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, mpY, 40, 12, 16293698, 16293698);
			}

			drawPanel(g, barX + 5, mpY + 4, 32, mpFill, 7, 9783631, 16731648, 16774656);
			this.drawCount(g, mp, barX + 1, mpY - 1, 2, 0);
		}
	}

	private void drawPopupList(CommandList list, Graphics g) {
		list.visibleRows = 5;
		int panelW = GameState.font.stringWidth("Single") * 9 + 10;
		int panelH = 8 * this.rowHeight;
		MonsterSprite unit;
		// the popup grows open over several frames
		if((unit = (MonsterSprite)this.enemyList2.get(this.enemyList2.cursor)).progress < 20) {
			unit.progress += 20;
		}

		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int grownW = 5 * unit.progress;
		int grownH = 8 * unit.progress;
		// While growing, each side is clamped to the full panel size.
		int left = centerX - (grownW > panelW ? panelW : grownW) / 2;
		int top = centerY - (grownH > panelH ? panelH : grownH) / 2;
		if(unit.progress >= 20) {
			left = centerX - panelW / 2;
			top = centerY - panelH / 2;
		}

		// The panel is centered before these adjustments, so the shift up and the 2-pixel trim
		// don't affect the centering.
		top -= 10;
		panelH -= 2;
		if(unit.progress < 20) {
			this.drawButtonFrame(g, left, top, grownW >= panelW ? panelW : grownW, grownH >= panelH ? panelH : grownH);
		} else {
			this.drawButtonFrame(g, left, top, panelW, panelH);
		}

		int innerW = panelW - 10;
		int innerH = panelH - 12;
		int innerX = left + 5;
		int innerY = top + 6;
		if(unit.progress >= 20) {
			GameState.drawScrollFrame(list, g, innerX + innerW - 9, innerY, 9, innerH - 1, list.firstIndex, list.lastIndex, list.visibleRows, 11224357, 16774566);

			// The scroll bar takes the right 11 pixels. Each of the five rows is innerH / 5 tall
			// with a 2-pixel gap.
			for(int row = 0; row < 5; ++row) {
				drawBevelRect(g, innerX, innerY + row * (innerH / 5), innerW - 11, innerH / 5 - 1 - 1, 16764270, 6890006);
			}

			int rowStep = innerH / 5;

			// This assumes lastIndex - firstIndex stays below visibleRows (5), or rows draw past
			// the panel.
			for(int index = list.firstIndex; index <= list.lastIndex; ++index) {
				if(index == list.cursor) {
					drawBevelRect(g, innerX, innerY + (index - list.firstIndex) * rowStep, innerW - 11, rowStep - 1 - 1, 16774566, 6890006);
				}

				int textColor = 16777215;
				// In auto battle only the row matching unit.phase stays white; the rest are
				// grey.
				if(this.autoBattle) {
					if(index != unit.phase) {
						textColor = 11184810;
					} else {
						textColor = 16777215;
					}
				}

				int[] entry = (int[])list.get(index);
				int rowY = innerY + (index - list.firstIndex) * rowStep;
				boolean highlighted = index == list.cursor;
				int rowH = rowStep - 1;
				int textW = innerW - 9;
				int rightEdge = left + innerW - 9;
				int textX = innerX + 4;
				int id = entry[0];
				int value = entry[1];
				// The clip keeps a long label inside its own row.
				g.setClip(textX - 2, rowY - 2, textW + 4, rowH + 4);
				int valueWidth = 0;
				// Phase 6 lists skills with their computed cost, and phase 4 lists items. Any
				// other phase draws only the number.
				if(this.phase == 6) {
					value = this.getSkillCost(id, value);
					String label = GameState.skillData.getName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				} else if(this.phase == 4) {
					String label = GameState.skillTable.getName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				}

				byte[] digits = Utils.toDigitBytes(value);

				for(int i = 0; i < digits.length; ++i) {
					if(digits[i] == 1) {
						valueWidth += 5;
					} else {
						valueWidth += 6;
					}
				}

				this.drawCount(g, value, rightEdge - valueWidth - 5, rowY + (rowH - 10) / 2, 0, 0);
			}
		}
	}

	/**
	 * The rectangle's corners are cut by overlapping two rects inset by one pixel. The shadow sits
	 * one pixel down and right, and is skipped when both colors match.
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

	private void drawSlotFrame(Graphics g, int x, int y, int w, int h, int color, int gradientColor, MonsterSprite unit) {
		g.setClip(x, y, w, h);
		drawBox(g, x + 1, y + 3, w - 3, h - 6, 16178044, 0, false, false);
		drawBox(g, x + 3, y + 1, w - 6, h - 3, 15971935, 0, false, false);
		// This resets the clip on the graphics field, not on g, before drawing the highlight line.
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.setColor(16050056);
		this.graphics.drawLine(x + 3, y + 1, x + w - 6, y + 1);
		drawBox(g, x + 1, y + 2, w - 4, h - 4, color, gradientColor, true, true);
		if(unit != null) {
			int kind = unit.monsterData.getIndex();
			Utils.drawImageRegion(g, this.cursorImage, x + 4, y, GameState.iconTable[kind][0], GameState.iconTable[kind][1] + 5, GameState.iconTable[kind][2], GameState.iconTable[kind][3] - 8);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(16180615);
			this.graphics.drawLine(x + 4, y + 1, x + w - 2, y + 1);
		}

		drawBox(g, x, y + 2, w - 1, h - 5, 9518848, 0, false, false);
		drawBox(g, x + 2, y, w - 5, h - 1, 9518848, 0, false, false);
		// The four 13x13 corner pieces come from fixed positions in actionIcons.
		Utils.drawImageRegion(g, this.actionIcons, x, y, 0, 30, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x, y + h - 13, 0, 44, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 13, y, 14, 30, 13, 13);
		Utils.drawImageRegion(g, this.actionIcons, x + w - 13, y + h - 13, 14, 44, 13, 13);
	}

	private void drawButtonFrame(Graphics g, int x, int y, int w, int h) {
		// The clip extends 6 pixels past the frame so the outer border and the 14x14 corners,
		// drawn at -5, are not cut.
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
	 * The clip reaches one pixel past the box because drawRect covers w + 1 by h + 1 pixels.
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
	 * Returns value * percent / 100, truncated. For example, percentOf(250, 12) = 250 * 12 * 100 /
	 * 10000 = 30. The product value * percent * 100 must fit in an int.
	 */
	public static int percentOf(int value, int percent) {
		return value * percent * 100 / 10000;
	}

	private void spawnEffect(Monster actor) {
		// The reversed flag limits each actor to one such effect.
		if(!actor.reversed) {
			actor.reversed = true;
			SaveSlots effect;
			(effect = new SaveSlots(null, actor.posX, actor.posY + 1)).level = -18;
			effect.spriteIndex = 2;
			effect.visible = false;
			if(actor.hovered) {
				effect.posX -= 10;
			}

			effect.halfHeight = actor.getOffsetY(0);
			effect.frameHeight = 0;
			effect.offsetX = -12;
			// The effect goes into both lists.
			this.projectiles2.add(effect);
			projectiles.add(effect);
		}
	}

	private void spawnNumber(Monster actor, boolean toLeft, int amount, int kind) {
		this.spawnDamageText(actor, toLeft, amount, kind, false);
	}

	private void spawnDamageText(Monster actor, boolean toLeft, int amount, int kind, boolean raised) {
		// Amounts of zero or less spawn nothing. The amount is carried in frameWidth.
		if(amount > 0) {
			SaveSlots text;
			(text = new SaveSlots(null, actor.x, this.panelBottom + 1)).frameWidth = amount;
			text.visible = kind == 0;
			// Each kind step lifts the text 14 pixels. Only kind 0 is visible unless raised is
			// set.
			text.posY = actor.y + 1 - kind * 14;
			// Raised text is always visible and is placed 10 pixels up and right, whatever the
			// kind.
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
			this.projectiles2.add(text);
			projectiles.add(text);
		}
	}

	/**
	 * Both counters start at the same value.
	 */
	private static void setCount(Monster actor, int count) {
		actor.timer2 = count;
		actor.frame2 = actor.timer2;
	}

	/**
	 * A null data marks the actor alive and gives slot 5 two entries of 1. Otherwise data[3] is
	 * the entry count, and nothing changes unless it is above 1.
	 */
	private static void fillSlotArray(int[] data, int type, Monster actor, int base) {
		if(data == null) {
			actor.alive = true;
			actor.animFrames[5] = null;
			actor.animFrames[5] = new int[2];

			for(int i = 0; i < actor.animFrames[5].length; ++i) {
				actor.animFrames[5][i] = 1;
			}
			return;
		}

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

			// Types 1 and 3 get one entry fewer than data[3]. With data[3] = 3 and base 90, each
			// entry is percentOf(90, 33) = 29. Arrays of other lengths keep their zero entries.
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

			actor.animFrames[slot] = null;
			actor.animFrames[slot] = new int[data[3]];

			for(int i = 0; i < actor.animFrames[slot].length; ++i) {
				actor.animFrames[slot][i] = percentOf(base, data[2]);
			}
		}
	}

	/**
	 * Returns a damage percentage. Boss is checked before flying, so a flying boss gets 50.
	 * Neither of those paths rolls, and both clear target.ended.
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
		if(Utils.randomInt(0, 100) < ((chance = 5 * attacker.owner.speedBonus / target.owner.speedBonus) < 50 ? chance : 50)) {
			target.ended = true;
		}

		if(target.ended) {
			return 150;
		}

		return 100;
	}

	public final void paint(Graphics graphics) {
		this.graphics = graphics;
	
		if (owner.sceneChanging) {
			owner.setScene(GameState.nextState);
			return;
		}
		
		// This reduces to !gameOver || needsRedraw. After game over a frame is drawn only once per
		// redraw request.
		if (!owner.gameOver || (owner.gameOver && owner.needsRedraw)) {
			if (owner.needsRedraw) {
				owner.needsRedraw = false;
			}
			
			Graphics g = this.graphics;
			
			updateActors(projectiles);
			
			// screen shake
			if (!animating) {
				if (scrollX != 0) {
					// Any offset of magnitude 2 or more snaps to ±2 in one frame (7 becomes 2, -5
					// becomes -2). A magnitude of 1 is left as it is.
					scrollX -= (2 <= Math.abs(scrollX) && Math.abs(scrollX) > 0) ? (scrollX > 0 ? scrollX - 2 : scrollX + 2) : 0;
				}
			} else {
				if (!autoScroll) {
					mouseY++;
				}
				if (!autoScroll && lastMouseX >= bonusGold) {
					animating = false;
					lastMouseX = 0;
					mouseY = 0;
				} else {
					// The shake offset index counts down as mouseY rises. With autoScroll it
					// alternates between the last two entries by tick parity (-4, 4). An index
					// past the end is clamped the same way by parity, and a negative index gives
					// 0.
					int p = attacksPerTurn - mouseY;
					int value = autoScroll ?(int) elapsedTicks:p;
					int s = value;
					if (autoScroll) {
						s = s%2==0? offsetTable.length - 2: offsetTable.length - 1 ;
					}
					else if (s> offsetTable.length-1) {
						s = value%2==0? offsetTable.length - 2: offsetTable.length - 1 ;
					} 
					else {
						if (s < 0) {
							s = 0;
						}
					}
					s = offsetTable[s];
				
					// Case 0 falls through to 1: dataIndex 0 shakes X only, 1 shakes Y only. Case 2
					// shakes X and bobs Y by ±energy on alternate mouseY ticks. Any other value
					// moves nothing.
					switch (dataIndex) {
						case 0:
							
						case 1:
							if (dataIndex == 0) {
								scrollX += s;
							} else {
								scrollY += s;
							}
							break;

						case 2:
							scrollX += s;
							if (mouseY % 2 == 0) {
								scrollY -= energy;
							} else {
								scrollY += energy;
							}
							break;
					}
					// Each run of attacksPerTurn ticks counts one repeat. mouseY never advances
					// under autoScroll, so this branch never ends that shake.
					if (mouseY >= attacksPerTurn) {
						mouseY = 0;
						lastMouseX++;
					}
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(blank){
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
			}else {
				Utils.drawImageAt(g, background, scrollY, 0);
			}
				
			// These statics persist into later frames until something else resets them.
			if (clearBoard) {
				colorWhite = 0;
				alpha = 63;
				drawScanlines(null, g, 0, 0, screenWidth, panelBottom);
			}

			// insertion sort by depth
			CommandList projectiles2 = projectiles;
			// Insertion sort by depth key: height for blank actors, y otherwise. Lower keys draw
			// first, so nearer actors end on top. Equal keys never swap, so draw order among them
			// is stable. The list stays nearly sorted between frames, which keeps this pass cheap.
			for (int i = 1; i < projectiles2.size(); i++) {
				for (int f = i; f > 0; f--) {
					Monster cur = (Monster) projectiles2.get(f);
					Monster prev = (Monster) projectiles2.get(f - 1);
					if ((cur.blank && prev.blank) ? cur.height < prev.height : cur.blank ? cur.height < prev.posY : prev.blank ? cur.posY < prev.height : cur.posY < prev.posY) {
						Monster tmp = (Monster) projectiles2.get(f);
						projectiles2.set(f, projectiles2.get(f - 1));
						projectiles2.set(f - 1, tmp);
					
					} else {
						break;
					}
				}
			}
			CommandList projectiles3 = projectiles;
			for (int i = 0; i < projectiles3.size(); i++) {
				Monster h = (Monster) projectiles3.get(i);
				if (h.pressed && ((SaveSlots) h).active) {
					SaveSlots moving = (SaveSlots) h;
					moving.posX += moving.offsetY;
					moving.posY += moving.originX;
				}
				switch (h.level) {
				
					case -19:
						break;

					case -18: {
						SaveSlots shot = (SaveSlots) projectiles3.get(i);
						g.setColor(0xffffff);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawString("Tránh", shot.posX, shot.posY - shot.halfHeight, 20);
						break;
					}

					case -12: {
						SaveSlots shot = (SaveSlots) projectiles3.get(i);
						if (shot == null) {
							break;
						}
						switch (shot.rotation) {
							case 3:
								if (enemyList.size() > 0 ) {
									shot.age += 2;
									if (!shot.flipped2) {
										shot.drawFrameAligned(g, shot.posX, shot.posY, 0, shot.getFrame(), 0, shot.speedY, 0, shot.accelY);
									}
									if (shot.offsetY == 0 && !shot.flipped2) {

										// The drift is picked once, while offsetY is still 0.
										// Rolls of 50–59 and 70–90 fall through to 6.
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
					case -14: {
						SaveSlots e = (SaveSlots) projectiles3.get(i);
						drawUnitSprite(g, e.frameWidth, e.posX, e.posY - e.halfHeight, 1, e.spriteIndex);
						break;
					}
					case -11: {
						SaveSlots shot = (SaveSlots) projectiles3.get(i);
						g.setColor(0xff0000);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawLine(shot.posX, shot.posY - shot.halfHeight, shot.posX + 1, shot.posY - shot.halfHeight);
						break;
					}

					case -20: {
						SaveSlots shot = (SaveSlots) projectiles3.get(i);
						// Fades in when flipped2 is set, otherwise fades out. fadeDuration must be
						// nonzero. Example: tick 3 of 10 gives 76 in and 179 out. fadeTick is not
						// capped, so overshoot is clamped here to 255 or 0.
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
						// Selection arrows need both canAct and phase2 1. Under phase2 2 they are
						// drawn regardless of canAct, and phase 6 is not handled there.
						if (phase2 == 1 ) {
							if (canAct) {
								if (phase2 != 3 && phase2 != 4 && phase2 != 0) {
									switch (phase) {
										case 5:
											if (h == enemyList2.get(enemyList2.cursor)) {
												if (!h.onGround) {
													drawSelectionArrow(g, h);
												}
											}
											break;
										case 1:
											if (enemyList.size() > 0) {
												if (h.flipped && !h.hovered) {
													drawSelectionArrowOffset(g, h);
												}
											}
											break;
										case 6:
											if (enemyList2.size() > 0) {
												if (!h.onGround && h == enemyList2.get(enemyList2.cursor)) {
													drawSelectionArrow(g, h);
												}
											}
											break;
										case 2:
											if (enemyList2.size() > 0) {
												if (h.flipped && h.hovered) {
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
									if (h == enemyList2.get(enemyList2.cursor)) {
										if (!h.onGround) {
											drawSelectionArrow(g, h);
										}
									}
									break;
								case 1:
									if (enemyList.size() > 0) {
										if (h.flipped && !h.hovered) {
											drawSelectionArrowOffset(g, h);
										}
									}
									break;

								case 2:
									if (enemyList2.size() > 0) {
										if (h.flipped && h.hovered) {
											drawSelectionArrow(g, h);
										}
									}
									break;
							}
						}
					
						break;
				}
			}
			
			if (canAct) {
				switch (phase) {
					case 0:
						if (enemyList2.size() > 0) {
							MonsterSprite hudUnit = (MonsterSprite) enemyList2.get(enemyList2.cursor);

							if (hudUnit.state == 0) {
								int facingX = hudUnit.posX - hudUnit.getOffsetX(0) / 2;
								int facingY = hudUnit.posY - hudUnit.getOffsetY(0);

								if (hudUnit.owner.typeId == 1001) {
									facingY += 20;
								}
								else {
									if (hudUnit.owner.typeId == 1003) {
										facingX += 10;
									}
								}
								// The cursor ring spreads as step rises: ±4 px, then 6–10 px, then
								// 18 px with the facing icon highlighted.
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
											Image i3;
											// actionImage replaces the cursor only in autoBattle,
											// when phase differs from facing and the image is
											// loaded.
											if (autoBattle) {
												if (hudUnit.phase != hudUnit.facing) {
													if (actionImage != null) {
														i3 = actionImage;
													}
													else {
														i3 = cursorImage2;
													}
												}
												else {
													i3 = cursorImage2;
												}
											}
											else {
												i3 = cursorImage2;
											}
											switch (hudUnit.facing) {
												case 0:
													drawSprite(g, i3, facingX, facingY, 0, true);
													break;
												case 1:
													drawSprite(g, i3, facingX + 18, facingY, 1, true);
													break;
												case 2:
													drawSprite(g, i3, facingX, facingY - 18, 2, true);
													break;
												case 3:
													drawSprite(g, i3, facingX - 18, facingY, 3, true);
													break;
												case 4:
													drawSprite(g, i3, facingX, facingY + 18, 4, true);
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
						drawPopupList(((MonsterSprite) enemyList2.get(enemyList2.cursor)).monsterData.modifierList, g);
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
	
			// Three slots from 226 px: the cursor slot is 5/9 (125) and the others are 2/9 (50),
			// each followed by a 2 px gap. With the cursor at 0 the slots start at 5, 132 and 184.
			// rectX still advances in autoBattle, where nothing is drawn.
			for (int i = 0; i < 3; i ++) {
				int slotX = rectX + 5;
				int slotY = rectY + 4;
				int slotW = screenWidth- 14;
				int slotH = offsetY - 12;
				if (!autoBattle) {
					if (i >= enemyList2.size()) {
						drawItemCard(g, slotX, slotY, (slotW * 2) / 9, slotH, null, false);
					}
					else {
						MonsterSprite unit = (MonsterSprite) enemyList2.get(i);

						if (i == enemyList2.cursor) {
							drawItemCard(g, slotX, slotY, (slotW * 5) / 9, slotH, unit, true);
						}
						else {
							drawItemCard(g, slotX, slotY, (slotW * 2) / 9, slotH, unit, false);
						}
					}
				}

				if (i == enemyList2.cursor) {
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
			int y7 = initColorX;

			int y8 = initColorY;
			
			// Bonus messages form a queue. When cooldown reaches 1 the head is shifted out, and
			// the next item gets 12 frames. The last item clears the queue with cooldown 0. A
			// cooldown of 0 with items present leaves the queue untouched.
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
			drawSlotFrame(g, initColorX - screenWidth / 2, initColorY - panelHeight / 2, screenWidth, panelHeight, imageType, imageType2, null);
			g.setClip(y7 - screenWidth / 2, y8 - panelHeight / 2, screenWidth, panelHeight);
			int id = 0;
			g.setColor(0);
			CommandList items = bonusList;
			// Bonus messages take priority over effects, and only the first bonus is drawn (see
			// the break below).
			if (bonusList.size() == 0 ) {
				items = effectList;
			}
			int y = y8;
			// phase2 3 lays the items out as a vertical list centred on the panel. Otherwise they
			// form a row centred horizontally: widths 40 and 60 give a total of 108, so the row
			// starts at 66.
			if (phase2 == 3) {
				int totalHeight = items.size() * rowHeight;
				y += rowHeight - 4;
				y -= totalHeight / 2;
				y7 = 0;
				id = 0;
			} else {
				for(int i = 0; i < items.size(); i ++) {
					id += ((Monster)items.get(i)).itemWidth + 4;
				}
				y7 = (screenWidth - id) / 2;
				y = y8;
				id = 0;
			}

			for (int i = 0; i < items.size(); i++) {
				SaveSlots en = (SaveSlots) items.get(i);
				if (phase2 == 3) {
					y7 = screenWidth / 2 - en.height / 2;
					// Rows are drawn only once the growing panel can hold 60 px plus all rows.
					if (panelHeight < 60 + rowHeight * items.size()) {
						break;
					}
					id = 0;
				}
				switch (en.level) {
					case 0:
						g.setClip(0, 0, screenWidth, screenHeight);
						if (phase2 == 3) {
							GameState.drawOutlinedText(en.name, y7 + id, y + i * rowHeight + 1, 68, 9518848, en.textColor);
						} else {
							// Blink: ticks ending in 6–9 use textColor, and ticks ending in 0–5
							// use textColor2.
							if (GameClock.elapsedTicks % 10 > 5) {
								g.setColor(en.textColor);
							} else {
								g.setColor(en.textColor2);
							}
							if (bonusList.size() > 0) {
								g.drawString(en.name, screenWidth / 2, y8 + xazimuth - this.rowHeight / 2 + 1, 17);
							} else {
								g.drawString(en.name, y7 + id, y8 + xazimuth - this.rowHeight / 2 + 1, 20);
							}
						}
						break;
					case 1:
						Utils.drawImageRegion(g, en.image, y7 + id, y - en.height / 2, en.x, en.y, en.frameW, en.height);
						break;
					case 2:
						int imgType = 5;
						if (phase2 != 3) {
							imgType = -5;
						}
						drawIconAttackSlot(g, en.x, y7 + id, y + imgType + i * rowHeight - rowHeight + 1, 0, 0);
						break;
					case 3:
						// outlined glyph: dark outline first, then white on top
						final int text3 = GameState.hudFont.animColor;
						y += en.y;
						 
						GameState.hudFont.animColor = 9518848;
						GameState.hudFont.paintMode(g, 1, -1, y - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, 1, y - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, 0, y - 1 - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, 0, y + 1 - rowHeight / 2, 4);

						GameState.hudFont.paintMode(g, 1, -1, y - 1 - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, 1, y - 1 - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, 1, y + 1 - rowHeight / 2, 4);
						GameState.hudFont.paintMode(g, 1, -1, y + 1 - rowHeight / 2, 4);
						
						GameState.hudFont.animColor =0xffffff;
						GameState.hudFont.paintMode(g, 1, 0, y - rowHeight / 2, 4);
						// hudFont is shared, so its colour is restored after the outline pass.
						GameState.hudFont.animColor = text3;
						break;
				}
				id += en.itemWidth + 4;
				
				if (bonusList.size() > 0) {
					break;
				}
			}
			// The panel grows by 54 px per frame (216 / 4), from 42 through 96, 150 and 204 to its
			// cap of 258.
			if (phase2 == 3) {
				if (panelHeight < panelBottom) {
					panelHeight += areaHeight / 4;
					if (panelHeight > panelBottom) {
						panelHeight = panelBottom;
					}
				}
			}

			if (timer > 0) {
				colorWhite = fadeColor;
				// Alpha is picked from the timer before the decrement, while the white-fill test
				// below uses the value after it. With forcedHit the timer drops only on even
				// ticks, so each step lasts two frames.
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
			// On even ticks alpha becomes 255 / (20 / countdown): countdown 10 gives 127,
			// countdown 4 gives 51, and countdown 0 gives 51. The countdown must stay at or below
			// 20, or the inner division yields 0 and 255 / 0 throws ArithmeticException.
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
		// The game-over handoff repeats on every paint while gameOver holds. Otherwise effects
		// shift by -8 and units by 8 each frame.
		if (owner.gameOver) {
			GameState.nextState = 4;
			GameState.menuScreen.hide();
		} else {
			for (int i = 0; i < enemyList.size(); i++) {
				moveEffect((PlayerSprite) enemyList.get(i), -8);
			}
			for (int i = 0; i < enemyList2.size(); i++) {
				placeUnitAt((MonsterSprite) enemyList2.get(i), 8);
			}
		}
			
	}

   private void resetTimer(boolean restart) {
      // A running timer is not restarted; it is set to 6 only when it is 0.
      if(this.timer == 0) {
         this.timer = 6;
      }

      this.forcedHit = false;
   }

   private static void drawScanlines(int[] pixelSrc, Graphics g, int x, int y, int width, int height) {
      int[] image;
      if(pixelSrc != null) {
         image = pixelSrc;
      } else {
         // bufferHeight keeps the width the buffer was built for, and the buffer holds exactly two
         // rows of width pixels.
         bufferHeight = width;
         image = new int[width << 1];
         int pixelAlpha = alpha;
         if(pixelAlpha <= 255) {
            // Bitwise NOT of 191 gives -192, whose low byte 64 becomes the alpha below, so the
            // tint's opacity is 255 minus alpha.
            pixelAlpha ^= 0xffffffff;
         }

         int pixel = pixelAlpha << 24 | colorWhite;

         for(int i = 0; i < image.length; ++i) {
            image[i] = pixel;
         }
      }

      // Draws every other pair of rows, two rows at a time
      for(int row = 0; row < height / 2; ++row) {
         // Bands sit at y = 0, 2, 4 and so on, two rows each, so an odd height leaves its last row
         // uncovered. A height of 7 draws rows 0 to 5.
         g.drawRGB(image, 0, width, 0, 0 + (row << 1), width, 2, true);
      }

   }

   private void drawFrame(int frame) {
      // Frame 0 maps to row 44, the row drawAttackResult reads directly. Entry 2 serves as both
      // the message width and the source width.
      short width = GameState.statTable[frame + 45 - 1][2];
      short[] rect = GameState.statTable[frame + 45 - 1];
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
      // Clearing first means only the messages queued here are pending.
      effectList.clear();
      enqueueMessage(false, null, 1, this.actionIcons, GameState.statTable[44][2], GameState.statTable[44][0],
            GameState.statTable[44][1], GameState.statTable[44][2], GameState.statTable[44][3], 0, 0);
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
      effectList.clear();
      GameState.hudFont.loadTextWithSuffix(GameState.titleFont, 3, (new StringBuffer()).append(turnNumber).append("").toString());
      GameState.hudFont.layoutText(GameState.font, 4, screenWidth, screenHeight - 10);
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
      // effectList.
      if(hp) {
         bonusList.add(msg);
         this.cooldown = 12;
         return;
      }
      effectList.add(msg);
   }

   public final void renderEffect(PlayerSprite img, int color) {
      // Only effect type 3 spawns projectiles; the other values add nothing.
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
               (shot = new SaveSlots(img.getFrames(), img.x, img.y)).level = -12;
               shot.offsetX = 0;
               // Inside the loop count is at least 1, so count / count is 1 and this is -(count -
               // 1). A count of 3 gives -2.
               shot.accelY = -count / count * (count - 1);
               shot.speedX = 0;
               shot.speedY = i * count / count;
               shot.offsetY = 0;
               shot.originX = 0;
               shot.damage = img.damage;
               shot.element = img.element;
               shot.rotation = color;
               shot.targetIndex = this.enemyList.indexOf(img);
               // The first projectile is marked as leader and its slot is repeated
               if(leaderPlaced == 0) {
                  shot.flipped2 = true;
                  leaderPlaced = 1;
                  // Stepping i back makes the loop run count + 1 times. With count 3 there are
                  // four shots, and the leader and the next shot both get speedY 0.
                  i--;
               }

               this.projectiles2.add(shot);
               // Each shot goes into both lists.
               projectiles.add(shot);
            }
            break;
         default:
            break;
      }
   }

  /**
   * Computes one hit's damage and applies on-hit statuses. Returns -999 for a flying target;
   * otherwise the result is at least 1.
   */
  private int calculateDamage( Monster attacker, Monster target )
  {
    CommandList skillEffects = null;
    int[] baseEffect = null;
    // addStatusIcon later uses attackPower as the icon's vertical base, so it is reset to the
    // target's y on every hit.
    target.posY = target.y;
    int power;

    // Only attackers with mp other than 1 or 2 load skillEffects. For them, the default damage
    // branch reads baseEffect, so getEffects must return a non-empty list.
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

    if( attacker.hovered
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
        // Integer division runs left to right, so /100 truncates before /baseEffect[3]. With power
        // 50 and defence left 14, baseEffect[2]=100, roll 100, baseEffect[3]=1 and random 100,
        // this gives 36*100*100/100/1*100/10000 = 36.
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

    // A hit ends status 3: it moves to step 7 and its per-turn values are dropped.
    if( target.animationStep == 3 )
    {
      target.animationStep = 7;
      target.hitboxes[2] = null;
    }

    int element;

    // mp 1 attackers take their element from the owner's slot; every other attacker uses the
    // skill's element.
    if( attacker.mp != 1 )
      element = GameState.skillData.getDropId( attacker.spawnX );
    else
      element = attacker.owner.getFrameIndex();

    Monster defender = target;
    int multiplier2;

    // 120 means strong, 85 means weak and 100 neutral. Slot 6 resists elements 1 to 5, and element
    // 6 is strong against every slot but 6. Damage 40 from element 1 against slot 2 becomes 48.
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

    // Equipment effects need a landed hit (atkMax >= defense - 1) on a target that is not flying.
    if( !target.flying && target.atkMax >= attacker.defense - 1 )
    {
      if( attacker.hovered && !target.hovered )
        switch( ((Hero)attacker.owner).getEquip( 0 ) )
        {
          // The effect array is set even when the 50% roll fails. In that case forced stays 0 and
          // the skill's own effect roll is used instead.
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

          // Always an instant kill against a non-ranged enemy. 118 does the same at a 15% chance.
          case 119:
            if( ((Enemy)target.owner).ranged )
              break;
            damage = 99999;
            instantKill = true;
            break;
        }
      else
        if( !attacker.hovered && target.hovered )
          switch( ((Hero)target.owner).getEquip( 0 ) )
          {
            // A hero defender with 113 or 119 forces a null effect. Because forced wins over the
            // skill roll, this blocks every status from the attacker.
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

      // A forced effect takes precedence over the skill's second effect entry. For skill effects,
      // effect[2] is the percent chance.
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

      // Health codes 10, 13, 21 and 22 block statuses from attackers with mp other than 1 or 2.
      // Codes 11, 12, 20 and 23 block them from mp 1 or 2 attackers.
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
        // prepareSkill may leave the step at 7, for example for an alive target or effect type 7.
        // The status refresh is skipped then.
        if( target.animationStep != 7 )
        {
          bonusList.clear();
          drawStatusText( target );
        }
      }
    }

    // Instant kills are exempt, so a 99999 kill is never halved.
    if( !instantKill && ( attacker.owner.typeId == 1001 || attacker.owner.typeId == 1004 ) && attacker.mp == 1 )
      damage /= 2;

    // An alive target always takes exactly 1, after every other rule.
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

  /**
   * Places the status icon above the monster, raised by heightOffset when selected. Type 7 has no
   * icon, and unknown types use column 0, row 0.
   */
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

    addEffect( estateEffect, startX, startY, monster.x, monster.y + 10, true, false, column, row, 0, 0, 0, projectiles.indexOf( monster ), -200, -16, 12 );
  }

  /**
   * Sets status arrays only for targets whose alive flag is false. Each array holds one entry per
   * remaining turn.
   */
  private void prepareSkill( int effectType, Monster attacker, Monster target )
  {
    if( !target.alive && effectType != 7 )
    {
      // number of turns the effect lasts
      int duration = 0;

      // mp 1 attackers use fixed durations. Others read index 3 of the skill's second effect, and
      // without one the duration is 0, giving empty arrays.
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
          // Always three turns, whatever duration was computed, and it also cuts range by 30%.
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
   * projectiles2 by updateEffects.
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
    projectiles2.add( effect );
    projectiles.add( effect );
  }

  private void updateEffects()
  {
    // Effects marked state 11 last call are removed before this pass, so a finished effect stays
    // listed for one more update.
    removeDeadUnits( projectiles2 );

    for( int i = 0; i < projectiles2.size(); i++ )
    {
      SaveSlots effect;

      switch( ( effect = (SaveSlots) projectiles2.get( i ) ).level )
      {
        case -18:
        case -14:
          if( effect.visible )
          {
            // thrown in an arc until it lands
            effect.timer++;
            // The first tick only loads the velocities, and movement starts on the second.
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
              // Gravity of 2 per tick pulls the arc down until offsetY reaches 0, which ends the
              // effect.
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
            // Rises on every other global tick only, for up to 10 ticks.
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

  /**
   * Every element must be a Monster, or the cast fails.
   */
  private static void releaseSprites( final CommandList sprites )
  {
    for( int i = 0; i < sprites.size(); i ++ )
    {
      Monster monster = (Monster) sprites.get( i );
      projectiles.add( monster );
    }
  }

  public final void reset()
  {
    int index;

    // Restores each unit's saved stat before the lists are dropped.
    if( autoBattle ) bonusCount = 0;
    if( this.enemyList2 != null )
    {
      for( index = 0; index < this.enemyList2.size(); ++index )
      {
        MonsterSprite sprite;
        ( sprite = (MonsterSprite)this.enemyList2.get( index ) ).monsterData.frame = sprite.originalSlot;

        // Enemies in step 2 keep owner state 2; all others get 7.
        if( sprite.animationStep != 2 )
        {
          sprite.animationStep = 7;
          sprite.owner.state = 7;
        } else {
          sprite.animationStep = 7;
          sprite.owner.state = 2;
        }

        sprite.getFrames().release();
      }

      this.enemyList2.clear();
      this.enemyList2 = null;
    }

    if( this.enemyList != null )
    {
      for( index = 0; index < this.enemyList.size(); ++index )
      {
        PlayerSprite sprite;
        ( sprite = (PlayerSprite) this.enemyList.get( index ) ).unitData.frame = sprite.originalSlot;
        sprite.animationStep = 7;
        sprite.owner.state = 7;

        if( sprite.getFrames() != null )
          sprite.getFrames().release();
      }

      this.enemyList.clear();
      this.enemyList = null;
    }

    if( effectList != null )
    {
      effectList.clear();
      effectList = null;
    }

    if( this.dropList != null )
    {
      this.dropList.clear();
      this.dropList = null;
    }

    // A non-null backLayer implies the other three pools were created with it.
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
    // Static images are shared by every instance and are cleared here too.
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
		// The speed icon is switched on whenever fast forward or auto battle is on.
		if ((fastForward || autoBattle) && !dream.GameState.speedIcon.isActive())
			dream.GameState.speedIcon.activate();
		if (isLoaded)
		{
			return;
		}
		else
		{
			dream.GameState.messages.updateNoteBox();
			removeDeadUnits(enemyList);
			removeDeadUnits(enemyList2);
			// While paused or in a dialog only the effects move; the tick counter is not advanced,
			// so every phase timer is frozen.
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
				// The first argument is screenHeight / 20, which is 16 at the default height of
				// 320.
				if (elapsedTicks == 1L)
					owner.startTransition(screenHeight / 20, 0, 0, 0);
				// begin(11) fires once the transition is within 6 ticks of its end.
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
					// isLoaded makes every later update return at once. The static fields below
					// outlive this battle, so they are reset here.
					isLoaded = true;
					debugMode = false;
					exiting = false;
					colorTable = null;
					colorWhite = 16777215;
					// 127, lower than the initial 191.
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
					// The experience lines are printed only while no text is queued, so they
					// appear once. Fallen members (state 8) earn nothing.
					if (effectList.size() == 0)
					{
						for (int i = 0; i < enemyList2.size(); i++)
						{
							MonsterSprite monstersprite = (MonsterSprite) enemyList2.get(i);
							if (monstersprite.score == 8)
								monstersprite.exp = 0;
							showText(false, (new StringBuffer()).append(monstersprite.monsterData.name).append(
									"Kinh nghiệm +").append(monstersprite.exp).toString(), 16777215, 16777215);
						}

					}
					// Results advance after 12 ticks, or after 4 ticks if key 4128 is pressed.
					if (elapsedTicks > 12L || keystate.isPressed(4128) && elapsedTicks > 4L)
					{
						effectList.clear();
						for (int j = 0; j < enemyList2.size(); j++)
						{
							MonsterSprite monstersprite2 = (MonsterSprite) enemyList2.get(j);
							monstersprite2.monsterData.dialog.clear();
							CommandList arraylist = monstersprite2.monsterData.gainExp(monstersprite2.exp);
							if (arraylist != null)
							{
								for (int j2 = 0; j2 < arraylist.size(); j2++)
									showText(false, (String) arraylist.get(j2), 16777215, 16777215);
							}
						}

						// Level-up text from gainExp is held in step 3 so it can be read before
						// the polled messages.
						if (effectList.size() > 0)
						{
							elapsedTicks = 0L;
							elapsed = 3;
							return;
						}
						enemyList2.cursor = 0;
						for (int k = 0; k < enemyList2.size(); k++)
						{
							MonsterSprite monstersprite3 = (MonsterSprite) enemyList2.get(k);
							String as[] = monstersprite3.monsterData.getLevelUpMessages();
							if (as != null)
							{
								for (int i1 = 0; i1 < as.length; i1++)
								{
									if (as[i1] != null)
									{
										if (effectList.size() == 0)
											showActionResult(false, monstersprite3);
										showText(false, as[i1], 16777215, 16777215);
									}
								}

							}
							// The pass stops at the first monster that produced text and records
							// it in enemyList2.cursor. Steps 3 and 4 then poll every monster again
							// from 0.
							if (effectList.size() > 0)
							{
								enemyList2.cursor = k;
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
					if (effectList.size() == 0)
					{
						if (dropList.cursor == 0)
						{
							showText(false, "Nhận tiền", 16777215, 16777215);
							drawDodge(bonusCount);
						}
						if (dropList.size() > 0)
						{
							showText(false, "Nhận đạo cụ", 16777215, 16777215);
							int i2;
							// Items are shown four per page, starting from dropList.cursor. With 10
							// drops the pages are 0-3, 4-7 and 8-9. The money line appears only on
							// the first page.
							for (int l = i2 = dropList.cursor; l < (i2 + 4 <= dropList.size() ? i2 + 4 : dropList.size()); l++)
							{
								int ai[] = (int[]) dropList.get(l);
								int yColor = 16777215;
								switch (dream.GameState.equipment.getRarity(ai[0]))
								{
								case 1: // '\001'
								case 2: // '\002'
								case 3: // '\003'
									yColor = dream.GameConfig.SHADOW_COLORS[dream.GameState.equipment.getRarity(ai[0])];
									break;
								}
								if (ai[1] > 1)
									showText(false, (new StringBuffer()).append(dream.GameState.itemName(ai[0])).append(" x ")
											.append(ai[1]).toString(), yColor, 16777215);
								else
									showText(false, dream.GameState.itemName(ai[0]), yColor, 16777215);
								dropList.cursor++;
							}

						}
					}
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						// Items reach the inventory only after the last page, together with
						// copying each condition back to its hero and reviving fallen members at 1
						// HP.
						if (dropList.cursor >= dropList.size())
						{
							for (int i3 = 0; i3 < enemyList2.size(); i3++)
							{
								MonsterSprite monstersprite4;
								(monstersprite4 = (MonsterSprite) enemyList2.get(i3)).owner.state = (byte) monstersprite4.animationStep;
								
								if (monstersprite4.score == 8)
								{
									monstersprite4.setAnimation(0);
									monstersprite4.monsterData.hp = 1;
								}
							}

							for (int j3 = 0; j3 < dropList.size(); j3++)
								dream.GameState.addItem(((int[]) dropList.get(j3))[0], ((int[]) dropList.get(j3))[1]);

							effectList.clear();
							debugMode = true;
							phase2 = 7;
							elapsedTicks = 0L;
						} else
						{
							// Clearing the effects lets the next frame, which finds the list
							// empty, print the next page.
							effectList.clear();
						}
					}
					break;

				case 3: // '\003'
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						effectList.clear();
						enemyList2.cursor = 0;
						for (int k1 = 0; k1 < enemyList2.size(); k1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) enemyList2.get(k1);
							String as2[] = monstersprite.monsterData.getLevelUpMessages();
							for (int k2 = 0; k2 < as2.length; k2++)
							{
								if (as2[k2] != null)
								{
									if (effectList.size() == 0)
										showActionResult(false, monstersprite);
									showText(false, as2[k2], 16777215, 16777215);
								}
							}

							if (effectList.size() > 0)
							{
								enemyList2.cursor = k1;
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
						effectList.clear();
						enemyList2.cursor = 0;
						for (int l1 = 0; l1 < enemyList2.size(); l1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) enemyList2.get(l1);
							String as3[] = monstersprite.monsterData.getLevelUpMessages();
							for (int l2 = 0; l2 < as3.length; l2++)
							{
								if (as3[l2] != null)
								{
									if (effectList.size() == 0)
										showActionResult(false, monstersprite);
									showText(false, as3[l2], 16777215, 16777215);
								}
							}

							if (effectList.size() > 0)
							{
								enemyList2.cursor = l1;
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
				// The enemy turn waits 20 ticks if any player is not in condition 7, otherwise 5.
				for (int i4 = 0; i4 < enemyList.size(); i4++)
				{
					if (((PlayerSprite) enemyList.get(i4)).animationStep != 7)
					{
						k3 = 20;
						break;
					}
				}
				
				if (elapsedTicks == 1L)
				{
					effectList.clear();
					if (!finished)
						showText(false, "Hành động của kẻ thù", 16777215, 16777215);
					for (int j4 = 0; j4 < enemyList2.size(); j4++)
					{
						MonsterSprite monstersprite5 = (MonsterSprite) enemyList2.get(j4);
						if (monstersprite5.score != 8)
						{
							monstersprite5.onGround = false;
							monstersprite5.state = 0;
							phase = 5;
							enemyList2.cursor = 0;
						}
					}

					resetTurn(enemyList);
					for (int k4 = 0; k4 < enemyList.size(); k4++)
					{
						PlayerSprite playersprite = (PlayerSprite) enemyList.get(k4);
						// With enemyAutoAttack on in manual play, the first monster prepares skill 4
						// against every player.
						if (enemyAutoAttack && !autoBattle)
						{
							((Monster) enemyList2.get(0)).mp = 1;
							prepareSkill(4, (Monster) enemyList2.get(0), playersprite);
						}
						advanceContinue(playersprite);
					}

					applyUnitEffects(enemyList);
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
				// The wait is 15 ticks if any monster is not in condition 7, otherwise 5.
				for (int i5 = 0; i5 < enemyList2.size(); i5++)
				{
					if (((MonsterSprite) enemyList2.get(i5)).animationStep != 7)
					{
						l4 = 15;
						break;
					}
					// The loop stops at the first monster whose condition is not 7, so only
					// monsters before it can set this flag.
					if (((MonsterSprite) enemyList2.get(i5)).animFrames != null)
						flag = true;
				}

				if (elapsedTicks == 1L)
				{
					effectList.clear();
					showText(false, "Hành động của chúng tôi", 16777215, 16777215);
					for (int j5 = 0; j5 < enemyList.size(); j5++)
					{
						PlayerSprite playersprite2 = (PlayerSprite) enemyList.get(j5);
						playersprite2.state = 0;
						playersprite2.onGround = false;
					}

					phase = 5;
					resetTurn(enemyList2);
					for (int j1 = 0; j1 < enemyList2.size(); j1++)
						advanceContinue((Monster) enemyList2.get(j1));

					selectFirstReadyMonster();
					for (int k5 = 0; k5 < enemyList.size(); k5++)
						prepareEnemy((PlayerSprite) enemyList.get(k5));

				} else
				if (elapsedTicks == (long)l4)
				{
					if (flag)
					{
						applyUnitEffects(enemyList2);
						selectFirstReadyMonster();
					}
					for (int l5 = 0; l5 < enemyList.size(); l5++)
					{
						PlayerSprite playersprite3 = (PlayerSprite) enemyList.get(l5);
						if (playersprite3.unitData.typeId == 3001)
						{
							if (playersprite3.lastY == playersprite3.unitData.modifierList.size())
							{
								effectList.clear();
								dream.GameState.messages.showMessage((new StringBuffer()).append(playersprite3.unitData.name).append("Vào một hòn đá")
										.toString(), 15, true);
								playersprite3.boss = true;
								playersprite3.health = 99;
							} else
							{
								playersprite3.health = 0;
								playersprite3.unitData.modifierList.cursor = playersprite3.lastY;
								playersprite3.spawnX = ((int[]) playersprite3.unitData.modifierList.get(playersprite3.unitData.modifierList.cursor))[0];
								if (dream.GameState.skillData.getType(playersprite3.spawnX) == 1)
								{
									pickRandomTargets(1);
									// If several monsters are targeted, the last one wins. If none
									// is, targetIndex keeps its earlier value.
									for (int i6 = 0; i6 < enemyList2.size(); i6++)
									{
										if (((Monster) enemyList2.get(i6)).selected)
											playersprite3.lastX = i6;
									}

									effectList.clear();
									dream.GameState.messages.showMessage((new StringBuffer()).append(playersprite3.unitData.name).append("Đối với")
											.append(((MonsterSprite) enemyList2.get(playersprite3.lastX)).monsterData.name)
											.toString(), 15, true);
								} else
								{
									playersprite3.lastX = -1;
								}
							}
							// Scripted actors (type 3001) cycle through size + 1 positions. With 3
							// skills, positions 0, 1 and 2 cast those skills and position 3
							// petrifies, then the cycle returns to 0.
							playersprite3.lastY = (playersprite3.lastY + 1)
									% (playersprite3.unitData.modifierList.size() + 1);
						}
					}

				} else
				if (elapsedTicks > (long)l4)
				{
					// Any monster in condition 9 diverts play to phase 8 before normal turn play
					// resumes.
					for (int j6 = 0; j6 < enemyList2.size(); j6++)
					{
						Monster monster2 = (Monster) enemyList2.get(j6);
						if (monster2.animationStep == 9)
						{
							phase2 = 8;
							elapsedTicks = 0L;
							canAct = true;
							monster2.state = 0;
							enemyList2.cursor = 0;
							return;
						}
					}

					phase2 = 1;
					for (int k6 = 0; k6 < enemyList2.size(); k6++)
					{
						MonsterSprite monster3 = (MonsterSprite) enemyList2.get(k6);
						// The weapon type is refreshed from each monster's first weapon slot.
						monster3.kind = (byte)dream.GameState.equipment.getType(monster3.monsterData.equipIds[0]);
					}

					canAct = true;
					elapsedTicks = 0L;
					effectList.clear();
				}
				break;
				
			// Initialize
			case 0:
				// This phase tests tick 0, not 1, because it is entered before any increment.
				if (elapsedTicks == 0L)
					owner.startTransition(screenHeight / 20, 0, 0, 1);
				// Once the transition finishes, auto battle goes to phase 2 and manual play goes
				// to the player turn (5).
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
				for (int i = 0; i < enemyList2.size();)
				{
					MonsterSprite monster = (MonsterSprite) enemyList2.get(i);
					updateMonsterBonus(monster, 6);
					i++;
				}
				for (int j = 0; j < enemyList.size(); j++)
				{
					distributeBonus((PlayerSprite) enemyList.get(j), -8);
				}
				switch (actionPhase)
				{
				default:
					break;

				case 1: // '\001'
					if (isReady)
					{
						updateState((MonsterSprite) enemyList2.get(enemyList2.cursor));
						break;
					}
					dispatchState((PlayerSprite) enemyList.get(enemyList.cursor));
					if (((PlayerSprite) enemyList.get(enemyList.cursor)).onGround)
					{
						actionPhase = 0;
					}
					break;

				case 2: // '\002'
					boolean flag3 = true;
					// This waits until no projectile is both not removed and in state 6.
					for (int j4 = 0; j4 < projectiles.size(); j4++)
					{
						Monster monster7;
						if (!(monster7 = (Monster) projectiles.get(j4)).canJump && monster7.score == 6)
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
					MonsterSprite monster2 = (MonsterSprite) enemyList2.get(enemyList2.cursor);
					// The phase value picks which input handler drives the current monster.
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
						handleSkillInput(monster2.monsterData.modifierList, monster2,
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
				// The loop continues only while members are fallen (state 8), so reaching the last
				// index means the whole party is down.
				for (int i = 0; i < enemyList2.size() && ((MonsterSprite) enemyList2.get(i)).score == 8; i++)
				{
					if (i == enemyList2.size() - 1)
					{
						if (!battleContinues)
						{
							phase2 = 4;
							elapsedTicks = 0L;
							effectList.clear();
							// When canRetry is set, a defeat still goes through the result
							// screens, but with no experience, money or drops.
							if (canRetry)
							{
								phase2 = 3;
								bonusCount = 0;
								for (int j = 0; j < enemyList2.size(); j++)
									((MonsterSprite) enemyList2.get(j)).exp = 0;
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
								effectList.clear();
								bonusList.clear();
								resetTurn(enemyList2);
								showText(false, "Không thách thức", 16777215, 16777215);
							}
						} else
						{
							// A revive restores every member in full and clears their status
							// counters. battleContinues is reset below, so it works once.
							for (int j = 0; j < enemyList2.size(); j++)
							{
								MonsterSprite member = (MonsterSprite) enemyList2.get(j);
								member.monsterData.hp = member.monsterData.maxHp;
								member.monsterData.mp = member.monsterData.maxMp;
								member.frame = 0;
								member.dead = true;
								spawnHitEffect(member, j, member, 0);
								member.dead = false;
								member.score = 0;
								effectList.clear();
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
									fillSlotArray(new int[] { 1, 1, 1, 100, 10 }, 1, (Monster) enemyList2.get(j), 500000);
							}
							canAct = true;
							resetTurn(enemyList2);
							resetTurn(enemyList);
							// Every pooled projectile is queued again in state 11.
							for (int j = 0; j < projectiles2.size(); j++)
							{
								SaveSlots projectile = (SaveSlots) projectiles2.get(j);
								projectile.score = 11;
								projectiles.add(projectile);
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
				// An empty enemy list ends the battle and starts the results at step 1.
				if (enemyList.size() <= 0)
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
					effectList.clear();
					bonusList.clear();
					resetTurn(enemyList2);
				}
				break;
				
			case 8:
				if (canAct)
				{
					if (enemyList2.cursor < enemyList2.size())
					{
						Monster actor = (Monster) enemyList2.get(enemyList2.cursor);
						switch (actor.state)
						{
						case 0:
						{
							CommandList list;
							if (actor.hovered)
								list = enemyList2;
							else
								list = enemyList;
							// A monster in condition 9 that is still alive turns on its own side.
							// It steps one slot left or right at random, wrapping at both ends and
							// skipping dead members (state 8). With four members and index 0,
							// stepping left lands on 3.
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
								// Wrapping all the way back to itself means no other member is
								// alive, so the turn just ends.
								if (list.cursor == list.targetIndex)
								{
									phase2 = 1;
									actor.width = 0;
									resetUnits(list);
									break;
								}
								actor.mp = 1;
								effectList.clear();
								// Step 2 makes the next frame call monsterAct with the chosen
								// cursor.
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
							if (enemyList2.cursor < enemyList2.size())
							{
								// The guard above keeps the index below size before it is
								// incremented. Once it runs past the end, the code after the
								// switch resets it and returns to phase 1.
								enemyList2.cursor++;
								break;
							}
							phase2 = 1;
							enemyList2.cursor = 0;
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
					effectList.clear();
					enemyList2.cursor = 0;
					phase2 = 1;
					return;
				}
				break;
			}
			
			// The tick counter advances only here, after the phase logic, so a phase that resets
			// it to 0 sees 1 on its next frame; that is why most phases test 1 for their first
			// frame. A phase that returns early skips both this increment and the effect update.
			updateEffects();
			elapsedTicks++;
			return;
		}
	}
}
