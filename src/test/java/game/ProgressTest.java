/*
 * Checks what the game keeps in its record store and how it ranks scores. Game.scores is read as
 * one short array: scores[0] holds Game.count, each level's five-entry table starts at 1 + 5 ×
 * level index, and scores[56 + index] marks a perfect level. The tests write that array directly,
 * save or insert through Game's static methods called by reflection, and read it back after a
 * restart. The Xtreme tests first open all ten levels by rewriting the record store.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 10, 11 and 12: highscores, saved progress and Xtreme. */
public class ProgressTest
{
  Phone phone;

  @After
  public void close() throws Exception
  {
    if (phone != null) phone.close();
  }

  @Test
  public void scoresAndOpenLevelsComeBackAtTheNextStart() throws Exception
  {
    phone = Phone.start();
    short[] scores = (short[]) phone.get("Game.scores");
    // scores[56 + 1] sets perfect[1]; after the restart all four values have to come back from the
    // store.
    scores[0] = 3;
    scores[56 + 1] = 1;
    scores[6] = 42;
    scores[55] = 7;
    assertTrue((Boolean) phone.call("Game", "saveScores"));
    phone.close();
    // restart, unlike start, keeps the files under target/phone, so the record store written by
    // saveScores is read again.
    phone = Phone.restart();
    scores = (short[]) phone.get("Game.scores");
    assertEquals(42, scores[6]);
    assertEquals(7, scores[55]);
    assertEquals(3, phone.num("Game.count"));
    assertTrue(((boolean[]) phone.get("Game.perfect"))[1]);
    assertFalse(((boolean[]) phone.get("Game.perfect"))[0]);
    phone.choose("Arcade");
    while (phone.num("state") == 13) phone.press(Phone.DOWN);
    phone.press(Phone.SELECT);
    assertEquals("the level map", 6, phone.num("state"));
    // With count 3 the map takes '4' (index 3) but refuses '5', which lies past it.
    phone.press('4');
    assertEquals(3, phone.num("Game.selected"));
    phone.press('5');
    assertEquals(3, phone.num("Game.selected"));
  }

  @Test
  public void insertScoreAndSaveLevelRules() throws Exception
  {
    phone = Phone.start();
    short[] scores = (short[]) phone.get("Game.scores");
    short[] table = {50, 40, 30, 20, 10};
    System.arraycopy(table, 0, scores, 6, 5);
    // Level index 1 uses scores[6..10]; 3000 becomes 30, equal to the third entry, so it goes in
    // above it at rank 3 and the 10 drops off the end.
    phone.set("Game.selected", (byte) 1);
    phone.set("score", 3000);
    phone.call("Game", "insertScore");
    assertEquals("a tie goes above the old score", 3, phone.num("rank"));
    assertArrayEquals(new short[] {50, 40, 30, 30, 20}, java.util.Arrays.copyOfRange(scores, 6, 11));
    // 1900 becomes 19, below the last entry 20, so rank is 0 and the table is left as it was.
    phone.set("score", 1900);
    phone.call("Game", "insertScore");
    assertEquals("below all five enters nothing", 0, phone.num("rank"));
    assertArrayEquals(new short[] {50, 40, 30, 30, 20}, java.util.Arrays.copyOfRange(scores, 6, 11));

    // A played level below count leaves count alone; index 3 with count 3 raises count to 4 and
    // writes it to scores[0] as well.
    phone.set("Game.count", 3);
    phone.call("Game", "saveLevel");
    assertEquals("an older level opens nothing", 3, phone.num("Game.count"));
    phone.set("Game.selected", (byte) 3);
    phone.call("Game", "saveLevel");
    assertEquals(4, phone.num("Game.count"));
    assertEquals(4, scores[0]);
    // At ten the count stays, even with level index 10 played.
    phone.set("Game.count", 10);
    phone.set("Game.selected", (byte) 10);
    phone.call("Game", "saveLevel");
    assertEquals("never past ten", 10, phone.num("Game.count"));
  }

  /** Opens all ten levels through the record store and starts the Xtreme ride. */
  private void startXtreme() throws Exception
  {
    phone = Phone.start();
    // Ten open levels make Xtreme playable; its get-ready page shows track 32.
    phone.openLevels(10);
    phone.choose("Xtreme");
    phone.waitFor("the Xtreme get-ready page", () -> phone.num("state") == 16);
    assertEquals(32, phone.num("currentTrack"));
    phone.press(Phone.SELECT);
    phone.waitFor("the ride", () -> phone.num("state") == 1);
  }

  /** Lets every obstacle pass until the ride is over. */
  private void loseTheRide() throws Exception
  {
    // These nine event numbers are all those in ride's obstacle table, so each obstacle and
    // junction is let pass once.
    phone.ride(Phone.events(1, 2, 3, 4, 5, 6, 7, 12, 13), 0, () -> phone.num("state") == 9);
  }

  @Test
  public void xtremeRideScoresIntoItsTableWhichTheHighscoresMark() throws Exception
  {
    startXtreme();
    loseTheRide();
    assertEquals(0, phone.num("tick"));
    phone.press(Phone.DOWN);
    assertEquals("the score screen", 5, phone.num("state"));
    // Xtreme plays as level index 10, whose table starts at scores[1 + 5 × 10] = 51.
    short[] scores = (short[]) phone.get("Game.scores");
    // Three lives kept, plus any crystal the ride took before its deadly miss (seen on a slow run).
    assertEquals(1500 / 100 + phone.num("crystals"), scores[51]);
    assertEquals(1, phone.num("rank"));
    phone.press(Phone.DOWN);
    assertEquals(0, phone.num("state"));

    phone.choose("Highscores");
    assertEquals(4, phone.num("state"));
    assertEquals("the table of the level played", 10, phone.num("levelIndex"));
    // The newest entry's row is drawn white at this pixel; the other table shows something else
    // there.
    assertEquals("the newest entry is marked", 0xFFFFFF, phone.pixel(28, 33));
    // The table index wraps: DOWN from 10 gives 0, and two UPs from 0 give 10, then 9.
    phone.press(Phone.DOWN);
    assertEquals(0, phone.num("levelIndex"));
    assertNotEquals(0xFFFFFF, phone.pixel(28, 33));
    phone.press(Phone.UP, Phone.UP);
    assertEquals(9, phone.num("levelIndex"));
    phone.press(Phone.SOFT);
    assertEquals(0, phone.num("state"));
  }

  @Test
  public void aStoreThatCannotBeWrittenShowsNotEnoughSpaceAndAKeyGoesOn() throws Exception
  {
    startXtreme();
    RecordStore store = RecordStore.openRecordStore("RailRider", false);
    // Deleting records 2 to 11 leaves the store unable to take the save at the ride's end, which
    // the game reports as state 32.
    for (int id = 2; id <= 11; id++) store.deleteRecord(id);
    store.closeRecordStore();
    loseTheRide();
    phone.press(Phone.DOWN);
    assertEquals("NOT ENOUGH SPACE", 32, phone.num("state"));
    phone.press(Phone.DOWN);
    assertEquals("the score screen", 5, phone.num("state"));
    phone.close();

    // launch rather than restart, since restart waits for the main menu while this start, on the
    // same damaged store, first shows state 31.
    phone = Phone.launch();
    phone.waitFor("NOT ENOUGH SPACE at the start", () -> phone.num("state") == 31);
    phone.press(Phone.DOWN);
    phone.waitFor("the main menu", () -> phone.num("state") == 0);
  }
}
