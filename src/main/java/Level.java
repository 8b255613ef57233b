/**
 * The player: walks and jumps under the keys, collides with the map's collision tiles, stands on
 * slopes and has the camera follow.
 */
public class Level extends GameObject {

    /**
     * Id of the last checkpoint reached.
     */
    public static int checkpointId;
    /**
     * Set when a camera speed change made by the player ends.
     */
    public static boolean finished;
    /**
     * Tuning values from /Bin: 0 gravity, 1 fall speed limit, 2 walk acceleration, 3 walk speed
     * limit, 4 friction, 5 jump speed (8.8 fixed point), 6 invincible frames, 7 width, 8 height.
     */
    public static int[] levelData;
    boolean onGround;
    /**
     * True after a jump off a slope, which speeds the camera up until the player lands.
     */
    boolean launched;
    int subX;
    int subY;

    public Level() {
        type = 0;
        set = typeInfo[0];
        stats[1] = 3;
    }

    void update() {
        nextFrame();
        if (isDying()) {
            return;
        }
        int[] d = levelData;
        if (GameCanvas.isKeyHeld(260)) {
            speedX = Math.max(speedX - d[2], -d[3]);
            mirrored = true;
        } else if (GameCanvas.isKeyHeld(1032)) {
            speedX = Math.min(speedX + d[2], d[3]);
            mirrored = false;
        } else {
            speedX = speedX > 0 ? Math.max(0, speedX - d[4]) : Math.min(0, speedX + d[4]);
        }
        if (onGround && (GameCanvas.isKeyDown(65) || GameCanvas.isKeyDown(786944))) {
            speedY = -d[5];
            launched = slopeIndex >= 0;
            if (launched) {
                GameCanvas.cameraSpeed = 12;
            }
        }
        speedY = Math.min(speedY + d[0], d[1]);

        // Pixel by pixel, so no wall is passed; the lowest two rows are left to the step up.
        subX += speedX;
        int dx = subX >> 8;
        subX -= dx << 8;
        for (; dx != 0; dx -= GameCanvas.sign(dx)) {
            int x = posX + GameCanvas.sign(dx);
            if (isSolidColumn(dx > 0 ? x + d[7] / 2 - 1 : x - d[7] / 2)) {
                speedX = 0;
                subX = 0;
                break;
            }
            posX = x;
        }
        // A foot sunk into the ground, as on leaving a slope, steps up while standing.
        for (int i = 0; i < 2 && onGround && isSolidRow(posY - 1); i++) {
            posY--;
        }
        subY += speedY;
        int dy = subY >> 8;
        subY -= dy << 8;
        boolean wasOnGround = onGround;
        onGround = false;
        for (; dy != 0; dy -= GameCanvas.sign(dy)) {
            // Falling stops on the row below the feet, rising on the row above the head.
            if (isSolidRow(dy > 0 ? posY : posY - d[8] - 1)) {
                break;
            }
            posY += GameCanvas.sign(dy);
        }
        if (speedY >= 0 ? isSolidRow(posY) : isSolidRow(posY - d[8] - 1)) {
            onGround = speedY >= 0;
            speedY = 0;
            subY = 0;
        }

        // On a slope the feet follow the line; a player that stood is pulled down onto it.
        slopeIndex = -1;
        if (speedY >= 0 && canvas.attachToSlope(this)) {
            int probe = posY + (wasOnGround ? 4 : 0);
            if (canvas.isOnOrBelowSlope(posX, probe, this)) {
                posY = canvas.applySlopeLimit(posX, probe, this);
                onGround = true;
                speedY = 0;
                subY = 0;
            } else {
                slopeIndex = -1;
            }
        }
        if (launched && onGround) {
            launched = false;
            finished = true;
        }
        updateBounds(false);

        int anim = onGround ? speedX != 0 ? 1 : 0 : speedY < 0 ? 2 : 3;
        setAnimation(anim, anim, true);
        canvas.setCanvasOffset(posX + (mirrored ? -16 : 16), posY - 20);

        // Falling to the bottom of the map costs a life.
        if (posY >= GameCanvas.mapPixelHeights[1]) {
            die();
        }
    }

    boolean isSolidColumn(int x) {
        for (int y = posY - levelData[8]; y < posY - 2; y += 4) {
            if (GameCanvas.isSolidTile(canvas.getTileTypeAt(x, y))) {
                return true;
            }
        }
        return false;
    }

    boolean isSolidRow(int y) {
        int half = levelData[7] / 2;
        for (int x = posX - half; x < posX + half; x += 3) {
            if (GameCanvas.isSolidTile(canvas.getTileTypeAt(x, y))) {
                return true;
            }
        }
        return GameCanvas.isSolidTile(canvas.getTileTypeAt(posX + half - 1, y));
    }

    /**
     * A hit costs energy and gives a while of invincibility; with no energy left it costs a life.
     */
    void hit(GameObject by) {
        if (hasFlag(BLINK)) {
            return;
        }
        setStat(1, stats[1] - 1);
        GameCanvas.scoreCounters[3]++;
        GameCanvas.playSound(5, 1, false);
        if (stats[1] <= 0) {
            die();
            return;
        }
        setInvincible(true);
        speedX = posX < by.posX ? -levelData[3] : levelData[3];
        speedY = -levelData[5] / 2;
        GameCanvas.screenShakeX = 2;
        GameCanvas.shakeTimer = 6;
    }

    void die() {
        setStat(0, stats[0] - 1);
        setFlag(DYING, true);
        speedX = 0;
        speedY = 0;
        GameCanvas.setState(19);
    }

    /**
     * Record the respawn point in savedState, as enterLevel reads it, and keep the tile changes
     * and used objects so far.
     */
    void saveCheckpoint(GameObject at) {
        for (int i = 0; i < objectCount; i++) {
            objects[i].setFlag(SAVED, objects[i].hasFlag(USED));
        }
        int[] s = GameCanvas.savedState;
        s[0] = at.posX;
        s[1] = at.posY;
        s[2] = mirrored ? 1 : 0;
        s[3] = stats[1];
        s[4] = stats[0];
        s[5] = stats[2];
        s[6] = stats[3];
        s[7] = at.params[0];
        s[8] = GameCanvas.scoreCounters[0];
        s[9] = GameCanvas.scoreCounters[2];
        s[10] = GameCanvas.scoreCounters[1];
        checkpointTileCount = (byte) changedTileCount;
        checkpointId = at.params[0];
    }
}
