/*
 * Flag variant of Animation whose constructor fills a shared static four-frame array and places
 * frames stepping left along nearly one row. animate lowers frame 0 by one pixel when step is 0
 * and toggle is set.
 */
package game;

class FlagAnimation extends Animation
{
  static Sprite[] sprites ;

  public FlagAnimation()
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
    sprites[0].setPosition(48,35);
    sprites[1].setPosition(46,34);
    sprites[2].setPosition(43,35);
    sprites[3].setPosition(39,34);
  }

  void animate()
  {
    if (active)
    {
      if (step==0)
      {
        if (toggle)
        {
          sprites[0].setPosition(48,36);
        }
      }
    }
  }
}
