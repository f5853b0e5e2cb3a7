/*
 * Grid movement helper for sprites on a byte map. place snaps a sprite to its 16-pixel tile and
 * stamps that tile as occupied, and canMove checks a target tile against the map bounds and the
 * occupancy. tick, checkEdge and release are empty defaults.
 */
package unnamed;

public class Mover {

    public Mover(StoryEngine canvas1) {
        canvas = canvas1;
    }

    public boolean place(Sprite sprite) {
        sprite.tileX = (short) (sprite.pixelX / 16);
        sprite.tileY = (short) (sprite.pixelY / 16);
        sprite.boundRight = sprite.tileX;
        sprite.boundBottom = sprite.tileY;
        sprite.boundLeft = sprite.tileX;
        sprite.boundTop = sprite.tileY;
        sprite.flipX = false;
        sprite.lastRotation = -1;
        // The tile's previous byte is kept in velY before the tile is stamped with typeId+10; for
        // example, pixel (40,33) maps to tile (2,2).
        sprite.velY = (short) sprite.mapData[sprite.boundBottom * sprite.mapX + sprite.boundRight];
        sprite.mapData[sprite.boundBottom * sprite.mapX + sprite.boundRight] = (byte) (sprite.typeId + 10);
        return false;
    }

    public final boolean canMove(Sprite sprite, int gridX, int gridY) {
        if (gridX < 0 || gridX >= sprite.mapX || gridY < 0 || gridY >= sprite.mapY) {
            return false;
        }
        if (sprite.locked) {
            return true;
        }
        int i1 = gridY * sprite.mapX + gridX;
        // Bytes of 7 and up block the move, and tileCode then holds the byte minus 10, which is
        // the occupant's typeId when place stamped it.
        if (sprite.mapData[i1] >= 7) {
            tileCode = (sprite.mapData[i1] - 10);
            return false;
        } else {
            return true;
        }
    }

    public void tick(Sprite sprite) {
    }

    public boolean checkEdge(Sprite sprite, int i2) {
        return false;
    }

    public void release(Sprite sprite) {
    }

    public StoryEngine canvas;

    public int tileCode;

    public boolean enabled;
}
