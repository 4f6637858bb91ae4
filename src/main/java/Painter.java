/*
 * Thin wrapper over MIDP Graphics that takes drawing surfaces and images as Object and casts them
 * to Graphics and Image. setBounds stores the view size that the two IfVisible methods test
 * against, so it should be called before they are used. drawImageClipped picks one frame out of a
 * horizontal strip of equal-width frames by narrowing the clip, and the size getters report 0 for
 * a null image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    /**
     * View width and height set by setBounds; the visibility tests read them and treat both as 0
     * until it is called.
     */
    private int width;
    private int height;

    public final void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void drawLine(Object surface, int x1, int y1, int x2, int y2) {
        ((Graphics) surface).drawLine(x1, y1, x2, y2);
    }

    public final void setColor(Object surface, int color) {
        ((Graphics) surface).setColor(color);
    }

    public final void drawImageClipped(Object surface, Object strip, int frame, int x, int y, int tileWidth) {
        Graphics graphics = (Graphics) surface;
        Image image = (Image) strip;
        int imageHeight = image.getHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Frames sit side by side in the strip, so frame 3 with tileWidth 16 shifts the strip 48
        // pixels left and that frame's columns land inside the clip at x.
        int offset = tileWidth * frame;
        graphics.setClip(x, y, tileWidth, imageHeight);
        graphics.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
        // Puts back the clip saved above so later drawing is not confined to this one tile.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getImageWidth(Object image) {
        if (image != null) {
            return ((Image) image).getWidth();
        } else {
            return 0;
        }
    }

    public final int getImageHeight(Object image) {
        if (image != null) {
            return ((Image) image).getHeight();
        } else {
            return 0;
        }
    }

    public final void drawImageIfVisible(Object surface, Object image, int x, int y) {
        Graphics graphics = (Graphics) surface;
        if (image != null) {
            // Skips an image that lies wholly left of or above the view, or that starts past its
            // right or bottom edge; x equal to width still draws.
            if (x <= -((Image) image).getWidth() || x > this.width || y <= -((Image) image).getHeight() || y > this.height) {
                return;
            }

            graphics.drawImage((Image) image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void fillRectIfVisible(Object surface, int x, int y, int w, int h) {
        // Same test as drawImageIfVisible but using the given rectangle size; a rectangle with x
        // of -w or less is skipped.
        if (x > -w && x <= this.width && y > -h && y <= this.height) {
            ((Graphics) surface).fillRect(x, y, w, h);
        } else {
            return;
        }
    }
}
