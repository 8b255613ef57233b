/*
 * Runs the whole game on one Canvas. The constructor starts a thread that calls repaint() about
 * every 100 ms, and each paint() latches this frame's keys, runs updateState() (which both updates
 * and draws the current gameState), then settles a deferred music restart. Resources are read
 * through one shared DataInputStream: loadConfig() reads the file list and the section table,
 * loadNextSection() then makes a group of sprite sets and sounds resident one section per call,
 * and the level loaders read map, tiles and scene in small steps so the loading bar keeps
 * redrawing. During play, visible tiles are painted into a 136 by 128 wrapping buffer copied to
 * the screen in up to four pieces, while a nibble-packed collision layer and a seven-slot slope
 * cache answer ground queries for GameObject. Menus are rows of menuDefs turned into menuItems by
 * enterMenu() with a five-entry back stack, progress is a 512-byte record, and sounds are
 * javax.microedition.media Players kept one per sound slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the frame loop on its own thread with this
 * canvas as the target.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; run() calls its destroyApp(true) once the loop ends.
     */
    public static GloftSUUP midlet;
    /**
     * Graphics of the paint() call in progress. It is reassigned every frame, and every drawing
     * helper in this class writes through it, so they rely on being reached from paint().
     */
    public static Graphics screenGraphics;
    /**
     * Value handled by the switch in updateState(), 0 to 25. Changed through setState(), which
     * also clears keys, forces a menu redraw and stops sound when entering 21.
     */
    public static int gameState;
    /**
     * Counts paint() calls. State 21 subtracts one per frame again, so it stands still while the
     * pause menu is open; blinking (frameCount % 10 < 5) and the deferred music delay read it.
     */
    public static int frameCount;
    /**
     * game loop must stop when it's false
     */
    public static boolean running = true;
    /**
     * current time in milliseconds
     */
    public static long now;
    /**
     * Time the current frame started; run() spins until now is 100 ms past it.
     */
    public static long lastFrameTime;
    /**
     * true while the application is hidden
     */
    public static boolean paused = false;
    /**
     * set of flags indicating portions of the HUD that require redraw
     */
    public static int redrawFlags;
    /**
     * Three HUD animation objects created by initHudSprites(); drawHud() calls animate on each of
     * them, so they have to exist before any HUD is drawn.
     */
    public static GameObject[] hudSprites;
    /**
     * Frame passed when drawing the stats[1] icon under HUD bit 2.
     */
    public static int hudFrame;
    /**
     * five setup values for each of the 3 HUD sprites
     */
    public static int[] hudLayout = {3, 26, 0, 3, 0, 3, 27, 1, 80, 0, 3, 0, 2, 84, 145};
    /**
     * horizontal camera position
     */
    public static int cameraX;
    /**
     * vertical camera position
     */
    public static int cameraY;
    /**
     * wrapping buffer the visible tiles are drawn on
     */
    public static Image tileBuffer;
    /**
     * Graphics of tileBuffer used by redrawTileRect(); both are created together in level load
     * step 0 and set to null by freeLevel().
     */
    public static Graphics tileBufferGraphics;
    /**
     * One tile image per map layer, indexed like layerIds; loadTiles() fills a layer only when a
     * /Tile entry index equals its id, and redrawTileRect() reads layer 0.
     */
    public static Image[] tileSets;
    /**
     * number of tile columns in each tile set image
     */
    public static int[] tileColumns;
    /**
     * layer 0 holds tile indices, layer 1 holds collision types packed two per byte
     */
    public static byte[][] tileMaps;
    /**
     * should full map be redrawn?
     */
    boolean tileDirty;
    /**
     * Number of layers in the level's /Map entry; every per-layer array and tileSets is sized by
     * it.
     */
    int layerCount;
    /**
     * Layer widths in tiles; layer 0 is used for drawing and layer 1 for collision.
     */
    static int[] mapWidths;
    /**
     * Layer heights in tiles, indexed like mapWidths.
     */
    static int[] mapHeights;
    /**
     * Layer widths in pixels (tiles times 8), used to clamp the camera and to bound
     * getTileTypeAt().
     */
    static int[] mapPixelWidths;
    /**
     * Layer heights in pixels (tiles times 8).
     */
    static int[] mapPixelHeights;
    /**
     * Id byte read for each layer; findLayer() turns a /Tile entry index into the layer carrying
     * that id.
     */
    static int[] layerIds;
    /**
     * Step of updateLoading(): startLoading() sets 1, steps 1 to 4 each advance by one per call,
     * and step 5 reports completion.
     */
    static int loadStep;
    public static byte tileMode;
    /**
     * used to save/restore the player state for level respawn
     */
    public static int[] savedState = new int[11];
    /**
     * Start values for a fresh level: index 3 is copied to stats[1], index 4 to stats[0] and index
     * 5 to stats[2]. The difficulty and bonus-level choices set it, and state 23 carries the
     * finished level's values over.
     */
    public static int[] defaultState = new int[11];
    /**
     * First tile column currently painted in tileBuffer; updateVisibleTiles() compares this range
     * with the camera to draw only newly exposed strips.
     */
    public static int tileColStart;
    /**
     * Last painted tile column, inclusive.
     */
    public static int tileColEnd;
    /**
     * First painted tile row.
     */
    public static int tileRowStart;
    /**
     * Last painted tile row, inclusive.
     */
    public static int tileRowEnd;
    /**
     * Cached list of moving sprites the player can stand on.
     */
    static GameObject[] activeSprites = new GameObject[7];
    /**
     * X1,Y1,X2,Y2 and block type for each cached sprite
     */
    int[] slopeData = new int[35];
    /**
     * specifies on which side of the slope the player is
     */
    boolean leftSide;
    /**
     * Frames counted in state 16 after loading reaches 100 percent; play starts at 10. A finished
     * menu load resets it to 0.
     */
    public static int menuFrame = 0;
    /**
     * Level-end countdown for state 22: set to 64 on its first frame, state 23 follows when it
     * reaches 0. enterLevel() and freeLevel() reset it.
     */
    public static int fadeTimer = 0;
    /**
     * selected level
     */
    public static int levelIndex;
    /**
     * Set when a level starts; the next frame of state 17 plays sound 8 and clears it.
     */
    public static boolean loadingDone;
    /**
     * Per-state timer: a frame counter in states 2, 12 and 22, a millisecond timestamp in states
     * 3, 4 and 5.
     */
    long stateTimer;
    /**
     * left, top, right, bottom of the area in which objects are updated
     */
    static int[] cullRect = new int[4];
    /**
     * Point the camera centres on. updateCamera() aims the camera at (canvasOffsetX - 64,
     * canvasOffsetY - 58) and writes the position it reached back here.
     */
    int canvasOffsetX = 64;
    /**
     * Vertical part of the centre point, 58 pixels below the camera's top.
     */
    int canvasOffsetY = 58;
    /**
     * Shake offset added to the camera when tiles are drawn; updateShake() flips its sign each
     * frame and zeroes it when shakeTimer ends.
     */
    public static int screenShakeX = 0;
    /**
     * Vertical shake offset, handled like screenShakeX.
     */
    public static int screenShakeY = 0;
    /**
     * Frames of shake left; updateShake() decrements it once per paint().
     */
    public static int shakeTimer;
    /**
     * Object whose speed widens the camera step limit. updateCamera() falls back to the player
     * when it is null and clears it afterwards, so a caller's choice lasts one call.
     */
    public static GameObject cameraTarget;
    /**
     * Passed as the smooth argument of updateCamera() in state 17 and set back to true every
     * frame; setFlags(..., false) makes the next frame jump instead of easing.
     */
    static boolean cameraSnap = true;
    /**
     * While set, the horizontal camera step limit is 10 lower; state 17 clears it every frame.
     */
    static boolean cameraBoost = false;
    /**
     * Base camera step in pixels per frame, added to the target's speed in updateCamera().
     */
    static int cameraSpeed = 6;
    /**
     * Step of updateSplashLoad() and updateMenuLoad(); prepareLoading() and resetProgress() set it
     * to 1, and 100 is the finishing step.
     */
    static int loaderPhase;
    /**
     * state to switch to once loading is done
     */
    static int loadNext;
    /**
     * state that started the loading
     */
    static int loadSource;
    /**
     * Length byte that starts /Config.
     */
    static int configSize;
    /**
     * Bytes read from the start of /Config; loadMap() uses configBytes[level] as the /Map entry
     * index of a level.
     */
    static byte[] configBytes;
    /**
     * names of the resource files
     */
    static String[] fileNames;
    /**
     * Size of each resource file, used as the end of the last section stored in that file.
     */
    static int[] fileSizes;
    /**
     * four values per section: type and flags, groups, file index and language mask, offset
     */
    static int[] sectionTable;
    /**
     * Number of sections in sectionTable. In the first value, the low byte is 0 for the first part
     * of a sprite set, 1 for a further part of the same set, 2 for a sound, and bit 0x100 marks
     * the section as resident. The second value holds one bit per loading group (bit g for group
     * g) plus 0x2000 for an image cache; the third has the file index in its low 16 bits and, from
     * bit 16 up, one bit per language, none meaning every language.
     */
    static int sectionCount;
    /**
     * One byte per entry from /Mi. While loading sprite set 15, entry i is cached when its byte
     * shares a bit with the scene mask, with palette 1 as well when bit 8 is set.
     */
    public static byte[] mediaBytes;
    /**
     * Strings of the current language, indexed by the text ids stored in menuDefs and used by all
     * the drawing code.
     */
    public static String[] texts;
    /**
     * 35 slots filled in section order: the n-th section of type 0 loads into slot n.
     */
    static SpriteSet[] spriteSets;
    /**
     * -1 until one is chosen. It is saved in the progress record, picks the /Text entry and
     * selects bit 16 + language in a section's third value.
     */
    public static short language = -1;
    /**
     * Index of the resource file open on dataStream, -1 when none; loadSectionData() reopens only
     * when a section lies in another file.
     */
    static int currentFile = -1;
    /**
     * 0 makes the next loadNextSection() call the freeing pass; otherwise it is one more than the
     * entry where the search resumes. closeStream() resets it to 0, and the starting value 1 lets
     * loadConfig() load group 0 without a freeing pass.
     */
    static int sectionCursor = 1;
    /**
     * Read position inside the open file, so readSection() can skip forward to a section's offset.
     */
    static int fileOffset = 0;
    /**
     * Sprite slot the section scan has reached; counts type 0 entries.
     */
    static int spriteIndex = 0;
    /**
     * Sound slot the section scan has reached; counts type 2 entries.
     */
    static int soundIndex = 0;
    /**
     * Loading percentage shown by drawProgressBar(); loaders may push it past 100 and the bar
     * clamps it.
     */
    static int progress;
    /**
     * Step of updateLoadProgress(). resetProgress() sets 1 and the steps run 1, 0, 3, 6, 5, 4, 2,
     * 7, 8.
     */
    static int levelLoadStep;
    /**
     * State 11 progress: 1 reads the new language's texts, 2 reloads group 1, 3 waits for the bar.
     */
    static int langState;
    /**
     * First byte of the level's /Scene entry; hasFire() tests bit 1, hasSecondaryFlag() bit 2 and
     * getSceneMask() the low four bits.
     */
    static int sceneFlags;
    /**
     * Step of loadMap(), started at 1 by startMapLoad().
     */
    static int mapState;
    /**
     * Step of loadTiles(), started at 1 by startTileLoad().
     */
    static int tileState;
    /**
     * Step of loadScene(), started at 1 by startSceneLoad().
     */
    static int sceneState;
    /**
     * Key bits pressed since the last frame, written by keyPressed(); shiftKeys() copies them into
     * framePressed at the start of each paint().
     */
    static int pendingPressed;
    /**
     * Keys counted as pressed in this frame, read by isKeyDown() and isAnyKeyDown().
     */
    static int framePressed;
    /**
     * Key bits held since the last frame, written by keyPressed() and keyRepeated().
     */
    static int pendingHeld;
    /**
     * Keys counted as held in this frame, read by isKeyHeld().
     */
    static int frameHeld;
    /**
     * Bits of keys released since the last frame; shiftKeys() removes them from the pending masks.
     */
    static int keysReleased;
    /**
     * 1 while KEY_NUM5 is down, -1 after it is released.
     */
    static int keyFlag = -1;
    /**
     * The single open resource stream. openStream() closes the previous one, so opening another
     * file ends any stepwise read still in progress.
     */
    static DataInputStream dataStream;
    /**
     * Entry counter for stepwise loaders; each loadMap() or loadTiles() step handles the entry at
     * this index.
     */
    static int readIndex;
    /**
     * Number of entries in the header read by readHeader().
     */
    static int entryCount;
    /**
     * Entry start offsets from readHeader(), entryCount + 1 values starting at 0; loaders skip
     * offsets[i] bytes right after the header to reach entry i.
     */
    static int[] offsets;
    /**
     * Shared generator behind randomRange().
     */
    public static Random random = new Random();
    /**
     * menu definitions; from index 10 on, pairs of item text and item flags
     */
    public static short[][] menuDefs = new short[][]{
        {0, 9, 5, 1, 69, 14, 3, 1, 2, 0, 79, 1, 80, 1, 82, 1, 84, 1, 83, 1, 108, 1, 109, 1, 85, 1, 106, 1},
        {0, 6, 6, 0, 40, 14, 3, 1, 4, 1, 133, 1, 136, 1, 109, 1, 134, 1, 135, 1, 106, 1},
        {0, 6, 6, 0, 50, 14, 3, 1, 4, 1, 115, 1, 116, 1, 117, 1, 118, 1, 119, 1, 120, 1},
        {0, 4, 5, 0, 50, 14, 3, 1, 4, 1, 121, 1, 122, 1, 123, 1, 124, 1},
        {0, 1, 1, 0, 80, 20, 3, 1, 2, 1, -1, 1},
        {0, 3, 3, 0, 80, 14, 3, 1, 4, 1, 136, 1, 91, 1, 92, 1},
        {0, 1, 1, 0, 36, 3, 3, 0, 4, 1, -1, 1},
        {0, 1, 1, 0, 36, 25, 3, 0, 4, 1, -1, 1},
        {0, 1, 1, 0, 69, 25, 3, 1, 4, 1, -1, 1},
        {0, 7, 5, 0, 47, 14, 3, 1, 4, 1, 52, 1, 53, 1, 54, 1, 55, 1, 56, 1, 57, 1, 58, 1},
        {0, 3, 3, 0, 65, 14, 3, 1, 4, 1, 103, 1, 104, 1, 105, 1},
        {0, 6, 6, 0, 45, 15, 3, 0, 4, 1, 115, 1, 116, 1, 117, 1, 118, 1, 119, 1, 120, 1},
        {0, 1, 1, 0, 80, 14, 3, 1, 2, 1, 136, 1}};
    /**
     * Six values from /Bin, one per main level. A value of 0 or more is that level's bit in
     * badgeMask and starsMask, and value + 6 is the index of its bonus level; -1 means none.
     */
    public static int[] levelIds;
    /**
     * Number of entries stored in menuStack.
     */
    public static int menuDepth;
    /**
     * stack of previous menus: menu id, first visible item, selected item
     */
    public static int[][] menuStack = new int[5][3];
    /**
     * Row of menuDefs being shown.
     */
    public static int menuId;
    /**
     * Selected entry of menuItems; its text id is menuItems[menuCursor * 2].
     */
    public static int menuCursor;
    /**
     * First visible entry of menuItems.
     */
    public static int menuScroll;
    /**
     * Number of (text, flags) pairs in menuItems.
     */
    public static int menuItemCount;
    /**
     * Steps of the cursor sliding out in state 15; the transition is complete at 18.
     */
    public static int cursorSlideTimer;
    /**
     * 0 to 10 in state 15: how far the visible rows have closed onto the cursor row.
     */
    public static int rowCloseTimer;
    /**
     * Enabled items of the current menu as (text id, flags) pairs, built by enterMenu().
     */
    public static short[] menuItems;
    /**
     * Requests a full redraw of the menu or page on the next frame.
     */
    public static boolean menuRedraw = true;
    /**
     * Makes the first draw of a menu schedule one more full redraw.
     */
    public static boolean menuFirstDraw = true;
    /**
     * Text id of the popup box, -1 when none.
     */
    public static int popupTextId = -1;
    /**
     * Frames left for the popup; drawPopup() counts it down. drawResults() sets it to -1 once the
     * popup is over, which handleResultsInput() waits for.
     */
    public static int popupTimer = 0;
    /**
     * Set by a confirm key to end the popup on its next drawPopup() call.
     */
    public static boolean popupDismissed = false;
    /**
     * Number of main levels enabled in the level menu: item i is enabled when i < levelsUnlocked.
     */
    public static short levelsUnlocked = 1;
    /**
     * Bits from levelIds set when all four collectables of a level are taken; they enable
     * bonus-level items and item 2 of menu 0.
     */
    public static short starsMask = 0;
    /**
     * Same bits as starsMask, shown as a badge on each level row.
     */
    public static short badgeMask = 0;
    /**
     * 0, 1 or 2. While 0, difficulty item 2 is refused with popup 88; 2 is set when level 5 is
     * finished on difficulty 1 and makes the next switch to state 8 show popup 87; the popup's end
     * on menu 0 sets 1.
     */
    public static short tutorialState = 0;
    /**
     * 0 before a game is started, 2 right after the first difficulty choice, 1 once popup 89 on
     * the level menu has ended.
     */
    public static short storyState = 0;
    /**
     * Best score of each of the six main levels, kept in the saved record.
     */
    public static int[] levelScores = new int[6];
    /**
     * True while the results state shows the about pages after level 5.
     */
    public static boolean aboutMode;
    /**
     * While set, the results state shows the text 143 page instead of the scores.
     */
    public static boolean scoreScreenDone;
    /**
     * Set when a bonus level is picked from menu 3; state 23 then returns to the main menu instead
     * of continuing with a main level.
     */
    public static boolean bonusLevel;
    /**
     * Cursor position chosen in menu 10, 0 to 2; sets the stats[0] default and indexes
     * difficultyBonus.
     */
    public static int difficulty;
    /**
     * Frames a cursor slide takes after moving to a neighbouring row.
     */
    public static int slideStep = 3;
    /**
     * Frames left of the cursor slide, negative when moving up; menu input waits until it returns
     * to 0.
     */
    public static int slideOffset = 0;
    /**
     * Text shown on the loading screen instead of texts[107] when not null.
     */
    public static String loadingText;
    /**
     * Fill colour of menu header bars.
     */
    public static int headerColor = 3860223;
    /**
     * Frame of the animated cursor, set back to 0 after the last frame of set 4 animation 0.
     */
    public static int cursorFrame = 0;
    /**
     * Page shown by the loading slides and about pages, from 0 to pageCount inclusive.
     */
    public static int pageIndex;
    /**
     * Highest page index; drawAbout() wraps over pageCount + 1 pages.
     */
    public static int pageCount;
    /**
     * 0 or 1: which of the two values the option page shows.
     */
    public static int toggleIndex = 0;
    /**
     * First level row shown on the high score page.
     */
    public static int scoreScroll = 0;
    /**
     * In state 21, shows the confirmation page of the selected item.
     */
    public static boolean showingSubMenu = false;
    /**
     * In state 21, shows the option page.
     */
    public static boolean showingDetails = false;
    /**
     * State to go back to when the pause menu closes; prepareMenu(1) records gameState unless it
     * is already 21.
     */
    public static int returnState;
    /**
     * Keeps prepareMenu() and drawLoadingScreen() from stopping the sound during loads started
     * from a level.
     */
    public static boolean fromIngame = false;
    /**
     * Divisor of the rank percentage in drawResults().
     */
    public static int collectibleTotal = 0;
    /**
     * Level counters 0 to 3, weighted by scoreMultipliers in computeScore(); counters 0 and 2 also
     * get the difficulty bonus.
     */
    public static int[] scoreCounters = new int[4];
    /**
     * Three (sprite set, frame, y offset) triples for the icons of the first three result rows.
     */
    public static short[] scoreLayout = new short[]{2, 0, -5, 3, 29, -6, 2, 2, -8};
    /**
     * Points per unit of each counter; counter 3 costs 100 per unit.
     */
    public static int[] scoreMultipliers = new int[]{10, 100, 50, -100};
    /**
     * Bonus in tenths for counters 0 and 2: 5, 10 and 15 give half, single and one and a half
     * times the points.
     */
    public static final int[] difficultyBonus = new int[]{5, 10, 15};
    /**
     * 512-byte image of the progress record that exists only while loadOrSaveProgress() runs.
     */
    public static byte[] saveBuffer = null;
    /**
     * Next byte of saveBuffer for serializeShort().
     */
    public static int saveOffset;
    /**
     * True when serializeShort() writes, false when it reads.
     */
    public static boolean saveWriting;
    /**
     * Turned on and off by the key sequence in applyCheats(); shows a label and enables the extra
     * keys.
     */
    public static boolean cheatMode = false;
    /**
     * Number of cheatCodes keys matched in a row so far.
     */
    public static int cheatIndex = 0;
    /**
     * key sequence that toggles cheatMode
     */
    public static final int[] cheatCodes = new int[]{32768, 1024, 2048, 8192, 1024, 2048, 8192};
    /**
     * With igpEnabled set, the about-mode results show text 48 first.
     */
    public static boolean igpNotice;
    /**
     * Saved flag; while 0, the text-83 item of menu 0 blinks.
     */
    public static short igpSeen = 0;
    /**
     * When 0, prepareMenu(0) disables item 4 of menu 0.
     */
    public static short igpEnabled;
    /**
     * Raw bytes of each sound slot, filled by loadSectionData().
     */
    public static byte[][] soundData = new byte[10][];
    /**
     * Master sound switch; startSound() does nothing while it is false.
     */
    public static boolean soundEnabled = false;
    /**
     * frameCount at the moment pauseMusic() asked for a restart.
     */
    public static int soundRequestFrame = 0;
    /**
     * Set by pauseMusic(); paint() handles it eight frames later.
     */
    public static boolean soundPending = false;
    /**
     * Sound recorded by pauseMusic() for the deferred restart, -1 for none.
     */
    public static int pendingSound = -1;
    /**
     * Slot last started, -1 when none; stopCurrentSound() stops this one.
     */
    private static int currentSound = -1;
    /**
     * Loop count used for currentSound, restored by pauseMusic() as resumeLoops.
     */
    private static int currentLoops = 0;
    /**
     * When set while sound 0 is stopped, musicAllowed stays false; stopCurrentSound() clears it.
     */
    public static boolean soundInterrupted;
    /**
     * Gate for sound 0: starting it clears the flag, so further requests are ignored until
     * stopCurrentSound(), selectOptionMenu() or a menu load sets it again.
     */
    public static boolean musicAllowed = true;
    /**
     * Music that was playing when the app was hidden, -1 for none.
     */
    public static int resumeSound = -1;
    /**
     * Loop count used when music is restarted.
     */
    public static int resumeLoops = 0;
    /**
     * One Player per sound slot, built by createPlayer().
     */
    private static Player[] players = new Player[10];
    /**
     * Start time of currentSound, -1 when stopped; getPlayingSound() measures from it.
     */
    private static long soundStartTime = -1L;
    /**
     * sounds that are background music
     */
    public static final short[] musicTracks = new short[]{0, 8, 1};
    /**
     * Music slot 1 or 8 to start when the pause menu closes, -1 for none.
     */
    public static int queuedSound = -1;

    static {
        String[] languageCodes = {"EN", "FR", "DE", "ES", "IT", "PT", "BR"};
        int[] levelValues = {109, 36, 43, 43, 80, 48, 29, 87, 50, 98, 101, 94, 10, 138, 61, 130, 101, 123};
        String[] gameCodes = {"SUUP", "DOGZ", "STTH", "BBRK", "WH-AND1", "WH-LOST", "WH-RKRT", "WH", "BS-ASP3", "BS-MMN",
                "BS-BRBO", "BS", "OPERATOR", "ACTION", "RECOMMEND"};
    }

    /**
     * main loop
     */
    public final void run() {
        // IgpBridge is set up on the loop thread before the first frame; a failure is printed and
        // the game goes on.
        try {
            IgpBridge.init(GloftSUUP.midlet);
            System.out.println(" IGPPPPPPPP in RUN  " + IgpBridge.available);
        } catch (Exception e) {
            System.out.println(" Error in IGP initialize " + e);
        }

        // One repaint request per pass; paint() runs the whole frame, which caps the game at about
        // ten frames per second.
        while (running) {
            lastFrameTime = System.currentTimeMillis();
            try {
                // An exception from repaint() is dropped so the loop keeps running.
                repaint();
            } catch (Exception e) {
            }

            // wait until 100 ms have passed since the frame started
            do {
                now = System.currentTimeMillis();
                // Yielding while spinning lets the event thread deliver paint() and key callbacks;
                // the now >= lastFrameTime test also ends the wait if the clock goes backwards.
                Thread.yield();
            } while (now < lastFrameTime + 100L && now >= lastFrameTime);
        }

        // Reached once running is false, which state 25 sets.
        midlet.destroyApp(true);
    }

    /**
     * Called by hideNotify(); the paused guard makes repeated hide events pause only once.
     */
    private static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        // pauseMusic() notes the music to bring back before stopping every sound.
        pauseMusic();
        // Keys held when the app was hidden would otherwise stay latched.
        clearKeys();
    }

    /**
     * Called by showNotify(); does nothing unless pauseGame() ran first.
     */
    private static void resumeGame() {
        if (!paused) {
            return;
        }
        paused = false;

        // Play (17) and the level-end fade (22) come back into the pause menu instead of running
        // on.
        if (gameState == 17 || gameState == 22) {
            enterMenu(1);
            setState(21);
        }

        menuRedraw = true;
        menuFirstDraw = true;
        // 31 sets every HUD bit, so the whole bar including its background is repainted.
        redrawFlags = 31;

        resumeMusic();

        // The pause menu goes back to its first item only when no confirmation or option page is
        // open.
        if (gameState == 21 && menuId == 1 && !showingSubMenu && !showingDetails) {
            menuCursor = 0;
        }

        clearKeys();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * One frame: latch keys, run the state machine, advance the shake, handle the deferred music
     * restart, draw the cheat label, then drop the presses already reported.
     */
    public final void paint(Graphics g) {
        screenGraphics = g;
        frameCount++;
        // Keys gathered since the last frame become this frame's input before any state reads
        // them.
        shiftKeys();

        try {
            updateState();
            updateShake();
        } catch (Exception e) {
            System.out.println(" Error in Update Game eeee " + e);
        }

        // Frames since pauseMusic() asked for a restart; the else branch covers frameCount having
        // wrapped past Integer.MAX_VALUE.
        int delta;
        if (frameCount >= soundRequestFrame) {
            delta = frameCount - soundRequestFrame;
        } else {
            delta = frameCount + Integer.MAX_VALUE - soundRequestFrame;
        }

        // Eight frames after the request, music 0 is started again when the main menu (state 8,
        // menu 0) or the title (12) is showing; otherwise the request is dropped.
        if (soundPending && delta > 8) {
            if (pendingSound != -1 && (gameState == 8 && menuId == 0 || gameState == 12)) {
                currentSound = 0;
                playSound(0, resumeLoops, false);
            }
            soundPending = false;
            pendingSound = -1;
            resumeSound = -1;
        }

        // Drawn after the state so the label stays on top.
        if (cheatMode) {
            spriteSets[1].drawString(screenGraphics, "CHEAT MODE", 5, 30, 0);
        }

        // Presses already reported this frame are not reported again next frame.
        clearTransientKeys();
    }

    /**
     * Constructing the canvas makes it current and starts the loop; the first frame runs state 0.
     */
    public GameCanvas(GloftSUUP mid) {
        midlet = mid;
        // State 0 runs initGame() on the first frame.
        gameState = 0;

        setFullScreenMode(true);

        Display.getDisplay(midlet).setCurrent(this);

        // The loop thread starts only after the canvas is current, so the first repaint has
        // something to paint.
        Thread thread = new Thread(this);
        thread.start();
    }

    private void initGame() {
        // GameObject reaches the canvas through this static.
        GameObject.canvas = this;
        stateTimer = 0L;

        try {
            // Mode 1 loads the saved record, or fills the fields into a fresh buffer when there is
            // none or its size is wrong.
            loadOrSaveProgress(1);
        } catch (Exception e) {
            System.out.println(" Error in record in intGame " + e);
        }

        try {
            // Sets up the loaders for the splash screen's stepwise loading.
            resetProgress();
        } catch (Exception e) {
            System.out.println(" Error in ResetLevelLoadingg " + e);
        }
    }

    /**
     * Repaints a w by 24 strip at (x, y) with frame 19 of set 3, clipped to that strip, under a
     * HUD value before it is drawn again.
     */
    private static void drawSelectionBar(int x, int y, int w) {
        screenGraphics.setClip(x, y, w, 24);
        spriteSets[3].draw(screenGraphics, 19, 0, 0, 0, 0, 0, 0);
        // Full-screen clip is 128 by 160.
        screenGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Enable redraw for one or more hud elements
     * @param flags hud elements to redraw
     */
    public static void addRedraw(int flags) {
        redrawFlags |= flags;
    }

    /**
     * Initialize 3 animated icons for the HUD
     */
    private static void initHudSprites() {
        // 31 makes the first drawHud() after a load repaint everything.
        redrawFlags = 31;
        hudSprites = new GameObject[3];
        for (int i = 0; i < 3; i++) {
            hudSprites[i] = new GameObject();
            // Five consecutive hudLayout values per sprite: sprite 1 uses indices 5 to 9, that is
            // 3, 27, 1, 80, 0.
            hudSprites[i].init(hudLayout[i * 5], hudLayout[i * 5 + 1], hudLayout[i * 5 + 2],
                    hudLayout[i * 5 + 3], hudLayout[i * 5 + 4]);
        }
    }

    /**
     * Draw HUD: bars and icons for lives, energy, coins and collectables
     */
    public static void drawHud() {
        // 31 (all five bits) also repaints the background pieces: frame 19 across the top, the
        // band from y 140 and three fixed icons. Bit 1 is the two-digit stats[0], 2 the stats[1]
        // icon, 4 the stats[2] digits, 8 the stats[3] icons and 16 frame 21 at the top left.
        if (redrawFlags == 31) {
            spriteSets[3].draw(screenGraphics, 19, 0, -1, 0, 0, 0, 0);

            screenGraphics.setClip(0, 140, 128, 160);
            screenGraphics.setColor(158156);
            screenGraphics.fillRect(0, 140, 128, 24);
            screenGraphics.setClip(0, 0, 128, 160);

            screenGraphics.setColor(0);
            spriteSets[3].draw(screenGraphics, 4, 0, 29, 5, 0, 0, 0);
            spriteSets[3].draw(screenGraphics, 4, 0, 29, 142, 0, 0, 0);
            spriteSets[3].draw(screenGraphics, 28, 0, 13, 144, 0, 0, 0);
        }

        if ((redrawFlags & 0x10) != 0) {
            spriteSets[3].draw(screenGraphics, 21, 0, 3, 2, 0, 0, 0);
            redrawFlags &= ~0x10;
        }

        // Digits are frames 5 to 14 of set 3; stats[0] of 7 draws frames 5 and 12, a leading zero
        // and a seven, while 23 draws frames 7 and 8.
        if ((redrawFlags & 1) != 0) {
            int n = GameObject.player.stats[0];
            drawSelectionBar(35, 0, 14);
            if (n < 10) {
                spriteSets[3].draw(screenGraphics, 5, 0, 35, 9, 0, 0, 0);
                spriteSets[3].draw(screenGraphics, 5 + n, 0, 42, 9, 0, 0, 0);
            } else {
                spriteSets[3].draw(screenGraphics, 5 + n / 10, 0, 35, 9, 0, 0, 0);
                spriteSets[3].draw(screenGraphics, 5 + n % 10, 0, 42, 9, 0, 0, 0);
            }
            redrawFlags &= ~1;
        }

        if ((redrawFlags & 2) != 0) {
            drawSelectionBar(80, 0, 33);
            // Icon frame is 22 + stats[1]; stats[1] of 3 draws frame 25.
            int n = 23 + GameObject.player.stats[1] - 1;
            spriteSets[3].draw(screenGraphics, n, hudFrame, 80, 0, 0, 0, 0);
            redrawFlags &= ~2;
        }

        // 0xc repaints the stats[2] digits when bit 4 or bit 8 is set, but only bit 4 is cleared
        // here; bit 8 is then handled and cleared by the next block.
        if ((redrawFlags & 0xc) != 0) {
            screenGraphics.setClip(35, 140, 49, 24);
            screenGraphics.setColor(158156);
            screenGraphics.fillRect(0, 140, 128, 24);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);

            // Two digits from stats[2]: 37 draws frames 8 and 12.
            int n = GameObject.player.stats[2] / 10;
            spriteSets[3].draw(screenGraphics, 5 + n, 0, 35, 146, 0, 0, 0);
            int m = GameObject.player.stats[2] % 10;
            spriteSets[3].draw(screenGraphics, 5 + m, 0, 42, 146, 0, 0, 0);

            redrawFlags &= ~4;
        }

        // Frame 29 is the empty holder; each set bit 1 to 4 of stats[3] adds frame 14 + bit, so
        // bits 1 and 3 add frames 15 and 17.
        if ((redrawFlags & 8) != 0) {
            screenGraphics.setClip(84, 140, 40, 24);
            screenGraphics.setColor(158156);
            screenGraphics.fillRect(0, 140, 128, 24);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);

            spriteSets[3].draw(screenGraphics, 29, 0, 84, 145, 0, 0, 0);
            for (int n = 1; n < 5; n++) {
                if ((GameObject.player.stats[3] & 1 << n) != 0) {
                    spriteSets[3].draw(screenGraphics, 15 + n - 1, 0, 84, 145, 0, 0, 0);
                }
            }

            redrawFlags &= ~8;
        }

        // The icons animate on every call, even when no bit was set.
        for (int i = 0; i < 3; i++) {
            hudSprites[i].animate(false);
        }
    }

    /**
     * Copy the wrapping tile buffer to the screen, in up to four parts.
     */
    private void drawScrollingMap() {
        // tileBuffer wraps at 136 by 128 pixels and the view is 128 by 116 drawn at screen y 24;
        // srcX, srcY is where the view's top-left falls in the buffer and endX, endY where its far
        // edges do.
        int worldX = cameraX + screenShakeX;
        int worldY = cameraY + screenShakeY;
        int srcX = worldX % 136;
        int srcY = worldY % 128;
        int endX = (worldX + 128) % 136;
        int endY = (worldY + 116) % 128;

        // end > src means that axis does not wrap. Example: worldX 200 gives srcX 64 and endX 328
        // % 136 = 56, so it wraps: 72 columns from buffer x 64 come first, then 56 from x 0 at
        // screen x 72.
        if (endX > srcX) {
            if (endY > srcY) {
                drawTiledRegion(screenGraphics, srcX, srcY, 128, 116, 0, 24);
                return;
            }
            // Vertical wrap only: rows from srcY fill the first 128 - srcY lines, and the rest
            // comes from the buffer top at screen y 24 + 128 - srcY, that is 152 - srcY.
            drawTiledRegion(screenGraphics, srcX, srcY, 128, 128 - srcY, 0, 24);
            drawTiledRegion(screenGraphics, srcX, 0, 128, endY, 0, 152 - srcY);
            return;
        }

        // Horizontal wrap only: the right part of the buffer first, then its left part at screen x
        // 136 - srcX.
        if (endY > srcY) {
            drawTiledRegion(screenGraphics, srcX, srcY, 136 - srcX, 116, 0, 24);
            drawTiledRegion(screenGraphics, 0, srcY, endX, 116, 136 - srcX, 24);
            return;
        }
        // Both axes wrap, so the view is assembled from four corners of the buffer.
        drawTiledRegion(screenGraphics, srcX, srcY, 136 - srcX, 128 - srcY, 0, 24);
        drawTiledRegion(screenGraphics, srcX, 0, 136 - srcX, endY, 0, 152 - srcY);
        drawTiledRegion(screenGraphics, 0, srcY, endX, 128 - srcY, 136 - srcX, 24);
        drawTiledRegion(screenGraphics, 0, 0, endX, endY, 136 - srcX, 152 - srcY);
    }

    /**
     * Draw a part of the tile buffer.
     * @param graphics current graphics
     * @param srcX     source x in the tile buffer
     * @param srcY     source y in the tile buffer
     * @param width    width of the part
     * @param height   height of the part
     * @param destX    destination x on screen
     * @param destY    destination y on screen
     */
    private static void drawTiledRegion(Graphics graphics, int srcX, int srcY, int width, int height,
            int destX, int destY) {
        // The clip is set in screen coordinates so nothing outside the destination rectangle is
        // touched.
        setClipRect(graphics, destX, destY, width, height);
        // The whole buffer is drawn shifted so that (srcX, srcY) lands on the destination, and the
        // clip keeps only that rectangle.
        graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Start loading the level
     */
    private static void startLoading() {
        // updateLoading() then runs its steps once per call from level load step 7.
        loadStep = 1;
    }

    /**
     * Keep loading other level data in steps.
     * @return If done with loading
     */
    private boolean updateLoading() {
        // Returns true only at step 5, after objects are created, the respawn record is filled and
        // the camera is placed; steps 1 to 4 each take one call.
        boolean finished = false;
        switch (loadStep) {
            case 1:
                // Counters start from zero for the level.
                resetScoreCounters();
                loadStep = 2;
                break;
            case 2:
                // loadObjects(false) builds the level's objects, and the following lines read
                // GameObject.player from it.
                GameObject.loadObjects(false);
                // The respawn record starts as the level start: position, facing, and the defaults
                // for stats 1, 0 and 2; counters and collected items start at 0.
                savedState[0] = GameObject.player.posX;
                savedState[1] = GameObject.player.posY;
                savedState[2] = GameObject.player.mirrored ? 1 : 0;
                savedState[3] = GameObject.player.stats[1] = defaultState[3];
                savedState[4] = GameObject.player.stats[0] = defaultState[4];
                savedState[5] = GameObject.player.stats[2] = defaultState[5];
                savedState[6] = 0;
                savedState[10] = 0;
                savedState[8] = 0;
                savedState[9] = 0;
                // readIndex is shared with the stepwise loaders and is reset for later use.
                readIndex = 0;
                loadStep = 3;
                break;
            case 3:
                // Step 3 passes straight on, spending one frame.
                loadStep = 4;
                break;
            case 4:
                // tileDirty makes the first renderFrame() paint every visible tile.
                tileDirty = true;
                // (64, 58) is the centre point for camera position (0, 0) in updateCamera().
                setCanvasOffset(64, 58);
                GameObject.player.updateBounds(false);
                // updateCamera(false) jumps straight to the target instead of easing.
                updateCamera(false);
                loadStep = 5;
                break;
            case 5:
                // Stays at 5, so later calls keep reporting completion.
                finished = true;
                break;
            default:
                break;
        }
        return finished;
    }

    /**
     * called after the level splash screen
     * @param fromCheckpoint true when respawning from the saved state,
     *                       false for a fresh level
     */
    private void enterLevel(boolean fromCheckpoint) {
        // Any deferred or queued music is dropped and the next start plays once.
        resumeSound = -1;
        queuedSound = -1;
        resumeLoops = 1;

        fadeTimer = 0;

        // Keeps the current stats[0] so a checkpoint restart uses it.
        savedState[4] = GameObject.player.stats[0];

        // create player object
        int slot = GameObject.player.slot;
        // A fresh Level object takes the player's slot in GameObject.objects, dropping the old
        // player's state.
        GameObject.player = new Level();
        GameObject.player.slot = slot;
        GameObject.objects[slot] = GameObject.player;

        GameObject.invincibleTimer = 0;
        // Object updates restart from the first object.
        GameObject.updateIndex = 0;

        // restore changed collision tiles
        byte first = 0;
        // changedTiles holds (cell, original nibble) pairs. From a checkpoint only the pairs
        // recorded after checkpointTileCount are undone; a fresh start undoes all of them. Even
        // cells live in the low nibble, odd cells in the high one.
        if (fromCheckpoint) {
            first = GameObject.checkpointTileCount;
        }
        for (int i = first; i < GameObject.changedTileCount; i++) {
            if (GameObject.changedTiles[i * 2] % 2 == 0) {
                tileMaps[1][GameObject.changedTiles[i * 2] / 2] &= 0xf0;
                tileMaps[1][GameObject.changedTiles[i * 2] / 2] |= (byte) (GameObject.changedTiles[i * 2 + 1] & 0xf);
            } else {
                tileMaps[1][GameObject.changedTiles[i * 2] / 2] &= 0xf;
                tileMaps[1][GameObject.changedTiles[i * 2] / 2] |= (byte) ((GameObject.changedTiles[i * 2 + 1] & 0xf) << 4);
            }
        }
        // Undone entries are forgotten, so those cells are recorded again when changed.
        GameObject.changedTileCount = first;
        // Objects are rebuilt; true selects the checkpoint variant.
        GameObject.loadObjects(fromCheckpoint);

        // The slope cache points at objects that were just replaced, so it is emptied.
        for (int i = 0; i < 7; i++) {
            activeSprites[i] = null;
        }

        // Checkpoint restart: position, facing, stats 0, 2 and 3, the checkpoint id and three
        // score counters come from savedState, while stats[1] restarts at 3.
        if (fromCheckpoint) {
            GameObject.player.setPosition(savedState[0], savedState[1]);
            GameObject.player.mirrored = savedState[2] == 1;
            GameObject.player.stats[1] = 3;
            GameObject.player.stats[0] = savedState[4];
            GameObject.player.stats[2] = savedState[5];
            GameObject.player.stats[3] = savedState[6];
            Level.checkpointId = savedState[7];

            scoreCounters[0] = savedState[8];
            scoreCounters[2] = savedState[9];
            scoreCounters[1] = savedState[10];
        } else {
            // Fresh start: the respawn record becomes the level start and the counters are zeroed.
            savedState[0] = GameObject.player.posX;
            savedState[1] = GameObject.player.posY;
            savedState[2] = GameObject.player.mirrored ? 1 : 0;
            savedState[3] = GameObject.player.stats[1] = defaultState[3];
            savedState[4] = GameObject.player.stats[0] = defaultState[4];
            savedState[5] = GameObject.player.stats[2] = defaultState[5];
            savedState[6] = GameObject.player.stats[3] = 0;
            savedState[8] = 0;
            savedState[9] = 0;
            savedState[10] = 0;

            resetScoreCounters();
        }

        // The whole tile view and HUD are painted on the next frame.
        tileDirty = true;
        redrawFlags = 31;
        // The centre point is the player's position, so updateCamera(false) places the view around
        // the player.
        setCanvasOffset(GameObject.player.posX, GameObject.player.posY);
        GameObject.player.updateBounds(false);
        updateCamera(false);

        // Releases object and player holds and clears cameraSnap, so state 17's next
        // updateCamera() call jumps instead of easing.
        setFlags(false, false, false);

        // Refreshes the active objects for the new positions.
        GameObject.updateActive();
    }

    /**
     * Draw an in-game frame on screen
     */
    private void renderFrame(Graphics g) {
        // Order matters: HUD with the full clip, then tiles, then objects clipped to the play area
        // (y 24 to 140), then soft keys with the full clip.
        setClipRect(g, 0, 0, 128, 160);
        drawHud();

        // tileDirty forces a full tile repaint for one frame and is cleared after the map is
        // drawn.
        updateVisibleTiles(tileDirty);
        drawScrollingMap();

        tileDirty = false;

        setClipRect(g, 0, 24, 128, 116);
        // Objects draw over the tiles inside the play area clip.
        GameObject.drawAll(g);

        setClipRect(g, 0, 0, 128, 160);
        drawSoftKeys(1, -1);
    }

    /**
     * Draw the tiles that scrolled into view on the tile buffer.
     * @param redrawAll redraw every visible tile
     */
    private void updateVisibleTiles(boolean redrawAll) {
        // right = left + 16 and bottom = top + 15, inclusive: 17 columns and 16 rows cover a 128
        // by 116 view starting mid-tile and exactly fill the 136 by 128 buffer.
        int worldX = cameraX + screenShakeX;
        int worldY = cameraY + screenShakeY;
        int left = worldX / 8;
        int top = worldY / 8;
        int right = left + 15 + 1;
        int bottom = top + 14 + 1;

        // A full repaint also resets the remembered range.
        if (redrawAll) {
            redrawTileRect(left, top, right, bottom);
            tileColStart = left;
            tileRowStart = top;
            tileColEnd = right;
            tileRowEnd = bottom;
        }

        // redraw tiles if needs to scroll horizontally
        if (tileColStart != left) {
            // Only newly exposed columns are drawn: moving from columns 10..26 to 12..28 draws
            // 27..28, moving left draws from the new left up to the old start minus one.
            int from;
            int to;
            if (tileColStart < left) {
                from = tileColEnd + 1;
                to = right;
            } else {
                from = left;
                to = tileColStart - 1;
            }
            redrawTileRect(from, top, to, bottom);
            tileColStart = left;
            tileColEnd = right;
        }

        // redraw tiles if needs to scroll vertically
        if (tileRowStart != top || tileRowEnd != bottom) {
            // Same for rows; the test also compares the last row, and the columns drawn are the
            // new column range.
            int from;
            int to;
            if (tileRowStart < top) {
                from = tileRowEnd + 1;
                to = bottom;
            } else {
                from = top;
                to = tileRowStart - 1;
            }
            redrawTileRect(left, from, right, to);
            tileRowStart = top;
            tileRowEnd = bottom;
        }
    }

    /**
     * Draw a rectangle of tiles, inclusive, on the wrapping tile buffer.
     */
    private static void redrawTileRect(int left, int top, int right, int bottom) {
        // Clamp to the map; on a looping map the right edge is not clamped, because columns past
        // loopStart are mapped back below.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= mapWidths[0] && !GameObject.looping) {
            right = mapWidths[0] - 1;
        }
        if (bottom >= mapHeights[0]) {
            bottom = mapHeights[0] - 1;
        }

        // Buffer coordinates wrap at 128 and 136, so tile (col, row) always lands at (col * 8 %
        // 136, row * 8 % 128); column 20 goes to buffer x 24.
        int bufferY = top * 8 % 128;
        int startX = left * 8 % 136;

        // The buffer is clipped per cell below, so drawing stays inside one 8 by 8 cell.
        setClipRect(tileBufferGraphics, 0, 0, 136, 128);

        for (int row = top; row <= bottom; row++) {
            int bufferX = startX;
            for (int col = left; col <= right; col++) {
                int mapCol = col;
                // Columns from loopStart on are shifted back by loopWidth * loopCount columns to
                // reuse earlier map data.
                if (GameObject.looping && col >= GameObject.loopStart) {
                    mapCol = col - GameObject.loopWidth * GameObject.loopCount;
                }

                // The tile index is layer 0's byte as 0..255; in a sheet tileColumns[0] tiles
                // wide, tile 13 of a 5-column sheet sits at (24, 16).
                int cell = mapWidths[0] * row + mapCol;
                int tile;
                int tileY = (tile = tileMaps[0][cell] & 0xff) / tileColumns[0] * 8;
                int tileX = tile % tileColumns[0] * 8;

                // The whole sheet is drawn offset under an 8 by 8 clip so only the wanted tile
                // lands in the cell.
                setClipRect(tileBufferGraphics, bufferX, bufferY, 8, 8);
                tileBufferGraphics.drawImage(tileSets[0], bufferX - tileX, bufferY - tileY, Graphics.TOP | Graphics.LEFT);

                bufferX += 8;
                // Advancing past the buffer's right edge continues at x 0.
                if (bufferX >= 136) {
                    bufferX -= 136;
                }
            }

            bufferY += 8;
            // Advancing past the buffer's bottom continues at y 0.
            if (bufferY >= 128) {
                bufferY -= 128;
            }
        }
    }

    /**
     * Return what type of tile is at a specified tile position.
     * @return tile type, 15 is reported as 4, outside the map 3
     */
    static int getCollisionType(int x, int y) {
        // Reads layer 1 with two cells per byte: even cell numbers in the low nibble, odd in the
        // high. Cell (3, 2) on a 9-wide map is cell 21, the high nibble of byte 10.
        int w = mapWidths[1];
        int h = mapHeights[1];

        if (x >= 0 && x < w && y >= 0 && y < h) {
            int cell;
            int tile;
            if (((cell = w * y + x) & 1) == 0) {
                tile = tileMaps[1][cell >> 1] & 0xf;
            } else {
                // The byte cast keeps the sign, but & 0xf leaves only the four bits.
                tile = (byte) (tileMaps[1][cell >> 1] >> 4) & 0xf;
            }

            // 15 is reported as 4, so callers see type 4 for both; anything outside the map counts
            // as 3.
            if (tile == 15) {
                tile = 4;
            }
            return tile;
        }
        return 3;
    }

    /**
     * Set a tile type at the specified tile position.
     * @param record remember the original value so it can be restored
     */
    private static void setTileAt(int x, int y, int type, boolean record) {
        // Writes a type into layer 1; positions outside the map are ignored.
        int w = mapWidths[1];
        int h = mapHeights[1];

        if (x >= 0 && x < w && y >= 0 && y < h) {
            // Same packing as getCollisionType(): cell / 2 is the byte, cell % 2 picks the nibble.
            int cell = w * y + x;

            // With record set, the first original value of each cell is kept in changedTiles as a
            // (cell, old nibble) pair. Later changes to the same cell add nothing, so enterLevel
            // restores the value from before the first change.
            if (record) {
                // Linear search over all recorded pairs; a cell already listed keeps its first
                // original value.
                boolean added = false;
                for (int i = 0; i < GameObject.changedTileCount; i++) {
                    if (GameObject.changedTiles[i * 2] == cell) {
                        added = true;
                        break;
                    }
                }

                if (!added) {
                    GameObject.changedTiles[GameObject.changedTileCount * 2] = (short) cell;
                    if (cell % 2 == 0) {
                        GameObject.changedTiles[GameObject.changedTileCount * 2 + 1] = (short) (tileMaps[1][cell / 2] & 0xf);
                    } else {
                        GameObject.changedTiles[GameObject.changedTileCount * 2 + 1] = (short) (tileMaps[1][cell / 2] >> 4 & 0xf);
                    }
                    GameObject.changedTileCount++;
                }
            }

            // Only this cell's nibble is written; the mask keeps the other cell in the byte.
            if (cell % 2 == 0) {
                tileMaps[1][cell / 2] &= 0xf0;
                tileMaps[1][cell / 2] |= (byte) (type & 0xf);
                return;
            }
            tileMaps[1][cell / 2] &= 0xf;
            tileMaps[1][cell / 2] |= (byte) ((type & 0xf) << 4);
        }
    }

    /**
     * get tile type at specified world coordinates
     */
    public final byte getTileTypeAt(int x, int y) {
        // With scene flag 2 set, every position reports type 4 regardless of the map.
        if (hasSecondaryFlag()) {
            return 4;
        }

        // Pixel positions of layer 1 are divided by 8 to get the tile.
        if (x >= 0 && x < mapPixelWidths[1] && y >= 0 && y < mapPixelHeights[1]) {
            return (byte) getCollisionType(x / 8, y / 8);
        }
        return 3;
    }

    /**
     * True exactly for types 3 and 4; isPassableTile() is its negation.
     */
    public static final boolean isSolidTile(int type) {
        if (type != 4 && type != 3) {
            return false;
        }
        return true;
    }

    public static final boolean isPassableTile(int type) {
        if (type != 4 && type != 3) {
            return true;
        }
        return false;
    }

    /**
     * Change all tiles in a given area to a tile type
     * @param bounds x0, y0, x1, y1 in pixels, inclusive
     */
    public static final void fillTiles(int[] bounds, int type, boolean record) {
        // Pixel bounds become inclusive tile ranges: bounds 0, 0 to 15, 8 cover columns 0 to 1 and
        // rows 0 to 1. Cells outside the map are skipped by setTileAt().
        int col0 = bounds[0] / 8;
        int col1 = bounds[2] / 8;
        int row0 = bounds[1] / 8;
        int row1 = bounds[3] / 8;

        for (int x = col0; x <= col1; x++) {
            for (int y = row0; y <= row1; y++) {
                setTileAt(x, y, type, record);
            }
        }
    }

    /**
     * freeLevel() sets activeSprites to null; this creates a new array of seven empty slots.
     */
    public static void ensureSprites() {
        if (activeSprites == null) {
            activeSprites = new GameObject[7];
        }
    }

    /**
     * Adds a sprite to the seven-slot slope cache and stores its line in slopeData at slot * 5.
     */
    public final void trackSprite(GameObject sprite) {
        // For a type 2 sprite, params[0] is the GameObject.objects slot of its paired point.
        short linked = sprite.params[0];

        int i;
        // Duplicates are looked for only in the occupied slots before the first empty one; for
        // type 2, either point of the pair being cached counts as already present.
        for (i = 0; i < 7 && activeSprites[i] != null; i++) {
            if (sprite.type == 2) {
                if (sprite == activeSprites[i] || GameObject.objects[linked] == activeSprites[i]) {
                    return;
                }
            } else {
                if (sprite.type != 13) {
                    break;
                }
                if (sprite == activeSprites[i]) {
                    return;
                }
            }
        }

        // When all seven slots are occupied the sprite is not cached.
        if (i < 7) {
            activeSprites[i] = sprite;
            if (sprite.type == 2) {
                // the left point comes first
                GameObject other = GameObject.objects[linked];
                // The left point is stored first: points at x 40 and x 10 give X1 = 10 and X2 =
                // 40.
                if (sprite.posX > other.posX) {
                    slopeData[i * 5] = other.posX;
                    slopeData[i * 5 + 1] = other.posY;
                    slopeData[i * 5 + 2] = sprite.posX;
                    slopeData[i * 5 + 3] = sprite.posY;
                } else {
                    slopeData[i * 5] = sprite.posX;
                    slopeData[i * 5 + 1] = sprite.posY;
                    slopeData[i * 5 + 2] = other.posX;
                    slopeData[i * 5 + 3] = other.posY;
                }
            } else if (sprite.type == 13) {
                slopeData[i * 5] = sprite.bounds[0];
                slopeData[i * 5 + 1] = sprite.bounds[3];
                slopeData[i * 5 + 2] = sprite.bounds[2];
                slopeData[i * 5 + 3] = sprite.bounds[1];
            }
            // Fifth value: the sprite's action; attachToSlope() overwrites it for sprites other
            // than type 2.
            slopeData[i * 5 + 4] = sprite.action;
        }
    }

    /**
     * Empties the slot holding the sprite, or for type 2 either point of its pair; unlike
     * trackSprite() it looks past empty slots. Sprites of other types than 2 and 13 are never
     * matched.
     */
    public static void untrackSprite(GameObject sprite) {
        int i;
        for (i = 0; i < 7 && (activeSprites[i] == null
                || (sprite.type == 2 ? sprite != activeSprites[i] && GameObject.objects[sprite.params[0]] != activeSprites[i]
                : sprite.type != 13 || sprite != activeSprites[i])); i++) {
        }
        if (i < 7) {
            activeSprites[i] = null;
        }
    }

    /**
     * Limit a vertical position to the slope the sprite stands on.
     */
    public final int applySlopeLimit(int x, int y, GameObject sprite) {
        // slopeIndex below 0 means the sprite is on no cached slope.
        if (sprite.slopeIndex < 0) {
            return y;
        }

        int x1 = slopeData[sprite.slopeIndex * 5];
        int x2 = slopeData[sprite.slopeIndex * 5 + 2];

        // Outside the slope's x range, y is returned unchanged.
        if (x <= x2 && x >= x1) {
            int y1 = slopeData[sprite.slopeIndex * 5 + 1];
            int y2 = slopeData[sprite.slopeIndex * 5 + 3];
            boolean rising = slopeData[sprite.slopeIndex * 5 + 1] < slopeData[sprite.slopeIndex * 5 + 3];
            int limit;

            // At an end point, posX moves one pixel (left when y1 < y2, right otherwise) and that
            // end's y is the limit.
            if (x == x2) {
                if (rising) {
                    sprite.posX--;
                } else {
                    sprite.posX++;
                }
                limit = y2;
            } else if (x == x1) {
                if (rising) {
                    sprite.posX--;
                } else {
                    sprite.posX++;
                }
                limit = y1;
            } else {
                // Inside, the line height is interpolated: from (0, 100) to (40, 60), x 10 gives
                // (60 - 100) * 10 / 40 + 100 = 90.
                limit = (y2 - y1) * (x - x1) / (x2 - x1) + y1;
            }

            // y is only ever reduced to the line, never increased.
            if (y > limit) {
                return limit;
            }
            return y;
        }
        return y;
    }

    /**
     * check if the position is on or below the slope of the sprite's cached entry
     */
    public final boolean isOnOrBelowSlope(int x, int y, GameObject sprite) {
        // Returns false when the sprite has no slope, its slot was emptied, or x lies outside the
        // slope.
        if (sprite.slopeIndex < 0) {
            return false;
        }

        if (activeSprites[sprite.slopeIndex] == null) {
            return false;
        }

        int x1 = slopeData[sprite.slopeIndex * 5];
        int x2 = slopeData[sprite.slopeIndex * 5 + 2];

        // For type 0 sprites, leftSide records whether x is left of the midpoint; shift binds
        // after the addition, so it is (x1 + x2) / 2.
        if (sprite.type == 0) {
            leftSide = x < x1 + x2 >> 1;
        }

        if (x <= x2 && x >= x1) {
            int y1 = slopeData[sprite.slopeIndex * 5 + 1];
            int y2;
            // True when y is at or past the interpolated line height at x, the same formula
            // applySlopeLimit() uses.
            if (y >= ((y2 = slopeData[sprite.slopeIndex * 5 + 3]) - y1) * (x - x1) / (x2 - x1) + y1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Find the cached sprite whose slope is vertically closest (within 24
     * pixels) to the given position.
     * @return index of the sprite, or -1
     */
    public final int findNearestSlope(int x, int y, int depth) {
        // Scans all seven slots and keeps the closest line; ties keep the earlier slot.
        int best = -1;
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < 7; i++) {
            int diff;
            // With scene flag 2 set, only slopes whose sprite depth lies between depth - 2 and
            // depth count.
            if (activeSprites[i] != null
                    && (!hasSecondaryFlag() || (diff = depth - activeSprites[i].depth) >= 0 && diff <= 2)) {
                int x1 = slopeData[i * 5];
                int y1 = slopeData[i * 5 + 1];
                int x2 = slopeData[i * 5 + 2];
                int y2 = slopeData[i * 5 + 3];

                // isBetween() accepts x between the ends in either order, ends included.
                if (isBetween(x, x1, x2)) {
                    int slopeY = (y2 - y1) * (x - x1) / (x2 - x1) + y1;
                    // Keeps the closest line less than 24 pixels away: distances 30 and 12 pick
                    // the second, and a lone 30 gives -1.
                    if (abs(y - slopeY) < 24 && abs(y - slopeY) < bestDist) {
                        bestDist = abs(y - slopeY);
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Attach the sprite to the nearest slope.
     * @return false if no slope is nearby
     */
    public final boolean attachToSlope(GameObject sprite) {
        // On success the sprite's slopeIndex points at the chosen slot; on failure it is set to
        // -1.
        int index;
        if ((index = findNearestSlope(sprite.posX, sprite.posY, sprite.depth)) == -1) {
            sprite.slopeIndex = -1;
            return false;
        }

        sprite.slopeIndex = index;

        GameObject s;
        // For sprites other than type 2, the fifth slopeData value is refreshed from the owner's
        // action: 0 when it is 2, else 1.
        if ((s = activeSprites[index]).type != 2) {
            slopeData[index * 5 + 4] = s.action == 2 ? 0 : 1;
        }
        return true;
    }

    /**
     * Level load step 3 allocates new arrays through loadMap().
     */
    private static void resetTileArrays() {
        mapWidths = null;
        mapHeights = null;
        mapPixelWidths = null;
        mapPixelHeights = null;
    }

    /**
     * Save the IGP_NEW record
     * @param add add the record when true, overwrite it when false
     */
    public static void saveRecord(boolean add) {
        // Opens the existing IGP_NEW store without creating it; when it is missing the exception
        // is printed and nothing is written.
        try {
            byte[] data = new byte[1];
            data[0] = 0;
            RecordStore rs = RecordStore.openRecordStore("IGP_NEW", false);
            System.out.println("  Saveeeeeeeee IGP RECORD FROM REOCRD " + GloftSUUP.recordFlag + " NoiOf Records  "
                    + rs.getNumRecords());
            // add appends a record holding 0; otherwise record 1 is overwritten with 1 or 0 from
            // GloftSUUP.recordFlag.
            if (add) {
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } else {
                if (GloftSUUP.recordFlag) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }

                System.out.println("  Saveeeeeeeee innner IGP RECORD FROM REOCRD " + GloftSUUP.recordFlag);
                rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            }
            System.out.println("  Saveeeeeeeee IGP RECORD FROM REOCRD " + GloftSUUP.recordFlag + " NoiOf Records  "
                    + rs.getNumRecords() + " bool_Add" + add);
        } catch (Exception e) {
            System.out.println(" Exception in IGP NEW Save " + e);
        }
    }

    /**
     * Read the IGP_NEW record.
     * @return stored flag, 0 when missing
     */
    public static byte loadRecordFlag() {
        // Starts at 0; when the store has a record, record 1's first byte replaces it. A missing
        // store leaves 0, while a store with records whose read fails leaves 1.
        byte[] data = new byte[1];
        try {
            data[0] = 0;
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("IGP_NEW", false)).getNumRecords() > 0) {
                data[0] = 1;
                rs.getRecord(1, data, 0);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(" Exception in IGP NEW Save " + e);
        }
        return data[0];
    }

    /**
     * Move the camera towards the dying player, then switch to the matching state.
     */
    private static void updateDeathCamera() {
        // Runs each frame of state 19 while the player is dying: the camera steps toward the
        // player, on arrival a death animation starts with sound 9, and once the player's action
        // is 29 or 64 the state switches.
        if (GameObject.player.isDying()) {
            if (GameObject.player.action != 29 && GameObject.player.action != 64) {
                // The player is drawn steadily during this sequence.
                if (GameObject.player.hasFlag(GameObject.BLINK)) {
                    GameObject.player.setFlag(GameObject.BLINK, false);
                }

                // Target camera position is (posX - 64, posY + offsetY - 92).
                int targetX = GameObject.player.posX - 64;
                int targetY = GameObject.player.posY + GameObject.player.offsetY - 116 + 24;
                int x = targetX - cameraX;
                int y = targetY - cameraY;
                int tx = x >= 0 ? x : -x;
                int ty = y >= 0 ? y : -y;
                // The longer axis moves at most 4 pixels and the other is scaled in 8-bit fixed
                // point: dx 40, dy 10 gives ratio 64 and a step of (4, 1). Distances of 4 or less
                // are taken whole, so the camera lands exactly on the target.
                if (tx > ty) {
                    if (tx > 4) {
                        int ratio = (y << 8) / x;
                        y = (x = x > 0 ? 4 : -4) * ratio >> 8;
                    }
                } else if (ty > 4) {
                    int ratio = (x << 8) / y;
                    x = (y = y > 0 ? 4 : -4) * ratio >> 8;
                }
                cameraX += x;
                cameraY += y;

                if (cameraX == targetX && cameraY == targetY) {
                    // Animation 29 when scene flag 1 is set, 64 when flag 2 is set.
                    if (hasFire()) {
                        GameObject.player.setAnimation(29, 29, false);
                    } else if (hasSecondaryFlag()) {
                        GameObject.player.setAnimation(64, 64, false);
                    }

                    System.out.println(" Playing DEAD SOUNDDDDDDDDDDDDDDDDDDDDDDDDD ");
                    playSound(9, 1, false);
                    return;
                }
            } else {
                // stats[0] at 0 or below leads to state 20, otherwise to state 18.
                if (GameObject.player.stats[0] <= 0) {
                    setState(20);
                    return;
                }
                setState(18);
            }
        }
    }

    /**
     * Draw a white circle behind the player and the player on top.
     */
    private static void drawPlayerShadow() {
        // The 48-pixel disc is centred on (posX - cameraX, posY + offsetY - cameraY + 14), and the
        // player is drawn over it.
        screenGraphics.setColor(16777215);
        screenGraphics.fillArc(GameObject.player.posX - cameraX - 24,
                GameObject.player.posY + GameObject.player.offsetY - cameraY - 24 + 24 - 10, 48, 48, 0, 360);

        GameObject.player.draw(screenGraphics);
    }

    /**
     * The loading slides show pages 0 and 1.
     */
    private static void resetMenuCounter() {
        pageIndex = 0;
        pageCount = 1;
    }

    private static void drawLoadingSlide() {
        drawSoftKeys(-1, 0);
        // Slide text is texts[77 + pageIndex], so pages 0 and 1 show texts 77 and 78.
        spriteSets[1].drawText(screenGraphics, texts[77 + pageIndex], 64, 80, 108, 3);
    }

    /**
     * Update and draw the current game state.
     */
    private void updateState() {
        // Each case both updates and draws for this frame. Start-up runs 0, 1, 2, 3, 4 and 5, then
        // 10 or 9, 12 and the main menu 8; a level runs 15, 16 and 17, with 18 to 22 around play,
        // 23 closing the level, 24 for results and 25 to exit.
        switch (gameState) {
            case 0:
                try {
                    // Loads the saved record and arms the splash loader.
                    initGame();
                } catch (Exception e) {
                    System.out.println(" Error in InitGame " + e);
                }

                System.out.println(" Inintttttttttttttttttttttttt ");
                setState(1);
                System.out.println(" Aftereeeee  initttt ");
                return;
            case 1:
                // loadConfig() reads /Config, loads all of group 0 and reads /Bin within this one
                // frame.
                loadConfig();
                setState(2);
                return;
            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                // Set 0, loaded with group 0, plays its animation 0 one frame per tick before the
                // bar and stepwise loading begin.
                if (spriteSets[0] != null) {
                    spriteSets[0].draw(screenGraphics, 0, (int) stateTimer, 64, 80, 0, 0, 0);
                }

                if (spriteSets[0] != null && stateTimer < spriteSets[0].getFrameCount(0) - 1) {
                    stateTimer += 1L;
                    return;
                }

                drawProgressBar();

                // updateSplashLoad() takes one step per frame and reports true when the bar has
                // reached 100.
                if (updateSplashLoad()) {
                    resetProgress();
                    stateTimer = System.currentTimeMillis();
                    setState(3);
                    return;
                }
                break;
            case 3:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                spriteSets[0].draw(screenGraphics, 1, 0, 64, 80, 0, 0, 0);
                // Fixed 3000 ms screen; stateTimer holds the time the state began.
                if (System.currentTimeMillis() - stateTimer > 3000L) {
                    stateTimer = System.currentTimeMillis();
                    setState(4);
                    return;
                }
                break;
            case 4:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                spriteSets[0].draw(screenGraphics, 2, 0, 64, 30, 0, 0, 0);
                // Texts 0 and 1 are shown for 3000 ms under frame 2 of set 0.
                spriteSets[1].drawText(screenGraphics, texts[0], 64, 65, 108, 17);
                spriteSets[1].drawText(screenGraphics, texts[1], 64, 115, 108, 17);

                if (System.currentTimeMillis() - stateTimer > 3000L) {
                    resetMenuCounter();
                    stateTimer = System.currentTimeMillis();
                    setState(5);
                    menuRedraw = true;
                    return;
                }
                break;
            case 5:
                if (menuRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    drawLoadingSlide();
                    menuRedraw = false;
                }

                // change page after 3 seconds or on the right soft key
                if (System.currentTimeMillis() - stateTimer <= 3000L && !isKeyDown(131072)) {
                    // Waiting continues while the slide is younger than 3 s and the right soft key
                    // was not pressed.
                    break;
                }
                // pageIndex runs from 0 to pageCount inclusive before moving on.
                if (pageIndex < pageCount) {
                    pageIndex++;
                    menuRedraw = true;
                    stateTimer = System.currentTimeMillis();
                    clearKeys();
                    return;
                }
                stateTimer = 0L;

                // Without a saved language, the language menu 9 in state 10 comes first; otherwise
                // menu 4 in state 9.
                if (language == -1) {
                    enterMenu(9);
                    setState(10);
                    return;
                }
                enterMenu(4);
                setState(9);
                return;
            case 6:
                // State 6 reloads the menu resources after a level; updateMenuLoad() switches to
                // loadNext itself when done.
                fromIngame = true;
                drawLoadingScreen(false);

                if (updateMenuLoad()) {
                    menuFrame = 0;
                    menuRedraw = true;
                    progress = 0;
                    return;
                }
                break;
            case 8:
                // The cheat key sequence is watched only on the main menu.
                if (menuId == 0) {
                    applyCheats();
                }
                handleMenuInput();
                drawMenuScreen(false);
                clearKeys();
                return;
            case 9:
                drawMenuScreen(false);

                // The left soft key turns sound on and starts music 0; the right soft key turns it
                // off. Either way the title state 12 follows.
                if (isKeyDown(65536)) {
                    System.out.println("  ASK SOUNDDDDDDDDDDD  ");
                    setState(12);
                    soundEnabled = true;
                    playSound(0, 1, false);
                } else if (isKeyDown(131072)) {
                    setState(12);
                    soundEnabled = false;
                }
                clearKeys();
                return;
            case 10:
                handleMenuInput();
                drawMenuScreen(false);
                clearKeys();
                return;
            case 11:
                // Language change: the new texts are read, then group 1 is reloaded because
                // sections may depend on the language bits, then the bar fills in 5 percent steps
                // per frame.
                drawLoadingScreen(false);
                progress += 5;
                if (langState == 1) {
                    try {
                        loadText(language);
                        langState = 2;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (langState == 2) {
                    if (loadNextSection(1)) {
                        langState = 3;
                        return;
                    }
                    break;
                }
                // Progress is saved, which stores the new language.
                if (progress > 100) {
                    menuFrame = 0;
                    progress = 0;
                    menuRedraw = true;
                    loadOrSaveProgress(0);

                    // With saved menus state 8 resumes; at start-up menu 4 follows in state 9.
                    if (menuDepth > 0) {
                        setState(8);
                    } else {
                        menuItems = null;
                        enterMenu(4);
                        setState(9);
                    }

                    loadingText = null;
                    return;
                }
                break;
            case 12:
                // Title: set 14 as background, the language's logo from set 6 + language, and text
                // 90 shown in two frames out of five.
                spriteSets[14].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                spriteSets[6 + language].draw(screenGraphics, 0, 0, 64, 2, 0, 0, 0);

                if (stateTimer++ % 5L < 2L) {
                    spriteSets[1].drawText(screenGraphics, texts[90], 64, 140, 120, 3);
                }

                // wait for any key
                if (isKeyDown(786944) || isKeyHeld(786944)) {
                    // Any key of mask 786944, pressed or held, frees sprite sets 0 and 14 with
                    // their groups cleared so they are never reloaded, then opens the main menu.
                    try {
                        unloadSection(0, -1, 0, true);
                    } catch (Exception e) {
                        System.out.println(" Error in removing resource in Spalsh " + e);
                    }
                    try {
                        unloadSection(14, -1, 0, true);
                    } catch (Exception e) {
                        System.out.println(" Errpr ok removing Resource in SPLASH");
                    }

                    System.out.println(" PRESEE ANY KEYYYYYYYYYYYYYYYYYY  ");

                    menuRedraw = true;
                    enterMenu(0);
                    setState(8);
                }
                clearKeys();
                return;
            case 13:
                return;
            case 14:
                // IgpBridge screen: keys become command numbers for update(), which returns true
                // when the screen is finished.
                if (IgpBridge.available) {
                    try {
                        int command = 0;

                        // translate keys into IGP commands
                        if (!isKeyDown(786944) && !isKeyDown(65536) && keyFlag != 1) {
                            // Any bit of 786944, the left soft key or keyFlag 1 sends 25;
                            // otherwise the right soft key and the masks 260, 1032, 65 and 4098
                            // send 26, 23, 24, 21 and 32.
                            if (isKeyDown(131072)) {
                                command = 26;
                            } else if (isKeyDown(260)) {
                                command = 23;
                            } else if (isKeyDown(1032)) {
                                command = 24;
                            } else if (isKeyDown(65)) {
                                command = 21;
                            } else if (isKeyDown(4098)) {
                                command = 32;
                            }
                        } else {
                            command = 25;
                        }

                        // The bridge draws itself after each update; on completion music 0 and the
                        // main menu come back.
                        boolean done = IgpBridge.update(command);
                        IgpBridge.paint(screenGraphics);

                        if (done) {
                            playSound(0, 1, false);
                            setState(8);
                        }
                        return;
                    } catch (Exception e) {
                        System.out.println("Error in IGP " + e);
                        return;
                    }
                }
                break;
            case 15:
                // drawMenuScreen(true) returns true once cursorSlideTimer reaches 18. For a main
                // level the difficulty menu 10 comes first unless it is the one being closed;
                // otherwise level loading (16) begins.
                if (drawMenuScreen(true)) {
                    if (levelIndex < 6 && menuId != 10) {
                        enterMenu(10);
                        setState(8);
                        return;
                    }
                    setState(16);
                    return;
                }
                // rowCloseTimer is pinned at 10 so the rows have closed onto the cursor row, while
                // cursorSlideTimer runs to 18 and the cursor slides out.
                if (rowCloseTimer < 10) {
                    rowCloseTimer = 10;
                }
                // After the rows have closed, the cursor slides one step per frame until 18.
                if (rowCloseTimer == 10 && cursorSlideTimer < 18) {
                    cursorSlideTimer++;
                    return;
                }
                break;
            case 16:
                // drawLoadingScreen(true) adds the level texts to the loading screen.
                try {
                    drawLoadingScreen(true);
                } catch (Exception e) {
                    System.out.println(" Error in drawLaoding 69111 " + e);
                }
                // updateLoadProgress() returns the percentage; after 100 percent ten more frames
                // pass before play starts.
                if (updateLoadProgress(levelIndex) == 100) {
                    GameObject.invincibleTimer = 0;
                    if (++menuFrame >= 10) {
                        initHudSprites();
                        setState(17);
                        loadingDone = true;
                        return;
                    }
                }
                break;
            case 17:
                try {
                    // One play frame: objects update, the camera follows, everything is drawn,
                    // then the invincibility timer and the pause key are handled.
                    if (cheatMode) {
                        applyCheats();
                    }

                    GameObject.updateActive();
                    GameObject.updateAll();

                    // When the camera reached its unclamped horizontal target and Level.finished
                    // is set, the flag is cleared and cameraSpeed goes back to 6.
                    if (updateCamera(cameraSnap) && Level.finished) {
                        Level.finished = false;
                        cameraSpeed = 6;
                    }

                    cameraSnap = true;
                    cameraBoost = false;

                    renderFrame(screenGraphics);

                    // The player loses invincibility on the frame the timer reaches 0.
                    if (GameObject.invincibleTimer > 0) {
                        GameObject.invincibleTimer--;
                        if (GameObject.invincibleTimer == 0) {
                            GameObject.player.setInvincible(false);
                        }
                    }

                    // show pause menu
                    if (isKeyDown(65536)) {
                        // Only music 1 and 8 are remembered for restarting when the pause menu
                        // closes.
                        if (currentSound != 1 && currentSound != 8) {
                            queuedSound = -1;
                        } else {
                            queuedSound = currentSound;
                        }
                        System.out.println(" Setting Ingameeeeeeeeeeeeeeeeeeeeeeeeeeee");
                        enterMenu(1);
                        setState(21);
                    }
                    setClipRect(screenGraphics, 0, 0, 128, 160);
                    // The first play frame after a load or restart starts music 8.
                    if (loadingDone) {
                        System.out.println(" HEREEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE ");
                        System.out.println(" Swithc ingameeeeeeeeeeeeeeeeeeee ");
                        System.out.println(" Starting Sounddddddddddd " + currentSound);
                        playSound(8, 1, false);
                        loadingDone = false;
                    }
                    return;
                } catch (Exception e) {
                    System.out.println(" Errpr in play " + e);
                    return;
                }
            case 18:
                // HUD with the full clip, then the area from y 24 is painted black and shows text
                // 144 with the player on a white disc.
                setClipRect(screenGraphics, 0, 0, 128, 160);
                drawHud();
                setClipRect(screenGraphics, 0, 24, 128, 136);
                fillBackground();
                setClipRect(screenGraphics, 0, 0, 128, 160);
                setClipRect(screenGraphics, 0, 24, 128, 140);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);

                screenGraphics.setColor(16777215);
                spriteSets[1].drawText(screenGraphics, texts[144], 64, 40, 120, 17);
                drawSoftKeys(3, 2);

                setClipRect(screenGraphics, 0, 0, 128, 160);
                drawPlayerShadow();

                // The right soft key alone frees the level and reloads the menus through state 6
                // toward state 8; the left soft key or a key of mask 786944 restarts from the
                // checkpoint.
                if (!isKeyDown(65536) && !isKeyDown(786944)) {
                    if (isKeyDown(131072)) {
                        freeLevel(true);
                        resetProgress();
                        clearMenuStack();
                        menuRedraw = true;
                        prepareLoading(18, 8);
                        setState(6);
                        return;
                    }
                    break;
                }
                // retry from the checkpoint
                enterLevel(true);
                // Play resumes from the restored checkpoint.
                setState(17);
                return;
            case 19:
                // Camera moves toward the dying player while the play area stays black with the
                // player on the disc.
                updateDeathCamera();

                setClipRect(screenGraphics, 0, 0, 128, 160);
                drawHud();
                setClipRect(screenGraphics, 0, 24, 128, 136);
                fillBackground();
                setClipRect(screenGraphics, 0, 0, 128, 160);
                setClipRect(screenGraphics, 0, 24, 128, 140);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);

                drawPlayerShadow();
                setClipRect(screenGraphics, 0, 0, 128, 160);
                drawSoftKeys(-1, -1);
                return;
            case 20:
                // Same layout as state 18 with text 132; only the right soft key leaves, back to
                // the main menu through state 6.
                setClipRect(screenGraphics, 0, 0, 128, 160);
                drawHud();
                setClipRect(screenGraphics, 0, 24, 128, 160);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);

                screenGraphics.setColor(16777215);
                spriteSets[1].drawText(screenGraphics, texts[132], 64, 40, 120, 17);

                drawPlayerShadow();
                drawSoftKeys(-1, 4);

                if (isKeyDown(131072)) {
                    freeLevel(true);
                    resetProgress();
                    clearMenuStack();
                    menuRedraw = true;
                    prepareLoading(20, 8);
                    setState(6);
                    return;
                }
                break;
            case 21:
                // Cancels this frame's increment so blinking and the deferred music delay stand
                // still while paused.
                frameCount--;
                if (showingDetails) {
                    drawOptionPage(false);
                    handleOptionPageInput();
                } else if (showingSubMenu) {
                    drawConfirmPage(menuItems[menuCursor * 2]);
                    handleConfirmInput();
                } else {
                    drawMenuScreen(false);
                    handleIngameMenuInput();
                }
                clearKeys();
                return;
            case 22:
                // Level-end fade: 64 frames with sound 1, then state 23; text 145 shows in two
                // frames out of five and the pause key still works.
                if (fadeTimer == 0) {
                    fadeTimer = 64;
                    playSound(1, 1, false);
                    redrawFlags = 31;
                } else if (--fadeTimer <= 0) {
                    setState(23);
                }

                renderFrame(screenGraphics);

                if (stateTimer++ % 5L < 2L) {
                    setClipRect(screenGraphics, 0, 24, 128, 116);
                    spriteSets[1].drawText(screenGraphics, texts[145], 64, 80, 120, 3);
                }

                if (isKeyDown(65536)) {
                    if (currentSound != 1 && currentSound != 8) {
                        queuedSound = -1;
                    } else {
                        queuedSound = currentSound;
                    }
                    enterMenu(1);
                    setState(21);
                    return;
                }
                break;
            case 23:
                // The next level starts with stats[1] at 3 and carries stats[0] and stats[2] over.
                defaultState[3] = 3;
                defaultState[4] = GameObject.player.stats[0];
                defaultState[5] = GameObject.player.stats[2];

                // Keeps the best score per main level.
                if (levelIndex < 6 && levelScores[levelIndex] < computeScore()) {
                    levelScores[levelIndex] = computeScore();
                }

                System.out.println(" UpdateGame.h 1319 ");
                // Sound stops before any of the three exits.
                stopSound();
                // Main level: unlock the next one, free the level while keeping objects, and reach
                // the results state 24 through the menu load of state 6.
                if (levelIndex < 6) {
                    try {
                        updateLevelUnlocks();
                    } catch (Exception e) {
                    }
                    freeLevel(false);
                    scoreScreenDone = false;
                    prepareLoading(23, 24);
                    setState(6);
                } else if (levelIndex < 10 && !bonusLevel) {
                    // return to the level after the one that led to this bonus level
                    int mainLevel = -1;
                    // The bonus level L belongs to the main level i with levelIds[i] + 6 == L;
                    // play continues at i + 1 with the objects saved before the bonus level. When
                    // none matches, mainLevel stays -1 and play continues at level 0.
                    for (int i = 0; i < levelIds.length; i++) {
                        if (levelIds[i] + 6 == levelIndex) {
                            mainLevel = i;
                        }
                    }
                    if (mainLevel < 0) {
                        System.out.println("***can't find main level!");
                    }
                    levelIndex = mainLevel + 1;
                    freeLevel(false);
                    GameObject.restoreObjects(GameObject.savedObjects);
                    GameObject.savedObjects = null;
                    resetProgress();
                    setState(16);
                } else {
                    // A bonus level picked from menu 3, or index 10 and up, returns to the main
                    // menu through state 6.
                    freeLevel(true);
                    resetProgress();
                    clearMenuStack();
                    prepareLoading(23, 8);
                    System.out.println(" LASTTTTTTTTTTTTTTTTTTTTTTTTTTTTTtt ");
                    setState(6);
                }
                // Progress is saved whichever way the level ended.
                loadOrSaveProgress(0);
                return;
            case 24:
                // Results or about pages, with their input handling.
                drawResults();
                handleResultsInput();
                break;
            case 25:
                // run() sees running false after this frame and destroys the MIDlet.
                running = false;
                return;
            default:
                break;
        }
    }

    /**
     * Switches the game state.
     * @param state The new state to put the game in.
     */
    public static void setState(int state) {
        // Entering the main menu state while tutorialState is 2 queues popup 87 for 30 frames.
        if (tutorialState == 2 && state == 8) {
            popupTextId = 87;
            popupTimer = 30;
        }
        // Keys are cleared on every switch so the key that caused it is not seen again by the new
        // state.
        clearKeys();
        gameState = state;
        menuRedraw = true;
        // Entering the pause menu stops the current sound.
        if (state == 21) {
            System.out.println("Stopppppp in Switch States  ");
            stopSound();
        }
        System.out.println(" switch gazme statusss " + state);
    }

    /**
     * Sets the centre point that the next updateCamera() call aims at.
     */
    final void setCanvasOffset(int cx, int cy) {
        canvasOffsetX = cx;
        canvasOffsetY = cy;
    }

    /**
     * Sets GameObject's hold flags and the cameraSnap value read by the next play frame.
     */
    public static void setFlags(boolean holdObjects, boolean holdPlayer, boolean snap) {
        GameObject.holdObjects = holdObjects;
        GameObject.holdPlayer = holdPlayer;
        cameraSnap = snap;
    }

    private static void updateShake() {
        // The offsets flip sign each call: with shakeTimer 4 and offset 3, the next four calls
        // leave -3, 3, -3 and then 0.
        if (shakeTimer == 0) {
            return;
        }

        if (--shakeTimer == 0) {
            screenShakeX = 0;
            screenShakeY = 0;
            return;
        }
        screenShakeX *= -1;
        screenShakeY *= -1;
    }

    /**
     * Move the camera towards the canvas offset.
     * @param smooth move with limited speed instead of jumping
     * @return true when the camera did not move horizontally
     */
    private boolean updateCamera(boolean smooth) {
        // Moves the camera toward canvasOffset minus (64, 58), then updates the update rectangle
        // and the loop counter.
        boolean arrived = false;
        if (cameraTarget == null) {
            cameraTarget = GameObject.player;
        }

        // Target clamped to the map so the 128 by 116 view stays inside it; a looping map gets
        // 268435455 as its right limit. When max is below 0, clampValue() returns max.
        int targetX = clampValue(canvasOffsetX - 64, 0, GameObject.looping ? 268435455 : mapPixelWidths[0] - 128);
        int targetY = clampValue(canvasOffsetY - 58, 0, mapPixelHeights[0] - 116);

        if (smooth) {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;

            // The step limit is the target's speed in 8-bit fixed point plus cameraSpeed: speedX
            // 512 and cameraSpeed 6 allow 8 pixels.
            int maxX = (abs(cameraTarget.speedX) >> 8) + cameraSpeed;
            if (cameraBoost) {
                maxX -= 10;
            }
            if (adx > maxX) {
                dx = dx > 0 ? maxX : -maxX;
            }

            int maxY = (abs(cameraTarget.speedY) >> 8) + cameraSpeed;
            if (ady > maxY) {
                dy = dy > 0 ? maxY : -maxY;
            }

            cameraX += dx;
            cameraY += dy;

            // Unless the player's modes[0] is 1, the target's bounds[2] never ends up right of the
            // view's right edge.
            if (GameObject.player.modes[0] != 1 && cameraX < cameraTarget.bounds[2] - 128) {
                cameraX = cameraTarget.bounds[2] - 128;
            }
        } else {
            cameraX = targetX;
            cameraY = targetY;
        }

        // True when the new cameraX equals canvasOffsetX - 64, that is the unclamped horizontal
        // target was reached.
        if (canvasOffsetX == cameraX + 64) {
            arrived = true;
        }

        // The centre point is rewritten from where the camera actually is, so the next frame
        // starts from there.
        canvasOffsetX = cameraX + 64;
        canvasOffsetY = cameraY + 58;

        // Update rectangle is the view grown by 20 pixels on three sides and 30 below.
        cullRect[0] = cameraX - 20;
        cullRect[1] = cameraY - 20;
        cullRect[2] = cameraX + 128 + 20;
        cullRect[3] = cameraY + 116 + 30;

        // A target chosen for this call does not carry over.
        cameraTarget = null;

        // With scene flag 2 on a looping map, loopCount grows once the update rectangle's right
        // edge reaches loopBase + loopCount * loopSize, which shifts tile columns in
        // redrawTileRect().
        if (hasSecondaryFlag() && GameObject.looping
                && cullRect[2] >= GameObject.loopBase + GameObject.loopCount * GameObject.loopSize) {
            GameObject.loopCount++;
        }

        return arrived;
    }

    /**
     * When max is below min, any value at or above min returns max: clampValue(10, 0, -8) is -8.
     */
    static int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Read the /Config file and load the first group of sections.
     */
    private void loadConfig() {
        // /Config is read in this order: a length byte and that many bytes, then
        // GameObject.initTypes() runs, then a file count byte, the UTF names, the int sizes, a
        // section count byte and four ints per section.
        try {
            openStream("/Config");

            configSize = readByteValue();
            configBytes = new byte[configSize];
            readFully(configBytes);

            GameObject.initTypes();

            byte count;
            fileNames = new String[count = readByteValue()];
            fileSizes = new int[count];
            for (int i = 0; i < count; i++) {
                fileNames[i] = readUtf();
            }
            for (int i = 0; i < count; i++) {
                fileSizes[i] = readIntValue();
            }

            sectionCount = readByteValue();
            sectionTable = new int[sectionCount * 4];
            for (int i = 0; i < sectionTable.length; i++) {
                sectionTable[i] = readIntValue();
            }

            // 35 sprite slots, indexed by the order of type 0 sections.
            spriteSets = new SpriteSet[35];

            // Group 0 loads completely within this frame; sectionCursor starts at 1, so no freeing
            // pass runs first.
            while (!loadNextSection(0)) {
            }

            // levelIds and Level.levelData come from /Bin after the group is loaded.
            loadIndexTable();
        } catch (Exception e) {
        }
    }

    /**
     * load strings in the specified language
     */
    private static void loadText(int index) throws Exception {
        // /Text has a header whose entry i is language i; the entry is a short count and that many
        // UTF strings.
        openStream("/Text");
        readHeader();
        skipBytes(offsets[index]);

        if (texts != null) {
            texts = null;
        }

        short amount;
        texts = new String[amount = readShort()];
        for (int i = 0; i < amount; i++) {
            texts[i] = readUtf();
        }
    }

    /**
     * White 6-pixel frame at y 151 with a 4-pixel bar: 40 percent fills 128 * 40 / 100 = 51 pixels
     * and the rest gets the second colour. Progress above 100 is clamped here.
     */
    private static void drawProgressBar() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 151, 128, 6);

        screenGraphics.setColor(6416098);
        if (progress > 100) {
            progress = 100;
        }
        screenGraphics.fillRect(0, 152, 128 * progress / 100, 4);

        screenGraphics.setColor(291000);
        screenGraphics.fillRect(128 * progress / 100, 152, 128 - 128 * progress / 100, 4);
    }

    /**
     * Load the data needed by the splash screens, one step per call.
     * @return true when done
     */
    private boolean updateSplashLoad() {
        // Phases 1, 2, 4, 5, 7, 100: media table from /Mi, texts (language 0 when none is chosen),
        // then group 1 one section per call. Each successful call adds 5 to progress, so phase 100
        // waits until the bar reaches 100.
        boolean finished = false;
        try {
            switch (loaderPhase) {
                case 1:
                    loaderPhase = 2;
                    break;
                case 2:
                    openStream("/Mi");
                    // /Mi starts with a short length followed by that many bytes.
                    mediaBytes = new byte[readShort()];
                    readFully(mediaBytes);
                    loaderPhase = 4;
                    break;
                case 4:
                    if (language == -1) {
                        loadText(0);
                    } else {
                        loadText(language);
                    }
                    loaderPhase = 5;
                    break;
                case 5:
                    loaderPhase = 7;
                    break;
                case 7:
                    // loadNextSection(1) first frees sections outside group 1, then loads one
                    // section per call.
                    if (loadNextSection(1)) {
                        loaderPhase = 100;
                    }
                    break;
                case 100:
                    if (progress >= 100) {
                        finished = true;
                        spriteSets[1].lineSpacing = 4;
                    }
                    break;
                default:
                    break;
            }
            progress += 5;
        } catch (Exception e) {
        }
        return finished;
    }

    /**
     * Arms updateMenuLoad(): source is the state that asked (14 leaves musicAllowed unchanged) and
     * next is the state to enter afterwards.
     */
    private static void prepareLoading(int source, int next) {
        loaderPhase = 1;
        loadNext = next;
        loadSource = source;
        progress = 0;
    }

    /**
     * Load the menu data, one step per call.
     * @return true when done
     */
    private boolean updateMenuLoad() {
        // Phases 1, 7 and 100 run one per call; the call in phase 100 switches state and returns
        // true.
        boolean finished = false;
        try {
            switch (loaderPhase) {
                case 1:
                    progress += 5;
                    loaderPhase = 7;
                    break;
                case 7:
                    // When group 1 is complete progress is set to 100; the 6 added afterwards in
                    // the same call is clamped by the bar.
                    if (loadNextSection(1)) {
                        loaderPhase = 100;
                        progress = 100;
                    }
                    progress += 6;
                    break;
                case 100:
                    finished = true;
                    // The state switch comes first, then the menu stack: saved menus are popped
                    // back, or the main menu opens with music 0 when going to state 8.
                    setState(loadNext);
                    if (menuDepth > 0) {
                        popMenu();
                    } else if (loadNext == 8) {
                        fromIngame = true;
                        if (fromIngame) {
                            System.out.println(" LoadMenuData() bool_FromIngame");
                            currentSound = 0;
                            playSound(0, 1, false);
                            fromIngame = false;
                        }
                        enterMenu(0);
                    }
                    // Loads started from state 14 leave musicAllowed as it was.
                    if (loadSource != 14) {
                        musicAllowed = true;
                    }
                    spriteSets[1].lineSpacing = 4;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return finished;
    }

    /**
     * Make the sections of the given group resident. The first call frees
     * sections not in the group, each later call loads one section.
     * @return true when every section of the group is loaded
     */
    private boolean loadNextSection(int group) {
        // Freeing pass. A sprite set is a type 0 entry plus the type 1 entries after it; parts
        // that are resident but outside the group, or for another language, lose their palette
        // data and image cache. Slot 15 always loses its parts and cache, a set with no part in
        // the group loses its SpriteSet, and resident sounds outside the group are dropped.
        if (sectionCursor == 0) {
            spriteIndex = 0;
            soundIndex = 0;
            int i = 0;
            while (i < sectionCount) {
                int base = i * 4;
                if ((sectionTable[base + 0] & 0xff) == 0) {
                    int used = 0;
                    int j = i;
                    do {
                        if (spriteIndex == 15) {
                            if (spriteSets[spriteIndex] != null) {
                                if (spriteSets[spriteIndex].paletteData != null) {
                                    spriteSets[spriteIndex].paletteData[j - i] = null;
                                }
                                spriteSets[spriteIndex].imageCache = null;
                            }
                            // & 0xff clears the resident bit 0x100, along with any other upper
                            // bits of the first value.
                            sectionTable[j * 4 + 0] &= 0xff;
                        } else if ((sectionTable[j * 4 + 1] & 1 << group) == 0 && (sectionTable[j * 4 + 0] & 0x100) != 0
                                || (sectionTable[j * 4 + 2] & ~0xffff) != 0
                                && (sectionTable[j * 4 + 2] & 1 << 16 + language) == 0
                                && (sectionTable[j * 4 + 0] & 0x100) != 0) {
                            if (spriteSets[spriteIndex] != null) {
                                if (spriteSets[spriteIndex].paletteData != null) {
                                    spriteSets[spriteIndex].paletteData[j - i] = null;
                                }
                                spriteSets[spriteIndex].imageCache = null;
                            }
                            sectionTable[j * 4 + 0] &= 0xff;
                        } else if ((sectionTable[j * 4 + 1] & 1 << group) != 0) {
                            // used gets bit (j - i) for each part of this set that belongs to the
                            // group.
                            used |= 1 << j - i;
                        }
                        j++;
                    } while (j < sectionCount && (sectionTable[j * 4 + 0] & 0xff) == 1);
                    if (spriteSets[spriteIndex] != null && used == 0) {
                        spriteSets[spriteIndex] = null;
                    }
                    i = j;
                    spriteIndex++;
                    continue;
                }
                if ((sectionTable[base + 0] & 0xff) == 2) {
                    if ((sectionTable[base + 1] & 1 << group) == 0 && (sectionTable[base + 0] & 0x100) != 0) {
                        soundData[soundIndex] = null;
                        sectionTable[base + 0] &= 0xff;
                    }
                    i++;
                    soundIndex++;
                }
            }
            // The pass ends with a collection, 300 yields and false, so loading starts on the next
            // call.
            freeMemory();
            spriteIndex = 0;
            soundIndex = 0;
            sectionCursor++;
            for (int k = 0; k < 300; k++) {
                Thread.yield();
            }
            return false;
        }

        // Search from sectionCursor - 1 for the first section of the group that is not resident
        // and fits the language; loading it ends this call.
        int index = sectionCursor - 1;
        boolean searching = index < sectionCount;
        while (searching) {
            int base = index * 4;
            if ((sectionTable[base + 0] & 0xff) == 0) {
                int used = 0;
                int toLoad = 0;
                int j = index;
                do {
                    // A part loads when it is in the group, not resident, and has no language bits
                    // or the bit for language: a third value of 0x00040003 is file 3 for language
                    // 2 only.
                    if ((sectionTable[j * 4 + 1] & 1 << group) != 0 && (sectionTable[j * 4 + 0] & 0x100) == 0
                            && ((sectionTable[j * 4 + 2] & ~0xffff) == 0
                            || (sectionTable[j * 4 + 2] & 1 << 16 + language) != 0)) {
                        toLoad |= 1 << j - index;
                        sectionTable[j * 4 + 0] |= 0x100;
                    }
                    if ((sectionTable[j * 4 + 1] & 1 << group) != 0) {
                        used |= 1 << j - index;
                    }
                    j++;
                } while (j < sectionCount && (sectionTable[j * 4 + 0] & 0xff) == 1);
                if (toLoad != 0) {
                    // loadSectionData() reads from the first part's offset, and used tells it
                    // which palettes to cache, including parts already resident.
                    loadSectionData(index, used, j);
                    searching = false;
                }
                index = j;
                spriteIndex++;
            } else if ((sectionTable[base + 0] & 0xff) == 2) {
                if ((sectionTable[base + 1] & 1 << group) != 0 && (sectionTable[base + 0] & 0x100) == 0) {
                    loadSectionData(index, 0, index + 1);
                    sectionTable[base + 0] |= 0x100;
                    searching = false;
                }
                index++;
                soundIndex++;
            }
            if (index >= sectionCount) {
                break;
            }
        }
        // sectionCursor points one past the next entry to examine. When the scan passes the end
        // the stream is closed, which also resets sectionCursor to 0 so the next group starts with
        // a freeing pass.
        if (index < sectionCount) {
            sectionCursor = index + 1;
            return false;
        }
        closeStream();
        return true;
    }

    /**
     * Load a sprite set or a sound from the resource files.
     * @param first       first section entry
     * @param paletteMask palettes to prepare
     * @param next        entry after the last section
     */
    private void loadSectionData(int first, int paletteMask, int next) {
        // A section's length runs to the next entry's offset, or to the end of its file when there
        // is no next entry or the next starts a new file at offset 0: offsets 1200 and 3000 give
        // 1800 bytes.
        boolean last = false;
        if (next == sectionCount || sectionTable[next * 4 + 3] == 0) {
            last = true;
        }
        int base = first * 4;
        int size;
        if (last) {
            size = fileSizes[sectionTable[base + 2] & 0xffff] - sectionTable[base + 3];
        } else {
            size = sectionTable[next * 4 + 3] - sectionTable[base + 3];
        }
        try {
            // The file is reopened only when the section lies in another one; readSection() skips
            // only forward from fileOffset.
            if ((sectionTable[base + 2] & 0xffff) != currentFile) {
                currentFile = sectionTable[base + 2] & 0xffff;
                openStream("/" + fileNames[currentFile]);
                fileOffset = 0;
            }
            if ((sectionTable[base + 0] & 0xff) == 0) {
                if (spriteSets[spriteIndex] != null) {
                    spriteSets[spriteIndex] = null;
                }
                // The set is rebuilt from the bytes of the whole section range.
                spriteSets[spriteIndex] = new SpriteSet();
                spriteSets[spriteIndex].load(readSection(sectionTable[base + 3], size), 0);
                // Group flag 0x2000 gives the set an image cache of palettes by modules.
                if ((sectionTable[base + 1] & 0x2000) != 0) {
                    spriteSets[spriteIndex].imageCache =
                            new Image[spriteSets[spriteIndex].paletteCount][spriteSets[spriteIndex].moduleCount];
                }
                // Slot 15 caches only mediaBytes entries that match the scene mask, palette 1 as
                // well when bit 8 is set; slot 25 caches nothing here; other slots cache each
                // palette whose bit is in paletteMask.
                if (spriteIndex == 15) {
                    int length = mediaBytes.length;
                    for (int i = 0; i < length; i++) {
                        if ((mediaBytes[i] & getSceneMask()) != 0) {
                            spriteSets[spriteIndex].cacheImages(0, i, i, -1);
                            if ((mediaBytes[i] & 8) != 0) {
                                spriteSets[spriteIndex].cacheImages(1, i, i, -1);
                            }
                        }
                    }
                } else if (spriteIndex != 25) {
                    for (int p = 0; p < spriteSets[spriteIndex].paletteCount; p++) {
                        if ((paletteMask & 1 << p) != 0) {
                            spriteSets[spriteIndex].cacheImages(p, 0, -1, -1);
                        }
                    }
                }
                // Source data is freed once images are cached.
                spriteSets[spriteIndex].freeData();
                return;
            }
            // Sounds keep their raw bytes and get a player right away.
            soundData[soundIndex] = readSection(sectionTable[base + 3], size);
            loadSound(soundIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Skips forward to offset when it lies ahead of fileOffset, then reads size bytes and advances
     * fileOffset by that much.
     */
    private static byte[] readSection(int offset, int size) throws Exception {
        int gap;
        if ((gap = offset - fileOffset) > 0) {
            skipBytes(gap);
            fileOffset += gap;
        }
        byte[] data = new byte[size];
        readFully(data);
        fileOffset += size;
        return data;
    }

    /**
     * Free a loaded sprite set (type 0) or sound (type 2).
     * @param index        index among the sections of that type
     * @param part         part of a sprite set to free, negative for all
     * @param clearGroups  also remove the section from every group
     */
    private static void unloadSection(int index, int part, int type, boolean clearGroups) {
        // index counts sections of the given type, so unloadSection(14, -1, 0, true) frees
        // spriteSets[14]. Types other than 0 and 2 are ignored.
        if (type != 0 && type != 2) {
            return;
        }
        int found = 0;
        for (int i = 0; i < sectionCount; i++) {
            int base = i * 4;
            if ((sectionTable[base + 0] & 0xff) == type) {
                if (found == index) {
                    if (type == 0) {
                        int j = i;
                        boolean empty = true;
                        do {
                            // part below 0 frees every part, otherwise only part j - i;
                            // clearGroups zeroes the group bits so no later loadNextSection()
                            // brings it back.
                            if (part < 0 || part == j - i) {
                                if (clearGroups) {
                                    sectionTable[j * 4 + 1] = 0;
                                }
                                sectionTable[j * 4 + 0] &= 0xff;
                                if (spriteSets[index].paletteData != null) {
                                    spriteSets[index].paletteData[j - i] = null;
                                }
                            }
                            if (spriteSets[index].paletteData != null && spriteSets[index].paletteData[j - i] != null) {
                                empty = false;
                            }
                            j++;
                        } while (j < sectionCount && (sectionTable[j * 4 + 0] & 0xff) == 1);
                        // The SpriteSet is dropped when no part keeps palette data, including when
                        // it has no paletteData array.
                        if (empty) {
                            spriteSets[index] = null;
                            return;
                        }
                        return;
                    }
                    // Sounds lose their bytes; their Player is left in players.
                    if (clearGroups) {
                        sectionTable[base + 1] = 0;
                    }
                    sectionTable[base + 0] &= 0xff;
                    soundData[index] = null;
                    return;
                }
                found++;
            }
        }
    }

    /**
     * Arms all three stepwise loaders from their first step.
     */
    private static void resetProgress() {
        progress = 0;
        loaderPhase = 1;
        levelLoadStep = 1;
    }

    /**
     * Load a level, one step per call.
     * @return loading progress in percent
     */
    private int updateLoadProgress(int level) {
        // Step order: 1 (drop music requests), 0 (freeing pass for group level + 2 and the 136 by
        // 128 tile buffer), 3 and 6 (/Map), 5 (/Tile), 4 (/Scene), 2 (load the group's sections),
        // 7 (updateLoading()), 8 (bar to 100). Most calls add 1 and step 8 adds 5, so the bar
        // reaches 100 in step 8. Groups 0 and 1 are start-up and menus, level n uses n + 2.
        try {
            switch (levelLoadStep) {
                case 0:
                    // When sectionCursor is 0 this call is only the freeing pass; step 2 loads the
                    // sections after the scene is read, so sceneFlags is current for slot 15's
                    // caching.
                    loadNextSection(level + 2);
                    if (tileBuffer == null) {
                        tileBuffer = Image.createImage(136, 128);
                        tileBufferGraphics = tileBuffer.getGraphics();
                    }
                    progress++;
                    levelLoadStep = 3;
                    break;
                case 1:
                    progress++;
                    resumeSound = -1;
                    queuedSound = -1;
                    resumeLoops = 1;
                    levelLoadStep = 0;
                    break;
                case 2:
                    if (loadNextSection(level + 2)) {
                        startLoading();
                        levelLoadStep = 7;
                        break;
                    }
                    progress++;
                    break;
                case 3:
                    startMapLoad();
                    levelLoadStep = 6;
                    progress++;
                    break;
                case 4:
                    if (loadScene(level)) {
                        levelLoadStep = 2;
                        break;
                    }
                    progress++;
                    break;
                case 5:
                    if (loadTiles()) {
                        levelLoadStep = 4;
                        startSceneLoad();
                        break;
                    }
                    progress++;
                    break;
                case 6:
                    if (loadMap(level)) {
                        levelLoadStep = 5;
                        startTileLoad();
                        break;
                    }
                    progress++;
                    break;
                case 7:
                    if (updateLoading()) {
                        levelLoadStep = 8;
                        break;
                    }
                    progress++;
                    break;
                case 8:
                    progress += 5;
                    if (progress > 100) {
                        progress = 100;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Every call, whatever the step, sleeps 200 ms in freeMemory().
        freeMemory();
        return progress;
    }

    /**
     * Drops tile buffer, tile data, object counts and the slope cache; freeObjects also frees all
     * objects, while false keeps them for state 23.
     */
    private static void freeLevel(boolean freeObjects) {
        tileBuffer = null;
        tileBufferGraphics = null;
        GameObject.objectCount = 0;
        GameObject.checkpointTileCount = 0;
        GameObject.changedTileCount = 0;
        fadeTimer = 0;
        for (int i = 0; i < 7; i++) {
            if (activeSprites != null) {
                activeSprites[i] = null;
            }
        }
        activeSprites = null;
        resetTileArrays();
        tileMaps = null;
        tileSets = null;
        tileColumns = null;
        layerIds = null;
        if (freeObjects) {
            GameObject.freeAll();
        }
        freeMemory();
    }

    private static void startMapLoad() {
        mapState = 1;
    }

    /**
     * /Map steps, one per call: open, header with a skip to entry configBytes[level], the layer
     * count, one layer per call, then close.
     */
    private boolean loadMap(int level) throws Exception {
        boolean finished = false;
        switch (mapState) {
            case 1:
                openStream("/Map");
                mapState = 2;
                break;
            case 2:
                readHeader();
                skipBytes(offsets[configBytes[level]]);
                mapState = 3;
                break;
            case 3:
                // Allocates every per-layer array from the count.
                layerCount = readByteValue();
                mapWidths = new int[layerCount];
                mapHeights = new int[layerCount];
                mapPixelWidths = new int[layerCount];
                mapPixelHeights = new int[layerCount];
                tileMaps = new byte[layerCount][];
                tileColumns = new int[layerCount];
                layerIds = new int[layerCount];
                mapState = 4;
                readIndex = 0;
                break;
            case 4: {
                int layer;
                // Layer record: id byte, width short, height short, then the cells.
                if ((layer = readIndex) < layerCount) {
                    layerIds[layer] = readByteValue();
                    mapWidths[layer] = readShort();
                    mapHeights[layer] = readShort();
                    mapPixelWidths[layer] = mapWidths[layer] * 8;
                    mapPixelHeights[layer] = mapHeights[layer] * 8;
                    int cells = mapWidths[layer] * mapHeights[layer];
                    if (layer == 1) {
                        // collision layer: two 4-bit values per byte
                        int packed = (cells + 1) / 2;
                        // Each source byte carries one cell in its low four bits, packed in pairs
                        // with the even cell low; a 5-cell layer reads 5 bytes into 3, the last
                        // high nibble left 0.
                        tileMaps[1] = new byte[packed];
                        for (int i = 0; i < cells / 2; i++) {
                            byte low = readByteValue();
                            tileMaps[layer][i] = (byte) (low & 0xf);
                            byte high = readByteValue();
                            tileMaps[layer][i] |= (byte) ((high & 0xf) << 4);
                        }
                        if (cells % 2 == 1) {
                            byte low = readByteValue();
                            tileMaps[layer][packed - 1] = (byte) (low & 0xf);
                        }
                    } else {
                        // Other layers keep one byte per cell.
                        tileMaps[layer] = new byte[cells];
                        readFully(tileMaps[layer]);
                    }
                    readIndex++;
                    break;
                }
                mapState = 5;
                break;
            }
            case 5:
                closeStream();
                finished = true;
                break;
            default:
                break;
        }
        return finished;
    }

    private static void startTileLoad() {
        tileState = 1;
    }

    private static int findLayer(int id) {
        int length = layerIds.length;
        for (int i = 0; i < length; i++) {
            if (layerIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * /Tile steps: open, header, allocate tileSets, one entry per call, then close.
     */
    private boolean loadTiles() throws Exception {
        boolean finished = false;
        switch (tileState) {
            case 1:
                openStream("/Tile");
                tileState = 2;
                break;
            case 2:
                readHeader();
                tileState = 3;
                break;
            case 3:
                tileSets = new Image[layerCount];
                readIndex = 0;
                tileState = 4;
                break;
            case 4: {
                int entry;
                if ((entry = readIndex) < entryCount) {
                    // An entry whose index equals a layer's id becomes that layer's tile image;
                    // other entries are skipped.
                    int layer = findLayer(entry);
                    int size = offsets[entry + 1] - offsets[entry];
                    if (layer != -1) {
                        byte[] data = new byte[size];
                        readFully(data);
                        tileSets[layer] = Image.createImage(data, 0, size);
                        // Columns come from the image width: a 64-pixel-wide sheet has 8.
                        tileColumns[layer] = tileSets[layer].getWidth() / 8;
                    } else {
                        skipBytes(size);
                    }
                    readIndex++;
                    break;
                }
                tileState = 5;
                break;
            }
            case 5:
                closeStream();
                finished = true;
                break;
            default:
                break;
        }
        return finished;
    }

    private static void startSceneLoad() {
        sceneState = 1;
    }

    /**
     * /Scene steps, one per call. Unlike /Map, the entry index is the level itself.
     */
    private static boolean loadScene(int level) throws Exception {
        boolean finished = false;
        switch (sceneState) {
            case 1:
                openStream("/Scene");
                sceneState = 2;
                break;
            case 2:
                readHeader();
                skipBytes(offsets[level]);
                sceneState = 3;
                break;
            case 3:
                // Flag byte, two bytes and two shorts skipped, then three shorts for
                // GameObject.setupScene().
                sceneFlags = readByteValue();
                readByteValue();
                readByteValue();
                readShort();
                readShort();
                GameObject.setupScene(readShort(), readShort(), readShort());
                sceneState = 4;
                break;
            case 4:
                // GameObject.readScene() runs while the stream is positioned after those values.
                GameObject.readScene();
                sceneState = 5;
                break;
            case 5:
                // A short and a byte follow and are skipped; steps 6 and 7 spend a frame each.
                readShort();
                readByteValue();
                sceneState = 6;
                break;
            case 6:
                sceneState = 7;
                break;
            case 7:
                sceneState = 8;
                break;
            case 8:
                closeStream();
                finished = true;
                break;
            default:
                break;
        }
        return finished;
    }

    /**
     * Map a key code to its bit mask.
     */
    private static int getKeyMask(int keyCode) {
        // One bit per key; masks tested elsewhere combine them, e.g. 65 is KEY_NUM2 (64) plus key
        // code -1 (1) and 4098 is KEY_NUM8 plus key code -2. Unlisted codes give 0 and are
        // ignored.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 524288;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    static boolean isKeyHeld(int mask) {
        if ((frameHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isAnyKeyDown() {
        if (framePressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyDown(int mask) {
        if ((framePressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Take the keys collected since the last frame for this frame.
     */
    private static void shiftKeys() {
        // Latches the pending masks for this frame. When any key was released, pendingPressed
        // becomes the keys still held, so those are reported as pressed again next frame unless
        // clearTransientKeys() drops them.
        frameHeld = pendingHeld;
        framePressed = pendingPressed;
        if (keysReleased != 0) {
            pendingPressed = pendingHeld &= ~keysReleased;
        }
        keysReleased = 0;
    }

    private static void clearTransientKeys() {
        // Bits reported this frame and still pending are dropped so a single press is not seen
        // twice.
        if ((framePressed & pendingPressed) != 0) {
            pendingPressed = 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        // The right soft key on the results state 24 goes to the main menu directly from the key
        // callback, outside paint().
        if (keyCode == -7 && gameState == 24) {
            aboutMode = false;
            freeLevel(true);
            resetProgress();
            clearMenuStack();
            enterMenu(0);
            setState(8);
            menuRedraw = true;
            playSound(0, 1, false);
            return;
        }
        // keyFlag 1, while key 5 is down, makes state 14 send command 25.
        if (keyCode == KEY_NUM5) {
            keyFlag = 1;
        }
        int mask = getKeyMask(keyCode);
        // A press replaces both pending masks, so only the last key pressed before a frame is seen
        // as pressed; keyRepeated() adds to the held mask.
        pendingHeld = mask;
        pendingPressed = mask;
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys do not repeat.
        if (keyCode != -6 && keyCode != -7) {
            pendingHeld |= getKeyMask(keyCode);
        }
    }

    /**
     * Forgets every pressed and held key, latched or pending.
     */
    private static void clearKeys() {
        frameHeld = 0;
        framePressed = 0;
        pendingHeld = 0;
        pendingPressed = 0;
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM5) {
            keyFlag = -1;
        }
        // Released keys are taken out at the next shiftKeys().
        keysReleased |= getKeyMask(keyCode);
    }

    /**
     * Low four bits of the scene flags, matched against mediaBytes for sprite set 15.
     */
    private static int getSceneMask() {
        return sceneFlags & 0xf;
    }

    public static boolean hasFire() {
        if ((sceneFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasSecondaryFlag() {
        if ((sceneFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for 0 as well as for negative values.
     */
    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Inclusive, with the ends in either order.
     */
    public static boolean isBetween(int value, int a, int b) {
        if (value <= a && value >= b || value <= b && value >= a) {
            return true;
        }
        return false;
    }

    private static void openStream(String name) {
        try {
            // Closing the old stream also drops its header offsets. The name is looked up with
            // String's class, so it is an absolute resource path; a missing resource leaves
            // dataStream wrapping null, and the first read throws.
            if (dataStream != null) {
                offsets = null;
                dataStream.close();
            }
            dataStream = new DataInputStream("".getClass().getResourceAsStream(name));
        } catch (Exception e) {
        }
    }

    private static void closeStream() {
        // Resets every section-scan field, so the next loadNextSection() begins with a freeing
        // pass and reopens its file.
        if (dataStream != null) {
            spriteIndex = 0;
            soundIndex = 0;
            currentFile = -1;
            fileOffset = 0;
            sectionCursor = 0;
            offsets = null;
            try {
                dataStream.close();
                dataStream = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Read the entry count and the entry offsets of a resource file.
     */
    private static void readHeader() throws Exception {
        // Header: a short count n, then n ints giving the end of each entry; offsets[i] is where
        // entry i starts, and entry i is offsets[i + 1] - offsets[i] bytes long.
        readIndex = 0;
        entryCount = readShort();
        offsets = new int[entryCount + 1];
        offsets[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
            offsets[i] = readIntValue();
        }
    }

    private static void skipBytes(int count) throws Exception {
        int chunk;
        // Skips by reading into buffers of at most 5120 bytes: 12000 bytes take reads of 5120,
        // 5120 and 1760.
        for (; count > 0; count -= chunk) {
            byte[] buffer = new byte[chunk = count > 5120 ? 5120 : count];
            dataStream.readFully(buffer);
        }
    }

    /**
     * Signed byte, -128 to 127.
     */
    static byte readByteValue() throws Exception {
        return dataStream.readByte();
    }

    static void readFully(byte[] data) throws Exception {
        dataStream.readFully(data);
    }

    private static String readUtf() throws Exception {
        return dataStream.readUTF();
    }

    static short readShort() throws Exception {
        return dataStream.readShort();
    }

    private static int readIntValue() throws Exception {
        return dataStream.readInt();
    }

    public static int randomRange(int min, int max) {
        int value;
        // randomRange(1, 6) takes the non-negative value modulo 6 and adds 1.
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return min + value % (max - min + 1);
    }

    public static void freeMemory() {
        try {
            // Each call sleeps 200 ms on the calling thread, which for the loaders is the paint
            // thread.
            System.gc();
            Thread.sleep(200L);
        } catch (Exception e) {
            System.out.println(" Error in free Level " + e);
        }
    }

    /**
     * Integer square root by Newton iteration.
     */
    public static int sqrt(long value) {
        // Newton iteration on a long: rest and shift find the top hex digit, three bits of the
        // constant picked by that digit adjust the starting shift, and the loop stops when two
        // estimates differ by at most 1. Zero and negative values give 0.
        if (value <= 0L) {
            return 0;
        }
        long rest = value;
        byte shift = 0;
        while (rest > 15L) {
            rest >>= 4;
            shift += 4;
        }
        long guess = value >> ((byte) (shift + (4919131752702878224L >> (byte) (rest * 4L) & 7L)) >> 1);
        while (true) {
            long next = guess + value / guess >> 1;
            if (guess - next <= 1L && next - guess <= 1L) {
                return (int) next;
            }
            guess = next;
        }
    }

    public static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void openBinFile(boolean open) {
        if (open) {
            openStream("/Bin");
            return;
        }
        closeStream();
    }

    private static int[] readInts(int count) {
        // A read failure returns null instead of a partial array.
        try {
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = dataStream.readInt();
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadIndexTable() {
        // /Bin holds 6 ints for levelIds, 19 that are skipped, then 91 for Level.levelData.
        openBinFile(true);
        levelIds = readInts(6);
        readInts(19);
        Level.levelData = readInts(91);
        openBinFile(false);
    }

    private static void pushMenu() {
        try {
            // Stores id, cursor and scroll at menuDepth, cursor in column 2 and scroll in column 1
            // as popMenu() expects; beyond five entries the store throws, the error is printed and
            // menuDepth stays.
            menuStack[menuDepth][0] = menuId;
            menuStack[menuDepth][2] = menuCursor;
            menuStack[menuDepth][1] = menuScroll;
            menuDepth++;
        } catch (Exception e) {
            System.out.println(" Error in addMenu List " + e);
        }
    }

    private static void clearMenuStack() {
        menuDepth = 0;
    }

    private static void popMenuDepth() {
        // Drops the top entry without showing it.
        menuDepth--;
    }

    /**
     * Update the item texts and flags of a menu before it is shown.
     */
    private static void prepareMenu(int menu) {
        // Opening any menu except menu 0 in state 8 or during the title stops the sound, unless
        // fromIngame is set.
        if ((menu != 0 || gameState != 8) && gameState != 12) {
            System.out.println(" bool_FromIngame " + fromIngame);
            if (!fromIngame) {
                stopSound();
            }
        }
        switch (menu) {
            case 0:
                // Item 2 needs starsMask, item 0 needs storyState, and item 4 is disabled when
                // igpEnabled is 0.
                setMenuItemFlag(0, 2, (short) 1, starsMask != 0);
                setMenuItemFlag(0, 0, (short) 1, storyState != 0);
                if (igpEnabled == 0) {
                    setMenuItemFlag(0, 4, (short) 1, false);
                    return;
                }
                break;
            case 1:
                // Item 1 shows text 136 or 137 by soundEnabled; returnState records where the
                // pause menu was opened from.
                setMenuItemText(menu, 1, soundEnabled ? (short) 136 : (short) 137);
                if (gameState != 21) {
                    returnState = gameState;
                    return;
                }
                break;
            case 2:
                // Item i is enabled when i < levelsUnlocked; right after a story starts, popup 89
                // is shown.
                for (int i = 0; i < menuDefs[2][1]; i++) {
                    setMenuItemFlag(2, i, (short) 1, i < levelsUnlocked);
                }
                if (storyState == 2) {
                    popupTextId = 89;
                    popupTimer = 30;
                    return;
                }
                break;
            case 3:
                // Bonus item i needs bit i of starsMask.
                for (int i = 0; i < 4; i++) {
                    setMenuItemFlag(3, i, (short) 1, (1 << i & starsMask) != 0);
                }
                break;
            case 4:
                // Menu 4 has one item whose text follows the item that led here: 80 gives 94, 92
                // gives 95, 106 gives 140, others leave it; with no items yet, as at start-up, it
                // is 96.
                if (menuItems != null) {
                    switch (menuItems[menuCursor * 2]) {
                        case 80:
                            setMenuItemText(menu, 0, (short) 94);
                            return;
                        case 92:
                            setMenuItemText(menu, 0, (short) 95);
                            break;
                        case 106:
                            setMenuItemText(menu, 0, (short) 140);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                setMenuItemText(menu, 0, (short) 96);
                return;
            case 5:
                setMenuItemText(menu, 0, soundEnabled ? (short) 136 : (short) 137);
                return;
            case 6:
                prepareAbout();
                return;
            case 7:
                toggleIndex = 0;
                return;
            case 11:
                // High scores open at the first row.
                scoreScroll = 0;
                break;
            case 12:
                setMenuItemText(menu, 0, soundEnabled ? (short) 136 : (short) 137);
                return;
            default:
                break;
        }
    }

    /**
     * Switch to a menu and build the list of its enabled items.
     */
    private static void enterMenu(int menu) {
        // Builds menuItems from the pairs of menuDefs[menu] whose flag has bit 1. Row layout: [1]
        // item count, [2] visible rows, [3] default item, [4] y of the first row, [5] row spacing,
        // [7] and [9] at 1 enable the left and right soft keys, then (text, flags) pairs from
        // index 10.
        if (menu == 0 && !IgpBridge.available) {
            menuRedraw = true;
            prepareMenu(menu);
            menuId = menu;
            menuItemCount = 0;
            for (int i = 0; i < menuDefs[menuId][1]; i++) {
                // This test compares header entry i with 69; in row 0 only i = 4 matches, so item
                // 4 (text 83) is left out while IgpBridge is unavailable.
                if ((menuDefs[menuId][10 + i * 2 + 1] & 1) != 0 && menuDefs[menuId][i] != 69) {
                    menuItemCount++;
                }
            }
            int count = 0;
            menuCursor = 0;
            if (menuItems != null) {
                menuItems = null;
            }
            menuItems = new short[menuItemCount * 2];
            for (int i = 0; i < menuDefs[menuId][1]; i++) {
                if ((menuDefs[menuId][10 + i * 2 + 1] & 1) != 0 && menuDefs[menuId][i] != 69) {
                    if (i == menuDefs[menu][3]) {
                        menuCursor = count;
                    }
                    menuItems[count * 2] = menuDefs[menuId][10 + i * 2];
                    menuItems[count * 2 + 1] = menuDefs[menuId][10 + i * 2 + 1];
                    count++;
                }
            }
            // In menu 0 the cursor starts at the top while the first item is text 79.
            if (menu == 0 && menuDefs[menu][10] == 79) {
                menuCursor = 0;
            }
            menuScroll = 0;
            cursorFrame = 0;
            return;
        }
        menuRedraw = true;
        prepareMenu(menu);
        menuId = menu;
        menuItemCount = 0;
        // In menu 0, an item whose header entry equals 3 is counted twice, and each text-84 item
        // is followed by an extra text-83 item with flag 1.
        for (int i = 0; i < menuDefs[menuId][1]; i++) {
            if ((menuDefs[menuId][10 + i * 2 + 1] & 1) != 0) {
                if (menuDefs[menuId][i] == 3 && menu == 0) {
                    menuItemCount += 2;
                } else {
                    menuItemCount++;
                }
            }
        }
        int count = 0;
        menuCursor = 0;
        if (menuItems != null) {
            menuItems = null;
        }
        menuItems = new short[menuItemCount * 2];
        for (int i = 0; i < menuDefs[menuId][1]; i++) {
            if ((menuDefs[menuId][10 + i * 2 + 1] & 1) != 0) {
                // The default item from header index 3 becomes the cursor when enabled.
                if (i == menuDefs[menu][3]) {
                    menuCursor = count;
                }
                menuItems[count * 2] = menuDefs[menuId][10 + i * 2];
                menuItems[count * 2 + 1] = menuDefs[menuId][10 + i * 2 + 1];
                if (menuItems[count * 2] == 84 && menu == 0) {
                    count++;
                    menuItems[count * 2] = 83;
                    menuItems[count * 2 + 1] = 1;
                }
                count++;
            }
        }
        if (menu == 0 && menuDefs[menu][10] == 79) {
            menuCursor = 0;
        }
        menuScroll = 0;
        cursorFrame = 0;
    }

    private static void popMenu() {
        // enterMenu() rebuilds the items first, then the saved cursor and scroll are put back.
        if (menuDepth > 0) {
            menuDepth--;
            enterMenu(menuStack[menuDepth][0]);
            menuCursor = menuStack[menuDepth][2];
            menuScroll = menuStack[menuDepth][1];
        }
    }

    /**
     * Keep the selected item visible.
     * @return first visible item
     */
    private static int updateScroll(boolean up) {
        // Only when there are more items than rows. Moving up keeps one item above the cursor and
        // jumps to the last page on wrap; moving down keeps one below and returns to the top on
        // wrap. With 7 items and 5 rows, moving down to item 5 gives scroll 5 - 5 + 2 = 2, the
        // last page.
        if (menuDefs[menuId][2] < menuItemCount) {
            if (up) {
                if (menuCursor == menuItemCount - 1) {
                    menuScroll = menuItemCount - menuDefs[menuId][2];
                } else if (menuCursor < menuScroll + 1) {
                    menuScroll = menuCursor - 1;
                }
                if (menuScroll < 0) {
                    menuScroll = 0;
                }
            } else {
                if (menuCursor == 0) {
                    menuScroll = 0;
                } else if (menuCursor > menuScroll + menuDefs[menuId][2] - 2) {
                    menuScroll = menuCursor - menuDefs[menuId][2] + 2;
                }
                if (menuScroll > menuItemCount - menuDefs[menuId][2]) {
                    menuScroll = menuItemCount - menuDefs[menuId][2];
                }
            }
        }
        return menuScroll;
    }

    /**
     * Changes menuDefs itself, so the flag persists for later visits to that menu.
     */
    private static void setMenuItemFlag(int menu, int item, short flag, boolean set) {
        short flags = menuDefs[menu][10 + item * 2 + 1];
        if (set) {
            menuDefs[menu][10 + item * 2 + 1] = (short) (flags | flag);
            return;
        }
        menuDefs[menu][10 + item * 2 + 1] = (short) (flags & ~flag);
    }

    /**
     * Changes menuDefs itself, so the text persists for later visits.
     */
    private static void setMenuItemText(int menu, int item, short text) {
        menuDefs[menu][10 + item * 2] = text;
    }

    private static void selectPrevious() {
        if (menuItemCount < 2) {
            return;
        }
        // Wraps: from item 0 of 5 to item 4.
        menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
        menuScroll = updateScroll(true);
    }

    private static void selectNext() {
        if (menuItemCount < 2) {
            return;
        }
        // Wraps: from the last item to item 0.
        menuCursor = (menuCursor + 1) % menuItemCount;
        menuScroll = updateScroll(false);
    }

    private static void handleMenuNavigation() {
        menuRedraw = true;
        cursorFrame = 0;
        switch (menuId) {
            // For list menus, a move that keeps the scroll starts a slide of slideStep frames
            // drawn by drawCursor(); moves that wrap or change the page do not slide.
            case 0:
            case 2:
            case 3:
            case 5:
            case 9:
            case 10: {
                if (menuItemCount < 2) {
                    return;
                }
                int oldScroll = menuScroll;
                if (isKeyDown(65)) {
                    selectPrevious();
                    if (oldScroll == menuScroll && menuCursor != menuItemCount - 1) {
                        slideOffset = -slideStep;
                        return;
                    }
                    break;
                }
                selectNext();
                if (oldScroll == menuScroll && menuCursor != 0) {
                    slideOffset = slideStep;
                    return;
                }
                break;
            }
            case 4:
                return;
            case 11:
                // The high score page scrolls with the same key masks, not below 0.
                if (isKeyDown(65)) {
                    scoreScroll--;
                    if (scoreScroll < 0) {
                        scoreScroll = 0;
                        return;
                    }
                    break;
                }
                if (isKeyDown(4098)) {
                    scoreScroll++;
                    if (scoreScroll + 6 > 6) {
                        scoreScroll = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void handleMenuInput() {
        // Input is taken only when no slide is running; while a popup is visible, a confirm key
        // dismisses it and navigation and soft keys are ignored. Menu 7 toggles its option with
        // the masks 260 and 1032.
        if (slideOffset == 0) {
            if (!isKeyDown(65) && !isKeyDown(4098)) {
                if (!isKeyDown(65536) && !isKeyDown(131072)) {
                    if (isKeyDown(786944)) {
                        if (popupTimer > 0) {
                            popupDismissed = true;
                        } else if (menuId != 4) {
                            selectMenuItem();
                        }
                    } else if (menuId == 7 && (isKeyDown(260) || isKeyDown(1032))) {
                        toggleOption();
                    }
                } else if (popupTimer <= 0) {
                    handleSoftKeys();
                }
            } else if (popupTimer <= 0) {
                handleMenuNavigation();
            }
        }
        // The slide moves one step toward 0 per frame, with a full redraw when it ends.
        if (slideOffset > 0) {
            slideOffset--;
            if (slideOffset == 0) {
                menuRedraw = true;
                return;
            }
        } else if (slideOffset < 0) {
            slideOffset++;
            if (slideOffset == 0) {
                menuRedraw = true;
            }
        }
    }

    private static void handleSoftKeys() {
        // Left soft key selects when [7] is 1, right soft key goes back when [9] is 1.
        if (isKeyDown(65536) && menuDefs[menuId][7] == 1) {
            selectMenuItem();
        } else if (isKeyDown(131072) && menuDefs[menuId][9] == 1) {
            System.out.println("  Here  from the Soft Key Pressed  ************ " + levelIndex);
            popMenu();
        }
        menuRedraw = true;
    }

    private static void selectMenuItem() {
        // Each choice pushes the current menu first so the right soft key can return to it.
        switch (menuId) {
            case 0:
                pushMenu();
                selectMainMenu();
                break;
            case 2:
                pushMenu();
                selectLevel();
                break;
            case 3:
                pushMenu();
                selectBonusLevel();
                break;
            case 4:
                pushMenu();
                selectExitMenu();
                break;
            case 5:
                pushMenu();
                System.out.println(" SELECTEoPTION MENU 816  ");
                selectOptionMenu();
                break;
            case 9:
                System.out.println(" Language Option ");
                try {
                    pushMenu();
                    selectLanguage();
                    break;
                } catch (Exception e) {
                    System.out.println(" Error in Langugae select " + e);
                    break;
                }
            case 10:
                // The third difficulty is refused with popup 88 while tutorialState is 0.
                if (menuCursor == 2 && tutorialState == 0) {
                    popupTextId = 88;
                    popupTimer = 30;
                    break;
                }
                pushMenu();
                selectDifficulty();
                break;
            default:
                break;
        }
        menuRedraw = true;
    }

    private static void selectMainMenu() {
        System.out.println(" selectedMainMenu  " + menuItems[menuCursor * 2]);
        // Items are identified by their text id, not by position.
        switch (menuItems[menuCursor * 2]) {
            case 79:
                enterMenu(2);
                return;
            case 80:
                if (storyState == 0) {
                    enterMenu(10);
                    return;
                }
                enterMenu(4);
                return;
            case 82:
                enterMenu(3);
                return;
            case 83:
                try {
                    if (!IgpBridge.available) {
                        // IgpBridge is set up if needed; only when it is available does the music
                        // stop, the loading text and the bridge's language number for the current
                        // language are passed, recordFlag is stored and state 14 takes over.
                        IgpBridge.init(GloftSUUP.midlet);
                    }
                } catch (Exception e) {
                    System.out.println(" Error in IGP init  " + e);
                }
                if (IgpBridge.available) {
                    stopSound();
                    progress = 0;
                    short igpLanguage = 0;
                    String text = "Loading...";
                    switch (language) {
                        case 1:
                            igpLanguage = 2;
                            text = "CHARGEMENT...";
                            break;
                        case 2:
                            igpLanguage = 1;
                            text = "L\u00c4DT...";
                            break;
                        case 3:
                            text = "CARGANDO...";
                            igpLanguage = 4;
                            break;
                        case 4:
                            text = "CARICAMENTO...";
                            igpLanguage = 3;
                            break;
                        case 5:
                            text = "A CARREGAR...";
                            igpLanguage = language;
                            break;
                        case 6:
                            text = "CARREGANDO...";
                            igpLanguage = language;
                            break;
                        default:
                            break;
                    }
                    IgpBridge.setLoadingText(text, igpLanguage);
                    GloftSUUP.recordFlag = true;
                    saveRecord(false);
                    setState(14);
                }
                break;
            case 84:
                stopSound();
                enterMenu(11);
                return;
            case 85:
                stopSound();
                enterMenu(6);
                return;
            case 106:
                System.out.println(" exittttttttttt  ");
                stopSound();
                enterMenu(4);
                return;
            case 108:
                stopSound();
                enterMenu(5);
                return;
            case 109:
                stopSound();
                enterMenu(7);
                return;
            default:
                break;
        }
    }

    private static void selectOptionMenu() {
        System.out.println(" IN  selectedOptionMenu  994");
        switch (menuItems[menuCursor * 2]) {
            // 91 opens the language menu, 92 menu 4, and 136 or 137 toggles sound.
            case 91:
                enterMenu(9);
                return;
            case 92:
                enterMenu(4);
                break;
            case 136:
            case 137:
                System.out.println(" In Optionnnnnnn ");
                // popMenu() undoes the push made by selectMenuItem() and rebuilds menu 5 at the
                // same cursor; the item text then flips with soundEnabled, and turning sound on
                // plays sound 2.
                popMenu();
                menuItems[menuCursor * 2] = soundEnabled ? (short) 137 : (short) 136;
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSound(2, 1, false);
                    musicAllowed = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void selectLevel() {
        // Main levels are menu positions 0 to 5; state 15 runs the closing transition.
        levelIndex = menuCursor;
        cursorSlideTimer = 0;
        rowCloseTimer = 0;
        setState(15);
    }

    private static void selectBonusLevel() {
        // Bonus items have texts 121 to 124, so text 123 gives level index 8; a bonus level starts
        // with stats[1] 3, stats[0] 1 and stats[2] 0.
        levelIndex = menuItems[menuCursor * 2] - 121 + 6;
        cursorSlideTimer = 0;
        rowCloseTimer = 0;
        defaultState[3] = 3;
        defaultState[4] = 1;
        defaultState[5] = 0;
        bonusLevel = true;
        setState(15);
    }

    private static void selectDifficulty() {
        // Cursor 0, 1 and 2 give stats[0] defaults of 5, 3 and 1.
        difficulty = menuCursor;
        if (difficulty == 0) {
            defaultState[3] = 3;
            defaultState[4] = 5;
        } else if (difficulty == 1) {
            defaultState[3] = 3;
            defaultState[4] = 3;
        } else {
            defaultState[3] = 3;
            defaultState[4] = 1;
        }
        defaultState[5] = 0;
        // First game: storyState 2 queues popup 89, progress restarts at level 0 and is saved.
        if (storyState == 0) {
            storyState = 2;
            levelsUnlocked = 1;
            levelIndex = 0;
            loadOrSaveProgress(0);
        }
        cursorSlideTimer = 0;
        rowCloseTimer = 0;
        setState(15);
    }

    private static void selectLanguage() {
        System.out.println("selectedLanguageMenu ");
        try {
            // popMenuDepth() drops the entry pushed for this menu; state 11 then loads the new
            // texts, while loadingText still comes from the current texts.
            language = (short) menuCursor;
            popMenuDepth();
            progress = 0;
            langState = 1;
            setState(11);
            loadingText = texts[107];
        } catch (Exception e) {
            System.out.println(" Error in selectedLanguageMenu " + e);
        }
    }

    private static void selectExitMenu() {
        // Item text ids pick the action.
        switch (menuItems[menuCursor * 2]) {
            case 94:
                // 94: story progress is reset and saved, the pushed entry is dropped, the entry
                // below it gets cursor 0 and the difficulty menu opens.
                storyState = 0;
                levelIndex = 0;
                badgeMask = 0;
                levelsUnlocked = 1;
                loadOrSaveProgress(0);
                popMenuDepth();
                menuStack[menuDepth - 1][2] = 0;
                enterMenu(10);
                return;
            case 95:
                // erase progress; the main menu loses its hidden items
                if (storyState != 0) {
                    // menuStack[menuDepth - 3] is the main menu entry when erasing through
                    // options; its scroll and cursor move up once for each main menu item that
                    // erasing hides.
                    menuStack[menuDepth - 3][1]--;
                    menuStack[menuDepth - 3][2]--;
                }
                if (starsMask != 0) {
                    menuStack[menuDepth - 3][1]--;
                    menuStack[menuDepth - 3][2]--;
                }
                // A scroll cannot go below 0.
                if (menuStack[0][1] < 0) {
                    menuStack[0][1] = 0;
                }
                storyState = 0;
                tutorialState = 0;
                starsMask = 0;
                badgeMask = 0;
                levelsUnlocked = 1;
                for (int i = 0; i < 6; i++) {
                    levelScores[i] = 0;
                }
                loadOrSaveProgress(0);
                popMenuDepth();
                popMenu();
                break;
            // 140 leaves the game through state 25.
            case 140:
                setState(25);
                return;
            default:
                break;
        }
    }

    private static void drawMenuSoftKeys() {
        // Left icon 3 when allowed, none in state 11 or on an option page; right icon 4, or 2 in
        // menu 4, none in states 10 and 11.
        int left = -1;
        int right = -1;
        if (menuDefs[menuId][7] == 1 && !showingDetails) {
            if (gameState == 11) {
                left = -1;
            } else {
                left = 3;
            }
        }
        if (menuDefs[menuId][9] == 1) {
            if (gameState != 10 && gameState != 11) {
                if (menuId != 4) {
                    right = 4;
                } else {
                    right = 2;
                }
            } else {
                right = -1;
            }
        }
        drawSoftKeys(left, right);
    }

    /**
     * Draw the soft key icons, negative values draw nothing.
     */
    private static void drawSoftKeys(int left, int right) {
        // Pass 0 draws the left icon and pass 1 the right one; when left is negative, pass 0 draws
        // the right icon as well.
        for (int i = 0; i < 2; i++) {
            if (i == 0 && left >= 0) {
                spriteSets[13].draw(screenGraphics, left, 0, 10, 160, 36, 0, 0);
            } else if (right >= 0) {
                spriteSets[13].draw(screenGraphics, right, 0, 128, 160, 40, 0, 0);
            }
        }
    }

    private static void drawArrow(int x, int y, int frame) {
        spriteSets[4].draw(screenGraphics, frame, 0, x, y, 0, 0, 0);
    }

    /**
     * Fill the clip area with a vertical gradient.
     */
    private static void fillBackground() {
        // Twenty 8-pixel bands over 128 by 160 inside the current clip; the colour runs from (0,
        // 142, 252) at the top to (7, 14, 86) at y 152.
        for (int y = 0; y < 160; y += 8) {
            screenGraphics.setColor(8 * y / 160, 142 - 135 * y / 160, 252 - 175 * y / 160);
            screenGraphics.fillRect(0, y, 128, 8);
        }
    }

    /**
     * Draw the current menu.
     * @param sliding draw the transition towards the loading screen
     * @return false while the transition is running
     */
    private static boolean drawMenuScreen(boolean sliding) {
        // Menus 6, 7 and 11 have pages of their own and report done. Others redraw fully only on
        // the first draw, menuRedraw, a transition or a slide, while the cursor, the selected row
        // and any popup are drawn every frame.
        if (menuId == 6) {
            drawAbout(0);
            return true;
        }
        if (menuId == 7) {
            drawOptionPage(true);
            return true;
        }
        if (menuId == 11) {
            drawHighScores();
            return true;
        }

        if (menuFirstDraw || menuRedraw || sliding || slideOffset != 0) {
            fillBackground();
            if (menuId == 0) {
                // Menu 0 shows the logo of the current language.
                spriteSets[6 + language].draw(screenGraphics, 0, 0, 64, 2, 0, 0, 0);
            } else if (menuId != 1 && menuId != 12) {
                // Menu 4 gets a header only when its item is 140.
                if (menuId != 4 || menuItems[menuCursor * 2] == 140) {
                    int title = 0;
                    screenGraphics.setColor(headerColor);
                    screenGraphics.fillRect(0, 0, 128, 20);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(0, 18, 128, 1);
                    switch (menuId) {
                        case 2:
                            title = 79;
                            break;
                        case 3:
                            title = 82;
                            break;
                        case 4:
                            title = 106;
                            break;
                        case 5:
                            title = 108;
                            break;
                        case 9:
                            title = 91;
                            break;
                        case 10:
                            title = 102;
                            break;
                        default:
                            break;
                    }
                    setClipRect(screenGraphics, 0, 0, 128, 160);
                    spriteSets[1].palette = 1;
                    spriteSets[1].drawText(screenGraphics, texts[title], 64, 5, 120, 1);
                    spriteSets[1].palette = 0;
                }
            } else {
                // Menus 1 and 12 draw over the HUD and the play area background.
                redrawFlags = 31;
                drawHud();
                setClipRect(screenGraphics, 0, 24, 128, 136);
                fillBackground();
                setClipRect(screenGraphics, 0, 0, 128, 160);
            }

            // Scroll arrows above and below when more items exist than rows, not during the
            // transition.
            if (menuId != 4 && menuItemCount > 1 && menuItemCount > menuDefs[menuId][2] && !sliding) {
                if (menuScroll > 0) {
                    drawArrow(64, menuDefs[menuId][4] - menuDefs[menuId][5], 2);
                }
                if (menuScroll + menuDefs[menuId][2] < menuItemCount) {
                    drawArrow(64, menuDefs[menuId][4] + menuDefs[menuId][5] * menuDefs[menuId][2], 3);
                }
            }

            // During a slide the cursor is drawn before the rows so they show on top.
            if (slideOffset != 0 && menuId != 4) {
                drawCursor(false);
            }

            // Visible rows are min(rows, items) from menuScroll; menu 0 is left-aligned at x 40.
            for (int i = menuScroll; i < menuScroll + (menuDefs[menuId][2] > menuItemCount ? menuItemCount
                    : menuDefs[menuId][2]); i++) {
                int x = 64;
                int anchor = 3;
                if (menuId == 0) {
                    x = 40;
                    anchor = 6;
                }
                int y = menuDefs[menuId][4] + menuDefs[menuId][5] * (i - menuScroll);
                if (sliding) {
                    // During the transition, rows move towards the cursor row in proportion to
                    // rowCloseTimer. At 10 they all overlap it.
                    y += (menuCursor - i) * menuDefs[menuId][5] * rowCloseTimer / 10;
                }
                // With cursor 2, row 0, spacing 14 and rowCloseTimer 5, the row moves down (2 - 0)
                // * 14 * 5 / 10 = 14 pixels.
                drawMenuItem(i, x, y, anchor);
            }

            if (!sliding && popupTimer <= 0) {
                drawMenuSoftKeys();
            }
            if (menuRedraw) {
                menuRedraw = false;
            }
            // The first draw schedules one more full redraw.
            if (menuFirstDraw) {
                menuFirstDraw = false;
                menuRedraw = true;
            }
        }

        // redraw the blinking IGP item
        if (menuId == 0 && igpSeen == 0 && !sliding && menuItems[menuCursor * 2] != 83) {
            // Rows are 14 pixels apart from y 69, as in menuDefs[0]; each text-83 row is repainted
            // under a clip of its own height.
            for (int i = menuScroll; i < menuScroll + (menuDefs[menuId][2] > menuItemCount ? menuItemCount
                    : menuDefs[menuId][2]); i++) {
                if (menuItems[i * 2] == 83) {
                    int y = 69 + 14 * (i - menuScroll);
                    setClipRect(screenGraphics, 0, y - 7, 128, 14);
                    fillBackground();
                    drawMenuItem(i, 40, y, 6);
                    setClipRect(screenGraphics, 0, 0, 128, 160);
                }
            }
        }

        // The cursor and the selected row are drawn every frame for the animation.
        if (slideOffset == 0 && menuId != 4) {
            drawCursor(sliding && rowCloseTimer == 10);
        }
        if (menuId != 4 || menuRedraw) {
            drawMenuItem(menuCursor, menuId == 0 ? 40 : 64,
                    menuDefs[menuId][4] + menuDefs[menuId][5] * (menuCursor - menuScroll), menuId == 0 ? 6 : 3);
        }
        spriteSets[1].palette = 0;

        // When the popup ends this frame, menu 0 sets tutorialState 1 and saves, menu 2 sets
        // storyState 1 and saves, and menu 10 moves the cursor to item 2.
        if (popupTimer > 0) {
            drawPopup();
            if (popupTimer == 0) {
                if (menuId == 0) {
                    tutorialState = 1;
                    loadOrSaveProgress(0);
                    menuCursor = 0;
                } else if (menuId == 2) {
                    storyState = 1;
                    loadOrSaveProgress(0);
                } else if (menuId == 10) {
                    menuCursor = 2;
                }
            }
        }

        // The transition finishes when cursorSlideTimer reaches 18.
        if (sliding && cursorSlideTimer < 18) {
            // Also true for a plain redraw, which callers other than state 15 ignore.
            return false;
        }
        return true;
    }

    private static void drawMenuItem(int item, int x, int y, int anchor) {
        // Text 83 always uses palette 1; otherwise the selected row does, except in menus 1, 12
        // and 4.
        if (menuItems[item * 2] == 83) {
            spriteSets[1].palette = 1;
        } else if (item == menuCursor && menuId != 1 && menuId != 12 && menuId != 4) {
            spriteSets[1].palette = 1;
        } else {
            spriteSets[1].palette = 0;
        }
        spriteSets[1].drawText(screenGraphics, texts[menuItems[item * 2]], x, y, 120, anchor);
        spriteSets[1].palette = 0;

        // Level rows show frame 3 of set 5 when their badge bit is set, frame 4 otherwise.
        if (levelIds != null && menuId == 2 && levelIds[item] >= 0) {
            if ((1 << levelIds[item] & badgeMask) != 0) {
                spriteSets[5].draw(screenGraphics, 3, 0, 96, y, 0, 0, 0);
            } else {
                spriteSets[5].draw(screenGraphics, 4, 0, 96, y, 0, 0, 0);
            }
        }

        // The blinking mark is placed textWidth + 6 pixels after x, using the width measured for
        // text 83.
        if (menuItems[item * 2] == 83 && igpSeen == 0 && frameCount % 10 < 5) {
            spriteSets[1].measure(texts[83]);
            if (IgpBridge.available && !GloftSUUP.recordFlag) {
                spriteSets[5].draw(screenGraphics, 11, 0, x + SpriteSet.textWidth + 6, y, 0, 0, 0);
            }
        }

        // Item 105 carries a mark while tutorialState is 0.
        if (menuItems[item * 2] == 105 && tutorialState == 0) {
            spriteSets[1].measure(texts[105]);
            spriteSets[5].draw(screenGraphics, 19, 0, x + SpriteSet.textWidth + 6, y, 0, 0, 0);
        }
    }

    /**
     * Draw the highlight bar and the animated cursor of the selected item.
     */
    private static void drawCursor(boolean sliding) {
        // Erases the previous cursor frame's box with the gradient, then draws the highlight bar
        // and the next frame.
        int[] frameBox = new int[4];
        int x = 15;
        // During a slide the y shifts by a fraction of the row height: spacing 14, slideStep 3 and
        // slideOffset 2 put it 14 * -2 / 3 = -9 pixels from the row.
        int y = menuDefs[menuId][4] + menuDefs[menuId][5] * (menuCursor - menuScroll)
                + menuDefs[menuId][5] * -slideOffset / slideStep;

        // erase the previous cursor frame
        spriteSets[4].getFrameBounds(frameBox, 0,
                (cursorFrame - 1 + spriteSets[4].getFrameCount(0)) % spriteSets[4].getFrameCount(0), 32);
        // The box of the frame before cursorFrame is repainted, wrapping to the last frame when
        // cursorFrame is 0.
        setClipRect(screenGraphics, 15 + frameBox[0], y + frameBox[1], frameBox[2] - frameBox[0], frameBox[3] - frameBox[1]);
        fillBackground();

        if (sliding) {
            // Sliding moves the cursor 8 pixels per cursorSlideTimer step, ending at 15 + 18 * 8 =
            // 159, past the right edge.
            x = 15 + cursorSlideTimer * 8;
        }
        setClipRect(screenGraphics, 0, 0, 128, 160);

        // Two fills: a 15-pixel band and a 13-pixel band inside it.
        screenGraphics.setColor(15752312);
        screenGraphics.fillRect(0, y - 6 - 1, 128, 15);
        screenGraphics.setColor(16773120);
        screenGraphics.fillRect(0, y - 6, 128, 13);

        spriteSets[4].draw(screenGraphics, 0, cursorFrame, x, y, 0, 0, 0);
        cursorFrame++;

        if (sliding) {
            setClipRect(screenGraphics, x + frameBox[2], y - 6, 128 - x, 13);
        }
        // cursorFrame wraps after the last frame of animation 0.
        if (cursorFrame >= spriteSets[4].getFrameCount(0)) {
            cursorFrame = 0;
        }
    }

    private static void drawPopup() {
        // Box height is the text height at width 116 plus 20, centred at y 80; a triangle blinks
        // at its lower right. Each call counts popupTimer down, so a popup lasts popupTimer calls
        // unless dismissed.
        int height = spriteSets[1].getTextHeight(texts[popupTextId], 116) + 20;
        screenGraphics.setColor(16777215);
        fillRoundRect(screenGraphics, 1, 80 - height / 2, 126, height, 5, 5);
        screenGraphics.setColor(6858980);
        fillRoundRect(screenGraphics, 3, 80 - height / 2 + 2, 122, height - 4, 5, 5);
        spriteSets[1].drawText(screenGraphics, texts[popupTextId], 64, 80, 116, 3);

        if (popupTimer % 10 < 5) {
            screenGraphics.setColor(16777215);
            fillTriangle(screenGraphics, 116, 80 + height / 2 - 8, 122, 80 + height / 2 - 8, 119, 80 + height / 2 - 8 + 3);
        }

        popupTimer--;
        if (popupTimer <= 0 || popupDismissed) {
            popupTextId = -1;
            popupTimer = 0;
            popupDismissed = false;
            menuRedraw = true;
        }
    }

    private static void updateLevelUnlocks() {
        // Finishing the highest unlocked level unlocks the next: finishing level 2 with 3 unlocked
        // gives 4.
        if (levelIndex >= levelsUnlocked - 1) {
            levelsUnlocked = (short) (levelIndex + 2);
        }

        // all four collectables unlock the bonus level
        if (levelIds != null && levelIds[levelIndex] != -1 && (1 << levelIds[levelIndex] & badgeMask) == 0
                && (GameObject.player.stats[3] & 0x1e) == 30) {
            // Both masks get the level's bit; popup 86 shows only when starsMask changed. Equality
            // with 30 means bits 1 to 4 of stats[3] are all set.
            badgeMask |= 1 << levelIds[levelIndex];
            short oldStars = starsMask;
            starsMask |= 1 << levelIds[levelIndex];
            if (oldStars != starsMask) {
                popupTextId = 86;
                popupTimer = 30;
            }
        }

        // Finishing level 5 on difficulty 1 moves tutorialState to 2.
        if (levelIndex == 5 && difficulty == 1 && tutorialState == 0) {
            tutorialState = 2;
        }
        // Unlocks are saved immediately.
        loadOrSaveProgress(0);
    }

    /**
     * Loading screen; the first frame of a load stops the sound unless it started from a level.
     */
    private static void drawLoadingScreen(boolean showLevelInfo) {
        try {
            int level = levelIndex;
            if (progress == 0 && !fromIngame) {
                stopSound();
            }
            // After the first frame only the bottom strip from y 137 is repainted unless
            // menuRedraw is set.
            if (progress != 0 && !menuRedraw) {
                setClipRect(screenGraphics, 0, 137, 128, 23);
            }
            fillBackground();
            setClipRect(screenGraphics, 0, 0, 128, 160);

            // Full draw: loading text, and with showLevelInfo texts 115 + level and 147 + level at
            // the top.
            if (progress == 0 || menuRedraw) {
                if (spriteSets[1] != null) {
                    spriteSets[1].drawText(screenGraphics, loadingText != null ? loadingText : texts[107], 64, 134, 120, 33);
                }
                if (showLevelInfo && spriteSets[1] != null) {
                    spriteSets[1].palette = 1;
                }
                if (showLevelInfo) {
                    spriteSets[1].drawString(screenGraphics, texts[115 + level], 8, 3, 20);
                }
                spriteSets[1].palette = 0;
                if (showLevelInfo && spriteSets[1] != null) {
                    spriteSets[1].drawText(screenGraphics, texts[147 + levelIndex], 8, 21, 112, 20);
                }
            }

            drawProgressBar();
            if (spriteSets[4] != null) {
                // Frame 1 of set 4 moves along the bar at x 128 * progress / 100.
                spriteSets[4].draw(screenGraphics, 1, 0, 128 * progress / 100, 148, 0, 0, 0);
            }

            if (menuRedraw) {
                menuRedraw = false;
            }
        } catch (Exception e) {
            System.out.println(" Error in drawLoading bar  " + e);
        }
    }

    /**
     * Prepare the about pages and put the application version in them.
     */
    private static void prepareAbout() {
        // pageCount 11 gives pages 0 to 11, texts 59 to 70.
        spriteSets[1].lineSpacing = 3;
        pageCount = 11;
        pageIndex = 0;
        int index;
        // The first "X.X.X" in text 59 is replaced with the MIDlet-Version property when found
        // after index 0.
        if ((index = texts[59].indexOf("X.X.X")) > 0) {
            String version = GloftSUUP.midlet.getAppProperty("MIDlet-Version");
            texts[59] = texts[59].substring(0, index) + version + texts[59].substring(index + 5, texts[59].length());
        }
        spriteSets[1].lineSpacing = 4;
    }

    /**
     * Draw the about pages.
     * @param mode 0 from the menu, 1 after the last level
     */
    private static void drawAbout(int mode) {
        // Mode 0 draws everything 10 pixels lower, under the menu header.
        int offset = mode == 0 ? 10 : 0;
        // Mask 4163 holds the bits of 65 and 4098; the 65 pair pages back and the rest pages
        // forward, wrapping over pageCount + 1 pages.
        if (isKeyDown(4163)) {
            if (isKeyDown(65)) {
                pageIndex--;
            } else {
                pageIndex++;
            }
            pageIndex = (pageIndex + pageCount + 1) % (pageCount + 1);
        }

        // After level 5 in about mode, the right soft key returns to the main menu.
        if (isKeyDown(131072) && levelIndex == 5 && mode == 1 && aboutMode) {
            System.out.println("  Here  from the Soft Key Pressed  inj Abouttttt ************ " + levelIndex);
            aboutMode = false;
            freeLevel(true);
            resetProgress();
            clearMenuStack();
            enterMenu(0);
            setState(8);
            menuRedraw = true;
            playSound(0, 1, false);
            return;
        }

        setClipRect(screenGraphics, 0, 24 + offset, 128, 112);
        screenGraphics.setClip(0, 0, 128, 160);
        fillBackground();

        if (mode == 0) {
            screenGraphics.setColor(headerColor);
            screenGraphics.fillRect(0, 0, 128, 20);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 18, 128, 2);
            spriteSets[1].palette = 1;
            spriteSets[1].drawText(screenGraphics, texts[85], 64, 5, 120, 1);
            spriteSets[1].palette = 0;
            drawSoftKeys(-1, 4);
        } else {
            drawSoftKeys(-1, 0);
        }

        // About text uses line spacing 3, restored to 4 after drawing.
        spriteSets[1].lineSpacing = 3;
        drawArrow(64, 22 + offset, 2);
        drawArrow(64, 138 + offset, 3);
        screenGraphics.setClip(0, 0, 128, 160);
        spriteSets[1].drawText(screenGraphics, texts[59 + pageIndex], 64, 80 + offset, 128, 3);
        spriteSets[1].lineSpacing = 4;
        setClipRect(screenGraphics, 0, 0, 128, 160);
    }

    private static void toggleOption() {
        // Only two values, so either direction flips between 0 and 1.
        if (isKeyDown(260)) {
            toggleIndex = (toggleIndex + 2 - 1) % 2;
        } else {
            toggleIndex = (toggleIndex + 2 + 1) % 2;
        }
        menuRedraw = true;
    }

    /**
     * Draw the two-state option page.
     * @param standalone draw with menu header instead of the HUD
     */
    private static void drawOptionPage(boolean standalone) {
        // Draws texts 110 + toggleIndex at y 30 and 113 + toggleIndex at y 52 between two arrows,
        // under a header or over the HUD.
        if (menuRedraw) {
            String value = texts[113 + toggleIndex];
            fillBackground();
            if (standalone) {
                screenGraphics.setColor(headerColor);
                screenGraphics.fillRect(0, 0, 128, 20);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 18, 128, 2);
                spriteSets[1].palette = 1;
                spriteSets[1].drawText(screenGraphics, texts[109], 64, 5, 120, 1);
                spriteSets[1].palette = 0;
            } else {
                redrawFlags = 31;
                drawHud();
            }
            setClipRect(screenGraphics, 0, 24, 128, 136);
            fillBackground();
            setClipRect(screenGraphics, 0, 0, 128, 160);

            drawArrow(32, 35, 5);
            drawArrow(96, 35, 4);
            spriteSets[1].drawText(screenGraphics, texts[110 + toggleIndex], 64, 30, 120, 1);
            spriteSets[1].drawText(screenGraphics, value, 64, 52, 120, 1);

            drawMenuSoftKeys();
            menuRedraw = false;
        }
    }

    private static void drawHighScores() {
        // One row per main level from scoreScroll: the level's text from menuDefs[11] and its best
        // score, or -- when it is 0.
        if (menuRedraw) {
            fillBackground();
            drawMenuSoftKeys();

            screenGraphics.setColor(headerColor);
            screenGraphics.fillRect(0, 0, 128, 20);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(0, 18, 128, 1);
            spriteSets[1].palette = 1;
            spriteSets[1].drawText(screenGraphics, texts[84], 64, 5, 120, 1);
            spriteSets[1].palette = 0;

            int y = menuDefs[menuId][4];
            for (int i = scoreScroll; i < menuDefs[menuId][2] + scoreScroll; i++) {
                spriteSets[1].palette = 1;
                spriteSets[1].drawString(screenGraphics, texts[menuDefs[menuId][10 + i * 2]], 12, y, 6);
                spriteSets[1].palette = 0;

                if (levelScores[i] > 0) {
                    spriteSets[1].drawString(screenGraphics, "" + levelScores[i], 115, y, 10);
                } else {
                    spriteSets[1].drawString(screenGraphics, "--", 115, y, 10);
                }
                y += menuDefs[menuId][5];
            }

            if (scoreScroll > 0) {
                drawArrow(64, menuDefs[menuId][4] - menuDefs[menuId][5], 2);
            }
            if (scoreScroll + menuDefs[menuId][2] < menuItemCount) {
                drawArrow(64, menuDefs[menuId][4] + menuDefs[menuId][5] * menuDefs[menuId][2], 3);
            }
            menuRedraw = false;
        }
    }

    private static void handleIngameMenuInput() {
        // Confirm keys (pressed or held) or the left soft key act on the item: 106, 134 and 135
        // open a confirmation, 109 the option page, 133 resumes, 136 or 137 toggles sound.
        if (isKeyDown(786944) || isKeyHeld(786944) || isKeyDown(65536)) {
            menuRedraw = true;
            switch (menuItems[menuCursor * 2]) {
                case 106:
                case 134:
                case 135:
                    showingSubMenu = true;
                    return;
                case 109:
                    toggleIndex = 0;
                    showingDetails = true;
                    return;
                case 133:
                    redrawFlags = 31;
                    // Resuming plays queuedSound; startSound() ignores -1.
                    setState(returnState);
                    currentSound = queuedSound;
                    playSound(queuedSound, 1, false);
                    queuedSound = -1;
                    return;
                case 136:
                case 137:
                    menuItems[menuCursor * 2] = soundEnabled ? (short) 137 : (short) 136;
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        currentSound = 2;
                        playSound(2, 1, false);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Right soft key resumes, or in menu 12 returns to menu 1 at item 1.
        if (isKeyDown(131072)) {
            if (menuId == 12) {
                enterMenu(1);
                menuCursor = 1;
                return;
            }
            redrawFlags = 31;
            setState(returnState);
            currentSound = queuedSound;
            playSound(queuedSound, 1, false);
            queuedSound = -1;
            return;
        }
        if (isKeyDown(4098)) {
            // Cursor wraps both ways.
            menuCursor = (menuCursor + 1) % menuItemCount;
            menuRedraw = true;
            return;
        }
        if (isKeyDown(65)) {
            menuCursor = (menuCursor - 1 + menuItemCount) % menuItemCount;
            menuRedraw = true;
        }
    }

    /**
     * Items 106, 134 and 135 ask with texts 140, 142 and 143 over the HUD.
     */
    private static void drawConfirmPage(int item) {
        if (menuRedraw) {
            redrawFlags = 31;
            drawHud();
            setClipRect(screenGraphics, 0, 24, 128, 136);
            fillBackground();
            screenGraphics.setColor(16494655);
            setClipRect(screenGraphics, 0, 0, 128, 160);

            int text = 0;
            switch (item) {
                case 106:
                    text = 140;
                    break;
                case 134:
                    text = 142;
                    break;
                case 135:
                    text = 143;
                    break;
                default:
                    break;
            }
            spriteSets[1].drawText(screenGraphics, texts[text], 64, 69, 120, 1);
            drawSoftKeys(3, 2);
            menuRedraw = false;
        }
    }

    private static void handleOptionPageInput() {
        // Left and right masks flip the value; the right soft key leaves the page.
        if (!isKeyDown(260) && !isKeyDown(1032)) {
            if (isKeyDown(131072)) {
                showingDetails = false;
                menuRedraw = true;
            }
            return;
        }
        toggleOption();
    }

    private void handleConfirmInput() {
        // Left soft key confirms: 106 exits, 134 restarts the level from its start, 135 frees it
        // and reloads the menus through state 6.
        if (isKeyDown(65536)) {
            menuRedraw = true;
            switch (menuItems[menuCursor * 2]) {
                case 106:
                    setState(25);
                    showingSubMenu = false;
                    return;
                case 134:
                    enterLevel(false);
                    setState(17);
                    loadingDone = true;
                    showingSubMenu = false;
                    break;
                case 135:
                    freeLevel(true);
                    resetProgress();
                    clearMenuStack();
                    prepareLoading(21, 8);
                    fromIngame = true;
                    System.out.println(" HEREEEEEE in INGAMEEEEEEE ");
                    setState(6);
                    showingSubMenu = false;
                    return;
                default:
                    break;
            }
            return;
        }
        // Right soft key closes the confirmation.
        if (isKeyDown(131072)) {
            showingSubMenu = false;
            menuRedraw = true;
        }
    }

    private static void resetScoreCounters() {
        scoreCounters[0] = 0;
        scoreCounters[1] = 0;
        scoreCounters[2] = 0;
        scoreCounters[3] = 0;
    }

    private static int computeScore() {
        // Counter times points times bonus tenths: on difficulty 2, counter 0 of 12 gives 12 * 10
        // * 15 / 10 = 180. Counter 3 subtracts 100 each, and a negative total becomes 0.
        int total = 0;
        for (int i = 0; i < 4; i++) {
            int bonus = 10;
            if (i == 0 || i == 2) {
                bonus = difficultyBonus[difficulty];
            }
            total += scoreCounters[i] * scoreMultipliers[i] * bonus / 10;
        }
        if (total > 0) {
            return total;
        }
        return 0;
    }

    private static void handleResultsInput() {
        // While scoreScreenDone is set, the left soft key does nothing and the right soft key
        // clears it.
        if (scoreScreenDone) {
            if (isKeyDown(65536)) {
                return;
            }
            if (isKeyDown(131072)) {
                scoreScreenDone = false;
                System.out.println(" RFGHF HGF GHFGH FGH FHG FH H  ");
                clearKeys();
            }
            return;
        }
        // The left soft key works only once popupTimer is -1. From level 5 it opens the about
        // pages; from other levels below 9, all four collectables lead to the level's bonus level
        // (with bonusLevel false, so finishing it returns to the main sequence), otherwise to the
        // next level.
        if (isKeyDown(65536) && popupTimer < 0) {
            System.out.println("   if (IsKeyPressed(Def.GK_LEFT_SOFT)) ");
            if (!aboutMode && levelIndex == 5) {
                aboutMode = true;
                prepareAbout();
                return;
            }
            if (aboutMode) {
                return;
            }
            if (levelIndex < 9 && levelIndex != 5) {
                if ((GameObject.player.stats[3] & 0x1e) == 30 && levelIds[levelIndex] != -1) {
                    levelIndex = levelIds[levelIndex] + 6;
                    bonusLevel = false;
                } else {
                    levelIndex++;
                }
                freeLevel(true);
                resetProgress();
                setState(16);
            }
            return;
        }
        // A confirm key ends a running popup.
        if ((isKeyDown(786944) || isKeyHeld(786944)) && popupTimer > 1) {
            popupDismissed = true;
        }
    }

    /**
     * Draw the level results with score and rank.
     */
    private static void drawResults() {
        // Results for a main level: counters, points, total and rank; in about mode a notice or
        // the about pages instead.
        if (scoreScreenDone) {
            fillBackground();
            spriteSets[1].drawText(screenGraphics, texts[143], 64, 80, 120, 3);
            drawSoftKeys(3, 2);
            return;
        }
        if (!aboutMode) {
            int total = computeScore();
            fillBackground();
            spriteSets[1].drawText(screenGraphics, texts[97], 64, 11, 120, 3);

            // Rows for counters 0 to 2 with icon, count and points; row 1 also shows the collected
            // stats[3] icons.
            int y = 25;
            for (int i = 0; i < 3; i++) {
                int bonus = 10;
                if (i == 0 || i == 2) {
                    bonus = difficultyBonus[difficulty];
                }
                spriteSets[scoreLayout[i * 3]].draw(screenGraphics, scoreLayout[i * 3 + 1], 0, 10,
                        y + scoreLayout[i * 3 + 2], 0, 0, 0);
                if (i == 1) {
                    for (int bit = 1; bit < 5; bit++) {
                        if ((GameObject.player.stats[3] & 1 << bit) != 0) {
                            spriteSets[3].draw(screenGraphics, 15 + bit - 1, 0, 10, y - 6, 0, 0, 0);
                        }
                    }
                }
                spriteSets[1].drawText(screenGraphics, "x " + scoreCounters[i], 76, y, 120, 6);
                spriteSets[1].drawText(screenGraphics, "" + scoreCounters[i] * scoreMultipliers[i] * bonus / 10,
                        115, y, 120, 10);
                y += 20;
            }

            // Counter 3 is shown in palette 1 at -100 per unit.
            spriteSets[1].drawText(screenGraphics, texts[98], 10, y, 120, 6);
            spriteSets[1].palette = 1;
            spriteSets[1].drawText(screenGraphics, "x " + scoreCounters[3], 76, y, 120, 6);
            spriteSets[1].drawText(screenGraphics, "" + scoreCounters[3] * -100, 115, y, 120, 10);
            spriteSets[1].palette = 0;
            y += 20;

            spriteSets[1].drawText(screenGraphics, texts[99], 10, y, 120, 6);
            spriteSets[1].drawText(screenGraphics, "" + total, 115, y, 120, 10);
            y += 30;

            // rank from the percentage of items collected
            int percent;
            // Percent of the items taken, counting counter 2 five times; below 61 counts as 61,
            // and rank = 3 - (percent - 61) / 10. 85 percent gives rank 1 and frame 6, 100 percent
            // gives rank 0 and frame 5.
            if ((percent = (scoreCounters[0] + scoreCounters[2] * 5) * 100 / collectibleTotal) < 61) {
                percent = 61;
            }
            int rank = 3 - (percent - 61) / 10;
            spriteSets[1].drawText(screenGraphics, texts[100], 10, y - 12, 120, 6);
            spriteSets[5].draw(screenGraphics, 5 + rank, 0, 100, y - 20, 0, 0, 0);

            // A popup covers the soft keys while it runs; afterwards popupTimer -1 tells
            // handleResultsInput() it is over.
            if (popupTimer > 1) {
                drawPopup();
                return;
            }
            popupTimer = -1;
            drawSoftKeys(0, 4);
            return;
        }
        // In about mode, a notice with text 48 comes first while igpNotice and igpEnabled are set.
        if (igpNotice && igpEnabled != 0) {
            fillBackground();
            drawSoftKeys(3, 2);
            spriteSets[1].drawText(screenGraphics, texts[48], 64, 80, 90, 3);
            return;
        }
        drawAbout(1);
    }

    /**
     * Write a 16-bit value to the save buffer, or read it back.
     */
    private static int serializeShort(int value) {
        // Little-endian, low byte first; reading sign-extends through the short cast, so -1 is
        // stored as two 0xFF bytes and reads back as -1.
        int result = value;
        if (saveWriting) {
            saveBuffer[saveOffset++] = (byte) (value & 0xff);
            saveBuffer[saveOffset++] = (byte) (value >> 8 & 0xff);
        } else {
            result = (short) (saveBuffer[saveOffset++] & 0xff | (saveBuffer[saveOffset++] & 0xff) << 8);
        }
        return result;
    }

    /**
     * Load (mode 1) or save (mode 0) the progress record.
     */
    private static void loadOrSaveProgress(int mode) {
        // One routine both ways: the same sequence of serializeShort() calls writes or reads, so
        // the fields must keep this order. Mode 1 reads the SURFSUP store; with no record or one
        // not 512 bytes long, the current values are written into a fresh buffer instead, which is
        // not stored since only mode 0 stores.
        boolean reset = false;
        if (mode == 1) {
            try {
                RecordStore store;
                // The store is created when missing.
                if ((store = RecordStore.openRecordStore("SURFSUP", true)).getNumRecords() > 0) {
                    saveBuffer = store.getRecord(1);
                    reset = saveBuffer.length != 512;
                } else {
                    reset = true;
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (mode != 0 && !reset) {
            saveWriting = false;
        } else {
            saveBuffer = new byte[512];
            saveWriting = true;
        }
        saveOffset = 0;
        // Fields in record order: language, igpSeen, storyState, levelsUnlocked, starsMask,
        // tutorialState, badgeMask, then six scores; everything passes through 16 bits.
        language = (short) serializeShort(language);
        igpSeen = (short) serializeShort(igpSeen);
        storyState = (short) serializeShort(storyState);
        levelsUnlocked = (short) serializeShort(levelsUnlocked);
        starsMask = (short) serializeShort(starsMask);
        tutorialState = (short) serializeShort(tutorialState);
        badgeMask = (short) serializeShort(badgeMask);
        for (int i = 0; i < 6; i++) {
            levelScores[i] = (short) serializeShort(levelScores[i]);
        }
        // Record 1 is added on the first save and overwritten afterwards.
        if (mode == 0) {
            try {
                RecordStore store;
                if ((store = RecordStore.openRecordStore("SURFSUP", true)).getNumRecords() == 0) {
                    store.addRecord(saveBuffer, 0, 512);
                } else {
                    store.setRecord(1, saveBuffer, 0, 512);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // The buffer exists only during this call.
        saveBuffer = null;
        freeMemory();
    }

    private static void applyCheats() {
        // On the main menu, each frame's press must match the next cheatCodes mask (KEY_POUND,
        // then KEY_NUM6, KEY_NUM7, KEY_NUM9 twice over); any other key restarts the sequence, and
        // finishing it flips cheatMode.
        if (gameState == 8 && menuId == 0) {
            if (isKeyDown(cheatCodes[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex == cheatCodes.length) {
                    cheatIndex = 0;
                    cheatMode = !cheatMode;
                }
            } else if (isAnyKeyDown()) {
                cheatIndex = 0;
            }
        }
        if (cheatMode) {
            if (gameState == 8 && menuId == 0) {
                // With cheats on: KEY_STAR on the main menu unlocks everything (levelsUnlocked 11,
                // all mask bits) and KEY_POUND unlocks the next level with its bits; in play
                // KEY_STAR jumps to state 22 and KEY_POUND sets stat 0 to 99.
                if (isKeyDown(16384)) {
                    if (storyState == 0) {
                        storyState = 2;
                    }
                    levelsUnlocked = 11;
                    badgeMask = 255;
                    starsMask = 255;
                    menuRedraw = true;
                    enterMenu(0);
                    return;
                }
                if (isKeyDown(32768) && levelsUnlocked < 6) {
                    if (storyState == 0) {
                        storyState = 2;
                    }
                    badgeMask |= 1 << levelIds[levelsUnlocked];
                    starsMask |= 1 << levelIds[levelsUnlocked];
                    levelsUnlocked++;
                    menuRedraw = true;
                    enterMenu(0);
                    return;
                }
            } else if (gameState == 17) {
                if (isKeyDown(16384)) {
                    setState(22);
                    return;
                }
                if (isKeyDown(32768) && GameObject.player != null) {
                    GameObject.player.setStat(0, 99);
                }
            }
        }
    }

    /**
     * Time in milliseconds during which a sound counts as still playing.
     */
    private static int getSoundDuration(int id) {
        // A sound counts as playing for this long after it starts, and startSound() ignores a
        // request for it meanwhile. Ids without a case give 0, so they can restart at once.
        switch (id) {
            case 0:
                return 33000;
            case 1:
                return 2000;
            case 2:
                return 1000;
            case 3:
                return 1000;
            case 4:
                return 1000;
            case 5:
                return 1000;
            case 6:
                return 1000;
            case 8:
                return 6000;
            case 9:
                return 1000;
            default:
                return 0;
        }
    }

    /**
     * Player is built as soon as the bytes arrive, then memory is collected.
     */
    private static void loadSound(int id) {
        createPlayer(id);
        freeMemory();
    }

    /**
     * Create a player for the sound data, choosing the type from its header.
     */
    private static void createPlayer(int id) {
        // Any old player of the slot is closed first. The first four bytes are compared with fixed
        // signatures to choose MIDI, WAV or SMAF; anything else is handed over as AMR. The player
        // is realized right away.
        if (soundData != null && soundData[id] != null) {
            if (players[id] != null) {
                players[id].close();
                if (players[id].getState() != Player.CLOSED) {
                    Thread.yield();
                }
                players[id] = null;
            }
            try {
                if (soundData[id][0] == 77 && soundData[id][1] == 84 && soundData[id][2] == 104 && soundData[id][3] == 100) {
                    players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/midi");
                } else if (soundData[id][0] == 82 && soundData[id][1] == 73 && soundData[id][2] == 70
                        && soundData[id][3] == 70) {
                    players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/x-wav");
                } else if (soundData[id][0] == 77 && soundData[id][1] == 77 && soundData[id][2] == 77
                        && soundData[id][3] == 68) {
                    players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/x-smaf");
                } else {
                    players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/amr");
                }
                players[id].realize();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stop all sounds, remembering the music so it can be resumed.
     */
    private static void pauseMusic() {
        // When the current sound is one of musicTracks (0, 8, 1) it becomes resumeSound, and also
        // queuedSound unless it is 0; all sounds stop and paint() gets a deferred restart request.
        // Otherwise resumeSound ends at -1.
        if (currentSound != -1) {
            boolean isMusic = false;
            for (int i = 0; i < musicTracks.length; i++) {
                if (currentSound == musicTracks[i]) {
                    resumeSound = currentSound;
                    if (currentSound != 0) {
                        queuedSound = currentSound;
                    }
                    resumeLoops = currentLoops;
                    isMusic = true;
                    break;
                }
            }
            // stopAllSounds() leaves currentSound at -1.
            stopAllSounds();
            pendingSound = resumeSound;
            soundPending = true;
            soundRequestFrame = frameCount;
            stopSound();
            if (isMusic) {
                return;
            }
        } else {
            queuedSound = -1;
        }
        resumeSound = -1;
    }

    private static void resumeMusic() {
        // Music 0 restarts at once on the main menu or the title; elsewhere currentSound is only
        // set, and closing the pause menu later plays queuedSound.
        if (resumeSound != -1) {
            if (gameState == 8 && menuId == 0 || gameState == 12) {
                playSound(0, resumeLoops, false);
            } else {
                currentSound = resumeSound;
            }
        }
        resumeSound = -1;
    }

    /**
     * The third argument is passed on to startSound().
     */
    public static void playSound(int id, int loops, boolean flag) {
        startSound(id, loops, flag);
    }

    private static void startSound(int id, int loops, boolean flag) {
        // Ignored when sound is off, the slot has no player, or id is outside 0 to 9; sound 0 also
        // needs musicAllowed.
        if (id >= 0 && id < 10 && soundEnabled && players[id] != null) {
            if (id == 0 && !musicAllowed) {
                return;
            }
            try {
                // A request for the sound still inside its duration window is dropped.
                if (getPlayingSound() == id) {
                    return;
                }
                // A different sound first stops the current one.
                if (id != currentSound) {
                    stopCurrentSound();
                }
                // The player is rebuilt on every start, then realized, prefetched and started;
                // loops 0 keeps the player's default loop count.
                createPlayer(id);
                if (players[id].getState() == Player.UNREALIZED) {
                    players[id].realize();
                }
                if (players[id].getState() == Player.REALIZED) {
                    players[id].prefetch();
                }
                if (loops != 0) {
                    players[id].setLoopCount(loops);
                }
                players[id].start();
                soundStartTime = System.currentTimeMillis();
                currentSound = id;
                currentLoops = loops;
                // Sound 0 cannot start again until musicAllowed is set back.
                if (id == 0) {
                    musicAllowed = false;
                }
            } catch (Exception e) {
            }
        }
    }

    private static void stopSound() {
        stopCurrentSound();
    }

    private static void stopCurrentSound() {
        // Stops and deallocates the current player, yielding once when its state has not changed
        // yet; stopping sound 0 sets musicAllowed to the opposite of soundInterrupted.
        // pendingSound is cleared in every case through finally.
        if (currentSound >= 0 && players[currentSound] != null) {
            try {
                if (players[currentSound].getState() == Player.STARTED) {
                    players[currentSound].stop();
                    if (players[currentSound].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                if (players[currentSound].getState() == Player.PREFETCHED) {
                    players[currentSound].deallocate();
                    if (players[currentSound].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (currentSound == 0) {
                    musicAllowed = !soundInterrupted;
                }
                currentSound = -1;
                currentLoops = 0;
                soundStartTime = -1L;
                soundInterrupted = false;
            } catch (Exception e) {
                currentSound = -1;
                currentLoops = 0;
                return;
            } finally {
                pendingSound = -1;
            }
        }
    }

    /**
     * @return id of the sound that is still playing, or -1
     */
    private static int getPlayingSound() {
        // Decided by elapsed time against getSoundDuration(), not by the player's state.
        if (soundStartTime != -1L && currentSound >= 0 && players[currentSound] != null
                && System.currentTimeMillis() - soundStartTime <= getSoundDuration(currentSound)) {
            return currentSound;
        }
        return -1;
    }

    private static void stopAllSounds() {
        // Makes each slot current in turn so stopCurrentSound() stops it; currentSound ends at -1.
        for (int i = 0; i < 10; i++) {
            currentSound = i;
            stopSound();
        }
    }
}
