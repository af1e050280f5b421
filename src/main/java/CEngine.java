/*
 * Lazily builds one GameCanvas on first start, re-shows it on each resume, and halts the game by
 * clearing GameCanvas.running on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CEngine extends MIDlet
{  //the MIDlet: creates the game canvas once and shows it
  public static CEngine instance;
  public GameCanvas game;

  public CEngine() {
    instance = this;
  }

  protected void startApp() {
    if (this.game == null) {
      this.game = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.game);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    GameCanvas.running = false;
  }

  public static void exit() {
    // Clears the run flag before notifyDestroyed ends the MIDlet.
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
