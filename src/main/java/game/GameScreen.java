/*
 * Runs one modal screen at a time on the Game canvas. An entry point such as runScreen or
 * inputName builds a GameScreen, stores it in canvas.screen, and blocks in loop until input clears
 * running, then returns the chosen value and drops the screen. The constructor lays out the text
 * area and decides from type whether it scrolls, while mode decides which keys end the screen and
 * what selection they leave. loop advances update in fixed 30 ms steps and repaints through the
 * canvas, and paint picks a drawing path from type. Input is read only once finished is set, which
 * types 4 and 5 delay.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class GameScreen {
  /**
   * Set for types 4 and 5; update uses it to end type 5 after two seconds.
   */
  public long startTime;
  public int panelWidth = 136;
  /**
   * Layout and drawing kind read by the constructor and paint: 0 and 2 are framed text, 1 the
   * records list, 3 full-screen text, 4 scrolling text over an image, 5 a timed image and 6 the
   * menu.
   */
  public int type = 0;
  /**
   * Decides which keys close the screen and what selection they leave; 4 is name entry, 5 the main
   * menu, and 2 hides the soft keys.
   */
  public int mode = 0;
  /**
   * Value returned by runScreen once the loop ends; each handler sets it before clearing running.
   */
  public int selection = 0;
  /**
   * Highlighted menu row; moving up stops at row 0, while moving down wraps back to the first row.
   */
  private int menuIndex;
  /**
   * Indexes into Game.texts. The item at index 1 gets the sound on/off label appended.
   */
  private int[] menuItems = new int[]{30, 17, 31};
  private byte menuCount = (byte) menuItems.length;
  public char[] text = "".toCharArray();
  public char[] title = "".toCharArray();
  private boolean running;
  /**
   * Gates input: update passes keys to the handlers only once this is true.
   */
  public boolean finished = false;
  public int contentHeight = 0;
  public int contentTop = 0;
  public int contentWidth = 0;
  public int x = 0;
  public int viewHeight = 0;
  public int y = 0;
  public int labelY = 0;
  public TextRenderer textRenderer;
  public Image image;
  public Game canvas;
  /**
   * Scroll repeat request, 1 for up, 2 for down and -1 for none; update repeats it each step while
   * a scroll key stays down.
   */
  public int pendingAction = -1;
  public boolean scrollable = false;
  /**
   * Pixel offset into the laid-out text or record list, kept between 0 and the limit applied in
   * scrollDown.
   */
  public int scrollOffset = 0;
  public int visibleRows = 0;
  public short[][] rows;
  public int overlay;
  /**
   * Scroll limit in pixels for the records list; only type 1 reads it.
   */
  public int maxScroll = 0;

  private GameScreen(int mode, int type, char[] text, char[] title, TextRenderer textRenderer, Game canvas, int overlay){
    this.mode = mode;
    this.type = type;
    this.text = text;
    this.title = title;
    this.textRenderer = textRenderer;
    this.canvas = canvas;
    // The byte cast keeps -1 as -1 but wraps values above 127.
    this.overlay = (byte)overlay;

    switch(type){
      case 0:
      case 1:
      case 2:
      case 4:
        // The framed types share the panel that drawFrame draws at (18, 49, 138, 133); with these
        // numbers labelY is 49 + 66 = 115, text starts at y 59 and is 118 pixels wide.
        contentHeight = 133;
        panelWidth = 138;
        contentTop = 49;
        x = 28;
        labelY = contentTop + (contentHeight >> 1);
        y = contentTop + 10;
        contentWidth = panelWidth - 20;
        break;
      case 3:
        rows = textRenderer.layout(text, this.contentWidth);
        contentHeight = 208;
        contentTop = 0;
        x = 0;
        y = 0;
        contentWidth = 176;
        break;
      case 6:
        finished = true;
        scrollable = false;
        // The menu type returns here with finished already true, so handleInput runs from the
        // first update and no text layout is needed.
        return;
    }
    // Types 4 and 5 hold back input: type 4 until scrollDown reaches the end, type 5 until two
    // seconds pass.
    if(type == 5 || type == 4){
      startTime = System.currentTimeMillis();
      finished = false;
    }
    else {
      finished = true;
    }



    // Leaves 20 pixels of the area as margin, e.g. 133 - 20 = 113 for the framed panel.
    viewHeight = contentHeight - 20;

    // A titled records screen moves the text down 2 pixels and shrinks the view by the same
    // amount.
    if(title != null && type == 1){
      y+=2;
      viewHeight -= 2;
    }

    // This local holds the content height and hides the field, so the field keeps the area height
    // that viewHeight was taken from.
    int contentHeight = 0;

    if(text != null){
      rows = textRenderer.layout(text, this.contentWidth);
    }

    switch(type){
      case 0:
      default: {
        /** calcular altura de contenido... */
        contentHeight = rows.length * (textRenderer.cellSize + textRenderer.spacing) - textRenderer.spacing;
        break;
      }
      case 1: {
        // With no records loaded the panel has no content, and drawRecords shows NO RECORDS.
        if(Game.records == null){
          break;
        }
        // Each record is 24 pixels tall with a 2 pixel gap between records, so 5 records take 120
        // + 8 = 128 pixels.
        contentHeight = 24 * Game.records.length + (Game.records.length - 1) * 2;
        maxScroll = contentHeight - 133;
        // When the selected record index lies beyond the list, the limit grows by one row height.
        if(Game.selectedRecord > Game.records.length){
          maxScroll += 24;
        }
        scrollable = (maxScroll > this.contentHeight);
        break;
      }
    }

    pendingAction = -1;

    // Content taller than the view turns scrolling on even when the type-specific check above did
    // not.
    if(contentHeight > viewHeight){
      scrollable = true;
    }

    // Counts the whole rows that fit the view; 113 / 10 = 11 with a 10 pixel stride.
    visibleRows = viewHeight / (textRenderer.cellSize + textRenderer.spacing);

    // Centres the block of visible rows vertically in the view, and scrolling text sits one
    // spacing lower. With a 113 pixel view and 11 rows of 10, y moves down 56 - 55 = 1 pixel.
    if(scrollable){
      this.y = y + (viewHeight >> 1) - ((visibleRows * (textRenderer.cellSize + textRenderer.spacing)) >> 1) + textRenderer.spacing;
    }
    else {
      this.y = y + (viewHeight >> 1) - ((visibleRows * (textRenderer.cellSize + textRenderer.spacing)) >> 1);
    }
  }

  /**
   * Draws the outline shared by framed screens: the title bar at y 27, a small bar below it, and
   * the content box at y 49 that matches the clip used in paint.
   */
  private static void drawFrame(Graphics g){
    // setColor uses only the low 24 bits, so subtracting 0x1000000 still gives colour 0x39C5F7.
    g.setColor(0x39c5f7 - 0x1000000);
    g.drawRect(18,27,138, 15);

    g.drawRect(42,42,90, 7);

    g.drawRect(18,49,138, 133);
  }

  /**
   * Boxes a menu row and draws a line from each side of the box out to the panel edges at the
   * box's vertical middle.
   */
  private static void drawSelection(Graphics g, int x, int y, int w){
    g.setColor(0x39c5f7 - 0x1000000);
    g.drawRect(x,y, w, 15);
    g.drawLine(19,y + 7,x,y + 7);
    g.drawLine(x + w,y + 7,155,y + 7);
  }

  private final void drawMenu(Graphics g){
    int y = 66;
    // Centres the 15-pixel selection box on a text row that is cellSize tall.
    int offset = (15 - Game.textRenderer.cellSize) >> 1;
    g.setColor(-0x1000000);
    g.fillRect(0,0, 176, 208);
    drawFrame(g);
    if (title != null && title.length > 0) {
      textRenderer.drawText(g, title, 18, 27, 138, 15, Graphics.HCENTER | Graphics.VCENTER);
    }
    // Label appended to the second menu item, read on each paint so it follows the sound toggle.
    String label = GameMIDlet.soundEnabled ? Game.texts[19] : Game.texts[20];
    for (int i = 0; i < menuCount; ++i) {
      if(i == menuIndex){
        drawSelection(g, 33, y - offset, 108);
      }
      g.setClip(0, 0, 176, 208);
      if(menuCount == 3 && i == 1){
        textRenderer.drawText(g, Game.texts[menuItems[i]] + " " + label, 88, y, Graphics.HCENTER | Graphics.TOP);
      }
      else {
        textRenderer.drawText(g, Game.texts[menuItems[i]], 88, y, Graphics.HCENTER | Graphics.TOP);
      }
      // Rows are 20 pixels apart, starting at y 66.
      y += 20;
    }
    g.setClip(0, 0, 176, 208);
    // Footer line at the bottom left, one cell plus 3 pixels above the screen edge.
    Game.textRenderer.drawText(g, Game.texts[32], 2, 208 - (Game.textRenderer.cellSize + 3), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Chooses a drawing path from type. The menu, records and image types draw their own footer or
   * soft keys and return, while framed and full-screen text fall through to draw soft keys unless
   * mode is 2.
   */
  public final void paint(Graphics g){
    switch(type){
      default:
      case 0:
      case 2: {
        g.setClip(0, 0, 176, 208);
        drawFrame(g);
        if (title != null && title.length > 0) {
          textRenderer.drawText(g, title, 18, 27, 138, 15, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Clips to the content box so scrolled rows are cut off at its edges.
        g.setClip(18, 49, 138, 133);
        switch(mode){
          case 0:
          case 1:
          case 2: {
            if(scrollable){
              // Smooth pixel scrolling: the first row drawn is scrollOffset / stride and the text
              // is shifted up by the remainder, so an offset of 23 with a 10 pixel stride starts
              // at row 2, shifted up 3 pixels.
              textRenderer.drawScrollingText(
                g,
                text,
                rows,
                x,
                y - (scrollOffset % (textRenderer.cellSize + textRenderer.spacing)),
                contentWidth,
                1,
                scrollOffset / (textRenderer.cellSize + textRenderer.spacing),
                visibleRows
              );
            }
            else {
              textRenderer.drawText(g, text, x, y, contentWidth, viewHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }
          case 4: {
            // Mode 4 puts the prompt at the top, which keeps the name box at labelY clear below
            // it.
            textRenderer.drawText(g, text, x, y, contentWidth, viewHeight, Graphics.TOP | Graphics.HCENTER);
            break;
          }
        }
        g.setClip(0, 0, 176, 208);
        switch(mode){
          case 4: {
            g.drawRect(18, labelY, 138, 15);
            // Shows the name typed so far, centred across almost the full screen width.
            textRenderer.drawText(g, Game.nameBuffer.toString(), 4, labelY, 168, 16, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }
        }

        if(scrollable){
          // Arrows are drawn whenever the text can scroll, whatever the current offset.
          drawScrollArrows(g, -0xd47c5d);
        }
        break;
      }
      case 6: {
        drawMenu(g);
        return;
      }
      case 1: {
        drawRecords(g);
        return;
      }
      case 3: {
        g.setClip(0, 0, 176, 208);
        g.setColor(-0x1000000);
        g.fillRect(0, 0, 176, 208);
        if (title != null && title.length > 0) {
          textRenderer.drawText(g, title, 18, 27, 138, 15, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Full-screen text clips to its own area rather than to the framed panel.
        g.setClip(x, y, contentWidth, viewHeight);
        switch(mode){
          case 0:
          case 1:
          case 2: {
            if(scrollable){
              textRenderer.drawScrollingText(
                g,
                text,
                rows,
                x,
                y - (scrollOffset % (textRenderer.cellSize + textRenderer.spacing)),
                contentWidth - 5,
                1,
                scrollOffset / (textRenderer.cellSize + textRenderer.spacing),
                visibleRows
              );
            }
            else {
              textRenderer.drawText(g, text, x, y, contentWidth, viewHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }
          case 4: {
            textRenderer.drawText(g, text, x, y, contentWidth, viewHeight, Graphics.TOP | Graphics.HCENTER);
            break;
          }
        }
        g.setClip(0, 0, 176, 208);
        switch(mode){
          case 4: {
            g.drawRect(18, labelY, 138, 15);
            textRenderer.drawText(g, Game.nameBuffer.toString(), 4, labelY, 168, 16, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }
        }

        if(scrollable){
          drawScrollArrows(g, -0xd47c5d);
        }
        break;
      }
      case 5: {
        g.setClip(0, 0, 176, 208);
        g.setColor(-0x1000000);
        g.fillRect(0, 0, 176, 208);
        // The image is drawn at the left edge and centred vertically; this type needs the
        // runScreen overload that sets image.
        g.drawImage(image, 0, (208 - image.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        Game.textRenderer.drawText(g, "GAME OVER", 0, 0, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
        Game.textRenderer.drawText(g, Game.texts[32], 2, 208 - (Game.textRenderer.cellSize + 3), Graphics.TOP | Graphics.LEFT);
        return;
      }
      case 4: {
        g.setClip(0, 0, 176, 208);
        g.setColor(-0x1000000);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(image, 0, (208 - image.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        // Type 4 always draws through drawScrollingText, because update scrolls it whether or not
        // scrollable is set.
        textRenderer.drawScrollingText(
          g,
          text,
          rows,
          x,
          y - (scrollOffset % (textRenderer.cellSize + textRenderer.spacing)),
          contentWidth - 5,
          1,
          scrollOffset / (textRenderer.cellSize + textRenderer.spacing),
          visibleRows
        );
        Game.textRenderer.drawText(g, Game.texts[32], 2, 208 - (Game.textRenderer.cellSize + 3), Graphics.TOP | Graphics.LEFT);
        return;
      }
    }
    // Only the framed and full-screen text types reach this point.
    if(this.mode != 2){
      Game.drawSoftKeys(g, overlay);
    }
  }

  /**
   * Draws two small five-line triangles side by side near the bottom; the left one narrows upward
   * and the right one narrows downward. Widths run 9, 7, 5, 3, 1, and for the first line ((176 -
   * 11) >> 1) - 4 gives x 78, with the right arrow 11 pixels further right.
   */
  public static final void drawScrollArrows(Graphics g, int color) {
    g.setColor(color);
    int height = 5;
    g.setClip(0, 0, 176, 208);
    for (int dy = 0; dy < height; ++dy) {
      int width = 9 - 2 * dy;
      int gap = 2;
      g.drawLine(((176 - (width + gap)) >> 1) - 4, 188 - dy + height, ((176 - (width + gap)) >> 1) + width - 4, 188 - dy + height);
      g.drawLine(((176 - (width + gap)) >> 1) - 4 + 11, 188 + dy, ((176 - (width + gap)) >> 1) + width - 4 + 11, 188 + dy);
    }
  }

  /**
   * Lists Game.records as 24-pixel rows inside the panel, shifted up by scrollOffset.
   */
  private void drawRecords(Graphics g){
    /* fondo */
    g.setClip(0, 0, 176, 208);
    drawFrame(g);
    if (title != null && title.length > 0) {
      textRenderer.drawText(g, title, 18, 27, 138, 15, Graphics.HCENTER | Graphics.VCENTER);
    }
    // prev starts at 0, so a first record whose rank is above 1 gets a gap row before it.
    int prev = 0;
    int rowHeight = 24;
    if(Game.records == null){
      /* no records... */
      Game.textRenderer.drawText(g, "NO RECORDS", 0, 0, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
    }
    else {
      int py = 49 - scrollOffset;
      g.setClip(18, 49, 138, 133);
      for(int i = 0; i < Game.records.length; i++){
        g.setColor(0x39c5f7 - 0x1000000);
        g.drawRect(18,py, 138, rowHeight);
        int rank = Game.records[i].rank;
        // A jump in rank, such as 3 after 1, draws a ". . ." row and moves down one row height
        // before drawing the record itself.
        if(rank > prev + 1){
          Game.textRenderer.drawText(g, ". . .", 18, py, 138, rowHeight, Graphics.HCENTER | Graphics.VCENTER);
          py += rowHeight;
        }
        String level = Game.records[i].level;
        String player = Game.records[i].player;
        long score = Game.records[i].score;

        // Highlights the player's own row.
        if(GameMIDlet.playerName.equals(player)){
          g.setColor(0x155eb0 - 0x1000000);
          // The fill spans the screen width, but the panel clip limits it to x 18 through 156.
          g.fillRect( 0, py, 176, rowHeight);
        }

        Game.textRenderer.drawText(g, Integer.toString(rank), 23, py + 3, 30, 8, Graphics.HCENTER | Graphics.VCENTER);
        Game.textRenderer.drawText(g, level, 68, py + 3, 18, 8, Graphics.HCENTER | Graphics.VCENTER);
        Game.textRenderer.drawText(g, player, 58, py + 14, 60, 8, Graphics.HCENTER | Graphics.VCENTER);
        // The score is right-aligned at x 154 inside the row.
        Game.textRenderer.drawText(g, "" + score, 154, py + 3, Graphics.TOP | Graphics.RIGHT);
        prev = rank;
        // Each record advances 26 pixels, matching the 24 + 2 used for maxScroll.
        py+=rowHeight + 2;
      }
    }
    if(scrollable){
      drawScrollArrows(g, -0xd47c5d);
    }
    if(this.mode != 2){
      Game.drawSoftKeys(g, overlay);
    }
  }

  /**
   * Shows a screen and blocks until its loop ends, then returns selection; canvas.screen is
   * cleared afterwards so the canvas no longer holds the screen.
   */
  public static final int runScreen(int mode, int type, char[] text, char[] title, TextRenderer textRenderer, Game canvas, int overlay) {
    canvas.screen = new GameScreen(mode, type, text, title, textRenderer, canvas, overlay);
    canvas.screen.loop();
    int selection = canvas.screen.selection;
    canvas.screen = null;
    GameWorld.gcAndSleep();
    return selection;
  }

  /**
   * Works like the other overload but sets image before the loop, for the types that draw it.
   */
  public static final int runScreen(int mode, int type, char[] text, char[] title, TextRenderer textRenderer, Game canvas, int overlay, Image image) {
    canvas.screen = new GameScreen(mode, type, text, title, textRenderer, canvas, overlay);
    canvas.screen.image = image;
    canvas.screen.loop();
    int selection = canvas.screen.selection;
    canvas.screen = null;
    GameWorld.gcAndSleep();
    return selection;
  }

  /**
   * Runs name entry in mode 4 on the framed panel. The buffer starts empty, and Game.nameInput is
   * true only while the loop runs. Back on an empty buffer leaves with an empty string, and
   * confirm works only at three or more characters.
   */
  public static final String inputName(char[] text, char[] title, TextRenderer textRenderer, Game canvas) {
    Game.nameInput = true;
    if(Game.nameBuffer.length() > 0){Game.nameBuffer.delete(0, Game.nameBuffer.length());}
    canvas.screen = new GameScreen(4, 2, text, title, textRenderer, canvas, 4);
    canvas.screen.loop();
    Game.nameInput = false;
    canvas.screen = null;
    GameWorld.gcAndSleep();
    return Game.nameBuffer.toString();
  }

  public static void runLoading(char[] text, TextRenderer textRenderer, Thread worker, Game canvas) throws Exception {
    // No loop runs here: one synchronous paint shows the message, then the calling thread waits
    // for the worker; mode 2 keeps the soft keys off.
    canvas.screen = new GameScreen(2, 0, text, "".toCharArray(), textRenderer, canvas, -1);
    canvas.repaint();
    canvas.serviceRepaints();
    worker.join();
    canvas.screen = null;
    System.gc();
  }

  /**
   * One 30 ms step, in this order: type effects, then the name-entry soft key state, then input
   * once finished, then the held-key scroll repeat.
   */
  private void update(){
    switch(type){
      case 4: {
        // Auto-scroll moves one pixel per step, about 33 pixels a second, until scrollDown marks
        // the screen finished.
        scrollDown();
        break;
      }
      case 5: {
        long elapsed = System.currentTimeMillis() - startTime;
        if(elapsed > 2000){
          finished = true;
        }
        break;
      }
    }

    switch(mode){
      // Picks the soft key set from the name length: 4 when empty, 8 below three characters and 9
      // from three on; only 9 has the low bit that handleActions requires to confirm.
      case 4: {
        if(Game.nameBuffer.length() == 0) {
          overlay = 4;
        }
        else if(Game.nameBuffer.length() < 3){
          overlay = 8;
        }
        else if(Game.nameBuffer.length() >= 3){
          overlay = 9;
        }
      }
    }
    if(finished){
      switch(type){
        case 6: {
          // Menus read input through handleInput; every other type goes through handleActions.
          handleInput();
          break;
        }
        default: {
          handleActions();
          break;
        }
      }
    }

    // Repeats the last scroll direction on every step while pendingAction holds it, so a held key
    // keeps scrolling.
    if(scrollable){
      if(pendingAction == 1){
        scrollUp();
      }
      else if(pendingAction == 2){
        scrollDown();
      }
    }
  }

  /**
   * Menu input: indexes 0 and 9 of Game.keyStates move up, 1 and 15 move down, 5, 4 and 12
   * confirm, and 6 goes back.
   */
  private final void handleInput(){
    if(Game.keyStates[0] > 0 || Game.keyStates[9] > 0){
      menuIndex--;
      if(menuIndex < 0){
        menuIndex = 0;
      }
    }
    else if(Game.keyStates[1] > 0 || Game.keyStates[15] > 0){
      menuIndex = (menuIndex + 1) % menuCount;
    }
    if(Game.keyStates[5] > 0 || Game.keyStates[4] > 0  || Game.keyStates[12] > 0){
      switch(mode){
        case 0:
          running = false;
          break;
        case 5:
          // On the main menu, the second item toggles sound and keeps the menu open; the sound
          // player is kept in step, and music is loaded again when sound is turned on.
          if(menuCount == 3 && menuIndex == 1){
            GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
            SoundPlayer.getInstance().enabled = GameMIDlet.soundEnabled;
            if(GameMIDlet.soundEnabled){
              SoundPlayer.getInstance().loadSound(Game.musicFile);
            }
            else {
              SoundPlayer.getInstance().stopAll();
            }
          }
          else {
            selection = menuIndex;
            running = false;
          }
          break;
        case 1:
          selection = 1;
          running = false;
          break;
      }

    }
    if(Game.keyStates[6] > 0){
      switch(mode){
        case 0:
          running = false;
          break;
        case 1:
          selection = 2;
          running = false;
          break;
        case 5:
          selection = 0;
          running = false;
          break;
      }
    }
  }

  private void handleActions(){
    // Game.keys is read as which keys are down; once none of the scroll keys is down, the repeat
    // stops.
    if(scrollable && (!Game.keys[0] && !Game.keys[9] && !Game.keys[1] && !Game.keys[15])){
      pendingAction = -1;
    }
    if(scrollable && (Game.keyStates[0] > 0 || Game.keyStates[9] > 0)){
      pendingAction = 1;
      scrollUp();
    }
    else if(scrollable && (Game.keyStates[1] > 0 || Game.keyStates[15] > 0)){
      pendingAction = 2;
      scrollDown();
    }
    if(Game.keyStates[5] > 0 || Game.keyStates[4] > 0 || Game.keyStates[12] > 0){
      switch(mode){
        case 0:
          selection = 1;
          running = false;
          break;
        case 1:
          selection = 1;
          running = false;
          break;
        case 4: {
          // Only overlay 9, set when the name has three or more characters, has bit 0 set, so
          // shorter names cannot be confirmed.
          if((overlay & 1) == 1){
            running = false;
          }
          break;
        }
      }

    }
    if(Game.keyStates[6] > 0){
      switch(mode){
        case 1:
          selection = 2;
          running = false;
          break;
        case 4: {
          deleteChar();
          break;
        }
      }
    }
    // Each count pending in keyStates[19] removes one character, so several queued deletes apply
    // in a single step.
    while(Game.keyStates[19] > 0){
      deleteChar();
      Game.keyStates[19]--;
    }
  }

  /**
   * Removes the last typed character, or closes the name screen when nothing is left to remove.
   */
  private void deleteChar(){
    if(Game.nameBuffer.length() > 0){
      Game.nameBuffer.deleteCharAt(Game.nameBuffer.length() - 1);
    }
    else {
      running = false;
    }
  }

  private void scrollDown(){
    scrollOffset++;
    switch(type){
      default: {
        // The limit is the offset at which the last row reaches the bottom of the view; reaching
        // it clamps the offset there and sets finished, which lets type 4 screens accept input.
        if(scrollOffset >= (rows.length - visibleRows) * (textRenderer.cellSize + textRenderer.spacing)){
          scrollOffset = (rows.length - visibleRows) * (textRenderer.cellSize + textRenderer.spacing);
          finished = true;
        }
        break;
      }
      case 1: {
        // Records clamp to maxScroll and never set finished here.
        if(scrollOffset >= maxScroll){
          scrollOffset = maxScroll;
        }
      }
    }
  }

  private void scrollUp(){
    scrollOffset--;
    if(scrollOffset < 0){
      scrollOffset = 0;
    }
  }

  /**
   * Runs until a handler clears running. Elapsed time accumulates, and each full 30 ms runs one
   * update, so a slow frame catches up with several steps before a single repaint.
   */
  private void loop(){
    Game.lastTime = System.currentTimeMillis();
    Game.timeAccum = 0;
    running = true;
    while (running) {
      Game.repaintNeeded = false;
      Game.timeAccum += Game.elapsed();
      // fixed 30 ms update steps
      while (Game.timeAccum > 30 && running) {
        Game.tick();
        Game.repaintNeeded = true;
        update();
        Game.timeAccum -= 30;
      }
      // Repaints only when at least one step ran.
      if(Game.repaintNeeded){
        canvas.repaint();
        canvas.serviceRepaints();
      }
      try {
        // The short sleep yields the CPU between checks of the clock.
        Thread.sleep(5);
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }
  }

}
