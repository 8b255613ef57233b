import javax.microedition.lcdui.Graphics;

/**
 * An object of a level, or one of the animated HUD icons. The object's type picks its sprite set,
 * animation and size from the type table in /Config, and its rules on touching the player.
 */
public class GameObject {

    public static GameCanvas canvas;
    public static Level player;
    public static GameObject[] objects;
    public static int objectCount;
    /**
     * Index of the object being updated.
     */
    public static int updateIndex;
    /**
     * Frames of invincibility left; state 17 ends it at 0.
     */
    public static int invincibleTimer;
    public static boolean holdObjects;
    public static boolean holdPlayer;
    /**
     * Tile changes made before the last checkpoint; a respawn keeps only those.
     */
    public static byte checkpointTileCount;
    public static int changedTileCount;
    /**
     * Pairs of (cell, original nibble) recorded by GameCanvas.setTileAt.
     */
    public static short[] changedTiles = new short[256];
    public static boolean looping;
    public static int loopStart;
    public static int loopWidth;
    public static int loopCount;
    public static int loopBase;
    public static int loopSize;
    /**
     * The main level's objects, kept while a bonus level entered from it is played.
     */
    public static GameObject[] savedObjects;
    /**
     * Sprite set (-1 none), animation, width and height of each type.
     */
    static byte[] typeInfo;
    static short[] sceneObjects;
    static int startX;
    static int startY;
    static int startMirrored;

    // Flags: USED is a pickup taken, a checkpoint or switch hit or a gate opened; SAVED keeps USED
    // as it was at the last checkpoint; DYING is the player losing a life; 16384 blinks.
    static final int USED = 1;
    static final int SAVED = 2;
    static final int DYING = 4;
    static final int BLINK = 16384;

    public int posX;
    public int posY;
    public int offsetY;
    public boolean mirrored;
    public int slot;
    public int type;
    public short[] params = new short[2];
    /**
     * left, top, right, bottom, inclusive
     */
    public int[] bounds = new int[4];
    public int action;
    int nextAction;
    boolean loop;
    int frame;
    int set = -1;
    int flags;
    boolean active;
    public int depth;
    public int slopeIndex = -1;
    /**
     * 8.8 fixed point
     */
    public int speedX;
    public int speedY;
    public int[] modes = new int[1];
    /**
     * lives, energy 1-3, coins 0-99, collectable bits 1-4
     */
    public int[] stats = new int[4];

    /**
     * Read the type table from the open /Config stream.
     */
    static void initTypes() throws Exception {
        typeInfo = new byte[GameCanvas.readByteValue() * 4];
        GameCanvas.readFully(typeInfo);
    }

    static void setupScene(short x, short y, short mirrored) {
        startX = x;
        startY = y;
        startMirrored = mirrored;
    }

    /**
     * Read the scene's object list from the open /Scene stream: type, x, y and two parameters.
     */
    static void readScene() throws Exception {
        sceneObjects = new short[GameCanvas.readShort() * 5];
        for (int i = 0; i < sceneObjects.length; i += 5) {
            sceneObjects[i] = GameCanvas.readByteValue();
            for (int j = 1; j < 5; j++) {
                sceneObjects[i + j] = GameCanvas.readShort();
            }
        }
    }

    /**
     * Build the objects of the scene. From a checkpoint, objects used before it stay used.
     */
    static void loadObjects(boolean fromCheckpoint) {
        GameObject[] old = objects;
        objectCount = sceneObjects.length / 5;
        objects = new GameObject[objectCount];
        int coins = 0;
        for (int i = 0; i < objectCount; i++) {
            int type = sceneObjects[i * 5];
            GameObject o;
            if (type == 0) {
                // enterLevel puts the new player in its slot first; any other player is replaced.
                if (player == null || old == null || player.slot >= old.length || old[player.slot] != player) {
                    player = new Level();
                }
                o = player;
            } else {
                o = new GameObject();
            }
            o.slot = i;
            o.type = type;
            o.set = typeInfo[type * 4];
            o.params[0] = sceneObjects[i * 5 + 3];
            o.params[1] = sceneObjects[i * 5 + 4];
            o.setAnimation(typeInfo[type * 4 + 1] + (type == 4 ? o.params[0] - 1 : 0), 0, true);
            o.setPosition(sceneObjects[i * 5 + 1], sceneObjects[i * 5 + 2]);
            if (fromCheckpoint && old != null && type != 0 && old[i].hasFlag(SAVED)) {
                o.use();
                o.flags |= SAVED;
            }
            // The rank counts coins once and big pickups five times.
            coins += type == 1 ? 1 : type == 3 ? 5 : 0;
            objects[i] = o;
        }
        player.setPosition(startX, startY);
        player.mirrored = startMirrored == 1;
        GameCanvas.collectibleTotal = coins > 0 ? coins : 1;
    }

    /**
     * Mark the objects inside the update area active; slopes entering or leaving it go into or out
     * of the canvas' slope cache.
     */
    static void updateActive() {
        GameCanvas.ensureSprites();
        for (int i = 0; i < objectCount; i++) {
            GameObject o = objects[i];
            if (o == player) {
                continue;
            }
            boolean inside = o.isInside(GameCanvas.cullRect);
            // A slope pair stays cached while either of its end points is inside.
            if (o.type == 2) {
                inside |= objects[o.params[0]].isInside(GameCanvas.cullRect);
            }
            if (inside != o.active) {
                o.active = inside;
                if (o.type == 2 || o.type == 13) {
                    if (inside) {
                        canvas.trackSprite(o);
                    } else {
                        GameCanvas.untrackSprite(o);
                    }
                }
            }
        }
    }

    static void updateAll() {
        if (!holdObjects) {
            for (updateIndex = 0; updateIndex < objectCount; updateIndex++) {
                GameObject o = objects[updateIndex];
                if (o.active && o != player) {
                    o.update();
                }
            }
        }
        if (!holdPlayer) {
            player.update();
        }
    }

    static void drawAll(Graphics g) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].active && objects[i] != player) {
                objects[i].draw(g);
            }
        }
        player.draw(g);
    }

    static void freeAll() {
        // Leaving a main level for the bonus level it leads to keeps its objects.
        if (GameCanvas.levelIndex >= 6 && !GameCanvas.bonusLevel && savedObjects == null) {
            savedObjects = objects;
        }
        objects = null;
        objectCount = 0;
    }

    static void restoreObjects(GameObject[] saved) {
        if (saved != null) {
            objects = saved;
            objectCount = saved.length;
        }
    }

    boolean isInside(int[] r) {
        return bounds[2] >= r[0] && bounds[0] <= r[2] && bounds[3] >= r[1] && bounds[1] <= r[3];
    }

    /**
     * Set up a HUD icon drawn at screen position x, y.
     */
    public void init(int set, int anim, int index, int x, int y) {
        this.set = set;
        slot = index;
        posX = x;
        posY = y;
        setAnimation(anim, anim, true);
    }

    /**
     * Draw a HUD icon at its screen position, then advance its animation unless held.
     */
    public void animate(boolean hold) {
        GameCanvas.spriteSets[set].draw(GameCanvas.screenGraphics, action, frame, posX, posY, 0, 0, 0);
        if (!hold) {
            nextFrame();
        }
    }

    public void setAnimation(int anim, int next, boolean loop) {
        if (action != anim) {
            action = anim;
            frame = 0;
        }
        nextAction = next;
        this.loop = loop;
    }

    void nextFrame() {
        if (set < 0 || GameCanvas.spriteSets[set] == null) {
            return;
        }
        if (++frame >= GameCanvas.spriteSets[set].getFrameCount(action)) {
            // A finished animation loops, or goes on to the next one, or holds its last frame.
            if (loop) {
                frame = 0;
            } else if (nextAction != action) {
                action = nextAction;
                frame = 0;
            } else {
                frame--;
            }
        }
    }

    /**
     * Draw in the map view, which starts at screen y 24.
     */
    public void draw(Graphics g) {
        if (set < 0 || hasFlag(USED) && type != 6 && type != 7
                || hasFlag(BLINK) && GameCanvas.frameCount % 2 == 0) {
            return;
        }
        GameCanvas.spriteSets[set].draw(g, action, frame, posX - GameCanvas.cameraX - GameCanvas.screenShakeX,
                posY + offsetY - GameCanvas.cameraY - GameCanvas.screenShakeY + 24, 0, mirrored ? 1 : 0, 0);
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateBounds(false);
    }

    /**
     * Recompute the bounds from the position (bottom centre) and the type's size.
     */
    public void updateBounds(boolean unused) {
        int w = typeInfo[type * 4 + 2];
        bounds[0] = posX - w / 2;
        bounds[1] = posY - typeInfo[type * 4 + 3];
        bounds[2] = bounds[0] + w - 1;
        bounds[3] = posY - 1;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean isDying() {
        return hasFlag(DYING);
    }

    public void setInvincible(boolean on) {
        setFlag(BLINK, on);
        if (on) {
            invincibleTimer = Level.levelData[6];
        }
    }

    public void setStat(int i, int value) {
        stats[i] = value;
        GameCanvas.addRedraw(1 << i);
    }

    /**
     * Mark used: a checkpoint or switch shows its second animation, a gate opens.
     */
    void use() {
        flags |= USED;
        if (type == 6 || type == 7) {
            action++;
        }
    }

    /**
     * Animate, and apply the type's rule when the player touches it.
     */
    void update() {
        nextFrame();
        if (hasFlag(USED) || set < 0 || player.isDying() || !isInside(player.bounds)) {
            return;
        }
        switch (type) {
            case 1:
            case 3:
                // A coin is worth one, a big pickup five; the count stops at 99.
                player.setStat(2, Math.min(99, player.stats[2] + (type == 1 ? 1 : 5)));
                GameCanvas.scoreCounters[type == 1 ? 0 : 2]++;
                use();
                GameCanvas.playSound(3, 1, false);
                break;
            case 4:
                player.setStat(3, player.stats[3] | 1 << params[0]);
                GameCanvas.scoreCounters[1]++;
                use();
                GameCanvas.playSound(6, 1, false);
                break;
            case 5:
                player.hit(this);
                break;
            case 6:
                use();
                player.saveCheckpoint(this);
                GameCanvas.playSound(7, 1, false);
                break;
            case 7:
                // The switch opens its gate: the gate's collision tiles become empty.
                use();
                objects[params[0]].use();
                GameCanvas.fillTiles(objects[params[0]].bounds, 0, true);
                GameCanvas.playSound(4, 1, false);
                break;
            case 9:
                GameCanvas.setState(22);
                break;
            default:
                break;
        }
    }
}
