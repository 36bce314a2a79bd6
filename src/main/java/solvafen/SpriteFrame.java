package solvafen;

/**
 * One frame's region on a sprite sheet.
 */
public final class SpriteFrame {

	int srcX;

	int srcY;

	int width;

	int height;

	public SpriteFrame(int x, int y, int width, int height) {
		this.srcX = x;
		this.srcY = y;
		this.width = width;
		this.height = height;
	}
}
