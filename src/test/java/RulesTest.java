import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The fight's rules that the jobs rest on: misses, combos, round results and the opponents' tiers. */
public class RulesTest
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

	@Test
	public void aWrongKeyOrNoKeyOnAnAttackCostsHealthAndAWrongDigitOnAnOpeningIsBlocked() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.press(Phone.wrong(this.phone.prompt(true)));
		assertEquals(65, this.phone.get("playerHealth"));
		this.phone.prompt(true);
		this.phone.waitUntil("the attack to land", 5000, () -> this.phone.get("playerHealth") == 30);
		int lane = this.phone.prompt(false);
		int score = this.phone.get("score");
		this.phone.press(Phone.wrong(lane));
		assertEquals(100, this.phone.get("opponentHealth"));
		assertEquals(score, this.phone.get("score"));
		assertEquals(30, this.phone.get("playerHealth"));
	}

	@Test
	public void consecutiveHitsAddAGrowingBonusThatABlockResets() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.press(this.phone.prompt(false));
		assertEquals(2, this.phone.get("combo"));
		// Blocks in between reset the combo; wait for an opening that follows a hit
		this.phone.waitUntil("a prompt", 15000, this.phone::live);
		while (this.phone.get("attackType") < 3)
		{
			this.phone.press(this.phone.get("targetLane"));
			assertEquals(1, this.phone.get("combo"));
			this.phone.press(this.phone.prompt(false));
			this.phone.waitUntil("a prompt", 15000, this.phone::live);
		}
		int ticks = this.phone.get("attackTimer");
		int score = this.phone.get("score");
		this.phone.press(this.phone.get("targetLane"));
		int gained = this.phone.get("score") - score;
		assertTrue("gained " + gained, gained > 200 - ticks && gained <= 203 - ticks);
		assertEquals(3, this.phone.get("combo"));
	}

	@Test
	public void aTimeOutGoesToTheHigherHealthAndATieToThePlayer() throws Exception
	{
		this.phone = Phone.start();
		this.phone.startFight();
		this.phone.waitUntil("the round", 5000, () -> this.phone.get("koTimer") == 0);
		this.phone.set("timeLeft", Integer.valueOf(1));
		this.phone.waitFor(Phone.ROUND_WON, 3000);
		this.phone.waitFor(Phone.FIGHT, 8000);
		this.phone.press(Phone.wrong(this.phone.prompt(true)));
		this.phone.set("timeLeft", Integer.valueOf(1));
		this.phone.waitFor(Phone.ROUND_END, 1000);
		this.phone.waitFor(Phone.FIGHT, 3000);
		assertEquals(1, this.phone.get("roundsWon"));
		assertEquals(1, this.phone.get("losses"));
	}

	@Test
	public void theLastOpponentIsFasterHitsHarderAndResistsTheCheat() throws Exception
	{
		this.phone = Phone.start();
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.MAIN_MENU, 3000);
		this.phone.keys("#72743");
		this.phone.key('6');
		this.phone.key(Phone.SELECT);
		this.phone.waitFor(Phone.FIGHT, 10000);
		this.phone.prompt(true);
		assertTrue(this.phone.get("attackTimer") > 16);
		this.phone.meet(7);
		int lane = this.phone.prompt(true);
		assertTrue(this.phone.get("attackTimer") <= 16);
		this.phone.press(Phone.wrong(lane));
		assertEquals(45, this.phone.get("playerHealth"));
		// A prompt that runs out still does no harm under the cheat
		this.phone.prompt(true);
		this.phone.waitUntil("the prompt to run out", 3000, () -> this.phone.get("attackTimer") <= 0);
		this.phone.press(this.phone.prompt(false));
		assertEquals(95, this.phone.get("opponentHealth"));
		assertEquals(45, this.phone.get("playerHealth"));
	}
}
