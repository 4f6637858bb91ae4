import java.io.InputStream;
import java.util.Vector;

/**
 * A grid of tile values with the level's spawn points, platforms and objects. Value 0 is empty
 * and every other value is solid, as is the inside of an object; left, right and below the map
 * count as solid, above it as empty. Methods taking x, y take pixels.
 */
public final class TileMap {
    /**
     * Distance reported where nothing solid lies ahead.
     */
    private static final int FAR = 9999;
    private int[][] tiles = new int[0][0];
    private int tileWidth = 16;
    private int tileHeight = 16;
    private SpawnPoint[] spawnPoints;
    private Vector platforms = new Vector();
    private Vector objects = new Vector();
    private Creature platform;

    /**
     * A map file is ASCII decimal integers split by any white space: columns, rows, tile width,
     * tile height; then rows * columns tile values, row by row from the top; then the spawn count
     * and for each spawn point its tile column, tile row and creature type.
     */
    public static TileMap load(InputStream stream) throws Exception {
        TileMap map = new TileMap();
        int columns = readInt(stream);
        int[][] tiles = new int[readInt(stream)][columns];
        map.setTileWidth(readInt(stream));
        map.setTileHeight(readInt(stream));
        for (int row = 0; row < tiles.length; ++row) {
            for (int column = 0; column < columns; ++column) {
                tiles[row][column] = readInt(stream);
            }
        }
        map.setTiles(tiles);
        map.spawnPoints = new SpawnPoint[readInt(stream)];
        for (int i = 0; i < map.spawnPoints.length; ++i) {
            map.spawnPoints[i] = new SpawnPoint(readInt(stream), readInt(stream), readInt(stream));
        }
        stream.close();
        return map;
    }

    private static int readInt(InputStream stream) throws Exception {
        int c = stream.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = stream.read();
        }
        if (c < '0' || c > '9') {
            throw new Exception("bad map");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = stream.read();
        }
        return value;
    }

    public final void setTiles(int[][] tiles) {
        this.tiles = tiles;
    }

    public final int getTileWidth() {
        return tileWidth;
    }

    public final void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public final int getTileHeight() {
        return tileHeight;
    }

    public final void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }

    public final int getTileSize() {
        return tileWidth;
    }

    private int getColumns() {
        return tiles.length == 0 ? 0 : tiles[0].length;
    }

    private int getRows() {
        return tiles.length;
    }

    public final int getPixelWidth() {
        return getColumns() * tileWidth;
    }

    public final int getPixelHeight() {
        return getRows() * tileHeight;
    }

    public final int getWidth() {
        return getPixelWidth();
    }

    public final int getHeight() {
        return getPixelHeight();
    }

    /**
     * The value at a tile column and row; 1 beside and below the map, 0 above it.
     */
    private int getCell(int column, int row) {
        if (column < 0 || column >= getColumns() || row >= getRows()) {
            return 1;
        }
        if (row < 0) {
            return 0;
        }
        return tiles[row][column];
    }

    public final int getTile(int x, int y) {
        return getCell(floorDiv(x, tileWidth), floorDiv(y, tileHeight));
    }

    public final void setTile(int x, int y, int value) {
        tiles[y / tileHeight][x / tileWidth] = value;
    }

    private static int floorDiv(int value, int size) {
        return value >= 0 ? value / size : (value + 1) / size - 1;
    }

    public final boolean isSolid(int x, int y) {
        return isSolidCell(floorDiv(x, tileWidth), floorDiv(y, tileHeight));
    }

    /**
     * A cell is solid when its value is not 0 or an object holds the cell's centre.
     */
    private boolean isSolidCell(int column, int row) {
        for (int i = 0; i < objects.size(); ++i) {
            if (((Creature) objects.elementAt(i)).containsPoint(column * tileWidth + tileWidth / 2, row * tileHeight + tileHeight / 2)) {
                return true;
            }
        }
        return getCell(column, row) != 0;
    }

    public final int distanceDown(int x, int y) {
        if (isSolid(x, y)) {
            return 0;
        }
        int column = floorDiv(x, tileWidth);
        int row = floorDiv(y, tileHeight) + 1;
        while (!isSolidCell(column, row)) {
            ++row;
        }
        return row * tileHeight - y;
    }

    public final int distanceUp(int x, int y) {
        if (isSolid(x, y)) {
            return 0;
        }
        int column = floorDiv(x, tileWidth);
        for (int row = floorDiv(y, tileHeight) - 1; row >= 0; --row) {
            if (isSolidCell(column, row)) {
                return y - (row + 1) * tileHeight;
            }
        }
        return FAR;
    }

    public final int distanceRight(int x, int y) {
        if (isSolid(x, y)) {
            return 0;
        }
        int row = floorDiv(y, tileHeight);
        int column = floorDiv(x, tileWidth) + 1;
        while (!isSolidCell(column, row)) {
            ++column;
        }
        return column * tileWidth - x;
    }

    public final int distanceLeft(int x, int y) {
        if (isSolid(x, y)) {
            return 0;
        }
        int row = floorDiv(y, tileHeight);
        int column = floorDiv(x, tileWidth) - 1;
        while (!isSolidCell(column, row)) {
            --column;
        }
        return x - (column + 1) * tileWidth;
    }

    /**
     * Pixels from the bottom of the map up to the top of the first solid tile at x.
     */
    public final int getGroundHeight(int x) {
        int column = floorDiv(x, tileWidth);
        int row = 0;
        while (row < getRows() && !isSolidCell(column, row)) {
            ++row;
        }
        return getPixelHeight() - row * tileHeight;
    }

    /**
     * A fixed-point x to respawn at after a fall: the first column from savedX, stepping in
     * direction, that has ground to land on.
     */
    public final int getRespawnX(int savedX, int direction) {
        int column = floorDiv(savedX >> 8, tileWidth);
        while (column > 0 && column < getColumns() - 1 && getGroundHeight(column * tileWidth) == 0) {
            column += direction;
        }
        return column * tileWidth << 8;
    }

    public final SpawnPoint[] getSpawnPoints() {
        return spawnPoints;
    }

    public final void addPlatform(Creature creature) {
        platforms.addElement(creature);
    }

    public final void addObject(Creature creature) {
        objects.addElement(creature);
    }

    /**
     * Distance down from x, y to the nearest platform below it, FAR when none; getPlatform then
     * returns that platform.
     */
    public final int platformDistance(int x, int y) {
        int nearest = FAR;
        platform = null;
        for (int i = 0; i < platforms.size(); ++i) {
            Creature candidate = (Creature) platforms.elementAt(i);
            int distance = candidate.getFloorDistance(x, y);
            if (distance < nearest) {
                nearest = distance;
                platform = candidate;
            }
        }
        return nearest;
    }

    public final Creature getPlatform() {
        return platform;
    }
}
