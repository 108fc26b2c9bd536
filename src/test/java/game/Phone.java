package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

  /** Starts the game and waits for the main menu. */
  static Phone start() throws Exception
  {
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"game.GameMidlet"});
    long end = System.currentTimeMillis() + 10000;
    while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameMidlet"))
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      Thread.sleep(10);
    }
    Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
    phone.waitFor("the main menu", () -> phone.num("state") == 0 && phone.num("loadStep") > 24);
    return phone;
  }

  Class<?> type(String name) throws ClassNotFoundException
  {
    return Class.forName("game." + name, true, midlet.getClass().getClassLoader());
  }

  private Field field(String name) throws Exception
  {
    int dot = name.indexOf('.');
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
      Field f = holder.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(holder);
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
      Thread.sleep(60);
    }
  }

  void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    waitFor(what, condition, 20000);
  }

  void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what + ", state " + num("state"));
      Thread.sleep(5);
    }
  }

  /** The label of the options menu entry under the cursor. */
  String option()
  {
    byte[][] options = (byte[][]) get("menuOptions");
    return ((String[]) get("menuLabels"))[options[num("optionPage")][num("optionIndex")]];
  }

  /** Opens the options menu and selects the entry with this label. */
  void choose(String label) throws InterruptedException
  {
    if (!is("optionsOpen")) press(SOFT);
    waitFor("the options menu", () -> is("optionsOpen"));
    for (int i = 0; i < 8 && !option().equals(label); i++) press(DOWN);
    press(SELECT);
  }

  /** Ends the MIDlet as the phone does, when it still runs. */
  void close() throws Exception
  {
    if (MIDletBridge.getCurrentMIDlet() == midlet) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    // The next start waits for this game's thread to end.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("MIDletThread")) t.join(5000);
  }
}
