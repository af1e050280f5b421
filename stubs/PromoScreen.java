import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Stand-in for the operator's "more games" advertising screen, which is not to be had here: it
// shows nothing and returns at once to the game.
public final class PromoScreen
{
  public static void show(MIDlet midlet, Canvas canvas, String code, String game, String channel, int width, int height, int leftKey, int rightKey) {
  }
}
