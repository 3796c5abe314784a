import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Filled from the UI thread by keyPressed and keyReleased and from handleKey by the quit
	 * event; run enumerates it, then clears it and re-adds a tick (32) and a repaint (16) event,
	 * so every pass starts with those two before any keys queued while the loop slept.
	 */
	Vector eventQueue = new Vector(10, 2);
	/**
	 * Set by the constructor and returned by getInstance; FontSheet.load and soundPlayer.register
	 * receive it during asset loading.
	 */
	private static GameCanvas instance = null;
	/**
	 * run sleeps the rest of this many milliseconds after each pass, so a pass that took 20 ms
	 * sleeps 30 and a slower pass does not sleep at all.
	 */
	private static final int BASE_MS_PER_FRAME = 50;
	/**
	 * Added to every timer per tick event regardless of real elapsed time, so thresholds count
	 * ticks: the splash limit of 98304 is first passed on the 31st tick, since 30 × 3276 = 98280.
	 */
	private static final int TIME_STEP = 3276;
	/**
	 * Supplies running and gameThread, which end run's loop, the application properties used by
	 * getText, and exit on the quit event.
	 */
	final GameMIDlet midlet;

	GameCanvas(GameMIDlet midlet)
	{
		instance = this;
		this.midlet = midlet;
		// Every screen below clips and fills a 240 by 299 area.
		setFullScreenMode(true);
		try
		{
			// Package 0 must be the open one because findResourceIndex looks names up only in the
			// current package; if opening or loading fails the exception is dropped, splashImage
			// stays null and the splash screen paints only its dark fill.
			this.openResource(0);
			splashImage = loadImage("/pix/ojom.png");
		}
		catch(Exception e)
		{
		}
		// Makes the first entry into the menu screen build the menu tree.
		needsInit = true;
		// Cleared here so updateTimers starts counting the splash time; while loading is true,
		// ticks and keys are ignored.
		loading = false;
	}

	/**
	 * Runs on the game thread when setScreen(3) is reached from updateTimers, with loading set so
	 * keys are dropped meanwhile. Settings come first because they pick the language reloadStrings
	 * loads, and the nine high-score tables must exist before loadSaveState, which reads into each
	 * of them.
	 */
	private final void initLevelSelect() {
		loading = true;
		this.loadSettings();
		this.reloadStrings();
		this.pendingResults = new Vector();
		this.highScores = new HighScores[9];
		for(int i = 0; i < this.highScores.length; i++)
		{
			this.highScores[i] = new HighScores(this, 3, 8, (byte) -1);
			this.highScores[i].setBounds(5, 120, 230, 67);
			// Table i covers one block of five levels: i = 0 gives levels 1 - 5 and i = 8 gives 41
			// - 45, the same numbering reloadStrings rebuilds after a language change.
			int lastLevel = (i + 1) * 5;
			this.highScores[i].title = getText(161) + " " + (lastLevel - 4) + " - " + lastLevel;
			this.highScores[i].setColumnOffsets(new int[]{-1, 0, 0});
			this.highScores[i].fillDefaults();
		}
		this.titleText = this.getText(170);
		// Must exist before loadSaveState and before any saveGame, both of which use it.
		this.recordStore = new DataStream("MAYA");
		this.loadSaveState();
		// The name-entry dialog of screen 14 starts with titleText, which is text 170 here and
		// later the last name confirmed on that screen.
		this.dialogs[0] = new TextInput(this);
		this.dialogs[0].setup(8, 171, (byte) 1, ".");
		this.dialogs[0].setInputMode((byte) 1);
		this.dialogs[0].text = this.titleText;
		this.dialogs[0].moveCursorToEnd();

		loading = false;
	}

	// Each mode loads its own packages and then everything that follows it.
	private final void loadAssetsAsync(final int mode) {
		// Set before the thread starts so paint shows the loading screen and input and ticks are
		// ignored until the thread clears it.
		loading = true;
		(new Thread() {
			final GameCanvas canvas = GameCanvas.this;

			public final void run() {
				try
				{
					// The body runs once; each case opens its package before loading from it,
					// because readResource and loadImage only see names in the currently open
					// package.
					for(int pass = 0; pass < 1; pass++)
					{
						switch(mode)
						{
							// Modes 2 and 100 fall through every case below, loading fonts,
							// sounds, interface images and tiles and then all later packages;
							// setScreen(2) uses 100.
							case 2:
							case 100:
								{
									canvas.openResource(1);
									try
									{
										for(int font = 0; font < 2; font++)
										{
											canvas.fonts[font] = new FontSheet((byte) 0);
											// Each font needs three files from package 1: the
											// sheet image, its .fss table and its .fff file, with
											// getInstance giving the loader the canvas.
											canvas.fonts[font].load("/font/sfont_" + font + ".png", "/font/sfont_" + font + ".fss", "/font/sfont_" + font + ".fff", getInstance());
										}
										// Font 0 gets one more image appended to the same sheet.
										canvas.fonts[0].addImage(canvas.loadImage("/font/sfont_0s1.png"));
									}
									catch(Exception e)
									{
										// Font failures are caught here so the sounds and images
										// below still load; any other failure in this thread skips
										// every later load and leaves those fields null.
										e.printStackTrace();
									}
									// Slots 0 and 1 are the only sounds registered here; playSound
									// maps every nonzero id onto slot 1, and the menu music checks
									// use slot 0.
									canvas.soundPlayer.register((byte) 0, "/sfx/menu_title_theme.mid", (byte) 2, getInstance());
									canvas.soundPlayer.register((byte) 1, "/sfx/ingame_rotate.mid", (byte) 1, getInstance());
									// Package 4 holds the soft-key icons, header, footer and HUD
									// images and the wall, pillar, torch, menu-button and flag
									// tile sets that the later screens paint.
									canvas.openResource(4);
									canvas.backIcon = canvas.loadImage("/icons/back.png");
									canvas.nextIcon = canvas.loadImage("/icons/next.png");
									canvas.pauseIcon = canvas.loadImage("/icons/pause.png");
									canvas.headerImage1 = canvas.loadImage("/pix/header_level1_0.png");
									canvas.headerImage2 = canvas.loadImage("/pix/header_level2_0.png");
									canvas.headerImage3 = canvas.loadImage("/pix/header_level3_0.png");
									canvas.headerImage4 = canvas.loadImage("/pix/header_level4_0.png");
									canvas.footerImage = canvas.loadImage("/pix/footer_level1_0.png");
									canvas.hudImages = new Image[3];
									for(int i = 0; i < 3; i++) {
										canvas.hudImages[i] = canvas.loadImage("/pix/hud_level1_" + i + ".png");
									}
									canvas.torchTiles = canvas.loadTileSet("/fss/torch_flames0.png", "/fss/torch_flames.fss");
									canvas.pillarTiles = canvas.loadTileSet("/fss/pillarTiles0.png", "/fss/pillarTiles.fss");
									canvas.wallTiles = canvas.loadTileSet("/fss/wallTiles0.png", "/fss/wallTiles.fss");
									canvas.menuTiles = canvas.loadTileSet("/fss/menutastenTiles0.png", "/fss/menutastenTiles.fss");
									canvas.flagTiles = canvas.loadTileSet("/fss/flagTiles0.png", "/fss/flagTiles.fss");
								}
							case 3:
								{
									// openResource closes the package 4 stream and starts package
									// 0 from its first byte for the splash, intro and finish
									// images.
									canvas.openResource(0);
									canvas.splashImage = canvas.loadImage("/pix/ojom.png");
									canvas.introImage = canvas.loadImage("/pix/intro.png");
									canvas.finishImage = canvas.loadImage("/pix/finish.png");
								}
							case 4:
								{
									// Package 5 has no entries in resourceTable, so this case only
									// opens it.
									canvas.openResource(5);
								}
							case 5:
								{
									// Package 6 supplies the tutorial images and the gem,
									// triangle, function-triangle and level background tiles,
									// whose clips the help and tutorial screens set.
									canvas.openResource(6);
									canvas.tutorialA = canvas.loadImage("/pix/tutorial_0.png");
									canvas.tutorialB = canvas.loadImage("/pix/tutorial_1.png");
									canvas.gemTiles = canvas.loadTileSet("/fss/gems0.png", "/fss/gems.fss");
									canvas.triangleTiles = canvas.loadTileSet("/fss/triangles_red0.png", "/fss/triangles_red.fss");
									if(canvas.triangleTiles != null)
									{
										// The blue and green sheets are added as extra images of
										// the red triangle set, so one sprite holds all three.
										canvas.triangleTiles.addImage(canvas.loadImage("/fss/triangles_blue0.png"));
										canvas.triangleTiles.addImage(canvas.loadImage("/fss/triangles_green0.png"));
									}
									canvas.functionTiles = canvas.loadTileSet("/fss/function_triangles0.png", "/fss/function_triangles.fss");
									canvas.levelBgrTiles = canvas.loadTileSet("/fss/levelbgrTiles0.png", "/fss/levelbgrTiles.fss");
									canvas.hudLevelImage = canvas.loadImage("/pix/hud_levelimg.png");
								}
							case 6:
								{
									// Package 7 is the last in the chain; the break after it ends
									// every mode's fall-through.
									canvas.openResource(7);
									canvas.stageGoldBg = canvas.loadImage("/pix/stage_goldBgr.png");
									canvas.goldTiles = canvas.loadTileSet("/fss/triangles_gold0.png", "/fss/triangles_gold.fss");
								}
								break;
							default:
								break;
						}
					}
				}
				catch(Exception e)
				{
				}
				// Reached after success or after a swallowed exception, so a failed load still
				// releases input and ticks, and updateTimers then moves from screen 2 to 3.
				canvas.loading = false;
			}
		}).start();
	}

	private final void reloadStrings() {
		// Invalidates getText's one-entry cache, since the cached text belongs to the previous
		// language.
		this.cachedKey = -1;
		try
		{
			// Indexed by language in the same order as languageNames; language 1, for example,
			// gives resourceDir "/lng/de". An index outside the array throws, the exception is
			// dropped and resourceDir keeps its old value.
			String[] files = new String[]{
					"lng/en",
					"lng/de",
					"lng/fr",
					"lng/it",
					"lng/es",
					"lng/pt",
					"lng/nl",
					"lng/cz",
					"lng/pl",
					"lng/tr"};
			StringBuffer buffer = new StringBuffer();
			buffer.append("/");
			buffer.append(files[this.language]);
			this.resourceDir = buffer.toString();
			// Fills the strings table for keys of 100 and above; lower keys are read from
			// resourceDir on demand by getText.
			this.loadStrings(this.resourceDir);
			// highScores is still null on the first call from initLevelSelect, which sets the
			// titles itself; later calls after a language change rebuild each title, so table 3
			// becomes text 161 followed by " 16 - 20".
			if(this.highScores != null)
			{
				for(int i = 0; i < this.highScores.length; i++)
				{
					buffer.delete(0, buffer.length());
					int lastLevel = (i + 1) * 5;
					buffer.append(this.getText(161));
					buffer.append(" ");
					buffer.append(lastLevel - 4);
					buffer.append(" - ");
					buffer.append(lastLevel);
					this.highScores[i].title = buffer.toString();
				}
				// titleText is reset to text 170 in the new language, replacing any name entered
				// on screen 14.
				this.titleText = getText(170);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reads the LANG_MAYA record: a version byte that must be 1, then language and langMode. With
	 * no record the defaults (language 0, langMode 1) stay, and langMode 1 makes screen 4 lead to
	 * the language picker; a pick sets langMode 2, and a saved 2 sends later starts straight to
	 * the menu.
	 */
	private final void loadSettings()
	{
		try
		{
			DataStream recordStore = new DataStream("LANG_MAYA");
			int size = recordStore.open();
			if (size > 0)
			{
				if(1 != recordStore.readByte()) {
					return;
				}
				this.language = recordStore.readByte();
				// pendingLanguage starts equal so that leaving the language screen without a pick
				// does not reload strings.
				this.pendingLanguage = this.language;
				this.langMode = recordStore.readByte();
			}
			recordStore.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Writes the same three bytes loadSettings reads, in the same order; setScreen(6) calls it
	 * when the previous screen was the language screen.
	 */
	private final void saveSettings()
	{
		try
		{
			DataStream recordStore = new DataStream("LANG_MAYA");
			recordStore.beginWrite();
			// Version
			recordStore.write((byte) 1);
			recordStore.write(this.language);
			recordStore.write(this.langMode);
			recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rebuilds the whole menu tree from current progress, so it runs on a new game and whenever
	 * needsInit is set. The ids and second arguments given to addItem are the numbers handleKey
	 * compares with the action from navigate and with selected.id, so a changed id must be changed
	 * there too.
	 */
	private final void buildMenu()
	{
		this.mainMenu = new MenuList(this);
		MenuItem root = this.mainMenu.spareNode;
		root.label = getText(100);
		root.addItem(20, 1, getText(128));
		MenuItem playMenu = root.find(20);
		playMenu.addItem(22, 1, getText(136));
		MenuItem continueMenu = playMenu.find(22);
		// Id 7 is the plain continue entry: handleKey then clears levelPickActive and plays
		// levelNumber.
		continueMenu.addItem(7, 7, getText(160) + " " + this.levelNumber);
		// one entry per finished block of five levels
		int blocksDone = this.levelNumber / 6;
		// Position of levelNumber inside its block of five: 13 gives (12 % 5) + 1 = 3, and 6 gives
		// 1.
		int levelInBlock = (this.levelNumber - 1) % 5 + 1;
		// Block entries appear once a block is finished (levelNumber 6 or more gives blocksDone 1)
		// or after all levels have been solved, when modeFlag is 1.
		if(blocksDone > 0 || this.modeFlag == 1)
		{
			int blockStart = 0;
			boolean done = false;
			StringBuffer label = new StringBuffer();
			// Each pass adds one entry with id 7 + firstLevel, which handleKey turns back into
			// levelPick = firstLevel; levelNumber 13 stops at blockStart 10 (13 - 3) after entries
			// 1 - 5 and 6 - 10, while modeFlag 1 runs until blockStart passes levelCount - 1,
			// adding all nine blocks up to 41 - 45.
			while(!done) {
				int lastLevel = blockStart + 5;
				int firstLevel = lastLevel - 4;
				label.delete(0, label.length());
				label.append(this.getText(160));
				label.append(" ");
				label.append(firstLevel);
				label.append(" - ");
				label.append(lastLevel);
				continueMenu.addItem(7 + firstLevel, 7, label.toString());
				if(modeFlag == 1) {
					blockStart += 5;
					if(blockStart >= levelCount - 1) {
						done = true;
					}
					continue;
				}
				blockStart += 5;
				if (blockStart >= this.levelNumber - levelInBlock) {
					done = true;
				}
			}
		}
		playMenu.addItem(23, 23, getText(138));
		// The tutorial entry (43) appears only once playMode has moved away from -1, that is after
		// a game has been started.
		if(this.playMode != -1)
			playMenu.addItem(43, 43, getText(135));

		root.addItem(8, 1, getText(102));
		root.addItem(9, 9, getText(103));
		root.addItem(10, 10, getText(104));
		root.addItem(11, 11, getText(105));
		root.addItem(12, 1, getText(106));
		this.mainMenu.selected = root.find(20);

		MenuItem optionsMenu = root.find(8);
		// The sound item's label follows soundPlayer.mask, which handleKey cycles through 0, 1 and
		// 3.
		if(this.soundPlayer.mask == 0) {
			optionsMenu.addItem(13, 13, this.getText(107));
		}
		if(this.soundPlayer.mask == 1) {
			optionsMenu.addItem(13, 13, this.getText(108));
		}
		if(this.soundPlayer.mask == 3) {
			optionsMenu.addItem(13, 13, this.getText(109));
		}
		optionsMenu.addItem(5, 5, getText(125));

		MenuItem exitMenu = root.find(12);
		// Item 15 makes handleKey queue the quit event.
		exitMenu.addItem(15, 15, getText(110));
		exitMenu.addItem(16, -1, getText(111));
	}

	/**
	 * Enters a game sub-state on screen 7 and runs its entry work; gameState is assigned only
	 * after the switch, so the cases still see the previous state. It uses pillarTiles and
	 * wallTiles directly, so it must only run after the package 4 assets have loaded.
	 */
	private void setSubState(byte gameState) {
		this.pillarTiles.setClip(0, 0, 240, 299);
		this.wallTiles.setClip(0, 0, 240, 299);
		switch(gameState)
		{
			case 1:
				{
					// Old board and timer are dropped and collected before the new ones are
					// allocated, so the old set can be reclaimed first.
					this.board = null;
					this.timerBar = null;
					int[][] grid = null;
					System.gc();
					this.timerBar = new TimerBar();
					this.timerBar.init(this);
					this.board = new LevelBoard(this.timerBar);
					int[] data = null;
					this.showTutorial = false;
					// Tutorial levels come from levelDataAlt by the 1-based levelIndex and show
					// the hint text; the first one also shows the overlay buttons.
					if(this.playMode == 0)
					{
						this.timerBar.setVisibility(false, true);
						int levelIdx = this.levelIndex - 1;
						data = levelDataAlt[levelIdx];
						this.showTutorial = true;
						if(this.levelIndex == 1) {
							this.showOverlay = true;
						}
					}
					else
					{
						// Regular play uses levelPick while a picked block is active and
						// levelNumber otherwise; an index outside 0 to levelCount - 1 leaves data
						// null, and the board is then initialised with a null grid.
						int levelIdx = (this.levelPickActive ? this.levelPick : this.levelNumber) - 1;
						if(levelIdx >= 0 && levelIdx < levelCount)
							data = levelData[levelIdx];
						// The timer bar shows the 1-based level number.
						this.timerBar.setLabel(Integer.toString(levelIdx + 1));
						if(levelIdx + 1 == 1 && this.modeFlag == 0)
						{
							this.showOverlay = true;
						}
					}
					if(data != null)
					{
						// the level data is stored as 6 rows of 7 cells
						grid = new int[6][7];
						for(int row = 0; row < grid.length; row++)
						{
							// Row r takes the seven values data[7r] to data[7r + 6]; row 2, for
							// example, copies indices 14 to 20.
							System.arraycopy(data, row * grid[0].length, grid[row], 0, grid[0].length);
						}
					}
					this.board.init(this, grid);
					// Tutorial levels start through startTutorial and skip start().
					if(this.playMode == 0) {
						this.board.startTutorial();
						break;
					}
					this.board.start();
				}
				break;
			case 5:
				{
					// Entered only from updateGame after a solve: all sound stops and playSound(3)
					// plays slot 1, since playSound turns every nonzero id into 1.
					this.stopSound((byte) -1);
					this.playSound((byte) 3);
					this.board.prepareOpening();
					if(this.playMode == 0) {
						this.board.startOpening(true);
						break;
					}
					this.board.startOpening(false);
				}
				break;
			case 6:
				{
					this.stopSound((byte) -1);
					// needsInit makes the menu rebuild later, so a newly finished block gets its
					// continue entry.
					this.needsInit = true;
					this.board = null;
					this.timerBar = null;
					// This is the levelGrid array itself, not a copy, so the mark written below
					// stays in levelGrid; handleKey later stores board.getGrid() back and saves
					// it.
					int[][] tempCoords = this.levelGrid;
					int[][] pattern = new int[][]{
							{0, 0, 1, 0, 0},
							{0, 1, 1, 1, 0},
							{1, 1, 1, 1, 1}
						};
					boolean doTipp = false;
					// mark the first free slot of the pyramid, bottom row first
					for(int y = tempCoords.length - 1; y >= 0 && !doTipp; y--) {
						for(int x = 0; x < tempCoords[0].length; x++) {
							// Only cells the pattern marks with 1 are slots, nine in all, matching
							// the nine blocks and high-score tables: on an empty grid the first
							// mark goes to row 2, column 0, and once the bottom row's five are set
							// the next goes to row 1, column 1.
							if(pattern[y][x] == 1 && tempCoords[y][x] == 0) {
								tempCoords[y][x] = 16;
								doTipp = true;
								break;
							}
						}
					}
					// The scene board shows the pyramid instead of a level and gets no timer bar.
					this.board = new LevelScene(null);
					this.board.init(this, tempCoords);
					break;
				}
			case 7:
				{
					// Starts the finishing sequence: the two texts begin 149 and 299 pixels down,
					// and updateTimers waits out bonusTimer (512 × 256 = 131072, used up on the
					// 41st tick) before scrolling them.
					this.bonusActive = false;
					this.textScrollA = 149;
					this.textScrollB = 299;
					this.bonusTimer = 512 * 256;
				}
				break;
			default:
				break;
		}
		this.gameState = gameState;
		// Resets the counter updateGame advances, so it measures time spent in this state.
		this.inputTicks = 0L;
		System.gc();
	}

	/**
	 * Switches screens and runs entry work for the new one; previousScreen lets the language and
	 * menu cases act on where the player came from. idleTicks is reset at the end, so timeouts
	 * such as screen 4's count from entry.
	 */
	private final void setScreen(byte newScreen) {
		byte previousScreen = this.screen;
		this.screen = newScreen;
		if(this.functionTiles != null)
			this.functionTiles.setClip(0, 0, 240, 299);
		if(this.pillarTiles != null)
			this.pillarTiles.setClip(0, 0, 240, 299);
		if(this.wallTiles != null)
			this.wallTiles.setClip(0, 0, 240, 299);
		switch(newScreen)
		{
			case 2:
				// Starts the threaded load of every package; loading stays true until it finishes,
				// so updateTimers does not move on to screen 3 before then.
				this.loadAssetsAsync(100);
				break;
			case 3:
				this.initLevelSelect();
				break;
			case 5:
				// Reached from screen 4 the picker shows no back key (langMode 0); reached from
				// the options menu it does (langMode 1).
				if(previousScreen == 4) {
					this.langMode = 0;
					break;
				}
				this.langMode = 1;
				break;
			case 6:
				{
					// Coming from the language screen applies the picked language, reloading
					// strings only if it changed, and saves settings.
					if(previousScreen == 5) {
						if(this.pendingLanguage != this.language) {
							this.language = this.pendingLanguage;
							this.reloadStrings();
						}
						this.saveSettings();
					}
					// needsInit is consumed here, so the tree is rebuilt once per request, with
					// labels in the current language.
					if(this.needsInit) {
						this.needsInit = false;
						this.buildMenu();
					}
					if(this.subMenu != null) {
						this.mainMenu.copyStateFrom(this.subMenu);
					}
					// Returning from a level, screen 4, the message screen, the language screen or
					// the high scores restarts the menu music unless slot 0 is already playing.
					if(((previousScreen == 7) || (previousScreen == 4) || (previousScreen == 41) || (previousScreen == 5) || (previousScreen == 9)) && !this.soundPlayer.isCurrent((byte) 0)) {
						this.stopSound((byte) -1);
						this.playSound((byte) 0);
					}
				}
				break;
			case 7:
			case 43:
				// Entering a level saves progress first, then setSubState(1) builds the board;
				// paint later moves gameState 1 on to 2.
				this.saveGame();
				this.textScrollA = 0;
				this.ignoreBack = false;
				this.lockScroll = false;
				this.stopSound((byte) -1);
				this.setSubState((byte) 1);
				break;
			case 9:
				if(!this.soundPlayer.isCurrent((byte) 0))
				{
					this.stopSound((byte) -1);
					this.playSound((byte) 0);
				}
				break;
			case 10:
				{
					// The help title is text 104 followed by the page number out of 3, e.g. "
					// 1/3".
					this.titleBuffer = new StringBuffer();
					this.titleBuffer.append(getText(104));
					this.titleBuffer.append(" ");
					this.titleBuffer.append(this.helpPage + 1);
					this.titleBuffer.append("/3");
					this.textScrollA = 0;
				}
				break;
			case 11:
				// Screen 11 text starts 182 pixels down, the height of its clip, so it scrolls in
				// from the bottom edge.
				textScrollA = 182;
				break;
			case 23:
				{
					// A new game resets progress, the pyramid grid and pending results, rebuilds
					// the menu and saves; screen is then set to 6 directly, skipping case 6's
					// entry work because the menu was just built.
					this.levelNumber = 1;
					this.levelIndex = 1;
					this.playMode = -1;
					this.showTutorial = false;
					this.pendingSelect = false;
					this.wasNewGame = false;
					this.levelGrid = new int[][]{
							{0, 0, 0, 0, 0},
							{0, 0, 0, 0, 0},
							{0, 0, 0, 0, 0}
					};
					this.modeFlag = 0;
					this.buildMenu();
					this.scoreMain = 0;
					this.scoreAlt = 0;
					this.pendingResults.removeAllElements();
					this.showOverlay = false;
					this.saveGame();
					this.screen = 6;
					if(!this.soundPlayer.isCurrent((byte) 0))
					{
						this.stopSound((byte) -1);
						this.playSound((byte) 0);
					}
				}
				break;
			default:
				break;
		}
		this.idleTicks = 0L;
		System.gc();
	}

	private final void growLineBuffer()
	{
		// lineBuffer[0] is the next free index while layoutText runs; the array grows when fewer
		// than three slots remain after it, so length 122 with next index 120 becomes 152.
		if(this.lineBuffer.length < lineBuffer[0] + 3) {
			// The old contents go through a temporary copy because lineBuffer is replaced before
			// they are copied back.
			int[] old = new int[this.lineBuffer.length];
			System.arraycopy(this.lineBuffer, 0, old, 0, this.lineBuffer.length);
			this.lineBuffer = new int[this.lineBuffer.length + 30];
			System.arraycopy(old, 0, this.lineBuffer, 0, old.length);
			System.gc();
		}
	}

	private final void growOffsetBuffer()
	{
		// Same growth rule as growLineBuffer, although a row adds only one value here.
		if(this.lineOffsets.length < lineOffsets[0] + 3) {
			int[] old = new int[this.lineOffsets.length];
			System.arraycopy(this.lineOffsets, 0, old, 0, this.lineOffsets.length);
			this.lineOffsets = new int[this.lineOffsets.length + 30];
			System.arraycopy(old, 0, this.lineOffsets, 0, old.length);
			System.gc();
		}
	}

	/**
	 * Nulling the field makes readResource and openResource treat the package as closed and reopen
	 * it from the start.
	 */
	private final void closeResourceStream() throws Exception {
		if (this.resourceStream != null) {
			this.resourceStream.close();
		}
		this.resourceStream = null;
	}

	// Helpers for the packed resource files

	public final Sprite loadTileSet(String imageName, String tableName) throws Exception {
		// Image and table must both be in the currently open package; the table bytes are handed
		// to Sprite as read.
		return new Sprite(this.loadImage(imageName), this.readResource(tableName), false);
	}

	/**
	 * Returns null for any failure, including a name not in the currently open package, so callers
	 * get a null image rather than an exception.
	 */
	public final Image loadImage(String s) {
		try
		{
			return Image.createImage(this.readResource(s), 0,
					this.resourceLength(s));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Deletes every occurrence; index is not advanced because the next character has moved into
	 * the deleted slot, so "A__B" becomes "AB". layoutText and drawScrollText use it to drop the
	 * underscores that mark hyphenation points.
	 */
	private static String removeChar(String target, char ch)
	{
		int index = 0;
		while ((index = target.indexOf(ch, index)) >= 0) {
			target = target.substring(0, index)
					+ target.substring(index + 1);
		}
		return target;
	}

	/**
	 * Draws text laid out by layoutText into the current clip in 14-pixel rows starting yOffset
	 * pixels below the clip top; position is a Graphics anchor whose RIGHT or HCENTER bit picks
	 * the default x. It returns true if any line fell inside the clip, which updateTimers uses to
	 * keep auto-scrolling text until it has left the view.
	 */
	private boolean drawScrollText(Graphics graphics, String text, int yOffset,
			int position, boolean drawBackground, boolean showScrollBar)
	{
		boolean drawn = false;
		this.viewHeight = graphics.getClipHeight();
		// Layout is redone only when a different String object is passed, so repeated draws of the
		// same getText result reuse the line tables.
		if (this.currentText != text) {
			this.layoutText(graphics, text, showScrollBar);
		}
		this.lineFlags = 0;
		this.topLine = 0;
		this.lineTotal = 0;
		// No scroll bar when all rows fit: 10 rows need 140 pixels, which fits a 182-pixel clip.
		if (14 * this.lineOffsets[0] <= this.viewHeight) {
			showScrollBar = false;
		}
		int leftX = graphics.getClipX() + 1;
		int rightX = graphics.getClipX() + 1 + graphics.getClipWidth()
				- 1 - (showScrollBar ? 8 : 0);
		int textWidth = graphics.getClipWidth() - (showScrollBar ? 8 : 0);
		int startX = graphics.getClipX() + 1;
		// Width is made even so centerX lands on a whole pixel at the middle.
		if ((textWidth & 1) == 1) {
			textWidth++;
		}
		int centerX = startX + (textWidth >> 1);
		int anchor = position;
		int defaultX = leftX;
		if ((position & 8) == 8) {
			defaultX = rightX;
		} else if ((position & 1) == 1) {
			defaultX = centerX;
		}
		int x = defaultX;
		int y = yOffset + graphics.getClipY();
		// Lines without flags use the given anchor plus TOP.
		int defaultAnchor = position | 16;
		int color = graphics.getColor();
		if (drawBackground) {
			graphics.setColor(GameCanvas.palette[0]);
			graphics.fillRect(graphics.getClipX() + 1, graphics.getClipY(),
					graphics.getClipWidth() - 1, graphics.getClipHeight());
			graphics.setColor(GameCanvas.palette[1]);
			graphics.drawRect(graphics.getClipX() + 1, graphics.getClipY(),
					graphics.getClipWidth() - 1, graphics.getClipHeight());
			graphics.setColor(color);
		}
		if (showScrollBar) {
			// Bar height is the visible share of the track: a 182-pixel clip over 20 rows (280
			// pixels) gives 182 × 182 / 280 = 118, and yOffset -98 puts the bar's top at 98 × 182
			// / 280 = 63.
			int barHeight = graphics.getClipHeight()
					* graphics.getClipHeight()
					/ (14 * this.lineOffsets[0]);
			int barY = -yOffset
					* graphics.getClipHeight()
					/ (this.lineOffsets[0] * 14);
			graphics.setColor(0xFFFFFE);
			graphics.fillRect(graphics.getClipX() + 1
					+ graphics.getClipWidth() - 1 - 5, graphics.getClipY()
					+ barY, 4, Math.max(3, barHeight + 1));
			graphics.setColor(0);
			graphics.drawRect(graphics.getClipX() + 1
					+ graphics.getClipWidth() - 1 - 5, graphics.getClipY(),
					4, graphics.getClipHeight() - 1);
		}
		this.lineFlags = 0;
		// Once the text has scrolled fully above the clip (yOffset -280 or less for 20 rows)
		// nothing is drawn and false is returned.
		if (-(this.lineOffsets[0] * 14) > yOffset - 1) {
			return false;
		}
		// topLine first holds the row at the clip top, so yOffset -50 gives row 3; y starts one
		// row above it because each new row adds 14 before drawing.
		this.topLine = Math.abs(yOffset / 14);
		if (yOffset > 0) {
			this.topLine = 0;
		}
		if (this.topLine > 0) {
			y += 14 * (this.topLine - 1);
		}
		// lineTotal becomes the row after the last visible one and is then turned into an entry
		// index through lineOffsets, or the total entry count when that row does not exist;
		// topLine is likewise converted from a row to its first entry.
		this.lineTotal = this.topLine + graphics.getClipHeight() / 14 + 1;
		this.lineTotal = (this.lineTotal <= this.lineOffsets[0]
				&& this.lineTotal + 1 <= this.lineOffsets[0] ? this.lineOffsets[this.lineTotal + 1]
				: this.lineBuffer[0]);
		this.topLine = this.lineOffsets[this.topLine + 1];
		for (int line = this.topLine; line < this.lineTotal; line++) {
			this.prevFontIndex = -1;
			byte savedColor = -1;
			// Flag bits: the low nibble fills the row with that palette colour, 0xF0 picks a
			// colour index and 0xF00 a font (value minus 1) for this line only, 0xF000 sets the
			// alignment, 0x10000 keeps the piece on the current row, 0x200000 appends a hyphen,
			// 0x400000 indents by 9 pixels and bits 24 and up name an icon.
			this.lineFlags = this.lineBuffer[line * 3 + 3];
			if ((this.lineFlags & 0x10000) == 0) {
				y += 14;
			}
			if (this.lineFlags > 0) {
				if ((this.lineFlags & 0xF) > 0) {
					graphics.setColor(GameCanvas.palette[this.lineFlags & 0xF]);
					graphics.fillRect(graphics.getClipX() + 1, y,
							graphics.getClipWidth() - 1 - (showScrollBar ? 8 : 0), 14);
				}
				if ((this.lineFlags & 0xF0) > 0) {
					savedColor = this.colorIndex;
					this.colorIndex = (byte) ((this.lineFlags & 0xF0) >> 4);
				}
				if ((this.lineFlags & 0xF00) > 0) {
					this.prevFontIndex = this.fontIndex;
					this.fontIndex = (byte) (((this.lineFlags & 0xF00) >> 8) - 1);
				}
				// Alignment 0 falls through to left alignment only if the default anchor has the
				// LEFT bit; 1, 2 and 3 force left, centre and right.
				switch ((this.lineFlags & 0xF000) >> 12) {
				case 0:
					if ((defaultAnchor & 4) != 4) {
						break;
					}
				case 1:
					x = leftX;
					anchor = 20;
					if ((this.lineFlags & 0x400000) == 0x400000) {
						x += 9;
					}
					break;
				case 2:
					x = centerX;
					anchor = 17;
					break;
				case 3:
					x = rightX;
					anchor = 24;
					break;
				default:
					break;
				}
				if ((this.lineFlags & ~0xFFFFFF) > 0) {
					// drawLevelIcon returns the 27 pixels the icon takes, so later rows move down
					// by that much.
					y += this.drawLevelIcon(graphics,
							(this.lineFlags & ~0xFFFFFF) >> 24, x, y);
				}
			} else if (this.lineFlags == 0) {
				anchor = defaultAnchor;
				x = defaultX;
			}
			// Only lines from one row above the clip to its bottom are drawn, though every entry
			// up to lineTotal still advances y.
			if (y >= graphics.getClipY() - 14
					&& y <= graphics.getClipY() + graphics.getClipHeight()) {
				this.lineText = GameCanvas.removeChar(this.currentText
						.substring(this.lineBuffer[line * 3 + 1],
								this.lineBuffer[line * 3 + 2]), '_');
				if ((this.lineFlags & 0x200000) == 0x200000) {
					this.lineText = this.lineText + '-';
				}
				this.drawFormattedText(graphics, this.lineText, x, y, anchor);
				drawn = true;
			}
			// A line's font and colour overrides are undone here, so they do not carry into the
			// next line.
			if (this.prevFontIndex > -1) {
				this.fontIndex = this.prevFontIndex;
			}
			if (savedColor > -1) {
				this.colorIndex = savedColor;
			}
		}
		graphics.setColor(color);
		return drawn;
	}

	/**
	 * Icon codes: left 1 draws the next icon, left 3 the pause icon, right 2 the back icon, and 0
	 * draws nothing; both sides sit on y 298 with BOTTOM-LEFT and BOTTOM-RIGHT anchors.
	 */
	private void drawSoftKeys(Graphics graphics, byte leftKey, byte rightKey)
	{
		graphics.setClip(0, 0, 240, 299);
		if (leftKey == 1)
		{
			graphics.drawImage(this.nextIcon, 2, 298, 36);
		}
		if (leftKey == 3)
		{
			graphics.drawImage(this.pauseIcon, 2, 298, 36);
		}
		if (rightKey == 2)
		{
			graphics.drawImage(this.backIcon, 238, 298, 40);
		}
	}

	final void drawFormattedText(Graphics graphics, String text, int x, int y, int anchor)
	{
		// fontIndex 0 or 1 draws with that bitmap font and its spacing from fontSpacing; any
		// higher index falls back to the system font.
		if (this.fonts.length > this.fontIndex) {
			this.fonts[this.fontIndex].drawString(graphics, text, x, y, anchor, this.fontSpacing[this.fontIndex][1], this.colorIndex);
			return;
		}
		this.drawPlainText(graphics, text, x, y, anchor);
	}

	private void drawPlainText(Graphics graphics, String text, int x, int y, int anchor)
	{
		// MIDP's drawString does not accept VCENTER, so the text is moved up by half the font
		// height and drawn with TOP instead.
		if ((anchor & 2) == 2) {
			y -= this.font.getHeight() >> 1;
			anchor = ((anchor ^= 2) | 16);
		}
		int color = graphics.getColor();
		// A shadow is drawn one pixel right and down in colour 1 before the text in the caller's
		// colour.
		graphics.setColor(1);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Repeats the image left to right from x until the row reaches 240, drawing at least once.
	 */
	private static void tileImageRow(Graphics graphics, Image image, int x, int y)
	{
		int width = image.getWidth();
		do
		{
			graphics.drawImage(image, x, y, 20);
		} while((x += width) < 240);
	}

	/**
	 * Each header image has its own flag bit (1, 16, 256, 4096), so 273 sums the first three and
	 * 4369 all four; the fourth counts 12 pixels less, so content placed below it starts 12 pixels
	 * inside that image.
	 */
	private int getHeaderHeight(int flags)
	{
		int height = 0;
		if ((flags & 1) == 1) {
			height += this.headerImage1.getHeight();
		}
		if ((flags & 16) == 16) {
			height += this.headerImage2.getHeight();
		}
		if ((flags & 256) == 256) {
			height += this.headerImage3.getHeight();
		}
		if ((flags & 4096) == 4096) {
			height += this.headerImage4.getHeight() - 12;
		}
		return height;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * Targets of message screen 41, set by showMessage: yesScreen for the confirm keys, noScreen
	 * for the back key.
	 */
	byte noScreen;
	byte yesScreen;

	/**
	 * Package currently open, -1 before the first openResource.
	 */
	int resourceIndex = -1;
	/**
	 * Flag tile order for the language grid: entry i draws frame 1 + menuOrder[i], while
	 * menuSelect itself is the language index and the index into languageNames.
	 */
	int[] menuOrder = new int[]{0, 1, 2, 5, 3, 4, 7, 8, 6, 9};

	/**
	 * Colours picked by the low nibble of text line flags and used for drawScrollText's background
	 * and frame.
	 */
	static final int[] palette = {16777214, 6052961, 14540253};

	/**
	 * Back key on the message screen: for the question shown by continuing with no game it chooses
	 * regular levels from level 1 (playMode 1); in every case it returns noScreen.
	 */
	private byte checkPendingLevel() {
		if(pendingSelect) {
			playMode = 1;
			levelIndex = 1;
			pendingSelect = false;
		}
		return noScreen;
	}

	/**
	 * Confirm key on the message screen: for that same question it starts the tutorial, creating
	 * the HUD pieces it needs and noting the choice came from a new game; in every case it returns
	 * yesScreen.
	 */
	private byte checkPendingScreen() {
		if(pendingSelect) {
			ensureHud();
			playMode = 0;
			pendingSelect = false;
			wasNewGame = true;
		}
		return yesScreen;
	}

	/**
	 * Package files, indexed by the same number as resourceTable and openResource.
	 */
	public static final String resourceFiles[] = {"res0.frf",
			"res1.frf",
			"res2.frf",
			"res3.frf",
			"res4.frf",
			"res5.frf",
			"res6.frf",
			"res7.frf"
	};

	// each entry: file name, size in bytes, offset inside the package
	public static final String resourceTable[][][] = {
			{/* res0.frf */{"ojom.png", "1554", "0"},
			{"logo.png", "1308", "1554"},
			{"intro.png", "12711", "2862"},
			{"finish.png", "5768", "15573"},
			}, {/* res1.frf */{"sfont_0.png", "1567", "0"},
			{"sfont_0.fss", "968", "1567"},
			{"sfont_0.fff", "214", "2535"},
			{"sfont_1.png", "1615", "2749"},
			{"sfont_1.fss", "968", "4364"},
			{"sfont_1.fff", "214", "5332"},
			{"sfont_0s1.png", "1567", "5546"}
			},
			{ /* res2.frf */{"menu_title_theme.mid", "15955", "0"}},
			{ /* res3.frf */{"ingame_rotate.mid", "153", "0"}},
			{ /* res4.frf */{"back.png", "212", "0"},
					{"next.png", "164", "212"},
					{"pause.png", "213", "376"},
					{"header_level1_0.png", "870", "589"},
					{"header_level2_0.png", "1171", "1459"},
					{"header_level3_0.png", "1137", "2630"},
					{"header_level4_0.png", "803", "3767"},
					{"footer_level1_0.png", "3826", "4570"},
					{"hud_level1_0.png", "428", "8396"},
					{"hud_level1_1.png", "594", "8824"},
					{"hud_level1_2.png", "460", "9418"},
					{"torch_flames0.png", "993", "9878"},
					{"torch_flames.fss", "65", "10871"},
					{"pillarTiles0.png", "2545", "10936"},
					{"pillarTiles.fss", "30", "13481"},
					{"wallTiles0.png", "1226", "13511"},
					{"wallTiles.fss", "37", "14737"},
					{"menutastenTiles0.png", "1755", "14774"},
					{"menutastenTiles.fss", "51", "16529"},
					{"flagTiles0.png", "404", "16580"},
					{"flagTiles.fss", "86", "16984"}},
			{ /* res5.frf */},
			{ /* res6.frf */{"tutorial_0.png", "1841", "0"},
					{"tutorial_1.png", "2094", "1841"},
					{"gems0.png", "1944", "3935"},
					{"gems.fss", "219", "5879"},
					{"triangles_red0.png", "1620", "6098"},
					{"triangles_red.fss", "387", "7718"},
					{"triangles_blue0.png", "1664", "8105"},
					{"triangles_green0.png", "1690", "9769"},
					{"function_triangles0.png", "452", "11459"},
					{"function_triangles.fss", "149", "11911"},
					{"levelbgrTiles0.png", "1288", "12060"},
					{"levelbgrTiles.fss", "37", "13348"},
					{"hud_levelimg.png", "290", "13385"}
			},
			{ /* res7.frf */{"stage_goldBgr.png", "4259", "0"},
					{"triangles_gold0.png", "1475", "4259"},
					{"triangles_gold.fss", "65", "5734"}}};

	/**
	 * Finds name in the open package, moves the stream forward to its offset and reads its bytes
	 * one at a time; resourcePos counts bytes consumed so far, so files read in table order need
	 * no skipping. Every failure is rethrown as an Exception with a prefixed message.
	 */
	public final byte[] readResource(String name) throws Exception {
		if (name == null) {
			return null;
		}
		if (this.findResourceIndex(name) == -1) {
			throw new Exception("The specified file is not contained in the ACME-Ressource-File. Please check writting!!!");
		}
		// With no stream open, the package named by resourceIndex is opened first.
		if (this.resourceStream == null && this.openResource(this.resourceIndex) == -1) {
			throw new Exception("The specified Ressource-File is not aviable. Please check writting!!!");
		}
		byte[] data = new byte[this.resourceLength(name)];
		int offset = this.getResourceOffset(name);
		if (offset == -1) {
			throw new Exception("ERROR Index of the file is -1");
		}
		// the stream only reads forward, so reopen it to go back
		if (offset < this.resourcePos) {
			// Reading ojom.png again after logo.png leaves resourcePos at 2862, past offset 0, so
			// the package is reopened and read from its start.
			this.closeResourceStream();
			this.openResource(this.resourceIndex);
		}
		int length = data.length;
		int i = 0;
		try {
			// Skipping reads and discards bytes one by one: reading intro.png first from a fresh
			// stream discards 2862 bytes.
			if (offset != this.resourcePos) {
				for (int pos = this.resourcePos; pos < offset; pos++) {
					int read = this.resourceStream.read();
					this.resourcePos++;
					if (read == -1) {
						throw new Exception("ERROR while skipping " + offset + " bytes");
					}
				}
			}
			for (; i < length; i++) {
				int read = this.resourceStream.read();
				this.resourcePos++;
				if (read == -1) {
					throw new Exception("ERROR while reading the file " + name + " from the stream!");
				}
				data[i] = (byte) read;
			}
			return data;
		} catch (Exception e) {
			throw new Exception("ERROR while reading the ressource package: " + e.getMessage());
		}
	}

	/**
	 * Offset of name inside the open package, parsed from resourceTable on every call; -1 if
	 * absent.
	 */
	private int getResourceOffset(String name) {
		if (name == null) {
			return -1;
		}
		int index = this.findResourceIndex(name);
		if (index == -1) {
			return -1;
		}
		return Integer.parseInt(resourceTable[this.resourceIndex][index][2]);
	}

	/**
	 * Strips everything up to the last '/' and then matches the rest exactly against the open
	 * package's names, so "/fss/gems0.png" matches "gems0.png" only while package 6 is open.
	 */
	private int findResourceIndex(String name) {
		int index = -1;
		if (name == null) {
			return -1;
		}
		if (name.indexOf("/") != -1) {
			int start = 0;
			int indexOf;
			// The empty loop leaves start just past the last slash.
			for (; (indexOf = name.indexOf("/", start)) != -1; start = indexOf, start++) {
			}
			name = name.substring(start);
		}
		for (int i = 0; i < resourceTable[this.resourceIndex].length; i++) {
			if (name.compareTo(resourceTable[this.resourceIndex][i][0]) == 0) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Length in bytes from resourceTable, -1 for a null or absent name.
	 */
	public final int resourceLength(String name) {
		if (name == null) {
			return -1;
		}
		int index = this.findResourceIndex(name);
		if (index == -1) {
			return -1;
		}
		return Integer.parseInt(resourceTable[this.resourceIndex][index][1]);
	}

	/**
	 * Maps the last level of each block of five to its high-score table: level 6 gives 0, level 11
	 * gives 1, level 46 gives 8, matching the nine highScores.
	 */
	private static int stageToIndex(int levelNumber) {
		return ((levelNumber - 1) - ((levelNumber - 1) % 5)) / 5 - 1;
	}

	// Keys from 100 on come from the preloaded table, smaller ones are read from the language file.
	final String getText(int key) {
		try {
			if (key >= 100) {
				return this.strings[key - 100];
			}
			// Keys below 100 are cached one at a time: only the last found key and its text are
			// kept, and a miss reopens resourceDir and scans it from the first entry.
			if (key != this.cachedKey) {
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(this.resourceDir));
				// "null" is what the caller receives when the key is missing or reading fails.
				this.resultText = "null";
				this.cachedKey = -1;
				// File layout: an entry count, an int skipped here (loadStrings treats it as the
				// largest key), then pairs of int id and UTF text.
				int count = stream.readInt();
				stream.readInt();
				int i = 0;
				while (i < count) {
					int id = stream.readInt();
					String raw = stream.readUTF();
					if (id != key) {
						i++;
						continue;
					}
					// Text is upper-cased before the placeholders are replaced, and replaceText
					// swaps only the first $VERSION$ and $NAME$; both values come from the
					// application's descriptor properties.
					String value = replaceText(replaceText(raw.toUpperCase(), "$VERSION$",
							this.midlet.getAppProperty("MIDlet-Version")), "$NAME$",
							this.midlet.getAppProperty("MIDlet-Name").toUpperCase());
					int indexOf = value.indexOf("@@");
					if (indexOf >= 0) {
						// "@@nn" embeds the text with key nn
						StringBuffer buffer = new StringBuffer();
						// Each round splices in the text of the two-digit key after the found "@@"
						// and searches again from indexOf + 4 in the new string, so "A @@05 B"
						// gets the text of key 5 in place of "@@05". The nested getText call
						// overwrites resultText and cachedKey, which is why both are set again
						// afterwards.
						do {
							buffer.delete(0, buffer.length());
							buffer.append(value.substring(0, indexOf));
							buffer.append(this.getText(Integer.parseInt(value.substring(indexOf + 2, indexOf + 4))));
							buffer.append(value.substring(indexOf + 4));
							this.resultText = buffer.toString();
						} while ((indexOf = (value = this.resultText).indexOf("@@", indexOf + 4)) >= 0);
					} else {
						this.resultText = value;
					}
					this.cachedKey = key;
					break;
				}
				stream.close();
			}
		} catch (Exception e) {
		}
		return this.resultText;
	}

	/**
	 * Width under the same font choice as drawFormattedText, so measuring and drawing agree.
	 */
	final int textWidth(String text) {
		return this.fonts.length > this.fontIndex ? this.fonts[this.fontIndex].stringWidth(text, this.fontSpacing[this.fontIndex][1]) : this.font.stringWidth(text);
	}

	/**
	 * Draws icon 1 to 7 at the start of a text line: the HUD panel is placed 13 pixels right of x,
	 * the matching countdown 35 and 12 pixels inside the panel, and the panel kind follows the
	 * same mapping ensureHud uses for hudAnims. It restores the caller's clip and returns 27, the
	 * height used, or 0 for any other id; ensureHud creates hudPanel and hudAnims together before
	 * screens that show icons.
	 */
	private int drawLevelIcon(Graphics graphics, int iconId, int xOffset, int lineY) {
		int res = 0;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		if(iconId >= 1 && iconId <= 7) {
			if(hudPanel != null) {
				hudPanel.setup(this, 13 + xOffset, lineY, true, 360);
			}
			if(hudAnims != null) {
				hudAnims[iconId - 1].setPosition(hudPanel.posX + 35, hudPanel.posY + 12);
			}
			int drawIndex = 0;
			if(iconId == 1) {
				drawIndex = 7;
			} else if(iconId == 2) {
				drawIndex = 2;
			} else if(iconId == 3) {
				drawIndex = 3;
			} else if(iconId == 4) {
				drawIndex = 1;
			} else if(iconId == 5) {
				drawIndex = 5;
			} else if(iconId == 6) {
				drawIndex = 6;
			} else if(iconId == 7) {
				drawIndex = 4;
			}
			if(hudPanel != null) {
				hudPanel.setKind(drawIndex);
				hudPanel.drawActor(graphics);
			}
			if(hudAnims != null) {
				hudAnims[iconId - 1].paint(graphics);
			}
			graphics.setClip(clipX, clipY, clipW, clipH);
			res = 27;
		}
		return res;
	}

	/**
	 * Handles one key on the game thread, dispatching on screen and, during play, on gameState.
	 * Codes 48 to 57 are the MIDP digit keys 0 to 9; the negative codes are compared as given. The
	 * scroll flags set at the end are read by clampScroll on every tick until releaseKey clears
	 * them.
	 */
	private void handleKey(int keyCode) {
		int action = 0;
		if(this.functionTiles != null)
			this.functionTiles.setClip(0, 0, 240, 299);
		if(this.pillarTiles != null)
			this.pillarTiles.setClip(0, 0, 240, 299);
		if(this.wallTiles != null)
			this.wallTiles.setClip(0, 0, 240, 299);
		switch(this.screen)
		{
			case 4:
				// Any key on screen 4 leaves it early, the same way updateTimers does after its
				// timeout.
				this.setScreen(this.langMode == 1 ? (byte) 5 : (byte) 6);
				break;
			case 5:
				switch(keyCode) {
					case -22:
						this.setScreen((byte) 6);
						break;
					case -21:
					case -20:
					case 53:
						// menuSelect is both the grid position and the language index; the choice
						// is applied when setScreen(6) sees the previous screen was 5.
						this.pendingLanguage = (byte) this.menuSelect;
						this.langMode = 2;
						this.needsInit = true;
						this.setScreen((byte) 6);
						break;
					case -6:
					case 56:
						// The grid has five per row: moving down from 7 gives 12, clamped to 9;
						// moving up clamps at 0 rather than wrapping.
						this.menuSelect += 5;
						if(this.menuSelect > this.menuOrder.length - 1) {
							this.menuSelect = this.menuOrder.length - 1;
						}
						break;
					case -5:
					case 54:
						this.menuSelect++;
						if(this.menuSelect > this.menuOrder.length - 1) {
							this.menuSelect = this.menuOrder.length - 1;
						}
						break;
					case -2:
					case 52:
						this.menuSelect--;
						if(this.menuSelect < 0) {
							this.menuSelect = 0;
						}
						break;
					case -1:
					case 50:
						this.menuSelect -= 5;
						if(this.menuSelect < 0) {
							this.menuSelect = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 6:
				{
					switch(keyCode) {
						case -22:
							// Back goes to the parent only inside a submenu; at the top level
							// nothing happens.
							if(this.mainMenu.selected.parent.parent != null) {
								this.mainMenu.selected = this.mainMenu.selected.parent;
							}
							break;
						case -21:
						case -20:
						case 53:
							action = this.mainMenu.navigate(2);
							break;
						case -6:
						case 56:
							action = this.mainMenu.navigate(0);
							break;
						case -1:
						case 50:
							action = this.mainMenu.navigate(1);
							break;
						default:
							break;
					}
					// An action of -22 while no game exists (playMode -1) shows message screen 41
					// instead; pendingSelect makes that screen paint its two buttons and send the
					// answer through checkPendingScreen or checkPendingLevel.
					if(-1 * action == 22 && this.playMode == -1) {
						this.pendingSelect = true;
						this.setScreen(this.showMessage("", (byte) 7, (byte) 6));
						break;
					}
					switch(action) {
						case 5:
							this.setScreen((byte) 5);
							break;
						case 43:
							// The tutorial entry restarts it at level 1 and falls through to start
							// it like a continue.
							this.levelIndex = 1;
							this.playMode = 0;
							this.ensureHud();
						case 7:
							if(this.playMode == 0) {
								this.ensureHud();
							}
							// Id 7 continues at levelNumber; block entries carry id 7 + first
							// level, so id 18 sets levelPick 11 and starts that block's score at
							// 0.
							if(this.mainMenu.selected.id == 7) {
								this.levelPickActive = false;
							} else {
								this.levelPick = this.mainMenu.selected.id - 7;
								this.levelPickActive = true;
								this.scoreAlt = 0;
							}
							this.setScreen((byte) 7);
							break;
						case 9:
							this.setScreen((byte) 9);
							break;
						case 10:
							this.ensureHud();
							this.setScreen((byte) 10);
							break;
						case 11:
							this.setScreen((byte) 11);
							break;
						case 13:
							// cycle the sound setting 0 -> 1 -> 3 -> 0
							this.soundPlayer.mask++;
							if(this.soundPlayer.mask == 2) {
								this.soundPlayer.mask = 3;
							}
							if(this.soundPlayer.mask > 3) {
								this.soundPlayer.mask = 0;
							}
							if(this.soundPlayer.mask == 0) {
								this.mainMenu.selected.label = this.getText(107);
								this.soundPlayer.stopAll();
							}
							if(this.soundPlayer.mask == 1) {
								this.mainMenu.selected.label = this.getText(108);
								this.soundPlayer.stopAll();
							}
							if(this.soundPlayer.mask == 3) {
								this.mainMenu.selected.label = this.getText(109);
								this.playSound((byte) 0);
							}
							// The new mask is stored with the rest of the save record.
							this.saveGame();
							break;
						case 15:
							this.eventQueue.addElement(new GameEvent(80, null));
							break;
						case 23:
							// Asks for confirmation with text 139; the message screen then leads
							// to 23 or back to 6.
							this.setScreen(this.showMessage(this.getText(139), (byte) 23, (byte) 6));
							break;
						default:
							break;
					}
					break;
				}
			case 7:
				switch(this.gameState) {
					case 2:
						// Code -21 pauses, and the key still goes on to the checks below in the
						// same call.
						if(keyCode == -21) {
							this.setSubState((byte) 3);
						}
						if(this.showTutorial) {
							// While a hint text is shown, the first key only hides the overlay
							// buttons and a later confirm key hides the text; the board receives
							// no keys until then.
							if(this.showOverlay) {
								this.showOverlay = false;
								return;
							}
							if(keyCode == -20 || keyCode == 53) {
								this.showTutorial = false;
							}
							break;
						}
						if(this.showOverlay) {
							this.showOverlay = false;
							return;
						}
						// A confirm key while board status bit 8 is set sets status 4, which
						// updateGame then passes to checkResult.
						if((keyCode == -20 || keyCode == 53) && (this.board.getStatus() & 8) == 8) {
							this.board.setStatus(4);
						}
						this.board.handleKey(keyCode);
						break;
					case 3:
						if(keyCode == -21) {
							this.setSubState((byte) 2);
						}
						// Back from the pause screen ends the level: to name entry if block
						// results wait, else to a rebuilt menu with playMode set to 1.
						if(keyCode == -22 && !this.ignoreBack) {
							this.setSubState((byte) 0);
							if(this.pendingResults.size() > 0) {
								this.setScreen((byte) 14);
							} else {
								this.playMode = 1;
								this.needsInit = true;
								this.setScreen((byte) 6);
							}
						}
						break;
					case 5:
						// Any confirm or back key sets status 512, which updateGame handles as the
						// end of this state.
						if(keyCode == -21 || keyCode == -20 || keyCode == -22 || keyCode == 53) {
							this.board.setStatus(512);
						}
						break;
					case 6:
						if(keyCode != -21 && keyCode != -20 && keyCode != -22) {
							break;
						}
						// Leaving the pyramid scene stores the grid it returns and saves; after
						// the last level it starts the finishing sequence and switches to modeFlag
						// 1 from level 1, otherwise the next level starts.
						this.setSubState((byte) 0);
						this.levelGrid = this.board.getGrid();
						this.saveGame();
						if(this.levelsFinished) {
							this.setSubState((byte) 7);
							this.levelNumber = 1;
							this.modeFlag = 1;
							break;
						}
						this.setScreen((byte) 7);
						break;
					case 7:
						if(keyCode != -21 && keyCode != -20 && keyCode != -22) {
							break;
						}
						this.setSubState((byte) 0);
						this.saveGame();
						// After the finishing sequence, pending block results go to name entry
						// before the high scores.
						this.setScreen(this.pendingResults.size() > 0 ? (byte) 14 : (byte) 9);
						break;
					default:
						break;
				}
				break;
			case 9:
				switch(keyCode) {
					case -22:
						this.setScreen((byte) 6);
						break;
					case -20:
					case -5:
					case 53:
					case 54:
						// stageSelect cycles through the nine tables in both directions, wrapping
						// at the ends.
						this.stageSelect++;
						if(this.stageSelect > this.highScores.length - 1) {
							this.stageSelect = 0;
						}
						break;
					case -2:
					case 52:
						this.stageSelect--;
						if(this.stageSelect < 0) {
							this.stageSelect = this.highScores.length - 1;
						}
						break;
					default:
						break;
				}
				break;
			case 10:
				switch(keyCode) {
					case -22:
						this.setScreen((byte) 6);
						break;
					case -21:
					case -20:
					case -5:
					case 53:
					case 54:
						{
							this.textScrollA = 0;
							// The three help pages wrap both ways; the title is rebuilt, e.g. text
							// 104 followed by " 2/3", and the text restarts at the top.
							this.helpPage++;
							if(this.helpPage > 2) {
								this.helpPage = 0;
							}
							this.titleBuffer = new StringBuffer();
							this.titleBuffer.append(getText(104));
							this.titleBuffer.append(" ");
							this.titleBuffer.append(this.helpPage + 1);
							this.titleBuffer.append("/3");
							break;
						}
					case -2:
					case 52:
						{
							this.textScrollA = 0;
							this.helpPage--;
							if(this.helpPage < 0) {
								this.helpPage = 2;
							}
							this.titleBuffer = new StringBuffer();
							this.titleBuffer.append(getText(104));
							this.titleBuffer.append(" ");
							this.titleBuffer.append(this.helpPage + 1);
							this.titleBuffer.append("/3");
							break;
						}
					default:
						break;
				}
				break;
			case 11:
				switch(keyCode) {
					case -22:
					case -21:
					case -20:
					case 53:
						this.setScreen((byte) 6);
						break;
					default:
						break;
				}
				break;
			case 14:
				switch(keyCode) {
					case -22:
					case -21:
					case -20:
						{
							// Every pending [table, score] pair is added under the entered name,
							// which also becomes titleText; the list is emptied before saving.
							this.titleText = this.dialogs[this.activeDialog].text;
							Enumeration results = this.pendingResults.elements();
							while(results.hasMoreElements()) {
								int[] result = (int[]) results.nextElement();
								this.highScores[result[0]].addScore(this.dialogs[this.activeDialog].text, result[1]);
							}
							this.pendingResults.removeAllElements();
							this.setScreen((byte) 9);
							this.saveGame();
							break;
						}
					default:
						// Other keys edit the name.
						this.dialogs[this.activeDialog].handleKey(keyCode);
						break;
				}
				break;
			case 41:
				switch(keyCode) {
					case -22:
						this.setScreen(this.checkPendingLevel());
						break;
					case -21:
					case 53:
						this.setScreen(this.checkPendingScreen());
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Codes 49, 50 and 51 (digits 1 to 3) and -1 set scrollUp; 55, 56 and 57 (digits 7 to 9)
		// and -6 set scrollDown.
		if(keyCode == 49) {
			this.scrollUp = true;
		}
		if(keyCode == 51) {
			this.scrollUp = true;
		}
		if(keyCode == 55) {
			this.scrollDown = true;
		}
		if(keyCode == 57) {
			this.scrollDown = true;
		}
		if(keyCode == -1 || keyCode == 50) {
			this.scrollUp = true;
		}
		if(keyCode == -6 || keyCode == 56) {
			this.scrollDown = true;
		}
	}

	private void releaseKey(int keyCode) {
		// Both flags are cleared for any released key, so releasing one key stops scrolling even
		// if another is still held.
		this.scrollUp = false;
		this.scrollDown = false;
		switch(this.screen) {
			case 14:
				// Name entry also receives the release.
				this.dialogs[this.activeDialog].releaseKey();
				break;
			default:
				break;
		}
		if(keyCode == -1 || keyCode == 50) {
			this.scrollUp = false;
		}
		if(keyCode == -6 || keyCode == 56) {
			this.scrollDown = false;
		}
	}

	/**
	 * Called by MIDP when the canvas leaves the display: a running level is paused and all sound
	 * stops.
	 */
	public final void hideNotify()
	{
		if(this.gameState == 2) {
			this.setSubState((byte) 3);
		}
		this.stopSound((byte) -1);
	}

	// returns the first position in [start, end) holding one of the separators, or -1
	private static int findSeparator(String text, int start, int end) {
		for (int i = start; i < end; i++) {
			for (int j = 0; j < GameCanvas.separators.length; j++) {
				if (GameCanvas.separators[j] == text.charAt(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Creates the HUD panel and seven countdowns once; countdown i gets the kind drawLevelIcon
	 * uses for icon i + 1, so the two mappings must stay in the same order.
	 */
	private void ensureHud() {
		if(this.hudPanel == null) {
			this.hudPanel = new Actor();
		}
		if(this.hudAnims == null) {
			this.hudAnims = new Countdown[7];
			for(int i = 0; i < this.hudAnims.length; i++) {
				int kind = 0;
				if(i == 0) {
					kind = 7;
				} else if(i == 1) {
					kind = 2;
				} else if(i == 2) {
					kind = 3;
				} else if(i == 3) {
					kind = 1;
				} else if(i == 4) {
					kind = 5;
				} else if(i == 5) {
					kind = 6;
				} else if(i == 6) {
					kind = 4;
				}
				this.hudAnims[i] = new Countdown();
				this.hudAnims[i].setType(kind);
			}
		}
	}

	// true for the last level of each block of five (6, 11, 16, ...)
	public static boolean levelOk(int levelNr) {
		return ((levelNr - 1) > 0) && ((levelNr - 1) % 5 == 0);
	}

	/**
	 * MIDP calls this on its own thread; the key is only queued, so handleKey runs later on the
	 * game thread, and keys arriving while loading are dropped.
	 */
	public final void keyPressed(int keyCode) {
		if(this.loading) {
			return;
		}
		this.eventQueue.addElement(new GameEvent(48, new Integer(keyCode)));
	}

	/**
	 * Releases are queued the same way and dropped while loading.
	 */
	public final void keyReleased(int keyCode) {
		if(this.loading) {
			return;
		}
		this.eventQueue.addElement(new GameEvent(64, new Integer(keyCode)));
	}

	/**
	 * Reads the MAYA record in this order: version byte 1, sound mask, scoreMain, levelNumber, a 3
	 * by 5 levelGrid, modeFlag, playMode, levelIndex and the nine high-score tables; saveGame must
	 * write the same order. With no record the defaults stay.
	 */
	private void loadSaveState()
	{
		try
		{
			int size = this.recordStore.open();
			if (size > 0)
			{
				if(1 != this.recordStore.readByte()) {
					return;
				}
				this.soundPlayer.mask = this.recordStore.readByte();
				this.scoreMain = this.recordStore.readInt();
				this.levelNumber = this.recordStore.readInt();
				this.levelGrid = LevelBoard.readGrid(this.recordStore, 3, 5);
				this.modeFlag = this.recordStore.readByte();
				this.playMode = this.recordStore.readByte();
				this.levelIndex = this.recordStore.readInt();
				for(int i = 0; i < this.highScores.length; i++) {
					this.highScores[i].read(this.recordStore);
				}
			}
			this.recordStore.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * The header is the entry count and then the largest key; strings grows to hold keys 100 up to
	 * it, so 192 gives 93 slots, and keeps its old entries, so a key absent from the new file
	 * keeps the previous language's text. Only keys of 100 or more are stored, upper-cased.
	 */
	private void loadStrings(String resourceFile) throws Exception {
		DataInputStream stringStream = new DataInputStream(getClass().getResourceAsStream(
				resourceFile));
		try {
			int stringCount = stringStream.readInt();
			int key = stringStream.readInt();
			if (key - 100 + 1 > this.strings.length) {
				String[] old = this.strings;
				this.strings = new String[key - 100 + 1];
				System.arraycopy(old, 0, this.strings, 0, old.length);
			}
			for (int i = 0; i < stringCount; i++) {
				key = stringStream.readInt();
				String text = stringStream.readUTF().toUpperCase();
				if (key >= 100) {
					this.strings[key - 100] = text;
				}
			}
			stringStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 if the package is already open and 1 after opening it; opening resets resourcePos
	 * so readResource counts from the first byte.
	 */
	public final int openResource(int index) throws Exception {
		if (this.resourceIndex == index && this.resourceStream != null) {
			return 0;
		}
		this.resourceIndex = index;
		this.closeResourceStream();
		try {
			String name = GameCanvas.resourceFiles[this.resourceIndex];
			InputStream stream = getClass().getResourceAsStream(name);
			this.resourceStream = new DataInputStream(stream);
		} catch (Exception e) {
			throw new Exception("ERROR while created the Input-Stream for reading the Ressource-File: " + e.getMessage());
		}
		this.resourcePos = 0;
		return 1;
	}

	private TextInput[] dialogs = new TextInput[1]; // only one is used
	private byte activeDialog = 0;

	/**
	 * Column 1 of each row is the spacing passed to the bitmap font with that index.
	 */
	byte[][] fontSpacing = {
			{4, 0},
			{4, 0}};

	/**
	 * A mask of 0 silences everything. Every nonzero id becomes 1 before the switch, so only slots
	 * 0 and 1 play: playSound(3) plays slot 1.
	 */
	public final void playSound(byte sound) {
		if(soundPlayer.mask == 0) { return; }
		if(sound != 0) {
			sound = 1;
		}
		switch(sound) {
			case 0:
				soundPlayer.play((byte) 0, 1);
				break;
			case 2:
				soundPlayer.play((byte) 2, 1);
				break;
			case 3:
				soundPlayer.play((byte) 3, 1);
				break;
			case 4:
				soundPlayer.play((byte) 4, 1);
				break;
			case 1:
				soundPlayer.play((byte) 1, 1);
				break;
			case 5:
				soundPlayer.play((byte) 5, 1);
				break;
		}
	}

	/**
	 * Drawing state shared by the text calls: set by setPaintColors and temporarily by line flags
	 * in layoutText and drawScrollText.
	 */
	byte fontIndex = 0;
	private byte colorIndex = 0;
	private Font font = Font.getDefaultFont();
	FontSheet[] fonts = new FontSheet[2];
	private Image backIcon = null, nextIcon = null, pauseIcon = null;
	private Image introImage = null;
	private Image logoImage = null;
	private Image splashImage = null;
	Image finishImage = null;
	private Image tutorialA = null, tutorialB = null;
	LevelBoard board = null;
	private TimerBar timerBar = null;
	private boolean ignoreBack = false;
	private boolean lockScroll = false;
	private int timer = 0;
	private int bonusTimer = 0;
	private int bonusTimerAlt = 0;
	/**
	 * levelNumber is the next regular level and advances with each solve; levelPick is the level
	 * being played inside a picked block; levelIndex is the 1-based tutorial level.
	 */
	int levelNumber = 1, levelPick = -1, levelIndex = 1;
	/**
	 * Each row is read by setSubState as 6 rows of 7 cells; row n - 1 is level n.
	 */
	public static final int[][] levelData = new int[][]{
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 434, 0, 0, 0, 0, 0, 219, 433, 367, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 0, 0, 0, 0, 363, 218, 433, 370, 329, 0, 0, 305, 347, 457, 243, 313,
			0, 0, 0, 0, 461, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 0, 0, 0, 0, 0, 234, 177, 314, 0, 0, 0, 462, 236, 177, 316, 462, 0,
			313, 459, 242, 305, 330, 203, 185, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 201, 185, 434, 369, 329, 0, 313, 461, 0, 0, 0, 459, 234, 443, 506, 0, 0, 0,
			457, 234, 0, 377, 459, 242, 307, 329, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 369, 347, 457, 0, 0, 0, 457, 247, 317, 458, 241, 0, 0,
			459, 234, 185, 442, 499, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 498, 383, 474, 0, 0, 217, 428, 241, 301, 217, 428, 241, 0, 0, 179, 297, 202, 0, 0, 0, 0, 179,
			297, 202, 0, 0, 217, 429, 241, 301, 217, 429, 241, 0, 0, 242, 299, 218, 0, 0},
			{241, 0, 0, 0, 0, 362, 219, 241, 316, 457, 0, 0, 345, 0, 0, 0, 441, 497, 366, 217, 0, 0, 0, 442, 0, 0,
			204, 185, 241, 313, 477, 497, 369, 334, 217, 243, 0, 0, 0, 0, 0, 217},
			{0, 0, 0, 343, 0, 0, 0, 0, 0, 241, 317, 457, 0, 0, 345, 457, 246, 0, 462, 241, 305, 0, 0, 241, 0, 201,
			0, 0, 465, 361, 212, 0, 220, 441, 497, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 249, 433, 361, 214, 305, 329, 217, 0, 433, 0, 466, 0, 459, 0, 0, 460, 0, 429, 0,
			436, 0, 369, 329, 201, 171, 185, 433, 377, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 177, 0, 465, 0, 201, 0, 185, 437, 366, 213, 318, 461, 233, 313, 0, 489, 0, 441,
			0, 361, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{217, 441, 501, 377, 473, 489, 245, 0, 462, 241, 0, 0, 457, 246, 0, 457, 0, 0, 0, 457, 0, 313, 477, 497,
			369, 345, 477, 489, 0, 222, 433, 0, 0, 217, 438, 0, 0, 439, 0, 0, 0, 433},
			{0, 0, 0, 0, 0, 0, 0, 329, 201, 0, 0, 335, 201, 0, 0, 329, 205, 0, 0, 329, 205, 0, 332, 201, 0, 0, 332,
			201, 329, 201, 179, 310, 329, 201, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 465, 361, 212, 315, 0, 363, 210, 0, 0, 0, 313, 470, 361, 0, 0, 0, 0, 361, 213,
			313, 0, 215, 313, 465, 363, 0, 315, 466, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 0, 0, 0, 0, 446, 497, 0, 473, 494, 0, 0, 441, 0, 381, 0, 489, 0,
			177, 317, 457, 249, 433, 365, 201, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 209, 0, 0, 0, 0, 0, 361, 221, 441, 0, 0, 0, 465, 361, 217, 433, 369, 0, 377, 457, 0, 0, 0,
			315, 473, 361, 0, 0, 0, 0, 0, 433, 0, 0, 0, 0, 0, 0, 0},
			{457, 249, 434, 363, 217, 434, 363, 0, 242, 0, 0, 0, 473, 0, 0, 243, 313, 466, 361, 219, 0, 0, 187, 0,
			0, 0, 177, 0, 241, 319, 465, 363, 218, 435, 361, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 425, 0, 0, 0, 0, 0, 345, 468, 369, 0, 0, 0, 433, 364, 0, 316, 457, 0, 217, 437, 361, 0, 313,
			461, 241, 0, 305, 349, 465, 373, 329, 0, 0, 0, 217, 0, 241, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 365, 211, 317, 0, 0, 0, 374, 329, 0, 305, 350, 0, 245, 305, 0, 209, 0, 329,
			221, 0, 181, 314, 470, 362, 205, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 434, 373, 0, 0, 0, 349, 458, 457, 241, 0, 465, 0, 217, 433, 201, 177, 315, 478,
			491, 233, 177, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 378, 0, 0, 0, 0, 185, 433, 374, 329, 201, 0, 235, 187, 437, 372, 333, 203, 187, 362, 0, 0,
			377, 0, 0, 314, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 187, 434, 369, 347, 458, 0, 0, 189, 0, 0, 0, 0, 0, 0, 186, 435, 370, 345, 0, 0, 0, 190, 0, 0, 0, 0,
			0, 0, 441, 497, 363, 201, 185, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 363, 209, 0, 0, 0, 0, 0, 314, 465, 433, 371, 333, 203, 177, 319, 457, 433, 373, 334,
			205, 177, 319, 457, 0, 0, 0, 0, 0, 314, 465, 0, 0, 0, 0, 0, 363, 209},
			{0, 345, 475, 489, 235, 177, 0, 0, 346, 0, 492, 0, 178, 0, 0, 345, 475, 489, 235, 177, 0, 0, 346, 0,
			492, 0, 178, 0, 0, 345, 475, 494, 235, 177, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 378, 0, 0, 0, 298, 0, 0, 315, 0, 0, 0, 363, 0, 0, 313, 467, 381, 467, 361, 0, 0, 298, 0, 315, 0,
			378, 0, 0, 429, 0, 317, 0, 253, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 362, 217, 443, 497, 362, 0, 0, 0, 222, 445, 502, 0, 0, 179, 314, 473, 506, 497,
			362, 203, 0, 0, 469, 0, 469, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 241, 298, 217, 0, 0, 0, 477, 499, 0, 219, 437, 0, 0, 0, 474, 491, 234, 0, 0, 0, 0, 475, 501, 363,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 219, 433, 362, 0, 0, 245, 307, 349, 0, 0, 315, 459, 241, 0, 0, 0, 0, 0, 0, 502, 361, 222,
			0, 0, 0, 0, 0, 0, 179, 313, 458, 0, 0, 0, 0, 0, 0, 0},
			{305, 345, 0, 0, 0, 369, 329, 0, 305, 346, 0, 370, 329, 0, 0, 0, 317, 470, 365, 0, 0, 0, 0, 313, 467,
			361, 0, 0, 0, 305, 350, 0, 374, 329, 0, 307, 345, 0, 0, 0, 369, 331},
			{244, 315, 458, 0, 434, 363, 220, 0, 0, 457, 246, 305, 0, 0, 203, 187, 429, 0, 301, 203, 187, 458, 0,
			425, 0, 425, 0, 442, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 309, 346, 467, 370, 349, 0, 0, 313, 0, 498, 0, 329, 0, 0, 0, 0, 246, 0, 0, 0, 0, 0, 0, 217, 0, 0, 0,
			0, 373, 346, 475, 498, 373, 0, 0, 298, 0, 0, 0, 298, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 461, 242, 299, 218, 437, 0, 0, 0, 0, 425, 0, 0, 0, 0, 437, 0, 470, 0, 461, 0,
			0, 433, 361, 209, 314, 457, 0, 0, 0, 0, 214, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 209, 0, 209, 0, 0, 241, 0, 222, 425, 245, 0, 219, 243, 297, 218, 0, 243,
			297, 218, 0, 0, 209, 0, 209, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 297, 0, 0, 0, 0, 217, 439, 380, 463, 241, 0, 0, 218,
			0, 0, 0, 243, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 242, 0, 0, 0, 218, 0, 0, 243, 0, 213, 0, 219, 0, 0, 217, 0, 242, 0, 217, 0, 0,
			345, 457, 243, 305, 345, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 465, 378, 467, 378, 465, 0, 0, 0, 297, 212, 297, 0, 0, 0, 0, 425, 249, 425, 0,
			0, 0, 0, 465, 379, 465, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{345, 473, 0, 0, 313, 457, 242, 218, 0, 0, 242, 313, 0, 241, 241, 0, 457, 241, 0, 0, 185, 497, 369, 330,
			0, 0, 241, 314, 0, 0, 0, 218, 433, 369, 0, 0, 345, 458, 241, 0, 0, 0},
			{0, 433, 377, 457, 249, 433, 0, 0, 0, 377, 465, 377, 0, 0, 0, 0, 0, 209, 0, 0, 0, 0, 0, 0, 249, 0, 0, 0,
			0, 0, 465, 377, 465, 0, 0, 0, 313, 465, 361, 209, 313, 0},
			{0, 0, 241, 313, 473, 0, 0, 0, 0, 241, 0, 218, 0, 0, 377, 457, 249, 425, 249, 433, 377, 249, 433, 0,
			465, 0, 457, 249, 0, 178, 0, 210, 0, 202, 0, 0, 0, 0, 0, 0, 0, 0},
			{314, 0, 0, 0, 0, 0, 362, 441, 489, 0, 0, 0, 441, 489, 0, 233, 186, 0, 234, 185, 0, 0, 0, 441, 492, 233,
			0, 0, 0, 0, 441, 492, 233, 0, 0, 0, 201, 186, 0, 234, 177, 0},
			{0, 361, 201, 185, 441, 489, 241, 0, 0, 0, 0, 313, 0, 0, 243, 306, 345, 465, 361, 217, 433, 0, 0, 0, 0,
			233, 0, 0, 0, 313, 473, 489, 241, 305, 345, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 177, 313, 473, 0, 0, 0, 0, 0, 305, 0, 0, 0, 0, 0, 0, 433, 0, 0, 0, 0, 0, 0, 457, 0, 0, 0, 0, 0,
			0, 201, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 457, 241, 313, 457, 241, 298, 217, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 313, 457, 249, 433, 378, 457, 241, 0, 329, 217, 0, 0, 329, 0, 433, 361, 217, 433,
			369, 345, 457, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 457, 250, 433, 0, 0, 0, 0, 0, 249, 0, 0, 0, 0, 0, 0, 209, 0, 0, 0, 0, 0,
			361, 210, 313, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{434, 361, 217, 434, 361, 217, 434, 433, 0, 222, 435, 366, 0, 433, 458, 0, 0, 433, 0, 0, 434, 457, 244,
			0, 458, 0, 188, 433, 457, 0, 0, 459, 0, 0, 433, 458, 0, 0, 0, 0, 0, 434}};
	private Image headerImage1 = null, headerImage2 = null,
	headerImage3 = null, headerImage4 = null;
	private Image footerImage = null;
	private Image[] hudImages = null;
	private Sprite pillarTiles = null;
	private Sprite wallTiles = null;
	Sprite menuTiles = null;
	private Sprite flagTiles = null;
	private Actor hudPanel = null;
	private Countdown[] hudAnims = null;
	/**
	 * Torch flame phases, stepped in opposite directions by advanceAnimation.
	 */
	private int animPhaseA = 0, animPhaseB = 7;
	private DataInputStream resourceStream = null;
	/**
	 * Bytes consumed from resourceStream since it was opened.
	 */
	private int resourcePos = 0;
	/**
	 * Path of the current language file, read again by getText for keys below 100.
	 */
	private String resourceDir;
	// lineBuffer[0] holds the entry count; each entry is start, end and flags of one text piece
	int[] lineBuffer = new int[122];
	// lineOffsets[0] holds the row count; the rest are the first entry of each row
	int[] lineOffsets = new int[40];
	/**
	 * Font index to restore after a line whose flags switched fonts; -1 when none.
	 */
	private byte prevFontIndex = -1;
	/**
	 * Results of the last drawScrollText calls on the finishing and screen 11 texts; true means
	 * some text was still visible, so updateTimers keeps scrolling.
	 */
	private boolean overflowA, overflowB;
	/**
	 * Set when a solve passes level levelCount; cleared by the next solve.
	 */
	private boolean levelsFinished = false;
	private boolean scrollUp, scrollDown;
	/**
	 * Text keys of the tutorial hints, one per tutorial level; its length also ends the tutorial
	 * in updateGame.
	 */
	public static final int[] labelIds = new int[]{
			14, 15, 16, 17, 18, 19};

	// tutorial levels
	public static final int[][] levelDataAlt = new int[][]{
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 362, 223, 0, 0, 0,
			0, 439, 362, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 363, 223, 0, 0, 0, 0, 439, 363, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 361, 223, 0, 0, 0, 0, 439,
			361, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 439, 361, 223, 0, 0, 0, 0, 439, 365, 223, 0, 0, 0, 217, 439, 367, 223, 433, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 459, 247, 319, 463, 243, 0, 0, 0,
			247, 318, 463, 0, 0, 0, 0, 247, 315, 463, 0, 0},
			{0, 0, 247, 313, 463, 0, 0, 0, 459, 247, 316, 463, 243, 0, 0, 457, 247, 314, 463, 241, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	/**
	 * Number of regular levels; a levelNumber above it means all have been solved.
	 */
	public static int levelCount = 45;

	/**
	 * Characters after which layoutText may end a line.
	 */
	static final char[] separators = new char[]{' ', '-', '/'};
	private StringBuffer titleBuffer = new StringBuffer(), messageBuffer;
	private boolean showOverlay = false;
	private boolean showTutorial = false;
	private boolean bonusActive = false;
	/**
	 * 0 until all levels are solved once, then 1: the continue menu lists every block and finished
	 * blocks no longer lead to the pyramid scene.
	 */
	private byte modeFlag = 0;
	private byte playMode = -1; // -1 no game started, 0 tutorial, 1 regular levels
	/**
	 * pendingSelect marks the question on screen 41; wasNewGame records that the tutorial was
	 * chosen there, so finishing it goes straight into regular play rather than back to the menu.
	 */
	private boolean pendingSelect = false, wasNewGame = false;
	/**
	 * Clip height from the last drawScrollText, used by clampScroll.
	 */
	private int viewHeight;
	private DataStream recordStore;
	/**
	 * When true, the next entry into the menu screen rebuilds the menu.
	 */
	private boolean needsInit = true;
	private byte helpPage = 0;
	private int maxLineWidth;
	MenuList mainMenu, subMenu;
	/**
	 * int[]{table, score} pairs waiting for a name on screen 14.
	 */
	private Vector pendingResults = null;
	private int scoreMain, scoreAlt;
	private int menuSelect;
	/**
	 * Vertical text offsets: A for the help, screen 11, hint and first finishing text, B for the
	 * second finishing text.
	 */
	private int textScrollA, textScrollB;
	private HighScores[] highScores;
	private int stageSelect;
	private byte language = 0;
	private byte pendingLanguage = 0;
	private byte langMode = 1;
	private boolean levelPickActive = false;

	Sprite levelBgrTiles = null, gemTiles = null, triangleTiles = null,
	functionTiles = null, torchTiles = null, goldTiles = null;
	private String[] languageNames = new String[]{
			"ENGLISH",
			"DEUTSCH",
			"FRAN\u00c7AIS",
			"ITALIANO",
			"ESPA\u00d1OL",
			"PORTUGUESE",
			"NEDERLANDS",
			"CESK\u00dd",
			"POLSKI",
			"T\u00dcRK\u00c7E", };
	long prevFrameTime;
	long frameTime;
	private String titleText;
	Image hudLevelImage = null, stageGoldBg = null;
	/**
	 * Current screen; 44 is the splash shown before any asset loading.
	 */
	private byte screen = 44;
	private long idleTicks = 0L;
	private byte gameState = 0;
	private long inputTicks = 0L;
	/**
	 * True until the constructor finishes and whenever assets load; keys, ticks and normal
	 * painting wait on it.
	 */
	private boolean loading = true;
	private String[] strings = new String[0];
	private int cachedKey = -1;
	/**
	 * resultText is getText's cached answer; currentText is the String layoutText last laid out,
	 * compared by reference.
	 */
	private String resultText, currentText, lineText;
	/**
	 * lineFlags, topLine and lineTotal are scratch fields shared by layoutText and drawScrollText;
	 * layoutText leaves topLine and lineTotal holding positions in the text, which drawScrollText
	 * overwrites with rows and entries.
	 */
	private int lineFlags;
	private int topLine;
	private int lineTotal;

	/**
	 * Pyramid progress: nine slots in a 3 by 5 grid, marked by setSubState(6) and saved with the
	 * game.
	 */
	public int[][] levelGrid = {
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0}
	};

	private SoundPlayer soundPlayer = new SoundPlayer((byte) 3, (byte) 8);

	final void setPaintColors(Graphics graphics, int font, int colorMode, int color)
	{
		this.fontIndex = (byte) font;
		this.colorIndex = (byte) colorMode;
		graphics.setColor(color);
	}

	/**
	 * Prepares screen 41 and returns 41 so the caller can pass the result straight to setScreen.
	 */
	private byte showMessage(String text, byte yesScreen, byte noScreen)
	{
		this.yesScreen = yesScreen;
		this.noScreen = noScreen;
		if(messageBuffer == null) {
			this.messageBuffer = new StringBuffer();
		}
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(text);
		return 41;
	}

	// event types: 16 repaint, 32 timer tick, 48 key pressed, 64 key released, 80 quit
	public final void run() {
		// Runs while the MIDlet reports running and this thread is still its game thread, so
		// replacing gameThread ends this loop.
		while(this.midlet.running && (Thread.currentThread() == this.midlet.gameThread))
		{
			prevFrameTime = frameTime;
			frameTime = System.currentTimeMillis();
			Enumeration events = this.eventQueue.elements();
			while (events.hasMoreElements())
			{
				GameEvent event = (GameEvent) events.nextElement();
				switch (event.type)
				{
					case 16:
						// repaint followed by serviceRepaints makes paint run before the loop goes
						// on.
						repaint();
						serviceRepaints();
						break;
					case 32:
						updateTimers(GameCanvas.TIME_STEP);
						break;
					case 48:
						handleKey(((Integer) event.data).intValue());
						break;
					case 64:
						releaseKey(((Integer) event.data).intValue());
						break;
					case 80:
						{
							this.stopSound((byte) -1);
							this.midlet.exit();
						}
						// Quitting returns at once, skipping the notifyDestroyed call after the
						// loop.
						return;
					default:
						break;
				}
			}
			this.eventQueue.removeAllElements();
			this.eventQueue.addElement(new GameEvent(32, null));
			this.eventQueue.addElement(new GameEvent(16, null));
			try
			{
				// prevFrameTime is reused here as the time this pass took; a negative value skips
				// the sleep.
				prevFrameTime = System.currentTimeMillis() - frameTime;
				if(prevFrameTime >= 0L && prevFrameTime < GameCanvas.BASE_MS_PER_FRAME)
				{
					Thread.sleep(GameCanvas.BASE_MS_PER_FRAME - prevFrameTime);
				}
			}
			catch (Exception e)
			{
			}
		}
		this.midlet.notifyDestroyed();
		this.midlet.destroyApp(true);
	}

	/**
	 * Synchronized with updateTimers, so a tick does not change state in the middle of a paint.
	 * The splash and loading screens return early; the other screens paint walls, pillars, header,
	 * footer and soft keys around their own content.
	 */
	public final synchronized void paint(Graphics graphics)
	{
		if (this.screen == 44)
		{
			graphics.setClip(0, 0, 240, 299);
			graphics.setColor(0x1);
			graphics.fillRect(0, 0, 240, 299);
			if(this.splashImage != null) {
				// Anchor 3 is HCENTER | VCENTER, centring the splash on 120, 149.
				graphics.drawImage(splashImage, 120, 149, 3);
			}
			return;
		}
		if(this.loading)
		{
			graphics.setClip(0, 0, 240, 299);
			graphics.setColor(0x1);
			graphics.fillRect(0, 0, 240, 299);
			// The logo shows only for the start-up screens while assets load.
			if(this.logoImage != null && this.screen <= 3)
			{
				graphics.setClip(0, 0, 240, 299);
				graphics.drawImage(logoImage, 120, 149, 3);
			}
			return;
		}
		switch(this.screen)
		{
			case 4:
				{
					graphics.setColor(0x0FFFFFFE);
					graphics.fillRect(0, 0, 240, 299);
					if(this.introImage != null)
					{
						// 4369 selects all four header images for the height; the intro image is
						// anchored BOTTOM | HCENTER (33) at the screen bottom.
						int headerHeight = this.getHeaderHeight(4369);
						drawWalls(graphics, 0, headerHeight, 240, 299 - headerHeight);
						drawPillars(graphics, 19, headerHeight);
						drawPillars(graphics, 221, headerHeight);
						graphics.setClip(0, 0, 240, 299);
						graphics.setClip(0, 0, 240, 299);
						this.drawHeader(graphics, 0, 0, 4369);
						this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
						graphics.drawImage(this.introImage, 96, 299, 33);
					}
					return;
				}
			case 5:
				{
					graphics.setClip(0, 0, 240, 299);
					this.drawBackground(graphics, false);
					this.setPaintColors(graphics, 0, 0, 0xF7B111);
					this.drawFormattedText(graphics, this.getText(125), 120, 16, 17);
					boolean secondRow = false;
					// With the ten current entries fullRows is 10, so every flag is drawn by the
					// first loop in rows of five at x 70 to 170.
					int fullRows = menuOrder.length - (menuOrder.length % 5);
					for (int i = 0; i < menuOrder.length; i++) {
						if (i >= fullRows) {
							secondRow = true;
							break;
						}
						flagTiles.paint(graphics, 1 + menuOrder[i],
								70 + 25 * (i % 5), 100 + 20 * (i / 5 + 1));
						if (i == this.menuSelect) {
							flagTiles.paint(graphics, 0,
									70 + 25 * (i % 5), 100 + 20 * (i / 5 + 1));
						}
					}
					// the incomplete last row is centered
					if (secondRow) {
						// Two leftover flags, for example, would start at (240 - 25) / 2 = 107 and
						// sit at 107 and 132.
						int startX = (240 - (menuOrder.length % 5 - 1) * 25) >> 1;
						for (int i = fullRows; i < menuOrder.length; i++) {
							flagTiles.paint(graphics, 1 + menuOrder[i],
									startX + 25 * (i % 5), 100 + 20 * (i / 5 + 1));
							if (i == this.menuSelect) {
								flagTiles.paint(graphics, 0,
										startX + 25 * (i % 5), 100 + 20 * (i / 5 + 1));
							}
						}
					}
					this.setPaintColors(graphics, 0, 1, 0xF7B111);
					graphics.setClip(0, 0, 240, 299);
					this.drawFormattedText(graphics, this.languageNames[this.menuSelect], 120, 190, 17);
					// The back key is shown unless the picker was reached from screen 4.
					if(this.langMode == 0) {
						this.getText(119);
						this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
						break;
					}
					this.getText(119);
					this.getText(113);
					this.drawSoftKeys(graphics, (byte) 1, (byte) 2);
					break;
				}
			case 6:
			case 41:
				{
					graphics.setClip(0, 0, 240, 299);
					int headerHeight = this.getHeaderHeight(273);
					drawWalls(graphics, 0, headerHeight, 240, 299 - headerHeight);
					drawPillars(graphics, 30, headerHeight);
					drawPillars(graphics, 210, headerHeight);
					drawTorches(graphics, 30, headerHeight);
					if (screen == 6) {
						mainMenu.mode = 0;
						mainMenu.drawList(graphics);
					}
					else if(screen == 41) {
						// The question asked before the first game paints two buttons with texts
						// 135 and 110 / 111; other messages are scrolled text in the clip from x
						// 54 to 186.
						if (pendingSelect) {
							this.menuTiles.setClip(0, 0, 240, 299);
							this.menuTiles.paint(graphics, 0, 106, 136);
							this.menuTiles.paint(graphics, 3, 134, 136);
							graphics.setClip(0, 0, 240, 299);
							this.drawFormattedText(graphics, this.getText(135), 120, 138, 17);
							this.menuTiles.paint(graphics, 0, 106, 162);
							this.menuTiles.paint(graphics, 3, 134, 162);
							graphics.setClip(0, 0, 240, 299);
							this.drawFormattedText(graphics, this.getText(110) + " / " + this.getText(111), 120, 164, 17);
						}
						else {
							this.setPaintColors(graphics, 0, 0, 0xF7B111);
							graphics.setClip(54, 0, 132, 299);
							this.drawScrollText(graphics, messageBuffer.toString(), 149, 17, false, false);
						}
					}
					graphics.setClip(0, 0, 240, 299);
					this.drawHeader(graphics, 0, 0, 4369);
					this.drawHudTimer(graphics, 120, 0);
					this.mainMenu.drawHeader(graphics);
					this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
					// Back icon only inside a submenu, matching handleKey's back rule.
					if(this.mainMenu.selected.parent.parent != null) {
						this.getText(119);
						this.getText(113);
						this.drawSoftKeys(graphics, (byte) 1, (byte) 2);
						break;
					}
					this.getText(119);
					this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
					break;
				}
			case 7:
				switch (this.gameState) {
					case 0:
						return;
					case 1:
						// A board built by setScreen(7) starts playing on the first paint after
						// it; this is how gameState 1 moves to 2.
						this.setSubState((byte) 2);
						return;
					case 2:
						{
							this.drawGameScreen(graphics);
							this.getText(112);
							this.drawSoftKeys(graphics, (byte) 3, (byte) 0);
							return;
						}
					case 3:
						{
							// pause screen
							this.drawGameScreen(graphics);
							graphics.setClip(0, 0, 240, 299);
							this.setPaintColors(graphics, 0, 0, 0xF7B111);
							this.menuTiles.setClip(0, 0, 240, 299);
							this.menuTiles.paint(graphics, 0, 106, 149);
							this.menuTiles.paint(graphics, 3, 134, 149);
							graphics.setClip(0, 0, 240, 299);
							this.drawFormattedText(graphics, this.getText(112), 120, 151, 17);
							this.getText(120);
							this.getText(113);
							this.drawSoftKeys(graphics, (byte) 1, (byte) 2);
							return;
						}
					case 5:
						{
							this.setPaintColors(graphics, 0, 0, 0xF7B111);
							this.drawGameScreen(graphics);
							this.getText(120);
							this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
							return;
						}
					case 6:
						{
							this.drawGameScreen(graphics);
							this.getText(120);
							this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
							return;
						}
					case 7:
						{
							int headerHeight = this.getHeaderHeight(4369);
							drawWalls(graphics, 0, headerHeight, 240, 299 - headerHeight);
							drawPillars(graphics, 19, headerHeight);
							drawPillars(graphics, 221, headerHeight);
							graphics.setClip(0, 0, 240, 299);
							this.drawHeader(graphics, 0, 0, 4369);
							this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
							graphics.drawImage(this.finishImage, 120, 299, 33);
							this.setPaintColors(graphics, 0, 0, 0xF7B111);
							graphics.setClip(5, 0, 230, 299);
							// Both finishing texts share the clip; their return values tell
							// updateTimers whether each is still visible.
							this.overflowA = this.drawScrollText(graphics, this.getText(143),
									this.textScrollA, 17, false, false);
							this.overflowB = this.drawScrollText(graphics, this.getText(144),
									this.textScrollB, 17, false, false);
							this.getText(120);
							this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
							return;
						}
					default:
						return;
				}
			case 9:
				{
					graphics.setClip(0, 0, 240, 299);
					drawBackground(graphics, true);
					highScores[this.stageSelect].paint(graphics);
					this.getText(113);
					this.drawSoftKeys(graphics, (byte) 0, (byte) 2);
					break;
				}
			case 10:
				{
					graphics.setClip(0, 0, 240, 299);
					this.drawBackground(graphics, true);
					this.setPaintColors(graphics, 0, 0, 0xF7B111);
					this.drawFormattedText(graphics, this.titleBuffer.toString(), 120, 16, 17);
					graphics.setClip(0, 0, 240, 299);
					graphics.setClip(5, 78, 230, 182);
					// The sprite clips take right and bottom edges, 235 = 5 + 230 and 260 = 78 +
					// 182, matching the text clip.
					this.functionTiles.setClip(5, 78, 235, 260);
					this.gemTiles.setClip(5, 78, 235, 260);
					this.triangleTiles.setClip(5, 78, 235, 260);
					if(helpPage == 2) {
						// Page 2 gets three extra one-space pieces, so its text ends three rows
						// lower.
						this.drawScrollText(graphics, this.getText(20 + this.helpPage) +
								"^ ^ ^ ", this.textScrollA, 20, false, true);
					}
					else {
						this.drawScrollText(graphics, this.getText(20 + this.helpPage), this.textScrollA, 20, false, true);
					}
					graphics.setClip(0, 0, 240, 299);
					this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
					this.getText(120);
					this.getText(113);
					this.drawSoftKeys(graphics, (byte) 1, (byte) 2);
					break;
				}
			case 11:
				{
					this.drawBackground(graphics, false);
					this.setPaintColors(graphics, 0, 0, 0xF7B111);
					this.drawFormattedText(graphics, this.getText(105), 120, 16, 17);
					graphics.setClip(5, 78, 230, 182);
					this.overflowA = this.drawScrollText(graphics, this.getText(1),
							this.textScrollA, 17, false, false);
					graphics.setClip(0, 0, 240, 299);
					this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
					this.getText(113);
					this.drawSoftKeys(graphics, (byte) 0, (byte) 2);
					break;
				}
			case 14:
				{
					graphics.setClip(0, 0, 240, 299);
					this.drawBackground(graphics, false);
					this.setPaintColors(graphics, 0, 0, 0xF7B111);
					this.drawFormattedText(graphics, this.getText(118), 120, 135, 33);
					this.dialogs[this.activeDialog].paint(graphics, 120, 163, 17);
					this.getText(119);
					this.drawSoftKeys(graphics, (byte) 1, (byte) 0);
					break;
				}
			default:
				return;
		}
	}

	/**
	 * Three stacked buttons with texts 190 to 192, shown while showOverlay is set on the first
	 * tutorial level or level 1.
	 */
	private void drawButtons(Graphics graphics) {
		this.menuTiles.setClip(0, 0, 240, 299);
		if(menuTiles != null) {
			this.menuTiles.paint(graphics, 0, 106, 122);
			this.menuTiles.paint(graphics, 3, 134, 122);
			this.menuTiles.paint(graphics, 0, 106, 149);
			this.menuTiles.paint(graphics, 3, 134, 149);
			this.menuTiles.paint(graphics, 0, 106, 176);
			this.menuTiles.paint(graphics, 3, 134, 176);
		}
		graphics.setClip(0, 0, 240, 299);
		this.drawFormattedText(graphics, this.getText(190), 120, 124, 17);
		this.drawFormattedText(graphics, this.getText(191), 120, 151, 17);
		this.drawFormattedText(graphics, this.getText(192), 120, 178, 17);
	}

	private void drawFooter(Graphics graphics, int x, int y) {
		tileImageRow(graphics, footerImage, x, y);
	}

	/**
	 * Paints a level: background first, then the board, then header and HUD over it, then any
	 * popup and either the overlay buttons or the hint text. Torches and footer are left out in
	 * gameState 6, the pyramid scene.
	 */
	private void drawGameScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 299);
		int headerHeight = this.getHeaderHeight(273);
		drawWalls(graphics, 0, headerHeight, 240, 299 - headerHeight);
		drawPillars(graphics, 24, headerHeight);
		drawPillars(graphics, 216, headerHeight);
		if(this.gameState != 6) {
			drawTorches(graphics, 24, headerHeight);
		}
		graphics.setClip(0, 0, 240, 299);
		if(this.gameState != 6) {
			drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
		}
		this.board.paint(graphics);
		graphics.setClip(0, 0, 240, 299);
		this.drawHeader(graphics, 0, 0, 4369);
		this.drawHudTimer(graphics, 120, 0);
		if(this.board.popup != null) {
			this.board.popup.paint(graphics);
		}
		if(showOverlay) {
			this.drawButtons(graphics);
		}
		if(showTutorial && !showOverlay) {
			this.drawTutorial(graphics);
		}
	}

	/**
	 * Stacks the selected header images from yOffset downwards, each tiled across the width; the
	 * flag bits match getHeaderHeight.
	 */
	private void drawHeader(Graphics graphics, int xOffset, int yOffset, int flags) {
		if ((flags & 1) == 1) {
			tileImageRow(graphics, headerImage1, xOffset, yOffset);
			yOffset += headerImage1.getHeight();
		}
		if ((flags & 16) == 16) {
			tileImageRow(graphics, headerImage2, xOffset, yOffset);
			yOffset += headerImage2.getHeight();
		}
		if ((flags & 256) == 256) {
			tileImageRow(graphics, headerImage3, xOffset, yOffset);
			yOffset += headerImage3.getHeight();
		}
		if ((flags & 4096) == 4096) {
			tileImageRow(graphics, headerImage4, xOffset, yOffset);
			headerImage4.getHeight();
		}
	}

	private void drawHudTimer(Graphics graphics, int xOffset, int yOffset) {
		// The HUD sits on the bottom of the first two header images: y is their combined height
		// minus the middle image's height, with image 0 placed to its left and 2 to its right.
		int y = yOffset + (getHeaderHeight(1 | 16) - hudImages[1].getHeight());
		int width = hudImages[1].getWidth();
		graphics.drawImage(hudImages[1], xOffset, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(hudImages[0], xOffset - (width >> 1), y, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(hudImages[2], xOffset + (width >> 1), y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Either walls or a black fill below the header, then header, footer and HUD on top.
	 */
	private void drawBackground(Graphics graphics, boolean withWalls) {
		if(withWalls) {
			int headerHeight = this.getHeaderHeight(273);
			drawWalls(graphics, 0, headerHeight, 240, 299 - headerHeight);
		}
		else
		{
			int headerHeight = this.getHeaderHeight(273);
			graphics.setClip(0, headerHeight, 240, 299 - headerHeight);
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, 240, 299);
		}
		graphics.setClip(0, 0, 240, 299);
		this.drawHeader(graphics, 0, 0, 4369);
		this.drawFooter(graphics, 0, 299 - this.footerImage.getHeight());
		this.drawHudTimer(graphics, 120, 0);
	}

	/**
	 * Paints one pillar column: cap frame 0, then frames 1 and 2 alternately until y reaches 299,
	 * stopping after a frame 1 that reaches the bottom.
	 */
	private void drawPillars(Graphics graphics, int xOffset, int yOffset) {
		int y = yOffset;
		this.pillarTiles.paintFrame(graphics, 0, xOffset, y, (byte) 0);
		y += this.pillarTiles.getHeight(0);
		int height1 = this.pillarTiles.getHeight(1);
		int height2 = this.pillarTiles.getHeight(2);
		do
		{
			this.pillarTiles.paintFrame(graphics, 1, xOffset, y, (byte) 0);
			if((y + height1) > 299) {
				return;
			}
			this.pillarTiles.paintFrame(graphics, 2, xOffset, (y + height1), (byte) 0);
		}
		while((y += (height1 + height2)) < 299);
	}

	/**
	 * Torches sit 50 pixels below the header at xOffset and its mirror 240 - xOffset; frame 0 is
	 * drawn first and 1 + phase over it, with opposite phases left and right.
	 */
	private void drawTorches(Graphics graphics, int xOffset, int yOffset) {
		this.torchTiles.paintFrame(graphics, 0, xOffset, yOffset + 50, (byte) 0);
		this.torchTiles.paintFrame(graphics, 0, 240 - xOffset, yOffset + 50, (byte) 0);
		this.torchTiles.paintFrame(graphics, 1 + this.animPhaseA, xOffset, yOffset + 50, (byte) 0);
		this.torchTiles.paintFrame(graphics, 1 + this.animPhaseB, 240 - xOffset, yOffset + 50, (byte) 0);
	}

	private void drawTutorial(Graphics graphics)
	{
		// Odd tutorial levels (1, 3, 5) use image A at the bottom left ending at y 124, even ones
		// image B at the right from y 174; the clip then marks the text area inside the image.
		if(((this.levelIndex - 1) % 2) == 0)
		{
			graphics.drawImage(this.tutorialA, 0, 124, 36);
			graphics.setClip(50, 124 - this.tutorialA.getHeight() + 16, 115, 42);
		}
		else
		{
			graphics.drawImage(this.tutorialB, 240, 174, 24);
			graphics.setClip(75, 190, 115, 42);
		}
		int left = graphics.getClipX();
		int top = graphics.getClipY();
		int right = graphics.getClipX() + graphics.getClipWidth();
		int bottom = graphics.getClipY() + graphics.getClipHeight();
		// Sprite clips get right and bottom edges, e.g. 75, 190, 190, 232 for image B's text area.
		this.gemTiles.setClip(left, top, right, bottom);
		this.triangleTiles.setClip(left, top, right, bottom);
		this.functionTiles.setClip(left, top, right, bottom);
		// Levels beyond the six hint texts draw no text.
		if ((this.levelIndex - 1) <= (labelIds.length - 1)) {
			this.drawScrollText(graphics, this.getText(labelIds[this.levelIndex - 1]),
					this.textScrollA, 20, false, false);
		}
	}

	/**
	 * Fills the area with columns one wall tile wide: each column starts with frames 0 and 1 and
	 * repeats frames 2 and 3 until it passes scanHeight, then the next column starts at the top;
	 * at least one column and one pair are drawn.
	 */
	private void drawWalls(Graphics graphics, int xOffset, int yOffset, int scanWidth, int scanHeight)
	{
		int x = xOffset;
		int y = yOffset;
		int columnWidth = this.wallTiles.getWidth(0);
		int height0 = this.wallTiles.getHeight(0);
		int height1 = this.wallTiles.getHeight(1);
		int height2 = this.wallTiles.getHeight(2);
		int height3 = this.wallTiles.getHeight(3);
		do
		{
			this.wallTiles.paintFrame(graphics, 0, x, y, (byte) 0);
			y += height0;
			this.wallTiles.paintFrame(graphics, 1, x, y, (byte) 0);
			y += height1;
			do
			{
				this.wallTiles.paintFrame(graphics, 2, x, y, (byte) 0);
				y += height2;
				this.wallTiles.paintFrame(graphics, 3, x, y, (byte) 0);
			}
			while(((y += height3) - yOffset) <= scanHeight);
			x += columnWidth;
			y = yOffset;
		}
		while((x - xOffset) < scanWidth);
	}

	// Splits the text into pieces at '^' (paragraph) and wraps them to the clip width.
	// A piece may start with hex flags followed by '|'.
	private void layoutText(Graphics graphics, String text, boolean showScrollBar) {
		// Entries are start, end and flags of one drawn piece of text, and a row starts wherever a
		// piece lacks the 0x10000 flag; a piece wider than the clip is split at separators or
		// underscores into several entries.
		if (this.currentText != text) {
			// Index 0 of each table is the next free slot during layout: lineBuffer's first entry
			// goes at 1, and row one starting at entry 0 is stored before the loop.
			this.lineBuffer[0] = 1;
			this.lineOffsets[0] = 2;
			this.lineOffsets[1] = 0;
			this.maxLineWidth = graphics.getClipWidth() - (showScrollBar ? 8 : 0);
			this.lineFlags = 0;
			int prevFlags = 0;
			this.topLine = 0;
			this.lineTotal = 0;
			int rowCount = 0;
			int pos = 0;
			int prevWidth = 0;
			int end;
			// end is the '^' closing the current piece, or the text length for the last piece.
			if ((end = text.indexOf('^', 0)) < 0) {
				end = text.length();
			}
			while (pos <= end) {
				if (this.prevFontIndex > -1) {
					this.fontIndex = this.prevFontIndex;
				}
				this.prevFontIndex = -1;
				int indent = 0;
				int bar;
				// A '|' within the piece ends a hex flag prefix: "2100|TEXT" sets centre alignment
				// (0x2000) and font 0 (0x100 minus 1). The search starts at pos + 1, so a piece
				// beginning with '|' has no prefix.
				if ((bar = text.indexOf('|', pos + 1)) >= 0 && bar <= end) {
					this.lineFlags = Integer.parseInt(text.substring(pos, bar), 16);
					// A piece starting at position 0 or 1 keeps the current row, so the first row
					// adds no 14 pixels.
					if (pos <= 1) {
						this.lineFlags |= 0x10000;
					}
					pos = bar + 1;
				} else {
					this.lineFlags = 0;
					if (pos <= 1) {
						this.lineFlags |= 0x10000;
					}
				}
				// A font flag switches fontIndex for measuring; the previous value is restored at
				// the start of the next piece.
				if ((this.lineFlags & 0xF00) > 0) {
					this.prevFontIndex = this.fontIndex;
					this.fontIndex = (byte) (((this.lineFlags & 0xF00) >> 8) - 1);
				}
				int width = this.fonts[this.fontIndex].stringWidth(
						GameCanvas.removeChar(text.substring(pos, end), '_'),
						this.fontSpacing[this.fontIndex][1]);
				// a piece that does not fit behind the previous one starts a new row
				if ((this.lineFlags & 0x10000) == 0x10000 && prevWidth > 0
						&& width + prevWidth > this.maxLineWidth) {
					// A piece moved to a new row takes the previous piece's background nibble.
					if ((prevFlags & 0xF) > 0) {
						this.lineFlags |= prevFlags & 0xF;
					}
					this.lineFlags &= ~0x10000;
				}
				// Word wrap: from topLine, the start of the current line, each separator or
				// underscore is tried as a break, and when the text up to it plus indent is too
				// wide the line ends before the word starting at wordPos. With a 100-pixel width
				// and words of 40 pixels plus 4-pixel spaces, "AAA BBB CCC" gives "AAA BBB" and
				// "CCC".
				if (width > this.maxLineWidth) {
					this.topLine = pos;
					int wordPos = this.topLine;
					this.lineFlags &= ~0x200000;
					// A piece starting with '-' indents its continuation lines by 9 pixels.
					boolean hyphen = text.charAt(pos) == '-';
					while (wordPos <= end) {
						this.lineTotal = GameCanvas.findSeparator(text, wordPos, end);
						int underscore;
						if ((underscore = text.indexOf('_', wordPos)) >= 0
								&& (underscore < this.lineTotal || this.lineTotal < 0)) {
							this.lineTotal = underscore;
						}
						if (this.lineTotal < 0 || this.lineTotal > end) {
							this.lineTotal = end;
						}
						this.lineText = GameCanvas.removeChar(text.substring(this.topLine, this.lineTotal), '_');
						if ((width = this.fonts[this.fontIndex].stringWidth(this.lineText,
								this.fontSpacing[this.fontIndex][1]) + indent) > this.maxLineWidth) {
							this.growLineBuffer();
							if ((this.lineFlags & 0x10000) == 0) {
								this.growOffsetBuffer();
								this.lineOffsets[this.lineOffsets[0]++] = rowCount;
							}
							rowCount++;
							this.lineBuffer[this.lineBuffer[0]++] = this.topLine;
							// A space before the break is left off the line's end.
							this.lineBuffer[this.lineBuffer[0]++] = wordPos - (text.charAt(wordPos - 1) == ' ' ? 1 : 0);
							this.lineBuffer[this.lineBuffer[0]++] = this.lineFlags;
							// Continuation lines are new rows and lose the icon bits, so an icon
							// appears beside the first line only.
							this.lineFlags &= ~0x10000;
							this.lineFlags &= 0xFFFFFF;
							this.topLine = wordPos;
							if (hyphen) {
								this.lineFlags |= 0x400000;
								indent = 9;
							} else {
								this.lineFlags &= ~0x400000;
								indent = 0;
							}
						}
						wordPos = this.lineTotal + 1;
						// Breaking at an underscore sets the hyphen flag, so a line ending there
						// is drawn with '-'.
						this.lineFlags = (underscore == this.lineTotal ? this.lineFlags | 0x200000
								: this.lineFlags & ~0x200000);
					}
					// The remainder from topLine to the piece's end becomes the last entry.
					this.growLineBuffer();
					if ((this.lineFlags & 0x10000) == 0) {
						this.growOffsetBuffer();
						this.lineOffsets[this.lineOffsets[0]++] = rowCount;
					}
					rowCount++;
					this.lineBuffer[this.lineBuffer[0]++] = this.topLine;
					this.lineBuffer[this.lineBuffer[0]++] = end;
					this.lineBuffer[this.lineBuffer[0]++] = this.lineFlags;
				} else if (pos != end) {
					this.growLineBuffer();
					if ((this.lineFlags & 0x10000) == 0) {
						this.growOffsetBuffer();
						this.lineOffsets[this.lineOffsets[0]++] = rowCount;
					}
					rowCount++;
					this.lineBuffer[this.lineBuffer[0]++] = pos;
					this.lineBuffer[this.lineBuffer[0]++] = end;
					this.lineBuffer[this.lineBuffer[0]++] = this.lineFlags;
				}
				// The next piece's join test uses this width, which after wrapping is that of the
				// last measured segment.
				prevWidth = width;
				pos = end + 1;
				if ((end = text.indexOf('^', pos)) < 0) {
					end = text.length();
				}
				prevFlags = this.lineFlags;
			}
			// three fields per entry
			this.lineBuffer[0] = (this.lineBuffer[0] - 1) / 3;
			// lineOffsets[0] turns from next free slot into the row count: two rows leave it at 3,
			// which becomes 2.
			this.lineOffsets[0]--;
			// Stored by reference so drawScrollText can skip layout for the same String.
			this.currentText = text;
			System.gc();
		}
	}

	/**
	 * Replaces only the first occurrence of target.
	 */
	private static String replaceText(String raw, String target, String replacement) {
		int index = 0;
		if ((index = raw.indexOf(target)) >= 0) {
			raw = raw.substring(0, index) + replacement
					+ raw.substring(index + target.length());
		}
		return raw;
	}

	/**
	 * Writes the MAYA record in the order loadSaveState reads it, starting with version 1; any
	 * failure is dropped. It needs recordStore and highScores from initLevelSelect.
	 */
	final void saveGame() {
		try
		{
			this.recordStore.beginWrite();
			// Version
			this.recordStore.write((byte) 1);
			this.recordStore.write(this.soundPlayer.mask);
			this.recordStore.write(this.scoreMain);
			this.recordStore.write(this.levelNumber);
			LevelBoard.writeGrid(this.recordStore, this.levelGrid);
			this.recordStore.write(this.modeFlag);
			this.recordStore.write(this.playMode);
			this.recordStore.write(this.levelIndex);
			for(int i = 0; i < this.highScores.length; i++) {
				this.highScores[i].write(this.recordStore);
			}
			this.recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Moves the text 8 pixels per tick while a scroll key is held, only when it is taller than the
	 * last view; the range is 0 down to viewHeight minus the text height, e.g. 182 - 280 = -98 for
	 * 20 rows.
	 */
	private void clampScroll() {
		if(viewHeight < lineOffsets[0] * 14) {
			if(this.scrollUp) {
				if(this.textScrollA < 0) {
					this.textScrollA += 8;
				}
				if(this.textScrollA > 0) {
					this.textScrollA = 0;
				}
			}
			if(this.scrollDown) {
				int lowest = viewHeight - lineOffsets[0] * 14;
				if(this.textScrollA > lowest) {
					this.textScrollA -= 8;
				}
				if(this.textScrollA < lowest) {
					this.textScrollA = lowest;
				}
			}
		}
	}

	/**
	 * Scrolls text A up one pixel per tick while the last paint still drew some of it; returns
	 * true once it has left the view.
	 */
	private boolean tickScrollA() {
		if(overflowA) {
			this.textScrollA--;
			return false;
		}
		return true;
	}

	private boolean tickScrollB() {
		if(overflowB) {
			this.textScrollB--;
			return false;
		}
		return true;
	}

	/**
	 * -1 stops every sound; other values stop that slot.
	 */
	public final void stopSound(byte sound)
	{
		if(sound == -1) {
			soundPlayer.stopAll();
			return;
		}
		soundPlayer.stop(sound);
	}

	/**
	 * Advances the game by one tick. The splash stays until its threshold, then the logo loads and
	 * the same tick moves on to screen 2; screens 2 and 3 each move on at the next tick, and while
	 * the threaded load runs, loading makes this method return at once.
	 */
	private synchronized void updateTimers(int timeStep) {
		if (loading) {
			return;
		}
		this.idleTicks += timeStep;
		if (this.screen == 44) {
			if (this.idleTicks <= 98304L) {
				return;
			}
			screen = 0;
			splashImage = null;
			// The logo comes from package 0, opened by the constructor.
			logoImage = this.loadImage("/pix/logo.png");
		}
		if (this.screen == 0) {
			this.setScreen((byte) 2);
			return;
		}
		if(this.screen == 2) {
			this.setScreen((byte) 3);
			return;
		}
		if(this.screen == 3) {
			this.logoImage = null;
			this.setScreen((byte) 4);
		}
		switch (this.screen) {
			case 4:
				// Screen 4 leaves on its own after 655360, passed on the 201st tick since 200 ×
				// 3276 = 655200.
				if (this.idleTicks > 655360L) {
					this.setScreen(langMode == 1 ? (byte) 5 : (byte) 6);
					return;
				}
				break;
			case 6:
			case 41:
				// Animations step when timer drops to 0: 4000 - 3276 leaves 724, so they step
				// every second tick.
				this.timer -= timeStep;
				if (this.timer <= 0) {
					if(this.screen == 6) {
						this.mainMenu.advanceScroll();
					}
					this.advanceAnimation();
					this.timer = 4000;
					return;
				}
				break;
			case 7:
				if(this.gameState == 2 || this.gameState == 6 || this.gameState == 5) {
					this.updateHudAnimations(timeStep);
					this.clampScroll();
					this.updateGame(timeStep);
				}
				if(this.gameState == 3) {
					// While paused, the board's pauseTime is refreshed on every tick.
					this.board.pauseTime = System.currentTimeMillis();
				}
				// Finishing sequence: after bonusTimer runs out both texts scroll a pixel per
				// tick; once the second has left the view, bonusTimerAlt waits another 131072 (41
				// ticks) before moving to name entry or the high scores. Only text B's result
				// decides.
				if(this.gameState == 7) {
					this.bonusTimer -= timeStep;
					if (this.bonusTimer <= 0) {
						if(bonusActive) {
							this.bonusTimerAlt -= timeStep;
							if(this.bonusTimerAlt <= 0) {
								this.setScreen(this.pendingResults.size() > 0 ? (byte) 14 : (byte) 9);
							}
						} else {
							this.tickScrollA();
							if(this.tickScrollB()) {
								this.bonusTimerAlt = 512 * 256;
								this.bonusActive = true;
							}
						}
					}
				}
				this.timer -= timeStep;
				if (this.timer <= 0) {
					this.advanceAnimation();
					this.timer = 4000;
					return;
				}
				break;
			case 9:
				return;
			case 10:
				this.updateHudAnimations(timeStep);
				this.clampScroll();
				return;
			case 11:
				// Screen 11 text scrolls up and restarts from 182 once it has left the view.
				if (this.tickScrollA()) {
					this.textScrollA = 182;
					return;
				}
				break;
			case 14:
				this.dialogs[this.activeDialog].update(timeStep);
				break;
			default:
				break;
		}
	}

	/**
	 * Steps the board, then handles two board statuses: bit 0x200 ends the current state and picks
	 * the next screen, and bit 4 asks checkResult whether the level is solved. A solve advances
	 * the level counters, saves and enters state 5, whose end later arrives here as 0x200 with the
	 * counters already advanced.
	 */
	private void updateGame(int timeStep) {
		this.inputTicks += timeStep;
		this.board.update(timeStep);
		if((this.board.getStatus() & 0x200) == 512)
		{
			if (playMode == 0)
			{
				// levelIndex was already advanced by the solve, so 7 means all six tutorial levels
				// are done: play switches to regular levels, going straight into level 1 after a
				// new game and to the menu otherwise.
				if(this.levelIndex - 1 > labelIds.length - 1) {
					playMode = 1;
					this.levelIndex = 1;
					this.needsInit = true;
					this.setScreen(wasNewGame ? (byte) 7 : (byte) 6);
				}
				else {
					this.setScreen((byte) 7);
				}
			}
			else if(!levelPickActive)
			{
				// scoreMain collects score plus bonus across a block; levelOk on the advanced
				// levelNumber fires after levels 5, 10 and so on, so levelNumber 6 records table 0
				// with the block's total before scoreMain is reset.
				this.scoreMain += this.board.getScore() + this.board.getBonus();
				if(levelOk(this.levelNumber)) {
					this.stageSelect = stageToIndex(this.levelNumber);
					this.pendingResults.addElement(new int[]{this.stageSelect, this.scoreMain});
					// On a first run the pyramid scene follows; with modeFlag 1 play wraps from
					// past the last level back to level 1 and continues.
					if(this.modeFlag == 0) {
						this.setSubState((byte) 6);
					} else {
						if(this.levelNumber - 1 > GameCanvas.levelCount - 1) {
							this.levelNumber = 1;
						}
						this.setScreen((byte) 7);
					}
					this.scoreMain = 0;
				}
				else {
					this.setScreen((byte) 7);
				}
			}
			else {
				this.scoreAlt += this.board.getScore() + this.board.getBonus();
				if(levelOk(this.levelPick)) {
					this.stageSelect = stageToIndex(this.levelPick);
					this.pendingResults.addElement(new int[]{this.stageSelect, this.scoreAlt});
					// A picked block stays a pick with modeFlag 1 or while it is behind
					// levelNumber.
					this.levelPickActive = this.modeFlag == 1 || this.levelPick < this.levelNumber;
					if(levelsFinished) {
						this.setSubState((byte) 7);
						levelNumber = 1;
						this.modeFlag = 1;
					}
					else {
						this.setScreen((byte) 7);
					}
					this.scoreAlt = 0;
				}
				else {
					this.setScreen((byte) 7);
				}
			}
		}
		if((this.board.getStatus() & 4) == 4)
		{
			switch (this.board.checkResult(timeStep)) {
				case 1:
					// set again below only by a solve that passes the last level
					this.levelsFinished = false;
					if(playMode == 0) {
						levelIndex++;
						this.needsInit = true;
					}
					else if(!levelPickActive) {
						if(!this.lockScroll) {
							this.levelNumber++;
							// Solving level 45 makes levelNumber 46 and sets levelsFinished, which
							// the pyramid exit in handleKey then checks.
							if(this.levelNumber - 1 > levelCount - 1) {
								levelsFinished = true;
							}
						}
						this.needsInit = true;
					}
					else {
						if(!this.lockScroll) {
							this.levelPick++;
						}
						if (modeFlag == 0) {
							// A picked block stops being a pick once it reaches the level already
							// unlocked; at the end of a block that happens after its score is kept.
							if (this.levelPick >= this.levelNumber && !levelOk(this.levelPick)) {
								this.levelPickActive = false;
							}
						} else if (this.levelPick - 1 > levelCount - 1) {
							this.levelsFinished = true;
						}
					}
					// Progress is saved before state 5 starts.
					this.saveGame();
					setSubState((byte) 5);
					break;
				case 2:
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Steps the seven HUD countdowns once they exist.
	 */
	private void updateHudAnimations(int timeStep) {
		if(this.hudAnims != null) {
			for(int i = 0; i < this.hudAnims.length; i++) {
				this.hudAnims[i].update(timeStep);
			}
		}
	}

	/**
	 * Phase A runs 1 to 6 upward and B 6 to 1 downward: from the start values 0 and 7 the first
	 * call gives 1 and 6, and after 6 and 1 they wrap to 1 and 6.
	 */
	private void advanceAnimation() {
		this.animPhaseA++;
		this.animPhaseB--;
		if(this.animPhaseA > 6) {
			this.animPhaseA = 1;
		}
		if(this.animPhaseB <= 0) {
			this.animPhaseB = 6;
		}
	}
}
