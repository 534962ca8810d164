package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   public static boolean isLoaded;
   public static boolean debugMode;
   public static boolean isOver;
   public int phase2;
   
   public ObjectList enemyList;
   private static ObjectList projectiles;
   public static ObjectList effectList;
   private static ObjectList bonusList;
   private int panelBottom = marginTop + headerHeight;
   public Image actionIcons;
   private ObjectList projectiles2;
   private Graphics graphics;
   public int bonusCount;
   private int timer;
   private static int bufferHeight;
   private boolean forcedHit = false;

   private static int alpha = 191;
   private static int colorWhite = 16777215;
   private int cooldown;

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
      short width = dream.GameData.frameTable[frame + 45 - 1][2];
      short[] rect = dream.GameData.frameTable[frame + 45 - 1];
      enqueueMessage(false, null, 1, this.actionIcons, width, rect[0], rect[1], rect[2], rect[3], 0, 0);
   }

   private void drawStatusText(Actor charger) {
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

   private void drawAttackResult(Actor victim) {
      // Clearing first means only the messages queued here are pending.
      effectList.clear();
      enqueueMessage(false, null, 1, this.actionIcons, dream.GameData.frameTable[44][2], dream.GameData.frameTable[44][0],
            dream.GameData.frameTable[44][1], dream.GameData.frameTable[44][2], dream.GameData.frameTable[44][3], 0, 0);
      drawDodge(victim.owner.dodge);
      drawFrame(victim.owner.getFrameIndex());
      showActionResult(false, victim);
   }

   private void showActionResult(boolean output, Actor user) {
      showText(false, user.owner.name, 16777215, 16777215);
   }

   private void drawDodge(int dodgeChance) {
      enqueueMessage(false, "Tránh", 2, this.actionIcons, 16, dodgeChance, 10, 0, 0, 0, 0);
   }

   private void drawTurnInfo(int turnNumber) {
      effectList.clear();
      dream.GameData.banner.setText(dream.GameData.titleFont, 3, (new StringBuffer()).append(turnNumber).append("").toString());
      dream.GameData.banner.setPosition(dream.GameData.font, 4, screenWidth, screenHeight - 10);
      enqueueMessage(false, null, 3, null, 0, 0, 3, 0, 0, 16777215, 268435455);
   }

   private void showText(boolean hp, String text, int color, int speed) {
      enqueueMessage(hp, text, 0, null, dream.GameData.font.stringWidth(text), 0, 0, 0,
            dream.GameData.font.stringWidth(text), color, speed);
   }

   private void enqueueMessage(boolean hp, String text, int mode, Image icons, int iconCol, int id, int val, int col, int row, int flash, int color) {
      Projectile msg = new Projectile(null);
      msg.mode = mode;
      msg.width = iconCol;
      msg.text = text;
      msg.srcX = id;
      msg.srcY = val;
      msg.srcWidth = col;
      msg.srcHeight = row;
      msg.image = icons;
      msg.color = flash;
      msg.shadowColor = color;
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

   public final void renderEffect(EffectData img, int color) {
      // Only effect type 3 spawns projectiles; the other values add nothing.
      switch(color) {
         case 0:
            return;
         case 1:
            return;
         case 2:
            return;
         case 3:
            int count = img.getCount(0);
            int leaderPlaced = 0;

            for(int i = 0; i < count; i++) {
               Projectile shot;
               (shot = new Projectile(img.getSprite(), img.x, img.y)).mode = -12;
               shot.offsetX = 0;
               // Inside the loop count is at least 1, so count / count is 1 and this is -(count -
               // 1). A count of 3 gives -2.
               shot.offsetY = -count / count * (count - 1);
               shot.spacingX = 0;
               shot.spacingY = i * count / count;
               shot.velocityX = 0;
               shot.velocityY = 0;
               shot.damage = img.damage;
               shot.element = img.element;
               shot.effectType = color;
               shot.targetIndex = this.enemyList.indexOf(img);
               // The first projectile is marked as leader and its slot is repeated
               if(leaderPlaced == 0) {
                  shot.leader = true;
                  leaderPlaced = 1;
                  // Stepping i back makes the loop run count + 1 times. With count 3 there are
                  // four shots, and the leader and the next shot both get spacingY 0.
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
}
