/*
 * Drives the player-controlled unit. Each tick, update reads key flags into nextAction and
 * targetDir, then hands them to the handler for the current state in props[3] (applyAction,
 * applyWalk, stepMove or updateState), which turns them into setAction calls. The stats array
 * holds level, experience, HP/MP, gold, score and equipment slots. The inventory and buffs tables
 * are keyed by String.valueOf(item id); equipping, riding and consuming buffs add item stats
 * through FishItem.effectIndex, and unequipping or dismounting subtracts them. saveState and
 * loadState must read and write fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MagePlayer extends Unit
{
	/**
	 * Rows are indexed by state props[3], then by (i << 2) + facing, where i is the sub-state
	 * picked in updateFrame. Each group of four holds one animation per facing 0-3: row 5 has nine
	 * groups for subState 0-8 and row 6 two for hurtState 0-1.
	 */
	private static short[][] frameTable = {
	                                   { 0, 0, 1, 2 },
	                                   { 3, 3, 4, 5 },
	                                   { 0, 0, 1, 2 },
	                                   { 0, 0, 1, 2 },
	                                   { 3, 3, 4, 5 },
	                                   {
	                                       9, 9, 10, 11,
	                                       12, 12, 13, 14,
	                                       15, 15, 16, 17,
	                                       18, 18, 19, 20,
	                                       21, 21, 22, 23,
	                                       33, 33, 33, 33,
	                                       24, 24, 25, 26,
	                                       27, 27, 28, 29,
	                                       30, 30, 31, 32
	                                   },
	                                   { 34, 34, 35, 36, 37, 37, 38, 39 },
	                                   { 0, 0, 1, 2 },
	                                   { 43, 43, 44, 45 },
	                                   { 6, 6, 7, 8 },
	                                   new short[0],
	                                   new short[0],
	                                   new short[0],
	                                   new short[0],
	                                   new short[0],
	                                   new short[0],
	                                   { 40, 40, 41, 42 }
	};
	/**
	 * Counts ticks while neither flag 128 nor 256 is set; every 12th tick triggers regeneration,
	 * and the value is saved.
	 */
	private int tickCount;
	/**
	 * Requested action for this tick, -1 for none; update and castSpell set it, and the state
	 * handlers consume it.
	 */
	private short nextAction;
	/**
	 * Requested facing 0-3, or -1 to keep the current one.
	 */
	private short targetDir;
	private boolean showLevelUp;
	/**
	 * Two-element buffer that getFrame fills; both entries zero means the level-up animation has
	 * ended.
	 */
	private short[] levelUpFrame = new short[2];
	/**
	 * When true, applyAction and updateState discard most requested actions; it is stored in
	 * saves.
	 */
	private static boolean autoPlay = true;
	public static boolean doubleExp = false;
	private short[] statusFrame = new short[2];
	private boolean mirrored = false;
	private boolean pendingStrike = false;
	/**
	 * Maps row i of StatTable.table[0] to a stats slot, so rows 2, 4, 5 and 6 feed stats 5, 7, 8
	 * and 9; -1 rows are skipped.
	 */
	private static final short[] statIndices = { -1, -1, 5, -1, 7, 8, 9, -1, -1, -1, -1, -1 };
	private short[] slotIds = new short[15];
	/**
	 * Key masks checked in update; position k selects the skill in slotOrder[k].
	 */
	private static int[] skillKeys = { 32, 64, 256, 512 };
	/**
	 * Written by saveSkillKeys; loadSkillKeys overwrites only entries whose stored value is
	 * non-negative.
	 */
	private static int[] savedSlots = new int[4];
	/**
	 * Skill id bound to each entry of skillKeys; a negative entry disables that key.
	 */
	private static int[] slotOrder = { 0, 1, 2, 3 };
	private static short[][] tileTable;
	private static byte hitKind;
	/**
	 * Remaining ticks per skill id; castSpell sets them and update lowers each by one per tick.
	 */
	private int[] cooldowns = new int[4];
	public Hashtable inventory = new Hashtable();
	public Hashtable buffs = new Hashtable();
	/**
	 * Source of new inventory ids; addItem wraps it modulo 32767.
	 */
	private static int nextItemId;

	static
	{
		// Static, so it is shared by all instances: tryAttack stores the attacker's strike kind
		// and applyHurt reads it.
		hitKind = 0;
	}
	
	/**
	 * Clamps stats[11] to 0..999999 and always returns true. Example: 999990 + 20 stores 999999.
	 */
	public final boolean addGold(final int gold)
	{
		int total;
		if ((total = stats[11] + gold) > 999999) {
			total = 999999;
		}
		else if (total < 0) {
			total = 0;
		}
		stats[11] = total;
		return true;
	}
	
	/**
	 * Replaces the whole stats array, so every field not set here starts at 0. Equipment slots
	 * 28-33 use -1 for empty. setLevel(1, true) relies on the growth stats being zero here. For
	 * level 1 it adds only the constant terms and sets the experience threshold stats[26] to 50.
	 */
	public final void initStats()
	{
		stats = new int[58];
		stats[2] = props[16];
		stats[37] = props[19];
		stats[10] = 0;
		stats[3] = props[17];
		stats[21] = props[18];
		stats[29] = -1;
		stats[30] = -1;
		stats[31] = -1;
		stats[32] = -1;
		stats[28] = -1;
		stats[33] = -1;
		stats[34] = 0;
		stats[35] = 0;
		stats[36] = 15;
		stats[41] = 100;
		stats[12] = 0;
		stats[13] = 0;
		stats[14] = 0;
		stats[18] = 0;
		stats[19] = 0;
		stats[20] = 0;
		stats[15] = 0;
		stats[16] = 0;
		stats[17] = 0;
		stats[25] = 0;
		stats[23] = 0;
		stats[24] = 0;
		stats[44] = 100;
		stats[45] = 100;
		stats[51] = (stats[49] = 3);
		setLevel((short) 1, true);
		for (int i = 0; i < this.slotIds.length; ++i) {
			this.slotIds[i] = -1;
		}
		// A negative stats[43] means no status icon; render only draws when it is 0 or more.
		stats[38] = props[20];
		stats[39] = 0;
		stats[40] = 15;
		stats[43] = -1;
	}
	
	public final void setStatusIcon(final int iconId)
	{ stats[43] = iconId; }
	
	/**
	 * Draws the status icon first, then the unit, then the level-up effect, so the layers stack in
	 * that order.
	 */
	public final void render(final Graphics g, final int x, final int y)
	{
		if (stats[43] >= 0) {
			final AnimationPlayer anim = Dialog.animations[1];
			anim.getFrame((short) stats[43], statusFrame);
			// A finished icon animation clears stats[43], so later frames skip it.
			if (statusFrame[0] == 0 && statusFrame[1] == 0) {
				stats[43] = -1;
			}
			else {
				anim.draw(g, stats[43], statusFrame[0], x, y, false);
			}
		}
		super.render(g, x, y);
		if (showLevelUp) {
			final AnimationPlayer anim = Dialog.animations[1];
			anim.getFrame((short) 50, levelUpFrame);
			if (levelUpFrame[0] == 0 && levelUpFrame[1] == 0) {
				showLevelUp = false;
				return;
			}
			anim.draw(g, 50, levelUpFrame[0], x, y, false);
		}
	}
	
	/**
	 * Same clamp as addGold, applied to stats[27].
	 */
	public final boolean addScore(final int score)
	{
		int total;
		if ((total = stats[27] + score) > 999999) {
			total = 999999;
		}
		else if (total < 0) {
			total = 0;
		}
		stats[27] = total;
		return true;
	}
	
	public final int getScore()
	{ return this.stats[27]; }
	
	/**
	 * Accepts hits only in states 0, 1, 3, 5, 9, 12, 13 and 14, except state 5 with subState 5-8,
	 * which ignores them. Bit 0x1000 of props[2] skips the damage but still counts the hit. Each
	 * accepted hit adds 2 to stats[44], capped by stats[45]. Example: 99 with a cap of 100 gives
	 * 100.
	 */
	public final boolean tryAttack(final Unit attacker)
	{
		if (props[3] == 5 && (
		        subState == 5 || subState == 6 || subState == 7 || subState == 8
		    )) {
			return false;
		}
		switch (props[3]) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 9:
		case 12:
		case 13:
		case 14: {
			if ((props[2] & 0x1000) == 0) {
				int damage;
				if ((damage = takeDamage(attacker.stats[8], stats[9])) > 0) {
					// Damage is shown as a negative number after a "$" prefix.
					addMessage(0, "$" + String.valueOf(-damage));
				}
				// If flag 128 is set after the damage, action 8 is used. Otherwise the attacker's
				// facing and strike kind are recorded for applyHurt, experience is gained and the
				// hurt action 6 starts.
				if (hasFlag(128)) {
					setAction((short) 8);
				}
				else {
					lastAttacker = attacker.props[15];
					hitKind = (byte) attacker.getStrikeKind();
					gainExpFrom(attacker, hitKind);
					setAction((short) 6);
				}
			}
			stats[44] += 2;
			stats[44] = Math.min(stats[44], stats[45]);
			return true;
		}
		}
		return false;
	}
	
	/**
	 * Uses the same set of states as tryAttack, combined with the base check.
	 */
	public final boolean canHandle(final Trigger trigger)
	{
		return
		    (
		        (
		            props[3] == 0
		            || props[3] == 12
		            || props[3] == 1
		            || props[3] == 13
		            || props[3] == 14
		            || props[3] == 9
		            || props[3] == 3
		            || props[3] == 5
		        ) && super.canHandle(trigger));
	}

	/**
	 * While mirrored, actions 0, 1 and 9 become 12, 13 and 14. Every action change clears
	 * pendingStrike, so a combo needs a fresh press after each step.
	 */
	public final void setAction(short action)
	{
		if (mirrored) {
			switch (action) {
			case 0: {
				action = 12;
				break;
			}
			case 1: {
				action = 13;
				break;
			}
			case 9: {
				action = 14;
				break;
			}
			}
		}
		super.setAction(action);
		pendingStrike = false;
		acted = true;
	}
	
	/**
	 * Picks the group from subState in state 5 and from hurtState in state 6, and uses 0
	 * otherwise. Example: state 5, subState 2, facing 1 gives index 9, which is frameTable[5][9] =
	 * 15.
	 */
	public final void updateFrame()
	{
		byte i = 0;
		switch (props[3]) {
		case 5: {
			i = subState;
			break;
		}
		case 6: {
			i = hurtState;
			break;
		}
		case 15: {
			i = 0;
			break;
		}
		}
		super.setAnimation(MagePlayer.frameTable[props[3]][(i << 2) + props[15]]);
	}

	/**
	 * Returns true when super.update or states 9-12 handled the tick, and false otherwise.
	 */
	public final boolean update()
	{
		// use a potion automatically once HP or MP drops to 30%
		if (stats[4] <= stats[5] * 30 / 100) {
			// Items (1, 0), (1, 1) and (1, 2) are tried in turn, and the loop stops at the first
			// removeBuff that succeeds, so at most one is used per tick. Example: max 200 gives a
			// threshold of 60.
			for (int i = 0; i <= 2 && !removeBuff(FishItem.findItem((short) 1, (short) i)); i++) {
			}
		}
		// The same rule for MP, using items 3-5 against stats[6] and stats[7].
		if (stats[6] <= stats[7] * 30 / 100) {
			for (int i = 3; i <= 5 && !removeBuff(FishItem.findItem((short) 1, (short) i)); i++) {
			}
		}
		// Cooldowns count down even while input is blocked by flags 128 or 256.
		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] > 0) {
				cooldowns[i]--;
			}
		}
		if (!hasFlag(128) && !hasFlag(256)) {
			tickCount++;
			// Regeneration runs on ticks 12, 24, 36 and so on.
			if (tickCount % 12 == 0) {
				regenHp(stats[34]);
				regenMp(stats[35]);
			}
			nextAction = -1;
			// Bit 0x2000 in props[2] or blocked[2] suppresses all input, leaving nextAction at -1.
			if ((props[2] & 0x2000) == 0 && !blocked[2]) {
				nextAction = -1;
				targetDir = -1;
				int skill = -1;
				// Key masks are checked in skillKeys order. The first pressed key that has a
				// slotOrder entry of 0 or more picks the skill, so earlier entries take priority.
				for (int key = 0; key < skillKeys.length; ++key) {
					if (Flags.isPressed(skillKeys[key]) && slotOrder[key] >= 0) {
						skill = slotOrder[key];
						break;
					}
				}
				switch (props[3]) {
				case 0:
				case 12:
					// Key 1024 requests action 11, which applyAction treats as the mount toggle.
					if (Flags.isPressed(1024)) {
						nextAction = 11;
						targetDir = props[15];
						break;
					}
					// Key 16384, pressed or held, skips the movement checks and requests action 3
					// in the current facing.
					if (!Flags.isPressed(16384) && !Flags.isHeld(16384)) {
						// A double tap requests action 2, which applyAction turns into action 9.
						// Key masks map to directions as 1→2, 2→3, 4→0 and 8→1, throughout this
						// method.
						if (Flags.isDoubleTapped(1)) {
							nextAction = 2;
							targetDir = 2;
							break;
						}
						if (Flags.isDoubleTapped(2)) {
							nextAction = 2;
							targetDir = 3;
							break;
						}
						if (Flags.isDoubleTapped(4)) {
							nextAction = 2;
							targetDir = 0;
							break;
						}
						if (Flags.isDoubleTapped(8)) {
							nextAction = 2;
							targetDir = 1;
							break;
						}
						// In state 12 a held direction requests action 2, like a double tap; in
						// state 0 it requests the walk action 1.
						if (Flags.isHeld(1)) {
							if (props[3] == 12) {
								nextAction = 2;
								targetDir = 2;
								break;
							}
							nextAction = 1;
							targetDir = 2;
							break;
						}
						if (Flags.isHeld(2)) {
							if (props[3] == 12) {
								nextAction = 2;
								targetDir = 3;
								break;
							}
							nextAction = 1;
							targetDir = 3;
							break;
						}
						if (Flags.isHeld(4)) {
							if (props[3] == 12) {
								nextAction = 2;
								targetDir = 0;
								break;
							}
							nextAction = 1;
							targetDir = 0;
							break;
						}
						if (Flags.isHeld(8)) {
							if (props[3] == 12) {
								nextAction = 2;
								targetDir = 1;
								break;
							}
							nextAction = 1;
							targetDir = 1;
							break;
						}
						// A single press only sets the facing, with no action.
						if (Flags.isPressed(1)) {
							targetDir = 2;
							break;
						}
						if (Flags.isPressed(2)) {
							targetDir = 3;
							break;
						}
						if (Flags.isPressed(4)) {
							targetDir = 0;
							break;
						}
						if (Flags.isPressed(8)) {
							targetDir = 1;
						}
						break;
					}
					nextAction = 3;
					targetDir = props[15];
					break;
				case 1:
				case 13:
					// Keys 128 or 16384 request action 3. Otherwise a held direction walks, and
					// with no direction a bound skill is cast.
					if (!Flags.isPressed(128) && !Flags.isPressed(16384)) {
						if (Flags.isHeld(1)) {
							nextAction = 1;
							targetDir = 2;
							break;
						}
						if (Flags.isHeld(2)) {
							nextAction = 1;
							targetDir = 3;
							break;
						}
						if (Flags.isHeld(4)) {
							nextAction = 1;
							targetDir = 0;
							break;
						}
						if (Flags.isHeld(8)) {
							nextAction = 1;
							targetDir = 1;
							break;
						}
						if (skill >= 0) {
							castSpell(skill);
						}
						break;
					}
					nextAction = 3;
					targetDir = props[15];
					break;
				case 5:
					// During subState 0-3, key 16384 requests action 4, which updateState turns
					// into the next combo step.
					if ((Flags.isHeld(16384) || Flags.isPressed(16384))
					        && (subState == 0 || subState == 1 || subState == 2 || subState == 3)) {
						nextAction = 4;
						targetDir = props[15];
					}
					// From subState 5 onward, which are the spell states, direction keys and
					// casting are ignored.
					if (subState != 0 && subState != 1 && subState != 2 && subState != 3 && subState != 4) {
						break;
					}
					if (Flags.isPressed(1)) {
						targetDir = 2;
					}
					else if (Flags.isPressed(2)) {
						targetDir = 3;
					}
					else if (Flags.isPressed(8)) {
						targetDir = 1;
					}
					else if (Flags.isPressed(4)) {
						targetDir = 0;
					}
					else if (skill >= 0) {
						castSpell(skill);
					}
					// The coordinates are written back after setFacing, which undoes any position
					// change it makes while turning.
					if (props[15] != targetDir && targetDir != -1) {
						// turn without moving
						short x = pos[1];
						short y = pos[0];
						setFacing(targetDir);
						pos[1] = x;
						pos[0] = y;
					}
					break;
				default:
					break;
				}
			}
		}
		// When the base update handles the tick, none of the state handlers below run.
		if (super.update()) {
			return true;
		}
		switch (props[3]) {
		case 9:
			stepMove();
			return true;
		case 10:
			if (isAnimationFinished()) {
				// mirrored is set before setAction, so the action 0 passed here becomes 12; state
				// 11 clears it first, so 0 stays 0.
				mirrored = true;
				setAction((short) 0);
			}
			return true;
		case 11:
			if (isAnimationFinished()) {
				mirrored = false;
				setAction((short) 0);
			}
			return true;
		case 12:
			applyAction();
			return true;
		case 13:
			applyWalk();
			break;
		case 14:
			stepMove();
			break;
		// State 16, which applyHurt enters, returns to idle once its animation ends.
		case 16:
			if (isAnimationFinished()) {
				setAction((short) 0);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * First turns toward targetDir. With autoPlay on, only requests 1 and 3 survive, and request 3
	 * then still does nothing. Requests 3, 5, 6, 7 and 10 enter state 5 with subState 0, 5, 6, 7
	 * and 8 unless flag 16384 is set.
	 */
	public final void applyAction()
	{
		if (targetDir != -1 && props[15] != targetDir) {
			setFacing(targetDir);
		}
		if (autoPlay && nextAction != 1 && nextAction != 3) {
			nextAction = -1;
		}
		switch (nextAction) {
		case 1: {
			setAction((short) 1);
			break;
		}
		case 2: {
			setAction((short) 9);
			break;
		}
		case 3: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 0;
				setAction((short) 5);
				break;
			}
			break;
		}
		case 5: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 5;
				setAction((short) 5);
				break;
			}
			break;
		}
		case 6: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 6;
				setAction((short) 5);
				break;
			}
			break;
		}
		case 7: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 7;
				setAction((short) 5);
				break;
			}
			break;
		}
		case 10: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 8;
				setAction((short) 5);
				break;
			}
			break;
		}
		case 11: {
			// Flag 32768 blocks the mount toggle with a message. stats[33] == -1 means no mount is
			// equipped.
			if (hasFlag(32768) && stats[33] != -1) {
				addMessage(-1, "此地图不可骑马");
			}
			if (!hasFlag(32768) && stats[33] != -1) {
				// This assumes the inventory holds the item whose id is stored in stats[33]. Items
				// of type 37 ride sprite 3, and all other mounts sprite 2.
				switch (((FishItem) inventory.get(String.valueOf(stats[33]))).getType()) {
				case 37: {
					// props[6] == 1 means on foot, so the toggle rides. If props[6] already holds
					// this mount's sprite, the toggle dismounts; any other value only resets the
					// action.
					if (props[6] == 1) {
						ride((short) 3);
						break;
					}
					if (props[6] == 3) {
						props[6] = 1;
						dismount(true);
						break;
					}
					break;
				}
				default: {
					if (props[6] == 1) {
						ride((short) 2);
						break;
					}
					if (props[6] == 2) {
						props[6] = 1;
						dismount(true);
						break;
					}
					break;
				}
				}
				setAction((short) 0);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * props[6] is reset to 1 before anything else. The bonuses are undone only when wasRiding is
	 * true and a mount is equipped, and the method always ends on action 0.
	 */
	private void dismount(final boolean wasRiding)
	{
		props[6] = 1;
		if (stats[33] != -1 && wasRiding) {
			// Before leaving, the mount's stat bonuses are subtracted. This mirrors the add in
			// ride; equipItem adds none for field 33.
			final short[] itemStats = ((FishItem) this.inventory.get(String.valueOf(this.stats[33]))).getStats();
			for (int i = 0; i < itemStats.length; ++i) {
				if (itemStats[i] != 0 && FishItem.effectIndex[i] != -1) {
					this.stats[FishItem.effectIndex[i]] -= itemStats[i];
				}
			}
		}
		setAction((short) 0);
	}
	
	/**
	 * Expects stats[33] to name an item in the inventory. Example: a mount stat of 5 whose
	 * effectIndex is 8 raises stats[8] by 5, and dismount(true) lowers it by 5 again.
	 */
	public final void ride(final short sprite)
	{
		props[6] = sprite;
		// Riding adds the mount's stat bonuses while it lasts.
		final short[] itemStats = ((FishItem) this.inventory.get(String.valueOf(this.stats[33]))).getStats();
		for (int i = 0; i < itemStats.length; ++i) {
			if (itemStats[i] != 0 && FishItem.effectIndex[i] != -1) {
				this.stats[FishItem.effectIndex[i]] += itemStats[i];
			}
		}
		setAction((short) 0);
	}
	
	/**
	 * With no request, the unit returns to idle. The state check runs after that setAction call,
	 * and only states 1 and 13 move.
	 */
	public final void applyWalk()
	{
		switch (nextAction) {
		case -1: {
			setAction((short) 0);
			break;
		}
		default:
			break;
		}
		if (props[3] != 1 && props[3] != 13) {
			return;
		}
		if (targetDir != -1 && props[15] != targetDir) {
			setFacing(targetDir);
		}
		move(props[15]);
	}

	/**
	 * Runs for states 9 and 14. Unlike applyAction, request 3 here starts the strike even with
	 * autoPlay on. Once the animation has ended with no request, the unit goes back to idle.
	 */
	private void stepMove()
	{
		++frameCounter;
		switch (nextAction) {
		case 3: {
			if (!hasFlag(16384)) {
				subState = 0;
				setAction((short) 5);
				break;
			}
			break;
		}
		default:
			break;
		}
		if (targetDir != -1 && props[15] != targetDir) {
			setFacing(targetDir);
		}
		if (nextAction == -1 && isAnimationFinished()) {
			setAction((short) 0);
		}
		if (canMove()) {
			// move with the run speed, then restore the base speed
			final int runSpeed = getRunSpeed();
			final int baseSpeed = stats[2];
			stats[2] = runSpeed;
			move(props[15]);
			stats[2] = baseSpeed;
			// Targets are hit only on attack frames, and acted records whether any hit was
			// accepted.
			if (isAttackFrame()) {
				acted = attackNearby();
			}
		}
	}
	
	public final void refresh()
	{ defaultRefresh(); }
	
	/**
	 * Spell requests 5, 6, 7 and 10 enter state 5 with subState 5-8 and return at once. Request 4
	 * sets pendingStrike, so when the current strike animation ends the subState rises by one and
	 * the combo continues. Without it, a finished animation returns the unit to idle.
	 */
	public final void updateState()
	{
		++frameCounter;
		if (autoPlay) {
			nextAction = -1;
		}
		if (nextAction == 4 && !hasFlag(16384)) {
			pendingStrike = true;
		}
		switch (nextAction) {
		case 5: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 5;
				setAction((short) 5);
				return;
			}
			break;
		}
		case 6: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 6;
				setAction((short) 5);
				return;
			}
			break;
		}
		case 7: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 7;
				setAction((short) 5);
				return;
			}
			break;
		}
		case 10: {
			if (!hasFlag(16384) && !autoPlay) {
				subState = 8;
				setAction((short) 5);
				return;
			}
			break;
		}
		default:
			break;
		}
		// When no action was taken this tick, pos[1] is shifted by the item delta value.
		if (!acted && getItemDeltaValue() > 0) {
			this.pos[1] += getItemDeltaValue();
		}
		if (canMove()) {
			refreshState();
			if (isAttackFrame()) {
				acted = attackNearby();
			}
		}
		// The combo logic and the base updateState run only in state 5.
		if (props[3] != 5) {
			return;
		}
		if (pendingStrike) {
			if (isAnimationFinished()) {
				subState = (byte) (subState + 1);
				setAction((short) 5);
			}
		}
		else if (isAnimationFinished()) {
			acted = true;
			setAction((short) 0);
		}
		super.updateState();
	}
	
	/**
	 * hitKind 2 uses the fire handler. When the hurt animation ends, hurtState 0 returns to idle
	 * and any other value goes to state 16, which update later returns to idle.
	 */
	public final void applyHurt()
	{
		switch (hitKind) {
		case 2: {
			handleFire();
			break;
		}
		default: {
			handleDefault();
			break;
		}
		}
		if (isAnimationFinished()) {
			if (hurtState == 0) {
				setAction((short) 0);
			}
			else {
				setAction((short) 16);
			}
			// Both sub-states are reset only after the new action has been chosen from hurtState.
			hurtState = (subState = 0);
		}
	}
	
	/**
	 * Returns the last level reached, or -1 if no level was gained. The stats[26] > 0 guard stops
	 * an endless loop on a zero threshold. Example: level 1, threshold 50, exp 130 leaves exp 80
	 * at level 2 (threshold 60), then exp 20 at level 3 (threshold 70), and returns 3.
	 */
	public final int levelUp()
	{
		short level = -1;
		while (stats[10] >= stats[26] && stats[26] > 0) {
			stats[10] -= stats[26];
			if ((level = (short) stats[0]) < 45) {
				++level;
				addMessage(0, "升至" + level + "级");
				showLevelUp = true;
			}
			else {
				// At level 45 the level is not raised, but setLevel still re-applies level 45 and
				// the score bonus is still added.
				addMessage(0, "已升至最高45等级");
			}
			setLevel(level, false);
			showLevelUp = true;
			stats[27] += 168;
		}
		return level;
	}
	
	public final void setLevel(final short level, final boolean fresh)
	{
		// The previous level's growth is removed and the new level's growth is added, so the stats
		// other than growth stay as they were. When fresh is true nothing is removed, which
		// assumes the growth stats were freshly zeroed, as initStats does.
		final short next = (short) (level - 1);
		// growth per stat is a cubic in (level - 1); remove the old level's share first
		if (!fresh) {
			for (int i = 0; i < statIndices.length; ++i) {
				if (statIndices[i] != -1) {
					// prev must be read before stats[0] is overwritten at the end of this method.
					final int prev = stats[0] - 1;
					int n;
					// Each term is divided by 100 on its own before the terms are summed. Example:
					// at level 3 (prev 2), a*8/100 + b*4/100 + c*2/100 + d/100, capped at 32767.
					if ((n = StatTable.table[0][i][0] * prev * prev * prev / 100 + StatTable.table[0][i][1] * prev * prev / 100 + StatTable.table[0][i][2] * prev / 100 + StatTable.table[0][i][3] / 100) > 32767) {
						n = 32767;
					}
					stats[statIndices[i]] -= n;
				}
			}
		}
		for (int i = 0; i < statIndices.length; ++i) {
			if (statIndices[i] != -1) {
				int n;
				if ((n = StatTable.table[0][i][0] * next * next * next / 100 + StatTable.table[0][i][1] * next * next / 100 + StatTable.table[0][i][2] * next / 100 + StatTable.table[0][i][3] / 100) > 32767) {
					n = 32767;
				}
				stats[statIndices[i]] += n;
			}
		}
		// A level change refills HP and MP. The next threshold is 10 × (level − 1) + 50, so level
		// 10 needs 140.
		stats[4] = stats[5];
		stats[6] = stats[7];
		stats[26] = next * 10 + 50;
		stats[0] = next + 1;
	}
	
	/**
	 * Scans the Dialog.count entities in Dialog.order. A target must have flag 8, bit 1 in
	 * Dialog.entityFlags, neither flag 128 nor 256, bounds with non-zero width and height that
	 * intersect this unit's attack bounds, and a position within Config.range. Returns true if any
	 * target accepted the hit.
	 */
	private boolean attackNearby()
	{
		boolean hit = false;
		final short[] bounds = this.getAttackBounds();
		for (int i = 0; i < Dialog.count; ++i) {
			final Unit unit = Dialog.entities[Dialog.order[i]];
			if (unit != null) {
				if (unit.hasFlag(8)) {
					if ((Dialog.entityFlags[unit.props[0]] & 0x1) == 0x1) {
						if (!unit.hasFlag(128) && !unit.hasFlag(256)) {
							final short[] other = unit.getBounds();
							final boolean hasArea = other[0] != other[2] && other[1] != other[3];
							if (hasArea && Painter.intersects(bounds, other)) {
								if (Painter.inRange(unit.getX(), unit.getY(), Config.range)) {
									if (unit.tryAttack(this)) {
										hit = true;
										// A target that has flag 128 after the hit gives 8 points
										// to stats[44] instead of 2, capped by stats[45].
										if (unit.hasFlag(128)) {
											stats[44] += 8;
											stats[44] = Math.min(stats[44], stats[45]);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return hit;
	}
  
	/**
	 * Checks run in this order: unlocked, flag 16384, cooldown, the id/5 test (which only ids 0-4
	 * pass), then MP.
	 */
	private void castSpell(int skillId)
	{
		if (!SkillData.isUnlocked(skillId)) {
			return;
		}
		if (hasFlag(16384)) {
			addMessage(-1, "当前地图不能攻击");
		}
		if (hasFlag(16384)) {
			return;
		}
		if (cooldowns[skillId] > 0) {
			addMessage(-1, "技能未就绪");
			return;
		}
		if (skillId / 5 != 0) {
			addMessage(-1, "当前不能使用这个技能");
			return;
		}
		if (stats[6] < SkillData.getMpCost((byte) skillId)) {
			addMessage(0, "魔法不足");
			return;
		}
		// This converts the skill value into ticks using Dialog.frameTime. Example: a value of 2 at a
		// frame time of 50 gives 2 * 20 = 40. The short cast truncates large products.
		castTime = (short) (SkillData.getValue((byte) skillId, 12) * (1000L / Dialog.frameTime));
		targetDir = props[15];
		// Skills 0-3 map to requests 6, 7, 10 and 5. Skill 3 facing 1 aims at direction 3 instead.
		// The MP cost is paid only in these four cases.
		switch (skillId) {
		case 0:
			nextAction = 6;
			stats[6] -= SkillData.getMpCost((byte) skillId);
			break;
		case 1:
			nextAction = 7;
			stats[6] -= SkillData.getMpCost((byte) skillId);
			break;
		case 2:
			nextAction = 10;
			stats[6] -= SkillData.getMpCost((byte) skillId);
			break;
		case 3:
			if (props[15] == 1) {
				targetDir = 3;
			}
			nextAction = 5;
			stats[6] -= SkillData.getMpCost((byte) skillId);
			break;
		default:
			break;
		}
		cooldowns[skillId] = castTime;
	}
  
	/**
	 * Takes experience from src.stats[10]. Doubled experience shifts it left by one, so 25 becomes
	 * 50. levelUp then spends it.
	 */
	public final void gainExp(Unit src)
	{
		int exp = src.stats[10];
		if (doubleExp) {
			exp <<= 1;
		}
		stats[10] += exp;
		levelUp();
	}
  
	/**
	 * Writes, in order: props, stats, tickCount, nextItemId, the inventory count with each item's
	 * counts and extra, the buff count with each buff's counts, a mount marker (1 followed by the
	 * array, or -1), skill levels, and autoPlay. The item and buff tables come from Dialog.player,
	 * not from this.
	 */
	public final void saveState(DataOutputStream out)
	throws IOException
	{
		Painter.writeArray(this.props, out);
		Painter.writeArray(this.stats, out);
		out.writeInt(this.tickCount);
		out.writeInt(nextItemId);

		Enumeration e = Dialog.player.inventory.keys();
		out.writeInt(Dialog.player.inventory.size());
		while (e.hasMoreElements()) {
			FishItem item = (FishItem) Dialog.player.inventory.get(e.nextElement());
			Painter.writeArray(item.counts, out);
			Painter.writeArray(item.extra, out);
		}

		e = Dialog.player.buffs.keys();
		out.writeInt(Dialog.player.buffs.size());
		while (e.hasMoreElements()) {
			FishItem item = (FishItem) Dialog.player.buffs.get(e.nextElement());
			Painter.writeArray(item.counts, out);
		}

		if (this.mount != null) {
			out.writeByte(1);
			Painter.writeArray(this.mount, out);
		} else {
			out.writeByte(-1);
		}

		Painter.writeArray(SkillData.levels, out);
		out.writeBoolean(autoPlay);
	}
  
	public final void loadState(DataInputStream in)
	throws IOException
	{
		this.props = Painter.readArray(in);
		this.stats = Painter.readIntArray(in);
		this.tickCount = in.readInt();
		nextItemId = in.readInt();

		// The tables are rebuilt from scratch and keyed by item.getId() once each item's arrays
		// have been read.
		int count = in.readInt();
		this.inventory = new Hashtable();
		for (int i = 0; i < count; i++) {
			FishItem item = new FishItem();
			item.counts = Painter.readArray(in);
			item.extra = Painter.readArray(in);
			this.inventory.put(String.valueOf(item.getId()), item);
		}

		count = in.readInt();
		this.buffs = new Hashtable();
		for (int i = 0; i < count; i++) {
			FishItem item = new FishItem();
			item.counts = Painter.readArray(in);
			this.buffs.put(String.valueOf(item.getId()), item);
		}

		// The mount array is read only when the marker is non-negative; otherwise this.mount keeps
		// its current value.
		byte flag = in.readByte();
		if (flag >= 0) {
			this.mount = Painter.readArray(in);
		}

		SkillData.levels = Painter.readArray(in);
		autoPlay = in.readBoolean();
	}
  
	public final boolean isActive()
	{
		switch (props[3]) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 9:
		case 12:
		case 13:
		case 14:
			return true;
		default:
			return false;
		}
	}

	/**
	 * In spell sub-states 5-8, value 5 of skill (subState − 5) is added to the base attack.
	 * Example: subState 6 uses skill 1.
	 */
	public final int getAttack()
	{
		if (subState >= 5) {
			return stats[8] + SkillData.getValue((byte) (subState - 5), 5);
		}
		return stats[8];
	}

	/**
	 * Replaces each row of the new table with AnimationManager.getRect(16, 4..7).
	 */
	public static void loadTiles()
	{
		tileTable = new short[4][4];
		for (int i = 0; i < tileTable.length; i++) {
			tileTable[i] = AnimationManager.getRect(16, i + 4);
		}
	}

	/**
	 * Writes slotOrder, then exactly four shorts, one per savedSlots entry, with -1 for an empty
	 * slot.
	 */
	public static void saveSkillKeys(DataOutputStream out)
	throws IOException
	{
		Painter.writeArray(slotOrder, out);
		for (int i = 0; i < savedSlots.length; i++) {
			if (savedSlots[i] != -1) {
				out.writeShort(savedSlots[i]);
			} else {
				out.writeShort(-1);
			}
		}
	}

	public final void loadSkillKeys(DataInputStream in)
	throws IOException
	{
		slotOrder = Painter.readIntArray(in);
		for (int i = 0; i < savedSlots.length; i++) {
			short value = in.readShort();
			if (value >= 0) {
				savedSlots[i] = value;
			}
		}
	}

	/**
	 * An item that FishItem.sameItem matches only raises the stored stack count. A new item gets
	 * count + 1 and id nextItemId mod 32767, so 32767 gives 0. Always returns true.
	 */
	public final boolean addItem(FishItem item)
	{
		Enumeration e = inventory.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			FishItem existing = (FishItem) inventory.get(key);
			if (FishItem.sameItem(existing, item)) {
				existing.counts[2]++;
				return true;
			}
		}
		item.counts[2]++;
		item.setId(nextItemId++ % 32767);
		inventory.put(String.valueOf(item.getId()), item);
		return true;
	}

	/**
	 * Works on the stored copy found by id. A count that drops to 0 or below removes the entry;
	 * for example, 3 − 3 removes it. Returns false for null, a negative id or an unknown id.
	 */
	public final boolean removeItem(FishItem item, int amount)
	{
		if (item == null) {
			return false;
		}
		short itemId = item.getId();
		if (itemId >= 0) {
			item = (FishItem) inventory.get(String.valueOf(itemId));
			if (item != null) {
				int left = item.counts[2] - amount;
				if (left > 0) {
					item.counts[2] = (short) left;
				} else {
					inventory.remove(String.valueOf(itemId));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Item kinds 0, 2, 3 and 4 map to slots 29, 33, 28 and 32. For those kinds the result is new
	 * stats minus the equipped item's stats; an empty slot (-1) finds no item, and the item's own
	 * array is returned. Other kinds get a copy.
	 */
	public final short[] getItemDelta(FishItem item)
	{
		int field = -1;
		switch (item.getKind()) {
		case 0:
			field = 29;
			break;
		case 2:
			field = 33;
			break;
		case 3:
			field = 28;
			break;
		case 4:
			field = 32;
			break;
		default:
			break;
		}
		short[] stats = item.getStats();
		short[] result = new short[stats.length];
		if (field != -1) {
			FishItem oldItem = (FishItem) inventory.get(String.valueOf(this.stats[field]));
			if (oldItem == null) {
				return stats;
			}
			short[] old = oldItem.getStats();
			result = new short[stats.length];
			for (int i = 0; i < old.length; i++) {
				result[i] = (short) (stats[i] - old[i]);
			}
			return result;
		}
		System.arraycopy(stats, 0, result, 0, stats.length);
		return result;
	}

	/**
	 * Fails when stats[0] is below the item's attribute 2. Any item already in the slot is
	 * unequipped first. The mount slot only stores the id, because ride applies its bonuses; other
	 * slots add the stats and call refreshStats.
	 */
	public final boolean equipItem(FishItem item)
	{
		if (item == null) {
			return false;
		}
		short itemId = item.getId();
		item = (FishItem) inventory.get(String.valueOf(itemId));
		if (stats[0] < item.getAttribute(2)) {
			return false;
		}
		int field = -1;
		switch (item.getKind()) {
		case 0:
			field = 29;
			break;
		case 2:
			field = 33;
			break;
		case 3:
			field = 28;
			break;
		case 4:
			field = 32;
			break;
		default:
			break;
		}
		if (field == -1) {
			return false;
		}
		if (stats[field] != -1) {
			unequip(stats[field]);
		}
		stats[field] = itemId;
		if (field == 33) {
			return true;
		}
		short[] sub = item.getStats();
		for (int i = 0; i < sub.length; i++) {
			if (sub[i] != 0 && FishItem.effectIndex[i] != -1) {
				stats[FishItem.effectIndex[i]] += sub[i];
			}
		}
		refreshStats();
		return true;
	}

	/**
	 * True when the id matches any of the four equipment slots 29, 32, 28 or 33.
	 */
	public final boolean isEquipped(FishItem item)
	{
		if (item.getId() != stats[29]
		        && item.getId() != stats[32]
		        && item.getId() != stats[28]
		        && item.getId() != stats[33]) {
			return false;
		}
		return true;
	}

	/**
	 * For non-mount kinds, clears the slot, subtracts the same stats equipItem added and calls
	 * refreshStats. Returns false when the id is not in the inventory.
	 */
	private boolean unequip(int itemId)
	{
		FishItem item = (FishItem) inventory.get(String.valueOf(itemId));
		if (item == null) {
			return false;
		}
		int field = -1;
		switch (item.getKind()) {
		case 0:
			field = 29;
			break;
		case 2:
			field = 33;
			break;
		case 3:
			field = 28;
			break;
		case 4:
			field = 32;
			break;
		default:
			break;
		}
		if (field == 33) {
			// Dismounting subtracts the mount's bonuses only when the sprite in props[6] is not 1.
			dismount(props[6] != 1);
			stats[33] = -1;
			return true;
		}
		stats[field] = -1;
		short[] sub = item.getStats();
		for (int i = 0; i < sub.length; i++) {
			if (sub[i] != 0 && FishItem.effectIndex[i] != -1) {
				stats[FishItem.effectIndex[i]] -= sub[i];
			}
		}
		refreshStats();
		return true;
	}

	public final boolean unequipItem(FishItem item)
	{
		if (item == null) {
			return false;
		}
		return unequip(item.getId());
	}

	/**
	 * Stacks by sameItem up to 999. A new buff is stored under the id it already carries; unlike
	 * addItem, no id is assigned.
	 */
	public final boolean addBuff(FishItem item)
	{
		Enumeration e = buffs.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			FishItem existing = (FishItem) buffs.get(key);
			if (FishItem.sameItem(existing, item)) {
				existing.counts[2]++;
				if (existing.counts[2] > 999) {
					existing.counts[2] = 999;
				}
				return true;
			}
		}
		item.counts[2]++;
		buffs.put(String.valueOf(item.getId()), item);
		return true;
	}

	/**
	 * Consuming one unit adds its stats and removes the entry once the count reaches 0. It returns
	 * false when the buff is missing or empty, which lets update's potion loop try the next item.
	 */
	public final boolean removeBuff(FishItem item)
	{
		short itemId = item.getId();
		item = (FishItem) buffs.get(String.valueOf(itemId));
		if (item != null && item.counts[2] > 0) {
			item.counts[2]--;
			short[] sub = item.getStats();
			for (int i = 0; i < sub.length; i++) {
				if (sub[i] != 0 && FishItem.effectIndex[i] != -1) {
					stats[FishItem.effectIndex[i]] += sub[i];
				}
			}
			refreshStats();
			if (item.counts[2] <= 0) {
				buffs.remove(String.valueOf(itemId));
			}
			return true;
		}
		return false;
	}

	/**
	 * Lowers the count by amount without applying any stats, and drops the entry when none are
	 * left.
	 */
	public final boolean reduceBuff(FishItem item, int amount)
	{
		short itemId = item.getId();
		item = (FishItem) buffs.get(String.valueOf(itemId));
		if (item == null) {
			return false;
		}
		int left = item.counts[2] - amount;
		if (left > 0) {
			item.counts[2] = (short) left;
		} else {
			item.counts[2] = (short) left;
			buffs.remove(String.valueOf(itemId));
		}
		return true;
	}
}
