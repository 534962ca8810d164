package unnamed;

import dream.SkillTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock
{
  private static int screenWidth = 240;
  public boolean autoBattle = false;
  public static boolean isLoaded;
  public static boolean debugMode;
  public static boolean isOver;
  private static final int DRAGON_PHASE = 5;
  private boolean canRetry;
  public int phase2;
  private CommandList enemyList2;
  public CommandList enemyList;
  private static CommandList projectiles;
  public static CommandList effectList;
  private static CommandList bonusList;
  private Image background;
  private Image cursorImage;
  private static Image buffImage;
  public static Image spriteSheet;
  private static short[][] frameRects = { { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 }, { 15, 0, 15, 15 } };
  public static Image iconImage;
  private int panelTop = 42;
  private int panelBottom = this.panelTop + areaHeight;
  private int scrollOffset = 0;
  private int panelHeight = 42;
  private Image cursorImage2;
  public Image actionIcons;
  public static Image bgImage;
  private CommandList projectiles2;
  private SpriteSheet backLayer;
  private SpriteSheet bgAnim;
  private SpriteSheet damagePool;
  private SpriteSheet estateEffect;
  private SpriteSheet labelPool;
  private boolean endedTargetHit;
  public static long elapsedTicks = 0L;
  private Graphics graphics;
  public int bonusCount;
  private CommandList dropList;
  private int actionCount = 0;
  private boolean clearBoard;
  private static int bufferHeight;
  private boolean actionPending = false;
  private static int fadeColor;
  private int elapsed;
  private int phase = DRAGON_PHASE;
  private boolean isPlayerSide = true;
  public static int heightOffset = 35;
  private int animSteps;
  private static int attacksPerTurn;
  private static boolean animating;
  private static int lastMouseX;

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
    target.attackPower = target.y;
    int power;

    // Only attackers with mp other than 1 or 2 load skillEffects. For them, the default damage
    // branch reads baseEffect, so getEffects must return a non-empty list.
    if( attacker.mp != 1 && attacker.mp != 2 )
    {
      power = attacker.getCooldown();
      if( attacker.mp == 2 )
        power = attacker.getSpeed();
      skillEffects = SkillTable.instance.getEffects( attacker.spawnX, attacker.range );
    } else {
      power = attacker.getSpeed();
    }

    // Outside autoBattle this clears ended before it is read below. endedTargetHit then stays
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
        * SkillTable.instance.getPierce( attacker.spawnX ) * multiplier / 10 ) / 100 )
        * baseEffect[2]
        * rollDamage( attacker, target )
        / 100 / baseEffect[3] * RandomUtil.randomInt( 90, 110 ) /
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
      element = SkillTable.instance.getElement( attacker.spawnX );
    else
      element = attacker.owner.getSlot();

    Monster defender = target;
    int multiplier2;

    // 120 means strong, 85 means weak and 100 neutral. Slot 6 resists elements 1 to 5, and element
    // 6 is strong against every slot but 6. Damage 40 from element 1 against slot 2 becomes 48.
    switch( element )
    {
      case 1:
        multiplier2 = defender.owner.getSlot() == 2 ? 120 : defender.owner.getSlot() == 4 || defender.owner.getSlot() == 6 ? 85 : 100;
        break;

      case 2:
        multiplier2 = defender.owner.getSlot() == 5 ? 120 : defender.owner.getSlot() == 1 || defender.owner.getSlot() == 6 ? 85 : 100;
        break;

      case 3:
        multiplier2 = defender.owner.getSlot() == 4 ? 120 : defender.owner.getSlot() == 5 || defender.owner.getSlot() == 6 ? 85 : 100;
        break;

      case 4:
        multiplier2 = defender.owner.getSlot() == 1 ? 120 : defender.owner.getSlot() == 3 || defender.owner.getSlot() == 6 ? 85 : 100;
        break;

      case 5:
        multiplier2 = defender.owner.getSlot() == 3 ? 120 : defender.owner.getSlot() == 2 || defender.owner.getSlot() == 6 ? 85 : 100;
        break;

      case 6:
        multiplier2 = defender.owner.getSlot() == 6 ? 100 : 120;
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
              if( RandomUtil.randomInt( 0, 100 ) < 50 )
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
            if( RandomUtil.randomInt( 0, 100 ) < 15 )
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
        this.endedTargetHit = true;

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

        if( RandomUtil.randomInt( 0, 100 ) < effect[2] )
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
          updateStatusEffect( target );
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
    int startY = monster.attackPower - ( monster.selected ? heightOffset : 0 ) - monster.getFrameHeight( monster.getFrame() ) / 2;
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

        if( ( skillEffects = SkillTable.instance.getEffects( attacker.spawnX, attacker.range ) ) != null && skillEffects.size() > 1 )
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
          target.rangeModifier = -percentOf( target.getRange(), 30 );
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
    EffectSprite effect;

    if( nearDepth )
    {
      int startX = monster.drawX;
      int startY = monster.attackPower - monster.getFrameHeight( 0 ) / 2;
      ( effect = new EffectSprite( backLayer, startX, startY ) ).depth = monster.y + 1;
      if( monster.selected )
        effect.y -= heightOffset;
      effect.active = true;
    } else {
      int startX = monster.drawX;
      int startY = monster.attackPower - monster.getFrameHeight( 0 ) / 2;
      ( effect = new EffectSprite( backLayer, startX, startY ) ).depth = monster.y + 10;
      if( monster.selected )
        effect.y -= heightOffset;
      effect.active = true;
    }

    effect.setDrawMode( (byte) 2 );
    effect.setFrame( 0, (byte) 2 );
    effect.type = -10;
    projectiles2.add( effect );
    projectiles.add( effect );
  }

  private void updateEffects()
  {
    // Effects marked state 11 last call are removed before this pass, so a finished effect stays
    // listed for one more update.
    removeFinished( projectiles2 );

    for( int i = 0; i < projectiles2.size(); i++ )
    {
      EffectSprite effect;

      switch( ( effect = (EffectSprite) projectiles2.get( i ) ).type )
      {
        case -18:
        case -14:
          if( effect.arcing )
          {
            // thrown in an arc until it lands
            effect.ticks++;
            // The first tick only loads the velocities, and movement starts on the second.
            if( effect.ticks == 1 )
            {
              effect.velocityX = effect.initialVelocityX;
              effect.velocityY = effect.initialVelocityY;
              break;
            }
            if( effect.ticks > 0 )
            {
              effect.x += effect.velocityX;
              effect.offsetY -= effect.velocityY;
              // Gravity of 2 per tick pulls the arc down until offsetY reaches 0, which ends the
              // effect.
              effect.velocityY += 2;
              if( effect.offsetY <= 0 )
                effect.state = 11;
            }
            break;
          }

          effect.ticks++;
          if( effect.ticks == 1 )
          {
            effect.velocityY = effect.initialVelocityY;
            break;
          }
          if( effect.ticks > 0 )
          {
            // Rises on every other global tick only, for up to 10 ticks.
            if( elapsedTicks % 2L == 0L )
            {
              effect.offsetY -= effect.velocityY;
              effect.velocityY++;
            }
            if( effect.ticks > 10 )
              effect.state = 11;
          }
          break;

        case -16:
          effect.ticks++;
          if( effect.ticks > effect.lifetime )
            effect.state = 11;
          break;

        case -11:
          effect.ticks++;
          if( effect.ticks == 1 )
          {
            effect.velocityX = effect.initialVelocityX;
            effect.velocityY = effect.initialVelocityY;
            break;
          }
          if( effect.ticks > 0 )
          {
            effect.x += effect.velocityX;
            effect.offsetY -= effect.velocityY;
            effect.velocityY++;
            if( effect.ticks > 9 )
              effect.state = 11;
          }
          break;

        case -10:
          if( effect.isAnimationFinished() )
            effect.state = 11;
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
        ( sprite = (MonsterSprite)this.enemyList2.get( index ) ).unitData.stat = sprite.savedStat;

        // Enemies in step 2 keep owner state 2; all others get 7.
        if( sprite.animationStep != 2 )
        {
          sprite.animationStep = 7;
          sprite.owner.state = 7;
        } else {
          sprite.animationStep = 7;
          sprite.owner.state = 2;
        }

        sprite.getSprite().release();
      }

      this.enemyList2.clear();
      this.enemyList2 = null;
    }

    if( this.enemyList != null )
    {
      for( index = 0; index < this.enemyList.size(); ++index )
      {
        PlayerSprite sprite;
        ( sprite = (PlayerSprite) this.enemyList.get( index ) ).unitData.stat = sprite.savedStat;
        sprite.animationStep = 7;
        sprite.owner.state = 7;

        if( sprite.getSprite() != null )
          sprite.getSprite().release();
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
}
