/**
 * Image strip drawn one frame at a time. Each frame has a size, a source X offset into the image,
 * a horizontal anchor and an up offset, all relative to the sprite position.
 */
public class Sprite {

    /**
     * Constructor
     *
     * @param imageId Sprite's image index in the image bank.
     * @param frameCount Sprite's frames count.
     */
    public Sprite(short imageId, byte frameCount) {
        this.imageId = imageId;
        this.frameCount = frameCount;
        visible = true;
        // All five per-frame arrays are sized by frameCount, so frame indices passed to the
        // setters must be below it.
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
        frameOffsetsX = new int[frameCount];
        frameAnchorsX = new int[frameCount];
        frameOffsetsUp = new int[frameCount];
    }

    /**
     * Setting frame boundaries
     *
     * @param index Frame's index.
     * @param width Frame's width.
     * @param height Frame's height.
     * @param xOffset Frame's X offset .
     */
    public final void setFrameBounds(int index, int width, int height, int xOffset) {
        this.frameWidths[index] = width;
        this.frameHeights[index] = height;
        this.frameOffsetsX[index] = xOffset;
        // By default the anchor is the horizontal centre and the up offset is the full height, so
        // the position marks the frame's bottom centre. A 24-wide, 30-high frame gets anchor 12
        // and up offset 30.
        this.frameAnchorsX[index] = width >> 1;
        this.frameOffsetsUp[index] = height;
    }

    /**
     * Setting frame boundaries
     *
     * @param index Frame's index.
     * @param width Frame's width.
     * @param height Frame's height.
     * @param xOffset Frame's X offset .
     * @param anchorX Frame's horizontal anchor.
     * @param upOffset Frame's up offset.
     */
    public final void setFrameAll(int index, int width, int height, int xOffset, int anchorX, int upOffset) {
        this.frameWidths[index] = width;
        this.frameHeights[index] = height;
        this.frameOffsetsX[index] = xOffset;
        this.frameAnchorsX[index] = anchorX;
        this.frameOffsetsUp[index] = upOffset;
    }

    /**
     * Set the sprite's frame to draw.
     *
     * @param newFrame The frame's index to be drawn.
     * @param newFlipX If the sprite must be flipped horizontally.
     */
    public final void setFrame(byte newFrame, boolean newFlipX) {
        // An out-of-range frame is ignored and the old frame is kept, but the flip is still
        // applied.
        if (newFrame < frameCount) {
            frame = newFrame;
        }

        flipX = newFlipX;
    }

    /**
     * Updating the sprite.
     *
     * @param gameWorld The world.
     * @param player The player.
     * @param spriteArray The game's sprites.
     * @param screen The map screen.
     */
    public void update(GameWorld gameWorld, Sprite2 player, Sprite[] spriteArray, MapScreen screen) {
    }

    /**
     * Arguments are y, x, height and width for each box, in that order. Edges are inclusive, so
     * boxes that only touch count as intersecting.
     */
    public static final boolean intersects(int y1, int x1, int h1, int w1, int y2, int x2, int h2, int w2) {
        return x2 + w2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 <= y1 + h1;
    }

    /**
     * Bounds are inclusive on all four sides: a point at xLimit + wLimit is still inside.
     */
    public static final boolean contains(int xTest, int yTest, int xLimit, int yLimit, int wLimit, int hLimit) {
        if (xTest < xLimit) {
            return false;
        } else if (xTest > xLimit + wLimit) {
            return false;
        } else if (yTest < yLimit) {
            return false;
        } else if (yTest > yLimit + hLimit) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draw the sprite.
     *
     * @param bank Image bank.
     * @param xCam Camera's X position.
     * @param yCam Camera's Y position.
     */
    public final void draw(ImageBank bank, int xCam, int yCam) {
        if (!visible) {
            return;
        }

        // The anchor is measured from the left edge. When flipped it becomes width minus anchor,
        // so the sprite turns about the same point. Example: width 24, anchor 10 and posX - xCam
        // 100 give 90 unflipped and 86 flipped.
        int xPos = (posX - xCam) - (!flipX ? frameAnchorsX[frame] : frameWidths[frame] - frameAnchorsX[frame]);

        // Drawing is skipped when the frame lies wholly left of 0 or starts at or beyond 176. No
        // vertical culling is done.
        if ((xPos + frameWidths[frame] <= 0) || (xPos >= 176)) {
            return;
        }
        int yPos = (posY - yCam) - frameOffsetsUp[frame];

        if (!flipX) {
            bank.drawImageClip(imageId,
                    xPos,
                    yPos,
                    frameWidths[frame],
                    frameHeights[frame],
                    -frameOffsetsX[frame],
                    0);
        } else {
            // Flipped frames use drawFlipped and are shifted right one pixel when the width is odd.
            bank.drawFlipped(imageId,
                    xPos + (frameWidths[frame] % 2),
                    yPos,
                    frameWidths[frame],
                    frameHeights[frame],
                    -frameOffsetsX[frame],
                    0,
                    0);
        }
    }

    /**
     * Set sprite's position.
     *
     * @param newX New sprite's X position.
     * @param newY New sprite's Y position.
     */
    public void setPosition(int newX, int newY) {
        posX = newX;
        posY = newY;
    }

    /**
     * Get sprite's facing.
     *
     * @return Sprite's facing direction.
     */
    public final byte getFacing() {
        return facing;
    }

    /**
     * Set sprite's facing.
     *
     * @param newFacing Sprite's facing direction.
     */
    public final void setFacing(byte newFacing) {
        facing = newFacing;
    }

    /**
     * Set position from tile position.
     *
     * @param xT Tile X position
     * @param yT Tile Y position
     */
    public final void setTilePosition(int xT, int yT) {
        // Tiles are 16 pixels, and the +8 puts the sprite at the tile's centre, so tile (3, 5)
        // gives (56, 88).
        posX = (xT << 4) + 8;
        posY = (yT << 4) + 8;
    }

    /**
     * Sorting sprites by its Y position
     *
     * @param sprites The entities list.
     */
    public static final void sortByY(Sprite[] sprites) {
        // Sorts in place: non-null entries before nulls, kind 10 entries ahead of all others, and
        // the rest by ascending Y. Kind 10 entries are not ordered among themselves. The sort
        // stops after the first pass with no swap.
        Sprite aux;
        boolean ordered = false;

        // Bubble sort.
        for (int i = 0; i < sprites.length - 1 && !ordered; i++) {
            ordered = true;

            for (int j = sprites.length - 1; j > i; j--) {
                // Only a null followed by a non-null is swapped, which carries nulls toward the
                // end. Two adjacent nulls stay put.
                if (sprites[j] == null || sprites[j - 1] == null) { // Entity is null.
                    if (sprites[j - 1] == null && sprites[j] != null) { // Move nulls to the end
                        sprites[j - 1] = sprites[j];
                        sprites[j] = null;
                        ordered = false;
                    }
                } else if ((sprites[j].kind != 10 && sprites[j - 1].kind != 10)
                        && (sprites[j].getY() < sprites[j - 1].getY())) { // Normal ordering.
                    aux = sprites[j];
                    sprites[j] = sprites[j - 1];
                    sprites[j - 1] = aux;
                    ordered = false;
                } else if (sprites[j].kind == 10 && sprites[j - 1].kind != 10) { // Kind 10 always goes first.
                    aux = sprites[j];
                    sprites[j] = sprites[j - 1];
                    sprites[j - 1] = aux;
                    ordered = false;
                }
            }
        }
    }

    /**
     * Get sprite X position.
     *
     * @return Sprite X position.
     */
    public final int getX() {
        return posX;
    }

    /**
     * Get sprite Y position.
     *
     * @return Sprite Y position.
     */
    public final int getY() {
        return posY;
    }

    public final void setState(int newstate) {
        state = (short) newstate;
    }

    public final short getState() {
        return state;
    }

    public final void setWeight(int wgt) {
        weight = wgt;
    }

    public final int getWeight() {
        return weight;
    }

    /**
     * Returns only frame 0's width, whatever frame is current.
     */
    public final int getWidth() {
        return frameWidths[0];
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    /**
     * Mode's behavior (flip & visibility) for sprite.
     * 
     * @param mode Mode desired.
     */
    public void setMode(int mode) {
        // The raw mode is stored even when it is outside 0..3, and such modes leave visible and
        // mirrored unchanged.
        type = (byte) mode;
        // Bit 0 of the mode selects mirroring and bit 1 hides the sprite. mirrored is separate
        // from flipX, which is what draw uses.
        switch (mode) {
            case 0:
                visible = true;
                mirrored = false;
                break;
            case 1:
                visible = true;
                mirrored = true;
                break;
            case 2:
                visible = false;
                mirrored = false;
                break;
            case 3:
                visible = false;
                mirrored = true;
                break;
            default:
                break;
        }
    }

    public final int getType() {
        // Only kind 6 reports the mode set by setMode; every other kind reports fallbackType.
        if (kind == 6) {
            return this.type;
        }

        return fallbackType;
    }
    /**
     * Sprite's index in the image bank.
     */
    protected short imageId;
    /**
     * Current frame to draw.
     */
    protected byte frame;
    /**
     * Frame's count.
     */
    protected byte frameCount;
    /**
     * Frame's width.
     */
    protected int[] frameWidths;
    /**
     * Frame's height.
     */
    protected int[] frameHeights;
    /**
     * Frame's X offset image position.
     */
    protected int[] frameOffsetsX;
    /**
     * Frame's horizontal anchor offset.
     */
    protected int[] frameAnchorsX;
    /**
     * Frame's Y (up) offset position.
     */
    protected int[] frameOffsetsUp;
    /**
     * Sprite's X position in the map.
     */
    protected int posX;
    /**
     * Sprite's Y position in the map.
     */
    protected int posY;
    /**
     * Determines if a sprite must be drawn or not.
     */
    protected boolean visible;
    /**
     * Determines if a sprite must be drawn flipped horizontally or not.
     */
    protected boolean flipX;
    protected boolean mirrored;
    /**
     * Sprite's facing direction: 1 up, 2 down, 3 left, 4 right.
     */
    protected byte facing = 0;
    protected byte type;
    protected int fallbackType;
    protected int weight;
    protected short state;
    protected boolean active;
    protected short kind;
    // Tables for map actors, by actor id. actorWeights covers ids 0–61. The sheet tables cover ids
    // 0–29, cut from images 10 and 11; the picture tables ids 30–32, each a whole image; the panel
    // tables ids 33–36, from images 15 and 16; the piece tables ids 37–52, from images 17 to 19.
    public static byte[] actorWeights
            = {
                12, 6, 12, 12, 12, 12, 15, 12, 12, 9,
                14, 18, 8, 12, 10, 11, 12, 12, 12, 7,
                12, 12, 12, 23, 26, 20, 12, 12, 20, 12,
                14, 64, 32, 17, 14, 18, 16, 17, 12, 30,
                0, 12, 4, 4, 0, 4, 11, 12, 9, 0,
                0, 0, 0, 4, 4, 4, 4, 4, 4, 4,
                4, 30
            };
    public static int[] sheetHeights
            = {
                24, 8, 28, 42, 31, 42, 31, 25, 42, 24,
                27, 29, 18, 25, 27, 15, 20, 44, 24, 24,
                39, 26, 16, 33, 36, 46, 27, 33, 35, 33
            };
    public static int[] sheetWidths
            = {
                21, 32, 27, 31, 47, 27, 26, 32, 32, 15,
                30, 18, 37, 36, 29, 24, 16, 64, 80, 73,
                33, 32, 14, 75, 30, 22, 24, 15, 30, 15
            };
    public static int[] sheetOffsets
            = {
                0, 21, 53, 80, 111, 158, 185, 211, 243, 275,
                290, 320, 338, 375, 411, 440, 464, 0, 64, 144,
                217, 250, 282, 296, 371, 401, 423, 447, 462, 492
            };
    public static int[] pictureHeights
            = {
                35, 92, 46
            };
    public static int[] pictureWidths
            = {
                61, 77, 223
            };
    public static int[] panelHeights
            = {
                46, 41, 46, 80
            };
    public static int[] panelWidths
            = {
                67, 58, 67, 80
            };
    public static int[] panelOffsets
            = {
                0, 67, 125, 0
            };
    public static int[] pieceHeights
            = {
                25, 24, 46, 41, 39, 27, 27, 2, 31, 15,
                18, 13, 7, 7, 14, 14
            };
    public static int[] pieceWidths
            = {
                56, 75, 23, 64, 8, 15, 30, 3, 43, 11,
                8, 14, 14, 14, 7, 7
            };
    public static int[] pieceOffsets
            = {
                0, 56, 0, 23, 0, 8, 23, 53, 56, 99,
                110, 118, 132, 146, 160, 167
            };
}
