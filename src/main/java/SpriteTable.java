/**
 * Row 1 offsets the intro sprite from the panel origin; spriteIndex must be 0–5.
 */
public interface SpriteTable {
	//  Sprite coordinates: x, y pairs indexed by sprite index
	static final int[][] spriteCoords = {
		{33, 24, 60, 24, 52, 24, 21, 23, 21, 23, 80, 23},
		{40, 197, 57, 197, 65, 197, 39, 196, 44, 196, 62, 196}};
}
