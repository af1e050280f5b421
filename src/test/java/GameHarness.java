import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once a test class, in MicroEmulator's screenless host, and drives it as the
// phone does: key codes in, GameCanvas's statics read through the MIDlet's own class loader.
public abstract class GameHarness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  /**
   * Game classes must come from this loader. The test's own loader would give classes of the same
   * name with statics of their own.
   */
  static ClassLoader loader;

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Record stores are kept in memory, so no save from an earlier run is found.
    Headless.main(new String[] { "--rms", "memory", "--device", "org/microemu/device/large/device.xml", "CEngine" });
    waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CEngine"));
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
  }

  static void press(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void release(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  static void tap(int key) {
    press(key);
    release(key);
  }

  static Field field(Object owner, String name) throws Exception {
    // A String names a class, for its statics. getDeclaredField searches no superclass, so a field
    // must be declared on the object's own class.
    Class<?> type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  // a static of the named class, or a field of the object
  static Object get(Object owner, String name) throws Exception {
    return field(owner, name).get(owner instanceof String ? null : owner);
  }

  static int num(Object owner, String name) throws Exception {
    Object value = get(owner, name);
    // Booleans read as 1 or 0 so flags compare like numbers. A null value throws a
    // NullPointerException.
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  static void set(Object owner, String name, Object value) throws Exception {
    field(owner, name).set(owner instanceof String ? null : owner, value);
  }

  static Object player() throws Exception {
    return get("GameCanvas", "player");
  }

  static int state() throws Exception {
    return num("GameCanvas", "gameState");
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      // The condition is checked before the clock, so one that holds at the 15-second limit still
      // passes.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  // keys are queued to the host's event thread: wait for what the key does
  static void tap(int key, String what, Callable<Boolean> until) throws Exception {
    tap(key);
    waitFor(what, until);
  }

  // holds the key until the game has read it
  static void hold(int key, String what, Callable<Boolean> until) throws Exception {
    press(key);
    waitFor(what, until);
    release(key);
  }

  // from the logos to the main menu
  static void toMenu() throws Exception {
    // Phase 2 while still in state 0 is logo2. The key is tapped only if the logos still show.
    waitFor("logo2", () -> state() != 0 || num("GameCanvas", "phase") == 2);
    if (state() == 0) {
      tap(FIRE, "the menu", () -> state() == 1);
    }
    // a loop tick still on the logos can set phase after the key: wait for the key's work to end (its last
    // menu image) and for a menu tick to scroll the banner from the 176 it set
    waitFor("the menu", () -> state() == 1 && num("GameCanvas", "menuPage") == 0
        && get("GameCanvas", "switchImage") != null && num("GameCanvas", "bannerX") != 176);
  }

  // from the menu: DOWN to the entry, then FIRE (pressed only for exit: it is gone before a release)
  static void choose(int entry) throws Exception {
    while (num("GameCanvas", "phase") != entry) {
      // The walk goes down only and wraps after entry 5: from 4 to 1 it takes 4 to 5 to 0 to 1.
      int next = (num("GameCanvas", "phase") + 1) % 6;
      tap(DOWN, "entry " + next, () -> num("GameCanvas", "phase") == next);
    }
    if (entry == 5) {
      press(FIRE);
    } else {
      tap(FIRE);
    }
  }

  // a new game at level 0 from the menu or from play; with a save, 是 deletes it
  static void newGame() throws Exception {
    backToMenu();
    choose(0);
    waitFor("level 0 or the question", () -> state() != 1 || num("GameCanvas", "menuPage") == 4);
    if (state() == 1) {
      // LEFT_SOFT answers 是.
      tap(LEFT_SOFT);
    }
    waitFor("level 0", () -> state() == 3 && num("GameCanvas", "phase") == 0);
  }

  // level n, behind the purchase: the end of level 0 bought through the billing stand-in, then level n
  // in place of level 2 at the end of level 1 (a save on the way)
  static void playLevel(int n) throws Exception {
    newGame();
    set("PaymentDialog", "paid", true);
    toTheEnd(1);
    set("PaymentDialog", "paid", false);
    if (n > 1) {
      set("GameCanvas", "level", (byte) (n - 1));
      toTheEnd(n);
    }
  }

  // walks through the level's last signpost into level next
  static void toTheEnd(int next) throws Exception {
    Object end = actor(0, 4);
    // 20 pixels before the signpost's left bound, so the held RIGHT walks into it.
    moveTo(num(end, "left") - 20);
    hold(RIGHT, "level " + next, () -> num("GameCanvas", "level") == next && state() == 3 && num("GameCanvas", "phase") == 0);
  }

  // the level's last actor of that kind (and slot, unless it is -1)
  static Object actor(int kind, int slot) throws Exception {
    Object[] actors = (Object[]) get("GameCanvas", "actors");
    // The search runs from the end, so the last actor of the kind wins.
    for (int index = actors.length - 1; index >= 0; index--) {
      if (num(actors[index], "kind") == kind && (slot < 0 || num(actors[index], "slot") == slot)) {
        return actors[index];
      }
    }
    throw new AssertionError("no actor of kind " + kind);
  }

  // every random draw of the game then gives that percentage
  static void fixRandom(int percent) throws Exception {
    set("GameCanvas", "random", new java.util.Random() {
      public int nextInt() {
        // Every nextInt() gives twice the percentage: 60 gives 120. Only nextInt() is replaced,
        // and nextInt(int) and the other draws stay random.
        return percent * 2;
      }
    });
  }

  // to the main menu from the logos, the menu or play
  static void backToMenu() throws Exception {
    readDialogs();
    if (state() == 3) {
      tap(LEFT_SOFT, "the pause menu", () -> state() == 4);
      tap(DOWN, "回主菜单", () -> num("GameCanvas", "pauseSelection") == 1);
      tap(FIRE);
    }
    toMenu();
  }

  // pages on with FIRE until no dialog line has come for half a second
  static void readDialogs() throws Exception {
    // Each line paged restarts the half second, so this always takes at least 0.5 s.
    for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 500; Thread.sleep(100)) {
      if (state() == 5) {
        tap(FIRE, "the next line", () -> state() != 5 || num("GameCanvas", "phase") > 0);
        quiet = System.currentTimeMillis();
      }
    }
  }

  // the heroine walks right into the master's first lesson and pages through it
  static void firstLesson() throws Exception {
    hold(RIGHT, "the first lesson", () -> state() == 5);
    readDialogs();
    // With lastKeys clear, her next key is not read as the second half of a double tap.
    waitFor("her to stand, the double tap gone", () -> num(player(), "state") == 0 && num("GameCanvas", "lastKeys") == 0);
  }

  // a step, then the double tap: the clone dash, unless she is hit on the way
  static void dash(int key) throws Exception {
    hold(key, "a step", () -> num(player(), "state") != 0);
    // State 11 is a hit. With that, no release is recorded and the dash cannot follow.
    waitFor("the release", () -> num("GameCanvas", "lastKeys") != 0 || num(player(), "state") == 11);
    hold(key, "a dash", () -> num(player(), "state") == 2 || num(player(), "state") == 3 || num(player(), "state") == 11);
  }

  // dashes at the actor until it is in that state
  static void attackUntil(Object enemy, int deadState) throws Exception {
    // At most 10 dashes before the test fails.
    for (int tries = 0; num(enemy, "state") != deadState; tries++) {
      assertTrue("still standing after " + tries + " dashes", tries < 10);
      waitFor("her to stand", () -> num(player(), "state") == 0 || num(enemy, "state") == deadState);
      if (num(enemy, "state") != deadState) {
        dash(num(enemy, "posX") < num(player(), "posX") ? LEFT : RIGHT);
      }
    }
  }

  // walks the heroine into the boss's bounds and pages through its challenge
  static void meet(Object boss) throws Exception {
    moveTo(num(boss, "left") - 130);
    hold(RIGHT, "its challenge", () -> state() == 5);
    readDialogs();
  }

  // whether the game's save, record store "chapter", is there
  static boolean saved() throws Exception {
    // recordStoreExists is reached by reflection through the game's own class.
    Method exists = loader.loadClass("GameCanvas").getDeclaredMethod("recordStoreExists", String.class);
    exists.setAccessible(true);
    return (Boolean) exists.invoke(null, "chapter");
  }

  // puts the heroine at x with the camera 100 pixels behind her
  static void moveTo(int x) throws Exception {
    set("GameCanvas", "cameraX", Math.max(0, x - 100));
    set(player(), "posX", (short) x);
  }
}
