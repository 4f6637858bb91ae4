import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images by resource path, loaded once and kept until unload.
 */
public final class Assets {
    private static Hashtable images = new Hashtable();

    /**
     * Returns null when the resource is missing or is no image.
     */
    public static Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    public static Image createImage(String name, byte[] data) {
        Image image = Image.createImage(data, 0, data.length);
        images.put(name, image);
        return image;
    }

    public static void unload(String path) {
        images.remove(path);
    }
}
