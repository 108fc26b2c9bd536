package game;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Five-frame effect that draws one frame per step() call, then stops on the call after the last
 * frame.
 */
class Explosion
{
  boolean running;
  Sprite[] sprites   ;
  byte index;
  boolean mirrored;
  boolean flipped;
  public Explosion()
  {
    mirrored = false;
    flipped=false;
    if (!flipped)
    {
      // The array is left empty; load must run before step, or drawing throws.
      sprites = new Sprite[5];
    }
  }

  public void load()
  {
    for (int i=0; i<5; i++ )
    {
      sprites[i] = new Sprite();
      // Reads one sprite per frame, in order, from the shared sprite stream.
      GameCanvas.readSprite(sprites[i]);
    }
  }

  public void start()
  {
    running = true;
    index = 0;
  }

  public void step()
  {
    if (!running)
    {
      return ;
    }
    // Index 5 marks the end: no frame is drawn, and the effect stops.
    if (index >=5)
    {
      running = false;
    }
    else
    {
      if (mirrored)
      {
        // Mirrored frames take their position from the per-frame offset table.
        sprites[index].drawToBuffer(GameCanvas.explosionOffsets[index][0]+8,GameCanvas.explosionOffsets[index][1]-GameCanvas.yOffset,0);
      }
      else
        if (flipped)
        {
          // Draws the frames of the other explosion flipped horizontally instead of this one's own
          // frames.
          GameCanvas.explosionB.sprites[index].drawToBuffer(11,0-GameCanvas.yOffset,DirectGraphics.FLIP_HORIZONTAL);
        }
        else
        {
          sprites[index].drawToBuffer(11,0-GameCanvas.yOffset, 0 );
        }
      index++;
    }
  }
}
