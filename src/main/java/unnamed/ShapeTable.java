package unnamed;

import java.util.Hashtable;

/**
 * Frame layout of a sprite sheet "D*S*F": D directions x S states x F frames, row-major.
 * Keyed by Sprite.position, value (facing << 1) + variant (facing 0 up, 1 right, 2 down, 3 left;
 * variant 0 standing, 1 walking); each entry is {direction, state, frames, first frame, ping-pong}.
 */
public final class ShapeTable {
    public String layout;
    public Hashtable shapes = new Hashtable();

    public ShapeTable(String layout) {
        this.layout = layout;
        int dirs = layout.charAt(0) - '0';
        int states = layout.charAt(2) - '0';
        int frames = layout.charAt(4) - '0';
        for (int k = 0; k < 8; k++) {
            int d = (k >> 1) * dirs / 4;
            int s = (k & 1) * states / 2;
            shapes.put(new IntKey2(k), new short[] { (short) d, (short) s, (short) frames, (short) ((d * states + s) * frames), (short) (frames == 3 ? 1 : 0) });
        }
    }
}
