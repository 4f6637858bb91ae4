/**
 * The player's gel shots: each flies straight in the direction its shooter faced until it hits a
 * wall, a shootable creature or has flown RANGE pixels.
 */
public final class Shots {
    private static final int MAX_SHOTS = 4;
    private static final int RANGE = 160;
    /**
     * 256 pixels per second in fixed point.
     */
    private static final int SPEED = 256 << 8;
    private static FrameSprite sprite;
    private static TileMap map;
    private static int[] shotX = new int[MAX_SHOTS];
    private static int[] shotY = new int[MAX_SHOTS];
    private static int[] speedX = new int[MAX_SHOTS];
    private static int[] travelled = new int[MAX_SHOTS];
    private static boolean[] flying = new boolean[MAX_SHOTS];

    public static void init(FrameSprite frames, TileMap tileMap) {
        sprite = frames;
        map = tileMap;
        for (int i = 0; i < MAX_SHOTS; ++i) {
            flying[i] = false;
        }
    }

    /**
     * Fires from the shooter's middle while gel lasts and a shot is free.
     */
    public static void spawn(Creature shooter) {
        if (GameState.gelCount <= 0) {
            SoundManager.playGooEmpty();
            return;
        }
        for (int i = 0; i < MAX_SHOTS; ++i) {
            if (!flying[i]) {
                --GameState.gelCount;
                flying[i] = true;
                travelled[i] = 0;
                speedX[i] = shooter.getFacing() == 1 ? -SPEED : SPEED;
                shotX[i] = shooter.getFixedX() + (shooter.getWidth() / 2 << 8);
                shotY[i] = shooter.getFixedY() + (shooter.getHeight() / 2 << 8);
                SoundManager.playGoo();
                return;
            }
        }
    }

    public static void update(int delta) {
        for (int i = 0; i < MAX_SHOTS; ++i) {
            if (flying[i]) {
                int step = speedX[i] * delta / 1000;
                shotX[i] += step;
                travelled[i] += Math.abs(step);
                if (travelled[i] > RANGE << 8 || map.isSolid(shotX[i] >> 8, shotY[i] >> 8)) {
                    flying[i] = false;
                }
            }
        }
    }

    /**
     * A flying shot that overlaps a shootable creature hits it and ends.
     */
    public static void checkHit(Creature creature) {
        if (!creature.isShootable()) {
            return;
        }
        for (int i = 0; i < MAX_SHOTS; ++i) {
            if (flying[i] && creature.overlapsRect(shotX[i] >> 8, shotY[i] >> 8, sprite.sprite.getWidth(), sprite.sprite.getHeight())) {
                flying[i] = false;
                creature.takeHit();
            }
        }
    }

    public static void draw(Object graphics, int cameraX, int cameraY) {
        for (int i = 0; i < MAX_SHOTS; ++i) {
            if (flying[i]) {
                sprite.draw(graphics, (shotX[i] >> 8) - cameraX, (shotY[i] >> 8) - cameraY, (travelled[i] >> 12) % sprite.getFrameCount());
            }
        }
    }
}
