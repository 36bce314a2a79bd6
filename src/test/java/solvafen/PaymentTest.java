package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.*;

import org.junit.Test;

/** The payment prompt, in a JVM of its own: nothing is paid until the test stores a paid step. */
public class PaymentTest {

	@Test
	public void unpaidStepAsksThenReturnsToTitle() throws Exception {
		GameCanvas game = start();
		// Stage 0's first enemy turn with gold 0; confirming sends the SMS, which fails.
		play(0);
		endTurn();
		assertTrue(GameCanvas.showingPayment);
		assertEquals(1, GameCanvas.payStep);
		keys(SOFT_LEFT);
		assertFalse(GameCanvas.showingPayment);
		assertEquals(16, game.mode);
		assertFalse(game.checkPayment(1));
		// Gold 4 asks at once; declining leaves for the title, which asks no more.
		play(0);
		onEventThread(() -> game.gold = 4);
		waitFor(() -> GameCanvas.showingPayment);
		assertEquals(3, GameCanvas.payStep);
		keys(SOFT_RIGHT);
		Thread.sleep(200);
		assertFalse(GameCanvas.showingPayment);
		assertEquals(16, game.mode);
		// A paid step stored shows no prompt.
		GameCanvas.savePayment((byte) 4);
		play(0);
		endTurn();
		assertFalse(GameCanvas.showingPayment);
		assertEquals("回合  1", game.message);
	}
}
