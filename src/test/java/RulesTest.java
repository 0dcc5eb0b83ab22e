/*
 * Checks the fight rules through the same Phone driver as the job tests. It covers damage from a
 * wrong or missing key on an attack, a wrong digit on an opening, the combo bonus, who wins a
 * round when time runs out, and how the last opponent differs. Each test starts a fresh game and
 * sets the clock or opponent fields where waiting would be slow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight's rules that the jobs rest on: misses, combos, round results and the opponents' tiers. */
public class RulesTest
{
	@Test
	public void aWrongKeyOrNoKeyOnAnAttackCostsHealthAndAWrongDigitOnAnOpeningIsBlocked() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.press(Phone.wrong(phone.prompt(true)));
		// A wrong digit on an attack costs 35 health, from 100 to 65.
		assertEquals(65, phone.get("playerHealth"));
		phone.prompt(true);
		// Letting the attack run out costs the same 35, down to 30.
		phone.waitUntil("the attack to land", 5000, () -> phone.get("playerHealth") == 30);
		int key = phone.prompt(false);
		int score = phone.get("score");
		phone.press(Phone.wrong(key));
		// A wrong digit on an opening only closes it: no damage, no score, no hit back.
		assertEquals(100, phone.get("opponentHealth"));
		assertEquals(score, phone.get("score"));
		assertEquals(30, phone.get("playerHealth"));
	}

	@Test
	public void consecutiveHitsAddAGrowingBonusThatABlockResets() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.press(phone.prompt(false));
		// After a hit the combo is 2; a block sets it back to 1.
		assertEquals(2, phone.get("combo"));
		// Blocks in between reset the combo; wait for an opening that follows a hit
		phone.waitUntil("a prompt", 15000, phone::live);
		while (phone.get("attackType") < 3)
		{
			phone.press(phone.get("targetKey"));
			assertEquals(1, phone.get("combo"));
			phone.press(phone.prompt(false));
			phone.waitUntil("a prompt", 15000, phone::live);
		}
		int ticks = phone.get("attackTimer");
		int score = phone.get("score");
		phone.press(phone.get("targetKey"));
		int gained = phone.get("score") - score;
		// A hit right after a hit gains 200 minus the ticks, 100 more than a first hit: read at 40
		// ticks, it must gain 161 to 163.
		assertTrue("gained " + gained, gained > 200 - ticks && gained <= 203 - ticks);
		assertEquals(3, phone.get("combo"));
	}

	@Test
	public void aTimeOutGoesToTheHigherHealthAndATieToThePlayer() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight();
		phone.waitUntil("the round", 5000, () -> phone.get("introTimer") == 0);
		// Both fighters are at 100 when time runs out, and the tie goes to the player.
		phone.set("timeLeft", Integer.valueOf(1));
		phone.waitFor(Phone.ROUND_WON, 3000);
		phone.waitFor(Phone.FIGHT, 8000);
		phone.press(Phone.wrong(phone.prompt(true)));
		// Now 65 against 100, so time running out loses the round.
		phone.set("timeLeft", Integer.valueOf(1));
		phone.waitFor(Phone.ROUND_END, 1000);
		phone.waitFor(Phone.FIGHT, 3000);
		assertEquals(1, phone.get("roundsWon"));
		assertEquals(1, phone.get("losses"));
	}

	@Test
	public void theLastOpponentIsFasterHitsHarderAndResistsTheCheat() throws Exception
	{
		Phone phone = Phone.start();
		phone.startFight("#727436");
		phone.prompt(true);
		// The first opponent's attack prompts have more than 16 ticks when seen live; the last
		// opponent's have at most 16.
		assertTrue(phone.get("attackTimer") > 16);
		phone.meet(7);
		int key = phone.prompt(true);
		assertTrue(phone.get("attackTimer") <= 16);
		phone.press(Phone.wrong(key));
		// The cheat does not shield against the last opponent, whose attack costs 55, from 100 to
		// 45.
		assertEquals(45, phone.get("playerHealth"));
		// A prompt that runs out still does no harm under the cheat
		phone.prompt(true);
		phone.waitUntil("the prompt to run out", 3000, () -> phone.get("attackTimer") <= 0);
		phone.press(phone.prompt(false));
		// An opening hit takes only 5 from the last opponent, not a knockout.
		assertEquals(95, phone.get("opponentHealth"));
		assertEquals(45, phone.get("playerHealth"));
	}
}
