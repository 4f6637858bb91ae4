/**
 * Represents a creature (player, enemy, item, etc.) in the game.
 * Handles position, movement, state machine, collision, and sprite management.
 */
public class Creature {

    // --- CREATURE TYPE ---
    public int type;

    /** Downward acceleration applied while not floating. */
    private int gravity = 115200;

    // ================================================================
    //  CORE STATE
    // ================================================================

    /** Sub-pixel X position (fixed-point, 8 fractional bits). */
    private int fixedX;

    /** Sub-pixel Y position (fixed-point, 8 fractional bits). */
    private int fixedY;

    /** Position to spawn at on reset. */
    private int spawnX;

    /** Position to spawn at on reset. */
    private int spawnY;

    /** Velocity to restore on reset. */
    private int spawnVx;

    /** Velocity to restore on reset. */
    private int spawnVy;

    /** State to restore on reset. */
    private int spawnState;

    /** Horizontal direction: 0 = right, 1 = left. */
    private int facing;

    /** Horizontal speed (fixed-point: pixels/sec * 256). */
    private int speedX;

    /** Vertical speed (fixed-point: pixels/sec * 256). */
    private int speedY;

    /** Horizontal speed the player accelerates towards. */
    private int limit;

    /** Collision bounding box width. */
    private int width = 60;

    /** Collision bounding box height. */
    private int height = 60;

    /** Ignore gravity when true. */
    private boolean floating;

    /** Disable all collision detection. */
    private boolean noCollide;

    /** Current state machine value. */
    private int state;

    /** Milliseconds spent in the current state. */
    private long stateTime;

    /** Accumulated hit count for multi-hit creatures. */
    private int hitCount;

    /** Number of hits required to destroy this creature. */
    private int maxHits;

    /** When true, the creature takes no hits and is drawn with the secondary sprite. */
    private boolean invulnerable;

    /** When set, the creature is reset once its death fall has ended. */
    private boolean active;

    private boolean visible;

    /** Owning creature. */
    private Creature owner;

    private boolean collidable;

    /** Main animation frames. */
    protected AnimatedSprite primarySprite;

    /** Sprite drawn while invulnerable. */
    protected AnimatedSprite secondarySprite;

    /** Tile map used for ground collision. */
    protected TileMap map;

    /** True while the horizontal speed is being damped to zero. */
    boolean recovering = false;

    // ================================================================
    //  CHECKPOINT SAVE/RESTORE
    // ================================================================

    /** Position saved before shaking. */
    int checkpointX;

    /** Position saved before shaking. */
    int checkpointY;

    /** Saved facing direction. */
    int checkpointFacing;

    /** Saved horizontal speed. */
    int checkpointVx;

    /** Saved vertical speed. */
    int checkpointVy;

    /** Number of physics steps taken. */
    long frameCount;

    /** Vertical displacement of the last physics step after collisions. */
    public int stepDelta;

    /** Placeholder sprite drawn for creatures without one. */
    static AnimatedSprite placeholderSprite = new AnimatedSprite();

    /** Reference back to the player. */
    Player player;

    /** True once the creature has been triggered. */
    boolean busy;

    /** Index within a linked group. */
    int group;

    /** Creatures searched for the next group member. */
    Creature[] members;

    /** Camera passed on when linking group members. */
    Camera callback;

    /** Width from initial spawn (used by types 10 and 75). */
    int baseWidth;

    /** Height from initial spawn (used by types 10 and 75). */
    int baseHeight;

    /** The farthest-right type-75 creature touched. */
    static Creature rightmostCreature;

    // ================================================================
    //  COLLISION HITBOX
    // ================================================================

    /** Width of the inner hotspot (less than full sprite width). */
    int hitWidth;

    /** Height of the inner hotspot. */
    int hitHeight;

    /** Horizontal inset from left edge. */
    int hitInsetX;

    /** Vertical inset from top edge. */
    int hitInsetY;

    // ================================================================
    //  TIMING & INTERPOLATION
    // ================================================================

    /** Time elapsed in the current type-15 cycle (ms). */
    long timer;

    /** Cycle time at which the attack frames start (ms). */
    long phaseA;

    /** Cycle time at which the cycle restarts (ms). */
    long phaseB;

    /** Frame counter for the type-15 animation. */
    int cycle = 0;

    /** Spring target X. */
    int targetX;

    /** Spring target Y. */
    int targetY;

    /** Offset of the spring target from the placement position in X. */
    int offsetX;

    /** Offset of the spring target from the placement position in Y. */
    int offsetY;

    /** Spring stiffness in X (scaled by 256). */
    int springX = 4096;

    /** Spring stiffness in Y (scaled by 256). */
    int springY = 256;

    /** Number of spring updates since placement. */
    int tick;

    /** Spring acceleration from the last update. */
    int springVx;

    /** Spring acceleration from the last update. */
    int springVy;

    /** Creature whose position the spring follows. */
    Creature target;

    /** Creature carried by this type-67 platform. */
    Creature grabbed;

    /** How long the current creature has been carried (ms). */
    int grabCount;

    /** Max carrying duration before it releases (ms). */
    int lifetime;

    // ================================================================
    //  STATE MACHINE (Type 68)
    // ================================================================

    /** Hits remaining before the block is released. */
    int remaining;

    /** Current mode of the type-68 state machine. */
    int mode;

    /** Time spent in the current mode (ms). */
    long modeTime = 0;

    /** How long the current mode/phase lasts (ms). */
    long modeDuration;

    /** Fixed-point X position where this type-68 creature lives in the world. */
    int anchorX;

    /** Fixed-point Y position of the anchor. */
    int anchorY;

    /** Saved tile value that was at this type-68 creature's world position. */
    int savedTile;

    /** Fixed-point Y used while bumped (mode 1), half a tile above the anchor. */
    int anchorHalfY;

    /** Sprite restored on reset. */
    AnimatedSprite sprite;

    /** Sprite shown once the block is released. */
    AnimatedSprite hitSprite;

    /** the creature's category (0-3). */
    int kind;

    /** Anchor X in pixels. */
    int anchorPixelX;

    /** Anchor Y in pixels. */
    int anchorPixelY;

    final boolean isType(int typeId) {
        return (typeId == type);
    }

    // ================================================================
    //  CONSTRUCTORS
    // ================================================================

    public Creature(int width, int height, int type) {
        // The no-argument constructor runs first with type 0, so its 60x60 size is a plain
        // setSize. The type must be assigned before applySize on the next lines so that types 14,
        // 15, 20 and 67 get their inner hitbox.
        this();
        this.type = type;
        applySize(width, height);
        // Types 10 and 75 read baseWidth and baseHeight in getWidth and getHeight, and only this
        // constructor sets them. Built any other way, those types measure 0 by 0.
        this.baseWidth = width;
        this.baseHeight = height;
    }

    public Creature(Player player, int width, int height, int type) {
        this(width, height, type);
        this.player = player;
    }

    public Creature(AnimatedSprite sprite, TileMap map, int type) {
        this();
        // The type is set before setPrimarySprite because that call sizes the creature through
        // applySize, which picks the hitbox by type.
        this.type = type;
        setPrimarySprite(sprite);
        setMap(map);
    }

    public Creature(AnimatedSprite sprite, TileMap map) {
        this();
        setPrimarySprite(sprite);
        setMap(map);
    }

    public Creature() {
        setVisible(true);
        setCollidable(true);
        applySize(60, 60);
        setPrimarySprite(null);
        setSecondarySprite(null);
        setOwner(null);
        setSpeed(0, 0);
        this.facing = 0;
        this.floating = false;
        this.invulnerable = false;
        this.noCollide = false;
        this.setActive(false);
        this.hitCount = 0;
        setMaxHits(1);
        setState(0);
    }

    // ================================================================
    //  ACTIVATION & COLLISION CONTROLS
    // ================================================================

    /**
     * Shows or hides this creature on screen.
     */
    public final void setVisible(boolean value) {
        this.visible = value;
    }

    /**
     * Enable or disable collision detection with this creature.
     */
    public final void setCollidable(boolean value) {
        this.collidable = value;
    }

    /**
     * Whether this creature participates in collision detection.
     */
    public final boolean isCollidable() {
        return collidable;
    }

    /**
     * Sets whether the creature is reset after its death fall.
     */
    public final void setActive(boolean value) {
        this.active = value;
    }

    /**
     * Whether the creature is reset after its death fall.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Set the owning creature.
     */
    public final void setOwner(Creature creature) {
        owner = creature;
    }

    /**
     * Get the owning creature.
     */
    public final Creature getOwner() {
        return owner;
    }

    /**
     * Set how many hits destroy this creature.
     */
    public final void setMaxHits(int count) {
        maxHits = count;
    }

    /**
     * Enable or disable all collision detection for this creature.
     */
    public final void setNoCollide(boolean value) {
        noCollide = value;
    }

    /**
     * Makes the creature invulnerable.
     */
    public final void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    /**
     * True if the creature is invulnerable.
     */
    public final boolean isInvulnerable() {
        return invulnerable;
    }

    /**
     * Scale an intermediate result of a dt (in ms) multiplication.
     */
    private static int scale(int value, int dt) {
        // The product value * dt is formed in int before the division, so it wraps once it passes
        // Integer.MAX_VALUE. With gravity 115200 that happens for dt above about 18640 ms.
        // Example: gravity 115200 with dt 20 gives 2304, which is 9 pixels per second added per
        // step.
        return value * dt / 1000;
    }

    public final void startRecovering() {
        if (!recovering) {
            recovering = true;
        }
    }

    private void recoverTowardZero(int dt) {
        int vx = getSpeedX();
        if (vx > 0) {
            // The damping uses the same rate as the player's acceleration and is clamped at zero,
            // so the speed never crosses over to the other sign.
            vx = Math.max(0, vx - scale(0x4B000, dt));
        } else {
            vx = Math.min(0, vx + scale(0x4B000, dt));
        }
        setSpeedX(vx);
        // A speed that is already zero ends recovery in the same call.
        if (vx == 0) {
            recovering = false;
        }
    }

    /**
     * Returns the X component of this creature's movement speed (pixels/sec).
     */
    public final int getSpeedX() {
        return speedX;
    }

    /**
     * Returns the Y component of this creature's movement speed (pixels/sec).
     */
    public final int getSpeedY() {
        return speedY;
    }

    /**
     * Set the speed of the creature (this is the (vx, vy) speed vector from
     * physics in pixels per second).
     */
    public final void setSpeed(int x, int y) {
        setSpeedX(x);
        setSpeedY(y);
    }

    /**
     * Set the speed of the creature in the x direction.
     */
    public final void setSpeedX(int speed) {
        speedX = speed;
    }

    /**
     * Set the speed of the creature in the y direction.
     */
    public final void setSpeedY(int speed) {
        speedY = speed;
    }

    /**
     * Sets the primary sprite for this creature.
     * Automatically adjusts the collision size to match the new sprite's dimensions.
     */
    public final void setPrimarySprite(AnimatedSprite sprite) {
        primarySprite = sprite;
        if (sprite != null) {
            // A null sprite leaves the previous size in place.
            applySize(sprite.getFrameWidth(), sprite.getFrameHeight());
        }
    }

    /**
     * Set the secondary sprite.
     */
    public final void setSecondarySprite(AnimatedSprite sprite) {
        secondarySprite = sprite;
    }

    /**
     * Sets the collision box dimensions. Some creature types also get an
     * inner hitbox derived from the size.
     */
    public void applySize(int width, int height) {
        switch (type) {
            case 14:
            case 15:
            case 20:
            case 67:
                initHitbox(width, height);
                break;
            default:
                setSize(width, height);
                break;
        }
    }

    /**
     * Sets the size and an inner hitbox inset by a quarter of the width on
     * both sides and a quarter of the height at the top.
     */
    public final void initHitbox(int width, int height) {
        setSize(width, height);
        // Example: a 60x60 box gives insets of 15 and 15, a hitWidth of 30 and a hitHeight of 45.
        // The inner box reaches down to the bottom edge but not up to the top.
        hitInsetX = getWidth() / 4;
        hitInsetY = getHeight() / 4;
        hitWidth = getWidth() - 2 * hitInsetX;
        hitHeight = getHeight() - hitInsetY;
    }

    /**
     * Directly sets the bounding box width and height in pixels.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final TileMap getMap() {
        return map;
    }

    public final void setMap(TileMap map) {
        this.map = map;
    }

    /**
     * Set the position of the creature in pixels.
     */
    public final void setPixelPosition(int x, int y) {
        setPixelX(x);
        setPixelY(y);
    }

    /**
     * Returns the creature to its initial setup according to its type.
     */
    public final void advance() {
        switch (type) {
            case 3:
            case 4:
            case 5:
                endBusy();
                break;
            case 68:
                resetBlock();
                break;
            default:
                respawn();
                break;
        }
    }

    /**
     * Move this creature to its spawn position.
     */
    public final void respawn() {
        moveTo(spawnX, spawnY);
        setState(7);
    }

    /**
     * Restores the spawn speed and state according to the type.
     */
    public final void reset() {
        switch (type) {
            case 67:
                resetForType67();
                break;
            default:
                restart();
                break;
        }
    }

    /**
     * Clears the hit count, shows the creature and restores its spawn speed and state.
     */
    public final void restart() {
        hitCount = 0;
        setVisible(true);
        setSpeed(spawnVx, spawnVy);
        setState(spawnState);
    }

    /**
     * Saves (x, y) with the current speed and state for later respawn and
     * moves there.
     */
    public final void setSpawn(int x, int y) {
        // The current speed and state are stored as the spawn values, so they must be set before
        // this call.
        spawnX = x;
        spawnY = y;
        spawnVx = getSpeedX();
        spawnVy = getSpeedY();
        spawnState = state;
        moveTo(x, y);
    }

    /**
     * Move this creature to position (x, y).
     */
    public final void moveTo(int x, int y) {
        switch (type) {
            case 12:
                initSpring(x, y);
                break;
            case 68:
                setAnchorPosition(x, y);
                break;
            default:
                setFixedPosition(x, y);
                break;
        }
    }

    /**
     * Position at exact fixed-point coordinates.
     */
    public final void setFixedPosition(int fixedX, int fixedY) {
        setFixedX(fixedX);
        setFixedY(fixedY);
    }

    /**
     * Set the fixed X position.
     */
    public final void setFixedX(int x) {
        fixedX = x;
    }

    /**
     * Set the fixed Y position.
     */
    public final void setFixedY(int y) {
        fixedY = y;
    }

    /**
     * Sets the pixels of the creature in the x direction.
     */
    public final void setPixelX(int x) {
        fixedX = x << 8;
    }

    /**
     * Set the pixels of the creature in the y direction.
     */
    public final void setPixelY(int y) {
        fixedY = y << 8;
    }

    /**
     * Get the integer X position.
     */
    public final int getPixelX() {
        return fixedX >> 8;
    }

    /**
     * Get the integer Y position.
     */
    public final int getPixelY() {
        return fixedY >> 8;
    }

    /**
     * Get the sub-pixel X position.
     */
    public final int getFixedX() {
        return fixedX;
    }

    /**
     * Get the sub-pixel Y position.
     */
    public final int getFixedY() {
        return fixedY;
    }

    /**
     * Get the facing direction.
     */
    public final int getFacing() {
        return facing;
    }

    /**
     * Set the facing direction.
     */
    public final void setFacing(int dir) {
        facing = dir;
    }

    /**
     * Use reduced gravity (80% of the normal value).
     */
    public final void setLightGravity() {
        gravity = 0x16800;
    }

    /**
     * Restore the normal gravity value.
     */
    public final void setNormalGravity() {
        gravity = 115200;
    }

    /**
     * Horizontal distance to another creature in pixels.
     */
    final int distanceX(Creature other) {
        // Subtraction binds tighter than the shift, so the fixed-point difference is taken first
        // and then converted to pixels. The arithmetic shift rounds towards negative infinity, so
        // a difference of -1 fixed unit gives -1 pixel.
        return getFixedX() - other.getFixedX() >> 8;
    }

    /**
     * Vertical distance to another creature in pixels.
     */
    final int distanceY(Creature other) {
        return getFixedY() - other.getFixedY() >> 8;
    }

    /**
     * Effective collision width of this creature. Returns the cached width for
     * some types instead of the basic width.
     */
    public final int getWidth() {
        switch (type) {
            case 10:
            case 75:
                return baseWidth;
        }
        return getBaseWidth();
    }

    /**
     * Effective collision height of this creature.
     */
    public final int getHeight() {
        switch (type) {
            case 10:
            case 75:
                return baseHeight;
        }
        return getBaseHeight();
    }

    /**
     * Basic collision box width in pixels.
     */
    public final int getBaseWidth() {
        return width;
    }

    /**
     * Basic collision box height in pixels.
     */
    public final int getBaseHeight() {
        return height;
    }

    /**
     * True if the creature faces right.
     */
    protected final boolean isFacingRight() {
        return facing == 0;
    }

    /**
     * True if the creature is moving in the upwards direction.
     */
    protected final boolean isMovingUp() {
        return getSpeedY() < 0;
    }

    /**
     * 3/4 of the width when facing right, 0 otherwise.
     */
    protected final int getLeadingReach() {
        return isFacingRight() ? 3 * getWidth() / 4 : 0;
    }

    /**
     * Half the sprite height.
     */
    protected final int getHalfHeight() {
        return getHeight() / 2;
    }

    /**
     * X offset of the leading edge for the horizontal obstacle check: the full
     * width when facing right, 0 otherwise.
     */
    protected final int getLeadingEdgeOffset() {
        return isFacingRight() ? getWidth() : 0;
    }

    /**
     * Fixed 8-pixel inset from the bottom of the sprite used for the
     * horizontal obstacle check.
     */
    protected final int getBottomInset() {
        return getHeight() - 8;
    }

    /**
     * X offset of the trailing probe for landing collisions.
     */
    protected final int getAirReach() {
        return isFacingRight() ? getWidth() / 4 : 3 * getWidth() / 4 - 2;
    }

    /**
     * Fixed 4-pixel inset from the bottom.
     */
    protected final int getFootInset() {
        return getHeight() - 4;
    }

    /**
     * Offset from left X used for horizontal (wall) and landing collision
     * sampling. Returns getLeadingEdgeOffset() for type-67 creatures; otherwise the
     * leading probe position.
     */
    protected final int getSideOffsetX() {
        if (type == 67) {
            return getLeadingEdgeOffset();
        }
        // Example: width 60 gives 43 when facing right and 15 when facing left. getAirReach gives
        // the opposite pair, so the two landing probes always cover both points.
        return isFacingRight() ? 3 * getWidth() / 4 - 2 : getWidth() / 4;
    }

    /**
     * Y offset for horizontal (wall) collision sampling. Returns
     * getMidHeight() for type-67 creatures; otherwise the bottom inset.
     */
    protected final int getSideOffsetY() {
        if (type == 67) {
            return getMidHeight();
        }
        return getHeight() - 4;
    }

    /**
     * Half the sprite height -- used for mid-body wall collision sampling.
     */
    protected final int getMidHeight() {
        return getHeight() / 2;
    }

    /**
     * Second X offset for ceiling collisions: width/4 when facing right,
     * otherwise 3/4 width minus 2.
     */
    protected final int getAirOffsetX() {
        if (isFacingRight()) {
            return getWidth() / 4;
        }
        return 3 * getWidth() / 4 - 2;
    }

    /**
     * X offset for ceiling collisions: 3/4 width minus 2 when facing right,
     * width/4 otherwise.
     */
    protected final int getGroundOffsetX() {
        if (isFacingRight()) {
            return 3 * getWidth() / 4 - 2;
        }
        return getWidth() / 4;
    }

    /**
     * Half the sprite width.
     */
    protected final int getMidWidth() {
        return getWidth() / 2;
    }

    /**
     * Fixed collision inset used for ceiling probing.
     */
    protected static int getDefaultInset() {
        return 4;
    }

    /**
     * Portion of the creature's height that participates in vertical collision.
     */
    protected final int getVisibleHeight() {
        // Rising creatures probe from their top edge, and all others from their bottom edge.
        return isMovingUp() ? 0 : getHeight();
    }

    /**
     * Current state machine value.
     */
    public final int getState() {
        return state;
    }

    /**
     * Change to a new state. Does nothing if already in the requested state.
     */
    public final void setState(int newState) {
        // Setting the state it already has keeps stateTime running. Timed states are therefore not
        // restarted by repeated calls.
        if (state != newState) {
            state = newState;
            stateTime = 0L;
        }
    }

    /**
     * Milliseconds spent in the current state.
     */
    public final long getStateTime() {
        return stateTime;
    }

    /**
     * True if the creature is in state 0 (normal) or state 3 (recovering).
     */
    public final boolean isStateActive() {
        // Only states 0 and 3 take part in collisions.
        return state == 0 || state == 3;
    }

    /**
     * Set the horizontal speed the player accelerates towards.
     */
    public final void setLimit(int speed) {
        limit = speed;
    }

    /**
     * Enable or disable gravity.
     */
    public final void setFloating(boolean value) {
        floating = value;
    }

    /**
     * disables gravity for this creature.
     */
    public final void makeFloating() {
        floating = true;
    }

    /**
     * True if this creature ignores gravity.
     */
    public final boolean isFloating() {
        return floating;
    }

    /**
     * Flip the horizontal speed direction.
     */
    public final void flipSpeedX() {
        setSpeedX(-getSpeedX());
    }

    /**
     * Flip the vertical speed direction.
     */
    public final void flipSpeedY() {
        setSpeedY(-getSpeedY());
    }

    /**
     * Reverses horizontal direction after hitting a wall.
     */
    public void bounceX() {
        setSpeedX(-getSpeedX());
    }

    /**
     * Called on vertical contact. Type 67 drops and disappears or bounces.
     */
    public void stop() {
        switch (type) {
            case 67:
                dropAndHide();
                break;
            default:
                stopVertical();
                break;
        }
    }

    /**
     * Zeroes out vertical speed (landing).
     */
    public final void stopVertical() {
        setSpeedY(0);
    }

    /**
     * Main update called every game frame.
     * Each type may have different update logic
     */
    public void act(int dt) {
        switch (type) {
            case 0:
            case 10:
            case 11:
                return;
            case 12:
                updateSpring(dt);
                return;
            case 15:
                updateCycle(dt);
                return;
            case 2:
                if (!busy && player.getState() == 0 && isEvenGroup() && collidesWith(player)) {
                    linkNextMember();
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (!busy && collidesWith(player)) {
                    beginBusy();
                    return;
                }
                break;
            case 67:
                updateGrab(dt);
                return;
            case 68:
                updateMode(dt);
                return;
            case 75:
                if (!busy && player.getState() == 0 && collidesWith(player)) {
                    trackRightmost();
                    return;
                }
                break;
            default:
                tickState(dt);
                break;
        }
    }

    /**
     * Advance the creature's internal state by dt milliseconds, delegating to
     * the handler of the current state.
     */
    public final void tickState(int dt) {
        stateTime += dt;
        switch (state) {
            case 0:
                applyPhysics(dt);
                break;
            case 1:
                deathFall(dt);
                break;
            case 2:
                update();
                break;
            case 3:
                // State 3 runs normal physics for 4000 ms before it returns to state 0 and
                // collisions are switched back on.
                if (stateTime > 4000) {
                    setState(0);
                    setNoCollide(false);
                } else {
                    applyPhysics(dt);
                }
                break;
            case 4:
                restoreCheckpoint();
                break;
            case 5:
                // Nothing moves during the 2000 ms of state 5.
                if (stateTime > 2000) {
                    resetState();
                }
                break;
            case 7:
                // State 7, set by respawn, is frozen: no physics and no timer-driven exit.
                break;
            default:
                break;
        }
    }

    /**
     * Puts the creature back into state 0.
     */
    public void resetState() {
        // The field is written directly, so stateTime is not cleared and keeps counting from the
        // value reached in the previous state.
        state = 0;
    }

    /**
     * Saves the current position, speed and facing and starts shaking
     * (state 4). Does nothing unless in state 0.
     */
    public final void saveCheckpoint() {
        // Only state 0 saves, so hits taken while shaking do not overwrite the saved position.
        if (state == 0) {
            checkpointX = getFixedX();
            checkpointY = getFixedY();
            checkpointVx = getSpeedX();
            checkpointVy = getSpeedY();
            checkpointFacing = getFacing();
            setState(4);
        }
    }

    /**
     * Shakes the creature around its saved position for one second, then
     * restores position, speed and facing and returns to state 0.
     */
    public final void restoreCheckpoint() {
        // Each shake frame jitters around the saved point rather than the current one, so the
        // offsets never accumulate.
        if (stateTime > 1000) {
            moveTo(checkpointX, checkpointY);
            setSpeed(checkpointVx, checkpointVy);
            setFacing(checkpointFacing);
            setState(0);
        } else {
            // Precedence makes this (8 - r) << 8, a whole-pixel offset in fixed point. r = 0 gives
            // +8 pixels (2048) and r = 16 gives -8 pixels.
            int jitterX = 8 - RandomUtil.nextInRange(0, 16) << 8;
            int jitterY = 8 - RandomUtil.nextInRange(0, 16) << 8;
            // moveTo is used rather than setFixedPosition, so a type-12 creature re-targets its
            // spring and a type-68 creature re-anchors on every shake frame.
            moveTo(checkpointX + jitterX, checkpointY + jitterY);
        }
    }

    /**
     * Death fall: moves without collisions under gravity and switches to
     * state 2 after three seconds. The player waits one second first.
     */
    public final void deathFall(int dt) {
        // The player hangs in place for the first second. After 3000 ms every creature moves to
        // state 2, where update decides about a respawn.
        if (stateTime < 1000 && isType(1)) {
            return;
        } else if (stateTime > 3000) {
            setState(2);
        } else {
            int vy = getSpeedY();
            setSpeedY(vy + scale(gravity, dt));
            // Position moves with the speed from before this step
            setFixedY(getFixedY() + scale(vy, dt));

            int vx = getSpeedX();
            setFixedX(getFixedX() + scale(vx, dt));
        }
    }

    /**
     * Updates this creature's position and velocity based on the elapsed time.
     * Handles:
     * <ul>
     * <li>Horizontal acceleration towards the limit (player only)
     * <li>Gravity (unless floating)
     * <li>Tile collision detection and response
     * <li>Creature-to-creature collision (player only)
     * <li>Facing direction updates
     * </ul>
     *
     * @param dt frame delta in milliseconds
     */
    public final void applyPhysics(int dt) {

        ++frameCount;

        // While recovering, the player's acceleration towards the limit is skipped entirely.
        if (recovering) {
            recoverTowardZero(dt);
        } else if (this instanceof Player) {
            // Accelerate horizontally towards the target speed
            final int accel = 0x4B000;

            // A negative limit pulls the speed down towards it, and zero or above pulls it up,
            // with each step clamped at the limit. Example: dt 20 changes the speed by 6144, which
            // is 24 pixels per second. If the speed is already past the limit on the clamped side,
            // it snaps straight to the limit.
            if (limit < 0) {
                setSpeedX(Math.max(getSpeedX() - accel * dt / 1000, limit));
            } else {
                setSpeedX(Math.min(getSpeedX() + accel * dt / 1000, limit));
            }
        }

        if (!isFloating()) {
            setSpeedY(getSpeedY() + scale(gravity, dt));
        }


        // A speed of exactly zero leaves facing unchanged.
        int vx = getSpeedX();

        // Update facing based on direction of motion
        if (vx > 0) {
            facing = 0; // right
        } else if (vx < 0) {
            facing = 1; // left
        }

        // Get tile size from map
        int tileW = map.getTileWidth();
        int tileH = map.getTileHeight();

        // --- Horizontal collision check ---
        int oldFixedX = getFixedX();
        int dx = scale(vx, dt);
        int newFixedX = 0;

        // Check the leading edge of the creature in the direction of movement
        boolean blockedHorizontally = ((isType(1))
                ? false
                : map.isSolid(getPixelX() + getLeadingEdgeOffset() + (dx >> 8),
                getPixelY() + getBottomInset()));

        // The player (type 1) is never blocked by this probe. It takes a single point at the
        // leading edge, shifted by this step's whole-pixel move and 8 pixels above the bottom.
        if (!blockedHorizontally) {
            // Limit movement to the free distance
            int probeX = getPixelX() + getSideOffsetX();
            int probeMidY = getPixelY() + getMidHeight();
            int probeFootY = getPixelY() + getSideOffsetY();

            if (vx >= 0) {
                int refX = map.distanceRight(probeX, probeFootY);
                int altRefX = map.distanceRight(probeX, probeMidY);
                if (altRefX < refX) {
                    refX = altRefX;
                }
                newFixedX = Math.min(dx, refX << 8);
                // With a speed of exactly zero there is never a bounce. At positive speed, the
                // creature bounces and stays in place when the free distance cuts the move short,
                // or when the probe is inside the last tile of the map width.
                if (vx > 0 && (newFixedX < dx || (probeX > map.getWidth() - map.getTileWidth()))) {
                    newFixedX = 0;
                    bounceX();
                }
            } else {
                int refX = map.distanceLeft(probeX, probeFootY);
                int altRefX = map.distanceLeft(probeX, probeMidY);
                if (altRefX < refX) {
                    refX = altRefX;
                }
                // The distance is negated because movement is leftwards. Unlike the right-hand
                // branch, the clamped move is still applied when bouncing here.
                newFixedX = Math.max(dx, -refX << 8);
                // Within two tile widths of the left map edge, every leftward step also bounces.
                boolean atLeftEdge = probeX <= 2 * map.getTileWidth();
                if (dx < newFixedX || atLeftEdge) {
                    bounceX();
                }
            }
        } else {
            // Hit an obstacle → bounce back without moving
            bounceX();
        }

        // Update horizontal position
        setFixedX(Math.max(0, oldFixedX + newFixedX));

        // A hovering type-67 platform with no vertical speed skips all vertical handling, so it
        // keeps its height exactly.
        if (isType(67) && isFloating() && getSpeedY() == 0) {
            return;
        }


        // --- Vertical collision check ---
        int vy = getSpeedY();
        int oldFixedY = getFixedY();
        int dy = scale(vy, dt);

        // Reset on every step. It stays 0 when movement is blocked or the vertical speed is zero,
        // so the creature does not move vertically in those cases.
        stepDelta = 0;

        // Type 67 moves vertically without any tile checks. It is only handed to stop() once its
        // top has gone below the map height.
        if (isType(67)) {
            setFixedY(getFixedY() + dy);
            if (getPixelY() > map.getHeight()) {
                stop();
            }
            return;
        }


        // Types other than 67 reach this line, so this is height - 2. Example: height 60 gives 58.
        final int bottomOffset = getSideOffsetY() + 2;


        // Solid tile in the way of vertical movement
        boolean blockedAbove = (isType(1))
                ? false
                : map.isSolid(getPixelX() + 8,
                getPixelY() + getVisibleHeight() + (dy >> 8));


        // getVisibleHeight probes the top edge when rising and the bottom edge otherwise. A solid
        // tile there reverses the vertical speed and leaves the position unchanged for this step.
        if (blockedAbove) {
            setSpeedY(-getSpeedY());
        } else if (vy != 0) {

            if (vy > 0) {
                // Falling (downward)

                int leftRef = map.distanceDown(getPixelX() + getSideOffsetX(),
                        getPixelY() + bottomOffset);
                int rightRef = map.distanceDown(getPixelX() + getAirReach(),
                        getPixelY() + bottomOffset);
                // Two foot probes at the leading and trailing reach. Example: at width 60 facing
                // right they sit at 43 and 15 pixels.
                int refY = Math.min(leftRef, rightRef);

                int platformDist = map.platformDistance(getPixelX() + getSideOffsetX(), getPixelY() + bottomOffset - 2);
                Creature platform = map.getPlatform();
                int platformDist2 = map.platformDistance(getPixelX() + getAirReach(), getPixelY() + bottomOffset - 2);
                if (platformDist2 < platformDist) {
                    platform = map.getPlatform();
                    platformDist = platformDist2;
                }

                // A platform wins only when it is strictly closer than the ground.
                if (platform != null && platformDist < refY) {
                    // Example: at a fall of 1024 (4 pixels) with the platform 2 pixels below, the
                    // move is clamped to 512. Since 1024 > 512, the creature lands.
                    stepDelta = Math.min(dy, platformDist << 8);
                    if (dy > stepDelta) {
                        // Land on the platform and ride it
                        platform.setGrabbed(this);
                        stop();
                    }
                } else {
                    stepDelta = Math.min(dy, refY << 8);
                    if (dy > stepDelta) {
                        // Stop falling if ground detected
                        stop();
                    }
                }

            } else {
                // Jumping upwards (hit ceiling)

                stepDelta = dy;

                int sideX = getGroundOffsetX();
                int leftRef = map.distanceUp(getPixelX() + sideX, getPixelY() + getDefaultInset());
                int rightRef = map.distanceUp(getPixelX() + getAirOffsetX(), getPixelY() + getDefaultInset());
                int minRef = Math.min(leftRef, rightRef);
                if (rightRef < leftRef) {
                    sideX = getAirOffsetX();
                    minRef = rightRef;
                }
                // The distance is negated because the move is upwards. If dy is still the larger
                // value, the rise was cut short by a ceiling.
                stepDelta = Math.max(dy, -minRef << 8);
                if (dy < stepDelta) {
                    // Trigger special tile block if hit ceiling
                    int ceilTile = map.getTile(getPixelX() + sideX,
                            getPixelY() + (stepDelta >> 8));
                    // Only tile 15 stops the rise. For any other ceiling the full upward move is
                    // kept.
                    if (ceilTile == 15) {
                        triggerAt((getPixelX() + sideX) / tileW,
                                (getPixelY() + (stepDelta >> 8)) / tileH);
                        stop(); // stop upward movement
                    } else {
                        stepDelta = dy;
                    }
                } else {
                    stepDelta = dy;
                }
            }
        }


        // Apply final adjusted vertical displacement
        int finalFixedY = oldFixedY + stepDelta;

        setFixedY(finalFixedY);

        if (isType(1)) {
            // A stomp counts when the player moved down during this step or is invulnerable.
            boolean stomp = (finalFixedY > oldFixedY) || isInvulnerable();
            collideWithOthers(stomp);
        }
    }

    /**
     * Lets the player hit every type-68 block on the given tile.
     */
    public final void triggerAt(int tx, int ty) {
        if (!isType(1)) {
            return;
        }
        Player player = (Player) this;
        Creature[] others = player.getChildren();
        for (int i = 0; i < others.length; i++) {
            Creature other = others[i];
            if (other.isType(68) && other.isOnTile(tx, ty)) {
                other.triggerInteraction();
            }
        }
    }

    /**
     * Player only: stomps or touches every overlapping creature.
     */
    public final void collideWithOthers(boolean stomp) {
        Player player = (Player) this;
        Creature[] others = player.getChildren();
        for (int i = 0; i < others.length; i++) {
            Creature other = others[i];
            if (other.isBasicType() && collidesWith(other)) {
                // When stomping, an invulnerable player kills whatever it overlaps. Otherwise the
                // player's top must be above the other creature's top.
                if (stomp && (isInvulnerable() || (getPixelY() < other.getPixelY()))) {
                    if (other.isType(67)) {
                        // Stomping a type-67 platform ends the whole scan for this step, so
                        // creatures later in the array are not checked.
                        return;
                    }
                    // Types 10 and 69 die without calling onStomp.
                    if (!other.isType(10) && !other.isType(69)) {
                        player.onStomp();
                    }
                    other.die();
                    // Reversing the player's vertical speed makes it bounce off the stomped
                    // creature.
                    setSpeedY(-getSpeedY());
                } else {
                    other.onTouchedBy(this);
                }
            }
        }
    }

    /**
     * True unless the creature is an ordinary creature in an active state.
     */
    public final boolean isUntouchable() {
        return !(isBasicType() && isStateActive());
    }

    public final boolean isBasicType() {
        return !isType(2) && !isType(75) && !isType(11) && !isType(6) && !isType(68) && !isType(5) && !isType(4) && !isType(3) && !isType(99);
    }

    public final boolean isShootable() {
        return isStateActive() && !isType(67) && (isType(13) || isType(14) || isType(15) || isType(20) || isType(12));
    }

    public final boolean isOutOfRangeY(Creature player) {
        // Negative when the creature is above the player. Example: height 60 is out of range once
        // it is more than 60 pixels above; type 15 is out of range as soon as it is above at all.
        return distanceY(player) < ((!isType(15)) ? -getHeight() : 0);
    }

    public final boolean isInRangeX(int playerX, int margin) {
        int ourX = getPixelX();
        return (ourX > playerX - getWidth()) && (ourX < playerX + margin);
    }

    public final boolean isOnTile(int tileX, int tileY) {
        return (tileX == (getPixelX() / map.getTileWidth())) && (tileY == (getPixelY() / map.getTileHeight()));
    }

    /**
     * True if the point lies strictly inside the bounding box.
     */
    public final boolean containsPoint(int x, int y) {
        int left = getPixelX();
        int top = getPixelY();
        int w = getWidth();
        int h = getHeight();
        // The comparisons are strict, so points on the border count as outside.
        return x > left && x < left + w && y > top && y < top + h;
    }

    public void update() {
        switch (type) {
            case 67:
                advanceIfTimedOut();
                break;
            default:
                updateIfActive();
                break;
        }
    }

    public final void updateIfActive() {
        if (isActive()) {
            advance();
        }
    }

    /**
     * Reacts to being hit from below by the player.
     */
    public void triggerInteraction() {
        switch (type) {
            case 2:
            case 67:
            case 75:
                break;
            case 68:
                bump();
                break;
            default:
                takeHit();
                break;
        }
    }

    /**
     * Counts a hit unless invulnerable; non-player creatures die after enough
     * hits, otherwise they score and start shaking.
     */
    public final void takeHit() {
        // An invulnerable creature ignores hits completely. For the player, hits are only counted.
        // Example: with maxHits 3, two hits each score 20 and start a shake, and the third kills.
        if (!isInvulnerable()) {
            hitCount++;
            if (!isType(1)) {
                if (hitCount >= maxHits) {
                    die();
                    return;
                }
                GameState.addScore(20);
                saveCheckpoint();
            }
        }
    }

    public void onTouchedBy(Creature c) {
        switch (type) {
            case 3:
                break;
            case 10:
                player.die();
                break;
            case 11:
                break;
            case 67:
                break;
            case 15:
                catchPlayer(c);
                break;
            case 75:
                trackRightmost();
                break;
            default:
                killTarget(c);
                break;
        }
    }

    public static void killTarget(Creature target) {
        target.die();
    }

    public void die() {
        switch (type) {
            case 3:
                beginBusy();
                break;
            case 10:
                player.die();
                break;
            case 11:
                break;
            case 20:
                break;
            case 67:
                break;
            case 15:
                resetCycleAndDie();
                break;
            case 75:
                trackRightmost();
                break;
            default:
                dieDefault();
                break;
        }
    }

    public final void dieDefault() {
        if (!isType(1)) {
            GameState.onEnemyKilled();
        }
        setState(1);
        // -25600 is -100 pixels per second upwards, the start of the death fall handled by
        // deathFall in state 1.
        setSpeedY(-25600);
    }

    public int getCollisionX() {
        switch (type) {
            case 14:
            case 15:
            case 20:
            case 67:
                return getPixelX() + hitInsetX;
        }
        return getPixelX();
    }

    public int getCollisionY() {
        switch (type) {
            case 14:
            case 15:
            case 20:
            case 67:
                return getPixelY() + hitInsetY;
            case 75:
                // Type 75 has a box that starts 3 * baseHeight above the creature and is 4 *
                // baseHeight tall. Example: baseHeight 20 covers y - 60 to y + 20.
                return getTopOfPlatform();
        }
        return getPixelY();
    }

    public int getCollisionWidth() {
        switch (type) {
            case 14:
            case 15:
            case 20:
            case 67:
                return hitWidth;
        }
        return getWidth();
    }

    public int getCollisionHeight() {
        switch (type) {
            case 14:
            case 15:
            case 20:
            case 67:
                return hitHeight;
            case 75:
                return getMaxOffsetY();
        }
        return getHeight();
    }

    public final boolean overlapsRect(int rx, int ry, int rw, int rh) {
        if (noCollide) {
            return false;
        }
        if (!isStateActive()) {
            return false;
        }
        // Both bounds are strict, so boxes that only share an edge do not overlap.
        int ax = getCollisionX(), ay = getCollisionY();
        return (ax < rx + rw && rx < ax + getCollisionWidth()
                && ay < ry + rh && ry < ay + getCollisionHeight());
    }

    public final boolean eitherNoCollide(Creature other) {
        return noCollide || other.noCollide;
    }

    public final boolean collidesWith(Creature other) {
        // When the other creature is type 67, the noCollide flags of both are ignored.
        if (eitherNoCollide(other) && !other.isType(67)) {
            return false;
        }
        if (this == other) {
            return false;
        }
        // Both creatures must be in state 0 or 3 to collide.
        if (!isStateActive()) {
            return false;
        }
        if (!other.isStateActive()) {
            return false;
        }
        int x1 = getCollisionX(), y1 = getCollisionY();
        int x2 = other.getCollisionX(), y2 = other.getCollisionY();
        return (x1 < x2 + other.getCollisionWidth() && x2 < x1 + getCollisionWidth()
                && y1 < y2 + other.getCollisionHeight() && y2 < y1 + getCollisionHeight());
    }

    public final void stopSprites() {
        if (primarySprite != null) {
            primarySprite.stop();
        }
        if (secondarySprite != null) {
            secondarySprite.stop();
        }
    }

    /**
     * Advances the creature's sprite animation by one frame.
     */
    public void animate() {
        // Type 15 sets its frames itself in updateCycle, so the normal frame advance would fight
        // it.
        switch (type) {
            case 15:
                break;
            default:
                tickSprites();
                break;
        }
    }

    /**
     * Advance both sprite frames by one animation tick.
     */
    public final void tickSprites() {
        if (primarySprite != null) {
            primarySprite.nextFrame();
        }
        if (secondarySprite != null) {
            secondarySprite.nextFrame();
        }
    }

    /**
     * Sets both sprites' frame index to a specific value.
     */
    public final void setSpriteFrames(int frame) {
        if (primarySprite != null) {
            primarySprite.setFrame(frame);
        }
        if (secondarySprite != null) {
            secondarySprite.setFrame(frame);
        }
    }

    /**
     * Renders this creature to the screen.
     */
    public void draw(Object g, Camera cam, int viewX, int viewY, int viewWidth, int viewHeight) {
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 6:
                drawIfNotBusy(g, cam, viewX, viewY, viewWidth, viewHeight);
                break;
            case 68:
                drawMode(g, cam, viewX, viewY, viewWidth, viewHeight);
                break;
            default:
                drawSelf(g, cam, viewX, viewY);
                break;
        }
    }

    /**
     * Draws the creature's current sprite frame at its world position.
     */
    public final void drawSelf(Object g, Camera cam, int viewX, int viewY) {
        if (!visible) {
            return;
        }

        // An invulnerable creature without a secondary sprite falls through to the primary sprite.
        if (isInvulnerable() && secondarySprite != null) {
            int sx = distanceX(cam), sy = distanceY(cam);
            secondarySprite.draw(g, this, sx + viewX, sy + viewY);
        } else if (primarySprite != null) {
            int sx = distanceX(cam), sy = distanceY(cam);
            primarySprite.draw(g, this, sx + viewX, sy + viewY);
        } else if (placeholderSprite != null && AnimatedSprite.showPlaceholder) {
            int sx = distanceX(cam), sy = distanceY(cam);
            placeholderSprite.draw(g, this, sx + viewX, sy + viewY);
        }
    }


    /**
     * Factory for creatures of the given sprite, map, and type.
     * Sets the player reference and clears the busy flag.
     */
    public static Creature create(AnimatedSprite sprite, TileMap map, Player player, int type) {
        Creature c = new Creature(sprite, map, type);
        c.player = player;
        c.busy = false;
        return c;
    }

    public static Creature createType4(AnimatedSprite sprite, TileMap map, Player player) {
        return create(sprite, map, player, 4);
    }

    public static Creature createType5(AnimatedSprite sprite, TileMap map, Player player) {
        return create(sprite, map, player, 5);
    }

    public static Creature createType6(AnimatedSprite sprite, TileMap map, Player player) {
        return create(sprite, map, player, 6);
    }

    /**
     * Factory for type 3 creatures, placed at the right edge of the map on
     * top of the ground there.
     */
    public static Creature createType3Aligned(AnimatedSprite sprite, TileMap map, Player player) {
        Creature c = create(sprite, map, player, 3);
        // create runs first so that the sprite size is known. The creature then sits flush with
        // the right map edge, standing on the ground height found at that x.
        int x = map.getWidth() - c.getWidth();
        int y = map.getHeight() - map.getGroundHeight(x) - c.getHeight();
        c.setPixelPosition(x, y);
        return c;
    }

    /**
     * Clears the busy flag and respawns; type 3 is left unchanged.
     */
    public final void endBusy() {
        switch (type) {
            case 3:
                // Type 3 keeps busy set and does not respawn.
                break;
            default:
                busy = false;
                respawn();
                break;
        }
    }

    /**
     * Enter the busy state and apply the pickup effect of the type.
     * For type 3, the end-of-level marker, the player reaches the end.
     */
    public final void beginBusy() {
        // busy is set before the effects run. act checks !busy, so each pickup fires once until
        // endBusy clears it.
        busy = true;
        switch (type) {
            case 3:
                player.reachEnd();
                break;
            case 4:
                JohnnyBravo.showGelNotice();
                GameState.collectItem();
                SoundManager.playGood();
                break;
            case 5:
                JohnnyBravo.showKarateNotice();
                player.startKarate();
                SoundManager.playIndexed(2);
                break;
            case 6:
                SoundManager.playHeart();
                GameState.collectBonus();
                break;
        }
    }

    /**
     * Draws this creature only if not in a special state (or type-3).
     * Used for collectibles that disappear when collected.
     */
    public final void drawIfNotBusy(Object g, Camera cam, int x, int y, int w, int h) {
        // Type 3 stays visible after it has been triggered.
        if (!busy || isType(3)) {
            drawSelf(g, cam, x, y);
        }
    }

    // ================================================================
    //  SPRING SYSTEM (Type 12)
    // ================================================================

    /**
     * Create a spring creature that follows no other creature.
     */
    public static Creature createAttachedDefault(AnimatedSprite sprite, TileMap map, int fallbackX, int fallbackY) {
        return createAttached(sprite, map, fallbackX, fallbackY, null);
    }

    /**
     * Create a floating spring creature with a target offset and an optional
     * creature to follow.
     */
    public static Creature createAttached(AnimatedSprite sprite, TileMap map, int tx, int ty, Creature target) {
        Creature c = new Creature(sprite, map);
        c.type = 12;
        c.makeFloating();
        c.target = target;
        c.offsetX = tx;
        c.offsetY = ty;
        c.springVx = 0;
        c.springVy = 0;
        return c;
    }

    /**
     * Set the spring's absolute target position to follow.
     */
    public final void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Place the spring creature at the given position and aim at the offset target.
     */
    public final void initSpring(int x, int y) {
        tick = 0;
        setFixedPosition(x, y);
        targetX = getFixedX() + offsetX;
        targetY = getFixedY() + offsetY;
    }

    /**
     * Updates the spring simulation for one frame.
     */
    public final void updateSpring(int dt) {
        // tick counts every call, including those spent in states other than 0.
        ++tick;
        switch (state) {
            case 0: {
                int vx = getSpeedX();
                // Position moves with the speed from before this step, and the spring force is
                // applied afterwards.
                setFixedX(getFixedX() + vx * dt / 1000);
                int dx = getFixedX() - targetX;
                // Example: 1 pixel right of the target (dx = 256) with springX 4096 gives -4096.
                // At dt 20 that changes the speed by -81. -dx * springX wraps in int once the
                // offset passes 524287 fixed units, which is 2048 pixels.
                springVx = -dx * springX / 256;
                vx += springVx * dt / 1000;
                int maxV = 0x40000;
                // Only the speed towards the target is capped at 0x40000 (1024 pixels per second).
                // Speed away from the target is left uncapped.
                if (dx > 0) {
                    vx = Math.max(vx, -maxV);
                } else {
                    vx = Math.min(vx, maxV);
                }
                setSpeedX(vx);
                // A speed of exactly zero sets facing to left.
                if (vx > 0) {
                    setFacing(0);
                } else {
                    setFacing(1);
                }
                int vy = getSpeedY();
                setFixedY(getFixedY() + vy * dt / 1000);
                int dy = getFixedY() - targetY;
                springVy = -dy * springY / 256;
                vy += springVy * dt / 1000;
                if (dy > 0) {
                    vy = Math.max(vy, -maxV);
                } else {
                    vy = Math.min(vy, maxV);
                }
                setSpeedY(vy);

                // The target is refreshed after moving, so the spring chases the position the
                // followed creature had at the end of the previous update.
                if (target != null) {
                    setTarget(target.getFixedX(), target.getFixedY());
                }
                break;
            }
            default:
                tickState(dt);
                break;
        }
    }

    // ================================================================
    //  TYPE 14 / 15 / 20 FACTORIES AND TYPE 15 CYCLE
    // ================================================================

    public static Creature createType20(AnimatedSprite sprite, TileMap map) {
        Creature c = new Creature(sprite, map, 20);
        c.setInvulnerable(true);
        return c;
    }

    public static Creature createType14(AnimatedSprite sprite, TileMap map) {
        return new Creature(sprite, map, 14);
    }

    public static Creature createType15(AnimatedSprite sprite, TileMap map) {
        Creature c = new Creature(sprite, map, 15);
        c.setInvulnerable(true);
        c.resetCycle();
        return c;
    }

    /**
     * Starts a new cycle with random attack and restart times.
     */
    private void resetCycle() {
        timer = 0L;
        setSpriteFrames(0);
        // The attack starts at 4000 ms plus a random extra, and the cycle ends a further random
        // 1000 to 2500 ms later.
        phaseA = 4000 + RandomUtil.nextInRange(0, 4000);
        phaseB = phaseA + RandomUtil.nextInRange(1000, 2500);
        setNoCollide(true);
    }

    /**
     * Alternates between attack frames 3 and 4; collisions are enabled.
     */
    private void showAttack() {
        // The counter is shared with showWarning, so the first attack frame depends on where the
        // warning left off.
        cycle++;
        cycle %= 2;
        setSpriteFrames(cycle + 3);
        setNoCollide(false);
    }

    private void showIdle() {
        setSpriteFrames(0);
        setNoCollide(true);
    }

    /**
     * Cycles frames 0 to 2 shortly before the attack.
     */
    private void showWarning() {
        cycle++;
        cycle %= 3;
        setSpriteFrames(cycle);
        setNoCollide(true);
    }

    public final void updateCycle(int dt) {
        tickState(dt);
        timer += dt;
        // Order matters: restart, then the warning window, then attack. Example: with phaseA 6000
        // and phaseB 7500, times 4501 to 5989 warn, 5990 to 6000 are idle, 6001 to 7500 attack,
        // and the cycle restarts after that.
        if (timer > phaseB) {
            resetCycle();
            return;
        }
        if (timer > phaseA - 1500L && timer < phaseA - 10L) {
            showWarning();
            return;
        }
        if (timer > phaseA) {
            showAttack();
            return;
        }
        showIdle();
    }

    public final void resetCycleAndDie() {
        resetCycle();
        dieDefault();
    }

    /**
     * Kills the touching player if it is in state 0.
     */
    public final void catchPlayer(Creature other) {
        if (other.getState() == 0) {
            killTarget(other);
            ((Player) other).startCaught();
        }
    }

    // ================================================================
    //  RIGHTMOST TRACKING (Type 75)
    // ================================================================

    public static void clearRightmost() {
        rightmostCreature = null;
    }

    public static Creature getRightmostCreature() {
        return rightmostCreature;
    }

    public final int getTopOfPlatform() {
        return getPixelY() - 3 * baseHeight;
    }

    public final int getMaxOffsetY() {
        return 4 * baseHeight;
    }

    private void trackRightmost() {
        // Ties keep the creature already stored. The field is static, so it is shared by every
        // creature until clearRightmost.
        if (rightmostCreature == null || getFixedX() > rightmostCreature.getFixedX()) {
            rightmostCreature = this;
        }
    }

    // ================================================================
    //  LINKED GROUP (Type 2)
    // ================================================================

    public static Creature createLinked(AnimatedSprite sprite, TileMap map, Player player, int group, Creature[] members, Camera camera) {
        Creature c = new Creature(sprite, map, 2);
        c.player = player;
        c.group = group;
        c.members = members;
        c.callback = camera;
        return c;
    }

    private boolean isEvenGroup() {
        // Only even-numbered groups trigger in act.
        return (getGroup() & 1) == 0;
    }

    public final int getGroup() {
        return group;
    }

    private boolean isNextInGroup(Creature other) {
        return other.getGroup() == getGroup() + 1;
    }

    /**
     * Hands the next type-2 member of the group to the player.
     */
    private void linkNextMember() {
        // The first type-2 member with group + 1 is used. If none exists, nothing happens.
        for (int i = 0; i < members.length; i++) {
            Creature m = members[i];
            if (m.isType(2) && isNextInGroup(m)) {
                player.grab(m, callback);
                return;
            }
        }
    }

    // ================================================================
    //  CARRYING PLATFORM (Type 67)
    // ================================================================

    /**
     * Create a type-67 platform with a practically unlimited carrying time.
     */
    public static Creature createPlatform(AnimatedSprite sprite, TileMap map) {
        // 999000 ms is about 16.6 minutes.
        return createWithLifetime(sprite, map, 999000);
    }

    /**
     * Create a type-67 platform with a custom carrying time (ms).
     */
    public static Creature createWithLifetime(AnimatedSprite sprite, TileMap map, int lifetime) {
        Creature c = new Creature(sprite, map, 67);
        c.setLifetime(lifetime);
        return c;
    }

    /**
     * Set the maximum carrying duration for this platform.
     */
    public final void setLifetime(int ms) {
        lifetime = ms;
    }

    public final void resetForType67() {
        restart();
        setFloating(true);
        grabCount = 0;
        setNoCollide(false);
    }

    public final void advanceIfTimedOut() {
        if (getStateTime() > 2000L) {
            advance();
        }
    }

    /**
     * Moves the carried creature along; after the lifetime the platform
     * falls, and a creature that has left it is released.
     */
    public final void updateGrab(int dt) {
        tickState(dt);
        if (grabbed != null) {
            // The rider moves by the platform's own horizontal step. The product dt * speedX wraps
            // in int, just as in scale.
            grabbed.setFixedX(grabbed.getFixedX() + dt * getSpeedX() / 1000);
            grabCount += dt;
            // Once the lifetime runs out, the platform starts to fall, stops sideways, stops
            // colliding and drops its rider.
            if (grabCount > lifetime) {
                setFloating(false);
                setSpeedX(0);
                setNoCollide(true);
                grabbed = null;
            } else {
                // The probe x is the rider's x plus half of the rider's width. A rider outside
                // the platform horizontally gets 9999 and is released.
                int dist = getFloorDistance(grabbed.getPixelX() + grabbed.getWidth() / 2, grabbed.getPixelY());
                dist -= grabbed.getHeight();
                // A gap of up to 2 pixels between the rider's feet and the platform top still
                // counts as riding.
                if (dist > 2) {
                    grabbed = null;
                }
            }
        }
    }

    public final void setGrabbed(Creature grabbed) {
        this.grabbed = grabbed;
    }

    /**
     * Vertical distance from (x, y) down to the top of this creature, or 9999
     * if x is outside it or the point is below its top.
     */
    public final int getFloorDistance(int x, int y) {
        int creatureX = getPixelX();
        // The bounds are strict, so an x exactly on either edge counts as off the platform.
        if (x > creatureX && x < creatureX + getWidth()) {
            int distance = getPixelY() - y;
            if (distance < 0) {
                return 9999;
            }
            return distance;
        }
        return 9999;
    }

    public final void dropAndHide() {
        // A floating platform that reaches the bottom reverses direction instead of disappearing.
        // A falling one hides and goes to state 2, where update respawns it after 2000 ms.
        if (!isFloating()) {
            setState(2);
            setVisible(false);
        } else {
            setSpeedY(-getSpeedY());
        }
    }


    // ================================================================
    //  MODE SYSTEM (Type 68)
    // ================================================================

    // Mode constants
    private static final int MODE_WAITING = 0;
    private static final int MODE_BUMPED = 1;
    private static final int MODE_IDLE = 2;
    private static final int MODE_RELEASED = 3;
    private static final int MODE_SPENT = 9;

    /**
     * Creates a type-68 block with its normal and released sprites.
     */
    public static Creature createBlock(AnimatedSprite sprite, AnimatedSprite releasedSprite, int kind, TileMap map, Player player) {
        Creature c = new Creature(sprite, map, 68);
        c.sprite = sprite;
        c.hitSprite = releasedSprite;
        c.player = player;
        c.kind = kind;
        c.savedTile = -1;
        c.busy = false;

        // Kind 2 needs one hit and all other kinds need two. resetBlock uses the same rule.
        switch (kind) {
            case 2:
                c.remaining = 1;
                break;
            default:
                c.remaining = 2;
                break;
        }

        c.setMode(MODE_WAITING, 0);
        return c;
    }

    public final void resetBlock() {
        setPrimarySprite(sprite);
        busy = false;
        switch (kind) {
            case 2:
                remaining = 1;
                break;
            default:
                remaining = 2;
                break;
        }
        setSpriteFrames(0);
        setMode(MODE_WAITING, 0);
        respawn();
    }

    /**
     * Anchors the block at (x, y) and marks its tile as 15, remembering the
     * original tile the first time.
     */
    public final void setAnchorPosition(int x, int y) {
        setFixedPosition(x, y);
        anchorX = getFixedX();
        anchorY = getFixedY();
        // Half a tile above the anchor in fixed point. Example: a tile height of 32 gives 16
        // pixels, or 4096.
        anchorHalfY = anchorY - (map.getTileHeight() / 2 << 8);
        anchorPixelX = anchorX >> 8;
        anchorPixelY = anchorY >> 8;
        // The -1 sentinel means the tile is captured only on the first anchoring. Later calls
        // through respawn or moveTo then keep the original tile instead of the 15 this method
        // writes on the next line.
        if (savedTile == -1) {
            savedTile = map.getTile(anchorPixelX, anchorPixelY);
        }
        // Tile value 15 marks the block, and applyPhysics looks for that value when a rising
        // creature hits a ceiling. The original value is written back only by bump on the
        // last hit.
        map.setTile(anchorPixelX, anchorPixelY, 15);
    }

    private void setMode(int mode, int duration) {
        this.mode = mode;
        modeTime = 0;
        modeDuration = duration;
    }

    public final void updateMode(int dt) {
        modeTime += dt;
        switch (mode) {
            case MODE_WAITING:
                // A second way to take a hit: the player overlapping the block while moving
                // upwards, alongside triggerAt from the ceiling check.
                if (!busy && player.getSpeedY() < 0) {
                    if (collidesWith(player)) {
                        bump();
                    }
                }
                break;
            case MODE_BUMPED:
                if (modeTime > modeDuration) {
                    setMode(MODE_WAITING, 0);
                }
                break;
            case MODE_RELEASED:
                if (!busy) {
                    tickState(dt);
                    if (modeTime > modeDuration) {
                        // Kind 2 pays out as soon as the released time ends. Every other kind waits
                        // until the player touches it, and may wait indefinitely. Setting busy
                        // makes this fire only once.
                        if (collidesWith(player) || kind == 2) {
                            busy = true;
                            giveReward();
                            // MODE_SPENT has no case in updateMode or drawMode, so the block is
                            // neither updated nor drawn until resetBlock.
                            setMode(MODE_SPENT, 0);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Registers a hit from below; the last hit restores the tile and releases
     * the block, earlier hits make it bump.
     */
    public final void bump() {
        // The count is decremented before the test, so a block of kind 2 starting at 1 is released
        // on the first hit and any other kind on the second.
        if (--remaining == 0) {
            if (kind == 2) {
                setMode(MODE_RELEASED, 1500);
            } else {
                setMode(MODE_RELEASED, 500);
            }
            // Puts the original tile back, so the spot no longer reads as 15 and further ceiling
            // hits there no longer reach this block.
            map.setTile(anchorX >> 8, anchorY >> 8, savedTile);
            if (hitSprite != null) {
                setPrimarySprite(hitSprite);
            }
            // -25600 is -100 pixels per second in the 8-bit fixed-point format, an upward pop. The
            // physics run from tickState in MODE_RELEASED then brings the block back down under
            // gravity.
            setSpeedY(-25600);
        } else {
            stopSprites();
            setMode(MODE_BUMPED, 100);
        }
    }

    public final void giveReward() {
        switch (kind) {
            case 0:
                GameState.collectItem();
                JohnnyBravo.showGelNotice();
                SoundManager.playIndexed(0);
                break;
            case 1:
                player.startKarate();
                JohnnyBravo.showKarateNotice();
                SoundManager.playIndexed(2);
                break;
            case 2:
                GameState.addScore(50);
                SoundManager.playIndexed(0);
                break;
            case 3:
                GameState.addScore(150);
                JohnnyBravo.showBonus(150);
                SoundManager.playIndexed(1);
                break;
            default:
                break;
        }
    }

    public final void drawMode(Object g, Camera cam, int viewX, int viewY, int viewWidth, int viewHeight) {
        switch (mode) {
            case MODE_WAITING:
            case MODE_IDLE:
                // Drawing moves the creature: each draw writes the anchor position back, so any
                // movement made while in these modes is undone on screen and in collisions.
                setFixedPosition(anchorX, anchorY);
                drawSelf(g, cam, viewX, viewY);
                break;
            case MODE_BUMPED:
                // Drawn half a tile higher for the length of the bump, then the next draw in
                // MODE_WAITING snaps it back to the anchor.
                setFixedPosition(anchorX, anchorHalfY);
                drawSelf(g, cam, viewX, viewY);
                break;
            case MODE_RELEASED:
                if (!busy) {
                    drawSelf(g, cam, viewX, viewY);
                }
                break;
            default:
                break;
        }
    }

    public String toString() {
        return "Creature: " + super.toString() + " TYPE= " + type + " "
                + getPixelX() + "," + getPixelY();
    }

}
