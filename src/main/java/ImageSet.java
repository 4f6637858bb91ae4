/*
 * Loads a numbered set of frame images from one packed resource and draws them by index. The
 * constructor takes the byte blocks from ResourceReader.readBlocks, builds one Image per block,
 * and takes the cell size from frame 0. draw uses those frames when the array exists; without it,
 * draw cuts a cell from the tileImage grid instead. setClip and restoreClip share one saved
 * rectangle, so they must be called in pairs and cannot nest. drawBorder outlines a single cell in
 * white.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    /**
     * Only read on the grid path; nothing in this class assigns it.
     */
    Image tileImage;
    int frameWidth;
    int frameHeight;
    /**
     * The saved clip holds one level only, so a second setClip before restoreClip overwrites it.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private int columns;
    private Image[] frames;
    /**
     * True after a missing resource or any frame that threw while being built.
     */
    private boolean failed = false;

    public ImageSet(final String name) {
        byte[][] data;
        // With no data, frames stays null. getFrameCount then returns 0, and draw takes the grid
        // path.
        if ((data = ResourceReader.readBlocks(name)) == null) {
            this.failed = true;
            return;
        }
        final int length = data.length;
        this.frames = new Image[length];

        for (int i = 0; i < length; ++i) {
        	 String fileName;
            try {
                // Frame files are numbered with two digits
                if (i < 10) {
                    // For example, frame 3 becomes name + "03.png" and frame 12 becomes name +
                    // "12.png".
                    fileName = name + "0" + i + ".png";
                } else {
                    fileName = name + i + ".png";
                }
                // A frame that fails to build stays null, and isLoaded() is false.
                this.frames[i] = Assets.createImage(fileName, data[i]);
            } catch (Exception ex) {
                // The loop keeps going after a failure, so later frames still load.
                this.failed = true;
            }
        }

        // The cell size comes from the first frame only; it stays 0 when that frame is null.
        if (this.frames[0] != null) {
            this.frameWidth = this.frames[0].getWidth();
            this.frameHeight = this.frames[0].getHeight();
        }
    }

    public final int getFrameCount() {
        return this.frames == null ? 0 : this.frames.length;
    }

    public final boolean isLoaded() {
        return !this.failed;
    }

    /**
     * Remembers the current clip before narrowing it, so restoreClip can put it back.
     */
    public final void setClip(final Object surface, final int x, final int y, final int width, final int height) {
        final Graphics graphics = (Graphics) surface;
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    public final void restoreClip(final Object surface) {
        ((Graphics) surface).setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * A non-null frames array always wins, even if some of its entries are null.
     */
    public final void draw(final Object surface, final int frame, final int x, final int y) {
        if (this.frames != null) {
            drawFrame(surface, frame, x, y);
            return;
        }
        drawTile(surface, frame, x, y);
    }

    /**
     * frame must be a valid index whose image is non-null.
     */
    private void drawFrame(final Object surface, final int frame, final int x, final int y) {
        ((Graphics) surface).drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTile(final Object surface, final int frame, final int x, final int y) {
        final Graphics graphics = (Graphics) surface;
        if (this.tileImage == null) {
            return;
        }
        // Columns are recomputed on every draw, and frameWidth must be nonzero. A 64-pixel-wide
        // image with 16-pixel cells gives 4 columns, so frame 6 sits at column 2, row 1: srcX 32,
        // srcY frameHeight.
        this.columns = this.tileImage.getWidth() / this.frameWidth;
        final int srcX = frame % this.columns * this.frameWidth;
        final int srcY = frame / this.columns * this.frameHeight;
        // The whole image is shifted up and left by the cell's offset, so the chosen cell lands at
        // (x, y).
        final int drawX = x - srcX;
        final int drawY = y - srcY;
        // Only one cell shows through; the clip is left at this cell after the call returns.
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        graphics.drawImage(this.tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * sides is a bit mask: 1 top, 2 left, 4 bottom, 8 right. For example, 5 draws the top and
     * bottom edges. Each line spans frameWidth + 1 or frameHeight + 1 pixels, because drawLine
     * includes both end points.
     */
    public final void drawBorder(final Object surface, final int sides, final int x, final int y) {
        final Graphics graphics = (Graphics) surface;
        graphics.setColor(0xFFFFFF);
        if ((sides & 0x1) != 0x0) {
            graphics.drawLine(x, y, x + this.frameWidth, y);
        }
        if ((sides & 0x2) != 0x0) {
            graphics.drawLine(x, y, x, y + this.frameHeight);
        }
        if ((sides & 0x4) != 0x0) {
            graphics.drawLine(x, y + this.frameHeight, x + this.frameWidth, y + this.frameHeight);
        }
        if ((sides & 0x8) != 0x0) {
            graphics.drawLine(x + this.frameWidth, y, x + this.frameWidth, y + this.frameHeight);
        }
    }
}
