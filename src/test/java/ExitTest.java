/*
 * Chooses the menu's exit entry and expects the game loop thread to end, GameCanvas.running to be
 * false and the host to stop running the CEngine MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

  @Test
  public void exitEndsTheGameLoopAndTheMidlet() throws Exception {
    toMenu();
    Thread loop = (Thread) get(get(get("CEngine", "instance"), "game"), "thread");
    choose(5);
    waitFor("the game loop to end", () -> !loop.isAlive());
    assertFalse((Boolean) get("GameCanvas", "running"));
    waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() == null
        || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CEngine"));
  }
}
