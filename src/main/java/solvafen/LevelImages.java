package solvafen;

import javax.microedition.lcdui.Image;

/**
 * A stage's pictures. Only tiles, the stage picture, is drawn.
 */
public final class LevelImages {

	Image tiles;

	Image terrain;

	Image mask;
}
