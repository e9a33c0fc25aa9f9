import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One thing in a level: the player (kind 0), a shot (kind 17) or a thing the level file places,
 * which walks, turns at walls and edges, and hurts the player on touch. worldX and worldY are its
 * top left corner in world units with 10 fraction bits; velocities are in those units per ms.
 */
public final class Actor {

	/**
	 * Shared by every actor. It must be set to the current level before any actor ticks, collides
	 * or is placed by cell.
	 */
	public static Level world;

	private static final int WALK_SPEED = 150;
	private static final int ENEMY_SPEED = 60;
	private static final int JUMP_SPEED = 520;
	private static final int SHOT_SPEED = 400;
	private static final int GRAVITY = 2;
	private static final int MAX_FALL = 360;

	public int kind;
	public Body body;
	public int worldX;
	public int worldY;
	public int velX;
	public int velY;
	// 0 faces left, 1 right.
	public int facing = 1;
	public int hp;
	// [1] a shot's owner kind, [19] spare lives, [29] ms left without taking damage.
	public int[] stats = new int[41];
	public int slot = -1;
	public int stateCode;
	public int collidable;
	public int[] attackDamage = { 0 };
	// The kind a shot or a touch hurts; -1 any kind but the owner's.
	public int[] attackKinds = { -1 };

	private int action;
	private boolean onGround;
	private int[] saved = new int[4];

	public Actor(Body type, int kind, boolean flip, byte[] frames, int x, int y, int dynamicsMode) {
		this.kind = kind;
		body = new Body(type.resourceId);
		if (flip) {
			facing = 0;
		}
		if (kind == 0) {
			hp = 30;
			stats[19] = 2;
			collidable = 1;
		} else if (kind == 17) {
			stateCode = 1;
		} else {
			hp = 6;
			collidable = 1;
			attackDamage[0] = 500;
			attackKinds[0] = 0;
		}
		setPosition(x, y);
	}

	public void setPosition(int x, int y) {
		// Positions keep 10 fraction bits, so pixel 5 is stored as 5120. Velocity times delta is
		// added in these same units.
		worldX = x << 10;
		worldY = y << 10;
		place();
	}

	private void place() {
		body.x = worldX >> 10;
		body.y = worldY >> 10;
	}

	// Stands the actor on the floor of cell col, row, centred in it.
	public void applyAnchor(int col, int row, int mode) {
		// Centres horizontally in the cell and rests the bottom edge on the cell below. With
		// tileWidth 24 and a body 20 wide, column 2 gives x = 48 + 2 = 50.
		setPosition(col * world.tileWidth + (world.tileWidth - body.getSizeX() >> 1),
				(row + 1) * world.tileHeight - body.getSizeY());
	}

	public void queueAction(int anim, boolean loop) {
		action = anim;
		body.queueAction(anim, loop);
	}

	public boolean isState(int anim) {
		return action == anim;
	}

	public void tick(int delta) {
		if (kind == 17) {
			tickShot(delta);
			return;
		}
		// A dead actor stops moving and touching; isFinished then reports it for removal.
		if (hp <= 0) {
			return;
		}
		// The timer may run below zero; hurt only checks whether it is above zero.
		if (stats[29] > 0) {
			stats[29] -= delta;
		}
		if (kind == 0) {
			velX = 0;
			if (Sprite.isKeyHeld(64)) {
				velX = -WALK_SPEED;
				facing = 0;
			} else if (Sprite.isKeyHeld(32)) {
				velX = WALK_SPEED;
				facing = 1;
			}
			if (Sprite.isKeyPressed(256) && onGround) {
				velY = -JUMP_SPEED;
			}
			if (Sprite.isKeyPressed(16)) {
				world.spawnEffectSprite(this, 1, facing == 0 ? -SHOT_SPEED : SHOT_SPEED, 0,
						(worldX >> 10) + (body.getSizeX() >> 1), (worldY >> 10) + body.getSizeY() / 3, facing);
			}
		} else {
			velX = facing == 0 ? -ENEMY_SPEED : ENEMY_SPEED;
			// Turns at the edge of the ground it walks on.
			int front = facing == 0 ? (worldX >> 10) - 1 : (worldX >> 10) + body.getSizeX();
			// Probes the pixel just ahead of the front edge and one below the feet. Open ground
			// there means the actor turns.
			if (onGround && !solid(front, (worldY >> 10) + body.getSizeY())) {
				facing = 1 - facing;
				velX = -velX;
			}
			Actor player = world.player;
			if (attackKinds[0] == player.kind && overlaps(player)) {
				player.hurt(attackDamage[0]);
			}
		}
		// Fall speed grows by 2 per ms up to 360. A jump at -520 therefore rises for 260 ms.
		velY = Math.min(velY + GRAVITY * delta, MAX_FALL);
		move(delta);
	}

	private void tickShot(int delta) {
		worldX += velX * delta;
		place();
		int x = worldX >> 10;
		// A shot goes once it is fully outside the view or its centre is in a solid cell.
		if (x + body.getSizeX() < world.cameraX || x > world.cameraX + world.viewWidth
				|| solid(x + (body.getSizeX() >> 1), (worldY >> 10) + (body.getSizeY() >> 1))) {
			release(false);
			return;
		}
		Vector targets = world.activeSprites;
		for (int i = 0; i < targets.size(); i++) {
			Actor target = (Actor) targets.elementAt(i);
			if (target.hp > 0 && target.kind != 17
					&& (attackKinds[0] == -1 ? target.kind != stats[1] : target.kind == attackKinds[0])
					&& overlaps(target)) {
				target.hurt(attackDamage[0]);
				release(false);
				return;
			}
		}
	}

	// Damage is in hundredths of hp. A hurt player takes no more damage for a second.
	private void hurt(int damage) {
		if (stats[29] > 0) {
			return;
		}
		// Integer division means damage below 100 takes no hp. The 500 touch damage takes 5.
		hp = Math.max(0, hp - damage / 100);
		if (kind == 0) {
			stats[29] = 1000;
		}
	}

	private boolean overlaps(Actor other) {
		int x = worldX >> 10;
		int y = worldY >> 10;
		int ox = other.worldX >> 10;
		int oy = other.worldY >> 10;
		return x < ox + other.body.getSizeX() && ox < x + body.getSizeX() && y < oy + other.body.getSizeY()
				&& oy < y + body.getSizeY();
	}

	private static boolean solid(int x, int y) {
		// Negative pixels map to cell -1, because Java division would truncate -5 / 24 to cell 0.
		return world.isCellSolid(world.tileAt(x < 0 ? -1 : x / world.tileWidth, y < 0 ? -1 : y / world.tileHeight), 0);
	}

	// Whether any cell along the edge of length pixels from x, y is solid; the edge is a column
	// when vertical, a row otherwise.
	private static boolean solidEdge(int x, int y, int length, boolean vertical) {
		// Probes every 12 pixels and always the last one. A length of 30 probes 0, 12, 24 and 29.
		for (int d = 0;; d += 12) {
			int at = Math.min(d, length - 1);
			if (vertical ? solid(x, y + at) : solid(x + at, y)) {
				return true;
			}
			if (at == length - 1) {
				return false;
			}
		}
	}

	private void move(int delta) {
		int w = body.getSizeX();
		int h = body.getSizeY();
		int y = worldY >> 10;
		int nextX = worldX + velX * delta;
		int x = nextX >> 10;
		if (velX > 0 && solidEdge(x + w - 1, y, h, true)) {
			// Puts the right edge just left of the blocking cell. With tileWidth 24, w 20 and the
			// edge at 50, x becomes 48 - 20 = 28.
			nextX = ((x + w - 1) / world.tileWidth * world.tileWidth - w) << 10;
		} else if (velX < 0 && solidEdge(x, y, h, true)) {
			nextX = ((x < 0 ? 0 : x / world.tileWidth + 1) * world.tileWidth) << 10;
		}
		// Compares with the unclamped target, so a non-player turns whenever a wall stopped it.
		if (nextX != worldX + velX * delta && kind != 0) {
			facing = 1 - facing;
		}
		worldX = nextX;
		x = worldX >> 10;
		int nextY = worldY + velY * delta;
		y = nextY >> 10;
		onGround = false;
		if (velY > 0 && solidEdge(x, y + h - 1, w, false)) {
			nextY = ((y + h - 1) / world.tileHeight * world.tileHeight - h) << 10;
			velY = 0;
			onGround = true;
		} else if (velY < 0 && solidEdge(x, y, w, false)) {
			nextY = ((y < 0 ? 0 : y / world.tileHeight + 1) * world.tileHeight) << 10;
			velY = 0;
		}
		worldY = nextY;
		place();
	}

	// Whether a placed thing that has spawned should now go: it is dead or has fallen below the map.
	public boolean isFinished() {
		return hp <= 0 || (worldY >> 10) > world.mapPixelHeight;
	}

	// Takes the actor out of the level's lists; the flag is not used.
	public void release(boolean flag) {
		world.queueRemove(this);
	}

	public void render(Graphics g, int x, int y) {
		body.mirror = facing == 0;
		body.render(g, Level.toScreenFloor(worldX >> 10) + x, Level.toScreenFloor(worldY >> 10) + y);
	}

	public void saveState() {
		saved[0] = worldX;
		saved[1] = worldY;
		saved[2] = hp;
		saved[3] = facing;
	}

	public void restoreState() {
		worldX = saved[0];
		worldY = saved[1];
		hp = saved[2];
		facing = saved[3];
		// Velocity is not saved, so a restore always stands still. It also ends any damage
		// immunity.
		velX = 0;
		velY = 0;
		stats[29] = 0;
		place();
	}
}
