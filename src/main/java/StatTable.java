/**
 * Level growth of the player's stats. table[0][i] holds the coefficients {a, b, c, d} of entry i
 * of MagePlayer.statIndices; at level L the stat's share is, with x = L - 1,
 * a * x^3 / 100 + b * x^2 / 100 + c * x / 100 + d / 100 (each term divided on its own).
 * Only entries 2 (max HP), 4 (max MP), 5 (attack) and 6 (defence) are used.
 */
public final class StatTable
{
	public static final int[][][] table = {
		{
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			// max HP: 100 at level 1, 1998 at level 45
			{ 1, 20, 1500, 10000 },
			{ 0, 0, 0, 0 },
			// max MP: 50 at level 1, 595 at level 45
			{ 0, 10, 800, 5000 },
			// attack: 10 at level 1, 194 at level 45
			{ 0, 5, 200, 1000 },
			// defence: 5 at level 1, 107 at level 45
			{ 0, 3, 100, 500 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }
		}
	};
}
