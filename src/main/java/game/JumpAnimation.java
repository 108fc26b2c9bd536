/*
 * Jump variant of Animation whose constructor fills a shared static four-frame array and places
 * frames stepping left at about the same height. animate lowers frame 0 by one pixel when step is
 * 0 and toggle is set.
 */
package game;

class JumpAnimation extends Animation
{
  static Sprite[] sprites ;



  public JumpAnimation()
  {
    active = false;
    repeat = false;
    sprites = new Sprite[4];
    for (int i=0; i<4; i++ )
    {
      sprites[i] = new Sprite();
    }
    GameCanvas.readSprite(sprites[0]);
    GameCanvas.readSprite(sprites[1]);
    GameCanvas.readSprite(sprites[2]);
    GameCanvas.readSprite(sprites[3]);
    positionSprites();
  }



  public static void positionSprites()
  {
    sprites[0].setPosition(43,37);
    sprites[1].setPosition(40,38);
    sprites[2].setPosition(34,38);
    sprites[3].setPosition(29,38);
  }

  void animate()
  {
    if (active)
    {
      if (step==0)
      {
        if (toggle)
        {
          sprites[0].setPosition(43,38);
        }
      }
    }
  }
}
