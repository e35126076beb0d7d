/*
 * Drives one map character per instance. forKind builds it from a kind code, with frames cut from
 * a shared sheet, and update runs each game step. In that step, computer-controlled kinds pick a
 * direction, move tries it against the world and the other sprites, and animate picks the frame.
 * The player's direction comes instead from onKeyPressed and onKeyReleased, which only set dir for
 * the next update. Bumps found by findHit reach the MapScreen through activateById, and setMode
 * switches between the behaviour modes that update reads.
 */
import javax.microedition.lcdui.Canvas;

public final class Sprite2 extends Sprite {

    /**
     * Length of one walk cycle; each direction group starts at upBase, downBase or sideBase and
     * spans this many frames.
     */
    protected int frames = 0;
    /**
     * Counts update calls; animate halves it to slow the walk cycle.
     */
    protected int ticks;
    protected int frameOffset;
    /**
     * Pixels per step; move sets it to 5 after a successful step and back to 6 after a blocked
     * one.
     */
    public int moveSpeed = 6;
    /**
     * 0 is idle, 1 and 2 move y by minus and plus moveSpeed, 3 and 4 move x by minus and plus, and
     * 5 is the action the player turns into activateAdjacent.
     */
    protected byte dir;
    /**
     * When 1, update lets chooseDirection set dir; kind 0 has 0 and is steered by keys.
     */
    protected byte aiEnabled;
    public int upBase;
    public int downBase;
    public int sideBase;
    /**
     * Counts down once per chooseDirection call; when it goes below zero a new direction is drawn
     * and the count restarts.
     */
    protected int decisionTimer;
    /**
     * Steps through 0 to 9, one per update.
     */
    protected int animPhase;
    /**
     * Set to 60 when a sprite other than kind 6 enters mode 2; update lowers it by one per call.
     */
    protected int waitTimer;

    /**
     * Builds the sprite for a kind code. Only codes 0 to 9 assign a sprite, so callers must stay
     * in that range. On sheet 0x14 each frame's fourth argument equals the previous frame's fourth
     * plus its second, running across all cases: 0 + 15 = 15, 15 + 16 = 31, and case 1 starts at
     * 128 = 114 + 14. Changing one width means shifting every later fourth argument.
     */
    public static final Sprite2 forKind(short kind) {
        Sprite2 sprite = null;
        switch (kind) {
            case 0x00:
                (sprite = new Sprite2((short) 0x14, (byte) 9)).setFrameAll(0x00, 15, 32, 0, 7, 30);
                // Nine frames in three groups; upBase 0, downBase 3 and sideBase 6 each index
                // the first of frames = 3 walk frames.
                sprite.setFrameAll(0x01, 16, 32, 15, 8, 30);
                sprite.setFrameAll(0x02, 15, 32, 31, 7, 30);
                sprite.setFrameAll(0x03, 15, 32, 46, 7, 30);
                sprite.setFrameAll(0x04, 16, 32, 61, 8, 30);
                sprite.setFrameAll(0x05, 15, 32, 77, 7, 30);
                sprite.setFrameAll(0x06, 13, 32, 92, 6, 30);
                sprite.setFrameAll(0x07, 9, 32, 105, 4, 30);
                sprite.setFrameAll(0x08, 14, 32, 114, 7, 30);
                // Starts on frame 3, the first of the downBase group.
                sprite.setFrame((byte) 3, false);
                sprite.frames = 3;
                sprite.upBase = 0;
                sprite.downBase = 3;
                sprite.sideBase = 6;
                sprite.weight = 2;
                sprite.state = 99;
                sprite.aiEnabled = 0;
                break;
            case 0x01:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 15, 32, 128, 7, 30);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x02:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 15, 32, 143, 7, 30);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x03:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 11, 32, 158, 5, 30);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x04:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 13, 32, 169, 6, 30);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x05:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 15, 30, 182, 7, 28);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x06:
                (sprite = new Sprite2((short) 0x14, (byte) 1)).setFrameAll(0, 14, 32, 197, 7, 30);
                sprite.frames = 1;
                sprite.aiEnabled = 1;
                break;
            case 0x07:
                (sprite = new Sprite2((short) 0x14, (byte) 2)).setFrameAll(0, 29, 25, 211, 14, 23);
                sprite.setFrameAll(1, 28, 25, 240, 14, 23);
                sprite.frames = 2;
                sprite.aiEnabled = 1;
                break;
            case 0x08:
                (sprite = new Sprite2((short) 0x14, (byte) 6)).setFrameAll(0x00, 13, 32, 268, 7, 30);
                sprite.setFrameAll(0x01, 12, 32, 281, 8, 30);
                sprite.setFrameAll(0x02, 13, 32, 293, 7, 30);
                sprite.setFrameAll(0x03, 12, 32, 306, 7, 30);
                sprite.setFrameAll(0x04, 25, 33, 318, 8, 30);
                sprite.setFrameAll(0x05, 26, 32, 343, 7, 30);
                // Starts on frame 2, the first of the downBase group.
                sprite.setFrame((byte) 2, false);
                sprite.upBase = 0;
                sprite.downBase = 2;
                sprite.sideBase = 4;
                // Six frames in groups of two: 0-1 up, 2-3 down, 4-5 sideways.
                sprite.frames = 2;
                sprite.setFrame((byte) 2, false);
                sprite.aiEnabled = 1;
                break;
            case 0x09:
                (sprite = new Sprite2((short) 0x15, (byte) 2)).setFrameAll(0, 78, 61, 0, 39, 54);
                sprite.setFrameAll(1, 80, 61, 78, 40, 54);
                sprite.frames = 2;
                sprite.aiEnabled = 1;
                break;
        }
        // kind is assigned after the switch so every case gets it; halt(0) then clears dir,
        // frameOffset and type.
        sprite.kind = kind;
        sprite.halt((byte) 0);
        sprite.active = true;
        return sprite;
    }

    public Sprite2(short imageId, byte frameCount) {
        super(imageId, frameCount);
    }

    /**
     * One step per call: the AI picks dir, move applies it, animate picks the frame from the new
     * type and facing, and only then does ticks advance. Only sprites with aiEnabled 1 pick their
     * own direction.
     */
    public final void update(GameWorld gameWorld, Sprite2 player, Sprite[] spriteArray, MapScreen screen) {
        if (aiEnabled == 1) {
            // A sprite put in mode 2 with a wait of 60 counts down for 60 calls and switches to
            // mode 1 on the 61st.
            if (fallbackType == 2 && waitTimer == 0) {
                setMode(1);
            } else if (waitTimer > 0) {
                --waitTimer;
            }
            // Kind 7 wanders only in mode 0 and off map 8, and kinds 8 and 9 only in mode 1;
            // otherwise dir is cleared and they stand still. Other kinds keep whatever dir they
            // have.
            switch (this.kind) {
                case 7: {
                    if (fallbackType == 0 && GameState.getCurrentMap() != 8) {
                        chooseDirection(player);
                        break;
                    }
                    dir = 0;
                    break;
                }
                case 8:
                case 9: {
                    if (fallbackType == 1) {
                        chooseDirection(player);
                        break;
                    }
                    dir = 0;
                    break;
                }
            }
        }
        move(gameWorld, player, spriteArray, screen);
        animate(gameWorld, player, spriteArray, screen);
        // ticks advances after animate, so this step's frame comes from the count before the
        // increment.
        ++ticks;
        animPhase = (animPhase + 1) % 10;
    }

    protected final void chooseDirection(Sprite2 player) {
        // The choice runs only when the timer has gone below zero, which then reloads it from
        // randomInt(30); other calls just count down, so a sprite keeps its direction for several
        // steps.
        if (decisionTimer < 0) {
            decisionTimer = GameStateController.randomInt(30);
            int dist;
            switch (kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                // These kinds only reload the timer and never change dir here.
                case 6: {
                    return;
                }
                case 7: {
                    if (this.chance(30)) {
                        // A passed chance(30) sets dir to randomInt(2) + 3, so kind 7 only ever
                        // picks a direction along x.
                        dir = (byte) (GameStateController.randomInt(2) + 3);
                    }
                    return;
                }
                case 8:
                case 9: {
                    if (this.chance(60)) {
                        // dist is positive when the player has the larger x. Within 88 a random
                        // dir is drawn with 3 turned into 4, so the sprite never picks the
                        // direction that widens the gap; farther away it heads for the player with
                        // 4.
                        if ((dist = player.getX() - getX()) > 0) {
                            if (dist < 88) {
                                dir = (byte) GameStateController.randomInt(4);
                                if (dir == 3) {
                                    dir = 4;
                                }
                                return;
                            }
                            dir = 4;
                            return;
                        }
                        // Mirror case for a player at the same or smaller x, limited to 176: for
                        // dist -100, -dist is not under 88, so dir becomes 3; at 176 or more, dir
                        // is left unchanged.
                        if (dist <= 0 && -dist < 176) {
                            if (-dist < 88) {
                                dir = (byte) GameStateController.randomInt(4);
                                if (dir == 4) {
                                    dir = 3;
                                }
                                return;
                            }
                            dir = 3;
                            return;
                        }
                        return;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
        --decisionTimer;
        return;
    }

    protected final boolean chance(int threshold) {
        // With threshold 30, draws 0 to 29 from randomInt(100) pass.
        if (GameStateController.randomInt(100) < threshold) {
            return true;
        }
        return false;
    }

    public final short findHit(int x, int y, Sprite[] spriteArray) {
        // The box is anchored at bottom centre, with weight as its height: width 15 and weight 2
        // at (50, 100) give left 43, top 98, 15 by 2. Each other sprite's box is anchored the same
        // way.
        int left = x - (this.getWidth() / 2);
        int top = y - this.getWeight();
        int width = this.getWidth();
        int weight = this.getWeight();
        int i = 0;
        while (i < spriteArray.length) {
            // Skipped are empty slots, this sprite, mirrored sprites, weight 0, and sprites that
            // are both active and of type 2. The first overlap in array order wins and its state
            // is returned; -1 means no hit.
            if (spriteArray[i] != null && spriteArray[i] != this && !spriteArray[i].isMirrored() && spriteArray[i].getWeight() != 0 && (!spriteArray[i].active || spriteArray[i].getType() != 2) && Sprite.intersects(left, top, width, weight, spriteArray[i].getX() - spriteArray[i].getWidth() / 2, spriteArray[i].getY() - spriteArray[i].getWeight(), spriteArray[i].getWidth(), spriteArray[i].getWeight())) {
                return spriteArray[i].getState();
            }
            ++i;
        }
        return -1;
    }

    protected final void move(GameWorld gameWorld, Sprite2 player, Sprite[] spriteArray, MapScreen screen) {
        boolean redirected = false;
        short state = -1;
        int dy = 0;
        int dx = 0;
        boolean moving = false;
        switch (dir) {
            case 1: {
                dy = -moveSpeed;
                moving = true;
                break;
            }
            case 2: {
                dy = moveSpeed;
                moving = true;
                break;
            }
            case 3: {
                dx = -moveSpeed;
                moving = true;
                break;
            }
            case 4: {
                dx = moveSpeed;
                moving = true;
                break;
            }
            case 5: {
                if (this == player) {
                    screen.activateAdjacent();
                }
                // Clearing dir makes the action fire on one update per key press.
                dir = 0;
                break;
            }
            default: {
                // Any dir other than 1 to 5, including 0, marks the sprite idle for animate.
                type = 0;
                break;
            }
        }
        if (moving) {
            // facing keeps the last moving direction, which animate uses to pick the frame group.
            facing = dir;
            type = 1;
            // The hit test uses the target position, so a blocked step leaves the sprite where it
            // is.
            state = findHit(getX() + dx, getY() + dy, spriteArray);
            if (gameWorld.isPassable(this.posX + dx, this.posY + dy) && state == -1) {
                // Only kinds 0, 7, 8 and 9 change position; the others turn and animate in place.
                // From posX 40 at speed 6, a step in dir 4 reaches 46, after which speed drops to
                // 5.
                switch (this.kind) {
                    case 0:
                    case 7:
                    case 8:
                    case 9: {
                        posX += dx;
                        posY += dy;
                        moveSpeed = 5;
                        break;
                    }
                }
            } else {
                moveSpeed = 6;
            }
            // kinds 8 and 9 report their own id when they bump into the player
            if ((this.kind == 8 || this.kind == 9) && state == player.getState()) {
                state = this.getState();
                redirected = true;
            }
        }
        // Triggers are checked on every attempted player step, blocked or not.
        if (this == player && moving) {
            screen.checkTriggers();
        }
        // Non-player sprites reach the screen only through the redirect above; the player reports
        // the state of whatever it touched.
        if (state != -1 && (this == player || redirected)) {
            screen.activateById(state);
        }
    }

    protected final void animate(GameWorld gameWorld, Sprite2 player, Sprite[] spriteArray, MapScreen screen) {
        switch (type) {
            case 1: {
                // There is no break, so the moving case falls through to pick the frame. With
                // frames 3 the offset runs 0,0,1,1,2,2,0 as ticks goes 0 to 6; an idle sprite
                // keeps its last offset.
                frameOffset = (ticks / 2) % frames;
            }
            case 0: {
                // Single-frame sprites keep the frame set in forKind.
                if (frames == 1) {
                    break;
                }
                // Any facing other than 1 to 4 leaves the frame unchanged.
                switch (facing) {
                    case 1: {
                        setFrame((byte) (upBase + frameOffset), false);
                        break;
                    }
                    case 2: {
                        setFrame((byte) (downBase + frameOffset), false);
                        break;
                    }
                    case 3: {
                        setFrame((byte) (sideBase + frameOffset), false);
                        break;
                    }
                    case 4: {
                        // Direction 4 shares the sideBase frames with direction 3 and passes true
                        // to setFrame.
                        setFrame((byte) (sideBase + frameOffset), true);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void halt(byte type) {
        // Clears movement and the cycle position; the type passed in becomes the animation state,
        // 0 being idle.
        frameOffset = 0;
        dir = 0;
        this.type = type;
    }

    // each direction accepts its game action code or the matching numeric key
    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                // dir is cleared only while it still matches the released key, so releasing an
                // older key after pressing a new direction keeps the new one. Releasing the action
                // key never clears dir; move does that.
                if (dir == 1) {
                    dir = 0;
                    break;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                if (dir == 2) {
                    dir = 0;
                    break;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (dir == 3) {
                    dir = 0;
                    break;
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                if (dir == 4) {
                    dir = 0;
                    break;
                }
                break;
            }
        }
    }

    public final void onKeyPressed(int keyCode, MapScreen screen) {
        // The last key pressed wins; other keys leave dir alone.
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                dir = 1;
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                dir = 2;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                dir = 3;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                dir = 4;
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                dir = 5;
                break;
            }
        }
    }

    public final void setMode(int mode) {
        // For kind 6 the mode becomes the type and sets two flags: 0 visible, 1 visible and
        // mirrored, 2 hidden, 3 hidden and mirrored. findHit skips mirrored sprites, so modes 1
        // and 3 take it out of collisions.
        if (this.kind == 6) {
            type = (byte) mode;
            switch (mode) {
                case 0: {
                    visible = true;
                    mirrored = false;
                    break;
                }
                case 1: {
                    visible = true;
                    mirrored = true;
                    break;
                }
                case 2: {
                    visible = false;
                    mirrored = false;
                    break;
                }
                case 3: {
                    visible = false;
                    mirrored = true;
                    break;
                }
            }
        } else {
            // Other kinds keep the mode in fallbackType, which update reads; mode 2 also starts
            // the 60-call wait.
            fallbackType = mode;
            if (fallbackType == 2) {
                waitTimer = 60;
            }
        }
    }

    public final void setPosition(int posX, int posY) {
        // Only the coordinates change; dir, frame and timers are untouched.
        this.posX = posX;
        this.posY = posY;
    }

}
