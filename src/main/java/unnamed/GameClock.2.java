package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public boolean autoBattle = false;
	private int rowHeight = GameState.font.getHeight() + 4;
	private SkillTable hud;
	public static boolean isLoaded;
	public static boolean debugMode;
	public static boolean isOver;
	public int phase2;
	private ObjectList enemyList2;
	private static ObjectList projectiles;
	public static ObjectList effectList;
	private Image cursorImage;
	public static Image spriteSheet;
	private int panelBottom = panelTop + areaHeight;
	public Image actionIcons;
	private ObjectList projectiles2;
	private Graphics graphics;
	public int bonusCount;
	private int timer;
	private static int bufferHeight;
	private int phase = 5;
	private boolean blank;
	private static int bonusGold;
	private static int mouseY;
	private static int lastMouseX;
	private static int energy;

	private void drawItemCard(Graphics g, int x, int y, int w, int h, Combatant unit, boolean selected) {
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
				this.drawIndexedIcon(g, contentX, contentY, unit.stats.getKind(), selected);
			} else {
				this.drawIndexedIcon(g, x + (w - GameState.statTable[unit.stats.getKind() + 8][2]) / 2, contentY, unit.stats.getKind(), selected);
			}

			int frameY = contentY + (5 + GameState.statTable[unit.stats.getKind() + 8][3]);
			if(selected) {
				this.drawSlotFrame(g, contentX - 1, frameY - 4, GameState.statTable[unit.stats.getKind() + 8][2] + 2, screenHeight - frameY - 2, 53226, 12058095, unit);
				int iconY = y + 3;
				int iconX = contentX + (GameState.statTable[unit.stats.getKind() + 8][2] + 4);
				ImageLoader.drawImageWithRect(g, this.actionIcons, iconX, iconY, GameState.statTable[44]);
				ImageLoader.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.statTable[44][3], GameState.statTable[16]);
				ImageLoader.drawImageWithRect(g, this.actionIcons, iconX, iconY + 5 + GameState.statTable[44][3] + GameState.statTable[16][3] + 4, GameState.statTable[17]);
				drawBevelRect(g, iconX + GameState.statTable[44][2] + 3, iconY, 27, GameState.statTable[44][3], 16762219, 16762219);
				// Sums per-digit widths so the number can be right-aligned: digit byte 1 counts 5
				// pixels, 2 counts 6, any other 7.
				int digitsWidth = 0;
				byte[] digits = ImageLoader.toDigitBytes(unit.stats.name);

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
				this.drawCount(g, unit.stats.name, iconX + GameState.statTable[44][2] + 27 - digitsWidth - 1, iconY + 2, 2, 0);
			}

			int barY = y + 3 + (5 + GameState.statTable[unit.stats.getKind() + 8][3]);
			int barX = x + w - 5 - 40;
			if(selected) {
				drawBevelRect(g, barX, barY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, barY, 40, 12, 16293698, 16293698);
			}

			int hp = unit.stats.hp;
			// Fill runs 0..32 pixels: hp 50 of maxHp 200 gives 1600 * 100 / 20000 = 8. maxHp must
			// be nonzero.
			drawGauge(g, barX + 5, barY + 4, 32, (hp << 5) * 100 / (unit.stats.maxHp * 100), 7, 9783631, 32356, 10354438);
			this.drawCount(g, hp, barX + 1, barY - 1, 2, 0);

			int mpY = barY + 4 + 12;
			int mp = unit.stats.mp;
			// Same 0..32 scale as hp; maxMp must be nonzero.
			int mpFill = (mp << 5) * 100 / (unit.stats.maxMp * 100);
			if(selected) {
				drawBevelRect(g, barX, mpY, 40, 12, 16762219, 16762219);
			} else {
				drawBevelRect(g, barX, mpY, 40, 12, 16293698, 16293698);
			}

			drawGauge(g, barX + 5, mpY + 4, 32, mpFill, 7, 9783631, 16731648, 16774656);
			this.drawCount(g, mp, barX + 1, mpY - 1, 2, 0);
		}
	}

	private void drawPopupList(ObjectList list, Graphics g) {
		list.visibleRows = 5;
		int panelW = GameState.font.stringWidth("Single") * 9 + 10;
		int panelH = 8 * this.rowHeight;
		Combatant unit;
		// the popup grows open over several frames
		if((unit = (Combatant)this.enemyList2.get(this.enemyList2.cursor)).progress < 20) {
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
				// In auto battle only the row matching unit.selected stays white; the rest are
				// grey.
				if(this.autoBattle) {
					if(index != unit.selected) {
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
					String label = GameState.skillData.getSkillName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				} else if(this.phase == 4) {
					String label = GameState.itemData.getItemName(id);
					g.setColor(12677950);
					if(highlighted) {
						GameState.drawOutlinedText(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20, 16759349, textColor);
					}

					g.drawString(label, textX, rowY + 0 + (rowH - this.rowHeight) / 2, 20);
				}

				byte[] digits = ImageLoader.toDigitBytes(value);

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

	private void drawSlotFrame(Graphics g, int x, int y, int w, int h, int color, int gradientColor, Combatant unit) {
		g.setClip(x, y, w, h);
		drawBox(g, x + 1, y + 3, w - 3, h - 6, 16178044, 0, false, false);
		drawBox(g, x + 3, y + 1, w - 6, h - 3, 15971935, 0, false, false);
		// This resets the clip on the graphics field, not on g, before drawing the highlight line.
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.setColor(16050056);
		this.graphics.drawLine(x + 3, y + 1, x + w - 6, y + 1);
		drawBox(g, x + 1, y + 2, w - 4, h - 4, color, gradientColor, true, true);
		if(unit != null) {
			int kind = unit.stats.getKind();
			ImageLoader.drawImageRegion(g, this.cursorImage, x + 4, y, GameState.iconTable[kind][0], GameState.iconTable[kind][1] + 5, GameState.iconTable[kind][2], GameState.iconTable[kind][3] - 8);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(16180615);
			this.graphics.drawLine(x + 4, y + 1, x + w - 2, y + 1);
		}

		drawBox(g, x, y + 2, w - 1, h - 5, 9518848, 0, false, false);
		drawBox(g, x + 2, y, w - 5, h - 1, 9518848, 0, false, false);
		// The four 13x13 corner pieces come from fixed positions in actionIcons.
		ImageLoader.drawImageRegion(g, this.actionIcons, x, y, 0, 30, 13, 13);
		ImageLoader.drawImageRegion(g, this.actionIcons, x, y + h - 13, 0, 44, 13, 13);
		ImageLoader.drawImageRegion(g, this.actionIcons, x + w - 13, y, 14, 30, 13, 13);
		ImageLoader.drawImageRegion(g, this.actionIcons, x + w - 13, y + h - 13, 14, 44, 13, 13);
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
		ImageLoader.drawImageRegion(g, this.actionIcons, x - 5, y - 5, 0, 0, 14, 14);
		ImageLoader.drawImageRegion(g, this.actionIcons, x - 5, y + h - 8, 0, 15, 14, 14);
		ImageLoader.drawImageRegion(g, this.actionIcons, x + w - 8, y - 5, 15, 0, 14, 14);
		ImageLoader.drawImageRegion(g, this.actionIcons, x + w - 8, y + h - 8, 15, 15, 14, 14);
	}

	/**
	 * The clip reaches one pixel past the box because drawRect covers w + 1 by h + 1 pixels.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h, int color, int gradientColor, boolean filled, boolean gradient) {
		g.setColor(color);
		g.setClip(x - 1, y - 1, w + 2, h + 2);
		if(filled) {
			if(gradient) {
				ImageLoader.fillAlphaRect(g, color, gradientColor, x, y, w, h, h, false);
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

	private void spawnEffect(Actor actor) {
		// The reversed flag limits each actor to one such effect.
		if(!actor.reversed) {
			actor.reversed = true;
			Projectile effect;
			(effect = new Projectile(null, actor.x, actor.y + 1)).velocityY = -18;
			effect.kind = 2;
			effect.visible = false;
			if(actor.hovered) {
				effect.x -= 10;
			}

			effect.anchorX = actor.getSize(0);
			effect.frameHeight = 0;
			effect.offsetX = -12;
			// The effect goes into both lists.
			this.projectiles2.add(effect);
			projectiles.add(effect);
		}
	}

	private void spawnNumber(Actor actor, boolean toLeft, int amount, int kind) {
		this.spawnDamageText(actor, toLeft, amount, kind, false);
	}

	private void spawnDamageText(Actor actor, boolean toLeft, int amount, int kind, boolean raised) {
		// Amounts of zero or less spawn nothing. The amount is carried in frameWidth.
		if(amount > 0) {
			Projectile text;
			(text = new Projectile(null, actor.baseX, this.panelBottom + 1)).frameWidth = amount;
			text.visible = kind == 0;
			// Each kind step lifts the text 14 pixels. Only kind 0 is visible unless raised is
			// set.
			text.y = actor.baseY + 1 - kind * 14;
			// Raised text is always visible and is placed 10 pixels up and right, whatever the
			// kind.
			if(raised) {
				text.y = actor.baseY + 1 - 10;
				text.x += 10;
				text.visible = true;
			}

			text.trail = true;
			text.anchorX = actor.getSize(0) / 2;
			// visible numbers bounce away sideways, the others rise straight up
			if(text.visible) {
				text.frameHeight = (toLeft ? -1 : 1) * ImageLoader.randomInt(3, 5);
				text.offsetX = -1 * ImageLoader.randomInt(5, 8);
			} else {
				text.frameHeight = 0;
				text.offsetX = -12;
			}

			text.velocityY = -14;
			text.kind = kind;
			text.delay = 0;
			this.projectiles2.add(text);
			projectiles.add(text);
		}
	}

	/**
	 * Both counters start at the same value.
	 */
	private static void setCount(Actor actor, int count) {
		actor.timer2 = count;
		actor.frame2 = actor.timer2;
	}

	/**
	 * A null data marks the actor alive and gives slot 5 two entries of 1. Otherwise data[3] is
	 * the entry count, and nothing changes unless it is above 1.
	 */
	private static void fillSlotArray(int[] data, int type, Actor actor, int base) {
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
						actor.animFrames[slot][i] = percentOf(actor.owner.cost, ImageLoader.randomInt(1, 10));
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
	private static int rollDamage(Actor attacker, Actor target) {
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
		if(ImageLoader.randomInt(0, 100) < ((chance = 5 * attacker.owner.height / target.owner.height) < 50 ? chance : 50)) {
			target.ended = true;
		}

		if(target.ended) {
			return 150;
		}

		return 100;
	}
}
