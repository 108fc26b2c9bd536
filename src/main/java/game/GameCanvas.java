/*
 * Runs the whole game on one full-screen canvas. A background thread repaints in a loop, and each
 * paint dispatches on the integer state to do one of several jobs: load resources one step at a
 * time, show the menu, a text page, the options overlay or the level intro, play one frame, or
 * show an end screen. Key handlers only change state and the shared static fields, and the next
 * paint acts on them. Play frames are drawn into an off-screen 111x90 image that is then drawn to
 * the screen with a vertical offset. Level events come from l.bin into levelFlags, indexed by
 * tick, or in Xtreme mode from a random pattern generator. Sprites are read in a fixed order from
 * two bundled binaries, so the order of the readSprite calls must match the files.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field and method is static, so all instances share one set of game state. The
 * constructor makes this canvas current and starts the thread whose run loop drives every repaint.
 */
class GameCanvas extends FullCanvas
    implements Runnable {
    /**
     * Reassigned at the start of each paint. The static drawing helpers draw through it, so they
     * draw to the screen only while a paint is in progress.
     */
    static Graphics gfx;
    static Sprite background = new Sprite();
    static Sprite bonusIcon = new Sprite();
    static Sprite optionsPanel = new Sprite();
    static Sprite optionsLabel = new Sprite();
    static Sprite optionsSelect = new Sprite();
    static Sprite bannerSprite = new Sprite();
    static Sprite titleSprite = new Sprite();
    static Sprite trackA = new Sprite();
    static Sprite trackB = new Sprite();
    static Sprite trackC = new Sprite();
    static Sprite trackD = new Sprite();
    static Sprite trackE = new Sprite();
    static Sprite frameSprite = new Sprite();
    static Sprite overlay = new Sprite();
    static Sprite blinkA = new Sprite();
    static Sprite blinkB = new Sprite();
    static Sprite blinkC = new Sprite();
    static Sprite alertSprite = new Sprite();
    static Sprite cursorSprite = new Sprite();
    static Sprite statusSprite = new Sprite();
    static Sprite crystalLeft0 = new Sprite();
    static Sprite crystalLeft1 = new Sprite();
    static Sprite crystalLeft2 = new Sprite();
    static Sprite tunnelLeft0 = new Sprite();
    static Sprite tunnelLeft1 = new Sprite();
    static Sprite tunnelLeft2 = new Sprite();
    static Sprite crystalRight0 = new Sprite();
    static Sprite crystalRight1 = new Sprite();
    static Sprite crystalRight2 = new Sprite();
    static Sprite tunnelRight0 = new Sprite();
    static Sprite tunnelRight1 = new Sprite();
    static Sprite tunnelRight2 = new Sprite();
    static Sprite groundBar = new Sprite();
    static Sprite hudTop = new Sprite();
    static Sprite hudLeft = new Sprite();
    static Sprite hudRight = new Sprite();
    static Sprite hudEdge = new Sprite();
    static Sprite wallLeft = new Sprite();
    static Sprite wallRight = new Sprite();
    static Sprite edgeSprite = new Sprite();
    static Sprite explosionSprite = new Sprite();
    /**
     * Four sprites for the left side. Index 3 is the resting sprite shown during play, and indices
     * 0 to 2 are the frames that updateLeftDoor steps through after a crystal is taken on the
     * left.
     */
    static Sprite[] leftDoors;
    /**
     * Same layout as leftDoors, for the right side. Index 3 rests at x 54, and updateRightDoor
     * animates indices 0 to 2.
     */
    static Sprite[] rightDoors;
    static Sprite playerSprite = new Sprite();
    static Sprite leftSignal = new Sprite();
    static Sprite rightSignal = new Sprite();
    /**
     * drawMessageBox raises it to at most 2, and keyPressed checks a key in state 18 only when it
     * is above 1. applyEvent resets it to 0, so at least two message-box paints must happen before
     * a key can clear a prompt.
     */
    static byte keyCounter;
    static boolean turnMissed;
    /**
     * Set by applyEvent code 6 through startLeftSpecial, and cleared when updateFrame ends the
     * sequence at step 9 or ends the life at step 6. While it is true, jumping and ducking are
     * blocked.
     */
    static boolean leftSpecial;
    static boolean rightSpecial;
    /**
     * Step counter shared by the left and right special sequences in updateFrame. It goes up by
     * one per frame only while flashTimer is 0, so a hit flash pauses the sequence.
     */
    static byte specialStep;
    /**
     * Number of paints left in state 7 that show the death frame. handleLevelEnd sets it to 5, and
     * a soft key in state 7 sets it to 0 to skip the rest.
     */
    static byte messageTimer = 0;
    /**
     * Index into levelFlags for the current frame. updateGame adds one per frame except in Xtreme
     * mode, and updateDeathAnimation rewinds it by up to 8 after a lost life.
     */
    static int tick;
    static BirdAnimation birdAnim;
    static SignalAnimation signalLeft;
    static SignalAnimation signalRight;
    static DogAnimation dogAnim;
    static JumpAnimation jumpAnim;
    static CarAnimation carAnim;
    static LampAnimation lampAnim;
    static FlagAnimation flagAnim;
    /**
     * True when the player pressed the right key for an obstacle that is already approaching.
     * While it is true, updateGame skips every collision check until some actor passes step 4, and
     * then clears it. The specials also read it at step 5 to decide whether the turn was made.
     */
    static boolean hitPending;
    /**
     * Set to 3 by a collision. drawFlash counts it down to 0 over three paints in state 30, and
     * drawRailAnimation and the specials do not advance while it is above 0.
     */
    static byte flashTimer;
    /**
     * Loop condition of run. Once it is false the loop ends and the midlet is destroyed, so
     * setting it in any handler quits the game.
     */
    static boolean running = true;
    /**
     * Together with ducking, marks an active jump or duck. updateMovement steps through actionStep
     * 0 to 3 and clears the flag at step 3. keyPressed allows a new jump or duck only when both
     * are false.
     */
    static boolean jumping;
    static boolean ducking;
    /**
     * Step of the current jump or duck, from 0 to 3. It is advanced after each updateMovement call
     * while the move is still active.
     */
    static int actionStep;
    /**
     * Milliseconds per frame. In state 1, run waits until frameDelay + 95 ms after frameStart. In
     * other states, and while options are open, it sleeps frameDelay. Hits add 160, and updateGame
     * takes 40 per frame while it is above 50.
     */
    static int frameDelay;
    /**
     * Crystals collected in this run. It feeds the score as crystals * 100 and decides the perfect
     * bonus against crystalGoal.
     */
    static short crystals;
    /**
     * Remaining lives. handleLevelEnd takes one while more than one remains, and otherwise goes to
     * game over. Code that sets it to 0 before calling handleLevelEnd forces game over.
     */
    static short lives;
    /**
     * Copy of lives taken at the start of each updateGame call. Xtreme scoring in keyPressed uses
     * it, so the value it scores is the one from before the frame that ended the run.
     */
    static short savedLives;
    /**
     * Crystals toward the next extra life. updateGame resets it to 0 and adds a life each time it
     * reaches 4.
     */
    static byte crystalCount = 0;
    static Random random;
    static int randomValue;
    /**
     * Start of the current one-second window. showLevelIntro and checkIdleTimeout compare the
     * clock against it to count idleSeconds.
     */
    static long lastTick = System.currentTimeMillis();
    /**
     * Frames since the last periodic speed-up. When it reaches 20, frameDelay drops by 40 if it is
     * at least 60. A hit resets it to 0.
     */
    static int frameCount = 0;
    static boolean soundEnabled = true;
    static boolean vibrateOn = false;
    /**
     * Set by hideNotify and suspend, and cleared by showNotify and onResume. While it is true, run
     * stops repainting but keeps looping.
     */
    static boolean hidden = false;
    /**
     * Vertical displacement of the current move: +9, +17, +9 for a jump and -5, -8, -5 for a duck,
     * back to 0 on the last step.
     */
    static int moveOffset = 0;
    static int score;
    /**
     * Selects what renderState draws and how keyPressed reacts. It starts at 8, so the first
     * paints run loadNextStage. 1 is the play state that runs updateGame.
     */
    static int state = 8;
    /**
     * State to return to after a text page opened from the options menu. keyPressed restores it,
     * together with savedMenuReady, once returnPending is set.
     */
    static int savedState = 0;
    static byte selectedIndex;
    /**
     * Highscore page shown in state 4. Keys cycle it through 0 to 10 with wrap-around, and each
     * change redraws the table.
     */
    static byte levelIndex;
    /**
     * Set to true by resetState. Any hit or lost life clears it, and at level end it is kept only
     * if crystals reached crystalGoal. Xtreme play clears it at once.
     */
    static boolean perfectBonus;
    /**
     * Crystals needed for the perfect bonus, read from the level's header in l.bin.
     */
    static int crystalGoal;
    /**
     * Number of ticks in the level. When tick reaches it, the level is complete. Xtreme sets 400,
     * but tick stays at 0 there, so only a lost run ends it.
     */
    static int totalTicks;
    /**
     * Next step of the left door sequence, from 0 to 5. After step 5, updateLeftDoor resets it to
     * 0 and shows the resting sprite again.
     */
    static int leftDoorStep;
    static boolean leftDoorOpening;
    static int rightDoorStep;
    static boolean rightDoorOpening;
    /**
     * Set by startBonus near the end of a level. While it is true, drawRailAnimation draws the
     * crystal and tunnel frames, and jumping and ducking are blocked.
     */
    static boolean bonusActive;
    static int bonusStep;
    /**
     * One event code per tick, 400 entries, filled by loadLevelEvents and read by updateGame with
     * tick as the index. A tick value of 400 or more in l.bin, or totalTicks above 400, goes past
     * its end.
     */
    static byte[] levelFlags;
    /**
     * Set when the jump actor collides. While the death frame is shown, the overlay sprite is
     * drawn over it.
     */
    static boolean obstacleHit;
    static int spare;
    /**
     * True during endless Xtreme play. Events then come from nextSpecial instead of levelFlags,
     * tick is frozen, and game over goes to scoring in keyPressed.
     */
    static boolean xtremeMode;
    /**
     * Gates drawAnimatedSprite. The specials turn it off during the turn and on again when they
     * finish.
     */
    static boolean animating;
    /**
     * Vertical offset between buffer and screen. A sprite drawn into the buffer at y - yOffset
     * lands on screen at y, because the image is drawn at yOffset. With the resting value -17,
     * screen row 10 is buffer row 27. At the top of a jump it is 0.
     */
    static int yOffset;
    static int blinkX;
    /**
     * Selects blinkA, blinkB or blinkC. drawAnimatedSprite wraps values above 2 to 0 before
     * drawing and adds one after, so between frames it reads 3 every third frame, which is the
     * value the bonus start in updateGame waits for.
     */
    static int blinkFrame;
    /**
     * Flipped on every frame of the last four ticks, so the "Level complete" box is drawn on every
     * other frame.
     */
    static boolean blinkOn = true;
    /**
     * Stream that readSprite reads from. It must be open on big1.bin or big2.bin whenever
     * readSprite is called, and it is null after loading ends.
     */
    static DataInputStream resourceStream;
    /**
     * While it is true, every key goes to handleKeyAction and the states 0, 1, 6 and 9 paint the
     * options menu instead of their own screen.
     */
    static boolean optionsOpen = false;
    /**
     * Whether the soft keys may open the options menu. It is also the value restored by the return
     * from a text page.
     */
    static boolean menuReady = false;
    /**
     * True while keyPressed runs. run skips repaint during that time, so a paint cannot run in the
     * middle of a key handler.
     */
    static boolean handlingKey = false;
    /**
     * Width in pixels of the loading bar fill. It grows by 2 per stage from 1 and stops at 45,
     * which it reaches after 22 stages, inside the 49-pixel white area.
     */
    static byte loadProgress = 1;
    /**
     * frameDelay saved when the options menu, a prompt or a hit flash replaces it. The matching
     * exit restores it.
     */
    static int savedDelay;
    static final String resourcePath = "/a/res/";
    static boolean savedMenuReady;
    /**
     * Set by handleBack in state 12. The end of keyPressed then restores savedState and
     * savedMenuReady.
     */
    static boolean returnPending;
    /**
     * Seconds counted in the current intro or score screen. Timed events key off its value: a
     * level advance at 0, an auto-start after more than 3 on the intro, and an exit after more
     * than 2 on the score screen.
     */
    static byte idleSeconds = 0;
    static boolean idleActive = false;
    /**
     * Together with flashCounter, blinks the crystal counter for 8 frames after a crystal. It is
     * shown when flashCounter % 4 is below 2, and shown again when the count reaches 0.
     */
    static boolean showCrystals = true;
    static byte flashCounter = 0;
    /**
     * Same blink for the lives counter, driven by livesFlash after an extra life.
     */
    static boolean showLives = true;
    static byte livesFlash = 0;
    /**
     * True while the level intro lets the player choose a level with keys. startStage clears it,
     * and restartLevel sets it again.
     */
    static boolean firstLoad = true;
    /**
     * Set by a key on the intro when firstLoad is false. showLevelIntro starts the level at the
     * next one-second check.
     */
    static boolean loadReady = false;
    static byte loadBarY = 44;
    /**
     * Counts idle menu paints 0, 1, 2. bonusIcon is drawn only on the paint that finds it above 1,
     * so the icon blinks once every three paints.
     */
    static byte messageDelay;
    /**
     * Result of the signal actors' advance this frame. It is fatal only on the levels with
     * selected 4, 5 or 7, and in special stages.
     */
    static boolean crystalMissed = false;
    /**
     * Cause of the last death, used by showGameOver to pick the message. Codes 3 and 6 share a
     * message, and 0 gives a box with only "GAME OVER".
     */
    static byte deathType;
    /**
     * True for selected 8 and 9 and for Xtreme. In these stages most collisions and a missed turn
     * cost all lives at once.
     */
    static boolean specialStage;
    /**
     * Event the Xtreme generator emits this frame, or 0. updateGame reads it in place of
     * levelFlags[tick].
     */
    static byte nextSpecial;
    static byte nextPattern;
    /**
     * Frames until the Xtreme generator emits the next event. It is set from obstacleWeight, or to
     * 10 after a special.
     */
    static byte patternCountdown;
    /**
     * Last pattern number picked, 0 to 10. updateObstacles uses it to reject a repeat or a pattern
     * that maps to the same event.
     */
    static int lastPattern;
    static final byte explosionOffsets[][] = {
        { 40, 25 }, { 40, 20 }, { 32, 10 }, { 24, 5 }, { 8, 0 }};
    /**
     * Bitmap font. Glyphs are stacked vertically, width pixels wide and 7 rows each, so glyph g
     * starts at pixel offset g * width * 7.
     */
    static Sprite fontSprite;
    /**
     * Page of the current text shown by drawScene. scrollUp and scrollDown keep it between 0 and
     * trackLength - 1.
     */
    static int trackIndex;
    
    /**
     * Number of pages in the loaded text, read from the first byte of trackData.
     */
    public static byte pageCount;
    public static byte trackCount;
    /**
     * Byte offset of each text's record in resource h, counted from the start of the file. It is
     * filled by loadTrackTable and indexed by currentTrack.
     */
    public static short[] trackRecordOffsets;
    /**
     * Start of each page within trackData. Each page begins with its line count.
     */
    public static short[] trackOffsets = new short[7];
    /**
     * Raw bytes of the text record in use, replaced by every setTrack call.
     */
    public static byte[] trackData = new byte[1100];
    public static byte currentTrack;
    public static byte trackLength;

	/**
	 * Replaced by the result of getBytes on every drawString call, so its 30-byte initial size
	 * does not limit string length.
	 */
	static byte[] textBytes = new byte[30];
    /**
     * explosionA plays the first phase of both specials. explosionB plays the second phase on the
     * left and explosionC on the right, and loadNextStage sets mirrored on A and flipped on C.
     */
    static Explosion explosionA;
    static Explosion explosionB;
    static Explosion explosionC;
    private static byte optionPage;
    private static byte optionIndex;
    /**
     * One row per options page. Each entry is an index into menuLabels and also the action code
     * that activateOption switches on. Entry 2 of page 0 is rewritten between 2 and 3 so the sound
     * label matches the current setting.
     */
    static byte[][] menuOptions = { {
        0, 8, 3, 9, 11, 13, 12
    }, {
        7, 10, 12, 11
    }, {
        1, 7, 10, 12
    }, {
        6 , 10, 12
    }};
    /**
     * Entry count of each menuOptions row. The wrap-around in selectNextOption, selectPrevOption
     * and drawOptionsMenu relies on it matching the row length.
     */
    static byte[] menuSizes = { 7, 4, 4, 3 };
    /**
     * Indexed by the action codes in menuOptions. For example code 9 shows "Highscores".
     */
    private static final String[] menuLabels = {
        "Arcade", "Start", "Sound is off", "Sound is on", 
        "Vibrator is off", "Vibrator is on", "Restart", "Resume", "Xtreme", "Highscores", 
        "Main menu", "Help", "Exit", "About"
    };
    /**
     * Prompt waiting for a key in state 18, or 0. Values 1 to 6 select both the prompt text in
     * drawMessageBox and the key that keyPressed accepts.
     */
    static byte pendingEvent;
    /**
     * Alternates on every message-box paint, between filling the highlighted key area and drawing
     * the prompt text, so the prompt blinks.
     */
    static boolean optionsRedraw;
    /**
     * DirectGraphics view of the screen Graphics. It is refreshed in paint and used by drawText
     * and drawAllSprites.
     */
    static DirectGraphics directGfx;
    /**
     * Used only to obtain a Class for getResourceAsStream.
     */
    static Object owner = new Object();
    /**
     * Together with buffer, draws into frameImage. All play-frame sprites go there before
     * drawAllSprites copies the image to the screen.
     */
    static DirectGraphics bufferDirect;
    static Graphics buffer;
    /**
     * Off-screen 111x90 frame, created in the last loading stage. It is wider and taller than the
     * drawn area, so drawing it at x -15 and shifted by yOffset leaves room for the sideways shake
     * and the vertical moves.
     */
    static Image frameImage;
    /**
     * Next stage for loadNextStage. It is advanced before the stage runs, so a stage that returns
     * early still leaves the next stage ready.
     */
    static int loadStep = 0;
    static int tempA;
    static int tempB;
    /**
     * Sound data played on a lost life, with gameOverSound for game over. Both are loaded in stage
     * 23.
     */
    static byte[] loseSound;
    static byte[] gameOverSound;
    static String tempString;
    static String gameId = "GameRR45";
    static String testId = "test853";
    static int placeholder = 0;
    static String tempS1;
    static String tempS2;
    static String tempS3;
    /**
     * Set at the start of each updateGame call. run measures the remaining wait of the frame from
     * it.
     */
    static long frameStart;
    static long frameEnd;
    static long waitTime;
    static long waitStart;
    static long waitNow;
    /**
     * Number of 60 ms slowdowns applied in special steps 1 to 4. At step 5, after a correct key,
     * frameDelay is reduced by 20 per slowdown.
     */
    static int speedBonus = 0;
    static int rank;
    static String lastError;

    /**
     * The thread starts right after the canvas is shown. Its first paints run loadNextStage
     * because state starts at 8.
     */
    public GameCanvas() {
        try {
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
            new Thread(this).start();
        } catch(Exception exception) {
            System.out.println("Error -> " + exception);
        }
    }

    /**
     * Builds a number from the decimal digits alone and ignores every other character, so "a1b2"
     * gives 12. It returns 0 for null or a string without digits. More than 18 digits can overflow
     * and wrap under Java long arithmetic.
     */
    static long parseDigits(String s) {
        long l = 0L;
        if(s == null)
            return 0L;
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) >= '0' && s.charAt(i) <= '9')
                l = l * 10L + (byte)(s.charAt(i) - 48);

        return l;
    }

    // Loads the resources one step per call, drawing the loading bar in between.
    public static void loadNextStage() {
        try {
            // loadStep is incremented before the case runs, so each paint in state 8 performs
            // exactly one stage and the next paint performs the next one.
            switch(loadStep++) {
            case 0: // '\0'
                selectedIndex = 0;
                levelIndex = 0;
                frameDelay = 0;
                // Sprites are read in the order they appear in big1.bin. Adding, removing or
                // reordering a readSprite call shifts every later sprite.
                resourceStream = new DataInputStream(owner.getClass().getResourceAsStream("/a/res/big1.bin"));
                readSprite(background);
                // The background is drawn at once, so the loading bar of this and every later
                // stage appears over it.
                background.drawAt(0, 0, 0);
                loadFontSprite();
                break;

            case 1: // '\001'
                random = new Random();
                Runtime.getRuntime().gc();
                Game.initialize();
                readSprite(overlay);
                break;

            case 2: // '\002'
                readSprite(statusSprite);
                readSprite(alertSprite);
                readSprite(cursorSprite);
                break;

            case 3: // '\003'
                explosionA = new Explosion();
                break;

            case 4: // '\004'
                explosionA.load();
                explosionA.mirrored = true;
                explosionB = new Explosion();
                break;

            case 5: // '\005'
                explosionB.load();
                explosionC = new Explosion();
                break;

            case 6: // '\006'
                explosionC.flipped = true;
                readSprite(hudTop);
                readSprite(hudLeft);
                readSprite(hudRight);
                readSprite(hudEdge);
                readSprite(wallLeft);
                readSprite(wallRight);
                readSprite(edgeSprite);
                // If the record store cannot be set up, the space message is shown and the state
                // becomes 31. A key then sets the state back to 8, and because loadStep has
                // already advanced, loading continues at stage 7.
                if(!initRecordStore()) {
                    showNotEnoughSpace();
                    state = 31;
                    return;
                }
                break;

            case 7: // '\007'
                readSprite(blinkA);
                readSprite(blinkB);
                break;

            case 8: // '\b'
                readSprite(blinkC);
                resourceStream.close();
                resourceStream = null;
                // The first binary is finished. The same stream field now reads big2.bin, starting
                // with frameSprite.
                resourceStream = new DataInputStream(owner.getClass().getResourceAsStream("/a/res/big2.bin"));
                readSprite(frameSprite);
                break;

            case 9: // '\t'
                readSprite(bannerSprite);
                readSprite(titleSprite);
                readSprite(trackA);
                readSprite(trackB);
                readSprite(trackC);
                readSprite(trackD);
                readSprite(trackE);
                break;

            case 10: // '\n'
                readSprite(crystalLeft0);
                readSprite(crystalLeft1);
                readSprite(crystalLeft2);
                readSprite(tunnelLeft0);
                readSprite(tunnelLeft1);
                readSprite(tunnelLeft2);
                break;

            case 11: // '\013'
                readSprite(crystalRight0);
                readSprite(crystalRight1);
                readSprite(crystalRight2);
                readSprite(tunnelRight0);
                readSprite(tunnelRight1);
                readSprite(tunnelRight2);
                readSprite(leftSignal);
                readSprite(rightSignal);
                readSprite(groundBar);
                break;

            case 12: // '\f'
                Game.loadMusic();
                break;

            case 13: // '\r'
                jumpAnim = new JumpAnimation();
                birdAnim = new BirdAnimation();
                break;

            case 14: // '\016'
                signalLeft = new SignalAnimation();
                signalLeft.side = 1;
                signalRight = new SignalAnimation();
                signalRight.side = 2;
                SignalAnimation.loadSprites();
                dogAnim = new DogAnimation();
                break;

            case 15: // '\017'
                flagAnim = new FlagAnimation();
                carAnim = new CarAnimation();
                break;

            case 16: // '\020'
                lampAnim = new LampAnimation();
                readSprite(playerSprite);
                // Resting position of the player. resetTracks and the jump and duck code return it
                // to (0, 56).
                playerSprite.setPosition(0, 56);
                break;

            case 17: // '\021'
                leftDoors = new Sprite[4];
                for(int i = 0; i < 4; i++)
                    leftDoors[i] = new Sprite();

                readSprite(leftDoors[0]);
                break;

            case 18: // '\022'
                readSprite(leftDoors[1]);
                readSprite(leftDoors[2]);
                break;

            case 19: // '\023'
                readSprite(leftDoors[3]);
                // Resting position of the left door sprite. updateMovement and the per-frame shake
                // in updateGame move it relative to (20, 54).
                leftDoors[3].setPosition(20, 54);
                leftDoorStep = 0;
                leftDoorOpening = false;
                break;

            case 20: // '\024'
                rightDoors = new Sprite[4];
                for(int j = 0; j < 4; j++)
                    rightDoors[j] = new Sprite();

                readSprite(rightDoors[0]);
                break;

            case 21: // '\025'
                readSprite(rightDoors[1]);
                readSprite(rightDoors[2]);
                break;

            case 22: // '\026'
                readSprite(rightDoors[3]);
                rightDoors[3].setPosition(54, 54);
                rightDoorStep = 0;
                rightDoorOpening = false;
                readSprite(bonusIcon);
                readSprite(optionsPanel);
                readSprite(optionsLabel);
                readSprite(optionsSelect);
                readSprite(explosionSprite);
                break;

            case 23: // '\027'
                resourceStream.close();
                resourceStream = null;
                System.gc();
                // Must exist before loadLevelEvents or clearLevelFlags runs. Its 400 entries cap
                // the tick range of a level.
                levelFlags = new byte[400];
                // loadTrackTable must run before any setTrack call, because loadTrackData indexes
                // trackRecordOffsets by the track number.
                loadTrackTable();
                // 66 score entries. updateGame writes perfect flags at index 56 and onward.
                Game.scores = new short[66];
                Game.loadScores();
                Game.restoreState();
                loseSound = Game.loadResource("/a/res/LOSE.nok");
                gameOverSound = Game.loadResource("/a/res/GAMEOVER.nok");
                break;

            case 24: // '\030'
                // The frame buffer is created last, so nothing draws into it during loading.
                frameImage = Image.createImage(111, 90);
                buffer = frameImage.getGraphics();
                bufferDirect = DirectUtils.getDirectGraphics(buffer);
                Game.playSound(Game.soundData[0]);
                // resetToMenu moves to state 0, so this is the last stage. The return skips
                // drawLoadingBar, because the menu screen has replaced the loading screen.
                resetToMenu();
                DeviceControl.stopVibra();
                return;

            default:
                break;
            }
            drawLoadingBar();
        } catch(Exception exception) {
            System.out.println("Load Test Screen Exception: " + exception);
        }
    }

    public static void loadFontSprite() {
        fontSprite = new Sprite();
        readSprite(fontSprite);
    }

    // Draws the given bytes with the bitmap font, 4 pixels per character.
    public static void drawText(byte text[], int offset, int length, int x, int y) {
        // Each byte is mapped to a glyph. Digits map to glyphs 0 to 9, A to Z to 10 to 35, and the
        // listed punctuation to fixed slots. For example 'B' (66) becomes glyph 11. A byte that
        // matches none of them, such as a lowercase letter, is skipped but still takes up its
        // cell, because x comes from the position.
        for(int pos = offset; pos < offset + length; pos++) {
            int glyph = 0;
            if(text[pos] == 32)
                glyph = 36;
            else
            if(text[pos] == 46)
                glyph = 37;
            else
            if(text[pos] == 33)
                glyph = 39;
            else
            if(text[pos] == 63)
                glyph = 40;
            else
            if(text[pos] == 44)
                glyph = 41;
            else
            if(text[pos] == 39)
                glyph = 42;
            else
            if(text[pos] == 45)
                glyph = 43;
            else
            if(text[pos] == 58)
                glyph = 45;
            else
            if(text[pos] == 60)
                glyph = 46;
            else
            if(text[pos] == 62)
                glyph = 47;
            else
            if(text[pos] == 43)
                glyph = 48;
            else
            if(text[pos] <= 57)
                glyph = text[pos] - 48;
            else
            if(text[pos] >= 65 && text[pos] <= 90)
                glyph = (text[pos] - 65) + 10;
            else
                continue;
            // Draws an 8x7 glyph cell from the font's 1-bit pixels, 4 pixels to the right of the
            // previous cell, so neighbouring cells overlap by 4 pixels.
            directGfx.drawPixels(fontSprite.pixels, fontSprite.palette, glyph * fontSprite.width * 7, fontSprite.width, x + (pos - offset) * 4, y, 8, 7, 0, DirectGraphics.TYPE_BYTE_1_GRAY);
        }

    }

    public static final void loadTrackTable() {
        try {
            // Resource h starts with one count byte, then one big-endian 16-bit record offset per
            // text. For example bytes 0x01 0x2C give 300.
            InputStream inputstream = owner.getClass().getResourceAsStream("/a/res/h");
            trackCount = (byte)inputstream.read();
            trackRecordOffsets = new short[trackCount];
            for(int j = 0; j < trackCount; j++)
                trackRecordOffsets[j] = (short)(((inputstream.read() & 0xff) << 8) + (inputstream.read() & 0xff));

            inputstream.close();
            inputstream = null;
        } catch(Exception exception) {
            // On failure the table may be null or partly filled. A later loadTrackData then fails,
            // and its exception is swallowed.
            System.out.println("e5");
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Loads the text record selected by currentTrack into trackData and fills pageCount and
     * trackOffsets. Any exception is swallowed and leaves these arrays as far as they were
     * written, so setTrack can end up with the previous text's page count.
     */
    static void loadTrackData() {
        try {
            DataInputStream inputstream = new DataInputStream(owner.getClass().getResourceAsStream("/a/res/h"));
            // The skip is counted from the start of the file, header included. Each record starts
            // with a 16-bit length, then a page count, then one 16-bit offset per page into
            // trackData.
            inputstream.skip(trackRecordOffsets[currentTrack]);
            // Record length, big-endian. For example bytes 0x01 0x04 give 260 bytes to read.
            int i = ((inputstream.read() & 0xff) << 8) + (inputstream.read() & 0xff);
            // trackData holds 1100 bytes, and trackOffsets holds at most 7 page offsets, so a
            // longer record or more pages would overflow them.
            inputstream.readFully(trackData, 0, i);
            inputstream.close();
            inputstream = null;
            System.gc();
            int j = 0;
            // The first byte of the record is the page count. Each page offset that follows is 2
            // bytes.
            pageCount = trackData[j++];
            for(int k = 0; k < pageCount; k++) {
                // The offsets count from the start of trackData, count byte included. drawScene
                // reads each page straight from these positions.
                trackOffsets[k] = (short)(((trackData[j] & 0xff) << 8) + (trackData[j + 1] & 0xff));
                j += 2;
            }

        } catch(Exception exception) { }
    }


    /**
     * getBytes uses the platform default encoding while the length comes from the String. The two
     * counts agree only for single-byte text such as the ASCII that drawText can render.
     */
    static void drawString(String s, int x, int y) {
    	textBytes = s.getBytes();
        drawText(textBytes, 0, s.length(), x, y);
    }

    /**
     * Draws the current page of the loaded text. Texts 3 to 19 go in a 20-pixel strip at the
     * bottom over the stage art, text 12 shows the banner only, and all others fill the board
     * frame.
     */
    static void drawScene() {
        int x = 0;
        int y = 0;
        if(currentTrack >= 3 && currentTrack <= 19) {
            if(currentTrack == 12) {
                bannerSprite.drawAt(0, 0, 0);
                return;
            }
            x = 7;
            y = 47;
            gfx.setColor(1);
            gfx.fillRect(0, 44, 101, 20);
            drawStageSprite();
            drawBottomBar();
        } else {
            x = 10;
            y = 8;
            drawBoard();
        }
        // A page is a line count followed by length-prefixed lines, each drawn 7 pixels below the
        // one before. For example bytes 2, 3 'A' 'B' 'C', 0 draw "ABC" and leave the second line
        // blank.
        int pos = trackOffsets[trackIndex];
        byte lineCount = trackData[pos++];
        for(int line = 0; line < lineCount; line++) {
            short length = (short)(trackData[pos++] & 0xff);
            // A zero-length line adds no bytes, so pos already points at the next line's length
            // byte.
            if(length != 0) {
                drawText(trackData, pos, length, x, y + line * 7);
                pos += length;
            }
        }

    }

    /**
     * Loads a text and rewinds to its first page. Callers must call drawScene afterwards to show
     * it.
     */
    static void setTrack(byte track) {
        currentTrack = track;
        loadTrackData();
        trackLength = pageCount;
        trackIndex = 0;
    }

    /**
     * Clamps at the first page and redraws only when the page actually changed.
     */
    static void scrollUp() {
        if(--trackIndex < 0) {
            trackIndex = 0;
        } else {
            drawScene();
        }
    }

    /**
     * Clamps at the last page, trackLength - 1, and redraws only on a change. keyPressed calls
     * handleBack instead when the page is already the last.
     */
    static void scrollDown() {
        if(++trackIndex >= trackLength) {
            trackIndex = trackLength - 1;
        } else {
            drawScene();
        }
    }

    /**
     * Reads one sprite from resourceStream: a 5-byte header with little-endian width, then height,
     * then a flag; then width * height / 8 bytes of 1-bit pixels; then, if the flag is 1, a mask
     * of the same size. Any exception is printed, and the sprite keeps whatever fields had been
     * set.
     */
    public static void readSprite(Sprite sprite) {
        try {
            byte header[] = new byte[5];
            if(sprite == null)
                sprite = new Sprite();
            resourceStream.readFully(header);
            int widthLow = header[0];
            int widthHigh = header[1];
            int heightLow = header[2];
            int heightHigh = header[3];
            // Java bytes are signed, so adding 256 turns, for example, -96 (0xA0) into 160 before
            // the two halves are combined.
            if(widthLow < 0)
                widthLow += 256;
            if(widthHigh < 0)
                widthHigh += 256;
            if(heightLow < 0)
                heightLow += 256;
            if(heightHigh < 0)
                heightHigh += 256;
            // Little-endian: bytes 0x60 0x00 give a width of 96.
            sprite.width = widthHigh << 8 | widthLow;
            sprite.height = heightHigh << 8 | heightLow;
            sprite.frameY = sprite.width * sprite.height;
            // One bit per pixel, so a 96x65 sprite takes 780 bytes. A pixel count that is not a
            // multiple of 8 is truncated.
            int size = (sprite.width * sprite.height) >> 3;
            sprite.pixels = new byte[size];
            resourceStream.readFully(sprite.pixels);
            if(header[4] == 1) {
                sprite.palette = new byte[size];
                resourceStream.readFully(sprite.palette);
            }
            header = null;
            System.gc();
        } catch(Exception exception) {
            System.out.println("\" Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + exception);
        }
    }

    /**
     * File l.bin holds one 8-byte header per level: a 16-bit entry count, a 16-bit tick total and
     * a 16-bit crystal goal (all little-endian), plus two bytes that are not used here. Each
     * header is followed by count three-byte entries. Only the given level's entries are loaded, and
     * earlier levels are skipped.
     */
    static void loadLevelEvents(int level) {
        try {
            DataInputStream inputstream = new DataInputStream(owner.getClass().getResourceAsStream("/a/res/l.bin"));
            byte header[] = new byte[8];
            byte tickBytes[] = new byte[2];
            byte event[] = new byte[1];
            // Reads headers for levels 1 to level in order. Level 0 reads nothing and leaves
            // totalTicks and crystalGoal unchanged.
            for(int j = 0; j < level; j++) {
                inputstream.readFully(header);
                int countLow = header[0];
                int countHigh = header[1];
                int ticksLow = header[4];
                int ticksHigh = header[5];
                int goalLow = header[6];
                int goalHigh = header[7];
                if(countLow < 0)
                    countLow += 256;
                if(countHigh < 0)
                    countHigh += 256;
                if(ticksLow < 0)
                    ticksLow += 256;
                if(ticksHigh < 0)
                    ticksHigh += 256;
                if(goalLow < 0)
                    goalLow += 256;
                if(goalHigh < 0)
                    goalHigh += 256;
                int entryCount = countHigh << 8 | countLow;
                // totalTicks and crystalGoal are overwritten for every header read. This leaves
                // the values of the given level, which is the last one read.
                totalTicks = ticksHigh << 8 | ticksLow;
                crystalGoal = goalHigh << 8 | goalLow;
                // Only the last header's entries are decoded. Each entry is a little-endian tick
                // followed by one event byte.
                if(j == level - 1) {
                    for(int entry = 0; entry < entryCount; entry++) {
                        inputstream.readFully(tickBytes);
                        int tickLow = tickBytes[0];
                        int tickHigh = tickBytes[1];
                        if(tickLow < 0)
                            tickLow += 256;
                        if(tickHigh < 0)
                            tickHigh += 256;
                        int eventTick = tickHigh << 8 | tickLow;
                        inputstream.read(event);
                        // Later entries for the same tick overwrite earlier ones. A tick of 400 or
                        // more indexes past levelFlags and ends the load through the swallowed
                        // exception.
                        levelFlags[eventTick] = event[0];
                    }

                } else {
                    // Skips the entries of an earlier level, three bytes each. For level 3, the
                    // entries of levels 1 and 2 are skipped.
                    inputstream.skip(entryCount * 3);
                }
            }

            inputstream.close();
            inputstream = null;
            header = null;
            tickBytes = null;
            event = null;
            System.gc();
        } catch(Exception exception) { }
    }

    /**
     * Draws the game-over screen over frameSprite. deathType picks two text lines and their x
     * positions, which are fixed per message.
     */
    static void showGameOver() {
        String s = "";
        String s1 = "";
        int i = 0;
        int j = 0;
        frameSprite.drawAt(0, 0, 0);
        if(obstacleHit)
            overlay.drawAt(45, 23, 0);
        switch(deathType) {
        case 1: // '\001'
            s = "You missed";
            s1 = "a crystal.";
            i = 20;
            j = 25;
            break;

        case 2: // '\002'
            s = "You hit";
            s1 = "a boulder.";
            i = 28;
            j = 25;
            break;

        case 3: // '\003'
        case 6: // '\006'
            s = "The ceiling";
            s1 = "collapsed.";
            i = 22;
            j = 25;
            break;

        case 4: // '\004'
            s = "The tunnel";
            s1 = "exploded.";
            i = 22;
            j = 26;
            break;

        case 5: // '\005'
            s = "You killed";
            s1 = "a poor girl.";
            i = 24;
            j = 22;
            break;

        case 7: // '\007'
            s = "Wrong";
            s1 = "way!";
            i = 32;
            j = 36;
            break;

        default:
            break;
        }
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Both sides are the same literal, and Java interns literals, so this holds only when no
        // case matched, as with deathType 0. That case draws the smaller box with "GAME OVER"
        // only.
        if(s == "" && s1 == "") {
            gfx.setColor(0xffffff);
            gfx.fillRect(19, 12, 61, 16);
            gfx.setColor(1);
            gfx.fillRect(20, 13, 59, 14);
            gfx.setColor(0xffffff);
        } else {
            gfx.setColor(0xffffff);
            gfx.fillRect(15, 12, 66, 43);
            gfx.setColor(1);
            gfx.fillRect(16, 13, 64, 41);
            gfx.setColor(0xffffff);
            gfx.drawString(s, i, 31, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(s1, j, 42, Graphics.TOP | Graphics.LEFT);
        }
        gfx.drawString("GAME OVER", 21, 16, Graphics.TOP | Graphics.LEFT);
        // The status sprite is left out in Xtreme, where any key goes to scoring instead of the
        // options menu.
        if(!xtremeMode)
            statusSprite.drawAt(88, 58, 0);
        s = null;
        s1 = null;
    }

    static void drawStageSprite() {
        // Picks the stage art from the 1-based level. Levels 3 and 9 use the art of the level
        // before for the texts 15 and 18, so for example level 3 with text 15 draws trackA and
        // otherwise trackB.
        switch(Game.selected + 1) {
        case 1: // '\001'
        case 2: // '\002'
            trackA.drawAt(0, 0, 0);
            break;

        case 3: // '\003'
            if(currentTrack == 15)
                trackA.drawAt(0, 0, 0);
            else
                trackB.drawAt(0, 0, 0);
            break;

        case 4: // '\004'
            trackB.drawAt(0, 0, 0);
            break;

        case 5: // '\005'
        case 6: // '\006'
            trackC.drawAt(0, 0, 0);
            break;

        case 7: // '\007'
        case 8: // '\b'
            trackD.drawAt(0, 0, 0);
            break;

        case 9: // '\t'
            if(currentTrack == 18)
                trackD.drawAt(0, 0, 0);
            else
                trackE.drawAt(0, 0, 0);
            break;

        case 10: // '\n'
            trackE.drawAt(0, 0, 0);
            break;

        default:
            break;
        }
    }

    static void drawBottomBar() {
        groundBar.drawAt(0, 44, 0);
    }

    static void drawBoard() {
        // Clears the board, then draws 15 wall segments on each side, 3 pixels apart from y 12 to
        // y 54, and the frame pieces around them.
        gfx.setColor(1);
        gfx.fillRect(0, 0, 96, 65);
        for(int i = 0; i < 15; i++)
            wallLeft.drawAt(0, 12 + i * 3, 0);

        for(int j = 0; j < 15; j++)
            wallRight.drawAt(92, 12 + j * 3, 0);

        hudTop.drawAt(0, 52, 0);
        hudLeft.drawAt(0, 1, 0);
        hudRight.drawAt(84, 52, 0);
        hudEdge.drawAt(84, 1, 0);
        edgeSprite.drawAt(16, 1, 0);
        edgeSprite.drawAt(16, 60, 0);
    }

    /**
     * Ignores pages outside 0 to 3. A valid page starts at its first entry and allows the soft
     * keys to open the menu.
     */
    static void setMenuPage(int page) {
        if(page < 0 || page > 3)
            return;
        optionPage = (byte)page;
        optionIndex = 0;
        menuReady = true;
    }

    /**
     * Wraps from the last entry to 0. For example on page 3, which has 3 entries, index 2 becomes
     * 0.
     */
    static void selectNextOption() {
        optionIndex++;
        if(optionIndex >= menuSizes[optionPage])
            optionIndex = 0;
    }

    /**
     * Wraps from 0 to the last entry of the current page.
     */
    static void selectPrevOption() {
        optionIndex--;
        if(optionIndex < 0)
            optionIndex = (byte)(menuSizes[optionPage] - 1);
    }

    static void drawOptionsMenu() {
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        gfx.setColor(0);
        gfx.drawRect(4, 5, 88, 54);
        gfx.drawRect(5, 6, 88, 54);
        gfx.setColor(0xffffff);
        gfx.fillRect(5, 6, 87, 53);
        gfx.setColor(0);
        gfx.drawString("Options", 6, 7, Graphics.TOP | Graphics.LEFT);
        gfx.drawLine(4, 19, 92, 19);
        // The entries above and below the highlight wrap the same way as the selection, so on a
        // page of 3 at index 0 the line above shows entry 2.
        int i = optionIndex - 1;
        int j = optionIndex + 1;
        if(i < 0)
            i = menuSizes[optionPage] - 1;
        if(j >= menuSizes[optionPage])
            j = 0;
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        gfx.drawString(menuLabels[menuOptions[optionPage][i]], 6, 21, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(menuLabels[menuOptions[optionPage][j]], 6, 47, Graphics.TOP | Graphics.LEFT);
        // Fills the highlight bar behind the selected entry and the soft-key box at the bottom
        // right. The following text is drawn in white on them.
        gfx.fillRect(5, 33, 87, 13);
        gfx.fillRect(57, 65, 44, 13);
        gfx.setColor(0xffffff);
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        gfx.drawString(menuLabels[menuOptions[optionPage][optionIndex]], 6, 34, Graphics.TOP | Graphics.LEFT);
        gfx.drawString("Select", 62, 66, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0);
    }

    static void activateOption() {
        // Restores the frame delay set to 0 when the menu opened. Cases that change screens then
        // set their own delay.
        frameDelay = savedDelay;
        switch(menuOptions[optionPage][optionIndex]) {
        case 0: // '\0'
            // Arcade: shows text 2 in state 13. A key on its last page goes to state 17 through
            // handleBack.
            drawLoadingScreen();
            frameDelay = 0;
            setTrack((byte)2);
            drawScene();
            menuReady = false;
            state = 13;
            lastTick = System.currentTimeMillis();
            break;

        case 1: // '\001'
            // Start: the levels with selected 2 and 4 to 9 show an intro text first through
            // startLevelSetup. The others go straight to the pre-level text.
            if(Game.selected == 2 || Game.selected == 4 || Game.selected == 5 || Game.selected == 6 || Game.selected == 7 || Game.selected == 8 || Game.selected == 9)
                startLevelSetup();
            else
                startLevelTransition();
            break;

        case 2: // '\002'
            soundEnabled = true;
            menuOptions[0][2] = 3;
            break;

        case 3: // '\003'
            soundEnabled = false;
            menuOptions[0][2] = 2;
            break;

        case 4: // '\004'
            vibrateOn = true;
            menuOptions[0][3] = 5;
            break;

        case 5: // '\005'
            vibrateOn = false;
            menuOptions[0][3] = 4;
            break;

        case 6: // '\006'
            startLevelTransition();
            break;

        case 8: // '\b'
            // Xtreme opens only when Game.count is at least 10. Otherwise text 20 is shown, with
            // the current state saved so the return from state 12 comes back here.
            if(Game.count >= 10) {
                xtremeMode = true;
                Game.selected = 10;
                startLevelTransition();
            } else {
                setTrack((byte)20);
                drawScene();
                savedState = state;
                savedMenuReady = menuReady;
                state = 11;
            }
            break;

        case 9: // '\t'
            openHighscores();
            break;

        case 10: // '\n'
            resetToMenu();
            DeviceControl.stopVibra();
            break;

        case 11: // '\013'
            // Help and About, text 0 and text 1, use the same save-and-return path as the locked
            // Xtreme text. State 11 becomes 12 on the next paint.
            setTrack((byte)0);
            drawScene();
            savedState = state;
            savedMenuReady = menuReady;
            state = 11;
            break;

        case 12: // '\f'
            // Clearing running ends the run loop and destroys the app.
            running = false;
            break;

        case 13: // '\r'
            setTrack((byte)1);
            drawScene();
            savedState = state;
            savedMenuReady = menuReady;
            state = 11;
            break;

        default:
            break;
        }
        DeviceControl.stopVibra();
        // The sound and vibrator toggles keep the menu open at the same entry, so the rewritten
        // label shows at once. Every other action closes the menu and resets the selection.
        if(menuOptions[optionPage][optionIndex] == 2 || menuOptions[optionPage][optionIndex] == 3 || menuOptions[optionPage][optionIndex] == 4 || menuOptions[optionPage][optionIndex] == 5)
            return;
        optionIndex = 0;
        optionsOpen = false;
    }

    /**
     * Returns to the idle menu (state 0) at a 250 ms frame delay, with every play sprite hidden
     * and options page 0 ready.
     */
    static void resetToMenu() {
        messageDelay = 0;
        frameDelay = 250;
        clearSprites();
        updateIdle();
        setMenuPage(0);
        state = 0;
    }

    static void enterState14() {
        drawScene();
        state = 14;
    }

    static void drawRailAnimation() {
        // While the end-of-level bonus runs, steps 0 to 2 draw the three crystal frames moving
        // outward. From step 3 on, the tunnel frames cycle by step % 3, so step 4 shows the second
        // tunnel frame.
        if(bonusActive) {
            if(bonusStep > 2) {
                switch(bonusStep % 3) {
                case 0: // '\0'
                    tunnelLeft0.drawToBuffer(8, 28 - yOffset, 0);
                    tunnelRight0.drawToBuffer(56, 28 - yOffset, 0);
                    break;

                case 1: // '\001'
                    tunnelLeft1.drawToBuffer(8, 28 - yOffset, 0);
                    tunnelRight1.drawToBuffer(56, 28 - yOffset, 0);
                    break;

                case 2: // '\002'
                    tunnelLeft2.drawToBuffer(8, 27 - yOffset, 0);
                    tunnelRight2.drawToBuffer(56, 28 - yOffset, 0);
                    break;

                default:
                    break;
                }
            } else {
                switch(bonusStep) {
                case 0: // '\0'
                    crystalLeft0.drawToBuffer(32, 34 - yOffset, 0);
                    crystalRight0.drawToBuffer(56, 34 - yOffset, 0);
                    break;

                case 1: // '\001'
                    crystalLeft1.drawToBuffer(16, 31 - yOffset, 0);
                    crystalRight1.drawToBuffer(56, 31 - yOffset, 0);
                    break;

                case 2: // '\002'
                    crystalLeft2.drawToBuffer(8, 29 - yOffset, 0);
                    crystalRight2.drawToBuffer(56, 29 - yOffset, 0);
                    break;

                default:
                    break;
                }
            }
            // Held during a hit flash, so the animation resumes where it paused.
            if(flashTimer == 0)
                bonusStep++;
        }
    }

    static void updateLeftDoor() {
        // Runs only after a left crystal key. Step 0 shows door 0, steps 1 to 3 move doors 1 and
        // 2, step 5 shows door 0 again, and the call after step 5 hides door 0 and shows the
        // resting sprite 3 again. keyPressed calls it once right away, so the first step appears
        // on the key press.
        if(leftDoorOpening)
            if(leftDoorStep > 5) {
                leftDoorOpening = false;
                leftDoorStep = 0;
                leftDoors[0].setVisible(false);
                leftDoors[3].setVisible(true);
            } else {
                switch(leftDoorStep) {
                case 0: // '\0'
                    leftDoors[0].setPosition(25, 55);
                    leftDoors[0].setVisible(true);
                    break;

                case 1: // '\001'
                    leftDoors[0].setVisible(false);
                    leftDoors[1].setPosition(8, 24);
                    leftDoors[1].setVisible(true);
                    break;

                case 2: // '\002'
                    leftDoors[1].setPosition(16, 35);
                    break;

                case 3: // '\003'
                    leftDoors[1].setVisible(false);
                    leftDoors[2].setPosition(28, 46);
                    leftDoors[2].setVisible(true);
                    break;

                case 4: // '\004'
                    leftDoors[2].setVisible(false);
                    break;

                case 5: // '\005'
                    leftDoors[0].setPosition(25, 55);
                    leftDoors[0].setVisible(true);
                    break;

                default:
                    break;
                }
                leftDoorStep++;
            }
    }

    static void updateRightDoor() {
        // Mirror of updateLeftDoor for the right side, at the right-hand positions.
        if(rightDoorOpening)
            if(rightDoorStep > 5) {
                rightDoorOpening = false;
                rightDoorStep = 0;
                rightDoors[0].setVisible(false);
                rightDoors[3].setVisible(true);
            } else {
                switch(rightDoorStep) {
                case 0: // '\0'
                    rightDoors[0].setPosition(59, 55);
                    rightDoors[0].setVisible(true);
                    break;

                case 1: // '\001'
                    rightDoors[0].setVisible(false);
                    rightDoors[1].setPosition(69, 24);
                    rightDoors[1].setVisible(true);
                    break;

                case 2: // '\002'
                    rightDoors[1].setPosition(59, 35);
                    break;

                case 3: // '\003'
                    rightDoors[1].setVisible(false);
                    rightDoors[2].setPosition(51, 46);
                    rightDoors[2].setVisible(true);
                    break;

                case 4: // '\004'
                    rightDoors[2].setVisible(false);
                    break;

                case 5: // '\005'
                    rightDoors[0].setPosition(59, 55);
                    rightDoors[0].setVisible(true);
                    break;

                default:
                    break;
                }
                rightDoorStep++;
            }
    }

    /**
     * Positions the two signal sprites as the HUD icons at the top of the play screen.
     */
    static void placeIndicators() {
        leftSignal.setPosition(3, 2);
        rightSignal.setPosition(81, 3);
    }

    /**
     * Positions the same two sprites as row labels on the score screen, next to the crystal and
     * lives rows.
     */
    static void placeLabels() {
        leftSignal.setPosition(12, 31);
        rightSignal.setPosition(12, 39);
    }

    /**
     * Draws the idle menu screen on every paint in state 0. Because the background is redrawn each
     * time, bonusIcon shows only on every third paint.
     */
    static void updateIdle() {
        menuReady = true;
        background.drawAt(0, 0, 0);
        statusSprite.drawAt(88, 58, 0);
        if(messageDelay > 1) {
            bonusIcon.drawAt(76, 50, 0);
            messageDelay = 0;
        } else {
            messageDelay++;
        }
    }

    public void onPause() {
    }

    /**
     * Puts everything back to the start of a stage: 3 lives, no crystals, tick 0, resting offsets
     * and a 500 ms delay. The door and player sprites must already be loaded, since it uses
     * leftDoors, rightDoors and the animations.
     */
    public static void resetState() {
        randomValue = 0;
        hitPending = false;
        ducking = false;
        jumping = false;
        running = true;
        actionStep = 0;
        lives = 3;
        moveOffset = 0;
        leftSpecial = false;
        rightSpecial = false;
        obstacleHit = false;
        specialStep = 0;
        showCrystals = true;
        deathType = 0;
        yOffset = -17;
        frameDelay = 500;
        crystals = 0;
        crystalCount = 0;
        bonusActive = false;
        tick = 0;
        perfectBonus = true;
        flashTimer = 0;
        livesFlash = 0;
        flashCounter = 0;
        showLives = true;
        crystalMissed = false;
        animating = true;
        leftDoors[3].setVisible(true);
        rightDoors[3].setVisible(true);
        rightDoorStep = 3;
        playerSprite.setVisible(true);
        rightSignal.setVisible(true);
        leftSignal.setVisible(true);
        placeIndicators();
        resetAnimations();
    }
    
	/**
	 * Resets the sprites of every animation actor through its shared sprite array.
	 */
	static void resetAnimations() {
		birdAnim.resetSprites(BirdAnimation.sprites);
        lampAnim.resetSprites(LampAnimation.sprites);
        signalLeft.resetSprites(SignalAnimation.sprites);
        signalRight.resetSprites(SignalAnimation.sprites);
        dogAnim.resetSprites(DogAnimation.sprites);
        carAnim.resetSprites(CarAnimation.sprites);
        jumpAnim.resetSprites(JumpAnimation.sprites);
        flagAnim.resetSprites(FlagAnimation.sprites);
	}

    /**
     * Goes back to the level intro in level-select mode. Xtreme is turned off, and a selection of
     * 10 from Xtreme is clamped to 9.
     */
    public static void restartLevel() {
        state = 6;
        xtremeMode = false;
        if(Game.selected >= 10)
            Game.selected = 9;
        drawLoadingScreen();
        showLevelIntro();
        firstLoad = true;
        setMenuPage(2);
    }

    /**
     * Endless mode: xtremeMode marks Xtreme play, where updateGame takes events from nextSpecial
     * instead of levelFlags, and tick does not advance.
     */
    public static void startNewGame() {
        xtremeMode = true;
        specialStage = true;
        drawLoadingScreen();
        resetState();
        // Xtreme gives no perfect bonus.
        perfectBonus = false;
        clearLevelFlags();
        Game.selected = 10;
        patternCountdown = 0;
        // tick never advances in Xtreme, so this total is never reached and the run ends only on
        // game over.
        totalTicks = 400;
        nextPattern = 0;
        nextSpecial = 0;
        // Primes the generator. The countdown goes from 0 to -1, so a pattern is picked at once,
        // while nextSpecial is still 0 and no event happens on this call.
        updateObstacles();
        state = 1;
        setMenuPage(1);
    }

    static void hideIndicators() {
        placeIndicators();
        leftSignal.setVisible(false);
        rightSignal.setVisible(false);
    }

    static void openHighscores() {
        Game.drawHighscores();
        state = 4;
        menuReady = false;
    }

    /**
     * Shows the intro for the next level after the score screen. Because idleSeconds is 0 and
     * idleActive is true, the first one-second check in showLevelIntro advances Game.selected.
     */
    static void resumeGame() {
        idleSeconds = 0;
        idleActive = true;
        lastTick = System.currentTimeMillis();
        loadReady = false;
        if(firstLoad)
            menuReady = true;
        else
            menuReady = false;
        showLevelIntro();
        state = 6;
    }

    protected void handleKeyAction(int keyCode) {
        // Options navigation: 8 and the negative raw codes listed with it move down, 2 and its
        // group move up, and 5 or the soft codes activate the entry.
        switch(keyCode) {
        case -2: // '\376'
        case -60: 
        case KEY_NUM8:
            selectNextOption();
            break;

        case -1: // '\377'
        case -59: 
        case KEY_NUM2:
            selectPrevOption();
            break;

        case -7: 
        case -5: 
        case KEY_NUM5:
            activateOption();
            break;

        default:
            break;
        }
    }

    static void handleBack() {
        // Back on the last page of a text depends on the state: 12 returns to the saved state, 13
        // shows the title, 10 goes on to the score screen or to text 21 after the last levels, and
        // 15 goes on to the pre-level text.
        if(state == 12) {
            returnPending = true;
        } else if(state == 13) {
            state = 17;
            menuReady = false;
        } else if(state == 10) {
            if(Game.selected >= 9) {
                setTrack((byte)21);
                drawScene();
                state = 33;
            } else {
                startPlayback();
                drawScoreScreen();
                state = 5;
            }
            menuReady = false;
        } else if(state == 15)
            startLevelTransition();
    }

    protected void keyPressed(int keyCode) {
        // Every return path below clears handlingKey again, so run resumes repainting once the
        // handler ends.
        handlingKey = true;
        if(optionsOpen) {
            handleKeyAction(keyCode);
            handlingKey = false;
            return;
        }
        // In a prompt, only the key named by pendingEvent clears it: 2 for 1, 4 for 3 and 5, 5 or
        // 6 for 4 and 6, 8 for 2. Any other key only resets keyCounter, so the box must be painted
        // twice more before the next try.
        if(state == 18 && keyCounter > 1) {
            boolean flag = false;
            keyCounter = 0;
            switch(keyCode) {
            case KEY_NUM2:
                if(pendingEvent == 1)
                    flag = true;
                break;

            case KEY_NUM4:
                if(pendingEvent == 3 || pendingEvent == 5)
                    flag = true;
                break;

            case KEY_NUM5:
            case KEY_NUM6:
                if(pendingEvent == 4 || pendingEvent == 6)
                    flag = true;
                break;

            case KEY_NUM8:
                if(pendingEvent == 2)
                    flag = true;
                break;

            default:
                break;
            }
            // Play resumes in the same call, so the state 1 branch below also handles this key. A
            // 2 that clears a jump prompt also starts the jump.
            if(flag) {
                state = 1;
                frameDelay = savedDelay;
                pendingEvent = 0;
                rightSignal.setVisible(true);
                leftSignal.setVisible(true);
                menuReady = true;
            }
        }
        if(state == 1 || state == 30) {
            switch(keyCode) {
            case -7: 
            case -5: 
                if(menuReady) {
                    optionsOpen = true;
                    savedDelay = frameDelay;
                    frameDelay = 0;
                }
                break;

            case KEY_NUM2:
                // A jump can start only when no other move, special or bonus is running. If a
                // bird, flag or jump actor has already begun its approach, hitPending marks the
                // obstacle as dodged.
                if(!ducking && !jumping && !rightSpecial && !leftSpecial && !bonusActive) {
                    jumping = true;
                    actionStep = 0;
                    if(birdAnim.active && birdAnim.step > 0) {
                        hitPending = true;
                        Game.playSound(Game.soundData[1]);
                        DeviceControl.stopVibra();
                        DeviceControl.stopVibra();
                    }
                    DeviceControl.stopVibra();
                    if(flagAnim.active && flagAnim.step > 0) {
                        hitPending = true;
                        Game.playSound(Game.soundData[1]);
                        DeviceControl.stopVibra();
                        DeviceControl.stopVibra();
                    }
                    DeviceControl.stopVibra();
                    if(jumpAnim.active && jumpAnim.step > 0) {
                        hitPending = true;
                        Game.playSound(Game.soundData[1]);
                        DeviceControl.stopVibra();
                        DeviceControl.stopVibra();
                    }
                    DeviceControl.stopVibra();
                }
                break;

            case KEY_NUM4:
                // A crystal on the left can be taken once per approach. The repeat flag blocks a
                // second count, and every fourth crystal gives a life in updateGame.
                if(signalLeft.active && signalLeft.step > 0 && !signalLeft.repeat) {
                    signalLeft.repeat = true;
                    crystals++;
                    crystalCount++;
                    flashCounter = 8;
                    leftDoorOpening = true;
                    leftDoorStep = 0;
                    leftDoors[3].setVisible(false);
                    updateLeftDoor();
                    if(soundEnabled && !leftSpecial && !rightSpecial)
                        Game.playSound(Game.soundData[3]);
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                }
                // During a left special, 4 pressed in steps 0 to 5 marks the turn as made. The
                // sound plays only for the first press.
                if(leftSpecial && specialStep >= 0 && specialStep < 6) {
                    if(!hitPending && soundEnabled)
                        Game.playSound(Game.soundData[6]);
                    DeviceControl.stopVibra();
                    hitPending = true;
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                }
                // Pressing 4 during a right special cancels a turn already marked by 5 or 6.
                if(rightSpecial && hitPending)
                    hitPending = false;
                break;

            case KEY_NUM5:
            case KEY_NUM6:
                if(signalRight.active && signalRight.step > 0 && !signalRight.repeat) {
                    signalRight.repeat = true;
                    crystals++;
                    crystalCount++;
                    flashCounter = 8;
                    rightDoorOpening = true;
                    rightDoorStep = 0;
                    rightDoors[3].setVisible(false);
                    updateRightDoor();
                    if(soundEnabled && !leftSpecial && !rightSpecial)
                        Game.playSound(Game.soundData[3]);
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                }
                if(rightSpecial && specialStep >= 0 && specialStep < 6) {
                    if(!hitPending && soundEnabled)
                        Game.playSound(Game.soundData[6]);
                    DeviceControl.stopVibra();
                    hitPending = true;
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                }
                // Pressing 5 or 6 during a left special cancels a turn already marked by 4.
                if(leftSpecial && hitPending)
                    hitPending = false;
                break;

            case KEY_NUM8:
                // Ducking has the same guards as jumping. A dog or car already approaching is
                // marked as dodged.
                if(!jumping && !ducking && !rightSpecial && !leftSpecial && !bonusActive) {
                    ducking = true;
                    actionStep = 0;
                    Game.playSound(Game.soundData[2]);
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    if(dogAnim.active && dogAnim.step > 0)
                        hitPending = true;
                    if(carAnim.active && carAnim.step > 0)
                        hitPending = true;
                }
                break;

            default:
                break;
            }
            DeviceControl.stopVibra();
        } else {
            if(state == 24 || state == 51) {
                running = false;
            }
            if(state == 9 && xtremeMode) {
                // Xtreme game over: the score uses lives from before the fatal frame. For example
                // 12 crystals and 2 lives give 1200 + 1000 = 2200.
                lives = savedLives;
                score = crystals * 100 + lives * 500;
                Game.insertScore();
                selectedIndex = 10;
                levelIndex = 10;
                // If saving fails, state 32 shows the space message. The next key there takes
                // Xtreme straight to the score screen.
                if(!Game.saveScores()) {
                    showNotEnoughSpace();
                    state = 32;
                    handlingKey = false;
                    return;
                }
                startPlayback();
                drawScoreScreen();
                state = 5;
                menuReady = false;
                handlingKey = false;
                return;
            }
            if(state == 17) {
                restartLevel();
                handlingKey = false;
                return;
            }
            if(state == 16) {
                if(xtremeMode)
                    startNewGame();
                else
                    startStage();
                handlingKey = false;
                return;
            }
            // On the intro after a level, any key asks showLevelIntro to start at the next
            // one-second check. In level-select mode, keys move or set the selection instead.
            if(state == 6 && !firstLoad && idleActive) {
                loadReady = true;
            } else if(state == 6 && firstLoad) {
                switch(keyCode) {
                case -2: // '\376'
                    Game.selectPrevious();
                    break;

                case -1: 
                    Game.selectNext();
                    break;

                default:
                    break;
                }
                int j = 0;
                switch(keyCode) {
                case KEY_NUM1:
                    j = 1;
                    break;

                case KEY_NUM2:
                    j = 2;
                    break;

                case KEY_NUM3:
                    j = 3;
                    break;

                case KEY_NUM4:
                    j = 4;
                    break;

                case KEY_NUM5:
                    j = 5;
                    break;

                case KEY_NUM6:
                    j = 6;
                    break;

                case KEY_NUM7:
                    j = 7;
                    break;

                case KEY_NUM8:
                    j = 8;
                    break;

                case KEY_NUM9:
                    j = 9;
                    break;

                case KEY_NUM0:
                    j = 10;
                    break;

                default:
                    break;
                }
                // Digit keys pick levels 1 to 10, with 0 meaning 10. The choice is accepted only
                // if the level is no higher than Game.count + 1. For example with count 3,
                // pressing 5 gives j - 1 = 4 and is ignored.
                if(j > 0 && j - 1 <= Game.count) {
                    Game.selected = (byte)(j - 1);
                    Game.redraw();
                }
            }
            // State 33 goes to the score screen, and a key on the score screen leaves it before
            // its idle timeout: to the menu after Xtreme or the last level, otherwise to the next
            // level's intro.
            if(state == 33) {
                startPlayback();
                drawScoreScreen();
                state = 5;
                menuReady = false;
            } else if(state == 5) {
                hideIndicators();
                idleActive = false;
                if(xtremeMode || Game.selected == 9)
                    resetToMenu();
                else
                    resumeGame();
                DeviceControl.stopVibra();
            }
            switch(keyCode) {
            case -2: // '\376'
            case KEY_NUM5:
                // In text states, 5 and its group page forward, and on the last page they act as
                // back. On the highscore screen they cycle the table 0 to 10 with wrap-around.
                if(state == 12 || state == 10 || state == 13 || state == 15) {
                    if(trackIndex == trackLength - 1)
                        handleBack();
                    else
                        scrollDown();
                } else
                if(state == 4) {
                    if(levelIndex < 10)
                        levelIndex++;
                    else
                        levelIndex = 0;
                    Game.drawHighscores();
                }
                break;

            case -1: // '\377'
                if(state == 12)
                    scrollUp();
                else
                if(state == 4) {
                    if(levelIndex > 0)
                        levelIndex--;
                    else
                        levelIndex = 10;
                    Game.drawHighscores();
                }
                break;

            case -7: 
            case -5: 
                // Soft keys open options when allowed. Otherwise the action depends on the state:
                // quit in 25, menu from highscores, skip the death frames in 7, or back elsewhere.
                if(menuReady) {
                    optionsOpen = true;
                    savedDelay = frameDelay;
                    frameDelay = 0;
                } else
                if(state == 25) {
                    running = false;
                } else
                if(state == 4) {
                    hideIndicators();
                    resetToMenu();
                    DeviceControl.stopVibra();
                } else
                if(state == 7)
                    messageTimer = 0;
                else
                    handleBack();
                break;

            default:
                break;
            }
            // A key in state 31 resumes loading where it stopped. In state 32 it shows the level
            // result text that a successful save would have shown.
            if(state == 31)
                state = 8;
            else
            if(state == 32) {
                if(xtremeMode) {
                    startPlayback();
                    drawScoreScreen();
                    state = 5;
                    menuReady = false;
                    handlingKey = false;
                    return;
                }
                setTrack((byte)(3 + Game.selected));
                drawScene();
                state = 10;
            }
            DeviceControl.stopVibra();
            // Restores the screen saved before a text page was opened from options. This runs
            // after the key has been handled, so the page's last key still took effect first.
            if(returnPending) {
                state = savedState;
                menuReady = savedMenuReady;
                returnPending = false;
            }
        }
        handlingKey = false;
        DeviceControl.stopVibra();
    }

    static void drawLoadingBar() {
        gfx.setColor(0);
        gfx.fillRect(20, 33, 60, 12);
        // Grows by 2 per stage and stops at 45, inside the 49-pixel inner bar.
        if(loadProgress < 45)
            loadProgress += 2;
        gfx.setColor(0);
        gfx.fillRect(23, loadBarY, 51, 7);
        gfx.setColor(0xffffff);
        gfx.fillRect(24, loadBarY + 1, 49, 5);
        gfx.setColor(0);
        gfx.fillRect(25, loadBarY + 2, loadProgress, 3);
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        gfx.setColor(0xffffff);
        gfx.drawString("LOADING", 22, 34, Graphics.TOP | Graphics.LEFT);
    }

    static void drawLoadingScreen() {
        background.drawAt(0, 0, 0);
        gfx.setColor(0);
        gfx.fillRect(20, 33, 60, 12);
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        gfx.setColor(0xffffff);
        gfx.drawString("LOADING", 25, 34, Graphics.TOP | Graphics.LEFT);
    }

    static void startLevelTransition() {
        // Pre-level text numbers follow the level: selected 2 shows text 24. State 16 waits for a
        // key, which starts the stage or a new Xtreme run.
        setTrack((byte)(22 + Game.selected));
        drawScene();
        menuReady = false;
        state = 16;
    }

    /**
     * Starts a normal level. Stages with selected 8 and 9 are special stages. Events are loaded
     * for the 1-based level, because loadLevelEvents counts levels from 1.
     */
    static void startStage() {
        drawLoadingScreen();
        resetState();
        clearLevelFlags();
        if(Game.selected == 8 || Game.selected == 9)
            specialStage = true;
        else
            specialStage = false;
        loadLevelEvents(Game.selected + 1);
        firstLoad = false;
        state = 1;
        setMenuPage(1);
    }

    protected void keyReleased(int i) {
    }

    /**
     * Starts a forced turn. The first explosion phase plays, the player returns to the rest pose,
     * and updateFrame runs the sequence from step 0 on later frames.
     */
    static void startLeftSpecial() {
        leftSpecial = true;
        explosionA.start();
        LampAnimation.positionRight();
        lampAnim.reset();
        specialStep = 0;
        resetTracks();
    }

    static void startRightSpecial() {
        rightSpecial = true;
        explosionA.start();
        LampAnimation.positionLeft();
        lampAnim.reset();
        specialStep = 0;
        resetTracks();
    }

    /**
     * Cancels any jump or duck and puts the player, both resting doors and every actor back at
     * their resting positions. The specials and the bonus need the rest pose.
     */
    static void resetTracks() {
        jumping = false;
        ducking = false;
        actionStep = 0;
        yOffset = -17;
        playerSprite.setPosition(0, 56);
        leftDoors[3].setPosition(20, 54);
        rightDoors[3].setPosition(54, 54);
        BirdAnimation.positionSprites();
        DogAnimation.positionSprites();
        CarAnimation.positionSprites();
        JumpAnimation.positionSprites();
        FlagAnimation.positionSprites();
    }

    /**
     * Hides every play sprite and stops the explosions and door sequences. resetState or
     * updateDeathAnimation must show them again before play resumes.
     */
    static void clearSprites() {
        animating = false;
        explosionA.running = false;
        explosionB.running = false;
        explosionC.running = false;
        playerSprite.setVisible(false);
        leftSignal.setVisible(false);
        rightSignal.setVisible(false);
        rightDoorOpening = false;
        leftDoorOpening = false;
        rightDoorStep = 0;
        leftDoorStep = 0;
        for(int i = 0; i < 4; i++) {
            leftDoors[i].setVisible(false);
            rightDoors[i].setVisible(false);
        }

        resetAnimations();
    }

    static void handleLevelEnd() {
        clearSprites();
        if(vibrateOn)
            DeviceControl.startVibra(50, 50L);
        // With more than one life, one is taken and the death frames play in state 7. Otherwise
        // the run ends in state 9, where Xtreme waits for a key to go to scoring and normal play
        // opens options page 3.
        if(lives > 1) {
            Game.playSound(loseSound);
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
            lives--;
            state = 7;
            menuReady = false;
        } else {
            Game.playSound(gameOverSound);
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
            // During a special, updateFrame draws its own final frame, so the game-over box is not
            // drawn over it.
            if(!leftSpecial && !rightSpecial)
                showGameOver();
            state = 9;
            if(xtremeMode)
                menuReady = false;
            else
                setMenuPage(3);
        }
        frameDelay = 500;
        frameCount = 0;
        resetTracks();
        perfectBonus = false;
        // Five paints of the death frame in state 7 before play resumes.
        messageTimer = 5;
    }

    static void clearLevelFlags() {
        for(int i = 0; i < 400; i++)
            levelFlags[i] = 0;

    }

    // Picks the next random obstacle pattern, avoiding repeats and mirrored repeats.
    static void updateObstacles() {
        int i = 0;
        nextSpecial = 0;
        // Counts down once per Xtreme frame. A new pattern is picked only when it reaches 0 or
        // less.
        patternCountdown--;
        if(patternCountdown <= 0) {
            // The event chosen on the previous pick is emitted now, so each event lags one pick
            // behind its pattern. On all other frames nextSpecial stays 0.
            nextSpecial = nextPattern;
            for(boolean flag = false; flag == false;) {
                randomValue = random.nextInt();
                // nextInt can be negative, and so can its remainder, so the sign is flipped to get
                // 0 to 10.
                if((i = randomValue % 11) < 0)
                    i = -i;
                flag = true;
                // Rejects a repeat of the last pattern, and the pairs 0 and 9 or 1 and 10, which
                // map to the same event.
                if(i == lastPattern || i == 0 && lastPattern == 9 || i == 9 && lastPattern == 0 || i == 1 && lastPattern == 10 || i == 10 && lastPattern == 1)
                    flag = false;
            }

            lastPattern = i;
            // A special emitted now gets 10 frames before the next pick, and other events get the
            // weight of the new pattern. For example, a 6 emitted now waits 10 frames, while
            // pattern 7 picked after a signal waits 7.
            if(nextSpecial == 6 || nextSpecial == 7)
                patternCountdown = 10;
            else
                patternCountdown = (byte)obstacleWeight((short)i);
            // Maps the pattern to an applyEvent code, for example 4 to 13, the flag actor.
            // Patterns 7 and 8 give the specials 6 and 7.
            switch(i) {
            case 0: // '\0'
            case 9: // '\t'
                nextPattern = 1;
                break;

            case 1: // '\001'
            case 10: // '\n'
                nextPattern = 12;
                break;

            case 2: // '\002'
                nextPattern = 2;
                break;

            case 3: // '\003'
                nextPattern = 3;
                break;

            case 4: // '\004'
                nextPattern = 13;
                break;

            case 5: // '\005'
                nextPattern = 5;
                break;

            case 6: // '\006'
                nextPattern = 4;
                break;

            case 7: // '\007'
                nextPattern = 6;
                break;

            case 8: // '\b'
                nextPattern = 7;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Frames until the next pick for a pattern: 3 for the signal patterns, 5 for the single
     * obstacles, 7 for the specials, and 0 for any other value.
     */
    static short obstacleWeight(short pattern) {
        switch(pattern) {
        case 0: // '\0'
        case 1: // '\001'
        case 9: // '\t'
        case 10: // '\n'
            return 3;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            return 5;

        case 7: // '\007'
        case 8: // '\b'
            return 7;
        }
        return 0;
    }

    static void applyEvent(short event) {
        // Cleared first, so only the prompt codes below leave a prompt pending.
        pendingEvent = 0;
        // Codes 1 to 7, 12 and 13 start an actor or a special. Codes 8 to 11, 14 and 15 show a
        // prompt, mapped to pendingEvent 1 to 6 (code 14 gives 6 and 15 gives 5).
        switch(event) {
        case 1: // '\001'
            signalLeft.side = 1;
            signalLeft.reset();
            break;

        case 2: // '\002'
            BirdAnimation.positionSprites();
            birdAnim.reset();
            break;

        case 3: // '\003'
            DogAnimation.positionSprites();
            dogAnim.reset();
            break;

        case 4: // '\004'
            CarAnimation.positionSprites();
            carAnim.reset();
            break;

        case 5: // '\005'
            JumpAnimation.positionSprites();
            jumpAnim.reset();
            break;

        case 6: // '\006'
            startLeftSpecial();
            break;

        case 7: // '\007'
            startRightSpecial();
            break;

        case 8: // '\b'
            pendingEvent = 1;
            break;

        case 9: // '\t'
            pendingEvent = 2;
            break;

        case 10: // '\n'
            pendingEvent = 3;
            break;

        case 11: // '\013'
            pendingEvent = 4;
            break;

        case 12: // '\f'
            signalRight.side = 2;
            signalRight.reset();
            break;

        case 13: // '\r'
            FlagAnimation.positionSprites();
            flagAnim.reset();
            break;

        case 14: // '\016'
            pendingEvent = 6;
            break;

        case 15: // '\017'
            pendingEvent = 5;
            break;

        default:
            break;
        }
        // A prompt stops play in state 18 at a 300 ms delay and hides the HUD icons. The delay in
        // effect before is kept in savedDelay until the right key is pressed.
        if(pendingEvent > 0) {
            optionsRedraw = false;
            menuReady = false;
            rightSignal.setVisible(false);
            leftSignal.setVisible(false);
            keyCounter = 0;
            savedDelay = frameDelay;
            frameDelay = 300;
            state = 18;
        }
    }

    static void updateMovement() {
        // Nothing moves during a special. A jump offsets the scene by +9, +17, +9 and then 0, and
        // a duck by -5, -8, -5 and then 0, one step per frame.
        if(!leftSpecial && !rightSpecial)
            if(jumping || ducking) {
                if(jumping)
                    switch(actionStep) {
                    case 0: // '\0'
                        moveOffset = 9;
                        break;

                    case 1: // '\001'
                        moveOffset = 17;
                        break;

                    case 2: // '\002'
                        moveOffset = 9;
                        break;

                    case 3: // '\003'
                        moveOffset = 0;
                        jumping = false;
                        break;

                    default:
                        break;
                    }
                if(ducking) {
                    switch(actionStep) {
                    case 0: // '\0'
                        moveOffset = -5;
                        break;

                    case 1: // '\001'
                        moveOffset = -8;
                        break;

                    case 2: // '\002'
                        moveOffset = -5;
                        break;

                    case 3: // '\003'
                        moveOffset = 0;
                        ducking = false;
                        break;

                    default:
                        break;
                    }
                    // A duck moves the player and the resting doors directly, while a jump moves
                    // only the scene through yOffset and moveSprites.
                    playerSprite.setPosition(0, 56 + moveOffset);
                    leftDoors[3].setPosition(20, 54 + moveOffset);
                    rightDoors[3].setPosition(54, 54 + moveOffset);
                }
                // At the top of a jump yOffset is -17 + 17 = 0, so the buffer is drawn 17 pixels
                // lower than at rest.
                yOffset = -17 + moveOffset;
                moveSprites(moveOffset, 4, 0, 0);
                // Advances only while the move is still active, so after step 3 actionStep stays
                // at 3 until the next move resets it.
                if(jumping || ducking)
                    actionStep++;
            }
    }

    static void drawAnimatedSprite(boolean advance) {
        if(!animating)
            return;
        // Values above 2 wrap to 0 here. The 3 left behind after frame 2 is visible to updateGame
        // until this call.
        if(blinkFrame > 2)
            blinkFrame = 0;
        switch(blinkFrame) {
        case 0: // '\0'
            // Draws the whole 1-bit frame at the top of the buffer, 15 pixels right of blinkX.
            bufferDirect.drawPixels(blinkA.pixels, blinkA.palette, 0, blinkA.width, blinkX + 15, 0, blinkA.width, blinkA.height, 0, DirectGraphics.TYPE_BYTE_1_GRAY);
            break;

        case 1: // '\001'
            bufferDirect.drawPixels(blinkB.pixels, blinkB.palette, 0, blinkB.width, blinkX + 15, 0, blinkB.width, blinkB.height, 0, DirectGraphics.TYPE_BYTE_1_GRAY);
            break;

        case 2: // '\002'
            bufferDirect.drawPixels(blinkC.pixels, blinkC.palette, 0, blinkC.width, blinkX + 15, 0, blinkC.width, blinkC.height, 0, DirectGraphics.TYPE_BYTE_1_GRAY);
            break;

        default:
            break;
        }
        if(advance)
            blinkFrame++;
    }

    static void startBonus() {
        bonusActive = true;
        bonusStep = 0;
    }

    /**
     * Opens or creates the score store and makes sure it holds 11 records of 12 bytes. Existing
     * records are written back with their own content, so a store that is full or has fewer than
     * 11 records throws, and the method returns false.
     */
    static boolean initRecordStore() {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            byte emptyRecords[][] = new byte[11][12];
            byte record[] = new byte[12];
            for(int i = 0; i < 11; i++) {
                for(int j = 0; j < 6; j++) {
                    emptyRecords[i][j * 2] = 0;
                    emptyRecords[i][j * 2 + 1] = 0;
                }

            }

            recordstore = RecordStore.openRecordStore("RailRider", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if(recordenumeration.hasNextElement()) {
                for(int k = 0; k < 11; k++) {
                    int id = recordenumeration.nextRecordId();
                    record = recordstore.getRecord(id);
                    recordstore.setRecord(id, record, 0, 12);
                }

            } else {
                // A new store gets 11 records of 12 zero bytes.
                for(int i = 0; i < 11; i++)
                    recordstore.addRecord(emptyRecords[i], 0, 12);

                while(recordenumeration.hasNextElement()) {
                    int id = recordenumeration.nextRecordId();
                    recordstore.deleteRecord(id);
                }
            }
            recordenumeration.destroy();
            recordstore.closeRecordStore();
            recordstore = null;
            emptyRecords = null;
            record = null;
            System.gc();
            flag = true;
        } catch(Exception exception) {
            flag = false;
            try {
                // If the store never opened, this call throws on null and the inner catch ignores
                // it.
                recordstore.closeRecordStore();
            } catch(Exception exception1) { }
        }
        return flag;
    }

    static void showNotEnoughSpace() {
        drawBoard();
        drawString("NOT ENOUGH SPACE TO", 9, 12);
        drawString("SAVE. PLEASE DELETE", 9, 22);
        drawString("AN APPLICATION TO", 12, 32);
        drawString("FREE MORE MEMORY", 13, 42);
    }

    /**
     * One play frame. It checks for level end, the bonus start, extra lives and the HUD blinks,
     * then applies this tick's event, advances the actors, checks collisions, draws the frame
     * through updateFrame and advances tick. Any exception is printed and ends the frame early.
     */
    static void updateGame() {
        Thread.yield();
        frameStart = System.currentTimeMillis();
        try {
            score = 0;
            // While above 50, the delay drops 40 ms every frame. From 500 it reaches 20 after 12
            // frames.
            if(frameDelay > 50)
                frameDelay -= 40;
            savedLives = lives;
            // Level complete. Scoring, saving the result and choosing the next screen all happen
            // here, and the method returns before any actor moves.
            if(tick >= totalTicks) {
                frameDelay = 0;
                drawLoadingScreen();
                selectedIndex = Game.selected;
                levelIndex = Game.selected;
                // The perfect bonus survives only if it was not lost during the stage and the
                // crystal goal was met.
                if(crystals >= crystalGoal && perfectBonus)
                    perfectBonus = true;
                else
                    perfectBonus = false;
                clearSprites();
                Game.playSound(Game.soundData[5]);
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                if(perfectBonus) {
                    // For example 10 crystals and 3 lives with the bonus give 1000 + 500 + 1500 =
                    // 3000.
                    score = crystals * 100 + 500 + lives * 500;
                    if(!xtremeMode && Game.selected < 10) {
                        // Game.scores entries 56 onward hold one perfect flag per level.
                        Game.perfect[Game.selected] = true;
                        Game.scores[56 + Game.selected] = 1;
                    }
                } else {
                    score = crystals * 100 + lives * 500;
                }
                System.gc();
                Game.saveLevel();
                Game.insertScore();
                // On a successful save the level's result text is shown in state 10. Otherwise the
                // space message appears, and state 32 shows the text after a key.
                if(Game.saveScores()) {
                    setTrack((byte)(3 + Game.selected));
                    drawScene();
                    state = 10;
                } else {
                    showNotEnoughSpace();
                    state = 32;
                }
                menuReady = false;
                return;
            }
            // The bonus animation starts within the last 11 ticks, on the first frame where
            // blinkFrame reads 3, so it can start up to two ticks late.
            if(tick >= totalTicks - 11 && blinkFrame == 3 && !bonusActive) {
                startBonus();
                resetTracks();
            }
            // Every fourth crystal gives a life, and the lives counter blinks.
            if(crystalCount >= 4) {
                crystalCount = 0;
                lives++;
                if(soundEnabled && !leftSpecial && !rightSpecial)
                    Game.playSound(Game.soundData[8]);
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                livesFlash = 8;
            }
            if(livesFlash > 0) {
                // Shown on the high half of each 4-frame cycle. Counting down from 8, the values
                // 8, 5, 4 and 1 show the icon and 7, 6, 3 and 2 hide it.
                if(livesFlash % 4 < 2) {
                    showLives = true;
                    rightSignal.setVisible(true);
                } else {
                    showLives = false;
                    rightSignal.setVisible(false);
                }
                livesFlash--;
                if(livesFlash == 0)
                    showLives = true;
            }
            if(flashCounter > 0) {
                if(flashCounter % 4 < 2) {
                    showCrystals = true;
                    leftSignal.setVisible(true);
                } else {
                    showCrystals = false;
                    leftSignal.setVisible(false);
                }
                flashCounter--;
                if(flashCounter == 0)
                    showCrystals = true;
            }
            if(frameCount >= 20) {
                frameCount = 0;
                if(frameDelay >= 60)
                    frameDelay -= 40;
            }
            byte event;
            // In Xtreme the generator's event is used and tick is not.
            if(xtremeMode)
                event = nextSpecial;
            else
                event = levelFlags[tick];
            if(event > 0)
                applyEvent(event);
            signalLeft.updateSprites();
            signalRight.updateSprites();
            birdAnim.animate();
            carAnim.animate();
            jumpAnim.animate();
            dogAnim.animate();
            flagAnim.animate();
            updateMovement();
            // A dodged obstacle suspends the collision checks until an actor passes step 4. That
            // frame clears hitPending and skips collisions once.
            if(hitPending) {
                if(birdAnim.step > 4 || dogAnim.step > 4 || flagAnim.active && flagAnim.step > 4 || carAnim.active && carAnim.step > 4 || jumpAnim.active && jumpAnim.step > 4)
                    hitPending = false;
            } else {
                // A bird or dog that reaches step 4 undodged costs time, flashes the screen and
                // loses the perfect bonus.
                if(birdAnim.step > 4 || dogAnim.step > 4) {
                    if(vibrateOn)
                        DeviceControl.startVibra(50, 50L);
                    frameDelay += 160;
                    frameCount = 0;
                    flashTimer = 3;
                    Game.playSound(Game.soundData[7]);
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    perfectBonus = false;
                }
                if(birdAnim.step > 4 || dogAnim.step > 4) {
                    // A bird collision is fatal on the level with selected 2 and in special
                    // stages, and a dog collision on selected 6 and in special stages.
                    if(birdAnim.step > 4 && (Game.selected == 2 || specialStage)) {
                        deathType = 2;
                        lives = 0;
                        handleLevelEnd();
                        return;
                    }
                    if(dogAnim.step > 4 && (Game.selected == 6 || specialStage)) {
                        deathType = 3;
                        lives = 0;
                        handleLevelEnd();
                        return;
                    }
                    if(vibrateOn)
                        DeviceControl.startVibra(50, 50L);
                    frameDelay += 160;
                    frameCount = 0;
                    flashTimer = 3;
                    Game.playSound(Game.soundData[7]);
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    DeviceControl.stopVibra();
                    perfectBonus = false;
                }
                // A flag, car or jump collision always costs at least a life. Some cases cost
                // every life: the jump actor in special stages, the flag in special stages, and
                // the car on selected 6 or in special stages.
                if(flagAnim.step > 4 || carAnim.step > 4 || jumpAnim.step > 4) {
                    if(jumpAnim.step > 4) {
                        obstacleHit = true;
                        if(specialStage) {
                            lives = 0;
                            deathType = 5;
                        }
                    }
                    if(flagAnim.step > 4 && specialStage) {
                        lives = 0;
                        deathType = 4;
                    }
                    if(carAnim.step > 4 && (Game.selected == 6 || specialStage)) {
                        lives = 0;
                        deathType = 6;
                    }
                    handleLevelEnd();
                    return;
                }
            }
            lampAnim.advance(LampAnimation.sprites);
            if(leftSpecial && specialStep == 1)
                LampAnimation.sprites[0].setPosition(57, 32);
            else
            if(rightSpecial && specialStep == 1)
                LampAnimation.sprites[0].setPosition(42, 33);
            birdAnim.advance(BirdAnimation.sprites);
            // With ||, the right signal advances only when the left one returns false on this
            // frame.
            crystalMissed = signalLeft.advance(SignalAnimation.sprites) || signalRight.advance(SignalAnimation.sprites);
            dogAnim.advance(DogAnimation.sprites);
            flagAnim.advance(FlagAnimation.sprites);
            carAnim.advance(CarAnimation.sprites);
            jumpAnim.advance(JumpAnimation.sprites);
            updateLeftDoor();
            updateRightDoor();
            // Random one-pixel shake of the player and doors while the frame is drawn.
            randomValue = random.nextInt();
            randomValue %= 3;
            int j = playerSprite.getY();
            int k = leftDoors[3].getY();
            // randomValue is between -2 and 2 here. Only 0 and 2 shift the player and doors, by -1
            // and +1, and the other values leave them in place.
            if(randomValue == 0 || randomValue == 2) {
                playerSprite.setPosition(0, j - 1 + randomValue);
                leftDoors[3].setPosition(20, k - 1 + randomValue);
                rightDoors[3].setPosition(54, k - 1 + randomValue);
            }
            updateFrame();
            // A hit set flashTimer to 3 this frame, so the next paints go to drawFlash in state 30
            // at zero delay.
            if(flashTimer > 2) {
                savedDelay = frameDelay;
                frameDelay = 0;
                state = 30;
            }
            // Puts back the positions from before the shake and the move, so the offsets of this
            // frame do not pile up on the next.
            playerSprite.setPosition(0, j);
            leftDoors[3].setPosition(20, k);
            rightDoors[3].setPosition(54, k);
            restoreOffset();
            // A missed crystal is fatal only on the levels with selected 4, 5 and 7 and in special
            // stages. It goes straight to game over without using handleLevelEnd.
            if(crystalMissed && (Game.selected == 4 || Game.selected == 5 || Game.selected == 7 || specialStage)) {
                deathType = 1;
                clearSprites();
                if(vibrateOn)
                    DeviceControl.startVibra(50, 50L);
                Game.playSound(gameOverSound);
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                showGameOver();
                state = 9;
                setMenuPage(3);
            }
            DeviceControl.stopVibra();
            if(!xtremeMode)
                tick++;
            frameCount++;
        } catch(Exception exception) {
            System.out.println("Error" + exception);
        }
    }

    /**
     * Draws the play frame into the buffer. It first runs any active special sequence, then draws
     * the bonus animation, the end-of-level banner and the HUD backgrounds, then copies the buffer
     * to the screen.
     */
    static void updateFrame() {
        drawAnimatedSprite(true);
        if(leftSpecial) {
            // Step 0 has no break, so it starts explosionA and also runs the step code of 1 to 4.
            // Each of these steps adds 60 ms while the delay is below 250 and counts the increase
            // in speedBonus.
            switch(specialStep) {
            case 0: // '\0'
                speedBonus = 0;
                Game.playSound(Game.soundData[4]);
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                explosionA.start();

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                explosionA.step();
                if(frameDelay < 250) {
                    frameDelay += 60;
                    speedBonus++;
                }
                break;

            case 5: // '\005'
                explosionA.running = false;
                // Without a marked turn the missed-turn frame is drawn and the level ends on the
                // next step. With one, the second explosion phase starts and the delay gives back
                // 20 ms per counted slowdown.
                if(!hitPending) {
                    animating = false;
                    turnMissed = true;
                    // The failure flag turnMissed is shared by both specials. If no key was
                    // pressed by step 5, step 6 ends the level.
                    explosionB.sprites[0].drawToBuffer(11, 0 - yOffset, DirectGraphics.FLIP_HORIZONTAL);
                    explosionSprite.drawToBuffer(51, 17 - yOffset, 0);
                    break;
                }
                animating = false;
                explosionB.start();
                explosionB.step();
                hitPending = false;
                frameDelay -= speedBonus * 20;
                break;

            case 6: // '\006'
                // When the turn was made, step 6 falls through to the step code of 7 and 8, so the
                // explosion keeps playing through step 9, where play resumes.
                if(turnMissed) {
                    if(specialStage) {
                        lives = 0;
                        deathType = 7;
                    }
                    handleLevelEnd();
                    leftSpecial = false;
                    turnMissed = false;
                    return;
                }

            case 7: // '\007'
            case 8: // '\b'
                explosionB.step();
                break;

            case 9: // '\t'
                explosionB.step();
                leftSpecial = false;
                explosionB.running = false;
                animating = true;
                break;

            default:
                break;
            }
            if(flashTimer == 0)
                specialStep++;
        }
        if(rightSpecial) {
            // Same sequence as the left special, with explosionC for the second phase and the
            // missed frame drawn at the left-hand positions.
            switch(specialStep) {
            case 0: // '\0'
                speedBonus = 0;
                Game.playSound(Game.soundData[4]);
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                DeviceControl.stopVibra();
                explosionA.start();

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                explosionA.step();
                if(frameDelay < 250) {
                    frameDelay += 60;
                    speedBonus++;
                }
                break;

            case 5: // '\005'
                explosionA.running = false;
                if(!hitPending) {
                    animating = false;
                    turnMissed = true;
                    explosionB.sprites[0].drawToBuffer(11, 0 - yOffset, 0);
                    explosionSprite.drawToBuffer(19, 16 - yOffset, 0);
                    break;
                }
                animating = false;
                explosionC.start();
                explosionC.step();
                hitPending = false;
                frameDelay -= speedBonus * 20;
                break;

            case 6: // '\006'
                if(turnMissed) {
                    if(specialStage) {
                        lives = 0;
                        deathType = 7;
                    }
                    handleLevelEnd();
                    rightSpecial = false;
                    turnMissed = false;
                    return;
                }

            case 7: // '\007'
            case 8: // '\b'
                explosionC.step();
                break;

            case 9: // '\t'
                explosionC.step();
                explosionC.running = false;
                rightSpecial = false;
                animating = true;
                break;

            default:
                break;
            }
            if(flashTimer == 0)
                specialStep++;
        }
        drawRailAnimation();
        // The last four ticks slow play by 100 ms per frame and blink the "Level complete" box
        // through blinkOn.
        if(bonusActive && tick >= totalTicks - 4) {
            frameDelay += 100;
            if(blinkOn) {
                buffer.setColor(0xffffff);
                buffer.fillRect(21, 27 - yOffset, 82, 16);
                buffer.setColor(0);
                buffer.fillRect(22, 28 - yOffset, 80, 14);
                buffer.setColor(0xffffff);
                buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                buffer.drawString("Level complete", 25, 31 - yOffset, Graphics.TOP | Graphics.LEFT);
            }
            blinkOn = !blinkOn;
        }
        // White then black boxes behind the counters, sized to the digit count. Crystals up to 9
        // get a box 20 pixels wide, up to 99 one of 24, and more one of 28. At two digits or more,
        // the lives icon moves left. Hidden while a prompt is pending.
        if(pendingEvent == 0) {
            buffer.setColor(0xffffff);
            if(crystals > 99)
                buffer.fillRect(15, 1 - yOffset, 28, 11);
            else
            if(crystals > 9)
                buffer.fillRect(15, 1 - yOffset, 24, 11);
            else
                buffer.fillRect(15, 1 - yOffset, 20, 11);
            if(lives > 99) {
                rightSignal.setPosition(73, 3);
                buffer.fillRect(85, 1 - yOffset, 26, 11);
            } else
            if(lives > 9) {
                rightSignal.setPosition(77, 3);
                buffer.fillRect(89, 1 - yOffset, 22, 11);
            } else {
                buffer.fillRect(93, 1 - yOffset, 18, 11);
            }
            buffer.setColor(0);
            if(crystals > 99)
                buffer.fillRect(16, 2 - yOffset, 26, 9);
            else
            if(crystals > 9)
                buffer.fillRect(16, 2 - yOffset, 22, 9);
            else
                buffer.fillRect(16, 2 - yOffset, 18, 9);
            if(lives > 99)
                buffer.fillRect(86, 2 - yOffset, 24, 9);
            else
            if(lives > 9)
                buffer.fillRect(90, 2 - yOffset, 20, 9);
            else
                buffer.fillRect(94, 2 - yOffset, 16, 9);
        }
        // drawAllSprites copies the buffer to the screen, so drawHud must come after it to draw
        // the counters on top.
        drawAllSprites();
        drawHud();
    }

    /**
     * Moves every actor's sprites by the same values, so the scene shifts as one during a jump or
     * duck.
     */
    static void moveSprites(int dy, int maxStep, int mode, int dx) {
        birdAnim.moveSprite(dy, maxStep, mode, dx, BirdAnimation.sprites);
        signalLeft.moveSprite(dy, maxStep, mode, dx, SignalAnimation.sprites);
        signalRight.moveSprite(dy, maxStep, mode, dx, SignalAnimation.sprites);
        dogAnim.moveSprite(dy, maxStep, mode, dx, DogAnimation.sprites);
        carAnim.moveSprite(dy, maxStep, mode, dx, CarAnimation.sprites);
        jumpAnim.moveSprite(dy, maxStep, mode, dx, JumpAnimation.sprites);
        flagAnim.moveSprite(dy, maxStep, mode, dx, FlagAnimation.sprites);
    }

    /**
     * Undoes this frame's moveSprites shift and the duck offset of the player and doors, after the
     * frame has been drawn with them.
     */
    static void restoreOffset() {
        if(jumping || ducking)
            moveSprites(-moveOffset, 5, 1, 0);
        if(ducking) {
            playerSprite.setPosition(0, 56 - moveOffset);
            leftDoors[3].setPosition(20, 54 - moveOffset);
            rightDoors[3].setPosition(54, 54 - moveOffset);
        }
    }

    /**
     * Prepares the score screen: actors hidden, the two signal sprites shown as row labels, and a
     * fresh idle timer.
     */
    static void startPlayback() {
        idleSeconds = 0;
        idleActive = true;
        lastTick = System.currentTimeMillis();
        clearSprites();
        leftSignal.setVisible(true);
        rightSignal.setVisible(true);
        placeLabels();
    }

    static void checkIdleTimeout() {
        long l = System.currentTimeMillis();
        // Counts whole seconds on the score screen. When idleSeconds reaches 3, it leaves as if a
        // key had been pressed.
        if(l - lastTick >= 1000L) {
            lastTick = l;
            idleSeconds++;
            if(idleSeconds > 2 && idleActive) {
                idleActive = false;
                hideIndicators();
                if(xtremeMode || Game.selected == 9)
                    resetToMenu();
                else
                    resumeGame();
                DeviceControl.stopVibra();
            }
        }
    }

    static void drawScoreScreen() {
        drawBoard();
        leftSignal.drawAt(leftSignal.getX(), leftSignal.getY(), 0);
        rightSignal.drawAt(rightSignal.getX(), rightSignal.getY(), 0);
        if(xtremeMode)
            drawString("GAME OVER", 31, 8);
        else
            drawString("LEVEL COMPLETE", 21, 8);
        drawString("SCORE:", 12, 50);
        // The totals repeat the score formula of updateGame, plus a "+500" line when the perfect
        // bonus was earned.
        if(perfectBonus) {
            drawString("" + (crystals * 100 + 500 + lives * 500), 62, 50);
            drawString("PERFECT!!!", 31, 16);
            drawString("+500", 39, 23);
        } else {
            drawString("" + (crystals * 100 + lives * 500), 62, 50);
        }
        drawString("" + crystals, 28, 32);
        drawString("" + crystals * 100, 62, 32);
        drawString("" + lives, 28, 39);
        drawString("" + lives * 500, 62, 39);
    }

    /**
     * Refreshes the static graphics handles for this paint, dispatches on state, then draws a line
     * along row 64.
     */
    public void paint(Graphics g) {
        gfx = g;
        directGfx = DirectUtils.getDirectGraphics(g);
        renderState(g);
        g.setColor(1);
        g.drawLine(0, 64, 96, 64);
    }

    public int getMode() {
        return 0;
    }

    /**
     * Runs on every paint in state 6 and draws the level picker with the selected number. The
     * once-per-second check advances the selection on the first second after resumeGame, starts
     * the level on a key press (loadReady), or starts it anyway after more than 3 seconds.
     */
    static void showLevelIntro() {
        frameDelay = 250;
        Game.redraw();
        drawString("" + (Game.selected + 1), 42, 56);
        if(firstLoad)
            statusSprite.drawAt(88, 58, 0);
        if(Game.spriteCursor.visible)
            Game.spriteCursor.drawAt(Game.spriteCursor.getX(), Game.spriteCursor.getY(), 0);
        Game.spriteCursor.setVisible(false);
        long l = System.currentTimeMillis();
        if(l - lastTick >= 1000L) {
            if(idleSeconds == 0 && idleActive && !xtremeMode && Game.selected < 9)
                Game.selected++;
            if(idleSeconds > 0 && loadReady) {
                idleActive = false;
                // Same choice as the Start menu entry: the levels with selected 2 and 4 to 9 show
                // an intro text first.
                if(Game.selected == 2 || Game.selected >= 4 && Game.selected <= 9)
                    startLevelSetup();
                else
                    startLevelTransition();
                loadReady = false;
            }
            lastTick = l;
            idleSeconds++;
            if(idleSeconds > 3 && idleActive) {
                idleActive = false;
                if(Game.selected == 2 || Game.selected >= 4 && Game.selected <= 9)
                    startLevelSetup();
                else
                    startLevelTransition();
                loadReady = false;
            }
        }
    }

    /**
     * Maps the selected level to its intro text, for example selected 4 to text 13, and waits in
     * state 15. The last page's key leads to startLevelTransition.
     */
    static void startLevelSetup() {
        int track = 0;
        switch(Game.selected) {
        case 2: // '\002'
            track = 15;
            break;

        case 4: // '\004'
            track = 13;
            break;

        case 5: // '\005'
            track = 16;
            break;

        case 6: // '\006'
            track = 17;
            break;

        case 7: // '\007'
            track = 19;
            break;

        case 8: // '\b'
            track = 18;
            break;

        case 9: // '\t'
            track = 14;
            break;

        default:
            break;
        }
        setTrack((byte)track);
        drawScene();
        menuReady = false;
        state = 15;
    }

    public void hideNotify() {
        hidden = true;
    }

    public void showNotify() {
        hidden = false;
    }

    public static void updateDeathAnimation() {
        // Shows the death frame until messageTimer runs out. Then it shows the sprites again and
        // rewinds tick by 8, so the last 8 ticks are played again. For example tick 5 becomes 0
        // and tick 20 becomes 12.
        if(messageTimer > 0) {
            frameSprite.drawAt(0, 0, 0);
            if(obstacleHit)
                overlay.drawAt(45, 23, 0);
            messageTimer--;
        } else {
            obstacleHit = false;
            animating = true;
            leftDoors[3].setVisible(true);
            rightDoors[3].setVisible(true);
            playerSprite.setVisible(true);
            rightSignal.setVisible(true);
            leftSignal.setVisible(true);
            if(tick > 7)
                tick -= 8;
            else
                tick = 0;
            state = 1;
            menuReady = true;
        }
    }

    // Shakes the frame image sideways for three frames after a hit.
    static void drawFlash(Graphics g) {
        // The normal draw x is -15, so -18, -12 and -15 shift the frame 3 pixels left, 3 pixels
        // right, then back. The last step restores the delay and returns to play.
        if(flashTimer == 3) {
            DeviceControl.stopVibra();
            g.drawImage(frameImage, -18, yOffset, Graphics.TOP | Graphics.LEFT);
            drawHud();
            flashTimer--;
            DeviceControl.stopVibra();
        } else
        if(flashTimer == 2) {
            DeviceControl.stopVibra();
            g.drawImage(frameImage, -12, yOffset, Graphics.TOP | Graphics.LEFT);
            drawHud();
            flashTimer--;
            DeviceControl.stopVibra();
        } else
        if(flashTimer == 1) {
            DeviceControl.stopVibra();
            g.drawImage(frameImage, -15, yOffset, Graphics.TOP | Graphics.LEFT);
            drawHud();
            flashTimer--;
            frameDelay = savedDelay;
            state = 1;
            DeviceControl.stopVibra();
        }
    }

    static void drawHud() {
        // The counters are hidden while a prompt is up. The lives x moves left by 4 pixels per
        // extra digit, matching the boxes drawn in updateFrame.
        if(pendingEvent == 0) {
            if(showCrystals)
                drawString("" + crystals, 14, 3);
            if(showLives)
                if(lives > 99)
                    drawString("" + lives, 82, 3);
                else
                if(lives > 9)
                    drawString("" + lives, 86, 3);
                else
                    drawString("" + lives, 90, 3);
        }
        statusSprite.drawAt(88, 58, 0);
    }

    void renderState(Graphics g) {
        // Paints the current state. Several states draw the options menu instead while it is open.
        // State 11 only moves to 12, because the text page was already drawn when it was opened.
        switch(state) {
        case 6: // '\006'
            if(optionsOpen) {
                drawOptionsMenu();
                break;
            }
            showLevelIntro();
            break;

        case 0: // '\0'
            if(optionsOpen) {
                drawOptionsMenu();
                break;
            }
            updateIdle();
            break;

        default:
            break;

        case 9: // '\t'
            if(optionsOpen) {
                drawOptionsMenu();
                break;
            }
            showGameOver();
            break;

        case 1: // '\001'
            if(optionsOpen) {
                drawOptionsMenu();
                break;
            }
            if(xtremeMode)
                updateObstacles();
            updateGame();
            break;

        case 5: // '\005'
            menuReady = false;
            checkIdleTimeout();
            break;

        case 8: // '\b'
            loadNextStage();
            break;

        case 11: // '\013'
            menuReady = false;
            state = 12;
            break;

        case 3: // '\003'
            running = false;
            break;

        case 18: // '\022'
            drawMessageBox();
            break;

        case 17: // '\021'
            titleSprite.drawAt(0, 0, 0);
            break;

        case 30: // '\036'
            drawFlash(g);
            break;

        case 7: // '\007'
            updateDeathAnimation();
            break;
        }
    }

    public void run() {
        while(running)  {
            // repaint followed by serviceRepaints makes paint run before the wait below. Nothing
            // is painted while the canvas is hidden or a key is being handled.
            if(!hidden && !handlingKey) {
                repaint();
                DeviceControl.stopVibra();
                serviceRepaints();
                if(state == 1)
                    try {
                        Thread.yield();
                        frameEnd = System.currentTimeMillis();
                        // Waits so each play frame lasts frameDelay + 95 ms from the start of
                        // updateGame. For example, with a delay of 100 and 30 ms spent, the wait
                        // is 100 - 30 + 95 = 165 ms. A negative wait skips the loop.
                        waitTime = (frameDelay - frameEnd) + frameStart + 95L;
                        waitStart = System.currentTimeMillis();
                        for(waitNow = waitStart; waitNow - waitStart < waitTime; waitNow = System.currentTimeMillis()) {
                            Thread.yield();
                            DeviceControl.stopVibra();
                        }

                        frameEnd = System.currentTimeMillis();
                    } catch(Exception exception) { }
            }
            // In every other state, and while options are open, the thread sleeps frameDelay. A
            // frameDelay of 0 only yields.
            if(state != 1 || optionsOpen)
                try {
                    DeviceControl.stopVibra();
                    Thread.yield();
                    DeviceControl.stopVibra();
                    Thread.sleep(frameDelay);
                    DeviceControl.stopVibra();
                } catch(Exception exception1) { }
        } 
        // Reached only once running is false, which closes the midlet.
        GameMidlet.instance.destroyApp(true);
    }

    static void drawMessageBox() {
        // Counts paints up to 2, as keyPressed requires before it accepts a prompt key.
        if(keyCounter < 2)
            keyCounter++;
        gfx.setColor(0xffffff);
        gfx.fillRect(20, 4, 63, 57);
        gfx.setColor(1);
        gfx.fillRect(21, 5, 61, 55);
        optionsPanel.drawAt(40, 7, 0);
        optionsLabel.drawAt(32, 20, 0);
        optionsSelect.drawAt(40, 33, 0);
        // Every other paint fills the area of the key to press, and the next draws the prompt
        // text. Together these make the key and the text blink.
        if(optionsRedraw) {
            switch(pendingEvent) {
            case 3: // '\003'
            case 5: // '\005'
                gfx.setColor(1);
                gfx.fillRect(33, 20, 10, 10);
                break;

            case 4: // '\004'
            case 6: // '\006'
                gfx.setColor(1);
                gfx.fillRect(46, 20, 24, 10);
                break;

            case 1: // '\001'
                gfx.setColor(1);
                gfx.fillRect(46, 7, 10, 10);
                break;

            case 2: // '\002'
                gfx.setColor(1);
                gfx.fillRect(46, 33, 10, 10);
                break;

            default:
                break;
            }
            optionsRedraw = false;
        } else {
            switch(pendingEvent) {
            case 2: // '\002'
                drawString("               ", 21, 53);
                drawString("               ", 21, 53);
                drawString("DUCK!", 42, 45);
                break;

            case 1: // '\001'
                drawString("               ", 21, 53);
                drawString("               ", 21, 53);
                drawString("JUMP!", 42, 45);
                break;

            case 3: // '\003'
                drawString("               ", 21, 53);
                drawString("               ", 21, 53);
                drawString("TURN LEFT!", 32, 45);
                break;

            case 4: // '\004'
                drawString("               ", 21, 53);
                drawString("               ", 21, 53);
                drawString("TURN RIGHT!", 29, 45);
                break;

            case 5: // '\005'
                drawString("COLLECT CRYSTAL", 21, 45);
                drawString("ON THE LEFT!", 27, 53);
                break;

            case 6: // '\006'
                drawString("COLLECT CRYSTAL", 21, 45);
                drawString("ON THE RIGHT!", 27, 53);
                break;

            default:
                break;
            }
            optionsRedraw = true;
        }
    }

    static void drawAllSprites() {
        signalLeft.draw(SignalAnimation.sprites);
        signalRight.draw(SignalAnimation.sprites);
        carAnim.draw(CarAnimation.sprites);
        flagAnim.draw(FlagAnimation.sprites);
        jumpAnim.draw(JumpAnimation.sprites);
        birdAnim.draw(BirdAnimation.sprites);
        dogAnim.draw(DogAnimation.sprites);
        lampAnim.draw(LampAnimation.sprites);
        // The signal sprites, player and doors are drawn into the buffer at fixed x shifts of 10,
        // 11 and 13, and lowered by -yOffset so they land at their own y on screen.
        if(leftSignal.visible)
            leftSignal.drawToBuffer(10 + leftSignal.getX(), leftSignal.getY() - yOffset, 0);
        if(rightSignal.visible)
            rightSignal.drawToBuffer(10 + rightSignal.getX(), rightSignal.getY() - yOffset, 0);
        playerSprite.drawToBuffer(11 + playerSprite.getX(), playerSprite.getY() - yOffset, 0);
        for(int i = 0; i < 4; i++) {
            if(leftDoors[i].visible)
                leftDoors[i].drawToBuffer(11 + leftDoors[i].getX(), leftDoors[i].getY() - yOffset, 0);
            if(rightDoors[i].visible)
                rightDoors[i].drawToBuffer(13 + rightDoors[i].getX(), rightDoors[i].getY() - yOffset, 0);
        }

        // Copies the buffer to the screen at x -15, which drawFlash shifts for the shake, and at
        // the current vertical offset.
        directGfx.drawImage(frameImage, -15, yOffset, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void onResume() {
        // Makes the canvas current again if something else took the display while it was hidden,
        // then asks for a repaint.
        if(hidden) {
            hidden = false;
            if(Display.getDisplay(GameMidlet.instance).getCurrent() != this)
                Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }
        repaint();
    }

    public void suspend() {
        hidden = true;
    }

    public void release() {
        // Ends the run loop, which then destroys the midlet.
        running = false;
    }
}
