/*
 * Runs a full-screen 240×320 game on its own thread, which steps a state machine at roughly ten
 * frames per second through logo, menu, loading, play, pause, dialog and a revive prompt. Each
 * frame the thread advances the logic, then calls repaint and serviceRepaints, while the key
 * callbacks only change state fields or key bit masks that the next frame reads. Loading reads a
 * level file of actors, triggers and UTF-16 text, then background layers, shadow images and HUD
 * images, and updates phase so the loading bar shows progress. Almost all state is static, shared
 * by the thread, paint and the key handlers, and progress plus a purchase flag are kept in record
 * stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only the thread, the engine reference and the blink counter are instance fields; everything else
 * is static, so a second instance would share all game state with the first.
 */
public final class GameCanvas extends Canvas implements Runnable
{  //画出游戏画面
  /**
   * Created and started by the constructor; run() keeps looping while running is true.
   */
  public Thread thread;
  /**
   * Read at the top of each loop pass, so setting it to false ends run() after the frame in
   * progress.
   */
  public static boolean running = true;
  private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * 0 logo, 1 menu, 2 loading, 3 playing, 4 pause menu, 5 dialog drawn over play, 6 revive prompt
   * handled inside run(); paint draws nothing for state 6.
   */
  public static byte gameState;
  /**
   * 0 main list, 1 sound settings, 2 controls help, 3 contact text, 4 restart confirmation, 5 a
   * request that run() answers by showing PromoScreen.
   */
  public static byte menuPage;
  /**
   * Points at the actor whose slot is 0; loadGame creates a placeholder first so that loadProgress
   * can write hitPoints before any level is read.
   */
  public static Actor player;
  public static byte energy = 0;
  public static byte maxEnergy = 50;
  /**
   * Shown by drawNumber, raised by checkLifeBonus and saved as byte 1 of the chapter record.
   */
  public static byte lives = 3;
  public static int score;
  /**
   * Sized from the actor count in the level header and rebuilt on every load.
   */
  public static Actor[] actors;
  public static short actorCount;
  /**
   * Fixed pool of eight actors for spawned effects; slot -1 marks an entry as free for spawnActor,
   * and releaseLevel frees all eight.
   */
  public static Actor[] effects;
  /**
   * Adds 45 px to the effect view when the player faces right; updateCamera clears it when the
   * camera stands still away from the right edge.
   */
  public static boolean shiftView;
  private static byte triggerCount;
  /**
   * Per trigger, a list of conditions, each a small byte record whose first byte is its type; the
   * record sizes are set in loadLevel.
   */
  private static byte[][][] triggerConditions;
  private static byte[][][] triggerActions;
  private static boolean[] triggerFired;
  /**
   * The whole text block of the level as chars; entries are located through textOffsets and
   * textLengths and fetched by getText.
   */
  private static char[] textData;
  private static short[] textOffsets;
  private static short[] textLengths;
  private static Image portrait;
  private static Image dialogFrame;
  /**
   * Set when a dialog action starts; runTrigger waits on it, and drawDialog or quitting from the
   * pause menu clears it.
   */
  private static boolean dialogActive;
  /**
   * Slot of the speaking actor; 0 draws the portrait on the left, any other value on the right.
   */
  private static byte speaker;
  private static String dialogText;
  public static byte level;
  public static short mapWidth;
  public static short mapHeight;
  /**
   * Meaning depends on gameState: logo step, menu cursor, loading progress (drawn as 2 px per
   * unit) or dialog page index.
   */
  public static byte phase;
  /**
   * x of the scrolling banner on the main menu; run() subtracts 2 per frame and drawMenu wraps it.
   */
  public static int bannerX;
  public static Image logoImage;
  public static Image menuImage;
  public static Image bannerImage;
  public static Image settingsImage;
  public static Image settingsFontImage;
  public static Image soundImage;
  public static Image switchImage;
  public static Image backgroundImage;
  public static Image[] layerImages;
  /**
   * Horizontal offset of each background layer, kept within [-width, 0] by scrollLayer.
   */
  public static int[] layerX = new int[6];
  public static int[] layerY = new int[6];
  /**
   * True when the last updateCamera changed cameraX; layers in mode 2 scroll only then.
   */
  public static boolean cameraMoved;
  public static byte[] layerSpeeds = new byte[6];
  public static byte[] layerModes = new byte[6];
  /**
   * Rows are indexed by the background set chosen in loadBackground (0–3), columns by layer (0–5);
   * each value is the base y of that layer.
   */
  public static final int[][] LAYER_Y = { { 20, 0, 110, 113, 124, 155 }, 
    { 90, 98, 115, 154, 42, 143 }, 
    { 130, 133, 137, 148, 57, 176 }, 
    { 125, 97, 70, 31, 0, 0 } };

  /**
   * Same indexing as LAYER_Y; mode 0 scrolls every frame, 1 stays put, 2 scrolls with the
   * horizontal camera motion.
   */
  public static final byte[][] LAYER_MODES = { { 0, 0, 0, 0, 0, 2 }, 
    { 2, 2, 2, 0, 0, 2 }, 
    { 0, 0, 0, 0, 0, 1 }, 
    { 2, 2, 2, 2, 2, 2 } };

  /**
   * Camera top-left in map pixels; the map is mapWidth by mapHeight tiles of 16 px each.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Bit mask of keys held now, set by gameKeyPressed and cleared by keyReleased, with the bit
   * values from keyToMask.
   */
  public static int keysDown;
  /**
   * The keysDown value at the end of the previous frame, kept by updateKeys so it can detect
   * edges.
   */
  public static int keysPrevious;
  /**
   * Keys that went down in this frame only, computed by updateKeys.
   */
  public static int keysPressed;
  /**
   * Keys released in this frame, or the last released keys carried over while releaseTimer is
   * still running.
   */
  public static int lastKeys;
  /**
   * Frames left in the release window; keyReleased sets it to 10 and updateKeys counts it down.
   */
  public static int releaseTimer;
  /**
   * Complete image byte arrays built by loadShadows; only three of them become images.
   */
  public static byte[][] shadowData;
  public static Image[] shadowImages;
  /**
   * Toggled on the settings page; decides whether music starts when a level loads and when the
   * canvas is shown again.
   */
  private static boolean soundOn;
  private static Player musicPlayer;
  public static Random random;
  /**
   * Passed to PromoScreen and PaymentDialog when run() shows them.
   */
  public CEngine engine;
  /**
   * Counts logo paints while waiting for a key; the prompt text appears on every fourth one.
   */
  public int blinkCounter;
  private static Image hpImage;
  private static Image greyImage;
  private static Image numberImage;
  private static Image lifeImage;
  /**
   * The state that the pause menu returns to; hideNotify also records it so showNotify can open
   * the pause menu.
   */
  public static byte pausedState;
  /**
   * 0 selects resume, 1 selects return to the main menu.
   */
  public static byte pauseSelection;
  /**
   * 1 once the unlock has been recorded; read from the store save_zero by the constructor.
   */
  public static byte purchased;
  /**
   * Number of extra lives already awarded; each award doubles the score needed for the next one.
   */
  private static byte lifeBonuses;

  /**
   * Runs once when the class loads: clears the key masks, creates the shared Random and leaves
   * purchased at 0 until loadPurchase reads the store.
   */
  static
  {
    keysDown = 0;
    keysPrevious = 0;
    keysPressed = 0;
    lastKeys = 0;
    releaseTimer = 0;
    random = new Random();
    purchased = 0;
  }

  /**
   * The purchase flag is read before the thread starts so that the first frame already sees it;
   * the thread starts at once with gameState 0, the logo.
   */
  public GameCanvas(CEngine engine) {
    setFullScreenMode(true);
    this.engine = engine;
    loadPurchase("save_zero");
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Reads /res/lvl<level>.bin in order: three shorts (map width, map height, actor count), one
   * record per actor through Actor.load, a trigger table, and then the rest of the stream as text.
   * Between steps it raises phase and calls delay(100) so the loading bar is repainted while this
   * thread works.
   */
  private void loadLevel() {
    // Must come before the path is built because loadProgress sets level; the hit points it
    // returns replace the default 50 of the new slot-0 actor, with 0 meaning no saved value.
    byte savedHitPoints = loadProgress();
    phase = 5;
    delay(100);
    try {
      String path = "/res/lvl" + Integer.toString(level) + ".bin";
      InputStream input = getClass().getResourceAsStream(path);
      DataInputStream data = new DataInputStream(input);
      mapWidth = data.readShort();
      mapHeight = data.readShort();
      actorCount = data.readShort();
      actors = new Actor[actorCount];
      phase = 15;
      delay(100);

      int imageFlags = 0;
      int index = 0;

      while (index < actorCount) {
        actors[index] = new Actor();
        actors[index].load(data);
        // Each kind sets bit 1<<kind so ImageBank.loadKinds gets one mask of needed banks; for
        // example kinds 3 and 8 give 8 | 256, and kind 8 also adds 512, which is bit 9.
        imageFlags |= 1 << actors[index].kind;
        if (actors[index].kind == 8) {
          imageFlags |= 512;
        }
        if (actors[index].kind == 14) {
          imageFlags |= 131072;
        }
        // The actor with slot 0 becomes the player, which replaces the placeholder made by
        // loadGame; energy is refilled and hit points start at 50 unless a nonzero value was
        // saved.
        if (actors[index].slot == 0) {
          player = actors[index];
          energy = maxEnergy;
          player.maxHitPoints = 50;
          player.hitPoints = 50;
          if (savedHitPoints != 0) {
            player.hitPoints = savedHitPoints;
          }
        }
        index++;
      }
      phase = 25;
      delay(100);

      ImageBank.loadKinds(imageFlags);
      phase = 45;
      delay(100);

      // Trigger table layout: a count byte, then for each trigger a condition count with its
      // conditions and an action count with its actions.
      triggerCount = data.readByte();
      triggerConditions = new byte[triggerCount][][];
      triggerActions = new byte[triggerCount][][];
      triggerFired = new boolean[triggerCount];
      for (index = 0; index < triggerCount; index++) {
        triggerFired[index] = false;
        byte conditionCount = data.readByte();
        triggerConditions[index] = new byte[conditionCount][];
        for (int condition = 0; condition < conditionCount; condition++) {
          byte type = data.readByte();
          // Payload by condition type: type 3 carries one byte, type 2 three bytes, types 4 and 1
          // none; any other type reads no payload and leaves that entry null.
          switch (type) {
          case 3:
            triggerConditions[index][condition] = new byte[2];
            triggerConditions[index][condition][0] = type;
            triggerConditions[index][condition][1] = data.readByte();
            break;
          case 2:
            triggerConditions[index][condition] = new byte[4];
            triggerConditions[index][condition][0] = type;
            triggerConditions[index][condition][1] = data.readByte();
            triggerConditions[index][condition][2] = data.readByte();
            triggerConditions[index][condition][3] = data.readByte();
            break;
          case 4:
            triggerConditions[index][condition] = new byte[1];
            triggerConditions[index][condition][0] = type;
            break;
          case 1:
            triggerConditions[index][condition] = new byte[1];
            triggerConditions[index][condition][0] = type;
          }
        }
        byte actionCount = data.readByte();
        triggerActions[index] = new byte[actionCount][];
        for (int action = 0; action < actionCount; action++) {
          byte type = data.readByte();
          // Payload by action type: 3 carries a 1-based actor number, 2 carries an actor number
          // and a 1-based text number, 1 carries nothing; other types leave the entry null.
          switch (type) {
          case 3:
            triggerActions[index][action] = new byte[2];
            triggerActions[index][action][0] = type;
            triggerActions[index][action][1] = data.readByte();
            break;
          case 2:
            triggerActions[index][action] = new byte[3];
            triggerActions[index][action][0] = type;
            triggerActions[index][action][1] = data.readByte();
            triggerActions[index][action][2] = data.readByte();
            break;
          case 1:
            triggerActions[index][action] = new byte[1];
            triggerActions[index][action][0] = type;
          }
        }
      }
      phase = 55;
      delay(100);

      // the rest of the file is UTF-16 text; '|' separates the entries
      int length = 0;
      byte[] buffer = new byte[1024];
      int read = 0;
      byte[] bytes = null;
      // Reads to the end of the stream into buffer, growing it by 1024 bytes whenever it fills;
      // 2500 remaining bytes grow it from 1024 to 2048 to 3072 and end with length 2500.
      while ((read = input.read(buffer, length, buffer.length - length)) != -1) {
        if ((length += read) == buffer.length) {
          bytes = new byte[buffer.length + 1024];
          System.arraycopy(buffer, 0, bytes, 0, length);
          buffer = bytes;
        }
      }
      // Trims the buffer to the bytes actually read so the char count below is exact.
      bytes = new byte[length];
      System.arraycopy(buffer, 0, bytes, 0, length);
      textData = new char[bytes.length / 2];
      short[] markers = new short[bytes.length / 2];

      int markerCount = 0;
      int position = 0;
      while (position < bytes.length)
      {
        // Two bytes make one char, high byte first.
        textData[position / 2] = (char)(bytes[position] * 256 + (bytes[position + 1] & 0xFF));
        if (textData[(position / 2)] == '|') {
          markers[markerCount] = (short)(position / 2);
          markerCount++;
        }
        position += 2;
      }
      // The text before the first '|' is the decimal entry count; each entry lies between two
      // separators and the last runs to the end. For "3|a|bc|d" the separators are at 1, 3 and 6,
      // giving offsets 2, 4, 7 and lengths 1, 2, 1.
      if (markerCount > 0) {
        short[] separators = new short[markerCount];
        System.arraycopy(markers, 0, separators, 0, markerCount);
        System.gc();
        short textCount = (short)Integer.parseInt(new String(textData, 0, separators[0]));
        textOffsets = new short[textCount];
        textLengths = new short[textCount];
        // Fills every entry except the last, which has no closing separator and is set after the
        // loop.
        for (int entry = 0; entry < separators.length - 1; entry++) {
          textOffsets[entry] = (short)(separators[entry] + 1);
          textLengths[entry] = (short)(separators[(entry + 1)] - separators[entry] - 1);
        }
        textOffsets[(textCount - 1)] = (short)(separators[(separators.length - 1)] + 1);
        textLengths[(textCount - 1)] = (short)(textData.length - separators[(separators.length - 1)] - 1);
      }
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
    phase = 70;
    delay(100);
  }

  /**
   * Picks a background set from level, loads the background image and six layer images for it, and
   * sets each layer's speed, base y and scroll mode from the tables.
   */
  private void loadBackground() {
    try {
      // Maps level to set: 0, 5, 6 to set 0; 1–3 to set 1; 4 and 7 to set 2; 8 and 9 to set 3. The
      // array has ten entries, and loadProgress resets level to 0 at 10 or above.
      byte[] backgroundSets = new byte[10];
      backgroundSets[1] = 1;
      backgroundSets[2] = 1;
      backgroundSets[3] = 1;
      backgroundSets[4] = 2;
      backgroundSets[7] = 2;
      backgroundSets[8] = 3;
      backgroundSets[9] = 3;

      int set = backgroundSets[level];
      // Set 3 has no background image and no layer 5; drawGame skips the background for levels 8
      // and 9 and skips null layers.
      if (set != 3) {
        backgroundImage = Image.createImage("/res/bg" + Integer.toString(set) + ".png");
      }
      if (layerImages == null) {
        layerImages = new Image[6];
      }
      for (int layer = 0; layer < layerImages.length; layer++) {
        if ((layer != 5) || (set != 3)) {
          layerImages[layer] = Image.createImage("/res/lv" + Integer.toString(set) + Integer.toString(layer) + ".png");
        }
        // Layer n moves n+1 px per frame for layers 0–4 and layer 5 moves 4, except that set 1
        // slows layer 4 to 1.
        if ((layer == 4) && (set == 1))
          layerSpeeds[layer] = 1;
        else if (layer < 5)
          layerSpeeds[layer] = (byte)(layer + 1);
        else
          layerSpeeds[layer] = 4;
        layerY[layer] = LAYER_Y[set][layer];
        layerModes[layer] = LAYER_MODES[set][layer];
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    phase = 80;
    delay(100);
  }

  /**
   * number is 1-based, so getText(1) copies entry 0; the chars are copied into a new String.
   */
  private static String getText(int number) {
    StringBuffer buffer = new StringBuffer();
    for (int offset = 0; offset < textLengths[(number - 1)]; offset++)
    {
      buffer.append(textData[(textOffsets[(number - 1)] + offset)]);
    }
    return buffer.toString();
  }

  /**
   * Builds the eight effect actors once, all marked free with slot -1 and no link.
   */
  private static void createEffects()
  {
    effects = new Actor[8];
    for (int index = 0; index < 8; index++) {
      effects[index] = new Actor();
      effects[index].slot = -1;
      effects[index].linkIndex = -1;
    }
  }

  // rebuilds PNG files from the stored chunk data by adding header and IEND chunk
  private static void loadShadows() {
    // File layout: a count byte, count sizes as shorts, then the bodies. Each array gets the
    // 18-byte header at its start and the 12-byte trailer at its end, hence size + 30; a 200-byte
    // body becomes 230 bytes with the body copied to offset 18.
    try {
      byte[] header = new byte[18];
      header[0] = -119; header[1] = 80; header[2] = 78; header[3] = 71; header[4] = 13; header[5] = 10; header[6] = 26; header[7] = 10; header[11] = 13; header[12] = 73; header[13] = 72; header[14] = 68; header[15] = 82;
      byte[] trailer = new byte[12];
      trailer[4] = 73; trailer[5] = 69; trailer[6] = 78; trailer[7] = 68; trailer[8] = -82; trailer[9] = 66; trailer[10] = 96; trailer[11] = -126;
      String path = "/res/shadow.bin";
      InputStream input = path.getClass().getResourceAsStream(path);
      DataInputStream data = new DataInputStream(input);
      byte count = data.readByte();
      shadowData = new byte[count][];
      short[] sizes = new short[count];
      for (int index = 0; index < count; index++) {
        sizes[index] = data.readShort();
      }
      for (int index = 0; index < count; index++) {
        int size = sizes[index] + 30;
        shadowData[index] = new byte[size];
        System.arraycopy(header, 0, shadowData[index], 0, 18);
        System.arraycopy(trailer, 0, shadowData[index], shadowData[index].length - 12, 12);
        data.readFully(shadowData[index], 18, sizes[index]);
      }
      input.close();
      System.gc();
      shadowImages = null;

      // Only entries 1, 5 and 9 become images, stored at 0, 1 and 2 for drawShadows.
      shadowImages = new Image[3];
      shadowImages[0] = createShadow(1);
      shadowImages[1] = createShadow(5);
      shadowImages[2] = createShadow(9);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
  }

  private static Image createShadow(int index) {
    return Image.createImage(shadowData[index], 0, shadowData[index].length);
  }

  /**
   * Takes the first effect whose slot is -1 and returns its index, or -1 when all eight are in
   * use. kind becomes both slot and kind, the animation comes from ImageBank.banks[kind], which
   * therefore must already be loaded, and x is moved 8 px left.
   */
  public static int spawnActor(int kind, int state, int x, int y, int motionX, int motionY, boolean facingLeft)
  {
    int index = 0;
    for (; (index < 8) && (effects[index].slot != -1); index++);
    if (index == 8) {
      return -1;
    }
    Actor effect = effects[index];
    effect.slot = (byte)kind;
    effect.kind = (byte)kind;
    effect.animation = ImageBank.banks[kind];
    effect.setState(state, true);
    effect.posX = (short)(x - 8);
    effect.posY = (short)y;
    effect.facingLeft = facingLeft;
    effect.setMotion(motionX, motionY, 0, 0);
    return index;
  }

  /**
   * Resets phase and menuPage, so callers that need to keep phase save it before the call and
   * restore it after. Entering state 2 drops the menu images and starts or stops the music
   * according to soundOn.
   */
  private static void setGameState(byte state) {
    gameState = state;
    phase = 0;
    menuPage = 0;
    if (gameState == 2) {
      releaseMenuImages();
      if (soundOn) {
        loadMusic();
        playMusic(true);
      }
      else if ((!soundOn) && (musicPlayer != null)) {
        playMusic(false);
        musicPlayer = null;
      }
    }
    System.gc();
  }

  /**
   * Returns early when a player already exists, so repeated calls keep one player; the player is
   * realized and prefetched here so that playMusic only has to start or stop it.
   */
  private static void loadMusic() {
    try { if (musicPlayer != null) return;
      InputStream input = "res".getClass().getResourceAsStream("/res/music.mid");
      musicPlayer = Manager.createPlayer(input, "audio/midi");
      musicPlayer.realize();
      musicPlayer.prefetch();
      input.close();
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
    catch (MediaException exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Starting sets loop count -1, which repeats the music without end, and does nothing if it is
   * already started; stopping does nothing unless it is started.
   */
  private static void playMusic(boolean play) {
    try { if (play)
      {
        if (musicPlayer.getState() != Player.STARTED) {
          musicPlayer.setLoopCount(-1);
          musicPlayer.start();
        }
      }
      else {
        if (musicPlayer.getState() != Player.STARTED) {
          return;
        }
        musicPlayer.stop();
      }
    }
    catch (MediaException exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Loads the images drawMenu uses; they are reloaded each time play returns to the menu.
   */
  private static void loadMenuImages() {
    try {
      menuImage = Image.createImage("/res/menu.png");
      bannerImage = Image.createImage("/res/mc.png");
      Image.createImage("/res/menufont.png");
      settingsImage = Image.createImage("/res/set.png");
      settingsFontImage = Image.createImage("/res/setfont.png");
      soundImage = Image.createImage("/res/sound.png");
      switchImage = Image.createImage("/res/switch.png");
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Drops the menu images so their memory is free during play; loadMenuImages loads them again on
   * return.
   */
  private static void releaseMenuImages() {
    menuImage = null;
    bannerImage = null;
    settingsImage = null;
    settingsFontImage = null;
    soundImage = null;
    switchImage = null;
  }

  /**
   * Order matters: releaseLevel frees the previous level's images first; effects, shadows and the
   * placeholder player are made only once; loadLevel runs before loadBackground because
   * loadProgress inside it sets level; resetCamera needs mapHeight.
   */
  private void loadGame()
  {
    releaseLevel();
    phase = 0;
    if (effects == null) {
      createEffects();
    }
    if (shadowImages == null) {
      loadShadows();
    }
    if (player == null) {
      player = new Actor();
    }
    loadLevel();
    loadBackground();
    resetCamera();
    loadHudImages();
    phase = 90;
    delay(100);
  }

  /**
   * Puts the view at the bottom-left of the map; with mapHeight 30 the map is 480 px tall and
   * cameraY becomes 160.
   */
  private static void resetCamera() {
    cameraX = 0;
    cameraY = mapHeight * 16 - 320;
  }

  /**
   * Chooses the drawing for the current state; in play and dialog the HUD is drawn last, over the
   * dialog frame.
   */
  public final void paint(Graphics graphics) {
    graphics.setFont(FONT);
    switch (gameState) {
    case 0:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      if (logoImage == null) {
        return;
      }
      graphics.drawImage(logoImage, 120, 160, 3);
      // In phase 2 the logo waits for a key, and the prompt blinks by being drawn on one paint in
      // four.
      if (phase == 2) {
        blinkCounter++;
        graphics.setColor(255, 255, 0);
        if (blinkCounter % 4 == 0) {
          graphics.drawString("按任意键继续游戏", 120, 280, 17);
        }
      }
      break;
    case 1:
      drawMenu(graphics);
      break;
    case 2:
      drawLoading(graphics);
      break;
    case 3:
    case 5:
      drawGame(graphics);
      if (gameState == 5) {
        drawDialog(graphics);
      }
      drawHud(graphics);
      break;
    case 4:
      drawPauseMenu(graphics);
    }
  }

  /**
   * The box grows 23 px per item; the selected row is filled and its label drawn outlined, and
   * each label is centred on x 120 by subtracting half its width.
   */
  private static void drawPauseMenu(Graphics graphics) {
    String[] items = { "继续游戏", "回主菜单" };
    int count = items.length;
    graphics.setColor(8434431);
    graphics.drawRoundRect(80, 66, 80, 23 * count, 8, 8);
    graphics.setColor(15594751);
    graphics.fillRoundRect(81, 67, 79, 23 * count - 1, 8, 8);
    for (int index = 0; index < count; index++)
      if (index == pauseSelection) {
        graphics.setColor(8434431);
        graphics.fillRect(81, 67 + pauseSelection * 23, 79, 23);
        drawOutlinedString(graphics, items[index], 120 - FONT.stringWidth(items[index]) / 2, 73 + 23 * index, 3102385, 16777215);
      } else {
        graphics.setColor(8434431);
        graphics.drawString(items[index], 120 - FONT.stringWidth(items[index]) / 2, 73 + 23 * index, 20);
      }
  }

  /**
   * Loads the four HUD images once; a non-null hpImage means all four are already loaded.
   */
  private static void loadHudImages()
  {
    try {
      if (hpImage != null) {
        return;
      }
      hpImage = Image.createImage("/res/hp.png");
      greyImage = Image.createImage("/res/grey.png");
      numberImage = Image.createImage("/res/num.png");
      lifeImage = Image.createImage("/res/life.png");
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Each bar is full in the base images, and the grey overlay is clipped to the missing part; with
   * 25 of 50 hit points hpWidth is 21, so grey covers x 36 to 56, the right half of the 42 px bar.
   */
  private void drawHud(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(lifeImage, 64, 7, 20);
    graphics.drawImage(hpImage, 3, 3, 20);
    int hpWidth = 42 * player.hitPoints / player.maxHitPoints;
    int energyWidth = 42 * energy / maxEnergy;
    graphics.setClip(15 + hpWidth, 8, 42 - hpWidth, 3);
    graphics.drawImage(greyImage, 15, 8, 20);
    graphics.setClip(15 + energyWidth, 18, 42 - energyWidth, 3);
    graphics.drawImage(greyImage, 15, 18, 20);
    drawNumber(graphics, lives, true);
    drawNumber(graphics, score, false);
  }

  /**
   * Digit i is value % 10^(i+1) / 10^i, taken right to left; 305 gives 5 at x 228, 0 at 218 and 3
   * at 208. numberImage is a strip of 9 px glyphs shifted left by digit*9 under a 9 px clip; lives
   * use x 94 for every digit.
   */
  private static void drawNumber(Graphics graphics, int value, boolean isLives) {
    String text = Integer.toString(value);
    int length = text.length();
    int modulus = 10;
    int divisor = 1;
    for (int digit = 0; digit < length; digit++) {
      int digitValue = value % modulus / divisor;
      int x;
      if (isLives)
        x = 94;
      else
        x = 228 - 10 * digit;
      graphics.setClip(x, 10, 9, 12);
      graphics.drawImage(numberImage, x - digitValue * 9, 10, 20);
      modulus *= 10;
      divisor *= 10;
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * The bar is 2*phase px wide inside a 200 px outline, so phase 100 would fill it; loading ends
   * at phase 90, or 180 px.
   */
  private static void drawLoading(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16711680);
    graphics.fillRect(19, 280, phase * 2, 6);
    graphics.setColor(16777215);
    graphics.drawRect(19, 280, 200, 6);
  }

  private static void drawMenu(Graphics graphics) {
    if (menuPage == 0) {
      graphics.drawImage(menuImage, 0, 0, 20);
      graphics.drawImage(bannerImage, bannerX, 52, 20);
      // Once the banner is fully off the left edge plus 20 px, it restarts at x 186.
      if (bannerX < -(bannerImage.getWidth() + 20)) {
        bannerX = 186;
      }
      graphics.setColor(0);
      // Box around the item at cursor phase; items are 31 px apart starting at y 71.
      graphics.drawRect(61, 71 + phase * 31, 119, 20);
    } else if (menuPage == 1) {
      graphics.drawImage(settingsImage, 0, 0, 20);
      graphics.drawImage(soundImage, 66, 111, 20);
      graphics.setClip(83, 69, 75, 16);
      graphics.drawImage(settingsFontImage, 83, 69, 0);
      graphics.setClip(142, 109, 16, 16);
      // The switch image holds both positions; shifting it 16 px left when sound is off shows its
      // other half through the 16 px clip.
      graphics.drawImage(switchImage, 142 - (soundOn ? 0 : 16), 109, 20);
      System.out.println(soundOn ? 0 : 16);
    } else if (menuPage == 2) {
      graphics.drawImage(settingsImage, 0, 0, 20);
      graphics.setClip(83, 64, 75, 16);
      graphics.drawImage(settingsFontImage, 83, 48, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(112, 69, 39);
      String[] lines = { "", "", "方向键或2、4、", "6、8：移动", "双击方向键:攻击", "左软键：确定", "右软键：取消" };
      for (int index = 0; index < lines.length; index++)
        graphics.drawString(lines[index], 60, 60 + index * 20, 0);
    }
    else if (menuPage == 3) {
      graphics.drawImage(settingsImage, 0, 0, 20);
      graphics.setClip(83, 65, 75, 16);
      graphics.drawImage(settingsFontImage, 83, 33, 20);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(112, 69, 39);
      String[] lines = { "", "", "客服电话:", "000-00000000", "客服邮箱:", "service@company.example" };
      for (int index = 0; index < lines.length; index++)
        graphics.drawString(lines[index], 60, 60 + index * 20, 0);
    }
    else if (menuPage == 4) {
      graphics.drawImage(settingsImage, 0, 0, 20);
      graphics.setColor(1920553);
      graphics.drawString("若重新开始游戏", 120, 160, 17);
      graphics.drawString("将删除游戏记录", 120, 185, 17);
      graphics.drawString("是否继续", 120, 210, 17);
      graphics.drawString("是", 6, 316, 36);
      graphics.drawString("否", 234, 316, 40);
    }
    graphics.setClip(0, 0, 240, 320);
    // Pages 1 to 3 show the back label for the right soft key, which menuKeyPressed handles.
    if ((menuPage >= 1) && (menuPage <= 3))
      drawOutlinedString(graphics, "返回", 190, 290, 0, 7357735);
  }

  /**
   * Draws the background, then six layers with parallax, then effects, afterimages and actors.
   * Layers scroll inside this method, so their motion follows the paint rate rather than
   * updateGame.
   */
  private void drawGame(Graphics graphics)
  {
    int backgroundY = 0;
    if ((level == 0) || (level == 5) || (level == 6)) {
      backgroundY = 44;
    }
    if ((level != 8) && (level != 9)) {
      graphics.drawImage(backgroundImage, 0, backgroundY, 20);
    }
    for (int layer = 0; layer < layerImages.length; layer++) {
      if (layerImages[layer] == null) {
        continue;
      }

      int width = layerImages[layer].getWidth();
      // In levels 1–4 and 7, layer 4 is tiled with a 22 px gap between copies.
      if ((layer == 4) && ((level > 0) && (level < 5) || (level == 7))) {
        width += 22;
      }

      int y;
      // Layer 5 sits on the map bottom; layer 0, and layer 4 in levels 1–4, keep a fixed y; the
      // others move 1/(2*layer) of the camera's rise. With the camera 100 px above its bottom
      // position, layer 2 is drawn 25 px above its base y.
      if (layer == 5) {
        int height = layerImages[layer].getHeight();
        y = mapHeight * 16 - height - cameraY;
      } else if ((layer == 0) || ((layer == 4) && ((level > 0) && (level < 5)))) {
        y = layerY[layer];
      } else {
        y = layerY[layer] - (mapHeight * 16 - 320 - cameraY) / (layer * 2);
      }

      // Above level 7, layer 5 is not drawn but still goes through scrollLayer.
      if ((level <= 7) || (layer != 5))
      {
        drawTiled(graphics, layerImages[layer], layerX[layer], y, width);
      }

      scrollLayer(layerSpeeds[layer], layer, width);
    }

    drawEffects(graphics);
    drawShadows(graphics);
    drawActors(graphics);
  }

  /**
   * Draws enough copies to run from x past the right edge at 240; with width 100 and x -30,
   * remaining is 170, so count is 1 + 1 + 1 = 3 and copies start at -30, 70 and 170.
   */
  private static void drawTiled(Graphics graphics, Image image, int x, int y, int width)
  {
    int remaining = 240 - (width + x);
    int count = remaining / width + (remaining % width == 0 ? 0 : 1) + 1;
    for (int index = 0; index < count; index++)
      graphics.drawImage(image, x + index * width, y, 20);
  }

  /**
   * Mode 0 moves left every frame; mode 2 moves only when the camera moved, left for moveDirection
   * 1 and right for 2.
   */
  private static void scrollLayer(int speed, int layer, int width)
  {
    if (layerModes[layer] == 0) {
      layerX[layer] -= speed;
    } else if ((layerModes[layer] != 1) && (cameraMoved)) {
      if (player.moveDirection == 1) {
        layerX[layer] -= speed;
      } else if (player.moveDirection == 2) {
        layerX[layer] += speed;
      }
    }
    // Wrapping by one width keeps layerX in [-width, 0], so the first copy always starts at or
    // left of the screen edge and drawTiled leaves no gap.
    if (layerX[layer] < -width) {
      layerX[layer] += width;
    }
    else if (layerX[layer] > 0)
      layerX[layer] -= width;
  }

  /**
   * Every live effect is drawn relative to a view shifted from the camera: 55 px left while the
   * player faces left in state 2 or 3, 55 px down while moving down, and 45 px right when
   * shiftView is set and the player faces right.
   */
  private static void drawEffects(Graphics graphics)
  {
    for (int index = 0; index < 8; index++)
    {
      Actor effect = effects[index];
      if (effect.slot != -1)
      {
        int viewX = cameraX;

        int viewY = cameraY;
        if ((player.facingLeft) && ((player.state == 2) || (player.state == 3))) {
          viewX -= 55;
        }
        if (player.moveDirection == 4) {
          viewY += 55;
        }
        if ((shiftView) && (!player.facingLeft)) {
          viewX += 45;
        }
        effect.render(graphics, viewX, viewY);

        effect.advanceFrame();
      }
    }
  }

  /**
   * Afterimages are chosen by player state and stateTime: shadowImages[2] in the early frames of
   * states 2 and 3, [0] or [1] rotated in the first five frames of states 7 and 8, and [0] or [1]
   * by step in states 5 and 6. Facing left mirrors them.
   */
  private static void drawShadows(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    if (((player.state == 2) && (player.stateTime > 0) && (player.stateTime <= 4)) || ((player.state == 3) && (player.stateTime >= 0) && (player.stateTime < 4))) {
      if (shadowImages[2] != null) {
        if (player.facingLeft) {
          graphics.drawRegion(shadowImages[2], 0, 0, shadowImages[2].getWidth(), shadowImages[2].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 5, player.posY - cameraY - 50, 20);

          graphics.drawRegion(shadowImages[2], 0, 0, shadowImages[2].getWidth(), shadowImages[2].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX + 10, player.posY - cameraY - 50, 20);
        }
        else {
          graphics.drawImage(shadowImages[2], player.posX - cameraX - 65, player.posY - cameraY - 50, 20);

          graphics.drawImage(shadowImages[2], player.posX - cameraX - 50, player.posY - cameraY - 50, 20);
        }
      }
    }
    else if ((player.state != 5) && (player.state != 6)) {
      int time = player.stateTime;
      if (((player.state == 7) || (player.state == 8)) && (time < 5)) {
        if (player.facingLeft) {
          if (time == 0) {
            graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);

            graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);
          }
          else
          {
            if (time != 4) {
              graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);
            }

            graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);
          }
        }
        else if (time == 0) {
          graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);

          graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);
        }
        else
        {
          if (time != 4) {
            graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);
          }

          graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);
        }
      }
    }
    else {
      // step = state + stateTime; state 5 at time 1 or state 6 at time 0 gives 6 and draws two
      // copies of shadowImages[1], steps 7–9 draw two copies of [0], and step 10 draws only the
      // upper one.
      int step = player.state + player.stateTime;
      if ((step >= 6) && (step < 11)) {
        if (step == 6) {
          if (player.facingLeft) {
            graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 40, player.posY - cameraY - 20, 20);

            graphics.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 40, player.posY - cameraY - 35, 20);
          }
          else {
            graphics.drawImage(shadowImages[1], player.posX - cameraX - 40, player.posY - cameraY - 18, 20);

            graphics.drawImage(shadowImages[1], player.posX - cameraX - 40, player.posY - cameraY - 35, 20);
          }
        } else if (player.facingLeft) {
          if (step != 10) {
            graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 20, player.posY - cameraY - 20, 20);
          }

          graphics.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 20, player.posY - cameraY - 35, 20);
        }
        else
        {
          if (step != 10) {
            graphics.drawImage(shadowImages[0], player.posX - cameraX - 20, player.posY - cameraY - 20, 20);
          }

          graphics.drawImage(shadowImages[0], player.posX - cameraX - 20, player.posY - cameraY - 35, 20);
        }
      }
    }
  }

  /**
   * Draws each enabled actor that is on screen, then the last actor of kind 3 so it ends up on
   * top; animation frames are not advanced while a dialog is open.
   */
  private static void drawActors(Graphics graphics) {
    int lastIndex = 0;
    for (int index = 0; index < actorCount; index++)
    {
      Actor actor = actors[index];
      if (actor.kind == 3)
      {
        lastIndex = index;
      }

      // A kind 12 actor moving horizontally is drawn even when off screen.
      if ((actor.enabled) && ((actor.isInScreen(cameraX, cameraY)) || ((actor.velocityX != 0) && (actor.kind == 12))) && (actor.kind != 3))
      {
        actor.render(graphics, cameraX, cameraY);
        if (gameState != 5) {
          actor.advanceFrame();
        }
      }
    }
    // kind 3 is drawn last, on top of the others
    if (actors[lastIndex].enabled) {
      actors[lastIndex].render(graphics, cameraX, cameraY);
      if (gameState != 5)
        actors[lastIndex].advanceFrame();
    }
  }

  /**
   * A page holds two lines of charsPerLine, which is 212 divided by the width of one wide
   * character; at width 12 that is 17 per line, 34 per page. A 50-char text shows chars 0–33 on
   * page 0 and 34–49 on page 1, and at page 2, since 50/34 = 1 < 2, the dialog closes.
   */
  private static void drawDialog(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(dialogFrame, 0, 320, 36);
    int charsPerLine = 212 / FONT.stringWidth("字");
    // Closing goes through setGameState(3), which also resets phase to 0, and clearing
    // dialogActive lets the waiting runTrigger continue.
    if (dialogText.length() / (2 * charsPerLine) < phase) {
      setGameState((byte)3);
      if (portrait != null) {
        portrait = null;
      }
      dialogActive = false;
      speaker = 0;
    }
    int frameHeight = dialogFrame.getHeight();
    if (portrait != null) {
      if (speaker == 0)
        graphics.drawImage(portrait, 8, 320 - frameHeight + 4, 36);
      else {
        graphics.drawImage(portrait, 232, 320 - frameHeight + 4, 40);
      }
    }
    String page = dialogText.substring(phase * 2 * charsPerLine);
    int length = page.length();
    if (length > 2 * charsPerLine) {
      page = page.substring(0, 2 * charsPerLine);
    }
    graphics.setColor(4915971);
    if (length <= charsPerLine) {
      graphics.drawString(page, 6, 283, 20);
    } else {
      graphics.drawString(page.substring(0, charsPerLine), 6, 283, 20);
      graphics.drawString(page.substring(charsPerLine), 6, 298, 20);
    }
  }

  /**
   * Code -6 maps to FIRE, -7 to no action, and every other code goes through getGameAction; keys
   * are then routed by state, and states 2 and 6 ignore them.
   */
  public final void keyPressed(int keyCode)
  {
    int action = 0;
    if (keyCode == -6)
      action = FIRE;
    else if (keyCode != -7) {
      action = getGameAction(keyCode);
    }
    switch (gameState)
    {
    case 0:
      logoKeyPressed(keyCode);
      break;
    case 1:
      menuKeyPressed(keyCode, action);
      break;
    case 3:
      // During play the left soft key opens the pause menu and is not added to keysDown.
      if (keyCode == -6) {
        pausedState = 3;
        setGameState((byte)4);
        return;
      }
      gameKeyPressed(keyCode);
      break;
    case 4:
      pauseKeyPressed(keyCode, action);
      break;
    case 5:
      dialogKeyPressed(action);
      break;
    }
  }

  /**
   * Right soft, or FIRE on resume, restores pausedState and puts phase back because setGameState
   * zeroes it, so an open dialog keeps its page. Quitting frees the level, reloads menu images and
   * clears dialogActive so a waiting runTrigger stops.
   */
  private static void pauseKeyPressed(int keyCode, int action)
  {
    if (keyCode == -7) {
      byte savedPhase = phase;
      setGameState(pausedState);
      pausedState = 0;
      phase = savedPhase;
      pauseSelection = 0;
      return;
    }
    if (action == FIRE) {
      if (pauseSelection == 0) {
        byte savedPhase = phase;
        setGameState(pausedState);
        pausedState = 0;
        phase = savedPhase;
        return;
      }
      if (pauseSelection == 1) {
        releaseLevel();
        loadMenuImages();
        setGameState((byte)1);
        pauseSelection = 0;
        pausedState = 0;
        dialogActive = false;
      }
    }
    else if (action == UP) {
      // With two items, UP from 0 goes to 1 and DOWN from 1 goes to 0, so the cursor wraps.
      if (pauseSelection == 0) {
        pauseSelection = 1;
      }
      else
        pauseSelection = (byte)(pauseSelection - 1);
    }
    else if (action == DOWN)
      if (pauseSelection == 1) {
        pauseSelection = 0;
      }
      else
        pauseSelection = (byte)(pauseSelection + 1);
  }

  /**
   * DOWN or FIRE turns the page; drawDialog closes the dialog once phase runs past the last page.
   */
  private static void dialogKeyPressed(int action) {
    switch (action) {
    case DOWN:
    case FIRE:
      phase = (byte)(phase + 1);
      break;
    }
  }

  /**
   * Clears the key's bit and opens a 10-frame window during which updateKeys keeps the last
   * released keys in lastKeys.
   */
  public final void keyReleased(int keyCode)
  {
    int mask = keyToMask(keyCode);
    keysDown &= ~mask;
    releaseTimer = 10;
  }

  /**
   * Only called in state 3, so keys pressed in other states never enter keysDown.
   */
  private static void gameKeyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    keysDown |= mask;
  }

  /**
   * Arrow, select and soft keys map to bits 12–18, digits 0–9 to bits 0–9, pound to bit 10 and
   * star to bit 11; any other code gives 0 and leaves the masks unchanged.
   */
  private static int keyToMask(int keyCode)
  {
    switch (keyCode) {
    case -1:
      return 16384;
    case -2:
      return 32768;
    case -3:
      return 4096;
    case -4:
      return 8192;
    case -5:
      return 65536;
    case -6:
      return 131072;
    case -7:
      return 262144;
    case KEY_NUM0:
      return 1;
    case KEY_NUM1:
      return 2;
    case KEY_NUM2:
      return 4;
    case KEY_NUM3:
      return 8;
    case KEY_NUM4:
      return 16;
    case KEY_NUM5:
      return 32;
    case KEY_NUM6:
      return 64;
    case KEY_NUM7:
      return 128;
    case KEY_NUM8:
      return 256;
    case KEY_NUM9:
      return 512;
    case KEY_POUND:
      return 1024;
    case KEY_STAR:
      return 2048;
    }
    return 0;
  }

  /**
   * Any nonzero code leaves the logo for the main menu, with the banner starting at x 176.
   */
  private static void logoKeyPressed(int keyCode) {
    if (keyCode != 0) {
      setGameState((byte)1);
      bannerX = 176;
      loadMenuImages();
    }
  }

  /**
   * The right soft key returns from pages 1–4 to the main page and puts the cursor back on the
   * first item.
   */
  private void menuKeyPressed(int keyCode, int action)
  {
    if (keyCode == -7) {
      if ((menuPage == 1) || (menuPage == 2) || (menuPage == 3) || (menuPage == 4))
        menuPage = 0;
      phase = 0;
      return;
    }
    // On the main page UP and DOWN move the cursor through 0–5 and wrap at both ends.
    if ((menuPage == 0) || (menuPage == 4)) {
      switch (action) {
      case UP:
        if (menuPage == 0) {
          if (phase == 0)
            phase = 5;
          else
            phase = (byte)(phase - 1);
        }
        else if (menuPage == 1) {
          soundOn = !soundOn;
          if (soundOn) {
            loadMusic();
          }
          playMusic(soundOn);
        }
        return;
      case DOWN:
        if (menuPage == 0) {
          if (phase == 5)
            phase = 0;
          else
            phase = (byte)(phase + 1);
        }
        else if (menuPage == 1) {
          soundOn = !soundOn;
        }
        return;
      // FIRE on the main page: 0 new game, 1 continue, 2 asks run() for PromoScreen, 3 controls
      // help, 4 contact page, 5 exit through CEngine.exit.
      case FIRE:
        if (menuPage == 0)
        {
          if (phase == 0)
          {
            // An existing chapter store means a save; a new game then asks on page 4, whose FIRE
            // deletes the save before loading.
            if (recordStoreExists("chapter")) {
              System.out.println("1111111");
              menuPage = 4;
              return;
            }
            System.out.println("222222222");
            setGameState((byte)2);
            return;
          }
          // Continue loads straight away; loadProgress inside loadLevel reads the saved chapter,
          // or starts level 0 when there is none.
          if (phase == 1) {
            System.out.println("33333333");
            setGameState((byte)2);
            return;
          }
          if (phase == 2) {
            gameState = 1;
            menuPage = 5;
            return;
          }
          if (phase == 3) {
            menuPage = 2;
            return;
          }
          if (phase == 4) {
            menuPage = 3;
            return;
          }
          CEngine.exit();
          return;
        }
        if (menuPage == 4)
        {
          deleteProgress();
          setGameState((byte)2);
        }
        break;
      }
      return;
    }
    // On the sound page raw key code 8 toggles sound and starts or stops the music.
    if (menuPage == 1) {
      switch (keyCode) {
      case 8:
        soundOn = !soundOn;
        if (soundOn) {
          loadMusic();
        }
        playMusic(soundOn);
        break;
      }
    }
  }

  /**
   * Each pass first serves requests for PromoScreen or PaymentDialog, then does the state's work,
   * paints, and sleeps out the rest of 100 ms; 30 ms of work leaves a 70 ms sleep. Any exception
   * is printed and the loop goes on with the next frame.
   */
  public final void run()
  {
    while (running)
      try {
        long start = System.currentTimeMillis();
        if ((gameState == 1) && (menuPage == 5)) {
          PromoScreen.show(this.engine, this, "7101", "小龙女", "10", 240, 320, -6, -7);
          gameState = 1;
          menuPage = 0;
          phase = 0;
        }
        // Accepting revives in place with 3 lives, full hit points and energy, score 0 and no
        // awarded bonuses; declining frees the level and returns to the main menu.
        if (gameState == 6) {
          if (PaymentDialog.show(this.engine, this, "请按确定键便可原地复活，享受游戏的无限乐趣．", "7103", "3", "0", 100, false)) {
            PaymentDialog.record("3", 0);
            gameState = 3;
            lives = 3;
            player.hitPoints = player.maxHitPoints;
            energy = maxEnergy;
            score = 0;
            lifeBonuses = 0;
            player.setState(0, true);
            player.looping = true;
          } else {
            releaseLevel();
            loadMenuImages();
            setGameState((byte)1);
            pauseSelection = 0;
            pausedState = 0;
          }
        }

        switch (gameState) {
        // Phases 0 and 1 load logo0 and logo1, wait 1 s each and advance; from phase 2 logo2 is
        // loaded every frame and the screen waits for a key.
        case 0:
          logoImage = null;
          if ((phase != 0) && (phase != 1)) {
            logoImage = Image.createImage("/res/logo" + Integer.toString(phase) + ".png");
            phase = 2;
            break;
          }
          logoImage = Image.createImage("/res/logo" + Integer.toString(phase) + ".png");
          if ((phase != 0) && (phase != 1))
            delay(2000);
          else
            delay(1000);
          phase = (byte)(phase + 1);
          break;
        case 1:
          bannerX -= 2;
          break;
        // Loading runs on this thread; the progress bar is drawn by the repaints inside delay.
        case 2:
          loadGame();
          setGameState((byte)3);
          break;
        case 3:
          updateKeys();
          updateGame();
        }

        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < 100L)
          Thread.sleep(100L - elapsed);
        else
          Thread.yield();
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }
  }

  /**
   * The camera moves first, using the velocities left by the previous actor update, then effects
   * and actors update.
   */
  private static void updateGame()
  {
    updateCamera();
    Actor.updateEffects();
    Actor.updateActors();
  }

  /**
   * The camera follows horizontally when the player moves right more than 96 px from its left edge
   * or left less than 144 px from it, clamped to the map; with mapWidth 40 cameraX stays within
   * 0–400. Vertical following works the same around 160 px.
   */
  private static void updateCamera()
  {
    int previousX = cameraX;
    if (((player.velocityX > 0) && (player.posX - cameraX > 96) && (cameraX + 240 < mapWidth * 16)) || ((player.velocityX < 0) && (player.posX - cameraX < 144) && (cameraX > 0)))
    {
      cameraX += player.velocityX;
      if (cameraX < 0)
        cameraX = 0;
      else if (cameraX + 240 > mapWidth * 16) {
        cameraX = mapWidth * 16 - 240;
      }
    }
    if (((player.velocityY < 0) && (player.posY - cameraY < 160) && (cameraY > 0)) || ((player.velocityY > 0) && (player.posY - cameraY > 160) && (cameraY + 320 < mapHeight * 16)))
    {
      cameraY += player.velocityY;
      if (cameraY < 0)
        cameraY = 0;
      else if (cameraY + 320 > mapHeight * 16) {
        cameraY = mapHeight * 16 - 320;
      }
    }
    // moveDirection: 1 right, 2 left, 4 down, 3 up; vertical motion overrides horizontal, and zero
    // velocity keeps the previous value.
    if (player.velocityX > 0)
      player.moveDirection = 1;
    else if (player.velocityX < 0)
      player.moveDirection = 2;
    if (player.velocityY > 0)
      player.moveDirection = 4;
    else if (player.velocityY < 0)
      player.moveDirection = 3;
    if (cameraX != previousX) {
      cameraMoved = true;
    }
    else {
      cameraMoved = false;
    }
    if (cameraX == previousX)
      if (cameraX + 240 < mapWidth * 16)
        shiftView = false;
  }

  /**
   * True only in the frame where the key went down, because keysPressed holds edges only.
   */
  public static boolean isPressed(int mask) {
    if ((keysPressed & mask) != 0)
      return true;
    return false;
  }

  public static boolean isHeld(int mask) {
    if ((keysDown & mask) != 0)
      return true;
    return false;
  }

  public static boolean noKeyDown() {
    if (keysDown == 0)
      return true;
    return false;
  }

  /**
   * With keysPrevious 0x1000 and keysDown 0x5000, keysPressed is 0x4000, the newly held key;
   * lastKeys is keysPrevious & ~keysDown, the keys that just went up.
   */
  private static void updateKeys() {
    keysPressed = ~keysPrevious & keysDown;

    if (releaseTimer > 0) {
      releaseTimer -= 1;
    }
    int previousReleased = lastKeys;

    lastKeys = keysPrevious & ~keysDown;
    // keep the last release for a few frames
    if ((lastKeys == 0) && (previousReleased != 0) && (releaseTimer > 0)) {
      lastKeys = previousReleased;
    }
    keysPrevious = keysDown;
  }

  /**
   * Forces a paint before sleeping so the loading bar appears during long work on this thread.
   */
  public final void delay(int millis)
  {
    try {
      repaint();
      serviceRepaints();
      Thread.sleep(millis);
    } catch (InterruptedException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Any exception, such as the store not existing yet, returns false with purchased left at 0;
   * otherwise record 1 holds the flag and 1 means bought.
   */
  private static boolean loadPurchase(String name) {
    boolean bought = false;
    byte[] buffer = new byte[1];
    try
    {
      purchased = 0;
      RecordStore store = RecordStore.openRecordStore(name, false);
      if (store.getNumRecords() > 0)
      {
        store.getRecord(1, buffer, 0);

        purchased = buffer[0];
        System.out.println("buygame" + purchased);
        bought = purchased == 1;
      }
      store.closeRecordStore();
    }
    catch (Exception exception) {
      return false;
    }
    System.gc();
    return bought;
  }

  /**
   * Overwrites record 1 when the store has one record and adds one otherwise; it returns true even
   * when saving failed.
   */
  private static boolean savePurchase(String name)
  {
    byte[] buffer = new byte[1];
    purchased = 1;
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);

      buffer[0] = purchased;

      if (store.getNumRecords() == 1)
        store.setRecord(1, buffer, 0, 1);
      else {
        store.addRecord(buffer, 0, 1);
      }
      store.closeRecordStore();
    }
    catch (Exception exception) {
      System.err.println("Exception caught while saving record");
      exception.printStackTrace();
    }
    System.gc();
    return true;
  }

  /**
   * Runs the trigger's actions in order and returns true when all finish. Action 1 goes to the
   * next level through state 2, action 2 shows a dialog and blocks until it closes, and action 3
   * returns false while the named actor is still enabled, holding back later actions.
   */
  public final boolean runTrigger(int trigger) {
    int count = triggerActions[trigger].length;

    for (int index = 0; index < count; index++) {
      switch (triggerActions[trigger][index][0]) {
      case 1:
        level = (byte)(level + 1);
        setGameState((byte)2);
        // A purchased game saves at every level; otherwise, after level 0 (level now 1), a payment
        // prompt appears: accepting saves and records the purchase, declining returns to the menu.
        // Other levels are not saved for an unpurchased game.
        if (purchased == 1) {
          saveProgress();
          break;
        }
        if (level == 1) {
          if (PaymentDialog.show(this.engine, this, "后面的关卡会更加精彩，只需点击左键便可激活。是否激活？", "7101", "2", "0", 600, false)) {
            PaymentDialog.record("2", 0);
            saveProgress();
            savePurchase("save_zero");
            break;
          }
          releaseLevel();
          loadMenuImages();
          setGameState((byte)1);
          pauseSelection = 0;
          pausedState = 0;
        }
        break;
      case 2:
        {
          String[][][] dialogLines = {{{"\u4e03\u5f69\uff0c\u4f60\u6765\u84ec\u83b1\u4ed9\u5c9b\u51e0\u5e74\u4e86\uff1f",
                  "\u5e08\u5085\uff0c\u4e03\u5f69\u5728\u84ec\u83b1\u4ed9\u5c9b\u62dc\u5e08\u5b66\u827a\u5df2\u7ecf\u67093\u5e74\u4e86\u3002",
                  "\u597d\u7684\u3002\u4eca\u5929\u4e3a\u5e08\u6559\u4f60\u7edd\u6280\uff1a\u5206\u8eab\u95ea\u70c1\u3002",
                  "\u8c22\u8c22\u5e08\u5085\uff0c\u5f1f\u5b50\u4e00\u5b9a\u8ba4\u771f\u5b66\u4e60\u3002",
                  "\u4e03\u5f69\uff0c\u4f60\u968f\u4e3a\u5e08\u5230\u8fd9\u8fb9\u6765\u3002"},
                  {"\u5f92\u513f\uff0c\u4f60\u542c\u597d\u4e86\u3002",
                  "\u5e08\u5085\u60a8\u8bf7\u8bb2\u3002",
                  "\u8fde\u51fb\u5411\u53f3\u65b9\u5411\u952e\uff0c\u4f60\u5c31\u53ef\u4ee5\u91ca\u653e\u4e00\u6b21\u5206\u8eab\u9f99\u66dc\u4e86\u3002"},
                  {"\u4e03\u5f69\uff0c\u4f60\u505a\u7684\u975e\u5e38\u597d\u3002\u73b0\u5728\u6211\u6559\u4f60\u8fde\u7eed\u9f99\u66dc",
                  "\u8c22\u8c22\u5e08\u5085\uff0c\u60a8\u8bf7\u8bb2\u3002",
                  "\u5f53\u4f60\u91ca\u653e\u51fa\u5206\u8eab\u9f99\u66dc\u65f6\uff0c\u5982\u679c\u4f60\u518d\u6b21\u6309\u5411\u53f3\u65b9\u5411\u952e\uff0c\u5c31\u4f1a\u8fde\u7eed\u9f99\u66dc\u3002"},
                  {"\u4e03\u5f69\uff0c\u4f60\u9886\u609f\u7684\u975e\u5e38\u5feb\uff0c\u4e3a\u5e08\u518d\u6559\u4f60\u8f7b\u529f\u5fc3\u6cd5\u3002",
                  "\u5e08\u5085\u60a8\u8bf7\u8bb2\u3002",
                  "\u9047\u5230\u969c\u788d\u7269\u65f6\uff0c\u4f60\u5148\u6309\u5411\u4e0a\u65b9\u5411\u952e\uff0c\u7d27\u63a5\u8457\u8fde\u51fb\u5411\u53f3\u65b9\u5411\u952e\u3002",
                  "\u5e08\u5085\uff0c\u5982\u6b64\u64cd\u4f5c\u7684\u8bdd\uff0c\u5f1f\u5b50\u5c31\u5982\u540c\u5728\u7a7a\u4e2d\u91ca\u653e\u5206\u8eab\u9f99\u66dc\u4e00\u6837\u4e86\u3002",
                  "\u6ca1\u9519\uff0c\u4f60\u591a\u7ec3\u4e60\u51e0\u6b21\uff0c\u5c31\u80fd\u8f7b\u677e\u638c\u63e1\u4e86\u3002"},
                  {"\u4e03\u5f69\uff0c\u4f60\u505a\u7684\u975e\u5e38\u597d\u3002\u4e3a\u5e08\u518d\u6559\u4f60\u5982\u4f55\u8de8\u8d8a\u66f4\u9ad8\u7684\u969c\u788d\u7269\u3002",
                  "\u5e08\u5085\u60a8\u8bf7\u8bb2\u3002",
                  "\u9047\u5230\u66f4\u9ad8\u7684\u969c\u788d\u7269\u65f6\uff0c\u4f60\u8fde\u51fb\u4e0a\u5411\u952e\uff0c\u7d27\u63a5\u8457\u8fde\u51fb\u5411\u53f3\u65b9\u5411\u952e\u3002",
                  "\u5e08\u5085\uff0c\u5f1f\u5b50\u660e\u767d\u4e86\uff0c\u5c31\u662f\u5411\u4e0a\u91ca\u653e\u4e00\u6b21\u5206\u8eab\u9f99\u66dc\uff0c\u518d\u63a5\u5411\u53f3\u5206\u8eab\u9f99\u66dc\u4e86\u3002",
                  "\u6ca1\u9519\uff0c\u4f60\u591a\u7ec3\u4e60\u51e0\u6b21\uff0c\u5c31\u80fd\u8f7b\u677e\u638c\u63e1\u4e86\u3002"},
                  {"\u4e03\u5f69\uff0c\u4f60\u5df2\u7ecf\u719f\u7ec3\u7684\u638c\u63e1\u8fd9\u4e9b\u6280\u80fd\u3002",
                  "\u5e08\u5085\uff0c\u5f1f\u5b50\u60f3\u4e0b\u5c71\u9664\u5996\u6740\u602a\u3002",
                  "\u771f\u662f\u592a\u597d\u4e86\uff0c\u5f92\u513f\uff01\u4f60\u53bb\u5427\uff0c\u4e00\u8def\u5c0f\u5fc3\u554a\uff0c\u8bb0\u4f4f\u591a\u505a\u597d\u4e8b\uff0c\u4e0d\u8981\u6709\u8fb1\u4f60\u8eab\u4f53\u4e2d\u6d41\u6dcc\u7684\u9f99\u8840\u3002",
                  "\u5f1f\u5b50\u8c28\u5c0a\u5e08\u6559\u3002"}},
                  {{"\u5c0f\u9f99\u5973\uff0c\u5feb\u6551\u6551\u6211\u4eec\u5427\u3002",
                  "\u4f60\u4eec\u6709\u4ec0\u4e48\u9ebb\u70e6\u5417\uff1f",
                  "\u4e0d\u4e45\u524d\uff0c\u6751\u5b50\u91cc\u6765\u5f88\u591a\u5996\u602a\u3002\u4ed6\u4eec\u5230\u5904\u4f5c\u6076\uff0c\u8fd8\u8981\u5403\u6211\u4eec\u7684\u5b69\u5b50\uff01\u545c\u545c\u545c~~",
                  "\u771f\u662f\u592a\u53ef\u6076\u4e86\uff01\u4f60\u4eec\u4e0d\u8981\u6015\uff0c\u7b49\u6211\u53bb\u6559\u8bad\u4ed6\u4eec\uff01\uff01"},
                  {"\u597d\u5927\u7684\u86c7\u5996\uff01\uff01\u6211\u4e00\u5b9a\u8981\u9664\u6389\u8fd9\u4e2a\u5996\u602a\uff01"},
                  {"",
                  "\u6211\u8981\u5feb\u70b9\u627e\u5230\u6751\u957f\uff0c\u95ee\u95ee\u6e05\u695a\uff01"}},
                  {{"\u5c0f\u9f99\u5973\uff0c\u524d\u9762\u6709\u86c7\u5996\uff01",
                  "\u8c22\u8c22\u4f60\uff0c\u6211\u4f1a\u5c0f\u5fc3\u7684\u3002"}},
                  {{"\u5c0f\u9f99\u5973\uff0c\u4f60\u7ec8\u4e8e\u6765\u5566\uff01",
                  "\u6751\u957f\uff0c\u60a8\u5feb\u628a\u4e8b\u60c5\u7684\u7f18\u7531\u544a\u8bc9\u6211\uff01",
                  "\u524d\u51e0\u5929\uff0c\u6751\u91cc\u6765\u4e863\u4e2a\u5996\u602a\uff0c\u4ed6\u4eec\u5411\u6211\u4eec\u7d22\u8981\u7ae5\u7537\u7ae5\u5973\u3002\u6211\u4eec\u6ca1\u6709\u540c\u610f\uff0c\u7ed3\u679c\u4ed6\u4eec\u5c31\u5927\u5f00\u6740\u6212\uff0c\u8840\u6d17\u4e86\u6751\u5e84\uff01",
                  "\u8fd9\u4e9b\u53ef\u6076\u7684\u5996\u602a\uff01\u7adf\u7136\u5982\u6b64\u6b8b\u5fcd\uff01\u6211\u4e00\u5b9a\u8981\u66ff\u5929\u884c\u9053\uff01",
                  "\u8fd9\u4e09\u4e2a\u5996\u602a\u5f02\u5e38\u5389\u5bb3\uff0c\u4ed6\u4eec\u81ea\u79f0\u4e3a\u201c\u767d\u4e91\u4e09\u5723\u201d\uff1a\u8001\u5927\u58a8\u9876\u9e92\u9e9f\u517d\uff1b\u8001\u4e8c\u7ffb\u4e91\u4e5d\u5c3e\u72d0\uff1b\u8001\u4e09\u75be\u98ce\u7389\u73b2\u73d1\u3002",
                  "\u6211\u4e00\u5b9a\u9664\u6389\u4ed6\u4eec\uff0c\u66ff\u6751\u6c11\u62a5\u4ec7\uff01",
                  "\u5c0f\u9f99\u5973\uff0c\u4f60\u4e00\u5b9a\u8981\u5c0f\u5fc3\uff01"},
                  {"\u4f60\u5c31\u662f\u75be\u98ce\u7389\u73b2\u73d1\u5417\uff1f",
                  "\u4f60\u662f\u8c01\uff1f\u7adf\u6562\u8fd9\u6837\u8ddf\u6211\u8bf4\u8bdd\uff01",
                  "\u8ba9\u4f60\u770b\u770b\u6211\u7684\u5389\u5bb3\uff01\uff01"},
                  {"\u554a\uff01\uff01\u82f1\u96c4\u9976\u547d\u554a\uff01\u9976\u4e86\u6211\u5427\uff01",
                  "\u5996\u602a\uff01\uff01\u5feb\u544a\u8bc9\u6211\u4f60\u4e5d\u5c3e\u72d0\u7684\u8eb2\u5728\u54ea\uff1f",
                  "\u4ed6\u4e00\u822c\u51fa\u6ca1\u5728\u4e5d\u9704\u4e91\u5916\uff0c\u82f1\u96c4\u60a8\u9976\u4e86\u6211\u5427\uff01",
                  "\u4ee5\u540e\u518d\u6562\u505a\u6076\u4f24\u4eba\uff0c\u5b9a\u6740\u4e0d\u8d66\uff01",
                  ""}},
                  {{"\u5c0f\u9f99\u5973\uff0c\u6211\u8ba9\u4f60\u5c1d\u5c1d\u6731\u96c0\u9635\u7684\u6ecb\u5473\uff01",
                  "\u4f60\u80e1\u4f5c\u975e\u4e3a\u7684\u5996\u602a\u8fd8\u6562\u7316\u72c2\uff01"},
                  {"\u4f60\u7adf\u7136\u7834\u4e86\u6211\u7684\u6731\u96c0\u9635\uff01",
                  "\u96d5\u866b\u5c0f\u6280\uff01\u4e5d\u5c3e\u72d0\uff0c\u6211\u770b\u4f60\u8fd8\u6709\u4ec0\u4e48\u672c\u4e8b\uff01",
                  "\u54c8\u54c8\uff01\u8ba9\u4f60\u770b\u770b\u6211\u7684\u901f\u5ea6\u5427\uff0c\u4f60\u662f\u4e0d\u53ef\u80fd\u8ffd\u4e0a\u6211\u7684\uff01",
                  "\u5996\u602a\uff0c\u5f80\u54ea\u8dd1\uff01",
                  "\u8fd9\u4e5d\u5c3e\u72d0\u7684\u901f\u5ea6\u679c\u7136\u592a\u5feb\u4e86\uff01\u6211\u8981\u56de\u53bb\u8bf7\u6559\u5e08\u5085\u4e86\uff01"}},
                  {new String[0]},
                  {{"\u5e08\u5085\uff01", "\u4e03\u5f69\uff0c\u4f60\u600e\u4e48\u56de\u6765\u4e86\uff1f",
                  "\u5e08\u5085\uff0c\u5f92\u513f\u4e0b\u5c71\u9664\u5996\u6740\u602a\uff01\u4f46\u4e5d\u5c3e\u72d0\u7684\u901f\u5ea6\u592a\u5feb\uff0c\u6211\u8ffd\u4e0d\u5230\u4ed6\uff0c\u8bf7\u5e08\u5085\u8d50\u6559\uff01",
                  "\u5f92\u513f\u8fc7\u6765\uff0c\u5e08\u5085\u8d50\u4f60\u5b9d\u7269\uff1a\u5b9a\u98ce\u73e0\u3002",
                  "\u8c22\u8c22\u5e08\u5085\u8d50\u6559\uff0c\u5f92\u513f\u9a6c\u4e0a\u4e0b\u5c71\u6349\u62ff\u4e5d\u5c3e\u72d0\uff01"}},
                  {{"\u4f60\u7adf\u7136\u80fd\u8ffd\u4e0a\u6211\u7684\u901f\u5ea6\uff01",
                  "\u5996\u602a\uff0c\u770b\u4f60\u5f80\u54ea\u91cc\u8dd1\uff01",
                  "\u5c0f\u5a03\u5a03\uff0c\u5c31\u7b97\u4f60\u80fd\u627e\u5230\u6211\u53c8\u5982\u4f55\uff1f\u54c8\u54c8",
                  "\u90a3\u5c31\u5f00\u6218\u5427\uff01\uff01\u5c11\u7f57\u55e6"},
                  {"\u6211\u600e\u4e48\u4f1a\u8f93\u7ed9\u4f60\uff0c\u4f60\u7adf\u7136\u8fd9\u4e48\u5389\u5bb3\uff01",
                  "\u5996\u602a\u5c11\u7f57\u55e6\uff01\u5feb\u544a\u8bc9\u6211\u9e92\u9e9f\u517d\u85cf\u5728\u54ea\u91cc\u4e86\uff01",
                  "\u4ed6\u3002\u3002\u4ed6\u5c31\u5728\u77f3\u7a9f\u6d1e\u7a74\u6df1\u5904\uff01", ""}},
                  {new String[0]},
                  {{"\u5996\u602a\uff01\u5f80\u54ea\u91cc\u8dd1\uff01",
                  "\u554a\uff01\u4f60\u7adf\u7136\u8ffd\u5230\u4e86\u8fd9\u91cc\uff01\u770b\u6765\u4eca\u5929\u5fc5\u987b\u51b3\u4e00\u6b7b\u6218\u4e86\uff01",
                  "\u9e92\u9e9f\u517d\uff01\u4f60\u53d7\u6b7b\u5427\uff01"}}};
          dialogActive = true;
          // The action's actor number is 1-based; that actor's slot picks the portrait file
          // /res/h<slot>.png and its side.
          speaker = actors[triggerActions[trigger][index][1] - 1].slot;
          if (portrait != null) {
            portrait = null;
          }
          try {
            if (dialogFrame == null) {
              dialogFrame = Image.createImage("/res/frame.png");
            }
            portrait = Image.createImage("/res/h" + Integer.toString(speaker) + ".png");
          } catch (IOException exception) {
            exception.printStackTrace();
          }
          dialogText = getText(triggerActions[trigger][index][2]);
          // State 5 is set only after dialogText is ready, so the first dialog paint has text.
          setGameState((byte)5);
          // wait until the dialog has been read
          while (dialogActive) delay(100);
          // left for the menu: the trigger's other actions stay undone
          if (gameState < 3) {
            return false;
          }
          break;
        }
      case 3:
        // Actor number is 1-based, as in the dialog action.
        if (actors[triggerActions[trigger][index][1] - 1].enabled) {
          return false;
        }
        break;
      }
    }
    return true;
  }

  /**
   * The store is deleted first so the new record always gets id 1, which loadProgress reads. Nine
   * bytes: level, lives, hit points, energy, score big-endian, bonuses; a score of 70000 is stored
   * as 0, 1, 17, 112.
   */
  private static void saveProgress() {
    if (recordStoreExists("chapter")) {
      try {
        RecordStore.deleteRecordStore("chapter");
      } catch (RecordStoreException exception) {
        exception.printStackTrace();
      }
    }

    try
    {
      RecordStore store = RecordStore.openRecordStore("chapter", true);

      byte[] record = new byte[9];
      record[0] = level;
      record[1] = lives;
      record[2] = player.hitPoints;
      record[3] = energy;

      record[4] = (byte)(score >> 24 & 0xFF);
      record[5] = (byte)(score >> 16 & 0xFF);
      record[6] = (byte)(score >> 8 & 0xFF);
      record[7] = (byte)(score & 0xFF);

      record[8] = lifeBonuses;

      store.addRecord(record, 0, 9);
      store.closeRecordStore();
      System.gc();
    }
    catch (RecordStoreException exception)
    {
      exception.printStackTrace();
    }
  }

  private static void deleteProgress()
  {
    if (recordStoreExists("chapter"))
      try {
        RecordStore.deleteRecordStore("chapter");
      }
      catch (RecordStoreException exception)
      {
        exception.printStackTrace();
      }
  }

  /**
   * Returns the saved hit points, or 0 when there is no save or it was reset, so loadLevel can
   * tell a saved value from the default.
   */
  private static byte loadProgress()
  {
    if (recordStoreExists("chapter")) {
      try
      {
        RecordStore store = RecordStore.openRecordStore("chapter", false);
        byte[] record = store.getRecord(1);
        level = record[0];
        lives = record[1];
        player.hitPoints = record[2];
        energy = record[3];
        // Each byte is masked after shifting so sign extension of negative bytes cannot spill into
        // higher bits; 0, 1, 17, 112 gives 65536 + 4352 + 112 = 70000.
        score = (record[4] << 24 & 0xFF000000) + (record[5] << 16 & 0xFF0000) + (record[6] << 8 & 0xFF00) + (record[7] & 0xFF);

        lifeBonuses = record[8];

        store.closeRecordStore();
        // A level of 10 or more is reset to a fresh start, which keeps level inside the ten-entry
        // set table of loadBackground.
        if (level >= 10) {
          level = 0;
          lives = 3;
          player.hitPoints = 0;
          energy = maxEnergy;
          score = 0;
          lifeBonuses = 0;
        }
      }
      catch (RecordStoreException exception)
      {
        exception.printStackTrace();
      }
    }
    else {
      level = 0;
      lives = 3;
      player.hitPoints = 0;
      energy = maxEnergy;
      score = 0;
      lifeBonuses = 0;
    }

    return player.hitPoints;
  }

  /**
   * Lists the store names and compares them; a null list counts as not found.
   */
  private static boolean recordStoreExists(String name)
  {
    String[] names = RecordStore.listRecordStores();
    if (names != null) {
      for (int index = 0; index < names.length; index++) {
        if (names[index].equals(name))
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Draws the text four times offset by 1 px in the outline colour, then once on top in the text
   * colour.
   */
  private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
  {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x, y - 1, 20);
    graphics.drawString(text, x, y + 1, 20);
    graphics.drawString(text, x - 1, y, 20);
    graphics.drawString(text, x + 1, y, 20);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, 20);
  }

  /**
   * Thresholds are 1000, 2000, 4000 and so on, one award per call; a score of 2500 with no bonuses
   * yet gives one life now and a second on the next call.
   */
  public static void checkLifeBonus() {
    int threshold = 1000 * (1 << lifeBonuses);
    if (score >= threshold) {
      lives += 1;
      lifeBonuses = (byte)(lifeBonuses + 1);
    }
  }

  /**
   * Stops the music and remembers a state above 2 other than pause, so showNotify opens the pause
   * menu on return.
   */
  public final void hideNotify()
  {
    if ((soundOn) && (musicPlayer.getState() == Player.STARTED)) {
      try {
        musicPlayer.stop();
      } catch (MediaException exception) {
        exception.printStackTrace();
      }
    }
    if ((gameState > 2) && (gameState != 4))
      pausedState = gameState;
  }

  /**
   * If play was interrupted, opens the pause menu while keeping phase, such as a dialog page, then
   * restarts music if sound is on.
   */
  public final void showNotify()
  {
    if (pausedState > 2) {
      byte savedPhase = phase;
      setGameState((byte)4);
      phase = savedPhase;
      pauseSelection = 0;
    }
    if (soundOn) {
      loadMusic();
      playMusic(true);
    }
  }

  /**
   * Drops layer images, releases every loaded bank, clears the bank array and the 22 cache slots,
   * and frees all eight effects; shadow and HUD images stay loaded.
   */
  private static void releaseLevel()
  {
    if (layerImages != null) {
      for (int index = 0; index < 6; index++) {
        if (layerImages[index] != null) {
          layerImages[index] = null;
        }
      }
    }
    System.gc();
    if (ImageBank.banks != null) {
      for (int index = 0; index < ImageBank.banks.length; index++)
        if (ImageBank.banks[index] != null)
          ImageBank.banks[index].release();
      ImageBank.banks = null;
      System.gc();
      for (int index = 0; index < 22; index++) {
        ImageBank.cache[index] = null;
      }
    }
    if (effects != null) {
      for (int index = 0; index < 8; index++) {
        if (effects[index] != null)
          effects[index].slot = -1;
      }
    }
    System.gc();
  }
}
