package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads gfx.obj and draws sheet regions and stage pictures.
 */
public final class SpriteRenderer {

	/**
	 * The canvas whose frameTables loadSprites reads.
	 */
	static GameCanvas owner;

	/**
	 * Puts each frame of the sheet's table at its id in frames.
	 */
	public final void loadSprites(String path, SpriteFrame[] frames) {
		Hashtable table = (Hashtable) owner.frameTables.get(path);
		Enumeration ids = table.keys();

		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			frames[id.intValue()] = (SpriteFrame) table.get(id);
		}
	}

	public final String readString(DataInputStream stream) throws IOException {
		return stream.readUTF();
	}

	public final int readInt(DataInputStream stream) throws IOException {
		return stream.readInt();
	}

	/**
	 * Draws the width x height region at srcX, srcY of image with its top left at x, y.
	 */
	public final void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Width of text in the font drawLabel uses.
	 */
	public final int textWidth(String text) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
	}

	public final void loadLevelImages(String path, LevelImages images) {
		try {
			images.tiles = Image.createImage(path);
		} catch (IOException e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Draws the part of the stage picture at srcX, srcY. The picture is 8 pixels wider than the
	 * map, since the 128-pixel view shows 6.4 cells.
	 */
	public final void drawLevel(LevelImages images, int srcX, int srcY, int x, int y, int width, int height, Graphics g) {
		drawRegion(g, images.tiles, x, y, srcX, srcY, width, height);
	}
}
