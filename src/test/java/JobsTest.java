import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played through the game as a player plays it. */
public class JobsTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (this.phone != null)
		{
			this.phone.stop();
		}
	}

	// 1: Start and language
	@Test
	public void thePickedLanguagesTextsShowOnLaterScreens() throws Exception
	{
		this.phone = Phone.start();
		assertEquals(Arrays.asList("English", "Deutsch", "Français", "Español", "Italiano"), this.phone.shown());
		this.phone.key(Phone.DOWN);
		this.phone.key('8');
		this.phone.key(Phone.UP);
		this.phone.key(Phone.DOWN);
		this.phone.key('5');
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		assertEquals(2, this.phone.get("menuSelection"));
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Meilleur score", "Jouer", "Quitter")));
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.FIGHT, 10000);
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Temps: ", "Pause", "Son activé")));
	}

	// 2: Main menu
	@Test
	public void theMainMenuSwitchesEntriesTogglesSoundAndStarts() throws Exception
	{
		this.phone = Phone.start();
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		List<Object> menu = this.phone.shown();
		assertTrue(menu.contains(this.phone.image(93)));
		assertTrue(menu.containsAll(Arrays.asList("High score", "0", "Start", "Exit")));
		assertFalse(menu.contains("Sound on"));
		this.phone.key(Phone.RIGHT);
		this.phone.waitUntil("the sound entry", 1000, () -> this.phone.get("cursor") == 1);
		assertTrue(this.phone.shown().contains("Sound on"));
		this.phone.key(Phone.SELECT);
		this.phone.waitUntil("sound off", 1000, () -> this.phone.get("soundOn") == 1);
		assertTrue(this.phone.shown().contains("Sound off"));
		this.phone.key('4');
		this.phone.waitUntil("the start entry", 1000, () -> this.phone.get("cursor") == 0);
		assertTrue(this.phone.shown().contains("Start"));
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.LOADING, 3000);
	}

	// 3: Stage loading, with sound on and off
	@Test
	public void theStageLoadsWhileTheJinglePlaysOrForTwoSeconds() throws Exception
	{
		this.phone = Phone.start();
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.LOADING, 3000);
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Ryu", "Ken", this.phone.image(16), this.phone.image(8))));
		this.phone.waitUntil("the jingle", 2000, () -> this.phone.value("musicPlayer") != null);
		Player jingle = (Player)this.phone.value("musicPlayer");
		this.phone.waitFor(Phone.FIGHT, 5000);
		assertTrue(jingle.getState() != Player.STARTED);
		// Sound off: the stage waits two seconds
		this.phone.key(Phone.LEFT_SOFT);
		this.phone.waitFor(Phone.IN_GAME_MENU, 1000);
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitFor(Phone.MAIN_MENU, 1000);
		this.phone.key(Phone.RIGHT);
		this.phone.key(Phone.SELECT);
		this.phone.key(Phone.LEFT);
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.LOADING, 3000);
		long loading = System.currentTimeMillis();
		this.phone.waitFor(Phone.FIGHT, 5000);
		assertEquals(1, this.phone.get("soundOn"));
		assertTrue(System.currentTimeMillis() - loading >= 1900);
	}

	// 4: Fight
	@Test
	public void aPromptedDigitBlocksAnAttackAndHitsAnOpening() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		List<Object> hud = this.phone.shown();
		assertTrue(hud.containsAll(Arrays.asList("Time: ", "99", "0", this.phone.image(85), this.phone.image(86))));
		int lane = this.phone.prompt(true);
		assertTrue(this.phone.shown().contains(this.phone.image(72 + lane)));
		int ticks = this.phone.get("attackTimer");
		int score = this.phone.get("score");
		this.phone.press(lane);
		assertGained(100 - ticks, score);
		assertEquals(100, this.phone.get("playerHealth"));
		lane = this.phone.prompt(false);
		ticks = this.phone.get("attackTimer");
		score = this.phone.get("score");
		this.phone.press(lane);
		assertGained(100 - ticks, score);
		assertEquals(90, this.phone.get("opponentHealth"));
		assertTrue(this.phone.shown().contains(String.valueOf(this.phone.get("score"))));
	}

	/** The score rose by about the gain: the prompt's ticks went on between reading and the press. */
	private void assertGained(int gain, int before) throws Exception
	{
		int gained = this.phone.get("score") - before;
		assertTrue("gained " + gained + ", expected about " + gain, gained > gain && gained <= gain + 3);
	}

	// 5: Round end, next opponent, game over and continue
	@Test
	public void twoWonRoundsBringTheNextOpponentAndTwoLostRoundsTheContinuePrompt() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.winRound();
		assertEquals(1, this.phone.get("roundsWon"));
		int score = this.phone.get("score");
		this.phone.waitFor(Phone.FIGHT, 8000);
		assertEquals(score + 1000, this.phone.get("score"));
		assertEquals(2, this.phone.get("roundNumber"));
		assertTrue(this.phone.shown().contains(this.phone.image(89)));
		this.phone.winRound();
		this.phone.waitFor(Phone.FIGHT, 10000);
		assertEquals(1, this.phone.get("opponentIndex"));
		assertEquals(0, this.phone.get("roundsWon"));
		this.phone.loseRound();
		this.phone.waitFor(Phone.FIGHT, 3000);
		this.phone.loseRound();
		this.phone.waitFor(Phone.GAME_OVER, 3000);
		this.phone.waitFor(Phone.CONTINUE_PROMPT, 5000);
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Continue?", "No", "Yes")));
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitFor(Phone.FIGHT, 1000);
		assertEquals(1, this.phone.get("opponentIndex"));
		assertEquals(0, this.phone.get("score"));
		assertEquals(0, this.phone.get("highScore"));
	}

	// 6: Ending
	@Test
	public void beatingTheLastOpponentShowsTheEndingThenTheHighScore() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.meet(7);
		int lane = this.phone.prompt(false);
		this.phone.set("opponentHealth", Integer.valueOf(1));
		this.phone.press(lane);
		int health = this.phone.get("playerHealth");
		int score = this.phone.get("score") + 10 * (this.phone.get("timeLeft") / 10) + 10 * health
			+ (health == 100 ? 1000 : 0) + 1000 + 10000;
		this.phone.waitFor(Phone.ENDING, 10000);
		assertEquals(score, this.phone.get("score"));
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Congratulations!", "You have beaten every fighter.",
			"Final score", String.valueOf(score))));
		this.phone.waitFor(Phone.MAIN_MENU, 6000);
		assertEquals(score, this.phone.get("highScore"));
		assertTrue(this.phone.shown().contains(String.valueOf(score)));
	}

	// 7: Pause
	@Test
	public void theSoftKeyOrAHideOpensThePauseMenu() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.key(Phone.LEFT_SOFT);
		this.phone.waitFor(Phone.IN_GAME_MENU, 1000);
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Paused", "Back", "Menu")));
		this.phone.key(Phone.LEFT_SOFT);
		this.phone.waitFor(Phone.FIGHT, 1000);
		this.phone.hide();
		this.phone.waitFor(Phone.IN_GAME_MENU, 1000);
		this.phone.show();
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitFor(Phone.MAIN_MENU, 1000);
		// A hide while the stage loads lands in the pause menu once the fight starts
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.LOADING, 3000);
		this.phone.hide();
		this.phone.waitFor(Phone.IN_GAME_MENU, 5000);
		this.phone.show();
		this.phone.key(Phone.LEFT_SOFT);
		this.phone.waitFor(Phone.FIGHT, 1000);
	}

	// 8: Sound in a fight
	@Test
	public void theRightSoftKeyTurnsTheFightsSoundOffAndOn() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.waitUntil("the music", 3000, () -> playing());
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitUntil("silence", 1000, () -> this.phone.get("soundOn") == 1 && !playing());
		assertTrue(this.phone.shown().contains("Sound off"));
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitUntil("the music again", 3000, () -> this.phone.get("soundOn") == 0 && playing());
		assertTrue(this.phone.shown().contains("Sound on"));
	}

	private boolean playing() throws Exception
	{
		Player music = (Player)this.phone.value("musicPlayer");
		return music != null && music.getState() == Player.STARTED;
	}

	// 9: Cheat
	@Test
	public void theCheatMakesThePlayerInvincibleAndKnocksOutInOneHit() throws Exception
	{
		this.phone = Phone.start();
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		this.phone.keys("#72743");
		this.phone.waitUntil("the cheat", 1000, () -> (Boolean)this.phone.value("cheatEnabled"));
		this.phone.key('6');
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.FIGHT, 10000);
		int lane = this.phone.prompt(true);
		this.phone.press(Phone.wrong(lane));
		assertEquals(100, this.phone.get("playerHealth"));
		this.phone.press(this.phone.prompt(false));
		assertEquals(0, this.phone.get("opponentHealth"));
		this.phone.waitFor(Phone.ROUND_END, 1000);
	}

	// 10: Saved settings
	@Test
	public void highScoreSoundAndLanguageAreSavedOnExitAndReadAtTheNextStart() throws Exception
	{
		this.phone = Phone.start();
		this.phone.key(Phone.UP);
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		this.phone.key(Phone.RIGHT);
		this.phone.key(Phone.SELECT);
		this.phone.key(Phone.LEFT);
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.FIGHT, 10000);
		this.phone.press(this.phone.prompt(true));
		this.phone.loseRound();
		this.phone.waitFor(Phone.FIGHT, 3000);
		this.phone.loseRound();
		this.phone.waitFor(Phone.CONTINUE_PROMPT, 8000);
		int score = this.phone.get("score");
		assertTrue(score > 0);
		this.phone.key(Phone.LEFT_SOFT);
		this.phone.waitFor(Phone.MAIN_MENU, 1000);
		assertEquals(score, this.phone.get("highScore"));
		this.phone.key(Phone.RIGHT_SOFT);
		this.phone.waitUntil("the exit", 3000, () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
		RecordStore store = RecordStore.openRecordStore("RB", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(score, record.readInt());
		assertEquals(1, record.readInt());
		assertEquals(4, record.readInt());
		store.closeRecordStore();
		this.phone = Phone.restart(240);
		assertEquals(4, this.phone.get("menuSelection"));
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		assertEquals(1, this.phone.get("soundOn"));
		assertTrue(this.phone.shown().containsAll(Arrays.asList("Record", String.valueOf(score), "Inizia")));
	}

	// 11: Wrong screen width
	@Test
	public void aScreenNot240PixelsWideShowsTheNotice() throws Exception
	{
		this.phone = Phone.start(200);
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		String drawn = this.phone.shown().toString().replaceAll("[\\s,]+", " ");
		assertTrue(drawn, drawn.endsWith("This game needs a screen 240 pixels wide.]"));
	}
}
