/*
 * Drives a sprite from its queue of scripted commands, where each command is a String array whose
 * first element names it. tick reads commands in a loop. Instant ones (trigger, speed, turn,
 * state, auto, free, pause, continue, action) are applied, and reading goes on. wait, the move
 * commands and setx/sety update the sprite and end the call. The read cursor wraps to the start,
 * so a script replays until an over command sets paused, which stops the loop.
 */
package unnamed;

public final class ScriptRunner extends Mover {
    public ScriptRunner(final StoryEngine engine) {
        super(engine);
    }

    public final void tick(final Sprite sprite) {
        while (sprite.state != null && !sprite.paused) {
            CircularQueue queue;
            // The cursor is clearCount, counted from head. After each read it advances modulo the
            // array length and drops back to 0 once it passes the last filled slot. With size 3 it
            // reads 0, 1, 2, 0, and so on.
            final Object command = (queue = sprite.state).items[queue.head + queue.clearCount];
            queue.clearCount = (queue.clearCount + 1) % queue.items.length;
            if (queue.clearCount > queue.size - 1) {
                queue.clearCount = 0;
            }
            final String[] parts;
            // Rotation 4 marks a wait rather than a direction. The count in parts[1] is stored as
            // a byte delay, and the method returns with the rest of the queue unread.
            if ((parts = (String[])command)[0].equals("wait")) {
                final int waitTime = Integer.parseInt(parts[1]);
                sprite.baseRotation = 4;
                if (sprite.alive) {
                    sprite.setVariant((byte)0);
                }
                sprite.delay = (byte)waitTime;
                return;
            }
            if (!parts[0].equals("xmove") && !parts[0].equals("xmoveto")) {
                if (parts[0].equals("ymove") || parts[0].equals("ymoveto")) {
                    int distance = Integer.parseInt(parts[1]);
                    // ymoveto turns an absolute target into a distance from boundTop: target 5
                    // from top 20 gives -15, so direction 0 and delay 15. Positive distances pick
                    // direction 2.
                    if (parts[0].equals("ymoveto")) {
                        distance -= sprite.boundTop;
                    }
                    sprite.baseRotation = ((distance > 0) ? (byte)2 : (byte)0);
                    sprite.setVariant((byte)1);
                    if (sprite.alive) {
                        sprite.setType(sprite.baseRotation);
                    }
                    sprite.delay = (byte)Math.abs(distance);
                    return;
                }
                // setx and sety jump straight there with moveTo, keeping the other coordinate and
                // the current rotation, and return without setting a delay.
                if (parts[0].equals("setx") || parts[0].equals("sety")) {
                    final int position = Integer.parseInt(parts[1]);
                    if (parts[0].equals("setx")) {
                        sprite.moveTo(position, sprite.boundTop, sprite.baseRotation);
                        return;
                    }
                    sprite.moveTo(sprite.boundLeft, position, sprite.baseRotation);
                    return;
                }
                else {
                    if (parts[0].equals("trigger")) {
                        // Pushes the event with that number from Database onto the canvas, then
                        // reads the next command in the same call.
                        this.canvas.pushCommand(Database.getEvent(Integer.parseInt(parts[1])), false);
                        continue;
                    }
                    if (parts[0].equals("cspeed")) {
                        final int speedIndex = Integer.parseInt(parts[1]);
                        // The argument is an index into a Constants table rather than a raw value,
                        // so it must lie within that table's bounds.
                        sprite.shapeIndex = Constants.shifts[speedIndex];
                        continue;
                    }
                    if (parts[0].equals("aspeed")) {
                        final int speedIndex = Integer.parseInt(parts[1]);
                        sprite.animSpeed = Constants.indices[speedIndex];
                        continue;
                    }
                    if (parts[0].equals("turn")) {
                        sprite.setType((byte)Integer.parseInt(parts[1]));
                        continue;
                    }
                    if (parts[0].equals("state")) {
                        sprite.setVariant((byte)Integer.parseInt(parts[1]));
                        continue;
                    }
                    if (parts[0].equals("auto")) {
                        sprite.alive = ((byte)Integer.parseInt(parts[1]) == 1);
                        continue;
                    }
                    if (parts[0].equals("free")) {
                        sprite.locked = !parts[1].equals("0");
                        continue;
                    }
                    // pause raises and continue lowers the same canvas counter, so each pause is
                    // only undone by a matching continue.
                    if (parts[0].equals("pause")) {
                        ++this.canvas.busyCount;
                        continue;
                    }
                    if (parts[0].equals("continue")) {
                        --this.canvas.busyCount;
                        continue;
                    }
                    if (parts[0].equals("action")) {
                        sprite.runAction(sprite.baseRotation);
                        continue;
                    }
                    // over restores rotation from typeIndex, resets the variant when auto is on,
                    // and sets paused, which ends the while loop. Commands that match no branch
                    // are skipped silently.
                    if (parts[0].equals("over")) {
                        sprite.baseRotation = sprite.typeIndex;
                        if (sprite.alive) {
                            sprite.setVariant((byte)0);
                        }
                        sprite.paused = true;
                    }
                }
            }
            else {
                int distance = Integer.parseInt(parts[1]);
                // xmoveto subtracts boundLeft in the same way: target 40 from left 10 gives 30, so
                // direction 1 and delay 30. Zero or negative distances pick direction 3.
                if (parts[0].equals("xmoveto")) {
                    distance -= sprite.boundLeft;
                }
                sprite.baseRotation = ((distance > 0) ? (byte)1 : (byte)3);
                sprite.setVariant((byte)1);
                if (sprite.alive) {
                    sprite.setType(sprite.baseRotation);
                }
                sprite.delay = (byte)Math.abs(distance);
                return;
            }
        }
    }

    /**
     * Returns true for any sprite and direction without reading either.
     */
    public final boolean checkEdge(final Sprite sprite, final int direction) {
        return true;
    }
}
