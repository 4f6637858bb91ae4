/**
 * An AnimatedSprite whose advanceFrame override leaves the frame untouched.
 */
public final class SimpleItem extends AnimatedSprite {
    public SimpleItem(final String resourceName, final int width, final int height) {
        super(resourceName, width, height);
    }

    public final void advanceFrame() {
    }
}
