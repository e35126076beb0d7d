/*
 * Loads a level's data from the bundled map resource and answers tile and movement queries about
 * it. The constructor unpacks a walkability table indexed by tile type and reads the item list.
 * loadMap clears the screen's actors and the event layers, starts the level's music, and reads the
 * wrapped intro dialog, the tile grid, the actors and the scene objects in stream order. It also
 * rebuilds the passable grid from the tile types. getTile and isPassable read the fields that
 * loadMap fills, so they only answer about a map once it has been loaded.
 */
import java.io.DataInputStream;

public final class GameWorld {
	/**
	 * When set, isPassable reports every position as passable without looking at the map.
	 */
	public static boolean collisionDisabled;

	/**
	 * Indexed by level number in loadMap, so it needs an entry for every level that can be loaded.
	 */
	public static final byte[] levelMusic = new byte[] {
		6, 6, 6, 5, 8, 5, 5, 5, 8, 6, 6, 6, 10, 8, 6, 6, 10, 5, 6, 10, 9, 7, 10, 5, 9, 7, 5
	};

	/**
	 * One entry per tile type; loadMap looks up a tile value t at index t - 1.
	 */
	private boolean[] walkable = new boolean[155];

	/**
	 * Heads of the per-map event lists; clearLayers drops them before each load, and
	 * SceneObject.readObjects receives this world while objects are read.
	 */
	public SceneObject actorEvents;
	public SceneObject triggerEvents;
	public SceneObject actionEvents;
	public SceneObject itemUseEvents;
	public SceneObject itemHead;

	private String[] dialogLines;
	private int maxTextWidth;

	private short mapWidth;
	private short mapHeight;
	private short[][] tiles;
	private boolean[][] passable;

	public GameWorld() {
		// walkability of each tile type, packed 31 bits per word, a 0 bit meaning walkable
		int[] masks = new int[] { 2146988032, 2147448831, 1610612795, 1337987056, 536840184 };

		for (int word = 0; word < masks.length; ++word) {
			// Bits are taken lowest first into descending indices, so bit 0 of word w lands at
			// index w * 31 + 30 and bit 30 at w * 31; five words fill all 155 entries.
			for (int bit = 30; bit >= 0; --bit) {
				walkable[(word * 31) + bit] = (masks[word] % 2) == 0;
				masks[word] = masks[word] >> 1;
			}
		}

		loadItems();
	}

	public final void clearLayers() {
		actorEvents = null;
		triggerEvents = null;
		actionEvents = null;
		itemUseEvents = null;
	}

	public final void loadItems() {
		// Any read failure stops loading silently, keeping the items already linked.
		try {
			DataInputStream stream = RecordStores.openResource("/items");
			short count = stream.readShort();
			SceneObject last = itemHead;

			for (int i = 0; i < count; ++i) {
				SceneObject item = new SceneObject();
				item.extra = stream.readByte();
				item.nameIndex = stream.readByte();

				if (item.nameIndex != -1) {
					item.name = stream.readUTF();
				}

				item.alpha = stream.readByte();
				item.colorIndex = stream.readByte();
				item.visible = stream.readBoolean();

				// Records are appended in file order, with last kept pointing at the tail of the
				// list.
				if (itemHead == null) {
					itemHead = item;
					last = item;
				} else {
					last.next = item;
					last = last.next;
				}
			}

			stream.close();
		} catch (Exception e) {}
	}

	public final void loadMap(byte level, MapScreen screen, GameState gameState) {
		screen.clearActors();
		clearLayers();
		gameState.setCurrentMap(level);
		// Each level loops its own sound from levelMusic.
		Music.play(levelMusic[level], true);

		try {
			DataInputStream stream = RecordStores.openResource("/maps");
			// The resource begins with a level count and count + 1 offsets. skipBytes then moves
			// forward from the end of that table, so each offset is measured from where level data
			// begins.
			int[] offsets = new int[stream.readInt() + 1];

			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = stream.readInt();
			}

			stream.skipBytes(offsets[level]);

			short objectCount = stream.readShort();
			short actorCount = stream.readShort();
			mapWidth = stream.readShort();
			mapHeight = stream.readShort();

			String dialog = stream.readUTF();
			// Wrapped to 166 pixels; maxTextWidth ends up as the widest resulting line, measured
			// by the same renderer.
			dialogLines = gameState.textRenderer.wrap(dialog.toCharArray(), 166);
			maxTextWidth = 0;

			for (int i = 0; i < dialogLines.length; ++i) {
				maxTextWidth = maxOf(maxTextWidth,
									 gameState.textRenderer.measure(dialogLines[i]));
			}

			tiles = new short[mapWidth][mapHeight];
			passable = new boolean[mapWidth][mapHeight];

			// Tiles are stored column by column, with x outer. Tile 0 is never passable, and any
			// other value t takes walkable[t - 1].
			for (int x = 0; x < mapWidth; ++x) {
				for (int y = 0; y < mapHeight; ++y) {
					tiles[x][y] = stream.readShort();

					if (tiles[x][y] == 0) {
						passable[x][y] = false;
					} else {
						passable[x][y] = walkable[tiles[x][y] - 1];
					}
				}
			}

			for (int i = 0; i < actorCount; ++i) {
				short positionX = stream.readShort();
				short positionY = stream.readShort();
				short id = stream.readShort();
				short flag = stream.readShort();
				Sprite sprite = null;

				// The id picks the image number and frame-table entry. For example, id 31 uses
				// image 13 with pictureWidths[1], and ids 33 to 52 index the panel or piece tables
				// by id minus the start of their range.
				if (id <= 16) {
					sprite = new Sprite((short) 10, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.sheetWidths[id],
										  Sprite.sheetHeights[id],
										  Sprite.sheetOffsets[id]);
				} else if (id <= 29) {
					sprite = new Sprite((short) 11, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.sheetWidths[id],
										  Sprite.sheetHeights[id],
										  Sprite.sheetOffsets[id]);
				} else if (id <= 32) {
					sprite = new Sprite((short) (id - 18), (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.pictureWidths[id - 30],
										  Sprite.pictureHeights[id - 30],
										  0);
				} else if (id <= 35) {
					sprite = new Sprite((short) 15, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.panelWidths[id - 33],
										  Sprite.panelHeights[id - 33],
										  Sprite.panelOffsets[id - 33]);
				} else if (id <= 36) {
					sprite = new Sprite((short) 16, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.panelWidths[id - 33],
										  Sprite.panelHeights[id - 33],
										  Sprite.panelOffsets[id - 33]);
				} else if (id <= 38) {
					sprite = new Sprite((short) 17, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.pieceWidths[id - 37],
										  Sprite.pieceHeights[id - 37],
										  Sprite.pieceOffsets[id - 37]);
				} else if (id <= 40) {
					sprite = new Sprite((short) 18, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.pieceWidths[id - 37],
										  Sprite.pieceHeights[id - 37],
										  Sprite.pieceOffsets[id - 37]);

					if (40 == id) {
						sprite.kind = 10;
					}
				} else if (id <= 52) {
					sprite = new Sprite((short) 19, (byte) 1);
					sprite.setFrameBounds(0,
										  Sprite.pieceWidths[id - 37],
										  Sprite.pieceHeights[id - 37],
										  Sprite.pieceOffsets[id - 37]);

					if ((49 <= id) && (id <= 52)) {
						sprite.kind = 10;
					}
				} else if (id <= 61) {
					// Ids 53 to 61 become Sprite2 kinds 1 to 9, placed 8 pixels higher and added
					// as overlays rather than actors.
					positionY -= 8;
					sprite = Sprite2.forKind((short) (id - 52));
				}

				sprite.setFrame((byte) 0, false);
				sprite.setWeight(Sprite.actorWeights[id]);
				sprite.setPosition(positionX, positionY);
				sprite.setState(flag);

				// on these maps actors may have been moved from their initial spot
				if ((level == 21) || (level == 25)) {
					for (int k = 0; k < gameState.entries.length; ++k) {
						// Each entry row is read as level, flag, x, y. A stored position applies
						// only when neither coordinate is -1, and a later matching row overrides
						// an earlier one.
						if ((level == gameState.entries[k][0])
								&& (flag == gameState.entries[k][1])
								&& (gameState.entries[k][2] != -1)
								&& (gameState.entries[k][3] != -1)) {
							sprite.setPosition(gameState.entries[k][2],
											   gameState.entries[k][3]);
						}
					}
				}

				// The actor's mode is looked up in the game state by level and the actor's flag.
				sprite.setMode(gameState.getActorMode(level, flag));

				if (sprite instanceof Sprite2) {
					screen.addOverlay(sprite);
				} else {
					screen.addActor(sprite);
				}
			}

			// Scene objects follow the actors in the stream, so they must be read last.
			SceneObject.readObjects(this, objectCount, stream);
			stream.close();
		} catch (Exception e) {}
	}

	public final short getMapWidth() {
		return mapWidth;
	}

	public final short getMapHeight() {
		return mapHeight;
	}

	public final String[] getDialogLines() {
		return dialogLines;
	}

	public final int getMaxTextWidth() {
		return maxTextWidth;
	}

	public final short getTile(int x, int y) {
		// Returns -1 for any coordinate outside the loaded map.
		return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? -1 : tiles[x][y];
	}

	/**
	 * Samples four points 4 pixels right, left, below and above the position on a 16-pixel tile
	 * grid, after the bounds checks. For (30, 20) it checks tiles (2,1), (1,1), (1,1) and (1,1),
	 * and all four must be passable.
	 */
	public final boolean isPassable(int worldX, int worldY) {
		if (collisionDisabled) {
			return true;
		} else if ((worldX + 4) / 16 >= mapWidth) {
			return false;
		} else if (worldX < 4) {
			return false;
		} else if ((worldY + 4) / 16 >= mapHeight) {
			return false;
		} else if (worldY < 4) {
			return false;
		} else if (!passable[(worldX + 4) / 16][worldY / 16]) {
			return false;
		} else if (!passable[(worldX - 4) / 16][worldY / 16]) {
			return false;
		} else if (!passable[worldX / 16][(worldY + 4) / 16]) {
			return false;
		} else {
			return passable[worldX / 16][(worldY - 4) / 16];
		}
	}

	private final int maxOf(int first, int second) {
		return first > second ? first : second;
	}
}
