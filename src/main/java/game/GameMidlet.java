/*
 * Connects the MIDlet lifecycle to one GameCanvas made in the constructor: startApp calls
 * onResume, pauseApp calls suspend, and destroyApp releases it before notifyDestroyed.
 */
package game;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
  static GameMidlet instance;
  static boolean started;
  static GameCanvas game;

  static long magicNumber=21742075L;


  protected void pauseApp()
  {
    game.suspend();
  }


  public GameMidlet()
  {
   System.gc();

   instance=this;
    game = new GameCanvas();
  }


  protected void startApp()
  {
    game.onResume();
  }


  public void destroyApp(boolean unconditional)
  {
    game.release();
    notifyDestroyed();
  }
}
