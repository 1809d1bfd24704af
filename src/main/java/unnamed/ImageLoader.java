package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources, packed in the jar as /r/&lt;id&gt;, by number.
 */
public final class ImageLoader {

    public final InputStream openStream(int id) {
        // The leading slash makes the path absolute from the jar's root, not relative to this
        // package.
        return getClass().getResourceAsStream("/r/" + id);
    }

    /** The whole resource, or null when there is none. */
    public final byte[] readBytes(int id) {
        InputStream in = openStream(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error is treated like a missing resource.
            return null;
        }
    }

    /** The bytes of a sound, by its index in SoundIds. */
    public final byte[] readSound(int sound) {
        return readBytes(SoundIds.ids[sound]);
    }

    /** The image of a resource; art that the jar does not hold is a blank placeholder. */
    public final Image getImage(int id) {
        byte[] data = readBytes(id);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        // A 1 by 1 image whose one pixel, 0 with processAlpha true, is fully transparent.
        return Image.createRGBImage(new int[1], 1, 1, true);
    }

    /** A UTF-8 text resource. */
    public final CharBuffer getCharBuffer(int id) {
        byte[] data = readBytes(id);
        try {
            // A missing resource gives an empty buffer; UnsupportedEncodingException is an
            // IOException, so an unknown encoding does too.
            return new CharBuffer(data == null ? "" : new String(data, "UTF-8"));
        } catch (IOException e) {
            return new CharBuffer();
        }
    }
}
