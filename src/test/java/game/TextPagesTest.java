/*
 * Walks the text pages shown as state 12 and the Arcade intro, checking page index, page count and
 * track number after each key. Each test also checks where a page sequence leads when it ends: the
 * main menu, the ride or the level map.
 */
package game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 4, 5 and 6, and the locked Xtreme page: the text pages of the file h. */
public class TextPagesTest
{
  Phone phone;

  @After
  public void close() throws Exception
  {
    if (phone != null) phone.close();
  }

  @Test
  public void helpPagesOnAndBackAndReturnsToWhereItWasOpened() throws Exception
  {
    phone = Phone.start();
    phone.choose("Help");
    phone.waitFor("the help pages", () -> phone.num("state") == 12);
    assertEquals(0, phone.num("currentTrack"));
    assertEquals(4, phone.num("trackLength"));
    // DOWN and UP move through pages 0 to 3; a DOWN on the last page closes them.
    phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(2, phone.num("trackIndex"));
    phone.press(Phone.UP);
    assertEquals(1, phone.num("trackIndex"));
    phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(12, phone.num("state"));
    phone.press(Phone.DOWN);
    assertEquals("back in the menu", 0, phone.num("state"));
  }

  @Test
  public void arcadeRunsFromItsIntroThroughTheTitleToTheLevelMap() throws Exception
  {
    phone = Phone.start();
    // With two levels opened, index 2 is the level the map preselects.
    phone.openLevels(2);
    phone.choose("Arcade");
    assertEquals(13, phone.num("state"));
    assertEquals(2, phone.num("currentTrack"));
    phone.press(Phone.DOWN);
    assertEquals(1, phone.num("trackIndex"));
    phone.press(Phone.DOWN);
    assertEquals("the title picture", 17, phone.num("state"));
    phone.press(Phone.SELECT);
    assertEquals("the level map", 6, phone.num("state"));
    assertEquals(2, phone.num("Game.selected"));
    // '4' is refused because it lies past index 2, while '1' picks the first level.
    phone.press('4');
    assertEquals("past the first unfinished level", 2, phone.num("Game.selected"));
    phone.press('1');
    assertEquals(0, phone.num("Game.selected"));
  }

  @Test
  public void lockedXtremePagesEndInTheMainMenuAlsoAfterHelpFromPlay() throws Exception
  {
    phone = Phone.start();
    phone.startLevel(1);
    phone.choose("Help");
    phone.waitFor("the help pages", () -> phone.num("state") == 12);
    // The fourth DOWN steps past the last help page and back to the ride, which then keeps moving.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals("back in play", 1, phone.num("state"));
    int tick = phone.num("tick");
    phone.waitFor("the ride to go on", () -> phone.num("tick") > tick);
    phone.choose("Main menu");
    assertEquals(0, phone.num("state"));
    // On a fresh store Xtreme shows track 20 instead of a ride, and leaving its page goes to the
    // main menu even though Help was last opened from play.
    phone.choose("Xtreme");
    phone.waitFor("the locked page", () -> phone.num("state") == 12);
    assertEquals(20, phone.num("currentTrack"));
    phone.press(Phone.DOWN);
    assertEquals("back in the main menu", 0, phone.num("state"));
    assertTrue(phone.is("menuReady"));
  }
}
