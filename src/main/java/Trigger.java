/**
 * A place in the world that the player handles with key 5: a fishing spot (kind 0, value =
 * difficulty 1..5) or a shop (kind 1, value = shop list 0 bag items, 1 consumables).
 */
public final class Trigger {
	public final int kind;
	public final int value;
	/**
	 * Reach {x, y, w, h}: the player's feet must stand inside it.
	 */
	public final short[] area;
	/**
	 * Marker action in Dialog.animations[0], drawn at the bottom centre of the area.
	 */
	public final short marker;

	public Trigger(int kind, int value, int x, int y, int w, int h, int marker) {
		this.kind = kind;
		this.value = value;
		this.area = new short[] { (short) x, (short) y, (short) w, (short) h };
		this.marker = (short) marker;
	}

	public boolean contains(int x, int y) {
		return Painter.containsPoint(x, y, area);
	}

	/**
	 * Opens the trigger's screen over the world.
	 */
	public void run() {
		if (kind == 0) {
			Dialog.difficulty = value;
			Dialog.openScreen(15);
		} else {
			Dialog.handInQuests();
			Inventory.setSubMenu((byte) value);
			Dialog.returnState = 4;
			Dialog.openScreen(12);
		}
	}
}
