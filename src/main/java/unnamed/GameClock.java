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
	private SkillTable hud;
	private boolean finished = false, enemyAutoAttack = false;
	private int lives = 2;
	public static boolean isLoaded, debugMode, isOver;
	private boolean canRetry;
	public int phase2;
	private boolean canAct = true, dragging = false;
	private int actionPhase;
	private ObjectList enemyList2;
	public ObjectList enemyList;
	private static ObjectList projectiles;
	public static ObjectList effectList;
	private static ObjectList bonusList;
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
	private ObjectList projectiles2;
	private MapResource backLayer, bgAnim, damagePool, estateEffect, labelPool, skillEffect3;
	private boolean clearBackRequest, flashRequest;
	public static long elapsedTicks;
	private Graphics graphics;
	public int bonusCount;
	private ObjectList dropList;
	public Image signImage = ImageLoader.loadImage("/UI/sign.png");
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
	private static byte[] offsetTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	private boolean isReady;

	static {
		byte[] offsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
	}

	private int addEffect(MapResource res, int ox, int oy, int x, int y, boolean hasPos, boolean loop, int dir, int p1, int p2, int p3, int p4, int p5, int p6, int kind, int v1) {
		// Kind -20 has no animation resource. Direction is not applied, the action is stored raw,
		// and linkIndex and amount stay unset.
		if (kind == -20) {
			Projectile projectile = new Projectile(x, y);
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

		Projectile projectile = new Projectile(res, x, y);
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
			Projectile projectile = (Projectile) projectiles2.get(i);
			// Only the first matching projectile is flagged.
			if (projectile.kind == -13 && projectile.ownerId == ownerId && projectile.targetId == targetId && projectile.effectId == effectId) {
				projectile.state = 11;
				return;
			}
		}
	}

	private void animateUnit(Actor unit, int frame) {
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
			drawFrame(GameState.SkillData.getEffectId(unitId));
			showText(false, GameState.SkillData.getName(unitId), 16777215, 16777215);
		} else {
			showText(false, hud.getName(unit.skillId), 16777215, 16777215);
		}
	}

	private void randomizeState(EffectData data) {
		// Exp is paid at most once for each defeated unit.
		if (data.rewarded) {
			return;
		}
		data.rewarded = true;
		int i = 0,
				totalEnemyHealth = 0;

		for (int j = 0; j < enemyList2.size(); j++) {
			totalEnemyHealth += ((Combatant) enemyList2.get(j)).stats.level;
		}

		for (int j = 0; j < enemyList2.size(); j++) {
			Combatant combatant = (Combatant) enemyList2.get(j);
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

	public final void begin(Image background, ObjectList enemyList2, ObjectList enemyList) {
		// These lists are static and are rebuilt here, so only one battle's state exists at a
		// time.
		projectiles = new ObjectList();
		effectList = new ObjectList();
		bonusList = new ObjectList();
		dropList = new ObjectList();
		bonusCount = 0;
		hud = GameState.skillTable;
		this.enemyList2 = new ObjectList();

		for (int i = 0; i < enemyList2.size(); i++) {
			Combatant combatant = new Combatant(((Building) enemyList2.get(i)).animation.copy(), (Building) enemyList2.get(i));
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

		projectiles2 = new ObjectList();
		this.enemyList = new ObjectList();

		for (int i = 0; i < enemyList.size(); i++) {
			EffectData effectData = new EffectData(((Enemy) enemyList.get(i)).animation.copy(), (Enemy) enemyList.get(i), this);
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
			if (((Building) enemyList2.get(i)).getSkill(0) == 119
					|| ((Building) enemyList2.get(i)).getSkill(0) == 115) {
				((Actor) this.enemyList2.get(i)).boosted = true;
			}

			// Skill 114 applies skill 4 to every enemy before the first turn. It also sets
			// enemyAutoAttack, which takes control away from the player below.
			if (((Building) enemyList2.get(i)).getSkill(0)
					== 114) {

				for (int i2 = 0; i2 < this.enemyList.size(); i2++) {
					((Actor) this.enemyList2.get(i)).effectKind = 1;
					prepareSkill(
							4, (Actor) this.enemyList2.get(i), (Actor) this.enemyList.get(i2));
					drawStatusText((Actor) this.enemyList.get(i2));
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
				Combatant combatant = (Combatant) this.enemyList2.get(i);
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
					ImageLoader.randomInt(3, 4);
		}
		for (int i = 0; i < membersCount2; i++) {
			EffectData effectData = (EffectData) this.enemyList.get(i);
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

		backLayer = new MapResource("/hero/xiaoguo_002.j10");
		estateEffect = new MapResource("/hero/efe_Estate.j10");
		cursorImage2 = ImageLoader.loadImage("/UI/ui_f.png");
		bgImage = ImageLoader.loadImage("/ui_num.png");
		actionIcons = ImageLoader.loadImage("/UI/ui_2.png");
		damagePool = new MapResource("/hero/effect_recover.j10");
		labelPool = new MapResource("/hero/skill_effect.j10");
		skillEffect3 = new MapResource("/hero/skill_effect3.j10");
		new MapResource("/hero/xiaoguo_002.j10");
		cursorImage = ImageLoader.loadImage("/face/image.png");
		spriteSheet = ImageLoader.loadImage("/estate.png");
		iconImage = ImageLoader.loadImage("/shadow.png");
		buffImage = ImageLoader.loadImage("/UI/fight_buff.png");
		phase2 = 0;
		elapsedTicks = 0L;
		isLoaded = false;
		debugMode = false;
		unitNames = new String[4];

		for (int i = 0; i < this.enemyList.size(); i++) {
			// Only the first four enemy names fit in unitNames.
			if (i < unitNames.length) {
				unitNames[i] = ((EffectData) this.enemyList.get(i)).stats.name;
			}

		}
		isLoaded = false;
		canAct = true;

		if (!autoBattle) {
			int minHealth = 0, averageHealth = 0;

			for (int i = 0; i < this.enemyList2.size(); i++) {
				if (i == 0) {
					minHealth =
							((Combatant) this.enemyList2.get(i)).stats.level;
				} else if (
						minHealth
								> ((Combatant) this.enemyList2.get(i)).stats.level) {
					minHealth =
							((Combatant) this.enemyList2.get(i)).stats.level;
				}
			}

			bonusCount = 0;

			for (int i = 0; i < this.enemyList.size(); i++) {
				EffectData data = (EffectData) this.enemyList.get(i);
				averageHealth += data.stats.level;
				int bonus = data.stats.getGold();
				bonusCount += bonus;
			}

			if (this.enemyList.size() > 0) {
				averageHealth /=
						this.enemyList.size();
			}

			for (int i = 0; i < this.enemyList.size(); i++) {
				ObjectList temp = ((EffectData) this.enemyList.get(i)).stats.getDrops(minHealth - averageHealth);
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
			prepareEnemy((EffectData) this.enemyList.get(i));
		}

		if (this.enemyList.size() == 3
				&& ((EffectData) this.enemyList.get(0)).template.typeId == 3011
				&& ((EffectData) this.enemyList.get(1)).template.typeId == 3011
				&& ((EffectData) this.enemyList.get(2)).template.typeId == 3011) {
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
		ImageLoader.drawImageRegion(graphics, buffImage, srcUf, srcVf, 119, 0, 16, 16);
	}

	public static void drawBuffUp(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageLoader.drawImageRegion(graphics, buffImage, srcUf, srcVf, 21, 0, 20, 14);
	}

	public static void drawBuffDown(Graphics graphics, int srcUf, int srcVf) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageLoader.drawImageRegion(graphics, buffImage, srcUf, srcVf, 0, 0, 21, 14);
	}

	public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillHeight, int color, int borderType, int borderColor) {
		graphics.setColor(color);
		// The clip is 2 px wider and taller than the fill.
		graphics.setClip(x, y, width + 2, fillHeight + 2);
		graphics.fillRect(x, y, width, fillHeight + 1);
		ImageLoader.drawBorder(graphics, borderType, borderColor, x - 2, y - 2, width, height, fillHeight, true);
	}

	public static void drawUnitSprite(Graphics graphics, Actor unit) {
		// Status 7 hides the marker unless the unit is marked. The unmarked path indexes
		// frameRects by status - 1, so it needs a status from 1 to 5.
		if (unit.status == 7 && !unit.marked) {
			return;
		}
		int offsetY = unit.flying ? heightOffset : 0;
		int anchor = unit.getFrameHeight(0);
		if (unit.marked) {
			// The marker is shifted 8 px toward the facing side, plus 10 px further when marked.
			ImageLoader.drawImageRegion(graphics, spriteSheet, 10 + unit.posX + ((unit.facingLeft ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, 0, 0, 15, 15);
			return;
		}
		ImageLoader.drawImageWithRect(graphics, spriteSheet, unit.posX + ((unit.facingLeft ? -1 : 1) << 3), unit.posY - offsetY - anchor - 5, frameRects[unit.status - 1]);
	}

	private void drawIconSprite(Graphics graphics, int x, int y, int frame, boolean selected) {
		int index = frame + 8;
		int base = 4;
		// Unselected icons come from uiRects[frame + 12], selected ones from uiRects[frame + 8].
		if (selected) {
			base = 0;
		}
		ImageLoader.drawImageWithRect(graphics, actionIcons, x, y, GameState.uiRects[base + index]);
	}

}
