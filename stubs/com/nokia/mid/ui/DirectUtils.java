// Stand-in for the phone's Nokia UI API: a DirectGraphics that draws on a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      // One bit a pixel, most significant bit leftmost: pixel bit 1 is black, mask bit 1 opaque.
      public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
      {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
          for (int column = 0; column < width; column++)
          {
            int bit = offset + row * scanlength + column;
            if (transparencyMask != null && !isSet(transparencyMask, bit))
            {
              continue;
            }
            int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - column : column;
            rgb[row * width + target] = isSet(pixels, bit) ? 0xFF000000 : 0xFFFFFFFF;
          }
        }
        // The phone clips what falls outside; MicroEmulator's drawRGB would throw instead.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top)
        {
          g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
        }
      }

      // manipulation is ignored here, so flips are lost; Nokia's DirectGraphics applies them.
      public void drawImage(Image img, int x, int y, int anchor, int manipulation)
      {
        g.drawImage(img, x, y, anchor);
      }
    };
  }

  private static boolean isSet(byte[] bits, int bit)
  {
    return ((bits[bit >> 3] >> (7 - (bit & 7))) & 1) != 0;
  }
}
