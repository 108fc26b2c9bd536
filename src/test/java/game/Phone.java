package game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game in MicroEmulator's Headless mode inside the test JVM, presses the phone's keys
 * and reads the game's state from the MIDlet's own class loader.
 */
class Phone
{
  static final int UP = -1, DOWN = -2, SELECT = -5, SOFT = -7;

  final MIDlet midlet;

  private Phone(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  // The phone keeps its record store in files under this folder, as it does between runs.
  static final File HOME = new File("target/phone");

  static
  {
    // This is set in the static block so it is in place before Headless first starts and lays out
    // its files under HOME.
    System.setProperty("user.home", HOME.getAbsolutePath());
  }

  /** Starts the game on a phone with an empty record store and waits for the main menu. */
  static Phone start() throws Exception
  {
    // Deleting HOME gives each test an empty record store.
    delete(HOME);
    return restart();
  }

  private static void delete(File file)
  {
    File[] files = file.listFiles();
    // listFiles gives null for a plain file or a missing folder, and that ends the recursion.
    if (files != null) for (File f : files) delete(f);
    file.delete();
  }

  /** Starts the game again on the same phone, its record store kept. */
  static Phone restart() throws Exception
  {
    Phone phone = launch();
    // State 0 alone is not enough; StartTest expects loadStep 25 once loading is done.
    phone.waitFor("the main menu", () -> phone.num("state") == 0 && phone.num("loadStep") > 24);
    return phone;
  }

  static Phone launch() throws Exception
  {
    // The MIDlet that was current before, so a leftover from an earlier test is not taken for the
    // new one.
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    // The arguments give a file record store and a 96 x 65 screen.
    Headless.main(new String[] {"--rms", "file", "--resizableDevice", "96", "65", "game.GameMidlet"});
    long end = System.currentTimeMillis() + 10000;
    while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameMidlet"))
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      Thread.sleep(10);
    }
    return new Phone(MIDletBridge.getCurrentMIDlet());
  }

  Class<?> type(String name) throws ClassNotFoundException
  {
    // The class is loaded through the MIDlet's loader, so its static fields are the ones the
    // running game uses.
    return Class.forName("game." + name, true, midlet.getClass().getClassLoader());
  }

  private Field field(String name) throws Exception
  {
    int dot = name.indexOf('.');
    // With no dot, dot is -1 and substring(dot + 1) is the whole name, read from GameCanvas.
    Field f = type(dot < 0 ? "GameCanvas" : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
    f.setAccessible(true);
    return f;
  }

  /** A static field, "field" of GameCanvas or "Class.field". */
  Object get(String name)
  {
    try { return field(name).get(null); } catch (Exception e) { throw new RuntimeException(e); }
  }

  /** A field of one of the game's objects. */
  Object get(Object holder, String name)
  {
    try
    {
      // The search walks up the superclasses; a name found in none reaches a null class and fails
      // as a wrapped NullPointerException.
      for (Class<?> c = holder.getClass(); ; c = c.getSuperclass())
      {
        for (Field f : c.getDeclaredFields())
        {
          if (f.getName().equals(name))
          {
            f.setAccessible(true);
            return f.get(holder);
          }
        }
      }
    }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  int num(Object holder, String name)
  {
    return ((Number) get(holder, name)).intValue();
  }

  int num(String name)
  {
    Object value = get(name);
    // A boolean reads as 1 or 0, so is() works on flags and numbers alike.
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  boolean is(String name)
  {
    return num(name) != 0;
  }

  void set(String name, Object value)
  {
    try { field(name).set(null, value); } catch (Exception e) { throw new RuntimeException(e); }
  }

  /** Calls a static method of the game by its name. */
  Object call(String className, String method, Object... args) throws Exception
  {
    for (Method m : type(className).getDeclaredMethods())
    {
      // Matching is by name and argument count only; among overloads with the same count, which
      // one is called is not fixed.
      if (m.getName().equals(method) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  void press(int... keys) throws InterruptedException
  {
    for (int key : keys)
    {
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
      // Keys are spaced 60 ms apart.
      Thread.sleep(60);
    }
  }

  void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what + ", state " + num("state"));
      Thread.sleep(5);
    }
  }

  /** The colour of a pixel on the phone's screen, 0xRRGGBB. */
  int pixel(int x, int y)
  {
    int[] argb = new int[1];
    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
    // Alpha is dropped so callers compare plain 0xRRGGBB values.
    return argb[0] & 0xFFFFFF;
  }

  /** The label of the options menu entry under the cursor. */
  String option()
  {
    byte[][] options = (byte[][]) get("menuOptions");
    // menuOptions holds, for each page, indexes into menuLabels.
    return ((String[]) get("menuLabels"))[options[num("optionPage")][num("optionIndex")]];
  }

  /** Opens the options menu and selects the entry with this label. */
  void choose(String label) throws InterruptedException
  {
    if (!is("optionsOpen")) press(SOFT);
    waitFor("the options menu", () -> is("optionsOpen"));
    // The cursor moves at most 8 times; if the label is not found, SELECT runs the entry where the
    // cursor stopped.
    for (int i = 0; i < 8 && !option().equals(label); i++) press(DOWN);
    press(SELECT);
  }

  /** Opens levels through the phone's record store, as a saved game does, and has the game read it. */
  void openLevels(int count) throws Exception
  {
    // Opening with false fails if the game has not yet created the store.
    RecordStore store = RecordStore.openRecordStore("RailRider", false);
    byte[] first = store.getRecord(1);
    // Byte 0 of record 1 is the open-level count.
    first[0] = (byte) count;
    store.setRecord(1, first, 0, 12);
    store.closeRecordStore();
    // The game reads the store again here; without these calls the change shows only at the next
    // start.
    call("Game", "loadScores");
    call("Game", "restoreState");
  }

  /** From the main menu through Arcade's pages and the level map to the start of play. */
  void startLevel(int digit) throws Exception
  {
    choose("Arcade");
    while (num("state") == 13) press(DOWN);
    waitFor("the title picture", () -> num("state") == 17);
    press(SELECT);
    waitFor("the level map", () -> num("state") == 6);
    // The digit keys 1 to 9 pick level indexes 0 to 8, and level 10 is keyed as '0' (10 % 10) and
    // gives index 9.
    press(digit % 10 + '0');
    assertEquals(digit - 1, num("Game.selected"));
    choose("Start");
    while (num("state") == 15) press(DOWN);
    waitFor("the get-ready page", () -> num("state") == 16);
    press(SELECT);
    waitFor("the ride", () -> num("state") == 1);
  }

  // What the ride shows: the animation (or junction flag), its event and the key that answers it.
  private static final String[][] OBSTACLES = {
    {"birdAnim", "2", "2"}, {"dogAnim", "3", "8"}, {"carAnim", "4", "8"}, {"jumpAnim", "5", "2"},
    {"flagAnim", "13", "2"}, {"signalLeft", "1", "4"}, {"signalRight", "12", "6"},
    {"leftSpecial", "6", "4"}, {"rightSpecial", "7", "6"}};

  static Set<Integer> events(Integer... events)
  {
    return new HashSet<Integer>(Arrays.asList(events));
  }

  /**
   * Rides as a player does: answers each prompt, and each obstacle while it is on screen, with its
   * key, but lets the events in skip pass once each from tick from on, until done holds.
   */
  void ride(Set<Integer> skip, int from, BooleanSupplier done) throws Exception
  {
    long end = System.currentTimeMillis() + 90000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("the ride did not end, state " + num("state"));
      int state = num("state");
      if (state == 18 && num("keyCounter") > 1)
      {
        // The key is chosen by pendingEvent: 1 presses '2', 2 presses '8', 3 to 6 press '4' or
        // '6'. The continue re-checks at once, without the 5 ms sleep.
        press(new int[] {0, '2', '8', '4', '6', '4', '6'}[num("pendingEvent")]);
        continue;
      }
      Thread.sleep(5);
      if (state != 1) continue;
      boolean moving = is("jumping") || is("ducking") || is("hitPending");
      for (String[] o : OBSTACLES)
      {
        int event = Integer.parseInt(o[1]);
        Object anim = get(o[0]);
        boolean junction = anim instanceof Boolean;
        // -event marks an obstacle being let pass. The mark clears once the obstacle is gone;
        // since the event itself was removed when the pass began, it is not skipped again.
        if (junction ? !(Boolean) anim : !(Boolean) get(anim, "active") || num(anim, "step") == 0)
        {
          skip.remove(-event);
        }
        else if (skip.contains(-event) || skip.contains(event) && num("tick") >= from)
        {
          skip.remove(event);
          skip.add(-event);
        }
        else if (junction ? !is("hitPending") && num("specialStep") < 6 : event == 1 || event == 12 ? !(Boolean) get(anim, "repeat") : !moving)
        {
          press(o[2].charAt(0));
        }
      }
    }
  }

  /** Ends the MIDlet as the phone does, when it still runs. */
  void close() throws Exception
  {
    // The MIDlet is destroyed only while it is still current, since Exit may already have ended
    // it.
    if (MIDletBridge.getCurrentMIDlet() == midlet) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    // The next start waits for this game's thread to end.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("MIDletThread")) t.join(5000);
  }
}
