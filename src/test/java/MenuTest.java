/*
 * Covers the main menu, whose selected entry is GameCanvas.phase: UP from 0 wraps to 5, bannerX
 * moves by itself, entries 3 and 4 open help and about (menuPage 2 and 3) and the right soft key
 * closes them, and entry 2 shows promo page 5, which returns to the menu at entry 0.
 */
import org.junit.Test;

public class MenuTest extends GameHarness {

  @Test
  public void menuWrapsAroundItsSixEntriesAndTheBannerScrolls() throws Exception {
    toMenu();
    tap(UP, "the last entry", () -> num("GameCanvas", "phase") == 5);
    tap(DOWN, "the first entry", () -> num("GameCanvas", "phase") == 0);
    int bannerX = num("GameCanvas", "bannerX");
    waitFor("the banner to move", () -> num("GameCanvas", "bannerX") != bannerX);
  }

  @Test
  public void helpAndAboutOpenAndTheRightSoftKeyGoesBack() throws Exception {
    toMenu();
    choose(3);
    waitFor("help", () -> num("GameCanvas", "menuPage") == 2);
    tap(RIGHT_SOFT, "the menu", () -> num("GameCanvas", "menuPage") == 0);
    choose(4);
    waitFor("about", () -> num("GameCanvas", "menuPage") == 3);
    tap(RIGHT_SOFT, "the menu", () -> num("GameCanvas", "menuPage") == 0);
  }

  @Test
  public void moreGamesShowsThePromoThenReturnsToTheMenu() throws Exception {
    toMenu();
    choose(2);
    waitFor("the promo", () -> num("GameCanvas", "menuPage") == 5);
    waitFor("the menu again", () -> num("GameCanvas", "menuPage") == 0 && num("GameCanvas", "phase") == 0);
  }
}
