/*
 * Waits through the two logos, phase 1 then 2, expects the first to last at least 900 ms, and
 * checks that a key, here the right soft key, opens the menu with its image loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

  @Test
  public void startShowsTheLogosThenAnyKeyOpensTheMenu() throws Exception {
    waitFor("logo1", () -> num("GameCanvas", "phase") == 1);
    long shown = System.currentTimeMillis();
    waitFor("logo2", () -> num("GameCanvas", "phase") == 2);
    assertTrue(System.currentTimeMillis() - shown >= 900);
    waitFor("logo2's image", () -> get("GameCanvas", "logoImage") != null);
    assertEquals(0, state());
    tap(RIGHT_SOFT, "the menu", () -> state() == 1 && get("GameCanvas", "menuImage") != null);
  }
}
