/*
 * Plays levels through the Phone helper: each test starts on an empty record store, reaches a
 * level with startLevel, then lets ride answer the ride while assertions read the game's static
 * fields by name. The skip set handed to ride chooses which event numbers go unanswered and from
 * which tick. That choice decides whether a level ends perfect, loses lives one by one or ends at
 * once.
 */
package game;

import static org.junit.Assert.*;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Jobs 7, 8 and 9: a level played, lost and finished with the keys a player presses. */
public class LevelTest
{
  Phone phone;

  /**
   * Runs after each test, passed or failed, so the next test starts with this game ended; phone
   * stays null if start itself failed.
   */
  @After
  public void close() throws Exception
  {
    if (phone != null) phone.close();
  }

  @Test
  public void firstLevelPlayedRightIsPerfectAndOpensTheNext() throws Exception
  {
    phone = Phone.start();
    phone.startLevel(1);
    // An empty skip set answers every prompt and obstacle, so the ride goes on until the game
    // reaches state 10.
    phone.ride(Phone.events(), 0, () -> phone.num("state") == 10);
    short[] scores = (short[]) phone.get("Game.scores");
    assertTrue(phone.is("perfectBonus"));
    assertEquals(6, phone.num("crystals"));
    assertEquals("four crystals give a life", 4, phone.num("lives"));
    // Six crystals at 100, a 500 bonus and 500 for each of the four lives give 600 + 500 + 2000 =
    // 3100; the level's table keeps score / 100, so scores[1], its first slot, holds 31.
    assertEquals(6 * 100 + 500 + 4 * 500, phone.num("score"));
    assertEquals(1, phone.num("rank"));
    assertEquals(31, scores[1]);
    // scores[56 + level index] marks a perfect level, which Game.perfect[0] mirrors.
    assertEquals(1, scores[56]);
    assertTrue(((boolean[]) phone.get("Game.perfect"))[0]);
    assertEquals(1, phone.num("Game.count"));
    assertEquals(3, phone.num("currentTrack"));
    phone.press(Phone.DOWN);
    assertEquals("the score screen", 5, phone.num("state"));
    phone.press(Phone.DOWN);
    phone.waitFor("the level map", () -> phone.num("state") == 6);
    phone.waitFor("the next level's intro", () -> phone.num("state") == 16);
    assertEquals(23, phone.num("currentTrack"));
    assertEquals(1, phone.num("Game.selected"));
  }

  @Test
  public void unansweredObstaclesSlowTheRideOrCostLivesToGameOverAndRestart() throws Exception
  {
    phone = Phone.start();
    phone.startLevel(1);
    // The same set goes to all four rides below, and ride removes each event it lets pass, so
    // events 2 to 6 each go unanswered once over the whole test, from tick 104 on.
    Set<Integer> skip = Phone.events(2, 3, 4, 5, 6);
    phone.ride(skip, 104, () -> phone.num("tick") > 124);
    assertFalse("a boulder and a low ceiling lose the perfect bonus", phone.is("perfectBonus"));
    assertEquals(3, phone.num("lives"));
    phone.ride(skip, 104, () -> phone.num("state") == 7);
    assertEquals("a missed junction costs a life", 2, phone.num("lives"));
    int tick = phone.num("tick");
    phone.waitFor("play again", () -> phone.num("state") == 1);
    int resumed = phone.num("tick");
    // Either value is accepted, allowing a one-tick difference in where the reading of tick lands.
    assertTrue("play resumes 8 ticks back, " + resumed, resumed == tick - 8 || resumed == tick - 7);
    phone.ride(skip, 104, () -> phone.num("state") == 7);
    assertEquals("a falling ceiling costs a life", 1, phone.num("lives"));
    phone.ride(skip, 104, () -> phone.num("state") == 9);
    assertEquals(0, phone.num("deathType"));
    assertEquals(3, phone.num("optionPage"));
    // Restart from the game-over options starts the level over with full lives and the tick near
    // zero.
    phone.choose("Restart");
    phone.waitFor("the get-ready page", () -> phone.num("state") == 16);
    phone.press(Phone.SELECT);
    phone.waitFor("the ride again", () -> phone.num("state") == 1);
    assertEquals(3, phone.num("lives"));
    assertTrue(phone.num("tick") < 5);
  }

  @Test
  public void promptIgnoresAWrongKeyAndGoesOnAtTheRightOne() throws Exception
  {
    phone = Phone.start();
    phone.startLevel(1);
    // keyCounter above 1 is the same test ride uses before it answers a prompt.
    phone.waitFor("the JUMP! prompt", () -> phone.num("state") == 18 && phone.num("keyCounter") > 1);
    assertEquals(1, phone.num("pendingEvent"));
    // pendingEvent 1 maps to key '2' in ride's key table, so '8' is a wrong key and the prompt
    // stays.
    phone.press('8');
    assertEquals(18, phone.num("state"));
    phone.waitFor("the prompt again", () -> phone.num("keyCounter") > 1);
    phone.press('2');
    assertEquals(1, phone.num("state"));
    assertTrue("the key also jumps the boulder", phone.is("hitPending"));
  }

  @Test
  public void aBoulderOnLevelThreeEndsTheGameAtOnce() throws Exception
  {
    phone = Phone.start();
    phone.openLevels(2);
    phone.startLevel(3);
    // Only event 2 goes unanswered; on level three that one miss gives deathType 2 and leaves no
    // lives.
    phone.ride(Phone.events(2), 0, () -> phone.num("state") == 9);
    assertEquals(2, phone.num("deathType"));
    assertEquals(0, phone.num("lives"));
  }
}
