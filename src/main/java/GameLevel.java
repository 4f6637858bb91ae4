/**
 * Builds and runs one play level. loadLevel reads three tile maps for a stage index (foreground,
 * sky and background) and constructs the level, whose constructor calls initLevel to place the
 * player, camera, spawned creatures and HUD layout. On each step the host calls update, which
 * applies the stored input code, steps the player, partner, nearby creatures, shots and camera,
 * then render draws the backdrop layers, foreground, creatures, player and HUD back to front.
 * Positions and speeds are passed shifted left by 8. View and level sizes are static, so they are
 * shared by every instance and rewritten by each initLevel. enterChaseStage later swaps in a blank
 * map with a self-running partner and bees.
 */
public final class GameLevel {
    /**
     * These statics are rewritten by each initLevel, which sets the view size equal to the
     * foreground layer's size; createBlankTileMap, isNearby and render all read them.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int levelWidth = 0;
    private static int levelHeight = 0;
    /**
     * Run speed in the same shifted-by-8 units as positions: 200 << 8 = 51200. It is the player's
     * run limit and the demo and partner walkers' speed, and half of it drives the chase-stage
     * partner.
     */
    private static int moveSpeed = 200 << 8;
    private Camera camera;
    private Player player;
    /**
     * Null until respawnPlayer or enterChaseStage creates a second walker; update and render skip
     * it while null.
     */
    private Player partner;
    private AnimatedSprite cameraOverlay = new AnimatedSprite();
    private AnimatedSprite playerSprite = new HeadbandItem("/johnny_all.png", 34, 37);
    /**
     * Handed to the player as its secondary sprite; nothing in this class assigns it, so it stays
     * null.
     */
    private AnimatedSprite playerSpriteAlt = null;
    private Painter painter;
    /**
     * Index 0 is the foreground, 1 the sky and 2 the background; slots 1 and 2 are null when their
     * tileset failed to load, and enterChaseStage keeps only slot 0.
     */
    public TileLayer[] layers;
    private TileLayer currentLayer;
    /**
     * Holds one creature per spawn point plus the end-of-level marker in the last slot, or the
     * three bees after enterChaseStage; update steps and render draws every entry, so no slot may
     * be null.
     */
    Creature[] sprites;
    /**
     * Strip of digit glyphs, each 6 pixels wide, picked by index through drawImageClipped; initHud
     * loads it again.
     */
    Object numsImage = Assets.loadImage("/nums.png");
    /**
     * In demo mode the player walks on its own, update skips input and render skips the HUD.
     */
    boolean isDemo = true;
    /**
     * Set only by enterChaseStage; it makes isNearby count every creature as nearby and turns the
     * plain backdrop black.
     */
    boolean scrollLocked = false;
    /**
     * Sky drift in the camera's fixed-X units; update adds delta * scrollRate / 1000 on each step
     * and render adds it to the camera position before scrolling the sky.
     */
    int scrollAccum = 0;
    int scrollRate = 128 << 8;
    /**
     * Sum of update deltas since resetCounters; drawHud shows the heart-total banner while it is
     * below 4000.
     */
    int elapsedTime;
    /**
     * Rebuilt on each update as the number of shootable creatures inside the camera's horizontal
     * and vertical range.
     */
    int activeSpriteCount;
    /**
     * Indexed by world (level / 5): foreground tileset first, then background tileset.
     */
    static String[][] tileFiles = {
            {"/Tiles1.bin", "/bk1.bin"},
            {"/Tiles2.bin", "/bk2.bin"}
    };
    /**
     * Indexed by level 0 to 9: foreground map first, then background map; levels 0 to 4 share
     * /b11.fmp and levels 5 to 9 share /b21.fmp.
     */
    static String[][] stageFiles = {
            {"/t11.fmp", "/b11.fmp"}, {"/t12.fmp", "/b11.fmp"},
            {"/t13.fmp", "/b11.fmp"}, {"/t14.fmp", "/b11.fmp"},
            {"/t15.fmp", "/b11.fmp"}, {"/t21.fmp", "/b21.fmp"},
            {"/t22.fmp", "/b21.fmp"}, {"/t23.fmp", "/b21.fmp"},
            {"/t24.fmp", "/b21.fmp"}, {"/t25.fmp", "/b21.fmp"}
    };
    /**
     * Action code that applyInput receives each update outside demo mode. The setInput methods set
     * it, and clearInput sets it to -1.
     */
    int inputState;
    private Object background;
    Object heartImage;
    Object gelImage;
    Object livesImage;
    Object karateImage;
    /**
     * Sizes and positions measured by initHud through the painter; hudOffset and drawHud use them
     * to lay out the HUD rows and the centred karate display.
     */
    private int heartWidth;
    private int gelWidth;
    private int livesWidth;
    private int karateWidth;
    private int karateHeight;
    private int hudBaseY;
    private int livesHeight;
    private int heartHeight;
    private int hudNumberX;
    private int karateX;
    private int karateY;
    int frameCount;

    /**
     * Copies the layer's size and offsets into the statics, measures the HUD, creates the player,
     * camera, creatures and shots, and zeroes the counters. painter and isDemo must already be
     * set, because initHud measures through the painter and isDemo picks the player kind.
     */
    private void initLevel(TileLayer layer) {
        AnimatedSprite.debugDraw = AppConfig.debugMode;
        this.currentLayer = layer;
        TileMap map = this.currentLayer.getTileMap();
        int tileWidth = map.getTileWidth();
        int tileHeight = map.getTileHeight();
        levelWidth = this.currentLayer.getWidth();
        levelHeight = this.currentLayer.getHeight();
        offsetX = this.currentLayer.getOffsetX();
        offsetY = this.currentLayer.getOffsetY();
        // The view size is the layer's own size, so rendering fills exactly the area the layer was
        // created for.
        viewWidth = levelWidth;
        viewHeight = levelHeight;
        this.initHud(viewWidth, viewHeight);
        if (this.isDemo) {
            // The demo player has no sprite and patrols at moveSpeed with collisions off.
            this.player = new Player(null, this.currentLayer.getTileMap());
            this.player.startPatrol();
            this.player.setSpeedX(moveSpeed);
            this.player.setLimit(moveSpeed);
            this.player.setNoCollide(true);
        } else {
            this.player = new Player(this.playerSprite, this.currentLayer.getTileMap());
            this.player.setSecondarySprite(this.playerSpriteAlt);
        }

        // Start position in shifted-by-8 units, four tiles in and one tile down: with 16-pixel
        // tiles, x = 64 << 8 = 16384 and y = 16 << 8 = 4096.
        this.player.moveTo(tileWidth << 8 << 2, tileHeight << 8);
        // The camera must exist before the spawn loop, because spawnSprite hands it to linked
        // creatures.
        this.camera = new Camera(this.player, this.currentLayer.getTileMap(), levelWidth, levelHeight);
        this.camera.setOverlay(this.cameraOverlay);
        // Called before spawning, since spawnSprite increments GameState.enemyCount and heartTotal
        // for each enemy and heart it places.
        GameState.clearLevelCounts();
        SpawnPoint[] spawnPoints;
        if ((spawnPoints = map.getSpawnPoints()) != null) {
            // one extra slot for the end-of-level marker
            this.sprites = new Creature[spawnPoints.length + 1];
            Creature.clearRightmost();

            for (int index = 0; index < spawnPoints.length; ++index) {
                // Spawn points hold tile coordinates, which are converted to pixels here;
                // spawnSprite then shifts them by 8.
                this.spawnSprite(index, map, spawnPoints[index].getTileX() * tileWidth, spawnPoints[index].getTileY() * tileHeight, spawnPoints[index].getType());
            }

            // The marker fills the extra slot, so its index equals the number of spawn points.
            this.sprites[spawnPoints.length] = Creature.createType3Aligned(new AnimatedSprite("/eol.png"), map, this.player);
        }

        this.partner = null;
        // The player receives the same array reference that the level updates and draws.
        this.player.setChildren(this.sprites);
        Shots.init(new FrameSprite("/shoot_all.png", 7, 4), map);
        // Runs last, so elapsedTime and the sky drift start at zero when the level begins.
        this.resetCounters();
    }

    /**
     * Loads the three layers for a stage and builds the level; world = level / 5, so level 7 reads
     * stageFiles[7] and tileFiles[1]. Any exception is swallowed and null is returned. That
     * includes a level outside 0 to 9, and a null layer 0, which makes initLevel dereference null.
     */
    public static GameLevel loadLevel(Painter painter, int level, int width, int height, boolean isDemo) {
        int world = level / 5;
        TileLayer[] loadedLayers = new TileLayer[3];
        // Used only for its Class, whose getResourceAsStream resolves the absolute paths from the
        // classpath root.
        Object resourceOwner = new Object();

        try {
            for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
                // Layer 0 uses the stage's foreground map, layer 1 the shared sky map and layer 2
                // the stage's background map.
                String mapPath = layerIndex == 1 ? "/sky.fmp" : (layerIndex == 0 ? stageFiles[level][0] : stageFiles[level][1]);
                TileMap map = TileMap.load(resourceOwner.getClass().getResourceAsStream(mapPath));
                if (layerIndex == 0) {
                    // Foreground tiles are forced to 16 by 16 whatever the file says, while sky
                    // and background tile sizes are halved, so 32 becomes 16.
                    map.setTileWidth(16);
                    map.setTileHeight(16);
                } else {
                    map.setTileWidth(map.getTileWidth() / 2);
                    map.setTileHeight(map.getTileHeight() / 2);
                }

                String tilesPath = layerIndex == 1 ? "/sky.bin" : (layerIndex == 0 ? tileFiles[world][0] : tileFiles[world][1]);
                ImageSet tiles;
                // A tileset that fails to load leaves that layer null; render skips null sky and
                // background layers.
                if ((tiles = new ImageSet(tilesPath)).isLoaded()) {
                    loadedLayers[layerIndex] = new TileLayer(map, tiles, width, height, 0, 0);
                } else {
                    loadedLayers[layerIndex] = null;
                }
            }

            return new GameLevel(loadedLayers, painter, isDemo);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Spawns a second walker without a sprite at the player's position, heading left at moveSpeed
     * with collisions off, and adds it to the camera's targets.
     */
    private void spawnPartner() {
        this.partner = new Player(null, this.currentLayer.getTileMap());
        this.partner.spawnAt(this.player.getFixedX(), this.player.getFixedY());
        this.partner.setSpeedX(-moveSpeed);
        this.partner.setNoCollide(true);
        this.camera.addTarget(this.partner);
    }

    /**
     * Builds a map three view widths wide and tall enough to cover the view, with every cell set
     * to 63. Rows round up: a 208-pixel height with 16-pixel tiles gives (208 + 15) / 16 = 13
     * rows, and a 176-pixel width gives 176 * 3 / 16 = 33 columns. It reads the static level size,
     * so initLevel must have run first.
     */
    private static TileMap createBlankTileMap(int tileWidth, int tileHeight) {
        TileMap map = new TileMap();
        map.setTileHeight(tileHeight);
        map.setTileWidth(tileWidth);
        int columns = levelWidth * 3 / tileWidth;
        int rows = (levelHeight + tileHeight - 1) / tileHeight;
        int[][] tiles = new int[rows][columns];
        map.setTiles(tiles);

        for (int row = 0; row < tiles.length; ++row) {
            for (int column = 0; column < tiles[0].length; ++column) {
                tiles[row][column] = 63;
            }
        }

        return map;
    }

    /**
     * Switches to the chase scene: only the foreground layer remains, now holding a blank map, and
     * a new partner runs from the view's right edge at half moveSpeed with a fresh camera on it.
     * Three bees replace every creature, and demo mode plus scroll lock turn off input, the HUD
     * and distance culling.
     */
    public final void enterChaseStage() {
        TileLayer[] newLayers = new TileLayer[3];
        int tileWidth = this.currentLayer.getTileMap().getTileWidth();
        TileMap map = createBlankTileMap(this.currentLayer.getTileMap().getTileWidth(), this.currentLayer.getTileMap().getTileHeight());
        newLayers[0] = this.layers[0];
        this.currentLayer = newLayers[0];
        newLayers[1] = null;
        newLayers[2] = null;
        this.currentLayer.setTileMap(map);
        this.layers = newLayers;
        AnimatedSprite sprite = new HeadbandItem("/johnny_all.png", 34, 37);
        this.partner = new Player(sprite, this.currentLayer.getTileMap());
        // Shift binds looser than minus, so y is (levelHeight - sprite height) << 8, which stands
        // the partner on the bottom edge.
        this.partner.spawnAt(levelWidth << 8, levelHeight - sprite.getHeight() << 8);
        this.partner.setSpeedX(moveSpeed / 2);
        this.partner.setNoCollide(true);
        this.partner.grounded = true;
        this.partner.startRunning();
        this.camera = new Camera(this.partner, map, levelWidth, levelHeight);
        // The camera starts one view width in, matching the partner's x.
        this.camera.setPosition(levelWidth << 8, 0);
        Creature[] bees = new Creature[3];

        for (int index = 0; index < bees.length; ++index) {
            RandomUtil.nextInRange(tileWidth / 2, tileWidth);
            RandomUtil.nextInRange(tileWidth / 2, tileWidth);
            // Bee i is created attached to the partner with an offset of i tiles on both axes.
            Creature bee = Creature.createAttached(new AnimatedSprite("/bee_all.png", 21, 16), map, index * tileWidth << 8, index * tileWidth << 8, this.partner);
            bee.makeFloating();
            // Each bee is then moved to the partner's position plus nextInRange(0, 2 * tileWidth)
            // - tileWidth pixels on each axis, shifted by 8; the Y offset is subtracted.
            bee.moveTo(this.partner.getFixedX() + (RandomUtil.nextInRange(0, 2 * tileWidth) - tileWidth << 8), this.partner.getFixedY() - (RandomUtil.nextInRange(0, 2 * tileWidth) - tileWidth << 8));
            bees[index] = bee;
        }

        // The old creature array is dropped, so spawn-point creatures no longer update or draw.
        this.sprites = bees;
        this.isDemo = true;
        this.scrollLocked = true;
    }

    private void resetCounters() {
        GameState.reset();
        this.scrollAccum = 0;
        this.elapsedTime = 0;
    }

    public final int getPlayerState() {
        return this.player.getState();
    }

    /**
     * Turns off the player's collisions and sets the input code to -1, so the next update takes
     * applyInput's default branch. It then spawns the partner walker at the player's position.
     */
    public final void respawnPlayer() {
        this.player.setNoCollide(true);
        this.clearInput();
        this.spawnPartner();
    }

    /**
     * Creates the creature for one spawn type, stores it at sprites[index] and sets its spawn
     * point from pixel x and y. Speeds scale with tile width and are shifted by 8: with 16-pixel
     * tiles a bird moves at 16 << 8 = 4096 and a dog at 64 << 8 = 16384. Unknown types get a
     * BlankItem, so no slot stays null.
     */
    private void spawnSprite(int index, TileMap tileMap, int x, int y, int type) {
        int tileWidth = tileMap.getTileWidth();
        int tileHeight = tileMap.getTileHeight();
        Creature sprite;
        switch (type) {
            // Types 1 and 3 fly left at one tile's worth of speed, and 2 and 4 fly right.
            case 1:
            case 3:
                sprite = Creature.createType14(new AnimatedSprite("/bird_all.png", 33, 18), tileMap);
                sprite.setSpeedX(-tileWidth << 8);
                sprite.makeFloating();
                ++GameState.enemyCount;
                break;
            case 2:
            case 4:
                sprite = Creature.createType14(new AnimatedSprite("/bird_all.png", 33, 18), tileMap);
                sprite.setSpeedX(tileWidth << 8);
                sprite.makeFloating();
                ++GameState.enemyCount;
                break;
            // Vertical birds: 5 starts with a negative Y speed of two tiles and 6 has it flipped;
            // both take 99 hits and face 1.
            case 5:
            case 6:
                sprite = Creature.createType14(new AnimatedSprite("/bird_all.png", 33, 18), tileMap);
                sprite.setSpeedY(-(tileWidth * 2) << 8);
                if (type == 6) {
                    sprite.flipSpeedY();
                }

                sprite.makeFloating();
                sprite.setMaxHits(99);
                sprite.setFacing(1);
                ++GameState.enemyCount;
                break;
            // Dogs run at four tiles' worth of speed: 16 and 18 left, 17 and 19 right.
            case 16:
            case 18:
                sprite = Creature.createType14(new AnimatedSprite("/dog_all.png", 25, 20), tileMap);
                sprite.setSpeedX(-(tileWidth * 4) << 8);
                ++GameState.enemyCount;
                break;
            case 17:
            case 19:
                sprite = Creature.createType14(new AnimatedSprite("/dog_all.png", 25, 20), tileMap);
                sprite.setSpeedX(tileWidth * 4 << 8);
                ++GameState.enemyCount;
                break;
            // Unlike birds, dogs, bees and clouds, this type does not raise enemyCount.
            case 32:
            case 80:
                sprite = Creature.createType20(new AnimatedSprite("/suzy_all.png", 13, 22), tileMap);
                sprite.setSpeedX(tileWidth * 2 << 8);
                break;
            // Types 48 and 49 differ only in the sign of their one-tile attach offset.
            case 48:
                sprite = Creature.createAttachedDefault(new AnimatedSprite("/bee_all.png", 21, 16), tileMap, tileWidth << 8, tileHeight << 8);
                ++GameState.enemyCount;
                break;
            case 49:
                sprite = Creature.createAttachedDefault(new AnimatedSprite("/bee_all.png", 21, 16), tileMap, -tileWidth << 8, -tileHeight << 8);
                ++GameState.enemyCount;
                break;
            // Clouds 70 and 71 move at a quarter tile (16-pixel tiles give 4 << 8 = 1024) and 72
            // and 73 at half a tile; the odd type reverses direction.
            case 70:
            case 71:
                sprite = Creature.createType15(new SimpleItem("/cloud_all.png", 32, 90), tileMap);
                sprite.setSpeedX(-(tileWidth / 4) << 8);
                if (type == 71) {
                    sprite.flipSpeedX();
                }

                sprite.makeFloating();
                sprite.setMaxHits(255);
                ++GameState.enemyCount;
                break;
            case 72:
            case 73:
                sprite = Creature.createType15(new SimpleItem("/cloud_all.png", 32, 90), tileMap);
                sprite.setSpeedX(-(tileWidth / 2) << 8);
                if (type == 73) {
                    sprite.flipSpeedX();
                }

                sprite.makeFloating();
                sprite.setMaxHits(255);
                ++GameState.enemyCount;
                break;
            // Platforms 93 to 98 are 64 by 16 and registered with the map through addPlatform. 93
            // moves vertically, 94 and 97 move left, 98 moves right and 95 has no speed set; 94
            // and 95 get a lifetime of 400.
            case 93:
                sprite = Creature.createPlatform(new AnimatedSprite("/p0.png"), tileMap);
                sprite.applySize(64, 16);
                sprite.setSpeedY(-(tileWidth * 4) << 8);
                sprite.makeFloating();
                sprite.setMaxHits(255);
                tileMap.addPlatform(sprite);
                break;
            case 94:
                sprite = Creature.createWithLifetime(new AnimatedSprite("/p0.png"), tileMap, 400);
                sprite.applySize(64, 16);
                sprite.setSpeedX(-(tileWidth * 4) << 8);
                sprite.makeFloating();
                sprite.setMaxHits(255);
                tileMap.addPlatform(sprite);
                break;
            case 95:
                sprite = Creature.createWithLifetime(new AnimatedSprite("/p0.png"), tileMap, 400);
                sprite.applySize(64, 16);
                sprite.makeFloating();
                sprite.setMaxHits(255);
                tileMap.addPlatform(sprite);
                break;
            case 96:
                // Each heart raises GameState.heartTotal, the total drawn after the heart count in
                // the HUD.
                sprite = Creature.createType6(new AnimatedSprite("/heart_all.png", 10, 12), tileMap, this.player);
                ++GameState.heartTotal;
                break;
            case 97:
            case 98:
                sprite = Creature.createPlatform(new AnimatedSprite("/p0.png"), tileMap);
                sprite.applySize(64, 16);
                sprite.setSpeedX(-(tileWidth * 4) << 8);
                if (type == 98) {
                    sprite.flipSpeedX();
                }

                sprite.makeFloating();
                sprite.setMaxHits(255);
                tileMap.addPlatform(sprite);
                break;
            case 100:
                // Block types pass a code from 0 to 3 and, except for 104, the sprite of what the
                // block holds.
                sprite = Creature.createBlock(new BlockSprite("/block1_all.png", tileWidth, tileHeight), new AnimatedSprite("/gel_all.png", 8, 16), 0, tileMap, this.player);
                break;
            case 101:
                sprite = Creature.createType4(new AnimatedSprite("/gel_all.png", 8, 16), tileMap, this.player);
                break;
            case 102:
                sprite = Creature.createBlock(new BlockSprite("/block1_all.png", tileWidth, tileHeight), new BlockSprite("/kar_all.png", 17, 16), 1, tileMap, this.player);
                break;
            case 103:
                sprite = Creature.createType5(new AnimatedSprite("/kar_all.png", 17, 16), tileMap, this.player);
                break;
            case 104:
                sprite = Creature.createBlock(new AnimatedSprite("/block2.png", tileWidth, tileHeight), null, 2, tileMap, this.player);
                break;
            case 105:
                sprite = Creature.createBlock(new BlockSprite("/block1_all.png", tileWidth, tileHeight), new AnimatedSprite("/burger_all.png", 17, 16), 3, tileMap, this.player);
                break;
            case 128:
                // Bare creatures built from the tile size and a numeric code; of these, only 144
                // is registered with the map through addObject.
                sprite = new Creature(this.player, tileWidth, tileHeight, 10);
                sprite.setMaxHits(32768);
                break;
            case 144:
                sprite = new Creature(tileWidth, tileHeight, 11);
                tileMap.addObject(sprite);
                break;
            case 150:
                sprite = new Creature(this.player, tileWidth, tileHeight, 75);
                break;
            case 160:
            case 162:
            case 164:
            case 166:
            case 168:
                // Linked types 160 to 169: even types get the visible telein sprite and odd types
                // none. They receive the sprites array while it is still being filled, plus the
                // camera.
                sprite = Creature.createLinked(new AnimatedSprite("/telein.png", tileWidth, tileHeight), tileMap, this.player, type, this.sprites, this.camera);
                sprite.setSpeedX(0);
                sprite.makeFloating();
                break;
            case 161:
            case 163:
            case 165:
            case 167:
            case 169:
                sprite = Creature.createLinked(null, tileMap, this.player, type, this.sprites, this.camera);
                sprite.setSpeedX(0);
                sprite.makeFloating();
                break;
            default:
                sprite = new BlankItem();
                break;
        }

        // Basic-type creatures are raised by their height modulo the tile height plus 2; a height
        // of 20 on 16-pixel rows gives 4 + 2 = 6 pixels. Other types keep a lift of 0.
        int lift = 0;
        int spriteHeight = sprite.getHeight();
        int rowHeight = tileMap.getTileHeight();
        if (sprite.isBasicType()) {
            lift = spriteHeight % rowHeight;
            lift += 2;
        }

        // Shift binds looser than minus, so the stored y is (y - lift) << 8.
        sprite.setSpawn(x << 8, y - lift << 8);
        this.sprites[index] = sprite;
    }

    /**
     * A creature is nearby while its horizontal distance from the camera lies strictly between
     * -levelWidth and 2 * levelWidth; a 176-pixel view gives -175 to 351. Scroll lock makes every
     * creature nearby.
     */
    private boolean isNearby(Creature creature, Creature camera) {
        int distance = creature.distanceX(camera);
        if (!this.scrollLocked && (distance <= -levelWidth || distance >= 2 * levelWidth)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each setter only stores a code; update passes it to applyInput on every step until another
     * setter or clearInput replaces it.
     */
    public final void setInputLookUp() {
        this.inputState = 6;
    }

    public final void setInputFire() {
        this.inputState = 0;
    }

    public final void setInputLeft() {
        this.inputState = 3;
    }

    public final void setInputRight() {
        this.inputState = 4;
    }

    public final void setInputJump() {
        this.inputState = 1;
    }

    public final void setInputLookDown() {
        this.inputState = 2;
    }

    public final void clearInput() {
        this.inputState = -1;
    }

    public final boolean isLevelFinished() {
        return this.player.finished;
    }

    /**
     * Turns an action code into player and camera changes; paths that reach the end zero the run
     * limit, and early returns leave it as set.
     */
    private void applyInput(Creature creature, int action) {
        int state = this.player.getState();
        switch (action) {
            case 0:
                // Firing works only in player states 0 and 3; the shot starts from the passed
                // creature, and the break then zeroes the run limit.
                if (state != 0 && state != 3) {
                    return;
                }
                this.player.startShooting();
                Shots.spawn(creature);
                break;

            case 1:
                // Jump is ignored while the camera is locked.
                if (!this.camera.isLocked()) {
                    this.player.bounce(false);
                    return;
                }
                return;

            case 2:
                // Looking down or up needs the player at rest on both axes; while it moves, only
                // the run limit is zeroed.
                if (this.player.getSpeedX() == 0 && this.player.getSpeedY() == 0) {
                    this.camera.lookDown();
                    return;
                }

                this.player.setLimit(0);
                return;

            case 3:
                // Left and right clear the camera pan. With the camera unlocked the player runs
                // with a limit of -moveSpeed or +moveSpeed; otherwise it stops and only turns,
                // facing 1 for left and 0 for right.
                this.camera.setPan(0);
                if (!this.camera.isLocked()) {
                    this.player.startRunning();
                    this.player.setLimit(-moveSpeed);
                    this.player.animate();
                    return;
                }

                this.player.setLimit(0);
                this.player.setSpeedX(0);
                this.player.setFacing(1);
                return;

            case 4:
                this.camera.setPan(0);
                if (!this.camera.isLocked()) {
                    this.player.startRunning();
                    this.player.setLimit(moveSpeed);
                    this.player.animate();
                    return;
                }

                this.player.setLimit(0);
                this.player.setSpeedX(0);
                this.player.setFacing(0);
                return;

            case 6:
                if (this.player.getSpeedX() == 0 && this.player.getSpeedY() == 0) {
                    this.camera.lookUp();
                    return;
                }

                this.player.setLimit(0);
                return;

            default:
                // Codes -1 and 5 land here: the camera recenters and the player stops running. Its
                // limit drops to 0 only once its horizontal speed is already 0; until then it
                // keeps animating.
                this.camera.recenter();
                this.player.startRecovering();
                this.player.stopRunning();
                if (this.player.getSpeedX() != 0) {
                    this.player.animate();
                    return;
                }
                break;
        }

        this.player.setLimit(0);
    }

    private void drawDebugSprite(Object graphics, Camera camera, Creature creature) {
        // Debug aid that draws a magenta line from each shootable creature inside the camera's
        // range to the player, both in camera-relative pixels.
        if (creature.isShootable()) {
            if (creature.isInRangeX(this.camera.getPixelX(), levelWidth) && !creature.isOutOfRangeY(this.camera)) {
                this.painter.setColor(graphics, 0xFF00FF);
                this.painter.drawLine(graphics, creature.getPixelX() - camera.getPixelX(), creature.getPixelY() - camera.getPixelY(), this.player.getPixelX() - camera.getPixelX(), this.player.getPixelY() - camera.getPixelY());
            }
        }
    }

    // flags: 1 = distance down, 2 = distance up, 4 = distance right, 8 = distance left
    private void drawDebugTile(Object graphics, int dx, int dy, int flags) {
        TileMap map = this.player.getMap();
        // The probe point is the player's pixel position plus dx, dy, and all four map distances
        // are drawn from its screen position.
        int x = this.player.getPixelX() + dx;
        int y = this.player.getPixelY() + dy;

        int down = map.distanceDown(x, y);
        // World to screen conversion: subtract the camera's pixel position and add the view
        // offset.
        int screenY = y - this.camera.getPixelY() + offsetY;
        int screenX = x - this.camera.getPixelX() + offsetX;

        // Callers pass 2 for up only, 5 for down and right, and 1 for down only.
        if ((flags & 1) != 0) {
            this.painter.setColor(graphics, 0xFF0000);
            this.painter.drawLine(graphics, screenX, screenY, screenX, screenY + down);
        }

        int up = map.distanceUp(x, y);
        if ((flags & 2) != 0) {
            this.painter.setColor(graphics, 0x00FF00);
            this.painter.drawLine(graphics, screenX, screenY, screenX, screenY - up);
        }

        int right = map.distanceRight(x, y);
        if ((flags & 4) != 0) {
            this.painter.setColor(graphics, 0x0000FF);
            this.painter.drawLine(graphics, screenX, screenY, screenX + right, screenY);
        }

        int left = map.distanceLeft(x, y);
        if ((flags & 8) != 0) {
            this.painter.setColor(graphics, 0xFF00FF);
            this.painter.drawLine(graphics, screenX, screenY, screenX - left, screenY);
        }
    }

    /**
     * Draws back to front: the gap above the map, the sky or a fallback backdrop, the background,
     * the bottom filler, the foreground, creatures, player, partner, camera, debug probes and
     * shots, then the HUD outside demo mode.
     */
    public final void render(Object graphics) {
        int value;
        int topGap;
        // A camera above the map top (negative pixel Y) leaves a band topGap pixels tall filled
        // with colour 0x31A49C; camera Y -12 gives a 12-pixel band.
        if ((topGap = -this.camera.getPixelY()) > 0) {
            this.painter.setColor(graphics, 0x31A49C);
            this.painter.fillRectIfVisible(graphics, 0, 0, viewWidth, topGap);
        }

        if (this.layers[1] != null) {
            // Shifting by 12 turns fixed units into pixels (8 bits) and divides by 16 more, so the
            // sky moves at a sixteenth of the camera plus the drift; a camera fixed X of 64000
            // gives 15 pixels.
            value = this.scrollAccum + this.camera.getFixedX() >> 12;
            this.layers[1].draw(graphics, value, this.camera.getPixelY());
        } else if (this.background != null) {
            this.painter.drawImageIfVisible(graphics, this.background, 0, 0);
        } else {
            if (this.scrollLocked) {
                this.painter.setColor(graphics, 0);
            } else {
                this.painter.setColor(graphics, 0x31A49C);
            }

            this.painter.fillRectIfVisible(graphics, 0, 0, viewWidth, viewHeight);
        }

        if (this.layers[2] != null) {
            // The background scrolls at half the camera's horizontal pixel speed.
            this.layers[2].draw(graphics, this.camera.getPixelX() / 2, this.camera.getPixelY());
        }

        // Rows below the background map's pixel height plus the top gap are filled black; a
        // 208-pixel view with a 192-pixel map and no gap leaves a 16-pixel strip from y 192.
        value = this.layers[2] != null ? this.layers[2].getTileMap().getPixelHeight() : this.layers[0].getTileMap().getPixelHeight();
        int bottomGap = viewHeight - (value + topGap);
        this.painter.setColor(graphics, 0);
        this.painter.fillRectIfVisible(graphics, 0, viewHeight - bottomGap, viewWidth, bottomGap);
        if (this.currentLayer != null) {
            this.currentLayer.draw(graphics, this.camera.getPixelX(), this.camera.getPixelY());
        }

        int hidden = 0;

        Creature sprite;
        for (int index = 0; index < this.sprites.length; ++index) {
            sprite = this.sprites[index];

            int state = sprite.getState();
            // Only creatures that update marked collidable (the nearby ones) are drawn, and state
            // 7 is skipped because update resets such creatures.
            if (sprite.isCollidable()) {
                if (state != 7) {
                    sprite.draw(graphics, this.camera, offsetX, offsetY, levelWidth, levelHeight);
                }
            }

            if (AppConfig.debugMode) {
                this.drawDebugSprite(graphics, this.camera, sprite);
            }
        }

        // flicker the player in state 3 or while isKarateEnding() holds
        if (this.player.getState() == 3 || this.player.isKarateEnding()) {
            hidden = 0;
            // The player is hidden during the upper 199 of every 400 units of state time; a state
            // time of 650 gives 250, so the player is not drawn.
            if (this.player.getStateTime() % 400 > 200) {
                ++hidden;
            }
        }

        if (hidden == 0) {
            this.player.draw(graphics, this.camera, offsetX, offsetY, levelWidth, levelHeight);
        }

        if (this.partner != null) {
            this.partner.draw(graphics, this.camera, offsetX, offsetY, levelWidth, levelHeight);
        }

        this.camera.draw(graphics, this.camera, offsetX, offsetY, levelWidth, levelHeight);
        if (AppConfig.debugMode) {
            // Debug probes: up distances from three points at the default inset, down and right
            // from the side point, and down from the air reach.
            this.drawDebugTile(graphics, this.player.getMidWidth(), Creature.getDefaultInset(), 2);
            this.drawDebugTile(graphics, this.player.getGroundOffsetX(), Creature.getDefaultInset(), 2);
            this.drawDebugTile(graphics, this.player.getAirOffsetX(), Creature.getDefaultInset(), 2);
            this.drawDebugTile(graphics, this.player.getSideOffsetX(), this.player.getSideOffsetY(), 5);
            this.drawDebugTile(graphics, this.player.getAirReach(), this.player.getFootInset(), 1);
        }

        Shots.draw(graphics, this.camera.getPixelX(), this.camera.getPixelY());
        if (this.isDemo) {
            return;
        }

        this.drawHud(graphics);
    }

    /**
     * Draws the number as zero-padded digits 6 pixels apart, one per decimal digit of scale: scale
     * 10 gives two digits, so 7 draws 0 then 7, and scale 1000000 gives seven. Each digit value
     * picks its glyph from numsImage.
     */
    private void drawNumber(Object graphics, int number, int scale, int x, int y) {
        int index = 0;

        int digit;
        do {
            digit = number / scale;
            this.painter.drawImageClipped(graphics, this.numsImage, digit, x + index * 6, y, 6);
            number -= digit * scale;
            scale /= 10;
            index++;
        } while (scale != 0);
    }

    /**
     * Loads the HUD icons and derives the layout. hudBaseY is 5/4 of the digit strip height (8
     * gives 10) and hudNumberX is 9/8 of the widest lives, heart or gel icon (16 gives 18). The
     * karate display is centred, e.g. (176 - 40) / 2 = 68.
     */
    private void initHud(int width, int height) {
        this.heartImage = Assets.loadImage("/heart_hud.png");
        this.heartWidth = this.painter.getImageWidth(this.heartImage);
        this.heartHeight = this.painter.getImageHeight(this.heartImage);
        this.livesImage = Assets.loadImage("/lives_hud.png");
        this.livesWidth = this.painter.getImageWidth(this.livesImage);
        this.livesHeight = this.painter.getImageHeight(this.livesImage);
        this.gelImage = Assets.loadImage("/gel_hud.png");
        this.gelWidth = this.painter.getImageWidth(this.gelImage);
        this.karateImage = Assets.loadImage("/karate_hud.png");
        this.karateWidth = this.painter.getImageWidth(this.karateImage);
        this.karateHeight = this.painter.getImageHeight(this.karateImage);
        this.numsImage = Assets.loadImage("/nums.png");
        int size = this.painter.getImageHeight(this.numsImage);
        this.hudBaseY = 5 * size / 4;
        size = Math.max(this.livesWidth, Math.max(this.heartWidth, this.gelWidth));
        this.hudNumberX = 9 * size / 8;
        this.karateX = (width - this.karateWidth) / 2;
        this.karateY = (height - this.karateHeight) / 2;
    }

    /**
     * Returns the y of HUD row 0 to 3 (score, lives, hearts, gel), each gap 5/4 of the icon above;
     * with hudBaseY 10 and both icons 8 high the rows sit at 0, 10, 20 and 30.
     */
    private int hudOffset(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return this.hudBaseY;
            case 2:
                return this.hudBaseY + 5 * this.livesHeight / 4;
            default:
                return this.hudBaseY + 5 * (this.livesHeight + this.heartHeight) / 4;
        }
    }

    private void drawHud(Object graphics) {
        // Numbers start at 1 + hudNumberX, right of the icons. The heart row draws the count,
        // glyph 10, then the total, each two 6-pixel digits wide, hence the offsets of 12 and 18.
        int x = 1 + this.hudNumberX;
        this.drawNumber(graphics, GameState.score, 1000000, 1, this.hudOffset(0));
        this.painter.drawImageIfVisible(graphics, this.livesImage, 1, this.hudOffset(1));
        this.drawNumber(graphics, GameState.lives, 10, x, this.hudOffset(1));
        this.painter.drawImageIfVisible(graphics, this.heartImage, 1, this.hudOffset(2));
        this.drawNumber(graphics, GameState.heartCount, 10, x, this.hudOffset(2));
        this.painter.drawImageClipped(graphics, this.numsImage, 10, x + 12, this.hudOffset(2), 6);
        this.drawNumber(graphics, GameState.heartTotal, 10, x + 18, this.hudOffset(2));
        this.painter.drawImageIfVisible(graphics, this.gelImage, 1, this.hudOffset(3));
        this.drawNumber(graphics, GameState.gelCount, 10, x, this.hudOffset(3));
        // The value getKarateLeft returns is taken as the remaining karate time.
        int karateTime = this.player.getKarateLeft();
        // For the first 4000 units of elapsed time the centre shows the level's heart total beside
        // a heart icon instead of the karate timer.
        if (this.elapsedTime < 4000) {
            this.drawNumber(graphics, GameState.heartTotal, 10, this.karateX, this.karateY + 1);
            this.painter.drawImageIfVisible(graphics, this.heartImage, this.karateX + 16, this.karateY);
            return;
        }
        // After that, the karate icon and seconds left appear only while getKarateLeft is positive
        // and the level is not finished.
        if (karateTime > 0 && !this.isLevelFinished()) {
            // getKarateLeft gives 0 to 255, so 128 gives 20000 * 128 / 256000 = 10.
            int seconds = 20000 * karateTime / 256000;
            this.painter.drawImageIfVisible(graphics, this.karateImage, this.karateX, this.karateY);
            this.drawNumber(graphics, seconds, 10, this.karateX + 8, this.karateY + 1);
        }
    }

    /**
     * Advances the level by delta. Before the player acts, the stored input is applied, or its
     * horizontal speed is zeroed while the camera is frozen; in player state 2 the camera follows
     * right after. In player state 1 the step ends after the player and partner, so creatures,
     * shots, camera and sky drift all pause.
     */
    public final void update(int delta) {
        this.elapsedTime += delta;
        ++this.frameCount;
        if (!this.isDemo) {
            if (!Camera.isFrozen()) {
                applyInput(this.player, this.inputState);
            } else {
                this.player.setSpeedX(0);
            }
        }

        if (this.player.getState() == 2) {
            this.player.act(delta);
            this.camera.follow();
        } else {
            this.player.act(delta);
        }

        if (this.partner != null) {
            this.partner.act(delta);
        }

        // Read once after the player has moved, so every creature sees the same freeze and grab
        // status this step.
        boolean frozen = Camera.isFrozen();
        boolean grabbed = this.player.isGrabbed();
        if (this.player.getState() == 1) {
            return;
        }

        this.activeSpriteCount = 0;
        int index = 0;

        while (true) {
            if (index >= this.sprites.length) {
                if (!frozen) {
                    Shots.update(delta);
                }

                this.camera.act(delta);
                // With scrollRate 128 << 8 = 32768, a delta of 50 adds 50 * 32768 / 1000 = 1638.
                this.scrollAccum += delta * this.scrollRate / 1000;
                return;
            }

            Creature sprite = this.sprites[index];
            boolean nearby = this.isNearby(sprite, this.camera);
            int state = sprite.getState();
            // A creature acts if isActive holds, or if it is nearby or of type 67 and the step is
            // not both frozen and grabbed; an untouchable creature ignores that freeze.
            if ((!frozen || !grabbed || sprite.isUntouchable()) && (nearby || sprite.isType(67)) || sprite.isActive()) {
                sprite.act(delta);
                sprite.animate();
                Shots.checkHit(sprite);
                if (sprite.isShootable() && sprite.isInRangeX(this.camera.getPixelX(), levelWidth) && !sprite.isOutOfRangeY(this.camera)) {
                    ++this.activeSpriteCount;
                }
            }

            // Collidable is rewritten on each step to equal nearby, and render uses it to decide
            // what to draw.
            sprite.setCollidable(false);
            if (nearby) {
                sprite.setCollidable(true);
            }

            // state was read before act, so a creature that reaches state 7 during this step is
            // skipped by render and reset on the next step.
            if (state == 7) {
                sprite.reset();
            }

            ++index;
        }
    }

    /**
     * painter is assigned before initLevel because initHud measures images through it. layers[0]
     * must not be null.
     */
    private GameLevel(TileLayer[] layers, Painter painter, boolean demo) {
        // isDemo must be set before initLevel, which uses it to choose the player kind.
        this.isDemo = demo;
        this.painter = painter;
        this.layers = layers;
        this.initLevel(layers[0]);
    }
}
