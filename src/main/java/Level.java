/*
 * Loads one level in stages from resource streams, then runs its per-frame update, camera and
 * drawing. A caller feeds update the step it returned until it reaches 100; the stream must be
 * read in that order, since each branch consumes the next section. tick then advances sprites,
 * trigger-driven effect scripts, shake, camera and fade, while paint draws the frame for the
 * current mode. Changes to the sprite vectors go through activateSprite and queueRemove and are
 * applied inside tick after every sprite has ticked, so no vector changes while it is being
 * walked. saveState and restoreState copy camera, effects, clip bounds and per-sprite state into
 * savedState and back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * World coordinates use 24 units per cell, while tile images are 18 pixels, so world values become
 * screen pixels through the factor 18/24 and back through 24/18.
 */
public final class Level implements SpriteTable {

	/**
	 * Written only by setLastKey; nothing in this class reads it.
	 */
	int lastKey = -1;

	public int levelIndex;

	private int tileSetIndex;
	/**
	 * World units per map cell. Map pixel sizes, sprite activation ranges and the camera
	 * look-ahead all scale by these values.
	 */
	public int tileWidth = 24;
	public int tileHeight = 24;
	/**
	 * Collision tables indexed by cell value. Indexes below baseIndex are read from the level
	 * stream; the four indexes from baseIndex to voidIndex get the static tables.
	 */
	private byte[][] cellData;
	private Sprite[] tiles;

	/**
	 * Filled only when the level stream's overlay flag is set, holding overlayWidth times
	 * overlayHeight bytes.
	 */
	private byte[] overlayData;
	private int overlayWidth;
	public int overlayHeight;

	/**
	 * Top-left corner of the view in world units; paint scales it by 18/24 before drawing.
	 */
	public int cameraX;
	public int cameraY;
	public int screenWidth;
	private int screenHeight;
	/**
	 * Screen size in world units, screen times 24/18: a 176-pixel screen gives 234, since 4224/18
	 * truncates.
	 */
	public int viewWidth;
	public int viewHeight;

	/**
	 * mapCols times mapRows cell indexes, row-major; tileAt reads them and stored -1 values are
	 * replaced by baseIndex.
	 */
	private byte[] mapData;
	private int mapCols;
	private int mapRows;
	/**
	 * Cell bounds derived from the clip rectangle by setClip; tileAt returns one of the fixed edge
	 * indexes outside them.
	 */
	private int cellMinX;
	private int cellMinY;
	private int cellMaxX;
	private int cellMaxY;

	/**
	 * World rectangle that moveCamera keeps the view inside.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	/**
	 * Shake offsets are added to the camera in paint while shakeTimer counts down; a timer of -1
	 * means no shake is running.
	 */
	public int shakeX;
	public int shakeY;
	public int shakeAmpX;
	public int shakeAmpY;
	private int shakeTimer = -1;
	private Body pauseIcon;
	/**
	 * Static, so a single set of HUD bodies is shared by all Level instances; release unloads each
	 * one and sets it to null.
	 */
	public static Body healthBar;
	public static Body scoreBar;
	public static Body timerBar;
	private static Body keyIcon;
	public static Body shieldIcon;
	public static Body exitIcon;
	/**
	 * Built only while null, so the labels are looked up once per run; entry 2 is null and entry
	 * 10 stays unset.
	 */
	public static String hudLabels[];

	private Sprite hud;

	/**
	 * Per-type tables, indexed by the type index read in the stream's type section; every placed
	 * sprite refers to one entry through spriteTypeIndex.
	 */
	private Body spriteTypes[];
	private byte spriteIds[];
	private byte spriteTypeIndex[];

	/**
	 * Placed sprites by slot, with their anchored start positions. spriteState is 0 until tick
	 * activates the sprite when it comes into range, and 1 afterwards.
	 */
	private Actor sprites[];
	public short spriteX[];
	public short spriteY[];
	public int spriteState[];
	/**
	 * Forty entries mapping an id from type-1 spawn records to a sprite slot; findSpawnSprite
	 * reads them.
	 */
	public short spawnIds[];

	private int mapPixelWidth;
	public int mapPixelHeight;
	public int mapWidthTiles;
	public int mapHeightTiles;

	/**
	 * mapWidthTiles times mapHeightTiles tile indexes, drawn by paint only when Sprite.showTiles
	 * is set.
	 */
	private byte tileMap[];

	/**
	 * The last type 0, 2, 3 or 4 record of the spawn section wins; only types 0 and 2 create the
	 * player.
	 */
	private int spawnCol;
	private int spawnRow;
	private int spawnType;

	private byte spriteFrames[][];
	private boolean spriteFlips[];
	private int spriteRangeX[];
	private int spriteRangeY[];
	private byte spriteLayers[];

	/**
	 * Parallel tables filled by loadEffects, one entry per trigger; effectScripts[i][j] holds the
	 * bytes for frame j of trigger i's script.
	 */
	private int triggerIds[];
	private boolean triggerOnce[];
	private int triggerTargets[][];
	private byte[][][] effectScripts;
	/**
	 * After every updateEffects pass, anything placed in expiredEffects is removed from
	 * activeEffects and the list is then emptied.
	 */
	public Vector activeEffects;
	public Vector expiredEffects;

	private static int backgroundColor = 0x00000000;

	// Cell collision tables; the base and water cells share the solid cell's data
	private static byte[] emptyCell;
	private static byte[] solidCell = emptyCell = new byte[] { 1, 0, 0, 0, 0, 0 };
	private static byte[] openCell = { 0, 0, 0, 0, 0, 0 };
	private static byte[] waterCell = emptyCell;

	/**
	 * The four indexes that follow the streamed cell tables, always in the order base, wall,
	 * floor, void.
	 */
	private static int baseIndex;
	private static int wallIndex;
	private static int floorIndex;
	private static int voidIndex;

	/**
	 * visibleSprites is kept in ascending stateCode order, and its first visibleCount entries are
	 * drawn before the tiles. activeSprites holds collidable sprites, which tick first.
	 * dynamicSprites collects the kinds listed in activateSprite.
	 */
	public Actor player;
	public Vector spriteList;
	public Vector visibleSprites;
	public Vector activeSprites;
	public Vector dynamicSprites;

	/**
	 * Pending changes to the sprite vectors. tick applies them in this order: removals, additions,
	 * activations, dynamic entries.
	 */
	private Vector addQueue = new Vector();
	private Vector removeQueue = new Vector();
	private Vector activateQueue = new Vector();
	private Vector deactivateQueue = new Vector();

	/**
	 * Open only from step 15 until step 65 of update closes it.
	 */
	private DataInputStream levelStream;
	private int visibleCount;

	/**
	 * 0 is normal play; 2 makes tick return 102; 3 releases the level and moves on; 5 runs effects
	 * only and paint shows black.
	 */
	public int mode;
	private boolean paused;

	public int relativeX;
	public int relativeY;
	/**
	 * -1 means the camera follows focusSprite; any other value is a fixed world point for it to
	 * centre on.
	 */
	public int focusX = -1;
	public int focusY = -1;
	public Actor focusSprite;
	public boolean cameraLocked = false;
	public int focusPixelX;
	public int focusPixelY;
	public boolean cameraFollow = true;
	/**
	 * -1 leaves the camera speed unlimited. Otherwise it caps the step at cameraSpeed times delta
	 * over 1000 per call.
	 */
	public int cameraSpeed = -1;
	public boolean cameraSettled;
	public boolean invertColors = false;

	/**
	 * Horizontal look-ahead for the player, changed by 5 per moveCamera call and limited to two
	 * cells (48 units).
	 */
	private int slideOffset;
	/**
	 * While following a sprite, these hold the camera's current offset from the anchor, which is
	 * the value that gets eased.
	 */
	private int slideStartX;
	private int slideStartY;
	boolean autoCenter = true;

	/**
	 * Layout: 0-4 camera, follow flag, stepCounter, invert flag; 5-9 up to five effects packed as
	 * trigger index and frame; 10-13 cell bounds; 14 mode; 15 onwards a copy of spriteState.
	 */
	private int[] savedState;

	public static int sessionCounter;

	public static int stepCounter;
	/**
	 * Fade state machine. cueTimer runs from 0 to 300 and is drawn as black with alpha
	 * cueTimer*255/300.
	 */
	private static int cueState = -1;
	private static int cueTimer = 0;
	public static boolean lastLevelFlag;
	/**
	 * Grows by delta on every mode-0 tick and is reset to 0 when loading finishes.
	 */
	private static long elapsedTime = 0L;
	/**
	 * Recomputed on every updateEffects pass; while it is true, sprites do not tick.
	 */
	public static boolean blockingEffect = false;
	public static Effect bossEffect;
	public static int gamePhase;

	/**
	 * Per-level tables indexed by levelIndex. The constructor swaps in the six-entry tables below,
	 * so afterwards levelLayers.length is 6 and that length decides which level is last.
	 */
	public static int[] levelLayers = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
	public static int[] levelFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static int[] levelTypes = { 0, 1, 1, 0, 1, 1, 1, 1, 1 };
	private static int[] levelColors = { 0, 0, 0, 0, 15365144, 15365144, 0, 0, 0 };
	private static int[] layerTable = { 0, 0, 0, 1, 1, 1 };
	private static int[] flagTable = { 1, 1, 1, 1, 1, 1 };
	private static int[] typeTable = { 0, 1, 1, 1, 1, 1 };
	private static int[] colorTable = { 328708, 328708, 328708, 14465133,
			14465133, 14465133 };

	/**
	 * Each sequence advances its index on a tick where the expected key is pressed and resets
	 * otherwise; reaching the end runs that sequence's action in tick.
	 */
	private static int[] cheatKeysA = { 524288, 524288, 2048 };
	private static int[] cheatKeysB = { 524288, 2048, 524288 };
	private static int cheatIndexA = 0;
	private static int cheatIndexB = 0;
	private static int[] cheatKeysC = { 2048, 524288, 524288 };
	private static int cheatIndexC = 0;
	private static boolean godMode = true;
	static boolean soundMuted = false;
	static boolean debugMode = false;

	/**
	 * Camera movement of the latest moveCamera call and the accumulated parallax, wrapped by
	 * screen size with Java's sign-keeping remainder.
	 */
	private static int deltaCamX;
	private static int deltaCamY;
	private static int lastCameraX;
	private static int lastCameraY;
	private static int parallaxX;
	private static int parallaxY;
	/**
	 * One screen row of ARGB values; paint repeats it over every row for the fade.
	 */
	private static int[] rowBuffer;

	static {
		new StringBuffer(5);
		int[] fullTracks = { 3, 3, 1, 1, 1, 1, 1, 1, 1 };
		int[] fullModes = { 1, 1, 0, 0, 1, 1, 2, 2, 2 };
		int[] fullLayersCopy = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
		int[] fullFlagsCopy = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		int[] fullTracksCopy = { 3, 3, 1, 1, 1, 1, 1, 1, 1 };
		int[] fullTypesCopy = { 0, 1, 1, 0, 1, 1, 1, 1, 1 };
		int[] fullColorsCopy = { 0, 0, 0, 0, 15365144, 15365144, 0, 0, 0 };
		int[] fullModesCopy = { 1, 1, 0, 0, 1, 1, 2, 2, 2 };
		int[] shortTracks = { 1, 1, 1, 1, 1, 1 };
		int[] shortModes = { 1, 1, 0, 2, 2, 2 };
		int[] demoLayers = { 0, 0, 0, 1, 1 };
		int[] demoFlags = { 1, 1, 1, 1, 1 };
		int[] demoTracks = { 1, 1, 1, 1, 1 };
		int[] demoTypes = { 0, 1, 1, 1, 1 };
		int[] demoColors = { 328708, 328708, 328708, 328708, 328708 };
		int[] demoModes = { 1, 1, 0, 2, 2 };
		int[] noKeys = { -1, -1, -1 };
		int[] keyMasks = { 128, 64, 32 };
		int[][] barColors = { { 0, 255, 0 }, { 255, 0, 0 } };
	}

	public Level() {
		try {
			// Actor and Effect reach the level through these statics, so the most recently
			// constructed Level is the one they use.
			Actor.world = this;
			Effect.owner = this;
			rowBuffer = new int[Sprite.k_screenWidth];
			// Replaces the nine-entry defaults, so level indexes run 0-5 and levelFlags.length-1,
			// the last level, is 5.
			levelLayers = layerTable;
			levelFlags = flagTable;
			levelTypes = typeTable;
			levelColors = colorTable;
		} catch (Exception ex) {
		}
	}

	// Loads the level incrementally; each call performs one step and returns the next step
	public final int update(int step) {

		// If an exception or error is thrown before a branch assigns step, the same step is
		// returned and the next call repeats that branch.
		try {
			if (step < 2) {
				Sprite.loadTileTables();
				step = 2;
				blockingEffect = false;
				lastLevelFlag = false;
			} else if (step < 5) {
				if (GameLogic.selectedLevel == -1) {
					Level.lastLevelFlag = true;
				}
				gamePhase = 2;

				levelIndex = GameLogic.selectedLevel;
				backgroundColor = levelColors[levelIndex];
				tileSetIndex = levelLayers[levelIndex];

				screenWidth = Sprite.k_screenWidth;
				screenHeight = Sprite.k_screenHeight;
				// Converts the screen size to world units, for example 240 pixels to 320 units.
				viewWidth = screenWidth * 24 / 18;
				viewHeight = screenHeight * 24 / 18;

				visibleSprites = new Vector();
				activeSprites = new Vector();
				spriteList = new Vector();
				dynamicSprites = new Vector();
				addQueue = new Vector();
				removeQueue = new Vector();
				activateQueue = new Vector();
				deactivateQueue = new Vector();

				visibleCount = 0;

				activeEffects = new Vector(5);
				expiredEffects = new Vector(2);
				step = 5;

			} else if (step < 10) {
				if (hudLabels == null) {
					hudLabels = new String[11];

					hudLabels[0] = Sprite.getString(570360179);
					hudLabels[1] = Sprite.getString(570360120);
					hudLabels[2] = null;
					hudLabels[3] = Sprite.getString(570360088);
					hudLabels[4] = Sprite.getString(570360113);
					hudLabels[5] = Sprite.getString(570360127);
					hudLabels[7] = Sprite.getString(570360097);
					hudLabels[6] = Sprite.getString(570360178);
					hudLabels[8] = Sprite.getString(570360215);
					hudLabels[9] = Sprite.getString(570360163);
				}

				pauseIcon = new Body(8);

				hud = new Sprite(Sprite.loadResourceBytes(33554814));

				// The exit icon is loaded only for the final level index.
				if (levelIndex == levelFlags.length - 1) {
					exitIcon = new Body(28);
				}
				healthBar = new Body(10);
				scoreBar = new Body(12);
				// lastLevelFlag was set above when no level was selected; keyIcon is created and
				// released at once.
				if (Level.lastLevelFlag) {
					keyIcon = new Body(-1);
					keyIcon.release();
					shieldIcon = new Body(-1);

				}
				step = 10;
			} else if (step < 15) {
				int ids[] = Sprite.getIntArray(622592265);
				// Clamps the tile set to the last available id so that indexing cannot overrun.
				if (tileSetIndex > ids.length - 1) {
					tileSetIndex = ids.length - 1;
				}
				// Cuts the tile sheet into 18x18 images, the screen size of one world cell.
				tiles = Sprite.splitSprite(new Sprite(Sprite
						.loadResourceBytes(ids[tileSetIndex])), 18, 18);
				step = 15;

			} else if (step < 18) {
				int ids[] = Sprite.getIntArray(622592263);
				levelStream = new DataInputStream(Sprite
						.openResource(ids[levelIndex]));
				step = 18;
			} else if (step < 22) {
				// The overlay section is optional and is read only when its leading flag is true.
				if (levelStream.readBoolean()) {
					overlayWidth = levelStream.readShort();
					overlayHeight = levelStream.readShort();

					overlayData = new byte[overlayWidth * overlayHeight];
					levelStream.readFully(overlayData);
				}
				step = 22;
			} else if (step < 25) {
				// The leading byte is the number of streamed cell tables. For 5, tables 0-4 come
				// from the stream, base is 5, wall 6, floor 7, void 8, and cellData has 9 entries.
				baseIndex = levelStream.read();
				wallIndex = baseIndex + 1;
				floorIndex = wallIndex + 1;
				voidIndex = floorIndex + 1;
				cellData = new byte[voidIndex + 1][];
				for (int i = 0; i < baseIndex; i++) {
					int size = levelStream.read();
					cellData[i] = new byte[size];
					levelStream.readFully(cellData[i]);
				}
				cellData[baseIndex] = emptyCell;
				cellData[floorIndex] = openCell;
				cellData[voidIndex] = waterCell;
				cellData[wallIndex] = solidCell;
				step = 25;
			} else if (step < 30) {
				mapCols = levelStream.readShort();
				mapRows = levelStream.readShort();

				mapData = new byte[mapCols * mapRows];
				levelStream.readFully(mapData);
				for (int i = 0; i < mapData.length; i++) {
					// A stored -1 means an empty cell and becomes the base index.
					if (mapData[i] == -1) {
						mapData[i] = (byte) baseIndex;
					}
				}
				step = 30;
			} else if (step < 40) {
				// The tile map dimensions also set the initial clip to the whole map.
				int cols = mapWidthTiles = levelStream.readShort();
				int rows = mapHeightTiles = levelStream.readShort();
				mapPixelWidth = mapWidthTiles * tileWidth;
				mapPixelHeight = mapHeightTiles * tileHeight;
				setClip(0, 0, cols, rows);

				this.tileMap = new byte[cols * rows];
				levelStream.readFully(this.tileMap);
				step = 40;

			} else if (step < 50) {
				int len = levelStream.read();
				this.spriteTypes = new Body[len];
				this.spriteIds = new byte[len];
				this.spriteFrames = new byte[len][];
				this.spriteFlips = new boolean[len];
				this.spriteRangeX = new int[len];
				this.spriteRangeY = new int[len];

				this.spriteLayers = new byte[len];

				for (int i = 0; i < len; i++) {
					int id = levelStream.read();
					// An entry with the high bit set reads no further bytes, and its table slots
					// stay null or zero.
					if ((id & 0x80) == 0) {
						if (id == 0x7f) {
							id = -1;
						}
						this.spriteIds[i] = (byte) id;
						int typeIndex = levelStream.read() & 0xff;
						// A type byte with the high bit set reuses the Body already built at that
						// index of this level's table, so those entries share one Body; otherwise
						// a fresh Body is built.
						if ((typeIndex & 0x80) != 0) {
							typeIndex &= 0x7f;

							if (this.spriteTypes[typeIndex] != null) {
								this.spriteTypes[i] = this.spriteTypes[typeIndex];
							} else {
								this.spriteTypes[i] = new Body(
										Body.bodyTypes[typeIndex]);
							}

						} else {
							this.spriteTypes[i] = new Body(
									Body.bodyTypes[typeIndex]);
						}

						this.spriteLayers[i] = levelStream.readByte();

						// The stored count includes three bytes, so a stored 7 reads 4 frame
						// bytes.
						int frameCount = levelStream.read() - 3;
						this.spriteFlips[i] = levelStream.read() == 1;

						byte rangeX = levelStream.readByte();
						byte rangeY = levelStream.readByte();

						// Negative range: the view size plus the body size. Zero: the whole map.
						// Positive: that many cells, so 5 gives 120 units.
						if (rangeX < 0) {
							if (this.spriteTypes[i] != null) {
								this.spriteRangeX[i] = this.viewWidth
										+ this.spriteTypes[i].getWidth();
							}
						} else if (rangeX == 0) {
							this.spriteRangeX[i] = this.mapPixelWidth;
						} else {
							this.spriteRangeX[i] = (rangeX & 0xff)
									* this.tileWidth;
						}

						if (rangeY < 0) {
							if (this.spriteTypes[i] != null) {
								this.spriteRangeY[i] = this.viewHeight
										+ this.spriteTypes[i].getHeight();
							}
						} else if (rangeY == 0) {
							this.spriteRangeY[i] = this.mapPixelHeight;
						} else {
							this.spriteRangeY[i] = (rangeY & 0xff)
									* this.tileHeight;
						}

						this.spriteFrames[i] = new byte[frameCount];
						levelStream.readFully(this.spriteFrames[i]);

					}
				}
				step = 50;
				// Type loading is done, so the resource cache is cleared before the sprite section
				// is read.
				Sprite.k_resourceCache.clear();
				Sprite.collectGarbage();
			} else if (step < 60) {
				byte data[] = new byte[2];
				data[0] = levelStream.readByte();
				data[1] = levelStream.readByte();
				// The sprite count is read as two raw bytes and decoded by Sprite.readShort.
				short spriteCount = Sprite.readShort(data, 0);

				this.sprites = new Actor[spriteCount];

				this.spriteTypeIndex = new byte[spriteCount];
				this.spriteX = new short[spriteCount];
				this.spriteY = new short[spriteCount];
				this.spriteState = new int[spriteCount];

				for (int i = 0; i < spriteCount; i++) {
					this.spriteTypeIndex[i] = levelStream.readByte();
					Body type = this.spriteTypes[this.spriteTypeIndex[i]];

					this.spriteX[i] = levelStream.readShort();
					this.spriteY[i] = levelStream.readShort();

					// Layer 0 anchors at the vertical centre, layer 1 below it
					if (this.spriteLayers[this.spriteTypeIndex[i]] == 0) {
						int height = type.getHeight();
						this.spriteY[i] = (short) (this.spriteY[i] - (height >> 1));
						// For an odd height, one more unit is taken off, so a height of 15 moves
						// the sprite up 8.
						if (height % 2 != 0) {
							this.spriteY[i]--;
						}
					} else if (this.spriteLayers[this.spriteTypeIndex[i]] == 1) {
						this.spriteY[i] = (short) (this.spriteY[i] + (type
								.getHeight() >> 1));
					}
				}
				// Layers are needed only for the anchoring above, so the table is dropped here.
				this.spriteLayers = null;
				step = 60;
			} else if (step < 65) {
				this.spawnIds = new short[40];

				int len = levelStream.readShort();
				// Record types 0, 2, 3 and 4 set the spawn cell and type; type 1 maps an id to a
				// sprite slot; any other type consumes only its type byte.
				for (int i = 0; i < len; i++) {
					int type = levelStream.read();
					switch (type) {
					case 0:
					case 2:
						this.spawnCol = levelStream.readShort();
						this.spawnRow = levelStream.readShort();
						this.spawnType = type;
						break;
					case 1:
						int bgId = levelStream.read();
						short bgEffectId = levelStream.readShort();
						this.spawnIds[bgId] = bgEffectId;
						break;
					case 3:
					case 4:
						this.spawnCol = levelStream.readShort();
						this.spawnRow = levelStream.readShort();
						this.spawnType = type;
						break;
					}
				}
				step = 65;
			} else if (step < 68) {
				levelStream.close();
				levelStream = null;
				System.gc();
				step = 68;

			} else if (step < 70) {
				// Only spawn types 0 and 2 create the player here; type 2 also sets its facing to
				// 0.
				switch (this.spawnType) {
				case 0:
				case 2:
					player = createSprite(6, 0, 0, 0, 0);
					activateSprite(player);
					player.applyAnchor(this.spawnCol, this.spawnRow, 0);
					// Level type 0 zeroes stats[19], which paint draws as the row of yellow HUD
					// segments.
					if (levelTypes[GameLogic.selectedLevel] == 0) {
						player.stats[19] = 0;
					}
					if (this.spawnType == 2) {
						player.facing = 0;
					}
				}
				step = 70;

			} else if (step < 90) {
				// The placed sprites are built over twenty calls, steps 70-89. With 45 sprites the
				// chunk is 3: step 70 builds 0-2, step 84 builds 42-44, and later steps build none
				// because endIndex is clamped.
				int chunkSize = (spriteTypeIndex.length / 20) + 1;

				int startIndex = (step - 70) * chunkSize;
				int endIndex = (startIndex + chunkSize > spriteTypeIndex.length) ? spriteTypeIndex.length
						: (startIndex + chunkSize);
				for (int i = startIndex; i < endIndex; i++) {
					this.sprites[i] = new Actor(
							this.spriteTypes[this.spriteTypeIndex[i]],
							this.spriteIds[this.spriteTypeIndex[i]],
							this.spriteFlips[this.spriteTypeIndex[i]],
							this.spriteFrames[this.spriteTypeIndex[i]],
							this.spriteX[i], this.spriteY[i], 2);
					this.sprites[i].slot = i;
				}
				step++;

			} else if (step < 95) {
				// Step 95 jumps straight to 99, so effects are loaded exactly once.
				loadEffects(levelIndex);
				step = 99;

			} else if (step < 100) {
				// Fires the level's opening trigger id, which starts the first frame of that
				// trigger's effect script.
				if (levelFlags[levelIndex] != -1) {
					triggerEffect(levelFlags[levelIndex]);
				}
				cameraFollow = true;
				invertColors = false;
				shakeAmpX = 0;
				shakeAmpY = 0;
				slideOffset = 0;

				focusX = -1;
				focusY = -1;
				focusSprite = player;
				cameraLocked = false;
				relativeX = 0;
				relativeY = 0;

				// A snap move places the camera on its target without easing.
				moveCamera(0, true);
				stepCounter = 0;
				mode = 0;

				// Any active effect of type 29 starts the level in the effects-only mode 5.
				for (int i = activeEffects.size() - 1; i >= 0; i--) {
					Effect effect = (Effect) activeEffects.elementAt(i);
					if (effect.type == 29) {
						mode = 5;
					}
				}

				// Takes the first snapshot right after loading, which restoreState later returns
				// to.
				savedState = new int[15 + this.spriteState.length];
				saveState();

				// The level opens with the view fading in from black over 300 units of delta.
				cueState = 1;
				cueTimer = 300;
				step = 100;
				elapsedTime = 0;

				Sprite.k_resourceCache.clear();
				Sprite.collectGarbage();
			}
		} catch (Exception ex) {
		} catch (Error err) {
		}
		return step;
	}

	/**
	 * Unloads the resource groups of every type body, the player and each HUD body, then drops all
	 * level references. The static bodies are nulled, so the next load rebuilds them.
	 */
	public final void release() {
		for (int i = spriteTypes.length; --i >= 0;) {
			if (spriteTypes[i] != null) {
				int id = spriteTypes[i].resource.resourceId;
				if (id != -1) {
					Sprite.unloadTileGroup(id, 0);
				}
			}
		}
		Sprite.unloadTileGroup(player.body.resource.resourceId, 0);

		if (pauseIcon != null) {
			Sprite.unloadTileGroup(pauseIcon.resource.resourceId, 0);
			pauseIcon = null;
		}
		if (healthBar != null) {
			Sprite.unloadTileGroup(healthBar.resource.resourceId, 0);
			healthBar = null;
		}
		if (scoreBar != null) {
			Sprite.unloadTileGroup(scoreBar.resource.resourceId, 0);
			scoreBar = null;
		}
		if (timerBar != null) {
			Sprite.unloadTileGroup(timerBar.resource.resourceId, 0);
			timerBar = null;
		}
		if (keyIcon != null) {
			Sprite.unloadTileGroup(keyIcon.resource.resourceId, 0);
			keyIcon = null;
		}
		if (exitIcon != null) {
			Sprite.unloadTileGroup(exitIcon.resource.resourceId, 0);
			exitIcon = null;
		}
		if (shieldIcon != null) {
			Sprite.unloadTileGroup(shieldIcon.resource.resourceId, 0);
			shieldIcon = null;
		}
		visibleSprites = null;
		activeSprites = null;
		spriteList = null;
		dynamicSprites = null;
		addQueue = null;
		removeQueue = null;
		activateQueue = null;
		deactivateQueue = null;
		sprites = null;
		savedState = null;
		hud = null;
		tiles = null;
		player = null;
		cellData = null;
		overlayData = null;
		mapData = null;
		tileMap = null;
		spriteTypes = null;
		spriteIds = null;
		spriteFrames = null;
		spriteFlips = null;
		spriteRangeX = null;
		spriteRangeY = null;
		spriteTypeIndex = null;
		spriteX = null;
		spriteY = null;
		spriteState = null;
		activeEffects = null;
		expiredEffects = null;
		effectScripts = null;
		triggerTargets = null;
		triggerIds = null;
		triggerOnce = null;
		focusSprite = null;
	}

	/**
	 * Arguments are in cells. With 24-unit cells, a 320-unit view and 40 columns: clipX = min(0,
	 * 639) = 0, clipWidth = max(960, 321) = 960, and cells 0-40 are bounded. The +1 and -1 keep
	 * clipWidth at least one unit wider than the view.
	 */
	public final void setClip(int startX, int startY, int cols, int rows) {
		clipX = Math.min(startX * tileWidth, (cols * tileWidth - viewWidth) - 1);
		clipY = Math.min(startY * tileHeight, (rows * tileHeight - viewHeight) - 1);
		clipWidth = Math.max((cols - startX) * tileWidth, viewWidth + 1);
		clipHeight = Math.max((rows - startY) * tileHeight, viewHeight + 1);

		cellMinX = (clipX + 1) / tileWidth;
		cellMinY = (clipY + 1) / tileHeight;
		cellMaxX = (clipX + clipWidth) / tileWidth;
		cellMaxY = (clipY + clipHeight) / tileHeight;
	}

	/**
	 * Reads the trigger table: per trigger an id, a flag, a list of target ids, and a list of
	 * length-prefixed frame scripts. If the level has no resource id, it returns and the tables
	 * stay as they were.
	 */
	private void loadEffects(int levelId) throws IOException {
		int ids[] = Sprite.getIntArray(622592264);
		if (levelId >= ids.length) {
			return;
		}

		DataInputStream in = new DataInputStream(Sprite
				.openResource(ids[levelId]));
		int triggerCount = in.read();
		effectScripts = new byte[triggerCount][][];
		triggerTargets = new int[triggerCount][];
		triggerIds = new int[triggerCount];
		triggerOnce = new boolean[triggerCount];
		for (int i = 0; i < triggerCount; i++) {
			triggerIds[i] = in.readShort();
			triggerOnce[i] = in.readBoolean();
			int targetCount = in.read();
			triggerTargets[i] = new int[targetCount];
			for (int t = 0; t < targetCount; t++) {
				triggerTargets[i][t] = in.readShort();
			}
			int effectCount = in.read();
			effectScripts[i] = new byte[effectCount][];
			for (int j = 0; j < effectCount; j++) {
				int len = in.read();
				effectScripts[i][j] = new byte[len];
				in.readFully(effectScripts[i][j]);
			}
		}
		in.close();
	}

	/**
	 * Iterating from the end lets advanceEffect remove the current entry and append new ones
	 * without skipping an entry or stepping one twice in this pass. Type 2, type 29 or ListPanel
	 * mode 22 make the pass blocking.
	 */
	private void updateEffects(int delta) {
		blockingEffect = false;
		for (int i = activeEffects.size() - 1; i >= 0; i--) {
			Effect effect = (Effect) activeEffects.elementAt(i);
			effect.step(delta);
			if (effect.type == 2 || effect.type == 29
					|| ListPanel.mode == 22) {
				blockingEffect = true;
			}
			if (effect.state == 1) {
				advanceEffect(effect);
			}
		}
		for (int i = 0; i < expiredEffects.size(); i++) {
			activeEffects.removeElement(expiredEffects.elementAt(i));
		}
		expiredEffects.removeAllElements();
		// After expired effects are gone, only a remaining type-2 effect renews blocking; a
		// type-29 block set above still stands.
		for (int i = activeEffects.size() - 1; i >= 0; i--) {
			Effect effect = (Effect) activeEffects.elementAt(i);
			if (effect.type == 2) {
				blockingEffect = true;
			}
		}
	}

	/**
	 * Replaces a finished effect with the next frame of its script. After the last frame, with a
	 * trigger index present, a flagged trigger restarts its own id, otherwise each target trigger
	 * fires. For a three-frame script, frame 2 ends the chain.
	 */
	private void advanceEffect(Effect effect) {
		activeEffects.removeElement(effect);

		if (effect.script == null) {
			return;
		}

		if (effect.frame < effect.script.length - 1) {
			int nextFrame = effect.frame + 1;
			Effect next = new Effect(effect.script[nextFrame], nextFrame);
			next.script = effect.script;
			next.sprite = effect.sprite;
			startEffect(next);
		} else {
			if (effect.sprite == -1) {
				return;
			}

			if (triggerOnce[effect.sprite]) {
				triggerEffect(triggerIds[effect.sprite]);
			} else {
				for (int i = 0; i < triggerTargets[effect.sprite].length; i++) {
					triggerEffect(triggerTargets[effect.sprite][i]);
				}
			}
		}
	}

	/**
	 * State 1 advances at once without being listed. State 2 starts the next frame but also stays
	 * listed, detached from its script so it cannot advance the chain again. Any other state is
	 * listed, and type 26 is also kept as bossEffect.
	 */
	private void startEffect(Effect effect) {

		if (effect.state == 1) {
			advanceEffect(effect);
		} else if (effect.state == 2) {
			advanceEffect(effect);
			activeEffects.addElement(effect);
			effect.script = null;
			effect.sprite = -1;
		} else {
			if (effect.type == 26) {
				bossEffect = effect;
			}
			activeEffects.addElement(effect);
		}
	}

	/**
	 * Unknown trigger ids are ignored; a known one starts at frame 0 with its trigger index stored
	 * in effect.sprite.
	 */
	private void triggerEffect(int triggerId) {
		int effectIndex = findTriggerIndex(triggerId);
		if (effectIndex != -1) {
			Effect effect = new Effect(effectScripts[effectIndex][0], 0);
			effect.script = effectScripts[effectIndex];
			effect.sprite = (byte) effectIndex;
			startEffect(effect);
		}
	}

	public final int findTriggerIndex(int triggerId) {
		for (int i = 0; i < triggerIds.length; i++) {
			if (triggerIds[i] == triggerId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a new Body from the id for every call, unlike createSpriteOf, which uses the Body it
	 * is given.
	 */
	public static Actor createSprite(int bodyId, int id, int anchorX,
			int anchorY, int dynamicsMode) {
		return new Actor(new Body(bodyId), id, false, null, anchorX, anchorY,
				dynamicsMode);
	}

	public static Actor createSpriteOf(Body type, int id, int anchorX,
			int anchorY) {
		return new Actor(type, id, false, null, anchorX, anchorY, 0);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns 102 in mode 2 and 0 otherwise, including while paused.
	 */
	public final int tick(int delta) {
		if (paused) {
			return 0;
		}
		// In demo builds, play time is accumulated and switches to state 33 once the limit is
		// passed.
		if (Sprite.k_demoFlags[2]) {
			Sprite.k_demoTimeElapsed = (int) (Sprite.k_demoTimeElapsed + Sprite.frameTime);
			if (Sprite.k_demoTimeLimit > 0 && Sprite.k_demoTimeElapsed > Sprite.k_demoTimeLimit) {
				Sprite.k_expiredMessage = Sprite.k_timeExpText;
				Sprite.changeState(33);
			}
		}

		if (Sprite.k_cheatsEnabled) {

			if (Sprite.cheatMode != 0) {
				// Sequence A sets mode 3, C sets godMode, B raises stats[29], D toggles tile
				// drawing and E toggles unlimitedAmmo.
				if (Sprite.isKeyPressed(cheatKeysA[cheatIndexA])) {
					if (++cheatIndexA == cheatKeysA.length) {
						mode = 3;
						cheatIndexA = 0;
					}
				} else {
					cheatIndexA = 0;
				}
				if (Sprite.isKeyPressed(cheatKeysC[cheatIndexC])) {
					if (++cheatIndexC == cheatKeysC.length) {
						godMode = true;
						cheatIndexC = 0;
					}
				} else {
					cheatIndexC = 0;
				}
				if (Sprite.isKeyPressed(cheatKeysB[cheatIndexB])) {
					if (++cheatIndexB == cheatKeysB.length) {
						player.stats[29] = 10000000;
						cheatIndexB = 0;
					}
				} else {
					cheatIndexB = 0;
				}
				if (Sprite.isKeyPressed(Sprite.cheatKeysD[Sprite.cheatIndexD])) {
					if (++Sprite.cheatIndexD == Sprite.cheatKeysD.length) {
						Sprite.showTiles = !Sprite.showTiles;
						Sprite.cheatIndexD = 0;
					}
				} else {
					Sprite.cheatIndexD = 0;
				}
				if (Sprite.isKeyPressed(Sprite.cheatKeysE[Sprite.cheatIndexE])) {
					if (++Sprite.cheatIndexE == Sprite.cheatKeysE.length) {
						Sprite.unlimitedAmmo = !Sprite.unlimitedAmmo;
						Sprite.cheatIndexE = 0;
					}
				} else {
					Sprite.cheatIndexE = 0;
				}
			}
			// With godMode set, key 512 toggles sound and music together, and key 1024 raises
			// stats[29] and toggles debugMode.
			if (godMode) {
				if (Sprite.isKeyPressed(512)) {
					soundMuted = !soundMuted;
					Sprite.k_musicOn = !Sprite.k_musicOn;
				} else if (Sprite.isKeyPressed(1024)) {
					player.stats[29] = 10000000;
					cheatIndexB = 0;
					debugMode = !debugMode;
				}
			}
		}

		int result = 0;
		switch (mode) {
		case 0: {
			elapsedTime += delta;

			// The view centre is taken before anything moves this frame and is used below for the
			// activation range test.
			focusPixelX = cameraX + (viewWidth >> 1);
			focusPixelY = cameraY + (viewHeight >> 1);

			// A blocking effect freezes sprite ticks, while shake, effects, activation, queues and
			// the camera still run.
			if (!blockingEffect) {

				if (gamePhase == 3) {
					gamePhase = 2;
				}
				if (player.kind == 0) {
					player.stats[39] = 0;
				}
				int size = activeSprites.size();
				// Active sprites tick first, and visible sprites that are not active tick after
				// them, so a sprite in both vectors ticks only once.
				for (int i = 0; i < size; i++) {
					Actor sprite = (Actor) activeSprites.elementAt(i);
					sprite.tick(delta);
				}
				size = visibleSprites.size();
				for (int i = 0; i < size; i++) {
					Actor sprite = (Actor) visibleSprites.elementAt(i);
					if (!activeSprites.contains(sprite)) {
						sprite.tick(delta);
					}
				}
			}

			if (shakeTimer > 0) {

				shakeTimer -= delta;
				// The sign alternates on every tick. X takes a magnitude from 0 to shakeAmpX, and
				// Y takes one from 1 to shakeAmpY so it never rests on zero.
				if (shakeAmpX > 0) {

					if (shakeX >= 0) {
						shakeX = -Sprite.randomInRange(0, shakeAmpX);
					} else {
						shakeX = Sprite.randomInRange(0, shakeAmpX);
					}
				}
				if (shakeAmpY > 0) {
					if (shakeY >= 0) {
						shakeY = -Sprite.randomInRange(1, shakeAmpY);
					} else {
						shakeY = Sprite.randomInRange(1, shakeAmpY);
					}
				}

				if (shakeTimer <= 0) {
					shakeX = 0;
					shakeY = 0;
					shakeAmpX = 0;
					shakeAmpY = 0;
					shakeTimer = -1;
				}
			}

			updateEffects(delta);

			// Activate placed sprites once the view centre comes within their range
			for (int i = 0; i < spriteTypeIndex.length; i++) {
				if (spriteState[i] == 0) {
					byte typeId = spriteTypeIndex[i];
					// Actor positions carry 10 fractional bits, so worldX 102400 is compared as
					// 100.
					if (Math.abs(focusPixelX - (sprites[i].worldX >> 10)) <= spriteRangeX[typeId]
							&& Math.abs(focusPixelY - (sprites[i].worldY >> 10)) <= spriteRangeY[typeId]) {
						activateSprite(sprites[i]);
						spriteState[i] = 1;
					}
				} else if (spriteState[i] == 1) {
					// A finished activated sprite is released but keeps state 1, so it is not
					// activated again.
					if (sprites[i].isFinished()) {
						sprites[i].release(false);
					}
				}
			}

			// Removals run before additions, so a sprite removed and re-added in the same frame
			// stays listed. Each removed sprite with stateCode -10 lowers visibleCount, which
			// cannot drop below 0.
			for (int i = 0; i < removeQueue.size(); i++) {
				Actor sprite = (Actor) removeQueue.elementAt(i);
				if (sprite.stateCode == -10) {
					visibleCount = visibleCount - 1 < 0 ? 0 : visibleCount - 1;
				}
				visibleSprites.removeElement(sprite);
				activeSprites.removeElement(sprite);
				dynamicSprites.removeElement(sprite);
				if (sprite instanceof Actor) {
					spriteList.removeElement(sprite);
				}
			}
			removeQueue.removeAllElements();
			for (int i = 0; i < addQueue.size(); i++) {
				Actor sprite = (Actor) addQueue.elementAt(i);

				// An added sprite with stateCode -10 raises visibleCount, capped at the list size
				// plus one.
				if (sprite.stateCode == -10) {
					visibleCount = visibleCount + 1 > visibleSprites.size() + 1 ? visibleSprites
							.size() + 1
							: visibleCount + 1;
				}
				int size = visibleSprites.size();
				int j;
				// The sprite goes before the first entry with a higher stateCode, after any equal
				// ones. Adding 0 to codes [-10, 0, 0, 5] puts it at index 3.
				for (j = 0; j < size; j++) {
					Actor comp = (Actor) visibleSprites.elementAt(j);
					if (sprite.stateCode < comp.stateCode) {
						visibleSprites.insertElementAt(sprite, j);
						break;
					}
				}

				if (j == size) {
					visibleSprites.addElement(sprite);
				}
				if (sprite instanceof Actor) {
					spriteList.addElement(sprite);
				}
			}
			addQueue.removeAllElements();
			for (int i = 0; i < activateQueue.size(); i++) {
				activeSprites.addElement(activateQueue.elementAt(i));
			}

			activateQueue.removeAllElements();
			// Entries from deactivateQueue go into dynamicSprites.
			for (int i = 0; i < deactivateQueue.size(); i++) {
				dynamicSprites.addElement(deactivateQueue.elementAt(i));
			}
			deactivateQueue.removeAllElements();
			// The camera stays still while ListPanel.ready is true.
			if (!ListPanel.ready) {
				moveCamera(delta, false);
			}

			if (cueState != -1) {
				// State 0 rises to opaque and then fades back out through state 1. States 2 and 3
				// rise to 100 and hold there. States 1 and 4 fall to 0 and end the fade.
				if (cueState == 0) {
					cueTimer += delta;
					if (cueTimer > 300) {
						cueTimer = 300;
						cueState = 1;
					}
				} else if (cueState == 1) {
					cueTimer -= delta;
					if (cueTimer <= 0) {
						cueTimer = 0;
						cueState = -1;
					}
				} else if (cueState == 2) {
					cueTimer += delta;
					if (cueTimer > 100) {
						cueTimer = 100;
						cueState = 2;
					}
				} else if (cueState == 3) {
					cueTimer += delta;
					if (cueTimer > 100) {
						cueTimer = 100;
						cueState = 3;
					}
				} else if (cueState == 4) {
					cueTimer -= delta;
					if (cueTimer <= 0) {
						cueTimer = 0;
						cueState = -1;
					}
				}
			}
			break;
		}

		case 2: {
			result = 102;
			break;
		}

		case 3: {
			// The level is released before the next state is chosen, so this instance must not
			// tick in mode 0 again. For example, levelIndex 2 of 6 selects level 3 and raises
			// unlockedLevels to at least 3.
			release();
			if (Sprite.k_demoFlags[2]
					&& levelIndex + 1 < levelLayers.length
					&& Sprite.k_demoGameLimit != 0
					&& (levelIndex + 1 >= Sprite.k_demoGameLimit)) {
				Sprite.k_expiredMessage = Sprite.k_playExpText;
				Sprite.changeState(33);
				return 0;
			}
			if (levelIndex + 1 < levelLayers.length) {

				GameLogic.selectedLevel = (levelIndex + 1) % levelLayers.length;
				GameLogic.unlockedLevels = GameLogic.unlockedLevels < GameLogic.selectedLevel ? GameLogic.selectedLevel
						: GameLogic.unlockedLevels;
				Sprite.lastLevel = false;

				if (Sprite.k_demoFlags[2]) {
					Sprite.changeState(100);
				} else {
					Sprite.changeState(27);
				}
			} else {
				// From the last index, unlockedLevels is set to 5 with six levels, and state 18
				// follows.
				GameLogic.unlockedLevels = levelLayers.length - 1;
				Sprite.lastLevel = true;
				Sprite.changeState(18);
			}

			Sprite.saveProgress();
			break;
		}

		case 5: {
			// Only effects advance here; sprites, activation and the camera stay frozen.
			updateEffects(delta);
			break;
		}
		}
		return result;
	}

	// Called by the interruption screen's Continue: the view fades back in from black.
	public final void resume() {
		cueState = 1;
		cueTimer = 300;
	}

	// A paused level does not advance in tick.
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final void setLastKey(int keyCode) {
		lastKey = keyCode;
	}

	/**
	 * The last position is recorded before the early returns, while deltaCamX and the parallax
	 * update only on a full run. The anchor is the focus body's horizontal centre and bottom edge.
	 */
	public final void moveCamera(int delta, boolean ignoreLerp) {
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		if (player.hp <= 0) {
			return;
		}
		if (cameraLocked) {
			return;
		}
		// A snap move starts from the bottom of the clip before clamping.
		if (ignoreLerp) {
			cameraY = clipY + clipHeight - viewHeight;
		}
		cameraX = Math.max(0, cameraX);
		cameraX = Math.min(cameraX, clipX + clipWidth - viewWidth);
		cameraY = Math.max(0, cameraY);
		cameraY = Math.min(cameraY, clipY + clipHeight - viewHeight);
		int desiredX = focusX;
		int desiredY = focusY;
		int anchorX = 0;
		int anchorY = 0;
		boolean trackingSprite = false;
		if (focusX == -1) {
			trackingSprite = true;

			anchorX = focusSprite.body.x + focusSprite.body.getOffsetX()
					+ (focusSprite.body.getSizeX() >> 1);
			anchorY = focusSprite.body.y + focusSprite.body.getOffsetY()
					+ focusSprite.body.getSizeY();

			// The target sits a tenth of the view above the anchor, 32 units for a 320-unit view;
			// stats[8] equal to 7 removes that lift.
			desiredY = anchorY - (viewHeight / 10);
			if (focusSprite == player && focusSprite.stats[8] == 7) {
				desiredY = anchorY;
			}
			if (focusSprite != player) {
				slideOffset = 0;
			} else if (autoCenter || focusSprite.velX != 0) {
				// Look ahead in the facing direction
				if (focusSprite.facing == 0) {
					slideOffset -= 5;
					slideOffset = Math.max(slideOffset, -(tileWidth << 1));
				} else {
					slideOffset += 5;
					slideOffset = Math.min(slideOffset, (tileWidth << 1));
				}
			}
			desiredX = anchorX + slideOffset;
		} else {

			slideStartX = 0;
			slideStartY = 0;
			relativeX = 0;
			relativeY = 0;
		}
		int targetX = 0;
		int targetY = 0;
		// The view centres on the desired point and is then clamped inside the clip; a clip no
		// wider than the view is centred instead.
		if (clipWidth > viewWidth) {
			targetX = desiredX - (viewWidth / 2);
			if (targetX < clipX) {
				targetX = clipX;
			} else if (targetX + viewWidth > clipX + clipWidth) {
				targetX = clipX + clipWidth - viewWidth;
			}
		} else {
			targetX = (clipWidth - viewWidth) >> 1;
		}
		if (clipHeight > viewHeight) {
			targetY = desiredY - (viewHeight >> 1);
			if (targetY < clipY) {
				targetY = clipY;
			} else if (targetY + viewHeight > clipY + clipHeight) {
				targetY = clipY + clipHeight - viewHeight;
			}
		} else {
			targetY = (clipHeight - viewHeight) >> 1;
		}

		if (!ignoreLerp) {
			int targetCamX = targetX;
			int targetCamY = targetY;
			int currentRelX = cameraX;
			int currentRelY = cameraY;
			if (trackingSprite) {

				// When following a sprite, easing works on the camera's offset from the anchor, so
				// the view moves with the sprite and only the offset glides. A new target offset
				// restarts from the current one.
				if (relativeX != targetX - anchorX) {
					relativeX = targetX - anchorX;
					slideStartX = cameraX - anchorX;
				}
				if (relativeY != targetY - anchorY) {
					relativeY = targetY - anchorY;
					slideStartY = cameraY - anchorY;
				}
				targetCamX = relativeX;
				targetCamY = relativeY;
				currentRelX = slideStartX;
				currentRelY = slideStartY;
			}
			// Each call covers a quarter of the remaining distance. Once that rounds to 0, it
			// moves maxSpeed = delta*20/1000, at least 1. A gap of 10 moves 2; a gap of 3 with
			// delta 50 moves 1.
			int maxSpeed = Math.max(delta * 20 / 1000, 1);
			int speedX = 0;
			int speedY = 0;
			if (targetCamX != currentRelX) {
				speedX = (targetCamX - currentRelX) / 4;
				if (speedX == 0) {
					speedX = (targetCamX > currentRelX) ? maxSpeed : -maxSpeed;
				}
			}
			if (targetCamY != currentRelY) {
				speedY = (targetCamY - currentRelY) / 4;
				if (speedY == 0) {
					speedY = (targetCamY > currentRelY) ? maxSpeed : -maxSpeed;
				}
			}
			if (cameraSpeed != -1) {
				// With cameraSpeed 200 and delta 50, a step is capped at 10 units, but never below
				// maxSpeed.
				int clampMax = Math.max(cameraSpeed * delta / 1000, maxSpeed);
				if (Math.abs(speedX) > clampMax) {
					speedX = speedX > 0 ? clampMax : -clampMax;
				}
				if (Math.abs(speedY) > clampMax) {
					speedY = speedY > 0 ? clampMax : -clampMax;
				}
			}
			// cameraSettled stays true only if neither axis moved on this call.
			cameraSettled = true;
			if ((targetCamX > currentRelX && speedX > 0)
					|| (targetCamX < currentRelX && speedX < 0)) {
				if (targetCamX > currentRelX) {
					currentRelX = Math.min(currentRelX + speedX, targetCamX);
				} else {
					currentRelX = Math.max(currentRelX + speedX, targetCamX);
				}
				cameraSettled = false;
			}
			if ((targetCamY > currentRelY && speedY > 0)
					|| (targetCamY < currentRelY && speedY < 0)) {
				if (targetCamY > currentRelY) {
					currentRelY = Math.min(currentRelY + speedY, targetCamY);
				} else {
					currentRelY = Math.max(currentRelY + speedY, targetCamY);
				}
				cameraSettled = false;
			}
			if (trackingSprite) {
				cameraX = currentRelX + anchorX;
				cameraY = currentRelY + anchorY;
				slideStartX = currentRelX;
				slideStartY = currentRelY;
			} else {
				cameraX = currentRelX;
				cameraY = currentRelY;
			}
		} else {
			cameraX = targetX;
			cameraY = targetY;
			slideStartX = 0;
			slideStartY = 0;
			relativeX = 0;
			relativeY = 0;
		}

		cameraY = Math.min(cameraY, clipY + clipHeight - viewHeight);
		deltaCamX = lastCameraX - cameraX;
		deltaCamY = lastCameraY - cameraY;
		// A camera move 4 units right adds 4 to parallaxX; a move 4 units down subtracts 4 from
		// parallaxY. Both stay within plus or minus the screen size.
		parallaxX = (parallaxX - deltaCamX) % Sprite.k_screenWidth;
		parallaxY = (parallaxY + deltaCamY) % Sprite.k_screenHeight;
	}

	/**
	 * Rows above the clip read as wall and rows below it as void, both checked before the column
	 * test. Columns outside the clip read as floor.
	 */
	public final int tileAt(int col, int row) {
		if (row < cellMinY) {
			return wallIndex;
		}
		if (row >= cellMaxY) {
			return voidIndex;
		}
		if (col < cellMinX || col >= cellMaxX) {
			return floorIndex;
		}
		return mapData[row * mapCols + col];

	}

	public final boolean isCellSolid(int col, int row) {
		// Reads byte [row] of table [col]; the wall table holds 1 only at index 0.
		if (cellData[col][row] == 1) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		switch (mode) {

		case 0: {

			g.setColor(backgroundColor);
			g.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);

			// The shake is written into cameraX and cameraY themselves, clamped to the map, so the
			// next moveCamera eases back from the shaken position.
			if (Sprite.k_screenId == 101 && (shakeX != 0 || shakeY != 0)) {
				cameraX += shakeX;
				cameraY += shakeY;
				if (cameraX < 0) {
					cameraX = 0;
				}
				if (cameraX + viewWidth > mapPixelWidth) {
					cameraX = mapPixelWidth - viewWidth;
				}
				if (cameraY < 0) {
					cameraY = 0;
				}
				if (cameraY + viewHeight > mapPixelHeight) {
					cameraY = mapPixelHeight - viewHeight;
				}
			}
			// A camera at 320 world units draws at screen offset 240.
			int cam = cameraX * 18 / 24;
			int camY = cameraY * 18 / 24;
			int index = 0;
			Actor sprite;
			// Sprites before visibleCount are drawn behind the tile layer, and the rest are drawn
			// above it.
			while (index < visibleCount) {
				sprite = (Actor) visibleSprites.elementAt(index);
				sprite.render(g, -cam, -camY);
				index++;
			}

			if (Sprite.showTiles && tiles != null) {
				Sprite ld[] = tiles;
				byte map[] = tileMap;

				int lw = ld.length;
				int cw = mapWidthTiles;
				int tw = ld[0].getWidth();
				int th = ld[0].getHeight();
				// With cam 50 and 18-pixel tiles, drawing starts at column 2 with x offset -14, so
				// the partly hidden tile shows. Masking with 0xff keeps tile values from 0 to 255,
				// so only the upper bound needs checking.
				int startCol = cam / tw;
				int startRow = camY / th;
				int startX = -cam % tw;
				int y = -camY % th;
				int rowStart = startRow * cw + startCol;
				while (y < screenHeight) {
					int x = startX;
					int cell = rowStart;
					while (x < screenWidth) {
						int tile = map[cell] & 0xff;
						if (tile >= 0 && tile < lw) {
							ld[tile].draw(g, x, y);
						}
						x += tw;
						cell++;
					}
					y += th;
					rowStart += cw;
				}
			}
			index = visibleCount;
			int size = visibleSprites.size();
			while (index < size) {
				sprite = (Actor) visibleSprites.elementAt(index);
				// In game phase 0, sprites of kinds 1, 3, 59 and 67 are not drawn.
				if (gamePhase == 0) {
					switch (sprite.kind) {
					case 1:
					case 3:
					case 59:
					case 67:
						break;
					default: {
						sprite.render(g, -cam, -camY);
						break;
					}
					}
				} else {
					sprite.render(g, -cam, -camY);
				}
				index++;
			}

			// Full-screen fade overlay
			if (cueState != -1) {
				// A scan length of 0 makes drawRGB repeat the one buffered row over every screen
				// row. A timer of 150 gives alpha 127, shifted into the top byte over black.
				int a = cueTimer <= 0 ? 0 : (cueTimer >= 300 ? 255
						: (cueTimer * 255 / 300));
				a <<= 24;
				int w = Sprite.k_screenWidth;
				int h = Sprite.k_screenHeight;
				for (int i = 0; i < w; i++) {
					rowBuffer[i] = a;
				}
				g.drawRGB(rowBuffer, 0, 0, 0, 0, w, h, true);
			}
			Graphics og = g;
			if (hud != null) {
				hud.draw(og, 5, 6);
			}
			og.setColor(0xDF0000);
			// The health bar is 3 pixels per hit point; each stats[19] segment is 10 pixels wide,
			// 14 apart.
			og.fillRect(34, 12, 3 * player.hp, 7);
			if (player.stats[19] > 0) {
				og.setColor(0xF8F50B);
				for (int i = 0; i < player.stats[19]; i++) {
					og.fillRect(34 + i * 14, 23, 10, 3);
				}
			}
			break;
		}

		case 3:
			return;

		case 5:
			g.setColor(0x000000);
			g.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
			return;
		}
	}

	/**
	 * Truncates toward zero: 100 gives 75 and 10 gives 7, since 180/24 is 7.5.
	 */
	public static int toScreenFloor(int p) {
		return (p * 18 / 24);
	}

	public static int toScreenRound(int p) {
		return (p * 18 / 24);
	}

	/**
	 * A remainder moves the result one further from zero: 10 gives 8, and -10 gives -8 because
	 * -180 % 24 is -12.
	 */
	public static int toScreenCeil(int p) {
		int r = p * 18 % 24;
		if (r == 0)
			return (p * 18 / 24);
		else if (r > 0)
			return (p * 18 / 24) + 1;
		else
			return (p * 18 / 24) - 1;
	}

	public static int toScreenSnap(int p) {
		int r = p * 18 % 24;
		if (r == 0)
			return (p * 18 / 24);
		else if (r > 0)
			return (p * 18 / 24) + 1;
		else
			return (p * 18 / 24) - 1;
	}

	/**
	 * Truncates toward zero: 7 gives 9, since 168/18 is 9.33.
	 */
	public static int toWorldFloor(int p) {
		return (p * 24 / 18);
	}

	public static int toWorldRound(int p) {
		return (p * 24 / 18);
	}

	/**
	 * Returns the first listed sprite whose slot equals the mapped id, or null. The index must lie
	 * from 0 to 39.
	 */
	public final Actor findSpawnSprite(int index) {
		short spriteId = spawnIds[index];
		int size = spriteList.size();
		for (int i = 0; i < size; i++) {
			Actor sprite = (Actor) spriteList.elementAt(i);
			if (sprite.slot == spriteId) {
				return sprite;
			}
		}
		return null;
	}

	/**
	 * The sprite is queued when it is neither listed nor queued, or when it is listed but due for
	 * removal; removals run first in tick, so it survives. A sprite already listed and not pending
	 * removal is left unchanged.
	 */
	public final void activateSprite(Actor sprite) {
		if (!visibleSprites.contains(sprite) && !addQueue.contains(sprite)
				|| visibleSprites.contains(sprite) && removeQueue.contains(sprite)) {

			addQueue.addElement(sprite);

			if (sprite.collidable != 0) {
				if (!activeSprites.contains(sprite) && !activateQueue.contains(sprite)) {
					activateQueue.addElement(sprite);
				}
			}

			int kind = sprite.kind;
			boolean isDynamic = kind == 17 || kind == 6 || kind == 53
					|| kind == 40 || kind == 42 || kind == 45 || kind == 38
					|| kind == 54 || kind == 50;

			if (isDynamic) {
				if (!dynamicSprites.contains(sprite) && !deactivateQueue.contains(sprite)
						|| dynamicSprites.contains(sprite) && removeQueue.contains(sprite)) {
					deactivateQueue.addElement(sprite);
				}
			}
		}
	}

	/**
	 * Takes effect in the next mode-0 tick; removing a sprite that is not listed changes nothing.
	 */
	public final void queueRemove(Actor sprite) {
		removeQueue.addElement(sprite);
	}

	/**
	 * Re-files a sprite after its stateCode changes, inserting it before the first entry with a
	 * higher code, or last when none is higher.
	 */
	public final void refileSprite(Actor sprite) {
		for (int i = 0; i < visibleSprites.size(); i++) {
			Actor comp = (Actor) visibleSprites.elementAt(i);
			if (comp == sprite) {
				visibleSprites.removeElement(comp);
			}
		}
		// Equal codes go after existing entries, matching the insertion order used in tick.
		// visibleCount is not adjusted here.
		for (int i = 0; i < visibleSprites.size(); i++) {
			Actor comp = (Actor) visibleSprites.elementAt(i);
			if (sprite.stateCode < comp.stateCode) {
				visibleSprites.insertElementAt(sprite, i);
				return;
			}
		}
		visibleSprites.addElement(sprite);
	}

	public final void saveState() {
		savedState[0] = cameraX;
		savedState[1] = cameraY;
		savedState[2] = cameraFollow ? 1 : 0;
		savedState[3] = stepCounter;
		savedState[4] = invertColors ? 1 : 0;
		for (int i = 0; i < 5; i++) {
			if (i < activeEffects.size()) {
				Effect e = (Effect) activeEffects.elementAt(i);
				// The trigger index goes in the high 16 bits and the frame in the low 16, so
				// trigger 3 at frame 2 packs to 196610. Slots past the listed effects hold -1.
				savedState[i + 5] = (e.sprite << 16 | e.frame);
			} else {
				savedState[i + 5] = -1;
			}
		}
		savedState[10] = cellMinX;
		savedState[11] = cellMinY;
		savedState[12] = cellMaxX;
		savedState[13] = cellMaxY;

		savedState[14] = mode;

		System.arraycopy(spriteState, 0, savedState, 15, spriteState.length);

		player.saveState();
		// Every placed sprite saves its own state, even when it has not been activated.
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].saveState();
			}
		}
	}

	public final void restoreState() {
		cameraX = savedState[0];
		cameraY = savedState[1];
		cameraFollow = savedState[2] != 0;
		stepCounter = savedState[3];
		invertColors = savedState[4] != 0;
		activeEffects.removeAllElements();
		for (int i = 0; i < 5; i++) {
			if (savedState[i + 5] == -1) {
				break;
			}
			// The arithmetic shift keeps a negative trigger index, so a detached effect unpacks to
			// -1 and is skipped.
			int sprite = savedState[i + 5] >> 16;
			int frame = (savedState[i + 5]) & 0xffff;
			// A detached effect (trigger index -1) has no script to rebuild it from.
			if (sprite == -1) {
				continue;
			}
			// Restored effects go through startEffect, so a state set by the Effect constructor
			// can advance or list them as on first start.
			Effect effect = new Effect(effectScripts[sprite][frame], frame);
			effect.script = effectScripts[sprite];
			effect.sprite = sprite;
			startEffect(effect);
		}
		setClip(savedState[10], savedState[11], savedState[12], savedState[13]);

		mode = savedState[14];

		System.arraycopy(savedState, 15, spriteState, 0, spriteState.length);

		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].restoreState();
				// Sprites that were activated go back to dormant, so tick's range test reactivates
				// them through the queues once the vectors are cleared below.
				if (spriteState[i] == 1) {
					spriteState[i] = 0;
				}
			}
		}
		visibleSprites.removeAllElements();
		activeSprites.removeAllElements();
		spriteList.removeAllElements();
		dynamicSprites.removeAllElements();
		addQueue.removeAllElements();
		removeQueue.removeAllElements();
		activateQueue.removeAllElements();
		deactivateQueue.removeAllElements();
		visibleCount = 0;

		// The player is the only sprite queued directly; the rest come back as the view reaches
		// them.
		activateSprite(player);
		player.restoreState();

		cameraFollow = true;
		focusSprite = player;
		focusX = -1;
		focusY = -1;
		cameraLocked = false;
		relativeX = 0;
		relativeY = 0;
	}

	public final void startShake() {
		// Runs for 300 units of delta with a vertical-only shake of up to 2 units.
		shakeTimer = 300;
		shakeAmpX = 0;
		shakeAmpY = 2;
	}

	public final void spawnEffectSprite(Actor owner, int damage, int speed,
			int extra, int x, int y, int facing) {

		// Builds a sprite on the pauseIcon body with id 17. The owner's kind, stored in stats[1],
		// selects the action and attack damage; kinds not listed below keep action -1.
		Actor sprite = createSpriteOf(pauseIcon, 17, 0, 0);
		sprite.facing = facing;
		sprite.setPosition(x, y);
		sprite.velX = speed;
		sprite.velY = 0;
		sprite.stats[0] = damage;
		sprite.stats[1] = owner.kind;

		int action = -1;
		switch (sprite.stats[1]) {

		case 0:
			action = 0;
			sprite.attackDamage[0] = 300;
			break;

		case 1:
			action = 1;
			sprite.attackKinds[0] = 0;
			sprite.attackDamage[0] = 200;
			break;

		case 2:
			// When player.stats[40] is positive, the sprite gets 4000 damage and no action instead
			// of 800 and action 0.
			if (player.stats[40] > 0) {
				action = -1;
				sprite.attackDamage[0] = 4000;
			} else {
				action = 0;
				sprite.attackDamage[0] = 800;
			}
			break;

		case 3:
			// State 4 selects action 1, state 11 selects action 2, and any other state leaves -1.
			if (owner.isState(4)) {
				action = 1;
			} else if (owner.isState(11)) {
				action = 2;
			}

			sprite.attackKinds[0] = 0;
			sprite.attackDamage[0] = 200;
			break;

		case 41:
			action = 3;
			break;
		}
		sprite.queueAction(action, true);
		// The sprite becomes listed and ticks from the next mode-0 tick, when the add queue is
		// applied.
		activateSprite(sprite);
	}
}
