import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank
{  //one actor kind's frames and animations, read from /res/actor{kind}.bin; its sprite image is /res/actor{kind}.png
  public static ImageBank[] banks;
  /**
   * Images are kept per kind apart from the banks, so a bank built again reuses its image, and
   * release leaves the image loaded.
   */
  public static Image[] cache = new Image[22];
  public byte kind;
  public byte[] boxes;        // 8 a frame: hit box left, top, right, bottom, then the attack box
  private short[] regions;    // 6 a frame: x, y, width, height in the image, then its offset from the actor
  private byte[][] frames;    // the frame of each step of each state
  private byte[][] durations; // the ticks of each step of each state

  // builds the bank of each kind whose bit is set
  public static void loadKinds(long flags) {
    if (banks == null) {
      banks = new ImageBank[22];
    }
    for (int kind = 0; kind < 22; kind++) {
      // Kinds run 0 to 21, so the shift must be on a long. A kind already built is kept, so a
      // later call adds only the newly set kinds.
      if (((flags & (1L << kind)) != 0) && (banks[kind] == null)) {
        banks[kind] = new ImageBank(kind);
      }
    }
  }

  private ImageBank(int kind) {
    this.kind = (byte)kind;
    try {
      if (cache[kind] == null) {
        cache[kind] = Image.createImage("/res/actor" + Integer.toString(kind) + ".png");
      }
      DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/res/actor" + Integer.toString(kind) + ".bin"));
      // Counts are signed bytes, so a file holds at most 127 frames, 127 states and 127 steps a
      // state.
      int frameCount = data.readByte();
      boxes = new byte[frameCount * 8];
      regions = new short[frameCount * 6];
      // Each frame in the file is six big-endian shorts for its region, then its eight box bytes.
      for (int frame = 0; frame < frameCount; frame++) {
        for (int value = 0; value < 6; value++) {
          regions[frame * 6 + value] = data.readShort();
        }
        data.readFully(boxes, frame * 8, 8);
      }
      int stateCount = data.readByte();
      frames = new byte[stateCount][];
      durations = new byte[stateCount][];
      for (int state = 0; state < stateCount; state++) {
        int steps = data.readByte();
        frames[state] = new byte[steps];
        durations[state] = new byte[steps];
        for (int step = 0; step < steps; step++) {
          frames[state][step] = data.readByte();
          durations[state][step] = data.readByte();
        }
      }
      data.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  public byte frameAt(int state, int step) {
    return frames[state][step];
  }

  public int frameDuration(int state, int step) {
    return durations[state][step];
  }

  public int frameCount(int state) {
    return frames[state].length;
  }

  // x, y: the actor's position on screen
  public void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame) {
    int index = frame * 6;
    int width = regions[index + 2];
    int height = regions[index + 3];
    // A mirrored frame puts its offset and width on the other side of x. With x 100, offset 10 and
    // width 30, left is 110, or 60 when flipped: 60 to 90 mirrors 110 to 140 about 100.
    int left = flipX ? x - regions[index + 4] - width : x + regions[index + 4];
    int top = flipY ? y - regions[index + 5] - height : y + regions[index + 5];
    // Both flips together give 3, Sprite.TRANS_ROT180. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    graphics.drawRegion(cache[kind], regions[index], regions[index + 1], width, height, (flipX ? Sprite.TRANS_MIRROR : 0) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0), left, top, 20);
  }

  // the drawing data goes; the sprite image goes with the cache
  public void release() {
    // Only the regions go: draw then throws, while frameAt, frameDuration, frameCount and boxes
    // still work.
    regions = null;
  }
}
