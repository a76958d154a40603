import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Loads images and frame sheets from the suite's jar. */
final class ImageLoader {

    // class whose loader finds the suite's resources
    static Class owner;

    static Image load(String path) {
        try {
            // Any failure, including a missing file, becomes a RuntimeException naming the path,
            // so no caller receives a null image.
            return Image.createImage(owner.getResourceAsStream(BundleManager.rewriteResource1(path)));
        } catch (Exception e) {
            throw new RuntimeException("cannot load " + path);
        }
    }

    /** A sheet of cols by rows frames of equal size. */
    static Sprite load(String path, int cols, int rows) {
        Image image = load(path);
        // The width must be a multiple of cols and the height of rows, or Sprite throws
        // IllegalArgumentException. For example, 60 pixels over 6 columns gives 10-pixel frames.
        return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
    }
}
