/*
 * Drives enemy encounters through the harness: each test reaches a level, takes the last actor of
 * a kind, puts the heroine beside it with moveTo and polls GameCanvas until the expected attack,
 * defeat or exit shows. The effect helper scans the effect slots so a test sees projectiles and
 * traps without knowing their slot, and fixRandom pins every random draw to steer an enemy into
 * one attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class EnemiesTest extends GameHarness {
  // whether an effect slot holds that kind (and state, unless it is -1)
  static boolean effect(int kind, int state) throws Exception {
    // Only the first 8 slots are scanned, and a slot field of -1 is skipped, which is how a freed
    // slot reads.
    Object effects = get("GameCanvas", "effects");
    for (int index = 0; index < 8; index++) {
      Object effect = Array.get(effects, index);
      if (num(effect, "slot") != -1 && num(effect, "kind") == kind && (state < 0 || num(effect, "state") == state)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void attacksTakeHitPointsAndADefeatAddsItsScoreAndALifePastAThousand() throws Exception {
    newGame();
    Object runner = actor(4, -1);
    // Score 990 plus this defeat must give 1020, so a runner is worth 30, and crossing 1000 takes
    // lives from a new game's 3 to 4.
    moveTo(num(runner, "left") - 120);
    set("GameCanvas", "score", 990);
    waitFor("the runner on screen", () -> get(runner, "animation") != null);
    attackUntil(runner, 2);
    assertTrue(num(runner, "hitPoints") < 10);
    assertEquals(1020, num("GameCanvas", "score"));
    assertEquals(4, num("GameCanvas", "lives"));
  }

  @Test
  public void aDefeatedShooterLeavesAfterItsFall() throws Exception {
    playLevel(3);
    Object shooter = actor(15, -1);
    moveTo(num(shooter, "left") - 60);
    waitFor("the shooter on screen", () -> get(shooter, "animation") != null);
    readDialogs();
    attackUntil(shooter, 3);
    waitFor("it gone", () -> num(shooter, "enabled") == 0);
  }

  @Test
  public void theTurretLaysTraps() throws Exception {
    playLevel(3);
    Object turret = actor(8, -1);
    meet(turret);
    // The pinned draws steer the turret into laying traps, seen as a kind 9 effect in state 0.
    fixRandom(60);
    moveTo(num(turret, "posX"));
    waitFor("traps", () -> effect(9, 0));
  }

  @Test
  public void theGunnerFiresMissilesThrowsSpringsAndGrabsThatFreeTheirSlotsWhenTheyMiss() throws Exception {
    playLevel(7);
    Object gunner = actor(14, -1);
    meet(gunner);
    moveTo(num(gunner, "posX") + 100);
    // Each percentage picks one attack: 10 for missiles, kind 14 in state 7, and 40 for a spring,
    // kind 17 in state 0.
    fixRandom(10);
    waitFor("missiles", () -> effect(14, 7));
    fixRandom(40);
    waitFor("a spring", () -> effect(17, 0));
    // the gunner stands still while it throws: she stands in front of it, then hangs in the air on a
    // held chain of up attacks while more grabs than there are effect slots pass below her
    fixRandom(60);
    // The throw is caught early, state 3 under 6 ticks, so she can be put 100 pixels on the side
    // the gunner faces before it ends.
    waitFor("a throw begun", () -> num(gunner, "state") == 3 && num(gunner, "stateTime") < 6 && num(player(), "state") == 0);
    moveTo(num(gunner, "posX") + (num(gunner, "facingLeft") == 1 ? -100 : 100));
    hold(UP, "a jump", () -> num(player(), "state") == 15);
    // Bit 16384 of lastKeys shows the first UP was read and released, so the next press counts as
    // a double tap.
    waitFor("the release", () -> (num("GameCanvas", "lastKeys") & 16384) != 0);
    press(UP);
    waitFor("the chain of up attacks", () -> num(player(), "state") == 6);
    // Nine grabs outnumber the 8 effect slots, so this passes only if each missed grab frees its
    // slot.
    for (int grab = 0; grab < 9; grab++) {
      waitFor("a grab", () -> effect(14, 8));
      waitFor("its slot free", () -> !effect(14, 8));
    }
    assertEquals(6, num(player(), "state"));
    release(UP);
    waitFor("a grab that catches her", () -> num(gunner, "state") == 6 && num(player(), "enabled") == 0);
    waitFor("her release", () -> num(player(), "enabled") == 1 && num(player(), "state") == 11);
  }

  @Test
  public void theFoxRunsOffToTheRightInLevelFour() throws Exception {
    playLevel(4);
    readDialogs();
    Object fox = actor(14, -1);
    moveTo(num(fox, "left") - 190);
    int x = num(fox, "posX");
    hold(RIGHT, "its boast", () -> state() == 5);
    readDialogs();
    hold(RIGHT, "its run", () -> num(fox, "posX") > x);
    waitFor("it gone past its right bound", () -> num(fox, "enabled") == 0);
    assertTrue(num(fox, "posX") >= num(fox, "right"));
  }

  @Test
  public void theChaserCallsDownFallingHazards() throws Exception {
    playLevel(9);
    Object chaser = actor(20, -1);
    meet(chaser);
    moveTo(num(chaser, "posX") + 150);
    fixRandom(60);
    waitFor("hazards", () -> effect(20, 4));
  }
}
