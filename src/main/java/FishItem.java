/**
 * An item of the game: equipment, potions, consumables, special items and the fish the fishing
 * game catches. Every item is a row of the static table below; an instance only holds its ids and
 * its count.
 */
public final class FishItem
{
	/**
	 * Maps an item stat index (0..9, the layout of getStats) to the player stat it changes:
	 * 1 max HP, 2 max MP, 3 HP, 4 MP, 5 attack, 6 defence, 9 stats[36]; -1 changes nothing.
	 */
	public static final int[] effectIndex = { -1, 5, 7, 4, 6, 8, 9, -1, -1, 36 };

	/**
	 * One row per item. Columns 0..4 are the attributes read by getAttribute: 0 type, 1 price,
	 * 2 level needed, 3 experience (fish), 4 shop list (0 bag items, 1 consumables, -1 not sold).
	 * Columns 5..14 are the ten stat changes of getStats (stat index = column - 5).
	 * Types: 3 rod, 0 line or hook, 4 charm (special when not sold), 2 boat, 1 potion,
	 * 6 usable consumable, 5 fish.
	 */
	static final short[][] table = {
	//	  type price lvl  exp list    0    1    2    3    4    5    6    7    8    9
		{ 3,   80,   1,   0,   0,     0,   0,   0,   0,   0,   4,   0,   0,   0,   0 },
		{ 3,  300,   3,   0,   0,     0,   0,   0,   0,   0,  10,   0,   0,   0,   0 },
		{ 3,  800,   5,   0,   0,     0,   0,   0,   0,   0,  18,   0,   0,   0,   0 },
		{ 3, 2000,   8,   0,   0,     0,   0,   0,   0,   0,  30,   0,   0,   0,   1 },
		{ 3, 4500,  12,   0,   0,     0,   0,   0,   0,   0,  45,   0,   0,   0,   2 },
		{ 0,   60,   1,   0,   0,     0,   0,   0,   0,   0,   0,   3,   0,   0,   0 },
		{ 0,  250,   3,   0,   0,     0,   0,   0,   0,   0,   2,   6,   0,   0,   0 },
		{ 0,  700,   5,   0,   0,     0,   0,   0,   0,   0,   3,  10,   0,   0,   0 },
		{ 0, 1800,   8,   0,   0,     0,   0,   0,   0,   0,   5,  15,   0,   0,   0 },
		{ 0, 4000,  12,   0,   0,     0,   0,   0,   0,   0,   8,  22,   0,   0,   0 },
		{ 4,  100,   1,   0,   0,     0,  20,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 4,  350,   3,   0,   0,     0,   0,  15,   0,   0,   0,   0,   0,   0,   2 },
		{ 4,  900,   5,   0,   0,     0,  40,   0,   0,   0,   0,   0,   0,   0,   3 },
		{ 4, 2200,   8,   0,   0,     0,  80,  40,   0,   0,   0,   0,   0,   0,   5 },
		{ 4, 5000,  12,   0,   0,     0, 120,  60,   0,   0,   0,   0,   0,   0,   8 },
		{ 2,  150,   1,   0,   0,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 2,  500,   3,   0,   0,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 2, 1200,   5,   0,   0,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 2, 2800,   8,   0,   0,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 2, 6000,  12,   0,   0,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 1,   20,   1,   0,   1,     0,   0,   0,  50,   0,   0,   0,   0,   0,   0 },
		{ 1,   60,   1,   0,   1,     0,   0,   0, 150,   0,   0,   0,   0,   0,   0 },
		{ 1,  150,   1,   0,   1,     0,   0,   0, 400,   0,   0,   0,   0,   0,   0 },
		{ 1,   25,   1,   0,   1,     0,   0,   0,   0,  30,   0,   0,   0,   0,   0 },
		{ 1,   70,   1,   0,   1,     0,   0,   0,   0,  90,   0,   0,   0,   0,   0 },
		{ 1,  180,   1,   0,   1,     0,   0,   0,   0, 250,   0,   0,   0,   0,   0 },
		{ 6,   30,   1,   0,   1,     0,   0,   0,  60,  20,   0,   0,   0,   0,   0 },
		{ 6,  500,   1,   0,   1,     0,   0,   0,   0,   0,   1,   0,   0,   0,   0 },
		{ 6,  400,   1,   0,   1,     0,  10,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 6,  400,   1,   0,   1,     0,   0,  10,   0,   0,   0,   0,   0,   0,   0 },
		{ 4,    0,   1,   0,  -1,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 4,    0,   1,   0,  -1,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 4,    0,   1,   0,  -1,     0,   0,   0,   0,   0,   0,   0,   0,   0,   0 },
		{ 5,   40,   1,  20,  -1,     0,   0,   0,  10,   0,   0,   0,   0,   0,   0 },
		{ 5,   80,   1,  30,  -1,     0,   0,   0,  20,   0,   0,   0,   0,   0,   0 },
		{ 5,  150,   1,  45,  -1,     0,   0,   0,  35,   0,   0,   0,   0,   0,   0 },
		{ 5,  260,   1,  65,  -1,     0,   0,   0,  50,   0,   0,   0,   0,   0,   0 },
		{ 5,  400,   1,  90,  -1,     0,   0,   0,  80,   0,   0,   0,   0,   0,   0 }
	};

	/**
	 * names and descriptions hold one entry per table row, in the same order; a row without them
	 * fails with ArrayIndexOutOfBoundsException.
	 */
	private static final String[] names = {
		"竹制鱼竿", "玻璃钢鱼竿", "碳素鱼竿", "合金海竿", "金龙宝竿",
		"尼龙鱼线", "倒刺鱼钩", "编织鱼线", "精钢鱼钩", "天蚕丝线",
		"平安符", "幸运草", "锦鲤挂坠", "龙王护符", "海神之眼",
		"小木筏", "乌篷船", "渔船", "摩托艇", "豪华游艇",
		"生命药水(小)", "生命药水(中)", "生命药水(大)",
		"魔法药水(小)", "魔法药水(中)", "魔法药水(大)",
		"饭团", "大力丸", "强身药酒", "凝神香茶",
		"参赛证", "老渔夫的信", "冠军奖杯",
		"鲫鱼", "鲤鱼", "草鱼", "鳜鱼", "金龙鱼"
	};

	private static final String[] descriptions = {
		"轻便的竹制鱼竿，刚参加大赛的新手都用它。&攻击+4",
		"结实的玻璃钢鱼竿，拉起大鱼也不怕折断。&攻击+10 需要等级3",
		"又轻又硬的碳素鱼竿，出竿又快又稳。&攻击+18 需要等级5",
		"海钓用的合金鱼竿，力气大的鱼也能拉上来。&攻击+30 幸运+1 需要等级8",
		"传说中钓鱼高手用过的宝竿。&攻击+45 幸运+2 需要等级12",
		"普通的尼龙鱼线，钓小鱼足够了。&防御+3",
		"带倒刺的鱼钩，上钩的鱼不容易逃走。&攻击+2 防御+6 需要等级3",
		"多股编织的鱼线，很难被拉断。&攻击+3 防御+10 需要等级5",
		"精钢打造的鱼钩，再大的鱼也咬不断。&攻击+5 防御+15 需要等级8",
		"天蚕丝做的鱼线，细而坚韧。&攻击+8 防御+22 需要等级12",
		"保佑出门平安的护身符。&生命上限+20",
		"四片叶子的幸运草，据说能带来好运。&魔法上限+15 幸运+2 需要等级3",
		"锦鲤形状的挂坠，鱼儿都喜欢围着它转。&生命上限+40 幸运+3 需要等级5",
		"龙王庙里求来的护符。&生命上限+80 魔法上限+40 幸运+5 需要等级8",
		"海神留下的宝石，能看穿水下的一切。&生命上限+120 魔法上限+60 幸运+8 需要等级12",
		"几根木头扎成的小筏子，可以划到近处的水面。",
		"江南水乡常见的乌篷船。&需要等级3",
		"渔民出海用的渔船，又大又稳。&需要等级5",
		"速度飞快的摩托艇，去远处的钓点很方便。&需要等级8",
		"大赛冠军才坐得起的豪华游艇。&需要等级12",
		"生命低于三成时自动使用。&恢复生命50",
		"生命低于三成时自动使用。&恢复生命150",
		"生命低于三成时自动使用。&恢复生命400",
		"魔法低于三成时自动使用。&恢复魔法30",
		"魔法低于三成时自动使用。&恢复魔法90",
		"魔法低于三成时自动使用。&恢复魔法250",
		"香喷喷的饭团，钓鱼累了就吃一个。&恢复生命60 魔法20",
		"吃了力气变大的药丸。&攻击永久+1",
		"强身健体的药酒。&生命上限永久+10",
		"让人心神安定的香茶。&魔法上限永久+10",
		"钓鱼大赛的参赛凭证，请妥善保管。",
		"老渔夫托你转交的一封信。",
		"钓鱼大赛冠军的奖杯，闪闪发光。",
		"河里常见的小鱼，很容易上钩。&可以卖掉，也可以吃掉恢复生命10",
		"肥美的鲤鱼，挣扎起来很有力气。&可以卖掉，也可以吃掉恢复生命20",
		"个头很大的草鱼，要小心别让它逃了。&可以卖掉，也可以吃掉恢复生命35",
		"狡猾的鳜鱼，很难钓到。&可以卖掉，也可以吃掉恢复生命50",
		"传说中的金龙鱼，只有钓鱼高手才能钓到。&可以卖掉，也可以吃掉恢复生命80"
	};

	/**
	 * [0] id (the row until MagePlayer.addItem gives an instance id), [1] table row, [2] count.
	 */
	public short[] counts;
	public short[] extra;

	/**
	 * An item of no row yet (row 0, count 0); MagePlayer.loadState replaces counts and extra.
	 */
	public FishItem()
	{
		// All zero, so getName and getStats read row 0 until the counts are replaced.
		counts = new short[3];
		extra = new short[0];
	}

	/**
	 * The item of a table row, with no count yet.
	 */
	public FishItem(final int row)
	{
		// Id and row start out equal; only the id changes later.
		counts = new short[] { (short) row, (short) row, 0 };
		extra = new short[0];
	}

	public final short getId()
	{ return counts[0]; }

	public final void setId(final int id)
	{ counts[0] = (short) id; }

	public final int getType()
	{ return table[counts[1]][0]; }

	public final int getKind()
	{ return getType(); }

	/**
	 * Indices 0..4 are the attributes and 5..14 the stat changes.
	 */
	public final int getAttribute(final int index)
	{ return table[counts[1]][index]; }

	/**
	 * A new array of the ten stat changes; index i changes player stat effectIndex[i].
	 */
	public final short[] getStats()
	{
		final short[] stats = new short[10];
		// Row 6 gives {0, 0, 0, 0, 0, 2, 6, 0, 0, 0}: +2 to player stat effectIndex[5] = 8 and +6
		// to stat 9.
		System.arraycopy(table[counts[1]], 5, stats, 0, stats.length);
		return stats;
	}

	public final String getName()
	{ return names[counts[1]]; }

	public final String getDescription()
	{ return descriptions[counts[1]]; }

	public final int getCount()
	{ return counts[2]; }

	public final int getPrice()
	{ return table[counts[1]][1]; }

	/**
	 * Two items are the same kind of item when they come from the same table row.
	 */
	public static boolean sameItem(final FishItem a, final FishItem b)
	{ return a.counts[1] == b.counts[1]; }

	/**
	 * A new item of the n-th table row (counting from 0) whose type is type, or null when there is
	 * none. Example: findItem(5, d - 1) is the fish of difficulty d.
	 */
	public static FishItem findItem(final short type, final short n)
	{
		// Only rows of the given type are counted. The fish rows start at 33, so findItem(5, 2)
		// gives row 35; findItem(3, 5) is null, since there are five rods.
		int left = n;
		for (int row = 0; row < table.length; ++row) {
			if (table[row][0] == type) {
				if (left == 0) {
					return new FishItem(row);
				}
				--left;
			}
		}
		return null;
	}

	/**
	 * The items of the given shop list (0 bag items, 1 consumables), in their order.
	 */
	public static FishItem[] filter(final FishItem[] items, final byte list)
	{
		// Two passes size the result exactly, and the same instances are returned, not copies.
		// Rows with list -1 never match 0 or 1, and an empty input gives an empty array.
		int count = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].getAttribute(4) == list) {
				++count;
			}
		}
		final FishItem[] result = new FishItem[count];
		count = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].getAttribute(4) == list) {
				result[count++] = items[i];
			}
		}
		return result;
	}
}
