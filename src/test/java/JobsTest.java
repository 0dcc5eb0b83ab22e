/*
 * Drives the game end to end through Phone, one test per job, the way a player plays it. Each test
 * starts a game, presses keys as the device sends them, and polls the canvas's fields until the
 * expected screen or value appears. It then checks the strings and images that one paint draws.
 * Fights are steered through Phone's prompt, press, winRound, loseRound and meet, which set health
 * or opponent fields to reach a round's end quickly. Each fresh start stops the previous game and
 * deletes the record stores, so the tests do not lean on each other's saved settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played through the game as a player plays it. */
public class JobsTest
{
	// 1: Start and language
	@Test
	public void thePickedLanguagesTextsShowOnLaterScreens() throws Exception
	{
		Phone phone = Phone.start();
		// The language list is the first screen, and Phone.start has already waited for it; the
		// cursor starts at index 0.
		assertEquals(Arrays.asList("English", "Deutsch", "Français", "Español", "Italiano"), phone.shown());
		phone.key(Phone.DOWN);
		// The trace 0, 1, 2, 1, 2 ends on index 2, Français, as the assertion below needs; if 8
		// did not move down like DOWN it would end on 1.
		phone.key('8');
		phone.key(Phone.UP);
		phone.key(Phone.DOWN);
		// 5 picks the highlighted language like SELECT, since the main menu follows.
		phone.key('5');
		phone.waitFor(Phone.MAIN_MENU, 3000);
		assertEquals(2, phone.get("menuSelection"));
		assertTrue(phone.shown().containsAll(Arrays.asList("Meilleur score", "Jouer", "Quitter")));
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.FIGHT, 10000);
		// The picked language's texts carry on into the fight's display.
		assertTrue(phone.shown().containsAll(Arrays.asList("Temps: ", "Pause", "Son activé")));
	}

	// 2: Main menu
	@Test
	public void theMainMenuSwitchesEntriesTogglesSoundAndStarts() throws Exception
	{
		Phone phone = Phone.start();
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.MAIN_MENU, 3000);
		List<Object> menu = phone.shown();
		// Image 93 and a high score of 0 mark a start with no saved settings; only the cursor's
		// entry is drawn, so the sound text is absent until RIGHT moves onto it.
		assertTrue(menu.contains(phone.image(93)));
		assertTrue(menu.containsAll(Arrays.asList("High score", "0", "Start", "Exit")));
		assertFalse(menu.contains("Sound on"));
		phone.key(Phone.RIGHT);
		phone.waitUntil("the sound entry", 1000, () -> phone.get("cursor") == 1);
		assertTrue(phone.shown().contains("Sound on"));
		phone.key(Phone.SELECT);
		// soundOn as it stands: 1 goes with the Sound off label, 0 with Sound on.
		phone.waitUntil("sound off", 1000, () -> phone.get("soundOn") == 1);
		assertTrue(phone.shown().contains("Sound off"));
		// 4 moves the cursor back like LEFT.
		phone.key('4');
		phone.waitUntil("the start entry", 1000, () -> phone.get("cursor") == 0);
		assertTrue(phone.shown().contains("Start"));
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.LOADING, 3000);
	}

	// 3: Stage loading, with sound on and off
	@Test
	public void theStageLoadsWhileTheJinglePlaysOrForTwoSeconds() throws Exception
	{
		Phone phone = Phone.start();
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.MAIN_MENU, 3000);
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.LOADING, 3000);
		assertTrue(phone.shown().containsAll(Arrays.asList("Ryu", "Ken", phone.image(16), phone.image(8))));
		// The jingle's player is set some time after loading begins, so it is polled for before a
		// reference is kept.
		phone.waitUntil("the jingle", 2000, () -> phone.value("musicPlayer") != null);
		Player jingle = (Player)phone.value("musicPlayer");
		phone.waitFor(Phone.FIGHT, 5000);
		// By the time the fight starts, the jingle's player has left the STARTED state.
		assertTrue(jingle.getState() != Player.STARTED);
		// Sound off: the stage waits two seconds
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(Phone.IN_GAME_MENU, 1000);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(Phone.MAIN_MENU, 1000);
		// RIGHT to the sound entry, SELECT turns sound off, LEFT back to start, SELECT loads the
		// stage.
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.LOADING, 3000);
		long loading = System.currentTimeMillis();
		phone.waitFor(Phone.FIGHT, 5000);
		assertEquals(1, phone.get("soundOn"));
		// The stamp is taken only after waitFor has seen the loading screen, so 1900 rather than
		// 2000 leaves slack for that delay.
		assertTrue(System.currentTimeMillis() - loading >= 1900);
	}

	// 4: Fight
	@Test
	public void aPromptedDigitBlocksAnAttackAndHitsAnOpening() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		List<Object> hud = phone.shown();
		// A new fight shows the 99-second clock, a score of 0, and images 85 and 86.
		assertTrue(hud.containsAll(Arrays.asList("Time: ", "99", "0", phone.image(85), phone.image(86))));
		int key = phone.prompt(true);
		// The prompted digit is drawn as image 72 plus the digit, so digit 3 shows image 75.
		assertTrue(phone.shown().contains(phone.image(72 + key)));
		int ticks = phone.get("attackTimer");
		int score = phone.get("score");
		// A block scores 100 minus the attack timer's remaining ticks and costs no health: read at
		// 40 ticks, it gains about 60.
		phone.press(key);
		assertGained(phone, 100 - ticks, score);
		assertEquals(100, phone.get("playerHealth"));
		key = phone.prompt(false);
		ticks = phone.get("attackTimer");
		score = phone.get("score");
		phone.press(key);
		assertGained(phone, 100 - ticks, score);
		// One hit on an opening takes 10 from the opponent's 100 health.
		assertEquals(90, phone.get("opponentHealth"));
		assertTrue(phone.shown().contains(String.valueOf(phone.get("score"))));
	}

	/** The score rose by about the gain: the prompt's ticks went on between reading and the press. */
	private static void assertGained(Phone phone, int gain, int before) throws Exception
	{
		int gained = phone.get("score") - before;
		// The timer keeps counting down until the press is taken, so the gain is strictly above
		// the estimate and at most 3 over: 40 ticks read allows 61 to 63.
		assertTrue("gained " + gained + ", expected about " + gain, gained > gain && gained <= gain + 3);
	}

	// 5: Round end, next opponent, game over and continue
	@Test
	public void twoWonRoundsBringTheNextOpponentAndTwoLostRoundsTheContinuePrompt() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.winRound();
		assertEquals(1, phone.get("roundsWon"));
		// The round bonus of 1000 is added between the round-won screen and the next fight, so the
		// score is read before the wait.
		int score = phone.get("score");
		phone.waitFor(Phone.FIGHT, 8000);
		assertEquals(score + 1000, phone.get("score"));
		assertEquals(2, phone.get("roundNumber"));
		// Image 89 is drawn for round 2.
		assertTrue(phone.shown().contains(phone.image(89)));
		phone.winRound();
		phone.waitFor(Phone.FIGHT, 10000);
		// A second won round moves to the next opponent and resets the rounds won.
		assertEquals(1, phone.get("opponentIndex"));
		assertEquals(0, phone.get("roundsWon"));
		phone.loseRound();
		phone.waitFor(Phone.FIGHT, 3000);
		phone.loseRound();
		phone.waitFor(Phone.GAME_OVER, 3000);
		// The game over screen gives way to the continue prompt without a key.
		phone.waitFor(Phone.CONTINUE_PROMPT, 5000);
		assertTrue(phone.shown().containsAll(Arrays.asList("Continue?", "No", "Yes")));
		// RIGHT_SOFT continues against the same opponent with the score back at 0, and the high
		// score is still 0.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(Phone.FIGHT, 1000);
		assertEquals(1, phone.get("opponentIndex"));
		assertEquals(0, phone.get("score"));
		assertEquals(0, phone.get("highScore"));
	}

	// 6: Ending
	@Test
	public void beatingTheLastOpponentShowsTheEndingThenTheHighScore() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		// meet puts opponent 7 in the fight, the one whose defeat leads to the ending.
		phone.meet(7);
		int key = phone.prompt(false);
		phone.set("opponentHealth", Integer.valueOf(1));
		phone.press(key);
		int health = phone.get("playerHealth");
		// Expected final score, with the time left cut down to tens: a score of 500, 87 seconds
		// and full health give 500 + 80 + 1000 + 1000 + 1000 + 10000 = 13580.
		int score = phone.get("score") + 10 * (phone.get("timeLeft") / 10) + 10 * health
			+ (health == 100 ? 1000 : 0) + 1000 + 10000;
		phone.waitFor(Phone.ENDING, 10000);
		assertEquals(score, phone.get("score"));
		assertTrue(phone.shown().containsAll(Arrays.asList("Congratulations!", "You have beaten every fighter.",
			"Final score", String.valueOf(score))));
		// The ending moves on to the main menu by itself, and the final score has become the high
		// score.
		phone.waitFor(Phone.MAIN_MENU, 6000);
		assertEquals(score, phone.get("highScore"));
		assertTrue(phone.shown().contains(String.valueOf(score)));
	}

	// 7: Pause
	@Test
	public void theSoftKeyOrAHideOpensThePauseMenu() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(Phone.IN_GAME_MENU, 1000);
		assertTrue(phone.shown().containsAll(Arrays.asList("Paused", "Back", "Menu")));
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(Phone.FIGHT, 1000);
		// Hiding the canvas mid-fight opens the pause menu.
		phone.hide();
		phone.waitFor(Phone.IN_GAME_MENU, 1000);
		phone.show();
		// RIGHT_SOFT on the pause menu returns to the main menu.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(Phone.MAIN_MENU, 1000);
		// A hide while the stage loads lands in the pause menu once the fight starts
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.LOADING, 3000);
		phone.hide();
		phone.waitFor(Phone.IN_GAME_MENU, 5000);
		phone.show();
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(Phone.FIGHT, 1000);
	}

	// 8: Sound in a fight
	@Test
	public void theRightSoftKeyTurnsTheFightsSoundOffAndOn() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.waitUntil("the music", 3000, () -> playing(phone));
		phone.key(Phone.RIGHT_SOFT);
		// Both the flag and the stopped player are required, as either may change first.
		phone.waitUntil("silence", 1000, () -> phone.get("soundOn") == 1 && !playing(phone));
		assertTrue(phone.shown().contains("Sound off"));
		phone.key(Phone.RIGHT_SOFT);
		// Turning sound back on restarts the fight's music.
		phone.waitUntil("the music again", 3000, () -> phone.get("soundOn") == 0 && playing(phone));
		assertTrue(phone.shown().contains("Sound on"));
	}

	private static boolean playing(Phone phone) throws Exception
	{
		Player music = (Player)phone.value("musicPlayer");
		// A missing player counts as silence.
		return music != null && music.getState() == Player.STARTED;
	}

	// 9: Cheat
	@Test
	public void theCheatMakesThePlayerInvincibleAndKnocksOutInOneHit() throws Exception
	{
		Phone phone = Phone.start();
		// The cheat's 4 moves to the sound entry, and 6 back to start
		phone.startFight("#727436");
		// Keying the code on the main menu sets cheatEnabled before the fight.
		assertTrue((Boolean)phone.value("cheatEnabled"));
		int key = phone.prompt(true);
		// Under the cheat, a wrong digit on an attack leaves the player at full health.
		phone.press(Phone.wrong(key));
		assertEquals(100, phone.get("playerHealth"));
		phone.press(phone.prompt(false));
		// One hit takes the opponent from 100 to 0.
		assertEquals(0, phone.get("opponentHealth"));
		phone.waitFor(Phone.ROUND_END, 1000);
	}

	// 10: Saved settings
	@Test
	public void highScoreSoundAndLanguageAreSavedOnExitAndReadAtTheNextStart() throws Exception
	{
		Phone phone = Phone.start();
		// Italian, then sound off: 6 to the sound entry, 5 toggles, 4 back to start
		phone.key(Phone.UP);
		phone.startFight("654");
		// Blocking one attack lifts the score above 0, so there is a high score to save.
		phone.press(phone.prompt(true));
		phone.loseRound();
		phone.waitFor(Phone.FIGHT, 3000);
		phone.loseRound();
		phone.waitFor(Phone.CONTINUE_PROMPT, 8000);
		int score = phone.get("score");
		assertTrue(score > 0);
		// LEFT_SOFT on the continue prompt gives up; back on the main menu, the run's score is the
		// high score.
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(Phone.MAIN_MENU, 1000);
		assertEquals(score, phone.get("highScore"));
		// RIGHT_SOFT on the main menu exits, after which another MIDlet is current.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitUntil("the exit", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		// Record 1 of store RB holds three ints in order: high score, sound flag and language
		// index.
		RecordStore store = RecordStore.openRecordStore("RB", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(score, record.readInt());
		assertEquals(1, record.readInt());
		assertEquals(4, record.readInt());
		store.closeRecordStore();
		// restart keeps the stores, so the saved language comes preselected.
		Phone again = Phone.restart(240);
		assertEquals(4, again.get("menuSelection"));
		again.key(Phone.SELECT);
		again.waitFor(Phone.MAIN_MENU, 3000);
		assertEquals(1, again.get("soundOn"));
		assertTrue(again.shown().containsAll(Arrays.asList("Record", String.valueOf(score), "Inizia")));
	}

	// 11: Wrong screen width
	@Test
	public void aScreenNot240PixelsWideShowsTheNotice() throws Exception
	{
		Phone phone = Phone.start(200);
		phone.key(Phone.SELECT);
		phone.waitFor(Phone.MAIN_MENU, 3000);
		// The notice may be drawn as several strings; collapsing the list's commas and whitespace
		// into single spaces rejoins it, up to the list's closing bracket.
		String drawn = phone.shown().toString().replaceAll("[\\s,]+", " ");
		assertTrue(drawn, drawn.endsWith("This game needs a screen 240 pixels wide.]"));
	}
}
