/*
 * Runs a tile-map action game on a MIDP canvas: splash and loading, menus and settings, level
 * loading, the simulation of creatures, shots, pickups and particles, tile collision and all
 * drawing. paint is the per-frame entry. In play, paintGame reads input, moves actors and
 * projectiles and eases the camera, then draws tiles, trails, sprites, overlay tiles and the HUD
 * in layers; otherwise paintMenu draws the screen chosen by screenState. keyPressed steps through
 * the menu states and is rate limited by nextInputTime. Creatures, the player included, fill a
 * 120-slot Actor pool, and shots, pickups and particles fill an 80-slot pool; health 0 marks a
 * free slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import renmetro.wwMain;

public final class GameEngine {

    /**
     * frameCount rises by one on every paint, in menus as well as in play. It gates periodic work
     * through modulo tests, such as friction on even frames and AI retargeting every 10th frame.
     * splashTimer counts frames in splash states 13 and 12 and is reset when it reaches 20.
     */
    public int frameCount, splashTimer;
    /**
     * Tile codes indexed [column][row]. loadMap replaces the 1 by 1 placeholder. Codes 70 to 98
     * are spawn markers that spawnLevelObjects consumes. moveActor, drawTiles and
     * checkTileCollision rewrite cells at run time to animate doors, lifts and barriers.
     */
    private byte[][] tileMap;
    /**
     * Maps a tile code to the column of its frame in mapStrip. A tile is drawn by shifting the
     * strip left by frame * tileSize inside a one-tile clip. Codes not assigned in loadGameImages
     * keep frame 0.
     */
    public byte[] tileFrameIndex;
    /**
     * iconImages is indexed by pickup type minus 80, so type 93 uses slot 13. actorImages is
     * indexed by creature type, then animation frame; spriteImages by shot or effect type, then
     * frame. loadGameImages often stores one image in two slots, so mirrored animation frames
     * share a bitmap.
     */
    public Image mapStrip, iconImages[], actorImages[][], spriteImages[][], logoImage, splashImage, titleImage, cursorImage;
    /**
     * Owner passed to the constructor; the quit confirm calls destroyApp through its app field.
     */
    public GameEngine2 gameLoop;
    /**
     * Map size in tiles, read as single bytes by loadMap. Both are static and start at 1, so the
     * placeholder map allocated in the constructor is 1 by 1.
     */
    public static byte mapHeight = (byte) 1, mapWidth = (byte) 1;
    /**
     * pulseStep climbs to 13 and falls back to 0, with pulseDirection as the phase flag. drawTiles
     * advances it on each of its two calls per frame and uses it to brighten barrier bars.
     */
    public static int pulseStep = 0, pulseDirection = 0;
    /**
     * Six trail points per pool slot, newest at index 0; for creatures the third value holds a
     * heading flag. drawEnemyTrails and drawProjectileTrails draw lines between consecutive points
     * and then shift the points along.
     */
    public int actorTrails[][][], projectileTrails[][][];
    /**
     * Player inventory carried from one level to the next. saveInventory fills it, without item
     * 98, when a level ends; restoreInventory copies it back after startLevel.
     */
    public byte inventorySave[][];
    /**
     * Map pixel shown at the screen's top-left. toScreenX and toScreenY subtract it, and
     * updateCamera keeps it inside the map.
     */
    public int cameraX, cameraY;
    /**
     * Number of actors with a nonzero team that drawActorSprites drew this frame.
     * updateActorBehavior lets actors arm their weapon only while it is above 0, and lets idle
     * walkers stop only while it is 0.
     */
    public byte visibleEnemies = 0;
    /**
     * tileSize and tileShift must agree (16 == 1 << 4). Code divides by tileSize and shifts by
     * tileShift interchangeably. selectedSlot is the player's selected inventory slot, 0 to 7.
     */
    public static byte tileSize = (byte) 16, selectedSlot;
    public static int tileShift = 4;
    /**
     * playerIndex is the slot whose body follows handleInput; transformActor moves it when the
     * player enters or leaves a vehicle. cameraTargetIndex is always set alongside it and is what
     * updateCamera centres on and enemy AI chases.
     */
    public static byte playerIndex = (byte) 0, cameraTargetIndex;
    /**
     * Draw order of the 120 creature slots. It is kept between frames so the depth sort in
     * drawActorSprites starts from nearly sorted data.
     */
    public byte sortOrder[];
    /**
     * Fixed pools built once in the constructor and then reused. enemies holds the player and
     * every creature. projectiles holds shots, placed or dropped pickups (types 90 and up) and
     * short-lived particles.
     */
    public Actor enemies[] = new Actor[120], projectiles[] = new Actor[80];
    /**
     * currentLevel is zero-based and selects /maps/level(currentLevel+1).MAP; savedLevel is where
     * Continue starts. lastScore is the score from the previous HUD frame, compared to flash a
     * changed score. killCount and hitCount are the tallies drawStats shows.
     */
    public static int savedLevel, currentLevel, lastScore, score, killCount, hitCount;
    /**
     * Key state read by handleInput and the menus. handleInput clears usePressed and every tapped
     * and repeat flag at the end of each frame. The held and pressed flags stay set until cleared
     * elsewhere; startLevel clears most of them.
     */
    public static boolean upHeld, downHeld, leftHeld, rightHeld, upPressed,
            leftPressed, fireHeld, rightPressed, downPressed, useHeld,
            firePressed, resumeRequested, upTapped, downTapped, leftTapped,
            rightTapped, attackQueued, tickFlag, upRepeat, leftRepeat,
            rightRepeat, downRepeat, usePressed;
    /**
     * loopIndex is a shared static loop counter used by many methods, so code looping on it must
     * not call another method that also loops on it. The screen sizes are set once in the
     * constructor.
     */
    public static int loopIndex, screenWidth, screenHeight, halfWidth, halfHeight;
    /**
     * Title and body of the hint panel, which drawHud slides in while messageTimer counts down
     * from 50.
     */
    public String messageTitle, messageBody;
    public int messageTimer;
    /**
     * True when the /spakdata resource exists. openPakIndex then reads bare two-byte entries
     * instead of skipping 26 bytes before each offset in /pakdata.
     */
    public boolean usingSortedPak = false;
    /**
     * Scratch buffer for openPakIndex, which reads one byte at a time into index 0. closePakStream
     * drops it.
     */
    public byte readBuffer[];
    /**
     * Index stream, open from openPakIndex until closePakStream.
     */
    public DataInputStream pakStream;
    /**
     * Per-file offsets read from the pak index. pakFileCount is the entry count from the index
     * header. pakReadIndex is the fill position and is reset to 0 afterwards.
     */
    public short pakOffsets[], pakReadIndex = (short) 0, pakFileCount = (short) 0;
    /**
     * Menu text colours. menuSelection is 1-based and shared by every menu. screenState picks the
     * menu screen and starts at 13, the first splash.
     */
    public int shadowColor = 0, dimTextColor = 0x444444, textColor = 0xdddddd,
            highlightColor = 0xffffff, menuSelection = 1, screenState = 13;
    public byte frameBudget;
    public static int soundOption = 0, difficulty = 1, menuBlink, particlesOn = 1;
    /**
     * hintsOn 1 lets drawHud show the hint panel.
     */
    public static byte hintsOn = (byte) 1;
    /**
     * continueMode is 1 while a level is entered through Continue. splashStage above 1 shows the
     * loading screen and counts frames until the images load. playTicks grows by 8 per play frame,
     * and drawStats reads 600 of them as a minute.
     */
    public int continueMode = 0, splashStage = 0, playTicks;
    /**
     * Scratch string for menu text drawn through GameEngine2.
     */
    public String displayText;
    /**
     * Menu backdrop and the three-piece images for the hint panel and the bottom HUD bar. The
     * middle piece is repeated to fill the width.
     */
    public Image backgroundImage, panelLeft, panelMiddle, panelRight, hudLeft, hudMiddle, hudRight;
    /**
     * screenMode is compared with wwMain.playMode and wwMain.menuMode to choose paintGame or
     * paintMenu. bobTimer and bobOffset make pickups bob in drawSprites.
     */
    public int screenMode = 1, bobTimer = 0, bobOffset = 0;
    /**
     * Horizontal steps, in pixels, between the repeated middle pieces of the hint panel and the
     * HUD bar.
     */
    private int panelStep = 20, hudStep = 28;
    /**
     * Current y of the hint panel; -50 puts it above the screen.
     */
    private int messageY = -50;
    /**
     * Best score per difficulty, updated by recordBestScore and shown by drawScores.
     */
    public int bestScoreEasy, bestScoreNormal, bestScoreHard;
    /**
     * Persists settings and progress through loadSettings, saveSettings, loadOptions and
     * saveOptions.
     */
    public OptionsStore recordStore;
    public static SoundPlayer soundPlayer;
    /**
     * menuBackground 1 selects the level intro's green backdrop. blinkFrame cycles 0 to 15 for
     * creature markers.
     */
    public int menuBackground = 0, blinkFrame = 0;
    /**
     * keyPressed ignores keys until System.currentTimeMillis() passes this. Each handled key
     * pushes it 300 ms ahead; reaching an exit or dying on foot pushes it 1200 ms ahead.
     */
    public long nextInputTime;
    /**
     * One generator shared by AI, spawning and effects.
     */
    public Random random = new Random();
    /**
     * Number of the next /spakdata_N.png file that loadNextSprite will load.
     */
    public int imageCounter = 0;
    /**
     * Muzzle offset per heading 0 to 7, indexed by direction / 2. fireShot adds it to the
     * shooter's position so shots start away from the shooter's base point.
     */
    public int directionOffsets[][] = {
        {4, -20},
        {0, -20},
        {8, -12},
        {6, -14},
        {-4, -12},
        {0, -12},
        {-5, -16},
        {-4, -14}
    };
    /**
     * Raw key code from the latest keyPressed.
     */
    public int lastKey = 0;

    /**
     * Fills both pools with slot objects, gives each creature an 8-slot inventory and sets the
     * identity draw order. It then loads settings and saved progress, and last the first logo. The
     * placeholder map uses the static sizes of 1, so an array exists before any map is loaded. A
     * missing logo leaves logoImage null.
     */
    public GameEngine(GameEngine2 gameLoop) {
        this.gameLoop = gameLoop;
        recordStore = new OptionsStore(this);
        soundPlayer = new SoundPlayer(this);
        screenWidth = GameEngine2.getWidth();
        screenHeight = GameEngine2.getHeight();
        // Half sizes feed camera centring and text placement; integer division drops the odd
        // pixel.
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        actorTrails = new int[120][6][3];
        projectileTrails = new int[80][6][3];
        tileMap = new byte[mapWidth][mapHeight];
        sortOrder = new byte[120];
        inventorySave = new byte[8][2];

        for (loopIndex = 0; loopIndex < 120; loopIndex++) {
            enemies[loopIndex] = new Actor((byte) 0);
            sortOrder[loopIndex] = (byte) loopIndex;
            // Each inventory slot is a pair: the item type (0 for empty, pickups 90 to 98) and a
            // stored value. The stored value is set to the pickup's remaining life when it is
            // collected.
            enemies[loopIndex].inventory = new byte[8][2];
        }
        for (loopIndex = 0; loopIndex < 80; loopIndex++) {
            projectiles[loopIndex] = new Actor((byte) 10);
        }
        iconImages = new Image[20];
        tileFrameIndex = new byte[108];
        actorImages = new Image[10][17];
        spriteImages = new Image[30][10];
        // Settings load before saved progress; both come from OptionsStore.
        initRecordStore();
        loadSaveData();
        try {
            logoImage = Image.createImage("/logo2.png");
        } catch (Exception e) {
        }
    }

    // non-negative random number
    private int nextRandom() {
        // Callers reduce the result with % n to get a value from 0 to n - 1, so -24 + nextRandom()
        // % 48 lands in -24 to 23.
        return Math.abs(random.nextInt());
    }

    // close the pak index stream and free its buffer
    private void closePakStream() {
        // Called at the end of loadGameImages. It closes the index stream, drops the scratch
        // buffer and asks for garbage collection before the map strip loads. If close throws, the
        // fields keep their values.
        try {
            System.out.println("Free image index in.close");
            pakStream.close();
            pakStream = null;
            System.out.println("Free image index closed fine");
            readBuffer = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("failed to close stream!");
        }
    }

    // pakdata index stream open and load file count + pak offsets
    private void openPakIndex() {
        // Opens /spakdata if present, else /pakdata. Both start with a little-endian 16-bit file
        // count, so bytes 0x2C 0x01 give 44 + 256 = 300 entries. Each /pakdata entry has 24
        // skipped bytes and 2 length bytes before its 2-byte offset; /spakdata entries are just
        // the offset. Exceptions are swallowed, which leaves the table partly filled.
        int width = 0;
        readBuffer = new byte[2048];
        try {
            InputStream in;
            in = getClass().getResourceAsStream("/spakdata");

            if (in == null) {
                usingSortedPak = false;
                System.out.println("NOT USING SortedPakData");
                pakStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
            } else {
                pakStream = new DataInputStream(in);
                usingSortedPak = true;
                System.out.println("USING SortedPakData");
            }

            // Low byte first, then the high byte shifted by 8. Masking with 0xFF stops the signed
            // byte from extending into the upper bits.
            pakStream.read(readBuffer, 0, 1);
            width |= (0xFF & readBuffer[0]);
            pakStream.read(readBuffer, 0, 1);
            width |= (0xFF & readBuffer[0]) << 8;
            pakFileCount = (short) width;
            System.out.println("num files in (s)pakdata " + pakFileCount);
            pakOffsets = new short[pakFileCount];

            // pakReadIndex is a field, so the line after the loop puts it back to 0 for any later
            // pass.
            while (pakReadIndex < pakFileCount) {
                if (!usingSortedPak) {
                    for (loopIndex = 0; loopIndex < 24; loopIndex++) {
                        pakStream.readByte();
                    }
                    // skip the length bytes
                    pakStream.read(readBuffer, 0, 1);
                    pakStream.read(readBuffer, 0, 1);
                }

                width = 0;
                pakStream.read(readBuffer, 0, 1);
                width |= (0xFF & readBuffer[0]);
                pakStream.read(readBuffer, 0, 1);
                width |= (0xFF & readBuffer[0]) << 8;
                // Offsets use the same little-endian order as the count.
                pakOffsets[pakReadIndex] = (short) width;

                pakReadIndex++;
            }
            pakReadIndex = (short) 0;
        } catch (Exception e) {
            System.out.println("failed to open stream in index?");
        }
    }

    // load the next numbered spakdata image
    private Image loadNextSprite() {
        // Each call loads the next numbered image and advances imageCounter. The call order in
        // loadHudImages and loadGameImages therefore decides which file lands in which slot;
        // adding or removing one call shifts every later image. Both callers wrap these calls in
        // try blocks.
        Image tmp = ImageLoader.loadImage("/spakdata_" + imageCounter + ".png");
        imageCounter++;
        return tmp;
    }

    // load hud images from spakdata
    private void loadHudImages() {
        // Runs before loadGameImages. Files 0 to 7 become the cursor, one discarded image, the
        // hint panel pieces and the HUD pieces. An exception stops the remaining loads but leaves
        // the counter where it reached.
        try {
            cursorImage = loadNextSprite();
            loadNextSprite();
            panelLeft = loadNextSprite();
            panelMiddle = loadNextSprite();
            panelRight = loadNextSprite();
            hudLeft = loadNextSprite();
            hudMiddle = loadNextSprite();
            hudRight = loadNextSprite();
        } catch (Exception e) {
        }
    }

    // load all image resources from spakdata
    private Image loadGameImages() {
        // Fills tileFrameIndex, then loads every sprite table in a fixed order continuing from
        // loadHudImages' counter. It then closes the index stream and loads the map strip. Returns
        // spriteImages[0][0], or null when anything threw.
        try {
            // Several codes share a frame: 23 and 31 both use 18, 24 and 32 both use 19, and 101
            // and 102 reuse frames 1 and 2 like 16 and 17.
            tileFrameIndex[0] = (byte) 0;
            tileFrameIndex[1] = (byte) 1;
            tileFrameIndex[2] = (byte) 2;
            tileFrameIndex[3] = (byte) 3;
            tileFrameIndex[4] = (byte) 4;
            tileFrameIndex[6] = (byte) 5;
            tileFrameIndex[7] = (byte) 6;

            tileFrameIndex[8] = (byte) 2;
            tileFrameIndex[9] = (byte) 1;
            tileFrameIndex[10] = (byte) 7;
            tileFrameIndex[11] = (byte) 8;
            tileFrameIndex[12] = (byte) 9;
            tileFrameIndex[13] = (byte) 10;
            tileFrameIndex[14] = (byte) 11;
            tileFrameIndex[15] = (byte) 12;
            tileFrameIndex[16] = (byte) 1;
            tileFrameIndex[17] = (byte) 2;
            tileFrameIndex[18] = (byte) 1;
            tileFrameIndex[19] = (byte) 2;
            tileFrameIndex[20] = (byte) 5;
            tileFrameIndex[21] = (byte) 6;

            tileFrameIndex[23] = (byte) 18;
            tileFrameIndex[24] = (byte) 19;
            tileFrameIndex[25] = (byte) 13;
            tileFrameIndex[26] = (byte) 14;
            tileFrameIndex[27] = (byte) 15;
            tileFrameIndex[28] = (byte) 15;
            tileFrameIndex[29] = (byte) 16;
            tileFrameIndex[30] = (byte) 17;
            tileFrameIndex[31] = (byte) 18;
            tileFrameIndex[32] = (byte) 19;
            tileFrameIndex[33] = (byte) 20;
            tileFrameIndex[34] = (byte) 21;
            tileFrameIndex[35] = (byte) 22;
            tileFrameIndex[36] = (byte) 23;
            tileFrameIndex[37] = (byte) 24;
            tileFrameIndex[38] = (byte) 25;
            tileFrameIndex[39] = (byte) 26;
            tileFrameIndex[40] = (byte) 27;
            tileFrameIndex[41] = (byte) 28;
            tileFrameIndex[42] = (byte) 29;
            tileFrameIndex[43] = (byte) 30;
            tileFrameIndex[44] = (byte) 31;
            tileFrameIndex[45] = (byte) 13;
            tileFrameIndex[46] = (byte) 18;
            tileFrameIndex[47] = (byte) 19;
            tileFrameIndex[48] = (byte) 28;
            tileFrameIndex[49] = (byte) 29;

            tileFrameIndex[52] = (byte) 14;
            tileFrameIndex[53] = (byte) 15;
            tileFrameIndex[54] = (byte) 15;
            tileFrameIndex[55] = (byte) 2;
            tileFrameIndex[56] = (byte) 1;
            tileFrameIndex[57] = (byte) 2;
            tileFrameIndex[58] = (byte) 2;

            tileFrameIndex[60] = (byte) 18;
            tileFrameIndex[61] = (byte) 19;
            tileFrameIndex[62] = (byte) 32;
            tileFrameIndex[63] = (byte) 33;
            tileFrameIndex[64] = (byte) 34;

            tileFrameIndex[67] = (byte) 35;
            tileFrameIndex[68] = (byte) 36;
            tileFrameIndex[69] = (byte) 37;

            tileFrameIndex[101] = (byte) 1;
            tileFrameIndex[102] = (byte) 2;

            // iconImages[0] is drawn for type 9 actors. Slots 10 to 18 are the icons of pickup
            // types 90 to 98.
            iconImages[0] = loadNextSprite();
            iconImages[10] = loadNextSprite();
            iconImages[11] = loadNextSprite();
            iconImages[12] = loadNextSprite();
            // One image serves as pickup icon 93 and as the shot sprites of types 15 and 16, the
            // shots fireShot makes from items 93 and 94.
            spriteImages[16][0] = spriteImages[15][0] = iconImages[13] = loadNextSprite();
            iconImages[14] = loadNextSprite();

            iconImages[15] = loadNextSprite();
            iconImages[16] = loadNextSprite();
            iconImages[17] = loadNextSprite();
            iconImages[18] = loadNextSprite();

            // Type 0 creatures use five images. drawActorSprites picks 0 to 3 by heading quarter
            // while the vehicle is possessed, and 4 when it is empty.
            actorImages[0][0] = loadNextSprite();
            actorImages[0][1] = loadNextSprite();
            actorImages[0][2] = loadNextSprite();
            actorImages[0][3] = loadNextSprite();
            actorImages[0][4] = loadNextSprite();

            // Type 2 walkers draw image heading * 4 + frame, for 4 headings (direction / 2 / 2) of
            // 4 frames each. Frames 0 and 2 of each heading share one image.
            actorImages[2][0] = actorImages[2][2] = loadNextSprite();
            actorImages[2][1] = loadNextSprite();
            actorImages[2][3] = loadNextSprite();
            actorImages[2][4] = actorImages[2][6] = loadNextSprite();
            actorImages[2][5] = loadNextSprite();
            actorImages[2][7] = loadNextSprite();
            actorImages[2][8] = actorImages[2][10] = loadNextSprite();
            actorImages[2][9] = loadNextSprite();
            actorImages[2][11] = loadNextSprite();
            actorImages[2][12] = actorImages[2][14] = loadNextSprite();
            actorImages[2][13] = loadNextSprite();
            actorImages[2][15] = loadNextSprite();

            // Types 3, 4, 5 and 8 have three walking frames, drawn as frame / frameDelay with
            // frames 3 and delay 1.
            actorImages[3][0] = loadNextSprite();
            actorImages[3][1] = loadNextSprite();
            actorImages[3][2] = loadNextSprite();

            actorImages[4][0] = loadNextSprite();
            actorImages[4][1] = loadNextSprite();
            actorImages[4][2] = loadNextSprite();

            actorImages[5][0] = loadNextSprite();
            actorImages[5][1] = loadNextSprite();
            actorImages[5][2] = loadNextSprite();

            actorImages[8][0] = loadNextSprite();
            actorImages[8][1] = loadNextSprite();
            actorImages[8][2] = loadNextSprite();

            System.out.println("Heya 5");

            // Effect type 0, the flames spawnBurst makes with 9 frames, plays images 0 to 4 and
            // back: slots 0/8, 1/7, 2/6 and 3/5 share images.
            spriteImages[0][0] = spriteImages[0][8] = loadNextSprite();
            spriteImages[0][1] = spriteImages[0][7] = loadNextSprite();
            spriteImages[0][2] = spriteImages[0][6] = loadNextSprite();
            spriteImages[0][3] = spriteImages[0][5] = loadNextSprite();
            spriteImages[0][4] = loadNextSprite();

            // Type 24 enemy shots use three frames, with the first and last shared.
            spriteImages[1][0] = spriteImages[1][2] = loadNextSprite();
            spriteImages[1][1] = loadNextSprite();
            System.out.println("Heya 6");
            // Sets 2 to 4; spawnEffect type 4 debris uses set 4 with three frames.
            spriteImages[2][0] = loadNextSprite();
            spriteImages[2][1] = loadNextSprite();
            spriteImages[2][2] = loadNextSprite();

            spriteImages[3][0] = loadNextSprite();

            spriteImages[4][0] = loadNextSprite();
            spriteImages[4][1] = loadNextSprite();
            spriteImages[4][2] = loadNextSprite();

            // Types 10 to 12, the shots from items 95 to 97, share their first image with types 20
            // to 22. spriteImages[10][0] is assigned again further down, so type 10 ends up with
            // that later image while 20 keeps this one.
            spriteImages[10][0] = spriteImages[20][0] = loadNextSprite();
            spriteImages[11][0] = spriteImages[21][0] = loadNextSprite();
            spriteImages[12][0] = spriteImages[22][0] = loadNextSprite();

            // The two blink frames drawSpeechBubbles shows.
            spriteImages[5][0] = loadNextSprite();
            spriteImages[5][1] = loadNextSprite();

            // Smoke effect type 6, with up to seven frames mirrored around image 3. [6][1] is also
            // drawn as the ground mark under type 10 and 14 shots.
            spriteImages[6][0] = spriteImages[6][6] = loadNextSprite();
            spriteImages[6][1] = spriteImages[6][5] = loadNextSprite();
            spriteImages[6][2] = spriteImages[6][4] = loadNextSprite();
            spriteImages[6][3] = loadNextSprite();

            // Spark effect type 7, mirrored around image 3; its first image also serves type 23.
            spriteImages[23][0] = spriteImages[7][6] = spriteImages[7][0] = loadNextSprite();
            spriteImages[7][1] = spriteImages[7][5] = loadNextSprite();
            spriteImages[7][2] = spriteImages[7][4] = loadNextSprite();
            spriteImages[7][3] = loadNextSprite();

            // Ground shadows. drawActorSprites, drawSprites and drawTiles put [8][1] to [8][3]
            // under creatures, pickups and hazard tiles.
            spriteImages[8][1] = loadNextSprite();
            spriteImages[8][2] = loadNextSprite();
            spriteImages[8][3] = loadNextSprite();

            // Types 9 and 13 share a seven-frame set. Type 9 is the hazard-tile effect and type 13
            // the item 91 shot; drawSprites also uses this set for type 23.
            spriteImages[9][0] = spriteImages[13][0] = loadNextSprite();
            spriteImages[9][1] = spriteImages[9][5] = spriteImages[13][1] = spriteImages[13][5] = loadNextSprite();
            spriteImages[9][2] = spriteImages[9][3] = spriteImages[13][3] = spriteImages[13][2] = loadNextSprite();
            spriteImages[9][4] = spriteImages[9][6] = spriteImages[13][6] = spriteImages[13][4] = loadNextSprite();

            // Final type 10 set, used by item 95 shots and, in drawSprites, by type 14 shots.
            spriteImages[10][2] = spriteImages[10][0] = loadNextSprite();
            spriteImages[10][1] = loadNextSprite();

            // Types 1, 6 and 7, spawned by markers 72, 84 and 85. Type 1 shows image 16 unridden.
            for (loopIndex = 0; loopIndex < 17; loopIndex++) {
                actorImages[1][loopIndex] = loadNextSprite();
            }
            // Types 6 and 7 have three frames each, like the other team-1 creatures.
            actorImages[6][0] = loadNextSprite();
            actorImages[6][1] = loadNextSprite();
            actorImages[6][2] = loadNextSprite();

            actorImages[7][0] = loadNextSprite();
            actorImages[7][1] = loadNextSprite();
            actorImages[7][2] = loadNextSprite();

            // The index stream is released only after every image has loaded. An exception skips
            // this and the map strip.
            closePakStream();
            System.gc();
            mapStrip = ImageLoader.loadImage("/mapstrip.png");
        } catch (Exception e) {
            spriteImages[0][0] = null;
        }
        return spriteImages[0][0];
    }

    /**
     * Seeds every creature's trail at its position offset by (16, 32), and every projectile's
     * trail at its position, so the first draw after a level start has no lines from old
     * positions. Also resets the selected slot and the player's level, and snaps the camera onto
     * the player. startLevel then calls updateTrails, which overwrites the type 0 and 1 trails
     * with exact positions.
     */
    private void saveCreaturePositions() {
        // Local byte counter hiding the static loopIndex.
        byte loopIndex;

        selectedSlot = (byte) 0;
        for (loopIndex = 0; loopIndex < 120; loopIndex++) {
            byte trailIndex;
            for (trailIndex = 5; trailIndex >= 0; trailIndex--) {
                actorTrails[loopIndex][trailIndex][0] = enemies[loopIndex].x + 16;
                actorTrails[loopIndex][trailIndex][1] = enemies[loopIndex].y + 32;
            }
        }
        for (loopIndex = 0; loopIndex < 80; loopIndex++) {
            for (byte trailIndex = 5; trailIndex >= 0; trailIndex--) {
                projectileTrails[loopIndex][trailIndex][0] = projectiles[loopIndex].x;
                projectileTrails[loopIndex][trailIndex][1] = projectiles[loopIndex].y;
            }
        }

        enemies[playerIndex].level = 0;
        // force 1 jumps straight to the player instead of easing from the previous view.
        updateCamera(1);
    }

    /**
     * Used by Continue. New Game clears only score, and startLevel clears the two counters again.
     */
    private static void resetScoreCounters() {
        score = killCount = hitCount = 0;
    }

    /**
     * Reads a map file: one byte of width, one byte of height, then width * height tile bytes row
     * by row, column fastest, so a 40 by 30 map is 2 + 1200 bytes. If the resource is missing, the
     * first read throws, the exception is swallowed, and the previous map and sizes stay. A later
     * error leaves a partly filled map.
     */
    private void loadMap(String mapPath) {
        System.out.println("Start of loadmapholeeeee");
        try {
            int row, index;
            byte buffer[] = new byte[4];
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
            dataStream.read(buffer, 0, 1);
            mapWidth = buffer[0];
            dataStream.read(buffer, 0, 1);
            mapHeight = buffer[0];
            // The array is reallocated on every load, so no tile changes from the previous level
            // carry over.
            tileMap = new byte[mapWidth][mapHeight];

            for (row = 0; row < mapHeight; row++) {
                for (index = 0; index < mapWidth; index++) {
                    tileMap[index][row] = (byte) 0;
                }
            }
            for (row = 0; row < mapHeight; row++) {
                for (index = 0; index < mapWidth; index++) {
                    dataStream.read(buffer, 0, 1);
                    tileMap[index][row] = buffer[0];
                }
            }
            System.out.println("Im at a in.close");
            dataStream.close();
            System.out.println("Load Map in closed");
        } catch (Exception e) {
        }
    }

    // reset input, load the level map and spawn its actors
    private void startLevel() {
        // Begins play at currentLevel. It clears movement flags so keys held in the menu do not
        // move the player, loads the map, frees every slot in both pools, then spawns from the map
        // markers and seeds trails and camera. The map must load before spawning because the
        // markers live in it.
        frameCount = 0;

        upHeld = downHeld =
        leftHeld = rightHeld =
        upPressed = downPressed =
        leftPressed = rightPressed =
        fireHeld = firePressed =
        useHeld = usePressed =
        upTapped = downTapped =
        leftTapped = rightTapped =
        upRepeat = downRepeat =
        leftRepeat = rightRepeat = false;

        System.out.println("Level " + currentLevel);
        // Level index 0 reads /maps/level1.MAP.
        loadMap("/maps/level" + (currentLevel + 1) + ".MAP");

        for (int i = 0; i < 80; i++) {
            projectiles[i].health = 0;
        }
        for (int i = 0; i < 120; i++) {
            enemies[i].health = 0;
        }
        killCount = hitCount = 0;
        selectedSlot = 0;
        spawnLevelObjects();
        saveCreaturePositions();
        updateTrails();
    }

    // spawn the player, creatures and pickups placed in the map
    private void spawnLevelObjects() {
        // Creates the player, then walks every tile and turns marker codes into creatures or
        // pickups. Each marker tile is replaced by the tile above it so the floor continues, which
        // means a marker cannot sit in row 0. Creatures are placed at col * 16 + 4, row * 16 + 4.
        byte spawnedIndex = 0;
        for (int i = 0; i < 120; i++) {
            enemies[i].health = 0;
        }

        // With every slot just freed, the player lands in slot 0. Marker 70 later only moves it.
        playerIndex = cameraTargetIndex = spawnActor((byte) 2, 0);
        // Starting heading per level on the 16-step scale handleInput uses: 0 up, 4 right, 8 down.
        // Other levels keep spawnActor's random direction.
        if (currentLevel == 0) {
            enemies[cameraTargetIndex].direction = 4;
        }
        if (currentLevel == 1) {
            enemies[cameraTargetIndex].direction = 8;
        }
        if (currentLevel == 2) {
            enemies[cameraTargetIndex].direction = 0;
        }
        if (currentLevel == 3) {
            enemies[cameraTargetIndex].direction = 4;
        }
        if (currentLevel == 4) {
            enemies[cameraTargetIndex].direction = 4;
        }

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Markers: 70 is the player position; 71 to 74 are team-0 types 8, 1, 0 and 2; 80
                // is a team-9 type 9; 81 to 85 are team-1 types 3 to 7; 90 to 98 are pickups.
                switch (tileMap[col][row]) {
                    case 70:
                        enemies[cameraTargetIndex].x = col * tileSize + 4;
                        enemies[cameraTargetIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        break;
                    case 71:
                        spawnedIndex = spawnActor((byte) 8, 0);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 108 at " + col + " " + row);
                        break;
                    case 72:
                        spawnedIndex = spawnActor((byte) 1, 0);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 72 at " + col + " " + row);
                        break;
                    case 73:
                        spawnedIndex = spawnActor((byte) 0, 0);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 73 at " + col + " " + row);
                        break;
                    case 74:
                        spawnedIndex = spawnActor((byte) 2, 0);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 73 at " + col + " " + row);
                        break;
                    case 80:
                        spawnedIndex = spawnActor((byte) 9, 9);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        break;
                    case 81:
                        spawnedIndex = spawnActor((byte) 3, 1);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 71 at " + col + " " + row);
                        break;
                    case 82:
                        spawnedIndex = spawnActor((byte) 4, 1);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 105 at " + col + " " + row);
                        break;
                    case 83:
                        spawnedIndex = spawnActor((byte) 5, 1);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 106 at " + col + " " + row);
                        break;
                    case 84:
                        spawnedIndex = spawnActor((byte) 6, 1);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 107 at " + col + " " + row);
                        break;
                    case 85:
                        spawnedIndex = spawnActor((byte) 7, 1);
                        enemies[spawnedIndex].x = col * tileSize + 4;
                        enemies[spawnedIndex].y = row * tileSize + 4;
                        tileMap[col][row] = tileMap[col][row - 1];
                        System.out.println("spawned enemy 108 at " + col + " " + row);
                        break;
                    case 90:
                        // allocateProjectile receives tile coordinates here; the block after the
                        // switch replaces them with the tile centre.
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 90, (byte) 0);
                        break;
                    case 91:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 91, (byte) 0);
                        break;
                    case 92:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 92, (byte) 0);
                        break;
                    case 93:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 93, (byte) 0);
                        break;
                    case 94:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 94, (byte) 0);
                        break;
                    case 95:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 95, (byte) 0);
                        break;
                    case 96:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 96, (byte) 0);
                        break;
                    case 97:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 97, (byte) 0);
                        break;
                    case 98:
                        spawnedIndex = (byte) allocateProjectile(col, row, 0, (byte) 98, (byte) 0);
                        break;
                    default:
                        break;
                }
                // Only pickup markers can still hold 90 to 100 here, because creature markers were
                // already overwritten. The pickup is centred at col * 16 + 8, row * 16 + 8, and
                // its marker is replaced like the others.
                if (tileMap[col][row] >= 90 && tileMap[col][row] <= 100) {
                    projectiles[spawnedIndex].x = col * tileSize + (tileSize >> 1);
                    projectiles[spawnedIndex].y = row * tileSize + (tileSize >> 1);
                    tileMap[col][row] = tileMap[col][row - 1];
                }
            }
        }
        System.out.println("restarted creatures");
    }

    // take a free actor slot and set it up as a creature of the given type
    private byte spawnActor(byte monsterType, int team) {
        byte slot;
        for (slot = 0; slot < 120 && enemies[slot].health != 0; slot++) {
        }
        if (slot == 120) {
            return slot;
        }
        // Multiplying by tileSize turns the tile position into pixels.
        enemies[slot].x = 10;
        enemies[slot].y = 10;
        enemies[slot].x *= tileSize;
        enemies[slot].y *= tileSize;
        enemies[slot].width = 20;
        enemies[slot].height = 20;
        enemies[slot].altitude = 0;

        enemies[slot].velX = (byte) 0;
        enemies[slot].velY = (byte) 0;
        enemies[slot].thrust = (byte) 0;
        enemies[slot].frame = 0;
        enemies[slot].type = monsterType;
        enemies[slot].team = (byte) team;
        enemies[slot].directionScale = (byte) 1;
        enemies[slot].level = (byte) 0;

        // Types 0 and 1 are the vehicles transformActor lets walkers enter. They get a fixed 100
        // health regardless of difficulty.
        if (monsterType == 0) {
            enemies[slot].frames = (byte) 0;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].maxHealth = 100;
            enemies[slot].health = 100;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 3;
            enemies[slot].maxSpeed = (byte) 9;
            enemies[slot].damage = 15;
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 26;
            enemies[slot].height = 22;
        } else if (monsterType == 1) {
            enemies[slot].frames = (byte) 4;
            enemies[slot].frameDelay = (byte) 2;
            enemies[slot].maxHealth = 100;
            enemies[slot].health = 100;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 30;
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 40;
            enemies[slot].height = 32;
        } else if (monsterType == 2) {
            // Type 2 is the walking body the player starts in. Its random aggression of 4 to 11
            // only matters for non-player type 2 actors, which updateActorBehavior drives.
            enemies[slot].frames = (byte) 4;
            enemies[slot].frameDelay = (byte) 2;
            enemies[slot].maxHealth = 100;
            enemies[slot].health = 100;
            enemies[slot].friction = (byte) 2;
            enemies[slot].accel = (byte) 3;
            enemies[slot].maxSpeed = (byte) 4;
            enemies[slot].damage = 2;
            enemies[slot].damage = 10;
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 18;
            enemies[slot].height = 18;
            enemies[slot].aggression = (byte) (4 + nextRandom() % 8);
        } else if (monsterType == 3) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            // Team-1 types 3 to 7 scale with level and difficulty. Example, type 3 at currentLevel
            // 2 and difficulty 2: level is 0 to 2, say 1, so health = (10 + 6 + 1) * 2 = 34, and
            // aggression = (6 + 2 + 0..2) * 2 = 16 to 20.
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            enemies[slot].maxHealth = 10 + currentLevel * 3 + enemies[slot].level;
            enemies[slot].health = 10 + currentLevel * 3 + enemies[slot].level;
            enemies[slot].maxHealth = enemies[slot].maxHealth * difficulty;
            enemies[slot].health = enemies[slot].health * difficulty;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 5;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 15;
            enemies[slot].height = 15;
        } else if (monsterType == 4) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            enemies[slot].maxHealth = 30 + currentLevel * 4 + enemies[slot].level;
            enemies[slot].health = 30 + currentLevel * 4 + enemies[slot].level;
            enemies[slot].maxHealth = enemies[slot].maxHealth * difficulty;
            enemies[slot].health = enemies[slot].health * difficulty;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 7;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 20;
            enemies[slot].height = 22;
        } else if (monsterType == 5) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            enemies[slot].maxHealth = 50 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].health = 50 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].maxHealth = enemies[slot].maxHealth * difficulty;
            enemies[slot].health = enemies[slot].health * difficulty;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 10;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 28;
            enemies[slot].height = 25;
        } else if (monsterType == 6) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            enemies[slot].maxHealth = 30 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].health = 30 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].maxHealth = enemies[slot].maxHealth * difficulty;
            enemies[slot].health = enemies[slot].health * difficulty;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 11;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 37;
            enemies[slot].height = 39;
        } else if (monsterType == 7) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            enemies[slot].maxHealth = 50 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].health = 50 + currentLevel * 5 + enemies[slot].level;
            enemies[slot].maxHealth = enemies[slot].maxHealth * difficulty;
            enemies[slot].health = enemies[slot].health * difficulty;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 15;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 62;
            enemies[slot].height = 50;
        } else if (monsterType == 8) {
            enemies[slot].frames = (byte) 3;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].level = (byte) (nextRandom() % (1 + currentLevel));
            // Type 8 has a fixed 30 health, unlike the enemies above, but its aggression still
            // scales with difficulty.
            enemies[slot].maxHealth = 30;
            enemies[slot].health = 30;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 2;
            enemies[slot].maxSpeed = (byte) 3;
            enemies[slot].damage = 1;
            enemies[slot].aggression = (byte) ((6 + currentLevel + nextRandom() % 3) * difficulty);
            enemies[slot].damage = 5;
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 14;
            enemies[slot].height = 15;
        } else {
            // Any other type, such as 9, has no acceleration or speed and cannot move.
            enemies[slot].frames = (byte) 0;
            enemies[slot].frameDelay = (byte) 1;
            enemies[slot].maxHealth = 10;
            enemies[slot].health = 10;
            enemies[slot].friction = (byte) 1;
            enemies[slot].accel = (byte) 0;
            enemies[slot].maxSpeed = (byte) 0;
            enemies[slot].damage = 0;
            enemies[slot].directionScale = (byte) 2;
            enemies[slot].width = 22;
            enemies[slot].height = 34;
        }
        // Shared tail for every type: no possession, a random direction from 0 to 14, no gravity,
        // range 8 (fireShot adds it to shot life) and an empty inventory. Uses the static
        // loopIndex.
        enemies[slot].possessed = (byte) 0;
        enemies[slot].direction = (byte) (nextRandom() % 15);
        enemies[slot].gravity = (byte) 0;
        enemies[slot].range = 8;
        for (loopIndex = 0; loopIndex < 8; loopIndex++) {
            enemies[slot].inventory[loopIndex][0] = (byte) 0;
            enemies[slot].inventory[loopIndex][1] = (byte) 0;
        }
        return slot;
    }

    // convert x to relative screen x position
    private int toScreenX(int mapX) {
        return mapX - cameraX;
    }

    // convert y to relative screen y position
    private int toScreenY(int mapY) {
        return mapY - cameraY;
    }

    /**
     * force 0 eases halfway toward centring the target each frame: with cameraX 100, target x 300
     * and halfWidth 88, the new cameraX is (100 + 300 - 88) / 2 = 156. force 1 jumps straight
     * there. Both are then clamped. The upper clamp is applied last, and the vertical limit lets
     * the view run one tile past the map bottom.
     */
    private void updateCamera(int force) {
        if (force == 0) {
            cameraX = (cameraX + enemies[cameraTargetIndex].x - halfWidth) / 2;
            cameraY = (cameraY + enemies[cameraTargetIndex].y - halfHeight) / 2;
        } else {
            cameraX = enemies[cameraTargetIndex].x - halfWidth;
            cameraY = enemies[cameraTargetIndex].y - halfHeight;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapWidth * tileSize - screenWidth) {
            cameraX = mapWidth * tileSize - screenWidth;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight * tileSize - screenHeight + 1 * tileSize) {
            cameraY = mapHeight * tileSize - screenHeight + 1 * tileSize;
        }
    }

    /**
     * Draws the visible tiles for one layer and runs tile-driven effects. Layer 0, drawn before
     * the creatures, covers every tile outside the overlay set (0, 25 to 36, 45 to 47, 52 to 54)
     * and adds particles and indicator marks. Layer 1, drawn after the creatures, draws the
     * overlay set on top and completes lift transitions.
     */
    private void drawTiles(Graphics graphics, int layer) {
        byte tileCode;
        if (pulseDirection == 0) {
            pulseStep++;
            if (pulseStep > 12) {
                pulseDirection = 1;
            }
        } else {
            pulseStep--;
            if (pulseStep < 1) {
                pulseDirection = 0;
            }
        }
        // Visible tile range. With cameraX 100 on a 176-pixel screen, startCol is 6, offsetX is 4
        // and endCol is 6 + 11 + 1 = 18. One more column is added when the width is not a tile
        // multiple, and both ranges are clamped to the map.
        int startCol = cameraX >> tileShift;
        int startRow = cameraY >> tileShift;
        int endCol = startCol + (screenWidth >> tileShift) + 1;
        int endRow = startRow + (screenHeight >> tileShift) + 0;
        if (screenWidth % tileSize != 0) {
            endCol++;
        }
        if (screenHeight % tileSize != 0) {
            endRow++;
        }
        int offsetX = cameraX - startCol * tileSize;
        int offsetY = cameraY - startRow * tileSize;
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }
        if (endRow > mapHeight) {
            endRow = mapHeight;
        }
        int mapX = startCol < 0 ? 0 : startCol;
        int mapEndX = endCol >= tileMap.length ? tileMap.length : endCol;
        while (mapX < mapEndX) {
            int mapY = startRow < 0 ? 0 : startRow;
            int mapEndY = endRow >= tileMap[mapX].length ? tileMap[mapX].length : endRow;
            while (mapY < mapEndY) {
                tileCode = tileMap[mapX][mapY];
                if (layer == 0) {
                    if (!(tileCode >= 25 && tileCode <= 36 || tileCode == 0
                            || tileCode == 46 || tileCode == 47 || tileCode == 45
                            || tileCode == 52 || tileCode == 53 || tileCode == 54)) {
                        // Tiles 20 and 21 draw as 62 or 63 when the tile above is 48 or 49, and as
                        // 12 or 13 otherwise. Only the local code changes, not the map.
                        if (tileCode == 20) {
                            if (tileMap[mapX][mapY - 1] == 48) {
                                tileCode = 62;
                            } else {
                                tileCode = 12;
                            }
                        } else if (tileCode == 21) {
                            if (tileMap[mapX][mapY - 1] == 49) {
                                tileCode = 63;
                            } else {
                                tileCode = 13;
                            }
                        }
                        // The clip limits drawing to one tile, and the strip is shifted left by
                        // frame * tileSize so only that frame shows. The clip is then reset to the
                        // full screen.
                        graphics.setClip((mapX - startCol) * tileSize - offsetX,
                                (mapY - startRow) * tileSize - offsetY,
                                tileSize, tileSize);
                        drawImage(graphics, mapStrip,
                                (mapX - startCol) * tileSize - offsetX - tileFrameIndex[tileCode] * tileSize,
                                (mapY - startRow) * tileSize - offsetY,
                                20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // Tiles 10, 11 and 68 give off smoke in about one frame of four, only while
                    // particles are on.
                    if (tileCode == 10 || tileCode == 11 || tileCode == 68) {
                        if (particlesOn == 1 && nextRandom() % 4 == 0) {
                            spawnEffect(6, mapX * tileSize - 2 + 8
                                    + nextRandom() % 4, mapY * tileSize
                                    + 8 - nextRandom() % 4, 0, -1,
                                    -1, 5, 1, 2, 6, 2);
                        }
                    } else if (tileCode == 23) {
                        // Codes 23 and 24, written by moveActor during lift moves, are drawn once
                        // and then turned into 14 and 15.
                        tileMap[mapX][mapY] = (byte) 14;
                    } else if (tileCode == 24) {
                        tileMap[mapX][mapY] = (byte) 15;
                    } else if (tileCode == 42) {
                        // Small coloured bars centred on the tile's left edge: green on 42, red on
                        // 49.
                        graphics.setColor(0xff00);
                        graphics.fillRect(
                                (mapX - startCol) * tileSize - offsetX - 4,
                                (mapY - startRow) * tileSize - offsetY + 9, 8, 2);
                    } else if (tileCode == 49) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect((mapX - startCol) * tileSize - offsetX - 4,
                                (mapY - startRow) * tileSize - offsetY + 9, 8, 2);
                    } else if (tileCode == 55 && particlesOn == 1) {
                        if (nextRandom() % 8 == 0) {
                            spawnEffect(7, mapX * tileSize - 10 + 8
                                    + nextRandom() % 10, (mapY - 2)
                                    * tileSize + 2 - nextRandom() % 4,
                                    -2 + nextRandom() % 5, -2 + nextRandom() % 5,
                                    2, 7, 1, 4, 4, 3);
                        }
                    }
                    // Hazard tiles 56 and 57, which also hurt creatures in checkTileCollision,
                    // smoke every third frame and draw a shadow image. The smoke is staggered by
                    // tile position, so neighbours do not puff together.
                    if (tileCode == 56 || tileCode == 57) {
                        if ((frameCount + mapX + mapY) % 3 == 0) {
                            spawnEffect(9, mapX * tileSize + 6 + nextRandom() % 4, mapY * tileSize
                                    + nextRandom() % 2, 0, -1, 1, 7, 1, 2, 6, 1);
                            spawnEffect(6, mapX * tileSize + 6 + nextRandom() % 4, mapY * tileSize
                                    - 8, 0, -1, -1, 5, 1, 2, 4, 2);
                        }
                        drawImage(graphics, spriteImages[8][2], (mapX - startCol)
                                * tileSize - offsetX - 2, (mapY - startRow)
                                * tileSize - offsetY, 20);
                    }
                    // Tile 58 bursts every 20 frames, staggered the same way, hurting every live
                    // creature within 24 pixels for 10.
                    if (tileCode == 58) {
                        if ((frameCount + mapX + mapY) % 20 == 0) {
                            spawnBurst(mapX * tileSize, mapY * tileSize - 8, 24, 10);
                        }
                    }
                    // Tile 44 flickers a single red pixel, at y offset 12 one time in ten and 9
                    // otherwise.
                    if (tileCode == 44) {
                        graphics.setColor(0xff0000);
                        int offset = 9;
                        if (nextRandom() % 10 == 0) {
                            offset = 12;
                        }
                        // tileCode is reused here as an x offset: 3 plus 0, 2, 4 or 6.
                        tileCode = 3;
                        if (nextRandom() % 10 == 0) {
                            tileCode += 2;
                        }
                        if (nextRandom() % 5 == 0) {
                            tileCode += 2;
                        }
                        if (nextRandom() % 2 == 0) {
                            tileCode += 2;
                        }
                        graphics.fillRect((mapX - startCol)
                                * tileSize - offsetX + tileCode, (mapY - startRow)
                                * tileSize - offsetY + offset, 1, 1);
                    }
                } else if (!(tileCode >= 25 && tileCode <= 36 || tileCode == 0 || tileCode == 46 || tileCode == 47 || tileCode == 45 || tileCode == 52 || tileCode == 53 || tileCode == 54)) {
                    // Lift tiles 60 and 61, set by moveActor, become 41 and 42, and 31 and 32 are
                    // written into the row above. This runs during layer 1, after layer 0 has
                    // already drawn them this frame.
                    if (tileCode == 60) {
                        tileMap[mapX][mapY] = (byte) 41;
                        tileMap[mapX][mapY - 1] = (byte) 31;
                    }
                    if (tileCode == 61) {
                        tileMap[mapX][mapY] = (byte) 42;
                        tileMap[mapX][mapY - 1] = (byte) 32;
                    }
                } else {
                    // Overlay tiles are drawn after the creatures so they cover them.
                    graphics.setClip((mapX - startCol) * tileSize - offsetX, (mapY - startRow) *
                            tileSize - offsetY, tileSize, tileSize);
                    drawImage(graphics, mapStrip,
                            (mapX - startCol) * tileSize - offsetX - tileFrameIndex[tileCode] * tileSize,
                            (mapY - startRow) * tileSize - offsetY, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Barrier bars on 28, 54 and 53. With a 52 tile to the left, they flicker in
                    // random shades on about half the frames; otherwise they pulse with pulseStep.
                    // For 28 the colour is 0x808080 plus pulseStep * 0x080808, reaching 0xE8E8E8
                    // at step 13. 54 ramps red from 0x800000 and 53 green from 0x008000 the same
                    // way.
                    if (tileCode == 28) {
                        if (tileMap[mapX - 1][mapY] == 52) {
                            if (nextRandom() % 2 == 1) {
                                graphics.setColor(8421504 + nextRandom() % 4 * 526344);
                                graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                        (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else {
                            graphics.setColor(8421504 + pulseStep * 526344);
                            graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                    (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                        }
                    } else if (tileCode == 54) {
                        if (tileMap[mapX - 1][mapY] == 52) {
                            if (nextRandom() % 2 == 1) {
                                graphics.setColor(8388608 + nextRandom() % 4 * 524288);
                                graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                        (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else {
                            graphics.setColor(8388608 + pulseStep * 524288);
                            graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                    (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                        }
                    } else if (tileCode == 53) {
                        if (tileMap[mapX - 1][mapY] == 52) {
                            if (nextRandom() % 2 == 1) {
                                graphics.setColor(32768 + nextRandom() % 4 * 2048);
                                graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                        (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else {
                            graphics.setColor(32768 + pulseStep * 2048);
                            graphics.fillRect((mapX - startCol) * tileSize - offsetX - 12,
                                    (mapY - startRow) * tileSize - offsetY + 2, 24, 3);
                        }
                    } else if (tileCode == 32) {
                        // Small marks centred on the tile's left edge: green on 32, red on 47.
                        graphics.setColor(0xff00);
                        graphics.fillRect((mapX - startCol) * tileSize - offsetX - 3,
                                (mapY - startRow) * tileSize - offsetY + 8, 6, 3);
                    } else if (tileCode == 47) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect((mapX - startCol) * tileSize - offsetX - 3,
                                (mapY - startRow) * tileSize - offsetY + 8, 6, 3);
                    } else if (tileCode == 36 && particlesOn == 1) {
                        // Tile 36 scatters six random pixels per frame within a 13 by 10 area,
                        // only while particles are on.
                        graphics.setColor(0x1ff8c9);
                        int currentX = (mapX - startCol) * tileSize - offsetX - 7;
                        int currentY = (mapY - startRow) * tileSize - offsetY + 7;
                        for (byte iteration = 0; iteration < 6; iteration++) {
                            graphics.fillRect(currentX + nextRandom() % 13, currentY + nextRandom() % 10, 1, 1);
                        }
                    }
                }
                mapY++;
            }
            mapX++;
        }
    }

    /**
     * Moves the actor at index into or out of a vehicle and returns 1 when it did, 0 otherwise.
     * handleInput cycles the selected slot on a 0 result. damageActor and hurtActor call it to
     * throw out a player whose vehicle drops below 20 health.
     */
    private int transformActor(int index) {
        int swapped = 0;
        byte currentSlot;

        // a walking actor takes over a nearby free creature
        if (enemies[index].type == 2 || enemies[index].type == 3) {
            for (currentSlot = (byte) 0; currentSlot < 120; currentSlot++) {
                // The target must be alive, unoccupied, a type 0 or 1 vehicle, and within 32
                // pixels on both axes. The walker's slot is freed by zeroing its health, which is
                // parked in the vehicle's storedHealth for the ride out.
                if (enemies[currentSlot].health > 0
                        && Math.abs(enemies[index].x - enemies[currentSlot].x) < 32
                        && Math.abs(enemies[index].y - enemies[currentSlot].y) < 32
                        && enemies[currentSlot].possessed == 0
                        && (enemies[currentSlot].type == 0 || enemies[currentSlot].type == 1)) {
                    enemies[currentSlot].storedHealth = enemies[index].health;
                    enemies[index].health = 0;
                    if (index == playerIndex) {
                        cameraTargetIndex = currentSlot;
                        playerIndex = currentSlot;
                    }
                    enemies[currentSlot].possessed = (byte) 1;
                    enemies[currentSlot].level = enemies[index].level;
                    enemies[currentSlot].team = enemies[index].team;
                    enemies[currentSlot].aggression = enemies[index].aggression;
                    for (byte slot = 0; slot < 8; slot++) {
                        enemies[currentSlot].inventory[slot][0] = enemies[index].inventory[slot][0];
                        enemies[currentSlot].inventory[slot][1] = enemies[index].inventory[slot][1];
                    }
                    // Setting the counter to 120 ends the loop after the first vehicle taken.
                    currentSlot = (byte) 120;
                    swapped = 1;
                }
            }
            return swapped;
        }

        // a possessed creature lets its rider out again
        if (enemies[index].type == 1 || enemies[index].type == 0) {
            // The rider comes back at the vehicle's position with its level and its stored health.
            // The vehicle stays where it was, empty, with its own health.
            int savedX = enemies[index].x;
            int savedY = enemies[index].y;
            byte savedItem = enemies[index].level;
            int originalHealth = enemies[index].storedHealth;
            enemies[index].possessed = (byte) 0;
            enemies[index].level = (byte) 0;
            byte spawnedIndex;
            // The player leaves as a new type 2 body and takes control of it. A team-0 rider also
            // becomes type 2. A team-1 rider becomes type 3, and half the time a second type 3
            // appears at the same spot, without the inventory or stored health.
            if (index == playerIndex) {
                spawnedIndex = spawnActor((byte) 2, 0);
                cameraTargetIndex = spawnedIndex;
                playerIndex = spawnedIndex;
            } else {
                if (enemies[index].team == 0) {
                    spawnedIndex = spawnActor((byte) 2, 0);
                } else {
                    if (nextRandom() % 2 == 0) {
                        currentSlot = spawnActor((byte) 3, 0);
                        enemies[currentSlot].x = savedX;
                        enemies[currentSlot].y = savedY;
                        enemies[currentSlot].level = savedItem;
                    }
                    spawnedIndex = spawnActor((byte) 3, 0);
                }
            }
            currentSlot = spawnedIndex;
            // Items move to the new body, and the vehicle's inventory is emptied.
            for (int slot = 0; slot < 8; slot++) {
                enemies[currentSlot].inventory[slot][0] = enemies[index].inventory[slot][0];
                enemies[currentSlot].inventory[slot][1] = enemies[index].inventory[slot][1];
                enemies[index].inventory[slot][0] = 0;
                enemies[index].inventory[slot][1] = 0;
            }
            swapped = 1;
            enemies[currentSlot].x = savedX;
            enemies[currentSlot].y = savedY;
            enemies[currentSlot].level = savedItem;
            enemies[currentSlot].health = originalHealth;
            return swapped;
        }
        return swapped;
    }

    private static void drawImage(Graphics graphics, Image image, int posX, int posY, int flags) {
        graphics.drawImage(image, posX, posY, flags);
    }

    private void handleInput() {
        // Zeroing thrust first means the player only accelerates on frames where a direction flag
        // is set.
        enemies[playerIndex].thrust = (byte) 0;

        // Key code -6 with resumeRequested set opens the pause menu, screen state 1.
        if (lastKey == -6 && resumeRequested) {
            setScreenState(1);
            menuSelection = 1;
            resumeRequested = false;
        }

        // An attack request first tries to enter or leave a vehicle. When nothing is in reach, it
        // cycles the selected slot from 0 to 7, wrapping 7 back to 0.
        if (attackQueued) {
            if (transformActor(playerIndex) == 0) {
                selectedSlot++;
                if (selectedSlot >= 8) {
                    selectedSlot = (byte) 0;
                }
                soundPlayer.play(4);
            }
            attackQueued = false;
        }

        if (tickFlag) {
            tickFlag = false;
        }

        // Directions use 16 steps: 0 up, 4 right, 8 down, 12 left; applyActorPhysics divides by
        // directionScale 2 into 8 headings. A type 8 body steers instead: right and left rotate
        // one step with wrap, and down reverses thrust.
        if (upHeld || upPressed || upTapped || upRepeat) {
            if (enemies[playerIndex].type != 8) {
                enemies[playerIndex].direction = 0;
            }
            enemies[playerIndex].thrust = 1;
        }

        if (rightHeld || rightPressed || rightTapped || rightRepeat) {
            if (enemies[playerIndex].type != 8) {
                enemies[playerIndex].direction = 4;
                enemies[playerIndex].thrust = 1;
            } else {
                enemies[playerIndex].direction++;
                if (enemies[playerIndex].direction > 15) {
                    enemies[playerIndex].direction = 0;
                }
            }
        }

        if (downHeld || downPressed || downTapped || downRepeat) {
            if (enemies[playerIndex].type != 8) {
                enemies[playerIndex].direction = 8;
                enemies[playerIndex].thrust = 1;
            } else {
                enemies[playerIndex].thrust = -1;
            }
        }

        if (leftHeld || leftPressed || leftTapped || leftRepeat) {
            if (enemies[playerIndex].type != 8) {
                enemies[playerIndex].direction = 12;
                enemies[playerIndex].thrust = 1;
            } else {
                enemies[playerIndex].direction--;
                if (enemies[playerIndex].direction < 0) {
                    enemies[playerIndex].direction = 15;
                }
            }
        }

        // drop the selected item
        if ((useHeld || usePressed) && enemies[playerIndex].inventory[selectedSlot][0] != 0) {
            // The dropped pickup is placed at the player's base point and gets
            // allocateProjectile's fresh life of 20 rather than the stored value.
            allocateProjectile(enemies[playerIndex].x,
                    enemies[playerIndex].y,
                    0,
                    enemies[playerIndex].inventory[selectedSlot][0],
                    (byte) 0);
            enemies[playerIndex].inventory[selectedSlot][0] = 0;
            enemies[playerIndex].inventory[selectedSlot][1] = 0;
        }

        // Diagonals are checked after the single directions and override them when both flags of
        // the same kind are set; upHeld with rightHeld gives direction 2.
        if (enemies[playerIndex].type != 8) {
            if ((upPressed && rightPressed)
                    || (upHeld && rightHeld)
                    || (upRepeat && rightRepeat)
                    || (upTapped && rightTapped)) {
                enemies[playerIndex].direction = 2;
                enemies[playerIndex].thrust = 1;
            }
            if ((downPressed && rightPressed)
                    || (downHeld && rightHeld)
                    || (downRepeat && rightRepeat)
                    || (downTapped && rightTapped)) {
                enemies[playerIndex].direction = 6;
                enemies[playerIndex].thrust = 1;
            }
            if ((downPressed && leftPressed)
                    || (downHeld && leftHeld)
                    || (downRepeat && leftRepeat)
                    || (downTapped && leftTapped)) {
                enemies[playerIndex].direction = 10;
                enemies[playerIndex].thrust = 1;
            }
            if ((upPressed && leftPressed)
                    || (upHeld && leftHeld)
                    || (upRepeat && leftRepeat)
                    || (upTapped && leftTapped)) {
                enemies[playerIndex].direction = 14;
                enemies[playerIndex].thrust = 1;
            }
        }

        // fireTimer 1 makes updateActors call fireShot this frame; fireShot then sets the weapon
        // cooldown.
        if ((firePressed || fireHeld) && enemies[playerIndex].fireTimer == 0) {
            enemies[playerIndex].fireTimer = 1;
        }

        // Clears the one-frame flags; held flags keep the player moving until they are released.
        usePressed = false;
        upRepeat = downRepeat = rightRepeat = leftRepeat = false;
        upTapped = downTapped = rightTapped = leftTapped = false;
    }

    /**
     * One step of movement for a creature or projectile. applyX and applyY gate which axes thrust
     * may change, which moveActor uses for axis-by-axis collision retries. Friction, gravity,
     * vertical motion and position change regardless of the gates. The order is thrust and speed
     * cap, friction on even frames, gravity, vertical velocity, then position.
     */
    private void applyActorPhysics(Actor actor, byte applyX, byte applyY, int actorIndex) {
        if (actor.thrust != (byte) 0) {
            // Animation runs only while thrusting and wraps at frames * frameDelay. Frames 4 with
            // delay 2 counts 0 to 7 and draws as frame / 2.
            actor.frame++;
            if (actor.frame >= actor.frames * actor.frameDelay) {
                actor.frame = 0;
            }
            // Heading 0 is up, then clockwise to 7, up-left. Example: direction 4 with
            // directionScale 2 is heading 2, so velX grows by accel * thrust, 3 per frame for a
            // type 2, until it reaches the cap of 4.
            switch (actor.direction / actor.directionScale) {
                case 0:
                    if (applyY == 1) {
                        actor.velY -= actor.accel * actor.thrust;
                    }
                    break;
                case 1:
                    if (applyX == 1) {
                        actor.velX += actor.accel * actor.thrust;
                    }
                    if (applyY == 1) {
                        actor.velY -= actor.accel * actor.thrust;
                    }
                    break;
                case 2:
                    if (applyX == 1) {
                        actor.velX += actor.accel * actor.thrust;
                    }
                    break;
                case 3:
                    if (applyX == 1) {
                        actor.velX += actor.accel * actor.thrust;
                    }
                    if (applyY == 1) {
                        actor.velY += actor.accel * actor.thrust;
                    }
                    break;
                case 4:
                    if (applyY == 1) {
                        actor.velY += actor.accel * actor.thrust;
                    }
                    break;
                case 5:
                    if (applyX == 1) {
                        actor.velX -= actor.accel * actor.thrust;
                    }
                    if (applyY == 1) {
                        actor.velY += actor.accel * actor.thrust;
                    }
                    break;
                case 6:
                    if (applyX == 1) {
                        actor.velX -= actor.accel * actor.thrust;
                    }
                    break;
                case 7:
                    if (applyX == 1) {
                        actor.velX -= actor.accel * actor.thrust;
                    }
                    if (applyY == 1) {
                        actor.velY -= actor.accel * actor.thrust;
                    }
                    break;
                default:
                    break;
            }
            // Caps both axes at maxSpeed in either sign.
            byte max = actor.maxSpeed;
            if (actor.velX > max) {
                actor.velX = max;
            }
            if (actor.velY > max) {
                actor.velY = max;
            }
            if (actor.velX < -max) {
                actor.velX = (byte) (-max);
            }
            if (actor.velY < -max) {
                actor.velY = (byte) (-max);
            }
        }
        // On even frames friction moves each axis toward zero without crossing it, so velX 5 with
        // friction 2 becomes 3, then 1, then 0.
        if (frameCount % 2 == 0) {
            if (actor.velX > 0) {
                actor.velX -= actor.friction;
                if (actor.velX < 0) {
                    actor.velX = (byte) 0;
                }
            }
            if (actor.velX < 0) {
                actor.velX += actor.friction;
                if (actor.velX > 0) {
                    actor.velX = (byte) 0;
                }
            }
            if (actor.velY > 0) {
                actor.velY -= actor.friction;
                if (actor.velY < 0) {
                    actor.velY = (byte) 0;
                }
            }
            if (actor.velY < 0) {
                actor.velY += actor.friction;
                if (actor.velY > 0) {
                    actor.velY = (byte) 0;
                }
            }
        }
        // Gravity is added after friction. Effects spawned with gravity -1 therefore drift upward.
        actor.velY += actor.gravity;
        // Undoes the frame advance while airborne, so walk animations hold still during a hop.
        if (actor.altitude > 0
                && actor.type < 10
                && actor.thrust != (byte) 0) {
            actor.frame--;
            if (actor.frame < 0) {
                actor.frame = 0;
            }
        }
        // Vertical velocity falls by one every frame, but for type 2 only on two frames out of
        // four, so walkers fall more slowly.
        if (frameCount % 4 <= 1 || actor.type != 2) {
            actor.velZ--;
        }
        // A stationary player shows frame 0.
        if (actor.velX == 0 && actor.velY == 0 && actorIndex == playerIndex) {
            actor.frame = 0;
        }
        actor.x += actor.velX;
        actor.y += actor.velY;
        actor.altitude += actor.velZ;
        // On landing, altitude is clamped to 0. A type 15 shot bounces with velZ = -velZ - 2, so
        // landing at -6 bounces up at 4 and landing at -2 stops; everything else stops.
        if (actor.altitude < 0) {
            actor.velZ = (byte) (actor.type == 15 && actor.velZ < 0 ? Math.max(-actor.velZ - 2, 0) : 0);
            actor.altitude = 0;
        }
        // bumpy ground makes moving actors hop
        if (actor.altitude == 0 && actor.velZ == 0 && actor.bouncy && (actor.velX != 0 || actor.velY != 0)) {
            actor.velZ = (byte) 3;
        }
    }

    /**
     * Fires one shot for an actor whose fireTimer reached 1, then sets fireTimer to the weapon's
     * cooldown. For team 0 type 2 actors the weapon is the item in their own inventory at index
     * selectedSlot, the player's selected slot. Team 1 actors always fire type 24.
     */
    private void fireShot(byte actorIndex) {
        int range, projectileIndex;

        if (actorIndex == playerIndex) {
            // The player only fires on foot (type 2), and only with a weapon (91 to 97) selected.
            if (enemies[actorIndex].inventory[selectedSlot][0] < 91 || enemies[actorIndex].inventory[selectedSlot][0] > 97
                    || enemies[actorIndex].type != 2) {
                enemies[actorIndex].fireTimer = (byte) 0;
                return;
            }
            // Every shot the player fires counts in hitCount, which drawStats shows.
            hitCount++;
        }

        // range here is a level bonus, halved for the player. Shot life is 8 + the actor's range
        // field (8 from spawnActor) + bonus * 5, so a player at level 4 gets 8 + 8 + 10 = 26
        // frames.
        range = enemies[actorIndex].level;
        if (actorIndex == playerIndex) {
            range = enemies[actorIndex].level / 2;
        }
        // 80 means no slot was claimed; the shared setup at the end runs only for a real slot.
        projectileIndex = 80;

        if (enemies[actorIndex].team == 0) {

            if (enemies[actorIndex].type == 2) {

                // Each weapon starts its shot at the muzzle offset for heading direction / 2, with
                // a little random spread, and sends it along that heading. A cooldown c set here
                // lets the player fire every c - 1 frames: 9 gives every 8th frame and 2 gives
                // every frame.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 95) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 2 - 1,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 2, enemies[actorIndex].direction
                            / 2, (byte) 10, (byte) 9);
                    enemies[actorIndex].fireTimer = (byte) 9;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].damage = 20;
                        projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                        soundPlayer.play(5);
                    }
                }

                // Item 96 fires fast, weak type 11 shots with about ±3 pixels of spread and the
                // shortest cooldown.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 96) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 7 - 3,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 7, enemies[actorIndex].direction
                            / 2, (byte) 11, (byte) 9);
                    enemies[actorIndex].fireTimer = (byte) 2;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].damage = 2;
                        projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                        soundPlayer.play(12);
                    }
                }

                // Item 97 fires a type 12 shot with damage 30. updateProjectiles gives it a smoke
                // trail and a burst on impact.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 97) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 2 - 1,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 2, enemies[actorIndex].direction
                            / 2, (byte) 12, (byte) 8);
                    enemies[actorIndex].fireTimer = (byte) 19;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].damage = 30;
                        projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                        soundPlayer.play(3);
                    }
                }

                // Item 91 fires type 13 with ±4 spread, a fixed 8-frame life and six animation
                // frames. frame -1 becomes 0 on the first physics step, so the animation starts at
                // its first image.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 91) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 8 - 4,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            + nextRandom() % 8 - 4, enemies[actorIndex].direction
                            / 2, (byte) 13, (byte) 9);
                    enemies[actorIndex].fireTimer = (byte) 2;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].damage = 3;
                        projectiles[projectileIndex].frames = 6;
                        projectiles[projectileIndex].frameDelay = 1;
                        projectiles[projectileIndex].health = 8;
                        projectiles[projectileIndex].frame = -1;
                        soundPlayer.play(2);
                    }
                }

                // Item 92 fires type 14, with two animation frames held for two steps each.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 92) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 2 - 1,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 2, enemies[actorIndex].direction
                            / 2, (byte) 14, (byte) 6);
                    enemies[actorIndex].fireTimer = (byte) 4;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].frames = 2;
                        projectiles[projectileIndex].frameDelay = 2;
                        projectiles[projectileIndex].damage = 4;
                        projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                        soundPlayer.play(5);
                    }
                }

                // Item 93 fires type 15, a lobbed shot. Because thrust is 0, its velocity comes
                // only from allocateProjectile's type 15 setup. It rises with velZ 5, slows by
                // friction 1, bounces on landing and bursts when its 50-frame life ends.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 93) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 2 - 1,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 2, enemies[actorIndex].direction
                            / 2, (byte) 15, (byte) 8);
                    enemies[actorIndex].fireTimer = (byte) 19;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].velZ = (byte) 5;
                        projectiles[projectileIndex].damage = 15;
                        projectiles[projectileIndex].health = 50;
                        projectiles[projectileIndex].friction = (byte) 1;
                        projectiles[projectileIndex].thrust = (byte) 0;
                        soundPlayer.play(3);
                    }
                }

                // Item 94 fires type 16 with damage 40 and the longest cooldown; its impact burst
                // in updateProjectiles covers 80 pixels.
                if (enemies[actorIndex].inventory[selectedSlot][0] == 94) {
                    projectileIndex = allocateProjectile(
                            enemies[actorIndex].x + directionOffsets[enemies[actorIndex].direction / 2][0]
                            + nextRandom() % 2 - 1,
                            enemies[actorIndex].y + directionOffsets[enemies[actorIndex].direction / 2][1]
                            - nextRandom() % 2, enemies[actorIndex].direction
                            / 2, (byte) 16, (byte) 4);
                    enemies[actorIndex].fireTimer = (byte) 29;
                    if (projectileIndex < 80) {
                        projectiles[projectileIndex].damage = 40;
                        projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                    }
                }

            }
        } else {
            // Team-1 creatures fire type 24 shots, at most once every 23 frames. Damage is 5,
            // raised to 10 for type 4 and 15 for type 5.
            if (enemies[actorIndex].team == 1) {
                projectileIndex = allocateProjectile(
                        enemies[actorIndex].x + nextRandom() % 2 + 1,
                        enemies[actorIndex].y - 3 - nextRandom() % 2, enemies[actorIndex].direction
                        / 2, (byte) 24, (byte) 7);
                enemies[actorIndex].fireTimer = (byte) 24;
                if (projectileIndex < 80) {
                    projectiles[projectileIndex].frames = (byte) 3;
                    projectiles[projectileIndex].frameDelay = (byte) 1;
                    projectiles[projectileIndex].damage = 5;
                    if (enemies[actorIndex].type == 4) {
                        projectiles[projectileIndex].damage = 10;
                    }
                    if (enemies[actorIndex].type == 5) {
                        projectiles[projectileIndex].damage = 15;
                    }
                    projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                    soundPlayer.play(11);
                }
            }
        }

        // Shared setup. The shooter's team lets checkActorHit tell friend from foe. level stores
        // the shooter's slot, which damageActor compares with playerIndex for scoring and
        // drawProjectileTrails reads for colour.
        if (projectileIndex < 80) {
            projectiles[projectileIndex].team = enemies[actorIndex].team;
            projectiles[projectileIndex].level = actorIndex;
            // For walking shooters, friction is cleared except on the lobbed shot, and damage and
            // health are filled in only where they are still 0.
            if (enemies[actorIndex].type == 2 || enemies[actorIndex].type == 3) {
                if (projectiles[projectileIndex].friction != 1) {
                    projectiles[projectileIndex].friction = 0;
                }
                if (projectiles[projectileIndex].damage == 0) {
                    projectiles[projectileIndex].damage = enemies[actorIndex].damage + range * 5;
                }
                if (projectiles[projectileIndex].health == 0) {
                    projectiles[projectileIndex].health = 8 + enemies[actorIndex].range + range * 5;
                }
                projectiles[projectileIndex].width = 4;
                projectiles[projectileIndex].height = 4;
                projectiles[projectileIndex].gravity = (byte) 1;
            }
            projectiles[projectileIndex].gravity = (byte) 0;
        }
    }

    /**
     * AI for every non-player creature with health 5 or more that is of types 2 to 8 or is a
     * possessed vehicle. Each frame it may chase the camera target, wander, stop or arm its
     * weapon, each by random chance.
     */
    private void updateActorBehavior(byte actorIndex) {
        if (enemies[actorIndex].health >= 5
                && (enemies[actorIndex].type == 3
                || enemies[actorIndex].type == 2
                || enemies[actorIndex].type == 4
                || enemies[actorIndex].type == 5
                || enemies[actorIndex].type == 6
                || enemies[actorIndex].type == 7
                || enemies[actorIndex].type == 8
                || enemies[actorIndex].possessed != 0
                )) {
            // Chasing happens with chance aggression / 25 per frame. Type 8 aims straight at the
            // target. Others pick a point within 24 pixels of it every 10th frame and keep that
            // point in between.
            if (nextRandom() % 25 < enemies[actorIndex].aggression) {
                enemies[actorIndex].direction = 0;
                if (enemies[actorIndex].type == 8) {
                    enemies[actorIndex].targetX = enemies[cameraTargetIndex].x;
                    enemies[actorIndex].targetY = enemies[cameraTargetIndex].y;
                } else {
                    if (frameCount % 10 == 0) {
                        enemies[actorIndex].targetX = enemies[cameraTargetIndex].x;
                        enemies[actorIndex].targetY = enemies[cameraTargetIndex].y;
                        enemies[actorIndex].targetY += -24 + nextRandom() % 48;
                        enemies[actorIndex].targetX += -24 + nextRandom() % 48;
                    }
                }
                // Picks one of 8 headings: a diagonal when both axes differ, else the single axis
                // that differs, with the y tests last. The heading is then doubled into the
                // 16-step direction, so heading 3 becomes 6.
                if (enemies[actorIndex].x < enemies[actorIndex].targetX
                        && enemies[actorIndex].y < enemies[actorIndex].targetY) {
                    enemies[actorIndex].direction = 3;
                }
                if (enemies[actorIndex].x > enemies[actorIndex].targetX
                        && enemies[actorIndex].y < enemies[actorIndex].targetY) {
                    enemies[actorIndex].direction = 5;
                }
                if (enemies[actorIndex].x < enemies[actorIndex].targetX
                        && enemies[actorIndex].y > enemies[actorIndex].targetY) {
                    enemies[actorIndex].direction = 1;
                }
                if (enemies[actorIndex].x > enemies[actorIndex].targetX
                        && enemies[actorIndex].y > enemies[actorIndex].targetY) {
                    enemies[actorIndex].direction = 7;
                }
                if (enemies[actorIndex].direction == 0) {
                    if (enemies[actorIndex].x < enemies[actorIndex].targetX) {
                        enemies[actorIndex].direction = 2;
                    }
                    if (enemies[actorIndex].x > enemies[actorIndex].targetX) {
                        enemies[actorIndex].direction = 6;
                    }
                    if (enemies[actorIndex].y < enemies[actorIndex].targetY) {
                        enemies[actorIndex].direction = 4;
                    }
                    if (enemies[actorIndex].y > enemies[actorIndex].targetY) {
                        enemies[actorIndex].direction = 0;
                    }
                }
                enemies[actorIndex].direction *= 2;
                if (enemies[actorIndex].direction > 15) {
                    enemies[actorIndex].direction = (byte) 15;
                }
                if (enemies[actorIndex].direction < 0) {
                    enemies[actorIndex].direction = (byte) 0;
                }
                enemies[actorIndex].thrust = (byte) 1;
            }
            // One frame in 20 picks a random even direction and walks.
            if (nextRandom() % 20 == 1) {
                enemies[actorIndex].direction = (byte) (nextRandom() % 8 * 2);
                enemies[actorIndex].thrust = (byte) 1;
            }
            // Other type 2 walkers stop one frame in five while the player stands still and
            // nothing with a nonzero team is on screen.
            if (enemies[actorIndex].type == 2
                    && enemies[playerIndex].thrust == 0
                    && visibleEnemies == 0
                    && nextRandom() % 5 == 1) {
                enemies[actorIndex].thrust = (byte) 0;
            }
            // One frame in 40 any of these creatures stops.
            if (nextRandom() % 40 == 1) {
                enemies[actorIndex].thrust = (byte) 0;
            }
            // Arms the weapon with chance aggression / (80 - 10 * difficulty), when the timer is
            // idle and something with a nonzero team is on screen. Aggression 16 at difficulty 2
            // gives a chance of 16 / 60 per frame.
            if (nextRandom() % (80 - difficulty * 10) < enemies[actorIndex].aggression
                    && enemies[actorIndex].fireTimer == 0
                    && visibleEnemies > 0) {
                enemies[actorIndex].fireTimer = 1;
            }
        }
    }

    /**
     * Spawns a short-lived particle. lifetime is in frames (cast to byte, so at most 127), accel is
     * the upward push per frame and maxSpeed caps it. Returns 80, spawning nothing, when the pool
     * is full.
     */
    private int spawnEffect(int projectileType, int fromX, int fromY, int velX,
            int velY, int gravity, int lifetime, int accel, int maxSpeed,
            int frames, int frameDelay) {
        int projectileIndex = allocateProjectile(fromX, fromY, 0,
                (byte) projectileType, (byte) accel);
        if (projectileIndex < 80) {
            projectiles[projectileIndex].type = (byte) projectileType;
            projectiles[projectileIndex].velX = (byte) velX;
            projectiles[projectileIndex].velY = (byte) velY;
            projectiles[projectileIndex].gravity = (byte) gravity;
            projectiles[projectileIndex].health = (byte) lifetime;
            // allocateProjectile leaves thrust 1 and direction 0, so each frame velY drops by
            // accel, capped at maxSpeed, before gravity is added.
            projectiles[projectileIndex].accel = (byte) accel;
            projectiles[projectileIndex].maxSpeed = (byte) maxSpeed;
            projectiles[projectileIndex].frames = (byte) frames;
            projectiles[projectileIndex].frameDelay = (byte) frameDelay;
        }
        return projectileIndex;
    }

    /**
     * Moves one creature by trial. It applies physics and tests tile collision; if blocked, it
     * retries with only vertical, then only horizontal thrust to learn which axes are free. The
     * creature is then restored and moved once for real on the free axes, because
     * applyActorPhysics also changes animation and vertical motion, which must advance only once
     * per frame. The tile underfoot can then trigger doors and lifts.
     */
    private void moveActor(byte actorIndex) {
        HitBox hitbox = new HitBox();
        int oldX = enemies[actorIndex].x;
        int oldY = enemies[actorIndex].y;
        int oldAltitude = enemies[actorIndex].altitude;
        byte oldVx = enemies[actorIndex].velX;
        byte oldVy = enemies[actorIndex].velY;
        byte oldVz = enemies[actorIndex].velZ;
        int oldFrame = enemies[actorIndex].frame;
        byte collisionCode;
        byte newVx;
        byte newVy;

        enemies[actorIndex].canMoveX = (byte) 1;
        enemies[actorIndex].canMoveY = (byte) 1;

        // test the full move
        applyActorPhysics(enemies[actorIndex], (byte) 1, (byte) 1, actorIndex);
        // The trial velocities are kept for the hop strength below.
        newVx = enemies[actorIndex].velX;
        newVy = enemies[actorIndex].velY;
        hitbox.width = enemies[actorIndex].width;
        hitbox.height = enemies[actorIndex].height;
        hitbox.x = enemies[actorIndex].x;
        hitbox.y = enemies[actorIndex].y;
        collisionCode = checkTileCollision(hitbox, actorIndex, 0, 0);

        // blocked: retry moving only vertically, then only horizontally
        if (collisionCode != -1) {
            // The player touching exit tile 101 or 102 ends the level: the stats screen, state 11,
            // opens with keys locked for 1.2 s.
            if (actorIndex == playerIndex && (collisionCode == 101 || collisionCode == 102)) {
                nextInputTime = System.currentTimeMillis() + 1200L;
                soundPlayer.play(14);
                setScreenState(11);
            }

            // Vertical-only trial: position and frame are restored and horizontal velocity is
            // cleared.
            enemies[actorIndex].x = oldX;
            enemies[actorIndex].y = oldY;
            enemies[actorIndex].velX = 0;
            enemies[actorIndex].velY = oldVy;
            enemies[actorIndex].frame = oldFrame;

            applyActorPhysics(enemies[actorIndex], (byte) 0, (byte) 1, actorIndex);
            hitbox.width = enemies[actorIndex].width;
            hitbox.height = enemies[actorIndex].height;
            hitbox.x = enemies[actorIndex].x;
            hitbox.y = enemies[actorIndex].y;

            collisionCode = checkTileCollision(hitbox, actorIndex, 0, 0);

            if (collisionCode != -1) {
                if (actorIndex == playerIndex && (collisionCode == 101 || collisionCode == 102)) {
                    setScreenState(11);
                }
                // The vertical move is blocked too, so the last trial moves horizontally only.
                enemies[actorIndex].canMoveY = (byte) 0;

                enemies[actorIndex].x = oldX;
                enemies[actorIndex].y = oldY;
                enemies[actorIndex].velX = oldVx;
                enemies[actorIndex].velY = 0;
                enemies[actorIndex].frame = oldFrame;
                applyActorPhysics(enemies[actorIndex], (byte) 1, (byte) 0, actorIndex);
                hitbox.width = enemies[actorIndex].width;
                hitbox.height = enemies[actorIndex].height;
                hitbox.x = enemies[actorIndex].x;
                hitbox.y = enemies[actorIndex].y;

                collisionCode = checkTileCollision(hitbox, actorIndex, 0, 0);

                if (collisionCode != -1) {
                    enemies[actorIndex].canMoveX = (byte) 0;
                }
                if (actorIndex == playerIndex && (collisionCode == 101 || collisionCode == 102)) {
                    setScreenState(11);
                }
            } else {
                // The vertical-only move was clear, so the horizontal part caused the block.
                enemies[actorIndex].canMoveX = (byte) 0;
            }
        }

        // restore the actor state
        enemies[actorIndex].x = oldX;
        enemies[actorIndex].y = oldY;
        enemies[actorIndex].altitude = oldAltitude;
        enemies[actorIndex].velX = oldVx;
        enemies[actorIndex].velY = oldVy;
        enemies[actorIndex].velZ = oldVz;
        enemies[actorIndex].frame = oldFrame;

        // A type 0 vehicle blocked on the ground hops with velZ = (2 + speed) >> 2, using the
        // trial speed of the faster axis. A trial velX of 9 gives 11 >> 2 = 2.
        if (enemies[actorIndex].canMoveX == 0) {
            enemies[actorIndex].velX = (byte) 0;
            if (enemies[actorIndex].altitude == 0 && enemies[actorIndex].type == 0) {
                enemies[actorIndex].velZ = (byte) (2 + Math.abs(Math.abs(oldVx) > Math.abs(oldVy) ? newVx : newVy) >> 2);
            }
        }

        if (enemies[actorIndex].canMoveY == 0) {
            enemies[actorIndex].velY = (byte) 0;
            if (enemies[actorIndex].altitude == 0 && enemies[actorIndex].type == 0) {
                enemies[actorIndex].velZ = (byte) (2 + Math.abs(Math.abs(oldVx) > Math.abs(oldVy) ? newVx : newVy) >> 2);
            }
        }

        // do jump
        if (enemies[actorIndex].type == 3
                && nextRandom() % (50 - currentLevel * 3) == 0
                && enemies[actorIndex].altitude == 0) {
            // Type 3 creatures on the ground jump with chance 1 / (50 - 3 * currentLevel), which
            // is 1 in 35 on level index 5, at velZ 2 to 4.
            enemies[actorIndex].velZ = (byte) (2 + nextRandom() % 3);
        }

        // The real move, with thrust limited to the free axes.
        applyActorPhysics(enemies[actorIndex], enemies[actorIndex].canMoveX, enemies[actorIndex].canMoveY, actorIndex);
        // Tile underfoot, 4 pixels above the base point: x 100, y 200 gives tile (6, 12).
        int tileX = enemies[actorIndex].x >> tileShift;
        int tileY = enemies[actorIndex].y - 4 >> tileShift;

        // doors and lifts react to the tile the actor stands on
        if (46 == tileMap[tileX][tileY]) {
            // Tiles 46 and 47 are the left and right halves of a locked door. If the player holds
            // item 98, the 2 by 2 block becomes 31, 32 over 41, 42; otherwise sound 19 plays.
            if (1 == hasItem(98, playerIndex) && actorIndex == playerIndex) {
                tileMap[tileX][tileY] = 31;
                tileMap[tileX + 1][tileY] = 32;
                tileMap[tileX][tileY + 1] = 41;
                tileMap[tileX + 1][tileY + 1] = 42;
            } else {
                if (actorIndex == playerIndex) {
                    soundPlayer.play(19);
                }
            }
        } else if (47 == tileMap[tileX][tileY]) {
            if (1 == hasItem(98, playerIndex) && actorIndex == playerIndex) {
                tileMap[tileX - 1][tileY] = 31;
                tileMap[tileX][tileY] = 32;
                tileMap[tileX - 1][tileY + 1] = 41;
                tileMap[tileX][tileY + 1] = 42;
            } else {
                if (actorIndex == playerIndex) {
                    soundPlayer.play(19);
                }
            }
        } else if (20 == tileMap[tileX][tileY]) {
            // Tile 20 or 21 under a 48 or 49 is locked the same way. Unlocked, it rewrites a
            // two-column strip from three rows above to one row below the actor. The 23 and 24 it
            // writes are shown once and become 14 and 15 in drawTiles.
            if (48 == tileMap[tileX][tileY - 1]) {
                if (1 == hasItem(98, playerIndex) && actorIndex == playerIndex) {
                    tileMap[tileX][tileY - 1] = 41;
                    tileMap[tileX + 1][tileY - 1] = 42;
                    tileMap[tileX][tileY - 2] = 31;
                    tileMap[tileX + 1][tileY - 2] = 32;
                } else {
                    if (actorIndex == playerIndex) {
                        soundPlayer.play(19);
                    }
                }
            } else {
                soundPlayer.play(1);
                tileMap[tileX][tileY + 1] = 16;
                tileMap[tileX + 1][tileY + 1] = 17;
                tileMap[tileX][tileY] = 6;
                tileMap[tileX + 1][tileY] = 7;
                tileMap[tileX][tileY - 1] = 23;
                tileMap[tileX + 1][tileY - 1] = 24;
                tileMap[tileX][tileY - 2] = 9;
                tileMap[tileX + 1][tileY - 2] = 8;
                tileMap[tileX][tileY - 3] = 18;
                tileMap[tileX + 1][tileY - 3] = 19;
            }
        } else if (21 == tileMap[tileX][tileY]) {
            if (49 == tileMap[tileX][tileY - 1]) {
                if (1 == hasItem(98, playerIndex) && actorIndex == playerIndex) {
                    tileMap[tileX - 1][tileY - 1] = 41;
                    tileMap[tileX][tileY - 1] = 42;
                    tileMap[tileX - 1][tileY - 2] = 31;
                    tileMap[tileX][tileY - 2] = 32;
                } else {
                    if (actorIndex == playerIndex) {
                        soundPlayer.play(19);
                    }
                }
            } else {
                soundPlayer.play(1);
                tileMap[tileX - 1][tileY + 1] = 16;
                tileMap[tileX][tileY + 1] = 17;
                tileMap[tileX - 1][tileY] = 6;
                tileMap[tileX][tileY] = 7;
                tileMap[tileX - 1][tileY - 1] = 23;
                tileMap[tileX][tileY - 1] = 24;
                tileMap[tileX - 1][tileY - 2] = 9;
                tileMap[tileX][tileY - 2] = 8;
                tileMap[tileX - 1][tileY - 3] = 18;
                tileMap[tileX][tileY - 3] = 19;
            }
        } else if (18 == tileMap[tileX][tileY] && isOccupied(tileX + 1, tileY + 2) == 0) {
            // Tile 18 or 19 moves the strip the other way, but only when no creature is near the
            // tile two rows below. The 60 and 61 written two rows down become 41 and 42, with 31
            // and 32 above, during layer 1 of drawTiles.
            soundPlayer.play(0);
            tileMap[tileX][tileY] = 9;
            tileMap[tileX + 1][tileY] = 8;
            tileMap[tileX][tileY + 1] = 9;
            tileMap[tileX + 1][tileY + 1] = 8;
            tileMap[tileX][tileY + 2] = 60;
            tileMap[tileX + 1][tileY + 2] = 61;
            tileMap[tileX][tileY + 3] = 20;
            tileMap[tileX + 1][tileY + 3] = 21;
            tileMap[tileX][tileY + 4] = 1;
            tileMap[tileX + 1][tileY + 4] = 2;
        } else if (19 == tileMap[tileX][tileY] && isOccupied(tileX, tileY + 2) == 0) {
            soundPlayer.play(0);
            tileMap[tileX - 1][tileY] = 9;
            tileMap[tileX][tileY] = 8;
            tileMap[tileX - 1][tileY + 1] = 9;
            tileMap[tileX][tileY + 1] = 8;
            tileMap[tileX - 1][tileY + 2] = 60;
            tileMap[tileX][tileY + 2] = 61;
            tileMap[tileX - 1][tileY + 3] = 20;
            tileMap[tileX][tileY + 3] = 21;
            tileMap[tileX - 1][tileY + 4] = 1;
            tileMap[tileX][tileY + 4] = 2;
        } else if (31 == tileMap[tileX][tileY]) {
            // Tile 31 or 32 rewrites the strip from one row above to three rows below the actor.
            soundPlayer.play(1);
            tileMap[tileX][tileY - 1] = 18;
            tileMap[tileX + 1][tileY - 1] = 19;
            tileMap[tileX][tileY] = 9;
            tileMap[tileX + 1][tileY] = 8;
            tileMap[tileX][tileY + 1] = 23;
            tileMap[tileX + 1][tileY + 1] = 24;
            tileMap[tileX][tileY + 2] = 6;
            tileMap[tileX + 1][tileY + 2] = 7;
            tileMap[tileX][tileY + 3] = 16;
            tileMap[tileX + 1][tileY + 3] = 17;
        } else if (32 == tileMap[tileX][tileY]) {
            soundPlayer.play(1);
            tileMap[tileX - 1][tileY - 1] = 18;
            tileMap[tileX][tileY - 1] = 19;
            tileMap[tileX - 1][tileY] = 9;
            tileMap[tileX][tileY] = 8;
            tileMap[tileX - 1][tileY + 1] = 23;
            tileMap[tileX][tileY + 1] = 24;
            tileMap[tileX - 1][tileY + 2] = 6;
            tileMap[tileX][tileY + 2] = 7;
            tileMap[tileX - 1][tileY + 3] = 16;
            tileMap[tileX][tileY + 3] = 17;
        } else if (16 == tileMap[tileX][tileY] && isOccupied(tileX + 1, tileY - 2) == 0) {
            // Tile 16 or 17 needs a clear tile two rows above and rewrites the strip upward by
            // four rows.
            soundPlayer.play(0);
            tileMap[tileX][tileY] = 1;
            tileMap[tileX + 1][tileY] = 2;
            tileMap[tileX][tileY - 1] = 20;
            tileMap[tileX + 1][tileY - 1] = 21;
            tileMap[tileX][tileY - 2] = 60;
            tileMap[tileX + 1][tileY - 2] = 61;
            tileMap[tileX][tileY - 3] = 9;
            tileMap[tileX + 1][tileY - 3] = 8;
            tileMap[tileX][tileY - 4] = 9;
            tileMap[tileX + 1][tileY - 4] = 8;
        } else if (17 == tileMap[tileX][tileY] && isOccupied(tileX, tileY - 2) == 0) {
            soundPlayer.play(0);
            tileMap[tileX - 1][tileY] = 1;
            tileMap[tileX][tileY] = 2;
            tileMap[tileX - 1][tileY - 1] = 20;
            tileMap[tileX][tileY - 1] = 21;
            tileMap[tileX - 1][tileY - 2] = 60;
            tileMap[tileX][tileY - 2] = 61;
            tileMap[tileX - 1][tileY - 3] = 9;
            tileMap[tileX][tileY - 3] = 8;
            tileMap[tileX - 1][tileY - 4] = 9;
            tileMap[tileX][tileY - 4] = 8;
        }

        // Only the player on team 0 takes contact damage and healing; hitbox holds the box from
        // the last collision trial.
        if (actorIndex == playerIndex && enemies[actorIndex].team == 0) {
            checkActorCollision(hitbox, actorIndex);
        }
    }

    /**
     * Returns 1 when any live creature is near the centre of tile (x, y), else 0. The test box is
     * widened to x - width - 24 through x + width + 16 across, and y - 2 * height through y +
     * height down. A creature at x 200 with width 20 therefore covers map x 157 to 235.
     */
    private int isOccupied(int x, int y) {
        int mapX = x * tileSize + 8;
        int mapY = y * tileSize + 8;
        for (int actorIndex = 0; actorIndex < 120; actorIndex++) {
            if (enemies[actorIndex].health > 0 && mapX > enemies[actorIndex].x
                    - enemies[actorIndex].width - (tileSize + (tileSize / 2))
                    && mapX < enemies[actorIndex].x + enemies[actorIndex].width + (tileSize)
                    && mapY > enemies[actorIndex].y - enemies[actorIndex].height * 2
                    && mapY < enemies[actorIndex].y + enemies[actorIndex].height) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when any of the actor's 8 slots holds item id, else 0.
     */
    private int hasItem(int id, int actorIndex) {
        for (byte slot = (byte) 0; slot < 8; slot++) {
            if (id == enemies[actorIndex].inventory[slot][0]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Runs one simulation frame for creatures. Player input comes first, so the player's
     * direction, thrust and fire request apply this same frame. Then each live creature within
     * half a screen plus 32 pixels of the player fires, moves and, if not the player, runs its AI.
     * Creatures farther away freeze in place.
     */
    private void updateActors(Graphics graphics) {
        int tempX, tempY;
        handleInput();
        byte actorIndex = (byte) 0;
        while (true) {
            if (actorIndex >= 120) {
                break;
            }
            // The window around the player is half the screen plus two tiles on each axis.
            if (enemies[actorIndex].x > enemies[playerIndex].x - halfWidth - tileSize * 2
                    && enemies[actorIndex].x < enemies[playerIndex].x + halfWidth + tileSize * 2
                    && enemies[actorIndex].y > enemies[playerIndex].y - halfHeight - tileSize * 2
                    && enemies[actorIndex].y < enemies[playerIndex].y + halfHeight + tileSize * 2
                    && enemies[actorIndex].health > 0) {
                if (enemies[actorIndex].hurtTimer > 0) {
                    enemies[actorIndex].hurtTimer--;
                }
                // fireTimer 1 fires now. Values above 1 count down and jump from 2 straight to 0,
                // after which the creature can arm again.
                if (enemies[actorIndex].fireTimer == 1) {
                    fireShot(actorIndex);
                }
                if (enemies[actorIndex].fireTimer > 1) {
                    if (enemies[actorIndex].fireTimer == 2) {
                        enemies[actorIndex].fireTimer = 0;
                    } else {
                        enemies[actorIndex].fireTimer--;
                    }
                }
                moveActor(actorIndex);
                // The player's body is driven by handleInput instead of the AI.
                if (actorIndex != playerIndex) {
                    updateActorBehavior(actorIndex);
                }
                // damaged creatures smoke
                if (enemies[actorIndex].type != 2 && (enemies[actorIndex].type < 3 || enemies[actorIndex].type == 8)) {
                    // Type 0 smokes below half health and also sparks below a quarter. Type 8
                    // smokes below half. Type 1 gives off both effects below a quarter.
                    if (enemies[actorIndex].type == 0) {
                        if (enemies[actorIndex].health < enemies[actorIndex].maxHealth / 2) {
                            spawnEffect(6, enemies[actorIndex].x - 2 + nextRandom() % 4,
                                    enemies[actorIndex].y - nextRandom() % 4 - 13, 0, -1, -1, 7, 1, 2, 7, 1);
                        }
                        if (enemies[actorIndex].health < enemies[actorIndex].maxHealth / 4) {
                            spawnEffect(7, enemies[actorIndex].x - 2 + nextRandom() % 4,
                                    enemies[actorIndex].y + nextRandom() % 4 - 13, 0, -1, -1, 4, 1, 1, 4, 1);
                        }
                    } else if (enemies[actorIndex].type == 8) {
                        if (enemies[actorIndex].health < enemies[actorIndex].maxHealth / 2) {
                            spawnEffect(6, enemies[actorIndex].x - 2 + nextRandom() % 4,
                                    enemies[actorIndex].y - nextRandom() % 4 - 6, 0, -1, -1, 6, 1, 2, 7, 1);
                        }
                    } else if (enemies[actorIndex].health < enemies[actorIndex].maxHealth / 4) {
                        tempX = enemies[actorIndex].x - 4 + nextRandom() % 9;
                        tempY = enemies[actorIndex].y - 6 + nextRandom() % 12;
                        spawnEffect(6, tempX, tempY - 2 - nextRandom() % 2, 0, -1, -1, 12, 1, 2, 6, 2);
                        spawnEffect(7, tempX - 1 + nextRandom() % 3, tempY, 0, -1, -1, 4, 1, 1, 4, 1);
                    }
                }
            }
            // Explicit byte increment; the break at 120 ends the loop.
            actorIndex = (byte) (actorIndex + 1);
        }
    }

    // damage from a projectile or a melee hit, with scoring
    private void damageActor(byte actorIndex, int damageAmount, int projectileIndex, int meleeHit) {
        // After a kill, scores, spawns debris for team-1 victims and plays a death sound. Every
        // hit then gives feedback, and a type 9 victim bursts. For the player, a vehicle under 20
        // health throws the rider out, and a walker at 0 health ends the game after a 1.2 s key
        // lock.
        enemies[actorIndex].health -= damageAmount;
        if (enemies[actorIndex].health <= 0) {
            if (enemies[actorIndex].type < 2) {
                // Type 0 and 1 creatures score 50 only when the shot came from the player's
                // current slot, and never for the player's own death.
                if (projectiles[projectileIndex].level == playerIndex && actorIndex != playerIndex) {
                    killCount++;
                    score += 50;
                }
            } else if (meleeHit == 1) {
                // A melee kill adds one kill, and for any type but 9 a second kill plus type * 10
                // points, so killing a type 3 adds two kills and 30 points.
                killCount++;
                if (enemies[actorIndex].type != 9) {
                    score += enemies[actorIndex].type * 10;
                    killCount++;
                }
            } else if (projectiles[projectileIndex].team == enemies[playerIndex].team && enemies[actorIndex].type != 9
                    && actorIndex != playerIndex) {
                // A kill by a shot from the player's team scores type * 10, so a type 5 kill is
                // worth 50. The player's own death scores nothing.
                score += enemies[actorIndex].type * 10;
                killCount++;
            }
            // The player's own death also adds to killCount.
            if (actorIndex == playerIndex) {
                killCount++;
            }
            // A team-1 victim scatters six debris particles: smoke (type 6) when killed by a type
            // 13 shot, else type 4.
            if (enemies[actorIndex].type != 9 && enemies[actorIndex].team == 1) {
                if (projectiles[projectileIndex].type == 13) {
                    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                        spawnEffect(6, enemies[actorIndex].x,
                                enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                                % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    }
                } else {
                    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                        spawnEffect(4, enemies[actorIndex].x,
                                enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                                % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    }
                }
            }
            // Health clamped to 0 frees the slot.
            enemies[actorIndex].health = 0;
            if (enemies[actorIndex].type != 9) {
                if (actorIndex == playerIndex) {
                    soundPlayer.play(20);
                } else {
                    soundPlayer.play(10);
                }
            }
        }
        // Feedback on every hit, fatal or not. A type 9 bursts (48 pixels, damage 15), which can
        // hurt neighbours and set off other type 9 creatures in range. A team-1 victim throws one
        // particle.
        if (enemies[actorIndex].type == 9) {
            spawnBurst(enemies[actorIndex].x, enemies[actorIndex].y, 48, 15);
        } else if (enemies[actorIndex].team == 1) {
            if (projectiles[projectileIndex].type == 13) {
                for (loopIndex = 0; loopIndex < 1; loopIndex++) {
                    spawnEffect(6, enemies[actorIndex].x,
                            enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                            % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                }
            } else {
                for (loopIndex = 0; loopIndex < 1; loopIndex++) {
                    spawnEffect(4, enemies[actorIndex].x,
                            enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                            % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                }
            }
            soundPlayer.play(7);
        } else {
            soundPlayer.play(16);
        }
        // A player in a vehicle under 20 health is thrown out on foot.
        if (actorIndex == playerIndex && enemies[actorIndex].health < 20 && enemies[actorIndex].type != 2) {
            transformActor(playerIndex);
        }
        if (actorIndex == playerIndex && enemies[actorIndex].health <= 0
                && enemies[actorIndex].type == 2) {
            nextInputTime = System.currentTimeMillis() + 1200L;
            setScreenState(2);
        }
    }

    /**
     * Damage without a projectile or scoring, used by bursts and hazard tiles. It has the same
     * death debris, clamp, type 9 burst and player ejection or game over as damageActor, but no
     * kill count, score or death sound.
     */
    private void hurtActor(byte actorIndex, int damageAmount) {
        enemies[actorIndex].health -= damageAmount;
        if (enemies[actorIndex].health <= 0) {
            if (enemies[actorIndex].type != 9) {
                if (enemies[actorIndex].team == 1) {
                    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                        spawnEffect(4, enemies[actorIndex].x,
                                enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                                % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    }
                }
            }
            enemies[actorIndex].health = 0;
        }
        if (enemies[actorIndex].type == 9) {
            spawnBurst(enemies[actorIndex].x, enemies[actorIndex].y, 48, 15);
        } else if (enemies[actorIndex].team == 1) {
            for (loopIndex = 0; loopIndex < 1; loopIndex++) {
                spawnEffect(4, enemies[actorIndex].x,
                        enemies[actorIndex].y, nextRandom() % 8 - 4, -4 - nextRandom()
                        % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
            }
            soundPlayer.play(7);
        }
        if (actorIndex == playerIndex) {
            if (enemies[actorIndex].health < 20) {
                if (enemies[actorIndex].type != 2) {
                    transformActor(playerIndex);
                }
            }
        }
        if (actorIndex == playerIndex) {
            if (enemies[actorIndex].health <= 0) {
                if (enemies[actorIndex].type == 2) {
                    setScreenState(2);
                    nextInputTime = System.currentTimeMillis() + 1200L;
                }
            }
        }
    }

    /**
     * Explosion at (x, y): three flame particles (type 0), six sparks, then damage to every live
     * creature strictly inside the square ±killRadius, and sound 8. With killRadius 24, a creature
     * at x + 23 is hit and one at x + 24 is not.
     */
    private void spawnBurst(int x, int y, int killRadius, int damage) {
        int burstIndex;

        for (burstIndex = 0; burstIndex < 3; burstIndex++) {
            spawnEffect(0, x + nextRandom() % 4 - 2, y + 4 + nextRandom() % 4,
                    nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2,
                    6 + nextRandom() % 4, 1, 16, 9, 1);
        }
        for (burstIndex = 0; burstIndex < 6; burstIndex++) {
            spawnEffect(7, x + nextRandom() % 4 - 2, y + 4 + nextRandom() % 4,
                    nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2, 10 + nextRandom()
                    % 4, 1, 16, 4, 3);
        }
        for (burstIndex = 0; burstIndex < 120; burstIndex++) {
            if (enemies[burstIndex].health > 0
                    && enemies[burstIndex].x > x - killRadius
                    && enemies[burstIndex].x < x + killRadius
                    && enemies[burstIndex].y > y - killRadius
                    && enemies[burstIndex].y < y + killRadius) {
                hurtActor((byte) burstIndex, damage);
            }
        }
        soundPlayer.play(8);
    }

    /**
     * One frame for every live slot in the projectile pool: trail particles, lifetime, movement,
     * pickup tests and hit tests. Shots of types 10 to 28 end on a hit or when their life runs
     * out, and burst or spark first.
     */
    private void updateProjectiles() {
        HitBox hitbox = new HitBox();
        int oldX, oldY;
        for (byte projIndex = 0; projIndex < 80; projIndex++) {
            if (projectiles[projIndex].health != 0) {
                // Type 12 shots leave six smoke and spark particles per frame. These take pool
                // slots too, so a busy frame can leave allocateProjectile with no free slot.
                if (projectiles[projIndex].type == 12) {
                    for (int i = 0; i < 3; i++) {
                        spawnEffect(6, projectiles[projIndex].x - 2 + nextRandom() % 5, projectiles[projIndex].y - 2 + nextRandom() % 5, 0, 0, 0, 4, 0, 0, 4, 1);
                    }
                    for (int i = 0; i < 3; i++) {
                        spawnEffect(7, projectiles[projIndex].x - 2 + nextRandom() % 5, projectiles[projIndex].y - 2 + nextRandom() % 5, 0, 0, 0, 5, 0, 0, 6, 2);
                    }
                } else {
                    if (projectiles[projIndex].type == 12 || projectiles[projIndex].type == 23) {
                        spawnEffect(7, projectiles[projIndex].x + nextRandom() % 2, projectiles[projIndex].y + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
                    }
                }
                // Life falls by one per frame, except for pickups (90 and up) and type 80.
                // Reaching 0 frees the slot, which is how particles expire.
                if (projectiles[projIndex].type < 90 && projectiles[projIndex].type != 80) {
                    projectiles[projIndex].health--;
                }
                oldX = projectiles[projIndex].x;
                oldY = projectiles[projIndex].y;
                applyActorPhysics(projectiles[projIndex], (byte) 1, (byte) 1, projIndex);
                // The frame is wrapped with the same bound applyActorPhysics uses.
                if (projectiles[projIndex].frame >= projectiles[projIndex].frames * projectiles[projIndex].frameDelay) {
                    projectiles[projIndex].frame = 0;
                }
                // The hit test uses the position from before this frame's move, with the box
                // widened by 6.
                hitbox.width = projectiles[projIndex].width + 6;
                hitbox.height = projectiles[projIndex].height;
                hitbox.x = oldX;
                hitbox.y = oldY;
                // Pickups only test for the player walking over them.
                if (projectiles[projIndex].type >= 90) {
                    checkActorHit(hitbox, projIndex, 0);
                }
                if (projectiles[projIndex].type >= 10 && projectiles[projIndex].type <= 28) {
                    if (checkActorHit(hitbox, projIndex, 0) != 0 || projectiles[projIndex].health == 0) {
                        // Health is set to 1 while the burst or sparks spawn. Otherwise
                        // allocateProjectile could hand this slot to one of the new particles
                        // while its position is still being read. The slot is freed right after.
                        projectiles[projIndex].health = 1;
                        // Burst radius by type: 16 for type 12, 32 for 15 and 80 for 16. Other
                        // shots just spark.
                        if (projectiles[projIndex].type == 12) {
                            spawnBurst(projectiles[projIndex].x, projectiles[projIndex].y, 16, 10);
                        } else if (projectiles[projIndex].type == 15) {
                            spawnBurst(projectiles[projIndex].x, projectiles[projIndex].y, 32, 10);
                        } else {
                            if (projectiles[projIndex].type == 16) {
                                spawnBurst(projectiles[projIndex].x, projectiles[projIndex].y, 80, 30);
                            } else {
                                for (int i = 0; i < 1 + nextRandom() % 2; i++) {
                                    spawnEffect(7, projectiles[projIndex].x, projectiles[projIndex].y, nextRandom() % 8 - 4, -4 - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 16, 4, 3);
                                }
                            }
                        }
                        projectiles[projIndex].health = 0;
                    }
                    // A second test with moveMode 1 lets shots toggle barrier switches in
                    // checkTileCollision. A result of 2 means the shot hit a creature or a wall,
                    // so it is freed.
                    if (checkActorHit(hitbox, projIndex, 1) == 2) {
                        projectiles[projIndex].health = 0;
                    }
                }
            }
        }
    }

    // layer 0 draws type 0 effects below the actors, layer 1 draws pickups and other projectiles above them
    private void drawSprites(Graphics graphics, int layer) {
        if (layer == 1) {
            // bobTimer runs 0 to 8. bobOffset rises on 0 to 3 and falls on 5 to 8, so pickups
            // drift 4 pixels and back every nine frames.
            if (bobTimer > 8) {
                bobTimer = 0;
            }
            if (bobTimer < 4) {
                bobOffset++;
            } else {
                if (bobTimer > 4) {
                    bobOffset--;
                }
            }
            bobTimer++;
        }
        byte projectileIndex;
        int x, y;
        for (projectileIndex = 0; projectileIndex < 80; projectileIndex++) {
            if (layer == 0) {
                // Type 0 flames more than a tile off screen are skipped.
                if (projectiles[projectileIndex].type == 0 && layer == 0 && projectiles[projectileIndex].health > 0) {
                    x = toScreenX(projectiles[projectileIndex].x);
                    y = toScreenY(projectiles[projectileIndex].y);
                    if (x > -tileSize && y > -tileSize
                            && x < screenWidth + tileSize
                            && y < screenHeight + tileSize
                            && projectiles[projectileIndex].health > 0) {
                        drawImage(graphics, spriteImages[projectiles[projectileIndex].type][projectiles[projectileIndex].frame / projectiles[projectileIndex].frameDelay], x, y, 3);
                    }
                }
            } else {
                if (projectiles[projectileIndex].health > 0 && projectiles[projectileIndex].type >= 90) {
                    x = toScreenX(projectiles[projectileIndex].x);
                    y = toScreenY(projectiles[projectileIndex].y);
                    // Pickups get a shadow, then their icon (type - 80) raised by the bob offset.
                    // They skip the on-screen test.
                    drawImage(graphics, spriteImages[8][3], x, y + 5, 3);
                    drawImage(graphics, iconImages[projectiles[projectileIndex].type - 80], x, y - 2 - bobOffset, 3);
                } else {
                    if (projectiles[projectileIndex].health > 0 && projectiles[projectileIndex].type != 0) {
                        x = toScreenX(projectiles[projectileIndex].x);
                        y = toScreenY(projectiles[projectileIndex].y);
                        if (x > -tileSize && y > -tileSize
                                && x < screenWidth + tileSize
                                && y < screenHeight + tileSize
                                && projectiles[projectileIndex].health > 0) {
                            // Sprite set by type: 24 uses set 1; 13 and 23 use set 13; 14 and 10
                            // use set 10 over a ground mark; 15 adds a shadow; others use their
                            // own set. The image is raised by altitude, so lobbed shots fly above
                            // their shadow.
                            if (projectiles[projectileIndex].type == 24) {
                                drawImage(graphics, spriteImages[1][projectiles[projectileIndex].frame / projectiles[projectileIndex].frameDelay], x, y, 3);
                            } else {
                                byte spriteType;
                                if (projectiles[projectileIndex].type != 13 && projectiles[projectileIndex].type != 23) {
                                    if (projectiles[projectileIndex].type != 14 && projectiles[projectileIndex].type != 10) {
                                        if (projectiles[projectileIndex].type == 15) {
                                            drawImage(graphics, spriteImages[8][3], x, y + 3, 3);
                                        }
                                        spriteType = projectiles[projectileIndex].type;
                                    } else {
                                        drawImage(graphics, spriteImages[6][1], x, y + 9, 3);
                                        spriteType = (byte) 10;
                                    }
                                } else {
                                    spriteType = (byte) 13;
                                }
                                drawImage(graphics, spriteImages[spriteType][projectiles[projectileIndex].frame / projectiles[projectileIndex].frameDelay], x, y - projectiles[projectileIndex].altitude, 3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws blinking markers for creatures, visible on 2 of every 16 frames (blinkFrame 1 and 2).
     * While the player has item 90 selected, creatures off screen are marked at the nearest screen
     * edge.
     */
    private void drawSpeechBubbles(Graphics graphics) {
        if (blinkFrame > 15) {
            blinkFrame = 0;
        }
        for (loopIndex = 119; loopIndex >= 0; loopIndex--) {
            if (enemies[loopIndex].health > 0) {
                int x = enemies[loopIndex].x;
                int y = enemies[loopIndex].y;
                int drawX = toScreenX(x);
                int drawY = toScreenY(y);
                // The else branch takes creatures outside 0..screenWidth by 0..screenHeight - 12,
                // and possessed vehicles strictly inside the screen. The first branch draws only
                // for a possessed vehicle lying exactly on the screen edge.
                if (drawX >= 0 && drawY >= 0 && drawX <= screenWidth && drawY <= screenHeight - 12
                        && (drawX <= 0 || drawY <= 0 || drawX >= screenWidth || drawY >= screenHeight
                        || enemies[loopIndex].type >= 2 || enemies[loopIndex].possessed <= 0)) {
                    if (enemies[loopIndex].type < 2 && enemies[loopIndex].possessed > 0) {
                        drawX += 18;
                        drawY += 12;
                        if (blinkFrame == 1) {
                            drawImage(graphics, spriteImages[5][0], drawX, drawY, 3);
                        }
                        if (blinkFrame == 2) {
                            drawImage(graphics, spriteImages[5][1], drawX, drawY, 3);
                        }
                    }
                } else {
                    // clamp to the screen edge
                    if (drawX < 0) {
                        drawX = 0;
                    }
                    if (drawX > screenWidth) {
                        drawX = screenWidth;
                    }
                    if (drawY < 0) {
                        drawY = 0;
                    }
                    if (drawY > screenHeight) {
                        // A creature below the screen gets its marker 28 pixels above the bottom.
                        drawY = screenHeight - 12 - 16;
                    }
                    if (enemies[loopIndex].type < 2) {
                        drawY -= 5;
                    }
                    // With item 90 selected the player cannot fire (see fireShot), and
                    // this branch marks every live actor except type 9.
                    if (enemies[playerIndex].inventory[selectedSlot][0] == 90 && enemies[loopIndex].type != 9) {
                        if (blinkFrame == 1) {
                            drawImage(graphics, spriteImages[5][0], drawX, drawY, 3);
                        }
                        if (blinkFrame == 2) {
                            drawImage(graphics, spriteImages[5][1], drawX, drawY, 3);
                        }
                    }
                }
            }
        }
        blinkFrame++;
    }

    /**
     * Collapses every type 0 and 1 creature's trail onto its current position, so trails resume
     * without lines from stale points. Called at level start and when particles are switched back
     * on.
     */
    private void updateTrails() {
        byte trailIndex;
        for (loopIndex = 0; loopIndex < 120; loopIndex++) {
            if (enemies[loopIndex].type < 2) {
                for (trailIndex = (byte) 5; trailIndex >= 0; trailIndex--) {
                    actorTrails[loopIndex][trailIndex][0] = enemies[loopIndex].x;
                    actorTrails[loopIndex][trailIndex][1] = enemies[loopIndex].y;
                }
            }
        }
    }

    /**
     * Draws and advances the six-point trails of live type 0 creatures. Each segment runs from a
     * point to the next one, starting at the creature itself, as three 1-pixel lines offset by one
     * in x and y and shifted by (-1, -6). The colour starts at 0x606060 and drops 0x101010 per
     * segment, so the tail is 0x505050 and the segment at the creature is black.
     */
    private void drawEnemyTrails(Graphics graphics) {
        byte trailIndex;
        int baseIndex, color, endX, endY, shadowOffset, colorStep;
        for (baseIndex = 0; baseIndex < 120; baseIndex++) {
            if (enemies[baseIndex].type != 0 || enemies[baseIndex].health <= 0) {
                continue;
            }
            color = 6316128;
            colorStep = 1052688;
            for (trailIndex = (byte) 5; trailIndex >= 0; trailIndex--) {
                endX = toScreenX(actorTrails[baseIndex][trailIndex][0]);
                endY = toScreenY(actorTrails[baseIndex][trailIndex][1]);
                int startX = trailIndex == 0
                        ? enemies[baseIndex].x
                        : actorTrails[baseIndex][trailIndex - 1][0];
                int startY = trailIndex == 0
                        ? enemies[baseIndex].y
                        : actorTrails[baseIndex][trailIndex - 1][1];
                startX = toScreenX(startX);
                startY = toScreenY(startY);
                color -= colorStep;
                graphics.setColor(color);
                if (startX > -20
                        && startX < screenWidth + 20
                        && startY > -20
                        && startY < screenHeight + 20) {
                    shadowOffset = 11;
                    graphics.drawLine(startX + shadowOffset - 12,
                            startY + 6 - 12,
                            endX + shadowOffset - 12,
                            endY + 6 - 12);
                    graphics.drawLine(startX + shadowOffset - 12 + 1,
                            startY + 6 - 12,
                            endX + shadowOffset - 12 + 1,
                            endY + 6 - 12);
                    graphics.drawLine(startX + shadowOffset - 12,
                            startY + 6 - 12 + 1,
                            endX + shadowOffset - 12,
                            endY + 6 - 12 + 1);
                }
            }
            // Points shift back one place on even frames while the creature moves faster than 1
            // pixel a frame. The loop runs from 5 down, so each point copies its neighbour before
            // that neighbour changes. Point 0 takes the position and a heading flag.
            for (trailIndex = (byte) 5; trailIndex >= 0; trailIndex--) {
                if ((Math.abs(enemies[baseIndex].velX) > 1
                        || Math.abs(enemies[baseIndex].velY) > 1)
                        && frameCount % 2 == 0) {
                    if (trailIndex == 0) {
                        int xPosition = enemies[baseIndex].x;
                        int yPosition = enemies[baseIndex].y;
                        byte direction = 0;
                        // The flag is 1 for headings whose direction / (directionScale * 2) is 1
                        // or 3; color is reused to hold that heading.
                        if ((color = enemies[baseIndex].direction / (enemies[baseIndex]
                                .directionScale * 2)) == 1 || color == 3) {
                            direction = (byte) 1;
                        }
                        actorTrails[baseIndex][trailIndex][0] = xPosition;
                        actorTrails[baseIndex][trailIndex][1] = yPosition;
                        actorTrails[baseIndex][trailIndex][2] = direction;
                    } else {
                        actorTrails[baseIndex][trailIndex][0] = actorTrails[baseIndex][trailIndex - 1][0];
                        actorTrails[baseIndex][trailIndex][1] = actorTrails[baseIndex][trailIndex - 1][1];
                        actorTrails[baseIndex][trailIndex][2] = actorTrails[baseIndex][trailIndex - 1][2];
                    }
                }
            }
        }
    }

    /**
     * Same scheme for type 12 shots, brightening by 0x101010 per segment. The base colour depends
     * on the shooter's level: 0xA0A0A0, then 0xA0A000 above 1, 0xB04000 above 3, 0xB00000 above 5,
     * 0xB000B0 above 7 and 0x0000B0 above 9.
     */
    private void drawProjectileTrails(Graphics graphics) {
        byte trailIndex;
        int projectileIndex, endX, endY, color, colorStep;
        for (projectileIndex = 0; projectileIndex < 80; projectileIndex++) {

            if (projectiles[projectileIndex].type != 12 || projectiles[projectileIndex].health <= 0) {
                continue;
            }

            color = 10526880;
            colorStep = 1052688;
            if (enemies[projectiles[projectileIndex].level].level > 1) {
                color = 10526720;
            }
            if (enemies[projectiles[projectileIndex].level].level > 3) {
                color = 11550720;
            }
            if (enemies[projectiles[projectileIndex].level].level > 5) {
                color = 11534336;
            }
            if (enemies[projectiles[projectileIndex].level].level > 7) {
                color = 11534512;
            }
            if (enemies[projectiles[projectileIndex].level].level > 9) {
                color = 176;
            }

            for (trailIndex = 5; trailIndex >= 0; trailIndex--) {
                endX = toScreenX(projectileTrails[projectileIndex][trailIndex][0]);
                endY = toScreenY(projectileTrails[projectileIndex][trailIndex][1]);
                int startX = trailIndex == 0 ? projectiles[projectileIndex].x : projectileTrails[projectileIndex][trailIndex - 1][0];
                int startY = trailIndex == 0 ? projectiles[projectileIndex].y : projectileTrails[projectileIndex][trailIndex - 1][1];
                startX = toScreenX(startX);
                startY = toScreenY(startY);
                color += colorStep;
                graphics.setColor(color);
                if (startX > -20
                        && startX < screenWidth + 20
                        && startY > -20
                        && startY < screenHeight + 20) {
                    graphics.drawLine(startX, startY, endX, endY);
                }
            }
            // Points shift every third frame while the shot moves faster than 1 pixel a frame; the
            // newest point is jittered by up to 2 pixels.
            for (trailIndex = 5; trailIndex >= 0; trailIndex--) {
                if ((Math.abs(projectiles[projectileIndex].velX) > 1 || Math.abs(projectiles[projectileIndex].velY) > 1)
                        && frameCount % 3 == 0) {
                    if (trailIndex == 0) {
                        int xPosition = projectiles[projectileIndex].x + (byte) (nextRandom() % 5 - 2);
                        int yPosition = projectiles[projectileIndex].y + (byte) (nextRandom() % 5 - 2);
                        projectileTrails[projectileIndex][trailIndex][0] = xPosition;
                        projectileTrails[projectileIndex][trailIndex][1] = yPosition;
                    } else {
                        projectileTrails[projectileIndex][trailIndex][0] = projectileTrails[projectileIndex][trailIndex - 1][0];
                        projectileTrails[projectileIndex][trailIndex][1] = projectileTrails[projectileIndex][trailIndex - 1][1];
                    }
                }
            }

        }
    }

    /**
     * Depth-sorts the creature pool, then draws each live creature within its own size of the
     * screen: a type-specific ground shadow, then the body anchored at bottom centre and raised by
     * altitude. Also counts visibleEnemies for the AI.
     */
    private void drawActorSprites(Graphics graphics) {
        byte temp;

        boolean doRepeat = true;
        byte sortStart = 0;

        visibleEnemies = 0;

        // bubble sort by screen depth; each pass starts one before the first swap of the previous
        // one, since everything ahead of that was left in order
        while (doRepeat) {
            doRepeat = false;
            for (byte sortIndex = sortStart; sortIndex < 119; sortIndex = (byte) (sortIndex + 1)) {
                // The sort key is y - altitude, smallest first, so creatures higher on screen are
                // drawn first and covered by those below them. Free slots are sorted too.
                if ((enemies[sortOrder[sortIndex]].y - enemies[sortOrder[sortIndex]].altitude) > (enemies[sortOrder[sortIndex + 1]].y - enemies[sortOrder[sortIndex + 1]].altitude)) {
                    temp = sortOrder[sortIndex];
                    sortOrder[sortIndex] = sortOrder[sortIndex + 1];
                    sortOrder[sortIndex + 1] = temp;
                    if (!doRepeat && sortIndex > 0) {
                        sortStart = (byte) (sortIndex - 1);
                    }
                    doRepeat = true;
                }
            }
        }

        for (byte currentSlot = 0; currentSlot < 120; currentSlot++) {
            if (enemies[sortOrder[currentSlot]].health > 0) {
                int screenX = toScreenX(enemies[sortOrder[currentSlot]].x);
                int screenY = toScreenY(enemies[sortOrder[currentSlot]].y);
                if (screenX > -enemies[sortOrder[currentSlot]].width && screenY > -enemies[sortOrder[currentSlot]].height && screenX < screenWidth + enemies[sortOrder[currentSlot]].width && screenY < screenHeight + enemies[sortOrder[currentSlot]].height) {
                    if (enemies[sortOrder[currentSlot]].type == 1) {
                        drawImage(graphics, spriteImages[8][1], screenX, screenY + 5, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 2) {
                        drawImage(graphics, spriteImages[8][2], screenX, screenY + 4, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 3) {
                        drawImage(graphics, spriteImages[8][3], screenX, screenY, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 4) {
                        drawImage(graphics, spriteImages[8][2], screenX, screenY, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 5) {
                        drawImage(graphics, spriteImages[8][2], screenX, screenY, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 6) {
                        drawImage(graphics, spriteImages[8][1], screenX, screenY, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 9) {
                        drawImage(graphics, spriteImages[8][1], screenX, screenY + 4, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 7 || enemies[sortOrder[currentSlot]].type == 9) {
                        drawImage(graphics, spriteImages[8][1], screenX, screenY, 1 | 32);
                    }
                    if (enemies[sortOrder[currentSlot]].type == 8) {
                        drawImage(graphics, spriteImages[8][3], screenX, screenY - 1, 1 | 32);
                    }
                    Image[] images;
                    int nextSprite;
                    // Image choice: type 0 uses its heading quarter when possessed and image 4
                    // when empty; type 9 uses icon 0; types 3 to 8 use frame / frameDelay; types 1
                    // and 2 use heading * frames + frame / frameDelay, with an empty type 1 shown
                    // as image 16. Example: type 2, direction 6, frame 5 gives 6 / 2 / 2 * 4 + 5 /
                    // 2 = image 6.
                    if (enemies[sortOrder[currentSlot]].type != 1 && enemies[sortOrder[currentSlot]].type != 2) {
                        if (enemies[sortOrder[currentSlot]].type == 0) {
                            images = actorImages[enemies[sortOrder[currentSlot]].type];
                            if (enemies[sortOrder[currentSlot]].possessed == 0) {
                                nextSprite = 4;
                            } else {
                                nextSprite = enemies[sortOrder[currentSlot]].direction / (enemies[sortOrder[currentSlot]].directionScale * 2);
                            }
                        } else if (enemies[sortOrder[currentSlot]].type == 9) {
                            images = iconImages;
                            nextSprite = 0;
                        } else {
                            images = actorImages[enemies[sortOrder[currentSlot]].type];
                            nextSprite = enemies[sortOrder[currentSlot]].frame / enemies[sortOrder[currentSlot]].frameDelay;
                        }
                    } else {
                        images = actorImages[enemies[sortOrder[currentSlot]].type];
                        if (enemies[sortOrder[currentSlot]].type == 1 && enemies[sortOrder[currentSlot]].possessed == 0) {
                            nextSprite = 16;
                        } else {
                            nextSprite = enemies[sortOrder[currentSlot]].direction / enemies[sortOrder[currentSlot]].directionScale / 2 * enemies[sortOrder[currentSlot]].frames + enemies[sortOrder[currentSlot]].frame / enemies[sortOrder[currentSlot]].frameDelay;
                        }
                    }
                    drawImage(graphics, images[nextSprite], screenX, screenY - enemies[sortOrder[currentSlot]].altitude, 1 | 32);
                    if (enemies[sortOrder[currentSlot]].team != 0) {
                        visibleEnemies++;
                    }
                }
            }
        }
    }

    /**
     * Returns true for walls: codes 26 to 61 except 31, 32, 46, 47 and 55 to 58, plus 0 and exit
     * tiles 101 and 102. During creature tests (testMode 0) it also sets the creature's bouncy
     * flag, true on tiles 64 and 67 to 69. Each call overwrites the flag, so the last tile tested
     * in checkTileCollision decides it.
     */
    private boolean isBlockingTile(int tileCode, int actorIndex, int testMode) {
        if (tileCode == 64
                || tileCode == 67
                || tileCode == 68
                || tileCode == 69) {
            if (actorIndex != 120 && testMode == 0) {
                enemies[actorIndex].bouncy = true;
            }
        } else {
            if (actorIndex != 120 && testMode == 0) {
                enemies[actorIndex].bouncy = false;
            }
        }

        if ((tileCode >= 26 && tileCode < 62
                && tileCode != 31
                && tileCode != 32
                && tileCode != 46
                && tileCode != 47
                && tileCode != 55
                && tileCode != 56
                && tileCode != 57
                && tileCode != 58)
                || tileCode == 0
                || tileCode == 101
                || tileCode == 102) {
            return true;
        }

        return false;
    }

    /**
     * Tests a creature or shot box against the map. Returns -1 when clear, 40 when any sample
     * falls outside the map, and otherwise the code of a blocking tile. It samples nine points:
     * left edge, centre and right edge (x ± width / 2) at the base, middle and top (y - height).
     * Later samples overwrite earlier ones, so the last blocking sample is reported.
     */
    private byte checkTileCollision(HitBox hitbox, byte actorIndex, int collisionType, int moveMode) {
        byte tileCode;
        int centerCol = hitbox.x >> tileShift;
        int bottomRow = hitbox.y >> tileShift;
        int hitXLoc = 0;
        int hitYLoc = 0;

        // Subtraction binds before the shift, so each bound is (position ± size) >> tileShift. For
        // x 100, width 20, y 200, height 20, the columns are 5, 6 and 6 and the rows are 12, 11
        // and 11.
        int leftCol = hitbox.x - hitbox.width / 2 >> tileShift;
        int middleRow = hitbox.y - hitbox.height / 2 >> tileShift;
        int rightCol = hitbox.x + hitbox.width / 2 >> tileShift;
        int topRow = hitbox.y - hitbox.height >> tileShift;

        // leftCol and rightCol are the smallest and largest columns; topRow and bottomRow are the
        // smallest and largest rows. These tests therefore keep every lookup below inside the map.
        if (centerCol < 0 || bottomRow < 0 || leftCol < 0 || topRow < 0 || topRow > mapHeight - 1 || rightCol > mapWidth - 1
                || bottomRow > mapHeight - 1 || centerCol > mapWidth - 1 || middleRow > mapHeight - 1 || leftCol > mapWidth - 1) {
            // Outside the map counts as blocked, because 40 is not -1 to any caller.
            return (byte) 40;
        }

        if (isBlockingTile(tileMap[centerCol][bottomRow], actorIndex, collisionType)) {
            hitXLoc = hitbox.x;
            hitYLoc = hitbox.y;
        }

        tileCode = tileMap[centerCol][middleRow];
        if (isBlockingTile(tileCode, actorIndex, collisionType)) {
            hitXLoc = centerCol << tileShift;
            hitYLoc = middleRow << tileShift;
        }

        // Hazard tiles 56 and 57 at the middle sample cost types 0, 2 and 8 two health per test.
        // moveActor can test up to three times a frame, so the loss can reach 6 per frame.
        if ((tileCode == 56 || tileCode == 57) && collisionType == 0
                && (enemies[actorIndex].type == 2
                || enemies[actorIndex].type == 0
                || enemies[actorIndex].type == 8)) {
            hurtActor(actorIndex, 2);
        }

        if (isBlockingTile(tileMap[leftCol][bottomRow], actorIndex, collisionType)) {
            hitXLoc = leftCol << tileShift;
            hitYLoc = bottomRow << tileShift;
        }

        if (isBlockingTile(tileMap[rightCol][bottomRow], actorIndex, collisionType)) {
            hitXLoc = rightCol << tileShift;
            hitYLoc = bottomRow << tileShift;
        }

        if (isBlockingTile(tileMap[rightCol][middleRow], actorIndex, collisionType)) {
            hitXLoc = rightCol << tileShift;
            hitYLoc = middleRow << tileShift;
        }

        if (isBlockingTile(tileMap[leftCol][middleRow], actorIndex, collisionType)) {
            hitXLoc = leftCol << tileShift;
            hitYLoc = middleRow << tileShift;
        }

        if (isBlockingTile(tileMap[centerCol][topRow], actorIndex, collisionType)) {
            hitXLoc = centerCol << tileShift;
            hitYLoc = topRow << tileShift;
        }

        if (isBlockingTile(tileMap[leftCol][topRow], actorIndex, collisionType)) {
            hitXLoc = leftCol << tileShift;
            hitYLoc = topRow << tileShift;
        }

        if (isBlockingTile(tileMap[rightCol][topRow], actorIndex, collisionType)) {
            hitXLoc = rightCol << tileShift;
            hitYLoc = topRow << tileShift;
        }

        if (hitXLoc == 0 && hitYLoc == 0) {
            return -1;
        } else {
            tileCode = tileMap[hitXLoc >> tileShift][hitYLoc >> tileShift];
        }

        // switches toggle the laser barriers above them
        if (collisionType == 1 && moveMode == 1) {
            // Tile 40 toggles the barrier above and to its left: with a 28, 53 or 54 above and a
            // 52 to the left of that, the pair becomes 26, 27. Tile 39 flips the tile above
            // between 52 and 26, writing 27 to its right when it becomes 26. Both act only on
            // every tenth frame.
            if (tileCode == 40) {
                if (frameCount % 10 == 0
                        && (tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 28
                        || tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 53
                        || tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 54)) {
                    if (tileMap[(hitXLoc >> tileShift) - 1][(hitYLoc >> tileShift) - 1] == 52) {
                        tileMap[(hitXLoc >> tileShift) - 1][(hitYLoc >> tileShift) - 1] = 26;
                        tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] = 27;
                    } else {
                        if (tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 26) {
                            tileMap[(hitXLoc >> tileShift) - 1][(hitYLoc >> tileShift) - 1] = 52;
                        }
                    }
                }
            } else {
                if (tileCode == 39
                        && frameCount % 10 == 0) {
                    if (tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 52) {
                        tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] = 26;
                        tileMap[(hitXLoc >> tileShift) + 1][(hitYLoc >> tileShift) - 1] = 27;
                    } else {
                        if (tileMap[hitXLoc >> tileShift][(hitYLoc >> tileShift) - 1] == 26) {
                            tileMap[(hitXLoc >> tileShift)][(hitYLoc >> tileShift) - 1] = 52;
                        }
                    }
                }
            }
        }

        return tileMap[hitXLoc >> tileShift][hitYLoc >> tileShift];
    }

    // projectile against actors: pickups, damage, then map collision
    private byte checkActorHit(HitBox hitbox, byte projIndex, int moveMode) {
        // A hit needs the box's x strictly within the creature's half width, and its y strictly
        // between the creature's top and base. The loop returns 2 on the first damaging hit;
        // pickups never return early.
        for (int i = 0; i < 120; i++) {
            if (enemies[i].health > 0 && projectiles[projIndex].health > 0
                    && hitbox.x > enemies[i].x - enemies[i].width / 2
                    && hitbox.x < enemies[i].x + enemies[i].width / 2
                    && hitbox.y > enemies[i].y - enemies[i].height
                    && hitbox.y < enemies[i].y) {
                // A pickup touched by the player goes into the first empty slot, with its
                // remaining life as the stored value, and shows a hint. messageTimer is reset to
                // 50 only when a running panel is at 10 or below. With all 8 slots full, the
                // pickup stays.
                if (projectiles[projIndex].type >= 90) {
                    if (i == playerIndex) {
                        for (byte slot = 0; slot < 8; slot++) {
                            if (enemies[i].inventory[slot][0] == 0) {
                                enemies[i].inventory[slot][0] = projectiles[projIndex].type;
                                enemies[i].inventory[slot][1] = (byte) projectiles[projIndex].health;
                                projectiles[projIndex].health = 0;
                                soundPlayer.play(21);
                                messageTitle = TextTable.getLine(130);
                                if (messageTimer <= 10) {
                                    messageTimer = 50;
                                }
                                switch (projectiles[projIndex].type) {
                                    case 90:
                                        messageBody = TextTable.getLine(131);
                                        break;
                                    case 91:
                                        messageBody = TextTable.getLine(132);
                                        break;
                                    case 92:
                                        messageBody = TextTable.getLine(133);
                                        break;
                                    case 93:
                                        messageBody = TextTable.getLine(134);
                                        break;
                                    case 94:
                                        messageBody = TextTable.getLine(135);
                                        break;
                                    case 95:
                                        messageBody = TextTable.getLine(136);
                                        break;
                                    case 96:
                                        messageBody = TextTable.getLine(137);
                                        break;
                                    case 97:
                                        messageBody = TextTable.getLine(138);
                                        break;
                                    case 98:
                                        messageBody = TextTable.getLine(139);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Type 15 hurts any creature of another team. Team-1 creatures take shots of
                    // types 10 to 16 (a type 0 one only 10 and 12) and gain 1 or 2 aggression even
                    // when not hurt. Team-0 creatures take types 20 to 27. Team 9 takes 100 from
                    // any shot not handled above.
                    if (projectiles[projIndex].type == 15 && enemies[i].team != projectiles[projIndex].team) {
                        damageActor((byte) i, projectiles[projIndex].damage, projIndex, 0);
                        return 2;
                    }
                    if (enemies[i].team == 1 && projectiles[projIndex].type >= 10 && projectiles[projIndex].type <= 16) {
                        if (enemies[i].type == 0 && (projectiles[projIndex].type == 12 || projectiles[projIndex].type == 10)) {
                            damageActor((byte) i, projectiles[projIndex].damage, projIndex, 0);
                        } else if (enemies[i].type != 0) {
                            damageActor((byte) i, projectiles[projIndex].damage, projIndex, 0);
                        }
                        enemies[i].aggression += (byte) (1 + nextRandom() % 2);
                        return 2;
                    }
                    if (enemies[i].team == 0 && projectiles[projIndex].type >= 20 && projectiles[projIndex].type <= 27) {
                        damageActor((byte) i, projectiles[projIndex].damage, projIndex, 0);
                        return 2;
                    }
                    if (enemies[i].team == 9) {
                        damageActor((byte) i, 100, projIndex, 0);
                        return 2;
                    }
                }
            }
        }
        // No creature was hit, so the map test decides: 0 when clear, 2 when blocked. projIndex is
        // passed with collisionType 1, so no bouncy flag or hazard damage applies.
        if (checkTileCollision(hitbox, projIndex, 1, moveMode) == -1) {
            return 0;
        }
        return 2;
    }

    // player body against other actors: melee damage and healing
    private byte checkActorCollision(HitBox hitbox, byte actorIndex) {
        // Raises the test point to mid-body. Against the first overlapping team-1 creature, a
        // player in a vehicle rams a non-vehicle for the vehicle's damage + 10. The creature hits
        // back with chance (level + 1) in 10, so a level 0 creature hits one frame in ten. Returns
        // that slot + 1, or 0 when nothing was touched.
        hitbox.y -= hitbox.height / 2;
        for (int i = 0; i < 120; i++) {
            if (i != actorIndex && enemies[i].health > 0 && enemies[i].team == 1) {
                if (hitbox.x > enemies[i].x - enemies[i].width / 2 && hitbox.x < enemies[i].x + enemies[i].width / 2
                        && hitbox.y > enemies[i].y - enemies[i].height && hitbox.y < enemies[i].y) {
                    if (enemies[i].damage != 0) {
                        if (enemies[actorIndex].type < 2 && enemies[i].type > 1) {
                            damageActor((byte) i, enemies[actorIndex].damage + 10, 0, 1);
                        }
                        if (enemies[i].level >= nextRandom() % 10) {
                            damageActor(actorIndex, enemies[i].damage, 0, 0);
                        }
                    }
                    return (byte) (i + 1);
                }
            } else if (i != actorIndex && enemies[i].health > 0 && enemies[i].team == 0 && enemies[i].type == 8
                    && hitbox.x > enemies[i].x - enemies[i].width / 2 && hitbox.x < enemies[i].x + enemies[i].width / 2
                    && hitbox.y > enemies[i].y - enemies[i].height && hitbox.y < enemies[i].y
                    && nextRandom() % 20 == 0 && enemies[actorIndex].health < enemies[actorIndex].maxHealth) {
                // A touching team-0 type 8 heals 4 health with chance 1 in 20 per frame, capped at
                // maxHealth, and the scan goes on.
                enemies[actorIndex].health += 4;
                soundPlayer.play(17);
                if (enemies[actorIndex].health > enemies[actorIndex].maxHealth) {
                    enemies[actorIndex].health = enemies[actorIndex].maxHealth;
                }
            }
        }
        return 0;
    }

    /**
     * Claims the first projectile slot with health 0 and returns its index, or 80 when full.
     * direction runs 0 to 7, and speed is used as both accel and maxSpeed. Defaults are a 20-frame
     * lifetime, an 8 by 8 box and damage 1.
     */
    private int allocateProjectile(int x, int y, int direction,
            byte type, byte speed) {
        int slot;
        for (slot = 0; slot < 80; slot++) {
            if (projectiles[slot].health == 0) {
                projectiles[slot].health = 20;
                projectiles[slot].width = 8;
                projectiles[slot].height = 8;
                projectiles[slot].x = x;
                projectiles[slot].y = y;
                projectiles[slot].frame = 0;
                projectiles[slot].velY = 0;
                projectiles[slot].velX = 0;
                // Only type 15 gets an initial velocity, since it flies with thrust 0. Headings 7,
                // 0 and 1 move up, 3 to 5 down, 1 to 3 right and 5 to 7 left, so heading 1 gives
                // (+speed, -speed).
                if (type == 15) {
                    if (direction == 0 || direction == 7 || direction == 1) {
                        projectiles[slot].velY = (byte) (-speed);
                    } else {
                        if (direction == 4 || direction == 3 || direction == 5) {
                            projectiles[slot].velY = speed;
                        }
                    }
                    if (direction == 2 || direction == 1 || direction == 3) {
                        projectiles[slot].velX = speed;
                    } else {
                        if (direction == 6 || direction == 7 || direction == 5) {
                            projectiles[slot].velX = (byte) (-speed);
                        }
                    }
                } else {
                    projectiles[slot].velX = 0;
                    projectiles[slot].velY = 0;
                }
                projectiles[slot].accel = speed;
                projectiles[slot].maxSpeed = speed;
                projectiles[slot].type = type;
                projectiles[slot].direction = (byte) direction;
                projectiles[slot].directionScale = (byte) 1;
                projectiles[slot].thrust = (byte) 1;
                projectiles[slot].damage = 1;
                projectiles[slot].friction = (byte) 0;
                projectiles[slot].gravity = (byte) 0;
                projectiles[slot].frames = (byte) 0;
                projectiles[slot].frameDelay = (byte) 1;
                projectiles[slot].fireTimer = 0;
                projectiles[slot].counter = 0;
                // Trail points start at the spawn position, so no line is drawn from the slot's
                // previous use.
                for (byte trailIndex = 5; trailIndex >= 0; trailIndex--) {
                    projectileTrails[slot][trailIndex][0] = projectiles[slot].x;
                    projectileTrails[slot][trailIndex][1] = projectiles[slot].y;
                }
                return slot;
            }
        }
        // slot is 80 here, the full-pool result.
        return slot;
    }

    /**
     * Draws the score, then either the sliding hint panel or a chance of a new level hint, then
     * the HUD bar, the health bar and the inventory icons.
     */
    private void drawHud(Graphics graphics) {
        // score
        graphics.setColor(0x0);
        // A black copy one pixel right and down forms the shadow. The score turns yellow on frames
        // where it changed.
        graphics.drawString(score + "", halfWidth - 5 + 1, 3, 20);

        if (lastScore != score) {
            graphics.setColor(0xffff00);
        } else {
            graphics.setColor(0xffffff);
        }

        graphics.drawString(score + "", halfWidth - 5, 2, 20);
        lastScore = score;

        // hints
        if (hintsOn == 1) {
            if (messageTimer > 0) {
                int panelX = 67;
                // Panel slide: at timer 50 it starts at -50 and moves down 5 a frame to -5 at
                // timer 41. It sits at 0 from 40 to 10, then rises 5 a frame, reaching -45 at
                // timer 1.
                messageY = messageTimer == 50 ? -50
                        : messageTimer > 40 ? messageY + 5 : messageTimer < 10 ? messageY - 5 : 0;
                drawImage(graphics, panelLeft, 0, messageY, 20);
                while (panelX < screenWidth - 19) {
                    drawImage(graphics, panelMiddle, panelX, messageY, 20);
                    panelX += panelStep;
                }
                drawImage(graphics, panelRight, screenWidth, messageY, 24);
                graphics.setColor(0);
                graphics.drawString(messageTitle, 58, messageY + 10, 20);
                graphics.setColor(0x00ff00);
                graphics.drawString(messageTitle, 59, messageY + 10 - 1, 20);
                graphics.setColor(0);
                graphics.drawString(messageBody, 58, messageY + GameEngine2.fontHeight + 10, 20);
                graphics.setColor(0x00ff00);
                graphics.drawString(messageBody, 59,
                        messageY + GameEngine2.fontHeight + 10 - 1, 20);
                messageTimer--;
            } else {
                // With no panel showing, each level's hints appear with chance 1 in 150 per check.
                if (currentLevel == 0) {
                    if (nextRandom() % 150 == 1) {
                        messageTitle = TextTable.getLine(113);
                        messageBody = TextTable.getLine(114);
                        soundPlayer.play(21);
                        messageTimer = 50;
                    }
                    if (nextRandom() % 150 == 1) {
                        messageTitle = TextTable.getLine(115);
                        messageBody = TextTable.getLine(116);
                        soundPlayer.play(21);
                        messageTimer = 50;
                    }
                }
                if (currentLevel == 1) {
                    if (nextRandom() % 150 == 1) {
                        messageTitle = TextTable.getLine(117);
                        messageBody = TextTable.getLine(118);
                        soundPlayer.play(21);
                        messageTimer = 50;
                    }
                    if (nextRandom() % 150 == 1) {
                        messageTitle = TextTable.getLine(128);
                        messageBody = TextTable.getLine(129);
                        soundPlayer.play(21);
                        messageTimer = 50;
                    }
                }
                if (currentLevel == 2) {
                    if (nextRandom() % 150 == 1) {
                        messageTitle = TextTable.getLine(119);
                        messageBody = TextTable.getLine(120);
                        soundPlayer.play(21);
                        messageTimer = 50;
                    }
                }
            }
        }

        // hud
        int panelIndex = 32;
        // hudTotal counts the HUD pieces, one per inventory icon shown. A 176-pixel screen places
        // middles at 32, 60, 88, 116 and 144, giving 6.
        int hudTotal = 1;
        drawImage(graphics, hudLeft, 0, screenHeight, 36);
        while (panelIndex < screenWidth - 20) {
            drawImage(graphics, hudMiddle, panelIndex, screenHeight, 36);
            panelIndex += hudStep;
            hudTotal++;
        }
        drawImage(graphics, hudRight, screenWidth, screenHeight, 40);

        int barTopColor = 0x18a01;
        int barMiddleColor = 0xff00;
        int barBottomColor = 0x1c701;
        // Health bar colours change below 75, 50 and 25.
        if (enemies[playerIndex].health < 75) {
            barTopColor = 0xbd9701;
            barMiddleColor = 0xffcc00;
            barBottomColor = 0xe3b602;
        }
        if (enemies[playerIndex].health < 50) {
            barTopColor = 0xba4c02;
            barMiddleColor = 0xff6600;
            barBottomColor = 0xe25b01;
        }
        if (enemies[playerIndex].health < 25) {
            barTopColor = 0x670101;
            barMiddleColor = 0xfe0000;
            barBottomColor = 0xaa0000;
        }
        GameEngine2.drawBar(18, screenHeight - 31, screenWidth - 11 - 16, enemies[playerIndex].health, 105,
                barTopColor, barMiddleColor, barBottomColor);

        // inventory, starting at the selected slot
        int currentSlot = 1;
        // Icons start at the selected slot and wrap once: selectedSlot 6 with hudTotal 6 shows
        // slots 6, 7, 0, 1, 2, 3. A single wrap is enough only while selectedSlot + hudTotal is at
        // most 16.
        for (loopIndex = selectedSlot; loopIndex < selectedSlot + hudTotal; loopIndex++) {
            panelIndex = loopIndex;
            panelIndex = panelIndex > 7 ? panelIndex - 8 : panelIndex;
            panelIndex = panelIndex < 0 ? 8 + panelIndex : panelIndex;
            if (enemies[playerIndex].inventory[panelIndex][0] != 0) {
                // The selected item sits at x 18; later ones sit at -10 + n * 28, so 46, 74 and so
                // on.
                if (currentSlot == 1) {
                    drawImage(graphics, iconImages[enemies[playerIndex].inventory[panelIndex][0] - 80], 18, screenHeight - 12, 3);
                } else {
                    drawImage(graphics, iconImages[enemies[playerIndex].inventory[panelIndex][0] - 80], -10 + currentSlot * 28, screenHeight - 12, 3);
                }
            }
            currentSlot++;
        }

    }

    /**
     * Leaves play for the menus (screenMode menuMode) and shows newState.
     */
    private void setScreenState(int newState) {
        screenMode = wwMain.menuMode;
        screenState = newState;
    }

    /**
     * Advances the menu blink counter through 0 to 20; paintMenu shows blinking text while it is
     * above 10. Switches to play once screenState equals wwMain.playState, and drops back to menu
     * state 1 if the canvas stops being shown during play.
     */
    public final void tickMenu() {
        if (screenMode != wwMain.playMode) {
            menuBlink++;
            if (menuBlink > 20) {
                menuBlink = 0;
            }
            if (screenState == wwMain.playState) {
                screenMode = wwMain.playMode;
            }
        } else if (!GameEngine2.canvas.isShown()) {
            screenMode = wwMain.menuMode;
            screenState = 1;
        }
    }

    /**
     * Frame entry: counts the frame, then draws play or the menus by screenMode. In play it adds a
     * key label at the bottom-left.
     */
    public final void paint(Graphics graphics) {
        frameCount++;
        // game running show game screen, otherwise show menus
        if (screenMode == wwMain.playMode) {
            paintGame(graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("菜单", 0, screenHeight - 35, 36);
        } else {
            paintMenu(graphics);
        }
    }

    /**
     * Clears, simulates, then draws in layers: ground tiles, trails, flames, depth-sorted
     * creatures, shots and pickups, overlay tiles, markers and HUD. The camera eases after
     * movement, so the view follows this frame's positions. Reordering the draw calls changes what
     * covers what.
     */
    private void paintGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 8 ticks per frame; drawStats reads 600 ticks as a minute and 10 as a second.
        playTicks += 8;
        updateActors(graphics);
        updateProjectiles();
        updateCamera(0);
        drawTiles(graphics, 0);
        if (particlesOn == 1) {
            drawEnemyTrails(graphics);
            drawProjectileTrails(graphics);
        }
        drawSprites(graphics, 0);
        drawActorSprites(graphics);
        drawSprites(graphics, 1);
        drawTiles(graphics, 1);
        drawSpeechBubbles(graphics);
        drawHud(graphics);
    }

    /**
     * Draws the menu screen for screenState over the logo and backdrop, then blinking prompts, and
     * runs start-up. State 13 shows the first logo for 20 frames and state 12 the second for 20. A
     * loading text then shows for nine frames before all images load and the sound prompt, state
     * 0, appears.
     */
    private void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight + 16);

        // title char letters
        if (screenState != 12 && screenState != 13 && screenState != 5 && screenState != wwMain.playState && logoImage != null) {
            // Title logo at bottom centre, except on the splash, level intro and play states.
            graphics.drawImage(logoImage, screenWidth / 2, screenHeight, 1 | 32);
        }

        // backdrop
        if (screenState == 5) {
            menuBackground = 1;
        }
        if (screenState != 5) {
            backgroundImage = titleImage;
            menuBackground = 0;
        }
        if (screenState != 12 && screenState != 13 && screenState != 8 && menuBackground != 1) {
            graphics.drawImage(backgroundImage, screenWidth / 2, 0,
                    1 | 16);
        }
        // Level intro: a dark green fill with the hint panel along the top instead of the title
        // backdrop. State 0 draws the sound prompt instead.
        if (menuBackground == 1) {
            graphics.setColor(0x003300);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
            int panelX = 67;
            drawImage(graphics, panelLeft, 0, 0, 20);
            while (panelX < screenWidth - 19) {
                drawImage(graphics, panelMiddle, panelX, 0, 20);
                panelX += panelStep;
            }
            drawImage(graphics, panelRight, screenWidth, 0, 24);
        } else if (screenState == 0) {
            graphics.setColor(0xffffff);
            drawSoundPrompt(graphics);
            graphics.drawString("确定", 0, screenHeight, 36);
        }

        // state readouts
        switch (screenState) {
            case 1:
                drawPauseMenu();
                graphics.setColor(0x00ffffff);
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            case 2:
                drawEndMenu();
                graphics.setColor(0x00ffffff);
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            case 4:
                drawMainMenu();
                graphics.setColor(0x00ffffff);
                graphics.drawString("确定", 0, screenHeight, 36);
                graphics.drawString("退出", screenWidth, screenHeight, 40);
                break;

            case 5:
                drawLevelIntro();
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            case 6:
                drawAbout();
                graphics.setColor(0x00ffffff);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;

            case 8:
                drawKeyHelp();
                graphics.setColor(0x00ffffff);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;

            case 9:
                drawScores();
                graphics.setColor(0x00ffffff);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;

            case 11:
                drawStats(graphics);
                graphics.setColor(0x00ffffff);
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            case 12:
                // State 12: after 20 frames the second logo is dropped, and splashStage 2 starts
                // the loading screen below. The logo is drawn only until then.
                splashTimer++;
                if (splashTimer == 20) {
                    splashTimer = 0;
                    splashStage = 2;
                    splashImage = null;
                    frameBudget = (byte) (frameBudget - 120);
                    soundPlayer.play(6);
                }

                if (splashStage <= 1) {
                    drawEndSplash(graphics);
                }
                break;

            case 13:
                // State 13: the first logo shows for 20 frames, then /logo.png is loaded for state
                // 12.
                splashTimer++;

                drawSplash(graphics);

                if (splashTimer == 20) {
                    splashTimer = 0;
                    try {
                        splashImage = Image.createImage("/logo.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    screenState = 12;
                }
                break;

            case 15:
                drawOptionsMenu();
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            case 16:
                drawConfirmMenu();
                graphics.drawString("确定", 0, screenHeight, 36);
                break;

            default:
                break;
        }

        if (screenState != 4 && screenState != 1 && screenState != 15 && menuBlink > 10) {
            displayText = TextTable.getLine(93);
            if (screenState == 5) {
                GameEngine2.drawShadowText(displayText, halfWidth,
                        screenHeight - GameEngine2.fontHeight * 1, 0xff00,
                        shadowColor, 17);
            } else {
                GameEngine2.drawShadowText(displayText, halfWidth, screenHeight -
                        GameEngine2.fontHeight * 1, textColor, shadowColor, 17);
            }
        }

        if (screenState == 8 && menuBlink > 10) {
            displayText = TextTable.getLine(94);
            GameEngine2.drawShadowText(displayText, halfWidth, screenHeight -
                    GameEngine2.fontHeight * 1, textColor, shadowColor, 17);
        }

        // loading screen, then load the game resources
        if (splashStage > 1) {
            // Loading screen: counts frames from 2, and past 10 frees the splash logo and loads
            // the title images, pak index, HUD images and game images. That order is what
            // loadNextSprite's numbering needs. It then opens the sound prompt.
            splashStage++;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
            displayText = TextTable.getLine(95);
            GameEngine2.drawShadowText(displayText, halfWidth, halfHeight -
                    GameEngine2.fontHeight * 2, textColor, shadowColor, 17);
            if (splashStage > 10) {
                try {
                    logoImage = null;
                    System.gc();
                    logoImage = ImageLoader.loadImage("/titlechar2.png");
                    titleImage = ImageLoader.loadImage("/titleheading.png");
                } catch (Exception e) {
                }
                backgroundImage = titleImage;
                openPakIndex();
                loadHudImages();
                loadGameImages();
                screenState = 0;
                splashStage = 0;
            }
        }
    }

    // returns true when the select key was pressed, otherwise moves the menu cursor
    private boolean consumeKeyPress(int maxOptions) {
        // Select is key code -6, fire, or key 5. firePressed is cleared so the same press
        // does not also fire in play.
        if (lastKey == -6 || firePressed || lastKey == Canvas.KEY_NUM5) {
            resumeRequested = false;
            firePressed = false;
            return true;
        }
        // Up and down move the 1-based selection with wrap: up from 1 goes to maxOptions, and down
        // from 7 of 7 goes to 1.
        if (upHeld || lastKey == Canvas.KEY_NUM2) {
            menuSelection--;
            if (menuSelection < 1) {
                menuSelection = maxOptions;
            }
        } else if (downHeld || lastKey == Canvas.KEY_NUM8) {
            menuSelection++;
            if (menuSelection > maxOptions) {
                menuSelection = 1;
            }
        }
        return false;
    }

    /**
     * Snapshots the player's inventory for the next level, dropping item 98, the item moveActor
     * checks to unlock doors.
     */
    private void saveInventory() {
        for (byte i = 0; i < 8; i++) {
            if (enemies[playerIndex].inventory[i][0] == 98) {
                inventorySave[i][0] = 0;
                inventorySave[i][1] = 0;
            } else {
                inventorySave[i][0] = enemies[playerIndex].inventory[i][0];
                inventorySave[i][1] = enemies[playerIndex].inventory[i][1];
            }
        }
    }

    /**
     * Copies the snapshot back into the player's current body; startLevel must have run so
     * playerIndex names it.
     */
    private void restoreInventory() {
        for (byte i = 0; i < 8; i++) {
            enemies[playerIndex].inventory[i][0] = inventorySave[i][0];
            enemies[playerIndex].inventory[i][1] = inventorySave[i][1];
        }
    }

    /**
     * Stores the inventory snapshot, then persists progress through OptionsStore with the given
     * level argument.
     */
    private void saveGame(int level) {
        saveInventory();
        recordStore.saveOptions(level);
    }

    private void saveSettings() {
        recordStore.saveSettings();
    }

    /**
     * Keeps the higher of the score and the best for the current difficulty, then saves settings
     * and reads them back.
     */
    private void recordBestScore() {
        if (score > bestScoreEasy && difficulty == 1) {
            bestScoreEasy = score;
        }
        if (score > bestScoreNormal && difficulty == 2) {
            bestScoreNormal = score;
        }
        if (score > bestScoreHard && difficulty == 3) {
            bestScoreHard = score;
        }
        recordStore.saveSettings();
        recordStore.loadSettings();
    }

    private void loadSaveData() {
        recordStore.loadOptions();
    }

    private void initRecordStore() {
        recordStore.loadSettings();
    }

    // menu key handling, rate limited
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        if (nextInputTime < System.currentTimeMillis()) {
            switch (screenState) {
                case 0:
                    // Sound prompt: the first choice sets soundOption 0, the second 1; both open
                    // the main menu.
                    if (consumeKeyPress(2)) {
                        switch (menuSelection) {
                            case 1:
                                soundOption = 0;
                                screenState = 4;
                                frameBudget -= 5;
                                break;
                            case 2:
                                soundOption = 1;
                                screenState = 4;
                                frameBudget -= 5;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    // Pause menu: 1 resumes play, 2 to 4 toggle sound, particles and hints, and 5
                    // saves settings and returns to the main menu.
                    if (consumeKeyPress(5)) {
                        switch (menuSelection) {
                            case 1:
                                saveSettings();
                                // Returns to play: tickMenu and paint switch on wwMain.playState
                                // and wwMain.playMode. clearKeys drops keys pressed while in the
                                // menu.
                                screenState = wwMain.playState;
                                screenMode = wwMain.playMode;
                                frameBudget -= 2;
                                GameEngine2.clearKeys();
                                break;
                            case 2:
                                if (soundOption == 0) {
                                    soundOption = 1;
                                    break;
                                }
                                soundOption = 0;
                                soundPlayer.stop();
                                break;
                            case 3:
                                if (particlesOn == 0) {
                                    // Trails are reset before particles return, so no lines are
                                    // drawn from stale points.
                                    updateTrails();
                                    particlesOn = 1;
                                    break;
                                }
                                particlesOn = 0;
                                break;
                            case 4:
                                if (hintsOn == 0) {
                                    hintsOn = 1;
                                    break;
                                }
                                hintsOn = 0;
                                break;
                            case 5:
                                saveSettings();
                                screenState = 4;
                                frameBudget -= 5;
                                menuSelection = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    // End screen: confirm records the best score and, after the last level, saves
                    // with argument 1 and reloads.
                    if (keyCode == -6) {
                        recordBestScore();
                        if (currentLevel > 6) {
                            saveGame(1);
                            loadSaveData();
                        }
                        frameBudget -= 2;
                        screenState = 4;
                    }
                    break;
                case 4:
                    // Main menu: 1 continue at savedLevel, 2 new game, 3 drawScores, 4
                    // drawOptionsMenu, 5 drawKeyHelp, 6 drawAbout, 7 drawConfirmMenu. Key
                    // -7 also opens the confirm.
                    if (consumeKeyPress(7)) {
                        switch (menuSelection) {
                            case 1:
                                continueMode = 1;
                                currentLevel = savedLevel;
                                resetScoreCounters();
                                frameBudget -= 5;
                                playTicks = 0;
                                screenState = 5;
                                soundPlayer.play(21);
                                break;
                            case 2:
                                continueMode = 0;
                                score = 0;
                                currentLevel = 0;
                                frameBudget -= 5;
                                playTicks = 0;
                                screenState = 5;
                                soundPlayer.play(21);
                                break;
                            case 3:
                                screenState = 9;
                                frameBudget -= 5;
                                break;
                            case 4:
                                screenState = 15;
                                menuSelection = 1;
                                frameBudget -= 5;
                                break;
                            case 5:
                                screenState = 8;
                                menuSelection = 1;
                                frameBudget -= 5;
                                break;
                            case 6:
                                screenState = 6;
                                frameBudget -= 5;
                                break;
                            case 7:
                                screenState = 16;
                                menuSelection = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    if (keyCode == -7) {
                        screenState = 16;
                        menuSelection = 1;
                    }
                    break;
                case 5:
                    // Level intro: -6 while resumeRequested is set, -5 or key 5 starts the level;
                    // past level index 7 the end screen opens instead. After startLevel, a
                    // Continue reloads saved data, and levels after the first restore the carried
                    // inventory.
                    if (keyCode == -6 && resumeRequested || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                        resumeRequested = false;
                        frameBudget -= 5;
                        recordBestScore();
                        if (currentLevel > 7) {
                            recordBestScore();
                            System.out.println("UpdatedScore");
                            screenState = 2;
                            nextInputTime = System.currentTimeMillis() + 300L;
                            return;
                        }
                        startLevel();
                        if (continueMode == 1) {
                            loadSaveData();
                        }
                        if (currentLevel > 0) {
                            restoreInventory();
                        }
                        continueMode = 0;
                        screenState = wwMain.playState;
                        screenMode = wwMain.playMode;
                    }
                    break;
                case 6:
                    if (keyCode == -7) {
                        frameBudget -= 5;
                        menuSelection = 1;
                        screenState = 4;
                    }
                    break;
                case 8:
                    if (keyCode == -7) {
                        menuSelection = 1;
                        frameBudget -= 5;
                        screenState = 4;
                    }
                    // Key help scrolls one row per press, between 1 and the limit below.
                    if (upHeld || keyCode == Canvas.KEY_NUM2) {
                        menuSelection--;
                        if (menuSelection < 1) {
                            menuSelection = 1;
                        }
                    } else if (downHeld || keyCode == Canvas.KEY_NUM8) {
                        menuSelection++;
                        // Scroll limit for drawKeyHelp is 30 - screenHeight / fontHeight. A
                        // 208-pixel screen with a 16-pixel font gives 17.
                        if (menuSelection > 17 - (screenHeight / GameEngine2.fontHeight - 1) + 1 + 11) {
                            menuSelection = 17 - (screenHeight / GameEngine2.fontHeight - 1) + 1 + 11;
                        }
                    }
                    break;
                case 9:
                    if (keyCode == -7) {
                        frameBudget -= 5;
                        menuSelection = 1;
                        screenState = 4;
                    }
                    break;
                case 11:
                    // Stats screen: confirm snapshots the inventory, advances and saves the level,
                    // and makes it the Continue level. Past index 6 the end screen opens;
                    // otherwise the next intro does.
                    if (keyCode == -6) {
                        frameBudget -= 4;
                        saveInventory();
                        currentLevel++;
                        saveGame(0);
                        savedLevel = currentLevel;
                        if (currentLevel > 6) {
                            System.out.println("UpdatedScore");
                            screenState = 2;
                            nextInputTime = System.currentTimeMillis() + 300L;
                            return;
                        }
                        screenState = 5;
                        soundPlayer.play(21);
                    }
                    break;
                case 15:
                    if (consumeKeyPress(5)) {
                        switch (menuSelection) {
                            case 1:
                                // Changing difficulty restarts progress: the level, counters and
                                // score are cleared and saved.
                                difficulty++;
                                if (difficulty > 3) {
                                    difficulty = 1;
                                }
                                currentLevel = 0;
                                hitCount = 0;
                                killCount = 0;
                                score = 0;
                                saveGame(0);
                                break;
                            case 2:
                                if (soundOption == 0) {
                                    soundOption = 1;
                                    break;
                                }
                                soundOption = 0;
                                soundPlayer.stop();
                                break;
                            case 3:
                                if (particlesOn == 0) {
                                    particlesOn = 1;
                                    updateTrails();
                                    break;
                                }
                                particlesOn = 0;
                                break;
                            case 4:
                                if (hintsOn == 0) {
                                    hintsOn = 1;
                                    break;
                                }
                                hintsOn = 0;
                                break;
                            case 5:
                                saveSettings();
                                loadSaveData();
                                screenState = 4;
                                menuSelection = 1;
                                frameBudget -= 5;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 16:
                    // Quit confirm: the first option returns to the main menu, the second ends the
                    // application.
                    if (consumeKeyPress(2)) {
                        switch (menuSelection) {
                            case 1:
                                screenState = 4;
                                break;
                            case 2:
                                gameLoop.app.destroyApp(false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Locks keys for 300 ms after any handled key.
            nextInputTime = System.currentTimeMillis() + 300L;
        }
    }

    /**
     * Nine centred lines one font row apart, from four rows above the screen middle to four below.
     */
    private void drawAbout() {
        displayText = TextTable.getLine(86);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight - GameEngine2.fontHeight * 4, textColor, shadowColor, 17);
        displayText = TextTable.getLine(101);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight - GameEngine2.fontHeight * 3, textColor, shadowColor, 17);
        displayText = TextTable.getLine(88);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight - GameEngine2.fontHeight * 2, textColor, shadowColor, 17);
        displayText = TextTable.getLine(90);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight - GameEngine2.fontHeight * 1, textColor, shadowColor, 17);
        displayText = TextTable.getLine(91);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight + GameEngine2.fontHeight * 0, textColor, shadowColor, 17);
        displayText = TextTable.getLine(92);
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight + GameEngine2.fontHeight * 1, textColor, shadowColor, 17);
        displayText = "service@support.example";
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight + GameEngine2.fontHeight * 2, textColor, shadowColor, 17);
        displayText = "-客服电话-";
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight + GameEngine2.fontHeight * 3, textColor, shadowColor, 17);
        displayText = "000-00000000";
        GameEngine2.drawShadowText(displayText, halfWidth,
                halfHeight + GameEngine2.fontHeight * 4, textColor, shadowColor, 17);
    }

    /**
     * Scrolling help text. row starts at 1 - menuSelection, so each step of menuSelection moves
     * the text up one font row. After the first seven lines, drawing stops once (row + 2) *
     * fontHeight passes the screen height, which keeps two rows free for prompts.
     */
    private void drawKeyHelp() {
        // Right-hand values are right-aligned at this x with anchor 24, top-right; labels sit at x
        // 7.
        int rightX = screenWidth - 5;
        int row = -menuSelection + 1;

        displayText = TextTable.getLine(141);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(142);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(143);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(144);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(145);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(146);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;

        displayText = TextTable.getLine(147);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(148);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(149);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(150);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(151);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(152);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(153);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(154);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(155);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(156);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(157);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(1);
        GameEngine2.drawShadowText(displayText, halfWidth,
                GameEngine2.fontHeight * row, highlightColor, shadowColor, 17);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(2);
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = TextTable.getLine(3);
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = "2/4/6/8键 ";
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(12);
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = TextTable.getLine(13);
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(14);
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = TextTable.getLine(15);
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(10);
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = TextTable.getLine(11);
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = TextTable.getLine(16);
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = TextTable.getLine(17);
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = "菜单";
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = "左软键";
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = "确定";
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = "左软键";
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = "返回";
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = "右软键";
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
        row++;
        if ((row + 2) * GameEngine2.fontHeight > screenHeight) {
            return;
        }

        displayText = "上/下摩托";
        GameEngine2.drawShadowTextAt(displayText, 7,
                GameEngine2.fontHeight * row, textColor, shadowColor);

        displayText = "0 ";
        GameEngine2.drawShadowText(displayText, rightX,
                GameEngine2.fontHeight * row, textColor, shadowColor, 24);
    }

    private void drawOptionsMenu() {
        String[] items = new String[5];
        String value = TextTable.getLine(difficulty == 1 ? 96 : difficulty == 2 ? 97 : 98);
        items[0] = TextTable.getLine(18) + " " + value;

        value = soundOption == 1 ? TextTable.getLine(99) : TextTable.getLine(100);
        items[1] = TextTable.getLine(19) + " " + value;

        value = particlesOn == 1 ? TextTable.getLine(99) : TextTable.getLine(100);
        items[2] = TextTable.getLine(20) + " " + value;

        value = hintsOn == 1 ? TextTable.getLine(99) : TextTable.getLine(100);
        items[3] = TextTable.getLine(140) + " " + value;

        items[4] = TextTable.getLine(21);
        drawMenu("", items, 5, menuSelection);
    }

    private void drawConfirmMenu() {
        drawMenu("", new String[]{"否", "是"}, 2, menuSelection);
    }

    /**
     * Question text above the two-option menu; in keyPressed the first option turns sound off.
     */
    private void drawSoundPrompt(Graphics graphics) {
        graphics.drawString("是否开启声音?", GameEngine2.getWidth() / 2, GameEngine2.getHeight() / 2 - 25, 17);
        drawMenu("", new String[]{"否", "是"}, 2, menuSelection);
    }

    /**
     * Seven rows, in the order keyPressed state 4 handles; the first shows the Continue level
     * counted from 1.
     */
    private void drawMainMenu() {
        String[] options = new String[7];
        options[0] = TextTable.getLine(23) + " " + (savedLevel + 1);
        options[1] = TextTable.getLine(22);
        options[2] = TextTable.getLine(26);
        options[3] = TextTable.getLine(25);
        options[4] = TextTable.getLine(24);
        options[5] = TextTable.getLine(4);
        options[6] = TextTable.getLine(27);
        drawMenu("", options, 7, menuSelection);
    }

    private void drawLevelIntro() {
        String[] lines = null;
        String levelName = null;
        switch (currentLevel) {
            case 0:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(29),
                    TextTable.getLine(30),
                    TextTable.getLine(31),
                    TextTable.getLine(32),
                    TextTable.getLine(33)
                };
                levelName = TextTable.getLine(121);
                break;
            case 1:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(34),
                    TextTable.getLine(35),
                    TextTable.getLine(36),
                    TextTable.getLine(37),
                    TextTable.getLine(38),
                    TextTable.getLine(39),};
                levelName = TextTable.getLine(122);
                break;
            case 2:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(40),
                    TextTable.getLine(41),
                    TextTable.getLine(42),
                    TextTable.getLine(43),
                    TextTable.getLine(44),
                    TextTable.getLine(45)};
                levelName = TextTable.getLine(123);
                break;
            case 3:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(46),
                    TextTable.getLine(47),
                    TextTable.getLine(48),
                    TextTable.getLine(49),
                    TextTable.getLine(50),
                    TextTable.getLine(51)};
                levelName = TextTable.getLine(124);
                break;
            case 4:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(52),
                    TextTable.getLine(53),
                    TextTable.getLine(54)};
                levelName = TextTable.getLine(125);
                break;
            case 5:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(55),
                    TextTable.getLine(56),
                    TextTable.getLine(57),
                    TextTable.getLine(58),
                    TextTable.getLine(59)
                };
                levelName = TextTable.getLine(126);
                break;
            case 6:
                lines = new String[]{
                    TextTable.getLine(28),
                    TextTable.getLine(60),
                    TextTable.getLine(61),
                    TextTable.getLine(62),
                    TextTable.getLine(63)
                };
                levelName = TextTable.getLine(127);
                break;
            default:
                break;
        }

        GameEngine2.drawShadowText(levelName, 60, 20, 0xff00, shadowColor, 20);

        // topY centres the list vertically. rowY holds the y of the next row and starts one row
        // lower.
        int topY = screenHeight / 2 - lines.length * GameEngine2.fontHeight / 2;
        int rowY = topY + GameEngine2.fontHeight;

        for (int i = 0; i < lines.length; i++) {
            GameEngine2.drawCenteredShadowText(lines[i], rowY, 0xff00,
                    shadowColor);
            rowY += GameEngine2.fontHeight;
        }
    }

    /**
     * A heading, then the best scores for difficulties 1 to 3 on the rows below the middle.
     */
    private void drawScores() {
        displayText = TextTable.getLine(64);
        GameEngine2.drawCenteredShadowText(displayText, halfHeight -
                GameEngine2.fontHeight * 2, highlightColor, shadowColor);
        displayText = TextTable.getLine(65) + " " + bestScoreEasy;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                GameEngine2.fontHeight * 0, highlightColor, shadowColor);
        displayText = TextTable.getLine(66) + " " + bestScoreNormal;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                GameEngine2.fontHeight * 1, highlightColor, shadowColor);
        displayText = TextTable.getLine(67) + " " + bestScoreHard;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                GameEngine2.fontHeight * 2, highlightColor, shadowColor);
    }

    private void drawPauseMenu() {
        String[] options = new String[6];
        options[0] = TextTable.getLine(69);
        options[1] = TextTable.getLine(soundOption == 1 ? 99 : 100);
        options[1] = TextTable.getLine(70) + " " + options[1];
        options[2] = TextTable.getLine(particlesOn == 1 ? 99 : 100);
        options[2] = TextTable.getLine(20) + " " + options[2];
        options[3] = TextTable.getLine(hintsOn == 1 ? 99 : 100);
        options[3] = TextTable.getLine(140) + " " + options[3];
        options[4] = TextTable.getLine(72);
        drawMenu(TextTable.getLine(68), options, 5, menuSelection);
    }

    private void drawEndMenu() {
        if (currentLevel > 6) {
            savedLevel = 0;
            displayText = TextTable.getLine(73);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight -
                    GameEngine2.fontHeight * 2, highlightColor, shadowColor);
            displayText = TextTable.getLine(74);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                    GameEngine2.fontHeight * 0, textColor, shadowColor);
            displayText = TextTable.getLine(75);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                    GameEngine2.fontHeight * 1, textColor, shadowColor);
        } else {
            displayText = TextTable.getLine(76);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight -
                    GameEngine2.fontHeight * 2, highlightColor, shadowColor);
            displayText = TextTable.getLine(77);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                    GameEngine2.fontHeight * 0, textColor, shadowColor);
            displayText = TextTable.getLine(78);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                    GameEngine2.fontHeight * 2, textColor, shadowColor);
        }
    }

    private void drawStats(Graphics graphics) {
        graphics.setColor(textColor);
        displayText = TextTable.getLine(79);
        GameEngine2.drawCenteredShadowText(displayText, halfHeight -
                GameEngine2.fontHeight * 2, highlightColor, shadowColor);
        displayText = TextTable.getLine(80) + hitCount;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight -
                GameEngine2.fontHeight * 1, textColor, shadowColor);
        displayText = TextTable.getLine(81) + killCount;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                GameEngine2.fontHeight * 0, textColor, shadowColor);
        int mins = playTicks / 600;
        int secs = (playTicks - (mins * 600)) / 10;
        displayText = secs < 10 ? TextTable.getLine(82) + mins + ":0" + secs :
                TextTable.getLine(83) + mins + ":" + secs;
        GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                GameEngine2.fontHeight * 1, textColor, shadowColor);
        // The next level, currentLevel + 2 counted from 1, is shown only while it is below 8.
        if ((currentLevel + 1) + 1 < 8) {
            displayText = TextTable.getLine(85) + ((currentLevel + 1) + 1);
            GameEngine2.drawCenteredShadowText(displayText, halfHeight +
                    GameEngine2.fontHeight * 2, textColor, shadowColor);
        }
    }

    /**
     * White screen with the logo centred on both axes by anchor 1 | 2.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(logoImage, screenWidth / 2,
                screenHeight / 2, 1 | 2);
    }

    private void drawEndSplash(Graphics graphics) {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
                1 | 2);
    }

    /**
     * Draws a vertical option list centred on the screen, with the cursor beside the selected row.
     * The first row's y is fontHeight + halfHeight - count * fontHeight / 2, so 7 options with a
     * 16-pixel font on a 208-pixel screen start at 16 + 104 - 56 = 64.
     */
    private void drawMenu(String caption, String[] options, int count, int selectedIndex) {
        int optionIndex = 0;
        int longest = 0;
        int totalWidth = 0;

        int currentY = GameEngine2.fontHeight + (halfHeight - (count * GameEngine2.fontHeight >> 1));
        int x = 0;
        for (optionIndex = 0; optionIndex < count; optionIndex++) {
            displayText = options[optionIndex];
            x = GameEngine2.font.stringWidth(displayText);
            totalWidth += x;
            if (x > longest) {
                longest = x;
            }
        }
        // Options are left-aligned at halfWidth minus half the average width, or half the longest
        // when the average would overflow the screen. count must be above 0 for this division.
        int averageWidth = totalWidth / count;
        int columnX = halfWidth - (halfWidth + averageWidth / 2 > screenWidth ?
                longest : averageWidth) / 2;

        // The caption sits two rows above the first option and is skipped when it would overlap
        // the title image.
        if (currentY - 2 * GameEngine2.fontHeight > 24 + titleImage.getHeight() / 2) {
            GameEngine2.drawCenteredShadowText(caption, currentY -
                    2 * GameEngine2.fontHeight, textColor,
                    dimTextColor);
        }

        for (optionIndex = 0; optionIndex < count; optionIndex++) {
            displayText = options[optionIndex];
            // The selected row uses textColor, with the cursor image 8 pixels to its left and
            // vertically centred; the other rows use highlightColor.
            if (selectedIndex == optionIndex + 1) {
                GameEngine2.drawShadowTextAt(displayText, columnX,
                        currentY, textColor, dimTextColor);
                GameEngine2.drawImage(cursorImage, columnX - 8,
                        currentY + GameEngine2.fontHeight / 2, 1 | 2);
            } else {
                GameEngine2.drawShadowTextAt(displayText, columnX, currentY,
                        highlightColor, dimTextColor);
            }
            currentY += GameEngine2.fontHeight;
        }
    }
}
