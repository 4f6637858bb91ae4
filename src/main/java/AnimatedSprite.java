import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A creature's animated sprite: a strip of frames cut from one image, drawn mirrored when its
 * owner faces left (facing 1). Without an image it is a placeholder that draws only an outline
 * of its owner, and only while debugDraw is set.
 */
public class AnimatedSprite {
    public static boolean debugDraw = false;
    public static boolean showPlaceholder = true;
    Sprite sprite;
    int tickCount;
    int frameDelay = 2;
    int frameIndex;

    public AnimatedSprite() {
    }

    public AnimatedSprite(String path) {
        Image image = Assets.loadImage(path);
        if (image != null) {
            init(image, image.getWidth(), image.getHeight());
        }
    }

    public AnimatedSprite(String path, int frameWidth, int frameHeight) {
        Image image = Assets.loadImage(path);
        if (image != null) {
            init(image, frameWidth, frameHeight);
        }
    }

    /**
     * The reference pixel is the top centre of a frame, so mirroring keeps the frame in place.
     */
    private void init(Image image, int frameWidth, int frameHeight) {
        sprite = new Sprite(image, frameWidth, frameHeight);
        sprite.defineReferencePixel(frameWidth / 2, 0);
    }

    public final int getFrameWidth() {
        return sprite == null ? 0 : sprite.getWidth();
    }

    public final int getFrameHeight() {
        return sprite == null ? 0 : sprite.getHeight();
    }

    public final int getHeight() {
        return getFrameHeight();
    }

    private int getFrameCount() {
        return sprite == null ? 1 : sprite.getRawFrameCount();
    }

    public final int currentFrame() {
        return frameIndex % getFrameCount();
    }

    /**
     * Every frameDelay ticks the next frame, wrapping at the last one.
     */
    public void advanceFrame() {
        if (++tickCount % frameDelay == 0) {
            frameIndex = (frameIndex + 1) % getFrameCount();
        }
    }

    public final void nextFrame() {
        advanceFrame();
    }

    public final void setFrame(int frame) {
        frameIndex = frame;
    }

    /**
     * Stops on the last frame, as a bumped block shows it until it is reset to frame 0.
     */
    public final void stop() {
        frameIndex = getFrameCount() - 1;
    }

    public final void draw(Object graphics, Object owner, int x, int y) {
        paint(graphics, owner, x, y);
    }

    public void paint(Object graphics, Object owner, int x, int y) {
        if (sprite != null) {
            sprite.setFrame(currentFrame());
            drawSprite(graphics, owner, sprite, x + sprite.getWidth() / 2, y);
        }
        if (debugDraw) {
            Creature creature = (Creature) owner;
            Graphics g = (Graphics) graphics;
            g.setColor(0xff00ff);
            g.drawRect(x, y, creature.getWidth(), creature.getHeight());
        }
    }

    /**
     * Places the sprite's reference pixel at x, y, mirrored about it when the owner faces 1.
     */
    public static void drawSprite(Object graphics, Object owner, Sprite sprite, int x, int y) {
        sprite.setTransform(((Creature) owner).getFacing() == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        sprite.setRefPixelPosition(x, y);
        sprite.paint((Graphics) graphics);
    }
}
