package unnamed;

import dream.GameState;

public class GameActions {
   GameState game;
   public int menuStep;
   public CommandList menuEntry;
   public int phase;
   public boolean finished;
   int[] params;
   public int frames;

   public boolean isSameName(String name) {
      return this.game.previousScene.equals(name);
   }

   public boolean checkFlag(int flag, int value) {
      return GameState.eventScripts.checkSlot(flag, value);
   }

   public boolean checkNamedFlag(String name, int flag, int value) {
      return GameState.eventScripts.checkStateFor(name, flag, value);
   }

   /**
    * The bounds are inclusive on both ends, so a unit at x + width or y + height still counts as
    * inside. Scene-local units are searched first and GameState.globalUnits is only the fallback. Scene
    * id 33 always answers false.
    */
   public boolean isUnitInArea(int unitId, int x, int y, int width, int height) {
      if(GameState.sceneId == 33) {
         return false;
      } else {
         int index;
         Unit unit;
         if((index = GameState.findIndex(this.game.units, unitId)) < 0) {
            if((index = GameState.findIndex(GameState.globalUnits, unitId)) < 0) {
               return false;
            }

            if((unit = (Unit)GameState.globalUnits.get(index)).posX < x || unit.posX > x + width || unit.posY < y || unit.posY > y + height) {
               return false;
            }

            // A unit whose attack is 17 only counts as inside once the game reports it is ready.
            if(unit.attack == 17 && !this.game.isReady()) {
               return false;
            }
         } else {
            if((unit = (Unit)this.game.units.get(index)).posX < x || unit.posX > x + width || unit.posY < y || unit.posY > y + height) {
               return false;
            }

            if(unit.attack == 17 && !this.game.isReady()) {
               return false;
            }
         }

         return true;
      }
   }

   public boolean hasAtLeast(int count) {
      return GameState.globalUnits.size() >= count;
   }

   public boolean hasUnitWithId(int typeId) {
      for(int i = 0; i < GameState.globalUnits.size(); ++i) {
         if(((Unit)GameState.globalUnits.get(i)).typeId == typeId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Ids 0-99 are looked up in items and 200-299 in highFlagRecords, and the first record
    * with a matching id decides the result. Any other id, such as 300 or -2, always returns false.
    */
   public boolean hasEnoughItems(int itemId, int amount) {
      int count = 0;
      int i;
      // ids 100-199 (or -1) also count items equipped by the heroes
      if(itemId >= 100 && itemId <= 199 || itemId == -1) {
         for(i = 0; i < GameState.equipItems.size(); ++i) {
            if(((int[])GameState.equipItems.get(i))[0] == itemId) {
               if(((int[])GameState.equipItems.get(i))[1] >= amount) {
                  return true;
               }

               // A stored amount below the request is kept as the starting count, and equipped
               // copies are then added to it. If several records share the id, only the last one's
               // amount is kept.
               count = ((int[])GameState.equipItems.get(i))[1];
            }
         }

         // Every entry in GameState.globalUnits is cast to Hero here, so the list must hold only Hero
         // objects whenever this id range is queried. For example, 2 stored plus 1 equipped meets
         // a request for 3.
         for(i = 0; i < GameState.globalUnits.size(); ++i) {
            for(int slot = 0; slot < ((Hero)GameState.globalUnits.get(i)).equipIds.length; ++slot) {
               if(((Hero)GameState.globalUnits.get(i)).getEquip(slot) == itemId) {
                  ++count;
               }
            }
         }

         if(count >= amount) {
            return true;
         }
      } else {
         if(itemId >= 0 && itemId <= 99) {
            for(i = 0; i < GameState.items.size(); ++i) {
               if(((int[])GameState.items.get(i))[0] == itemId) {
                  if(((int[])GameState.items.get(i))[1] >= amount) {
                     return true;
                  }

                  return false;
               }
            }
         } else if(itemId >= 200 && itemId <= 299) {
            for(i = 0; i < GameState.keyItems.size(); ++i) {
               if(((int[])GameState.keyItems.get(i))[0] == itemId) {
                  if(((int[])GameState.keyItems.get(i))[1] >= amount) {
                     return true;
                  }

                  return false;
               }
            }
         }

         return false;
      }

      return false;
   }

   public boolean isNpcTriggered(int unitId) {
      return ((Unit)this.game.units.get(this.game.findUnitIndex(unitId))).visible;
   }

   public void cancelSelection() {
      this.game.selectUnit(-1);
   }

   public boolean isOptionChosen(int id) {
      if(this.game.chosenOption == id && this.finished) {
         return true;
      } else {
         return false;
      }
   }

   public void endAction() {
      this.finished = false;
      this.game.clearChoice();
   }

   /**
    * When the unit is not local, the fallback matches GameState.globalUnits by currentState rather than
    * by id, and the last match wins. If nothing matches, unit stays null and reading its animator
    * throws.
    */
   public boolean isUnitAtDirection(int unitId, int sequence, int frame) {
      int index = this.game.findUnitIndex(unitId);
      Unit unit = null;
      if(index < 0) {
         for(int i = 0; i < GameState.globalUnits.size(); ++i) {
            if(((Unit)GameState.globalUnits.get(i)).currentState == unitId) {
               unit = (Unit)GameState.globalUnits.get(i);
            }
         }
      } else {
         unit = (Unit)this.game.units.get(index);
      }

      // The frame argument is one-based, while the animator's frame is zero-based.
      if(unit.animator.getSequence() == sequence && unit.animator.getFrame() == frame - 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * previousScene must be saved before currentScene is overwritten, because isSameName compares
    * against it.
    */
   public void enterScene(String sceneName) {
      this.game.sceneChanged = true;
      this.game.previousScene = this.game.currentScene;
      this.game.currentScene = sceneName;
      this.game.spawnUnit(0, 0, 0, false);
      this.game.sceneStep = 0;
      this.game.sceneReady = true;
      GameState.sceneId = 11;
      // A pending music stop is used once here and then cleared, so later scene changes do not
      // fade the music again.
      if(GameState.pendingMusicStop) {
         this.game.sceneMusic.fadeOut(0);
         GameState.pendingMusicStop = false;
      }

   }

   /**
    * The old command queue is replaced before the new map loads, so queued commands never run
    * against the new map.
    */
   public void loadMap(String mapName) {
      this.game.mapMonsters = new CommandList();
      GameState.waterMap = GameState.map.findMapType(mapName) == 2;
      GameState.map.loadMap(mapName, 240, 320);
      GameState.currentMapName = mapName;
      MapScene.bgImagePath = GameState.battleBackgroundPath();
      // The map's type (map_des column 2) is its weather mode.
      GameState.map.mapType = GameState.map.getMapType();
      GameState.map.setMode(GameState.map.mapType);
      // Both caches are cleared before System.gc(), so their memory can actually be reclaimed.
      GameState.tileCache = null;
      GameState.mapCache = null;
      System.gc();
   }

   public void readText(String path) {
      // TextLayout.clearCaches() runs once per transition step and once more before the new track starts.
      for(int i = 0; i < GameState.messages.boxCount; ++i) {
         TextLayout.clearCaches();
      }

      GameState.dialogPath = path;
      TextLayout.clearCaches();
      TextLayout.registerResource(path);
   }

   public void createNpc(int id, int typeId) {
      this.game.addCharacter(id, typeId);
   }

   /**
    * The start and end points are stored as a normalised box (min x, min y, max x, max y) in
    * ticks, cooldown, hitTimer and deathTimer. The unit is then placed at the start point. For
    * example, start (50,10) and end (20,30) give x 20..50 and y 10..30.
    */
   public void setNpcPatrol(int unitId, int startX, int startY, int endX, int endY) {
      CommandList list = this.game.units;
      int index;
      // Scene units are tried first. After that, GameState.globalUnits is searched by currentState, and
      // if nothing is found the call does nothing.
      if((index = this.game.findUnitIndex(unitId)) < 0) {
         for(int i = 0; i < GameState.globalUnits.size(); ++i) {
            if(((Unit)GameState.globalUnits.get(i)).currentState == unitId) {
               index = i;
               list = GameState.globalUnits;
            }
         }

         if(index < 0) {
            return;
         }
      }

      Unit unit;
      (unit = (Unit)list.get(index)).ticks = startX <= endX?startX:endX;
      unit.cooldown = startY <= endY?startY:endY;
      unit.hitTimer = startX >= endX?startX:endX;
      unit.deathTimer = startY >= endY?startY:endY;
      unit.posX = startX;
      unit.posY = startY;
      // Identical start and end points select moveType 0, and any difference selects moveType 3.
      if(startX == endX && startY == endY) {
         unit.moveType = 0;
      } else {
         unit.moveType = 3;
      }

   }

   public void setNpcDialog(int npcId, int[][][] dialogs) {
      this.game.setTalk(npcId, GameState.dialogPath, dialogs);
   }

   public void playGut(String path) {
      GameState.keys.reset();
      this.game.playCutscene(path);
   }

   public boolean isGutDone() {
      if(GameState.cutscenes.isFinished()) {
         this.game.pendingImage = null;
         return true;
      } else {
         GameState.cutscenes.run();
         return false;
      }
   }

   public void setNpcAction(int id, int type, int line, int step) {
      GameState.messages.setSpriteFrame(id, type, line, step);
   }

   public void openSaveWindow() {
      GameState.menuScreen.open(GameState.saveSlot);
   }

   public boolean isSaveWindowClosed() {
      return !GameState.menuScreen.isOpen();
   }

   /**
    * This is a step machine that returns true only once the menu is closed. Step 0 opens the panel
    * and moves on. Step 1 draws the panel every frame, and the closing code runs only while
    * menuStep is 1. Nothing in this method moves the step from 1 to 2.
    */
   public boolean updateShopWindow() {
      if(!this.game.menuOpen) {
         return true;
      } else {
         switch(this.menuStep) {
         case 0:
            ++this.menuStep;
            this.game.openPanel();
            break;
         case 1:
            if(this.game.hasSaveData()) {
               this.game.showPanel = true;
            } else {
               this.game.showPanel = false;
            }

            // The outer frame is redrawn only in panel state 0 or when forceDraw is set. Even then
            // it is skipped if the panel is shown with a non-empty active menu, unless forceDraw
            // is set.
            if(this.game.panelState == 0 || this.game.forceDraw) {
               if(!this.game.showPanel || this.game.panelState != 0 || this.game.activeMenu == null || this.game.activeMenu.size() == 0 || this.game.forceDraw) {
                  this.game.drawFrame((240 - GameState.panelWidth - 14) / 2, (320 - GameState.panelHeight) / 2, GameState.panelWidth + 14, GameState.panelHeight);
               }
            }

            // The inner panel is inset by the margins in panelMargins[0] and shifted 14 pixels
            // wider, to match the outer frame centred on the 240x320 screen.
            this.game.drawPanel((240 - GameState.panelWidth - 14) / 2 + GameState.uiRects[0][2], (320 - GameState.panelHeight + 2 * GameState.uiRects[0][3]) / 2, GameState.panelWidth - 2 * GameState.uiRects[0][2] + 14, GameState.panelHeight - 2 * GameState.uiRects[0][3] - GameState.uiRects[18][3], this.game.cursorIndex, this.game.activeMenu);
            GameState.drawShopTab(4, (240 - GameState.uiRects[0][2] - 2 * GameState.uiRects[8][2]) / 2, (320 - GameState.panelHeight) / 2 - 17, false);
            break;
         // Step 2 releases the menu images and caches that openShopWindow loaded, so the next
         // openShopWindow loads them again.
         case 2:
            GameState.nameBanner = null;
            this.game.frameImage = null;
            GameState.closeShop();
            this.game.menuOpen = false;
            GameState.showUi = false;
            GameState.uiTopImage = null;
            GameState.menuCache = null;
            return true;
         default:
            break;
         }

         if(this.menuStep == 1) {
            this.game.updateShop();
         }

         return false;
      }
   }

   public void openSelectWindow(int[] params) {
      this.params = params;
      this.phase = 0;
      this.frames = 0;
      this.game.chosenOption = 1;
      this.game.selectTicks = 0;
   }

   /**
    * The phases run one per call: lay out the options, draw the panel, repeat until updateOptions
    * reports done, skip one frame, then finish. Phase 4 resets to 0, so a new call after finishing
    * starts over. Input is cleared on every call.
    */
   public boolean updateSelectWindow() {
      switch(this.phase) {
      case 0:
         ++this.phase;
         this.game.setOptions(this.params);
         break;
      case 1:
         ++this.phase;
         this.frames = 0;
         this.game.drawFrame((240 - GameState.panelWidth) / 2, (320 - GameState.panelHeight) / 2, GameState.panelWidth, GameState.panelHeight);
         break;
      case 2:
         this.game.drawFrame((240 - GameState.panelWidth) / 2, (320 - GameState.panelHeight) / 2, GameState.panelWidth, GameState.panelHeight);
         if(this.game.updateOptions((240 - GameState.panelWidth + 2 * GameState.uiRects[0][2]) / 2, (320 - GameState.panelHeight + 2 * GameState.uiRects[0][3]) / 2, GameState.panelWidth - 2 * GameState.uiRects[0][2], GameState.panelHeight - 2 * GameState.uiRects[0][3])) {
            ++this.phase;
         }

         ++this.frames;
         break;
      case 3:
         ++this.phase;
         break;
      case 4:
         this.finished = true;
         this.phase = 0;
      }

      GameState.keys.reset();
      return this.finished;
   }

   public void playMusic(int track) {
      this.game.playMusic("/music/sg" + track + ".mid", true);
      this.game.startMusic();
   }

   public boolean isEnabled(int flag) {
      return GameState.hasFeature(flag);
   }

   /**
    * Flag 9 also requests a save. A flag that is already set is neither granted again nor saved.
    */
   public void unlock(int flag) {
      if(GameState.hasFeature(flag)) {
         return;
      } else {
         if(flag == 9) {
            this.game.saveRequested = true;
         }

         this.game.openChargeWindow(flag);
      }
   }

   public void setLoadingTip(int tip) {
      this.game.loadingTip = tip;
      this.game.loadingTipChanged = true;
   }

   public void setFlyingLicence(String value) {
      if(value.equals("true")) {
         GameState.flyingLicence = true;
      } else {
         GameState.flyingLicence = false;
      }

   }

   public void setFightShopList(String list) {
      GameState.fightShopList = list;
   }

   /**
    * Slot numbers start at 1, so slot 1 maps to slotUnlocked[0].
    */
   public void setFlagState(int slot, int state) {
      this.game.flags[slot - 1] = state != 0;
   }

   /**
    * The first element of box is the sprite id and the second is the mode. The sprite must be a
    * Monster2 or the cast throws. Its stateId comes from the flag store of the current slot, and a
    * missing flag (-1) is recorded as 0 and marked true.
    */
   public void setBox(int[] box) {
      Monster2 sprite;
      if((sprite = (Monster2)this.game.getSprite(box[0])) == null) {
         return;
      } else {
         Monster2 monster = sprite;
         boolean storeFound = false;

         FlagStore store;
         for(int i = 0; i < GameState.map.sprites.size(); ++i) {
            if((store = (FlagStore)GameState.map.sprites.get(i)).name.equals(GameState.map.mapPath)) {
               storeFound = true;
               monster.speed = store.getFlag(monster.currentState);
               if(monster.speed == -1) {
                  monster.speed = 0;
                  store.setFlag(monster.currentState, true);
               }
            }
         }

         // When the current slot has no store yet, a new one is created and this unit is marked in
         // it. In that case stateId keeps whatever value the monster already had.
         if(!storeFound) {
            (store = new FlagStore(GameState.map.mapPath)).setFlag(monster.currentState, true);
            GameState.map.sprites.add(store);
         }

         monster.animator.setState(monster.speed, 1, (byte)0);
         if(monster.speed == 1) {
            monster.moveType = 0;
            monster.attack = 14;
         }

         int slotIndex;
         // In mode 0 the entry is recorded only while the state is 0. In mode 1 it is always
         // recorded, flagged in the store, and the state is reset to 0. Any existing entry for the
         // same id is removed first, so spawnList never holds two entries for it.
         if(box[1] == 0) {
            if(sprite.speed == 0) {
               if((slotIndex = GameState.map.findSpawnIndex(box[0])) >= 0) {
                  GameState.map.spawnList.removeAt(slotIndex);
               }

               GameState.map.spawnList.add(box);
            }
         } else if(box[1] == 1) {
            if((slotIndex = GameState.map.findSpawnIndex(box[0])) >= 0) {
               GameState.map.spawnList.removeAt(slotIndex);
            }

            GameState.map.spawnList.add(box);

            for(int i = 0; i < GameState.map.sprites.size(); ++i) {
               if((store = (FlagStore)GameState.map.sprites.get(i)).name.equals(GameState.map.mapPath)) {
                  store.setFlag(box[0], true);
               }
            }

            sprite.speed = 0;
            if(sprite.animator != null) {
               sprite.animator.setState(0, 1, (byte)0);
            }
         }

      }
   }

   public void pauseGame() {
      GameState.paused = true;
   }

   public void resumeGame() {
      GameState.paused = false;
   }

   /**
    * The entry id must be a decimal string, or parseInt throws. If all four tabs are empty,
    * activeMenu keeps its previous value, which may be null.
    */
   public void openShopWindow(String entryId) {
      this.menuStep = 0;
      this.menuEntry = GameState.findShopRows(Integer.parseInt(entryId));
      this.game.openShop(GameState.sceneId);
      this.game.tabEnabled = new boolean[]{false, false, false, false};
      int found = 0;

      for(int i = 0; i < this.game.tabEnabled.length; ++i) {
         if(GameState.getTabRows(i, this.menuEntry).size() != 0) {
            this.game.tabEnabled[i] = true;
         }
      }

      // the first non-empty tab becomes the active menu
      for(int i = 0; i < this.game.tabEnabled.length; ++i) {
         if(this.game.tabEnabled[i] && found == 0) {
            this.game.activeMenu = GameState.getTabRows(i, this.menuEntry);
            found = 1;
            this.game.tabIndex = i;
         }
      }

      if(GameState.nameBanner == null) {
         GameState.nameBanner = Utils.loadImage("/UI/shop_name.png");
      }

      if(GameState.uiBackground == null) {
         GameState.uiBackground = Utils.loadImage("/UI/ui_2.png");
      }

      this.game.frameImage = Utils.loadImage("/UI/ui_3.png");
      this.game.menuOpen = true;
      GameState.showUi = true;
      GameState.uiTopImage = Utils.loadImage("/UI/ui_1.png");
      this.game.menuScroll = 0;
      this.game.activeMenu.cursor = 0;
      int[] slots = new int[4];
      int count = 0;

      // The enabled tab numbers are packed in order into visibleTabs. For example, enabled
      // {F,T,F,T} gives {1,3}.
      for(int i = 0; i < this.game.tabEnabled.length; ++i) {
         if(this.game.tabEnabled[i]) {
            slots[count++] = i;
         }
      }

      this.game.visibleTabs = new int[count];
      System.arraycopy(slots, 0, this.game.visibleTabs, 0, this.game.visibleTabs.length);
      this.game.scrollOffset = 0;
      // tabIndex is reset to 0 here, which overwrites the tab chosen above, so it now indexes
      // visibleTabs.
      this.game.tabIndex = 0;
   }

   public GameActions(GameState game) {
      this.game = game;
   }
}
