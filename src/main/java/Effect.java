/**
 * One step of a level's trigger script. Byte 0 of the step is its type:
 * 1 waits until the player reaches column (bytes 1-2), 2 shows a dialog that holds play (speaker
 * hudLabels[byte 1], string id bytes 2-3) until 5 closes it, 3 ends the level, 29 shows black for
 * bytes 1-2 ms (Level mode 5); any other type is done at once.
 * state: 0 running, 1 done, 2 runs on detached from its script.
 */
public final class Effect {

	public static Level owner;

	public int type;
	public int state;
	public byte[][] script;
	public int sprite = -1;
	public int frame;

	private byte[] data;
	private int time;
	private boolean shown;

	public Effect(byte[] step, int frame) {
		data = step;
		this.frame = frame;
		type = step[0];
		if (type == 29) {
			time = Sprite.readShort(step, 1);
		} else if (type != 1 && type != 2 && type != 3) {
			state = 1;
		}
	}

	public void step(int delta) {
		switch (type) {
		case 1:
			Actor player = owner.player;
			// worldX is fixed point with 10 fraction bits; the player's centre is compared with
			// column * tileWidth, so column 10 with 24-unit tiles fires at centre 240.
			if ((player.worldX >> 10) + (player.body.getSizeX() >> 1) >= Sprite.readShort(data, 1) * owner.tileWidth) {
				state = 1;
			}
			break;
		case 2:
			if (!shown) {
				shown = true;
				ListPanel.setLayoutFlags(false, false, false, false);
				// A 36-pixel panel with 10-pixel side margins, its top 65 pixels above the bottom
				// edge.
				ListPanel.setBounds(10, Sprite.k_screenHeight - 65, Sprite.k_screenWidth - 20, 36, 0);
				ListPanel.showMessage(Sprite.getString(0x21FF0000 | Sprite.readShort(data, 2)), null, null);
				ListPanel.mode = 20;
				ListPanel.focusIndex = data[1];
			} else if (ListPanel.mode != 20) {
				// enterState(101) keeps the panel while mode is 20, so it is let go here.
				ListPanel.ready = false;
				state = 1;
			}
			break;
		case 3:
			owner.setMode(3);
			state = 1;
			break;
		case 29:
			// Mode 5 is set again on every step until the time runs out.
			owner.setMode(5);
			time -= delta;
			if (time <= 0) {
				owner.setMode(0);
				state = 1;
			}
			break;
		}
	}
}
