/*
 * Keeps the static state of the level-select screen and the stored score table, and loads sound
 * and resources. scores has 66 shorts: index 0 counts reached levels, level*5+1 to level*5+5 hold
 * the top five of each of eleven levels (divided by 100), and 56+i flags a perfect level i.
 * loadScores and saveScores move that array to and from eleven 12-byte records, restoreState
 * derives count, selected and perfect from it, and redraw paints ten slots once initialize has
 * loaded sprites and positions.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Game
{
  static int soundCount;
  static byte[][] soundData = null;
  static Sound sound = null;
  static short[] scores;
  static Sprite  spriteFrame = new Sprite();
  static Sprite  spriteBase = new Sprite();
  static Sprite  spriteHeader = new Sprite();
  static Sprite  spriteCursor = new Sprite();
  static int[][] positions;
  /**
   * Slot under the cursor; insertScore also uses it as the level whose scores it updates.
   */
  static byte selected;
  static int count;
  static boolean[] perfect;
  static boolean blink;


  /**
   * Reads one count byte, then for each tune a big-endian two-byte length and that many bytes;
   * length bytes 0x01 0x2C give 300. The shared Sound is built from the first tune, and if a
   * failure comes before that point, sound stays null.
   */
  static void loadMusic()
  {
    try
    {
      DataInputStream xInputStream = new DataInputStream(GameCanvas.owner.getClass().getResourceAsStream("/a/res/music.dat"));
      soundCount = (byte)xInputStream.read();
      soundData = new byte[soundCount][];
      for (int i=0; i<soundCount; i++)
      {
        short xCount = (short)(((xInputStream.read() & 0x00FF) << 0x0008) +
                               (xInputStream.read() & 0x00FF));
        soundData[i] = new byte[xCount];
        xInputStream.readFully(soundData[i],0,xCount);
      }
      sound = new Sound(soundData[0],
                        Sound.FORMAT_TONE);
      sound.setSoundListener(null);
      xInputStream.close();
      xInputStream = null;
      System.gc();
    }
    catch (Exception e)
    {
      System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + e);
    }
  }


  /**
   * The length header is little-endian: the first byte is made unsigned as the low byte and the
   * second is multiplied by 256, so 0x2C 0x01 give a 300-byte array. The result is null if opening
   * or reading the header fails.
   */
  static byte[] loadResource(String name)
  {
    byte[] xData = null;
    byte[] xLenData = new byte[2];
    DataInputStream xInputStream;
    try
    {
      xInputStream = new DataInputStream(GameCanvas.owner.getClass().getResourceAsStream(name));
      xInputStream.readFully(xLenData);
      int xLen1 = xLenData[0];
      if (xLen1<0)
      {
        xLen1 += 256;
      }
      xData = new byte[xLen1+(xLenData[1]*256)];
      xInputStream.readFully(xData);
      xInputStream.close();
    }
    catch (Exception e)
    {
      System.out.println("Exception: can't open " + name + "\n" + e);
    }
    return xData;
  }


  /**
   * Plays once only when sound is enabled: a playing tune is stopped before the shared Sound is
   * re-initialised with the new data, and vibration is stopped even if playback throws.
   */
  public static void playSound(byte[] xSoundData)
  {
    if (GameCanvas.soundEnabled == true)
    {
     try
     {
      if (sound.getState() == Sound.SOUND_PLAYING)
      {
        sound.stop();
      }
      sound.init(xSoundData,
                 Sound.FORMAT_TONE);
      sound.play(1);
      DeviceControl.stopVibra();
    }
    catch (Exception e)
    {

      System.out.println("fff");
    }

      DeviceControl.stopVibra();
    }
  }


  /**
   * Slots below count show the alert sprite if perfect, else the base sprite, and slots count to 9
   * show the empty frame. The cursor is placed two pixels up and left of the selected slot and
   * made visible only when blink is set, and blink flips each call, so repeated calls make it
   * flash.
   */
  static void redraw()
  {
    spriteHeader.drawAt(0,0,0);

    for (int i=0;i<count;i++)
    {
      if (perfect[i])
      {
        GameCanvas.alertSprite.drawAt(positions[i][0],positions[i][1],0);
      }
      else
      {
        spriteBase.drawAt(positions[i][0],positions[i][1],0);
      }
      if (selected == i)
      {
        if (blink == true)
        {
          spriteCursor.setPosition(positions[i][0]-2,positions[i][1]-2);
          spriteCursor.setVisible(true);
        }
        else
        {
          spriteCursor.setVisible(false);
        }
      }
    }

    for (int i=count;i<10;i++)
    {
      spriteFrame.drawAt(positions[i][0],positions[i][1],0);
      if (selected == i)
      {
        if (blink == true)
        {
          spriteCursor.setPosition(positions[i][0]-2,positions[i][1]-2);
          spriteCursor.setVisible(true);
        }
        else
        {
          spriteCursor.setVisible(false);
        }
      }
    }
    blink = !blink;
  }


  private static void initPositions()
  {
    positions[0][0] = 52;
    positions[0][1] = 46;
    positions[1][0] = 22;
    positions[1][1] = 48;
    positions[2][0] = 18;
    positions[2][1] = 37;
    positions[3][0] = 40;
    positions[3][1] = 31;
    positions[4][0] = 58;
    positions[4][1] = 29;
    positions[5][0] = 75;
    positions[5][1] = 27;
    positions[6][0] = 74;
    positions[6][1] = 12;
    positions[7][0] = 53;
    positions[7][1] = 19;
    positions[8][0] = 33;
    positions[8][1] = 10;
    positions[9][0] = 16;
    positions[9][1] = 14;
  }


  /**
   * Must run before redraw: allocates slot positions and perfect flags and loads the four screen
   * sprites.
   */
  static void initialize()
  {
    positions = new int[10][2];
    initPositions();
    perfect = new boolean[10];
    blink = true;
    for (int i=0; i<10; i++)
    {
      perfect[i] = false;
    }
    GameCanvas.readSprite(spriteHeader);
    GameCanvas.readSprite(spriteCursor);
    GameCanvas.readSprite(spriteBase);
    GameCanvas.readSprite(spriteFrame);
  }


  /**
   * selected may reach count, the first unreached slot, but never passes 9; with count 3 it stops
   * at 3.
   */
  static void selectNext()
  {
    if ((selected < count) && (selected<9))
    {
      selected++;
      redraw();
    }
  }


  static void selectPrevious()
  {
    if (selected > 0)
    {
      selected--;
      redraw();
    }
  }


  /**
   * The cursor starts on the first unreached slot, capped at 9 once all ten are reached. A flag
   * value other than 0 or 1 leaves perfect[i] as it was.
   */
  public static void restoreState()
  {
    count = scores[0];
    if (count < 10)
    {
      selected = (byte)count;
    }
    else
    {
      selected = 9;
    }

    for (int i=0; i<10; i++)
    {
      if (scores[56+i] == 0)
      {
        perfect[i] = false;
      }
      else
      {
        if (scores[56+i] == 1)
        {
          perfect[i] = true;
        }
      }
    }
  }


  /**
   * Unlocks the next slot only when the cursor is on the first unreached level and at most nine
   * are reached, then writes count into scores[0]; only saveScores writes it to storage.
   */
  static void saveLevel()
  {
    try
    {
      if ((count <= 9) && (selected == count))
      {
        count++;
      }
      scores[0] = (byte)count;
    }
    catch (Exception e)
    {
      GameCanvas.lastError = e.toString();
    }
  }


  /**
   * Rank is the first of the level's five entries the score equals or beats (setting i to 6 ends
   * the search); lower entries shift down, the fifth is dropped, and rank stays 0 if none is
   * beaten. Entries 50,40,30,20,10 and score 3500 give 35, rank 3, then 50,40,35,30,20.
   */
  static void insertScore()
  {
    // Scores are stored divided by 100 to fit in a short, and drawHighscores multiplies them back.
    int score = GameCanvas.score/100;
    try
    {
      GameCanvas.rank = 0;
      for (int i=1; i<6; i++)
      {
        if (score >= scores[(selected*5)+i])
        {
          GameCanvas.rank = i;
          i = 6;
        }
      }

      if (GameCanvas.rank > 0)
      {
        for (int i=5; i>GameCanvas.rank; i--)
        {
          scores[(selected*5)+i] = scores[(selected*5)+(i-1)];
        }
        scores[(selected*5)+GameCanvas.rank] = (short)score;
      }
    }
    catch (Exception e)
    {
      GameCanvas.lastError = e.toString();
    }
  }


  /**
   * Zeroes all 66 entries, then reads eleven records; record n holds six little-endian shorts for
   * scores[(n-1)*6] onward, each byte made unsigned, so 0x2C 0x01 gives 300. With create false a
   * missing store throws, leaving scores zeroed.
   */
  static void loadScores()
  {
    RecordStore xRS = null;
    RecordEnumeration xRE = null;
    try
    {
      byte[][] tmp = new byte[11][12];
      for (int i=0; i <66; i++)
      {
        scores[i] = 0;
      }
      xRS = RecordStore.openRecordStore("RailRider",
                                        false);
      xRE = xRS.enumerateRecords(null,
                                                   null,
                                                   false);
      if (xRE.hasNextElement() == true)
      {
        for (int i=0; i<11; i++)
        {
          int index = xRE.nextRecordId();
          tmp[index-1] = xRS.getRecord(index);
          for (int j = 0; j <6; j++)
          {
            short lsb = tmp[index-1][(j*2)];
            if (lsb < 0)
            {
              lsb+=256;
            }
            short msb = tmp[index-1][(j*2)+1];
            if (msb < 0)
            {
              msb+=256;
            }
            scores[((index-1)*6)+j] = (short)((msb*256)+lsb);
          }
        }
      }
      xRE.destroy();
      xRE = null;
      xRS.closeRecordStore();
      xRS = null;
      tmp = null;
      System.gc();
    }
    catch (Exception e)
    {
      GameCanvas.lastError = e.toString();
      // A failed read still closes the store it opened.
      try
      {
        xRE.destroy();
        xRS.closeRecordStore();
      }
      catch (Exception x)
      {
      }
    }
  }


  /**
   * Packs each entry as low byte then high byte into eleven 12-byte records. Existing records are
   * overwritten by ID, which must run 1 to 11; an empty store gets eleven new records. Returns
   * false on any exception after trying to close the store.
   */
  static boolean saveScores()
  {
    RecordStore xRS = null;
    try
    {
      byte[][] tmp = new byte[11][12];

      for (int i=0; i<11; i++)
      {
        for (int j = 0; j <6; j++)
        {
          tmp[i][(j*2)] = (byte)(scores[(i*6)+j] & 0xFF);
          tmp[i][(j*2)+1] = (byte)(scores[(i*6)+j]/256);
        }
      }
      xRS = RecordStore.openRecordStore("RailRider", true);
      RecordEnumeration xRE = xRS.enumerateRecords(null,
                                                   null,
                                                   false);

      if(xRE.hasNextElement()==true)
      {
        for (int i=0; i< 11; i++)
        {
          int index = xRE.nextRecordId();
          xRS.setRecord(index,
                        tmp[index-1],
                        0,
                        12);
        }
      }
      else
      {
        for (int i=0; i< 11; i++)
        {
          xRS.addRecord(tmp[i],
                        0,
                        12);
        }
      }
      xRE.destroy();
      xRS.closeRecordStore();
      xRS = null;
      tmp = null;
      System.gc();
      return true;
    }
    catch (Exception e)
    {
      try
      {
        xRS.closeRecordStore();
      }
      catch (Exception x)
      {
      }
      return false;
    }
  }


  /**
   * Shows the five entries of levelIndex multiplied back by 100: rank 1 alone on the top row,
   * ranks 2 to 5 in two columns below. The cursor, six pixels left of a rank's digit, appears only
   * when levelIndex equals selectedIndex.
   */
  static void drawHighscores()
  {
    // draw the background image
    GameCanvas.drawBoard();

    // mark a newly entered highscore with the cursor

    if (GameCanvas.rank==1)
    {
      if (GameCanvas.levelIndex == GameCanvas.selectedIndex)
      {
        GameCanvas.cursorSprite.drawAt(26,30,0);
      }
    }
    GameCanvas.drawString("1",32,30);
    String scoreStr = ""+(100*scores[(GameCanvas.levelIndex*5)+1]);
    GameCanvas.drawString(scoreStr,43,30);

    if (GameCanvas.rank==2)
    {
      if (GameCanvas.levelIndex == GameCanvas.selectedIndex)
      {
        GameCanvas.cursorSprite.drawAt(5,40,0);
      }
    }
    GameCanvas.drawString("2",11,40);

    scoreStr = ""+(100*scores[(GameCanvas.levelIndex*5)+2]);
    GameCanvas.drawString(scoreStr,22,40);

    if (GameCanvas.rank==3)
    {
      if (GameCanvas.levelIndex == GameCanvas.selectedIndex)
      {
        GameCanvas.cursorSprite.drawAt(51,40,0);
      }
    }

    GameCanvas.drawString("3",57,40);
    scoreStr = ""+(100*scores[(GameCanvas.levelIndex*5)+3]);
    GameCanvas.drawString(scoreStr,68,40);

    if (GameCanvas.rank==4)
    {
      if (GameCanvas.levelIndex == GameCanvas.selectedIndex)
      {
        GameCanvas.cursorSprite.drawAt(5,50,0);
      }
    }

    GameCanvas.drawString("4",11,50);
    scoreStr = ""+(100*scores[(GameCanvas.levelIndex*5)+4]);
    GameCanvas.drawString(scoreStr,22,50);

    if (GameCanvas.rank==5)
    {
      if (GameCanvas.levelIndex == GameCanvas.selectedIndex)
      {
        GameCanvas.cursorSprite.drawAt(51,50,0);
      }
    }

    GameCanvas.drawString("5",58,50);
    scoreStr  = ""+(100*scores[GameCanvas.levelIndex*5+5]);
    GameCanvas.drawString(scoreStr,68,50);
    
    // levelStr will indicate the level name in the top.
    
    String levelStr = "";
    // Indices 0 to 9 are shown numbered from 1; index 10, the eleventh score table, gets its own
    // title.
    if (GameCanvas.levelIndex < 10)
    {
      levelStr = "LEVEL "+(GameCanvas.levelIndex+1);
      GameCanvas.drawString(levelStr,32,8);
    }
    else
    {
      levelStr = "XTREME LEVEL";
      GameCanvas.drawString(levelStr,26,8);
    }
 
  }
}
