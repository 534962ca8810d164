package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   public boolean autoBattle = false;
   /**
    * This reads hudImage at construction, so the image must be loaded before a GameClock is
    * created.
    */
   private int rowHeight = dream.GameState.hudImage.getHeight() + 4;
   private boolean finished = false;
   private boolean enemyAutoAttack = false;
   private int lives = 2;
   public static boolean isLoaded = false;
   public static boolean debugMode = false;
   public static boolean isOver = false;
   public int phase2;
   private boolean dragging = false;
   private int actionPhase;
   private CommandList enemyList2;
   public CommandList enemyList;
   private static CommandList projectiles;
   public static CommandList effectList;
   private static CommandList bonusList;
   public static Image spriteSheet;
   public static Image iconImage;
   private Image actionImage;
   private int areaHeight = 216;
   private int panelTop = 42;
   /**
    * Initializers run in order, so panelBottom is 42 + 216 = 258. It must stay after panelTop and
    * areaHeight.
    */
   private int panelBottom = panelTop + areaHeight;
   private int gridRows = 118;
   private int scrollOffset = 0;
   private Animation backLayer;
   private Animation bgAnim;
   public static long elapsedTicks = 0L;
   private Graphics graphics;
   public short[][] frameTable = new short[][]{{30, 30, 30, 30}, {60, 33, 29, 29}, {30, 0, 30, 30}, {0, 30, 30, 32}, {60, 0, 30, 30}, {0, 0, 30, 30}};
   private static int bufferHeight;
   private static int fadeColor;
   private int phase = 5;
   private boolean isPlayerSide = true;
   private boolean attackReady;
   private int animSteps;
   private static int attacksPerTurn;
   private static boolean animating;
   private static int dataIndex;
   private static int bonusGold;
   private static boolean autoScroll;
   public static int scrollX;
   private static int mouseY;
   private static int energy;
   private boolean isReady;

   private void dispatchState(Hero hero) {
      switch (hero.actionType) {
         case 1:
            this.updateHeroIdle(hero);
            return;
         case 2:
            switch (hero.actionId) {
               case 10:
                  this.updateHeroCast(hero);
                  return;
               default:
                  this.updateHeroAction(hero);
                  return;
            }
         case 3:
            if (hero.actionId == 8) {
               this.updateHeroDefend(hero);
            } else if (hero.actionId == 11) {
               this.updateHeroRecover(hero);
            } else {
               this.updateHeroMove(hero);
            }
            return;
         case 4:
            switch (hero.actionId) {
               case 12:
                  this.updateHeroHurt(hero);
                  return;
               case 13:
                  this.updateHeroDeath(hero);
                  return;
               default:
                  return;
            }
         case 5:
            this.updateSequence(this.enemyList, hero);
            return;
         case 6:
            this.updateHeroWait(hero);
            return;
         case 7:
            // Only skill ids 24, 28, 29 and 31 are handled inline here. Every other type-7 action
            // goes to updateHeroSkill.
            if (hero.actionId != 24 && hero.actionId != 28 && hero.actionId != 29 && hero.actionId != 31) {
               this.updateHeroSkill(hero);
               return;
            }
            // Projectile skills: launch a missile at every selected target and fly it across the screen
            ++hero.frameTicks;
            CommandList targets = this.prepareTurn(hero, false, 6);
            // frameTicks is incremented before this check, so nothing is launched during the first
            // 6 ticks.
            if (hero.frameTicks > 6) {
               // cachedValue stops the launcher effect from being added again while the hero's
               // value is unchanged.
               if (hasAttackFlag(hero) && !hero.spawned && hero.cachedValue != hero.getValue()) {
                  hero.cachedValue = hero.getValue();
                  this.addEffect(this.bgAnim, hero.posX + 30, hero.posY - hero.getFrameHeight(hero.frame) / 2 + 10, hero.posX, screenHeight, true, true, 2, 0, 0, 0, 0, 0, hero.actionId, -13, 0);
               }

               Effect launcher;
               // Missiles are spawned only once the launcher effect reaches the end of its current
               // frame. Passing i as the index lets findSprite(i, -13, 1, ...) pair each missile
               // with its target. The spawned flag keeps this from repeating.
               if (!hero.spawned && (launcher = this.findSprite(0, -13, 0, hero.actionId)) != null && launcher.getValue() == launcher.getFrameLength(launcher.frame)) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Unit target;
                     if ((target = (Unit)targets.get(i)).selected) {
                        this.addEffect(this.bgAnim, hero.posX + 55, hero.posY - hero.getFrameHeight(hero.frame) / 2 + 10, hero.posX, screenHeight, true, true, 1, 1, 0, 0, 0, i, hero.actionId, -13, 1);
                     }
                  }

                  hero.spawned = true;
               }

               if (hero.spawned) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Unit target;
                     if ((target = (Unit)targets.get(i)).selected) {
                        Effect missile;
                        // The cachedValue check applies a hit once per animation value, so a
                        // missile overlapping its target for several ticks of one frame does not
                        // hit again.
                        if ((missile = this.findSprite(i, -13, 1, hero.actionId)) != null && collidesWith(missile, target, true) && missile.cachedValue != missile.getValue()) {
                           missile.cachedValue = missile.getValue();
                           ++target.hitCount;
                           if (hero.isMelee) {
                              this.attack(hero, target, true, true);
                           } else {
                              this.attackOnce(hero, target, true);
                              // Ids 28 and 29 drain energy and 31 sets hitY and plays the
                              // defence-down animation. Id 24 applies the hit only.
                              if (hero.actionId != 28 && hero.actionId != 29) {
                                 if (hero.actionId == 31) {
                                    target.hitY = -100;
                                    this.addEffect(new Animation("/hero/f_defdown.j10"), target.posX, target.posY, target.posX, target.posY, true, true, 2, 0, 0, 0, 0, 0, hero.actionId, -13, 0);
                                 }
                              } else {
                                 // The drain is clamped to the owner's energy, and the shown
                                 // number is what was actually taken. With energy 5 and damage 12,
                                 // 5 is shown and energy becomes 0.
                                 int drained = target.damage;
                                 if (target.owner.energy < drained) {
                                    drained = target.owner.energy;
                                    target.owner.energy = 0;
                                 } else {
                                    target.owner.energy -= target.damage;
                                 }

                                 this.addEffect(new Animation("/hero/f_manadown.j10"), target.posX, target.posY, target.posX, target.posY, true, true, 2, 0, 0, 0, 0, 0, hero.actionId, -13, 0);
                                 this.spawnDamageText(target, false, drained, 3, true);
                              }
                           }
                        }

                        // Missiles advance 20 px per tick, only from frameTicks 8 on and only
                        // while still left of the screen edge.
                        if (missile != null && missile.posX < screenWidth && hero.frameTicks >= 8) {
                           missile.posX += 20;
                           // The missile's y is interpolated linearly as x goes from startOffset
                           // to screenWidth. With screenWidth 240, startOffset 40 and posX 140,
                           // the fraction is (140-40)/(240-40) = 1/2, so y is the hero's
                           // mid-height plus half the vertical gap to the target, plus 10.
                           missile.posY = hero.posY - hero.getFrameHeight(hero.frame) / 2 + (target.posY - hero.posY) * (missile.posX - missile.startOffset) / (screenWidth - missile.startOffset) + 10;
                        }

                        // Once a missile passes the right edge it is flagged. Ids 24, 28 and 31
                        // finish on the first missile out. Id 29 finishes only when the missile
                        // for the last list entry leaves, and that missile exists only if the last
                        // entry is selected.
                        if (missile != null && missile.posX > screenWidth) {
                           this.flagHitEffect(-13, 1, i, hero.actionId);
                           if (hero.actionId != 28 && hero.actionId != 24 && hero.actionId != 31) {
                              if (hero.actionId == 29 && i == targets.size() - 1) {
                                 hero.done = true;
                              }
                           } else {
                              hero.done = true;
                           }
                        }
                     }
                  }
               }
            }

            if (hero.done) {
               this.finishSkill(hero);
               this.releaseEffects();
            }
            return;
         default:
      }
   }

   private static void resetBattle(int firstId, int secondId, int attacks, boolean scroll) {
      scrollX = 0;
      animating = true;
      attacksPerTurn = attacks;
      mouseY = 0;
      elapsedTicks = 0L;
      autoScroll = scroll;
      dataIndex = 0;
      // Each reset restores the bonus to 1 and clears scroll, the tick counter and the data index.
      bonusGold = 1;
   }

   private void prepareUnit(Unit unit, int amount, boolean numberFlag, boolean hitFlag) {
      unit.frameTicks = 0;
      this.spawnNumber(unit, numberFlag, amount, 0);
      this.spawnHitEffect(unit, hitFlag);
      unit.setAnimation(6);
   }

   public final void startAttack(int attackerId, int targetId, int skillIndex, int flyFlag, int endFlag, int wait) {
      Unit attacker = null;
      this.autoBattle = true;

      // Attacker and target both write selectedIndex of their own list. If both sit in the same
      // list, the later match in projectiles wins.
      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit = (Unit)projectiles.get(i);
         if (!unit.removed) {
            if (unit.owner.id == attackerId) {
               // A melee attacker sets isReady, and the selection loops below then pick the target
               // from enemyList. Otherwise the target is picked from enemyList2.
               if (unit.isMelee) {
                  this.isReady = true;
                  this.enemyList2.selectedIndex = this.enemyList2.indexOf(unit);
               } else {
                  this.isReady = false;
                  this.enemyList.selectedIndex = this.enemyList.indexOf(unit);
               }

               attacker = unit;
               unit.frameTicks = 0;
            }

            if (unit.owner.id == targetId) {
               if (unit.isMelee) {
                  this.enemyList2.selectedIndex = this.enemyList2.indexOf(unit);
               } else {
                  this.enemyList.selectedIndex = this.enemyList.indexOf(unit);
               }

               unit.frameTicks = 0;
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

               unit.waitTicks = wait;
            }
         }
      }

      if (attacker != null) {
         this.autoBattle = true;
         // A skillIndex of -1 means a plain attack with a single selected target.
         if (skillIndex == -1) {
            if (this.isReady) {
               for(int i = 0; i < this.enemyList.size(); ++i) {
                  if (i == this.enemyList.selectedIndex) {
                     ((Hero)this.enemyList.get(i)).selected = true;
                     ((Hero)this.enemyList.get(i)).waitTicks = wait;
                  } else {
                     ((Hero)this.enemyList.get(i)).selected = false;
                  }
               }
            } else {
               for(int i = 0; i < this.enemyList2.size(); ++i) {
                  if (i == this.enemyList2.selectedIndex) {
                     ((Monster)this.enemyList2.get(i)).selected = true;
                     ((Monster)this.enemyList2.get(i)).waitTicks = wait;
                  } else {
                     ((Monster)this.enemyList2.get(i)).selected = false;
                  }
               }
            }

            attacker.actionType = 1;
            attacker.turnCount = 1;
         } else {
            int skillId = 0;
            if (attacker.owner.frames.size() > 0) {
               // skillIndex is clamped to the last skill entry. With no entries, skillId stays 0.
               if (skillIndex >= attacker.owner.frames.size()) {
                  skillIndex = attacker.owner.frames.size() - 1;
               }

               skillId = ((int[])attacker.owner.frames.get(skillIndex))[0];
            }

            this.setAttackTarget(attacker, skillId);
            if (attacker.targetCount == 1) {
               if (this.isReady) {
                  for(int i = 0; i < this.enemyList.size(); ++i) {
                     if (i == this.enemyList.selectedIndex) {
                        ((Hero)this.enemyList.get(i)).selected = true;
                        ((Hero)this.enemyList.get(i)).waitTicks = wait;
                     } else {
                        ((Hero)this.enemyList.get(i)).selected = false;
                     }
                  }
               } else {
                  for(int i = 0; i < this.enemyList2.size(); ++i) {
                     if (i == this.enemyList2.selectedIndex) {
                        ((Monster)this.enemyList2.get(i)).selected = true;
                        ((Monster)this.enemyList2.get(i)).waitTicks = wait;
                     } else {
                        ((Monster)this.enemyList2.get(i)).selected = false;
                     }
                  }
               }
            } else if (attacker.targetCount > 1) {
               if (this.isReady) {
                  for(int i = 0; i < this.enemyList.size(); ++i) {
                     ((Hero)this.enemyList.get(i)).waitTicks = wait;
                  }
               } else {
                  for(int i = 0; i < this.enemyList2.size(); ++i) {
                     ((Monster)this.enemyList2.get(i)).waitTicks = wait;
                  }
               }
            }

            attacker.idle = false;
            attacker.frameTicks = 0;
         }

         attacker.idle = false;
         attacker.frameTicks = 0;
         // actionPhase 1 makes isReady() and isInactive() report false until another call changes
         // it.
         this.actionPhase = 1;
         this.phase2 = 2;
         this.phase = 3;
         effectList.clearAll();
      }
   }

   public final boolean isReady() {
      return this.actionPhase == 1 ? false : true;
   }

   public final void activateUnit(int unitId, int wait, int statusId) {
      this.autoBattle = true;

      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit;
         if ((unit = (Unit)projectiles.get(i)).owner.id == unitId) {
            unit.frameTicks = 0;
            unit.waitTicks = wait;
            this.spawnNumber(unit, !unit.isMelee, wait, 0);
            unit.setAnimation(6);
            // A statusId of 0 means no status is applied.
            if (statusId != 0) {
               unit.stunned = true;
               this.addStatusIcon(statusId, unit);
            }

            // The phase changes only when a unit matched. Only the first matching unit is
            // activated.
            this.actionPhase = 2;
            unit.frameTicks = 0;
            return;
         }
      }

   }

   public final boolean isActing() {
      return this.actionPhase == 2 ? false : true;
   }

   public final void moveUnit(int unitId, int targetId, int moveId) {
      Unit mover = null;

      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit = (Unit)projectiles.get(i);
         if (!unit.removed) {
            if (unit.owner.id == unitId) {
               // A second live unit with the same owner id aborts the move. The selections made
               // before it stay set.
               if (mover != null) {
                  return;
               }

               mover = unit;
               if (unit.isMelee) {
                  this.isReady = true;
                  this.enemyList2.selectedIndex = this.enemyList2.indexOf(unit);
               } else {
                  this.isReady = false;
                  this.enemyList.selectedIndex = this.enemyList.indexOf(unit);
               }
            }

            if (unit.owner.id == targetId) {
               // Targets are only ever marked selected here, never cleared.
               unit.selected = true;
            }
         }
      }

      if (mover != null) {
         effectList.clearAll();
         this.setMoveTarget(mover, moveId);
         this.attackReady = false;
         mover.state = 3;
         mover.frameTicks = 0;
         this.actionPhase = 1;

         // If several entries match moveId, the last match is kept.
         for(int i = 0; i < dream.GameState.dataList.size(); ++i) {
            if (((int[])dream.GameState.dataList.get(i))[0] == moveId) {
               dream.GameState.dataList.selectedIndex = i;
            }
         }

      }
   }

   public final boolean isInactive() {
      return this.actionPhase != 1;
   }

   public static void toggleUnit(int unitId) {
      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit;
         if (!(unit = (Unit)projectiles.get(i)).removed && unit.owner.id == unitId) {
            // Every live unit with this owner id has its boss flag flipped.
            unit.boss = !unit.boss;
         }
      }

   }

   public final void showDecrease(int unitId) {
      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit;
         if (!(unit = (Unit)projectiles.get(i)).removed && unit.owner.id == unitId) {
            unit.owner.cooldown = 0;
            effectList.clearAll();
            // 16777215 is 0xFFFFFF, so both colours are white. Only the first matching unit is
            // affected.
            this.showText(true, new StringBuffer().append(unit.owner.displayName).append("Gi\u1ea3m").toString(), 16777215, 16777215);
            break;
         }
      }

   }

   /**
    * Returns false only when the first live match is not kind 8. It returns true when that match
    * is kind 8 or when no live unit matches.
    */
   public static boolean isMagicUnit(int unitId) {
      for(int i = 0; i < projectiles.size(); ++i) {
         Unit unit;
         if (!(unit = (Unit)projectiles.get(i)).removed && unit.owner.id == unitId) {
            if (unit.unitKind == 8) {
               break;
            }

            return false;
         }
      }

      return true;
   }

   public final void placeCreature(int turnInfo, int monsterId, int slot) {
      // Slots outside 0..4 are ignored before any state changes.
      if (slot < 0 || slot > 4) {
         return;
      }

      Monster monster;
      for(int i = 0; i < this.enemyList2.size(); ++i) {
         if ((monster = (Monster)this.enemyList2.get(i)).owner.id == monsterId) {
            this.enemyList2.selectedIndex = this.enemyList2.indexOf(monster);
            monster.kind = 0;
            monster.slot = slot;
            monster.frameTicks = 0;
            monster.idle = false;
            monster.state = 0;
         }
      }

      this.autoBattle = true;
      SpriteSheet sheet = null;
      byte frame = 2;
      (sheet = new SpriteSheet("/UI/ui_f.png", (byte)1)).setFrame(2);
      this.actionImage = sheet.getImage();
      this.phase = 0;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
   }

   /**
    * Each of these checks reports false while actionPhase still holds the value its starting call
    * set.
    */
   public final boolean isWaiting() {
      return this.actionPhase == 3 ? false : true;
   }

   public final void startCreature(int turnInfo, int monsterId, int slot) {
      Monster monster;
      for(int i = 0; i < this.enemyList2.size(); ++i) {
         if ((monster = (Monster)this.enemyList2.get(i)).data.id == monsterId) {
            // The slot is clamped to the last frame entry. With no entries it becomes -1.
            if (slot >= monster.data.frames.size()) {
               slot = monster.data.frames.size() - 1;
            }

            this.enemyList2.selectedIndex = this.enemyList2.indexOf(monster);
            monster.slot = slot;
            monster.frameTicks = 0;
            monster.idle = false;
            monster.state = 0;
            monster.data.frames.selectedIndex = 0;
         }
      }

      this.autoBattle = true;
      this.phase = 6;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
      this.initList(((Monster)this.enemyList2.get(this.enemyList2.selectedIndex)).data.frames, 5);
   }

   public final boolean isDone() {
      return this.actionPhase == 3 ? false : true;
   }

   public final void selectCreature(int turnInfo, int monsterId, int dataId) {
      int i = 0;

      while(i < this.enemyList2.size()) {
         Monster monster;
         if ((monster = (Monster)this.enemyList2.get(i)).data.id != monsterId) {
            ++i;
            continue;
         }

         // The slot becomes the index of the last dataList entry whose first value equals dataId.
         // If none matches, the call returns before the phase changes.
         monster.slot = -1;

         for(int j = 0; j < dream.GameState.dataList.size(); ++j) {
            int[] entry;
            if ((entry = (int[])dream.GameState.dataList.get(j))[0] == dataId) {
               monster.slot = j;
            }
         }

         if (monster.slot == -1) {
            return;
         }

         this.enemyList2.selectedIndex = this.enemyList2.indexOf(monster);
         monster.frameTicks = 0;
         monster.idle = false;
         monster.state = 0;
         dream.GameState.dataList.selectedIndex = 0;
         break;
      }

      // This runs even when no monster matched monsterId, using the current selection.
      this.autoBattle = true;
      this.phase = 4;
      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
      this.initList(dream.GameState.dataList, 5);
   }

   public final boolean isRunning() {
      return this.actionPhase == 3 ? false : true;
   }

   public final void performAction(int turnInfo, int targetId) {
      this.setPhaseState(1);
      // The acting monster is whichever entry of enemyList2 is currently selected.
      Monster monster = (Monster)this.enemyList2.get(this.enemyList2.selectedIndex);
      this.autoBattle = true;
      // A targetId of -1 targets all of enemyList and -2 all of enemyList2. Any other value
      // targets the single live unit with that owner id.
      if (targetId == -1) {
         this.initList(this.enemyList.size(), this.enemyList);
         monster.targetCount = this.enemyList.size();
         this.phase = 1;
         this.enemyList.selectedIndex = 0;
      } else {
         Unit target;
         if (targetId == -2) {
            this.initList(this.enemyList2.size(), this.enemyList2);
            monster.targetCount = this.enemyList2.size();
            this.phase = 2;
         } else {
            int i = 0;

            while(true) {
               // When no unit has targetId, the turn info is still drawn but phase and targetCount
               // keep their earlier values.
               if (i >= projectiles.size()) {
                  this.actionPhase = 3;
                  this.drawTurnInfo(turnInfo);
                  return;
               }

               if (!(target = (Unit)projectiles.get(i)).removed && target.owner.id == targetId) {
                  if (target.isMelee) {
                     this.phase = 2;
                     monster.targetCount = 1;
                     monster.slot = this.enemyList2.indexOf(target);
                     this.initList(monster.targetCount, this.enemyList2);
                     break;
                  }

                  this.phase = 1;
                  this.enemyList.selectedIndex = 0;
                  monster.targetCount = 1;
                  monster.slot = this.enemyList.indexOf(target);
                  this.initList(monster.targetCount, this.enemyList);
                  break;
               }

               ++i;
            }
         }
      }

      this.actionPhase = 3;
      this.drawTurnInfo(turnInfo);
   }

   public final boolean isPending() {
      return this.actionPhase != 3;
   }

}
