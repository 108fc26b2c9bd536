package game;

/**
 * Signal animation whose frame positions depend on side: 1 moves the frames left, 2 moves them
 * right.
 */
class SignalAnimation extends Animation
{
  static Sprite[] sprites ;
  int side;


  /**
   * Creates empty sprites only; loadSprites must read their data before they are drawn.
   */
  public SignalAnimation()
  {
    Runtime.getRuntime().gc();
    active = false;
    repeat = false;
    sprites = new Sprite[4];
    for (int i=0; i<4; i++ )
    {
      sprites[i] = new Sprite();
    }


  }


  /**
   * Loads the frame data; positions are set by updateSprites.
   */
  static void loadSprites()
  {
    GameCanvas.readSprite(sprites[0]);
    GameCanvas.readSprite(sprites[1]);
    GameCanvas.readSprite(sprites[2]);
    GameCanvas.readSprite(sprites[3]);
  }


  /**
   * Sets the current frame's position each tick; any side other than 1 or 2 leaves the frames
   * where they are.
   */
  void updateSprites()
  {
    if (active)
    {
      if (side == 1)
      {
        switch (step)
        {
          case 0:
            if (toggle)
            {
              sprites[0].setPosition(40,34);
            }
            else
            {
              sprites[0].setPosition(40,33);
            }
            break;

          case 1:
            sprites[1].setPosition(30,33);
            break;

          case 2:
            sprites[2].setPosition(14,32);
            break;

          case 3:
            // The last frame starts left of the screen edge (x = -11).
            sprites[3].setPosition(-11,31);
            break;

          default:
        }
      }
      else
        if (side == 2)
        {
          switch (step)
          {
            case 0:
              if (toggle)
              {
                sprites[0].setPosition(52,35);
              }
              else
              {
                sprites[0].setPosition(53,36);
              }
              break;

            case 1:
              sprites[1].setPosition(55,34);
              break;

            case 2:
              sprites[2].setPosition(63,32);
              break;

            case 3:
              sprites[3].setPosition(71,31);
              break;

            default:

          }
        }
    }
  }
}
