/*
 * Cuts one loaded image into fixed-size frames with a MIDP Sprite, then paints whichever frame the
 * caller picks at a given position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class FrameSprite {
    Sprite sprite;

    public FrameSprite(String resourceName, int frameWidth, int frameHeight) {
        this.sprite = new Sprite(Assets.loadImage(resourceName), frameWidth, frameHeight);
        // Putting the reference pixel at the top-left means the position given to setPosition is
        // the corner where the frame is drawn.
        this.sprite.defineReferencePixel(0, 0);
    }

    //Cantidad de frames
    public final int getFrameCount() {
        // Counts every frame cut from the image, not a custom frame sequence.
        return this.sprite.getRawFrameCount();
    }

    /**
     * surface must be an lcdui Graphics; the cast throws otherwise. frameIndex must be below
     * getFrameCount().
     */
    public final void draw(Object surface, int x, int y, int frameIndex) {
        this.sprite.setFrame(frameIndex);
        this.sprite.setPosition(x, y);
        this.sprite.paint((Graphics) surface);
    }
}
