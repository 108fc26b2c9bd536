/*
 * Dog variant of Animation whose constructor fills a shared static four-frame array and places
 * frames rising steeply to the left, the last at y -17. animate lowers frame 0 by one pixel when
 * step is 0 and toggle is set.
 */
package game;

class DogAnimation extends Animation
{
  static Sprite[] sprites ;


  public DogAnimation()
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
    sprites[0].setPosition(48,27);
    sprites[1].setPosition(46,21);
    sprites[2].setPosition(39,2);
    sprites[3].setPosition(31,-17);
  }

  void animate()
  {
    if (active)
    {
      if (step==0)
      {
        if (toggle)
        {
          sprites[0].setPosition(48,28);
        }
      }
    }
  }
}
