/*
 * Runs the game as one full-screen canvas whose state field (none, loading, splash, menu, game or
 * exit) decides what tick updates and what paint draws. initialize creates the Hugo and Level
 * objects, then loads stored records and resources on the calling thread behind a loading bar.
 * gameLoop then calls tick, repaint and a sleep each frame until tick reports exit. Every state
 * change goes through setState, which calls leaveState and enterState; these and shutdown set busy
 * and spin on painting, so paint skips drawing while objects are swapped. Key callbacks fill the
 * shared held and newPresses arrays, and high scores and sound flags round-trip through
 * RecordStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameManager extends GameCanvas {
	/**
	 * Number of painted splash frames the band keeps opening before tick starts closing it from
	 * the top; frameCount is compared against it and reset to 0 after each pass.
	 */
	public static final int PHASE_LIMIT = 70;
	/**
	 * Pixels each splash band edge moves per tick; on a 208-pixel-high screen an edge needs 52
	 * ticks to cross it.
	 */
	public static final int SCROLL_STEP = 4;
    
	/**
	 * Set in initialize; the static helpers setMenuMode and addHighscore reach the running canvas
	 * through it, and setMenuMode does nothing while it is null.
	 */
	public static GameManager instance;
	
	/**
	 * Counts splash frames: drawSplash increments it once per paint, so splash timing follows
	 * paints, while tick reads it and zeroes it at the end of each wipe pass.
	 */
	public int frameCount;
    public boolean firstLaunch;
    public boolean visible;
    /**
     * Gates the key callbacks; it becomes true only at the end of a successful initialize, so
     * earlier presses only bump keyPressCount.
     */
    public boolean ready = false;
    /**
     * Exact byte count read from the level data resource into levelData.
     */
    public static int LEVEL_DATA_SIZE = 3160;
    public static byte[] levelData;
    
    public static int score;
    public static int livesLeft;
    public static int bonusCounter;
    public static boolean levelShown = false;
    /**
     * Chooses the alternate palette and the full-screen overlay in drawHud; setState copies
     * levelShown into it when loading returns to the state it interrupted.
     */
    public boolean textInverted;
    /**
     * Set when the loading state is entered and cleared by drawHud after one draw, so the text and
     * overlay appear on one paint only while the bar redraws on every paint.
     */
    public boolean showText = false;
    public Hugo hugo;
    public Level level;
    public static boolean gameComplete;
    /**
     * Handshake with painting: code that frees or swaps objects sets busy and spins until painting
     * is false, and paint draws nothing while busy is true. Both are volatile so the spin loops
     * see writes made on the other thread.
     */
    public static volatile boolean busy;
	public static volatile boolean painting;
	public static final int STATE_EXIT = -1;
    public static final int STATE_NONE = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_SPLASH = 4;
    /**
     * previousState keeps the state before this one so setState can tell when loading returns to
     * it.
     */
    public int state;
    public int previousState;
    /**
     * Milliseconds gameLoop sleeps after each frame; 0 skips the sleep.
     */
    public static int frameDelay;
    /**
     * False from beginLoad until loadResources finishes; the loading tick waits on it before
     * moving to nextState.
     */
    public boolean loading;
    /**
     * State the loading tick switches to; if it is STATE_LOADING itself the loop ends.
     */
    public int nextState;
    /**
     * True while play is paused into Hugo's menu; tick then takes the next state from hugo rather
     * than from level.
     */
    public static boolean pendingMenu;
    /**
     * Set when the second splash pass ends; tick then releases the splash and moves on to the
     * menu.
     */
    public boolean finished;
    public static final int MAX_DIAMONDS = 8;
    public KSprite logoSprite;
    public KSprite splashSprite1;
    public KSprite splashSprite2;
    public KSprite diamondSprite;
    /**
     * Parallel per-diamond arrays of MAX_DIAMONDS slots for the splash; diamondPhase drives each
     * sprite's animation frame.
     */
    public boolean[] diamondActive;
    public int[] diamondX;
    public int[] diamondY;
    public int[] diamondVx;
    public int[] diamondVy;
    public int[] diamondPhase;
    /**
     * Top and bottom of the visible splash band in pixels; the bottom grows to open it, then the
     * top grows to close it.
     */
    public int wipeTop;
    public int wipeBottom;
    /**
     * Completed wipe passes: pass 0 shows the two stacked sprites, pass 1 the logo, and reaching 2
     * ends the splash.
     */
    public int bounceCount;
    public String loadingText;
    /**
     * Table length, taken from HIGHSCORE_VALUES in the constructor.
     */
    public static int highscoreCount;
    public static final String HIGH_PREFIX = "high";
    /**
     * Default table written by createRecords when no record store loads; entry i is stored under
     * the key high+i for its name and highi+i for its score.
     */
    public static final int[] HIGHSCORE_VALUES = new int[]{
    	10000, 9000, 8000,
    	7000, 6000, 5000,
    	4000, 3000, 2000, 1000
    };

    public static final String[] HIGHSCORE_NAMES = new String[]{
    	"SECLUB", "SECLUB", "SECLUB",
    	"SECLUB", "SECLUB", "SECLUB",
    	"SECLUB", "SECLUB", "SECLUB", "SECLUB"
    };
    /**
     * Live table read from the record store; addHighscore shifts both arrays together so each
     * index pairs a name with its score.
     */
    public String[] highscoreNames;
    public int[] highscoreScores;
    /**
     * 1-based slot found by findHighscoreIndex; 0 means no slot.
     */
    public static int newHighscoreIndex;
    /**
     * Record keys and default values for the vibration and sound flags; soundSettings holds the
     * stored 0/1 values in the same order.
     */
    public final String[] SOUND_KEYS = new String[]{"vibra", "sound"};
    public final int[] SOUND_DEFAULTS = new int[]{1, 1};
    public int[] soundSettings;
    public static boolean vibraOn = true;
    public static boolean soundOn = true;
    
	public GameManager() {
		// Passing false keeps keyPressed and keyReleased delivered for game keys, which the input
		// handling below relies on.
		super(false);
		this.highscoreNames = null;
		this.highscoreScores = null;
        this.soundSettings = new int[]{0, 0};
        setFullScreenMode(true);
        this.firstLaunch = true;
        this.ready = false;
        state = STATE_NONE;
        visible = true;
        score = 0;
        livesLeft = 0;
        gameComplete = false;
        // The arrays must exist before loadRecords reads into them.
        highscoreCount = HIGHSCORE_VALUES.length;
        highscoreNames = new String[highscoreCount];
        highscoreScores = new int[highscoreCount];
    }

    /**
     * Returns false, with nothing loaded, when the display cannot start. Otherwise it queues a
     * loading-screen paint and then loads everything synchronously; the repaint is queued first so
     * the bar shows while this thread is loading.
     */
    public boolean initialize() {
        hugo = new Hugo();
        level = new Level();
        hugo.loadTexts();
        instance = this;
        // The first setState below replaces this with STATE_NONE, so leaving loading for the
        // splash does not match previousState and runs enterState.
        previousState = STATE_EXIT;
        if (HugoBDF2.instance().startDisplay()) {
            nextState = STATE_SPLASH;
            loadingText = Strings.get("LoadingString");
            setState(STATE_LOADING);
            repaint();  // Make sure it does the first frame painting
            // beginLoad clears loading before the load, so the loading tick cannot move on early.
            beginLoad();
            loadResources();
            pendingMenu = false;
            painting = false;
            busy = false;
            // 45 ms gives about 22 frames per second, before counting tick and paint time.
            frameDelay = 45;
            ready = true;
            return true;
        } else {
            System.out.println("Failed to initialize GameManager");
            return false;
        }
    }

    /**
     * busy stays true afterwards, so any later paint draws nothing while the released references
     * are null.
     */
    public void shutdown() {
        busy = true;
        while (painting);

        levelData = null;
        highscoreNames = null;
        highscoreScores = null;
        hugo = null;
        level = null;
        Scene.freeAll();
    }

    public void gameLoop() {
    	boolean running = true;
    	while (running) {
    		// If the canvas is hidden during play, the game pauses into the menu once; visible
    		// remembers this so the pause is not repeated every frame.
    		if (!isShown() && this.visible && state == STATE_GAME) {
    			GameManager.setMenuMode(true);
                this.visible = false;
            } else if (isShown() && !this.visible) this.visible = true;
            while (painting);
            // Input is latched before tick so one frame sees a fixed set of new presses.
            HugoBDF2.latchPresses();
            HugoBDF2.instance().updateSound();

            if (tick()) {
	            // No paint runs while hidden, so painting is cleared here to keep the spin loops
	            // from waiting on it.
	            if (this.visible) repaint();
	            else painting = false;
	            if (frameDelay != 0) {
	            	try {
	            		Thread.sleep(frameDelay);
	            	} catch (Exception e) {}
	            }
	        } else {
	        	HugoBDF2.instance().stopSound();
	        	running = false;
	        }
        } 
    }

    /**
     * Returns false only for STATE_NONE; asking for the current state changes nothing but still
     * returns true. Entering loading skips leaveState, so the current state's resources stay
     * loaded. Leaving loading for the state it interrupted skips enterState, so that state resumes
     * as it was, with textInverted taken from levelShown. Any other change leaves the old state
     * and enters the new one.
     */
    public boolean setState(int newState) {
        boolean success = false;
        if (newState != 0) {
            if (newState != this.state) {
                Scene.stepDone = 0;
           
                if (newState != STATE_LOADING) {
                	this.leaveState();
                }
                else {
                	showText = true; // draw the loading text on the next paint
                }
                if (state == STATE_LOADING && previousState == newState) {
                    this.textInverted = levelShown;
                    this.previousState = state;
                    this.state = newState;
                } else {
                    previousState = state;
                    state = newState;
                    this.enterState();
                }
            }
            success = true;
        }

        return success;
    }
    
    /**
     * Advances one frame for the current state and returns false when the game should stop. A
     * nonzero result from hugo or level names the next state; STATE_EXIT tears down the current
     * state instead.
     */
    private boolean tick() {
        int stateResult = 0;
        switch (state) {
	        case STATE_NONE:
	        	return true;
	        case STATE_MENU:
	            level.update(false);
	            stateResult = hugo.update(true);
	            break;
	        case STATE_GAME:
	            // While paused, Hugo's menu handles input and decides the next state, and level is
	            // updated with false.
	            if (pendingMenu) { 
	            	stateResult = hugo.update(true);
	            	level.update(false);
	            }
	            else {
	                hugo.update(false);
	                stateResult = level.update(true);
	            }
                break;
	        case STATE_LOADING:
	            // Stays here until loadResources sets loading; a nextState of STATE_LOADING ends
	            // the loop.
	            if (loading) {
	            	if (nextState != STATE_LOADING) setState(nextState);
	            	else return false;
	            	break;
	            } else break;
	        case STATE_SPLASH:
	            // Opening phase: the band's bottom moves down 4 pixels a tick and is clamped to
	            // the screen height.
	            if (this.frameCount < PHASE_LIMIT) {
	                if (this.wipeBottom < HugoBDF2.screenHeight) {
	                    this.wipeBottom += SCROLL_STEP;
	                    if (this.wipeBottom > HugoBDF2.screenHeight) this.wipeBottom = HugoBDF2.screenHeight;
	                }
	            }
	            else if (this.wipeTop < HugoBDF2.screenHeight) {
	                // Closing phase after PHASE_LIMIT frames: the top edge follows down at the
	                // same speed.
	                this.wipeTop += SCROLL_STEP;
	                if (this.wipeTop >= HugoBDF2.screenHeight) {
	                    // A finished pass resets the band to empty at the top and restarts the
	                    // frame count, so the next pass opens again from the top; the second
	                    // finished pass ends the splash.
	                    this.wipeBottom = this.wipeTop = 0;
	                    ++this.bounceCount;
	                    if (this.bounceCount == 2) this.finished = true;
	                    this.frameCount = 0;
	                }
	                else if (this.bounceCount == 0) {
	                	// Only during the first close, at most one free slot gets a new diamond
	                	// each tick, so up to 8 can be in the air.
	                	int toAdd = 1;
	                    for (int k = 0; k < this.diamondActive.length; k++) {
	                        if (this.diamondActive[k]) continue;
	                        System.out.println("add diamond!");
	                        --toAdd;
	                        this.diamondActive[k] = true;
	                        // positions and velocities are 8.8 fixed point
	                        this.diamondX[k] = HugoBDF2.random.nextInt() & 255;
	                        // A random 0..255 times screenWidth spreads the start across the width
	                        // in 8.8 units; with width 176 and a draw of 128 it is 22528, which is
	                        // pixel 88.
	                        this.diamondX[k] *= HugoBDF2.screenWidth;
	                        // The start x also offsets the animation phase, so diamonds do not
	                        // animate in step.
	                        this.diamondPhase[k] = this.diamondX[k];
	                        // Unary minus binds first, so y is -(height*256) and the diamond
	                        // starts just above the top edge.
	                        this.diamondY[k] = - this.diamondSprite.height << 8;
	                        // Horizontal speed is 256..2303, 1 to about 9 pixels a tick, and
	                        // vertical speed is 0..-1023, upward.
	                        this.diamondVx[k] = (HugoBDF2.random.nextInt() & 2047) + 256;
	                        this.diamondVy[k] = - (HugoBDF2.random.nextInt() & 1023);
	                        // width<<7 is half the width in 8.8 units, so diamonds that start
	                        // right of centre head left.
	                        if (this.diamondX[k] > HugoBDF2.screenWidth << 7) this.diamondVx[k] = - this.diamondVx[k];
	                        if (toAdd <= 0) break;
	                    }
	                }
	            }
	            for (int m = 0; m < this.diamondActive.length; m++) {
	                if (!this.diamondActive[m]) continue;
	                ++this.diamondPhase[m];
	                // Each tick, drag scales both velocities by 254/256 and gravity adds one pixel
	                // per tick to vy, then the position moves; for example vy -512 becomes -508,
	                // then -252 after gravity.
	                this.diamondVx[m] = this.diamondVx[m] * 254 >> 8;
	                this.diamondVy[m] = this.diamondVy[m] * 254 >> 8;
	                this.diamondVy[m] += 256;
	                this.diamondX[m] += this.diamondVx[m];
	                this.diamondY[m] += this.diamondVy[m];
	                // Side walls reflect vx; the right wall is screenWidth minus the sprite width,
	                // shifted to 8.8 after the subtraction.
	                if (this.diamondX[m] < 0) {
	                    this.diamondX[m] = 0;
	                    this.diamondVx[m] = - this.diamondVx[m];
	                } else if (this.diamondX[m] >> 8 >= HugoBDF2.screenWidth - this.diamondSprite.width) {
	                    this.diamondX[m] = HugoBDF2.screenWidth - this.diamondSprite.width << 8;
	                    this.diamondVx[m] = - this.diamondVx[m];
	                }
	                // While the band closes, its top edge acts as a floor: a diamond whose bottom
	                // passes it is set on the edge and bounces up at 240/256 of its speed, so vy
	                // 1024 becomes -960.
	                if (this.wipeTop < HugoBDF2.screenHeight && this.frameCount > PHASE_LIMIT) {
	                	int k = this.diamondY[m] >> 8;
	                	k += this.diamondSprite.height;
	                	
	                	if (k > this.wipeTop) {
	                		System.out.println("bounce");
	                		this.diamondY[m] = (this.wipeTop - this.diamondSprite.height << 8);
	                		this.diamondVy[m] = -(this.diamondVy[m] * 240 >> 8);
	                	}
	                }
	                // A diamond whose top falls below the screen frees its slot.
	                if ((this.diamondY[m] >> 8) > HugoBDF2.screenHeight) {
	                	System.out.println("disable");
	                    this.diamondActive[m] = false;
	                }
	            }
	            if (this.finished) {
	                // busy and the painting spin keep drawSplash from touching the sprites while
	                // they are set to null.
	                busy = true;
	                while (painting);
	                this.logoSprite = null;
	                this.splashSprite1 = null;
	                this.splashSprite2 = null;
	                this.diamondSprite = null;
	                this.diamondX = null;
	                this.diamondY = null;
	                this.diamondVx = null;
	                this.diamondVy = null;
	                this.diamondPhase = null;
	                this.diamondActive = null;
	                // The splash data is released. The loading screen is shown once, at step 0 of
	                // 2, while the menu resources load on this thread, and then the menu
	                // is entered.
	                Scene.unloadGroup(0);
	                Scene.loadStep = 0;
	                Scene.loadSteps = 2;
	                // Entering loading from the splash runs enterState, which clears busy again,
	                // so the following repaint can draw.
	                this.setState(STATE_LOADING);
	                this.repaint();
	                
	                Scene.loadGroup(11);
	                Scene.loadGroup(6);
	                Scene.loadGroup(17);
	                // previousState is now the splash, not the menu, so this runs enterState for
	                // the menu.
	                this.setState(STATE_MENU);
	            }
            default: break;
        }
	    // leaveState disposes the level before the loop stops.
	    if (stateResult == STATE_EXIT) {
	        this.leaveState();
	        return false;
	    }
	    if (stateResult != 0) this.setState(stateResult);
        return true;
    }

    /**
     * Runs with busy set, so paint skips drawing while hugo and level are reset. For the menu, the
     * first launch shows only the welcome dialog. A negative livesLeft marks a lost game, which
     * gets the game-over sound and message. gameComplete gets the completion sound and message.
     * Either ending switches Hugo to name entry when the score beats a table entry.
     */
    private void enterState() {
    	GameManager.busy = true;
    	while (GameManager.painting);
        switch (state) {
        case STATE_MENU:
        	hugo.reset();
            level.startSession(true);
            if (firstLaunch) {
            	hugo.setMode(Hugo.MODE_MAIN);
            	Dialog.close();
            	Options.openPending = true;
            	Dialog.show(0, Strings.get("HugoSaysWelcome"), 2, 20, 3, 40);
            	firstLaunch = false;
            	break;
            }
            
            // livesLeft is reset to 0, so the game-over branch does not run again on a later menu
            // entry.
            if (GameManager.livesLeft < 0) {
            	GameManager.livesLeft = 0;
            	if (!GameManager.gameComplete) {
	                HugoBDF2.instance().playSound(false, 1);
	                if (isHighscore()) {
	                    hugo.setMode(Hugo.MODE_NAME);
	                    Dialog.show(0, Strings.get("HugoSaysGameOverNewHighscore"), 0, 0, 0, 20);
	                } else {
	                	hugo.setMode(Hugo.MODE_MAIN);
	                    Dialog.show(0, Strings.get("HugoSaysGameOver"), 0, 0, 0, 20);
	                }
            	}
            } else {
            	hugo.setMode(Hugo.MODE_MAIN);
            }
            
            if (gameComplete) {
            	HugoBDF2.instance().playSound(false, 0);
                gameComplete = false;
                
                if (isHighscore()) {
                	hugo.setMode(Hugo.MODE_NAME);
                } else {
                	hugo.setMode(Hugo.MODE_MAIN);
                }
                Dialog.show(0, Strings.get("HugoSaysGameComplete"), 0, 0, 0, 20);
            }
            break;
        // A new game resets the score to 0, lives to 3 and the bonus counter before the level
        // session starts.
        case STATE_GAME:
            HugoBDF2.instance().stopSound();
            
            hugo.reset();
            score = 0;
            livesLeft = 3;
            bonusCounter = 0;
            level.startSession(false);
        default: break;
        }
        busy = false;
	}

	/**
	 * Leaving the menu or the game disposes the level under the busy handshake; other states free
	 * nothing here.
	 */
	private void leaveState() {
		busy = true;
		while (painting);
		switch (state) {
            case STATE_MENU:
                level.dispose();
                break;
            case STATE_GAME:
            	level.dispose();
                break;
            default: break;
        }
		busy = false;
	}

	public int getState() {
		return state;
	}

    /**
     * painting brackets the whole call, skipped frames included, so the spin loops elsewhere wait
     * until it returns.
     */
    public void paint(Graphics g) {
        painting = true;
        if (!busy) {
            switch (state) {
	        	case STATE_MENU:
	        		level.render(g);
	                hugo.paint(g);
	                break;
	            case STATE_GAME:
	            	level.render(g);
	                hugo.paint(g);
	                break;
	            case STATE_LOADING:
	            	drawHud(g);
	                break;
	            case STATE_SPLASH:
	            	drawSplash(g);
	                break;
            	default: break;
            }
        }
        painting = false;
    }

    /**
     * Clears the held flag of every action whose key list contains keyCode; the index order is up,
     * down, left, right, fire, left soft, right soft. Being synchronized with keyPressed, the two
     * never update the arrays at the same time.
     */
    public synchronized void keyReleased(int keyCode) {
        if (ready) {
            if (isKeyMapped(keyCode, HugoBDF2.upKeys)) HugoBDF2.held[0] = false;
            if (isKeyMapped(keyCode, HugoBDF2.downKeys)) HugoBDF2.held[1] = false;
            if (isKeyMapped(keyCode, HugoBDF2.leftKeys)) HugoBDF2.held[2] = false;
            if (isKeyMapped(keyCode, HugoBDF2.rightKeys)) HugoBDF2.held[3] = false;
            if (isKeyMapped(keyCode, HugoBDF2.fireKeys)) HugoBDF2.held[4] = false;
            if (isKeyMapped(keyCode, HugoBDF2.leftSoftKeys)) HugoBDF2.held[5] = false;
            if (isKeyMapped(keyCode, HugoBDF2.rightSoftKeys)) HugoBDF2.held[6] = false;
        }
    }

    /**
     * Counts every press, even before ready. Each matching action gets held set, a newPresses flag
     * for latchPresses and a key-history entry; one key code can match several actions.
     */
    public synchronized void keyPressed(int keyCode) {
    	HugoBDF2.keyPressCount++;
    	if (ready) {
            if (isKeyMapped(keyCode, HugoBDF2.upKeys)) {
                HugoBDF2.held[0] = true;
                HugoBDF2.newPresses[0] = true;
                HugoBDF2.addToKeyHistory(0);
            }
            if (isKeyMapped(keyCode, HugoBDF2.downKeys)) {
                HugoBDF2.held[1] = true;
                HugoBDF2.newPresses[1] = true;
                HugoBDF2.addToKeyHistory(1);
            }
            if (isKeyMapped(keyCode, HugoBDF2.leftKeys)) {
                HugoBDF2.held[2] = true;
                HugoBDF2.newPresses[2] = true;
                HugoBDF2.addToKeyHistory(2);
            }
            if (isKeyMapped(keyCode, HugoBDF2.rightKeys)) {
                HugoBDF2.held[3] = true;
                HugoBDF2.newPresses[3] = true;
                HugoBDF2.addToKeyHistory(3);
            }
            if (isKeyMapped(keyCode, HugoBDF2.fireKeys)) {
                HugoBDF2.held[4] = true;
                HugoBDF2.newPresses[4] = true;
                HugoBDF2.addToKeyHistory(4);
            }
            if (isKeyMapped(keyCode, HugoBDF2.leftSoftKeys)) {
                HugoBDF2.held[5] = true;
                HugoBDF2.newPresses[5] = true;
                HugoBDF2.addToKeyHistory(5);
            }
            if (isKeyMapped(keyCode, HugoBDF2.rightSoftKeys)) {
                HugoBDF2.held[6] = true;
                HugoBDF2.newPresses[6] = true;
                HugoBDF2.addToKeyHistory(6);
            }
        }
    }

	/**
	 * Linear scan; an empty list matches nothing.
	 */
	private boolean isKeyMapped(int keyCode, int[] keys) {
		for (int k = 0; k < keys.length; k++) {
			if (keys[k] == keyCode) return true;
		}
		return false;
	}

	public static void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public static boolean isPainting() {
		return painting;
	}

	/**
	 * Marks loading unfinished and clears the scene cache; it must run before loadResources.
	 */
	public void beginLoad() {
		this.loading = false;
        Scene.clearCache();
	}

	/**
	 * Records load first, then the bar's step counters, level data, resource groups and splash
	 * sprites. loading becomes true last, so the loading tick moves on only once everything is in
	 * place, with the splash frame count at 0.
	 */
	public void loadResources() {
		this.loadRecords();
        Scene.loadStep = 0;
        Scene.loadSteps = 2;
        
        // Exactly LEVEL_DATA_SIZE bytes are read into a fresh buffer.
        levelData = new byte[LEVEL_DATA_SIZE];
        Scene.readResource("LevelDataMine.cin", levelData);
        Scene.loadGroup(2);
        Scene.loadGroup(5);
        Scene.loadGroup(1);
        this.diamondX = new int[MAX_DIAMONDS];
        this.diamondY = new int[MAX_DIAMONDS];
        this.diamondVx = new int[MAX_DIAMONDS];
        this.diamondVy = new int[MAX_DIAMONDS];
        this.diamondPhase = new int[MAX_DIAMONDS];
        this.diamondActive = new boolean[MAX_DIAMONDS];
        Scene.loadGroup(0);
        this.logoSprite = Scene.load("splashKiloo.kspr");
        this.splashSprite1 = Scene.load("splashITE1.kspr");
        this.splashSprite2 = Scene.load("splashITE2.kspr");
        this.diamondSprite = Scene.load("PowerUpBlackDiamond.kspr");
        this.frameCount = 0;
        this.loading = true;
	}
	
	/**
	 * Draws the loading screen without clearing it first. The overlay and text appear only on the
	 * paint after loading is entered; the bar is drawn on every paint.
	 */
	private void drawHud(Graphics g) {
        if (this.textInverted && this.showText) {
            int x_points[] = {0, HugoBDF2.screenWidth, HugoBDF2.screenWidth, 0};
            int y_points[] = {0, 0, HugoBDF2.screenHeight, HugoBDF2.screenHeight};
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if (dg != null)
            	dg.fillPolygon(x_points, 0, y_points, 0, 4, 0x80303030);
        }
        // The text top sits 20 pixels above centre, and the bar frame starts 19 pixels below it.
        final int y = (HugoBDF2.screenHeight >> 1) - 20;
        if (this.showText) {
        	Font font = HugoBDF2.font(0);
            g.setFont(font);
            // Subtraction binds before the shift, so x is (screenWidth - textWidth)/2, which
            // centres the text.
            int x = HugoBDF2.screenWidth - font.stringWidth(this.loadingText) >> 1;
            if (!this.textInverted) g.setColor(0);
            else g.setColor(0xffffff);
            g.drawString(this.loadingText, x, y, Graphics.TOP | Graphics.LEFT);
            this.showText = false;
        }
        int barWidth = 0;
        int step = 0;
        // step is the bar width of one loading step in 8.8 fixed point, out of a full width of 70
        // pixels. stepDone adds the fraction done of the current step in 16.16. For example, with
        // 2 steps, step is 8960; at step 2 with stepDone=32768, the bar is 35 + 17 = 52 pixels
        // wide.
        if (Scene.loadSteps > 0) step = 70 * 256 / Scene.loadSteps;
        if (Scene.loadStep > 0 && Scene.loadStep <= Scene.loadSteps) barWidth = (step * (Scene.loadStep - 1) >> 8) + (step * Scene.stepDone >> 24);
        else if (Scene.loadStep > Scene.loadSteps) barWidth = 70;
        if (!this.textInverted) g.setColor(14737632);
        else g.setColor(2105376);
        // Three nested boxes are centred the same way: a 76x13 background, a 74x11 outline and the
        // bar inside at up to 70x7.
        g.fillRect(HugoBDF2.screenWidth - 76 >> 1, y + 19, 76, 13);
        if (!this.textInverted) g.setColor(4210752);
        else g.setColor(12632256);
        g.drawRect(HugoBDF2.screenWidth - 74 >> 1, y + 20, 73, 10);
        if (!this.textInverted) g.setColor(3158176);
        else g.setColor(8868908);
        g.fillRect(HugoBDF2.screenWidth - 70 >> 1, y + 22, barWidth, 7);
	}

	/**
	 * Each paint counts a frame and clears to white. Sprite drawing is clipped to the band, the
	 * area outside it is filled, and white strips of falling opacity soften both edges; diamonds
	 * are drawn last, unclipped.
	 */
	private void drawSplash(Graphics g) {
        ++this.frameCount;
        g.setColor(0xffffff);
        g.fillRect(0, 0, HugoBDF2.screenWidth, HugoBDF2.screenHeight);
        // Once the sprites are released, or after the second pass, only the white fill is drawn.
        if ((this.frameCount < PHASE_LIMIT || this.bounceCount < 2) && this.logoSprite != null && this.splashSprite1 != null && this.splashSprite2 != null) {
            g.setClip(0, this.wipeTop, HugoBDF2.screenWidth, this.wipeBottom - this.wipeTop);
            if (this.bounceCount == 0) {
                int x = HugoBDF2.screenWidth - this.splashSprite1.width >> 1;
                int x2 = HugoBDF2.screenWidth - this.splashSprite2.width >> 1;
                // Centres the two sprites as one stacked block.
                int y = HugoBDF2.screenHeight - (this.splashSprite1.height + this.splashSprite2.height) >> 1;
                this.splashSprite1.setPosition(x, y);
                this.splashSprite1.paint(g);
                this.splashSprite2.setPosition(x2, y + this.splashSprite1.height);
                this.splashSprite2.paint(g);
            } else {
                int x = HugoBDF2.screenWidth - this.logoSprite.width >> 1;
                int y = HugoBDF2.screenHeight - this.logoSprite.height >> 1;
                this.logoSprite.setPosition(x, y);
                this.logoSprite.paint(g);
            }
            g.setClip(0, 0, HugoBDF2.screenWidth, HugoBDF2.screenHeight);
            g.fillRect(0, 0, HugoBDF2.screenWidth, this.wipeTop);
            g.fillRect(0, this.wipeBottom, HugoBDF2.screenWidth, HugoBDF2.screenHeight - this.wipeBottom);
            int x_points[] = {0, HugoBDF2.screenWidth, HugoBDF2.screenWidth, 0};
            int y_points[] = {this.wipeTop, this.wipeTop, this.wipeBottom, this.wipeBottom};
            // DirectGraphics fillPolygon takes ARGB colours, so these strips are white at falling
            // alpha. Each is drawn only when the band is tall enough that the top and bottom
            // strips do not overlap, and bottom strips only while the bottom edge has not reached
            // the screen bottom.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if (dg != null) {
                if (this.wipeTop + 1 < this.wipeBottom - 5) {
                    y_points[0] = y_points[1] = this.wipeTop;
                    y_points[2] = y_points[3] = this.wipeTop + 2;
                    dg.fillPolygon(x_points, 0, y_points, 0, 4, 0xc0ffffff);
                }
                if (this.wipeTop + 3 < this.wipeBottom - 5) {
                    y_points[0] = y_points[1] = this.wipeTop + 2;
                    y_points[2] = y_points[3] = this.wipeTop + 4;
                    dg.fillPolygon(x_points, 0, y_points, 0, 4, 0x80ffffff);
                }
                if (this.wipeTop + 5 < this.wipeBottom - 7) {
                    y_points[0] = y_points[1] = this.wipeTop + 4;
                    y_points[2] = y_points[3] = this.wipeTop + 6;
                    dg.fillPolygon(x_points, 0, y_points, 0, 4, 0x40ffffff);
                }
                if (this.wipeBottom != HugoBDF2.screenHeight) {
                    if (this.wipeBottom - 1 > this.wipeTop + 7) {
                        y_points[0] = y_points[1] = this.wipeBottom - 2;
                        y_points[2] = y_points[3] = this.wipeBottom;
                        dg.fillPolygon(x_points, 0, y_points, 0, 4, 0xc0ffffff);
                    }
                    if (this.wipeBottom - 3 > this.wipeTop + 7) {
                        y_points[0] = y_points[1] = this.wipeBottom - 4;
                        y_points[2] = y_points[3] = this.wipeBottom - 2;
                        dg.fillPolygon(x_points, 0, y_points, 0, 4, 0x80ffffff);
                    }
                    if (this.wipeBottom - 5 > this.wipeTop + 7) {
                        y_points[0] = y_points[1] = this.wipeBottom - 6;
                        y_points[2] = y_points[3] = this.wipeBottom - 4;
                        dg.fillPolygon(x_points, 0, y_points, 0, 4, 0x40ffffff);
                    }
                }
            }
            for (int i = 0; i < this.diamondActive.length; i++) {
                if (!this.diamondActive[i]) continue;
                // The frame advances every second tick: phase 37 on a 6-frame sprite gives 18 % 6
                // = frame 0.
                this.diamondSprite.setFrame((this.diamondPhase[i] >> 1) % this.diamondSprite.frameCount);
                this.diamondSprite.setPosition(this.diamondX[i] >> 8, this.diamondY[i] >> 8);
                this.diamondSprite.paint(g);
            }
            return;
        }
	}

	/**
	 * true pauses: it sets pendingMenu, switches Hugo to pause mode and clears the keys. false
	 * acts only while a pause is pending, switching Hugo to no mode and flagging a resume;
	 * pendingMenu itself is not cleared here.
	 */
	public static void setMenuMode(boolean menuMode) {
        if (GameManager.instance != null) {
            if (menuMode) {
                pendingMenu = menuMode;
                instance.hugo.setMode(Hugo.MODE_PAUSE);
                HugoBDF2.clearKeys();
            } else if (pendingMenu) {
            	GameManager.instance.hugo.setMode(Hugo.MODE_NONE);
            	GameManager.instance.hugo.resumePending = true;
            }
        }
	}
	
	/**
	 * If the store cannot be loaded, defaults are written and saved first, so readRecords then
	 * finds the default keys.
	 */
	private void loadRecords() {
        if (!RecordStore.load()) {
            System.out.println("Load RMS failed!");
            this.createRecords();
            RecordStore.save();
        }
        this.readRecords();
	}
	
	private void createRecords() {
        for (int i = 0; i < highscoreCount; i++) {
            RecordStore.put(new StringBuffer().append("high").append(i).toString(), HIGHSCORE_NAMES[i]);
            RecordStore.put(new StringBuffer().append("highi").append(i).toString(), HIGHSCORE_VALUES[i]);
        }
        for (int j = 0; j < this.SOUND_KEYS.length; j++) RecordStore.put(this.SOUND_KEYS[j], this.SOUND_DEFAULTS[j]);
	}
	
	/**
	 * Any nonzero stored flag turns the matching option on.
	 */
	private void readRecords() {
        for (int i = 0; i < highscoreCount; i++) {
        	this.highscoreNames[i] = RecordStore.getString(new StringBuffer().append("high").append(i).toString());
        	this.highscoreScores[i] = RecordStore.getInt(new StringBuffer().append("highi").append(i).toString());
        }
        for (int i = 0; i < this.SOUND_KEYS.length; i++) {
        	this.soundSettings[i] = RecordStore.getInt(this.SOUND_KEYS[i]);
        }
        
        if (this.soundSettings[0] == 0) GameManager.vibraOn = false;
        else GameManager.vibraOn = true;
        if (this.soundSettings[1] == 0) GameManager.soundOn = false;
        else GameManager.soundOn = true;
	}
	
	/**
	 * Writes the whole table and both flags, as 1 or 0, back under the same keys, then saves the
	 * store.
	 */
	public void saveRecords() {
        for (int i = 0; i < highscoreCount; i++) {
            RecordStore.put(new StringBuffer().append("high").append(i).toString(), this.highscoreNames[i]);
            RecordStore.put(new StringBuffer().append("highi").append(i).toString(), this.highscoreScores[i]);
        }
        if (GameManager.vibraOn) this.soundSettings[0] = 1;
        else this.soundSettings[0] = 0;

        if (GameManager.soundOn) this.soundSettings[1] = 1;
        else this.soundSettings[1] = 0;

        for (int i = 0; i < this.SOUND_KEYS.length; i++) {
        	RecordStore.put(this.SOUND_KEYS[i], this.soundSettings[i]);
        }
        RecordStore.save();
	}

	/**
	 * True when score beats at least one entry; equal scores do not count.
	 */
	private boolean isHighscore() {
		for (int i = 0; i < highscoreCount; i++) {
			if (score > highscoreScores[i]) return true;
		}
		return false;
	}
	
	/**
	 * Returns the 1-based index of the first entry that score beats, or 0, and also stores it in
	 * newHighscoreIndex. With the default table, a score of 8500 first beats 8000 at i=2 and
	 * returns 3.
	 */
	public int findHighscoreIndex() {
		for (int i = 0; i < highscoreScores.length; i++) {
			System.out.println(new StringBuffer().append("i: ").append(i).append(" val=").append(highscoreScores[i]).toString());
	        if (score > highscoreScores[i]) {
	        	GameManager.newHighscoreIndex = i + 1;
	        	System.out.println("Returning new highscore index: newHighscoreIndex");
	            return newHighscoreIndex;
	        }
	    }
	    return 0;
	}
	
	/**
	 * Inserts name and score at the found slot and saves the table; it returns false and changes
	 * nothing when score makes no entry. Entries from the second-to-last down to the slot shift
	 * one place toward the end, dropping the last: a returned 3 becomes index 2, and entries 8..2
	 * move to 9..3.
	 */
	public static boolean addHighscore(String name) {
		int newEntry = GameManager.instance.findHighscoreIndex();
		if (newEntry> 0) {
			newEntry--;
	        for (int l = GameManager.instance.highscoreScores.length - 2; l >= newEntry; l--) {
	            GameManager.instance.highscoreScores[l + 1] = GameManager.instance.highscoreScores[l];
	            GameManager.instance.highscoreNames[l + 1] = GameManager.instance.highscoreNames[l];
	        }
	        GameManager.instance.highscoreScores[newEntry] = score;
	        GameManager.instance.highscoreNames[newEntry] = name;
	        GameManager.instance.saveRecords();
	        return true;
	    }
	    return false;
	}
}
