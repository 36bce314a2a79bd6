/*
 * Drives stage 0 with key presses through the Phone helpers and checks the canvas's fields; move
 * and attack chain selection, walking and battle so tests can reuse them. Each unit slot spans
 * seven bytes: byte 0 is read as a status (0 gone, 2 done acting), bytes 2 and 3 as x and y, and
 * byte 4 as hit points, full at 10.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The cursor, units, moves, battles, buying and pause on stage 0, past the payment prompt as a
 * paid phone is. Stage 0 holds player units 0..3 at (13,1), (16,1), (14,2), (13,3) and enemies
 * 21..23 at (9,3), (8,5), (5,2).
 */
public class MapTest {

	GameCanvas game;

	@Before
	public void stage0() throws Exception {
		game = start();
		GameCanvas.savePayment((byte) 4);
		play(0);
		assertEquals(14, game.state);
		assertEquals(0, game.mode);
	}

	/**
	 * Row-major, as cellUnit and moveRange are indexed: on the 17-wide stage 0 map, (10,3) is 3 *
	 * 17 + 10 = 61.
	 */
	int cell(int x, int y) {
		return y * game.mapWidth + x;
	}

	/** Selects the unit at x, y, picks move and walks it to the cell. */
	void move(int x, int y, int toX, int toY) throws Exception {
		cursorTo(x, y);
		// The first 5 opens the unit menu and the second picks its first option, which puts mode 2
		// for choosing the goal.
		keys(FIVE, FIVE);
		assertEquals(2, game.mode);
		cursorTo(toX, toY);
		keys(FIVE);
		// The move passes through mode 9, so returning only after it leaves that mode lets callers
		// read the settled mode.
		waitFor(() -> game.mode != 9);
	}

	/** Unit 3 walks next to the enemy at (9,3) and attacks it; returns once the battle is over. */
	void attack() throws Exception {
		move(13, 3, 10, 3);
		assertEquals(4, game.mode);
		// Beside an enemy the first option is 1; choosing it gives mode 1 with the cursor already
		// on the enemy.
		assertEquals(1, game.menuOptions[0]);
		keys(FIVE);
		assertEquals(1, game.mode);
		assertEquals(cell(9, 3), game.cursorCell());
		keys(FIVE);
		assertEquals(10, game.mode);
		waitFor(() -> game.mode == 0);
	}

	@Test
	public void cursorScrollsAtEveryEdge() throws Exception {
		cursorTo(13, 3);
		Thread.sleep(100);
		// The game thread refreshes menuOptions[0], hence the sleeps; it reads 0 over unit 3 and 2
		// over the far corner.
		assertEquals(0, game.menuOptions[0]);
		cursorTo(0, 0);
		assertEquals(0, game.cameraX + game.cameraY + game.cursorX + game.cursorY);
		cursorTo(16, 9);
		// Camera x stops at 11 = 17 - 6, so a six-cell-wide view ends at the map's edge with the
		// cursor in its last column.
		assertEquals(11, game.cameraX);
		assertEquals(5, game.cameraY);
		assertEquals(5, game.cursorX);
		assertEquals(4, game.cursorY);
		Thread.sleep(100);
		assertEquals(2, game.menuOptions[0]);
	}

	@Test
	public void selectOpensMenuOrEndTurn() throws Exception {
		cursorTo(13, 3);
		keys(FIVE);
		assertEquals(4, game.mode);
		assertEquals(2, game.menuCount);
		assertEquals(4, game.menuOptions[0]);
		assertEquals(3, game.menuOptions[1]);
		keys(DOWN, FIVE);
		assertEquals(0, game.mode);
		assertNull(GameCanvas.highlightMask);
		cursorTo(12, 5);
		// (12,5) holds no unit, so 5 opens the end-turn prompt, and its second answer goes back to
		// mode 0.
		keys(FIVE);
		assertEquals(6, game.mode);
		assertEquals("回合结束    ", game.prompt);
		keys(DOWN, FIVE);
		assertEquals(0, game.mode);
	}

	@Test
	public void moveWalksOrCancels() throws Exception {
		move(14, 2, 2, 8);
		assertEquals(0, game.mode);
		// (2,8) is beyond unit 2's reach, so nothing moves and the slot keeps (14,2).
		assertEquals(cell(14, 2), cell(game.units[2 * 7 + 2], game.units[2 * 7 + 3]));
		move(13, 1, 12, 0);
		assertEquals(0, game.mode);
		assertEquals(0, game.cellUnit[cell(12, 0)]);
		assertEquals(-1, game.cellUnit[cell(13, 1)]);
		// A finished move clears the old cell, fills the new one and sets the unit's status to 2.
		assertEquals(2, game.units[0]);
		keys(FIVE);
		assertEquals(6, game.mode);
		keys(DOWN, FIVE);
		move(13, 3, 10, 3);
		assertEquals(4, game.mode);
		assertEquals(3, game.cellUnit[cell(10, 3)]);
		assertEquals(1, game.menuOptions[0]);
		keys(DOWN, FIVE);
		assertEquals(0, game.mode);
		assertEquals(2, game.units[3 * 7]);
	}

	@Test
	public void attackPlaysBattle() throws Exception {
		attack();
		// Each side loses the hits counted against it, and gold gains what the enemy lost.
		assertEquals(10 - game.playerHits, game.units[3 * 7 + 4]);
		assertEquals(10 - game.enemyHits, game.units[21 * 7 + 4]);
		assertEquals(game.enemyHits, game.gold);
		assertEquals(1, game.units[3 * 7 + 5]);
		assertEquals(1, game.units[21 * 7 + 5]);
		assertEquals(2, game.units[3 * 7]);
	}

	@Test
	public void battleSharesHitsByPower() throws Exception {
		// A full unit against 2 hp takes no hit and wipes it out.
		onEventThread(() -> game.units[21 * 7 + 4] = 2);
		attack();
		assertEquals(0, game.playerHits);
		assertEquals(10, game.units[3 * 7 + 4]);
		assertEquals(0, game.units[21 * 7]);
		assertEquals(-1, game.cellUnit[cell(9, 3)]);
		assertEquals(2, game.enemyUnitCount);
		// Gold grows only by the 2 hit points actually taken, and the enemy count drops from 3.
		assertEquals(2, game.gold);
		// A 1 hp unit attacking a full one falls, and stays out of play.
		onEventThread(() -> {
			game.units[3 * 7] = 1;
			game.units[3 * 7 + 4] = 1;
		});
		onEventThread(() -> place(22, 9, 3));
		onEventThread(() -> place(3, 13, 3));
		attack();
		assertEquals(0, game.enemyHits);
		assertEquals(0, game.units[3 * 7]);
		assertEquals(-1, game.cellUnit[cell(10, 3)]);
		assertEquals(3, game.playerUnitCount);
	}

	@Test
	public void moveRangeFollowsCostsAndBlocking() throws Exception {
		cursorTo(13, 3);
		keys(FIVE, FIVE);
		// The later checks read through this reference, so they rely on moveRange being refilled
		// in place.
		byte[] range = game.moveRange;
		assertSame(range, GameCanvas.highlightMask);
		assertEquals(1, range[cell(10, 3)]);
		assertEquals(0, range[cell(10, 2)]);
		assertEquals(0, range[cell(14, 3)]);
		assertEquals(1, range[cell(13, 4)]);
		assertEquals(0, range[cell(13, 5)]);
		assertEquals(1, range[cell(15, 2)]);
		assertEquals(0, range[cell(14, 2)]);
		keys(FIVE);
		onEventThread(() -> place(21, 12, 3));
		cursorTo(13, 3);
		keys(FIVE, FIVE);
		// An enemy at (12,3) makes (11,3) unreachable while (11,2) stays in reach.
		assertEquals(0, range[cell(11, 3)]);
		assertEquals(1, range[cell(11, 2)]);
		keys(FIVE);
		onEventThread(() -> place(3, 0, 2));
		cursorTo(0, 2);
		keys(FIVE, FIVE);
		assertEquals(1, range[cell(2, 2)]);
		assertEquals(0, range[cell(3, 2)]);
		assertEquals(1, range[cell(0, 5)]);
	}

	@Test
	public void buyPlacesUnit() throws Exception {
		onEventThread(() -> game.gold = 25);
		keys(STAR);
		assertEquals(5, game.mode);
		keys(FIVE);
		assertEquals(6, game.mode);
		keys(FIVE);
		assertEquals(3, game.mode);
		assertSame(game.purchaseMask, GameCanvas.highlightMask);
		cursorTo(12, 3);
		keys(FIVE);
		assertEquals(0, game.mode);
		assertEquals(4, game.cellUnit[cell(12, 3)]);
		assertEquals(3, game.units[4 * 7]);
		// The first item costs 20: gold 25 leaves 5, and the new unit takes slot 4 with status 3.
		assertEquals(5, game.gold);
		assertEquals(5, game.playerUnitCount);
	}

	@Test
	public void buyRefusesWithoutGoldRoomOrSlot() throws Exception {
		// Gold starts at 0 here, so the first item is refused; the fourth option then closes the
		// shop.
		keys(STAR, FIVE);
		assertEquals("不够$哦   ", game.message);
		keys(FIVE);
		assertEquals(5, game.mode);
		keys(DOWN, DOWN, DOWN, FIVE);
		assertEquals(0, game.mode);
		onEventThread(() -> game.playerUnitCount = 21);
		keys(STAR);
		assertEquals("达到上限了    ", game.message);
		keys(FIVE);
		// With the count restored but every unit at status 2, the game gives the third refusal.
		onEventThread(() -> {
			game.playerUnitCount = 4;
			for (int i = 0; i < 4; i++) {
				game.units[i * 7] = 2;
			}
		});
		keys(STAR);
		assertEquals("没地方了    ", game.message);
		keys(FIVE);
		assertEquals(0, game.mode);
	}

	@Test
	public void pauseReturnsToGameOrTitle() throws Exception {
		keys(SOFT_RIGHT);
		assertEquals(6, game.mode);
		assertEquals("暂停  ", game.prompt);
		keys(FIVE);
		assertEquals(0, game.mode);
		keys(SOFT_RIGHT, DOWN, FIVE);
		assertEquals(15, game.state);
		assertEquals(16, game.mode);
	}
}
