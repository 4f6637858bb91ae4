import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private int width;
    private int height;

    public final void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void drawLine(Object o, int x1, int y1, int x2, int y2) {
        ((Graphics) o).drawLine(x1, y1, x2, y2);
    }

    public final void setColor(Object o, int color) {
        ((Graphics) o).setColor(color);
    }

    /**
     * The image is a horizontal strip of tileWidth-wide frames; the clip exposes one frame and the
     * image shifts left by tileWidth * frame, e.g. frame 2 at width 16 draws at x - 32.
     */
    public final void drawImageClipped(Object o, Object o1, int frame, int x, int y, int tileWidth) {
        Graphics graphics = (Graphics) o;
        Image image = (Image) o1;
        int imageHeight = image.getHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int offset = tileWidth * frame;
        graphics.setClip(x, y, tileWidth, imageHeight);
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, x - offset, y, 20);
        // Restores the caller's clip so later drawing is not confined to this frame.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getImageWidth(Object o) {
        if (o != null) {
            return ((Image) o).getWidth();
        } else {
            return 0;
        }
    }

    public final int getImageHeight(Object o) {
        if (o != null) {
            return ((Image) o).getHeight();
        } else {
            return 0;
        }
    }

    public final void drawImageIfVisible(Object o, Object o1, int x, int y) {
        Graphics graphics = (Graphics) o;
        if (o1 != null) {
            // Skips images wholly outside the bounds from setBounds; a null image draws nothing.
            if (x <= -((Image) o1).getWidth() || x > this.width || y <= -((Image) o1).getHeight() || y > this.height) {
                return;
            }

            graphics.drawImage((Image) o1, x, y, 20);
        }
    }

    public final void fillRectIfVisible(Object o, int x, int y, int w, int h) {
        if (x > -w && x <= this.width && y > -h && y <= this.height) {
            ((Graphics) o).fillRect(x, y, w, h);
        } else {
            return;
        }
    }
}
