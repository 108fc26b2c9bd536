/*
 * Lamp variant of Animation with a shared static four-frame array and two layouts: positionLeft
 * fans the frames up and left, positionRight up and right. The constructor places nothing, so one
 * of them must run before drawing.
 */
package game;

class LampAnimation extends Animation
{
  static Sprite[] sprites ;


  public LampAnimation()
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


  public static void positionLeft()
  {
    sprites[0].setPosition(45,34);
    sprites[1].setPosition(38,30);
    sprites[2].setPosition(34,27);
    sprites[3].setPosition(20,23);
  }


  public static void positionRight()
  {
    sprites[0].setPosition(55,34);
    sprites[1].setPosition(58,30);
    sprites[2].setPosition(60,27);
    sprites[3].setPosition(69,23);
  }

}
