/*
 * Bird variant of Animation that loads a static four-frame array in its constructor but places no
 * frames there, so positionSprites must run before drawing; animate lowers frame 0 one pixel when
 * step is 0 and toggle is set.
 */
package game;

class BirdAnimation extends Animation
{
  static Sprite[] sprites ;


  public BirdAnimation()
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
  }



  public static void positionSprites()
  {
    sprites[0].setPosition(50,37);
    sprites[1].setPosition(50,38);
    sprites[2].setPosition(50,40);
    sprites[3].setPosition(49,43);
  }

  void animate()
  {
    if (active)
    {
      if (step==0)
      {
        if (toggle)
        {
          sprites[0].setPosition(50,38);
        }
      }
    }
  }
}
