/*
 * Runs a key-prompt fighting game on a MIDP GameCanvas. Once run is started on a thread, it loads
 * assets and then, about every 83 ms, calls updateState for one tick of game logic and repaints.
 * Meanwhile keyPressed, on the platform's event thread, turns keys into screen changes or a
 * pending move for the next tick. Nearly all game state lives in static fields, and the static
 * screen id picks the branch taken in keyPressed, updateState and paint. Screens change only
 * through changeScreen, which also resets per-screen state, soft-key labels and music. Images are
 * cut from one packed resource by an offset table, text comes from a per-language string resource,
 * music from MIDI files, and the high score, sound flag and language choice persist in a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Fields that must outlive screen changes are static, so every instance shares one fight. Instance
 * fields hold per-stage sprite positions, the loaded texts, the audio player and input-sequence
 * state.
 */
public final class FightCanvas extends GameCanvas implements Runnable 
{
	/**
	 * Matched one key at a time on MAIN_MENU. Completing it toggles cheatEnabled. With that flag
	 * on, a timed-out attack never hurts the player, a wrong key hurts only against opponent 7,
	 * and a right key drops opponents 0..6 straight to zero health.
	 */
	private final static int[] cheatSequence = new int[]
	{
		KEY_POUND, KEY_NUM7, KEY_NUM2, KEY_NUM7, KEY_NUM4, KEY_NUM3
	};
	/**
	 * Indexed by opponentIndex on the LOADING screen, one name for each opponent 0..7.
	 */
	private static final String[] fighterNames = new String[] 
	{
		"Ken", "Blanka", "Guile", "Dhalsim", "Chun Li", "Zangief", "Sagat", "Bison"
	};
	/**
	 * Consecutive-hit counter: it is 1 at each round start and after any block. Each landed player
	 * hit first adds 100 * (combo - 1) to score and then increments it, so the third hit in a row
	 * earns a 200 bonus.
	 */
	private static int combo;
	// Screen ids
	private final static int STARTUP = 0;
	private final static int MAIN_MENU = 1;
	private final static int LOADING = 2;
	private final static int HELP_STAGE = 3;
	private final static int HELP_MAIN = 4;
	private final static int HELP_CONFIRM = 5;
	private final static int GAME_READY = 6;
	private final static int FIGHT = 7;
	private final static int IN_GAME_MENU = 8;
	private final static int ROUND_END = 9;
	private final static int ROUND_WON = 10;
	private final static int GAME_OVER = 11;
	private final static int ENDING = 12;
	private final static int SPLASH = 14;
	private final static int LANGUAGE_SELECT = 15;
	private final static int CONTINUE_PROMPT = 16;
	/**
	 * Not a screen id: it is the first of the player's six sprite frames, images 17..22, picked as
	 * PLAYER_SPRITE_INDEX + frame.
	 */
	private static final int PLAYER_SPRITE_INDEX = 17;
	/**
	 * Read by keyPressed, updateState and paint on every event and frame; written only in
	 * changeScreen.
	 */
	private static int screen = STARTUP;
	/**
	 * Ticks left on the ENDING screen. It is set to 45 when the last opponent falls.
	 */
	private static int endTimer;
	/**
	 * Running total for the whole run. Paint caps it at 9999999, and ENDING or a declined continue
	 * merges it into highScore.
	 */
	private static int score;
	/**
	 * GAME_OVER countdown from 40. The game-over text shows while it is between 1 and 29, and at 0
	 * CONTINUE_PROMPT follows.
	 */
	private static int transitionTimer;
	/**
	 * Round clock in ticks: 999 at round start, minus one per FIGHT tick after the intro, never
	 * below 0. It is shown and scored as timeLeft / 10, so 999 reads 99 and lasts about 83 seconds
	 * at 83 ms a tick.
	 */
	private static int timeLeft;
	/**
	 * Both healths run 0..100. They are 100 at round start and are clamped at 0 after each tick's
	 * damage.
	 */
	private static int playerHealth;
	private static int opponentHealth;
	/**
	 * Ticks the current prompt stays live, and keys count only while it is positive. Reaching 0 by
	 * countdown is a timeout. After a timeout or a resolved move it keeps falling, and at -6
	 * randomizeAttack picks the next prompt. The intro ends by setting -5, so the first prompt
	 * arrives one tick later.
	 */
	private static int attackTimer;
	/**
	 * Ticks during which keys are ignored: 5 after any accepted key and 7 after a timeout hit. It
	 * counts down each FIGHT tick and is cleared at round end.
	 */
	private static int cooldown;
	// countdown of the round intro
	private static int introTimer;
	/**
	 * Ticks ROUND_END waits (20) before scoring the round; paint shows the result image while it
	 * is nonzero.
	 */
	private static int roundEndDelay;
	/**
	 * 1-based round count against the current opponent. It is incremented at every round end, win
	 * or loss, and reset to 1 with each new opponent. Paint draws round image 86 + roundNumber -
	 * 1, and randomizeAttack raises damage in round 2.
	 */
	private static int roundNumber;
	/**
	 * Current opponent 0..7, which picks the stage images and difficulty tier; 8 means every
	 * opponent was beaten.
	 */
	private static int opponentIndex;
	/**
	 * 0 until the first ROUND_WON tick has tallied the win, then 1, so that work runs once per
	 * visit.
	 */
	private static int turnDone;
	/**
	 * ROUND_WON countdown from 65. Paint adds text at 60, 55 and 50, and updateState leaves the
	 * screen at 0.
	 */
	private static int messageTimer;
	/**
	 * Key recorded by keyPressed and resolved by the next FIGHT tick: the digit pressed (1..9), -1
	 * for other action keys, or 0 for none.
	 */
	private static int pendingMove;
	/**
	 * Lane 1..3 of the move being shown, or 0 for none. The draw methods use it as the attack
	 * frame, and paint uses it as the spark slot offset; opponentAnim works the same way.
	 */
	private static int playerAnim;
	private static int opponentAnim;
	/**
	 * Digit 1..9 the current prompt expects, compared directly with pendingMove. A value of 0 or
	 * -1 keeps paint from drawing a prompt.
	 */
	private static int targetKey;
	/**
	 * Values 0..2 are opponent attacks in lanes 1..3, which the right key blocks. Values 3..5 are
	 * openings in lanes 1..3, where the right key lands a hit. GAME_READY sets -1.
	 */
	private static int attackType;
	/**
	 * 0 makes the next fight-screen paint black out the play area once and set this back to 1.
	 */
	private static int screenCleared;
	/**
	 * Health the player and the opponent lose per hit. GAME_READY sets 35 and 10, and
	 * randomizeAttack changes them by tier.
	 */
	private static int playerDamage;
	private static int opponentDamage;
	/**
	 * Rounds won and lost against the current opponent. Two of either ends that match, and each
	 * shows as a marker beside the health bars.
	 */
	private static int roundsWon;
	private static int losses;
	/**
	 * 0 while the round runs, 1 for a player win, 2 for a loss.
	 */
	private static int roundResult;
	public static int highScore;
	/**
	 * Per-screen selection passed in through changeScreen. It is the menu item on MAIN_MENU and
	 * fresh round (0) versus resume (1) on FIGHT, and it serves as a step counter while loadStage
	 * runs.
	 */
	public static int cursor;
	/**
	 * 1 mutes, so playMusic then only stops playback; 0 plays. The menu item and the FIGHT right
	 * soft key toggle it.
	 */
	public static int soundOn;
	private static long lastFrameTime;
	/**
	 * Every decoded image by fixed index: 0..7 stage backgrounds, 8 + opponentIndex portraits, 16
	 * the player portrait, 17..22 player frames, 23 + 6 * stage .. 28 + 6 * stage opponent frames,
	 * 71 and 72 the hit and block overlays, 73..81 prompts for keys 1..9, and 82..93 result,
	 * intro, marker and menu images.
	 */
	private static Image[] images;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static String tempText;
	public static Random random = new Random();
	private int keySequenceIndex = 0;
	private boolean cheatEnabled;
	/**
	 * True until the key sequence has been completed an odd number of times; it picks which help
	 * text and which help screen follow HELP_STAGE.
	 */
	private boolean menuToggle;
	/**
	 * Per-frame draw positions, with [0] holding x and [1] holding y. Slots 0..5 match sprite
	 * frames 0..5, and slots 6..11 are the spark spots loadStage fills.
	 */
	private int[][] playerPositions;
	private int[][] opponentPositions;
	private String[] texts;
	/**
	 * Absolute file offsets of each packed image plus one end offset, so count + 1 entries.
	 */
	private int[] imageOffsets;
	/**
	 * 1 while the player's opening resolves (the opponent shows its block or hit frame and
	 * shakes). 2 while an opponent attack resolves (the player does). 0 when no animation runs.
	 */
	private int attackerSide;
	/**
	 * ±1 while a hit shakes the struck fighter, flipped each tick; a block leaves it 0.
	 */
	private int shakeOffset;
	/**
	 * Ticks left of a hit or block animation, set to 7. The attack frame shows while it exceeds 2;
	 * the hit spark shows above 2 and the block spark above 3.
	 */
	private int animTimer;
	private boolean blocked;
	private Main midlet;
	/**
	 * Raw bytes of all packed images, starting at file offset imageOffsets[0].
	 */
	private byte[] imageData;
	private String[] menuItems;
	private String[] softKeyLabels;
	private Player musicPlayer;
	private String[] songFiles;
	private Image logoImage;
	private boolean introShown;
	/**
	 * Language index 0..4 on LANGUAGE_SELECT, restored from and saved to the record store.
	 */
	public int menuSelection;
	private boolean running;
	/**
	 * Set by hideNotify and cleared by showNotify. It ends loadStage's jingle wait and keeps FIGHT
	 * from starting music.
	 */
	public boolean paused;
	public String[] wrappedLines;
	/**
	 * Vertical lane offsets, three per fighter, subtracted from a base y. Row 0 is the player and
	 * row opponentIndex + 1 each opponent. Row 0, lane 0 puts an opening prompt at y 268 - 67 - 9
	 * = 192.
	 */
	private final static int[][] laneYOffsets = new int[][]
	{
		{
			67, 41, 15
		}, {
			68, 67, 13
		}, {
			68, 57, 4
		}, {
			67, 31, 19
		}, {
			79, 41, 20
		}, {
			86, 63, 54
		}, {
			86, 57, 8
		}, {
			103, 78, 5
		}, {
			81, 63, 49
		}
	};
	/**
	 * Horizontal partners of laneYOffsets with the same rows. loadStage adds the player's row to a
	 * left base and subtracts an opponent's row from a right base.
	 */
	private final static int[][] laneXOffsets = new int[][]
	{
		{
			87, 89, 110
		}, {
			78, 72, 97
		}, {
			90, 98, 115
		}, {
			77, 93, 108
		}, {
			80, 81, 106
		}, {
			94, 75, 98
		}, {
			107, 90, 103
		}, {
			102, 125, 100
		}, {
			103, 110, 104
		}
	};

	/**
	 * super(false) lets key events reach keyPressed. The canvas goes full screen and becomes
	 * current at once, while assets and the loop start later in run.
	 */
	public FightCanvas(Main midlet) 
	{
		super(false);
		this.cheatEnabled = false;
		this.menuToggle = true;
		this.introShown = false;
		this.paused = false;
		this.running = true;
		this.playerPositions = new int[2][12];
		this.opponentPositions = new int[2][12];
		this.menuItems = null;
		this.logoImage = null;
		this.softKeyLabels = new String[] {
			" ", " "
		};
		this.songFiles = new String[] {
			"stage.mid", "gameover.mid", "clear.mid"
		};
		this.midlet = midlet;
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}


	// Function to load sprite sheets for each stage
	// stage = opponent index
	private void loadStage(int stage) 
	{
		// Swaps in one opponent's stage on the game thread. It shows LOADING (which starts song
		// 2), drops other stages' frames and backgrounds, decodes this stage's six frames and
		// background, computes draw positions, waits for the jingle and restores the saved screen.
		// The screen and cursor are saved first because changeScreen(LOADING) overwrites both.
		// Restoring goes through changeScreen, so that screen's setup runs again; for example,
		// GAME_READY resets the match once more before updateState moves to FIGHT.
		int previousScreen = FightCanvas.screen;
		int previousCursor = FightCanvas.cursor;
		this.changeScreen(LOADING, 0);
		// Clear opponent sprites of the other stages
		for (int i = 23; i <= 70; ++i) 
		{
			// Opponent stage owns images 23 + 6 * stage .. 28 + 6 * stage. For stage 2 that is 29..34.
			if (FightCanvas.images[i] != null && (i < 23 + stage * 6 || i > 28 + stage * 6)) 
			{
				FightCanvas.images[i] = null;
			}
		}
		// Clear backgrounds of the other stages
		for (int i = 0; i <= 7; ++i) 
		{
			// Backgrounds 0..7: even background 0, which loadAssets decodes, is dropped once
			// another stage loads.
			if (FightCanvas.images[i] != null && i != stage) 
			{
				FightCanvas.images[i] = null;
			}
		}
		System.gc();
		// Load new sprites
		int k = 23 + 6 * stage;
		try 
		{
			for (int i = 0; i < 6; ++i) 
			{
				// The loops above keep the current stage's images, so reloading the same stage
				// skips decoding them.
				if (FightCanvas.images[k] == null) 
				{
					FightCanvas.images[k] = this.createSprite(k);
				}
				++k;
				// cursor counts finished steps, eight in all, and repaint requests a LOADING frame
				// between steps. The count is dropped when the saved cursor is restored.
				++FightCanvas.cursor;
				this.repaint();
			}
			k = stage;
			if (FightCanvas.images[k] == null) 
			{
				FightCanvas.images[k] = this.createSprite(k);
			}
			++FightCanvas.cursor;
			this.repaint();
		}
		catch (Exception ex) {}
		// Update player and opponent sprite positions
		for (int i = 0; i < 6; ++i) 
		{
			// Player frames share x 58 and are bottom-aligned at y 268, so a frame 120 pixels tall
			// gets y 148.
			this.playerPositions[0][i] = 58;
			this.playerPositions[1][i] = 268 - FightCanvas.images[PLAYER_SPRITE_INDEX + i].getHeight();
			// Opponent frames are right-aligned 54 pixels from the edge, plus a margin of 8
			// (frames 0..3), 6 (frame 4) or 4 (frame 5). A 90-pixel-wide frame 0 lands at 240 - 90
			// - 54 - 8 = 88.
			this.opponentPositions[0][i] = 240 - FightCanvas.images[stage * 6 + 23 + i].getWidth() - 54 - ((i < 4) ? 8 : ((i == 4) ? 6 : 4));
			if (stage == 6 && i == 1) 
				this.opponentPositions[0][i] -= 23;
			if (stage == 7 && i != 4) 
			{
				this.opponentPositions[0][i] += 13;
			}
			this.opponentPositions[1][i] = 268 - FightCanvas.images[stage * 6 + 23 + i].getHeight();
		}
		// Slots 6..8 hold the hit-spark spots for the three lanes, and slots 9..11 the block-spark
		// spots, one pixel higher. Row 0 of the lane tables is the player; row stage + 1 is opponent
		// stage.
		for (int i = 0; i < 3; ++i) 
		{
			// The spot where the player is struck mirrors the opponent's lane x from base 186. For
			// stage 0, lane 0 that gives x = 186 - 78 - 10 = 98 and y = 259 - 68 = 191.
			this.playerPositions[0][6 + i] = 186 - FightCanvas.laneXOffsets[stage + 1][i] - 10;
			this.playerPositions[1][6 + i] = 259 - FightCanvas.laneYOffsets[stage + 1][i];
			// The spot where the opponent is struck uses the player's lane x from the left. Lane 0
			// gives x = 87 + 34 = 121 and y = 259 - 67 = 192.
			this.opponentPositions[0][6 + i] = FightCanvas.laneXOffsets[0][i] + 24 + 10;
			this.opponentPositions[1][6 + i] = 259 - FightCanvas.laneYOffsets[0][i];
		}
		for (int i = 0; i < 3; ++i) 
		{
			this.playerPositions[0][9 + i] = 186 - FightCanvas.laneXOffsets[stage + 1][i] - 10;
			this.playerPositions[1][9 + i] = 258 - FightCanvas.laneYOffsets[stage + 1][i];
			this.opponentPositions[0][9 + i] = FightCanvas.laneXOffsets[0][i] + 24 + 10;
			this.opponentPositions[1][9 + i] = 258 - FightCanvas.laneYOffsets[0][i];
		}
		++FightCanvas.cursor;
		this.repaint();
		// Wait for the stage jingle to end (or two seconds without sound)
		while (!this.paused) 
		{
			// With sound on, the loop spins until the song-2 player leaves STARTED; muted, it
			// sleeps two seconds once. paused, set by hideNotify, ends the wait at the next check.
			if (FightCanvas.soundOn == 0) 
			{
				if (this.musicPlayer.getState() == Player.STARTED) 
				{
					// Polls the player state until playback stops. The yield makes each pass
					// read the state (and paused) again.
					Thread.yield();
					continue;
				}
			}
			else 
			{
				try 
				{
					Thread.sleep(2000L);
				}
				catch (Exception ex2) 
				{
					// An interrupted sleep starts the two seconds over.
					continue;
				}
			}
			break;
		}
		// cursor comes back with the screen, so code reading it after the load sees the value from
		// before.
		this.changeScreen(previousScreen, previousCursor);
	}

	/**
	 * The resource "img" starts with count big-endian ints, the start offsets of each image. All image
	 * bytes follow, up to a total end offset of 154807, which is stored as offsets[count] so the last
	 * image has an end.
	 */
	private void loadGameData(int[] offsets, int count) throws Exception {
            DataInputStream dataInput = null;
            try 
            {
                dataInput = new DataInputStream(this.getClass().getResourceAsStream("img"));
                for (int i = 0; i < count; ++i) 
                {
                    // The header is count big-endian ints, each the absolute file offset of one
                    // image.
                    offsets[i] = dataInput.readInt();
                }
                offsets[count] = 154807;
                // imageData holds everything from offsets[0] to the end offset, so file byte b
                // sits at imageData[b - offsets[0]].
                int dataLength = 154807 - offsets[0];
                this.imageData = new byte[dataLength];
                for (int i = 0; i < dataLength; ++i) 
                {
                    // Reads one byte at a time. An early end of stream throws, the catch swallows
                    // it, and the unread tail stays zero.
                    this.imageData[i] = dataInput.readByte();
                }
            }
            catch (Exception ex) {}
            try 
            {
                dataInput.close();
            }
            catch (Exception ex2) {}
	}

	/**
	 * Decodes image index from the shared imageData; index must leave room for imageOffsets[index
	 * + 1]. With offsets[0] = 400, offsets[5] = 9000 and offsets[6] = 9500, image 5 is the 500
	 * bytes at imageData[8600]. The finally block requests a collection after every attempt,
	 * success or not.
	 */
	private Image createSprite(final int index) {
		try 
		{
			// Offsets are absolute in the file, while imageData begins at offsets[0], so each
			// image starts at offsets[index] - offsets[0] and is offsets[index+1] - offsets[index] bytes long.
			// A failed decode yields null.
			return Image.createImage(this.imageData, this.imageOffsets[index] - this.imageOffsets[0], this.imageOffsets[index + 1] - this.imageOffsets[index]);
		}
		catch (Exception ex) 
		{
			return null;
		}
		finally 
		{
			System.gc();
		}
	}
	
	// Load game resources
	private void loadAssets() 
	{
		try {
			// Runs once from run before LANGUAGE_SELECT. It reads the five language names,
			// restores saved settings, reads the image table and decodes every image used outside
			// the stage swap. menuSelection is reset before loadHighScore, so a saved language
			// overrides the 0.
			this.menuItems = this.loadMenuStrings();
			this.menuSelection = 0;
			this.loadHighScore();
			// 94 image slots; imageOffsets gets one extra entry for the end offset.
			final int count = 94;
			this.imageOffsets = new int[count + 1];
			loadGameData(this.imageOffsets, count);
			FightCanvas.images = new Image[count];
			for (int i = 0; i < count; ++i) 
			{
				// Eager set: background 0, portraits and player frames 8..22, and shared images
				// 71..93. Backgrounds 1..7 and opponent frames 23..70 wait for loadStage.
				if (i == 0 || (i >= 8 && i <= 22) || i >= 71) 
				{
					FightCanvas.images[i] = this.createSprite(i);
				}
			}
		} 
		catch (Exception ex) 
		{
			System.out.println(ex);
		}
	}

	/**
	 * song indexes songFiles, except 3, which only stops playback. soundOn 1 means muted, so any
	 * request just stops the music. Song 0 loops forever (-1); the others play once.
	 */
	private void playMusic(final int song) 
	{
		if (soundOn == 1) 
		{
			try 
			{
				this.stopPlayback();
			}
			catch (Exception ex) {}
		}
		else if (song == 3) 
		{
			this.stopPlayback();
		}
		else 
		{
			try 
			{
				this.loadSong(this.songFiles[song]);
				if (song == 0) 
				{
					this.startPlayback(-1);
				}
				else 
				{
					this.startPlayback(1);
				}
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 * Keeps one Player at a time, closing the old one first. realize comes before setVolume
	 * because controls are obtainable only from a realized player, and prefetch readies it so
	 * start begins quickly. If createPlayer fails, musicPlayer stays null and startPlayback
	 * returns early.
	 */
	private void loadSong(final String fileName) {
		if (this.musicPlayer != null) 
		{
			this.closePlayer();
		}
		try 
		{
			this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/midi");
			this.musicPlayer.realize();
			this.setVolume(100);
			this.musicPlayer.prefetch();
			this.musicPlayer.getControl("MIDIControl");
		}
		catch (Exception ex) 
		{
			System.out.println("playSong " + ex);
		}
	}

	/**
	 * setLoopCount must precede start, because MMAPI refuses it on a started player; -1 repeats
	 * without end.
	 */
	private void startPlayback(final int loopCount) {
		if (this.musicPlayer == null) 
		{
			return;
		}
		try 
		{
			this.musicPlayer.setLoopCount(loopCount);
			this.musicPlayer.start();
		}
		catch (Exception ex) 
		{
			System.out.println("play " + ex);
		}
	}

	/**
	 * Stops only a playing player and keeps it, so the state checks in loadStage and closePlayer
	 * still work.
	 */
	private void stopPlayback() {
		if (this.musicPlayer == null) 
		{
			return;
		}
		if (this.musicPlayer.getState() == Player.STARTED) 
		{
			try 
			{
				this.musicPlayer.stop();
			}
			catch (Exception ex) 
			{
				System.out.println("stopSound " + ex);
			}
		}
	}

	private void closePlayer() 
	{
		if (this.musicPlayer != null) 
		{
			this.stopPlayback();
			// Spins until the player has left the STARTED state before closing it.
			while (this.musicPlayer.getState() == Player.STARTED) {}
			// Closing frees the player's resources, and the null tells later calls that none is
			// open.
			this.musicPlayer.close();
			this.musicPlayer = null;
		}
	}

	/**
	 * Levels run 0..100, so loadSong sets full volume. The cast assumes the player offers a
	 * VolumeControl.
	 */
	private void setVolume(final int level) 
	{
		((VolumeControl)this.musicPlayer.getControl("VolumeControl")).setLevel(level);
	}
	
	// Change screen to n, while passing cursor position
	private void changeScreen(final int newScreen, final int newCursor) 
	{
		// screen and cursor are stored before the switch, so cases that read cursor see the new
		// value. Each case sets the two soft-key labels and any music or resets that screen needs.
		// STARTUP, SPLASH and LANGUAGE_SELECT only set the fields. Cases that read texts beyond
		// index 4 rely on loadLanguageStrings having run.
		FightCanvas.screen = newScreen;
		FightCanvas.cursor = newCursor;
		switch (newScreen) 
		{
			case MAIN_MENU: 
			{
				this.playMusic(3);
				this.setSoftKey(0, "");
				this.setSoftKey(1, this.texts[39]);
				break;
			}
			case LOADING: 
			{
				this.setSoftKey(0, "");
				this.setSoftKey(1, "");
				// Plays the short song 2 once; loadStage waits for it to end.
				this.playMusic(2);
				break;
			}
			case HELP_STAGE: 
			{
				this.setSoftKey(0, "");
				this.setSoftKey(1, this.texts[41]);
				break;
			}
			case HELP_MAIN:
			case HELP_CONFIRM:
			{
				this.setSoftKey(0, "");
				// On the help screens the right soft key is blank for item 0 and texts[40]
				// otherwise.
				if (FightCanvas.cursor == 0) 
				{
					this.setSoftKey(1, "");
					break;
				}
				this.setSoftKey(1, this.texts[40]);
				break;
			}
			case GAME_READY: 
			{
				// Start-of-run reset: score, tier-0 damage (the opponent loses 10 per hit, the
				// player 35), opponent 0, round 1, and no wins or losses. At 35 per hit the player
				// survives two hits and falls on the third: 100, 65, 30, then below 0.
				FightCanvas.score = 0;
				FightCanvas.transitionTimer = 0;
				FightCanvas.roundEndDelay = 0;
				FightCanvas.opponentDamage = 10;
				FightCanvas.playerDamage = 35;
				// -1 keeps the key prompt hidden until the round intro ends.
				FightCanvas.targetKey = -1;
				FightCanvas.attackType = -1;
				FightCanvas.losses = 0;
				FightCanvas.roundsWon = 0;
				FightCanvas.opponentIndex = 0;
				FightCanvas.roundNumber = 1;
				FightCanvas.playerAnim = 0;
				FightCanvas.opponentAnim = 0;
				break;
			}
			case FIGHT: 
			{
				// cursor 0 starts a fresh round with full health, a 35-tick intro, a 999 clock and
				// combo 1. cursor 1 resumes after the in-game menu or a sound toggle and leaves
				// the round as it was.
				if (FightCanvas.cursor == 0) 
				{
					this.attackerSide = 0;
					this.shakeOffset = 0;
					this.animTimer = 0;
					FightCanvas.screenCleared = 0;
					FightCanvas.roundResult = 0;
					FightCanvas.playerHealth = 100;
					FightCanvas.opponentHealth = 100;
					FightCanvas.introTimer = 35;
					FightCanvas.targetKey = 0;
					FightCanvas.turnDone = 0;
					FightCanvas.combo = 1;
					FightCanvas.timeLeft = 999;
				}
				this.setSoftKey(0, this.texts[42]);
				if (soundOn == 0) 
				{
					this.setSoftKey(1, this.texts[14]);
				}
				else 
				{
					this.setSoftKey(1, this.texts[15]);
				}
				// No music starts while hideNotify has marked the canvas hidden.
				if (!this.paused) 
				{
					// Song 0 loops and starts over each time FIGHT is entered, resume included.
					this.playMusic(0);
				}
				break;
			}
			case IN_GAME_MENU: 
			{
				this.playMusic(3);
				this.setSoftKey(0, this.texts[41]);
				this.setSoftKey(1, this.texts[40]);
				break;
			}
			case ROUND_END: 
			{
				this.setSoftKey(0, "");
				this.setSoftKey(1, "");
				FightCanvas.roundEndDelay = 20;
				break;
			}
			case ROUND_WON: 
			{
				// cursor 0 marks first entry: the music stops and cursor becomes 1, so a later
				// entry with cursor 1 (loadStage restoring this screen) skips the stop.
				if (FightCanvas.cursor == 0) 
				{
					this.playMusic(3);
					FightCanvas.cursor = 1;
				}
				FightCanvas.messageTimer = 65;
				this.setSoftKey(0, "");
				this.setSoftKey(1, "");
				break;
			}
			case GAME_OVER: 
			{
				FightCanvas.transitionTimer = 40;
				FightCanvas.playerAnim = 0;
				this.setSoftKey(0, "");
				this.setSoftKey(1, "");
				this.playMusic(1);
				break;
			}
			case ENDING: 
			{
				this.setSoftKey(0, "");
				this.setSoftKey(1, "");
				break;
			}
			case CONTINUE_PROMPT: 
			{
				this.setSoftKey(0, this.texts[20]);
				this.setSoftKey(1, this.texts[19]);
				break;
			}
		}
	}

	/**
	 * Runs per key press on the platform's event thread and only updates shared state or changes
	 * screen; scoring stays in updateState. -6 and -7 act as the left and right soft keys,
	 * matching softKeyLabels[0] and [1]. -1..-4 act as directions and -5 as select.
	 */
	public final void keyPressed(final int keyCode) 
	{
		if (FightCanvas.screen == MAIN_MENU) 
		{
			// Each matching key advances keySequenceIndex, and any other key resets it to 0, even
			// one that would start the sequence. So #, #, 7 must be typed again from #.
			if (cheatSequence[this.keySequenceIndex] == keyCode) 
			{
				if (++this.keySequenceIndex == cheatSequence.length) 
				{
					this.cheatEnabled = !this.cheatEnabled;
					this.menuToggle = false;
					this.keySequenceIndex = 0;
				}
			}
			else 
			{
				this.keySequenceIndex = 0;
			}
		}
		// The right soft key on MAIN_MENU or STARTUP saves settings and asks the MIDlet to exit;
		// the switch below still runs for this key.
		if (keyCode == -7 && (FightCanvas.screen == MAIN_MENU || FightCanvas.screen == STARTUP)) 
		{
			this.saveHighScore();
			this.running = false;
			this.midlet.exit();
		}
		switch (FightCanvas.screen) 
		{
			case MAIN_MENU: 
			{
				if (keyCode == KEY_NUM4 || keyCode == -3) 
				{
					if (++FightCanvas.cursor > 1) 
					{
						FightCanvas.cursor = 0;
					}
				}
				if (keyCode == KEY_NUM6 || keyCode == -4) 
				{
					if (--FightCanvas.cursor < 0) 
					{
						FightCanvas.cursor = 1;
					}
				}
				if (keyCode != -5 && keyCode != KEY_NUM5) 
				{
					break;
				}
				switch (FightCanvas.cursor) 
				{
					case 0: 
					{
						// The next updateState tick sees GAME_READY and loads stage 0.
						this.changeScreen(GAME_READY, FightCanvas.cursor);
						break;
					}
					case 1: 
					{
						if (++FightCanvas.soundOn > 1) 
						{
							FightCanvas.soundOn = 0;
						}
						break;
					}
				}
				break;
			}
			case HELP_STAGE: 
			{
				if (keyCode == -1 || keyCode == -2 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) 
				{
					if (++FightCanvas.cursor > 1) 
					{
						FightCanvas.cursor = 0;
					}
					return;
				}
				if (keyCode == -7 || (keyCode == -5 && FightCanvas.cursor == 1)) 
				{
					this.changeScreen(MAIN_MENU, 2);
					return;
				}
				if (keyCode == -5 && FightCanvas.cursor == 0) 
				{
					// menuToggle picks HELP_MAIN, which updateState turns into HELP_CONFIRM with
					// cursor 0 on the next tick, or HELP_CONFIRM directly with cursor 1.
					if (this.menuToggle) 
					{
						this.changeScreen(HELP_MAIN, 0);
					}
					else 
					{
						this.changeScreen(HELP_CONFIRM, 1);
					}
					break;
				}
				break;
			}
			case HELP_CONFIRM: 
			{
				// Only cursor 1 offers a way back; with cursor 0 this screen ignores keys.
				if (FightCanvas.cursor == 1 && (keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7)) 
				{
					this.changeScreen(MAIN_MENU, 2);
					break;
				}
				break;
			}
			case FIGHT: 
			{
				if (keyCode == -6) 
				{
					this.changeScreen(IN_GAME_MENU, FightCanvas.cursor);
					break;
				}
				if (keyCode == -7) 
				{
					// Re-entering FIGHT with cursor 1 keeps the round but refreshes the sound
					// label and restarts or silences music per the new setting.
					if (++FightCanvas.soundOn > 1) 
					{
						FightCanvas.soundOn = 0;
					}
					this.changeScreen(FIGHT, 1);
					break;
				}
				// Moves are accepted only while a prompt is live (attackTimer > 0), outside the
				// intro countdown and cooldown, and while both fighters stand. Without this,
				// presses between prompts would be scored against a stale targetKey.
				if (FightCanvas.cooldown != 0 || FightCanvas.playerHealth <= 0 || FightCanvas.opponentHealth <= 0 || FightCanvas.introTimer != 0 || FightCanvas.attackTimer <= 0) 
				{
					return;
				}
				// An accepted key always starts a 5-tick cooldown, even when it maps to no move.
				// Each digit key stores its own value so updateState can compare it with targetKey
				// directly. Keys not listed leave pendingMove 0 and are ignored.
				FightCanvas.pendingMove = 0;
				FightCanvas.playerAnim = 0;
				FightCanvas.cooldown = 5;
				if (keyCode == KEY_NUM1) 
				{
					FightCanvas.pendingMove = 1;
					FightCanvas.opponentAnim = 1;
				}
				if (keyCode == KEY_NUM4) 
				{
					FightCanvas.pendingMove = 4;
					FightCanvas.opponentAnim = 2;
				}
				if (keyCode == KEY_NUM7) 
				{
					FightCanvas.pendingMove = 7;
					FightCanvas.opponentAnim = 3;
				}
				if (keyCode == KEY_NUM3) 
				{
					FightCanvas.pendingMove = 3;
					FightCanvas.opponentAnim = 0;
				}
				if (keyCode == KEY_NUM6) 
				{
					FightCanvas.pendingMove = 6;
					FightCanvas.opponentAnim = 0;
				}
				if (keyCode == KEY_NUM9) 
				{
					FightCanvas.pendingMove = 9;
					FightCanvas.opponentAnim = 0;
				}
				if (keyCode == KEY_NUM5) 
				{
					FightCanvas.pendingMove = 5;
					FightCanvas.opponentAnim = 1;
				}
				if (keyCode == KEY_NUM2) 
				{
					FightCanvas.pendingMove = 2;
					FightCanvas.opponentAnim = 1;
				}
				if (keyCode == KEY_NUM8) 
				{
					FightCanvas.pendingMove = 8;
					FightCanvas.opponentAnim = 1;
				}
				if (keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == -5) 
				{
					// #, *, 0 and the navigation keys submit -1, which never matches targetKey: an
					// opponent attack then lands, and a player opening is blocked.
					FightCanvas.pendingMove = -1;
					FightCanvas.opponentAnim = 1;
					break;
				}
				break;
			}
			case IN_GAME_MENU: 
			{
				// -6 resumes the round with cursor 1; -7 abandons it for MAIN_MENU.
				if (keyCode == -6) 
				{
					this.changeScreen(FIGHT, 1);
					break;
				}
				if (keyCode == -7) 
				{
					this.changeScreen(MAIN_MENU, 0);
					break;
				}
				break;
			}
			case LANGUAGE_SELECT: 
			{
				if (keyCode == KEY_NUM2 || keyCode == -1) 
				{
					if (this.menuSelection == 0) 
					{
						this.menuSelection = 4;
					}
					else 
					{
						--this.menuSelection;
					}
				}
				if (keyCode == KEY_NUM8 || keyCode == -2) 
				{
					if (this.menuSelection == 4) 
					{
						this.menuSelection = 0;
					}
					else 
					{
						++this.menuSelection;
					}
				}
				if (keyCode == KEY_NUM5 || keyCode == -5) 
				{
					// Loads the chosen language's 44 strings before MAIN_MENU reads texts[17] and
					// texts[39].
					this.loadLanguageStrings(this.menuSelection);
					this.changeScreen(MAIN_MENU, 0);
					break;
				}
				break;
			}
			case CONTINUE_PROMPT: 
			{
				if (keyCode == -6) 
				{
					this.changeScreen(MAIN_MENU, 0);
					if (FightCanvas.highScore < FightCanvas.score) 
					{
						FightCanvas.highScore = FightCanvas.score;
					}
					break;
				}
				if (keyCode == -7) 
				{
					// Continue against the same opponent with a new score
					final int opponentIndex = FightCanvas.opponentIndex;
					// GAME_READY resets opponentIndex, losses and roundsWon, so the saved opponent
					// is put back before FIGHT starts. FIGHT follows at once, so updateState never
					// runs a GAME_READY tick. The current stage's images stay loaded and no reload
					// happens.
					FightCanvas.score = 0;
					this.changeScreen(GAME_READY, 0);
					FightCanvas.opponentIndex = opponentIndex;
					this.changeScreen(FIGHT, 0);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Thread body: shows the logo as SPLASH while assets load, moves to LANGUAGE_SELECT, then runs
	 * the fixed-rate loop until running is cleared.
	 */
	public final void run() 
	{
		// Logo
		try 
		{
			this.logoImage = Image.createImage("/logo.png");
		}
		catch (Exception ex) {}
		// Switched before loading so the repaint shows the logo during loadAssets.
		this.changeScreen(SPLASH, 0);
		this.repaint();
		try 
		{
			this.loadAssets();
			this.changeScreen(LANGUAGE_SELECT, 0);
		}
		catch (Exception ex2) 
		{
			System.out.println("run " + ex2);
			this.running = false;
			this.midlet.exit();
		}
		lastFrameTime = System.currentTimeMillis();
		// Game loop
		while (this.running) 
		{
			final int frameTime = 83;
			long overrun;
			// overrun is the time since the last frame start minus 83 ms, so a negative value is
			// budget left. 30 ms after the last start, overrun is -53 and the thread sleeps 53 ms.
			// Past 83 ms the next tick runs at once.
			if ((overrun = System.currentTimeMillis() - FightCanvas.lastFrameTime - frameTime) < 0L) 
			{
				try 
				{
					Thread.sleep(-overrun);
				}
				catch (Exception ex3) {}
			}
			// Taken after the sleep, so the next budget counts from this tick's start.
			FightCanvas.lastFrameTime = System.currentTimeMillis();
			this.updateState();
			this.repaint();
		}
		// End game
		Display.getDisplay(this.midlet).callSerially(this);
		this.midlet.exit();
	}

	/**
	 * Picks the next prompt: attackType, targetKey and the tier values for attackTimer and damage,
	 * chosen by opponentIndex and roundNumber. updateState calls it when attackTimer reaches -6,
	 * or at 0 for an unanswered opening.
	 */
	private static void randomizeAttack() 
	{
		// Select random attack type
		FightCanvas.attackType = random.nextInt() % 6;
		// Select a random key, shifted into 1..9 below
		FightCanvas.targetKey = random.nextInt() % 5;
		// nextInt() % 6 can be negative
		if (FightCanvas.attackType < 0) 
		{
			// Java's % keeps the sign of nextInt, so the raw value lies in -5..5. After the
			// absolute value, each of 0..5 comes up about equally often, since 0 is reached from
			// both signs.
			FightCanvas.attackType = -FightCanvas.attackType;
		}
		// The raw key was in -4..4, so the shift gives 1..9. Key 5 comes from a raw 0 of either
		// sign and is about twice as likely as any other key.
		FightCanvas.targetKey += 5;
		// Easier keys for the first opponents
		if (opponentIndex <= 2) 
		{
			// Opponents 0..2 never ask for 2, 5 or 8, which map to 1, 3 and 7, leaving keys 1, 3,
			// 4, 6, 7 and 9. This boundary (<= 2) differs from the tier boundaries below.
			if (FightCanvas.targetKey == 2) 
			{
				FightCanvas.targetKey = 1;
			}
			else if (FightCanvas.targetKey == 8) 
			{
				FightCanvas.targetKey = 7;
			}
			else if (FightCanvas.targetKey == 5) 
			{
				FightCanvas.targetKey = 3;
			}
		}
		// Difficulty tiers by opponentIndex. attackTimer is the number of ticks the prompt stays
		// up, opponentDamage is the health an opponent loses per hit, and playerDamage is the
		// health the player loses per hit. Both are only ever set here and reset in GAME_READY.
		if (opponentIndex < 2) 
		{
			// Opponents 0 and 1: 40 ticks, about 3.3 seconds at 83 ms; damage stays as GAME_READY
			// set it.
			FightCanvas.attackTimer = 40;
			return;
		}
		if (opponentIndex < 4) 
		{
			FightCanvas.attackTimer = 25;
			FightCanvas.opponentDamage = 8;
			return;
		}
		if (opponentIndex < 6) 
		{
			FightCanvas.attackTimer = 20;
			FightCanvas.opponentDamage = 6;
			return;
		}
		if (opponentIndex < 7) 
		{
			FightCanvas.attackTimer = 19;
			FightCanvas.opponentDamage = 6;
			FightCanvas.playerDamage = 40;
			if (roundNumber != 2) {
				return;
			}
		}
		else 
		{
			FightCanvas.attackTimer = 16;
			FightCanvas.opponentDamage = 5;
			FightCanvas.playerDamage = 55;
			if (roundNumber != 2) 
			{
				return;
			}
		}
		// Reached only in round 2 of the last two tiers. playerDamage was just set above, so the bonus
		// is +5 each time rather than growing: 40 becomes 45 and 55 becomes 60.
		FightCanvas.playerDamage += 5;
	}

	/**
	 * One tick of the current screen, called only from run. In FIGHT the steps run in a fixed
	 * order: intro countdown, clocks, prompt timeout, resolving pendingMove, clamping health,
	 * judging the round, then the shake. Because of that order, a knockout ends the round in the
	 * same tick.
	 */
	private void updateState() 
	{
		switch (screen) 
		{
			case HELP_MAIN:
			{
				// HELP_MAIN lasts one tick and becomes HELP_CONFIRM with cursor 0.
				this.changeScreen(HELP_CONFIRM, 0);
				break;
			}
			case HELP_CONFIRM:
			{
				break;
			}
			case GAME_READY: 
			{
				// Loads stage 0 on this thread, so ticks pause until loadStage returns; then the
				// first round starts.
				this.loadStage(0);
				this.changeScreen(FIGHT, 0);
				break;
			}
			case FIGHT:
			{
				// Round intro countdown
				if (FightCanvas.introTimer != 0) 
				{
					// The intro runs 35 ticks with no clock or input. Its last tick sets
					// screenCleared to 0, wiping the intro images on the next paint. It also sets
					// attackTimer to -5, which the next tick lowers to -6 to pick the first
					// prompt.
					--FightCanvas.introTimer;
					if (FightCanvas.introTimer == 0) 
					{
						FightCanvas.screenCleared = 0;
						FightCanvas.attackTimer = -5;
						break;
					}
					break;
				}
				// Timer tick and attack logic
				if (--FightCanvas.timeLeft < 0) 
				{
					// The clock stops at 0, and the round is then judged on health below.
					FightCanvas.timeLeft = 0;
				}
				if (FightCanvas.cooldown != 0) 
				{
					--FightCanvas.cooldown;
				}
				// On timeout, an opponent attack (0..2) lands as a hit with a 7-tick shake and
				// cooldown, unless cheatEnabled is set. An opening (3..5) is simply replaced by a
				// new prompt.
				--FightCanvas.attackTimer;
				if (FightCanvas.attackTimer == 0) 
				{
					if (attackType == 0 || attackType == 1 || attackType == 2) 
					{
						if (!this.cheatEnabled) 
						{
							FightCanvas.playerHealth -= FightCanvas.playerDamage;
						}
						this.attackerSide = 2;
						this.blocked = false;
						this.animTimer = 7;
						this.shakeOffset = -1;
						FightCanvas.cooldown = 7;
						if (FightCanvas.attackType == 0) 
						{
							FightCanvas.opponentAnim = 1;
						}
						else if (FightCanvas.attackType == 1) 
						{
							FightCanvas.opponentAnim = 2;
						}
						else 
						{
							FightCanvas.opponentAnim = 3;
						}
					}
					else 
					{
						FightCanvas.randomizeAttack();
					}
				}
				else if (FightCanvas.attackTimer == -6) 
				{
					// Reached six ticks after a resolved move or a timed-out attack, counting down
					// from 0; the next prompt starts here.
					FightCanvas.randomizeAttack();
				}
				// Handle player move/counter
				if (FightCanvas.pendingMove != 0) 
				{
					// Opponent attacks: the right key blocks
					if (FightCanvas.attackType == 0 || FightCanvas.attackType == 1 || FightCanvas.attackType == 2) 
					{
						this.attackerSide = 2;
						// Wrong key: player is hit
						if (FightCanvas.targetKey != FightCanvas.pendingMove) 
						{
							// Here cheatEnabled protects only against opponents 0..6.
							if (!(this.cheatEnabled && FightCanvas.opponentIndex != 7)) 
							{
								FightCanvas.playerHealth -= FightCanvas.playerDamage;
							}
							this.animTimer = 7;
							this.shakeOffset = -1;
							this.blocked = false;
							if (FightCanvas.attackType == 0) 
							{
								FightCanvas.opponentAnim = 1;
							}
							else if (FightCanvas.attackType == 1) 
							{
								FightCanvas.opponentAnim = 2;
							}
							else 
							{
								FightCanvas.opponentAnim = 3;
							}
						}
						// Right key: attack blocked
						else if (this.shakeOffset == 0) 
						{
							// Scores 100 minus the ticks still left, so a block with 30 ticks to
							// spare earns 70 and one with 5 left earns 95. A correct key during a
							// running hit shake (shakeOffset not 0) earns nothing, though the
							// prompt is still used up below.
							FightCanvas.score += 100 - FightCanvas.attackTimer;
							FightCanvas.combo = 1;
							this.animTimer = 7;
							this.blocked = true;
							if (FightCanvas.attackType == 0) 
							{
								FightCanvas.opponentAnim = 1;
							}
							else if (FightCanvas.attackType == 1) 
							{
								FightCanvas.opponentAnim = 2;
							}
							else 
							{
								FightCanvas.opponentAnim = 3;
							}
						}
					}
					// Player attacks
					else if (FightCanvas.attackType == 3 || FightCanvas.attackType == 4 || FightCanvas.attackType == 5) 
					{
						this.attackerSide = 1;
						// Right key: opponent is hit
						if (FightCanvas.targetKey == FightCanvas.pendingMove) 
						{
							FightCanvas.opponentHealth = ((this.cheatEnabled && FightCanvas.opponentIndex < 7) ? 0 : (FightCanvas.opponentHealth - FightCanvas.opponentDamage));
							this.animTimer = 7;
							this.shakeOffset = -1;
							this.blocked = false;
							// With combo 3 and 20 ticks left, the hit earns 80 + 200 = 280, and
							// combo becomes 4.
							FightCanvas.score += 100 - FightCanvas.attackTimer;
							FightCanvas.score += 100 * (FightCanvas.combo - 1);
							++FightCanvas.combo;
							if (FightCanvas.attackType == 3) 
							{
								FightCanvas.playerAnim = 1;
							}
							else if (FightCanvas.attackType == 4) 
							{
								FightCanvas.playerAnim = 2;
							}
							else 
							{
								FightCanvas.playerAnim = 3;
							}
						}
						// Wrong key: opponent blocks
						else if (this.shakeOffset == 0) 
						{
							FightCanvas.combo = 1;
							this.animTimer = 7;
							this.blocked = true;
							if (FightCanvas.attackType == 3) 
							{
								FightCanvas.playerAnim = 1;
							}
							else if (FightCanvas.attackType == 4) 
							{
								FightCanvas.playerAnim = 2;
							}
							else 
							{
								FightCanvas.playerAnim = 3;
							}
						}
					}
					// Consumes the move and ends the prompt. attackTimer 0 here is not a timeout,
					// because this tick's timeout test has already run; counting down from it
					// leads to the next prompt at -6.
					FightCanvas.attackTimer = (FightCanvas.pendingMove = 0);
				}
				// Cap healths at zero
				if (FightCanvas.playerHealth < 0) 
				{
					FightCanvas.playerHealth = 0;
				}
				if (FightCanvas.opponentHealth < 0) 
				{
					FightCanvas.opponentHealth = 0;
				}
				// Determine round result: 1 = player wins, 2 = player loses
				if (FightCanvas.opponentHealth > 0) 
				{
					// An opponent at 0 means a win; otherwise a player at 0 means a loss. When the
					// clock runs out with both standing, the higher health wins, and a tie goes to
					// the player, so 40 against 40 is a win.
					if (FightCanvas.playerHealth <= 0) 
					{
						FightCanvas.roundResult = 2;
					}
					else if (FightCanvas.timeLeft == 0) 
					{
						FightCanvas.roundResult = ((FightCanvas.playerHealth < FightCanvas.opponentHealth) ? 2 : 1);
					}
				}
				else 
				{
					FightCanvas.roundResult = 1;
				}
				// End of round
				if (FightCanvas.roundResult != 0) 
				{
					// Leaves FIGHT before the shake step, so the last hit pose stays on screen
					// through ROUND_END.
					this.changeScreen(ROUND_END, 0);
					break;
				}
				// Handle shaking animation for hits
				if (this.animTimer != 0) 
				{
					// The struck fighter jitters one pixel each way per tick for 7 ticks; on the
					// last tick, attackerSide and shakeOffset return to 0.
					if (--this.animTimer == 0) 
					{
						this.attackerSide = (this.shakeOffset = 0);
						break;
					}
					this.shakeOffset = -this.shakeOffset;
				}
				break;
			} 
			case ROUND_END:
			{
				// Wait before showing the round result
				if (FightCanvas.roundEndDelay == 0) 
				{
					// After the 20-tick delay, a win adds the clock in whole tens, ten points per
					// health point, and 1000 for a flawless round. With 537 ticks left and 65
					// health that is 530 + 650 = 1180.
					++FightCanvas.roundNumber;
					FightCanvas.cooldown = 0;
					FightCanvas.turnDone = 0;
					if (FightCanvas.roundResult == 1) 
					{
						// Update score and check for perfect win
						++FightCanvas.roundsWon;
						FightCanvas.score += 10 * (FightCanvas.timeLeft / 10);
						FightCanvas.score += FightCanvas.playerHealth * 10;
						if (FightCanvas.playerHealth == 100) 
						{
							FightCanvas.score += 1000;
						}
						this.changeScreen(ROUND_WON, 0);
						break;
					}
					// Two lost rounds end the game
					if (++FightCanvas.losses >= 2) 
					{
						this.changeScreen(GAME_OVER, 0);
						break;
					}
					// A lost round that is not the second starts a fresh round against the same
					// opponent without reloading the stage.
					this.changeScreen(FIGHT, 0);
					break;
				}
				--FightCanvas.roundEndDelay;
				break;
			}
			case ROUND_WON: 
			{
				// Round transition handling
				if (FightCanvas.turnDone == 0) 
				{
					// On the first tick here, a second win moves on to the next opponent and
					// resets roundNumber, so that stage loads below. Beating opponent 7 adds 10000
					// and primes the ending.
					FightCanvas.turnDone = 1;
					if (FightCanvas.roundsWon >= 2) 
					{
						// Advance to next opponent
						++FightCanvas.opponentIndex;
						FightCanvas.roundNumber = 1;
						if (FightCanvas.opponentIndex >= 8) 
						{
							FightCanvas.endTimer = 45;
							FightCanvas.score += 10000;
						}
					}
					break;
				}
				// Next round, or the ending after the last opponent
				if (FightCanvas.messageTimer == 0) 
				{
					if (FightCanvas.opponentIndex >= 8 && FightCanvas.roundsWon == 2) 
					{
						this.changeScreen(ENDING, FightCanvas.cursor);
						break;
					}
					// roundNumber 1 means a new opponent, whose stage loads now; later rounds
					// reuse the loaded one.
					if (FightCanvas.roundNumber == 1) 
					{
						this.loadStage(FightCanvas.opponentIndex);
					}
					if (FightCanvas.roundsWon >= 2) 
					{
						// A new opponent starts with no wins or losses.
						FightCanvas.losses = (FightCanvas.roundsWon = 0);
					}
					this.changeScreen(FIGHT, 0);
					break;
				}
				// The round bonus, once, as the result screen shows it
				if (FightCanvas.messageTimer == 60) 
				{
					FightCanvas.score += 1000;
				}
				--FightCanvas.messageTimer;
				break;
			}
			case GAME_OVER:
			{
				if (FightCanvas.transitionTimer == 0) 
				{
					this.changeScreen(CONTINUE_PROMPT, 0);
					break;
				}
				--FightCanvas.transitionTimer;
				break;
			}
			case ENDING:
			{
				// Ending countdown, then back to the main menu
				if (--FightCanvas.endTimer > 0) 
				{
					// ENDING passes on to the next step on its 45th tick; the score then goes into
					// highScore and the menu returns.
					break;
				}
				if (FightCanvas.highScore < FightCanvas.score) 
				{
					FightCanvas.highScore = FightCanvas.score;
				}
				this.changeScreen(MAIN_MENU, 0);
				break;
			}
		}
	}

	/**
	 * Picks the player's frame: 4 (blocked) or 5 (hit) while an opponent attack resolves,
	 * otherwise attack frame 1..3 from playerAnim during the first five of seven animation ticks,
	 * otherwise idle frame 0. The shake moves the sprite only while it is the one struck, and
	 * positions come from loadStage per frame.
	 */
	private void drawPlayerFighter(final Graphics graphics) 
	{
		int frame=0;
		if (this.attackerSide == 2) 
		{
			frame = (this.blocked ? 4 : 5);
		}
		else if (this.animTimer - 2 > 0) 
		{
			switch (FightCanvas.playerAnim) 
			{
				case 1: 
				{
					frame=1;
					break;
				}
				case 2: 
				{
					frame=2;
					break;
				}
				case 3: 
				{
					frame=3;
					break;
				}
			}
		}
		graphics.drawImage(FightCanvas.images[PLAYER_SPRITE_INDEX + frame], this.playerPositions[0][frame] + ((this.attackerSide == 2) ? this.shakeOffset : 0), this.playerPositions[1][frame], 0);
	}

	/**
	 * Mirror of drawPlayerFighter for the opponent, keyed to attackerSide 1 and opponentAnim,
	 * using images 23 + 6 * opponentIndex + frame. The shake is subtracted, so this sprite moves
	 * opposite to the player's.
	 */
	private void drawOpponentFighter(final Graphics graphics) 
	{
		int frame=0;
		if (this.attackerSide == 1) 
		{
			frame = (this.blocked ? 4 : 5);
		}
		else if (this.animTimer - 2 > 0) 
		{
			switch (FightCanvas.opponentAnim) 
			{
				case 1: 
				{
					frame=1;
					break;
				}
				case 2: 
				{
					frame=2;
					break;
				}
				case 3: 
				{
					frame=3;
					break;
				}
			}
		}
		graphics.drawImage(FightCanvas.images[23 + FightCanvas.opponentIndex * 6 + frame], this.opponentPositions[0][frame] - ((this.attackerSide == 1) ? this.shakeOffset : 0), this.opponentPositions[1][frame], 0);
	}

	/**
	 * Draws the current screen on a fixed 240-wide layout: rows 0..289 for content and a 30-pixel
	 * soft-key bar at 290..319. It reads the state updateState and keyPressed change, and repaints
	 * from run or loadStage drive it. Anchor 20 is TOP | LEFT, 36 is BOTTOM | LEFT and 40 is
	 * BOTTOM | RIGHT.
	 */
	public final void paint(final Graphics graphics) 
	{
		graphics.setFont(FightCanvas.font);
		switch (FightCanvas.screen) 
		{
			case MAIN_MENU:
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 290);
				graphics.drawImage(FightCanvas.images[93], 0, 30, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString(this.texts[17], (240 - FightCanvas.font.stringWidth(this.texts[17])) / 2, 170, 20);
				FightCanvas.tempText = String.valueOf(FightCanvas.highScore);
				graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, 170 + FightCanvas.font.getHeight(), 20);
				switch (FightCanvas.cursor) 
				{
					case 0: 
					{
						FightCanvas.tempText = this.texts[13];
						break;
					}
					case 1: 
					{
						if (soundOn == 0) 
						{
							FightCanvas.tempText = this.texts[14];
							break;
						}
						FightCanvas.tempText = this.texts[15];
						break;
					}
				}
				final int n2 = FightCanvas.font.getHeight() + 4;
				final int n3 = 170 + FightCanvas.font.getHeight() + FightCanvas.font.getHeight();
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n3, 240, n2 / 3);
				graphics.fillRect(0, n3 + 2 * n2 / 3, 240, n2 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n3 + n2 / 3, 240, n2 / 3);
				// (n2 - 9) / 2 centres something 9 pixels tall in the n2-high item band.
				graphics.drawImage(FightCanvas.images[91], 5, n3 + (n2 - 9) / 2, 20);
				graphics.drawImage(FightCanvas.images[92], 223, n3 + (n2 - 9) / 2, 20);
				graphics.setColor(255, 255, 255);
				graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 + 3, 20);
				break;
			}
			case LOADING:
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
				// Versus screen: image 16 and the player's name on the left, the opponent portrait
				// 8 + opponentIndex and its name on the right, and image 90 between them.
				final int n2 = 2 + (FightCanvas.font.getHeight() + 2);
				int n4 = 157 - FightCanvas.font.getHeight();
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n4, 240, n2 / 3);
				graphics.fillRect(0, n4 + 2 * n2 / 3, 240, n2 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n4 + n2 / 3, 240, n2 / 3);
				graphics.setColor(255, 255, 255);
				FightCanvas.tempText = "Ryu";
				graphics.drawImage(FightCanvas.images[90], 100, n4 + 4, 20);
				n4 -= 12;
				graphics.drawImage(FightCanvas.images[16], 38, n4 + 4, 20);
				graphics.drawImage(FightCanvas.images[8 + FightCanvas.opponentIndex], 178, n4 + 4, 20);
				n4 += 31;
				graphics.drawString(FightCanvas.tempText, 50 - FightCanvas.font.stringWidth(FightCanvas.tempText) / 2, n4 + 4, 20);
				graphics.drawString(FightCanvas.fighterNames[FightCanvas.opponentIndex], 190 - FightCanvas.font.stringWidth(FightCanvas.fighterNames[FightCanvas.opponentIndex]) / 2, n4 + 4, 20);
				break;
			}
			case HELP_STAGE:
			{
				this.wrappedLines = wrapText(this.texts[18], 230);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 290);
				graphics.setColor(255, 255, 255);
				int n6 = 8;
				for (int i = 0; i < this.wrappedLines.length; ++i) 
				{
					graphics.drawString(this.wrappedLines[i], (240 - FightCanvas.font.stringWidth(this.wrappedLines[i])) / 2, n6 += FightCanvas.font.getHeight() + 2, 20);
				}
				FightCanvas.tempText = String.valueOf(FightCanvas.highScore);
				graphics.setColor(249, 108, 61);
				graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n6 += FightCanvas.font.getHeight() + 4, 20);
				// The item band sits one line lower when cursor is 1.
				final int n2 = n6 + (FightCanvas.font.getHeight() + 2 + ((FightCanvas.cursor == 0) ? 0 : (FightCanvas.font.getHeight() + 2)));
				final int n3 = FightCanvas.font.getHeight() + 4;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n2, 240, n3 / 3);
				graphics.fillRect(0, n2 + 2 * n3 / 3, 240, n3 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n2 + n3 / 3, 240, n3 / 3);
				graphics.drawImage(FightCanvas.images[92], 10, n2 + (n3 - 9) / 2, 20);
				int n7 = n2;
				if (FightCanvas.cursor == 1) 
				{
					n7 -= FightCanvas.font.getHeight() + 2;
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(this.texts[19], (240 - FightCanvas.font.stringWidth(this.texts[19])) / 2, n7 + 2, 20);
				graphics.drawString(this.texts[20], (240 - FightCanvas.font.stringWidth(this.texts[20])) / 2, n7 + (FightCanvas.font.getHeight() + 4), 20);
				break;
			}
			case HELP_MAIN:
			case HELP_CONFIRM:
			{
				int n7;
				// Text 10 or 11 by cursor while menuToggle holds, 12 once the key sequence has
				// cleared it.
				if (this.menuToggle) 
				{
					if (FightCanvas.cursor == 0) 
					{
						n7 = 10;
					}
					else 
					{
						n7 = 11;
					}
				}
				else 
				{
					n7 = 12;
				}
				this.wrappedLines = wrapText(this.texts[n7], 230);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 290);
				// Centres the text block in the 290-pixel area. With 3 lines and a 14-pixel font
				// the block is 2 + 3 * 16 = 50 high and starts at (290 - 50) / 2 = 120.
				final int n2 = 2 + this.wrappedLines.length * (FightCanvas.font.getHeight() + 2);
				final int n5 = (290 - n2) / 2;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n5, 240, n2 / 3);
				graphics.fillRect(0, n5 + 2 * n2 / 3, 240, n2 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n5 + n2 / 3, 240, n2 / 3);
				final int n8 = n5 + FightCanvas.font.getHeight();
				graphics.setColor(255, 255, 255);
				for (int j = 0; j < this.wrappedLines.length; ++j) 
				{
					graphics.drawString(this.wrappedLines[j], (240 - FightCanvas.font.stringWidth(this.wrappedLines[j])) / 2, n8 + j * (FightCanvas.font.getHeight() + 2), 20);
				}
				break;
			}
			case FIGHT:
			case IN_GAME_MENU:
			case ROUND_END:
			case GAME_OVER: 
			{
				// The play area is blacked out only after screenCleared is reset; other frames
				// draw the background and sprites over the last frame.
				if (FightCanvas.screenCleared == 0) 
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 290);
					FightCanvas.screenCleared = 1;
				}
				graphics.drawImage(FightCanvas.images[FightCanvas.opponentIndex], 0, FightCanvas.font.getHeight() + 15 + 38, 0);
				// The side under attack is drawn first and the attacker (attackerSide) over it.
				if (this.attackerSide == 2) 
				{
					this.drawPlayerFighter(graphics);
					this.drawOpponentFighter(graphics);
				}
				else 
				{
					this.drawOpponentFighter(graphics);
					this.drawPlayerFighter(graphics);
				}
				graphics.setColor(0);
				// The HUD strip is cleared every frame before the clock and score are drawn on it.
				graphics.fillRect(0, 0, 240, FightCanvas.font.getHeight() + 15 + 8);
				if (this.animTimer != 0) 
				{
					// A block overlay (72) shows while animTimer is 7..4 and a hit overlay (71)
					// while it is 7..3. Each is placed at the struck side's spot for the attack's
					// lane, which maps lane 1..3 to slots 9..11 or 6..8.
					if (this.blocked && this.animTimer - 3 > 0) 
					{
						if (this.attackerSide == 2) 
						{
							graphics.drawImage(FightCanvas.images[72], this.playerPositions[0][9 + FightCanvas.opponentAnim - 1], this.playerPositions[1][9 + FightCanvas.opponentAnim - 1], 0);
						}
						else 
						{
							graphics.drawImage(FightCanvas.images[72], this.opponentPositions[0][9 + FightCanvas.playerAnim - 1], this.opponentPositions[1][9 + FightCanvas.playerAnim - 1], 0);
						}
					}
					if (!this.blocked && this.animTimer - 2 > 0) 
					{
						if (this.attackerSide == 2 ) 
						{
							graphics.drawImage(FightCanvas.images[71], this.playerPositions[0][6 + FightCanvas.opponentAnim - 1], this.playerPositions[1][6 + FightCanvas.opponentAnim - 1], 0);
						}
						else 
						{
							graphics.drawImage(FightCanvas.images[71], this.opponentPositions[0][6 + FightCanvas.playerAnim - 1], this.opponentPositions[1][6 + FightCanvas.playerAnim - 1], 0);
						}
					}
				}
                                // Draw the key prompt of the current attack
				if (FightCanvas.pendingMove == 0 && FightCanvas.introTimer == 0 && FightCanvas.targetKey >= 1 && FightCanvas.cooldown == 0 && this.animTimer == 0 && FightCanvas.attackTimer > 0) 
				{
					switch (FightCanvas.attackType) 
					{
						case 0: 
						{
							// Key prompt images start at 73 for key 1, so index targetKey + 72.
							// Opponent attacks show at the left edge and player openings at the
							// right.
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 73 - 1], 2, 268 - FightCanvas.laneYOffsets[FightCanvas.opponentIndex + 1][0] - 9 + 2, 0);
							break;
						}
						case 1: 
						{
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 73 - 1], 2, 268 - FightCanvas.laneYOffsets[FightCanvas.opponentIndex + 1][1] - 9, 0);
							break;
						}
						case 2: 
						{
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 73 - 1], 2, 268 - FightCanvas.laneYOffsets[FightCanvas.opponentIndex + 1][2] - 9, 0);
							break;
						}
						case 3: 
						{
							// Openings use row 0, the player's lanes.
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 72], 220, 268 - FightCanvas.laneYOffsets[0][0] - 9, 0);
							break;
						}
						case 4: 
						{
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 72], 220, 268 - FightCanvas.laneYOffsets[0][1] - 9, 0);
							break;
						}
						case 5: 
						{
							graphics.drawImage(FightCanvas.images[FightCanvas.targetKey + 72], 220, 268 - FightCanvas.laneYOffsets[0][2] - 9, 0);
							break;
						}
					}
				}
				// Health frames: the player's spans x 4..85 and the opponent's 154..234, each
				// around a black inner box 15 high.
				int n3 = FightCanvas.font.getHeight() + 4;
				graphics.setColor(255, 255, 255);
				graphics.fillRect(4, n3, 82, 17);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(5, n3 + 1, 80, 15);
				graphics.setColor(255, 255, 255);
                                // Player and opponent health bars
				graphics.fillRect(154, n3, 81, 17);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(155, n3 + 1, 79, 15);
				// Fill width is 80 * health / 100, shown red at 15 or less. The player's bar is
				// anchored at its right end, so at 65 health the 52-pixel fill starts at x 5 + 28
				// = 33; the opponent's always starts at x 155.
				final int n4=80 * FightCanvas.playerHealth / 100;
				if (FightCanvas.playerHealth <= 15) 
				{
					graphics.setColor(255, 0, 0);
				}
				else 
				{
					graphics.setColor(255, 255, 0);
				}
				graphics.fillRect(5 + (80 - n4), n3 + 1, n4, 15);
				final int n5=80 * FightCanvas.opponentHealth / 100;
				if (FightCanvas.opponentHealth <= 15) 
				{
					graphics.setColor(255, 0, 0);
				}
				else 
				{
					graphics.setColor(255, 255, 0);
				}
				graphics.fillRect(155, n3 + 1, n5, 15);
				graphics.setColor(0, 0, 0);
				// Outlined text: the label is drawn in black at four one-pixel offsets, then in
				// orange on top. The clock and score below use the same method.
				FightCanvas.tempText = this.texts[28] + ": ";
				graphics.drawString(FightCanvas.tempText, 12, 3, 20);
				graphics.drawString(FightCanvas.tempText, 12, 1, 20);
				graphics.drawString(FightCanvas.tempText, 11, 1, 20);
				graphics.drawString(FightCanvas.tempText, 13, 2, 20);
				graphics.setColor(249, 108, 61);
                                // Round timer
				graphics.drawString(FightCanvas.tempText, 12, 2, 20);
				final int n8 = 12 + FightCanvas.font.stringWidth(FightCanvas.tempText);
				FightCanvas.tempText = String.valueOf(FightCanvas.timeLeft / 10);
				graphics.setColor(0, 0, 0);
				graphics.drawString(FightCanvas.tempText, n8, 3, 20);
				graphics.drawString(FightCanvas.tempText, n8, 1, 20);
				graphics.drawString(FightCanvas.tempText, n8 - 1, 2, 20);
				graphics.drawString(FightCanvas.tempText, n8 + 1, 2, 20);
				graphics.setColor(249, 108, 61);
				graphics.drawString(FightCanvas.tempText, n8, 2, 20);
                                // Won and lost round markers
				n3 = FightCanvas.font.getHeight() + 4;
				// One marker per side once a round has been won or lost against this opponent.
				if (FightCanvas.roundsWon >= 1) 
				{
					graphics.drawImage(FightCanvas.images[89], 88, n3, 20);
				}
				if (FightCanvas.losses >= 1) 
				{
					graphics.drawImage(FightCanvas.images[89], 137, n3, 20);
				}
				if (FightCanvas.introTimer != 0) 
				{
					// While the intro is at 35..15, the round banner shows (image 85 plus round
					// image 86 + roundNumber - 1); below 15, image 84 replaces it.
					if (FightCanvas.introTimer < 15) 
					{
						graphics.drawImage(FightCanvas.images[84], 97, 137, 0);
						FightCanvas.tempText = this.texts[24];
					}
					else 
					{
						graphics.drawImage(FightCanvas.images[85], 96, 137, 0);
						graphics.drawImage(FightCanvas.images[86 + FightCanvas.roundNumber - 1], 139, 137, 0);
					}
				}
				// GAME_OVER keeps the fight view and adds this text once transitionTimer drops
				// below 30, from its 11th tick on.
				if (FightCanvas.transitionTimer != 0 && FightCanvas.transitionTimer < 30) 
				{
					final int n7 = (290 - FightCanvas.font.getHeight()) / 2;
					graphics.setColor(0, 0, 0);
					FightCanvas.tempText = this.texts[23];
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n7 + 1, 20);
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n7 - 1, 20);
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2 - 1, n7, 20);
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2 + 1, n7, 20);
					graphics.setColor(249, 108, 61);
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n7, 20);
				}
				if (FightCanvas.roundEndDelay != 0) 
				{
					Image image;
					int n7;
					// Result image during ROUND_END: 82 unless the round was lost, 83 for a loss.
					if (FightCanvas.roundResult != 2) 
					{
						image = FightCanvas.images[82];
						n7 = 95;
					}
					else 
					{
						image = FightCanvas.images[83];
						n7 = 91;
					}
					graphics.drawImage(image, n7, 137, 0);
				}
				// The score cap is applied here, while fight screens are drawn.
				if (FightCanvas.score >= 9999999) 
				{
					FightCanvas.score = 9999999;
				}
				FightCanvas.tempText = String.valueOf(FightCanvas.score);
				graphics.setColor(0, 0, 0);
				graphics.drawString(FightCanvas.tempText, 235 - FightCanvas.font.stringWidth(FightCanvas.tempText), 3, 20);
				graphics.drawString(FightCanvas.tempText, 235 - FightCanvas.font.stringWidth(FightCanvas.tempText), 1, 20);
				graphics.drawString(FightCanvas.tempText, 235 - FightCanvas.font.stringWidth(FightCanvas.tempText) - 1, 2, 20);
				graphics.drawString(FightCanvas.tempText, 235 - FightCanvas.font.stringWidth(FightCanvas.tempText) + 1, 2, 20);
				// The number turns orange once score reaches highScore.
				if (FightCanvas.highScore <= FightCanvas.score) 
				{
					graphics.setColor(249, 108, 61);
				}
				graphics.drawString(FightCanvas.tempText, 235 - FightCanvas.font.stringWidth(FightCanvas.tempText), 2, 20);
				if (FightCanvas.screen == IN_GAME_MENU) 
				{
					FightCanvas.tempText = this.texts[27];
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, (320 - FightCanvas.font.getHeight()) / 2 - 1, 240, FightCanvas.font.getHeight() + 2);
					graphics.setColor(255, 119, 0);
					graphics.fillRect(0, (320 - FightCanvas.font.getHeight()) / 2, 240, FightCanvas.font.getHeight());
					graphics.setColor(255, 255, 255);
					graphics.drawString(this.texts[27], (240 - FightCanvas.font.stringWidth(this.texts[27])) / 2 + 1, (320 - FightCanvas.font.getHeight()) / 2, 20);
					graphics.setColor(0, 0, 0);
					graphics.drawString(this.texts[27], (240 - FightCanvas.font.stringWidth(this.texts[27])) / 2, (320 - FightCanvas.font.getHeight()) / 2, 20);
				}
				break;
			}
			case ROUND_WON:
			{
				// This case draws only when messageTimer is 60, 55 or 50, adding the heading, then
				// the health bonus, then the time bonus; on other frames it draws nothing.
				if (FightCanvas.messageTimer == 60) 
				{
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, 240, 290);
					final int n2 = 2 + FightCanvas.font.getHeight();
					final int n9 = FightCanvas.font.getHeight();
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, n9, 240, n2 / 3);
					graphics.fillRect(0, n9 + 2 * n2 / 3, 240, n2 / 3);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, n9 + n2 / 3, 240, n2 / 3);
					if (FightCanvas.roundsWon < 2) 
					{
						graphics.setColor(249, 108, 61);
						FightCanvas.tempText = this.texts[21];
					}
					else 
					{
						graphics.setColor(249, 108, 61);
						FightCanvas.tempText = this.texts[22];
					}
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n9, 20);
					graphics.setColor(255, 255, 255);
					graphics.drawString(FightCanvas.tempText = this.texts[31], (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n9 + (FightCanvas.font.getHeight() + 2), 20);
				}
				final int n3 = (290 - (FightCanvas.font.getHeight() + 2)) / 2;
				if (FightCanvas.messageTimer == 55) 
				{
					graphics.setColor(249, 108, 61);
					// A flawless round shows texts[35] and 2000, which matches the 100 * 10 health
					// bonus plus the 1000 added in ROUND_END. Otherwise it shows texts[36] and
					// health * 10.
					FightCanvas.tempText = (FightCanvas.playerHealth == 100) ? this.texts[35] : this.texts[36];
					graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3, 20);
					graphics.setColor(255, 255, 255);
					graphics.drawString(FightCanvas.tempText = String.valueOf((FightCanvas.playerHealth == 100) ? 2000 : (FightCanvas.playerHealth * 10)), (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 + (FightCanvas.font.getHeight() + 2), 20);
				}
				final int n9 = 290 - 3 * FightCanvas.font.getHeight();
				if (FightCanvas.messageTimer == 50) 
				{
					graphics.setColor(249, 108, 61);
					graphics.drawString(FightCanvas.tempText = this.texts[37], (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n9, 20);
					graphics.setColor(255, 255, 255);
					graphics.drawString(FightCanvas.tempText = String.valueOf(10 * (FightCanvas.timeLeft / 10)), (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2 + 1, n9 + (FightCanvas.font.getHeight() + 2), 20);
				}
				break;
			}
			case ENDING:
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 290);
				final int n2 = 2 + FightCanvas.font.getHeight();
				int n3;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 2, 240, n2 / 3);
				graphics.fillRect(0, 2 + 2 * n2 / 3, 240, n2 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 2 + n2 / 3, 240, n2 / 3);
				graphics.setColor(255, 255, 255);
				graphics.drawString(FightCanvas.tempText = this.texts[33], (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 = 2 + FightCanvas.font.getHeight(), 20);
				graphics.drawString(FightCanvas.tempText = this.texts[32], (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 += FightCanvas.font.getHeight() + 2, 20);
				graphics.drawString(FightCanvas.tempText = this.texts[34], (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 += FightCanvas.font.getHeight() + 2 + 10, 20);
				FightCanvas.tempText = String.valueOf(FightCanvas.score);
				graphics.drawString(FightCanvas.tempText, (240 - FightCanvas.font.stringWidth(FightCanvas.tempText)) / 2, n3 + (FightCanvas.font.getHeight() + 2), 20);
				graphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, 290 - this.logoImage.getHeight(), 0);
				break;
			}
			case SPLASH:
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2, 0);
				break;
			}
			case LANGUAGE_SELECT: 
			{
				// The first paint of this screen sleeps a second on the painting thread before
				// drawing, so the splash logo stays up that long.
				if (!this.introShown) 
				{
					try 
					{
						Thread.sleep(1000L);
					}
					catch (Exception ex) {}
					this.introShown = true;
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
				for (int i = 0; i < 5; ++i) 
				{
					graphics.setColor(255, 255, 255);
					if (this.menuSelection == i) 
					{
						graphics.setColor(255, 255, 0);
					}
					// Five names 58 pixels apart, the selected one in yellow.
					graphics.drawString(this.menuItems[i], (240 - FightCanvas.font.stringWidth(this.menuItems[i])) / 2, 58 * i + 6, 20);
				}
				break;
			}
			case CONTINUE_PROMPT:
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 290);
				final int n2 = 2 + (FightCanvas.font.getHeight() + 2);
				final int n4 = 142 - FightCanvas.font.getHeight();
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n4, 240, n2 / 3);
				graphics.fillRect(0, n4 + 2 * n2 / 3, 240, n2 / 3);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, n4 + n2 / 3, 240, n2 / 3);
				graphics.setColor(255, 255, 255);
				graphics.drawString(this.texts[38], (240 - FightCanvas.font.stringWidth(this.texts[38])) / 2, n4 + 4, 20);
				break;
			}
		}
		// Soft-key bar for every screen except SPLASH and LANGUAGE_SELECT, drawn orange while a
		// fight is on screen.
		if (FightCanvas.screen != SPLASH && FightCanvas.screen != LANGUAGE_SELECT) 
		{
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 290, 240, 30);
			graphics.setColor(255, 255, 255);
			if (FightCanvas.screen == IN_GAME_MENU || FightCanvas.screen == GAME_OVER || FightCanvas.screen == ROUND_END || FightCanvas.screen == FIGHT) 
			{
				graphics.setColor(249, 108, 61);
			}
			graphics.drawString(this.softKeyLabels[0], 0, 320, 36);
			graphics.drawString(this.softKeyLabels[1], 240, 320, 40);
		}
		// Everything above assumes a 240-pixel width; any other width gets a message drawn over
		// it.
		if (240 != this.getWidth()) 
		{
			this.drawFallbackMessage(graphics);
		}
	}

	/**
	 * Breaks text at spaces or newlines once a line reaches maxWidth. At most 10 lines fit in the
	 * buffer.
	 */
	private static String[] wrapText(final String text, final int maxWidth) {
		// Fixed buffer of ten lines, copied into an exact-length array at the end.
		final String[] lines = new String[10];
		int lineStart = 0;
		int lastBreak = 0;
		int count = 0;
		for (int i = 0; i < text.length(); ++i) 
		{
			if (text.charAt(i) == ' ' || text.charAt(i) == '\n') 
			{
				// At each space or newline, if the text since lineStart has reached maxWidth, the
				// line ends at the previous break and the next one starts after it. For "aa bb
				// cc", where "aa bb" is too wide, the check at index 5 emits "aa" and restarts at
				// index 3.
				if (FightCanvas.font.stringWidth(text.substring(lineStart, i)) >= maxWidth) 
				{
					lines[count++] = text.substring(lineStart, lastBreak);
					lineStart = lastBreak + 1;
				}
				else if (text.charAt(i) == '\n') 
				{
					// A newline forces a break even on a short line.
					lines[count++] = text.substring(lineStart, i);
					lineStart = i + 1;
				}
				lastBreak = i;
			}
		}
		// The tail is checked once more without its last character. If it is too wide it is split
		// at lastBreak, and the final piece begins at lastBreak itself, separator included.
		if (FightCanvas.font.stringWidth(text.substring(lineStart, text.length() - 1)) >= maxWidth) 
		{
			lines[count++] = text.substring(lineStart, lastBreak);
			lineStart = lastBreak;
		}
		lines[count++] = text.substring(lineStart);
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads the first five UTF strings of all.txt, the names shown on LANGUAGE_SELECT, into a
	 * fresh texts array and returns it for menuItems. loadLanguageStrings later gives texts a new
	 * array, so menuItems keeps the names. A read failure leaves the remaining names null.
	 */
	private final String[] loadMenuStrings() {
		DataInputStream dataInput = null;
		this.texts = new String[5];
		try 
		{
			dataInput = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; ++i) 
			{
				this.texts[i] = dataInput.readUTF();
			}
		}
		catch (Throwable ex) {}
		finally 
		{
			if (dataInput != null) 
			{
				try 
				{
					dataInput.close();
				}
				catch (Exception ex2) {}
			}
		}
		return this.texts;
	}

	/**
	 * all.txt holds five names and then 44 strings per language, each read with readUTF. The
	 * chosen language's block fills a new texts array, indexed 0..43.
	 */
	private final void loadLanguageStrings(final int language) 
	{
		DataInputStream dataInput = null;
		int i = 0;
		this.texts = new String[44];
		// Strings before the chosen block: language 2 skips 2 * 44 + 5 = 93.
		final int skipped = language * 44 + 5;
		try 
		{
			dataInput = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
			for (int j = 0; j < skipped; ++j) 
			{
				dataInput.readUTF();
			}
			// Read until the end of the file
			String utf;
			// readUTF never returns null. The loop stops when it throws, either at end of stream
			// or when a 45th string meets the full array, and the catch swallows both.
			while ((utf = dataInput.readUTF()) != null) 
			{
				this.texts[i++] = utf;
			}
		}
		catch (Throwable ex) {}
		finally 
		{
			if (dataInput != null) 
			{
				try 
				{
					dataInput.close();
				}
				catch (Exception ex3) {}
			}
		}
	}

	/**
	 * Side 0 is drawn at the bottom left and side 1 at the bottom right.
	 */
	private void setSoftKey(final int side, final String label) {
		this.softKeyLabels[side] = label;
	}

	/**
	 * Restores highScore, soundOn and menuSelection from record 1 of store "RB", which
	 * openRecordStore creates empty if missing. An empty store sets all three to 0. Any exception
	 * zeroes highScore and soundOn and leaves menuSelection as it was.
	 */
	private void loadHighScore() 
	{
		RecordStore recordStore = null;
		try 
		{
			try 
			{
				recordStore = RecordStore.openRecordStore("RB", true);
				if (recordStore.getNumRecords() == 0) 
				{
					soundOn = (highScore = 0);
					this.menuSelection = 0;
				}
				else 
				{
					final byte[] record = recordStore.getRecord(1);
					// Big-endian ints at byte offsets 0, 4 and 8, the layout saveHighScore writes.
					DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record, 0, 4));
					FightCanvas.highScore = dataInput.readInt();
					dataInput = new DataInputStream(new ByteArrayInputStream(record, 4, 4));
					FightCanvas.soundOn = dataInput.readInt();
					dataInput = new DataInputStream(new ByteArrayInputStream(record, 8, 4));
					this.menuSelection = dataInput.readInt();
					dataInput.close();
				}
			}
			finally 
			{
				if (recordStore != null) 
				{
					recordStore.closeRecordStore();
				}
			}
		}
		catch (Exception ex) 
		{
			System.out.println(ex);
			soundOn = (FightCanvas.highScore = 0);
		}
	}

	/**
	 * Writes highScore, soundOn and menuSelection as three big-endian ints. The store is deleted
	 * and recreated so it holds a single record; in a fresh store that record gets id 1, the id
	 * loadHighScore reads. Failures are swallowed, and keyPressed calls this before exiting.
	 */
	public final void saveHighScore() 
	{
		RecordStore recordStore = null;
		try 
		{
			try 
			{
				RecordStore.deleteRecordStore("RB");
				recordStore = RecordStore.openRecordStore("RB", true);
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutput = new DataOutputStream(outputStream);
				dataOutput.writeInt(FightCanvas.highScore);
				dataOutput.writeInt(FightCanvas.soundOn);
				dataOutput.writeInt(this.menuSelection);
				final byte[] byteArray = outputStream.toByteArray();
				recordStore.addRecord(byteArray, 0, byteArray.length);
			}
			finally 
			{
				if (recordStore != null) 
				{
					recordStore.closeRecordStore();
				}
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Called by the platform when the canvas leaves the screen. During a fight it switches to
	 * IN_GAME_MENU, which stops the music. On LOADING or GAME_READY it sets paused, cutting
	 * loadStage's jingle wait, and yields until a fight screen appears. If loading restores any
	 * other screen, or the canvas is hidden on another screen, it returns without a change.
	 */
	public final void hideNotify() 
	{
		while (FightCanvas.screen != IN_GAME_MENU && FightCanvas.screen != FIGHT && FightCanvas.screen != ROUND_END && FightCanvas.screen != GAME_OVER) 
		{
			if (FightCanvas.screen != LOADING && FightCanvas.screen != GAME_READY) 
			{
				return;
			}
			// Wait until the stage has loaded and the fight has started. The yield makes each
			// pass read screen again.
			this.paused = true;
			Thread.yield();
		}
		// screenCleared 0 forces the next paint to clear the whole play area under the menu overlay.
		FightCanvas.screenCleared = 0;
		// Entered with cursor 0; the -6 key later resumes FIGHT with cursor 1, keeping the round.
		this.changeScreen(IN_GAME_MENU, 0);
	}

	/**
	 * Clears paused so the next FIGHT entry starts music again; the game stays in IN_GAME_MENU
	 * until the player resumes.
	 */
	public final void showNotify() 
	{
		this.paused = false;
	}

	// Shown over everything when the screen is not 240 pixels wide
	private void drawFallbackMessage(final Graphics graphics) 
	{
		// Whites out the whole canvas and draws texts[43], centred and wrapped to width - 5,
		// starting a third of the way down. Before loadLanguageStrings, texts has five entries, so
		// the lookup throws and only the white fill remains.
		try 
		{
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			int line = 0;
			final String text = this.texts[43];
			final int top = this.getHeight() / 3;
			this.wrappedLines = wrapText(text, this.getWidth() - 5);
			graphics.setColor(0, 0, 0);
			for (int i = 0; i <= this.wrappedLines.length - 1; ++i) 
			{
				int y;
				// y is the bottom of each line (anchor 36). A line that would end below 290 minus
				// the font height is skipped, and since y only grows, every later line is skipped
				// too.
				if ((y = top + line * (FightCanvas.font.getHeight() + 1) + FightCanvas.font.getHeight()) < 290 - FightCanvas.font.getHeight()) 
				{
					graphics.drawString(this.wrappedLines[i], (this.getWidth() - FightCanvas.font.stringWidth(this.wrappedLines[i])) / 2, y, 36);
					++line;
				}
			}
		}
		catch (Exception ex) {}
	}
}
