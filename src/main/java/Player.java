/**
 * Player creature whose act either runs normal play or, in state 99, a sideways patrol that
 * ignores Creature.act. Normal play runs the base movement, then tickStates, which advances the
 * lock, karate and combo timers and drives an animation state machine on animState. Each animState
 * has a frame table that playSequence steps through using stateTimer and sequenceIndex, and
 * setAnimState resets both whenever another state is chosen. Outside calls such as stop, bounce,
 * die, grab and update change grounded, the creature state and animState, which the next tick
 * reads. grab must come before resetState, and setChildren before update.
 */
public final class Player extends Creature {
    /**
     * Upward speed before scaling; bounce turns it into -75264 when moving sideways or -67200 when
     * standing still.
     */
    int jumpSpeed = -53760;
    boolean grounded;
    Creature[] children;
    public int savedX;
    boolean finished;
    /**
     * Milliseconds since the current frame was shown; setAnimState sets it to 99999 so the next
     * playSequence shows the new table's first frame at once.
     */
    long stateTimer;
    public int animState = 0;
    public int karateTime = 0;
    public int lockTime = 0;
    /**
     * Milliseconds since animState last changed, read by stopRunning to ignore early stop
     * requests.
     */
    private int stateAge;
    boolean locked;
    int innerWidth;
    int innerHeight;
    /**
     * Quarter of the sprite size, cut from the left, right and top of the collision box by
     * applySize.
     */
    int boxInsetX;
    int boxInsetY;
    /**
     * Milliseconds since the last counted stomp; after 2000 ms without a new one the combo is paid
     * out and cleared.
     */
    long hitTimer;
    int comboCount;
    /**
     * Position in the current frame table; setAnimState puts it back to 0.
     */
    int sequenceIndex = 0;
    /**
     * Each frame table is read by playSequence; a -1 entry must be followed by the animState value to
     * switch to, while tables with no -1 loop forever.
     */
    int[] shootFrames = {5, 5, 5, 5, -1, 7};
    int[] caughtFrames = {7, 6, 7, 7, 6, 7, 6, 7, 6, -1, 2};
    int[] startRunFrames = {12, -1, 6};
    int[] stopFrames = {14, -1, 7};
    int[] teleportFrames = {4, -1, 3};
    int[] runFrames = {2, 2, 3, 3, 0, 0, 1, 1};
    int[] deathFrames = {8, -1, 10};
    int[] landFrames = {13, -1, 9};
    int[] fallFrames = {13, 4, 8, 8, 4, 4,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
            -1, 8};
    int[] idleFrames = {
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 10, 10, 10, 10, 10, 10, 10, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 11, 11, 11,
            11, 11, 11, 11, 10, 10, 10, 10, 10, 10, 10};
    private Camera camera;
    private Creature teleportTarget;

    public Player(AnimatedSprite sprite, TileMap tileMap) {
        super(sprite, tileMap);
        type = 1;
        map = tileMap;
        grounded = false;
        finished = false;
        animState = 0;
        // Starts with karate off, normal gravity and no lock.
        endKarate();
        resetLock();
    }

    public final void applySize(int width, int height) {
        super.applySize(width, height);
        // A 32x32 sprite gives insets of 8, a box 16 wide and 24 high, with the bottom edge kept
        // at the sprite's bottom.
        this.boxInsetX = this.getWidth() / 4;
        this.boxInsetY = this.getHeight() / 4;
        this.innerWidth = this.getWidth() - 2 * this.boxInsetX;
        this.innerHeight = this.getHeight() - this.boxInsetY;
    }

    public final void animate() {
    }

    public final void setChildren(Creature[] children) {
        this.children = children;
    }

    public final Creature[] getChildren() {
        return this.children;
    }

    private void resetLock() {
        this.locked = false;
        this.lockTime = 0;
    }

    public final void startKarate() {
        // Starting at 1 rather than 0 keeps getKarateLeft at 255 or below.
        this.karateTime = 1;
        this.setInvulnerable(true);
        this.setState(0);
        this.resetLock();
        this.setLightGravity();
    }

    private void endKarate() {
        this.karateTime = 0;
        this.setInvulnerable(false);
        this.setNormalGravity();
    }

    /**
     * Counts down from 255 to 0 across the 20000 ms of karate, e.g. karateTime 10000 gives 128; always 0
     * when not invulnerable.
     */
    public final int getKarateLeft() {
        if (this.isInvulnerable()) {
            return 256 * (20000 - this.karateTime) / 20000;
        } else {
            return 0;
        }
    }

    /**
     * True only for karateTime 17501 to 19843, the late part of the karate time before endKarate.
     */
    public final boolean isKarateEnding() {
        int level;
        if ((level = this.getKarateLeft()) > 1 && level < 32) {
            return true;
        }
        return false;
    }

    public final void act(int ms) {
        // State 99 bypasses super.act, so only the sideways patrol moves the
        // player.
        if (this.getState() == 99) {
            this.patrol(ms);
        } else {
            this.actInPlay(ms);
        }
    }

    private void actInPlay(int ms) {
        super.act(ms);
        // Any vertical speed means the player has left the ground; stop sets grounded again on
        // landing.
        if (this.getSpeedY() != 0) {
            this.grounded = false;
        }

        this.tickStates(ms);
        this.hitTimer += ms;
        // Three or more stomps pay 100 each, so a combo of 3 adds 300; one or two stomps are
        // dropped without score.
        if (this.hitTimer > 2000L) {
            if (this.comboCount > 2) {
                JohnnyBravo.addScore(this.comboCount * 100);
            }

            this.resetCombo();
        }
    }

    private void resetCombo() {
        this.comboCount = 0;
        this.resetHitTimer();
    }

    private void resetHitTimer() {
        this.hitTimer = 0L;
    }

    public final void onStomp() {
        // Only stomps made while moving vertically count towards the combo.
        if (this.getSpeedY() != 0) {
            ++this.comboCount;
            this.resetHitTimer();
        }

    }

    private void tickStates(int ms) {
        int zero = 0;
        this.stateTimer += ms;
        this.stateAge += ms;
        if (this.locked) {
            this.lockTime += ms;
            // Lock and karate expire on their own after 7000 ms and 20000 ms of ticks.
            if (this.lockTime > 7000) {
                this.resetLock();
            }
        }

        if (this.isInvulnerable()) {
            this.karateTime += ms;
            if (this.karateTime > 20000) {
                this.endKarate();
            }
        }

        // Only the size of the horizontal speed matters to the animation, not its direction.
        int abs = Math.abs(this.getSpeedX());
        int speedY = this.getSpeedY();
        switch (this.animState) {
            case 0:
                // Leaves state 0 for idle only when both speeds are 0, or for falling when moving
                // vertically; moving along the ground stays in 0.
                if (speedY == 0) {
                    if (abs == 0) {
                        this.tryIdle();
                        return;
                    }
                } else {
                    this.tryFall();
                }
                break;
            case 1:
                this.playSequence(this.shootFrames, 150);
                return;
            case 2:
                this.playSequence(this.caughtFrames, 150);
                // Once the creature state is back to 0 the caught animation gives way to state 0;
                // otherwise caughtFrames ends in -1, 2 and plays again.
                if (this.getState() == 0) {
                    this.stateTimer = 0L;
                    this.animState = 0;
                    return;
                }
                break;
            case 3:
                this.playSequence(this.teleportFrames, 150);
                return;
            case 4:
                this.playSequence(this.startRunFrames, 150);
                return;
            case 5:
                this.playSequence(this.stopFrames, 150);
                return;
            case 6:
                // Faster horizontal movement shortens the frame time, capped at 150 ms; abs 25600
                // gives 150, abs 51200 (full run speed) gives 75. max(1, abs) avoids dividing by zero.
                int min = Math.min(150, 15360000 / (4 * Math.max(1, abs)));
                this.playSequence(this.runFrames, min);
                if (abs == 0) {
                    this.tryIdle();
                    return;
                }
                break;
            case 7:
                this.playSequence(this.idleFrames, 150);
                return;
            case 8:
                this.playSequence(this.fallFrames, 150);
                if (this.grounded) {
                    this.tryIdle();
                    return;
                }
                break;
            case 9:
                this.playSequence(this.landFrames, 150);
                if (this.grounded) {
                    this.tryIdle();
                    return;
                }
                break;
            case 10:
                this.playSequence(this.deathFrames, 150);
        }

    }

    private void playSequence(int[] frames, int duration) {
        // In the air every state except caught, fall, teleport and death is switched to the fall
        // animation.
        if (!this.grounded && this.animState != 2 && this.animState != 8 && this.animState != 3 && this.animState != 10) {
            this.setAnimState(8);
        }

        // A frame stays until its duration has passed; a -1 entry instead hands the next entry to
        // setAnimState, so shootFrames shows frame 5 four times and then switches to state 7.
        if (this.stateTimer > duration) {
            int frame;
            if ((frame = frames[this.sequenceIndex]) >= 0) {
                this.setSpriteFrames(frame);
                this.stateTimer = 0L;
                // The modulo wraps tables that have no -1, such as runFrames and idleFrames, back
                // to their start.
                this.sequenceIndex = (this.sequenceIndex + 1) % frames.length;
            } else {
                this.setAnimState(frames[this.sequenceIndex + 1]);
            }
        }
    }

    private void setAnimState(int state) {
        // stateAge restarts only on a real change, so re-entering the same state keeps its age for
        // stopRunning.
        if (this.animState != state) {
            this.stateAge = 0;
        }
        sequenceIndex = 0;
        animState = state;
        // Any value above every duration used makes the next playSequence show a frame right away.
        stateTimer = 99999L;
    }

    public final void startRunning() {
        // Ignored in the air and while already starting, running, dying or teleporting;
        // startRunFrames then leads on to state 6.
        if (this.grounded && this.animState != 4 && this.animState != 6 && this.animState != 10 && this.animState != 3) {
            this.setAnimState(4);
        }
    }

    private void tryIdle() {
        if (this.grounded) {
            this.setAnimState(7);
        }
    }

    public final void stopRunning() {
        // The 333 ms floor on stateAge keeps a new state from being cut short by a stop request
        // right after it starts.
        if (this.grounded && this.stateAge > 333 && this.animState != 7 && this.animState != 5 && this.animState != 3 && this.animState != 1 && this.animState != 10) {
            this.setAnimState(5);
        }
    }

    private void tryFall() {
        if (this.animState != 8 && this.animState != 3) {
            this.setAnimState(8);
        }
    }

    private void startDying() {
        this.setAnimState(10);
    }

    public final void startCaught() {
        this.setAnimState(2);
    }

    public final void startShooting() {
        this.setAnimState(1);
    }

    private void resetChildren() {
        // children must have been set by setChildren before this runs.
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].advance();
        }

        GameState.onRespawn();
    }

    public final void update() {
        // With no lives left nothing is moved or reset.
        if (GameState.lives > 0) {
            Creature rightmost;
            if ((rightmost = Creature.getRightmostCreature()) == null) {
                // With no rightmost creature the map picks an x from savedX, but never less than
                // four tiles in fixed point; tile size 16 gives 64 pixels, or 16384.
                this.moveTo(Math.max(this.map.getTileSize() * 4 << 8, this.map.getRespawnX(this.savedX, -1)), 0);
            } else {
                // The minus binds before the shift, so a 32 pixel tall player gets (16 - 32) << 8,
                // which is -4096, raising it 16 pixels above the creature.
                int offset = 16 - this.getHeight() << 8;
                this.moveTo(rightmost.getFixedX(), rightmost.getFixedY() + offset);
            }

            this.grounded = false;
            this.setSpeed(0, 0);
            this.setFacing(0);
            // State 3 makes die do nothing until the state changes.
            this.setState(3);
            this.setNoCollide(false);
            this.setAnimState(8);
            this.resetChildren();
        }
    }

    public final void die() {
        if (this.getState() != 3) {
            // Kept so update can ask the map for a respawn point near where the player died.
            this.savedX = this.getFixedX();
            GameState.onPlayerDeath();
            this.startDying();
            SoundManager.playJump();
            super.die();
        }
    }

    public final void bounceX() {
        this.setSpeedX(0);
    }

    public final void stop() {
        // Only downward speed counts as landing; hitting something while rising just stops the
        // climb.
        if (this.getSpeedY() > 0) {
            this.grounded = true;
        }

        this.setSpeedY(0);
    }

    public final void reachEnd() {
        this.setNoCollide(true);
        this.finished = true;
    }

    public final void bounce(boolean force) {
        // force allows a bounce in mid-air, which a plain bounce only does from the ground.
        if (this.grounded || force) {
            this.grounded = false;
            if (this.getSpeedX() != 0) {
                this.setSpeedY(this.jumpSpeed * 14 / 10);
            } else {
                this.setSpeedY(this.jumpSpeed * 5 / 4);
            }

            this.tryFall();
        }
    }

    public final void grab(Creature newTarget, Camera newCamera) {
        this.camera = newCamera;
        this.teleportTarget = newTarget;
        // State 5 makes isGrabbed true and makes draw use the sinking, stacked image.
        this.setState(5);
        this.setAnimState(3);
        SoundManager.playTeleport();
        JohnnyBravo.showTeleportNotice();
    }

    public final boolean isGrabbed() {
        if (this.getState() == 5) {
            return true;
        }
        return false;
    }

    public final void resetState() {
        super.resetState();
        this.setAnimState(0);
        // Requires an earlier grab, otherwise teleportTarget and camera are null.
        this.moveTo(this.teleportTarget.getFixedX(), this.teleportTarget.getFixedY());
        this.setSpeed(0, 0);
        this.camera.reset();
    }

    public final int getCollisionX() {
        return this.getPixelX() + this.boxInsetX;
    }

    public final int getCollisionY() {
        return this.getPixelY() + this.boxInsetY;
    }

    public final int getCollisionWidth() {
        return this.innerWidth;
    }

    public final int getCollisionHeight() {
        return this.innerHeight;
    }

    public final void draw(Object graphics, Camera camera, int viewX, int viewY, int viewWidth, int viewHeight) {
        if (this.primarySprite != null) {
            int baseX = this.distanceX(camera);
            int baseY = this.distanceY(camera);
            // Spacing of the five stacked copies in state 5; a 32 pixel tall sprite gives 2
            // pixels.
            int rowHeight = this.getHeight() / 16;
            if (this.getState() == 5) {
                // Evaluates as ((viewHeight / 4) * stateTime) / 2000; viewHeight 80 at 1000 ms
                // sinks 10 pixels.
                int sink = viewHeight / 4 * (int) this.getStateTime() / 2000;
                // Each copy is raised one more rowHeight and all are lowered by sink, so the stack
                // sinks as the state time grows.
                for (int i = 0; i < 5; ++i) {
                    this.primarySprite.draw(graphics, this, baseX + viewX, baseY + viewY - i * rowHeight - sink);
                }
            } else {
                this.primarySprite.draw(graphics, this, baseX + viewX, baseY + viewY);
            }

        }
    }

    public final void spawnAt(int x, int y) {
        this.startPatrol();
        this.moveTo(x, y);
    }

    public final void startPatrol() {
        this.grounded = false;
        // Speed is a quarter tile shifted left 8; with tile size 16 that is 1024, and patrol adds
        // speedX * ms / 1000 to the fixed x each tick.
        this.setSpeedX(this.map.getTileSize() / 4 << 8);
        this.setState(99);
    }

    private void patrol(int ms) {
        int pixelX = this.getPixelX();
        int speedX;
        if ((speedX = this.getSpeedX()) > 0) {
            // Turns round within 40 pixels of either map edge.
            if (pixelX > this.map.getPixelWidth() - 40) {
                this.setSpeedX(-speedX);
            }
        } else if (pixelX < 40) {
            this.setSpeedX(-speedX);
        }

        if (this.getSpeedX() > 0) {
            this.setFacing(0);
        } else {
            this.setFacing(1);
        }

        // Uses speedX read before any reversal, so the tick that turns round still moves one step
        // in the old direction.
        this.setFixedX(this.getFixedX() + (speedX * ms / 1000));
        this.tickStates(ms);
    }
}
