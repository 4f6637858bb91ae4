/**
 * A tile map drawn through its tile set into a view of width by height pixels placed at offsetX,
 * offsetY on the screen. Columns repeat sideways, so a narrow backdrop or sky fills any scroll.
 */
public final class TileLayer {
    private TileMap map;
    private ImageSet tiles;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;

    public TileLayer(TileMap map, ImageSet tiles, int width, int height, int offsetX, int offsetY) {
        this.map = map;
        this.tiles = tiles;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final TileMap getTileMap() {
        return map;
    }

    public final void setTileMap(TileMap map) {
        this.map = map;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * Draws the tiles in view with the map's scrollX, scrollY pixel at the view's corner. Value 0
     * and values without an image draw nothing.
     */
    public final void draw(Object graphics, int scrollX, int scrollY) {
        int tileWidth = map.getTileWidth();
        int tileHeight = map.getTileHeight();
        int mapWidth = map.getPixelWidth();
        if (mapWidth == 0) {
            return;
        }
        int firstX = scrollX - (scrollX % tileWidth + tileWidth) % tileWidth;
        int firstY = Math.max(0, scrollY - scrollY % tileHeight);
        for (int y = firstY; y < scrollY + height && y < map.getPixelHeight(); y += tileHeight) {
            for (int x = firstX; x < scrollX + width; x += tileWidth) {
                int tile = map.getTile((x % mapWidth + mapWidth) % mapWidth, y);
                if (tile > 0 && tile < tiles.getFrameCount()) {
                    tiles.draw(graphics, tile, offsetX + x - scrollX, offsetY + y - scrollY);
                }
            }
        }
    }
}
