/*
 * Holds a 1-bit gray image with its palette, size, position and visibility. drawToBuffer paints
 * into GameCanvas.bufferDirect four pixels right of x, while drawAt paints at exactly x,y through
 * GameCanvas.directGfx; both use the flags argument, not the field.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public class Sprite
  {
    int index;
    int flags;
    int posX;
    int posY;
    int width;
    int height;
    int frameX;
    int frameY;
    byte pixels[];
    byte palette[];
    boolean visible;


  public void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }


  public void setVisible(boolean visibility)
  {
    visible = visibility;
  }


  public int getX()
  {
    return posX;
  }


  public int getY()
  {
    return posY;
  }


  public void drawToBuffer(int x, int y, int flags)
  {
    GameCanvas.bufferDirect.drawPixels(pixels,palette,0,width,x+4,y,width,height,flags,DirectGraphics.TYPE_BYTE_1_GRAY);
  }


  public void drawAt(int x, int y, int flags)
  {
    GameCanvas.directGfx.drawPixels(pixels,palette,0,width,x,y,width,height,flags,DirectGraphics.TYPE_BYTE_1_GRAY);
  }

}
