/*
 * A screen that fills the canvas with one colour and maps three fixed image ids to sprites by
 * their index in imageIds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen implements ImageSource {

	public static final String[] imageIds;

	static {
		imageIds = new String[] {
				"28182",
				"24171",
				"27282"
		};
	}

	public SplashScreen(final int width, final int height) {
		super(width, height);
	}

	public final Image loadImage(final String id) {
		// Scans from the last id down to index 0, and an unmatched id returns null.
		int imageNum = imageIds.length - 1;

		do {
			if (id.equals(imageIds[imageNum])) {
				return AssetLoader.getSprite(189, imageNum, 0);
			}

		} while (--imageNum != -1);

		return null;
	}

	public final void paint(final Graphics g) {
		final GameCanvas canvas = GameCanvas.getInstance();

		Gfx.setColour(g, 231);

		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}
