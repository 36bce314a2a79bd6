package solvafen;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stage map read from a .psm file: the picture's name, the width and the height, then one
 * row of terrain digits per line.
 */
public final class MapData {

	String imageName;

	int width;

	int height;

	/**
	 * Terrain code 0..6 per cell, row-major.
	 */
	byte[] terrain;

	public static final MapData load(InputStream in) {
		MapData map = new MapData();
		StringBuffer token = new StringBuffer();
		int field = 0;
		int cell = 0;

		try {
			int c = in.read();

			while (c != -1) {
				boolean space = c == ' ' || c == '\n' || c == '\r' || c == '\t';

				// After the three header fields, every other character is one cell.
				if (field == 3) {
					if (!space) {
						map.terrain[cell++] = (byte) (c - '0');
					}
				} else if (!space) {
					token.append((char) c);
				} else if (token.length() != 0) {
					if (field == 0) {
						map.imageName = token.toString();
					} else if (field == 1) {
						map.width = Integer.parseInt(token.toString());
					} else {
						map.height = Integer.parseInt(token.toString());
						map.terrain = new byte[map.width * map.height];
					}
					token.setLength(0);
					field++;
				}

				c = in.read();
			}

			in.close();
		} catch (IOException e) {
			System.err.println(e.toString());
		}

		return map;
	}

	public final int terrainAt(int x, int y) {
		return terrain[y * width + x];
	}
}
