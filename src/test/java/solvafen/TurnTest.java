package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** The enemy turn and the rules of the round's end, past the payment prompt as a paid phone is. */
public class TurnTest {

	static final String WON = "继续任务    ", LOST = "任务失败    ";

	GameCanvas game;

	@Before
	public void paid() throws Exception {
		game = start();
		GameCanvas.savePayment((byte) 4);
	}

	int distance(int unit, int x, int y) {
		return Math.abs(game.units[unit * 7 + 2] - x) + Math.abs(game.units[unit * 7 + 3] - y);
	}

	@Test
	public void enemiesAttackMoveWalkOrWaitThenRoundEnds() throws Exception {
		// Stage 1: its target cell is (10,5), and a unit above row 5 would win it. Enemies 21..23
		// are type 1 and act first, then 26 and 25; all but 26 are mobile. Unit 0 stands in 23's
		// reach, 25 next to it.
		play(1);
		onEventThread(() -> {
			place(0, 12, 5);
			place(25, 11, 5);
		});
		int[] before = {distance(21, 10, 5), distance(22, 10, 5)};
		endTurn();
		assertEquals("回合  1", game.message);
		assertEquals(1, game.turn);
		// 23 moved next to unit 0 and attacked, 21 and 22 walked, 26 waited, 25 attacked in place.
		assertEquals(1, distance(23, 12, 5));
		assertEquals(1, game.units[23 * 7 + 5]);
		for (int unit = 21; unit < 23; unit++) {
			assertEquals(0, game.units[unit * 7 + 5]);
			assertTrue(distance(unit, 10, 5) < before[unit - 21]);
		}
		assertEquals(26, game.cellUnit[3 * game.mapWidth + 9]);
		assertEquals(0, game.units[26 * 7 + 5]);
		assertEquals(25, game.cellUnit[5 * game.mapWidth + 11]);
		assertEquals(1, game.units[25 * 7 + 5]);
		for (int i = 0; i < 42; i++) {
			assertTrue(game.units[i * 7] < 2);
		}
	}

	@Test
	public void enemyCutOffFromTargetStays() throws Exception {
		// Stage 1: terrain 4 around the target cell (10,5) cuts mobile enemy 21 off from it.
		play(1);
		int cell = game.units[21 * 7 + 3] * game.mapWidth + game.units[21 * 7 + 2];
		onEventThread(() -> {
			for (int i = 22 * 7; i < 42 * 7; i += 7) {
				if (game.units[i] != 0) {
					game.units[i] = 2;
				}
			}
			int target = game.targetCell, width = game.mapWidth;
			for (int next : new int[] {target - width, target + 1, target + width, target - 1}) {
				game.mapData.terrain[next] = 4;
			}
		});
		endTurn();
		assertEquals("回合  1", game.message);
		assertEquals(21, game.cellUnit[cell]);
	}

	/** Starts the stage and plays a round on it with next. */
	String round(int level, Runnable setup) throws Exception {
		play(level);
		return next(setup);
	}

	/** Lets setup change the stage, idles its enemies and ends the round; returns its message. */
	String next(Runnable setup) throws Exception {
		onEventThread(() -> {
			setup.run();
			for (int i = 21 * 7; i < 42 * 7; i += 7) {
				if (game.units[i] != 0) {
					game.units[i] = 2;
				}
			}
		});
		endTurn();
		String result = game.mode == 6 ? game.prompt : game.message;
		if (result.startsWith("回合")) {
			keys(FIVE);
		}
		return result;
	}

	@Test
	public void roundEndHealsOnTerrainFiveAndSix() throws Exception {
		// Stage 0: unit 0 stands on terrain 6, unit 1 on 5, unit 2 on 2; (14,9) is terrain 6.
		round(0, () -> {
			game.units[0 * 7 + 4] = 3;
			game.units[1 * 7 + 4] = 1;
			game.units[2 * 7 + 4] = 5;
			game.units[21 * 7 + 4] = 5;
			place(21, 14, 9);
		});
		assertEquals(4, game.units[0 * 7 + 4]);
		assertEquals(2, game.units[1 * 7 + 4]);
		assertEquals(5, game.units[2 * 7 + 4]);
		assertEquals(5, game.units[21 * 7 + 4]);
		next(() -> {
			game.units[0 * 7 + 4] = 9;
			game.units[1 * 7 + 4] = 6;
		});
		assertEquals(10, game.units[0 * 7 + 4]);
		assertEquals(9, game.units[1 * 7 + 4]);
	}

	@Test
	public void eachStageEndsByItsRule() throws Exception {
		assertEquals("回合  1", round(0, () -> {}));
		assertEquals(WON, round(0, () -> kill(21, 23)));
		assertEquals(LOST, round(0, () -> kill(0, 3)));
		// Stage 1: a unit above the target's row 5.
		assertEquals(WON, round(1, () -> place(0, 10, 4)));
		// Stage 2: every enemy gone, else lost on turn 7.
		assertEquals(WON, round(2, () -> kill(21, 26)));
		assertEquals(LOST, round(2, () -> game.turn = 6));
		// Stage 3: a unit on (2,2), where enemy 22 stood.
		assertEquals(WON, round(3, () -> {
			kill(22, 22);
			place(0, 2, 2);
		}));
		// Stage 4: no enemy of type 1, 26..30, left.
		assertEquals(WON, round(4, () -> kill(26, 30)));
		// Stage 5: turn 9 reached, unless an enemy stands on (4,8).
		assertEquals(WON, round(5, () -> game.turn = 8));
		assertEquals(LOST, round(5, () -> {
			place(2, 5, 8);
			place(21, 4, 8);
		}));
		assertEquals('R', game.specialFlag);
		assertEquals(WON, round(6, () -> game.gold = 100));
		// Stage 7: an enemy in rows 0..4.
		assertEquals(LOST, round(7, () -> place(21, 10, 4)));
		assertEquals(WON, round(8, () -> game.turn = 7));
		// Stage 9: a unit on cell 52, (16,2), sets flag 'B'. Turn 12 is won only with the flag set
		// in an earlier round; an enemy on the cell after that loses.
		assertEquals(LOST, round(9, () -> game.turn = 11));
		assertEquals("回合  1", round(9, () -> place(0, 16, 2)));
		assertEquals('B', game.specialFlag);
		assertEquals(WON, next(() -> game.turn = 11));
		round(9, () -> place(0, 16, 2));
		assertEquals(LOST, next(() -> {
			kill(0, 0);
			place(21, 16, 2);
		}));
	}
}
