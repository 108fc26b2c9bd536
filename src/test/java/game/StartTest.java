/*
 * Checks the start-up load, the options menu, the sound switch and the MIDlet's life cycle, each
 * on a phone started with an empty record store. checkSprites walks the game's fields by
 * reflection, counting each Sprite and checking its pixel data against its size. The other tests
 * press keys or call the emulator's MIDlet access directly, then read the game's static flags.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 3 and 13: the start, the options menu, sound, and the MIDlet's life cycle. */
public class StartTest
{
  Phone phone;

  @After
  public void close() throws Exception
  {
    if (phone != null) phone.close();
  }

  /** Counts the sprites that a class holds, each checked for the size it was read at. */
  private int checkSprites(Object holder, Class<?> type) throws Exception
  {
    int count = 0;
    for (Field f : type.getDeclaredFields())
    {
      // With no holder only static fields can be read; instance fields are reached through the
      // objects that hold them.
      if (holder == null && !Modifier.isStatic(f.getModifiers())) continue;
      f.setAccessible(true);
      Object value = f.get(holder);
      // A single value is wrapped so arrays and plain fields share one loop; null entries are
      // skipped.
      Object[] items = value instanceof Object[] ? (Object[]) value : new Object[] {value};
      for (Object item : items)
      {
        if (item == null) continue;
        if (item.getClass().getName().equals("game.Sprite"))
        {
          int width = phone.num(item, "width");
          byte[] pixels = (byte[]) phone.get(item, "pixels");
          assertTrue(f.getName() + " has a size", width > 0 && pixels != null && pixels.length > 0);
          // Sprites use one bit a pixel, so a 16 by 8 sprite needs 128 / 8 = 16 bytes.
          assertEquals(f.getName(), width * phone.num(item, "height") / 8, pixels.length);
          count++;
        }
        else if (item.getClass().getName().startsWith("game.") && !item.getClass().getName().equals("game.GameCanvas"))
        {
          // Other game objects are walked for their own declared fields, with GameCanvas left out
          // so the walk does not run through the canvas again; subclasses of game.Animation also
          // have their class's static fields counted.
          count += checkSprites(item, item.getClass());
          if (item.getClass().getSuperclass().getName().equals("game.Animation"))
            count += checkSprites(null, item.getClass());
        }
      }
    }
    return count;
  }

  @Test
  public void startLoadsEverySpriteToTheMainMenu() throws Exception
  {
    phone = Phone.start();
    // restart waits for loadStep above 24, and a finished load stops at 25.
    assertEquals(25, phone.num("loadStep"));
    // Static sprites, the explosions' frames and the animations' frames: 30 + 65 read, the
    // animation classes' static frames counted once a holder.
    assertTrue(checkSprites(null, phone.type("GameCanvas")) + checkSprites(null, phone.type("Game")) >= 95);
    // The font sprite's palette is 49 × 7 = 343 bytes long.
    assertEquals(49 * 7, ((byte[]) phone.get(phone.get("fontSprite"), "palette")).length);
  }

  @Test
  public void optionsMenuOpensWrapsAndRunsAnEntry() throws Exception
  {
    phone = Phone.start();
    // SELECT on the main menu opens the options with the cursor on the first entry.
    phone.press(Phone.SELECT);
    assertTrue(phone.is("optionsOpen"));
    assertEquals("Arcade", phone.option());
    // The cursor wraps both ways: UP from Arcade reaches Exit, and four DOWNs from Exit come round
    // to Highscores.
    phone.press(Phone.UP);
    assertEquals("Exit", phone.option());
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals("Highscores", phone.option());
    phone.press(Phone.SELECT);
    assertFalse(phone.is("optionsOpen"));
    assertEquals(4, phone.num("state"));
  }

  @Test
  public void soundEntrySwapsItsLabelAndSilencesTunes() throws Exception
  {
    phone = Phone.start();
    // Sound is one shared object, so its state shows whether playSound started a tune.
    Object sound = phone.get("Game.sound");
    byte[][] tunes = (byte[][]) phone.get("Game.soundData");
    phone.choose("Sound is on");
    assertFalse(phone.is("soundEnabled"));
    assertTrue(phone.is("optionsOpen"));
    assertEquals("Sound is off", phone.option());
    // The stub reports SOUND_PLAYING as 0; stopping first means a 0 afterwards can only come from
    // the playSound call that follows.
    sound.getClass().getMethod("stop").invoke(sound);
    phone.call("Game", "playSound", (Object) tunes[1]);
    assertNotEquals(0, sound.getClass().getMethod("getState").invoke(sound));
    // The options stay open, so SELECT hits the same entry, now labelled Sound is off, and turns
    // sound back on.
    phone.press(Phone.SELECT);
    assertTrue(phone.is("soundEnabled"));
    phone.call("Game", "playSound", (Object) tunes[1]);
    assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
  }

  @Test
  public void pauseAndResumeStopAndRestartTheRideAndThePhoneClosesTheGame() throws Exception
  {
    phone = Phone.start();
    phone.startLevel(1);
    phone.waitFor("the ride to move", () -> phone.num("tick") > 2);
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    // The first sleep lets a frame already in progress finish before the tick is read; the second
    // shows that no tick passes while paused.
    Thread.sleep(300);
    int tick = phone.num("tick");
    Thread.sleep(1000);
    assertEquals(tick, phone.num("tick"));
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    // The ride goes on well past the frame drawn at the resume, to the level's first prompt.
    phone.waitFor("the first prompt", () -> phone.num("state") == 18);
    // destroyApp clears running at once, while the MIDlet leaves MIDletBridge later, so that is
    // waited for.
    MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
    assertFalse(phone.is("running"));
    phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
  }

  @Test
  public void exitEndsTheGameThreadAndTheMidlet() throws Exception
  {
    phone = Phone.start();
    // Exit from the options ends the game the same way, with no emulator call.
    phone.choose("Exit");
    assertFalse(phone.is("running"));
    phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
  }
}
