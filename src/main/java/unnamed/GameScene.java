package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The overlay scene, a plain stand-in for what is most likely a promotional overlay. Resource 178
 * lists its entries (a byte count, then per entry its text and its image id, both writeUTF);
 * they are shown as buttons over the splash background, up and down move between them, and the
 * right soft key or fire on the last entry closes the scene.
 */
public final class GameScene extends Screen {
    public boolean ready;

    public Object[] fonts;
    public CharBuffer[] texts;
    public Image[] images;
    public int focus;
    public SplashScreen splash;

    public GameScene(int width, int height) {
        super(width, height);
        this.splash = new SplashScreen(width, height);
    }

    /** The fonts of the buttons: the last entry uses the fifth, the others the first four in turn. */
    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** Reads the entries; the images come from the splash screen, so unknown ids have none. */
    public final void load(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A signed byte, so at most 127 entries.
            int count = in.readByte();
            CharBuffer[] read = new CharBuffer[count];
            this.images = new Image[count];
            for (int i = 0; i < count; i++) {
                read[i] = new CharBuffer(in.readUTF());
                this.images[i] = this.splash.loadImage(in.readUTF());
            }
            this.texts = read;
        } catch (IOException e) {
            // a scene cut short stays not done, so the menu does not offer it
        }
    }

    public final boolean isDone() {
        // paint and handleKey read texts, so they need a scene for which this is true.
        return this.texts != null;
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.splash.width = width;
        this.splash.height = height;
    }

    public final void start() {
        // Every start puts the focus back on the first entry.
        this.focus = 0;
        this.ready = true;
    }

    /** Nothing moves in the stand-in: the scene changes only on keys. */
    public final void update() {
    }

    public final void paint(Graphics g) {
        Effects.setGraphics(g);
        this.splash.paint(g);
        int count = this.texts.length;
        // One row per entry plus a free row above and below: 3 entries on 320 px give rows of 64
        // at y 64, 128 and 192.
        int rowHeight = this.height / (count + 2);
        for (int i = 0; i < count; i++) {
            int y = rowHeight * (i + 1);
            if (this.images[i] != null) {
                g.drawImage(this.images[i], 8, y + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            // The last entry takes fonts[4]; the others cycle through fonts[0..3].
            Effects.setFont(this.fonts[i == count - 1 ? 4 : i % 4]);
            // Minus binds before the shift: the text sits (rowHeight - font height) / 2 down,
            // centred in its row.
            Effects.drawText(this.texts[i], this.width >> 1, y + (rowHeight - Effects.getRowHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            if (i == this.focus) {
                Gfx.setColour(g, 232);
                // drawRect covers width + 1 pixels, so the frame runs from x 4 to width - 5 and
                // from y + 2 to y + rowHeight - 2, with 4 px free on each side.
                g.drawRect(4, y + 2, this.width - 9, rowHeight - 4);
            }
        }
    }

    /** Takes raw key codes: up and down move the focus, wrapping round. */
    public final void handleKey(int keyCode) {
        int bit = GameCanvas.getInstance().mapKeyCode(keyCode);
        int count = this.texts.length;
        // The bits RaceScreen names ACCELERATE (8196) and BRAKE (16640); 262144 is SOFT_RIGHT and
        // 135200 is BOOST | SOFT_LEFT.
        if ((bit & 8196) != 0) {
            // Adding count - 1 rather than subtracting 1 keeps the remainder non-negative: focus 0
            // of 3 goes to 2.
            this.focus = (this.focus + count - 1) % count;
        } else if ((bit & 16640) != 0) {
            this.focus = (this.focus + 1) % count;
        } else if ((bit & 262144) != 0 || (bit & 135200) != 0 && this.focus == count - 1) {
            this.ready = false;
        }
    }
}
