package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock
{

	/**
	 * These are static defaults; the transition length is derived from the height.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public boolean autoBattle = false;
	public boolean fastForward = false;
	/**
	 * Each text line takes the font height plus 4 pixels.
	 */
	private int lineHeight = dream.Game.font.getHeight() + 4;
	private ScriptData script;
	private boolean bool3 = false;
	private boolean autoCounter = false;
	public static boolean isLoaded;
	public static boolean debugMode;
	public static boolean isOver;
	private boolean lossEndsBattle;
	public int phase2;
	private boolean playerPhase = true;
	private boolean suspended = false;
	private int actionPhase;
	private CommandList enemyList2;
	public CommandList enemyList;
	private static CommandList projectiles;
	public static CommandList effectList;
	private static CommandList resultList;
	public static Image spriteSheet;
	private static short[][] iconFrames = { { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 },
		{ 15, 0, 15, 15 } };
	public static Image icons;
	public boolean canRevive;
	private int panelBottom = panelTop + panelHeight;
	private int listWidth = 118;
	private int listHeight = 42;

	private short[][] spriteFrames = { { 0, 0, 35, 31 }, { 0, 32, 35, 31 }, { 36, 32, 35, 31 }, { 36, 0, 35, 31 }, {
		0, 64, 35, 31 }, { 18, 96, 17, 17 }, { 36, 82, 17, 17 }, { 0, 96, 17, 17 }, { 36, 64, 17, 17 }, { 54, 64, 17,
		17 } };

	public Image faceImage;
	private CommandList projectilePool;
	private SkillEffect skillEffect;
	private boolean selecting;
	private boolean menuOpen;
	public static long elapsedTicks;
	private Graphics graphics;
	public int bonusCount;
	private CommandList dropList;
	private dream.Game owner;
	private int actionCount = 0;
	private int resultStep;
	private int fadeCounter;
	private boolean resultShown;
	private static int[] colorTable;
	private static int colorIndex;
	private boolean shaking = false;
	private boolean exiting = false;
	private static int alpha = 191;
	/**
	 * 16777215 is 0xFFFFFF, white, the same value passed as the text colours.
	 */
	private static int colorWhite = 16777215;
	private static int textColor;
	private int elapsed;
	private int phase = 5;
	private boolean showCursor = true;
	private boolean cursorBlink;
	private static boolean fadeIn;
	private static int fadeLevel;
	private static boolean resultsReady;
	private static int offsetX;
	private static int offsetY;
	private static int offsetTime;
	private boolean isReady;

	public final void update(KeyState keystate)
	{
		// The speed icon is switched on whenever fast forward or auto battle is on.
		if ((fastForward || autoBattle) && !dream.Game.speedIcon.isActive())
			dream.Game.speedIcon.activate();
		if (isLoaded)
		{
			return;
		}
		else
		{
			dream.Game.messageBox.update();
			refreshList(enemyList);
			refreshList(enemyList2);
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
					fadeCounter = 18;
					exiting = true;
					break;
				}
				
				// The exit waits until fadeCounter, set to 18 on the first tick, has come down to
				// 1 or below.
				if (elapsedTicks > 1L && fadeCounter <= 1)
				{
					cleanup();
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
					dream.Game.nextState = 37;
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
							if (monstersprite.state == 8)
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
							monstersprite2.monsterData.buffs.clear();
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
						enemyList2.index = 0;
						for (int k = 0; k < enemyList2.size(); k++)
						{
							MonsterSprite monstersprite3 = (MonsterSprite) enemyList2.get(k);
							String as[] = monstersprite3.monsterData.pollMessages();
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
							// it in enemyList2.index. Steps 3 and 4 then poll every monster again
							// from 0.
							if (effectList.size() > 0)
							{
								enemyList2.index = k;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.index = 0;
					}
					break;

				case 2: // '\002'
					if (effectList.size() == 0)
					{
						if (dropList.index == 0)
						{
							showText(false, "Nhận tiền", 16777215, 16777215);
							drawDodge(bonusCount);
						}
						if (dropList.size() > 0)
						{
							showText(false, "Nhận đạo cụ", 16777215, 16777215);
							int i2;
							// Items are shown four per page, starting from dropList.index. With 10
							// drops the pages are 0-3, 4-7 and 8-9. The money line appears only on
							// the first page.
							for (int l = i2 = dropList.index; l < (i2 + 4 <= dropList.size() ? i2 + 4 : dropList.size()); l++)
							{
								int ai[] = (int[]) dropList.get(l);
								int yColor = 16777215;
								switch (dream.Game.itemDb.getRarity(ai[0]))
								{
								case 1: // '\001'
								case 2: // '\002'
								case 3: // '\003'
									yColor = dream.Palette.rarityColors[dream.Game.itemDb.getRarity(ai[0])];
									break;
								}
								if (ai[1] > 1)
									showText(false, (new StringBuffer()).append(dream.Game.itemName(ai[0])).append(" x ")
											.append(ai[1]).toString(), yColor, 16777215);
								else
									showText(false, dream.Game.itemName(ai[0]), yColor, 16777215);
								dropList.index++;
							}

						}
					}
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						// Items reach the inventory only after the last page, together with
						// copying each condition back to its hero and reviving fallen members at 1
						// HP.
						if (dropList.index >= dropList.size())
						{
							for (int i3 = 0; i3 < enemyList2.size(); i3++)
							{
								MonsterSprite monstersprite4;
								(monstersprite4 = (MonsterSprite) enemyList2.get(i3)).hero.condition = (byte) monstersprite4.condition;
								
								if (monstersprite4.state == 8)
								{
									monstersprite4.setAction(0);
									monstersprite4.monsterData.hp = 1;
								}
							}

							for (int j3 = 0; j3 < dropList.size(); j3++)
								dream.Game.addItem(((int[]) dropList.get(j3))[0], ((int[]) dropList.get(j3))[1]);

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
						enemyList2.index = 0;
						for (int k1 = 0; k1 < enemyList2.size(); k1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) enemyList2.get(k1);
							String as2[] = monstersprite.monsterData.pollMessages();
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
								enemyList2.index = k1;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.index = 0;
					}
					break;

				case 4: // '\004'
					if (elapsedTicks > 12L || elapsedTicks > 4L && keystate.isPressed(4128))
					{
						effectList.clear();
						enemyList2.index = 0;
						for (int l1 = 0; l1 < enemyList2.size(); l1++)
						{
							MonsterSprite monstersprite = (MonsterSprite) enemyList2.get(l1);
							String as3[] = monstersprite.monsterData.pollMessages();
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
								enemyList2.index = l1;
								elapsed = 4;
								elapsedTicks = 0L;
								return;
							}
						}

						elapsed = 2;
						elapsedTicks = 0L;
						dropList.index = 0;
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
					if (((PlayerSprite) enemyList.get(i4)).condition != 7)
					{
						k3 = 20;
						break;
					}
				}
				
				if (elapsedTicks == 1L)
				{
					effectList.clear();
					if (!bool3)
						showText(false, "Hành động của kẻ thù", 16777215, 16777215);
					for (int j4 = 0; j4 < enemyList2.size(); j4++)
					{
						MonsterSprite monstersprite5 = (MonsterSprite) enemyList2.get(j4);
						if (monstersprite5.state != 8)
						{
							monstersprite5.done = false;
							monstersprite5.step = 0;
							phase = 5;
							enemyList2.index = 0;
						}
					}

					resetList(enemyList);
					for (int k4 = 0; k4 < enemyList.size(); k4++)
					{
						PlayerSprite playersprite = (PlayerSprite) enemyList.get(k4);
						// With autoCounter on in manual play, the first monster prepares skill 4
						// against every player.
						if (autoCounter && !autoBattle)
						{
							((Monster) enemyList2.get(0)).turnOwner = 1;
							prepareSkill(4, (Monster) enemyList2.get(0), playersprite);
						}
						resetActor(playersprite);
					}

					clearList(enemyList);
				} else
				if (elapsedTicks == (long)k3)
				{
					if (bool3)
					{
						System.out.println((new StringBuffer()).append("Fight::udpate() waitTime = ").append(k3).toString());
						bool3 = false;
						phase2 = 5;
						elapsedTicks = 0L;
						playerPhase = true;
						return;
					}
				} else
				if (elapsedTicks > (long)k3)
				{
					phase2 = 1;
					elapsedTicks = 0L;
					playerPhase = false;
				}
				break;

			// Player's turn
			case 5: // '\005'
				int l4 = 5;
				boolean flag = false;
				// The wait is 15 ticks if any monster is not in condition 7, otherwise 5.
				for (int i5 = 0; i5 < enemyList2.size(); i5++)
				{
					if (((MonsterSprite) enemyList2.get(i5)).condition != 7)
					{
						l4 = 15;
						break;
					}
					// The loop stops at the first monster whose condition is not 7, so only
					// monsters before it can set this flag.
					if (((MonsterSprite) enemyList2.get(i5)).pending != null)
						flag = true;
				}

				if (elapsedTicks == 1L)
				{
					effectList.clear();
					showText(false, "Hành động của chúng tôi", 16777215, 16777215);
					for (int j5 = 0; j5 < enemyList.size(); j5++)
					{
						PlayerSprite playersprite2 = (PlayerSprite) enemyList.get(j5);
						playersprite2.step = 0;
						playersprite2.done = false;
					}

					phase = 5;
					resetList(enemyList2);
					for (int j1 = 0; j1 < enemyList2.size(); j1++)
						resetActor((Monster) enemyList2.get(j1));

					sortActors();
					for (int k5 = 0; k5 < enemyList.size(); k5++)
						planAction((PlayerSprite) enemyList.get(k5));

				} else
				if (elapsedTicks == (long)l4)
				{
					if (flag)
					{
						clearList(enemyList2);
						sortActors();
					}
					for (int l5 = 0; l5 < enemyList.size(); l5++)
					{
						PlayerSprite playersprite3 = (PlayerSprite) enemyList.get(l5);
						if (playersprite3.data.typeId == 3001)
						{
							if (playersprite3.scriptPos == playersprite3.data.skills.size())
							{
								effectList.clear();
								dream.Game.messageBox.show((new StringBuffer()).append(playersprite3.data.name).append("Vào một hòn đá")
										.toString(), 15, true);
								playersprite3.petrified = true;
								playersprite3.wait = 99;
							} else
							{
								playersprite3.wait = 0;
								playersprite3.data.skills.index = playersprite3.scriptPos;
								playersprite3.skillId = ((int[]) playersprite3.data.skills.get(playersprite3.data.skills.index))[0];
								if (dream.Game.skillDb.getTargetType(playersprite3.skillId) == 1)
								{
									setMode(1);
									// If several monsters are targeted, the last one wins. If none
									// is, targetIndex keeps its earlier value.
									for (int i6 = 0; i6 < enemyList2.size(); i6++)
									{
										if (((Monster) enemyList2.get(i6)).targeted)
											playersprite3.targetIndex = i6;
									}

									effectList.clear();
									dream.Game.messageBox.show((new StringBuffer()).append(playersprite3.data.name).append("Đối với")
											.append(((MonsterSprite) enemyList2.get(playersprite3.targetIndex)).monsterData.name)
											.toString(), 15, true);
								} else
								{
									playersprite3.targetIndex = -1;
								}
							}
							// Scripted actors (type 3001) cycle through size + 1 positions. With 3
							// skills, positions 0, 1 and 2 cast those skills and position 3
							// petrifies, then the cycle returns to 0.
							playersprite3.scriptPos = (playersprite3.scriptPos + 1)
									% (playersprite3.data.skills.size() + 1);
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
						if (monster2.condition == 9)
						{
							phase2 = 8;
							elapsedTicks = 0L;
							playerPhase = true;
							monster2.step = 0;
							enemyList2.index = 0;
							return;
						}
					}

					phase2 = 1;
					for (int k6 = 0; k6 < enemyList2.size(); k6++)
					{
						MonsterSprite monster3 = (MonsterSprite) enemyList2.get(k6);
						// The weapon type is refreshed from each monster's first weapon slot.
						monster3.weaponType = (byte)dream.Game.itemDb.getWeaponType(monster3.monsterData.weapons[0]);
					}

					playerPhase = true;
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
					animateUnit(monster, 6);
					i++;
				}
				for (int j = 0; j < enemyList.size(); j++)
				{
					nudgeUnit((PlayerSprite) enemyList.get(j), -8);
				}
				switch (actionPhase)
				{
				default:
					break;

				case 1: // '\001'
					if (isReady)
					{
						updateState((MonsterSprite) enemyList2.get(enemyList2.index));
						break;
					}
					dispatchState((PlayerSprite) enemyList.get(enemyList.index));
					if (((PlayerSprite) enemyList.get(enemyList.index)).done)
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
						if (!(monster7 = (Monster) projectiles.get(j4)).removed && monster7.state == 6)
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
					MonsterSprite monster2 = (MonsterSprite) enemyList2.get(enemyList2.index);
					// The phase value picks which input handler drives the current monster.
					switch (phase)
					{
					case 2: // '\002'
						handleUnitInput(monster2, keystate);
						break;

					case 4: // '\004'
						handleSkillInput(dream.Game.itemList, monster2, keystate);
						break;

					case 5: // '\005'
						handleTargetInput(monster2, keystate);
						break;

					case 6: // '\006'
						handleSkillInput(monster2.monsterData.skills, monster2,
								keystate);
						break;

					case 1: // '\001'
						handleEnemyInput(monster2, keystate);
						break;

					case 0: // '\0'
						handleCommandInput(monster2, keystate);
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
				for (int i = 0; i < enemyList2.size() && ((MonsterSprite) enemyList2.get(i)).state == 8; i++)
				{
					if (i == enemyList2.size() - 1)
					{
						if (!canRevive)
						{
							phase2 = 4;
							elapsedTicks = 0L;
							effectList.clear();
							// When lossEndsBattle is set, a defeat still goes through the result
							// screens, but with no experience, money or drops.
							if (lossEndsBattle)
							{
								phase2 = 3;
								bonusCount = 0;
								for (int j = 0; j < enemyList2.size(); j++)
									((MonsterSprite) enemyList2.get(j)).exp = 0;
								dropList = new CommandList();
								resultsReady = false;
								resultStep = 0;
								resultShown = false;
								selecting = false;
								phase2 = 3;
								elapsed = 1;
								elapsedTicks = 0L;
								resultShown = false;
								selecting = false;
								resultStep = 0;
								effectList.clear();
								resultList.clear();
								resetList(enemyList2);
								showText(false, "Không thách thức", 16777215, 16777215);
							}
						} else
						{
							// A revive restores every member in full and clears their status
							// counters. canRevive is reset below, so it works once.
							for (int j = 0; j < enemyList2.size(); j++)
							{
								MonsterSprite member = (MonsterSprite) enemyList2.get(j);
								member.monsterData.hp = member.monsterData.maxHp;
								member.monsterData.mp = member.monsterData.maxMp;
								member.frame = 0;
								member.silent = true;
								applyHeal(member, j, member, 0);
								member.silent = false;
								member.state = 0;
								effectList.clear();
								member.defending = false;
								member.setAction(0);
								member.condition = 7;
								phase = 5;
								member.done = false;
								member.condition = 7;
								member.stunned = false;
								member.confused = false;
								member.stunTurns = 0;
								member.confuseTurns = 0;
								member.poisonTurns = 0;
								if (((Hero) member.hero).getEquipment(0) == 119 || ((Hero) member.hero).getEquipment(0) == 115)
									applyBuff(new int[] { 1, 1, 1, 100, 10 }, 1, (Monster) enemyList2.get(i), 500000);
							}
							playerPhase = true;
							resetList(enemyList2);
							resetList(enemyList);
							// Every pooled projectile is queued again in state 11.
							for (int j = 0; j < projectilePool.size(); j++)
							{
								Projectile projectile = (Projectile) projectilePool.get(j);
								projectile.state = 11;
								projectiles.add(projectile);
							}
							selecting = false;
							resultShown = false;
							canRevive = false;
							textColor = 16777215;
							refreshHud(false);
						}
					}
				}
				updateTurn();
				handleInput(keystate);
				// An empty enemy list ends the battle and starts the results at step 1.
				if (enemyList.size() <= 0)
				{
					resultsReady = false;
					resultStep = 0;
					resultShown = false;
					selecting = false;
					phase2 = 3;
					elapsed = 1;
					elapsedTicks = 0L;
					resultShown = false;
					selecting = false;
					resultStep = 0;
					effectList.clear();
					resultList.clear();
					resetList(enemyList2);
				}
				break;
				
			case 8:
				if (playerPhase)
				{
					if (enemyList2.index < enemyList2.size())
					{
						Monster actor = (Monster) enemyList2.get(enemyList2.index);
						switch (actor.step)
						{
						case 0:
						{
							CommandList list;
							if (actor.inParty)
								list = enemyList2;
							else
								list = enemyList;
							// A monster in condition 9 that is still alive turns on its own side.
							// It steps one slot left or right at random, wrapping at both ends and
							// skipping dead members (state 8). With four members and index 0,
							// stepping left lands on 3.
							if (actor.condition == 9 && actor.state != 8)
							{
								// pick the nearest living neighbour in a random direction
								list.cursor = list.index;
								if (Utils.random(0, 100) < 50)
								{
									list.cursor = --list.cursor < 0 ? list.size() - 1 : list.cursor;
									while (list.cursor != list.index && ((Monster) list.get(list.cursor)).state == 8)
										list.cursor = --list.cursor < 0 ? list.size() - 1 : list.cursor;
								} else
								{
									list.cursor = ++list.cursor > list.size() - 1 ? 0 : list.cursor;
									while (list.cursor != list.index && ((Monster) list.get(list.cursor)).state == 8)
										list.cursor = ++list.cursor > list.size() - 1 ? 0 : list.cursor;
								}
								// Wrapping all the way back to itself means no other member is
								// alive, so the turn just ends.
								if (list.index == list.cursor)
								{
									phase2 = 1;
									actor.actionTimer = 0;
									endMonsterTurn(list);
									break;
								}
								actor.turnOwner = 1;
								effectList.clear();
								// Step 2 makes the next frame call monsterAct with the chosen
								// cursor.
								actor.step = 2;
								actor.actionTimer = 0;
								endMonsterTurn(list);
								break;
							}
							if (list.index < list.size() - 1)
							{
								list.index++;
								break;
							}
							phase2 = 1;
							actor.actionTimer = 0;
							endMonsterTurn(list);
							break;
						}

						case 1:
							if (enemyList2.index < enemyList2.size())
							{
								// The guard above keeps the index below size before it is
								// incremented. Once it runs past the end, the code after the
								// switch resets it and returns to phase 1.
								enemyList2.index++;
								break;
							}
							phase2 = 1;
							enemyList2.index = 0;
							phase = 5;
							break;

						case 2:
							monsterAct(actor);
							break;

						default:
							break;
						}
						break;
					}
					effectList.clear();
					enemyList2.index = 0;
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
