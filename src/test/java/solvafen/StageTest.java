/*
 * Plays stages from the title after storing a paid step, checking the briefing (mode 17), the
 * debriefing (18), the title (16), the stored progress and each way a stage ends.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Starting, storing, loading, winning and losing stages. */
public class StageTest {

	GameCanvas game;

	@Before
	public void paid() throws Exception {
		game = start();
		GameCanvas.savePayment((byte) 4);
		onEventThread(() -> game.setScreen((byte) 16));
	}

	@Test
	public void newGameLoadsBriefsAndPlaysStage0() throws Exception {
		// Once a stage is stored the load item comes first, so the start item is then one step
		// right.
		if (game.menuItems[0].equals("载入游戏")) {
			keys(RIGHT);
		}
		Thread.sleep(200);
		// Posted without waiting so that loading mode 19 can be seen while the handler still runs;
		// when it returns, the briefing is up.
		CountDownLatch done = post(() -> {
			game.keyPressed(FIVE);
			game.keyReleased(FIVE);
		});
		waitFor(() -> game.mode == 19);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(17, game.mode);
		assertEquals(0, game.levelIndex);
		keys(DOWN);
		assertEquals(6, field("pageOffset"));
		Thread.sleep(1100);
		keys(FIVE);
		assertEquals(14, game.state);
		assertEquals(17, game.mapWidth);
		assertEquals(4, game.playerUnitCount);
		assertEquals(3, game.enemyUnitCount);
	}

	@Test
	public void reachedStageIsStoredAndLoaded() throws Exception {
		play(9);
		play(1);
		// Only the highest stage reached is kept: playing 1 after 9 leaves 9 stored.
		assertEquals(9, ProgressStore.loadLevel());
		keys(SOFT_RIGHT, DOWN, FIVE);
		assertEquals("载入游戏", game.menuItems[0]);
		pick("载入游戏");
		assertEquals(17, game.mode);
		assertEquals(9, game.levelIndex);
	}

	@Test
	public void wonStageLeadsOnAndLostStageReplaysOrQuits() throws Exception {
		play(0);
		// Clearing slots 21..41 removes every enemy, so the round ends won.
		onEventThread(() -> kill(21, 41));
		endTurn();
		assertEquals("继续任务    ", game.message);
		keys(FIVE);
		assertEquals(18, game.mode);
		Thread.sleep(1100);
		keys(FIVE);
		assertEquals(17, game.mode);
		assertEquals(1, game.levelIndex);
		play(0);
		// Clearing slots 0..20 leaves no player unit, so the round is lost.
		onEventThread(() -> kill(0, 20));
		endTurn();
		assertEquals("任务失败    ", game.prompt);
		keys(FIVE);
		assertEquals(17, game.mode);
		assertEquals(0, game.levelIndex);
		play(0);
		onEventThread(() -> kill(0, 20));
		endTurn();
		keys(DOWN, FIVE);
		assertEquals(16, game.mode);
		// After the last stage's debrief, the title.
		play(9);
		onEventThread(() -> kill(21, 41));
		endTurn();
		keys(FIVE);
		Thread.sleep(1100);
		keys(FIVE);
		assertEquals(16, game.mode);
	}
}
