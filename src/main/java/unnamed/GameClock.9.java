package unnamed;
import dream.GameState;
import javax.microedition.lcdui.Image;

public final class GameClock {

 	private static int screenWidth = 240;

 	public boolean autoBattle;

 	private ScriptData hud;

 	private boolean finished = false;

 	private boolean enemyAutoAttack = false;

 	public static boolean isLoaded;
 	public static boolean debugMode;

 	public static boolean isOver;

 	private int actionPhase;

 	private CommandList enemyList2;

 	public CommandList enemyList;

 	private static CommandList projectiles;

 	public static CommandList effectList;

 	public static Image spriteSheet;

 	private static short[][] frameRects = {{60,0,15,15},
        									{0,0,15,15},
        									{45,0,15,15},
        									{30,0,15,15},
        									{15,0,15,15}};

 	private int areaHeight = 216;

 	private int panelTop = 42;

 	private int panelBottom = panelTop+areaHeight;

 	private int scrollOffset = 0;

 	private CommandList projectiles2;

 	private SpriteSheet backLayer;

 	private SpriteSheet bgAnim;

 	private SpriteSheet damagePool;

 	private boolean clearBackRequest;

 	public static long elapsedTicks;

 	private int actionCount = 0;

 	private int timer;

 	private boolean clearBoard;

 	private static int fadeColor;

 	private int elapsed;

 	private int phase = 5;
 	private boolean isPlayerSide = true;

 	private int animSteps;
 	private static int attacksPerTurn;

 	private static boolean animating;
 	private static int dataIndex;
 	private static int bonusGold;
 	private static boolean autoScroll;



    /**
     * dx is applied mirrored when reverse is set, and newY is absolute.
     */
    private static void knockBack(Monster unit, int dx, int newY, boolean reverse) {
        unit.posX += dx*(reverse?-1:1);
        unit.posY = newY;
    }

    /**
     * Called once per tick. Tick 6 sets up the attack, and later ticks drive the shots and their
     * hits.
     */
    private void updateBattle(Monster unit){
		Monster opponent = null;
		// The opponent is the first selected (flipped) unit on the other side.
		if (unit.hovered) {
			for (int i = 0; i < enemyList.size(); i++) {
				if (((PlayerSprite) enemyList.get(i)).flipped) {
					opponent = (PlayerSprite) enemyList.get(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < enemyList2.size(); i++) {
				if (((MonsterSprite) enemyList2.get(i)).flipped) {
					opponent = (MonsterSprite) enemyList2.get(i);
					break;
				}
			}
		}
		unit.counter++;
        animateUnit(unit, 1);
        if (unit.counter == 6) {
            resetUnits(enemyList);
            loadEffect(false, unit);
            spawnShot(unit, opponent, bgAnim, 0, unit.posX, unit.posY, 0, false, false);
            spawnShot(unit, opponent, bgAnim, 1, unit.posX, unit.posY, 0, false, false);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            clearBoard = true;
            if (unit.hovered) {
                giveReward((MonsterSprite) unit);
            }
            unit.resist = GameState.skillData.getBaseValue(unit.spawnX, unit.range);
            unit.cost = unit.resist;
            return;
		}
		if (unit.counter > 6) {
			for (int i = 0; i < projectiles2.size(); i++) {
				boolean canHit;
		        int offset;
		        SaveSlots shot;
		        // -15 marks the shots created by spawnShot
		        if ((shot = (SaveSlots) projectiles2.get(i)).tag == -15 && shot.lifeTime == unit.spawnX) {
		            switch (shot.kind) {
			        	case 0:
			            if (shot.isAnimFinished()) {
		                	(shot).effectId = 11;
		            	}
			        	break;
			        case 1:
			        	if (!shot.landed) {
				            // originX is negative here, so the shot climbs until the next step
				            // would pass alpha, and is then clamped to alpha exactly.
				            if (shot.posY + shot.originX > shot.alpha) {
				                shot.posY += shot.originX;
				                if (unit.counter > 4 && unit.counter % 2 == 0) {
				                    // From tick 5, every even tick makes originX one more
				                    // negative, so the climb speeds up.
				                    shot.originX--;
				                }
				            } else {
				                shot.posY = shot.alpha;
				                shot.counter++;
				                if  (shot.counter > 4) {
				                    shot.setMode((byte) 1);
				                    if (unit.hovered) {
				                        shot.setSequence(2, (byte) 1);
				                    } else {
				                        shot.setSequence(8, (byte) 1);
				                    }
				                    shot.y = unit.y+1;
				                    shot.counter = 0;
				                    shot.landed = true;
				                }
				            }
				            if (unit.getPhase() > 2) {
				                unit.setStepCount(2);
				            }
				            break;
			        	}
			        	if ((shot).getAnimMode()!= 2 && (shot).getAnimMode() != 8) {
				            shot.counter++;
				            Utils.randomInt(0, 100);
				            // Cycles through -q, 0 and +q (q being a quarter of the frame size) on
				            // successive ticks, spreading the falling shots vertically.
				            offset = (shot.counter%3 -1) * (shot.getFrameSize(shot.animId)/4);
				            canHit = false;
				            // While the opponent is under this unit's hit cap, a shot can hit on
				            // roughly half the ticks. Once the cap is reached, the shots spawned
				            // are looping, and their impacts end the turn.
				            if (opponent.atkMax < unit.defense) {
				                if (shot.counter % 2 == Utils.randomInt(0, 1)) {
				                    canHit = true;
				                }
				                if (unit.hovered) {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX - shot.getFrameHeight(shot.animId)/3, shot.posY - offset, offset, canHit, false);
				                } else {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX + shot.getFrameHeight(shot.animId)/3, shot.posY - offset, offset, canHit, false);
				                }
				            } else {
				                (shot).effectId = 11;
				                if (unit.hovered) {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX - shot.getFrameHeight(shot.animId)/3, shot.posY - offset, offset, false, true);
				                } else {
				                    spawnShot(unit, opponent, bgAnim, 2, shot.posX + shot.getFrameHeight(shot.animId)/3, shot.posY - offset, offset, false, true);
				                }
				            }
			        	} else if ((shot).isAnimFinished()) {
				            shot.counter++;
				            if (shot.counter == 1 && timer == 0) {
				                timer = 6;
				            }
				            if  (shot.counter > 4) {
				                shot.y = unit.y+1;
				                shot.setMode((byte) 0);
				                if (unit.hovered) {
				                    shot.setSequence(3, (byte) 0);
				                } else {
				                    shot.setSequence(9, (byte) 0);
				                }
				                shot.counter = 0;
				            }
			        	}
			        	break;
			        case 2:
				        shot.posX += shot.offsetY;
				        shot.posY += shot.originX;
				        if (shot.posY > opponent.y - opponent.getFrameSize(opponent.getAnimMode())/4) {
				            // The impact inherits flipped2 (whether it may hit) and looping
				            // (whether it ends the turn) from the falling shot.
				            spawnShot(unit, opponent, bgAnim, 3, shot.posX+10, shot.posY-10, 0, shot.flipped2, shot.looping);
				            shot.setMode((byte) 2);
				            (shot).effectId = 11;
				        }
				    break;
				    case 3:
				   		if (shot.isAnimFinished()) {
					        shot.setMode((byte) 2);
					        shot.effectId = 11;
					        if (shot.looping) {
					            unit.paused = true;
					        }
				    	}
				        if (collidesWith(shot, opponent, false)) {
					        // lastPhase limits damage to one hit per animation phase of the
					        // impact.
					        if (shot.lastPhase != shot.getPhase()) {
					            if (!animating) {
					                playSound(0, 1, 24, false);
					            }
					            if (shot.flipped2) {
					                shot.lastPhase = shot.getPhase();
					                // The last argument is true only once the opponent has already
					                // taken its capped number of hits.
					                attack(unit, opponent, true, opponent.atkMax >= unit.defense);
					                opponent.atkMax++;
					            }
					        }
				    	}
				    break;
		            }
		        }
			}
			// The turn ends only after tick 40 and once a looping impact has finished.
			if (unit.counter > 40 && unit.paused && unit.counter > 40) {
		        resetPosition(unit);
		        clearBoard = false;
		        autoScroll = false;
				resetPosition(unit);
		        unit.setAnimation(0);
		        unit.setMode((byte) 0);
		        unit.state = 1;
		        unit.counter = 0;
		        phase = 5;
		        finishTurn(unit);
		        tickCounter(unit);
		        if (autoBattle) {
		            actionPhase = 0;
		        }
		        effectList.clear();
		        if (projectiles2.size() == 0) {
		            releaseEffects();
		        } else {
		            // The loop stops at the first shot still owned by this skill. The shared sheet
		            // is released only when the last index is reached with no match.
		            for (int i = 0; i < projectiles2.size();i++) {
		                if (((SaveSlots) projectiles2.get(i)).lifeTime == unit.spawnX) {
		                    break;
		                }
		                if (i == projectiles2.size() - 1) {
		                    releaseEffects();
		                }
		            }
		        }
		        unit.lastPhase = -1;
		        opponent.lastPhase = -1;
		        resetUnits(enemyList);
		        resetUnits(enemyList2);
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
			        shot.startX = enemyList2.indexOf(unit);
			        shot.tag = -15;
			        shot.setMode((byte) 2);
			        shot.setSequence(0, (byte) 2);
			        shot.kind = kind;
			        projectiles2.add(shot);
			        projectiles.add(shot);
			        break;
			    case 1:
			        (shot=new SaveSlots(sheet, unit.posX+8, unit.posY-unit.getFrameSize(unit.animId))).x=unit.posX+8;
			        shot.y = unit.y+1;
			        shot.active = true;
			        shot.flipped2 = true;
			        shot.alpha = panelTop + shot.getFrameSize(3)/2;
			        shot.setMode((byte) 0);
			        shot.lifeTime = unit.spawnX;
			        shot.startX = enemyList2.indexOf(unit);
			        shot.setSequence(1, (byte) 0);
			        shot.tag = -15;
			        // Negative speed that carries the shot up to alpha in about ten ticks.
			        // Example: posY 142 and alpha 50 give -92/10 = -9.
			        shot.originX = -(shot.posY-shot.alpha)/10;
			        shot.kind = kind;
			        projectiles2.add(shot);
			        projectiles.add(shot);
			        break;
			    case 2:
			        (shot=new SaveSlots(sheet, x, y)).x=target.x;
			        shot.y = unit.y+1;
			        shot.looping = loopingFlag;
			        shot.flipped2 = flippedFlag;
			        shot.lifeTime = unit.spawnX;
			        shot.startX = enemyList2.indexOf(target);
			        shot.setMode((byte) 3);
			        if (unit.hovered) {
			            shot.setSequence(4, (byte) 3);
			        } else {
			            shot.setSequence(10, (byte) 3);
			        }
			        shot.tag = -15;
			        shot.kind = kind;
			        if (unit.hovered) {
			            shot.offsetY = -42;
			        } else {
			            shot.offsetY = 42;
			        }
			        shot.alpha = alphaValue;
			        // Vertical step per tick chosen so the shot reaches the target's row as it
			        // covers the horizontal gap at 42 per tick. Example: a gap of 168 and a height
			        // of 40 gives 42*40*100/168/100 = 10, so four ticks.
			        shot.originX = (Math.abs(shot.offsetY)*Math.abs(y-(target.y-alphaValue))*100/Math.abs(x-target.x))/ 100;
			        shot.active = true;
			        projectiles2.add(shot);
			        projectiles.add(shot);
			        break;
			    case 3:
			        (shot=new SaveSlots(sheet, x, y)).y = y;
			        shot.looping = loopingFlag;
			        shot.lifeTime = unit.spawnX;
			        shot.startX = enemyList2.indexOf(target);
			        shot.setMode((byte) 2);
			        shot.setSequence(5, (byte) 2);
			        shot.flipped2 = flippedFlag;
			        shot.tag = -15;
			        shot.kind = kind;
			        projectiles2.add(shot);
			        projectiles.add(shot);
			        break;
			}
		}
	}

	private void resetUnits(CommandList list) {
		for (int i = 0; i< list.size(); i++) {
			(((Monster)list.get(i))).atkMax = 0;
			(((Monster)list.get(i))).lastPhase = -1;

			// flying is kept during auto battle. The hit counters and autoScroll are always reset.
			if (!autoBattle) {
				(((Monster)list.get(i))).flying = false;
			}
			(((Monster)list.get(i))).reversed = false;
		}
		autoScroll = false;
	}

	/**
	 * Adds a bonus to the sprite's reward stat, summed over every selected player and scaled by
	 * the skill's first entry record.
	 */
	private void giveReward(MonsterSprite sprite) {
		int bonus = 0;
		CommandList entries;
		int[] entry;
		entry = null;
		if((entries=GameState.skillData.getEntries(sprite.spawnX, sprite.range)) != null) {
			entry = (int[])entries.get(0);
		}
		for (int i = 0; i < enemyList.size(); i++) {
			PlayerSprite player;
			if((player=(PlayerSprite)enemyList.get(i)).flipped) {
				switch (sprite.unitType) {
					case 2:
						bonus+=percentOf(sprite.getSpeed()-player.getRange(), entry[2])/10;
						break;
					case 3:
					case 4:
					case 7:
						// Example: range 10 and growth 20 give (1000 - 200)/100 = 8, subtracted
						// from the cooldown.
						bonus+=(sprite.getCooldown()-(player.getRange()*100-player.getRange()*GameState.skillData.getGrowth(sprite.spawnX))/100)*entry[2];
						// The running total, not just this term, is divided by 1000 on each
						// selected player.
						bonus/=1000;
						break;
				}
			}
		}
		sprite.stats.add(sprite.stats.reward.id, bonus);
	}

	private void updateEnemy(Monster unit) {
		Monster opponent;
		int limit;

		CommandList list;
		limit = 25;

		// Skills 5 and 30 run for 35 ticks instead of 25.
		if (unit.spawnX == 5 || unit.spawnX == 30) {
			limit = 35;
		}
		if (unit.hovered) {
			list = enemyList;
		} else {
			list = enemyList2;
		}
		unit.counter++;
	    animateUnit(unit, 6);
	    if (unit.counter == 6) {
	    	//init
	        unit.reversed = false;
	        loadEffect(false, unit);
	        unit.setMode((byte) 1);
	        unit.setAnimation(4);
	        if (unit.hovered) {
	            unit.resist = computeBaseValue(unit.spawnX, unit.range);
	            unit.cost = unit.resist;
	            giveReward((MonsterSprite) unit);
	        }
	        resetUnits(list);
	        if (unit.spawnX == 11) {
	            clearBoard = true;
	        }
	        return;
	    }
	    if (unit.counter > 6) {
	    	//strike
	        if (hasAttackFlag(unit) && !unit.reversed) {
		        for (int i = 0; i < list.size(); i++) {
		            if (!(opponent=(Monster)list.get(i)).flipped) {
		                continue;
		            }
		            drawHitEffect(opponent, i, unit, 0);
		        }
		        unit.reversed = true;
		    }
		    for (int i = 0; i < projectiles2.size(); i++) {
		        SaveSlots shot = (SaveSlots) projectiles2.get(i);
		        if (shot.lifeTime == unit.spawnX) {
		            // Sound plays once per shot of this skill per tick, unless an animation is
		            // running or the unit has already paused.
		            if (!GameClock.animating && !unit.paused) {
		                playSound(0, 1, 12, false);
		            }
		        }

		        // Iterate over targets
		        for (int j = 0; j < list.size(); j++) {
		            opponent = (Monster) list.get(j);
		            if (!opponent.flipped) {
		                continue;
		            }
		            if (shot.lifeTime == unit.spawnX) {
		                // startX 99 lets a shot hit every selected target, not just the one at its
		                // own index.
		                if (shot.startX == j || shot.startX == 99) {

		                        // Flags the back layer to be cleared if any frame of the shot's
		                        // sequence has a zero in row 1.
		                        if (shot.getSequenceLength() > 0) {
		                            int index2 = 0;
		                            do {
		                                if (index2 < shot.getSequenceLength()) {
		                                    if (shot.getFrameValue(index2, (byte) 1) == 0) {
		                                        clearBackRequest = true;
		                                    }
		                                    index2++;
		                                }
		                            } while (index2 < shot.getSequenceLength());
		                        }
		                        if (shot.lastPhase != shot.getPhase() && collidesWith(shot, opponent, false)) {
		                            // For skill 5 the phase is consumed only at the last target,
		                            // so one phase can hit every target. For other skills the
		                            // first target hit consumes it.
		                            if (unit.spawnX != 5 || j == list.size() - 1) {
		                                shot.lastPhase = shot.getPhase();
		                            }
		                            // atkMax counts the hits taken this turn, capped at
		                            // unit.defense. resetUnits sets it back to zero.
		                            if (opponent.atkMax < unit.defense) {
		                                opponent.atkMax++;
		                                if (unit.hovered) {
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
	        if (unit.counter >= limit) {
	        	resetBattle(unit);
	            finishTurn(unit);
	        }
	    }

	}

	/**
	 * The null guard lets this be called more than once.
	 */
	private void releaseEffects() {
	    if (bgAnim != null) {
	        bgAnim.release();
	        bgAnim = null;
	    }
	}

	/**
	 * Per-tick update for item-style actions against the selected units in list.
	 */
	private void updateSequence(CommandList list, Monster unit) {
		boolean paused;
		// Captured before unit.dead is cleared at the end of the turn, so the whole sequence sees
		// the value it started with.
		paused = unit.dead;
		unit.counter++;
		animateUnit(unit, 1);
		if (unit.counter == 6) {
			unit.setAnimation(4);
			unit.setMode((byte) 1);
			if (unit.hovered && paused) {
				int[] entry;
				// Uses one of the held item. The stack count drops by one, and the entry is
				// released when it was the last.
				if ((entry=(int[])GameState.items.acquire(GameState.items.slot))[1] > 1) {
					entry[1]--;
				} else {
					GameState.items.release(entry);
				}
			}
		} else if (unit.counter > 6) {
			if (unit.getPhase() >= unit.getFrameCount(unit.animId) - 1) {
				if (!unit.reversed) {
					for (int i = 0; i < list.size(); i++) {
						Monster target;
						if ((target = (Monster) list.get(i)).flipped) {
							drawHitEffect(target, i, unit, 0);
							target.hitH = -1;
						}
					}
					unit.reversed = true;
				}
				for (int i = 0; i < list.size(); i++) {
					Monster target;
					if ((target = (Monster) list.get(i)).flipped) {
						// Per-target step machine. -1 shows the message, 0 spawns the -13 damage
						// effect, 1 waits for that effect's hitting frame, and 2 pauses the unit
						// to end the turn.
						switch (target.hitH) {
							case -1:
								if (unit.dead && unit.spawnX == 22) {
									GameState.messages.show("Tho\u00e1t", 10, true);
								}
								target.hitH++;
								break;
							case 0:
								addEffect(damagePool, target.posX, target.posY, target.posX, target.posY + 1, true, true, 2, 0, 0, 0, 0, i, unit.spawnX, -13, 0);
								target.hitH++;
								break;
							case 1:
								for (int j = 0; j < projectiles2.size(); j++) {
									SaveSlots shot;
									if ((shot = (SaveSlots) projectiles2.get(j)).lifeTime == unit.spawnX && 
										shot.tag == -13 && 
										shot.variant == 0 && 
										shot.lastPhase != shot.getPhase() && 
										shot.checkStep(shot.animId, shot.getPhase())==1) {
											shot.lastPhase = shot.getPhase();
              								applySkill(paused, unit, target);
              								target.hitH = 2;
                    				}
                    			}
                    			break;
							case 2:
								unit.paused = true;
								break;
							default:
							break;
						}
					}
				}
			}
		}
		if (unit.paused) {
			unit.lastPhase = 0;
			unit.setAnimation(0);
            unit.setMode((byte) 0);
            resetPosition(unit);
            resetUnits(enemyList2);
            resetUnits(enemyList);
	        clearBoard = false;
	        // Skill 24 with dead set keeps the unit active. It goes to state 0 and phase 0 instead
	        // of finishing its turn with state 1 and phase 5.
	        if (unit.spawnX == 24 && unit.dead) {
	            unit.state = 0;
	            unit.setAnimation(0);
	            unit.setMode((byte) 0);
	            unit.paused = false;
	        	phase = 0;
	        } else {
	            unit.state = 1;
	            unit.counter = 0;
	            phase = 5;
	            tickCounter(unit);
	        }
	        unit.dead = false;
	        effectList.clear();
	        if (autoBattle) {
	            actionPhase = 0;
	        }
		}
	}

	/**
	 * Per-tick update for contact and effect attacks. Hovered units act on enemyList, others on
	 * enemyList2.
	 */
	private void updateUnit(Monster unit) {
		CommandList list;
		if (unit.hovered) {
			list = enemyList;
		} else {
			list = enemyList2;
		}
		unit.counter++;
		if (unit.counter == 1) {
			animateUnit(unit, 1);
		}
		if (unit.counter == 6) {
			loadEffect(false, unit);
			// The per-turn hit cap is read from the skill's record row, at the priceColumn offset.
			unit.defense = GameState.skillData.records[GameState.skillData.indexOf(unit.spawnX)* GameState.skillData.stride+ GameState.skillData.priceColumn];
			unit.lastPhase = -1;
			for (int i = 0; i < list.size(); i++) {
				(((Monster)list.get(i))).atkMax=0;
				(((Monster)list.get(i))).lastPhase=0;
			}
			resetUnits(list);
			if (unit.hovered) {
				unit.resist = computeBaseValue(unit.spawnX, unit.range);
				unit.cost = unit.resist;
				giveReward((MonsterSprite) unit);
			}
			// Variants 0 and 2 start with a background effect. Variant 1 goes straight to its
			// recoil or reflect in the next stage.
			if (unit.variant == 0 || unit.variant == 2) {
				addEffect(bgAnim, unit.x, unit.y, unit.x, unit.y+1, true, false, 2, 0, 0, 0, 0, -1, unit.spawnX, 2, 0);
				if (unit.hovered && unit.variant == 0) {
					unit.setAnimation(18);
					unit.setMode((byte) 3);
				}
				return;
			}
		} else if (unit.counter > 6) {
			if (!unit.reversed) {
				if (unit.variant == 1) {
					for (int i = 0; i < list.size(); i++) {
						Monster target;

						if (!(target = (Monster)list.get(i)).flipped) {
							continue;
						}
						if (unit.hovered) {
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
				// Other variants wait until this skill's shot finishes animating before acting on
				// the first selected target.
				for (int i = 0; i < projectiles2.size(); i++) {
					SaveSlots shot;
					if((shot = (SaveSlots) projectiles2.get(i)).lifeTime == unit.spawnX) {
						if (shot.isAnimFinished()) {
							for (int j = 0; j < list.size(); j++) {
								Monster target;
		                    	if(!(target = (Monster)list.get(j)).flipped) {
		                    		continue;
		                    	}
		                    	if (unit.hovered) {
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
				if (unit.isAnimFinished()) {
					resetPosition(unit);
					unit.setMode((byte) 0);
					unit.setAnimation(0);
				}
				for (int i = 0; i < list.size(); i++) {
					Monster target;
					if((target = (Monster) list.get(i)).flipped) {
						if(!collidesWith(unit, target, false) || target.lastPhase == unit.getPhase()) {
							
						} else {
		                    target.lastPhase = unit.getPhase();
		                    if(unit.variant==0) {
		                    	if(target.atkMax<unit.defense) {
		                    		if(unit.hovered) {
		                    			attack(unit, target, false, true);
		                    		} else {
		                    			attackOnce(unit, target, false);
		                    		}
		                    		target.atkMax++;
		                    	}
		                    } else if(unit.variant==1 || unit.variant==2) {
		                    	int px = target.posX;
                              	int py = target.posY - target.getFrameSize(0)/2;
                              	int orientation = 0;
                              	// The effect's orientation depends on the skill: 14 and others
                              	// give 0, 15 gives 3, 17 gives 1. It drops to just below the panel
                              	// bottom.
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
						for (int j = 0; j < projectiles2.size(); j++) {
							shot = (SaveSlots) projectiles2.get(j);
							if(shot.lifeTime != unit.spawnX || !collidesWith(shot, target, false)) {
								continue;
							}
							if (shot.lastPhase != shot.getPhase()) {
					             shot.lastPhase = shot.getPhase();
					             //hit target
					             if (target.atkMax<unit.defense) {
		           					if(unit.hovered) {
		           						attack(unit, target, false, true);
		           					} else {
		           						attackOnce(unit, target, false);
		           					}
		           					target.atkMax++;
		           					// Marks the target paused once it has taken the full number of
		           					// hits.
		           					if(target.atkMax==unit.defense) {
		           						target.paused = true;
		           					}
		           				}
		          			}
						}
					}
				}
				// The turn also ends by timeout after tick 26.
				if (unit.paused || unit.counter > 26) {
					resetBattle(unit);
           			finishTurn(unit);
				}
			}
		}
	}
}
