/*
 * Follows progress across levels: buying the end of level 0 saves and marks it purchased,
 * defeating level 9's boss restarts at level 0, continue reloads the save, and a new game over a
 * save asks before deleting it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest extends GameHarness {
  @Test
  public void theEndOfLevelZeroPaidSavesAndLaterEndsGoOnWithoutAsking() throws Exception {
    newGame();
    set("PaymentDialog", "paid", true);
    toTheEnd(1);
    assertEquals(1, num("GameCanvas", "purchased"));
    assertTrue(saved());
    set("PaymentDialog", "paid", false);
    // With purchased set, the end of level 1 leads on to level 2 though paid is false again.
    toTheEnd(2);
  }

  @Test
  public void theEndOfLevelNineStartsAgainAtLevelZero() throws Exception {
    playLevel(9);
    Object boss = actor(20, -1);
    meet(boss);
    set(boss, "hitPoints", (byte) 1);
    moveTo(num(boss, "posX") - 40);
    attackUntil(boss, 5);
    waitFor("level 0", () -> num("GameCanvas", "level") == 0 && state() == 3);
    assertEquals(3, num("GameCanvas", "lives"));
    assertEquals(0, num("GameCanvas", "score"));
  }

  @Test
  public void continueResumesTheSave() throws Exception {
    playLevel(2);
    set("GameCanvas", "lives", (byte) 5);
    set(player(), "hitPoints", (byte) 30);
    set("GameCanvas", "score", 1234);
    set("GameCanvas", "lifeBonuses", (byte) 1);
    set("GameCanvas", "energy", (byte) 20);
    // These values are saved at the end of level 2; continuing must restore all of them but
    // energy, which comes back at 50.
    toTheEnd(3);
    backToMenu();
    choose(1);
    waitFor("level 3", () -> num("GameCanvas", "level") == 3 && state() == 3);
    assertEquals(50, num("GameCanvas", "energy"));
    assertEquals(5, num("GameCanvas", "lives"));
    assertEquals(30, num(player(), "hitPoints"));
    assertEquals(1234, num("GameCanvas", "score"));
    assertEquals(1, num("GameCanvas", "lifeBonuses"));
  }

  @Test
  public void aNewGameOverASaveAsksFirst() throws Exception {
    playLevel(1);
    backToMenu();
    choose(0);
    waitFor("the question", () -> num("GameCanvas", "menuPage") == 4);
    // The right soft key declines and keeps the save; the left soft key starts level 0 and deletes
    // it.
    tap(RIGHT_SOFT, "the menu", () -> num("GameCanvas", "menuPage") == 0);
    assertTrue(saved());
    choose(0);
    waitFor("the question", () -> num("GameCanvas", "menuPage") == 4);
    tap(LEFT_SOFT, "level 0", () -> state() == 3 && num("GameCanvas", "level") == 0);
    assertFalse(saved());
  }
}
