// Stand-in for the phone's Nokia UI API: the pixel-level drawing calls the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 0x2000;
  int TYPE_BYTE_1_GRAY = 1;

  void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
