/*
 * Keeps the game's progress: a 64-bit flag set, per-map revealed cells and actor modes for 27
 * maps, the current map, and the player's position and facing. Persists it in two records of the
 * "SAVE" store. The constructor sizes the per-map arrays while walking the "/maps" resource, then
 * calls initSave, which either creates the store or reads its saved flag. save and load write and
 * read record 1 (progress) and record 2 (the last two columns of entries) in the same field order,
 * so the two must change together. reset fills in new-game values. Static tables and the
 * drawBox/drawLabel helpers serve drawing code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Game progress and saved data, stored in the "SAVE" record store.
 */
public final class GameState {

    /**
     * The selected item's bit. The first bit set through setBit since construction or reset
     * selects it, and the map screen moves it. It is -1 when no item is selected.
     */
    public int selectedItem = -1;
    /**
     * Only read and written through setMode/getMode; it is not saved or reset.
     */
    private byte mode;
    /**
     * Player position and facing, copied from and to a Sprite2 by readFrom/writeTo and stored at
     * the end of record 1.
     */
    private int playerX;
    private int playerY;
    private byte playerFacing;
    
    /**
     * Lines up index by index with glyphChars, and both have 58 entries; for example, the space at
     * index 46 has width 4.
     */
    public static final byte[] glyphWidths = {
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 3, 3, 6, 4, 6, 6, 2,
        2, 2, 4, 4, 4, 2, 3, 2
    };
    
    public static final char[] glyphChars =
        {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 
            'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', 
            '4', '5', '6', '7', '8', '9', '+', '-', '*', '#',
            '/', '=', '_', '(', ')', '$', ' ', '&', '?', '!',
            '.', ':', '"', '<', '>', '|', ',', '\'', 
        };
    
    // Pieces cut from image 8: the choice cursor, the side arrow and the item frame.
    public static int[] markerWidths = 
        {
            4, 
            5, 
            25
        };
    
    public static int[] markerHeights = 
        {
            5, 
            7, 
            23
        };
    
    /**
     * Each offset is the sum of the widths before it (0, 0+4=4, 4+5=9), so the three pieces sit
     * side by side.
     */
    public static int[] markerOffsets = 
        {
            0, 
            4, 
            9
        };

    /**
     * One array per map, allocated in the constructor: 50 revealed cells and 70 actor modes each.
     */
    private boolean[][] revealed;
    private byte[][] actorModes;
    private long flags;
    /**
     * Static, so it is shared by every instance and readable through the static getCurrentMap.
     */
    private static byte currentMap;

    public final long getFlags() {
        return flags;
    }

    /**
     * Unpacks the low 36 bits of flags, with index 0 holding bit 0; for example, flags 5 gives
     * true, false, true, then false.
     */
    public final boolean[] toBitArray() {
        int backBits = 36;
        long longout = flags;
        boolean[] bitArray = new boolean[backBits];
        for (int i = backBits; i > 0; i--) {
            bitArray[backBits - i] = (longout % 2 != 0);
            longout = longout >> 1;
        }
        return bitArray;
    }

    public final void setBit(int pos) {
        // Java uses only the low six bits of a long shift count, so pos 64 acts as bit 0. Only the
        // first bit set while selectedItem is -1 becomes the selection.
        flags |= 1L << pos;
        if (selectedItem == -1) {
            selectedItem = pos;
        }
    }

    public final void clearBit(int pos) {
        if (isBitSet(pos)) {
            // XOR clears the bit only because the check above guarantees it is set; an unset bit
            // is left alone.
            flags ^= 1L << pos;
        }
    }

    public final boolean isBitSet(int pos) {
        if ((flags & (1L << pos)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public GameState() {
        revealed = new boolean[27][];
        actorModes = new byte[27][];

        int pos = 0;
        DataInputStream stream = null;
        try {
            stream = RecordStores.openResource("/maps");
            // The resource starts with a count n, then n+1 offsets; the distance between two
            // neighbouring offsets is one map record's size.
            int[] offs = new int[stream.readInt() + 1];
            for (int i = 0; i < offs.length; i++) {
                offs[i] = stream.readInt();
            }
            for (int i = 0; i < 27; i++) {
                // Both shorts are read and dropped, so the array sizes are fixed at 50 and 70
                // whatever the record holds.
                stream.readShort();
                revealed[i] = new boolean[50];
                stream.readShort();
                actorModes[i] = new byte[70];
                // Skip the rest of the map record.
                stream.skipBytes(offs[i + 1] - offs[i] - 4);
            }
        } catch (Exception ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeEx) {}
            }
        }

        // Must run after the arrays exist, although initSave itself only touches entries and
        // saved.
        initSave();
    }

    /**
     * Eight rows; columns 2 and 3 are stored in record 2 as two shorts per row (32 bytes), and
     * columns 0 and 1 come only from this initializer.
     */
    public short[][] entries = {
        {21, 9, -1, -1},
        {21, 10, -1, -1},
        {21, 11, -1, -1},
        {25, 0, -1, -1},
        {25, 1, -1, -1},
        {25, 2, -1, -1},
        {25, 3, -1, -1},
        {25, 4, -1, -1}
    };    
    public BitmapFont textRenderer = new BitmapFont((short) 0, GameState.glyphWidths, (byte) 7, GameState.glyphChars);
    /**
     * Mirrors the leading boolean of record 1; it is false until a save succeeds or an existing
     * store says otherwise.
     */
    public boolean saved;

    /**
     * A new store gets a one-byte record 1 holding false, then a record 2 with the current
     * entries; load and save address them as records 1 and 2.
     */
    public final void initSave() {
        if (!RecordStores.storeExists("SAVE")) {
            try {
                RecordStores.createStore("SAVE");
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bas);
                stream.writeBoolean(false); //no value yet
                RecordStores.addRecord("SAVE", bas.toByteArray());
                bas.close();
                stream.flush();
                bas = new ByteArrayOutputStream();
                stream = new DataOutputStream(bas);
                for (int i = 0; i < entries.length; i++) {
                    stream.writeShort(entries[i][2]);
                    stream.writeShort(entries[i][3]);
                }
                RecordStores.addRecord("SAVE", bas.toByteArray());
                bas.close();
                stream.flush();
            } catch (Exception ex) {
            }
            saved = false;
        } else {
            try {
                // For an existing store only the leading flag is read; the rest waits for load.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord("SAVE", 1)));
                saved = stream.readBoolean();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns false only when record 1 starts with false. If an exception is thrown while reading,
     * the fields read up to that point keep their new values and the method still returns true.
     */
    public final boolean load() {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord("SAVE", 1)));
            if (stream.readBoolean()) {
                // Reads fields in exactly the order save writes them.
                flags = stream.readLong();
                for (int j = 0; j < 27; j++) {
                    for (int i = 0; i < revealed[j].length; i++) {
                        revealed[j][i] = stream.readBoolean();
                    }
                    for (int i = 0; i < actorModes[j].length; i++) {
                        actorModes[j][i] = stream.readByte();
                    }
                }
                currentMap = stream.readByte();
                playerX = stream.readInt();
                playerY = stream.readInt();
                playerFacing = stream.readByte();
                // Record 2 refills columns 2 and 3 of each entries row.
                stream = new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord("SAVE", 2)));
                for (int i = 0; i < entries.length; i++) {
                    entries[i][2] = stream.readShort();
                    entries[i][3] = stream.readShort();
                }

            } else {
                return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    public final void save() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bas);
            // Record 1 layout: saved flag, flags as a long, then for each of 27 maps 50 revealed
            // booleans and 70 actor mode bytes, then the map byte, player X and Y ints and the
            // facing byte. That is 3259 bytes in all (1 + 8 + 27 × 120 + 10).
            stream.writeBoolean(true);
            stream.writeLong(flags);
            for (int j = 0; j < 27; j++) {
                for (int i = 0; i < revealed[j].length; i++) {
                    stream.writeBoolean(revealed[j][i]);
                }
                for (int i = 0; i < actorModes[j].length; i++) {
                    stream.writeByte(actorModes[j][i]);
                }
            }
            stream.writeByte(currentMap);
            stream.writeInt(playerX);
            stream.writeInt(playerY);
            stream.writeByte(playerFacing);
            // Record 1 is written before record 2. saved becomes true only when both writes
            // finish, because an exception skips straight to the catch.
            RecordStores.setRecord("SAVE", 1, bas.toByteArray());
            bas.close();
            stream.flush();
            bas = new ByteArrayOutputStream();
            stream = new DataOutputStream(bas);
            for (int i = 0; i < entries.length; i++) {
                stream.writeShort(entries[i][2]);
                stream.writeShort(entries[i][3]);
            }
            RecordStores.setRecord("SAVE", 2, bas.toByteArray());
            bas.close();
            stream.flush();
            saved = true;

        } catch (Exception ex) {
        }
    }

    public final void reset() {
        // Clears progress for a new game. entries and mode are left as they are.
        flags = 0;
        selectedItem = -1;
        for (int j = 0; j < 27; j++) {
            for (int i = 0; i < revealed[j].length; i++) {
                revealed[j][i] = false;
            }
            for (int i = 0; i < actorModes[j].length; i++) {
                actorModes[j][i] = 0;
            }
        }

        // Fixed starting modes laid over the cleared grid. This must come after the clearing loop
        // or they would be wiped.
        for (int i = 10; i <= 24; i++) {
            // Covers actors 10 to 24 on map 13, which is 15 entries.
            actorModes[13][i] = 3;
        }

        actorModes[11][17] = 3;
        actorModes[19][19] = 3;
        actorModes[21][14] = 3;

        currentMap = 0;

        // 88 equals (5 << 4) + 8, the value Sprite.setTilePosition gives for tile 5.
        playerX = 88;
        playerY = 88;
        playerFacing = 2;
    }

    public final void setMode(byte newMode) {
        mode = newMode;
    }

    public final byte getMode() {
        return mode;
    }
    /**
     * Both icon tables have 36 entries, the same count as toBitArray returns.
     */
    public static final int[] itemIconWidths =
        {
            18, 10, 15, 11, 18, 18, 18, 15, 14, 16,
            16, 9, 10, 17, 18, 14, 14, 20, 20, 9,
            18, 23, 10, 18, 22, 12, 19, 16, 13, 19,
            15, 10, 10, 10, 10, 10
        };
    /**
     * Each offset is normally the previous offset plus its width (0+18=18, 18+10=28). Repeated
     * offsets such as 54 for indices 4 to 6, or 413 for 31 to 35, make those icons share one
     * slice.
     */
    public static final int[] itemIconOffsets =
        {
            0, 18, 28, 43, 54, 54, 54, 72, 87, 101,
            101, 117, 126, 136, 153, 171, 185, 199, 199, 219,
            228, 246, 269, 279, 297, 319, 331, 350, 366, 379,
            398, 413, 413, 413, 413, 413
        };

    public static final byte getCurrentMap() {
        return currentMap;
    }

    public final void setCurrentMap(byte newMap) {
        currentMap = newMap;
    }

    public final boolean isRevealed(int map, int cell) {
        return revealed[map][cell];
    }

    /**
     * Always marks a cell on the current map, unlike isRevealed, which takes the map explicitly.
     */
    public final void reveal(int cell) {
        revealed[currentMap][cell] = true;
    }

    public final void setActorMode(int map, int actor, byte mode) {
        actorModes[map][actor] = mode;
    }

    public final byte getActorMode(int map, int actor) {
        return actorModes[map][actor];
    }

    /**
     * Fills the inside inset by one pixel, then draws the outline. Type 0 cuts the top-right
     * corner by two pixels, type 1 the top-left, and type 2 is a plain rectangle; any other type
     * gets only the fill. For x=0, w=10, type 0 goes (0,0), (7,0), (9,2) and down the right side.
     */
    public final void drawBox(ImageBank canvas, int x, int y, int w, int h, byte type, int borderColor, int fillColor) {
        canvas.setColor(fillColor);
        canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
        canvas.setColor(borderColor);

        switch (type) {
            case 0:
                canvas.drawPolygon(new int[]
                        {
                            x, x + w - 2 - 1, x + w - 1, x + w - 1, x, x
                        }, new int[]
                        {
                            y, y, y + 2, y + h - 1, y + h - 1, y
                        });
                break;
            case 1:
                canvas.drawPolygon(new int[]
                        {
                            x + 2, x + w - 1, x + w - 1, x, x, x + 2
                        }, new int[]
                        {
                            y, y, y + h - 1, y + h - 1, y + 2, y
                        });
                break;
            case 2:
                canvas.drawPolygon(new int[]
                        {
                            x, x + w - 1, x + w - 1, x, x
                        }, new int[]
                        {
                            y, y, y + h - 1, y + h - 1, y
                        });
                break;
            default:
                break;
        }
    }

    public final void drawLabel(ImageBank canvas, int x, int y, int w, int h, byte type, String caption) {
        if (type == 0) {
            // Type 0 adds a caption tab 11 high starting 10 above y, so its bottom row overlaps
            // the main box's top edge. The tab is the text width plus 4, giving 2 pixels of
            // padding on each side, and the text starts at x+2.
            drawBox(canvas, x, y - 10, textRenderer.measure(caption) + 4, 11, (byte) 0, 16777164, 0);
            textRenderer.draw(canvas, x + 2, y - 8, caption);
        }
        drawBox(canvas, x, y, w, h, (byte) 0, 16777164, 0);
    }

    /**
     * readFrom and writeTo are inverses for the player's position and facing.
     */
    public final void readFrom(Sprite2 sp2) {
        playerX = sp2.getX();
        playerY = sp2.getY();
        playerFacing = sp2.getFacing();
    }

    public final void writeTo(Sprite2 sp2) {
        sp2.setPosition(playerX, playerY);
        sp2.setFacing(playerFacing);
    }
}
