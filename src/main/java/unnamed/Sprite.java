/*
 * Holds a map sprite's position, facing, animation key and the tile it marks in a shared attribute
 * grid. Positions are kept at 16 times tile coordinates. Facing and a standing/walking variant
 * together form the key into the ShapeTable entries. setMapData must come before flush, moveTo or
 * setMover, because those write into the grid; moveTo and setMover first restore the marked tile's
 * saved attribute and then let the Mover place the sprite.
 */
package unnamed;

/**
 * A person or object on the map, moved by its Mover and drawn by GameMap.
 */
public final class Sprite {
    public int typeId;
    public String name;
    public int imageId;
    public short lastScore;
    public Object[] extras;
    public CircularQueue state;
    public boolean paused;
    public boolean alive;

    public int mapX;
    public int mapY;
    public byte[] mapData;
    // home tile (wander centre)
    public short tileX;
    public short tileY;
    // current tile
    public short boundRight;
    public short boundBottom;
    // marked tile
    public short boundLeft;
    public short boundTop;
    // attribute under the marked tile
    public short velY;

    public Mover mover;
    // 0 up, 1 right, 2 down, 3 left, 4 none
    public byte baseRotation;
    public byte typeIndex;
    public byte lastRotation = -1;
    public boolean turnPending;
    public byte turnDirection;
    public byte delay;
    public byte speed;
    public byte shapeIndex;
    public byte animSpeed;
    public boolean stepping;
    public short stepTimer;
    public short spriteW;
    public short spriteH;

    public boolean collidable = true;
    public boolean visible = true;
    public boolean locked;
    public boolean dirty;
    public boolean flipX;
    public boolean flipY;
    public boolean hit;
    public boolean drawn;
    public int animFrame = -1;

    public int pixelX;
    public int pixelY;
    public short originX;
    public short originY;
    public ShapeTable shapes;
    // key into shapes.shapes: (facing << 1) + variant
    public IntKey2 position = new IntKey2();
    public int bonus;
    public byte stepCount;
    public byte frame = 1;

    // touch has no reader
    public Sprite(int typeId, String name, int x, int y, byte dir, byte range, byte speedLevel, byte animLevel, ShapeTable shapes, int imageId, Mover mover, CircularQueue state, byte touch, Object[] extras) {
        this.typeId = typeId;
        this.name = name;
        // Tile to position units: tile (3, 5) gives pixelX 48 and pixelY 80.
        this.pixelX = x << 4;
        this.pixelY = y << 4;
        this.baseRotation = dir;
        // A dir of 4 (none) leaves the facing as it was.
        setType(dir);
        // The range argument is stored in speed.
        this.speed = range;
        this.shapeIndex = Constants.shifts[speedLevel];
        this.animSpeed = animLevel;
        this.shapes = shapes;
        this.imageId = imageId;
        this.mover = mover;
        this.state = state;
        this.extras = extras;
    }

    public final void setMapData(int cols, int rows, byte[] attr) {
        this.mapX = cols;
        this.mapY = rows;
        this.mapData = attr;
        // The grid can be set before any Mover is attached; placement then waits for setMover or
        // moveTo.
        if (this.mover != null) {
            this.mover.place(this);
        }
    }

    public final void setMover(Mover m) {
        // Restores the tile the old mover marked before the new one marks its own.
        flush();
        this.mover = m;
        m.place(this);
    }

    public final void setType(byte dir) {
        if (dir < 4) {
            this.typeIndex = dir;
            // Keeps the variant bit, so a walking sprite stays walking when it turns. Example:
            // value 5 (facing 2, walking) with dir 3 gives 7.
            this.position.value = (dir << 1) + (this.position.value & 1);
        }
    }

    public final void setVariant(byte v) {
        int key = (this.typeIndex << 1) + v;
        // Resetting only on a real change lets callers set the variant every frame without
        // restarting the animation.
        if (this.position.value != key) {
            this.position.value = key;
            this.stepCount = 0;
        }
    }

    public final void setShapes(ShapeTable t) {
        this.shapes = t;
        this.bonus = 0;
        // Restarts the animation counters for the new sheet; frame goes back to its initial 1.
        this.stepCount = 0;
        this.frame = 1;
    }

    public final void moveTo(int tx, int ty, byte dir) {
        flush();
        this.pixelX = tx << 4;
        this.pixelY = ty << 4;
        this.baseRotation = dir;
        setType(dir);
        // Needs mapData and mover to be set, since flush and place both use them.
        this.mover.place(this);
    }

    public final void runAction(byte dir) {
        this.turnPending = true;
        this.turnDirection = dir;
    }

    public final void setState(CircularQueue q) {
        this.state = q;
        // A new queue always resumes the sprite.
        this.paused = false;
    }

    // gives the marked tile its own attribute back
    public final void flush() {
        // The grid is row-major. With mapX 20 and a marked tile at (3, 2), the index is 2 * 20 + 3
        // = 43.
        this.mapData[this.boundTop * this.mapX + this.boundLeft] = (byte) this.velY;
    }
}
