/*
 * Each tick switches a sprite between idling, where baseRotation is 4, and moving in a direction
 * drawn from randomInt(4), for a random delay that is trimmed so the move stays within speed of
 * the tile.
 */
package unnamed;

public final class WanderBehavior extends Mover {
    public WanderBehavior(StoryEngine owner) {
        super(owner);
    }

    public final void tick(Sprite s) {
        s.baseRotation = (byte) (s.baseRotation == 4 ? SaveManager.randomInt(4) : 4);
        s.flipX = true;
        s.delay = (byte) (SaveManager.randomInt(4) + 1);
        int delta;
        if (s.baseRotation == 4) {
            s.delay <<= 1;
            s.setVariant((byte) 0);
        } else {
            s.setType(s.baseRotation);
            if (s.baseRotation != 1 && s.baseRotation != 3) {
                delta = s.baseRotation == 0 ? -1 : 1;
                // Example: speed 3, boundBottom 5, tileY 5, direction 2 and delay 4 give 3 - |5 +
                // 4 - 5| = -1, so the delay drops to 3.
                delta = s.speed - Math.abs(s.boundBottom + delta * s.delay - s.tileY);
            } else {
                delta = s.baseRotation == 1 ? 1 : -1;
                delta = s.speed - Math.abs(s.boundRight + delta * s.delay - s.tileX);
            }

            if (delta < 0) {
                s.delay += delta;
            }

            s.setVariant((byte) 1);
        }
    }
}
