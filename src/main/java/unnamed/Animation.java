/*
 * Plays one sequence of frames from a SpriteSheet. setSequence or setState picks the sequence and
 * loads the frame's duration, then advance is called once per tick to count that duration down and
 * step frames. The draw methods render the current frame or a given one. The mode byte is shared
 * by both halves: mode 0 loops, modes 1 and 2 stop on the last frame, mode 3 is drawn but never
 * advanced, and mode 2 draws its finished last frame only once more.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animation
{
  private int sequence;
  private int frame;
  private SpriteSheet sheet;
  /**
   * Ticks left on the current frame, loaded from frame property 5 by computeTimer; it can reach
   * zero or below while a mode 1 or 2 animation rests on its last frame.
   */
  private short timer;
  private byte mode;
  /**
   * Set whenever setSequence or setState applies a state; cleared after mode 2 draws its finished
   * last frame.
   */
  private boolean redraw;
  /**
   * Shared by all instances; when set, modes 1 and 2 count down only on even GameClock ticks,
   * while mode 0 is unaffected.
   */
  public static boolean halfSpeed;
  
  public final int getLastFrame(int sequence) {
    return this.sheet.getFrameCount(sequence) - 1;
  }
  
  public Animation(SpriteSheet sheet)
  {
    this.sheet = sheet;
  }
  
  /**
   * Leaves sheet null; only getOffsetX and getOffsetY check for that, and the other methods use
   * the sheet directly.
   */
  public Animation() {}
  
  public final SpriteSheet getSheet()
  {
    return this.sheet;
  }
  
  public final byte getMode()
  {
    return this.mode;
  }
  
  public final void setMode(byte mode)
  {
    this.mode = mode;
  }
  
    private short computeTimer()
  {
    return this.sheet.getFrameProperty(this.sequence, this.frame, (byte) 5);

  }
  
  public final short getFrameValue(int index, byte type)
  {
    return this.sheet.getPartAttr(this.sequence, this.frame, index, type);
  }
  
  public final short getFrameId()
  {
    return this.sheet.getSubPartCount(this.sequence, this.frame);
  }
  
  /**
   * Same lookup as getFrameId, but for any sequence and frame instead of the current ones.
   */
  public final short getFrameData(int sequence, int frame)
  {
    return this.sheet.getSubPartCount(sequence, frame);
  }
  
  public final int getSequence() {
    return this.sequence;
  }
  
  public final int getFrame()
  {
    return this.frame;
  }
  
  /**
   * Does nothing when the sequence is already set, so calling it every tick does not restart the
   * animation; setState always resets.
   */
  public final void setSequence(int sequence, byte mode)
  {
    if (sequence != this.sequence)
    {
      this.sequence = sequence;
      this.frame = 0;
      this.timer = computeTimer();
      this.mode = mode;
      this.redraw = true;
    }
  }
  

  /**
   * Keeps the current timer, so the new frame runs only for what remained of the old one's count.
   */
  public final void setFrame(int frame)
  {
    this.frame = frame;
  }
  

  public final int getOffsetX(int sequence)
  {
    if (this.sheet == null) {
      return -1;
    }
    
    return this.sheet.getFrameProperty(sequence, 0, (byte) 3);

  }
  
  public final int getOffsetY(int sequence)
  {
    if (this.sheet == null) {
      return -1;
    }
    
    return this.sheet.getFrameProperty(sequence, 0, (byte) 4);

  }
  
  public final void setState(int sequence, int frame, byte mode)
  {
    this.sequence = sequence;
    this.frame = frame;
    this.timer = computeTimer();
    this.mode = mode;
    this.redraw = true;
  }
  
  public final void advance()
  {
     short frameCount;
     // A count of -1 or 0 leaves the animation untouched, which also keeps the modulo below from
     // dividing by zero.
     if ((frameCount = this.sheet.getFrameCount(this.sequence)) != -1 && frameCount != 0)
      switch (this.mode)
      {
        
      case 1: 
      case 2: 
        // in half-speed mode the timer only counts down on even ticks
        if ((!halfSpeed) || (GameClock.elapsedTicks % 2L == 0L)) {
          this.timer = ((short)(this.timer - 1));
        }
        // modes 1 and 2 stop on the last frame instead of looping
        if ((!isOnLastFrame()) && (this.timer <= 0))
        {
          // Example: with 4 frames, frame 2 steps to 3; at frame 3 the guard stops stepping, so
          // the timer keeps falling and isFinished becomes true.
          this.frame = ((this.frame + 1) % frameCount);
          this.timer = computeTimer(); }
        break;
      case 0: 
        if ((this.timer = ((short)(this.timer - 1))) <= 0)
        {
          // Loops: with 4 frames, frame 3 wraps to (3 + 1) % 4 = 0.
          this.frame = ((this.frame + 1) % frameCount);
          this.timer = computeTimer();
        }
        break;
      }
  }
  

  public final boolean isFinished()
  {
    if ((this.frame == this.sheet.getFrameCount(this.sequence) - 1) && (this.timer <= 0)) {
      return true;
    }
    return false;
  }
  
  public final boolean isOnLastFrame()
  {
    if (this.frame == this.sheet.getFrameCount(this.sequence) - 1) {
      return true;
    }
    return false;
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    drawFrame(g, x, y, this.sequence, this.frame);
  }
  

  /**
   * Draws the given sequence and frame with all clip arguments zero; modes other than 0 to 3 draw
   * nothing, and mode 2 stops drawing once finished, apart from the single pending redraw.
   */
  public final void drawFrame(Graphics g, int x, int y, int sequence, int frame)
  {
    switch (this.mode)
    {
    default: 
      break;
    case 0: 
    case 1: 
    case 3: 
      this.sheet.drawSprite(g, x, y, sequence, frame, 0, 0, 0, 0);
      break;
    case 2: 
      // once finished, the last frame is drawn only one more time
      if (!isFinished()) {
        this.sheet.drawSprite(g, x, y, sequence, frame, 0, 0, 0, 0);
      }
      else if (this.redraw) {
        this.sheet.drawSprite(g, x, y, sequence, frame, 0, 0, 0, 0);
        this.redraw = false;
      }
      
      break;
    }
  }
  

  public final void drawFrameWithClip(Graphics g, int x, int y, int sequence, int frame, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    switch (this.mode)
    {
    default: 
      break;
    case 0: 
    case 1: 
    case 3: 
      this.sheet.drawSprite(g, x, y, sequence, frame, clipX, clipY, clipWidth, clipHeight);
      break;
    case 2: 
      if (!isFinished()) {
        this.sheet.drawSprite(g, x, y, sequence, frame, clipX, clipY, clipWidth, clipHeight);
      }
      else if (this.redraw) {
        this.sheet.drawSprite(g, x, y, sequence, frame, clipX, clipY, clipWidth, clipHeight);
        this.redraw = false;
      }
      
      break;
    }
  }

  /**
   * Works like drawFrameWithClip, but passes 0 as the x clip, clipWidth minus the sequence's x
   * offset as the width and 1 minus its y offset as the height; clipX and clipHeight are not used.
   */
  public final void drawFrameAligned(Graphics g, int x, int y, int sequence, int frame, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    switch (this.mode)
    {
    default: 
      break;
    case 0: 
    case 1: 
    case 3: 
      this.sheet.drawSprite(g, x, y, sequence, frame, 0, clipY, clipWidth - getOffsetX(sequence), 1 - getOffsetY(sequence));
      break;
    case 2: 
      if (!isFinished()) {
        this.sheet.drawSprite(g, x, y, sequence, frame, 0, clipY, clipWidth - getOffsetX(sequence), 1 - getOffsetY(sequence));
      }
      else if (this.redraw) {
        this.sheet.drawSprite(g, x, y, sequence, frame, 0, clipY, clipWidth - getOffsetX(sequence), 1 - getOffsetY(sequence));
        this.redraw = false;
      }
      
      break;
    }
  }
}
