/**
 * A creature's place in a map file: its tile column, tile row and type.
 */
public final class SpawnPoint {
    private int tileX;
    private int tileY;
    private int type;

    public SpawnPoint(int tileX, int tileY, int type) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.type = type;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getType() {
        return type;
    }
}
