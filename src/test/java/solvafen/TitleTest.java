/*
 * Checks the splash, the title menu and its pages through the Phone helpers; the before step
 * requires mode 16 with index 0, so each test must leave the title as it found it.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** The splash, the title menu and its text pages. Each test ends on the title. */
public class TitleTest {

	GameCanvas game;

	@Before
	public void title() throws Exception {
		game = start();
		assertEquals(16, game.mode);
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void launchShowsSplashThenTitle() throws Exception {
		// The splash picture stays cached after splashImage is cleared, and the cover arrives
		// later.
		assertTrue(game.imageCache.containsKey("/m.png"));
		assertNull(game.splashImage);
		waitFor(() -> game.imageCache.containsKey("/cover.png"));
		assertEquals("开始游戏", game.menuItems[0]);
	}

	@Test
	public void menuWrapsBothWaysAndOpensChoice() throws Exception {
		keys(LEFT);
		// LEFT from index 0 wraps to the last item, and two RIGHT steps from there reach index 1.
		assertEquals("退出", game.menuItems[game.menuIndex]);
		keys(RIGHT, RIGHT);
		assertEquals("按键信息", game.menuItems[game.menuIndex]);
		// Index 3 also opens with the left soft key, giving mode 20.
		keys(RIGHT, RIGHT, SOFT_LEFT);
		assertEquals(20, game.mode);
		keys(SOFT_RIGHT);
	}

	@Test
	public void keyHelpPagesAndReturns() throws Exception {
		pick("按键信息");
		assertEquals(21, game.mode);
		keys(DOWN);
		assertEquals(6, field("pageOffset"));
		// Keys 2 and 8 page back and forward by 6, as UP and DOWN do.
		keys('2');
		assertEquals(0, field("pageOffset"));
		keys(SOFT_RIGHT);
		assertEquals(16, game.mode);
	}

	@Test
	public void howToPlayPagesAndReturns() throws Exception {
		pick("游戏玩法");
		assertEquals(24, game.mode);
		keys('8');
		assertEquals(6, field("pageOffset"));
		keys(SOFT_RIGHT);
		assertEquals(16, game.mode);
		assertEquals(0, field("pageOffset"));
	}

	@Test
	public void aboutShowsCreditsAndReturns() throws Exception {
		pick("关于");
		assertEquals(20, game.mode);
		keys(SOFT_RIGHT);
		assertEquals(16, game.mode);
	}
}
