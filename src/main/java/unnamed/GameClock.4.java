package unnamed;

import dream.Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {

	private static int screenWidth = 240;
	private static int screenHeight = 320;
	
	public boolean autoBattle = false;

	private int rowHeight = Game.fontImage.getHeight() + 4;
	private SkillTable hud;
	public static boolean isLoaded;
	public static boolean debugMode;
	public static boolean isOver = false;
	public int phase2;
	private boolean canAct = true;
	
	private ObjectList enemyList2;
	public ObjectList enemyList;
	
	private static ObjectList projectiles;
	public static ObjectList effectList;
	private static ObjectList bonusList;
	private Image background = null;
	public static Image spriteSheet;
	private static short frameRects[][] = {{60,0,15,15},{0,0,15,15},{45,0,15,15},{30,0,15,15},{15,0,15,15}};
	private Image actionImage = null;
	private int areaHeight = 213 + 3;
	private int panelTop = 40 + 2;
	private int panelBottom = panelTop + areaHeight;
	private int scrollOffset = 0;
	private int panelHeight = 20 * 2 + 2;
	private Image cursorImage2 = null;
	private boolean clearBackRequest;
	private boolean flashRequest;
	public static long elapsedTicks; 
	public short frameTable[][] =
		{
			{30,30,30,30},
			{60,33,29,29},
			{30,0,30,30},
			{0,30,30,32},
			{60,0,30,30},
			{0,0,30,30},
	};
	private Graphics graphics;
	private Game owner;

	private int actionCount = 0;
	private int timer;
	private int countdown;
	private boolean clearBoard;
	
	private static int table[];
	private boolean forcedHit = false;
	private boolean exiting = false;
	
	private static int alpha = 191;
	private static int colorWhite = 0xffffff;
	private static int color;
	private int cooldown;
	private int phase = 5;
	private boolean isPlayerSide = true;
	private boolean attackReady;
	private boolean blank;
	private static int attacksPerTurn;
	private static boolean animating;
	private static int framePos;
	private static int repeatCount;
	private static boolean autoScroll;
	public static int scrollX;
	public static int scrollY;
	private static int quaken;
	private static int time = 0;
	private static int energy;
	
	// screen shake offsets, indexed by shake tick
	private static byte offsetTable[] =
		{ 0,0,-1,1,-2,2,-2,2,-3,3,-4,4,-4,4,-4,4,-4,4};

	public final void paint(Graphics graphics) {
		this.graphics = graphics;
	
		if (owner.sceneChanging) {
			owner.setScene(Game.nextState);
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
					quaken++;
				}
				if (!autoScroll && time >= repeatCount) {
					animating = false;
					time = 0;
					quaken = 0;
				} else {
					// The shake offset index counts down as quaken rises. With autoScroll it
					// alternates between the last two entries by tick parity (-4, 4). An index
					// past the end is clamped the same way by parity, and a negative index gives
					// 0.
					int p = attacksPerTurn - quaken;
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
				
					// Case 0 falls through to 1: framePos 0 shakes X only, 1 shakes Y only. Case 2
					// shakes X and bobs Y by ±energy on alternate quaken ticks. Any other value
					// moves nothing.
					switch (framePos) {
						case 0:
							
						case 1:
							if (framePos == 0) {
								scrollX += s;
							} else {
								scrollY += s;
							}
							break;

						case 2:
							scrollX += s;
							if (quaken % 2 == 0) {
								scrollY -= energy;
							} else {
								scrollY += energy;
							}
							break;
					}
					// Each run of attacksPerTurn ticks counts one repeat. quaken never advances
					// under autoScroll, so this branch never ends that shake.
					if (quaken >= attacksPerTurn) {
						quaken = 0;
						time++;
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
				ImageLoader.drawImageAt(g, background, scrollY, 0);
			}
				
			// These statics persist into later frames until something else resets them.
			if (clearBoard) {
				colorWhite = 0;
				alpha = 63;
				drawBackground(null, g, 0, 0, screenWidth, panelBottom);
			}

			// insertion sort by depth
			ObjectList projectiles2 = projectiles;
			// Insertion sort by depth key: height for blank actors, y otherwise. Lower keys draw
			// first, so nearer actors end on top. Equal keys never swap, so draw order among them
			// is stable. The list stays nearly sorted between frames, which keeps this pass cheap.
			for (int i = 1; i < projectiles2.size(); i++) {
				for (int f = i; f > 0; f--) {
					Actor cur = (Actor) projectiles2.get(f);
					Actor prev = (Actor) projectiles2.get(f - 1);
					if ((cur.blank && prev.blank) ? cur.height < prev.height : cur.blank ? cur.height < prev.y : prev.blank ? cur.y < prev.height : cur.y < prev.y) {
						Actor tmp = (Actor) projectiles2.get(f);
						projectiles2.set(f, projectiles2.get(f - 1));
						projectiles2.set(f - 1, tmp);
					
					} else {
						break;
					}
				}
			}
			ObjectList projectiles3 = projectiles;
			for (int i = 0; i < projectiles3.size(); i++) {
				Actor h = (Actor) projectiles3.get(i);
				if (h.pressed && ((Projectile) h).active) {
					Projectile moving = (Projectile) h;
					moving.x += moving.offsetY;
					moving.y += moving.originX;
				}
				switch (h.type) {
				
					case -19:
						break;

					case -18: {
						Projectile shot = (Projectile) projectiles3.get(i);
						g.setColor(0xffffff);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawString("Tránh", shot.x, shot.y - shot.halfHeight, 20);
						break;
					}

					case -12: {
						Projectile shot = (Projectile) projectiles3.get(i);
						if (shot == null) {
							break;
						}
						switch (shot.rotation) {
							case 3:
								if (enemyList.size() > 0 ) {
									shot.age += 2;
									if (!shot.flipped2) {
										shot.drawFrameAligned(g, shot.x, shot.y, 0, shot.getWidth(), 0, shot.speedY, 0, shot.accelY);
									}
									if (shot.offsetY == 0 && !shot.flipped2) {

										// The drift is picked once, while offsetY is still 0.
										// Rolls of 50–59 and 70–90 fall through to 6.
										int n = ImageLoader.randomInt(0, 100);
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
									shot.x += shot.offsetY;
									shot.y += shot.originX;
									// lifeTime is set to 11 once the shot has drifted more than 18
									// px from startY, or when it is flipped2 and older than 15.
									if (Math.abs((shot.x - shot.startY)) > 18) {
										shot.lifeTime = 11;

									}
									if (shot.flipped2 && shot.age > 15) {
										shot.lifeTime = 11;
									}
								}
								break;
							default:
								break;

						}
						break;
					}
					case -14: {
						Projectile e = (Projectile) projectiles3.get(i);
						drawUnitSprite(g, e.frameWidth, e.x, e.y - e.halfHeight, 1, e.spriteIndex);
						break;
					}
					case -11: {
						Projectile shot = (Projectile) projectiles3.get(i);
						g.setColor(0xff0000);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawLine(shot.x, shot.y - shot.halfHeight, shot.x + 1, shot.y - shot.halfHeight);
						break;
					}

					case -20: {
						Projectile shot = (Projectile) projectiles3.get(i);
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
						ImageLoader.drawFadedImage(g, shot.x, shot.y, shot.offsetY, shot.originX, shot.frame, res);												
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
							Combatant hudUnit = (Combatant) enemyList2.get(enemyList2.cursor);

							if (hudUnit.state == 0) {
								int facingX = hudUnit.x - hudUnit.getWidth(0) / 2;
								int facingY = hudUnit.y - hudUnit.getHeight(0);

								if (hudUnit.actor.width == 1001) {
									facingY += 20;
								}
								else {
									if (hudUnit.actor.width == 1003) {
										facingX += 10;
									}
								}
								// The cursor ring spreads as step rises: ±4 px, then 6–10 px, then
								// 18 px with the facing icon highlighted.
								if (hudUnit.step > 0 && hudUnit.step < 2) {
									drawIndexedIcon(g, cursorImage2, facingX - 4, facingY - 4, 2, false);
									drawIndexedIcon(g, cursorImage2, facingX + 4, facingY - 4, 1, false);
									drawIndexedIcon(g, cursorImage2, facingX + 4, facingY + 4, 4, false);
									drawIndexedIcon(g, cursorImage2, facingX - 4, facingY + 4, 3, false);
									drawIndexedIcon(g, cursorImage2, facingX, facingY, 0, false);
								}
								else {
									if (hudUnit.step >= 2 && hudUnit.step < 3) {
										drawIndexedIcon(g, cursorImage2, facingX - 10, facingY + 6, 1, false);
										drawIndexedIcon(g, cursorImage2, facingX - 6, facingY - 10, 3, false);
										drawIndexedIcon(g, cursorImage2, facingX + 10, facingY - 6, 2, false);
										drawIndexedIcon(g, cursorImage2, facingX + 6, facingY + 10, 4, false);
										drawIndexedIcon(g, cursorImage2, facingX, facingY, 0, false);
									}
									else {
										if (hudUnit.step >= 3) {
											drawIndexedIcon(g, cursorImage2, facingX, facingY - 18, 2, false);
											drawIndexedIcon(g, cursorImage2, facingX - 18, facingY, 3, false);
											drawIndexedIcon(g, cursorImage2, facingX + 18, facingY, 1, false);
											drawIndexedIcon(g, cursorImage2, facingX, facingY + 18, 4, false);
											drawIndexedIcon(g, cursorImage2, facingX, facingY, 0, false);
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
													drawIndexedIcon(g, i3, facingX, facingY, 0, true);
													break;
												case 1:
													drawIndexedIcon(g, i3, facingX + 18, facingY, 1, true);
													break;
												case 2:
													drawIndexedIcon(g, i3, facingX, facingY - 18, 2, true);
													break;
												case 3:
													drawIndexedIcon(g, i3, facingX - 18, facingY, 3, true);
													break;
												case 4:
													drawIndexedIcon(g, i3, facingX, facingY + 18, 4, true);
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
						drawPopupList(Game.popupList, g);
						break;
					case 6:
						drawPopupList(((Combatant) enemyList2.get(enemyList2.cursor)).info.popupList, g);
						break;
				}
			}
			
			// unit slots at the bottom of the screen
			int offsetY = screenHeight - this.areaHeight - this.panelTop;
			int rectX = 0;
			int rectY = screenHeight - offsetY;
			int rectW = screenWidth - 3;
			int rectH = offsetY - 4;
			
			drawBottomPanel(g, 1, rectY, rectW, rectH);
	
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
						drawSlotFrame(g, slotX, slotY, (slotW * 2) / 9, slotH, null, false);
					}
					else {
						Combatant unit = (Combatant) enemyList2.get(i);

						if (i == enemyList2.cursor) {
							drawSlotFrame(g, slotX, slotY, (slotW * 5) / 9, slotH, unit, true);
						}
						else {
							drawSlotFrame(g, slotX, slotY, (slotW * 2) / 9, slotH, unit, false);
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
			drawPanel(g, initColorX - screenWidth / 2, initColorY - panelHeight / 2, screenWidth, panelHeight, imageType, imageType2, null);
			g.setClip(y7 - screenWidth / 2, y8 - panelHeight / 2, screenWidth, panelHeight);
			int id = 0;
			g.setColor(0);
			ObjectList items = bonusList;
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
					id += ((Actor)items.get(i)).itemWidth + 4;
				}
				y7 = (screenWidth - id) / 2;
				y = y8;
				id = 0;
			}

			for (int i = 0; i < items.size(); i++) {
				Projectile en = (Projectile) items.get(i);
				if (phase2 == 3) {
					y7 = screenWidth / 2 - en.height / 2;
					// Rows are drawn only once the growing panel can hold 60 px plus all rows.
					if (panelHeight < 60 + rowHeight * items.size()) {
						break;
					}
					id = 0;
				}
				switch (en.type) {
					case 0:
						g.setClip(0, 0, screenWidth, screenHeight);
						if (phase2 == 3) {
							Game.drawLabel(en.name, y7 + id, y + i * rowHeight + 1, 68, 9518848, en.textColor);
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
						ImageLoader.drawImageRegion(g, en.image, y7 + id, y - en.height / 2, en.x, en.y, en.frameW, en.height);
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
						final int text3 = Game.hudFont.fontColor;
						y += en.y;
						 
						Game.hudFont.fontColor = 9518848;
						Game.hudFont.drawGlyph(g, 1, -1, y - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, 1, y - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, 0, y - 1 - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, 0, y + 1 - rowHeight / 2, 4);

						Game.hudFont.drawGlyph(g, 1, -1, y - 1 - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, 1, y - 1 - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, 1, y + 1 - rowHeight / 2, 4);
						Game.hudFont.drawGlyph(g, 1, -1, y + 1 - rowHeight / 2, 4);
						
						Game.hudFont.fontColor =0xffffff;
						Game.hudFont.drawGlyph(g, 1, 0, y - rowHeight / 2, 4);
						// hudFont is shared, so its colour is restored after the outline pass.
						Game.hudFont.fontColor = text3;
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
				colorWhite = color;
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
						table = null;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (timer == 3) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, panelBottom);
				} else {
					this.drawBackground(null, g, 0, 0, screenWidth, panelBottom);
				}
			}
			if (clearBackRequest) {
				g.setClip(0, panelTop, screenWidth, panelBottom - panelTop);
				g.setColor(16777215);
				g.fillRect(0, panelTop, screenWidth, panelBottom - panelTop);
				clearBackRequest = false;
			}
			if (flashRequest) {
				ImageLoader.fillAlphaRect(g, 0, panelTop, screenWidth, panelBottom - panelTop, 0xff0000, 100);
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
					table = null;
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
				drawBackground(null, graphics, 0, 0, screenWidth, screenHeight);
			}
		}
		// The game-over handoff repeats on every paint while gameOver holds. Otherwise effects
		// shift by -8 and units by 8 each frame.
		if (owner.gameOver) {
			Game.nextState = 4;
			Game.menu.hide();
		} else {
			for (int i = 0; i < enemyList.size(); i++) {
				moveEffect((EffectData) enemyList.get(i), -8);
			}
			for (int i = 0; i < enemyList2.size(); i++) {
				placeUnitAt((Combatant) enemyList2.get(i), 8);
			}
		}
			
	}
}
