/*
 * Runs a game on a full-screen MIDP canvas as a state machine driven by run(). Each pass of the
 * loop enters any pending state, sleeps 100 ms, updates and repaints the current state, then exits
 * the old state if an update asked for a new one. Key events turn raw key codes into small
 * internal codes held in static fields, which the per-state update and key handlers then read. The
 * load state builds menus, text panels and images from ResourceArchive, filtered by one of two
 * load tables, and reads or seeds a ten-entry high score record. Play is handed to GameState, and
 * the menu can draw over a paused game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the whole game as a state machine driven by its own loop. States: 0
 * splash, 1 load, 2 intro, 3 menu, 4 scores, 5 play, 6 help, 8 about, 9 exit. Each state has
 * enter, exit, update, paint and key handlers, chosen by a switch on the state number.
 */
public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public Main midlet;
  public static Random random;
  public boolean running;
  /**
   * Counts loop ticks from 0 up to 256 and then wraps to 0; it is reset on every state change, so
   * state timers such as "more than 20 frames" count from that state's entry.
   */
  public static int frameCount;
  public static int screenWidth;
  public static int screenHeight;
  public static int charWidth;
  public static int lineHeight;
  public int nextState;
  /**
   * Starts at -1 so that it differs from nextState 0 and the first loop pass runs enterSplash.
   */
  public int state;
  public static int mode;
  public static int score;
  public static int lives;
  public boolean keyHeld;
  public int keyHoldTicks;
  /**
   * Holds the mapped key code while a key is down: 2, 8, 4 and 6 for the directions, 1 for fire,
   * 5, 3 and 10 for the other mapped keys, or the raw code for an unmapped first press.
   */
  public static int keyCode;
  /**
   * Set to keyCode for exactly one tick after every six ticks a key stays held; tick clears it
   * right after the update.
   */
  public static int repeatKeyCode;
  public static Image[] images;
  public static ScrollMenu[] menus;
  public static TextBox[] panels;
  public static ResourceArchive[] dataResources;
  
  public GameCanvas(Main midlet, Display display) {
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    charWidth = 9;
    lineHeight = 13;
    state = -1;
    nextState = 0;
    keyHeld = false;
    keyHoldTicks = 0;
    keyCode = 0;
    repeatKeyCode = 0;
    // The index must be loaded before any ResourceArchive is built, and enterSplash builds one
    // on the first frame.
    ResourceArchive.loadIndex();
    // Slot 0 holds the splash-time logo; disposeImages starts at slot 1, so that logo survives
    // into the load screen.
    images = new Image[19];
    menus = new ScrollMenu[2];
    panels = new TextBox[3];
    dataResources = new ResourceArchive[0];
    pageIndex = 0;
    pageCount = 0;
    rowsPerPage = 0;
    scores = new int[10];
    names = new String[10];
    editing = false;
    selectedRow = 0;
    cursorColumn = 0;
    nameBytes = new byte[4];
    // Record 1 of this store holds the 80-byte score table read in updateLoad and written by
    // saveScores.
    store = new RecordStorage("TemplateRMS");
    gameStarted = false;
    gameOver = false;
    startRunning();
  }

  /**
   * Runs after every state exit. While a game is paused (gameStarted set), playScreen is kept so
   * the menu can draw it and play can resume; otherwise the play screen is dropped.
   */
  public final void clearPlayScreen() {
    if (gameStarted) return;
    if (playScreen != null) playScreen = null;
  }

  /**
   * Drops images 1 to 18 and releases menu 0 and the three panels so that a load pass can rebuild
   * them from a table.
   */
  public final void disposeImages() {
    for (int i = 1; i < 19; i++) if (images[i] != null) images[i] = null;
    // Only menus[0] is cleared, although the array holds two menus.
    for (int i = 0; i < 1; i++) if (menus[i] != null) menus[i].onExit();
    for (int i = 0; i < 3; i++) if (panels[i] != null) panels[i].release();
    for (int i = 0; i < 0; i++) {}
    for (int i = 0; i < 0; i++) if (dataResources[i] != null) dataResources[i].reset(); 
  }

  /**
   * After this the resource arrays are null, so nothing may paint or update through them again;
   * only updateExit calls it, just before the loop stops.
   */
  public final void releaseAll() {
    disposeImages();
    images = null;
    menus = null;
    panels = null;
    dataResources = null;
  }
  
  public final void startRunning() { running = true; }
  
  public final void stopRunning() { running = false; }
  
  /**
   * Each pass runs enter, a 100 ms sleep, tick, then exitState as the loop step. For example, when
   * updateSplash returns 1, tick sets nextState to 1, exitState runs exitSplash while state is
   * still 0, and the next pass runs enterLoad and sets state to 1.
   */
  public final void run() {
    for (; running; exitState()) {
      enterNextState();
      sleep(100L);
      tick();
    }
  }

  public final void enterNextState() {
    // While in play, GameState gets this call on every loop pass, before the same-state check, not
    // just when play is entered.
    if (state == 5 && playScreen != null) playScreen.enterState();
    if (nextState == state) return;
    // Clearing the timers and key fields keeps a key or count from the old state from leaking into
    // the new state's first update.
    frameCount = 0;
    keyHoldTicks = 0;
    keyCode = 0;
    repeatKeyCode = 0;
    switch (nextState) {
      case 0: enterSplash(); break;
      case 1: enterLoad(); break;
      case 2: enterIntro(); break;
      case 3: enterMenu(); break;
      case 4: enterScores(); break;
      case 5: enterPlay(); break;
      case 6: enterHelp(); break;
      case 8: enterAbout(); break;
      case 9: enterExit(); break;
    }
    // state changes only after the enter handler, so enter handlers still see the old state
    // number.
    state = nextState;
  }

  public final void exitState() {
    // As in enterNextState, the play screen gets this call on every pass, even when no state
    // change is pending.
    if (state == 5 && playScreen != null) playScreen.exitState();
    if (nextState == state) return;
    switch (state) {
      case 0: exitSplash(); break;
      case 1: exitLoad(); break;
      case 2: exitIntro(); break;
      case 3: exitMenu(); break;
      case 4: exitScores(); break;
      case 5: exitPlay(); break;
      case 6: exitHelp(); break;
      case 8: exitAbout(); break;
    }
    // Runs only on a real change, because the early return above skips it when nextState equals
    // state.
    clearPlayScreen();
  }

  public final void tick() {
    int result = -1;
    if (frameCount < 256) frameCount++; else
    
    frameCount = 0;
    // Auto-repeat: with a key held, keyHoldTicks reaches 6 every six ticks; that tick sets
    // repeatKeyCode and restarts the count.
    if (keyHeld) {
      keyHoldTicks++;
      if (keyHoldTicks > 5) {
        repeatKeyCode = keyCode;
        keyHoldTicks = 0;
      }
    }
    switch (state) {
      case 0: result = updateSplash(); break;
      case 1: result = updateLoad(); break;
      case 2: result = updateIntro(); break;
      case 3: result = updateMenu(); break;
      case 4: result = updateScores(); break;
      case 5: result = updatePlay(); break;
      case 6: result = updateHelp(); break;
      case 8: result = updateAbout(); break;
      case 9: result = updateExit(); break;
    }
    // Clearing it after the update makes a repeat a pulse that the state sees on a single tick.
    repeatKeyCode = 0;
    // -1 means stay and redraw; any other result becomes the next state, and that tick draws no
    // frame.
    if (result != -1) nextState = result; else repaint();
  }

  public final void paint(Graphics graphics) {
    switch (state) {
      case 0: paintSplash(graphics); break;
      case 1: paintLoad(graphics); break;
      case 2: paintIntro(graphics); break;
      case 3: paintMenu(graphics); break;
      case 4: paintScores(graphics, 0); break;
      case 5: paintPlay(graphics); break;
      case 6: paintHelp(graphics); break;
      case 8: paintAbout(graphics); break;
      case 9: paintExit(graphics); break;
    }
  }
  
  /**
   * A first press records the raw code and starts the hold timer. Then two mappings overwrite
   * keyCode: first by game action, then by raw negative codes (-1 up, -2 down, -3 left, -4 right,
   * -6 to 10, -7 to 3). Last, the current state's handler runs.
   */
  public final void keyPressed(int key) {
    int gameAction = super.getGameAction(key);
    // A second key pressed while one is held does not restart the hold timer; an unmapped second
    // key leaves keyCode as it was.
    if (!keyHeld) {
      keyHoldTicks = 0;
      keyHeld = true;
      keyCode = key;
      repeatKeyCode = 0;
    }
    switch (gameAction) {
      case Canvas.UP: case Canvas.KEY_NUM2: keyCode = 2; break;
      case Canvas.DOWN: case Canvas.KEY_NUM8: keyCode = 8; break;
      case Canvas.RIGHT: case Canvas.KEY_NUM6: keyCode = 6; break;
      case Canvas.LEFT: case Canvas.KEY_NUM4: keyCode = 4; break;
      case Canvas.FIRE: case Canvas.KEY_NUM5: keyCode = 1; break;
      case Canvas.GAME_D: case Canvas.KEY_POUND: keyCode = 5; break;
      default: break;
    }
    switch (key) {
      case -1: keyCode = 2; break;
      case -2: keyCode = 8; break;
      case -4: keyCode = 6; break;
      case -3: keyCode = 4; break;
      case -7: keyCode = 3; break;
      case -6: keyCode = 10; break;
      default: break;
    }
    switch (state) {
      case 0: handleSplashKeyPressed(); break;
      case 1: handleLoadKeyPressed(); break;
      case 2: handleIntroKeyPressed(); break;
      case 3: handleMenuKeyPressed(); break;
      case 4: handleScoresKeyPressed(); break;
      case 5: handlePlayKeyPressed(); break;
      case 6: handleHelpKeyPressed(); break;
      case 8: handleAboutKeyPressed(); break;
      case 9: handleExitKeyPressed(); break;
      default: break;
    }
  }
  
  /**
   * Maps the released key in the same way so that release handlers see the internal code. The
   * held-key fields are cleared only after the handler has run, because the handlers read keyCode.
   */
  public final void keyReleased(int key) {
    int gameAction = super.getGameAction(key);
    switch (key) {
      case -1: keyCode = 2; break;
      case -2: keyCode = 8; break;
      case -4: keyCode = 6; break;
      case -3: keyCode = 4; break;
      case -7: keyCode = 3; break;
      case -6: keyCode = 10; break;
      default: break;
    }
    switch (gameAction) {
      case Canvas.UP: case Canvas.KEY_NUM2: keyCode = 2; break;
      case Canvas.DOWN: case Canvas.KEY_NUM8: keyCode = 8; break;
      case Canvas.RIGHT: case Canvas.KEY_NUM6: keyCode = 6; break;
      case Canvas.LEFT: case Canvas.KEY_NUM4: keyCode = 4; break;
      case Canvas.FIRE: case Canvas.KEY_NUM5: keyCode = 1; break;
      case Canvas.GAME_D: case Canvas.KEY_POUND: keyCode = 5; break;
      default: break;
    }
    switch (state) {
      case 0: handleSplashKeyReleased(); break;
      case 1: handleLoadKeyReleased(); break;
      case 2: handleIntroKeyReleased(); break;
      case 3: handleMenuKeyReleased(); break;
      case 4: handleScoresKeyReleased(); break;
      case 5: handlePlayKeyReleased(); break;
      case 6: handleHelpKeyReleased(); break;
      case 8: handleAboutKeyReleased(); break;
      case 9: handleExitKeyReleased(); break;
    }
    if (keyHeld) {
      keyHeld = false;
      keyHoldTicks = 0;
      keyCode = 0;
      repeatKeyCode = 0;
    }
  }

  /**
   * Splash animation state; splashPhase moves from 1 to 6 inside paintSplash, so the animation
   * advances once per paint.
   */
  public Image splashImage;
  public Image sloganImage;
  public Image logoImage;
  public int sloganX;
  public int splashY;
  public int revealWidth;
  public int splashPhase;

  private final void enterSplash() {
    // Type 4 with index 0 gives the logo in images[0]; the archive is reset once the image is
    // created.
    ResourceArchive archive = new ResourceArchive(0, 4);
    images[0] = archive.createImage();
    archive.reset();
    try {
      splashImage = Image.createImage("/SP.png");
      sloganImage = Image.createImage("/slogan.png");
      logoImage = Image.createImage("/monternet.png");
    } catch (IOException e) {}
    revealWidth = 0;
    // Phase 1 begins with a zero-width clip, so the slogan starts hidden.
    splashPhase = 1;
  }
  
  private final void exitSplash() {
    // A key can end the splash after tick has queued a splash paint; that paint must finish
    // before the images go.
    serviceRepaints();
    splashImage = null;
    sloganImage = null;
    logoImage = null;
  }
  
  private final int updateSplash() {
    // Only after phase 6 and more than 20 frames does the splash go to load; a key press goes
    // there sooner through handleSplashKeyPressed.
    if (splashPhase == 6) {
      if (frameCount > 20) {
        // Chooses menuLoadTable, so the first load pass loads only what the splash-time set lists.
        tableIndex = 0;
        return 1;
      }
    }
    return -1;
  }
  
  /**
   * Because shift binds looser than minus, each "a - b >> 1" is (a - b) / 2, a centring offset.
   * Phase 1 reveals the slogan 10 px wider per paint below the logo position. Phase 2 shows the
   * logo for 20 frames. Phase 3 clears the screen and places splashImage off the right edge. Phase
   * 4 slides it left. Phase 5 waits 10 frames. Phase 6 shows images[0].
   */
  private final void paintSplash(Graphics graphics) {
    switch (splashPhase) {
      case 1:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Example, 176x208 screen, slogan 100x20, logo 80x40: the origin moves to x (176-100)/2 =
        // 38 and y (208-20-40)/2 + 40 + 4 = 118, so the slogan sits 4 px under the logo.
        graphics.translate(
          (screenWidth - sloganImage.getWidth() >> 1), 
          (screenHeight - sloganImage.getHeight() - logoImage.getHeight() >> 1) + logoImage.getHeight() + 4);
        graphics.setClip(0, 0, revealWidth, sloganImage.getHeight());
        graphics.drawImage(sloganImage, 0, 0, 20);
        // The frame counter restarts when the reveal finishes, so phase 2's 20-frame hold counts
        // from that point.
        if (revealWidth < sloganImage.getWidth()) revealWidth += 10; else {
          splashPhase++;
          frameCount = 0;
        }
        
        break;
      case 2:
        graphics.drawImage(
          logoImage, 
          (screenWidth - logoImage.getWidth() >> 1), 
          (screenHeight - sloganImage.getHeight() - logoImage.getHeight() >> 1), 
          20);
        if (frameCount >= 20) {
          frameCount = 0;
          splashPhase++;
        }
        break;
      
      case 3:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // splashY already adds 8 and phase 4 draws at splashY + 8, so the image sits 16 px below
        // true vertical centre.
        splashY = (screenHeight - splashImage.getHeight() >> 1) + 8;
        sloganX = screenWidth;
        splashPhase++;
        break;
      
      case 4:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, splashY + 8, screenWidth, splashImage.getHeight());
        graphics.drawImage(splashImage, sloganX, splashY + 8, 20);
        // Moves 8 px per paint until x reaches (screenWidth - width) / 2 or less. For screen 176
        // and width 120 the target is 28; x goes 176, 168, ... and stops at 24, after 19 moves.
        if (sloganX > screenWidth - splashImage.getWidth() >> 1) sloganX -= 8; else
        
        splashPhase++;
        // This line is outside the else, so frameCount resets on every phase-4 paint; phase 5's
        // wait of more than 10 frames begins only after the slide ends.
        frameCount = 0;
        break;
      
      case 5:
        if (frameCount > 10) {
          splashPhase++;
          frameCount = 0;
        }
        break;
      
      case 6:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(
          images[0], 
          (screenWidth - images[0].getWidth() >> 1), 
          (screenHeight - images[0].getHeight() >> 1), 
          20);
        break;
    }
  }

  /**
   * Any mapped or raw key skips the rest of the splash and goes straight to load.
   */
  private final void handleSplashKeyPressed() {
    if (keyCode == 0) return;
    nextState = 1;
  }

  private final void handleSplashKeyReleased() { /* no-op */ }

  public int loadSteps;
  public int loadStep;
  public int loadProgress;

  private final void enterLoad() {
    disposeImages();
    // 23 steps: 1 menu, 3 panels and 19 image slots, one step per tick.
    loadSteps = 23;
    loadStep = 0;
    loadProgress = 0;
  }

  private final void exitLoad() { /* no-op */ }
  
  private final int updateLoad() {
    // Steps map to resource types: step 0 is menu 0, steps 1..3 are panels 0..2, and the range
    // 4..3 for type 3 is empty. The final branch loads images and, at the end, the score table.
    // isInLoadTable filters every step against the active table.
    if (loadStep >= 0 && loadStep < 1) {
      // menus[0] is built only when the active table lists the pair (0, 0).
      if (isInLoadTable(0, loadStep)) menus[loadStep] = new ScrollMenu(this, loadStep); } else if (loadStep >= 1 && loadStep < 4) {
      if (isInLoadTable(1, loadStep - 1)) {
        panels[loadStep - 1] = new TextBox(this, loadStep - 1);
        // Panel 0 is parsed at load time because paintIntro reads lines from it.
        if (loadStep - 1 == 0) panels[0].parse();
      } 
    } else if (loadStep >= 4 && loadStep < 4) {
      if (isInLoadTable(3, loadStep - 1 - 3 - 0)) dataResources[loadStep - 1 - 3 - 0] = new ResourceArchive(loadStep - 1 - 3 - 0, 3); } else {
      // once every step is done, load the high score table (or create a default one)
      if (loadStep < 4 || loadStep >= 23) {
        // The first pass (menuLoadTable) ends by loading the score table and going to the intro.
        // A later pass with playLoadTable goes to play instead.
        if (tableIndex == 0) {
          // With no stored record, the table is seeded with scores 100, 90, ... 10 and the same
          // name, saved at once, and the intro follows.
          byte[] data = store.loadRecord(1);
          if (data == null) {
            for (int i = 0; i < 10; i++) {
              scores[i] = (10 - i) * 10;
              names[i] = "Joy ";
            }
            saveScores();
            return 2;
          }
          for (int i = 0; i < 10; i++) {
            // Entry i starts at byte 8i: four big-endian score bytes, then four name bytes in the
            // platform's default encoding. For example, bytes 00 00 01 2C read as score 300.
            scores[i] = ((data[(i << 3) + 0] & 0xFF) << 24) + ((data[(i << 3) + 1] & 0xFF) << 16)
              + ((data[(i << 3) + 2] & 0xFF) << 8) + (data[(i << 3) + 3] & 0xFF);
            names[i] = new String(data, (i << 3) + 4, 4);
          }
          return 2;
        }
        return 5;
      }
      // The image slot is loadStep - 4, so step 16 loads images[12] when the table lists (4, 12);
      // step 4 would be slot 0, which neither table lists, so the splash logo is kept.
      if (isInLoadTable(4, loadStep - 1 - 3 - 0 - 0)) {
        ResourceArchive archive = new ResourceArchive(loadStep - 1 - 3 - 0 - 0, 4);
        images[loadStep - 1 - 3 - 0 - 0] = archive.createImage();
        archive.reset();
      }
    }
    loadStep++;
    // Bar width in pixels, scaled to the inner width screenWidth - 10. For screen 176, step 10
    // gives 10 * 166 / 23 = 72. Step 23 returns before this line, so the bar peaks at step 22.
    loadProgress = loadStep * (screenWidth - 10) / loadSteps;
    return -1;
  }
  
  private final void paintLoad(Graphics graphics) {
    int r = 255, g = 0, b = 0;
    // Colour change per pixel column, so the 1536-unit hue cycle spans the bar's full width; for
    // screen 176 this is 1536 / 166 = 9.
    int step = 1536 / (screenWidth - 10);
  
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(
      images[0], 
      (screenWidth - images[0].getWidth() >> 1), 
      (screenHeight - images[0].getHeight() >> 1), 
      20);

    graphics.setColor(0, 0, 255);
    graphics.drawRect(4, screenHeight - 14, screenWidth - 8, 11);
    
    // Column i sits at hue i * step, in one of six 256-wide bands that raise or lower one channel:
    // red to yellow, to green, to cyan, to blue, to magenta, and back toward red. Channels are
    // clamped to 0 to 255, and each column is a 1x8 bar at x = 6 + i.
    for (int i = 0; i < loadProgress; i++) {
      if (i * step > 0 && i * step < 256) g += step; else

      if (i * step >= 256 && i * step < 512) r -= step; else

      if (i * step >= 512 && i * step < 768) b += step; else

      if (i * step >= 768 && i * step < 1024) g -= step; else

      if (i * step >= 1024 && i * step < 1280) r += step; else

      if (i * step >= 1280 && i * step < 1536) b -= step;  

      if (r > 255) r = 255;
      if (g > 255) g = 255;
      if (b > 255) b = 255;
      if (r < 0) r = 0;
      if (g < 0) g = 0;
      if (b < 0) b = 0;
      
      graphics.setColor(r, g, b);
      graphics.fillRect(6 + i, screenHeight - 12, 1, 8);
    } 
  }

  private final void handleLoadKeyPressed() { /* no-op */ }

  private final void handleLoadKeyReleased() { /* no-op */ }

  /**
   * Picks the active load table: 0 is menuLoadTable, set by updateSplash; 1 is playLoadTable.
   * updateLoad ends by going to intro when it is 0 and to play otherwise.
   */
  public int tableIndex;
  /**
   * Pairs of (type, index) to load: types 0 menu, 1 panel, 4 image. menuLoadTable is the set
   * for the menu and intro. playLoadTable adds the play images.
   */
  public int[] menuLoadTable = {
    0, 0, 1, 0, 
    1, 1, 1, 2, 
    4, 1, 4, 2, 
    4, 12, 4, 16, 
    4, 15, 4, 14 };
  
  public int[] playLoadTable = {
    4, 3, 4, 4, 
    4, 5, 4, 7, 
    4, 8, 4, 9, 
    4, 10, 4, 11, 
    4, 13, 4, 12, 
    4, 18, 4, 17, 
    0, 0, 1, 0, 
    1, 1, 1, 2, 
    4, 1, 4, 2 };
  
  public int[][] tables = { this.menuLoadTable, this.playLoadTable };
  
  /**
   * Scans the active table pair by pair; pair p sits at elements 2p and 2p + 1.
   */
  private final boolean isInLoadTable(int type, int index) {
    for (int pair = 0; pair < tables[tableIndex].length >> 1; pair++) {
      if (tables[tableIndex][pair << 1] == type && tables[tableIndex][(pair << 1) + 1] == index) return true; } 
    return false;
  }
  
  private final void enterIntro() { /* no-op */ }

  private final void exitIntro() { /* no-op */ }

  private final int updateIntro() {
    // The intro shows for 51 frames, about five seconds at the 100 ms sleep, unless a key skips
    // it.
    if (frameCount > 50) return 3;
    return -1;
  }

  private final void paintIntro(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(images[12], 0, 0, 20);
    graphics.drawImage(images[14], 1, 8, 20);
    graphics.drawImage(images[15], 3, 90, 20);
    graphics.drawImage(images[16], 51, 33, 20);
    String line = "";
    // Rewinding on every paint lets the same nine lines be skipped each time, so the tenth line of
    // panel 0 is always the one drawn.
    panels[0].rewind();
    if (!panels[0].isUnicode()) {
      for (int i = 0; i < 9; i++) panels[0].readByteLine();
      line = new String(panels[0].readByteLine());
    } else {
      for (int i = 0; i < 9; i++) panels[0].readCharLine();
      line = new String(panels[0].readCharLine());
    } 
    // A small system font is used just for this line and is drawn flush with the bottom edge; the
    // default font is restored for later paints.
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font);
    graphics.drawString(line, 0, screenHeight - font.getHeight(), 20);
    graphics.setFont(Font.getDefaultFont());
  }

  private final void handleIntroKeyPressed() {
    if (keyCode == 0) return;
    nextState = 3;
  }

  private final void handleIntroKeyReleased() { /* no-op */ }

  private final void enterMenu() {
    menus[0].onEnter();
    // When a game is paused, item 0 is passed over and items 1 and 2 are shown. Before a game,
    // items 1 and 2 are passed over and item 0 is shown.
    if (gameStarted) {
      menus[0].clearPassedOver(1);
      menus[0].clearPassedOver(2);
      menus[0].setPassedOver(0);
    } else {
      menus[0].clearPassedOver(0);
      menus[0].setPassedOver(2);
      menus[0].setPassedOver(1);
    }
  }

  private final void exitMenu() { /* no-op */ }

  private final int updateMenu() {
    // Maps menu results to states. 7 while playing sets the play screen's state to its menu and
    // returns to play; otherwise it exits. 3 sets gameOver, which enterPlay handles by restoring
    // the level.
    switch (menus[0].handleInput()) {
      // 2 and 1 go to play, 5 to scores, 6 to about and 4 to help.
      case 2: return 5;
      case 5: return 4;
      case 7: {
          if (gameStarted) {
            playScreen.nextState = GameState.STATE_MENU;
            return 5;
          }
          return 9;
        }
      case 6: return 8;
      case 4: return 6;
      case 1: return 5;
      case 3:
        gameOver = true;
        return 5;
      // When a game is paused this resumes it; otherwise it returns to the intro.
      case 99:
        if (gameStarted) return 5;
        return 2;
      default: return -1;
    }
  }
  
  private final void paintMenu(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (!gameStarted) {
      graphics.drawImage(images[12], 0, 0, 20);
      graphics.drawImage(images[14], 1, 8, 20);
      graphics.drawImage(images[15], 3, 90, 20);
      graphics.drawImage(images[16], 51, 33, 20);
    } else paintPlay(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    menus[0].paint(graphics);
  }
  
  private final void handleMenuKeyPressed() { menus[0].handleDirectionKey(); }
  
  private final void handleMenuKeyReleased() { menus[0].handleKeyReleased(); }

  public static int[] scores;
  public static String[] names;
  public static boolean editing;
  public static int selectedRow;
  public static int cursorColumn;
  public static byte[] nameBytes;
  public static RecordStorage store;
  public static boolean gameStarted;
  public static boolean gameOver;
  public GameState playScreen;
  public static int pageIndex;
  public static int pageCount;
  public static int rowsPerPage;

  private static void enterScores() {
    pageIndex = 0;
    // Rows per page are the lines of lineHeight + 2 that fit, capped at 10, and the page count
    // rounds up. For height 208, 208 / 15 = 13, capped to 10, gives 1 page; for height 128, 8 rows
    // give 2 pages.
    rowsPerPage = screenHeight / (lineHeight + 2);
    if (rowsPerPage > 10) rowsPerPage = 10; 
    if (10 % rowsPerPage == 0) {
      pageCount = 10 / rowsPerPage;
    } else {
      pageCount = 10 / rowsPerPage + 1;
    }
    // A score that enters the table opens name editing on its row, and the view pages to it.
    selectedRow = insertScore();
    if (selectedRow != -1) editing = true; 
    if (editing) {
      pageIndex = selectedRow / rowsPerPage;
      cursorColumn = 0;
      nameBytes[0] = 87;
      nameBytes[1] = 105;
      nameBytes[2] = 87;
      nameBytes[3] = 105;
    } 
    // Zeroing score stops a later entry to this state from inserting the same score again.
    score = 0;
  }

  private static void exitScores() { /* no-op */ }

  private static int updateScores() {
    // Keys 10, 1 and 3 leave for load. A press of 10 or 1 while editing is first taken by the key
    // handler, which saves and clears keyCode, so a second press is needed to leave; 3 leaves
    // straight away and ends editing without calling saveScores.
    if (keyCode == 10 || keyCode == 1 || keyCode == 3) {
      if (editing) {
        selectedRow = 0;
        editing = false;
      } 
      return 1;
    } 
    return -1;
  }
  
  private static void paintScores(Graphics graphics, int color) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(images[12], 0, 0, 20);
    for (int row = rowsPerPage * pageIndex; 
      row < rowsPerPage * (pageIndex + 1) && row < 10; row++) {
      // Row y is the slot height screenHeight / rowsPerPage times the row's place on the page,
      // plus 7 (half of lineHeight + 2).
      int y = screenHeight / rowsPerPage * (row - rowsPerPage * pageIndex) + (lineHeight + 2 >> 1);
      String label = "" + (row + 1);
      graphics.setColor(color);
      // Right-aligns the rank in three character cells: "1" is drawn at 18 and "10" at 9.
      graphics.drawString(label, (3 - label.length()) * charWidth, y, 20);
      label = "" + scores[row];
      graphics.drawString(
        label, 
        (screenWidth - (charWidth << 3) - (charWidth << 2) >> 1) + (6 - label.length()) * charWidth, y, 20);
      if (!editing || row != selectedRow) {
        graphics.drawString(names[row], screenWidth - (charWidth << 2) - charWidth, y, 20);
      }
    } 
    if (editing) {
      int y = screenHeight / rowsPerPage * (selectedRow - rowsPerPage * pageIndex) + (lineHeight + 2 >> 1);
      graphics.setColor(color);
      for (int i = 0; i < 4; i++) {
        if (i == cursorColumn) {
          // The character under the cursor shows for two ticks and hides for two, giving a blink.
          if (frameCount % 4 == 0 || frameCount % 4 == 1) {
            graphics.drawChar(names[selectedRow].charAt(i), 
              screenWidth - (charWidth << 2) - charWidth + i * charWidth, y, 20);
          }
        } else {
          graphics.drawChar(names[selectedRow].charAt(i), 
            screenWidth - (charWidth << 2) - charWidth + i * charWidth, y, 20);
        } 
      } 
    } else if (pageCount > 1 && (frameCount % 4 == 0 || frameCount % 4 == 1)) {
      if (pageIndex > 0) graphics.drawString("<", 0, screenHeight - lineHeight >> 1, 20); 
      if (pageIndex < pageCount - 1) {
        graphics.drawString(">", 
          screenWidth - charWidth, 
          screenHeight - lineHeight >> 1, 
          20);
      }
    } 
    graphics.setColor(16776960);
    graphics.setFont(Font.getDefaultFont());
    graphics.drawString("退出", 
      screenWidth - Font.getDefaultFont().stringWidth("退出"), 
      screenHeight - Font.getDefaultFont().getHeight(), 
      20);
  }
  
  /**
   * Each handled key sets keyCode to 0 so that updateScores and later ticks do not act on the same
   * press again.
   */
  private static void handleScoresKeyPressed() {
    switch (keyCode) {
      case 10:
      case 1:
        if (editing) {
          editing = false;
          keyCode = 0;
          saveScores();
        } 
        break;
      case 4:
        if (editing) {
          if (cursorColumn > 0) cursorColumn--;
          keyCode = 0; break;
        } 
        if (pageIndex > 0) {
          pageIndex--;
          keyCode = 0;
        } 
        break;
      
      case 6:
        if (editing) {
          if (cursorColumn < 3) cursorColumn++;
          keyCode = 0;
          break;
        } 
        if (pageIndex < pageCount - 1) {
          pageIndex++;
          keyCode = 0;
        } 
        break;
      
      case 2:
        if (editing) {
          byte[] name = names[selectedRow].getBytes();
          // Name bytes step through 32 to 126 under the cursor. Names must stay four bytes long,
          // because paintScores and saveScores index bytes 0 to 3.
          if (name[cursorColumn] < 126) name[cursorColumn]++; 
          names[selectedRow] = new String(name);
          keyCode = 0;
        } 
        break;
      case 8:
        if (editing) {
          byte[] name = names[selectedRow].getBytes();
          if (name[cursorColumn] > 32) name[cursorColumn]--; 
          names[selectedRow] = new String(name);
          keyCode = 0;
        } 
        break;
    } 
  }
  
  private static void handleScoresKeyReleased() { /* no-op */ }

  private final void enterPlay() {
    // Returning from the menu resumes the kept play screen instead of starting a new game. When
    // the menu set gameOver, the level is restored first.
    if (gameStarted) {
      gameStarted = false;
      if (gameOver) {
        playScreen.restoreLevel();
        gameOver = false;
      } 
      return;
    } 
    // A new game starts with mode 1, score 0, 3 lives and a fresh GameState.
    random = new Random();
    mode = 1;
    score = 0;
    lives = 3;
    playScreen = new GameState(this);
  }

  private final void exitPlay() {
    // Leaving play for the menu during a game keeps playScreen; otherwise it is finished and
    // dropped.
    if (gameStarted) return;
    playScreen.exitState();
    playScreen = null;
  }

  private final int updatePlay() {
    // GameState decides the next state: -1 stays in play, any other value is the state to enter.
    return playScreen.updateState();
  }

  private final void paintPlay(Graphics graphics) {
    playScreen.paintState(graphics);
  }

  private final void handlePlayKeyPressed() {
    playScreen.handleInput();
  }

  private final void handlePlayKeyReleased() {
    playScreen.handleFire();
  }

  private final void enterHelp() {
    // Builds six lines, each ending in '\n', and gives them to panel 2 before parse, which needs
    // the text to be set first.
    String text = "";
    text = text + "11";
    text = text + '\n';
    text = text + "12";
    text = text + '\n';
    text = text + "13";
    text = text + '\n';
    text = text + "14";
    text = text + '\n';
    text = text + "15";
    text = text + '\n';
    text = text + "16";
    text = text + '\n';
    panels[2].setBounds(0, 0, screenWidth, screenHeight);
    panels[2].setStyle(21);
    panels[2].setText(text);
    panels[2].setCodes(3, 3);
    panels[2].setTextColor(0);
    panels[2].setBackgroundColor(16777215);
    panels[2].setIcon(12, 0);
    panels[2].parse();
  }

  private final void exitHelp() { /* no-op */ }

  private final int updateHelp() {
    // The panel's result feeds tick directly, so it must be -1 to stay or a state number to leave.
    return panels[2].pollCommand();
  }

  private final void paintHelp(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    panels[2].paint(graphics);
    graphics.setColor(16776960);
    graphics.setFont(Font.getDefaultFont());
    graphics.drawString("退出", 
      screenWidth - Font.getDefaultFont().stringWidth("退出"), 
      screenHeight - Font.getDefaultFont().getHeight(), 
      20);
  }

  private final void handleHelpKeyPressed() {
    panels[2].handleKey();
  }
  private final void handleHelpKeyReleased() {
    panels[2].handleKeyReleased();
  }
  private final void enterAbout() {
    // Unlike help, no setText call comes before parse here, so parse works on whatever text panel
    // 1 already holds from load.
    panels[1].setBounds(0, 0, screenWidth, screenHeight);
    panels[1].setStyle(21);
    panels[1].setCodes(3, 3);
    panels[1].setTextColor(0);
    panels[1].setBackgroundColor(16777215);
    panels[1].setIcon(12, 0);
    panels[1].parse();
  }

  private final void exitAbout() { /* no-op */ }

  private final int updateAbout() {
    return panels[1].pollCommand();
  }

  private final void paintAbout(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    panels[1].paint(graphics);
    graphics.setColor(16776960);
    graphics.setFont(Font.getDefaultFont());
    graphics.drawString("退出", 
      screenWidth - Font.getDefaultFont().stringWidth("退出"), 
      screenHeight - Font.getDefaultFont().getHeight(), 
      20);
  }

  private final void handleAboutKeyPressed() {
    panels[1].handleKey();
  }
  private final void handleAboutKeyReleased() {
    panels[1].handleKeyReleased();
  }
  private final void enterExit() { /* no-op */ }

  private final int updateExit() {
    // Releases resources, stops the loop and destroys the MIDlet. It returns -1, so tick asks for
    // one more repaint, and paintExit draws nothing. The loop's exitState then runs once more
    // before run() ends.
    releaseAll();
    stopRunning();
    midlet.destroyApp(true);
    return -1;
  }

  private final void paintExit(Graphics graphics) { /* no-op */ }
  
  private final void handleExitKeyPressed() { /* no-op */ }
  
  private final void handleExitKeyReleased() { /* no-op */ }

  
  /**
   * An interrupt is ignored, which only shortens that frame's pause.
   */
  public static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException interruptedException) {}
  }
  
  /**
   * Finds the first row with a strictly lower score, so a tie goes below the existing entry. It
   * shifts the lower rows down, drops row 9, and writes the score into the freed row. Example:
   * with 100 down to 10, a score of 55 lands at index 5, and the old 10 falls off. That row keeps
   * the shifted name until it is edited. The result is -1 when the score beats no row.
   */
  public static int insertScore() {
    int index = -1;
    for (int i = 0; i < 10; i++) {
      if (score > scores[i]) {
        index = i;
        break;
      } 
    } 
    if (index != -1) {
      for (int i = 9; i > index; i--) {
        scores[i] = scores[i - 1];
        names[i] = names[i - 1];
      } 
      scores[index] = score;
      return index;
    } 
    return index;
  }
  
  // each entry takes 8 bytes: a big-endian score followed by a 4-byte name
  public static void saveScores() {
    // Ten rows at 8 bytes each make 80 bytes. Each name must encode to at least four bytes; only
    // the first four are stored, to match the read in updateLoad.
    byte[] data = new byte[80];
    for (int i = 0; i < 10; i++) {
      data[i << 3] = (byte)(scores[i] >> 24 & 0xFF);
      data[(i << 3) + 1] = (byte)(scores[i] >> 16 & 0xFF);
      data[(i << 3) + 2] = (byte)(scores[i] >> 8 & 0xFF);
      data[(i << 3) + 3] = (byte)(scores[i] & 0xFF);
      byte[] name = names[i].getBytes();
      data[(i << 3) + 4] = name[0];
      data[(i << 3) + 5] = name[1];
      data[(i << 3) + 6] = name[2];
      data[(i << 3) + 7] = name[3];
    } 
    store.saveRecord(1, data);
  }
}
