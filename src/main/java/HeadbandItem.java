/*
 * An AnimatedSprite that steps through four frames on a tick counter. Its paint method also
 * overlays a separate headband image while its owning Player is invulnerable. The headband's
 * position follows the base frame: each frame index selects an offset pair, and the horizontal
 * offset is mirrored when the owner faces away from direction 0.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HeadbandItem extends AnimatedSprite {
    /**
     * Stays null when the image fails to load, and paint then skips the overlay.
     */
    Sprite headband = loadHeadband("/headband.png");
    /**
     * One {dx, dy} pair per frame, looked up by currentFrame(), so that method must return 0 to
     * 15.
     */
    public static int[][] offsets = {{0, 0}, {0, 0}, {0, 0}, {1, 1}, {2, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {-1, -2}, {0, -2}, {-2, 0}, {1, -2}, {2, -2}, {0, 1}, {0, 0}};

    public HeadbandItem(final String resourceName, final int width, final int height) {
        super(resourceName, width, height);
    }

    private static Sprite loadHeadband(final String path) {
        final Image image;
        if ((image = Assets.loadImage(path)) != null) {
            final Sprite sprite = new Sprite(image, image.getWidth(), image.getHeight());
            // The reference pixel is the centre of the top edge, not the corner.
            sprite.defineReferencePixel(image.getWidth() / 2, 0);
            return sprite;
        }
        return null;
    }

    public final void advanceFrame() {
        // frameIndex advances once per frameDelay ticks, so a frameDelay of 3 steps on ticks 3, 6
        // and 9; frameDelay must be nonzero, or the modulo throws ArithmeticException.
        if (++tickCount % frameDelay == 0) {
            ++frameIndex;
        }
        // Wraps to 0 to 3, so frame 3 followed by a step gives 0.
        frameIndex %= 4;
    }

    public final void paint(final Object graphics, final Object owner, final int x, final int y) {
        // The body is painted first, so the headband lands on top of it.
        super.paint(graphics, owner, x, y);
        final Creature creature = (Player) owner;
        final int facing = creature.getFacing();
        final int frame = currentFrame();
        // Mirror the horizontal offset when facing the other way
        final int offsetX = (facing == 0) ? HeadbandItem.offsets[frame][0] : (-HeadbandItem.offsets[frame][0] + 2);
        // The owner must be a Player, because of the cast. The headband is drawn only while
        // invulnerable.
        if (creature.isInvulnerable() && headband != null) {
            // Anchored 11 right and 7 down from the sprite origin. For frame 9, offsets {-1, -2}
            // facing 0 give (x + 10, y + 5); facing otherwise gives (x + 14, y + 5).
            AnimatedSprite.drawSprite(graphics, owner, headband, x + 11 + offsetX, y + 7 + HeadbandItem.offsets[frame][1]);
        }
    }
}
