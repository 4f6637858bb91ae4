/**
 * The view onto the level: its position is the view's top-left corner, in fixed point like every
 * creature's. It eases towards its targets, clamped to the map, and holds still
 * (frozen) while its player is grabbed by a teleporter, until reset() releases it; it then stays
 * locked until it has caught up with the player.
 */
public final class Camera extends Creature {
    private static boolean frozen;
    private Player target;
    private Player partner;
    private int viewWidth;
    private int viewHeight;
    /**
     * Vertical look offset in pixels, negative to look up.
     */
    private int pan;
    private boolean locked;

    public Camera(Player target, TileMap map, int viewWidth, int viewHeight) {
        this.target = target;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        setMap(map);
        applySize(viewWidth, viewHeight);
        frozen = false;
        follow();
    }

    public static boolean isFrozen() {
        return frozen;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void addTarget(Player partner) {
        this.partner = partner;
    }

    public final void setPosition(int x, int y) {
        setFixedPosition(x, y);
    }

    public final void setOverlay(AnimatedSprite sprite) {
        primarySprite = sprite;
    }

    public final void setPan(int pan) {
        this.pan = pan;
    }

    public final void lookUp() {
        pan = Math.max(pan - 8, -viewHeight / 3);
    }

    public final void lookDown() {
        pan = Math.min(pan + 8, viewHeight / 3);
    }

    public final void recenter() {
        pan -= Math.max(-8, Math.min(8, pan));
    }

    /**
     * Fixed-point x that centres the targets, clamped to the map's sides.
     */
    private int goalX() {
        int x = target.getPixelX() + target.getWidth() / 2;
        if (partner != null) {
            x = (x + partner.getPixelX() + partner.getWidth() / 2) / 2;
        }
        return Math.max(0, Math.min(x - viewWidth / 2, map.getPixelWidth() - viewWidth)) << 8;
    }

    /**
     * Fixed-point y that centres the player, clamped to the map's top and bottom, plus the look
     * offset, which may show the gap above or the band below the map.
     */
    private int goalY() {
        int y = target.getPixelY() + target.getHeight() / 2 - viewHeight / 2;
        return Math.max(0, Math.min(y, map.getPixelHeight() - viewHeight)) + pan << 8;
    }

    public final void follow() {
        setFixedPosition(goalX(), goalY());
    }

    /**
     * The part of a distance closed in one step: step / 250 of it, all of it once under a pixel.
     */
    private static int ease(int distance, int step) {
        return Math.abs(distance) < 256 ? distance : distance * step / 250;
    }

    /**
     * Closes the distance to the goal by delta / 250 of it each step.
     */
    public final void act(int delta) {
        if (target.isGrabbed()) {
            setState(5);
        }
        frozen = getState() == 5;
        if (frozen) {
            locked = true;
            return;
        }
        int dx = goalX() - getFixedX();
        int dy = goalY() - getFixedY();
        int step = Math.min(delta, 250);
        setFixedPosition(getFixedX() + ease(dx, step), getFixedY() + ease(dy, step));
        if (Math.abs(dx) < map.getTileWidth() << 8 && Math.abs(dy) < map.getTileHeight() << 8) {
            locked = false;
        }
    }
}
