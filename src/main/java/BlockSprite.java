/**
 * An AnimatedSprite subclass whose advanceFrame override has an empty body.
 */
public final class BlockSprite extends AnimatedSprite {
   public BlockSprite(String path, int width, int height) {
      super(path, width, height);
   }

   public final void advanceFrame() {
   }
}
