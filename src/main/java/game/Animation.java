/*
 * Drives a four-frame sprite sequence: advance, called once per tick, shows one frame and hides
 * the one before it, moveSprite shifts a frame, and draw paints the visible ones. Subclasses
 * supply their own static four-sprite arrays.
 */
package game;

class Animation
{
  boolean active;
  int step;
  boolean repeat;
  boolean toggle;

  public Animation()
  {

  }

  /**
   * Begins a run at frame 0; advance and moveSprite do nothing until active is set.
   */
  public void reset()
  {
    step = 0;
    repeat=false;
    active = true;
    toggle = false;
  }

  public void resetSprites(Sprite[] sprites)
  {
    active = false;
    step = 0;
    for (int i=0; i<4;i++)
    {
      sprites[i].setVisible(false);
    }
  }


  /**
   * From reset with repeat false: call 1 shows frame 0 and sets toggle, call 2 only moves step to
   * 1, calls 3 to 5 show frames 1 to 3 and hide each predecessor, call 6 hides frame 3, and call 7
   * deactivates and returns true. Every other call returns false, and so does call 7 when repeat
   * is set.
   */
  public boolean advance(Sprite[] sprites)
  {
    if (active)
    {
      if (step==4)
      {
        sprites[step-1].setVisible(false);
        step++;
        return false;
      }
      else
        if (step>4)
        {
          active = false;
          step = 0;
          if (repeat==false)
          {

            return true;
          }
          else
          {
            return false;
          }
        }
        else
        {
          if ((step<=0) && ((step>=1)||(toggle ==true)))
          {
            step+=1;
          }
          else
          {
            if (step < 4)
            {
              sprites[step].setVisible(true);
            }
            if (step>0)
            {
              sprites[step-1].setVisible(false);
              step+=1;
            }
          }

          if ((toggle ==false)&&(step<=0))
          {
            toggle=true;
          }
          else
          {
            toggle = false;
          }
          return false;
        }
    }
    else
    {
      return false;
    }
  }


  // shifts the current frame (in mode 1 the previous one) by (dx, dy)
  void moveSprite(int dy, int maxStep, int mode, int dx, Sprite[] sprites)
  {
    if (active)
    {
      int offset = 0;
      if (step<maxStep)
      {
        if (mode==1)
        {
          if (step ==0)
          {
            offset = 0;
          }
          else
          {
            offset = 1;
          }
        }
        else
        {
          offset = 0;
        }
        int tmpY =  sprites[step-offset].getY();
        int tmpX = sprites[step-offset].getX();
        sprites[step-offset].setPosition(tmpX+ dx,tmpY+dy);
      }
    }
  }



  /**
   * Draws at x+7 here, and Sprite.drawToBuffer adds 4 more, for an 11-pixel shift in total; y follows the
   * scroll.
   */
  void draw(Sprite[] spritesToScroll)
  {

      for (int i=0;i<4;i++)
      {
        if (spritesToScroll[i].visible)
        {
          spritesToScroll[i].drawToBuffer(spritesToScroll[i].posX+7, spritesToScroll[i].posY-GameCanvas.yOffset,0);
        }
      }

  }
}
