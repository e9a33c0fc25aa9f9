import javax.microedition.lcdui.Graphics;

/**
 * An animated picture from one of Sprite's tile groups. A frame is a list of tiles with pixel
 * offsets (x in the high half, y in the low half); an animation is a list of frames with their
 * durations in ms. Positions and sizes are in world units, which Level draws at 18/24.
 */
public final class Body {

	// The tile group of each object type that a level file names.
	static final int[] bodyTypes = { 0 };

	// The body whose tile group this is; resourceId is that group, -1 for none.
	public final Body resource = this;
	public int resourceId;

	public int x;
	public int y;
	public boolean mirror;

	private int anim = -1;
	private int animStep;
	private int animTime;
	private boolean loop;
	private boolean idle = true;

	public Body(int group) {
		resourceId = group;
		if (group != -1) {
			Sprite.loadTileGroup(group, 0);
			queueAction(0, true);
		}
	}

	// Starts animation anim of the group; one outside the group shows nothing.
	public void queueAction(int anim, boolean loop) {
		this.loop = loop;
		animStep = 0;
		animTime = 0;
		// Stays idle with no group, or when anim is outside the group's animations; frame() then
		// returns -1.
		idle = resourceId == -1 || anim < 0 || anim >= Sprite.groupCoordC[resourceId].length;
		this.anim = idle ? -1 : anim;
	}

	public boolean isIdle() {
		return idle;
	}

	private int frame() {
		return anim == -1 ? -1 : Sprite.groupCoordC[resourceId][anim][animStep];
	}

	// The pixel bounds of the current frame: min x, min y, max x, max y.
	private int[] bounds() {
		int[] b = new int[4];
		int f = frame();
		if (f == -1) {
			return b;
		}
		// Mins start high so the first tile sets them. Maxes start at 0.
		b[0] = b[1] = Integer.MAX_VALUE;
		for (int i = 0; i < Sprite.groupTypeA[resourceId][f]; i++) {
			int size = Sprite.getTileSize(Sprite.groupIndexA[resourceId][f][i]);
			int value = Sprite.groupValueA[resourceId][f][i];
			int ox = value >> 16;
			// The cast sign-extends the low half, so y offsets can be negative, as x offsets can
			// through >>.
			int oy = (short) value;
			b[0] = Math.min(b[0], ox);
			b[1] = Math.min(b[1], oy);
			b[2] = Math.max(b[2], ox + (size >>> 16));
			b[3] = Math.max(b[3], oy + (size & 0xFFFF));
		}
		return b;
	}

	public int getOffsetX() {
		return Level.toWorldFloor(bounds()[0]);
	}

	public int getOffsetY() {
		return Level.toWorldFloor(bounds()[1]);
	}

	public int getSizeX() {
		int[] b = bounds();
		return Level.toWorldFloor(b[2] - b[0]);
	}

	public int getSizeY() {
		int[] b = bounds();
		return Level.toWorldFloor(b[3] - b[1]);
	}

	public int getWidth() {
		return getSizeX();
	}

	public int getHeight() {
		return getSizeY();
	}

	// Draws the current frame with its origin at screen pixel x, y, and advances the animation by
	// the last frame time.
	public void render(Graphics g, int x, int y) {
		int f = frame();
		if (f == -1) {
			return;
		}
		int[] b = bounds();
		for (int i = 0; i < Sprite.groupTypeA[resourceId][f]; i++) {
			int tile = Sprite.groupIndexA[resourceId][f][i];
			int value = Sprite.groupValueA[resourceId][f][i];
			int ox = value >> 16;
			if (mirror) {
				// Reflects the tile inside the frame bounds. With bounds 0 to 30, a tile at 0 that
				// is 10 wide moves to 20.
				ox = b[0] + b[2] - ox - (Sprite.getTileSize(tile) >>> 16);
			}
			Sprite.getTile(tile, false).drawTransformed(g, x + ox, y + (short) value,
					Sprite.mixBits(Sprite.getTileByte(tile), mirror ? 2 : 0));
		}
		// Time advances only when drawn, so an undrawn body's animation pauses.
		animTime += (int) Sprite.frameTime;
		// Loops to skip several steps after a long frame. A non-looping animation holds its last
		// step and turns idle.
		while (!idle && animTime >= Sprite.groupValueC[resourceId][anim][animStep]) {
			animTime -= Sprite.groupValueC[resourceId][anim][animStep];
			if (++animStep == Sprite.groupCoordC[resourceId][anim].length) {
				if (loop) {
					animStep = 0;
				} else {
					animStep--;
					idle = true;
				}
			}
		}
	}

	public void release() {
		if (resourceId != -1) {
			Sprite.unloadTileGroup(resourceId, 0);
		}
	}
}
