/*
 * Checks life loss and refills: dieOnce sets the heroine to 5 hit points and moves her to x 2100,
 * where level 0's first runner brings her to state 16, and each test then reads lives, hit points,
 * energy and score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LivesTest extends GameHarness {
  // the heroine, at 5 hit points, walks into level 0's first runner
  static void dieOnce() throws Exception {
    set(player(), "hitPoints", (byte) 5);
    moveTo(2100);
    waitFor("the death", () -> num(player(), "state") == 16);
  }

  @Test
  public void hitPointsAtZeroCostALifeAndRefill() throws Exception {
    newGame();
    set("GameCanvas", "energy", (byte) 10);
    dieOnce();
    waitFor("her back on her feet", () -> num(player(), "state") != 16 && num(player(), "state") != 11);
    // A new game starts with 3 lives, so one death leaves 2, with hit points and energy back at
    // 50.
    assertEquals(2, num("GameCanvas", "lives"));
    assertEquals(50, num(player(), "hitPoints"));
    assertEquals(50, num("GameCanvas", "energy"));
  }

  @Test
  public void withNoLifeLeftTheRevivePromptAsksTheBilling() throws Exception {
    newGame();
    set("GameCanvas", "lives", (byte) 0);
    dieOnce();
    // With no life left and the purchase unpaid, the death ends at the main menu; paid, it revives
    // her with 3 lives and score 0.
    waitFor("the menu, unpaid", () -> state() == 1);
    newGame();
    set("GameCanvas", "lives", (byte) 0);
    set("GameCanvas", "score", 700);
    set("PaymentDialog", "paid", true);
    dieOnce();
    waitFor("the revival", () -> num("GameCanvas", "lives") == 3 && state() == 3);
    set("PaymentDialog", "paid", false);
    assertEquals(50, num(player(), "hitPoints"));
    assertEquals(0, num("GameCanvas", "score"));
  }

  @Test
  public void pickupsGiveScoreALifeHitPointsAndEnergy() throws Exception {
    playLevel(6);
    hold(RIGHT, "the master", () -> state() == 5);
    readDialogs();
    Object last = actor(10, -1);
    // She starts 40 pixels before slot 18's pickup and walks right until the last kind 10 actor is
    // taken.
    moveTo(num(actor(10, 18), "left") - 40);
    set(player(), "hitPoints", (byte) 10);
    set("GameCanvas", "energy", (byte) 0);
    hold(RIGHT, "the pickups", () -> num(last, "enabled") == 0);
    assertEquals(50, num("GameCanvas", "score"));
    assertEquals(4, num("GameCanvas", "lives"));
    assertEquals(50, num(player(), "hitPoints"));
    assertEquals(50, num("GameCanvas", "energy"));
  }
}
