/**
 * The four fishing skills: their fixed data and the levels the player has raised them to.
 */
public final class SkillData
{
	/**
	 * Level of each skill (0..MAX_LEVEL), saved with the game; a new game starts at all 0.
	 */
	public static short[] levels = new short[4];

	private static final short MAX_LEVEL = 5;
	private static final String[] names = { "远投术", "稳竿术", "快速收线", "巨力提竿" };
	// Player level at which each skill is learned.
	private static final short[] learnLevels = { 1, 3, 6, 10 };
	private static final short[] mpCosts = { 5, 10, 16, 25 };
	// Attack bonus at skill level 0, and what each further level adds.
	private static final short[] attackBase = { 6, 12, 20, 32 };
	private static final short[] attackStep = { 3, 5, 8, 12 };
	// Cooldown in seconds.
	private static final short[] cooldowns = { 1, 2, 4, 6 };
	// Level L -> L + 1 costs pointStep * (L + 1) points, so the cumulative total needed is
	// pointStep * (L + 1) * (L + 2) / 2. Example skill 0: 30, 90, 180, 300, 450.
	private static final short[] pointSteps = { 30, 40, 50, 60 };

	public static String getName(final int skill)
	{ return names[skill]; }

	public static int getMpCost(final byte skill)
	{ return mpCosts[skill]; }

	/**
	 * Field 5: attack bonus at the current level; field 12: cooldown in seconds; other fields 0.
	 */
	public static int getValue(final byte skill, final int field)
	{
		switch (field) {
		case 5:
			return attackBase[skill] + attackStep[skill] * levels[skill];
		case 12:
			return cooldowns[skill];
		default:
			return 0;
		}
	}

	/**
	 * Field 11: the cumulative points invested (player stats[54 + skill]) that reach the next
	 * level; other fields 0.
	 */
	public static int getAttribute(final int skill, final int field)
	{
		if (field == 11) {
			final int level = levels[skill];
			return pointSteps[skill] * (level + 1) * (level + 2) / 2;
		}
		return 0;
	}

	public static boolean isLearned(final int skill)
	{ return Dialog.player.stats[0] >= learnLevels[skill]; }

	public static boolean isMaxed(final int skill)
	{ return levels[skill] >= MAX_LEVEL; }

	public static boolean isUnlocked(final int skill)
	{ return isLearned(skill); }

	public static void levelUp(final byte skill)
	{
		if (levels[skill] < MAX_LEVEL) {
			++levels[skill];
		}
	}
}
