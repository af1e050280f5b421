/*
 * Plays level 0 from a new game to check movement, double-tap attacks, the camera, dialogs,
 * blocks, enemy hits, pausing, the HUD and the unpaid end. Keys go through the harness's press and
 * hold, each hold lasting until the game shows its effect, and results are read back from
 * GameCanvas statics and the heroine's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameHarness {
  /**
   * 20 * 16 - 8 = 312, the y the tests expect of the heroine standing on level 0's ground.
   */
  static final int GROUND = 20 * 16 - 8;

  // whether an effect slot shows the heroine's clone of that state
  static boolean cloneShown(int cloneState) throws Exception {
    // Kind 3 effects are the heroine's clones; a slot of -1 is skipped.
    Object effects = get("GameCanvas", "effects");
    for (int index = 0; index < 8; index++) {
      Object effect = Array.get(effects, index);
      if (num(effect, "slot") != -1 && num(effect, "kind") == 3 && num(effect, "state") == cloneState) {
        return true;
      }
    }
    return false;
  }

  static int heroine(String name) throws Exception {
    return num(player(), name);
  }

  @Test
  public void newGameShowsTheLoadingBarThenLevelZero() throws Exception {
    backToMenu();
    choose(0);
    waitFor("the loading bar", () -> state() == 2 && num("GameCanvas", "phase") > 0);
    waitFor("level 0", () -> state() == 3);
    assertEquals(0, num("GameCanvas", "level"));
    assertEquals(3, num("GameCanvas", "lives"));
    assertEquals(50, heroine("hitPoints"));
    assertEquals(40, heroine("posX"));
    assertEquals(GROUND, heroine("posY"));
  }

  @Test
  public void heroineWalksTurnsJumpsAndFallsBack() throws Exception {
    newGame();
    firstLesson();
    int start = heroine("posX");
    // Past 16 pixels, so the check sees a walk and not a single step.
    hold(RIGHT, "a walk", () -> heroine("state") == 1 && heroine("posX") > start + 16);
    waitFor("her to stop", () -> heroine("state") == 0);
    hold(LEFT, "a turn", () -> heroine("facingLeft") == 1);
    hold(UP, "a jump", () -> heroine("state") == 15 && heroine("posY") < GROUND - 16);
    waitFor("the fall back to the ground", () -> heroine("state") == 0 && heroine("posY") == GROUND);
  }

  @Test
  public void doubleTapsAttackWithClonesAndEachCostsFiveEnergy() throws Exception {
    newGame();
    firstLesson();
    waitFor("full energy", () -> num("GameCanvas", "energy") == 50);
    hold(RIGHT, "a walk", () -> heroine("state") == 1);
    // lastKeys turns non-zero once the first RIGHT is read and released; only then does the second
    // hold count as a double tap.
    waitFor("the release", () -> num("GameCanvas", "lastKeys") != 0);
    hold(RIGHT, "a dash chained to a dash", () -> heroine("state") == 3);
    assertTrue(cloneShown(4));
    // Two dashes at 5 energy each take the full 50 down to 40.
    assertEquals(40, num("GameCanvas", "energy"));
    waitFor("energy refilled while she stands", () -> heroine("state") == 0 && num("GameCanvas", "energy") == 50);

    hold(UP, "a jump", () -> heroine("state") == 15);
    waitFor("the release", () -> num("GameCanvas", "lastKeys") != 0);
    // A double tap of UP in the air gives the up attack, state 5 with clone state 13; DOWN in the
    // air gives the down attack, state 7 with clone state 14.
    hold(UP, "the up attack", () -> heroine("state") == 5);
    assertTrue(cloneShown(13));
    waitFor("the ground", () -> heroine("state") == 0);
    hold(UP, "a jump", () -> heroine("state") == 15);
    hold(DOWN, "the down attack", () -> heroine("state") == 7);
    assertTrue(cloneShown(14));
    waitFor("the ground", () -> heroine("state") == 0 && heroine("posY") == GROUND);
  }

  @Test
  public void cameraAndParallaxFollowTheHeroine() throws Exception {
    newGame();
    firstLesson();
    int cameraX = num("GameCanvas", "cameraX");
    // Index 5 of layerX is the layer the test takes as the ground.
    int groundX = Array.getInt(get("GameCanvas", "layerX"), 5);
    hold(RIGHT, "the camera to follow", () -> num("GameCanvas", "cameraX") > cameraX);
    waitFor("the ground layer to move", () -> Array.getInt(get("GameCanvas", "layerX"), 5) != groundX);
  }

  @Test
  public void theMastersLessonsShowLineByLineWithTheSpeakersPortrait() throws Exception {
    newGame();
    hold(RIGHT, "the first lesson", () -> state() == 5);
    assertEquals("七彩，你来蓬莱仙岛几年了？", get("GameCanvas", "dialogText"));
    assertEquals(1, num("GameCanvas", "speaker"));
    assertNotNull(get("GameCanvas", "portrait"));
    tap(FIRE, "her answer", () -> "师傅，七彩在蓬莱仙岛拜师学艺已经有3年了。".equals(get("GameCanvas", "dialogText")));
    assertEquals(0, num("GameCanvas", "speaker"));
    int play = heroine("posX");
    for (int line = 3; line <= 5; line++) {
      // Each of the three remaining lines stays up 300 ms with posX unchanged, showing play waits,
      // before DOWN pages on.
      Thread.sleep(300);
      assertEquals("play waits", play, heroine("posX"));
      tap(DOWN);
    }
    waitFor("play again", () -> state() == 3);
  }

  @Test
  public void theHigherBlockStopsHerAndTheLowOneCarriesHer() throws Exception {
    newGame();
    moveTo(1470);
    readDialogs();
    // From 1470 she stops at 1530 - 16 - 8 = 1506 and cannot pass it.
    hold(RIGHT, "the higher block's face", () -> heroine("posX") == 1530 - 16 - 8);
    moveTo(1140);
    readDialogs();
    // lastKeys must read 0 first so the jump is not taken as a second tap of the key before it.
    waitFor("the double tap gone", () -> num("GameCanvas", "lastKeys") == 0);
    hold(UP, "a jump", () -> heroine("state") == 15);
    hold(RIGHT, "a dash", () -> heroine("state") == 2);
    // The dash from 1140 lands her on the low block, 24 pixels up: 312 - 24 = 288.
    waitFor("her standing on the low block", () -> heroine("state") == 0 && heroine("posY") == GROUND - 24);
  }

  @Test
  public void enemiesHurtAndKnockTheHeroineBack() throws Exception {
    newGame();
    moveTo(2100);
    // At x 2100 level 0's runner hits her into state 11, then pushes her left.
    waitFor("a hit", () -> heroine("state") == 11);
    int x = heroine("posX");
    waitFor("the knock-back", () -> heroine("posX") < x);
    assertTrue(heroine("hitPoints") < 50);
  }

  @Test
  public void pauseResumesOrGoesBackToTheMenu() throws Exception {
    newGame();
    tap(LEFT_SOFT, "the pause menu", () -> state() == 4);
    // the host calls hideNotify after the key's work has ended
    tap(RIGHT_SOFT, "play again", () -> state() == 3 && num("GameCanvas", "pausedState") == 0);
    Object game = get(get("CEngine", "instance"), "game");
    // hideNotify then showNotify from the host leave the game paused, state 4, until FIRE resumes
    // it.
    game.getClass().getMethod("hideNotify").invoke(game);
    game.getClass().getMethod("showNotify").invoke(game);
    assertEquals(4, state());
    tap(FIRE, "play again", () -> state() == 3);
    tap(LEFT_SOFT, "the pause menu", () -> state() == 4);
    tap(DOWN, "回主菜单", () -> num("GameCanvas", "pauseSelection") == 1);
    tap(FIRE, "the menu", () -> state() == 1);
    // paused by the host in a dialog, then back to the menu: the next game still loads
    newGame();
    moveTo(100);
    // Paused by the host while the first lesson's dialog shows, DOWN still moves the pause
    // selection and FIRE reaches the menu; the newGame after it checks that the next game still
    // loads.
    waitFor("the first lesson", () -> state() == 5);
    game.getClass().getMethod("hideNotify").invoke(game);
    game.getClass().getMethod("showNotify").invoke(game);
    tap(DOWN, "回主菜单", () -> num("GameCanvas", "pauseSelection") == 1);
    tap(FIRE, "the menu", () -> state() == 1);
    newGame();
  }

  @Test
  public void hudShowsHitPointsAndEnergy() throws Exception {
    newGame();
    Object game = get(get("CEngine", "instance"), "game");
    Method paint = game.getClass().getMethod("paint", Graphics.class);
    Image screen = Image.createImage(240, 320);
    int[] bars = new int[2];
    // paint draws into a 240 by 320 image; the pixel at (56, 8) is kept as the full colour.
    paint.invoke(game, screen.getGraphics());
    screen.getRGB(bars, 0, 1, 56, 8, 1, 1);
    int full = bars[0];
    set(player(), "hitPoints", (byte) 25);
    set("GameCanvas", "energy", (byte) 10);
    paint.invoke(game, screen.getGraphics());
    screen.getRGB(bars, 0, 1, 56, 8, 1, 1);
    screen.getRGB(bars, 1, 1, 56, 18, 1, 1);
    // At 25 of 50 hit points and 10 energy, the pixel at (56, 8) must change and match the one at
    // (56, 18).
    assertFalse(bars[0] == full);
    assertEquals(bars[0], bars[1]);
  }

  @Test
  public void theEndOfLevelZeroUnpaidReturnsToTheMenu() throws Exception {
    newGame();
    moveTo(2470);
    // From 2470, walking right reaches the end of level 0; unpaid, the billing answer returns to
    // the menu with purchased 0 and no save record.
    hold(RIGHT, "the billing answer", () -> state() == 1);
    assertEquals(0, num("GameCanvas", "purchased"));
    assertFalse(saved());
  }
}
