import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless host in this JVM runs the game's MIDlet Main
 * with its record stores in files under user.home (a folder in target). Keys go in as the device
 * sends them; what the game draws, and its fields, are read back.
 */
final class Phone
{
	/**
	 * Game keys go in as these negative device codes; digits, # and * go in as their character
	 * codes.
	 */
	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	// The game's screen ids
	static final int MAIN_MENU = 1, LOADING = 2, FIGHT = 7, IN_GAME_MENU = 8, ROUND_END = 9, ROUND_WON = 10,
		GAME_OVER = 11, ENDING = 12, LANGUAGE_SELECT = 15, CONTINUE_PROMPT = 16;

	// The game that the last start started; the next start ends it
	private static Phone last;

	final MIDlet midlet;
	final Object canvas;

	private Phone(MIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		// The MIDlet must expose its canvas as a public field named canvas; every game field is
		// read from that object.
		this.canvas = midlet.getClass().getField("canvas").get(midlet);
		// Allows up to 15 seconds for the game to reach its language list.
		waitFor(LANGUAGE_SELECT, 15000);
	}

	/** Starts the game on a screen of this width, as a first start: no saved settings. */
	static Phone start(int width) throws Exception
	{
		return run(width, true);
	}

	static Phone start() throws Exception
	{
		return start(240);
	}

	/** Starts the game again, with the record stores that the last run left. */
	static Phone restart(int width) throws Exception
	{
		return run(width, false);
	}

	private static Phone run(int width, boolean fresh) throws Exception
	{
		// The last game saves its settings as it exits, so it ends before the stores go
		if (Phone.last != null)
		{
			Phone.last.stop();
		}
		if (fresh)
		{
			// Removing the emulator's folder drops every saved record store, so the game starts
			// with no settings.
			deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// File-backed record stores outlive a run, which restart relies on; the device is width by
		// 320 pixels, and Main is the MIDlet class run.
		Headless.main(new String[] {"--rms", "file", "--resizableDevice", String.valueOf(width), "320", "Main"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (!midlet.getClass().getName().equals("Main"))
		{
			throw new IllegalStateException("the game did not start");
		}
		Phone.last = new Phone(midlet);
		return Phone.last;
	}

	private static void deleteAll(File file)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because a folder must be empty to delete.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; ++i)
		{
			deleteAll(files[i]);
		}
		file.delete();
	}

	/** Exits the game, unless it has, as its exit key does: the MIDlet's exit, and the loop ends. */
	private void stop() throws Exception
	{
		// exit is called only while this game is still the current MIDlet, so a game that left by
		// its own exit key is not exited twice; running is cleared either way.
		if (MIDletBridge.getCurrentMIDlet() == this.midlet)
		{
			this.midlet.getClass().getMethod("exit").invoke(this.midlet);
		}
		set("running", Boolean.FALSE);
	}

	void key(int code)
	{
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(code);
	}

	/** Presses digits, # and * by their key codes. */
	void keys(String keys)
	{
		for (int i = 0; i < keys.length(); ++i)
		{
			// A char widens to its code, e.g. '#' to 35 and '5' to 53.
			key(keys.charAt(i));
		}
	}

	int screen() throws Exception
	{
		return get("screen");
	}

	void waitFor(int screen, long ms) throws Exception
	{
		waitUntil("screen " + screen, ms, () -> screen() == screen);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds, at most ms milliseconds. */
	void waitUntil(String what, long ms, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// The condition is tried before the deadline, so it gets at least one try even with ms of
		// 0; on timeout the message names the current screen.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("waited for " + what + "; screen is " + screen());
			}
			Thread.sleep(5);
		}
	}

	int get(String name) throws Exception
	{
		// Only for numeric fields; a boolean field such as cheatEnabled needs value.
		return ((Number)value(name)).intValue();
	}

	Object value(String name) throws Exception
	{
		return field(name).get(this.canvas);
	}

	void set(String name, Object value) throws Exception
	{
		field(name).set(this.canvas, value);
	}

	private Field field(String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the canvas's own class, not inherited
		// ones; setAccessible opens the private ones.
		Field f = this.canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Image image(int n) throws Exception
	{
		return ((Image[])value("images"))[n];
	}

	/** What one paint of the game's canvas draws, in order: its strings and images. */
	List<Object> shown()
	{
		final List<Object> drawn = new ArrayList<Object>();
		// Only strings and images are recorded, in draw order; fills, colours and fonts are
		// dropped.
		Graphics g = new Graphics()
		{
			public void setFont(Font font) {}
			public void setColor(int rgb) {}
			public void setColor(int r, int g, int b) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawImage(Image image, int x, int y, int anchor)
			{
				drawn.add(image);
			}
			public void drawString(String s, int x, int y, int anchor)
			{
				drawn.add(s);
			}
		};
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().paint(g);
		return drawn;
	}

	/** Picks the highlighted language, presses these keys on the main menu, starts a game, waits for the fight. */
	void startFight(String menuKeys) throws Exception
	{
		key(SELECT);
		waitFor(MAIN_MENU, 3000);
		keys(menuKeys);
		key(SELECT);
		waitFor(FIGHT, 10000);
	}

	void startFight() throws Exception
	{
		startFight("");
	}

	boolean live() throws Exception
	{
		// Live means a prompt is waiting with at least 8 ticks left, so a press made now lands
		// before it runs out.
		return screen() == FIGHT && get("introTimer") == 0 && get("cooldown") == 0 && get("pendingMove") == 0
			&& get("animTimer") == 0 && get("attackTimer") >= 8;
	}

	/**
	 * Waits for the next prompt of an opponent attack (attack true) or a player opening, and gives
	 * its key. Prompts of the other kind are blocked or missed, which costs no health.
	 */
	int prompt(boolean attack) throws Exception
	{
		while (true)
		{
			waitUntil("a prompt", 15000, this::live);
			int key = get("targetKey");
			// attackType below 3 is an opponent attack; 3 and up is an opening.
			if ((get("attackType") < 3) == attack)
			{
				return key;
			}
			// An unwanted attack is blocked with its key and an unwanted opening missed with a
			// wrong one, so neither changes health.
			press(get("attackType") < 3 ? key : wrong(key));
		}
	}

	static int wrong(int key)
	{
		// For 1 to 9 this gives the next digit, 9 wrapping to 1, so never the key itself.
		return key % 9 + 1;
	}

	/** Presses a digit on a live prompt and waits until the game has taken it. */
	void press(int digit) throws Exception
	{
		key('0' + digit);
		// attackTimer at 0 or below means the prompt is over, either taken or run out.
		waitUntil("the press taken", 3000, () -> get("attackTimer") <= 0);
	}

	/** Wins the round on the next opening: the opponent is left with one hit to take. */
	void winRound() throws Exception
	{
		// Health 1 lets the one hit on this opening end the round.
		int key = prompt(false);
		set("opponentHealth", Integer.valueOf(1));
		press(key);
		waitFor(ROUND_WON, 5000);
	}

	/** From a fight, wins the round and meets opponent n next, its stage loaded as the game loads it. */
	void meet(int n) throws Exception
	{
		winRound();
		// Waits for turnDone 1, the won round counted, before opponent n and round 1 are set for
		// the next load.
		waitUntil("the round counted", 3000, () -> get("turnDone") == 1);
		set("opponentIndex", Integer.valueOf(n));
		set("roundNumber", Integer.valueOf(1));
		waitFor(FIGHT, 15000);
	}

	/** Loses the round: the player has one hit left and presses a wrong key on an attack. */
	void loseRound() throws Exception
	{
		// Health 1 lets the one hit of this attack end the round.
		int key = prompt(true);
		set("playerHealth", Integer.valueOf(1));
		press(wrong(key));
		waitFor(ROUND_END, 3000);
	}

	/** Hides the game behind another screen, as the host does, and shows it again. */
	void hide()
	{
		// Any other current Displayable hides the canvas, as when the host covers the game.
		Display.getDisplay(this.midlet).setCurrent(new Canvas()
		{
			protected void paint(Graphics g) {}
		});
	}

	void show()
	{
		Display.getDisplay(this.midlet).setCurrent((Displayable)this.canvas);
	}
}
