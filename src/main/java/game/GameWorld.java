/*
 * Runs one level of a tile-map game on a 176 by 208 screen. update drives either a timed dialogue
 * intro (gameState 1) or play (gameState 2): keys move the shared static player, units in
 * Game.items are stepped, pooled sprites fly and hit them, and alarms, events and level completion
 * are resolved. The camera keeps a 10-bit fixed-point view position that eases toward a target
 * placed ahead of the player and clamped to the map. A ring-buffered tile image is patched one row
 * or column at a time as the view crosses cells, then drawn as four quadrants. render paints map,
 * units, player, effects and a HUD whose parts redraw only when their flags are set. Much state is
 * static and shared with other classes, so loadLevel must run before play, and the first play
 * frame after it rebuilds the view and tile buffer.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import z.playw.alexa.GameMIDlet;

public final class GameWorld
{
  public static byte padding = 8;
  public static byte topBarHeight = 22;
  public static byte bottomBarHeight = 16;
  /**
   * Both clips take the top bar height at class initialisation, so changing topBarHeight later
   * does not change them.
   */
  public static final int ammoClipHeight = GameWorld.topBarHeight;
  public static final int meterClipHeight = GameWorld.topBarHeight;
  public static byte viewTop;
  public static byte viewBottomMargin;
  /**
   * Height of the play area between the two bars; the static block works it out as 208 - 23 - 17 =
   * 168.
   */
  public static final int viewHeight;
  /**
   * bannerFinished ends intro phase 2; it is set by drawOverlay when the text fade completes or by
   * the skip key. bannerSkipped makes phase 3 go straight to phase 4 instead of advancing the
   * dialogue.
   */
  private boolean bannerFinished;
  private boolean bannerSkipped;
  /**
   * Intro step from 0 to 4: curtains in, portrait in, text shown, portrait out, curtains out.
   * curtainHeight is the height in pixels of the top and bottom bars.
   */
  private byte introPhase;
  private byte curtainHeight;
  private long phaseStart;
  /**
   * Index into Game.texts for the banner; setBannerText stores 78 plus its argument here.
   */
  private static byte bannerTextIndex;
  public static boolean bossShown;
  public static boolean sequenceThreeSeen;
  public static boolean sequenceFourSeen;
  /**
   * Dialogue cursor: sequenceIndex picks a row of sequenceSpeakers, sequenceStep the line within
   * it, speakerFrame the portrait frame and speakerSide the side (0 or 1) the portrait slides in
   * from.
   */
  private static boolean sequenceActive;
  private static byte sequenceIndex;
  private static byte sequenceStep;
  private static byte speakerFrame;
  private static byte speakerSide;
  /**
   * Portrait slide distance in pixels, eased between 0 and 20 during intro phases 1 and 3.
   */
  private int slideOffset;
  /**
   * 0 does nothing, 1 runs the intro, 2 runs play; update and render both switch on it.
   */
  public byte gameState;
  private boolean introInputEnabled;
  private static int minViewX;
  private static int minViewY;
  /**
   * Map size in pixels, set by setBounds; clampView keeps the view inside it.
   */
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  /**
   * ringRow and ringCol are the buffer row and column that hold the top-left visible cell. tileCol
   * and tileRow are the map cell the buffer was last brought up to date for.
   */
  private int ringRow;
  private int ringCol;
  private int tileCol;
  private int tileRow;
  /**
   * View position in 10-bit fixed point (pixel << 10); getViewX and getViewY shift it back.
   * targetViewX and targetViewY are whole pixels.
   */
  private static int viewXFixed;
  private static int viewYFixed;
  private static int targetViewX;
  private static int targetViewY;
  private static int cameraWidth;
  private static int cameraHeight;
  private static int halfCameraHeight;
  /**
   * Camera leads set by setupView: the horizontal lead depends on facing, the vertical one on
   * player phase.
   */
  private static int cameraLeadLeft;
  private static int cameraLeadRight;
  private static int cameraLeadYLow;
  private static int cameraLeadY;
  /**
   * wavePos is a fixed-point x (pixel << 10) in the life meter that runs from 130 to 171;
   * waveSpeed is added to it each frame and waveAmplitude scales the pulse bump.
   */
  private int wavePos;
  private int waveY;
  private int waveSpeed;
  private int waveAmplitude;
  /**
   * One effect slot: showEffect overwrites it and drawEffect clears effectActive when the
   * animation returns -1.
   */
  private byte effectType;
  private boolean effectActive;
  private long effectStart;
  private int effectX;
  private int effectY;
  public static Avatar player;
  /**
   * True from construction and after loadLevel until runFrame has run prepareView; render draws
   * nothing while it is set.
   */
  private boolean needsSetup = true;
  private int aimX;
  private int aimY;
  /**
   * Fixed set of 10 sprites shared through the pool; obtainSprite returns null when the pool has
   * none to give.
   */
  private Sprite[] sprites;
  private SpritePool spritePool;
  public static boolean hangOnBaseLayer;
  public static boolean elevatorMoving;
  /**
   * Play clock in milliseconds, advanced only by runFrame, so it stands still during the intro and
   * in state 0.
   */
  private static long gameTime;
  public static boolean alarmActive;
  private static long alarmStart;
  /**
   * messageTime is the gameTime the message was set; runFrame hides it 2000 ms later.
   */
  private String message;
  private long messageTime;
  private boolean messageVisible;
  public static Unit grabTarget;
  public static int grabX;
  public static int grabY;
  /**
   * Set by event 0 and acted on only when the message times out, so the completion text is on
   * screen for about 2 seconds first.
   */
  private boolean levelCompleted;
  /**
   * Five one-shot flags raised by other classes and consumed by processEvents each play frame.
   */
  public static boolean[] events;
  /**
   * Redraw flags for HUD parts; each draw method clears its own flag, and requestFullRedraw sets
   * all four.
   */
  public static boolean redrawTopBar;
  public static boolean redrawAmmo;
  public static boolean redrawWeapon;
  public static boolean redrawBottomBar;
  public static int startX;
  public static int startY;
  public static byte alarmCount;
  public static boolean bonusLost;
  /**
   * Ring offsets before and after the last move; the scroll methods use them to pick which buffer
   * slots to repaint.
   */
  public int nextRingRow;
  public int nextRingCol;
  public int prevRingRow;
  public int prevRingCol;
  /**
   * Tangent table in 10-bit fixed point indexed by whole degrees through tanDeg, with
   * Integer.MAX_VALUE at 90 and 270; sinTable holds sine for 0 to 90 degrees only, and sinDeg
   * folds other angles onto it.
   */
  public static final int[] tanTable;
  public static final int[] sinTable;
  private static Random random;
  /**
   * Per-level decoration data: pairs of x,y positions, a frame (-1 means none) and one width and
   * height per level.
   */
  public static final int[][] decorPositions;
  public static final byte[] decorFrames;
  public static final int[][] decorSizes;
  /**
   * One row per dialogue sequence, listing the portrait frame of each line; row lengths are 3, 3,
   * 6, 2, 12 and 2.
   */
  public static final byte[][] sequenceSpeakers;
  public static final byte sequenceStart1;
  public static final byte sequenceStart2;
  public static final byte sequenceStart3;
  public static final byte sequenceStart4;
  public static final byte sequenceStart5;
  /**
   * First text offset of each sequence, each after the previous row's lines: 14, 17, 20, 26, 28,
   * 40. The banner shows Game.texts[78 + offset + step].
   */
  public static final byte[] sequenceTextStart;

  static
  {
    // viewTop and viewBottomMargin leave one pixel beyond each bar, which the HUD uses for its
    // separator lines.
    viewTop = (byte) (topBarHeight + 1);
    viewBottomMargin = (byte) (bottomBarHeight + 1);
    viewHeight = 208 - viewTop - viewBottomMargin;
    bannerTextIndex = 77;
    bossShown = false;
    sequenceThreeSeen = false;
    sequenceFourSeen = false;
    grabTarget = null;
    events = new boolean[5];
    redrawTopBar = true;
    redrawAmmo = true;
    redrawWeapon = true;
    redrawBottomBar = true;
    alarmCount = 0;
    bonusLost = false;
    tanTable = new int[]{0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352,
            372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859,
            890, 922, 954, 988, 1023, 1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638,
            1704, 1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821,
            4107, 4435, 4817, 5268, 5807, 6465, 7286, 8339, 9742, 11704, 14643, 19539, 29323, 58664,
            Integer.MAX_VALUE, -58664, -29323, -19539, -14643, -11704, -9742, -8339, -7286, -6465, -5807, -5268,
            -4817, -4435, -4107, -3821, -3571, -3349, -3151, -2973, -2813, -2667, -2534, -2412, -2299, -2195, -2099,
            -2009, -1925, -1847, -1773, -1704, -1638, -1576, -1518, -1462, -1409, -1358, -1310, -1264, -1220, -1177,
            -1137, -1098, -1060, -1024, -988, -954, -922, -890, -859, -829, -800, -771, -743, -717, -690, -664,
            -639, -615, -591, -567, -544, -521, -499, -477, -455, -434, -413, -393, -372, -352, -332, -313, -293,
            -274, -255, -236, -217, -199, -180, -162, -143, -125, -107, -89, -71, -53, -35, -17, 0, 17, 35, 53, 71,
            89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477,
            499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1023,
            1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704, 1773, 1847, 1925,
            2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268,
            5807, 6465, 7286, 8339, 9742, 11704, 14643, 19539, 29323, 58664, Integer.MAX_VALUE, -58664, -29323,
            -19539, -14643, -11704, -9742, -8339, -7286, -6465, -5807, -5268, -4817, -4435, -4107, -3821, -3571,
            -3349, -3151, -2973, -2813, -2667, -2534, -2412, -2299, -2195, -2099, -2009, -1925, -1847, -1773, -1704,
            -1638, -1576, -1518, -1462, -1409, -1358, -1310, -1264, -1220, -1177, -1137, -1098, -1060, -1024, -988,
            -954, -922, -890, -859, -829, -800, -771, -743, -717, -690, -664, -639, -615, -591, -567, -544, -521,
            -499, -477, -455, -434, -413, -393, -372, -352, -332, -313, -293, -274, -255, -236, -217, -199, -180,
            -162, -143, -125, -107, -89, -71, -53, -35, -17};
    sinTable = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
            350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658,
            671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895,
            904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011,
            1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
    // Seeded from the clock, so randomRange gives a different series each run.
    random = new Random(System.currentTimeMillis());
    decorPositions = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0]};
    decorFrames = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    decorSizes = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0]};
    sequenceSpeakers = new byte[][]{{0, 9, 0}, {0, 9, 0}, {0, 11, 0, 11, 0, 11}, {9, 5}, {5, 0, 5, 0, 5, 0, 5, 0, 11, 0, 11, 0},
            {0, 11}};
    sequenceStart1 = (byte) (14 + sequenceSpeakers[0].length);
    sequenceStart2 = (byte) (sequenceStart1 + sequenceSpeakers[1].length);
    sequenceStart3 = (byte) (sequenceStart2 + sequenceSpeakers[2].length);
    sequenceStart4 = (byte) (sequenceStart3 + sequenceSpeakers[3].length);
    sequenceStart5 = (byte) (sequenceStart4 + sequenceSpeakers[4].length);
    sequenceTextStart = new byte[]{14, sequenceStart1, sequenceStart2, sequenceStart3, sequenceStart4, sequenceStart5};
  }

  public GameWorld()
  {
    // Creates the shared player only if none exists yet, so a second GameWorld reuses it.
    init();
  }

  public static final int getBonus()
  {
    // Flat 250 added by addLevelScore unless something set bonusLost during the level.
    if (bonusLost)
        return 0;
    return 250;
  }

  public static final int getHealthBonus()
  {
    // Life 100 gives 100, 66 to 99 gives 50, 33 to 65 gives 25, anything lower gives 0.
    if (player == null)
        return 0;
    if (player.life == 100)
        return 100;
    if (player.life >= 66)
        return 50;
    if (player.life < 66 && player.life >= 33)
        return 25;
    return 0;
  }

  public static final int getStealthBonus()
  {
    // Score change from alarms raised this level: none gives +100, one -25, two -60, three or more
    // -100.
    switch (alarmCount)
    {
        case 0:
            return 100;
        case 1:
            return -25;
        case 2:
            return -60;
        default:
            return -100;
    }
  }

  private static void addLevelScore()
  {
    // Example: one alarm, life 70 and bonus kept give 500 - 25 + 50 + 250 = 775 points.
    Game.score += 500;
    Game.score += getStealthBonus();
    Game.score += getHealthBonus();
    Game.score += getBonus();
  }

  private static void requestFullRedraw()
  {
    redrawTopBar = true;
    redrawAmmo = true;
    redrawWeapon = true;
    redrawBottomBar = true;
  }

  public static final void setBannerText(byte index)
  {
    // Example: sequence 2, step 1 passes 20 + 1 = 21, so the banner shows Game.texts[99].
    bannerTextIndex = (byte) (78 + index);
  }

  private final void resetWave()
  {
    // 133120 is pixel 130 << 10, the left end of the pulse's run in the life meter.
    wavePos = 133120;
    waveSpeed = 400;
    waveAmplitude = 6;
  }

  private static void showBanner(long time)
  {
    // The text starts 2 px past half a portrait width from x 20 and is limited to the screen width
    // minus that start. Side 0 places it right of that start, side 1 at the left edge, and other
    // sides show no text.
    int textX = 20 + (Game.portraits.frameWidth(0) >> 1) + 2;
    Game.textRenderer.start(time);
    switch (speakerSide)
    {
        case 0:
            Game.textRenderer.setText(Game.texts[bannerTextIndex], textX, 2, 176 - textX, 32, 20);
            break;
        case 1:
            Game.textRenderer.setText(Game.texts[bannerTextIndex], 2, 2, 176 - textX, 32, 20);
            break;
        default:
            return;
    }
  }

  private void init()
  {
    if (player == null)
    {
        // The player is static, so it survives between GameWorld instances and levels; loadLevel
        // resets it instead.
        player = new Avatar();
    }
    initSprites();
  }

  private void initSprites()
  {
    // The ten sprites and their pool are built once and reused for the life of this object.
    if (sprites == null)
    {
        sprites = new Sprite[10];
        for (int i = 0; i < 10; i++)
        {
            sprites[i] = new Sprite();
        }
        spritePool = new SpritePool(sprites);
    }
  }

  private void releaseInactiveSprites()
  {
    // Hands every sprite that went inactive this frame back to the pool so obtainSprite can reuse
    // it.
    for (Entity entity = spritePool.head; entity != null; entity = entity.next)
    {
        if (!entity.active)
            releaseSprite((Sprite) entity);
    }
  }

  private void releaseSprite(Sprite sprite)
  {
    spritePool.release(sprite);
  }

  public static void setBounds(int cols, int rows, byte cellWidth, byte cellHeight)
  {
    // The view minimum is always the map origin; only the far edge depends on the map size.
    minViewX = 0;
    minViewY = 0;
    mapPixelWidth = cols * cellWidth;
    mapPixelHeight = rows * cellHeight;
  }

  private void startIntro()
  {
    // Moves into the intro, freezing play until updateIntro sets gameState back to 2 at the end of
    // phase 4.
    gameState = 1;
    phaseStart = System.currentTimeMillis();
    introPhase = 0;
    introInputEnabled = false;
    bannerFinished = false;
    // Without an active dialogue, the default portrait 9 slides in from side 1; startSequence must
    // run first for its own speaker to be kept.
    if (!sequenceActive)
    {
        speakerFrame = 9;
        speakerSide = 1;
    }
    // Player phases 2 and 3 are put into state 39 with animation 51 for the intro.
    switch (player.phase)
    {
        case 2:
        case 3:
            player.setState((byte) 39, gameTime);
            player.setAnim((byte) 0, 51, true);
            break;
        default:
            break;
    }
  }

  private void handleIntroKeys()
  {
    // Keys are read only in phase 2, once the text is up; the direction and pause keys are cleared
    // without action so the presses are not seen by handleKeys after the intro.
    if (introInputEnabled)
    {
      if (Game.keys[0] || Game.keys[9])
      {
        Game.keys[0] = false;
        Game.keys[9] = false;
      }
      else
      if (Game.keys[1] || Game.keys[15])
      {
        Game.keys[1] = false;
        Game.keys[15] = false;
      }
      if (Game.keys[6])
      {
        Game.keys[6] = false;
      }
      // Key 5 ends the line now and, through bannerSkipped, the rest of the dialogue.
      if (Game.keys[5])
      {
        bannerSkipped = true;
        bannerFinished = true;
        Game.keys[5] = false;
      }
      // Keys 12 and 4 fast-forward the text being revealed rather than closing it.
      if (Game.keys[12] || Game.keys[4])
      {
        if (introPhase == 2)
        {
            Game.textRenderer.skip(System.currentTimeMillis());
        }
        Game.keys[12] = false;
        Game.keys[4] = false;
      }
    }
  }

  /**
   * Horizontal and vertical moves are each taken once per frame, and right wins over left and up
   * over down. The stop key ends input handling for the frame.
   */
  private void handleKeys()
  {
    if (levelCompleted)
        return;

    // Movement keys are not cleared here; they stay set until the key is released and onKeyAction
    // ends the move.
    if (Game.keys[2] || Game.keys[13])
    {
        player.moveRight(gameTime);
    }
    else
    if (Game.keys[3] || Game.keys[11])
    {
        player.moveLeft(gameTime);
    }

    if (Game.keys[0] || Game.keys[9])
    {
        player.moveUp(gameTime);
    }
    else
    if (Game.keys[1] || Game.keys[15])
    {
        player.moveDown(gameTime);
    }

    // Returning here skips pause, item, dash and fire for this frame.
    if (Game.keys[12] || Game.keys[4])
    {
        player.stop(gameTime);
        redrawTopBar = true;
        return;
    }

    // Pause is refused during player phases 40 and 41.
    if (Game.keys[6] && player.phase != 40 && player.phase != 41)
    {
        showPauseMenu();
        Game.keys[6] = false;
    }
    else
    if (Game.keys[17])
    {
        player.useItem(gameTime);
        Game.keys[17] = false;
    }
    else
    if (Game.keys[18])
    {
        player.dash(gameTime);
        Game.keys[18] = false;
    }
    else
    if (Game.keys[7])
    {
        player.fire(gameTime);
        Game.keys[7] = false;
    }
  }

  private void showPauseMenu()
  {
    // Choice 0 resumes and redraws the HUD that the menu painted over, choice 1 resumes without
    // redraw, choice 2 quits to screen 0.
    switch (GameScreen.runScreen(5, 6, null, "PAUSE".toCharArray(), Game.textRenderer, GameMIDlet.instance, 1))
    {
        case 0:
            redrawAmmo = true;
            redrawWeapon = true;
            redrawBottomBar = true;
            redrawTopBar = true;
            return;
        case 1:
            return;
        case 2:
            quitGame();
            break;
        default:
            break;
    }
  }

  private void updateIntro()
  {
    // Each phase measures its time from phaseStart, which every transition resets. Both bars are
    // flagged for redraw each intro frame because the curtains paint over them.
    long elapsed = System.currentTimeMillis() - phaseStart;
    redrawBottomBar = true;
    redrawTopBar = true;
    switch (introPhase)
    {
        case 0:
            if (elapsed > 500L)
            {
                phaseStart = System.currentTimeMillis();
                introPhase = 1;
                introInputEnabled = false;
                showBanner(System.currentTimeMillis());
                curtainHeight = 40;
                return;
            }
            // Example: 250 ms into phase 0, lerp(0, 40, 250, 500) gives 20 px bars.
            curtainHeight = (byte) lerp(0, 40, elapsed, 500L);
            return;
        case 1:
            if (elapsed > 250L)
            {
                phaseStart = System.currentTimeMillis();
                introPhase = 2;
                introInputEnabled = true;
                // showBanner restarts the text renderer at the moment the portrait is fully in, so
                // the reveal starts from the beginning.
                showBanner(System.currentTimeMillis());
                slideOffset = 20;
                return;
            }
            slideOffset = lerp(0, 20, elapsed, 250L);
            return;
        case 2:
            // handleIntroKeys is skipped on the frame the banner finishes, and phase 3 starts with
            // input disabled.
            if (bannerFinished)
            {
                phaseStart = System.currentTimeMillis();
                introPhase = 3;
                introInputEnabled = false;
                bannerFinished = false;
                return;
            }
            handleIntroKeys();
            return;
        case 3:
            if (elapsed > 250L)
            {
                if (!bannerSkipped)
                {
                    if (sequenceActive)
                    {
                        // While lines remain, the next line's portrait and text are set and phase
                        // 1 slides the portrait in again; after the last line the curtains close
                        // through phase 4.
                        if (sequenceStep < sequenceSpeakers[sequenceIndex].length - 1)
                        {
                            sequenceStep++;
                            speakerFrame = sequenceSpeakers[sequenceIndex][sequenceStep];
                            setBannerText((byte) (sequenceTextStart[sequenceIndex] + sequenceStep));
                            // the portrait changes sides whenever the speaker changes
                            if (sequenceSpeakers[sequenceIndex][sequenceStep - 1] != sequenceSpeakers[sequenceIndex][sequenceStep])
                            {
                                speakerSide = (byte) ((speakerSide + 1) % 2);
                            }
                            phaseStart = System.currentTimeMillis();
                            introPhase = 1;
                            introInputEnabled = false;
                        }
                        else
                        {
                            introPhase = 4;
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        introPhase = 4;
                        phaseStart = System.currentTimeMillis();
                    }
                }
                else
                {
                    bannerSkipped = false;
                    introPhase = 4;
                    phaseStart = System.currentTimeMillis();
                }
                slideOffset = 0;
                return;
            }
            slideOffset = lerp(20, 0, elapsed, 250L);
            return;
        case 4:
            if (elapsed > 500L)
            {
                // Play resumes and the dialogue ends; on level 7 finishing sequence 3 or 4 records
                // that it was seen, and sequence 4 also sets achievement 1.
                gameState = 2;
                sequenceActive = false;
                if (Game.level == 7)
                {
                    switch (sequenceIndex)
                    {
                        case 3:
                            sequenceThreeSeen = true;
                            break;
                        case 4:
                            Game.achievements[1] = true;
                            sequenceFourSeen = true;
                            break;
                        default:
                            break;
                    }
                }
                curtainHeight = 0;
                // Ends walking in the facing direction so a move started before the dialogue does
                // not continue into play.
                stopWalking();
                return;
            }
            curtainHeight = (byte) lerp(40, 0, elapsed, 500L);
            return;
        default:
            return;
    }
  }

  public final void update(long delta)
  {
    // State 0 makes update a no-op; render still draws.
    switch (gameState)
    {
        case 0:
            return;
        case 1:
            updateIntro();
            return;
        case 2:
            handleKeys();
            runFrame(delta);
            break;
        default:
            break;
    }
  }

  private void runFrame(long delta)
  {
    // prepareView runs on the first play frame after loadLevel, once Game.items and the map are in
    // place.
    if (needsSetup)
    {
        prepareView();
        needsSetup = false;
    }
    // Only play advances gameTime, which is why resyncTimers brings unit timers back in line after
    // a pause.
    gameTime += delta;
    switch (player.phase)
    {
        // Phase 41 (dying) freezes the world. After 4 seconds the life is lost.
        case 41:
            if (gameTime - player.startTime > 4000L)
            {
                loseLife();
                return;
            }
            break;
        default:
            // Order within the frame: the player moves first, then traps, the meter pulse, sprites
            // and units react, then alarm, events and messages are settled and spent sprites go
            // back to the pool.
            player.step(gameTime);
            updateTraps();
            updateWave();
            updateSprites();
            updateUnits(gameTime);
            // A new alarm starts only when none is running, so alarmCount counts separate alarms,
            // not frames of danger. While it runs, doors keep being alerted each frame until 3000
            // ms after it started.
            if (checkDanger() && !alarmActive)
            {
                raiseAlarm();
                alertGuards();
            }
            if (alarmActive)
            {
                alertGuards();
                if (gameTime - alarmStart > 3000L)
                    alarmActive = false;
            }
            processEvents();
            // Message timeout also runs the deferred level completion, so completeLevel happens
            // about 2000 ms after event 0.
            if (gameTime - messageTime > 2000L)
            {
                if (levelCompleted)
                {
                    completeLevel();
                    levelCompleted = false;
                }
                messageVisible = false;
                message = null;
            }
            releaseInactiveSprites();
            break;
    }
  }

  private final void completeLevel()
  {
    // The next level unlocks only when the current one is the newest unlocked and below 7; for
    // example level 2 with unlocked 3 raises unlocked to 4.
    if (Game.level == Game.unlocked - 1 && Game.level < 7)
    {
        Game.unlocked = (byte) (Game.unlocked + 1);
    }
    addLevelScore();
    // The record stored under the current key is written and the key cleared before the score
    // screen (12) is requested.
    Records.store(Game.recordKey, 0, 0, 0);
    Game.recordKey = 0L;
    Game.lastScore = Game.score;
    Game.nextScreen = 12;
    Game.screenDirty = 1;
    Game.resetLives();
    Game.screenId = 12;
    Game.resetEvents();
    Game.updateSession();
  }

  public final void loadLevel()
  {
    needsSetup = true;
    // Dropping the old items before gcAndSleep lets their memory be reclaimed before the new
    // level's items are loaded.
    Game.items = null;
    gcAndSleep();
    Game.items = Tiles.loadItems("level" + Game.level + ".map.items");
    // These levels get one extra unit of action 39 at a fixed spot, added to the loaded items.
    switch (Game.level)
    {
        case 2:
            spawnUnit(800, 80, (byte) 39, (byte) 1);
            break;
        case 7:
            spawnUnit(1265, 160, (byte) 39, (byte) 1);
            break;
        default:
            break;
    }
    // The player is reset and moved to startX, startY, which the map load is expected to have set.
    player.reset();
    player.setPosition(startX, startY);
    requestFullRedraw();
    resetWave();
    alarmCount = 0;
    alarmActive = false;
    bonusLost = false;
    bannerFinished = false;
    bossShown = false;
    sequenceThreeSeen = false;
    bannerSkipped = false;
    levelCompleted = false;
    elevatorMoving = false;
    // setupView must precede fillTileBuffer, which reads the tile position from the new view.
    setupView(startX, startY, 176, viewHeight);
    fillTileBuffer();
  }

  private void restartLevel()
  {
    loadLevel();
    // Unlike the other Records.store calls, this one passes key 0 and 1 as the second value.
    Records.store(0L, 1, 0, 0);
  }

  private final void loseLife()
  {
    // The current record is stored and closed before lives are counted, whatever happens next.
    Records.store(Game.recordKey, 0, 0, 0);
    Game.recordKey = 0L;
    Game.lastScore = Game.score;
    Game.lives--;
    // With lives left the player picks: 1 restarts the level, 2 gives up and resets the game,
    // anything else returns. With no lives left the game resets at once.
    if (Game.lives > 0)
    {
      switch (GameScreen.runScreen(1, 3, Game.texts[77].toCharArray(), "".toCharArray(), Game.textRenderer, GameMIDlet.instance, 3))
      {
          case 1:
              restartLevel();
              return;
          case 2:
              break;
          default:
              return;
      }
    }
    resetGame();
  }

  private static void resetGame()
  {
    // Back to level 0 with 3 lives and score 0, and screen 10 is requested.
    Game.score = 0;
    Game.level = 0;
    Game.lives = 3;
    Game.resetLives();
    Game.nextScreen = 10;
    Game.screenDirty = 1;
    Game.updateSession();
  }

  private static void quitGame()
  {
    // Closes the record and requests screen 0 without touching score or level.
    Records.store(Game.recordKey, 0, 0, 0);
    Game.recordKey = 0L;
    Game.nextScreen = 0;
    Game.screenDirty = 1;
    Game.resetLives();
    Game.updateSession();
  }

  private final void processEvents()
  {
    // Events 1 and 3 are cleared with no other effect here; 2 and 4 both start the intro, and 0
    // shows text 72 and marks the level done.
    if (events[1])
    {
        events[1] = false;
    }
    if (events[4])
    {
        startIntro();
        events[4] = false;
    }
    if (events[0])
    {
        message = Game.texts[72];
        messageTime = gameTime;
        messageVisible = true;
        levelCompleted = true;
        events[0] = false;
    }
    if (events[3])
    {
        events[3] = false;
    }
    if (events[2])
    {
        startIntro();
        events[2] = false;
    }
  }

  private static void stopWalking()
  {
    // Facing 0 releases right and facing 1 releases left; other facings release nothing.
    switch (player.facing)
    {
        case 0:
            player.releaseRight(gameTime);
            break;
        case 1:
            player.releaseLeft(gameTime);
            return;
        default:
            break;
    }
  }

  private final void prepareView()
  {
    // Timers are resynced to gameTime before the first play frame, so time spent loading or in
    // menus is not counted.
    resyncTimers(gameTime);
    placePlayer();
    setupView(startX, startY, 176, viewHeight);
    fillTileBuffer();
  }

  private static void placePlayer()
  {
    // Puts the player back at the level start without the full reset done by loadLevel.
    player.setX(startX);
    player.setY(startY);
  }

  /**
   * Doors only react when on screen and in action 10. Each one switches to 11 and spawns a unit
   * of action 37 on the side facing the player.
   */
  private static final void alertGuards()
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Doors are only matched in action 10, so switching them to 11 below keeps the same door
        // from spawning again on later alarm frames.
        if (Game.items[i].mode == 0 && overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].action == 10)
        {
            Game.items[i].action = 11;
            // Side 1 when the door is right of the player, else 0.
            int side = Game.items[i].getX() > player.getX() ? 1 : 0;
            spawnUnit(Game.items[i].getX(), Game.items[i].getY(), (byte) 37, (byte) side);
        }
    }
  }

  /**
   * Each spawn copies the whole item array one slot larger. Its tier, speedX and cooldown depend
   * on the level.
   */
  public static final void spawnUnit(int x, int y, byte action, byte side)
  {
    // Earlier array slots keep their references; only the new last slot gets a new Unit.
    Game.items = growArray(Game.items, 1);
    Game.items[Game.items.length - 1] = new Unit();
    Game.items[Game.items.length - 1].startSoldier(action, getSpawnTier(), (byte) 31, side, getSpawnSpeedX(), getSpawnCooldown(), x, y, (byte) 22);
    // The unit gets a one-point path at its spawn spot, and its startTime is the current gameTime.
    Game.items[Game.items.length - 1].allocPath((byte) 1);
    Game.items[Game.items.length - 1].setPathPoint(x, y, 0);
    Game.items[Game.items.length - 1].startTime = gameTime;
  }

  private static final int getSpawnCooldown()
  {
    // Spawn tuning by level: levels 0 and 1 give cooldown 3000, speed 10 and tier 0; levels 2 to 4
    // give 2500, 20 and tier 2; later levels give 2000, 40 and tier 1.
    switch (Game.level)
    {
        case 0:
        case 1:
            return 3000;
        case 2:
        case 3:
        case 4:
            return 2500;
        default:
            return 2000;
    }
  }

  private static final int getSpawnSpeedX()
  {
    switch (Game.level)
    {
        case 0:
        case 1:
            return 10;
        case 2:
        case 3:
        case 4:
            return 20;
        default:
            return 40;
    }
  }

  private static final byte getSpawnTier()
  {
    switch (Game.level)
    {
        case 0:
        case 1:
            return 0;
        case 2:
        case 3:
        case 4:
            return 2;
        default:
            return 1;
    }
  }

  /**
   * Resets the timers of modes 2 and 10 to the current game time, so time spent outside play does
   * not count against them.
   */
  private static void resyncTimers(long time)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        switch (Game.items[i].mode)
        {
            case 2:
                Game.items[i].sweepStart = time;
                break;
            case 10:
                Game.items[i].startTime = time;
                break;
            default:
                break;
        }
    }
  }

  public final void moveSprite(int x, int y, int speed, int animDelay, byte anim)
  {
    Sprite sprite;
    // When the pool has no free sprite, nothing is launched and the call has no effect.
    if ((sprite = obtainSprite()) != null)
    {
        sprite.launch(x, y, speed, animDelay, anim);
    }
  }

  public final void moveSpriteTo(int x, int y, int animDelay, int anim)
  {
    Sprite sprite;
    if ((sprite = obtainSprite()) != null)
    {
        sprite.moveTo(x, y, animDelay, anim);
    }
  }

  private Sprite obtainSprite()
  {
    return spritePool.obtain();
  }

  private void updateSprites()
  {
    // Walks the pool's linked list, updating only active sprites; inactive ones wait for
    // releaseInactiveSprites.
    for (Entity entity = spritePool.head; entity != null; entity = entity.next)
    {
        if (entity.active)
            updateProjectile(entity);
    }
  }

  /**
   * Only units overlapping the view are updated. Mode 2 uses a view widened by 20 px on each side.
   */
  private static void updateUnits(long time)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // In the switch, break leads to the update below while continue skips the unit for this
        // frame; inactive units are never updated.
        if (Game.items[i].active)
        {
            switch (Game.items[i].mode)
            {
                case 2:
                    // these units react a little beyond the visible area
                    if (overlapsView(Game.items[i].getLeft() - 20, Game.items[i].getTop(), Game.items[i].getWidth() + 40, Game.items[i].getHeight()))
                        break;
                    continue;
                default:
                    if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
                        break;
                    continue;
            }
            Game.items[i].update(time);
        }
    }
  }

  public static final void raiseAlarm()
  {
    // Each call adds to alarmCount, which lowers the stealth bonus at level end.
    alarmActive = true;
    alarmStart = gameTime;
    alarmCount++;
  }

  private final void showEffect(int x, int y, long start, byte type)
  {
    // Only one effect exists at a time, so a new hit replaces any effect still playing.
    effectX = x;
    effectY = y;
    effectStart = start;
    effectActive = true;
    effectType = type;
  }

  private final void updateProjectile(Entity entity)
  {
    Sprite sprite;
    (sprite = (Sprite) entity).update(gameTime);
    // A sprite leaves play as soon as any part of it is outside the view, so nothing hits off
    // screen.
    if (!isFullyInView(sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight()))
    {
        sprite.active = false;
        return;
    }
    switch (sprite.spriteMode)
    {
        // Mode 0 sprites never test the player: units are checked first, then solid map tiles.
        case 0:
            if (tryCollideSprite(sprite))
            {
                showEffect(sprite.getX(), sprite.getY(), gameTime, sprite.effectKind);
                sprite.active = false;
                return;
            }
            if (isSolid(sprite.getX(), sprite.getY()))
            {
                // With weapon 3 the impact effect is drawn at player.lastPos instead of at the
                // sprite.
                if (player.weapon == 3)
                    showEffect(player.lastPos[0], player.lastPos[1], gameTime, sprite.effectKind);
                else
                    showEffect(sprite.getX(), sprite.getY(), gameTime, sprite.effectKind);
                sprite.active = false;
                return;
            }
            break;
        case 1:
            // Mode 1 sprites can hit the player. Phase 19 (hidden in a doorway) lets them pass
            // through without being consumed.
            if (rectsOverlap(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(),
                    entity.getLeft(), entity.getTop(), entity.getWidth(), entity.getHeight()))
            {
                if (player.phase != 19)
                {
                    showEffect(sprite.getX(), sprite.getY(), gameTime, sprite.effectKind);
                    player.bounce(-34);
                    // If the player is busy when hit, it is updated at once and an up-key release
                    // is sent through Game.world.
                    if (player.busy)
                    {
                        player.update(gameTime);
                        Game.world.onKeyAction(0);
                    }
                    sprite.active = false;
                }
                return;
            }
            if (tryCollideSprite(sprite))
            {
                showEffect(sprite.getX(), sprite.getY(), gameTime, sprite.effectKind);
                sprite.active = false;
                return;
            }
            if (isSolid(sprite.getX(), sprite.getY()))
            {
                showEffect(sprite.getX(), sprite.getY(), gameTime, sprite.effectKind);
                sprite.active = false;
                return;
            }
            break;
        default:
            break;
    }
  }

  private final boolean tryCollideSprite(Sprite sprite)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Only on-screen, acting units are tested, and the first one overlapping the sprite takes
        // the hit.
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].isActing()
                && rectsOverlap(sprite.getLeft(), sprite.getTop(), sprite.getWidth(), sprite.getHeight(),
                        Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            // The effect sits at the unit's edge on the side given by the sprite's direction, via
            // offsetCenter.
            showEffect(offsetCenter(sprite.getDirection(), Game.items[i].getX(), Game.items[i].getWidth()), sprite.getY(), gameTime, sprite.effectKind);
            sprite.active = false;
            // The sprite is used up even when the unit cannot be attacked; only attackable units
            // take damage.
            if (Game.items[i].isAttackable())
            {
                byte damage;
                // A mode 0 shot from weapon 2 on a target in action 14 does the target's hit points as
                // damage, the same rule as weapons 3 and 4.
                if (sprite.spriteMode == 0 && Game.items[i].action == 14 && player.weapon == 2)
                {
                    damage = (byte) -Game.items[i].hitPoints;
                }
                else
                {
                    // Weapons 0, 1 and 2 do 1, 2 and 3 points; weapons 3 and 4 do the unit's full
                    // hit points; unknown weapons do 1.
                    switch (player.weapon)
                    {
                        case 0:
                            damage = -1;
                            break;
                        case 1:
                            damage = -2;
                            break;
                        case 2:
                            damage = -3;
                            break;
                        case 3:
                            damage = (byte) -Game.items[i].hitPoints;
                            break;
                        case 4:
                            damage = (byte) -Game.items[i].hitPoints;
                            break;
                        default:
                            damage = -1;
                            break;
                    }
                }
                Game.items[i].applyHit(damage);
            }
            return true;
        }
    }
    return false;
  }

  private void updateWave()
  {
    wavePos += waveSpeed;
    // wavePos runs right from pixel 130 and wraps back there past pixel 171.
    if (wavePos >> 10 > 171)
    {
        wavePos = 133120;
    }
    // Between pixels 145 and 149 (148480 to 152576 in fixed point) the line follows one sine
    // period over 4 px; elsewhere it is flat at y 9. Example: at pixel 146 the angle is 90 and
    // amplitude 6 gives y 15.
    if (wavePos > 148480 && wavePos < 152576)
    {
        int angle = lerp(0, 360, wavePos - 148480, 4096L);
        waveY = (waveAmplitude * sinDeg(angle) >> 10) + 9;
    }
    else
    {
        waveY = 9;
    }
  }

  public final void onKeyAction(int keyAction)
  {
    // Called on key release; each direction pair ends its move only during play, and other key
    // codes do nothing.
    switch (keyAction)
    {
        case 0:
        case 9:
            switch (gameState)
            {
                case 2:
                    player.releaseUp(gameTime);
                    break;
                default:
                    break;
            }
            return;
        case 1:
        case 15:
            switch (gameState)
            {
                case 2:
                    player.releaseDown(gameTime);
                    return;
                default:
                    return;
            }
        case 2:
        case 13:
            switch (gameState)
            {
                case 2:
                    player.releaseRight(gameTime);
                    break;
                default:
                    break;
            }
            return;
        case 3:
        case 11:
            switch (gameState)
            {
                case 2:
                    player.releaseLeft(gameTime);
                    break;
                default:
                    break;
            }
            return;
        default:
            break;
    }
  }

  public static final int getViewX()
  {
    // Fixed-point view position back to whole pixels.
    return viewXFixed >> 10;
  }

  private static int getViewY()
  {
    return viewYFixed >> 10;
  }

  private static int getTileX()
  {
    // Map cell under the view's top-left corner.
    return getViewX() / Game.tiles.cellWidth;
  }

  private static int getTileY()
  {
    return getViewY() / Game.tiles.cellHeight;
  }

  public final int getOffsetX()
  {
    // Pixel offset of the view inside the cell the buffer was drawn for; it can exceed one cell
    // until moveTileCursor catches up.
    return getViewX() - tileCol * Game.tiles.cellWidth;
  }

  public final int getOffsetY()
  {
    return getViewY() - tileRow * Game.tiles.cellHeight;
  }

  private static void scrollView()
  {
    int speedX;
    // Phases 3 and 35 scroll horizontally at 3000 and phase 33 vertically at 3000; otherwise both
    // use 1500, in 1/1024 px per tick.
    switch (player.phase)
    {
        case 3:
        case 35:
            speedX = 3000;
            break;
        default:
            speedX = 1500;
            break;
    }
    int speedY = player.phase == 33 ? 3000 : 1500;
    // Example: 1500 with tickScale 1 moves the view about 1.46 px per call.
    int stepX = speedX * Game.tickScale;
    int stepY = speedY * Game.tickScale;
    if (getViewX() != targetViewX)
    {
        if (getViewX() < targetViewX)
        {
            viewXFixed += stepX;
            // Overshooting the target snaps the view to it exactly, so it settles without
            // oscillating.
            if (getViewX() >= targetViewX)
            {
                viewXFixed = targetViewX << 10;
            }
        }
        else
        {
            viewXFixed -= stepX;
            if (getViewX() < targetViewX)
            {
                viewXFixed = targetViewX << 10;
            }
        }
    }
    if (getViewY() != targetViewY)
    {
        if (getViewY() < targetViewY)
        {
            viewYFixed += stepY;
            if (getViewY() < targetViewY)
                return;
        }
        else
        {
            viewYFixed -= stepY;
            if (getViewY() >= targetViewY)
                return;
        }
        viewYFixed = targetViewY << 10;
    }
  }

  // draws one map cell (both layers) into the tile buffer at the given buffer row and column
  private static void drawCell(Graphics g, int row, int col, int mapRow, int mapCol)
  {
    // Buffer position in pixels from the buffer cell; the map index is row-major over
    // Game.tiles.cols.
    int x = col * Game.tiles.cellWidth;
    int y = row * Game.tiles.cellHeight;
    int index = mapRow * Game.tiles.cols + mapCol;
    for (byte layer = 0; layer < 2; layer++)
    {
        byte cell;
        // Cell 0 and frame 0 mean empty; otherwise frame - 1 selects the tile image, drawn with
        // the cell's flags.
        if ((cell = Game.tiles.cellAt(layer, index)) != 0)
        {
            byte frame = Tiles.frameOf(cell);
            byte flags = Tiles.flagsOf(cell);
            if (frame > 0)
            {
                Game.tileSprites[layer].draw(g, x, y, frame - 1, flags);
            }
        }
    }
  }

  public final int computeDirection(byte[] output)
  {
    int direction = 0;
    // Writes the tile delta between the current camera and the cell the buffer was last drawn
    // for into output, and returns bit 1 or 2 for the x direction and bit 4 or 8 for the y
    // direction; 0 means no redraw is needed.
    int tileX = getTileX();
    // Example: tileX 5 with tileCol 4 writes 1 to output[0] and returns 2; moving up a row as well
    // adds 4.
    int tileY = getTileY();
    output[0] = (byte) (tileX - tileCol);
    output[1] = (byte) (tileY - tileRow);
    switch (output[0])
    {
        case 0:
            break;
        default:
            direction = output[0] > 0 ? 2 : 1;
            break;
    }
    switch (output[1])
    {
        case 0:
            break;
        default:
            direction |= output[1] > 0 ? 8 : 4;
            break;
    }
    return direction;
  }

  private void fillTileBuffer()
  {
    // Resets the ring so buffer cell (0, 0) holds the top-left visible map cell, then repaints
    // every buffer cell.
    ringCol = 0;
    ringRow = 0;
    int mapRow = getTileY();
    int tileX = getTileX();
    for (int row = 0; row < Game.bufferRows; row++)
    {
        int mapCol = tileX;
        for (int col = 0; col < Game.bufferCols; col++)
        {
            drawCell(Game.tileGraphics, row, col, mapRow, mapCol);
            mapCol++;
        }
        mapRow++;
    }
  }

  public final void moveTileCursor(byte[] output)
  {
    // Both ring offsets are advanced before any cell is drawn, so each scroll method paints into
    // the new layout. Positive moves wrap with %, negative ones by adding the buffer size; example
    // with 12 columns: ring 1 moved by -3 gives 10.
    if (output[1] != 0)
    {
        if (output[1] > 0)
        {
            nextRingRow = (ringRow + output[1]) % Game.bufferRows;
        }
        else
        {
            nextRingRow = ringRow + output[1];
            if (nextRingRow < 0)
                nextRingRow = nextRingRow + Game.bufferRows;
        }
        prevRingRow = ringRow;
        ringRow = nextRingRow;
    }
    if (output[0] != 0)
    {
        if (output[0] > 0)
        {
            nextRingCol = (ringCol + output[0]) % Game.bufferCols;
        }
        else
        {
            nextRingCol = ringCol + output[0];
            if (nextRingCol < 0)
                nextRingCol = nextRingCol + Game.bufferCols;
        }
        prevRingCol = ringCol;
        ringCol = nextRingCol;
    }
    // Rows are repainted before columns, and tileRow and tileCol follow the view only after their
    // strip is drawn.
    if (output[1] != 0)
    {
        if (output[1] > 0)
            scrollDown(output[1]);
        else
            scrollUp(output[1]);
        tileRow = getTileY();
    }
    if (output[0] != 0)
    {
        if (output[0] > 0)
            scrollRight(output[0]);
        else
            scrollLeft(output[0]);
        tileCol = getTileX();
    }
  }

  private final void scrollLeft(byte count)
  {
    int tileY = getTileY();
    int tileX = getTileX();
    // New columns enter on the left: the new ring start gets the view's leftmost map column, and
    // |count| columns are drawn rightward from there.
    int bufferCol = this.nextRingCol;
    int mapCol = tileX;
    for (int i = 0; i < Math.abs(count); i++)
    {
        int mapRow = tileY;
        int bufferRow = this.ringRow;
        for (int j = 0; j < Game.bufferRows; j++)
        {
            drawCell(Game.tileGraphics, bufferRow, bufferCol, mapRow, mapCol);
            mapRow++;
            bufferRow = (bufferRow + 1) % Game.bufferRows;
        }
        mapCol++;
        bufferCol = (bufferCol + 1) % Game.bufferCols;
    }
  }

  private final void scrollRight(byte count)
  {
    int tileY = getTileY();
    int rightEdge = getTileX() + Game.bufferCols;
    // New columns enter on the right, in the slots that were leftmost before the move. Example:
    // ring 3 moved by 2 paints slots 3 and 4 with the two rightmost visible map columns.
    int bufferCol = this.prevRingCol;
    int mapCol = rightEdge - count;
    for (int i = 0; i < count; i++)
    {
        int mapRow = tileY;
        int bufferRow = this.ringRow;
        for (int j = 0; j < Game.bufferRows; j++)
        {
            drawCell(Game.tileGraphics, bufferRow, bufferCol, mapRow, mapCol);
            mapRow++;
            bufferRow = (bufferRow + 1) % Game.bufferRows;
        }
        mapCol++;
        bufferCol = (bufferCol + 1) % Game.bufferCols;
    }
  }

  private final void scrollUp(byte count)
  {
    int tileY = getTileY();
    int tileX = getTileX();
    // Moving up, the new ring row gets the view's top map row and |count| rows are painted
    // downward from it.
    int bufferRow = this.nextRingRow;
    int mapRow = tileY;
    for (int i = 0; i < Math.abs(count); i++)
    {
        int mapCol = tileX;
        int bufferCol = this.ringCol;
        for (int j = 0; j < Game.bufferCols; j++)
        {
            drawCell(Game.tileGraphics, bufferRow, bufferCol, mapRow, mapCol);
            mapCol++;
            bufferCol = (bufferCol + 1) % Game.bufferCols;
        }
        mapRow++;
        bufferRow = (bufferRow + 1) % Game.bufferRows;
    }
  }

  private final void scrollDown(byte count)
  {
    int bottomEdge = getTileY() + Game.bufferRows;
    int tileX = getTileX();
    // Moving down, the rows that were on top before the move receive the bottom count map rows of
    // the new view.
    int bufferRow = this.prevRingRow;
    int mapRow = bottomEdge - count;
    for (int i = 0; i < count; i++)
    {
        int mapCol = tileX;
        int bufferCol = this.ringCol;
        for (int j = 0; j < Game.bufferCols; j++)
        {
            drawCell(Game.tileGraphics, bufferRow, bufferCol, mapRow, mapCol);
            mapCol++;
            bufferCol = (bufferCol + 1) % Game.bufferCols;
        }
        mapRow++;
        bufferRow = (bufferRow + 1) % Game.bufferRows;
    }
  }

  private static boolean isInMap(int x, int y)
  {
    // Edges are inclusive: a point exactly at mapPixelWidth or mapPixelHeight counts as inside.
    if (x >= 0 && y >= 0)
    {
        if (x <= mapPixelWidth && y <= mapPixelHeight)
            return true;
        return false;
    }
    return false;
  }

  private static boolean isSolid(int x, int y)
  {
    // A point is solid when the base layer type is 1, 2, 3, 9 or 12 or the top layer type is 5, 6,
    // 7, 8 or 10; the type is the tile's flag from getTileAt.
    byte baseTile = getTileAt(x, y, 0);
    byte topTile = getTileAt(x, y, 1);
    switch (baseTile)
    {
        case 1:
        case 2:
        case 3:
        case 9:
        case 12:
            return true;
        default:
            switch (topTile)
            {
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    return true;
                default:
                    return false;
            }
    }
  }

  public static final boolean traceRay(int x, int y, int length, int angle, int[] output)
  {
    int px = x;
    int py = y;
    int steps;
    int dir;
    boolean stepAlongX;
    int normAngle;
    // The angle is folded into 0 to 359, and the ray steps one pixel at a time along the axis
    // closest to its direction, forward or back. steps is the ray length projected on that axis;
    // example: length 100 at 30 degrees gives 100 * 886 >> 10 = 86 steps along x.
    if ((normAngle = (angle + 360) % 360) >= 0 && normAngle <= 45 || normAngle >= 315 && normAngle < 360)
    {
        steps = Math.abs(length * cosDeg(normAngle) >> 10);
        dir = 1;
        stepAlongX = true;
    }
    else if (normAngle > 45 && normAngle < 135)
    {
        steps = Math.abs(length * sinDeg(normAngle) >> 10);
        dir = 1;
        stepAlongX = false;
    }
    else if (normAngle >= 135 && normAngle <= 225)
    {
        steps = Math.abs(length * cosDeg(normAngle) >> 10);
        dir = -1;
        stepAlongX = true;
    }
    else
    {
        steps = Math.abs(length * sinDeg(normAngle) >> 10);
        dir = -1;
        stepAlongX = false;
    }
    // On the four axis angles the step count is the full length.
    if (normAngle == 90 || normAngle == 270 || normAngle == 0 || normAngle == 180)
    {
        steps = length;
    }
    for (int i = 0; i < steps; i++)
    {
        if (stepAlongX)
        {
            px = x + dir * i;
            // The other coordinate follows the tangent: at 30 degrees each x step adds 591/1024 px
            // in y. Angle 90 walks toward increasing y.
            py = y + (dir * i * tanDeg(normAngle) >> 10);
        }
        else
        {
            py = y + dir * i;
            px = x + (dir * i * tanDeg(90 - normAngle) >> 10);
        }
        // Leaving the map returns false, hitting a solid point returns true, and in both cases
        // output holds that point. Running out of steps returns false with output at the last
        // point tested, or at (x, y) when steps is 0.
        if (!isInMap(px, py))
        {
            output[0] = px;
            output[1] = py;
            return false;
        }
        if (isSolid(px, py))
        {
            output[0] = px;
            output[1] = py;
            return true;
        }
    }
    output[0] = px;
    output[1] = py;
    return false;
  }

  public static final int divideInt(int x, int k)
  {
    // Both division helpers are plain Java division, which truncates toward zero; getTileAt only
    // calls them with non-negative values.
    return x / k;
  }

  public static final int divideFloor(int x, int k)
  {
    return x / k;
  }

  public static final byte getTileAt(int x, int y, int layer)
  {
    // Outside the map, before tile sprites are loaded, or on an empty cell the type is 0; bounds
    // here are exclusive of the far edges.
    if (x >= 0 && y >= 0 && y < Game.tiles.rows * Game.tiles.cellHeight && x < Game.tiles.cols * Game.tiles.cellWidth)
    {
        if (Game.tileSprites != null)
        {
            int row = divideFloor(y, Game.tiles.cellHeight);
            int col = divideInt(x, Game.tiles.cellWidth);
            int index = row * Game.tiles.cols + col;
            byte cell;
            byte frame;
            if ((cell = Game.tiles.cellAt(layer, index)) != 0 && (frame = Tiles.frameOf(cell)) > 0)
            {
                // The type is the flag stored with the tile image frame, not the cell value
                // itself.
                return Game.tileSprites[layer].flagOf(frame - 1);
            }
        }
        return 0;
    }
    return 0;
  }

  public static final boolean isTileType(int x, int y, int layer, byte type)
  {
    if (getTileAt(x, y, layer) == type)
        return true;
    return false;
  }

  public static final Unit findSoldier()
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Returns the first on-screen, active mode 10 unit overlapping the player, or null.
        if (Game.items[i].mode == 10 && Game.items[i].active
                && overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && overlaps(player, Game.items[i]))
        {
            return Game.items[i];
        }
    }
    return null;
  }

  public static final boolean isWalkable(int x, int y)
  {
    byte baseTile = getTileAt(x, y, 0);
    byte topTile = getTileAt(x, y, 1);
    // Walkable when the base type is 1, 2 or 3 or the top type is 2 or 3.
    switch (baseTile)
    {
        case 1:
        case 2:
        case 3:
            return true;
        default:
            switch (topTile)
            {
                case 2:
                case 3:
                    return true;
                default:
                    return false;
            }
    }
  }

  public static final void pushAside(Unit unit)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Every other item overlapping the unit, active or not, is set to 16 px above the unit's
        // y.
        if (Game.items[i] != unit && overlaps(unit, Game.items[i]))
        {
            Game.items[i].setY(unit.getY() - 16);
        }
    }
  }

  public static final boolean tryGrabItem()
  {
    // Searches a 2x6 box around the player's point. Mode 10 is hit for its hit points and grabbed
    // at its bottom; other modes are grabbed at their top.
    grabTarget = findItemAt(player.getX() - 1, player.getY() - 3, 2, 6);
    if (grabTarget != null)
    {
        grabX = player.getX();
        int y;
        switch (grabTarget.mode)
        {
            case 10:
                grabTarget.applyHit((byte) -grabTarget.hitPoints);
                y = grabTarget.getBottom();
                break;
            default:
                y = grabTarget.getTop();
                break;
        }
        grabY = y;
        return true;
    }
    return false;
  }

  public static final boolean tryReachElevator()
  {
    int x;
    // Facing 1 probes the player's left edge, other facings the right edge, at the player's y.
    switch (player.facing)
    {
        case 1:
            x = player.getLeft();
            break;
        default:
            x = player.getRight();
            break;
    }
    Entity found;
    if ((found = findElevator(x, player.getY())) != null)
    {
        grabX = player.getX();
        // The player is aligned to the found mode 7 unit with 16 px above its bottom.
        grabY = found.getBottom() - 16;
        return true;
    }
    return false;
  }

  public static final boolean snapToGrid()
  {
    int x;
    switch (player.facing)
    {
        case 1:
            x = player.getLeft();
            break;
        default:
            x = player.getRight();
            break;
    }
    // The probe is 2 px below the front edge's foot. If that is not walkable, floorY is the top of
    // the cell it falls in, and grabY takes it only when that point is walkable or the player
    // already stands on it; grabX puts the player half a width outside the probed cell. The result
    // is false.
    if (!isWalkable(x, player.getBottom() + 2))
    {
        int floorY = divideFloor(player.getBottom() + 2, Game.tiles.cellHeight) * Game.tiles.cellHeight;
        if (isWalkable(x, floorY) || player.getBottom() == floorY)
        {
            grabY = floorY;
        }
        switch (player.facing)
        {
            case 1:
                // Example with 16 px cells and x 37: cell start 32, so facing 1 gives 48 plus half
                // the player width.
                grabX = divideInt(x, Game.tiles.cellWidth) * Game.tiles.cellWidth + Game.tiles.cellWidth + (player.getWidth() >> 1);
                break;
            default:
                grabX = divideInt(x, Game.tiles.cellWidth) * Game.tiles.cellWidth - (player.getWidth() >> 1);
                break;
        }
        return false;
    }
    // True only when nothing of types 12 or 2 is at head height and in the two cells above the
    // foot; otherwise the player stays at its y and is aligned to the cell edge.
    if (isClearAt(x, player.getTop()) && isClearAbove(x, player.getBottom()))
    {
        return true;
    }
    grabY = player.getY();
    switch (player.facing)
    {
        case 1:
            grabX = divideInt(x, Game.tiles.cellWidth) * Game.tiles.cellWidth + Game.tiles.cellWidth + (player.getWidth() >> 1);
            break;
        default:
            grabX = divideInt(x, Game.tiles.cellWidth) * Game.tiles.cellWidth - (player.getWidth() >> 1);
            break;
    }
    return false;
  }

  private static void updateTraps()
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Each on-screen mode 4 unit overlapping the player takes 1 point per frame for as long as
        // they overlap.
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].mode == 4
                && rectsOverlap(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(),
                        Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            Game.items[i].applyHit((byte) -1);
        }
    }
  }

  /**
   * Tests a 1 px wide column of player height above (x, y). On a hit with an open door, the
   * player is centred on that door.
   */
  public static final boolean tryEnterDoorway(int x, int y)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].isOpenDoor()
                && rectsOverlap(x, y - player.getHeight(), 1, player.getHeight(),
                        Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            player.setX(Game.items[i].getLeft() + (Game.items[i].getWidth() >> 1));
            return true;
        }
    }
    return false;
  }

  private static boolean isClearAbove(int x, int y)
  {
    // Checks the two cells directly above y; a type 12 or 2 on the base layer or a type 2 on the
    // top layer blocks.
    int checkY = y - Game.tiles.cellHeight;
    for (int i = 0; i < 2; i++)
    {
        if (isTileType(x, checkY, 0, (byte) 12) || isTileType(x, checkY, 0, (byte) 2) || isTileType(x, checkY, 1, (byte) 2))
        {
            return false;
        }
        checkY -= Game.tiles.cellHeight;
    }
    return true;
  }

  private static boolean isClearAt(int x, int y)
  {
    if (!isTileType(x, y, 0, (byte) 12) && !isTileType(x, y, 0, (byte) 2) && !isTileType(x, y, 1, (byte) 2))
        return true;
    return false;
  }

  public static final boolean contains(int maxX, int minY, int x, int y)
  {
    // True for points left of or at maxX and at or below minY.
    if (x <= maxX && y >= minY)
        return true;
    return false;
  }

  public static final Unit findElevator(int x, int y)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // First on-screen mode 7 unit containing the one-pixel point (x, y), or null.
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].mode == 7
                && rectsOverlap(x, y, 1, 1, Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            return Game.items[i];
        }
    }
    return null;
  }

  public static final Unit findItemAt(int x, int y, int width, int height)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // First on-screen foothold unit overlapping the box, or null; tryGrabItem depends on this
        // search.
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight())
                && Game.items[i].isFoothold()
                && rectsOverlap(x, y, width, height, Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            return Game.items[i];
        }
    }
    return null;
  }

  public static final boolean findHangPoint(int x, int y, int[] output)
  {
    // Looks up to three cells above y. Top-layer type 5 hangs 7 px below that cell, top-layer type
    // 7 and base-layer type 9 14 px below; example with 16 px cells and y 100: row 5 and type 5
    // give 80 + 16 + 7 = 103.
    int checkY = y;
    for (int i = 0; i < 3; i++)
    {
        checkY -= Game.tiles.cellHeight;
        if (isTileType(x, checkY, 1, (byte) 5))
        {
            output[0] = divideFloor(checkY, Game.tiles.cellHeight) * Game.tiles.cellHeight + Game.tiles.cellHeight + 7;
            hangOnBaseLayer = false;
            return true;
        }
        if (isTileType(x, checkY, 1, (byte) 7))
        {
            output[0] = divideFloor(checkY, Game.tiles.cellHeight) * Game.tiles.cellHeight + Game.tiles.cellHeight + 14;
            hangOnBaseLayer = false;
            return true;
        }
        if (isTileType(x, checkY, 0, (byte) 9))
        {
            output[0] = divideFloor(checkY, Game.tiles.cellHeight) * Game.tiles.cellHeight + Game.tiles.cellHeight + 14;
            hangOnBaseLayer = true;
            return true;
        }
    }
    // No hang point leaves output[0] at 0 and hangOnBaseLayer unchanged.
    output[0] = 0;
    return false;
  }

  public static final boolean canAttack(int x, int y, int length, int angle)
  {
    int[] output = new int[2];
    // A busy player or one in phase 19 cannot be hit. Only angles 0 and 180 are tested, as a 1 px
    // tall strip from x to where the ray stopped; any other angle gives false.
    if (!player.busy && player.phase != 19)
    {
        traceRay(x, y, length, angle, output);
        switch (angle)
        {
            case 0:
                return rectsOverlap(x, y, Math.abs(x - output[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
            case 180:
                return rectsOverlap(output[0], output[1], Math.abs(x - output[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
            default:
                break;
        }
    }
    return false;
  }

  public static final byte getPlayerLane()
  {
    return player.lane;
  }

  private void drawOverlay(Graphics g)
  {
    g.setColor(-16777216);
    g.setClip(0, 0, 176, 208);
    // Bars of curtainHeight cover the top and bottom of the screen, each with a line on its inner
    // edge.
    g.fillRect(0, 0, 176, curtainHeight);
    g.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    g.setColor(-12990985);
    g.drawLine(0, curtainHeight, 176, curtainHeight);
    g.drawLine(0, 208 - curtainHeight, 176, 208 - curtainHeight);
    drawSpeaker(g);
    if (introPhase == 2)
    {
        // drawFade returning false marks the line finished, and that clears any skip, so phase 3
        // goes on to the next line.
        if (!Game.textRenderer.drawFade(g, System.currentTimeMillis()))
        {
            bannerFinished = true;
            bannerSkipped = false;
        }
        Game.textRenderer.drawText(g, Game.texts[51], 2, 208 - Game.textRenderer.cellSize - 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  private final void drawSpeaker(Graphics g)
  {
    // Phases 1 and 3 draw frame speakerFrame while the portrait slides; phase 2 draws speakerFrame
    // + 1. Side 0 moves in from the left edge, side 1 from the right.
    switch (introPhase)
    {
        case 1:
        case 3:
            switch (speakerSide)
            {
                case 0:
                    Game.portraits.drawTimed(g, speakerFrame, System.currentTimeMillis(), slideOffset, 32, true);
                    return;
                case 1:
                    Game.portraits.drawTimed(g, speakerFrame, System.currentTimeMillis(), 176 - slideOffset, 32, true);
                    return;
                default:
                    return;
            }
        case 2:
            switch (speakerSide)
            {
                case 0:
                    Game.portraits.drawTimed(g, speakerFrame + 1, System.currentTimeMillis(), slideOffset, 32, true);
                    break;
                case 1:
                    Game.portraits.drawTimed(g, speakerFrame + 1, System.currentTimeMillis(), 176 - slideOffset, 32, true);
                    break;
                default:
                    return;
            }
            break;
        default:
            break;
    }
  }

  private static void drawBorder(Graphics g)
  {
    g.setColor(-65536);
    // Two-pixel frame around the play area, clipped to it so the bars are untouched.
    g.setClip(0, viewTop, 176, viewHeight);
    g.fillRect(0, viewTop, 176, 2);
    g.fillRect(0, viewTop + viewHeight - 2, 176, 2);
    g.fillRect(0, viewTop, 2, viewHeight);
    g.fillRect(174, viewTop, 2, viewHeight);
  }

  public final void render(Graphics g, int x, int y)
  {
    // Nothing is drawn until the first play frame has built the view and tile buffer.
    if (needsSetup)
        return;
    // Layer order: map, decorations, units, player, effect, alarm border, message, then a dying
    // player on top of everything in the view, and the HUD last.
    drawTileBuffer(g, x, y, Game.tiles.cellWidth, Game.tiles.cellHeight);
    g.setClip(0, viewTop, 176, viewHeight);
    drawDecorations(g, getViewX(), getViewY() - viewTop);
    drawUnits(g, gameTime, getViewX(), getViewY() - viewTop);
    drawPlayer(g, getViewX(), getViewY() - viewTop);
    if (effectActive)
    {
        g.setClip(0, viewTop, 176, viewHeight);
        drawEffect(g, getViewX(), getViewY() - viewTop);
    }
    // the alarm border blinks
    if (alarmActive && gameTime / 50L % 3L == 0)
    {
        drawBorder(g);
    }
    if (messageVisible && message != null)
    {
        Game.textRenderer.drawText(g, message, 0, 0, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
    }
    switch (player.phase)
    {
        case 41:
            player.render(g, gameTime, getViewX(), getViewY() - viewTop);
            break;
        default:
            break;
    }
    g.setClip(0, 0, 176, 208);
    drawHud(g);
    // The bottom bar is drawn only when flagged; the top HUD pieces decide for themselves in
    // drawHud.
    if (redrawBottomBar)
    {
        drawBottomBar(g);
        redrawBottomBar = false;
    }
    switch (gameState)
    {
        case 1:
            drawOverlay(g);
            break;
        default:
            break;
    }
  }

  // the tile buffer is a ring; it is drawn as four quadrants split at the ring offsets
  private final void drawTileBuffer(Graphics g, int x, int y, byte cellWidth, byte cellHeight)
  {
    // Example with ringCol 3 and 16 px cells: the first image is shifted left 48 px so buffer
    // column 3 lands at x, and the second, drawn after the first's remaining columns, shows
    // columns 0 to 2 to its right; rows work the same way.
    int colsRight = Game.bufferCols - ringCol;
    int rowsBelow = Game.bufferRows - ringRow;
    int leftWidth = ringCol * cellWidth;
    int rightX = colsRight * cellWidth;
    int topHeight = ringRow * cellHeight;
    int bottomY = rowsBelow * cellHeight;
    g.setClip(0, viewTop, 176, viewHeight);
    g.drawImage(Game.tileImage, x - leftWidth, y - topHeight, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tileImage, x + rightX, y - topHeight, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tileImage, x - leftWidth, y + bottomY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tileImage, x + rightX, y + bottomY, Graphics.TOP | Graphics.LEFT);
  }

  private final void drawPlayer(Graphics g, int x, int y)
  {
    g.setClip(0, viewTop, 176, viewHeight);
    // In phase 19 the player is left out here; drawUnits draws it behind the mode 10, 2 and 9
    // units.
    if (player.isAiming())
    {
        drawAim(g, x, y);
    }
    if (player.phase != 19)
    {
        player.render(g, gameTime, x, y);
    }
    drawSpriteList(g, gameTime, x, y);
  }

  private final void drawEffect(Graphics g, int x, int y)
  {
    g.setClip(0, viewTop, 176, viewHeight);
    int frame;
    switch (effectType)
    {
        case 10:
            frame = 0;
            break;
        default:
            frame = 3;
            break;
    }
    // Effect type 10 uses animation 0 and every other type animation 3, drawn 10 px lower than the
    // stored point.
    if (Game.effects.drawAnimated(g, frame, gameTime - effectStart, effectX - x, effectY - y + 10, (byte) 0, false) == -1)
    {
        effectActive = false;
    }
  }

  private final void drawHud(Graphics g)
  {
    // Clearing the top bar erases the weapon icon and ammo, so they are flagged to redraw; the
    // life meter is drawn every frame whatever the flags say.
    if (redrawTopBar)
    {
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, topBarHeight);
        Game.hudAnim.drawFrame(g, 0, 88, 22, (byte) 0);
        g.setColor(-13925469);
        g.drawLine(0, topBarHeight, 176, topBarHeight);
        g.setColor(-12990985);
        g.drawLine(0, topBarHeight + 1, 176, topBarHeight + 1);
        redrawAmmo = true;
        redrawWeapon = true;
        redrawTopBar = false;
    }
    if (redrawWeapon)
    {
        drawWeaponIcon(g);
        redrawWeapon = false;
    }
    if (redrawAmmo)
    {
        drawAmmo(g);
        redrawAmmo = false;
    }
    drawLifeMeter(g, player.life, 100);
  }

  private static void drawWeaponIcon(Graphics g)
  {
    g.setClip(0, 0, 31, 19);
    Game.hudAnim.drawFrame(g, 0, 88, 22, (byte) 0);
    int slot;
    // Weapons 0 to 4 use HUD frames 1, 3, 2, 4 and 5; any other weapon shows only the background.
    switch (player.weapon)
    {
        case 0:
            slot = 1;
            break;
        case 1:
            slot = 3;
            break;
        case 2:
            slot = 2;
            break;
        case 3:
            slot = 4;
            break;
        case 4:
            slot = 5;
            break;
        default:
            return;
    }
    Game.hudAnim.drawFrame(g, slot, 88, 22, (byte) 0);
  }

  private final void drawLifeMeter(Graphics g, int value, int max)
  {
    g.setClip(130, 0, 46, meterClipHeight);
    Game.hudAnim.drawFrame(g, 0, 88, 22, (byte) 0);
    // Example at life 50 of 100: bar 20 px wide, hue 44, waveSpeed 1000 and amplitude 3.
    int barWidth = lerp(0, 41, value, max);
    int hue = lerp(0, 89, value, max);
    g.setColor(hsvToRgb(hue, 97, 79));
    g.fillRect(132, 16, barWidth, 1);
    g.setColor(hsvToRgb(hue, 100, 62));
    g.fillRect(132, 17, barWidth, 1);
    // the pulse gets faster and weaker as life drops
    waveSpeed = lerp(1600, 400, value, max);
    waveAmplitude = lerp(0, 6, value, max);
    int x = wavePos >> 10;
    g.setClip(131, 6, 29, 12);
    for (int i = 0; i < 20; i++)
    {
        // Brightness fades from 100 at the head to 0 at the tail, and pixels left of x 130 are not
        // drawn.
        g.setColor(hsvToRgb(hue, 100, lerp(100, 0, i, 20L)));
        if (x >= 145 && x <= 149)
        {
            int angle = lerp(0, 360, (x << 10) - 148480, 4096L);
            waveY = (waveAmplitude * sinDeg(angle) >> 10) + 9;
        }
        else
        {
            waveY = 9;
        }
        if (x >= 130)
        {
            g.drawLine(x, waveY, x, waveY);
        }
        x--;
    }
    g.setColor(hsvToRgb(hue, 100, 100));
  }

  private static void drawAmmo(Graphics g)
  {
    g.setClip(32, 0, 23, ammoClipHeight);
    Game.hudAnim.drawFrame(g, 0, 88, 22, (byte) 0);
    int pips;
    switch (player.weapon)
    {
        // Weapon 0 shows "00" with one less pixel of spacing, restored right after, and a full row
        // of 12 pips.
        case 0:
        {
            byte spacing = Game.textRenderer.spacing;
            Game.textRenderer.spacing = -1;
            Game.textRenderer.drawText(g, "00", 32, 3, 28, 9, Graphics.HCENTER | Graphics.VCENTER);
            Game.textRenderer.spacing = spacing;
            pips = 12;
            break;
        }
        default:
        {
            Game.textRenderer.drawText(g, "" + player.getAmmo(), 32, 3, 28, 9, Graphics.HCENTER | Graphics.VCENTER);
            // Other weapons show the count and ammo % 12 pips, 2 px apart from x 88; example: 30
            // rounds give 6 pips.
            pips = player.getAmmo() % 12;
            break;
        }
    }
    int x = 88;
    for (int i = 0; i < pips; i++)
    {
        Game.hudAnim.drawFrame(g, 9, x, 22, (byte) 0);
        x += 2;
    }
  }

  private final void drawBottomBar(Graphics g)
  {
    g.setColor(-16777216);
    g.setClip(0, 0, 176, 208);
    g.fillRect(0, 208 - bottomBarHeight, 176, bottomBarHeight);
    Game.hudAnim.drawFrame(g, 11, 88, 208, (byte) 0);
    g.setColor(-12990985);
    g.drawLine(0, 208 - (bottomBarHeight + 1), 176, 208 - (bottomBarHeight + 1));
    g.setColor(-13925469);
    g.drawLine(0, 208 - (bottomBarHeight + 2), 176, 208 - (bottomBarHeight + 2));
    drawRestPanel(g);
    drawHealthBar(g);
  }

  private static void drawHealthBar(Graphics g)
  {
    // The bar is healthWidth px long from x 16, drawn as two one-pixel lines.
    int width = player.healthWidth;
    g.setColor(-4789271);
    g.drawLine(16, 201, 16 + width, 201);
    g.setColor(-7883855);
    g.drawLine(16, 202, 16 + width, 202);
  }

  private static void drawUnits(Graphics g, long now, int x, int y)
  {
    for (int i = 0; i < Game.items.length; i++)
    {
        // Two passes: other modes first, then a player in phase 19, then modes 10, 2 and 9, so
        // those units cover the hidden player.
        if (Game.items[i] != null && Game.items[i].mode != 10 && Game.items[i].mode != 2 && Game.items[i].mode != 9
                && overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            Game.items[i].render(g, now, x, y);
        }
    }
    if (player.phase == 19)
    {
        player.render(g, now, x, y);
    }
    for (int i = 0; i < Game.items.length; i++)
    {
        if (Game.items[i] != null && (Game.items[i].mode == 10 || Game.items[i].mode == 2 || Game.items[i].mode == 9)
                && overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            Game.items[i].render(g, now, x, y);
        }
    }
  }

  private static void drawRestPanel(Graphics g)
  {
    Game.hudAnim.drawFrame(g, 10, 88, 208, (byte) 0);
  }

  private void drawAim(Graphics g, int offsetX, int offsetY)
  {
    aimX = player.getX() + player.getHandX();
    aimY = player.getY() + player.getHandY();
    g.setColor(-65536);
    g.drawLine(aimX - offsetX, aimY - offsetY, player.lastPos[0] - offsetX, player.lastPos[1] - offsetY);
  }

  private void drawSpriteList(Graphics g, long now, int offsetX, int offsetY)
  {
    for (Entity entity = spritePool.head; entity != null; entity = entity.next)
    {
        if (entity.active)
        {
            entity.render(g, now, offsetX, offsetY);
        }
    }
  }

  public static final long getGameTime()
  {
    return gameTime;
  }

  private static boolean checkDanger()
  {
    // A busy player never raises danger.
    if (player.busy)
        return false;
    for (int i = 0; i < Game.items.length; i++)
    {
        if (overlapsView(Game.items[i].getLeft(), Game.items[i].getTop(), Game.items[i].getWidth(), Game.items[i].getHeight()))
        {
            switch (Game.items[i].mode)
            {
                case 2:
                    // Danger is a mode 2 unit in view whose segment from getCoord(0..3) crosses
                    // the player's box, while the player is not in phase 19 and the unit has hit
                    // points.
                    if (segmentHitsRect(Game.items[i].getCoord(0), Game.items[i].getCoord(1), Game.items[i].getCoord(2), Game.items[i].getCoord(3),
                            player.getLeft(), player.getTop(), player.getWidth(), player.getHeight())
                            && player.phase != 19 && Game.items[i].hasHitPoints())
                    {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
    }
    return false;
  }

  public static final int offsetCenter(byte side, int position, int size)
  {
    int result = 0;
    // Side 0 gives the left edge and side 1 the right edge of a span centred on position; example:
    // 100 and 20 give 90 or 110. Any other side gives 0.
    switch (side)
    {
        case 0:
            result = position - (size >> 1);
            break;
        case 1:
            result = position + (size >> 1);
            break;
        default:
            return result;
    }
    return result;
  }

  private void setupView(int x, int y, int width, int height)
  {
    // With the 176 by 168 view, the leads are 117 or 58 px horizontally and 84 or 56 px
    // vertically.
    cameraWidth = width;
    cameraHeight = height;
    halfCameraHeight = cameraHeight >> 1;
    cameraLeadY = halfCameraHeight;
    cameraLeadLeft = 2 * cameraWidth / 3;
    cameraLeadYLow = cameraHeight / 3;
    cameraLeadRight = cameraWidth / 3;
    centerView(x, y);
    // The first placement jumps straight to the target; later moves ease toward it through
    // scrollView.
    viewXFixed = targetViewX << 10;
    viewYFixed = targetViewY << 10;
    tileCol = getTileX();
    tileRow = getTileY();
  }

  private static void clampView(int x, int y)
  {
    // Negative positions go to the map origin and positions that would show beyond the far edge go
    // to the map size minus the view size.
    targetViewX = x < 0 ? minViewX : x;
    targetViewY = y < 0 ? minViewY : y;
    if (x + cameraWidth > mapPixelWidth)
    {
        targetViewX = mapPixelWidth - cameraWidth;
    }
    if (y + cameraHeight > mapPixelHeight)
    {
        targetViewY = mapPixelHeight - cameraHeight;
    }
  }

  private void centerView(int x, int y)
  {
    int leadX;
    // Facing 1 keeps the player 2/3 of the width from the left edge, other facings 1/3. Phases 31
    // and 34 keep it 1/3 of the height from the top, others at half. Example: x 500 facing 1 aims
    // at view x 383 before clamping.
    if (player.facing == 1)
        leadX = cameraLeadLeft;
    else
        leadX = cameraLeadRight;
    int leadY;
    if (player.phase != 31 && player.phase != 34)
        leadY = cameraLeadY;
    else
        leadY = cameraLeadYLow;
    clampView(x - leadX, y - leadY);
  }

  public final void recenterView()
  {
    // The view steps toward the previous target before the new one is set, so the camera trails
    // the player by a call.
    scrollView();
    centerView(player.getX(), player.getTop());
  }

  private static boolean isFullyInView(int x, int y, int width, int height)
  {
    // Inclusive edges; updateProjectile uses it to drop sprites that reach the view border.
    if (getViewX() <= x && getViewX() + cameraWidth >= x + width && getViewY() <= y && getViewY() + cameraHeight >= y + height)
        return true;
    return false;
  }

  public static final boolean overlapsView(int x, int y, int width, int height)
  {
    return rectsOverlap(x, y, width, height, getViewX(), getViewY(), cameraWidth, cameraHeight);
  }

  public static final int sinDeg(int deg)
  {
    // Angles are brought into 0 to 359, then folded by quadrant onto the 0 to 90 table; example:
    // 200 degrees gives -sinTable[20] = -350.
    if (deg < 0)
    {
        deg = 360 + deg % 360;
    }
    else if (deg >= 360)
    {
        deg = deg % 360;
    }
    if (deg > 270)
    {
        return -sinTable[360 - deg];
    }
    if (deg > 180)
    {
        return -sinTable[deg - 180];
    }
    if (deg > 90)
    {
        return sinTable[180 - deg];
    }
    return sinTable[deg];
  }

  public static final int cosDeg(int deg)
  {
    // cos(d) = sin(90 - d), with sinDeg handling the negative angle that follows.
    return sinDeg(90 - deg);
  }

  private static int tanDeg(int deg)
  {
    if (deg < 0)
    {
        deg = 360 + deg % 360;
    }
    else if (deg >= 360)
    {
        deg = deg % 360;
    }
    // Same wrap as sinDeg, but the full 360-entry table is read directly.
    return tanTable[deg];
  }

  public static final void gcAndSleep()
  {
    // Asks for a collection, then waits 400 ms; an interrupt only prints its trace.
    System.gc();
    try
    {
        Thread.sleep(400L);
    }
    catch (InterruptedException e)
    {
        e.printStackTrace();
    }
  }

  public static final int randomRange(int start, int end)
  {
    // Inclusive at both ends; example: (3, 5) takes a value mod 3 and adds 3, giving 3, 4 or 5.
    return Math.abs(random.nextInt()) % (end - start + 1) + start;
  }

  public static int lerp(int a, int b, long at, long length)
  {
    // Clamps to a before the start and b at or past the end. In between, the fraction is taken in
    // 1/1024 steps; example: lerp(0, 40, 250, 500) gives 512 * 40 >> 10 = 20.
    if (at <= 0L)
    {
        return a;
    }
    if (at >= length)
    {
        return b;
    }
    return (int) (a + ((at << 10) / length * (b - a) >> 10));
  }

  public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Edges are inclusive, so rectangles that only touch count as overlapping; example: (0, 0, 10,
    // 10) and (10, 0, 5, 5) overlap.
    if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1)
        return true;
    return false;
  }

  private static boolean overlaps(Entity e1, Entity e2)
  {
    return rectsOverlap(e1.getLeft(), e1.getTop(), e1.getWidth(), e1.getHeight(), e2.getLeft(), e2.getTop(), e2.getWidth(), e2.getHeight());
  }

  public static final Unit[] growArray(Unit[] old, int addition)
  {
    // New slots are left null; spawnUnit fills the one it adds.
    Unit[] temp = new Unit[old.length + addition];
    System.arraycopy(old, 0, temp, 0, old.length);
    return temp;
  }

  public static final int hsvToRgb(int hue, int saturation, int value)
  {
    // Hue in degrees, saturation and value in percent, all in integer steps of 1/100; the result
    // is a 24-bit RGB value.
    int[] rgb = new int[3];
    if (saturation == 0)
    {
        rgb[0] = value * 255 / 100;
        rgb[1] = value * 255 / 100;
        rgb[2] = value * 255 / 100;
    }
    else
    {
        if (hue == 360)
        {
            hue = 0;
        }
        // hextant and sector are hue / 60 scaled by 100, remainder the fractional part; low,
        // falling and rising are the three component levels of the sector. Example: hue 44,
        // saturation 97, value 79 gives red 201, green 147, blue 5.
        int hextant = hue * 100 / 60;
        int sector = hue / 60 * 100;
        int remainder = hextant - sector;
        int low = value * (100 - saturation) / 100;
        int falling = (100 - saturation * remainder / 100) * value / 100;
        int rising = (100 - saturation * (100 - remainder) / 100) * value / 100;
        switch (sector / 100)
        {
            case 0:
                rgb[0] = value * 255 / 100;
                rgb[1] = rising * 255 / 100;
                rgb[2] = low * 255 / 100;
                break;
            case 1:
                rgb[0] = falling * 255 / 100;
                rgb[1] = value * 255 / 100;
                rgb[2] = low * 255 / 100;
                break;
            case 2:
                rgb[0] = low * 255 / 100;
                rgb[1] = value * 255 / 100;
                rgb[2] = rising * 255 / 100;
                break;
            case 3:
                rgb[0] = low * 255 / 100;
                rgb[1] = falling * 255 / 100;
                rgb[2] = value * 255 / 100;
                break;
            case 4:
                rgb[0] = rising * 255 / 100;
                rgb[1] = low * 255 / 100;
                rgb[2] = value * 255 / 100;
                break;
            case 5:
                rgb[0] = value * 255 / 100;
                rgb[1] = low * 255 / 100;
                rgb[2] = falling * 255 / 100;
                break;
            default:
                break;
        }
    }
    return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
  }

  public static final boolean inRange(int rangeStart, int rangeEnd, int value)
  {
    // Half-open range: rangeStart is inside, rangeEnd is not.
    if (value >= rangeStart && value < rangeEnd)
        return true;
    return false;
  }

  // checks the segment against each edge of the rectangle
  private static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh)
  {
    // Tests the top, left, right and bottom edges in turn and stops at the first crossing.
    if (segmentsCross(x1, y1, x2, y2, rx, ry, rx + rw, ry))
        return true;
    if (segmentsCross(x1, y1, x2, y2, rx, ry, rx, ry + rh))
        return true;
    if (segmentsCross(x1, y1, x2, y2, rx + rw, ry, rx + rw, ry + rh))
        return true;
    if (segmentsCross(x1, y1, x2, y2, rx, ry + rh, rx + rw, ry + rh))
        return true;
    return false;
  }

  public static final void swapPair(int[] pair)
  {
    int k = pair[0];
    pair[0] = pair[1];
    pair[1] = k;
  }

  // fixed point (12 bit) segment intersection test
  private static boolean segmentsCross(long ax1, long ay1, long ax2, long ay2, long bx1, long by1, long bx2, long by2)
  {
    long dxa = ax2 - ax1;
    long dya = ay2 - ay1;
    long dxb = bx2 - bx1;
    long dyb = by2 - by1;
    long normalBX = dyb;
    long normalBY = -dxb;
    long normalAX = dya;
    long normalAY = -dxa;
    // denom is zero when the segments are parallel.
    long denom = normalBX * (ax2 - ax1) + normalBY * (ay2 - ay1);
    // Returns false when both ends of the second segment lie on the same side of the first one's
    // line, before any intersection is computed.
    if ((normalAX * (bx1 - ax1) + normalAY * (by1 - ay1)) * (normalAX * (bx2 - ax1) + normalAY * (by2 - ay1)) > 0L)
    {
        return false;
    }
    boolean crosses;
    if (denom == 0L)
    {
        // Parallel segments count only when they lie on one line and start at the same point; a
        // zero-length first segment never counts.
        if (dxa == 0L && dya == 0L || (ax1 - bx1) * normalBX + (ay1 - by1) * normalBY != 0L)
        {
            crosses = false;
        }
        else
        {
            if (ax1 == bx1 && ay1 == by1)
            {
                return true;
            }
            crosses = false;
        }
    }
    else
    {
        try
        {
            // r and s are the positions of the crossing along each segment, with 4096 as the far
            // end; both in 0 to 4096 means the crossing lies on both segments. A zero second
            // divisor throws and counts as no crossing.
            long r = ((normalBX * (bx1 - ax1) + normalBY * (by1 - ay1)) << 12) / denom;
            long s = ((normalAX * (ax1 - bx1) + normalAY * (ay1 - by1)) << 12) / (normalAX * (bx2 - bx1) + normalAY * (by2 - by1));
            crosses = r >= 0L && r <= 4096L && s >= 0L && s <= 4096L;
        }
        catch (ArithmeticException e)
        {
            crosses = false;
        }
    }
    return crosses;
  }

  private static void drawDecorations(Graphics g, int viewX, int viewY)
  {
    // Positions are x,y pairs anchored at the bottom centre, with one frame and size per level;
    // with the tables as initialised every level has no positions, so nothing is drawn.
    for (int i = 0; i < decorPositions[Game.level].length >> 1; i++)
    {
        byte frame = decorFrames[Game.level];
        int x = decorPositions[Game.level][2 * i];
        int y = decorPositions[Game.level][2 * i + 1];
        int width = decorSizes[Game.level][0];
        int height = decorSizes[Game.level][1];
        if (overlapsView(x - (width >> 1), y - height, width, height) && frame != -1)
        {
            Game.effects.drawTimed(g, frame, gameTime, x - viewX, y - viewY, true);
        }
    }
  }

  public static final void startSequence(byte index, byte side)
  {
    // The speaker row and side are set here; startIntro keeps them because sequenceActive is true.
    // The banner text is not set here and keeps its value until setBannerText is called.
    sequenceActive = true;
    sequenceIndex = index;
    speakerFrame = sequenceSpeakers[sequenceIndex][0];
    speakerSide = side;
    sequenceStep = 0;
  }
}
