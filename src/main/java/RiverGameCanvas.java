/*
 * Runs a river boat game on a full-screen canvas with one background thread. The constructor sizes
 * the tables, loads the menu images and the saved best score, then starts run(). run() paces logic
 * steps at frameDelay milliseconds and, when needsRepaint is set, redraws into an off-screen
 * 240×320 image that paint copies to the screen. Key events only record the latest key code. Each
 * step, handleInput turns that code into flags and updateState advances an integer state machine:
 * menus and dialogs (0–91), the river run (100–162), the pick-up scene (170–173) and the drop-off
 * and scoring scene (180–187). Images, music and the record store are acquired and released around
 * state changes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RiverGameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Set to the current time when a game is first started from menu item 0. While it is 0, the idle
   * check in run() is skipped.
   */
  public long lastInputTime = 0L;
  /**
   * Gates play. While false, menu item 0 does nothing and the play-scene renders send the game
   * back to the main menu. It starts true, and run() only ever sets it to true.
   */
  public boolean idleTimeout = true;
  /**
   * Minutes after lastInputTime at which run() sets idleTimeout. The value 2 gives a limit of 2 ×
   * 60 × 1000 = 120000 ms.
   */
  public long idleMinutes = 2L;
  /**
   * Store handle shared by the record helpers. recordExists leaves it open on success, and
   * saveScore and loadScore close it.
   */
  private RecordStore recordStore = null;
  public Image scoreImage = null;
  /**
   * Chooses where the help screen (state 3) returns on cancel: the main menu (2) when true, the
   * pause menu (20) when false.
   */
  public boolean fromMainMenu = true;
  public Image menuSprite = null;
  public Image hudSprite = null;
  public final Font smallFont;
  /**
   * Play or scene state saved when the soft keys, hideNotify or showNotify leave for state 20 or
   * 40. Resuming from either of those states restores it.
   */
  public int resumeState = 0;
  public boolean running = true;
  public Random random = new Random();
  /**
   * The value 2 asks for a full redraw of the static parts of a screen. run() also treats 2 as a
   * reason to end the catch-up loop after one step, so the redraw is not delayed.
   */
  public int redrawFlag = 0;
  public int animFrame = 0;
  /**
   * Vertical scroll of the water tiles behind the river map. renderFrame advances it by one per
   * frame and wraps it to 0 once it passes 16.
   */
  public int scrollOffset = 0;
  /**
   * Cleared at the start of every state-103 step and set only in the step where the boat's z comes
   * back to 0. drawBoat uses it to hide the wake on the landing frame.
   */
  public int landedFlag = 0;
  /**
   * Flips between 0 and 1 on each frame drawn while the boat is at water level. It selects wake
   * image 22 or 23.
   */
  public int wavePhase = 0;
  /**
   * Time the game-over banner (state 121) was first drawn, with 0 meaning not yet started.
   * renderFrame returns to the main menu once 3000 ms have passed.
   */
  public long pauseStart = 0L;
  /**
   * Image slots indexed by id and loaded from /Image/<id>.png by setTileSet. imageLoaded holds the
   * matching 0/1 flag for each slot.
   */
  public Image[] tileImages = new Image[27];
  public Image obstacleImage;
  /**
   * Every scene is drawn into this 240×320 image through backGraphics. paint only copies it to the
   * screen.
   */
  public Image backBuffer = Image.createImage(240, 320);
  public int[] imageLoaded = new int[27];
  /**
   * 1 lets playMusic start the player, 0 keeps it silent. Both the main menu and the pause menu
   * toggle it.
   */
  public int soundOn = 1;
  public Player player;
  public Graphics backGraphics;
  /**
   * Most recent key code. keyReleased clears it, and many states also clear it after reading so
   * that one press acts only once.
   */
  public int keyCode;
  /**
   * Rebuilt from keyCode at the start of every logic step. Each flag is 0 or 1, and at most one of
   * them is set per step.
   */
  public int selectPressed = 0; public int cancelPressed = 0; public int fivePressed = 0; public int upPressed = 0; public int downPressed = 0; public int leftPressed = 0; public int rightPressed = 0; public int fireKeyPressed = 0;
  public int fireHeld = 0;
  /**
   * Time sampled at the top of each timed loop. lastFrameTime advances by frameDelay for each
   * logic step run, so their difference is the unprocessed backlog.
   */
  public long frameTime = 0L;
  public long lastFrameTime = 0L;
  /**
   * Milliseconds per logic step. handleInput sets 66 during states 100–169 and 33 elsewhere.
   */
  public int frameDelay = 100;
  /**
   * 1 means timed stepping. 0 means step mode: run() executes exactly one step per loop with no
   * waiting, and pauseCounter against pauseLimit decides whether that loop redraws.
   */
  public int runMode = 1;
  /**
   * Step-mode redraw throttle. With pauseLimit 0, every loop resets the counter and redraws.
   */
  public int pauseCounter = 0;
  public int pauseLimit = 0;
  /**
   * During states 100–169, handleInput forces runMode to match: 0 selects step mode and 1 selects
   * timed mode.
   */
  public int autoPause = 1;
  public int score = 0;
  public int bestScore = 0;
  /**
   * Camera position in logical pixels, which are boat coordinates divided by 10. The camera eases
   * toward targetCameraX/Y.
   */
  public int cameraX = 0;
  public int cameraY = 0;
  public int targetCameraX = 0;
  public int targetCameraY = 0;
  /**
   * Camera position in tiles from the last step, compared each step to detect when a tile boundary
   * is crossed. The X axis uses 12-px tiles and the Y axis uses 16.
   */
  public int cameraTileX = 0;
  public int cameraTileY = 0;
  /**
   * Sign of the last tile crossing on each axis. It is cleared once wheelOffset has been advanced.
   */
  public int cameraDirX = 0;
  public int cameraDirY = 0;
  /**
   * Chooses the per-level tables in states 170 and 180 and the /<level>.dat resource read by
   * loadLevel.
   */
  public int levelIndex = 0;
  /**
   * Track id from the last playMusic call. Resuming from a pause replays it: ids above 4 play
   * once, the others loop.
   */
  public int musicId = 0;
  /**
   * Set to 1 only in the step where the boat lands. A code-8 tile then counts as a jump, while at
   * any other time at water level it acts as a wall.
   */
  public int onGround = 0;
  /**
   * Sizes of boats and boatTypes. Each is 1, so only boat type 0 exists.
   */
  public int maxBoats = 1;
  public int boatTypeCount = 1;
  /**
   * First byte of the level file. It picks the row of tileCollision, the tile sheet 2+mapType and
   * the obstacle sheet.
   */
  public int mapType = 0;
  /**
   * Number of obstacles after loadLevel repeats the file's list six times.
   */
  public int obstacleCount = 0;
  /**
   * Index of the first obstacle still worth checking. The collision scan moves it forward and the
   * renderer starts from it.
   */
  public int obstacleScanStart = 0;
  /**
   * Advanced by 2 modulo 3 (0→2→1→0) each time the camera crosses a tile on either axis while
   * pausedFlag is 0.
   */
  public int wheelOffset = 0;
  /**
   * Steps left during which steering and braking are ignored. A stun tile sets it to 15, and it
   * counts down to 0 in state 103.
   */
  public int stunTimer = 0;
  /**
   * Boat y in tenths of a logical pixel at which a run succeeds. State 101 sets it to 48000, which
   * is 4800 logical pixels or 400 tiles of 12 px.
   */
  public int trackLength = 0;
  /**
   * Steps left in a run. Reaching exactly 0 ends the run (state 140), and a third of what remains
   * is added to the earnings in state 180.
   */
  public int timerCountdown = 0;
  /**
   * Time budget for this ride before the 1000-step floor: 3000 minus 100 for each completed ride
   * and for each earlier ride on the same level. It also feeds the par used to pick endingIndex.
   */
  public int fareBase = 0;
  /**
   * Set by rough tiles and cleared below forward speed 30. While set, the hull sprite shifts by
   * one pixel on every other step.
   */
  public int bumpFlag = 0;
  /**
   * Set by brake or rough tiles and recomputed each step. The next step's steering and drift then
   * use single rather than doubled increments.
   */
  public int brakeFlag = 0;
  /**
   * Next slot in the 10-entry splashes ring. It wraps from 9 back to 0, so an eleventh splash
   * overwrites the oldest.
   */
  public int splashIndex = 0;
  /**
   * Set when a run ends because health reached 0. The game-over frame (state 121) then draws the
   * wreck sprite.
   */
  public int finishFlag = 0;
  /**
   * Random passenger 0–3. It selects portrait image 9+characterId, the passenger's sprite column
   * and the first index of dialogTable.
   */
  public int characterId = 0;
  /**
   * Random start of the session, 0–5. After each completed ride it becomes the previous partnerId.
   * shipTier/2 selects scene image 15–17.
   */
  public int shipTier = 0;
  /**
   * Destination for the ride, chosen so it never equals shipTier. partnerId/2 selects the drop-off
   * scene image.
   */
  public int partnerId = 0;
  /**
   * Becomes 1 once the passenger is taken aboard in state 172. It decides between a run and
   * another pick-up attempt.
   */
  public int metFlag = 0;
  /**
   * Position of the pick-up scene: 0 approaching, 1 within greeting range (x above 10), 2 past the
   * passenger (x above 55).
   */
  public int dialogStage = 0;
  /**
   * Random 0–3 that chooses which set of reply lines is shown once the passenger boards.
   */
  public int dialogChoice = 0;
  /**
   * Rides finished this session. Each one lowers the time budget by 100 steps and raises the fare
   * by 100.
   */
  public int completedCount = 0;
  /**
   * Points awarded for delivering the passenger. It also multiplies the run earnings by fare/3000
   * in state 180.
   */
  public int fare = 0;
  /**
   * Amount being counted into score during the drop-off scene.
   */
  public int tipPool = 0;
  /**
   * Points collected during the run from jumps, boosts, obstacles and the code-7 tile. State 180
   * scales them and they are paid out in states 186 and 187.
   */
  public int earned = 0;
  /**
   * Pick-up scenes since the session started or since the last drop-off. On the fourth scene, the
   * passenger boards automatically once the boat passes x 50.
   */
  public int attemptCount = 0;
  /**
   * While 1, the boat keeps moving right in state 172 without the right key being held.
   */
  public int chatFlag = 0;
  public int elapsedFrames = 0;
  /**
   * Number of rides per level index. Each one shortens that level's time budget by 100 steps.
   */
  public int[] encounterCounts = new int[24];
  /**
   * Which dialogTable line set (0–2) the passenger says at drop-off, chosen from the earnings
   * relative to par.
   */
  public int endingIndex = 0;
  /**
   * When nonzero, renderFrame skips the water and map layers and the camera crossing logic leaves
   * wheelOffset alone.
   */
  public int pausedFlag = 0;
  /**
   * Current screen or phase. It is -1 until the first render loads the overlay image and moves to
   * 0.
   */
  public int state = -1;
  /**
   * Steps spent in the current state. Many states move on when it reaches a fixed count.
   */
  public int stateFrames = 0;
  /**
   * Set by run() when redrawFlag is 2. It ends catch-up stepping so the next render is not
   * delayed, and renderFrame clears it.
   */
  public int skipDraw = 0;
  /**
   * Cleared by handleInput and set by a state transition. run() then repeats handleInput and
   * updateState at once, so the new state's first step runs in the same loop without waiting for
   * the next tick.
   */
  public int stepRequested = 0;
  public int inputActive = 0;
  /**
   * Main menu cursor, 0–5, wrapping at both ends.
   */
  public int menuIndex = 0;
  /**
   * Pause menu cursor, 0–3, wrapping at both ends.
   */
  public int pauseMenuIndex = 0;
  /**
   * Step counter in the menu and text screens. It drives the scrolling background and the
   * two-frame cursor blink.
   */
  public int tick = 0;
  public int loopCount = 0;
  /**
   * Vertical screen-pixel adjustment that drawText adds to every string.
   */
  public int textOffsetY = 0;
  /**
   * When true, the next state-103 step restarts the level music and clears the flag.
   */
  public boolean pendingResume = false;
  
  /**
   * Player boat. During the run, x and y are in tenths of a logical pixel with y growing
   * downstream, and z is height, negative in the air. In the pick-up and drop-off scenes, x and y
   * are logical pixels.
   */
  public Boat boat;
  public Boat[] boats;
  /**
   * Per-type geometry: halfWidth and halfHeight for collision, and width, height and the
   * offsetX/offsetY sprite origin for drawing.
   */
  public Hitbox[] boatTypes;
  /**
   * Obstacles built by loadLevel. The existing scan comments assume they are in ascending originY.
   */
  public Actor[] obstacles;
  /**
   * Ring of up to 10 splash effects. A slot is null when free.
   */
  public Position[] splashes;
  /**
   * Track tiles indexed [row][col]: 600 rows of 16 columns of 12-px tiles. Row = y/120 and column
   * = x/120 in boat units.
   */
  public byte[][] tileMap;
  /**
   * Collision code per map type and tile id, as state 103 reads them: 1 launch, 2 stun, 3 boost, 4
   * brake, 5 rough, 7 the code that sends play to state 160, 8 ramp, 9 wall, and 0 none.
   */
  public int[][] tileCollision;
  /**
   * Greeting lines indexed by partnerId, one for each of the six values, shown in stage 1 of the
   * pick-up scene.
   */
  public static String[] commentLines = {
    "\u80fd\u634e\u6211\u4e00\u6bb5\u5417\uff1f  ", 
    "\u4f60\u7684\u8247\u5f88\u6f02\u4eae\u554a\uff01", 
    "\u6ca1\u60f3\u5230\u80fd\u89c1\u5230\u4f60", 
    "\u6211\u8ff7\u8def\u4e86\u3002\u3002\u3002\u3002", 
    "\u80fd\u642d\u4f60\u7684\u8247\u515c\u98ce\u5417", 
    "\u80fd\u5750\u5750\u4f60\u5f97\u65b0\u8247\u5417" };
  /**
   * Passenger lines indexed [characterId][set][line]. Sets 0–2 are chosen by endingIndex at
   * drop-off, and set 3 is shown when the boat passes without picking the passenger up. Empty
   * strings leave that row blank.
   */
  public static String[][][] dialogTable = {
    { { "\u8fd9\u8247\u771f\u4e0d\u9519\uff0c\u6211", "\u4e5f\u6709\u4e00\u8f86\u5c31\u597d\u4e86", "" },
      { "\u5e26\u6211\u53bb\u6d77\u6ee8\u6d74\u573a", "\u53ef\u4ee5\u5417\uff1f", "" },
      { "\u4e0d\u60f3\u53bb\u54ea\uff0c\u53ea\u60f3\u515c", "\u515c\u98ce\uff0c\u6563\u6563\u5fc3\u3002", "" },
      { "\u54ce\u3002\u3002\u3002", "\u770b\u6765\u662f\u6211\u8ba4\u9519\u4eba\u4e86", "" } },
    { { "\u5e26\u6211\u901b\u901b\u5427\uff01", "\u6211\u53ea\u60f3\u968f\u4fbf\u901b\u901b", "" },
      { "\u5440\uff01\u662f\u4f60", "\u80fd\u642d\u4f60\u7684\u8239\u5417\uff1f", "" },
      { "\u53ef\u4ee5\u5f00\u5feb\u70b9\u5417\uff1f", "\u6211\u559c\u6b22\u770b\u8247\u8fb9", "\u6e85\u8d77\u7684\u6d6a\u82b1\u3002" },
      { "\u8fd9\u4eba\u600e\u4e48\u8fd9\u6837\uff01\u53ef", "\u80fd\u662f\u4ed6\u771f\u7684\u6709\u4e8b\u8d76", "\u65f6\u95f4\u5427\uff01\u7b97\u4e86\uff01 " } },
    { { "\u8fd9\u5730\u65b9\u592a\u4e71\uff0c", "\u6211\u4e0d\u6562\u4e00\u4e2a\u4eba\u56de\u5bb6", "" },
      { "\u53c8\u89c1\u5230\u4f60\u4e86\uff0c\u597d\u4eba", "\u4e0a\u6b21\u591a\u8c22\u4f60\u4e86\uff01", "" },
      { "\u80fd\u89c1\u5230\u4f60\u771f\u597d", "\u80fd\u966a\u6211\u8bf4\u8bf4\u8bdd\u5417\uff1f", "" },
      { "\u771f\u5c0f\u6c14      ", "\u7406\u90fd\u4e0d\u7406\u4eba\u5bb6\u3002", "" } },
    { { "\u4e0d\u5c31\u662f\u94b1\u7684\u95ee\u9898", "", "" },
      { "\u53c8\u89c1\u5230\u4f60\u4e86\uff01", "", "" },
      { "\u89c1\u5230\u6211\u5174\u594b\u4e0d\uff1f", "\u6069\uff0c\u5bf9\u4e86\uff0c\u5bf9\uff01", "\u6211\u5c31\u662f\u4e0a\u5e1d\uff01" },
      { "\u770b\u6765\u662f\u6211\u58f0\u97f3\u592a\u5c0f", "\u4ed6\u6ca1\u542c\u5230\u3002\u3002\u3002", "" } }
  };
  public Thread thread;
  /**
   * Per obstacle: type (file byte minus 1), x and y in boat units. There are six entries per file
   * obstacle, one for each repeat of the map.
   */
  public int[][] spawnData;
  public String[] helpLines;
  public String[] aboutLines;
  /**
   * First line shown by drawTextList. Up is clamped at 0, and drawTextList resets it to 0 once it
   * passes the end of the list.
   */
  public int scrollIndex;
  /**
   * Backdrop for the exit and link dialogs (88–90). It is loaded in the first render and again
   * when returning to the main menu from state 91.
   */
  public Image overlayImage;
  /**
   * run() calls renderFrame only when this is true. The constructor sets it to false.
   */
  public boolean needsRepaint;
  public Font bigFont;
  public VolumeControl volumeControl;

  /**
   * The canvas is only a blit of backBuffer. All scene drawing is done by renderFrame on the game
   * thread before repaint is requested.
   */
  public final void paint(Graphics g)
  {
    backGraphics.setFont(smallFont);
    g.setFont(smallFont);
    g.drawImage(backBuffer, 0, 0, 0);
  }

  /**
   * Builds /Image/<name>.png. If loading fails, it prints the name and returns null, so callers
   * can receive a null image.
   */
  private static Image loadImage(String name)
  {
    Image image = null;
    try
    {
      image = Image.createImage(new StringBuffer().append("/Image/").append(name).append(".png").toString());
    }
    catch (Exception e)
    {
      System.out.println(name);
    }
    return image;
  }

  /**
   * Must run after the constructor has sized boats and boatTypes. The first exception is printed
   * and skips the rest, leaving later images or objects unset.
   */
  private void initGame()
  {
    try
    {
      menuSprite = loadImage("s");
      hudSprite = loadImage("aa");
      scoreImage = loadImage("score");
      loadScore();
      // Seeds the step clock so the first timed loop measures its backlog from now.
      lastFrameTime = System.currentTimeMillis();

      this.boat = new Boat(0, 1600, 1600);

      // Only maxBoats boats and boatTypeCount hitboxes are created, so boat.type must stay below
      // boatTypeCount for the lookups in state 103 and drawBoat.
      for (int i = 0; i < this.maxBoats; i++) {
        this.boats[i] = new Boat(i, 0, 0);
      }

      for (int i = 0; i < this.boatTypeCount; i++)this.boatTypes[i] = new Hitbox(i);
    }
    catch (Exception e) {
      System.err.println(e);
    }
  }

  /**
   * Loops until running is false or an exception escapes, then destroys the application. Starting
   * at -1 makes the first render do the one-time setup.
   */
  public final void run() {
    state = -1;
    try {
      while (running) {
        // Idle check, skipped until lastInputTime has been set.
        if ((this.lastInputTime != 0L) && (System.currentTimeMillis() - this.lastInputTime > this.idleMinutes * 60L * 1000L)) {
          this.idleTimeout = true;
        }

        if (runMode == 1)
        {
          frameTime = System.currentTimeMillis();
          // A backlog over four delays is cut back to exactly one. For example, with a 33 ms delay
          // and a 500 ms stall, 500 > 132, so lastFrameTime becomes frameTime - 33 and only one
          // step runs instead of fifteen.
          if (frameTime - lastFrameTime > frameDelay * 4) {
            lastFrameTime = (frameTime - frameDelay);
          }
          // Not yet a full delay since the last step: loop again at once, without sleeping.
          if (frameTime - lastFrameTime < frameDelay) {
            continue;
          }
        }
        // Catch up on elapsed logic steps; in step mode only one step runs
        while ((frameTime - lastFrameTime >= frameDelay) || (runMode == 0))
        {
          // Advance by exactly one delay rather than resetting to now, so leftover time carries
          // into the next step.
          lastFrameTime += frameDelay;
          // A transition that sets stepRequested repeats the input/update pair immediately. A
          // transition chain such as 140→141→120 therefore completes in a single tick.
          do
          {
            handleInput();
            updateState();
          }
          while (stepRequested == 1);

          // A pending full redraw stops catch-up after the current step, so the new screen is
          // drawn before more steps run.
          if (redrawFlag == 2) {
            skipDraw = 1;
          }
          if ((skipDraw == 1) || (runMode == 0)) {
            break;
          }
        }
        loopCount += 1;
        // In step mode, a redraw happens only when pauseCounter reaches pauseLimit. Any other
        // nonzero count skips the render for this loop.
        if (runMode == 0) {
          pauseCounter += 1;
          if (skipDraw == 1) {
            pauseCounter = 0;
          }
          if (pauseCounter >= pauseLimit)
            pauseCounter = 0;
          else if (pauseCounter >= 1)
          {
            continue;
          }
        }
        // Rendering may itself change state (first load, idle redirect, game-over timeout), so it
        // runs before repaint copies the buffer.
        if (needsRepaint)
          renderFrame();
        repaint();
        serviceRepaints();
      }
    }
    catch (Exception e)
    {
      System.err.println(e);
    }
    tabaxi.instance.destroyApp(true);
  }

  /**
   * Clears the code whatever key was released, so pressing two keys and releasing either one
   * leaves no key active.
   */
  public final void keyReleased(int keyCode)
  {
    this.keyCode = 0;
  }

  /**
   * Only records the code. It is interpreted on the game thread at the next handleInput.
   */
  public final void keyPressed(int keyCode) {
    this.keyCode = keyCode;
  }

  /**
   * Rebuilds the per-step input flags from keyCode and sets the pacing for the current state.
   * Codes -6/-7 are the soft keys, -1 to -5 the navigation keys and centre, and 50/52/54/56/53 the
   * MIDP KEY_NUM2/4/6/8/5 codes.
   */
  private void handleInput() {
    try {
      // All flags are reset first so a key counts only while keyCode still holds it.
      this.selectPressed = (this.cancelPressed = this.fivePressed = this.upPressed = this.downPressed = this.leftPressed = this.rightPressed = this.fireKeyPressed = 0);
      this.fireHeld = 0;
      stepRequested = 0;
      switch (keyCode)
      {
      case -6:
        selectPressed = 1;
        break;
      case -7:
        cancelPressed = 1;
        break;
      case -1:
      case 50:
        upPressed = 1;
        break;
      case -2:
      case 56:
        downPressed = 1;
        break;
      case -3:
      case 52:
        leftPressed = 1;
        break;
      case -4:
      case 54:
        rightPressed = 1;
        break;
      case -5:
        fireKeyPressed = 1;
        break;
      case 53:
        fivePressed = 1;
      }

      this.fireHeld = this.fireKeyPressed;
      this.inputActive = 1;

      // States 100–169 (the river run and its end sequences) step every 66 ms, and autoPause
      // decides between timed and step mode.
      if ((state >= 100) && (state < 170)) {
        this.frameDelay = 66;
        if ((this.autoPause == 0) && 
          (this.runMode == 1)) {
          this.runMode = 0;
        }

        if ((this.autoPause == 1) && 
          (this.runMode == 0)) {
          this.runMode = 1;
        }
        return;
      }
      // All other screens step every 33 ms.
      this.frameDelay = 33;
      // Leaving step mode resets both clocks to now, so the time spent in step mode is not
      // replayed as a backlog of steps.
      if ((this.autoPause == 0) && 
        (this.runMode == 0)) {
        this.runMode = 1;
        this.frameTime = System.currentTimeMillis();
        this.lastFrameTime = this.frameTime;
      }
    } catch (Exception e) {
      System.err.println(e);
    }
  }

  /**
   * Runs one logic step of the current state. Transitions usually set stepRequested so the next
   * state's setup runs within the same tick. After the switch, the soft keys can leave any play or
   * scene state for the pause menu or state 40.
   */
  private void updateState() {
    try {
      switch (state) {
      case 0:
      {
        // Title image set: ids 1, 8, 21, 24, 25 and 26 are loaded and every other slot is
        // released.
        setTileSet(new int[] { 0, 1, 
          0, 0, 0, 0, 0, 0, 
          1, 
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
          1, 0, 0, 
          1, 1, 1 });

        saveScore();
        // Starts the menu track only when MenuScreen.playing is true. Otherwise sound is turned
        // off.
        if (MenuScreen.playing)
        {
          soundOn = 1;
          playMusic(0, 1);
        }
        else {
          this.soundOn = 0;
          stopMusic();
        }
        state += 1;
        redrawFlag = 2;
        stepRequested = 1;
        this.keyCode = 0;
        break;
      }
      // Title screen: any key moves to the main menu, and the key is consumed so it does not also
      // select a menu item.
      case 1:
        if (this.keyCode != 0)
        {
          state += 1;
          redrawFlag = 2;
          stepRequested = 1;
        }
        this.keyCode = 0;
        break;
      // Main menu. Item 0 starts a game (100), 1 toggles sound, 2 opens help (3), 3 opens the
      // about text (4), 4 opens the exit confirmation (89) and 5 opens the link confirmation (88).
      case 2:
        this.keyCode = 0;
        this.tick += 1;
        if ((this.upPressed == 1) || ((this.upPressed > 10) && 
          (this.upPressed % 2 == 1))) {
          // Cursor wraps: up from 0 goes to 5, and down from 5 goes to 0.
          this.menuIndex -= 1;
          if (menuIndex < 0) {
            this.menuIndex = 5;
          }
        }

        if ((this.downPressed == 1) || ((this.downPressed > 10) && 
          (this.downPressed % 2 == 1))) {
          this.menuIndex += 1;
          if (this.menuIndex > 5) {
            this.menuIndex = 0;
          }
        }

        // Nothing is chosen unless centre or the left soft key was pressed in this step.
        if ((this.fireKeyPressed != 1) && (this.selectPressed != 1)) break;
        this.selectPressed = 0;

        if (this.menuIndex == 0)
        {
          // Returning here also bypasses the pause check at the end of updateState.
          if (!this.idleTimeout) {
            return;
          }
          if (this.lastInputTime == 0L) {
            this.lastInputTime = System.currentTimeMillis();
          }
          this.overlayImage = null;

          // A new session starts from zero score. bestScore keeps the record.
          this.score = 0;

          state = 100;
          stepRequested = 1;
        }

        if (this.menuIndex == 1) {
          if (this.soundOn == 0) {
            this.soundOn = 1;
          } else {
            this.soundOn = 0;
            stopMusic();
          }
          redrawFlag = 2;
        }
        if (this.menuIndex == 2) {
          this.fromMainMenu = true;
          state = 3;
        }
        if (this.menuIndex == 3) {
          state = 4;
        }
        if (this.menuIndex == 4) {
          state = 89;
        }
        if (this.menuIndex == 5) {
          state = 88;
        }
        redrawFlag = 2;
        
        break;
      // Help text. Down scrolls without an upper bound here, and drawTextList wraps the index back
      // to 0 once it passes the end.
      case 3:
        this.tick += 1;
        // Cancel returns to whichever menu opened help and resets the scroll for the next visit.
        if (this.cancelPressed == 1) {
          if (this.fromMainMenu) state = 2; else
            state = 20;
          this.upPressed = (this.downPressed = 0);
          this.scrollIndex = 0;
          this.cancelPressed = 0;
        }
        else if (this.upPressed == 1) {
          this.scrollIndex -= 1;
          if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
          }
        }
        else if (this.downPressed == 1) {
          this.scrollIndex += 1;
        }
        this.keyCode = 0;
        break;
      // About text. It behaves like help but always returns to the main menu.
      case 4:
        this.tick += 1;
        if (this.cancelPressed == 1) {
          this.upPressed = (this.downPressed = 0);
          this.scrollIndex = 0;
          this.cancelPressed = 0;
          state = 2;
        }
        else if (this.upPressed == 1) {
          this.scrollIndex -= 1;
          if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
          }
        }
        else if (this.downPressed == 1) {
          this.scrollIndex += 1;
        }
        this.keyCode = 0;
        break;
      case 6:
        this.tick += 1;
        if (this.fireKeyPressed == 1) {
          stepRequested = 1;
        }
        this.keyCode = 0;
        break;
      // Pause menu. Item 0 resumes, 1 toggles sound, 2 opens help with a return to this menu, and
      // 3 asks to return to the main menu (91).
      case 20:
        this.tick += 1;
        this.keyCode = 0;
        if ((this.upPressed == 1) || ((this.upPressed > 10) && 
          (this.upPressed % 2 == 1))) {
          this.pauseMenuIndex -= 1;
          if (this.pauseMenuIndex < 0) {
            this.pauseMenuIndex = 3;
          }
        }
        if ((this.downPressed == 1) || ((this.downPressed > 10) && 
          (this.downPressed % 2 == 1))) {
          this.pauseMenuIndex += 1;
          if (this.pauseMenuIndex > 3) {
            this.pauseMenuIndex = 0;
          }
        }

        if ((this.fireKeyPressed != 1) && (this.selectPressed != 1)) break;
        this.selectPressed = 0;

        if (this.pauseMenuIndex == 0)
        {
          // Resuming restores the saved state and restarts the last track. The pause entry stopped
          // the player.
          state = resumeState;
          if (musicId > 4) playMusic(musicId, 1); else
            playMusic(musicId, 100);
        }
        if (pauseMenuIndex == 1) {
          if (soundOn == 0) {
            this.soundOn = 1;
          } else {
            this.soundOn = 0;
            stopMusic();
          }
          redrawFlag = 2;
        }
        if (pauseMenuIndex == 2) {
          this.fromMainMenu = false;
          state = 3;
        }
        if (pauseMenuIndex == 3) {
          state = 91;
        }
        if (pauseMenuIndex == 4) {
          saveScore();
          running = false;
        }

        this.redrawFlag = 2;
        
        break;
      // Suspended state entered by the right soft key, hideNotify or showNotify. Only cancel
      // resumes it, restarting music the same way as the pause menu.
      case 40:
        this.tick += 1;
        if (this.cancelPressed == 1) {
          this.cancelPressed = 0;
          state = resumeState;
          if (musicId > 4) playMusic(musicId, 1); else
            playMusic(musicId, 100);
        }
        this.keyCode = 0;
        break;
      // Link confirmation. Select asks the platform to open the link, saves the best score and
      // ends the MIDlet; cancel goes back to the main menu.
      case 88:
        this.tick += 1;
        if (cancelPressed == 1) {
          this.cancelPressed = 0;
          state = 2;
        }
        if (selectPressed == 1)
        {
          this.selectPressed = 0;
          String url = "http://games.example";
          try {
            tabaxi.instance.platformRequest(url);
          }
          catch (Exception e) {
          }
          saveScore();
          tabaxi.instance.notifyDestroyed();
        }

        this.keyCode = 0;

        break;
      // Exit confirmation: select moves to the final exit screen (90) and cancel goes back.
      case 89:
        this.tick += 1;
        if (cancelPressed == 1) {
          this.cancelPressed = 0;
          state = 2;
        }
        if (selectPressed == 1)
        {
          this.selectPressed = 0;
          state = 90;
        }

        this.keyCode = 0;

        break;
      // Final exit screen: both soft keys save and end the MIDlet, and select first hands the link
      // to the platform.
      case 90:
        this.tick += 1;
        if (cancelPressed == 1) {
          this.cancelPressed = 0;

          saveScore();
          tabaxi.instance.notifyDestroyed(); 
        }
        if (selectPressed == 1)
        {
          this.selectPressed = 0;
          String url = "http://games.example";
          try {
            tabaxi.instance.platformRequest(url);
          }
          catch (Exception e) {
          }
          saveScore();
          tabaxi.instance.notifyDestroyed();
        }

        this.keyCode = 0;

        break;
      // Return-to-menu confirmation. Select reloads the dialog backdrop and goes to the main menu
      // with item 0 highlighted.
      case 91:
        this.tick += 1;
        if (cancelPressed == 1) {
          this.cancelPressed = 0;
          state = 20;
        }
        if (selectPressed == 1)
        {
          try
          {
            this.overlayImage = Image.createImage("/xjoy.png");
          }
          catch (Exception e) {
          }
          this.selectPressed = 0;
          state = 2;
          this.menuIndex = 0;
        }

        this.keyCode = 0;

        break;
      // Session start. (nextInt() >>> 1) is never negative, so % 6 yields 0–5.
      case 100:
        for (int i = 0; i < 24; i++) this.encounterCounts[i] = 0;

        this.shipTier = ((this.random.nextInt() >>> 1) % 6);
        this.attemptCount = 0;
        this.stateFrames = 0;
        this.completedCount = 0;
        this.levelIndex = 0;
        state = 170;

        stepRequested = 1;
        break;
      // Level setup: loads the map and obstacles, the images for this map type and passenger,
      // places the boat and camera, and clears the per-run state.
      case 101:
      {
        loadLevel(this.levelIndex);
        int[] tileSet = { 1, 
          0, 0, 0, 0, 0, 0, 0, 
          1, 
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
          1, 1, 1, 1, 
          0, 0, 0 };
        // tileSet must be complete before obstacleImage is read below, since images are loaded only by
        // setTileSet. Indices: 9+characterId for the portrait, 2+mapType for the tile sheet, and 6
        // or 7 for the obstacle sheet.
        tileSet[(9 + this.characterId)] = 1;
        tileSet[(2 + this.mapType)] = 1;

        if (this.mapType == 0) tileSet[6] = 1;
        if (this.mapType == 1) tileSet[6] = 1;
        if (this.mapType == 2) tileSet[7] = 1;
        setTileSet(tileSet);

        if (this.mapType == 0) this.obstacleImage = this.tileImages[6];
        if (this.mapType == 1) this.obstacleImage = this.tileImages[6];
        if (this.mapType == 2) this.obstacleImage = this.tileImages[7];

        this.stateFrames = 0;
        state += 1;

        // Per-level pair passed to the Boat constructor together with type 0. The camera below is
        // centred from the resulting boat position.
        int[][] mapSizes = { 
          { 720, 960 }, { 960, 960 }, { 960, 960 }, 
          { 960, 960 }, { 960, 960 }, { 720, 960 }, 
          { 960, 960 }, { 960, 960 }, { 960, 960 }, 
          { 960, 960 }, { 960, 1320 }, { 960, 960 }, 
          { 720, 960 }, { 960, 960 }, { 600, 960 }, 
          { 720, 1200 }, { 960, 960 }, { 960, 1200 }, 
          { 960, 960 }, { 960, 1200 }, { 1440, 960 }, 
          { 960, 960 }, { 960, 960 }, { 960, 960 } };

        this.boat = new Boat(0, mapSizes[levelIndex][0], mapSizes[levelIndex][1]);
        // Camera starts 48 logical px left of and 36 above the boat. For example, boat.x 9600
        // gives cameraX 960 - 48 = 912, and cameraTileX 912/12 = 76.
        this.cameraX = (this.boat.x / 10 - 48);
        this.cameraY = (this.boat.y / 10 - 36);
        this.targetCameraX = this.cameraX;
        this.targetCameraY = this.cameraY;
        this.cameraTileX = (this.cameraX / 12);
        this.cameraTileY = (this.cameraY / 12);
        // Clears every splash left from the previous run.
        for (int m = 0; m < 10; m++) this.splashes[m] = null;
        this.onGround = 0;
        this.obstacleScanStart = 0;
        this.stunTimer = 0;
        this.bumpFlag = 0;
        this.finishFlag = 0;
        this.earned = 0;
        this.trackLength = 48000;
        System.gc();
        redrawFlag = 2;

        stepRequested = 1;

        // Level music is 2+mapType and loops, because loop 100 sets an infinite loop count.
        playMusic(2 + this.mapType, 100);
        break;
      }
      // Countdown before control starts: 45 steps, which is about 3 s at 66 ms per step.
      // renderFrame shows the start banner meanwhile.
      case 102:
        this.stateFrames += 1;
        if (this.stateFrames == 45)
        {
          this.fireKeyPressed += 1;
          state += 1;

          this.stateFrames = 0;
          stepRequested = 1;
        }
        break;
      case 103:
      {
        // Cleared every step and set again only in the step where the boat touches down.
        this.landedFlag = 0;
        if (pendingResume) { playMusic(2 + mapType, 100);
          pendingResume = false; }

        this.stateFrames += 1;

        this.stunTimer -= 1;
        this.timerCountdown -= 1;
        // The run ends only when the countdown lands exactly on 0.
        if (timerCountdown == 0) {
          state = 140;
          stepRequested = 1;
        }
        else {
          if (stunTimer < 0) {
            this.stunTimer = 0;
          }

          // At water level, forward speed vy settles at 60: below 58 it gains 2 per step, at 58–59
          // it snaps to 60, and above 60 it loses 1 per step. After a boost to 100 it takes 40
          // steps to return to 60.
          if (this.boat.z == 0) {
            if (this.boat.vy < 58) this.boat.vy += 2; else
              if (this.boat.vy < 60) this.boat.vy = 60; else
              this.boat.vy -= 1;
          }
          // Gravity adds 8 to vz each step, capped at 80 downward. Negative z is height above the
          // water.
          this.boat.vz += 8;
          if (this.boat.vz > 80) this.boat.vz = 80;

          // Steering adds ±8 per step, doubled to ±16 unless the previous step set brakeFlag. With
          // no key, vx drifts toward 0 by 4 (or 2 when braking) and snaps to 0 within ±2. For
          // example, 60 decays to 56, 52 and onward.
          if (this.stunTimer == 0) {
            if (this.leftPressed >= 1) {
              this.boat.vx -= 8;
              if (this.brakeFlag == 0) this.boat.vx -= 8;
            }
            if (this.rightPressed >= 1) {
              this.boat.vx += 8;
              if (this.brakeFlag == 0) this.boat.vx += 8;
            }

            if ((this.leftPressed == 0) && 
              (this.rightPressed == 0)) {
              if ((this.boat.vx <= 2) && (this.boat.vx >= -2)) this.boat.vx = 0; else if (this.boat.vx > 0) {
                this.boat.vx -= 2;
                if (this.brakeFlag == 0) this.boat.vx -= 2;
              } else if (this.boat.vx < 0) {
                this.boat.vx += 2;
                if (this.brakeFlag == 0) this.boat.vx += 2;
              }
            }
          }

          if (this.boat.vx > 60) this.boat.vx = 60;
          if (this.boat.vx < -60) this.boat.vx = -60;

          // Fire or 5 slows by 8 per step but never reverses: vy 5 would go to -3 and is set to 1
          // instead.
          if ((this.stunTimer == 0) && (
            (this.fireKeyPressed >= 1) || (this.fivePressed == 1))) {
            this.boat.vy -= 8;
            if (this.boat.vy < 0) this.boat.vy = 1;
          }

          // Tile effects are recomputed from scratch every step, including bumpFlag and brakeFlag.
          int roughHit = 0; int jumpHit = 0; int barrierHit = 0; int stunHit = 0;
          int boostHit = 0; int finishHit = 0;
          this.bumpFlag = 0; this.brakeFlag = 0;
          // Pass 0 moves horizontally, pass 1 vertically; each probes the tiles at the leading edge
          for (int j = 0; j < 2; j++)
          {
            int hitsWall = 0;

            int cx = 0;
            int cy = 0;
            int shipSpeed = 0;
            int phyBorder = 0;
            // Pass 0 tests the candidate x with a damage speed of |vx|/3 along the boat's side
            // edge. Pass 1 tests the candidate y with |vy|/2 along the front or back edge.
            if (j == 0) {
              cx = this.boat.x + this.boat.vx;
              cy = 0;
              shipSpeed = this.boat.vx / 3;
              phyBorder = this.boatTypes[this.boat.type].halfHeight;
            }
            if (j == 1) {
              cx = 0;
              cy = this.boat.y + this.boat.vy;
              shipSpeed = this.boat.vy / 2;
              phyBorder = this.boatTypes[this.boat.type].halfWidth;
            }
            if (shipSpeed < 0) shipSpeed = -shipSpeed;
            int collType = 0;

            // nearTiles[0] marks cells touched by the full hitbox, used for walls and ramps.
            // nearTiles[1] marks cells touched by the hitbox shrunk by 4 px, used for surface
            // effects.
            int[][][] nearTiles = new int[2][16][16];
            // Rows are taken from boat.y and columns from boat.x, as in tileMap[row][col]. The window
            // spans 8×8 tiles starting 4 tiles above and left of the boat's tile; for example,
            // boat.y 6000 gives row 50 and baseRow 46. Probes outside the window are dropped.
            int baseRow = this.boat.y / 120 - 4;
            int baseCol = this.boat.x / 120 - 4;

            for (int k = 0; k < 2; k++) {
              // Shrinking the box for surface effects means the boat has to be mostly over a tile
              // before it triggers.
              int shrink = k == 0 ? 0 : 4;
              // Probes the leading edge: +1 when moving right or down, otherwise -1, including
              // when the velocity is 0.
              int frontOffset = -1;
              if ((j == 0) && (this.boat.vx > 0)) frontOffset = 1; else if ((j == 1) && (this.boat.vy > 0)) {
                frontOffset = 1;
              }
              // Samples the edge every 14 logical px. For example, with halfHeight 10 and shrink 0
              // there are 20/12 + 1 = 2 samples, at 0 and 14 px from the top; the extra probe
              // below covers the far corner at 20.
              for (int i = 0; i < (phyBorder - shrink) * 2 / 12 + 1; i++)
              {
                int row = 0;
                int col = 0;
                if (j == 0) {
                  // Boat units are divided by 10 to get logical pixels and then by 12 to get the
                  // tile index.
                  row = (this.boat.y / 10 - (this.boatTypes[this.boat.type].halfHeight - shrink) + i * 14) / 12;
                  col = (cx / 10 + frontOffset * (this.boatTypes[this.boat.type].halfWidth - shrink)) / 12;
                }
                if (j == 1) {
                  row = (cy / 10 + frontOffset * (this.boatTypes[this.boat.type].halfHeight - shrink)) / 12;
                  col = (this.boat.x / 10 - (this.boatTypes[this.boat.type].halfWidth - shrink) + i * 14) / 12;
                }

                if ((row - baseRow >= 0) && (row - baseRow < 8) && (col - baseCol >= 0) && (col - baseCol < 8))
                  nearTiles[k][(row - baseRow)][(col - baseCol)] = 1;
              }
              // One more probe at the far end of the edge, which the 14-px spacing can miss.
              int row = 0;
              int col = 0;
              if (j == 0) {
                row = (this.boat.y / 10 + (this.boatTypes[this.boat.type].halfHeight - shrink)) / 12;
                col = (cx / 10 + frontOffset * (this.boatTypes[this.boat.type].halfWidth - shrink)) / 12;
              }
              if (j == 1) {
                row = (cy / 10 + frontOffset * (this.boatTypes[this.boat.type].halfHeight - shrink)) / 12;
                col = (this.boat.x / 10 + (this.boatTypes[this.boat.type].halfWidth - shrink)) / 12;
              }

              if ((row - baseRow >= 0) && (row - baseRow < 8) && (col - baseCol >= 0) && (col - baseCol < 8))
                nearTiles[k][(row - baseRow)][(col - baseCol)] = 1;
            }
            // Only cells marked within the 8×8 window are set, and each is also bounds-checked
            // against the 600×16 tileMap before it is read.
            for (int col = 0; col < 16; col++) {
              for (int row = 0; row < 8; row++) {
                if ((row + baseRow >= 0) && (row + baseRow < 600) && (col + baseCol >= 0) && (col + baseCol < 16))
                {
                  if (nearTiles[0][row][col] == 1) {
                    // A ramp (8) launches only in the landing step. At water level otherwise it
                    // blocks like a wall (9), and collType records which pass hit it.
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 8) && (onGround == 1))
                    {
                      jumpHit = 1; }
                    if (this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 9)
                    {
                      hitsWall = 1;
                      collType = j + 1;
                    }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 8) && (this.boat.z == 0) && (onGround == 0))
                    {
                      hitsWall = 1;
                      collType = j + 1;
                    }
                  }

                  // Surface codes act only when the boat is at water level (z 0).
                  if (nearTiles[1][row][col] == 1) {
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 1) && (this.boat.z == 0))
                    {
                      barrierHit = 1; }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 2) && (this.boat.z == 0))
                    {
                      stunHit = 1; }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 3) && (this.boat.z == 0))
                    {
                      boostHit = 1; }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 4) && (this.boat.z == 0))
                    {
                      this.brakeFlag = 1; }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 5) && (this.boat.z == 0)) {
                      roughHit = 1;
                      this.bumpFlag = 1;
                      this.brakeFlag = 1;
                    }
                    if ((this.tileCollision[mapType][this.tileMap[(row + baseRow)][(col + baseCol)]] == 7) && (this.boat.z == 0))
                    {
                      finishHit = 1;
                    }
                  }
                }
              }
            }if ((j == 0) && (
              (this.boat.x + this.boat.vx < 120) || (this.boat.x + this.boat.vx > 1800))) { collType = 1;
            }
            // Leaving x 120–1800 (12–180 logical px) also counts as a side hit. A side hit
            // reverses and quarters vx (40 becomes -10) and takes 2 off vy; a front hit sets vy to
            // -vy/8 (60 becomes -7).
            if (collType == 1) {
              this.boat.vx = (-this.boat.vx / 4);
              this.boat.vy -= 2;
            }
            if (collType == 2) this.boat.vy = (-this.boat.vy / 8);
            // The position moves by the velocity after collision adjustment, so a hit moves the
            // boat back by the rebound speed.
            if (j == 0) this.boat.x += this.boat.vx;
            if (j == 1) this.boat.y += this.boat.vy;
            // Damage is speed/10. For example, vx 60 gives 60/3 = 20, costing 2 health; vy 60
            // gives 60/2 = 30, costing 3.
            if (hitsWall == 1) {
              this.boat.health -= shipSpeed / 10;
            }
          }
          // A jump scores 25, costs vz/10 health and bounces vz to -2/3 of itself. Landing at vz
          // 80 costs 8 health and sends the boat up at 53.
          if (jumpHit == 1) {
            this.earned += 25;
            this.boat.health -= this.boat.vz / 10;
            this.boat.vz = (-this.boat.vz * 2 / 3);
          }
          // Launch tiles throw the boat upward at the maximum vz magnitude.
          if (barrierHit == 1) this.boat.vz = -80;
          // A code-7 tile only counts while vz is positive. It scores 25 and leaves for state 160,
          // skipping the rest of this step.
          if ((finishHit == 1) && (this.boat.vz > 0)) {
            this.earned += 25;
            state = 160;
            stepRequested = 1;
            break;
          }
          if (stunHit == 1) this.stunTimer = 15;
          // Boost scores 5 and sets forward speed to 100, which then decays back to 60.
          if (boostHit == 1) { this.earned += 5;
            this.boat.vy = 100; }
          // Rough water trims vy above 44 by 4 per step and caps 41–44 at 40.
          if (roughHit == 1) {
            if (this.boat.vy > 44) this.boat.vy -= 4; else if (this.boat.vy > 40)
              this.boat.vy = 40;
            roughHit = 0;
          }
          if (roughHit == 2) {
            if (this.boat.vy > 54) this.boat.vy -= 4; else if (this.boat.vy > 50)
              this.boat.vy = 50;
          }
          if (this.boat.vy < 30) this.bumpFlag = 0;

          // The scan assumes obstacles are stored in ascending originY. obstacleScanStart only moves
          // forward to the last obstacle above the view, and the loop stops at the first one more
          // than 128 px below the view's top.
          for (int n = this.obstacleScanStart; n < this.obstacleCount; n++)
          {
            // The scan start only moves forward, to the last obstacle whose origin is above the
            // view.
            if (this.obstacles[n].originY / 10 < this.cameraY) this.obstacleScanStart = n;
            if (this.obstacles[n].originY / 10 > this.cameraY + 128) break;
            // Box overlap test in logical pixels. The obstacle's anchorY is its far edge, spanning
            // anchorY-bodyHeight..anchorY. The boat must be no higher than clearance px (z is
            // negative above the water), the obstacle must still be in phase 0, and it must have
            // solid set to 1.
            if ((this.obstacles[n].phase == 0) && 
              (this.obstacles[n].anchorX / 10 + this.obstacles[n].bodyWidth > this.boat.x / 
              10 - this.boatTypes[this.boat.type].halfWidth) && 
              (this.obstacles[n].anchorX / 10 - this.obstacles[n].bodyWidth < 
              this.boat.x / 10 + this.boatTypes[this.boat.type].halfWidth) && 
              (this.obstacles[n].anchorY / 10 > this.boat.y / 10 - 
              this.boatTypes[this.boat.type].halfHeight) && 
              (this.obstacles[n].anchorY / 10 - this.obstacles[n].bodyHeight < 
              this.boat.y / 10 + this.boatTypes[this.boat.type].halfHeight) && 
              (-this.boat.z / 10 <= this.obstacles[n].clearance) && 
              (this.obstacles[n].solid == 1)) {
              // On a hit, obstacle speed scales with boat speed divided by weight. For example,
              // weight 20 and boat vy 60 give vy 60×14/20 = 42, and vz is the negative sum of
              // |vx|/2 and |vy|, so -42 with no sideways motion.
              this.obstacles[n].phase = 1;
              obstacles[n].vx = (boat.vx * 14 / obstacles[n].weight / 2);
              obstacles[n].vy = (boat.vy * 14 / obstacles[n].weight);

              this.obstacles[n].vz = ((this.obstacles[n].vx < 0 ? this.obstacles[n].vx / 2 : -this.obstacles[n].vx / 2) + (this.obstacles[n].vy < 0 ? this.obstacles[n].vy : -this.obstacles[n].vy));

              // The boat keeps 10/((weight-10)/2+10) of its speed. Weight 20 gives 10/15, so vy 60
              // becomes 40.
              this.boat.vx = (this.boat.vx * 10 / ((this.obstacles[n].weight - 10) / 2 + 10));
              this.boat.vy = (this.boat.vy * 10 / ((this.obstacles[n].weight - 10) / 2 + 10));
              // Heavier obstacles score more: weight 20 adds 10 to earned.
              this.earned += this.obstacles[n].weight / 2;
              // The splash appears halfway between the boat and the obstacle anchor.
              this.splashes[this.splashIndex] = new Position(boat.x + (this.obstacles[n].anchorX - this.boat.x) / 2, boat.y + (this.obstacles[n].anchorY - this.boat.y) / 2);
              this.splashIndex += 1;
              if (this.splashIndex == 10) {
                this.splashIndex = 0;
              }
            }

            // A struck obstacle flies with +8 gravity. Once z passes 0 it becomes phase 2, after
            // which it is neither drawn nor hit again.
            if (this.obstacles[n].phase == 1) {
              this.obstacles[n].vz += 8;
              this.obstacles[n].z += this.obstacles[n].vz;
              if (this.obstacles[n].z > 0) this.obstacles[n].phase = 2;
              this.obstacles[n].anchorX += this.obstacles[n].vx;
              this.obstacles[n].anchorY += this.obstacles[n].vy;
            }
          }
          // onGround is true only for the step that ends with touchdown.
          this.onGround = 0;
          // Height changes only while airborne or rising. Reaching or passing 0 clamps z to the
          // water and marks the landing.
          if ((this.boat.z < 0) || (this.boat.vz < 0)) {
            this.boat.z += this.boat.vz;
            if (this.boat.z >= 0) { this.boat.z = 0; this.onGround = 1; }
            if (this.boat.z == 0) this.landedFlag = 1;
          }
          for (int n = 0; n < 10; n++) {
            if (this.splashes[n] != null) {
              this.splashes[n].phase += 1;
              // A splash lives 6 steps. phase/2 selects sprite columns 0–2.
              if (this.splashes[n].phase == 6) {
                this.splashes[n] = null;
                System.gc();
              }
            }
          }
          // The camera aims 60 logical px left of the boat, which is half the 120-px view, and 16
          // px above it.
          this.targetCameraX = (this.boat.x / 10 - 60);
          this.targetCameraY = (this.boat.y / 10 - 16);

          // X is limited to 0–64, which keeps the 128-px-wide drawing area inside the 16×12 =
          // 192-px track.
          if (this.targetCameraX < 0) this.targetCameraX = 0;
          if (this.targetCameraX > 64) { this.targetCameraX = 64;
          }
          // Y stops so the view's bottom meets the track end: 48000/10 - 128 = 4672.
          if (this.targetCameraY > this.trackLength / 10 - 128)
            this.targetCameraY = (this.trackLength / 10 - 128);
          // Eases one third of the gap per step. For example, from 0 toward 30: 10, 16, 20 and
          // onward, stopping within 2 px because of integer division.
          this.cameraX += (this.targetCameraX - this.cameraX) / 3;
          int tile = this.cameraX / 12;
          if (this.cameraTileX != tile) {
            if (this.cameraTileX > tile) this.cameraDirX = 1;
            if (this.cameraTileX < tile) this.cameraDirX = -1;
          }
          this.cameraTileX = tile;
          if ((this.cameraDirX != 0) && (this.pausedFlag == 0)) {
            this.wheelOffset += 2;
            if (this.wheelOffset >= 3) { this.wheelOffset -= 3;
            }
            this.cameraDirX = 0;
          }
          this.cameraY += (this.targetCameraY - this.cameraY) / 3;
          // The Y crossing check uses 16-px units, unlike the 12-px map tiles.
          tile = this.cameraY / 16;
          if (this.cameraTileY != tile) {
            if (this.cameraTileY > tile) this.cameraDirY = 1;
            if (this.cameraTileY < tile) this.cameraDirY = -1;
          }
          this.cameraTileY = tile;
          if ((this.cameraDirY != 0) && (this.pausedFlag == 0)) {
            this.wheelOffset += 2;
            if (this.wheelOffset >= 3) { this.wheelOffset -= 3;
            }
            this.cameraDirY = 0;
          }
          // Running out of health takes priority over reaching the end of the track.
          if (this.boat.health <= 0) {
            this.boat.health = 0;
            state = 150;
            stepRequested = 1;
          }
          else if (this.boat.y > this.trackLength) {
            state = 130;
            stepRequested = 1;
          }
        }
        break;
      }
      // Game over: the track plays once and state 121 shows the banner. renderFrame returns to the
      // menu 3 s later, since state 121 has no update case.
      case 120:
        playMusic(5, 0);
        this.stateFrames = 0;
        state += 1;
        stepRequested = 1;
        break;
      // Track end reached: the track plays once, the boat settles over 30 + 18 steps in states 131
      // and 132, then the drop-off scene starts.
      case 130:
        playMusic(6, 0);
        state += 1;
        stepRequested = 1;
        this.stateFrames = 0;
        break;
      case 131:
        this.stateFrames += 1;
        this.boat.vz += 8;
        if (this.boat.vz > 80) this.boat.vz = 80;
        this.boat.z += this.boat.vz;
        if (this.boat.z >= 0) { this.boat.z = 0; this.onGround = 1; }
        if (this.stateFrames == 30) {
          this.stateFrames = 0;
          state += 1;
          stepRequested = 1;
        }
        break;
      case 132:
        this.stateFrames += 1;
        this.boat.vz += 8;
        if (this.boat.vz > 80) this.boat.vz = 80;
        this.boat.z += this.boat.vz;
        if (this.boat.z >= 0) { this.boat.z = 0; this.onGround = 1; }
        if (this.stateFrames == 18) {
          state = 180;
          stepRequested = 1;
        }
        break;
      // Out of time: 140 and 141 lead to the game-over state 120 in the same tick.
      case 140:
        state += 1;
        stepRequested = 1;
        this.stateFrames = 0;
        break;
      case 141:
        state = 120;
        stepRequested = 1;
        break;
      // Health exhausted: the wreck flag is set, then a 10-step crash animation runs in state 151
      // before game over.
      case 150:
        this.finishFlag = 1;
        state += 1;
        stepRequested = 1;
        this.stateFrames = 0;
        break;
      case 151:
        this.stateFrames += 1;
        if (this.runMode == 0) {
          // Step mode has no pacing of its own, so these animation states sleep 20 ms per step to
          // stay visible.
          Thread.sleep(20L);
        }
        if (this.stateFrames == 10) {
          state = 120;
          stepRequested = 1;
        }
        break;
      // After a code-7 hit, state 161 plays 8 steps before taking 60 health. If any health
      // remains, state 162 plays 10 more steps and returns to the run with vx 0, vy 30 and vz -60.
      case 160:
        state += 1;
        stepRequested = 1;
        this.stateFrames = 0;
        break;
      case 161:
        this.stateFrames += 1;
        if (this.runMode == 0) {
          Thread.sleep(20L);
        }
        if (this.stateFrames == 8) {
          this.boat.health -= 60;
          if (this.boat.health < 0) this.boat.health = 0;
          if (this.boat.health > 0) {
            state += 1;
            this.stateFrames = 0;
            stepRequested = 1;
          } else {
            state = 120;
            stepRequested = 1;
          }
        }
        break;
      case 162:
        this.stateFrames += 1;
        if (this.runMode == 0) {
          Thread.sleep(20L);
        }
        if (this.stateFrames == 10) {
          this.boat.vx = 0;
          this.boat.vy = 30;
          this.boat.vz = -60;
          state = 103;
          stepRequested = 1;
        }
        break;
      // Pick-up scene setup: loads the portraits and scene images, picks the passenger and
      // destination, sets the time budget and fare, and counts the attempt.
      case 170:
      {
        int[] tileSet = { 
          0, 0, 0, 0, 0, 0, 0, 0, 0, 
          1, 1, 1, 1, 1, 1, 
          0, 0, 0, 
          1, 1, 1, 1, 
          0, 0, 0, 0, 0 };
        // Scene image 15, 16 or 17, chosen by shipTier/2.
        tileSet[(15 + this.shipTier / 2)] = 1;
        setTileSet(tileSet);

        playMusic(1, 100);
        this.metFlag = 0;
        this.dialogStage = 0;
        this.characterId = ((this.random.nextInt() >>> 1) % 4);
        this.dialogChoice = ((this.random.nextInt() >>> 1) % 4);
        // Adds 1–5 and wraps modulo 6, so the destination never equals shipTier. For example,
        // shipTier 4 plus 3+1 gives 8 % 6 = 2.
        this.partnerId = ((this.shipTier + (this.random.nextInt() >>> 1) % 5 + 1) % 6);
        // Level from the start and destination, minus 2 when the destination is higher. Start 4
        // and destination 2 give 18; start 1 and destination 5 give 4 + 5 - 2 = 7.
        this.levelIndex = (this.shipTier * 4 + this.partnerId);
        if (this.partnerId > this.shipTier) levelIndex -= 2;
        // For example, start 0 and destination 1 would give -1, which is raised to 0.
        if (this.levelIndex < 0) levelIndex = 0;
        int[] baseFares = { 3000, 3000, 3000, 3000, 3000, 
          3000, 3000, 3000, 3000, 3000, 
          3000, 3000, 3000, 3000, 3000, 
          3000, 3000, 3000, 3000, 3000, 
          3000, 3000, 3000, 3000 };

        int[] fareBonus = { 2000, 6500, 4500, 8400, 4400, 8500, 
          2100, 6500, 2000, 6800, 4200, 9200, 
          4100, 8900, 2300, 6600, 2100, 6400, 
          4100, 8000, 4300, 8700, 2100, 6300 };

        this.boat = new Boat(0, -32, 63);
        // Start and destination in the same pair (for example 2 and 3) means no river run. Health
        // 0, timer 100 and fare 100 are used, and state 173 goes straight to drop-off.
        if (this.shipTier / 2 == this.partnerId / 2) {
          this.boat.health = 0;
          this.timerCountdown = 100;
          this.fare = 100;
        } else {
          // For example, with 2 completed rides and 1 earlier ride on this level, the budget is
          // 3000 - 300 = 2700 steps.
          this.fareBase = (baseFares[this.levelIndex] - (this.completedCount + this.encounterCounts[this.levelIndex]) * 100);

          this.timerCountdown = this.fareBase;
          // The time budget never drops below 1000 steps however many rides have been completed.
          if (this.timerCountdown < 1000) this.timerCountdown = 1000;
          this.fare = (fareBonus[this.levelIndex] + (this.completedCount) * 100);

        }

        this.attemptCount += 1;
        this.chatFlag = 0;
        state += 1;
        redrawFlag = 2;
        this.stateFrames = 0;
        this.elapsedFrames = 0;
        stepRequested = 1;

        break;
      }
      // 16-step reveal wipe, drawn by renderFrame.
      case 171:
        this.stateFrames += 1;
        if (this.stateFrames == 16) {
          state += 1;
          this.stateFrames = 0;
          stepRequested = 1;
          redrawFlag = 2;
        }
        break;
      case 172:
        this.stateFrames += 1;
        this.elapsedFrames += 1;
        // The boat advances 2 px per step while right is held or chatFlag is set.
        if ((this.rightPressed >= 1) || (chatFlag == 1)) {
          // On the fourth attempt the passenger boards without a key press once the boat passes x
          // 50.
          if ((this.attemptCount == 4) && (this.boat.x > 50) && (this.metFlag == 0))
          {
            this.metFlag = 1;
            redrawFlag = 2;
          }
          this.boat.x += 2;
          // Past x 55 the passenger has been passed, and a change of stage requests a redraw of
          // the dialog box.
          if (this.boat.x > 55) {
            if (this.dialogStage == 1) redrawFlag = 2;
            this.dialogStage = 2;
          }
          else if (this.boat.x > 10) {
            if (this.dialogStage == 0) redrawFlag = 2;
            this.dialogStage = 1;
            // Unless the passenger has boarded, auto-driving stops past x 25, so the player must
            // choose while the greeting is shown.
            if ((this.metFlag == 0) && (this.boat.x > 25)) this.chatFlag = 0;
          }
          
        }
        // The boat can only shift within rows 60–64 of the scene.
        if (this.upPressed >= 1) {
          this.boat.y -= 1;
          if (this.boat.y < 60) this.boat.y = 60;
        }
        if (this.downPressed >= 1) {
          this.boat.y += 1;
          if (this.boat.y > 64) this.boat.y = 64;
        }
        
        
        // Fire or 5 before the greeting or after boarding starts auto-driving. During the greeting
        // (stage 1) it takes the passenger aboard instead.
        if  (((this.fireKeyPressed == 1) || (this.fivePressed == 1)) && 
          ((this.metFlag == 1) || (this.dialogStage == 0)))
        {
          this.chatFlag = 1;
        }
        if (((this.fireKeyPressed == 1) || (this.fivePressed == 1)) && 
          (this.dialogStage == 1) && (this.metFlag == 0)) {
          this.metFlag = 1;
          redrawFlag = 2;
        }
        // Past x 93 the scene closes with a wipe.
        if (this.boat.x > 93) {
          state += 1;
          redrawFlag = 2;
          this.stateFrames = 0;
          stepRequested = 1;
        }
        break;
      case 173:
        this.stateFrames += 1;
        this.elapsedFrames += 1;
        // After the 18-step wipe: boarded with the same pair goes to drop-off, boarded otherwise
        // starts the run, and not boarded starts another pick-up attempt.
        if (this.stateFrames == 18)
        {
          if (this.metFlag == 1) {
            if (this.shipTier / 2 == this.partnerId / 2) {
              state = 180;
              stepRequested = 1;
            }
            else {
              state = 101;
              stepRequested = 1;
            }
          }
          else {
            state = 170;
            stepRequested = 1;
          }
        }
        break;
      // Drop-off setup: loads the destination scene, turns run results into earnings and picks the
      // ending line set.
      case 180:
      {
        int[] tileSet = { 
          0, 0, 0, 0, 0, 0, 0, 0, 0, 
          1, 1, 1, 1, 1, 1, 
          0, 0, 0, 
          1, 1, 1, 1, 
          0, 0, 0, 0, 0 };
        tileSet[(15 + this.partnerId / 2)] = 1;
        setTileSet(tileSet);

        playMusic(1, 100);
        this.attemptCount = 0;

        // Same-pair rides are not counted against the level.
        if (shipTier / 2 != partnerId / 2)
          encounterCounts[levelIndex] += 1;

        // Earnings gain a third of the remaining time and 5 per health point, then scale by
        // fare/3000. For example, earned 200, timer 900 and health 40 give 700, and with fare 6500
        // that becomes 700×6500/3000 = 1516.
        earned += this.timerCountdown / 3;
        this.earned += this.boat.health * 5;
        this.earned = (this.earned * this.fare / 3000);
        // Par is what full health scored twice over plus half the time budget, at the same fare
        // scale. For example, maxHealth 100, fareBase 3000 and fare 6500 give 2200×6500/3000 =
        // 4766.
        int parEarnings = (this.boat.maxHealth * 7 + this.fareBase / 2) * this.fare / 3000;
        // Earnings in thirds of par choose the ending, capped at 2. Using the numbers above,
        // 1516/(4766/3) = 1516/1588 = 0.
        this.endingIndex = (this.earned / (parEarnings / 3));
        if (endingIndex > 2) this.endingIndex = 2;
        // Same-pair rides always pay 1 and use line set 0.
        if (shipTier / 2 == partnerId / 2) { this.earned = 1;
          this.endingIndex = 0;
        }
        // Replaces the boat with a new one for the scene, after its health has been used above.
        this.boat = new Boat(0, -48, 64);
        state += 1;
        redrawFlag = 2;
        stepRequested = 1;
        this.stateFrames = 0;
        break;
      }
      // 16-step reveal wipe.
      case 181:
        this.stateFrames += 1;
        if (this.stateFrames == 16) {
          state += 1;
          redrawFlag = 2;
          this.stateFrames = 0;
          stepRequested = 1;
        }
        break;
      // The boat sails in until x passes 25, then the thank-you message is shown.
      case 182:
        this.stateFrames += 1;
        if (this.upPressed >= 1) {
          this.boat.y -= 1;
          if (this.boat.y < 60) this.boat.y = 60;
        }
        if (this.downPressed >= 1) {
          this.boat.y += 1;
          if (this.boat.y > 64) this.boat.y = 64;
        }
        this.boat.x += 2;
        if (this.boat.x > 25) {
          state += 1;
          redrawFlag = 2;
          stepRequested = 1;
        }
        

        break;
      // Waits for fire or 5, then moves to the passenger's reply.
      case 183:
        this.stateFrames += 1;
        if ((this.fireKeyPressed != 1) && (this.fivePressed != 1)) break;
        this.tipPool = this.fare;
        state += 1;
        redrawFlag = 2;
        stepRequested = 1;
        this.keyCode = 0;
        // The fare goes straight into score; the earnings that 185 puts in
        // tipPool are counted into score a quarter at a time in 186 and 187.
        this.score += this.tipPool;
        this.tipPool = 0;
        break;
      // Holds the ending line set until fire or 5 is pressed.
      case 184:
        this.stateFrames += 1;
        // A quarter of the pool per step, at least 1 while more than 1 remains.
        int drain = this.tipPool / 4;
        if ((this.tipPool > 1) && (drain == 0)) drain = 1;
        this.tipPool -= drain;
        if ((this.fireKeyPressed != 1) && (this.fivePressed != 1)) break;
        state += 1;
        redrawFlag = 2;
        stepRequested = 1;
        this.keyCode = 0;
        break;
      // On fire or 5 the scaled run earnings enter the pool, and the earnings message is shown.
      case 185:
        this.stateFrames += 1;
        drain = this.tipPool / 4;
        if ((this.tipPool > 1) && (drain == 0)) drain = 1;
        this.tipPool -= drain;
        if ((this.fireKeyPressed != 1) && (this.fivePressed != 1)) break;
        // The pool pays out into score over states 186 and 187.
        this.tipPool += this.earned;
        state += 1;
        redrawFlag = 2;
        stepRequested = 1;
        this.keyCode = 0;
        break;
      // The boat sails off to x 95 while the pool drains into score. For example, 1516 pays 379,
      // then 284 and onward.
      case 186:
        this.stateFrames += 1;
        if (this.upPressed >= 1) {
          this.boat.y -= 1;
          if (this.boat.y < 60) this.boat.y = 60;
        }
        if (this.downPressed >= 1) {
          this.boat.y += 1;
          if (this.boat.y > 64) this.boat.y = 64;
        }
        // When the pool is down to 1, the drain is 0, so that last point waits for state 187.
        drain = this.tipPool / 4;
        if ((this.tipPool > 1) && (drain == 0)) drain = 1;
        this.tipPool -= drain;
        this.score += drain;
        this.boat.x += 2;
        if (this.boat.x > 95) {
          state += 1;
          redrawFlag = 2;
          this.stateFrames = 0;
          stepRequested = 1;
        }
        

        break;
      case 187:
        this.stateFrames += 1;
        // Keeps draining for 18 steps.
        drain = this.tipPool / 4;
        if ((this.tipPool > 1) && (drain == 0)) drain = 1;
        this.tipPool -= drain;
        this.score += drain;
        if (this.stateFrames != 18) break;
        // After 18 steps, what is left in tipPool is added to score.
        if (this.tipPool > 0) {
          this.score += this.tipPool;
          this.tipPool = 0;
        }
        // The ride is complete: the next pick-up starts from the destination, and a new best score
        // is saved.
        this.completedCount += 1;
        this.shipTier = this.partnerId;
        if (this.score > this.bestScore) this.bestScore = this.score;
        saveScore();
        state = 170;
        stepRequested = 1;
      }
    }
    catch (Exception e)
    {
      System.err.println(e);
    }

    // States where the right soft key and cancel interrupt play or a scene. Both stop music and
    // save the current state to resume later.
    if ((state == 102) || (state == 103) || (state == 121) || 
      (state == 131) || (state == 132) || (state == 141) || 
      (state == 151) || (state == 161) || (state == 162) || 
      (state == 171) || (state == 172) || (state == 173) || 
      (state == 181) || (state == 182) || (state == 183) || 
      (state == 184) || (state == 185) || (state == 186) || 
      (state == 187)) {
      // Right soft key: the pause menu, with its cursor on resume.
      if (selectPressed == 1) {
        resumeState = state;
        state = 20;
        pauseMenuIndex = 0;
        this.keyCode = 0;
        stopMusic();
      }
      // Cancel: the suspended state 40, which only cancel leaves.
      if (cancelPressed == 1) {
        resumeState = state;
        state = 40;
        this.keyCode = 0;
        stopMusic();
      }
    }
  }

  /**
   * Tiles a 24-px cell of menuSprite over the 120×160 logical screen. Both axes shift by tick%48/2
   * (0–23), so the pattern slides diagonally one pixel every 2 ticks and repeats every 48.
   */
  private void drawBackground(Graphics g) {
    for (int i = 0; i < 10; i++)
      for (int j = 0; j < 10; j++)
        drawSpriteScaled(g, menuSprite, i * 24 - this.tick % 48 / 2, j * 24 - 
          this.tick % 48 / 2, 0, 0, 24, 24);
  }

  /**
   * Draws up to 10 lines from offset, each centred on x 120, 25 px apart. An offset past the end
   * resets the scroll to the top.
   */
  private void drawTextList(Graphics g, String[] lines, int offset)
  {
    g.setFont(this.bigFont);
    g.setColor(0);
    if (offset < 0) offset = 0;
    if (offset > lines.length) {
      offset = 0;
      this.scrollIndex = 0;
    }
    for (int i = offset; (i < lines.length) && (i - offset <= 9); i++)
      g.drawString(lines[i], 120 - this.bigFont.stringWidth(lines[i]) / 2, 
        (i - offset) * 25 + 5, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the current state into backBuffer. A few states also change state here: the first load
   * (-1), the idle redirect from play screens and the game-over timeout. skipDraw is cleared so
   * run() may catch up again.
   */
  private void renderFrame()
  {
    try
    {
      this.skipDraw = 0;
      int x = 0; int y = 0;
      switch (state)
      {
      // First frame: releases MenuScreen.images, loads the dialog backdrop and hands control to
      // state 0.
      case -1:
        MenuScreen.images = null;
        System.gc();
        this.overlayImage = Image.createImage("/xjoy.png");
        state = 0;
        return;
      case 0:
        return;
      case 1:
        if (this.redrawFlag == 2) {
          // Title image 1 covers the whole 120×160 logical screen.
          drawSpriteScaled(this.backGraphics, this.tileImages[1], 0, 0, 0, 0, 120, 160);
          this.animFrame += 1;
          if (this.animFrame > 7) this.animFrame = 0;

          x = 0; y = 0;
        }
        return;
      case 2:
        // The title image is released once the menu is shown.
        this.tileImages[1] = null;
        drawBackground(this.backGraphics);
        drawNumber(this.bestScore, 0);
        drawSprite(this.menuSprite, 83, 91, 51, 0, 72, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 121, 51, 34, 36, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 151, 51, 17, 72, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 181, 0, 85, 50, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 211, 51, 68, 72, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 241, 51, 102, 72, 17, this.backGraphics);

        if (this.soundOn == 0) {
          drawSprite(this.menuSprite, 130, 121, 105, 34, 18, 18, this.backGraphics);
        }
        else {
          drawSprite(this.menuSprite, 130, 121, 88, 34, 16, 17, this.backGraphics);
        }
        // The cursor sits 30 px per item beside the labels and alternates between two 24-px frames
        // on each tick.
        drawSprite(this.menuSprite, 50, 91 + this.menuIndex * 30, this.tick % 2 * 24, 50, 24, 17, this.backGraphics);

        drawSprite(this.hudSprite, 0, 300, 0, 0, 42, 20, this.backGraphics);
        return;
      case 3:
        drawBackground(this.backGraphics);
        drawTextList(this.backGraphics, helpLines, this.scrollIndex);
        drawSprite(this.hudSprite, 198, 300, 42, 0, 42, 20, this.backGraphics);
        return;
      case 4:
        drawBackground(this.backGraphics);
        drawTextList(this.backGraphics, this.aboutLines, this.scrollIndex);
        drawSprite(this.hudSprite, 198, 300, 42, 0, 42, 20, this.backGraphics);
        return;
      case 20:
        drawBackground(this.backGraphics);
        drawSprite(this.menuSprite, 83, 91, 51, 85, 72, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 121, 51, 34, 36, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 151, 51, 17, 72, 17, this.backGraphics);

        drawSprite(this.menuSprite, 83, 181, 51, 51, 72, 17, this.backGraphics);

        if (this.soundOn == 0) {
          drawSprite(this.menuSprite, 130, 121, 105, 34, 18, 17, this.backGraphics);
        }
        else {
          drawSprite(this.menuSprite, 130, 121, 88, 34, 16, 17, this.backGraphics);
        }
        drawSprite(this.menuSprite, 50, 91 + this.pauseMenuIndex * 30, this.tick % 2 * 24, 50, 24, 17, this.backGraphics);

        drawSprite(this.hudSprite, 0, 300, 0, 0, 42, 20, this.backGraphics);
        return;
      case 40:
        drawBackground(this.backGraphics);
        drawSprite(this.tileImages[20], 53, 120, 0, 56, 120, 28, this.backGraphics);

        return;
      case 88:
        this.backGraphics.drawImage(this.overlayImage, 0, 0, 0);
        this.backGraphics.setClip(0, 0, 240, 320);
        this.backGraphics.setColor(16777215);
        this.backGraphics.setFont(this.bigFont);
        this.backGraphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee", 120, 80, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u6e38\u620f\u9891\u9053\u5e76\u9000", 120, 105, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u51fa\u6e38\u620f\u5417\uff1f", 120, 130, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        this.backGraphics.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 89:
        this.backGraphics.drawImage(this.overlayImage, 0, 0, 0);
        this.backGraphics.setClip(0, 0, 240, 320);
        this.backGraphics.setColor(16777215);
        this.backGraphics.setFont(this.bigFont);
        this.backGraphics.drawString("\u786e\u5b9a\u9000\u51fa", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        this.backGraphics.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 90:
        this.backGraphics.drawImage(this.overlayImage, 0, 0, 0);
        this.backGraphics.setClip(0, 0, 240, 320);
        this.backGraphics.setColor(16777215);
        this.backGraphics.setFont(this.bigFont);
        this.backGraphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 80, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 105, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("games.example", 120, 130, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        this.backGraphics.drawString("\u9000\u51fa", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 91:
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 240, 320);
        this.backGraphics.setClip(0, 0, 240, 320);
        this.backGraphics.setColor(16777215);
        this.backGraphics.setFont(this.bigFont);
        this.backGraphics.drawString("\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
        this.backGraphics.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        this.backGraphics.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 102:
      case 103:
      case 121:
      case 131:
      case 132:
      case 141:
      case 151:
      case 161:
      case 162:
        // If idleTimeout is false, play is abandoned to the main menu with music stopped.
        if (!this.idleTimeout) {
          this.resumeState = state;
          state = 2;
          this.menuIndex = 0;
          this.keyCode = 0;
          stopMusic();
          return;
        }if ((this.redrawFlag == 2) && (this.pausedFlag == 0) && 
          (this.pausedFlag == 1)) {
          System.out.println("a");
          for (int i = 0; i < 17; i++)
            for (int j = 0; j < 20; j++)
              if ((this.cameraX / 12 + i >= 0) && 
                (this.cameraX / 12 + i < 16) && 
                (this.cameraY / 12 + j >= 0) && 
                (this.cameraY / 12 + j < 600))
                drawSpriteScaled(this.backGraphics, this.tileImages[(2 + this.mapType)], i * 12 - this.cameraX % 12, j * 12 - 
                  this.cameraY % 12 + 12, this.tileMap[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] % 9 * 12, this.tileMap[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] / 9 * 12, 12, 12);
        }

        if (this.pausedFlag == 0) {
          if (this.scrollOffset > 16) {
            this.scrollOffset = 0;
          }
          // Water layer: a 9×11 grid of 16-px tiles shifted down by scrollOffset, with the row at
          // j = -1 covering the gap left at the top.
          for (int i = 0; i < 9; i++) {
            for (int j = -1; j < 10; j++) {
              drawSpriteScaled(this.backGraphics, this.tileImages[21], i * 16, this.scrollOffset + j * 16 + 8, 0, 0, 16, 16);
            }

          }

          this.scrollOffset += 1;

          // Map layer: 17×20 cells of 12 px, clipped to the 16 columns and 600 rows. Tile ids
          // index a 9-column sheet, so id 23 draws cell (23%9, 23/9) = (5, 2), which is source
          // (60, 24). Every cell is drawn 12 px down, below the panel.
          for (int i = 0; i < 17; i++)
            for (int j = 0; j < 20; j++)
              if ((this.cameraX / 12 + i >= 0) && 
                (this.cameraX / 12 + i < 16) && 
                (this.cameraY / 12 + j >= 0) && 
                (this.cameraY / 12 + j < 600)) {
                drawSpriteScaled(this.backGraphics, this.tileImages[(2 + this.mapType)], i * 12 - this.cameraX % 12, j * 12 - 
                  this.cameraY % 12 + 12, this.tileMap[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] % 9 * 12, this.tileMap[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] / 9 * 12, 12, 12);
              }
        }

        // Frames 121 and 151 draw the boat separately below. The state-161 animation steps a
        // sprite column every 2 steps, and 162 plays the same columns in reverse.
        if ((state != 121) && (state != 151)) {
          if (this.state == 161) {
            drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
              10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12, this.stateFrames / 2 * this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

          }
          else if (this.state == 162) {
            drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
              10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12, (9 - this.stateFrames) / 2 * this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

          }
          else
          {
            // The wake alternates only while the boat is on the water.
            if (this.boat.z == 0) {
              this.wavePhase = (this.wavePhase == 0 ? 1 : 0);
            }
            drawBoat();
          }
        }

        // Obstacles are drawn from the scan start to 64 px below the view and culled against the
        // 128-px view box.
        for (int k = this.obstacleScanStart; (k < this.obstacleCount) && 
          (this.obstacles[k].originY / 10 <= this.cameraY + 128 + 64); k++) {
          if ((this.obstacles[k].anchorX / 10 + this.obstacles[k].stepWidth / 2 > 
            this.cameraX) && 
            (this.obstacles[k].anchorX / 10 - this.obstacles[k].stepWidth / 2 < 
            this.cameraX + 128) && 
            (this.obstacles[k].anchorY / 10 + this.obstacles[k].stepHeight / 2 > 
            this.cameraY) && 
            (this.obstacles[k].anchorY / 10 - this.obstacles[k].stepHeight / 2 < this.cameraY + 128))
          {
            // A struck obstacle adds a 12×8 cell of image 8 at its ground position, while its body
            // is drawn raised by z.
            if (this.obstacles[k].phase == 1) {
              drawSpriteScaled(this.backGraphics, this.tileImages[8], this.obstacles[k].anchorX / 10 - this.cameraX - 8, this.obstacles[k].anchorY / 10 - this.cameraY - 8 + 12, 54, 12, 12, 8);
            }

            // Phase 2 obstacles are no longer drawn.
            if (this.obstacles[k].phase <= 1) {
              drawSpriteScaled(this.backGraphics, this.obstacleImage, this.obstacles[k].anchorX / 10 - this.cameraX - this.obstacles[k].stepWidth / 2, this.obstacles[k].anchorY / 10 - this.cameraY - this.obstacles[k].stepHeight + this.obstacles[k].z / 10 + 8, this.obstacles[k].offsetX, this.obstacles[k].offsetY, this.obstacles[k].stepWidth, this.obstacles[k].stepHeight);

            }

          }

        }

        // Top panel: the passenger portrait, then panel image 8 drawn at screen scale.
        drawSpriteScaled(this.backGraphics, this.tileImages[(9 + this.characterId)], 0, 0, 0, 0, 18, 18);

        drawSprite(this.tileImages[8], 36, 0, 0, 0, 144, 25, this.backGraphics);

        // Health bar up to 45 px wide. For example, half of maxHealth gives 22 px.
        drawSprite(this.tileImages[8], 60, 12, 0, 25, this.boat.health * 45 / this.boat.maxHealth, 3, this.backGraphics);

        // Time bar scaled to 3000 steps, so a budget of 3000 fills the 45 px exactly.
        drawSprite(this.tileImages[8], 130, 12, 45, 25, this.timerCountdown * 45 / 3000, 3, this.backGraphics);

        // Track-end and boat markers on a 120-px strip starting at x 38. For example, trackLength
        // 48000 puts the end marker at 38 + 48000×120/96000 = 98.
        drawSprite(this.tileImages[8], 38 + this.trackLength * 120 / 96000, 1, 90, 25, 1, 5, this.backGraphics);

        drawSprite(this.tileImages[8], 38 + this.boat.y * 120 / 96000, 1, 91, 25, 2, 5, this.backGraphics);

        // A boat in the air is drawn again after the obstacles so it appears above them.
        if ((this.boat.z < 0) && (this.boat.health > 0)) drawBoat();
        if (this.state == 151) {
          // Crash frames: (stateFrames-1)/2 goes from 0 to 4 over the 10 steps, showing columns
          // 0–3 and holding the last one.
          int[] series = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

          drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
            10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12, series[((this.stateFrames - 1) / 2)] * this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height * 2, 18, 23);

        }

        // The wreck sprite is shown only when the run ended by health loss.
        if ((this.state == 121) && (this.finishFlag == 1)) {
          drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
            10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12, this.boatTypes[this.boat.type].width * 3, this.boatTypes[this.boat.type].height * 2, 18, 23);

        }

        // Each splash uses sprite column phase/2 in 18-px steps.
        for (int l = 0; l < 10; l++) {
          if (this.splashes[l] != null) {
            drawSpriteScaled(this.backGraphics, this.tileImages[8], this.splashes[l].x / 10 - this.cameraX - 12, this.splashes[l].y / 10 - this.cameraY - 12 + 16, this.splashes[l].phase / 2 * 18, 15, 18, 18);
          }
        }

        // Game-over banner. The first frame records the time, and a frame 3 s later updates the
        // best score and returns to the main menu.
        if (this.state == 121) {
          this.backGraphics.setColor(0, 0, 0);

          this.backGraphics.fillRect(0, 88, 256, 80);

          this.backGraphics.setColor(255, 0, 0);

          this.backGraphics.drawLine(0, 88, 240, 88);

          this.backGraphics.drawLine(0, 168, 240, 168);
          drawSprite(this.tileImages[20], 53, 115, 0, 84, 120, 28, this.backGraphics);

          this.backGraphics.setColor(255, 0, 0);
          if (this.pauseStart != 0L) {
            if (System.currentTimeMillis() - this.pauseStart > 3000L) {
              if (this.score > this.bestScore) this.bestScore = this.score;
              state = 2;
              stepRequested = 1;
              this.keyCode = 0;
              stopMusic();
              this.pauseStart = 0L;
            }

          }
          else this.pauseStart = System.currentTimeMillis();
        }

        // Start banner during the countdown, and the finish banner during the settling states 131
        // and 132.
        if (this.state == 102) {
          drawSpriteScaled(this.backGraphics, this.tileImages[20], 14, 49, 0, 0, 60, 14);

        }
        if ((state == 131) || (state == 132)) {
          drawSpriteScaled(this.backGraphics, this.tileImages[20], 14, 49, 0, 14, 60, 14);

        }
        return;
      case 171:
      case 172:
      case 173:
        if (!this.idleTimeout) {
          this.resumeState = state;
          state = 2;
          this.menuIndex = 0;
          this.keyCode = 0;
          stopMusic();
          return;
        }if (this.redrawFlag == 2) {
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(0, 0, 240, 320);
        }
        if ((this.redrawFlag == 2) || (this.state == 171)) {
          drawSpriteScaled(this.backGraphics, this.tileImages[(15 + this.shipTier / 2)], 0, 30, 0, 0, 120, 60);
        }
        else {
          drawSpriteScaled(this.backGraphics, this.tileImages[(15 + this.shipTier / 2)], 0, 38, 0, 8, 120, 52);
        }

        drawNumber(this.score, 1);
        // Dialog box: a 4-px top, three 8-px middle rows and a 10-px bottom, followed by the fare
        // line.
        if ((redrawFlag == 2) && (dialogStage > 0)) {
          drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 0, 0, 0, 120, 4);
          for (int l = 0; l < 3; l++)
            drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 4 + l * 8, 0, 4, 120, 8);
          drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 26, 0, 12, 120, 10);
          this.backGraphics.setColor(0);

          drawText(this.backGraphics, new StringBuffer().append("\u8d39\u7528 ").append(this.fare).append("\u5757\u94b1").toString(), 30, 107);

          this.backGraphics.setColor(0, 0, 0);
        }
        if (this.redrawFlag == 2) {
          // Once aboard, the reply from dialogChoice is shown with portrait image 13.
          if (this.metFlag == 1) {
            drawSpriteScaled(this.backGraphics, this.tileImages[13], 3, 6, 1, 1, 22, 22);

            if (this.dialogChoice == 0) {
              drawText(this.backGraphics, "\u7f8e\u5973\u76f8\u6c42\uff0c\u6709\u4f55\u4e0d", 24, 1);
              drawText(this.backGraphics, "\u53ef\u3002\u8247\u597d\u770b\uff0c", 24, 11);
              drawText(this.backGraphics, "\u4eba\u66f4\u597d\u770b\uff01", 24, 21);
            }
            else if (this.dialogChoice == 1) {
              drawText(this.backGraphics, "\u8fd9\u4e8b\u597d\u8bf4\uff0c\u4f60\u5429\u5490", 24, 1);
              drawText(this.backGraphics, "\u6211\u7167\u529e\u3002\u60f3\u53bb\u54ea\uff1f", 24, 11);
              drawText(this.backGraphics, "\u95ed\u4e0a\u773c\u4e00\u4f1a\u5c31\u5230\u3002", 24, 21);
            }
            else if (this.dialogChoice == 2) {
              drawText(this.backGraphics, "\u80fd\u4e3a\u5c0f\u59d0\u4f60\u670d\u52a1\uff0c", 24, 1);
              drawText(this.backGraphics, "\u662f\u6211\u7684\u5149\u8363\u3002\u4e0a", 24, 11);
              drawText(this.backGraphics, "\u8247\u8bf7\u5c0f\u5fc3\u3002", 24, 21);
            }
            else if (this.dialogChoice == 3) {
              drawText(this.backGraphics, "\u4e0a\u4e86\u5feb\u8247\uff0c\u53ef\u8981", 24, 1);
              drawText(this.backGraphics, "\u5750\u7a33\u4e86\uff0c\u901f\u5ea6\u5feb\uff0c", 24, 11);
              drawText(this.backGraphics, "\u5f97\u591a\u52a0\u5c0f\u5fc3", 24, 21);
            }
          }
          else {
            if ((this.dialogStage == 1) || (this.dialogStage == 2)) {
              drawSpriteScaled(this.backGraphics, this.tileImages[(9 + this.characterId)], 3, 6, 1, 1, 22, 22);
            }

            // Greeting: the destination's line from commentLines and a fixed second line.
            if (this.dialogStage == 1) {
              drawText(this.backGraphics, commentLines[this.partnerId], 24, 1);
              drawText(this.backGraphics, "\u8fd9\u8247\u597d\u6f02\u4eae\u554a", 24, 11);
            }

            // Passed without stopping: the passenger's line set 3.
            if (this.dialogStage == 2) {
              drawText(this.backGraphics, dialogTable[this.characterId][3][0], 24, 1);
              drawText(this.backGraphics, dialogTable[this.characterId][3][1], 24, 11);
              drawText(this.backGraphics, dialogTable[this.characterId][3][2], 24, 21);
            }
          }
        }
        // The passenger stands on shore until boarded, switching to the second sprite row once
        // passed.
        if (this.metFlag == 0)
        {
          if (this.dialogStage < 2) {
            drawSpriteScaled(this.backGraphics, this.tileImages[19], 32, 41, this.characterId * 24, 0, 24, 27);
          }
          else {
            drawSpriteScaled(this.backGraphics, this.tileImages[19], 32, 41, this.characterId * 24, 27, 24, 27);
          }
        }

        // The boat bobs one pixel, switching every 6 steps.
        drawSpriteScaled(this.backGraphics, this.tileImages[18], this.boat.x, this.boat.y - this.stateFrames / 6 % 2 + 1 - 
          12, 0, 0, 45, 19);

        if (this.metFlag == 1) {
          // The passenger aboard is drawn with drawSprite in screen pixels, so the logical
          // position is doubled by hand.
          drawSprite(this.tileImages[19], this.boat.x * 2 + 3, (this.boat.y - 1 - 12 - this.stateFrames / 6 % 2) * 2, this.characterId * 48, 120, 48, 24, this.backGraphics);

        }

        // Reveal wipe: the black cover starts 16 screen px further right each step and shrinks by
        // 8.
        if (this.state == 171) {
          int coverWidth = 240 - this.stateFrames * 8;
          if (coverWidth < 0) coverWidth = 0;
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(this.stateFrames * 16, 0, coverWidth, 320);
        }

        // Closing wipe: the cover grows 16 screen px per step, filling the 240-px width by step
        // 15.
        if (this.state == 173) {
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(0, 0, this.stateFrames * 16, 320);
        }

        return;
      case 181:
      case 182:
      case 183:
      case 184:
      case 185:
      case 186:
      case 187:
        // Drop-off scene, drawn like the pick-up scene but with the destination image and the
        // reward messages.
        if (!this.idleTimeout) {
          this.resumeState = state;
          state = 2;
          this.menuIndex = 0;
          this.keyCode = 0;
          stopMusic();
          return;
        }if (this.redrawFlag == 2) {
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(0, 0, 240, 320);
        }
        if ((this.redrawFlag == 2) || (this.state == 181)) {
          drawSpriteScaled(this.backGraphics, this.tileImages[(15 + this.partnerId / 2)], 0, 30, 0, 0, 120, 60);
        }
        else {
          drawSpriteScaled(this.backGraphics, this.tileImages[(15 + this.partnerId / 2)], 0, 38, 0, 8, 120, 52);
        }
        this.backGraphics.setColor(0, 0, 0);
        // Clears a 36-px strip across the lower screen every frame.
        this.backGraphics.fillRect(0, 220, 240, 36);
        this.backGraphics.setColor(0);

        drawNumber(this.score, 1);
        if (redrawFlag == 2) {
          this.backGraphics.setColor(0, 0, 0);
          if ((this.state == 183) || (this.state == 184) || 
            (this.state == 185)) {
            drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 0, 0, 0, 120, 4);
            for (int l = 0; l < 3; l++)
              drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 4 + l * 8, 0, 4, 120, 8);
            drawSpriteScaled(this.backGraphics, this.tileImages[14], 0, 26, 0, 12, 120, 10);
          }
          if (this.state == 183) {
            drawSpriteScaled(this.backGraphics, this.tileImages[13], 3, 6, 1, 1, 22, 22);

            drawText(this.backGraphics, "\u592a\u597d\u4e86\uff0c\u589e\u52a0\u4e86", 24, 1);
            drawText(this.backGraphics, new StringBuffer(String.valueOf(this.fare)).append("\u53cb\u597d\u5ea6").toString(), 24, 11);
            drawText(this.backGraphics, "\u518d\u5728\u6d77\u8fb9\u901b\u901b\uff01", 28, 21);
          }
          if (this.state == 184) {
            drawSpriteScaled(this.backGraphics, this.tileImages[(9 + this.characterId)], 3, 6, 1, 1, 22, 22);

            drawText(this.backGraphics, dialogTable[this.characterId][this.endingIndex][0], 24, 1);
            drawText(this.backGraphics, dialogTable[this.characterId][this.endingIndex][1], 24, 11);
            drawText(this.backGraphics, dialogTable[this.characterId][this.endingIndex][2], 24, 21);
          }
          if (this.state == 185) {
            drawSpriteScaled(this.backGraphics, this.tileImages[(9 + this.characterId)], 3, 6, 1, 1, 22, 22);

            drawText(this.backGraphics, "\u5e05\u54e5", 24, 1);
            drawText(this.backGraphics, new StringBuffer("(").append(this.earned).append("\u53cb\u597d\u5ea6").toString(), 24, 11);
            drawText(this.backGraphics, "\u589e\u52a0)", 24, 21);
          }
        }

        // From state 183 on, the passenger is shown standing on shore.
        if (this.state >= 183) {
          drawSpriteScaled(this.backGraphics, this.tileImages[19], 32, 41, this.characterId * 24, 0, 24, 27);

        }

        drawSpriteScaled(this.backGraphics, this.tileImages[18], this.boat.x, this.boat.y - this.stateFrames / 6 % 2 + 1 - 
          12, 0, 0, 45, 19);

        // The passenger is drawn aboard only while the boat sails in.
        if (this.state == 182) {
          drawSprite(this.tileImages[19], this.boat.x * 2 + 3, (this.boat.y - 1 - 12 - this.stateFrames / 6 % 2) * 2, this.characterId * 48, 120, 48, 24, this.backGraphics);

        }

        if (this.state == 181) {
          int coverWidth = 240 - this.stateFrames * 8;
          if (coverWidth < 0) coverWidth = 0;
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(this.stateFrames * 16, 0, coverWidth, 320);
        }

        if (this.state == 187) {
          this.backGraphics.setColor(0, 0, 0);
          this.backGraphics.fillRect(0, 0, this.stateFrames * 16, 320);
        }

        return;
      }

      return;
    }
    catch (Exception e)
    {
      System.err.println(e);
    }
  }

  /**
   * Plays /snd/<id>.mid. Loop 100 repeats forever and any other value plays once.
   */
  private void playMusic(int id, int loop)
    {
    // Stopping first always closes the old player, so a new one is built for each track.
    stopMusic();
    try {
      if (this.player == null) {
        this.player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/snd/").append(id).append(".mid").toString()), 
          "audio/midi");

        this.player.realize();
        this.player.prefetch();
        this.player.addPlayerListener(new PlayerListener() {
          public final void playerUpdate(Player player, String event, Object eventData) {
          }
        });
      }

      this.volumeControl = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
      if (this.volumeControl != null) this.volumeControl.setLevel(100);

      // setLoopCount(-1) is the MMAPI value for endless looping.
      if (loop == 100) this.player.setLoopCount(-1);
      // The id is recorded even when sound is off, so resuming or toggling sound can refer to the
      // last track.
      this.musicId = id;
      synchronized (this.player) {
        // After prefetch the player is past UNREALIZED, so it starts unless sound is off.
        if (this.player.getState() != Player.UNREALIZED) {
          // Sound off: the player is prepared but never started.
          if (this.soundOn == 0) {
            return;
          }
          this.player.start();
          Thread.yield();
        }
      }
    } catch (Exception e) {
      System.out.println(id);
      e.printStackTrace();
    }
  }

  /**
   * Fully releases the player. null marks that none exists, and playMusic relies on that to create
   * a new one.
   */
  private void stopMusic()
  {
    try {
      if (this.player == null) return;
      this.player.stop();
      this.player.deallocate();
      this.player.close();
      this.player = null;
      Thread.yield();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Unloads images whose flag is 0 and loads those whose flag is 1
  private void setTileSet(int[] idList)
  {
    // Releases no-longer-wanted images before loading new ones, so the two sets are not held in
    // memory together.
    for (int i = 0; i < 27; i++)
      if ((idList[i] == 0) && (this.imageLoaded[i] == 1)) unloadTileImage(i);
    for (int i = 0; i < 27; i++)
      if ((idList[i] == 1) && (this.imageLoaded[i] == 0)) loadTileImage(i);
    System.gc();
  }

  private void loadTileImage(int id) {
    if (this.imageLoaded[id] == 1) return;
    try {
      this.tileImages[id] = Image.createImage(new StringBuffer().append("/Image/").append(id).append(".png").toString());
      // The flag is set only after a successful load, so a failed image is tried again on the next
      // setTileSet.
      this.imageLoaded[id] = 1;
      System.gc();
    } catch (IOException e) {
      System.err.println(e);
    } catch (OutOfMemoryError e) {
      System.err.println(e);
    }
  }

  private void unloadTileImage(int id)
  {
    if (this.imageLoaded[id] == 0) return;
    this.tileImages[id] = null;
    this.imageLoaded[id] = 0;
    System.gc();
  }

  /**
   * Draws num as right-aligned digits. Style 0 is the small best-score display on the menu: the
   * label at (10, 10), 8-px digits 9 px apart. Style 1 is the larger scene display: the label at
   * (8, 190), 10-px digits 11 px apart.
   */
  private void drawNumber(int num, int style)
  {
    int place = 0; int digit = 0;

    if (style == 0) {
      drawSprite(this.scoreImage, 10, 10, 0, 10, 90, 13, this.backGraphics);

      // Zero is drawn explicitly because the digit loop draws nothing for 0. A negative number
      // draws only the label.
      if (num == 0) {
        drawSprite(this.scoreImage, 230, 10, 0, 0, 8, 10, this.backGraphics);
        return;
      }
      place = 0;
      // Lowest digit first at x 230, each higher place one step left. For example, 305 draws 5 at
      // 230, 0 at 221 and 3 at 212.
      while (num > 0) {
        digit = num % 10;
        drawSprite(this.scoreImage, 230 - place * 9, 10, digit * 8, 0, 8, 10, this.backGraphics);
        num /= 10;
        place++;
      }
    } else if (style == 1) {
      drawSprite(this.scoreImage, 8, 190, 0, 36, 90, 17, this.backGraphics);

      if (num == 0) {
        drawSprite(this.scoreImage, 230, 191, 0, 23, 10, 13, this.backGraphics);
        return;
      }
      place = 0;
      while (num > 0) {
        digit = num % 10;
        drawSprite(this.scoreImage, 230 - place * 11, 191, digit * 10, 23, 10, 13, this.backGraphics);
        num /= 10;
        place++;
      }
    }
  }

  /**
   * Opens without creating. Only RecordStoreNotFoundException reports absence, so any other
   * failure still returns true. On success the store is left open in recordStore for the caller.
   */
  private boolean recordExists(String name)
  {
    boolean exists = true;
    try {
      this.recordStore = RecordStore.openRecordStore(name, false);
    }
    catch (RecordStoreNotFoundException e) {
      exists = false;
    }
    catch (Exception e) {
    }
    return exists;
  }

  /**
   * Appends the value as bytes in the default encoding. In a new store, this first record gets RMS
   * id 1, which readScore and saveScore use.
   */
  private void addRecord(String value)
  {
    byte[] buf = value.getBytes();
    try
    {
      this.recordStore.addRecord(buf, 0, buf.length);
      System.out.println(new StringBuffer().append("add rescore:").append(value).toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Overwrites record id with the value's bytes. Failures are printed and ignored.
   */
  private void updateRecord(int id, String value)
  {
    byte[] buf = value.getBytes();
    try
    {
      this.recordStore.setRecord(id, buf, 0, buf.length);
      System.out.println(new StringBuffer().append("update back:").append(value).toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * If the record cannot be read or parsed, bestScore stays unchanged.
   */
  private void readScore(int id) {
    try
    {
      String msg = new String(this.recordStore.getRecord(id));
      this.bestScore = Integer.parseInt(msg);
    } catch (Exception e) {
    }
  }

  /**
   * Opens the existing store only. If it is missing, the exception is printed and nothing is
   * saved.
   */
  private void saveScore() {
    try {
      this.recordStore = RecordStore.openRecordStore("loveriver_db", false);
      updateRecord(1, String.valueOf(this.bestScore));
      this.recordStore.closeRecordStore();
      this.recordStore = null;
      System.gc();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs at startup. It creates the store holding the current bestScore, which is 0 then, or else
   * reads record 1 into bestScore.
   */
  private void loadScore() {
    if (!recordExists("loveriver_db")) {
      try {
        this.recordStore = RecordStore.openRecordStore("loveriver_db", true);
        if (this.recordStore != null) {
          addRecord(String.valueOf(this.bestScore));
        }
        this.recordStore.closeRecordStore();
        System.gc();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        readScore(1);
        this.recordStore.closeRecordStore();
        this.recordStore = null;
        System.gc();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The first draw is the hull at water level from column offsetX + 3×width, ignoring z and
   * bumpFlag. A second draw then shows the boat at its height.
   */
  private void drawBoat() {
    drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
      10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + 12, this.boatTypes[this.boat.type].offsetX + this.boatTypes[this.boat.type].width * 3, this.boatTypes[this.boat.type].offsetY, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

    // Hull sprite columns: offsetX+width for left, +2*width for right, offsetX for straight and
    // +3*width for the water-level draw.
    if (this.leftPressed >= 1) {
      // Prints the hull's screen x to standard output each frame while turning.
      System.out.println(new StringBuffer().append("gkey_left ->").append(this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2).toString());
      drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
        10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12 - this.bumpFlag * this.stateFrames % 2, this.boatTypes[this.boat.type].offsetX + this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].offsetY, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

    }
    else if (this.rightPressed >= 1) {
      System.out.println(new StringBuffer().append("gkey_right ->").append(this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2).toString());
      drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
        10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12 - this.bumpFlag * this.stateFrames % 2, this.boatTypes[this.boat.type].offsetX + this.boatTypes[this.boat.type].width * 2, this.boatTypes[this.boat.type].offsetY, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

    }
    else
    {
      // The wake (53×24, offset 13 px left) appears only at water level and not on the landing
      // step.
      if ((this.boat.z == 0) && (this.landedFlag == 0)) {
        drawSpriteScaled(this.backGraphics, this.tileImages[(22 + this.wavePhase)], this.boat.x / 10 - this.cameraX - 13, this.boat.y / 10 - this.cameraY - 6 + this.boat.z / 10 + 15 - this.bumpFlag * this.stateFrames % 2, 0, 0, 53, 24);
      }

      drawSpriteScaled(this.backGraphics, this.tileImages[0], this.boat.x / 10 - this.cameraX - this.boatTypes[this.boat.type].width / 2, this.boat.y / 
        10 - this.cameraY - this.boatTypes[this.boat.type].height / 2 + this.boat.z / 10 + 12 - this.bumpFlag * this.stateFrames % 2, this.boatTypes[this.boat.type].offsetX, this.boatTypes[this.boat.type].offsetY, this.boatTypes[this.boat.type].width, this.boatTypes[this.boat.type].height);

    }
  }

  // Draws a clipped region of an image in screen pixel coordinates
  private static void drawSprite(Image img, int dstX, int dstY, int srcX, int srcY, int w, int h, Graphics g)
  {
    // Skips regions whose destination corner lies right of or below the screen, or more than 100
    // px left of or 70 px above it.
    if ((dstX >= 240) || (dstY >= 320) || (dstX <= -100) || (dstY <= -70)) return;
    // Places the image so the source rectangle lands on the destination, with the clip limiting
    // output to w×h. For example, src (24, 0) at dst (10, 10) draws the image at (-14, 10).
    int dx = dstX - srcX;
    int dy = dstY - srcY;

    g.setClip(dstX, dstY, w, h);
    g.drawImage(img, dx, dy, 0);

    // Restores the full-screen clip that the other drawing code assumes.
    g.setClip(0, 0, 240, 320);
  }

  /**
   * When the canvas is hidden, music stops and any play or scene state is parked in state 40 until
   * cancel is pressed.
   */
  public final void hideNotify() {
    stopMusic();
    if ((state == 102) || (state == 103) || (state == 121) || 
      (state == 131) || (state == 132) || (state == 141) || 
      (state == 151) || (state == 161) || (state == 162) || 
      (state == 171) || (state == 172) || (state == 173) || 
      (state == 181) || (state == 182) || (state == 183) || 
      (state == 184) || (state == 185) || (state == 186) || 
      (state == 187)) {
      resumeState = state;
      state = 40;
      this.keyCode = 0;
    }
  }

  /**
   * When the canvas becomes visible, the same parking happens. Music stays off until state 40 is
   * left, which replays musicId.
   */
  public final void showNotify() {
    stopMusic();
    if ((state == 102) || (state == 103) || (state == 121) || 
      (state == 131) || (state == 132) || (state == 141) || 
      (state == 151) || (state == 161) || (state == 162) || 
      (state == 171) || (state == 172) || (state == 173) || 
      (state == 181) || (state == 182) || (state == 183) || 
      (state == 184) || (state == 185) || (state == 186) || 
      (state == 187)) {
      resumeState = state;
      state = 40;
      this.keyCode = 0;
    }
  }

  /**
   * Reads /<level>.dat: a map-type byte, 100×16 tile bytes, an obstacle count, and then for each
   * obstacle a type byte, an x byte and a y short in tiles. A read error is printed and leaves
   * whatever was loaded so far.
   */
  private void loadLevel(int level)
  {
    try
    {
      DataInputStream istream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(level).append(".dat").toString()));
      int i = 0; int j = 0;

      this.mapType = istream.read();
      // The 100-row map is repeated six times to fill the 600-row track
      for (i = 0; i < 100; i++)
        for (j = 0; j < 16; j++) {
          this.tileMap[i][j] = istream.readByte();
          this.tileMap[(i + 100)][j] = this.tileMap[i][j];
          this.tileMap[(i + 200)][j] = this.tileMap[i][j];
          this.tileMap[(i + 300)][j] = this.tileMap[i][j];
          this.tileMap[(i + 400)][j] = this.tileMap[i][j];
          this.tileMap[(i + 500)][j] = this.tileMap[i][j];
        }
      // Each obstacle is copied into the five later 100-row repeats, 12000 boat units (100 rows ×
      // 120) further down. With 5 obstacles, copy j of obstacle i sits at index i + 5j, for 30 in
      // all.
      this.obstacleCount = istream.readShort();
      this.spawnData = new int[this.obstacleCount * 6][3];
      for (i = 0; i < this.obstacleCount; i++) {
        // Types are stored one higher in the file. Tile positions times 120 give boat units, which
        // are 12 px × 10.
        this.spawnData[i][0] = (istream.read() - 1);
        this.spawnData[i][1] = (istream.read() * 120);
        this.spawnData[i][2] = (istream.readShort() * 120);
        for (j = 1; j < 6; j++) {
          this.spawnData[(i + this.obstacleCount * j)][0] = this.spawnData[i][0];
          this.spawnData[(i + this.obstacleCount * j)][1] = this.spawnData[i][1];
          this.spawnData[(i + this.obstacleCount * j)][2] = (this.spawnData[i][2] + 12000 * j);
        }
      }

      this.obstacleCount *= 6;
      this.obstacles = new Actor[this.obstacleCount];
      for (i = 0; i < this.obstacleCount; i++)
        this.obstacles[i] = new Actor(this.spawnData[i][0], this.spawnData[i][1], this.spawnData[i][2], this.mapType);

      istream.close();
      System.gc();
    }
    catch (Exception e) {
      System.err.println(e);
    }
  }

  // Draws in 120x160 logical coordinates, doubled to screen pixels
  private static void drawSpriteScaled(Graphics g, Image src, int dstX, int dstY, int srcX, int srcY, int w, int h)
  {
    // Culls in logical units against the 120×160 screen, with the same margins as drawSprite.
    if ((dstX >= 120) || (dstY >= 160) || (dstX <= -100) || (dstY <= -70)) return;
    // Source coordinates are doubled too, so source images hold their art at twice the logical
    // size. For example, src x 24 with w 12 shows image pixels 48–71.
    int dx = (dstX - srcX) * 2;
    int dy = (dstY - srcY) * 2;

    g.setClip(dstX * 2, dstY * 2, w * 2, h * 2);
    g.drawImage(src, dx, dy, 0);

    g.setClip(0, 0, 240, 320);
  }

  /**
   * Anchor 0 is treated as TOP|LEFT by MIDP, so (x, y) is the text's top-left corner in logical
   * units.
   */
  private void drawText(Graphics g, String str, int x, int y) {
    g.drawString(str, x * 2, y * 2 + this.textOffsetY, 0);
  }


  /**
   * Fields are prepared in dependency order: arrays first, then initGame, which fills them, and
   * finally the game thread, which needs all of them.
   */
  public RiverGameCanvas() {

    this.boats = new Boat[this.maxBoats];
    this.boatTypes = new Hitbox[this.boatTypeCount];
    this.splashes = new Position[10];
    this.tileMap = new byte[600][16];

    // One 81-entry table per map type, indexed by tile id in the 9×9 tile sheet. The values are
    // the codes read in state 103.
    this.tileCollision = new int[][] { { 
      0, 0, 0, 0, 0, 0, 8, 9, 9, 
      0, 0, 0, 0, 0, 0, 8, 9, 9, 
      0, 0, 0, 0, 0, 0, 8, 9, 9, 
      0, 0, 0, 0, 2, 0, 0, 9, 9, 
      0, 0, 0, 8, 3, 1, 1, 9, 9, 
      0, 7, 0, 0, 0, 8, 8, 9, 9, 
      0, 0, 0, 0, 0, 8, 8, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 
      0, 0, 0, 5, 5, 5, 5, 9, 9, 
      2, 3, 8, 0, 0, 0, 0, 9, 9, 
      0, 0, 0, 1, 1, 8, 8, 9, 9, 
      0, 7, 0, 0, 0, 8, 8, 9, 9, 
      0, 0, 0, 0, 0, 8, 8, 9, 9, 
      5, 0, 0, 5, 0, 8, 8, 0, 0, 
      5, 0, 0, 5, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 
      4, 5, 4, 8, 0, 4, 4, 9, 9, 
      2, 3, 8, 0, 0, 4, 4, 9, 9, 
      4, 4, 4, 0, 0, 4, 4, 9, 9, 
      4, 7, 4, 4, 4, 0, 0, 9, 9, 
      4, 4, 4, 4, 4, 1, 1, 9, 9, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 0 } };

    // Help text shown by state 3, one centred line per entry.
    this.helpLines = new String[] { 
      "", "\u64cd\u4f5c\u8bf4\u660e", "", "\u5de6\u8f6f\u952e:\u786e\u5b9a", "\u83dc\u5355,", 
      "\u53f3\u8f6f\u952e\uff1a\u6682\u505c", "\u8fd4\u56de\uff0c\u5bfc\u822a\u952e", "\u5de6/\u6570\u5b57\u952e4\uff1a", "\u5411\u5de6\u8d70\uff0c\u5bfc\u822a", 
      "\u952e\u53f3/\u6570\u5b57\u952e6:", "\u5411\u53f3\u8d70\uff0c\u6570\u5b57", "\u952e5/\u786e\u5b9a\u952e\uff1a", "\u629b\u951a" };

    // About text shown by state 4.
    this.aboutLines = new String[] { 
      "\u5173\u4e8e\u6e38\u620f", "\u793a\u4f8b\u6e38\u620f\u5f00\u53d1", "\u5de5\u4f5c\u5ba4", 
      "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", 
      "support@gam", "e.example" };

    this.needsRepaint = false;
    this.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    System.out.println("000000000000000");
    // backGraphics must exist before the thread starts, because the first render draws into it.
    this.backGraphics = this.backBuffer.getGraphics();
    this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Needs backGraphics and the sized arrays, and loads the best score before any state saves it.
    initGame();
    this.thread = new Thread(this);
    // The game thread starts last, once every field it reads has been set.
    this.thread.start();
    System.out.println("111111111111");
  }
}
