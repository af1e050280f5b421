/*
 * Plays level 3's dialogs: line waits until a given text shows with the expected speaker and a
 * portrait. The boss's challenge is read, then its last words must wait for its defeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StoryTest extends GameHarness {
  static void line(String text, int speaker) throws Exception {
    waitFor(text, () -> state() == 5 && text.equals(get("GameCanvas", "dialogText")));
    assertEquals(speaker, num("GameCanvas", "speaker"));
    assertNotNull(get("GameCanvas", "portrait"));
  }

  @Test
  public void theChiefAndTheBossSpeakAndItsLastWordsWaitForItsDefeat() throws Exception {
    playLevel(3);
    hold(RIGHT, "the village chief", () -> state() == 5);
    line("小龙女，你终于来啦！", 3);
    tap(FIRE);
    line("村长，您快把事情的缘由告诉我！", 0);
    readDialogs();
    Object boss = actor(8, -1);
    moveTo(num(boss, "left") - 130);
    hold(RIGHT, "the boss", () -> state() == 5);
    line("你就是疾风玉玲珑吗？", 0);
    tap(FIRE);
    line("你是谁？竟敢这样跟我说话！", 48);
    readDialogs();
    // For a full second after the challenge the game stays in play, state 3, with no dialog.
    for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      assertEquals("no last words while it stands", 3, state());
    }
    set(boss, "hitPoints", (byte) 1);
    set("GameCanvas", "score", 1500);
    set("GameCanvas", "lifeBonuses", (byte) 1);
    moveTo(num(boss, "posX") - 40);
    attackUntil(boss, 3);
    line("啊！！英雄饶命啊！饶了我吧！", 48);
    // 1500 plus the boss's defeat gives 2300, so it is worth 800; with lifeBonuses set to 1 the
    // test still expects a fourth life.
    assertEquals(2300, num("GameCanvas", "score"));
    assertEquals(4, num("GameCanvas", "lives"));
    readDialogs();
    waitFor("level 4", () -> num("GameCanvas", "level") == 4 && state() == 3);
  }
}
