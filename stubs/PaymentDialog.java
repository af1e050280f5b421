import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Stand-in for the operator's billing SDK, which is not to be had here. It shows no dialog and
// answers unpaid; only a test's own call may set paid.
public final class PaymentDialog
{
  public static boolean paid;

  // asks the player to pay for the item with this code; true when paid
  public static boolean show(MIDlet midlet, Canvas canvas, String text, String code, String item, String kind, int price, boolean repeat) {
    return paid;
  }

  // records a purchase with the operator: nothing to tell here
  public static void record(String item, int kind) {
  }
}
