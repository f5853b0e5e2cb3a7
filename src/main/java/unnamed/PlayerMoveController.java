/*
 * Moves the player sprite from key input on each tick. baseRotation holds one of four directions,
 * and a turn-around cancels or reverses the move. Other keys open a panel, fire a trigger, or
 * toggle the player's image. checkEdge is given the sprite when the move cannot continue: it turns
 * the sprite along a walkable side path, or stops it and may point another sprite back at the
 * player. release fires a map trigger at the stopped position or else rolls a random fight. The
 * sprite fields hit, drawn, flipY and animFrame carry state between these calls.
 */
package unnamed;

public final class PlayerMoveController extends Mover {
    public PlayerMoveController(StoryEngine owner) {
        super(owner);
    }

    /**
     * Clears the per-move state before placing the sprite: no pending hit, already released, no
     * reversal mark and no saved direction (-1).
     */
    public final boolean place(Sprite s) {
        s.hit = false;
        s.drawn = true;
        this.canvas.resetSpawnDelay();
        s.flipY = false;
        s.animFrame = -1;
        return super.place(s);
    }

    public final void tick(Sprite me) {
        StoryEngine engine;
        // A hit reverses the sprite and keeps it moving. For example, direction 1 becomes (1 + 2)
        // % 4 = 3.
        if (me.hit) {
            me.delay = 1;
            me.baseRotation = (byte)((me.baseRotation + 2) % 4);
            me.setType(me.baseRotation);
            me.setVariant((byte)1);
            me.hit = false;
        } else {
            byte prevDirection = me.baseRotation;
            me.delay = 1;
            // These menu and trigger keys act only for typeId 0. They stop the move (delay 0) and
            // clear keys so the press is not handled twice.
            if ((KeyState.isKeyDown(7) || KeyState.isKeyDown(1)) && me.typeId == 0) {
                engine = this.canvas;
                engine.switchPanel(1, 0);
                me.delay = 0;
                KeyState.clearKeys();
            } else if (KeyState.isKeyDown(0) && FeatureFlags.isEnabled((byte)6) && me.typeId == 0) {
                engine = this.canvas;
                engine.pushCommand(new String[]{"trigger", String.valueOf(1)}, false);
                me.delay = 0;
                KeyState.clearKeys();
            } else if (KeyState.isKeyDown(9) && FeatureFlags.isEnabled((byte)4) && FeatureFlags.isFlagged((byte)4, 0)) {
                if (!FeatureFlags.isUnlocked((byte)4, 0)) {
                    if (DataLoader.enabled) {
                        this.canvas.showMessage(-1, 0, "隐身斗篷没有开启!", null, true);
                    } else {
                        this.canvas.startDialog(4, new int[]{0});
                    }
                } else if (!this.canvas.nfOpen) {
                    this.canvas.showMessage(-1, 0, "本场景不能隐身", null, true);
                } else if (this.canvas.nfOpen && !this.canvas.nfPending) {
                    me.imageId = 1099;
                    this.canvas.nfPending = true;
                } else if (this.canvas.nfPending) {
                    me.imageId = this.canvas.playerSpriteId;
                    this.canvas.nfPending = false;
                }

                me.delay = 0;
                KeyState.clearKeys();
            } else if (KeyState.isKeyDown(2)) {
                me.baseRotation = 0;
            } else if (KeyState.isKeyDown(5)) {
                me.baseRotation = 1;
            } else if (KeyState.isKeyDown(3)) {
                me.baseRotation = 2;
            } else if (KeyState.isKeyDown(4)) {
                me.baseRotation = 3;
            } else if (!me.flipY) {
                me.delay = 0;
            }

            // When flipY is set, pressing the direction opposite to the previous one cancels the
            // move instead of turning. For example, previous 0 and key 3 gives 2 = (0 + 2) % 4, so
            // the sprite keeps direction 0 and stops.
            if (me.flipY && me.baseRotation == (prevDirection + 2) % 4) {
                me.flipY = false;
                me.baseRotation = prevDirection;
                me.delay = 0;
                KeyState.clearKeys();
            }

            // A direction saved by checkEdge after a side-step is restored here for one step, and
            // then cleared.
            if (me.animFrame >= 0) {
                me.baseRotation = (byte)me.animFrame;
                me.delay = 1;
                me.animFrame = -1;
            }

            // A moving sprite is marked not drawn, so the next release() runs its trigger check
            // once it stops.
            if (me.delay == 0) {
                me.setVariant((byte)0);
            } else {
                me.setVariant((byte)1);
                me.setType(me.baseRotation);
                me.drawn = false;
            }
        }
    }

    public final boolean checkEdge(Sprite me, int spriteId) {
        byte newDir = -1;
        // Only a free edge (negative spriteId) tries a turn. The two tiles on each side, relative
        // to the facing, are probed at the sprite's boundRight/boundBottom cell.
        if (spriteId < 0) {
            Sprite s0 = me;
            int sl = me.boundRight;
            int tt = s0.boundBottom;
            int td0 = -1;
            int lr0 = -1;
            switch(s0.baseRotation) {
            case 0:
                if (SaveManager.isWalkable(s0, sl - 1, tt) && SaveManager.isWalkable(s0, sl - 1, tt - 1)) {
                    lr0 = 3;
                }

                if (SaveManager.isWalkable(s0, sl + 1, tt) && SaveManager.isWalkable(s0, sl + 1, tt - 1)) {
                    td0 = 1;
                }
                break;
            case 1:
                if (SaveManager.isWalkable(s0, sl, tt - 1) && SaveManager.isWalkable(s0, sl + 1, tt - 1)) {
                    lr0 = 0;
                }

                if (SaveManager.isWalkable(s0, sl, tt + 1) && SaveManager.isWalkable(s0, sl + 1, tt + 1)) {
                    td0 = 2;
                }
                break;
            case 2:
                if (SaveManager.isWalkable(s0, sl + 1, tt) && SaveManager.isWalkable(s0, sl + 1, tt + 1)) {
                    lr0 = 1;
                }

                if (SaveManager.isWalkable(s0, sl - 1, tt) && SaveManager.isWalkable(s0, sl - 1, tt + 1)) {
                    td0 = 3;
                }
                break;
            case 3:
                if (SaveManager.isWalkable(s0, sl, tt + 1) && SaveManager.isWalkable(s0, sl - 1, tt + 1)) {
                    lr0 = 2;
                }

                if (SaveManager.isWalkable(s0, sl, tt - 1) && SaveManager.isWalkable(s0, sl - 1, tt - 1)) {
                    td0 = 0;
                }
            }

            // If both sides are open the larger direction wins. For example, facing 0 with both
            // sides walkable gives max(3, 1) = 3.
            newDir = (byte)((lr0 >= 0 || td0 >= 0) ? Math.max(lr0, td0) : -1);
            if (newDir >= 0) {
                // The old direction is saved in animFrame so the next tick turns the sprite back
                // after the side step.
                me.animFrame = me.baseRotation;
                me.baseRotation = newDir;
                me.flipX = false;
                me.setType(newDir);
                return true;
            }
        }

        // When the sprite is blocked by another sprite, or no side is open, it stops and is marked
        // released.
        if (spriteId >= 0 || newDir < 0) {
            me.flipY = false;
            me.drawn = true;
            me.setVariant((byte)0);
        }

        // A blocking sprite that has extras is given the direction opposite the player's facing.
        // For example, facing 1 gives 3.
        if (spriteId >= 0 && this.canvas.map.findSprite(spriteId).extras != null) {
            this.canvas.setSpriteValue(spriteId, (me.baseRotation + 2) % 4);
        }

        return false;
    }

    /**
     * Runs only for a sprite that moved since its last release. Setting drawn first makes repeated
     * calls do nothing. When a trigger fires, the saved direction, reversal mark and keys are
     * cleared; otherwise a random fight may start.
     */
    public final void release(Sprite s) {
        if (!s.drawn) {
            s.drawn = true;
            if (this.canvas.fireTrigger(s.boundRight, s.boundBottom)) {
                s.flipY = false;
                s.animFrame = -1;
                KeyState.clearKeys();
            } else {
                this.canvas.maybeRandomFight();
            }
        }
    }
}
