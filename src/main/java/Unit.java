import javax.microedition.lcdui.Graphics;

/**
 * A unit standing in the world. props: 0 type, 2 flags, 3 action, 6 sprite (index into
 * Dialog.animations), 15 facing (0 left, 1 right, 2 up, 3 down), 16..20 start values. pos is {x, y}
 * of the unit's feet on the screen. Each frame update() advances the animation of the action and
 * hands the action to its hook.
 */
public abstract class Unit {
	public short[] props = new short[21];
	public int[] stats = new int[58];
	public short[] pos = new short[2];
	public byte subState;
	public byte hurtState;
	/**
	 * 0 cannot move, 2 takes no input.
	 */
	public boolean[] blocked = new boolean[3];
	public boolean acted;
	public short castTime;
	public int frameCounter;
	public short lastAttacker;
	public short[] mount;
	/**
	 * Screen rectangle {left, top, width, height} of the frame drawn last.
	 */
	public short[] frameRect = new short[4];
	private short anim;
	private short[] animState = new short[2];
	private String[] messages = new String[4];
	private int[] messageKinds = new int[4];
	private int[] messageAges = new int[4];
	private int nextMessage;

	/**
	 * Frames a floating message stays up; it rises one pixel a frame.
	 */
	private static final int MESSAGE_FRAMES = 24;

	public abstract void applyAction();

	public abstract void applyWalk();

	public abstract void applyHurt();

	public abstract void refresh();

	public abstract void updateFrame();

	public abstract boolean tryAttack(Unit attacker);

	/**
	 * Returns true when this frame's action was handled here: 0 idle, 1 walk, 5 attack, 6 hurt.
	 */
	public boolean update() {
		updateFrame();
		Dialog.animations[props[6]].updateFrame(anim, animState);
		refresh();

		switch (props[3]) {
		case 0:
			applyAction();
			return true;

		case 1:
			applyWalk();
			return true;

		case 5:
			updateState();
			return true;

		case 6:
			applyHurt();
			return true;
		}

		return false;
	}

	/**
	 * Draws the unit's frame (mirrored when it faces left, as left and right share their
	 * animations) and its floating messages.
	 */
	public void render(Graphics g, int x, int y) {
		Dialog.animations[props[6]].draw(g, anim, animState[0], x, y, props[15] == 0, frameRect);

		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				int top = y - 40 - messageAges[i];
				if (messages[i].startsWith("$")) {
					AnimationManager.drawText(g, messages[i].substring(1), new short[] { (short) (x - 30), (short) top, 60, 12 }, 1);
				} else {
					Painter.drawOutlinedString(g, messages[i], x, top, Graphics.HCENTER | Graphics.TOP,
							messageKinds[i] < 0 ? 0xFF4040 : 0xFFFF80, 0);
				}

				if (++messageAges[i] > MESSAGE_FRAMES) {
					messages[i] = null;
				}
			}
		}
	}

	public void setAction(short action) {
		props[3] = action;
		frameCounter = 0;
		animState[0] = 0;
		animState[1] = 0;
		updateFrame();
	}

	/**
	 * Shows the given animation action; the animation restarts only when it changes.
	 */
	public void setAnimation(short action) {
		if (anim != action) {
			anim = action;
			animState[0] = 0;
			animState[1] = 0;
		}
	}

	public boolean canHandle(Trigger trigger) {
		return trigger.contains(getX(), getY());
	}

	/**
	 * Counts down the frames left of a cast.
	 */
	public void updateState() {
		if (castTime > 0) {
			castTime--;
		}
	}

	/**
	 * 2 when the unit strikes with a skill (its strikes burn), 0 for a plain strike.
	 */
	public int getStrikeKind() {
		return props[3] == 5 && subState >= 5 ? 2 : 0;
	}

	/**
	 * The attacker gains this unit's experience once this unit is down.
	 */
	public void gainExpFrom(Unit attacker, int magic) {
		if (hasFlag(128) && attacker instanceof MagePlayer) {
			((MagePlayer) attacker).gainExp(this);
		}
	}

	/**
	 * Takes attack less defence (at least 1) from HP; at 0 HP the unit is down (flag 128).
	 */
	public int takeDamage(int attack, int defence) {
		int damage = Math.max(1, attack - defence);
		stats[4] -= damage;

		if (stats[4] <= 0) {
			stats[4] = 0;
			props[2] |= 128;
		}

		return damage;
	}

	/**
	 * Floating text over the unit; kind -1 is a warning. Text starting with "$" is a number drawn
	 * with the digit frames.
	 */
	public void addMessage(int kind, String text) {
		messages[nextMessage] = text;
		messageKinds[nextMessage] = kind;
		messageAges[nextMessage] = 0;
		nextMessage = (nextMessage + 1) % messages.length;
	}

	public boolean hasFlag(int mask) {
		return (props[2] & mask) == mask;
	}

	public void setFacing(short facing) {
		props[15] = facing;
		updateFrame();
	}

	/**
	 * Walks stats[2] pixels in the direction, staying inside the place.
	 */
	public void move(short direction) {
		switch (direction) {
		case 0:
			pos[0] -= stats[2];
			break;

		case 1:
			pos[0] += stats[2];
			break;

		case 2:
			pos[1] -= stats[2];
			break;

		case 3:
			pos[1] += stats[2];
			break;
		}

		refreshState();
	}

	/**
	 * Corners {left, top, right, bottom} of the current frame on the screen.
	 */
	public short[] getBounds() {
		short[] r = Dialog.animations[props[6]].getActionRect((byte) 1, anim, animState[0]);
		return new short[] { (short) (pos[0] + r[0]), (short) (pos[1] + r[1]), (short) (pos[0] + r[0] + r[2]),
				(short) (pos[1] + r[1] + r[3]) };
	}

	/**
	 * The bounds stretched by Config.range on the side the unit faces.
	 */
	public short[] getAttackBounds() {
		short[] b = getBounds();
		switch (props[15]) {
		case 0:
			b[0] -= Config.range;
			break;

		case 1:
			b[2] += Config.range;
			break;

		case 2:
			b[1] -= Config.range;
			break;

		default:
			b[3] += Config.range;
		}
		return b;
	}

	public int getX() {
		return pos[0];
	}

	public int getY() {
		return pos[1];
	}

	public boolean isAnimationFinished() {
		return animState[0] == 0 && animState[1] == 0;
	}

	/**
	 * A strike lands when the action's animation enters its second frame.
	 */
	public boolean isAttackFrame() {
		return animState[0] == 1 && animState[1] == 0;
	}

	public boolean canMove() {
		return !blocked[0] && !hasFlag(256);
	}

	public int getRunSpeed() {
		return stats[2] * 2;
	}

	/**
	 * Sideways push that the place gives a unit standing still; nothing in this world pushes.
	 */
	public int getItemDeltaValue() {
		return 0;
	}

	/**
	 * Keeps the unit inside the place.
	 */
	public void refreshState() {
		short[] place = Dialog.placeRect;
		pos[0] = (short) Math.max(place[0], Math.min(place[2], pos[0]));
		pos[1] = (short) Math.max(place[1], Math.min(place[3], pos[1]));
	}

	/**
	 * Keeps HP and MP between 0 and their maximums.
	 */
	public void refreshStats() {
		stats[4] = Math.max(0, Math.min(stats[4], stats[5]));
		stats[6] = Math.max(0, Math.min(stats[6], stats[7]));
	}

	public void defaultRefresh() {
		refreshStats();
		refreshState();
	}

	public void regenHp(int amount) {
		stats[4] += amount;
		refreshStats();
	}

	public void regenMp(int amount) {
		stats[6] += amount;
		refreshStats();
	}

	/**
	 * A burning hit: one HP a frame on top of the push back.
	 */
	public void handleFire() {
		regenHp(-1);
		handleDefault();
	}

	/**
	 * A hit pushes the unit one pixel back from where it faces.
	 */
	public void handleDefault() {
		switch (props[15]) {
		case 0:
			pos[0]++;
			break;

		case 1:
			pos[0]--;
			break;

		case 2:
			pos[1]++;
			break;

		default:
			pos[1]--;
		}
		refreshState();
	}
}
