/*
 * Runs a stack of menu screens (equipment, items, skills, quests, options, shop, load and save)
 * and a timed aiming mini-game, all kept in static fields. enterState either pushes a screen id
 * onto stateStack or rewinds the stack to an id already on it, then frees what the screen below
 * held and sets up the new one; popState steps back down. update runs the top screen's logic for
 * one frame from the Flags key state, and render draws every stacked screen from bottom to top, so
 * lower screens stay visible under the top one. Pop-up overlays are boolean fields that each
 * screen's update branch checks first; while one is up it takes the keys and the rest of the
 * branch is skipped. showDialog, updateDialog and drawDialog form a growing message box whose
 * dialogResult several screens poll to close their overlays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Inventory {


    /**
     * Shared list model for every list screen; each screen calls setTab to load its own list
     * before update or render reads the cursor, scroll or selection.
     */
    private static PagedMenu inventory = PagedMenu.INSTANCE;

    
    /**
     * Its length sets the size of pagerState's cursor range in the static block.
     */
    private static String[] tabNames = {"属性", "物品", "装备", "特殊", "技能",
            "任务"};

    /**
     * Three-byte pager in the initPager layout (cursor, size, mode). handleBack polls it every
     * frame, so left and right presses also move its cursor as a side effect.
     */
    private static byte[] pagerState;
   
    /**
     * Set by showDialog and cleared by updateDialog as soon as a button key closes the box.
     */
    public static boolean dialogOpen;
    
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * 0 while the box is open; 1 for key 4096, 2 for key 8192, 3 for key 128 or 16384 when a left
     * label exists. States 7, 9, 13 and 111 wait on a value above 0 to close their overlays.
     */
    private static int dialogResult;
    /**
     * updateDialog grows dialogWidth and dialogHeight toward these targets, and input and text
     * only start once both are reached.
     */
    private static int dialogTargetWidth;
    private static int dialogTargetHeight;
    private static String dialogTitle;
    private static String leftButtonText;
    private static String rightButtonText;
    /**
     * Text scroll in pixels. It is always 0 or negative and moves in steps of lineHeight + 2.
     */
    private static int scrollOffset;
    /**
     * Height of the wrapped text as returned by the last drawDialog call; updateDialog only allows
     * scrolling when it is at least the visible height dialogHeight - 22.
     */
    private static int scrollMax;
    /**
     * Type 3 sets a taller box, moves the text 25 px down and ignores keys 128 and 16384; type 4
     * draws the text without the colour pair used by other types.
     */
    private static int dialogType;
    /**
     * Panel rectangle grown by advancePanel from startPanelAnim's targets and recentred on the 240
     * x 320 screen at each step.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelTargetWidth;
    public static int panelTargetHeight;
  
    /**
     * Id of the screen directly below the top after the last enterState or popState; enterState's
     * cleanup switch frees resources by this id.
     */
    private static int prevStateId;
    /**
     * Id of the top screen, which update dispatches on; popState sets it to -1 once the stack is
     * empty.
     */
    static int stateId;
   
    /**
     * Screen ids from bottom to top; it holds 15 entries, so a sixteenth distinct nested push
     * would index past the array.
     */
    private static int[] stateStack;
   
    /**
     * Index of the top entry in stateStack, -1 when empty.
     */
    private static int stackTop;
   
    private static MagePlayer playerData;

    /**
     * Scratch rectangle that draw routines reassign before each use; nothing depends on its value
     * between calls.
     */
    private static short[] statBuf;
 
    /**
     * Cycles through 0 to 6, one step per update call.
     */
    private static int frameCounter;
   
    /**
     * Stat strings filled by refreshInfo; drawEquip reads slots 0, 1, 4, 5, 6, 7, 8 and 9, where 7
     * to 9 are "current/max" pairs.
     */
    private static String[] infoLines;

    /**
     * Animation frame state that drawSpriteFrame advances for the equipment portrait.
     */
    private static short[] portraitFrame;
   
    /**
     * True while the equipment screen shows the bag list for one slot instead of the slot list.
     */
    private static boolean bagOpen;
   
    private static boolean levelTooLowOpen;

    /**
     * Stat changes the highlighted bag item would cause; getItemDelta replaces the array and
     * clearStatDelta zeroes it in place. drawEquip reads entries 1, 2, 5, 6 and 9.
     */
    private static short[] statDelta;

    private static boolean noUseOpen;

    private static String noUseMessage;

    private static Image arrowImageTop;
    private static Image arrowImageBottom;

    private static boolean menuOpen;
    private static int menuCursor;
    private static boolean quantityOpen;
    private static int quantity;
    private static boolean confirmOpen;
    
    private static String confirmText;

    /**
     * Up/down pager over the four skills; its cursor becomes skillIndex each frame.
     */
    private static byte[] skillBuf;
    private static int skillIndex;
    /**
     * Points one confirm invests; grows each frame while confirm is held.
     */
    private static int skillPoints;
    private static boolean notEnoughPoints;
    private static boolean skillMaxed;
    private static boolean skillUpgraded;
    private static boolean skillNotLearned;
    /**
     * Pager set up for screen 23 with four entries in up/down mode.
     */
    private static byte[] auxPager;
    /**
     * One row per active quest: [0] title with status suffix, [1] description.
     */
    private static String[][] listRows;
    /**
     * Quest list pager: [0] row cursor, [1] current page, [2] page count, [3] page size, [4]
     * entries on the last page, [8] extra offset into the page; enterState(8) also fills [5] to
     * [7].
     */
    private static byte[] pageBuf;
    private static boolean pageMessageOpen;
    private static int pageIndex;
    /**
     * Up/down pager over the three option rows.
     */
    private static byte[] choiceBuf;
    private static String[] optionNames;
    private static byte menuCategory;
    /**
     * Chooses the shop list and what buying does: 0 loads tab 9 and adds with addItem, 1 loads tab
     * 10 and adds with addBuff.
     */
    private static byte subMenu;
    private static boolean buyOpen;
    private static boolean buyFailed;
    private static String buyFailText;
    private static int buyQuantity;
    private static boolean noSaveOpen;
    private static boolean storeFailed;
    private static boolean returnConfirmOpen;
    /**
     * Square centred on the screen centre (120, 160); the mini-game ends as a failure once the
     * sprite's anchor point leaves it.
     */
    private static short[] targetRect;
    /**
     * Sprite position in the mini-game, moved by held keys and by the random drift.
     */
    private static short[] playerPos;
    private static boolean onTarget;
    /**
     * Sprite direction: 0 to 3 are settled directions, 4 to 15 are turning animations set by the
     * drift step and mapped back to 0 to 3 when their animation finishes.
     */
    private static short direction;
    /**
     * Number of one-second steps the gauge takes to drain.
     */
    private static float speedFactor;
    /**
     * Remaining gauge width in pixels, used as the clip width of the bar; at 0 or below the drain
     * stops and the marker phase starts.
     */
    private static int gaugeLeft;
    /**
     * Pixels the gauge loses per step, gaugeBounds[2] / speedFactor.
     */
    private static int gaugeStep;
    /**
     * Frames counted toward the next gauge step.
     */
    private static int frameTicks;
    /**
     * Sprite frame rectangle moved to the sprite position; its first two entries are the point
     * tested against targetRect.
     */
    private static short[] spriteRect;
    /**
     * Marker's x change per frame, +moveSpeed or -moveSpeed, reversed at the gauge edges.
     */
    private static int moveStep;
    private static int moveSpeed;
    /**
     * Drift direction: 0 left, 1 right, 2 up, 3 down, re-rolled every two seconds.
     */
    private static int wanderDir;
    /**
     * Drift speed in pixels per frame; held keys move moveStepSize, which is this plus 2.
     */
    private static int moveSpeedX;
    private static int moveStepSize;
    private static float wanderTimer;
    private static boolean hitFlag;
    private static boolean missFlag;
    /**
     * Each trail entry is {frame state, {x, y}}; trailPoints holds them until their animation
     * state reads {0, 0} again.
     */
    private static short[][] trailPoint;
    private static Vector trailPoints;
    /**
     * Frames counted toward the next trail point.
     */
    private static int trailCounter;
    private static short spriteId;
    public static boolean drawingSprite;
    /**
     * Gauge rectangle and the moving marker's rectangle, both from animation 20.
     */
    private static short[] gaugeBounds;
    private static short[] markerRect;
    /**
     * Width of the hit zone measured from the gauge's left edge.
     */
    private static short gaugeRangeW;
    /**
     * Side of targetRect in pixels, 130 to 170 by Dialog.vars[75].
     */
    private static short targetSize;
    /**
     * Arrow-key flags set by update and cleared by drawMiniGame once drawn.
     */
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean saveConfirmOpen;
    private static boolean saveFailed;
    private static boolean saveBlockedOpen;
    private static boolean saveDone;
    /**
     * Save slot cursor, 0 or 1; Dialog's save and load calls number the slots from 1, hence
     * selectedSlot + 1.
     */
    private static int selectedSlot;
    /**
     * Display names of the two save slots, reloaded by loadSlots and enterState(13).
     */
    private static String[] slotNames;
    public static boolean stateFlag;
    /**
     * Pointer animation: current position, target and per-frame step, set by initAnim and
     * setAnimTarget and moved by drawItemAnim or drawListPointer.
     */
    private static short animX;
    private static short animY;
    private static short animTargetX;
    private static short animTargetY;
    private static short animStepX;
    private static short animStepY;
    /**
     * Remaining pointer-animation steps, shared by drawItemAnim and drawListPointer.
     */
    private static short animFrames;

    static {
        // pagerState gets a cursor range of 6 in mode 0, so left and right move it.
        initPager(pagerState = new byte[3], tabNames.length, 0);
        dialogType = 0;
        stateStack = new int[15];
        stackTop = -1;
        infoLines = new String[13];
        portraitFrame = new short[2];
        bagOpen = false;
        levelTooLowOpen = false;
        statDelta = new short[12];
        noUseOpen = false;
        noUseMessage = "不能使用";
        arrowImageTop = null;
        arrowImageBottom = null;
        quantity = 1;
        confirmOpen = false;
        confirmText = "已装备物品，是否卸载？";
        skillBuf = new byte[3];
        skillIndex = -1;
        skillPoints = 1;
        auxPager = new byte[3];
        pageBuf = new byte[9];
        pageIndex = 0;
        optionNames = new String[]{"声音", "显示小地图", "返回主菜单"};
        // Three option rows in mode 1, so up and down move the choice and wrap at both ends.
        initPager(choiceBuf = new byte[3], optionNames.length, 1);
        subMenu = 0;
        buyOpen = false;
        buyFailed = false;
        buyFailText = "金币不足";
        buyQuantity = 1;
        trailCounter = 0;
        stateFlag = false;
    }

    // ---- Pager / scrollable list helpers ----
 
    private static int totalCount(byte[] pager) {
        // Entries in a pageBuf-style pager: full pages times page size plus the last page.
        // Example: 12 entries as 3 pages of 5 with 2 on the last gives (3 - 1) * 5 + 2 = 12; a
        // pager with no pages counts 0.
        if (pager[2] == 0) return 0;
        return (pager[2] - 1) * pager[3] + pager[4];
    }

  
    /**
     * Rows on the current page: the last page shows pager[4] rows and every other page pager[3].
     */
    private static byte pageItemCount(byte[] pager) {
        if (pager[2] == 0) return 0;
        return pager[1] == pager[2] - 1 ? pager[4] : pager[3];
    }

  
    /**
     * Absolute list index under the cursor. Example: page 1, offset 0, row 2 gives 1 * 5 + 0 + 2 =
     * 7. The result is narrowed to a byte, so indices above 127 wrap negative.
     */
    private static byte cursorIndex(byte[] pager) {
        return (byte)(pager[1] * pager[3] + pager[8] + pager[0]);
    }

  
    /**
     * Absolute index of the first row drawn on the current page, the same sum as cursorIndex
     * without the row cursor.
     */
    private static byte pageStartIndex(byte[] pager) {
        return (byte)(pager[1] * pager[3] + pager[8]);
    }

 
    /**
     * Writes the three-byte layout pollPagerInput reads, which differs from the pageBuf layout the
     * page helpers above read.
     */
    private static void initPager(byte[] pager, int total, int flags) {
        pager[0] = 0;           // cursor
        pager[1] = (byte) total; // size
        pager[2] = (byte) flags; // 0: left/right keys, 1: up/down keys
    }

 
    /**
     * Returns a code for the key: 1 gives -4, 2 gives -5, 4 gives -7, 8 gives -6 in either mode,
     * -1 for confirm, -2 for back and -3 for none. The mode only picks which key pair also moves
     * the cursor.
     */
    private static int pollPagerInput(byte[] pager) {
        int result = -3;
        if (pager[2] == 0 && Flags.isPressed(4)
                || pager[2] == 1 && Flags.isPressed(1)) {
            // Moves back one and wraps; with size 3 the cursor goes 0, 2, 1, 0.
            pager[0] = (byte)(--pager[0] < 0 ? pager[1] - 1 : pager[0]);
            if (pager[2] == 0) result = -7;
            if (pager[2] == 1) result = -4;
        }
        if (pager[2] == 0 && Flags.isPressed(8)
                || pager[2] == 1 && Flags.isPressed(2)) {
            pager[0] = (byte)(++pager[0] > pager[1] - 1 ? 0 : pager[0]);
            if (pager[2] == 0) result = -6;
            if (pager[2] == 1) result = -5;
        }
        // Keys on the other axis report their code without moving the cursor.
        if (pager[2] == 0 && Flags.isPressed(1)
                || pager[2] == 1 && Flags.isPressed(4)) {
            if (pager[2] == 0) result = -4;
            if (pager[2] == 1) result = -7;
        }
        if (pager[2] == 0 && Flags.isPressed(2)
                || pager[2] == 1 && Flags.isPressed(8)) {
            if (pager[2] == 0) result = -5;
            if (pager[2] == 1) result = -6;
        }
        // These checks come last, so confirm or back overrides any arrow code in the same frame,
        // and confirm wins over back.
        if (Flags.isPressed(20480)) {
            result = -1;
        } else if (Flags.isPressed(8192) || Flags.isPressed(32768)) {
            result = -2;
        }
        return result;
    }

 
    /**
     * Used by list screens before their own input: on back it drops the top screen, hands control
     * to Dialog state 4 and clears the keys so the rest of the frame ignores them; the caller then
     * skips its own handling.
     */
    private static boolean handleBack() {
        if (pollPagerInput(pagerState) == -2) {
            popState();
            Dialog.changeState((byte) 4);
            Flags.clear();
            return true;
        }
        return false;
    }

    // ---- State-specific helpers ----

  
    public static void showDialog(String title, String leftText, String rightText, int type) {
        // Every call restarts the box at size 0 with no result and no scroll, so a box opened
        // while another is up replaces it.
        dialogTitle = title;
        leftButtonText = leftText;
        rightButtonText = rightText;
        // Passing the literal "" hides that button, like null, since drawDialog and updateDialog
        // skip null labels.
        if (leftText == "") leftButtonText = null;
        if (rightText == "") rightButtonText = null;
        dialogWidth = 0;
        dialogHeight = 0;
        dialogResult = 0;
        dialogOpen = true;
        scrollOffset = 0;
        dialogType = type;

        // Types 0, 1, 3 and 4 set a target size; any other type keeps the target from the previous
        // call.
        switch (type) {
            case 0:
                dialogTargetWidth = 210;
                // Four text lines of lineHeight + 2 plus 3 px; the shift applies after the
                // addition. Example with lineHeight 16: (18 << 2) + 3 = 75.
                dialogTargetHeight = (UiResources.lineHeight + 2 << 2) + 3;
                break;
            case 1:
            case 4:
                dialogTargetWidth = 210;
                dialogTargetHeight = 145;
                break;
            case 3:
                dialogTargetWidth = 238;
                dialogTargetHeight = 318;
                break;
        }
    }

    
    public static void drawDialog(Graphics g) {
        // Centres the box on the 240 x 320 screen; a 210 px wide box starts at x = 15.
        int dx = (240 - dialogWidth) / 2;
        int dy = (320 - dialogHeight) / 2;

        // Dialog background
        Painter.fillPanel(g, dx + 3, dy + 3, dialogWidth - 4, dialogHeight - 4, 7400946);
        // Border outlines
        drawRectOutline(g, dx, dy, dialogWidth, dialogHeight, 2303268);
        // Three nested outlines one pixel apart frame the background, which starts 3 px inside the
        // outer edge.
        drawRectOutline(g, dx + 1, dy + 1, dialogWidth - 2, dialogHeight - 2, 9496760);
        drawRectOutline(g, dx + 2, dy + 2, dialogWidth - 4, dialogHeight - 4, 1341075);

        // Text and buttons appear only once the box has grown to full size, matching when
        // updateDialog starts taking input.
        if (dialogWidth >= dialogTargetWidth && dialogHeight >= dialogTargetHeight) {
            g.setColor(15132164);
            if (dialogTitle != null) {
                int titleOffset = 0;
                // Type 3 pushes the text 25 px down and shortens the text area by the same amount.
                if (dialogType == 3) titleOffset += 25;
                if (dialogType == 4) {
                    // The returned text height becomes scrollMax, which decides whether
                    // updateDialog lets the text scroll.
                    scrollMax = Painter.drawWrappedText(g, dialogTitle, scrollOffset,
                        dx + 3, dy + titleOffset + 5,
                        dialogWidth - 8, dialogHeight - 22 - titleOffset, 20);
                } else {
                    scrollMax = Painter.drawWrappedTextColored(g, dialogTitle, scrollOffset,
                        dx + 3, dy + titleOffset + 5,
                        dialogWidth - 8, dialogHeight - 22 - titleOffset,
                        17, 6961408, 16777215);
                }
            }

            // Left label anchored at the bottom-left corner and right label at the bottom-right,
            // both 4 px inside the box.
            if (leftButtonText != null) {
                Painter.drawOutlinedString(g, leftButtonText, dx + 4, dy + dialogHeight - 2,
                    36, 16777215, 0);
            }
            if (rightButtonText != null) {
                Painter.drawOutlinedString(g, rightButtonText, dx + dialogWidth - 4, dy + dialogHeight - 2,
                    40, 16777215, 0);
            }
        }
    }

   
    public static void updateDialog() {
        // While growing, each call adds 50 px and then clears the keys so no input reaches the box
        // early; once full, a button key sets dialogResult and closes it.
        if (dialogWidth >= dialogTargetWidth && dialogHeight >= dialogTargetHeight) {
            // Fully open — handle input
            if (Flags.isPressed(4096) && leftButtonText != null) {
                dialogResult = 1;
                dialogOpen = false;
            } else if (Flags.isPressed(8192) && rightButtonText != null) {
                dialogResult = 2;
                dialogOpen = false;
            } else if ((Flags.isPressed(128) || Flags.isPressed(16384)) && leftButtonText != null) {
                // Type 3 does not close on these keys and returns before Flags.clear, so the key
                // stays set for other code this frame.
                if (dialogType == 3) return;
                dialogResult = 3;
                dialogOpen = false;
            } else {
                // Scrolling consumes no key state
                if (Flags.isPressed(1)) {
                    // Up scrolls back one line and stops at offset 0, the top of the text.
                    if (scrollMax >= dialogHeight - 22) {
                        scrollOffset += UiResources.lineHeight + 2;
                        if (scrollOffset > 0) scrollOffset = 0;
                    }
                    return;
                }
                // Stop once the end of the text is visible. Example with visible height 123, text
                // 160 and lineHeight 16: offsets 0, -18, -36, -54, then 54 + 123 >= 160 stops it.
                if (Flags.isPressed(2) && scrollMax >= dialogHeight - 22
                        && Math.abs(scrollOffset) + (dialogHeight - 22) < scrollMax) {
                    scrollOffset -= UiResources.lineHeight + 2;
                }
                return;
            }
        } else {
            // Still animating open
            dialogWidth += 50;
            // Width and height grow 50 px per call and clamp at the target; for 210 x 145 the
            // width goes 50, 100, 150, 200, 210 and the height 50, 100, 145.
            if (dialogWidth > dialogTargetWidth) dialogWidth = dialogTargetWidth;
            dialogHeight += 50;
            if (dialogHeight > dialogTargetHeight) dialogHeight = dialogTargetHeight;
        }
        // Reached after a button result or a growth step, so a closing key is not seen again by
        // the caller.
        Flags.clear();
    }

   
    public static void startPanelAnim(int sourceX, int sourceY) {
        // Width target is fixed at 192 and the height target comes from sourceY; growth starts
        // from an empty rectangle.
        panelTargetWidth = 192;
        panelTargetHeight = sourceY;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
    }

  
    public static boolean advancePanel() {
        // Returns true while still growing. Each call adds 60 px to both sides, clamps and
        // recentres; with target 192 x 150 the sizes go 60 x 60, 120 x 120, 180 x 150, 192 x 150.
        if (panelWidth < panelTargetWidth || panelHeight < panelTargetHeight) {
            panelWidth += 60;
            panelHeight += 60;
            if (panelWidth > panelTargetWidth) panelWidth = panelTargetWidth;
            if (panelHeight > panelTargetHeight) panelHeight = panelTargetHeight;
            panelX = (240 - panelWidth) / 2;
            panelY = (320 - panelHeight) / 2;
            return true;
        }
        return false;
    }

 
    public static boolean isPanelFull() {
        // True only once both sides hit their targets exactly, which advancePanel's clamping
        // guarantees.
        return panelWidth == panelTargetWidth && panelHeight == panelTargetHeight;
    }

 
    public static void setPlayerData(MagePlayer player) {
        playerData = player;
    }

   
    private static void refreshInfo() {
        // Turns playerData's stats into display strings once; it must run again after anything
        // that changes them, as update does after equipping, because drawEquip only reads these
        // strings.
        infoLines[0] = String.valueOf(playerData.stats[8]);
        infoLines[1] = String.valueOf(playerData.stats[9]);
        infoLines[2] = String.valueOf(playerData.stats[40]);
        infoLines[3] = String.valueOf(playerData.stats[2]);
        infoLines[4] = String.valueOf(playerData.stats[36]);
        infoLines[5] = String.valueOf(playerData.stats[11]);
        infoLines[6] = String.valueOf(playerData.stats[0]);
        // Pairs such as "80/120" are two stats joined with a slash.
        infoLines[7] = new StringBuffer().append(String.valueOf(playerData.stats[10])).append("/").append(String.valueOf(playerData.stats[26])).toString();
        infoLines[8] = new StringBuffer().append(String.valueOf(playerData.stats[4])).append("/").append(String.valueOf(playerData.stats[5])).toString();
        infoLines[9] = new StringBuffer().append(String.valueOf(playerData.stats[6])).append("/").append(String.valueOf(playerData.stats[7])).toString();
        infoLines[12] = String.valueOf(playerData.stats[17]);
    }

    // ---- Per-frame update ----

    public static void update() {
        // Copies stateId first, so a call inside a branch that changes stateId does not switch
        // branches this frame.
        int stateNow = stateId;
        frameCounter++;
        if (frameCounter > 6) frameCounter = 0; // tick counter

        switch (stateNow) {
            case 0:
            case 1:
            case 2:
                break;

            case 3: // equipment screen
                // Each screen checks its overlays first; while one is up only its own keys are
                // read and the branch ends early.
                if (levelTooLowOpen) {
                    if (Flags.isPressed(8192)) levelTooLowOpen = false;
                    break;
                }
                if (bagOpen) {
                    // Equipment bag selection submode
                    inventory.moveCursor();
                    // Previews what equipping the highlighted bag item would change in the stat
                    // column.
                    if (inventory.getSelected() != null) {
                        statDelta = Dialog.player.getItemDelta(inventory.getSelected());
                    }
                    // Row 0 on the bag list is the slot's current item, which drawEquip labels as
                    // equipped, so its preview is cleared.
                    if (inventory.getSelectedIndex() == 0) clearStatDelta();

                    // Confirm equips the highlighted item; a null selection is the back row and
                    // only closes the bag. A refused equip keeps the bag open behind the level
                    // message.
                    if (Flags.isPressed(20480)) {
                        clearStatDelta();
                        if (inventory.getSelected() != null) {
                            if (Dialog.player.equipItem(inventory.getSelected())) {
                                refreshInfo();
                                inventory.setTab(0, false);
                                bagOpen = false;
                            } else {
                                levelTooLowOpen = true;
                            }
                        } else {
                            inventory.setTab(0, false);
                            clearStatDelta();
                            bagOpen = false;
                        }
                    }
                    if (Flags.isPressed(8192)) {
                        inventory.setTab(0, false);
                        clearStatDelta();
                        bagOpen = false;
                    }
                } else {
                    if (!handleBack()) {
                        inventory.moveCursor();
                        if (Flags.isPressed(20480)) {
                            // Slot cursor 0 to 3 picks the bag tab 1, 2, 4 or 3; any other cursor
                            // uses tab 2.
                            int type = 2;
                            switch (inventory.getCursor()) {
                                case 0: type = 1; break;
                                case 1: type = 2; break;
                                case 2: type = 4; break;
                                case 3: type = 3; break;
                            }
                            inventory.setTab(type, true);
                            bagOpen = true;
                        }
                    }
                }
                break;

            case 4: // item screen
                if (noUseOpen) {
                    if (Flags.isPressed(8192)) noUseOpen = false;
                    break;
                }
                if (quantityOpen) {
                    // Left and right change the sale quantity between 1 and the item count of the
                    // selection.
                    if (Flags.isPressed(4)) {
                        if (quantity > 1) { quantity--; } else { quantity = 1; }
                    } else if (Flags.isPressed(8)) {
                        if (quantity < inventory.getSelected().getCount()) {
                            quantity++;
                        } else {
                            quantity = inventory.getSelected().getCount();
                        }
                    } else if (Flags.isPressed(20480)) {
                        // Sells at half the price with integer division: 3 items at price 25
                        // credit 75 / 2 = 37 gold.
                        playerData.reduceBuff(inventory.getSelected(), quantity);
                        playerData.addGold(quantity * inventory.getSelected().getPrice() / 2);
                        quantityOpen = false;
                        inventory.refresh();
                    } else if (Flags.isPressed(8192)) {
                        quantityOpen = false;
                    }
                    break;
                }
                if (menuOpen) {
                    // The menu has two rows, so up or down just toggles the cursor between 0 and
                    // 1.
                    if (Flags.isPressed(1) || Flags.isPressed(2)) {
                        menuCursor = (menuCursor == 0) ? 1 : 0;
                    }
                    if (Flags.isPressed(20480)) {
                        switch (menuCursor) {
                            case 0:
                                menuOpen = false;
                                // Row 0 uses the item through removeBuff; row 1 opens the quantity
                                // box at 1 for selling.
                                Dialog.player.removeBuff(inventory.getSelected());
                                inventory.refresh();
                                break;
                            case 1:
                                menuOpen = false;
                                quantityOpen = true;
                                quantity = 1;
                                break;
                        }
                    }
                    if (Flags.isPressed(8192)) menuOpen = false;
                    break;
                }
                if (!handleBack()) {
                    if (inventory.moveCursor()) {
                        // When the cursor moves, the pointer glides to the right end of the row at
                        // half its height; a row rect {20, 100, 150, 20} gives (170, 110).
                        short[] rect = AnimationManager.getRect(1, 2 + inventory.getCursor());
                        setAnimTarget((short)(rect[0] + rect[2]), (short)(rect[1] + rect[3] / 2));
                    }
                    FishItem item = inventory.getSelected();
                    // The item count guard keeps confirm inert on an empty list; items of type 1
                    // only show the cannot-use message.
                    if (Flags.isPressed(20480) && inventory.getItemCount() > 0) {
                        if (item.getType() == 1) {
                            noUseOpen = true; // non-usable item
                        } else {
                            menuOpen = true;
                            menuCursor = 0;
                        }
                    }
                }
                break;

            case 5: // equipment item screen
                // Confirm unequips the selection; back just closes the question.
                if (confirmOpen) {
                    if (Flags.isPressed(20480)) {
                        Dialog.player.unequipItem(inventory.getSelected());
                        confirmOpen = false;
                    }
                    if (Flags.isPressed(8192)) confirmOpen = false;
                    break;
                }
                if (levelTooLowOpen) {
                    if (Flags.isPressed(8192)) levelTooLowOpen = false;
                    break;
                }
                if (quantityOpen) {
                    if (Flags.isPressed(4)) {
                        if (quantity > 1) { quantity--; } else { quantity = 1; }
                    } else if (Flags.isPressed(8)) {
                        if (quantity < inventory.getSelected().getCount()) {
                            quantity++;
                        } else {
                            quantity = inventory.getSelected().getCount();
                        }
                    } else if (Flags.isPressed(20480)) {
                        // Same half-price sale as the item screen but through removeItem.
                        playerData.removeItem(inventory.getSelected(), quantity);
                        playerData.addGold(quantity * inventory.getSelected().getPrice() / 2);
                        quantityOpen = false;
                        inventory.refresh();
                    } else if (Flags.isPressed(8192)) {
                        quantityOpen = false;
                    }
                    break;
                }
                if (menuOpen) {
                    if (Flags.isPressed(1) || Flags.isPressed(2)) {
                        menuCursor = (menuCursor == 0) ? 1 : 0;
                    }
                    if (Flags.isPressed(20480)) {
                        switch (menuCursor) {
                            case 0: // equip
                                menuOpen = false;
                                // The list is refreshed after an equip attempt whether or not it
                                // succeeds.
                                if (!Dialog.player.equipItem(inventory.getSelected())) {
                                    levelTooLowOpen = true;
                                }
                                inventory.refresh();
                                break;
                            case 1:
                                menuOpen = false;
                                quantityOpen = true;
                                quantity = 1;
                                break;
                        }
                    }
                    if (Flags.isPressed(8192)) menuOpen = false;
                    break;
                }
                if (!handleBack()) {
                    inventory.moveCursor();
                    FishItem item = inventory.getSelected();
                    if (Flags.isPressed(20480) && inventory.getItemCount() > 0) {
                        // An equipped item asks about unequipping instead of opening the
                        // equip/sell menu.
                        if (Dialog.player.isEquipped(item)) {
                            confirmOpen = true;
                        } else {
                            menuOpen = true;
                            menuCursor = 0;
                        }
                    }
                }
                break;

            case 6:
                // Moves the cursor before checking back, so a back key still moves the list this
                // frame.
                inventory.moveCursor();
                if (handleBack()) break;
                break;

            case 7: // skill screen
                // While a skill message is up nothing else runs; any dialog result clears all four
                // flags together.
                if (notEnoughPoints || skillMaxed || skillUpgraded || skillNotLearned) {
                    if (dialogResult > 0) {
                        notEnoughPoints = false;
                        skillMaxed = false;
                        skillUpgraded = false;
                        skillNotLearned = false;
                    }
                    break;
                }
                if (!handleBack()) {
                    // While confirm stays held the amount grows by one each frame, so holding
                    // invests more and more per frame; any frame without it held resets the amount
                    // to 2.
                    if (Flags.isHeld(20480)) {
                        skillPoints++;
                    } else {
                        skillPoints = 2;
                    }

                    // Up and down move among the four skills with wrap; the cursor is read back as
                    // skillIndex.
                    int pollResult = pollPagerInput(skillBuf);
                    skillIndex = skillBuf[0];

                    // Cases 0 to 3 cover every skill the four-entry pager can select.
                    if (pollResult == -1 || Flags.isHeld(20480)) {
                        switch (skillIndex) {
                            case 0: case 1: case 2: case 3:
                                if (!SkillData.isLearned(skillIndex)) {
                                    skillNotLearned = true;
                                    showDialog("技能还未学习", "确定", "", 0);
                                } else if (SkillData.isMaxed(skillIndex)) {
                                    skillMaxed = true;
                                    showDialog("已经到达技能上限", "确定", "", 0);
                                } else {
                                    // Takes the requested points from getScore, capped at what is
                                    // there, and writes the remainder to stats[27]. Example: score
                                    // 5 and request 2 leave 3 and spend 2; score 1 and request 2
                                    // leave 0 and spend 1.
                                    int requested = skillPoints;
                                    int score = playerData.getScore();
                                    int total = score - requested;
                                    int spend;
                                    if (total < 0) {
                                        playerData.stats[27] = 0;
                                        spend = score;
                                    } else {
                                        playerData.stats[27] = total;
                                        spend = requested;
                                    }
                                    // When fewer points than requested were spent, the smaller
                                    // amount replaces skillPoints before it is invested and the
                                    // shortfall message opens.
                                    if (skillPoints != spend) {
                                        skillPoints = spend;
                                        notEnoughPoints = true;
                                        showDialog("没有足够的技能点", "确定", "", 0);
                                    }
                                    // Adds the points to the skill's running total; reaching the
                                    // level's need returns the overflow. Example: need 10 and
                                    // total 12 return 2 points and raise the level.
                                    playerData.stats[54 + skillIndex] += skillPoints;
                                    int invested = playerData.stats[54 + skillIndex];
                                    int needed = SkillData.getAttribute(skillIndex, 11);
                                    if (invested >= needed) {
                                        playerData.addScore(invested - needed);
                                        SkillData.levelUp((byte) skillIndex);
                                        skillUpgraded = true;
                                        showDialog("技能提升一级", "确定", "", 0);
                                    }
                                }
                                break;
                        }
                    }
                }
                break;

            case 8: // quest list
                // While a description is shown, only back is read, and it returns to the list.
                if (pageMessageOpen) {
                    if (Flags.isPressed(8192)) pageMessageOpen = false;
                    break;
                }
                if (!handleBack()) {
                    byte[] pager = pageBuf;
                    int pollResult;
                    // Down moves the row cursor to the page's last row, then raises the offset
                    // pager[8], then moves to the next page; past the last entry all three reset
                    // to 0. With 3 entries on one page the cursor goes 0, 1, 2, 0.
                    if (Flags.isPressed(2)) {
                        if (pager[2] > 0) {
                            if (pager[0] > pageItemCount(pager) - 2) {
                                if (pager[8] > pageItemCount(pager) - 2) {
                                    pager[8] = 0;
                                    pager[1]++;
                                    if (cursorIndex(pager) >= totalCount(pager)) {
                                        pager[0] = pager[8] = pager[1] = 0;
                                    }
                                } else if (pager[2] == 1
                                        || cursorIndex(pager) >= totalCount(pager) - 1) {
                                    pager[0] = pager[8] = pager[1] = 0;
                                } else {
                                    pager[8]++;
                                }
                            } else if (cursorIndex(pager) >= totalCount(pager) - 1) {
                                pager[0] = pager[8] = pager[1] = 0;
                            } else {
                                pager[0]++;
                            }
                            pollResult = -5;
                        } else {
                            pollResult = -3;
                        }
                    } else if (Flags.isPressed(1)) {
                        // Up mirrors down: row cursor, then offset, then the previous page; below
                        // page 0 it wraps toward the end, to the last row when there is one page.
                        if (pager[2] > 0) {
                            if (pager[0] <= 0) {
                                if (pager[8] <= 0) {
                                    pager[1]--;
                                    if (pager[1] < 0) {
                                        if (pager[2] == 1) {
                                            pager[1] = (byte)(pager[2] - 1);
                                            pager[0] = (byte)(pageItemCount(pager) - 1);
                                            pager[8] = 0;
                                        } else {
                                            pager[1] = (byte)(pager[2] - 2);
                                            pager[0] = (byte)(pageItemCount(pager) - 1);
                                            pager[8] = pager[4];
                                        }
                                    } else {
                                        pager[8] = (byte)(pageItemCount(pager) - 1);
                                    }
                                } else {
                                    pager[8]--;
                                }
                            } else {
                                pager[0]--;
                            }
                            pollResult = -4;
                        } else {
                            pollResult = -3;
                        }
                    } else if (Flags.isPressed(20480)) {
                        pollResult = -1;
                    } else if (Flags.isPressed(8192) || Flags.isPressed(32768)) {
                        pollResult = -2;
                    } else {
                        pollResult = -3;
                    }
                    // Confirm on a non-empty list opens the description of the entry under the
                    // cursor.
                    if (pollResult == -1 && totalCount(pageBuf) > 0) {
                        pageIndex = cursorIndex(pageBuf);
                        pageMessageOpen = true;
                    }
                }
                break;

            case 9: // options menu
                if (returnConfirmOpen) {
                    // Dialog results 1 and 3 leave for Dialog state 2; result 2 only closes the
                    // question.
                    if (dialogResult == 1 || dialogResult == 3) {
                        popState();
                        Dialog.changeState((byte) 2);
                        returnConfirmOpen = false;
                    } else if (dialogResult == 2) {
                        returnConfirmOpen = false;
                    }
                    break;
                }
                // Back swaps this screen for screen 14; clearing the keys keeps the code below
                // from also acting on them this frame.
                if (Flags.isPressed(8192) || Flags.isPressed(32768)) {
                    popState();
                    enterState(14);
                    Flags.clear();
                }
                // The pager handles up and down among the three rows; left and right are read per
                // row below.
                pollPagerInput(choiceBuf);
                int choice = choiceBuf[0];
                if (choice == 0) {
                    // On the sound row, right turns sound off and stops the player; left turns it
                    // on and restarts the current music only if sound was off before.
                    if (Flags.isPressed(8)) {
                        Dialog.soundEnabled = false;
                        if (Dialog.musicIndex != -1) Painter.stopSound(Dialog.soundPlayer);
                        Flags.clear();
                    }
                    if (Flags.isPressed(4)) {
                        boolean wasEnabled = Dialog.soundEnabled;
                        Dialog.soundEnabled = true;
                        if (!wasEnabled && Dialog.musicIndex >= 0) {
                            Dialog.playMusic(Dialog.musicIndex, Dialog.musicLoop);
                        }
                        Flags.clear();
                        break;
                    }
                } else if (choice == 1) {
                    // The minimap row only ends the branch; there is no action for it here.
                    if (!Flags.isPressed(4) && Flags.isPressed(8)) {
                        break;
                    }
                } else if (choice == 2) {
                    // Confirm on the last row asks before returning to the main menu, and the
                    // answer arrives through dialogResult next frames.
                    if (Flags.isPressed(20480)) {
                        showDialog("是否返回主菜单？&(未保存的游戏将丢失)", "确定", "取消", 0);
                        returnConfirmOpen = true;
                    }
                }
                break;

            case 12: // shop
                // The gold message only closes with back.
                if (buyFailed) {
                    if (Flags.isPressed(8192)) buyFailed = false;
                    break;
                }
                if (buyOpen) {
                    // Left and right change the quantity between 1 and 999.
                    if (Flags.isPressed(4)) {
                        if (buyQuantity > 1) { buyQuantity--; } else { buyQuantity = 1; }
                    } else if (Flags.isPressed(8)) {
                        if (buyQuantity < 999) {
                            buyQuantity++;
                        } else {
                            buyQuantity = 999;
                        }
                    } else if (Flags.isPressed(20480)) {
                        buyOpen = false;
                        // Total cost is quantity times unit price; 3 items at 40 with 100 gold
                        // fail. On success each copy is added one by one and the gold is taken
                        // after.
                        int cost = buyQuantity * inventory.getSelected().getPrice();
                        if (playerData.stats[11] < cost) {
                            buyFailed = true;
                        } else {
                            switch (subMenu) {
                                case 0:
                                    for (int i = 0; i < buyQuantity; i++) {
                                        playerData.addItem(inventory.getSelected());
                                    }
                                    break;
                                case 1:
                                    for (int i = 0; i < buyQuantity; i++) {
                                        playerData.addBuff(inventory.getSelected());
                                    }
                                    break;
                            }
                            playerData.addGold(-cost);
                        }
                    } else if (Flags.isPressed(8192)) {
                        buyOpen = false;
                        buyQuantity = 1;
                    }
                    break;
                }
                if (inventory.moveCursor()) {
                    short[] rect = AnimationManager.getRect(6, 2 + inventory.getCursor());
                    setAnimTarget((short)(rect[0] + rect[2]), (short)(rect[1] + rect[3] / 2));
                }
                // Confirm opens the quantity box; buyQuantity keeps its last value unless the box
                // was cancelled with back.
                if (Flags.isPressed(20480)) buyOpen = true;
                if (Flags.isPressed(8192)) {
                    // Back leaves the shop for whatever Dialog state is stored in
                    // Dialog.returnState.
                    popState();
                    Dialog.changeState(Dialog.returnState);
                    Flags.clear();
                }
                break;

            case 13: // load screen
                // Both error messages wait for any dialog result before the slots take input
                // again.
                if (noSaveOpen) {
                    if (dialogResult > 0) noSaveOpen = false;
                    break;
                }
                if (storeFailed) {
                    if (dialogResult > 0) storeFailed = false;
                    break;
                }
                // Confirm loads the selected slot if it holds a save and starts the loaded game;
                // an empty slot or a failed load shows a message.
                if (Flags.isPressed(20480)) {
                    if (Dialog.saveExists[selectedSlot]) {
                        if (!Dialog.loadGame("dwht_Name", selectedSlot + 1)) {
                            storeFailed = true;
                            showDialog("存档读取错误！", "确认", null, 0);
                        } else {
                            popState();
                            Dialog.startLoadedGame();
                        }
                    } else {
                        noSaveOpen = true;
                        showDialog("没有有效的存档！", "确认", null, 0);
                    }
                    Flags.clear();
                } else if (Flags.isPressed(8192)) {
                    popState();
                    Dialog.changeState((byte) 2);
                    Flags.clear();
                } else if (Flags.isPressed(2)) {
                    // Up and down pick slot 0 or 1 directly and restart the slot name marquee so
                    // the new name scrolls from its start.
                    selectedSlot = 1;
                    Flags.clear();
                    Painter.marqueeOffset = 0;
                    Painter.marqueeTimer = 0;
                } else if (Flags.isPressed(1)) {
                    Painter.marqueeOffset = 0;
                    Painter.marqueeTimer = 0;
                    selectedSlot = 0;
                    Flags.clear();
                }
                break;

            case 14:
                break;

            case 15: // mini-game
                // When a turning animation finishes, the sprite settles into the direction that
                // turn leads to; settled directions 0 to 3 are left as they are.
                if (AnimationManager.isFrameDone(20, 4, direction)) {
                    // Change animation frame direction
                    switch (direction) {
                        case 4: case 6: direction = 2; break;
                        case 5: case 7: direction = 3; break;
                        case 8: case 10: direction = 0; break;
                        case 9: case 11: direction = 1; break;
                        case 12: direction = 1; break;
                        case 13: direction = 0; break;
                        case 14: direction = 3; break;
                        case 15: direction = 2; break;
                    }
                }

                // After the gauge drains, confirm scores a hit when the marker's x lies in the
                // zone. Example: gauge x 40 and zone width 30 hit for x 40 to 70, miss otherwise.
                if (gaugeLeft <= 0) {
                    if (Flags.isPressed(20480) || Flags.isPressed(16384)) {
                        if (markerRect[0] >= gaugeBounds[0]
                                && markerRect[0] <= gaugeBounds[0] + gaugeRangeW) {
                            hitFlag = true;
                        } else {
                            missFlag = true;
                        }
                    }
                }

                // Handle movement input
                if (Flags.isHeld(4)) { playerPos[0] -= moveStepSize; leftPressed = true; }
                // Held arrows move the sprite by moveStepSize, 2 px more than the drift, so
                // holding against the drift still gains 2 px per frame.
                if (Flags.isHeld(8)) { playerPos[0] += moveStepSize; rightPressed = true; }
                if (Flags.isHeld(1)) { playerPos[1] -= moveStepSize; upPressed = true; }
                if (Flags.isHeld(2)) { playerPos[1] += moveStepSize; downPressed = true; }

                // The gauge drops one step about once a second; with frameTime 50 the limit is 20
                // frames, so it steps on the 21st and the count restarts.
                if (++frameTicks > 1000L / Dialog.frameTime) {
                    gaugeLeft -= gaugeStep;
                    frameTicks = 0;
                }

                // Every two seconds of frames the drift picks a new random direction from 0 to 3.
                if (++wanderTimer > 2000L / Dialog.frameTime) {
                    wanderDir = Painter.random(0, 3);
                    wanderTimer = 0;
                }

                // Drifting also starts a turning animation when the sprite faces another way; the
                // transition ids are resolved by the check at the top of this case.
                switch (wanderDir) {
                    case 0: // left
                        playerPos[0] -= moveSpeedX;
                        if (direction == 2) direction = 8;
                        else if (direction == 1) direction = 13;
                        else if (direction == 3) direction = 10;
                        break;
                    case 1: // right
                        playerPos[0] += moveSpeedX;
                        if (direction == 2) direction = 9;
                        else if (direction == 0) direction = 12;
                        else if (direction == 3) direction = 11;
                        break;
                    case 2: // up
                        playerPos[1] -= moveSpeedX;
                        if (direction == 0) direction = 4;
                        else if (direction == 3) direction = 15;
                        else if (direction == 1) direction = 6;
                        break;
                    case 3: // down
                        playerPos[1] += moveSpeedX;
                        if (direction == 0) direction = 5;
                        else if (direction == 2) direction = 14;
                        else if (direction == 1) direction = 7;
                        break;
                }

                // Once the gauge is empty the marker bounces: its step turns negative at the right
                // edge minus the marker width and positive at the left edge.
                if (gaugeLeft <= 0) {
                    if (markerRect[0] >= gaugeBounds[0] + gaugeBounds[2] - markerRect[2]) {
                        moveStep = -moveSpeed;
                    } else if (markerRect[0] <= gaugeBounds[0]) {
                        moveStep = moveSpeed;
                    }
                }

                // The sprite's frame rectangle is placed at the sprite position plus (19, 8), and
                // its first point is the one kept inside the target.
                spriteRect = AnimationManager.getFrameSize(spriteId, direction);
                Painter.translate(spriteRect, playerPos[0] + 19, playerPos[1] + 8);

                // Leaving the target sets Dialog.vars[76] to 2, the same value a miss sets, and
                // hands control to Dialog state 8.
                onTarget = Painter.containsPoint(spriteRect[0], spriteRect[1], targetRect);
                if (!onTarget) {
                    Dialog.vars[76] = 2;
                    Dialog.changeState((byte) 8);
                }

                // With the counter starting at 0, the first trail point is added on the fourth
                // frame and later ones every three frames, each starting with frame state {0, 0}.
                if (trailCounter == 3) {
                    trailCounter = 0;
                    trailPoint = new short[2][];
                    trailPoint[0] = new short[]{0, 0};
                    trailPoint[1] = new short[]{spriteRect[0], spriteRect[1]};
                    trailPoints.addElement(trailPoint);
                }
                trailCounter++;
                break;

            case 23:
                break;

          case 111: // save screen
                // Overlays are checked in order, done, blocked, overwrite question and failure,
                // and each waits on dialogResult.
                if (saveDone) {
                    if (dialogResult > 0) saveDone = false;
                    break;
                }
                if (saveBlockedOpen) {
                    if (dialogResult > 0) saveBlockedOpen = false;
                    break;
                }
                if (saveConfirmOpen) {
                    // Results 1 and 3 overwrite the slot; either way the slot's name is reloaded
                    // so the list shows what is now stored.
                    if (dialogResult == 1 || dialogResult == 3) {
                        if (Dialog.saveGame("dwht_Name", selectedSlot + 1)) {
                            saveConfirmOpen = false;
                            saveDone = true;
                            showDialog("保存成功！", "确定", null, 0);
                            loadSlots(selectedSlot + 1);
                        } else {
                            saveConfirmOpen = false;
                            saveFailed = true;
                            showDialog("保存时出现错误！", "确认", null, 0);
                            loadSlots(selectedSlot + 1);
                        }
                    } else if (dialogResult == 2) {
                        saveConfirmOpen = false;
                    }
                    break;
                }
                if (saveFailed) {
                    if (dialogResult > 0) saveFailed = false;
                    break;
                }
                if (Flags.isPressed(2)) {
                    Painter.marqueeOffset = 0;
                    Painter.marqueeTimer = 0;
                    selectedSlot = 1;
                    Flags.clear();
                }
                if (Flags.isPressed(1)) {
                    Painter.marqueeOffset = 0;
                    Painter.marqueeTimer = 0;
                    selectedSlot = 0;
                    Flags.clear();
                }
                if (Flags.isPressed(20480)) {
                    // Saving is allowed only while Dialog.vars[60] is 0; an existing save asks
                    // before overwriting, an empty slot saves at once.
                    if (Dialog.vars[60] == 0) {
                        if (Dialog.saveExists[selectedSlot]) {
                            saveConfirmOpen = true;
                            showDialog("是否覆盖存档？", "覆盖", "取消", 0);
                        } else {
                            if (Dialog.saveGame("dwht_Name", selectedSlot + 1)) {
                                loadSlots(selectedSlot + 1);
                                saveDone = true;
                                showDialog("保存成功！", "确定", null, 0);
                            } else {
                                saveFailed = true;
                                showDialog("保存时出现错误！", "确认", null, 0);
                            }
                        }
                    } else {
                        saveBlockedOpen = true;
                        showDialog("当前无法保存记录！", "确认", null, 0);
                    }
                    Flags.clear();
                } else if (Flags.isPressed(8192) || Flags.isPressed(32768)) {
                    // Back returns to the Dialog state stored in Dialog.returnState without
                    // clearing the keys.
                    popState();
                    Dialog.changeState(Dialog.returnState);
                }
                break;
        }
    }

  
    public static void render(Graphics g) {
        // Clears to the background, then draws every stacked screen from the bottom up so lower
        // screens stay visible under the top one.
        Dialog.drawBackground(g, 0);

        // Draw all screens from the stack (bottom to top)
        for (int i = 0; i <= stackTop; i++) {
            int id = stateStack[i];
            switch (id) {
                case 3:
                    drawEquip(g);
                    break;

                case 4: // item screen

                    Dialog.drawPanel(g);
                    AnimationManager.drawItem(g, 1, 1);
                    // Rows are drawn only for a non-empty list; the highlighted row uses the
                    // selected colour and style 1.
                    if (inventory.getItemCount() > 0) {
                        for (int i2 = 0; i2 < inventory.getPageSize(); i2++) {
                            if (i2 == inventory.getCursor()) {
                                // Selected item
                                AnimationManager.drawLabelAt(g,
                                    inventory.getItem(inventory.getScroll() + i2).getName(),
                                    1, i2 + 2, 15335567, -1, 1);
                                // Draw quantity
                                statBuf = AnimationManager.getRect(1, i2 + 6);
                                // Moves the count box 10 px left of the layout cell.
                                statBuf[0] -= 10;
                                AnimationManager.drawText(g,
                                    String.valueOf(inventory.getItem(inventory.getScroll() + i2).getCount()),
                                    statBuf, 1);
                            } else {
                                // Normal item
                                AnimationManager.drawLabelAt(g,
                                    inventory.getItem(inventory.getScroll() + i2).getName(),
                                    1, i2 + 2, 4725504, -1, 0);
                                // Draw quantity
                                statBuf = AnimationManager.getRect(1, i2 + 6);
                                statBuf[0] -= 10;
                                AnimationManager.drawText(g,
                                    String.valueOf(inventory.getItem(inventory.getScroll() + i2).getCount()),
                                    statBuf, 1);
                            }
                        }
                        // Selected item description
                        AnimationManager.drawLabelAt(g,
                            inventory.getSelected().getDescription(),
                            1, 10, 6961408, 16777215, 0);
                    }
                    // The two arrow images are loaded by enterState(4) and dropped when leaving
                    // the screen.
                    g.drawImage(arrowImageTop, 195, 109, 3);
                    g.drawImage(arrowImageBottom, 195, 153, 3);
                    drawListPointer(g);

                    // Draw sub-menu overlay
                    if (menuOpen) {
                        // Draws the menu frames 0 to 5 but skips frame 3 when row 0 is chosen and
                        // frame 2 when row 1 is, which marks the chosen row.
                        for (int i2 = 0; i2 <= 5; i2++) {
                            if (menuCursor == 0 && i2 == 3 || menuCursor == 1 && i2 == 2)
                                continue;
                            AnimationManager.drawItem(g, 14, i2);
                        }
                    }

                    // Draw quantity overlay
                    if (quantityOpen) {
                        // Frames 0 to 5 are the box, frame 6 carries the quantity text and cell 7
                        // the sale value.
                        for (int i2 = 0; i2 <= 6; i2++) {
                            if (i2 == 6) {
                                AnimationManager.drawItemWithText(g, 15, 6,
                                    -1, -1, String.valueOf(quantity));
                            } else {
                                AnimationManager.drawItem(g, 15, i2);
                            }
                        }
                        // The shown sale value is the gold the sale credits.
                        statBuf = AnimationManager.getRectOf((short) 15, (short) 7);
                        AnimationManager.drawText(g,
                            String.valueOf(quantity * inventory.getSelected().getPrice() / 2),
                            statBuf, 1);
                    }

                    if (noUseOpen) {
                        Painter.drawMessageBox(g, noUseMessage, null, "返回", 0, 16777215);
                    }
                    break;

                case 5: // equipment item screen

                    AnimationManager.drawItem(g, 2, 1);
                    if (inventory.getItemCount() > 0) {
                        for (int i2 = 0; i2 < inventory.getPageSize(); i2++) {
                            // Names of equipped items get a suffix meaning "equipped".
                            String label = inventory.getItem(inventory.getScroll() + i2).getName();
                            // Add "已装备" indicator
                            if (Dialog.player.isEquipped(inventory.getItem(inventory.getScroll() + i2))) {
                                label = new StringBuffer().append(label).append("（已装备）").toString();
                            }
                            if (i2 == inventory.getCursor()) {
                                AnimationManager.drawLabelAt(g, label, 2, i2 + 2, 15335567, -1, 1);
                                // The value in the row's second cell is the item's counts[2].
                                AnimationManager.drawItemWithText(g, 2, i2 + 7, -1, -1,
                                    String.valueOf(inventory.getItem(inventory.getScroll() + i2).counts[2]));
                            } else {
                                AnimationManager.drawLabelAt(g, label, 2, i2 + 2, 4725504, -1, 0);
                                AnimationManager.drawItemWithText(g, 2, i2 + 7, -1, -1,
                                    String.valueOf(inventory.getItem(inventory.getScroll() + i2).counts[2]));
                            }
                        }
                        // Selected item description
                        AnimationManager.drawLabelAt(g, inventory.getSelected().getDescription(), 6, 12, 6961408, 16777215, 0);
                    }

                    // Confirm dialog
                    if (confirmOpen) {
                        Painter.drawMessageBox(g, confirmText, "是", "否", 0, 16777215);
                    }

                    // "Not enough level" message
                    if (levelTooLowOpen) {
                        Painter.drawMessageBox(g, "等级不够,无法装备", null, "返回", 0, 16777215);
                    }

                    // Sub-menu
                    if (menuOpen) {
                        for (int i2 = 0; i2 <= 5; i2++) {
                            if (menuCursor == 0 && i2 == 3 || menuCursor == 1 && i2 == 2)
                                continue;
                            AnimationManager.drawItem(g, 14, i2);
                        }
                    }

                    // Quantity overlay
                    if (quantityOpen) {
                        for (int i2 = 0; i2 <= 6; i2++) {
                            if (i2 == 6) {
                                AnimationManager.drawItemWithText(g, 15, 6, -1, -1,
                                    String.valueOf(quantity));
                            } else {
                                AnimationManager.drawItem(g, 15, i2);
                            }
                        }
                        statBuf = AnimationManager.getRectOf((short) 15, (short) 7);
                        AnimationManager.drawText(g,
                            String.valueOf(quantity * inventory.getSelected().getPrice() / 2),
                            statBuf, 1);
                    }
                    break;

                case 6:
                    drawItemList(g);
                    break;

                case 7:
                    drawSkill(g);
                    break;

                case 8:
                    drawPagedList(g);
                    break;

                case 9:
                    drawOptions(g);
                    break;

                case 12:
                    drawBuyScreen(g);
                    break;

                case 13:
                    drawLoadScreen(g);
                    break;

                case 14:
                    Dialog.drawScreenBackground(g);
                    AnimationManager.drawItem(g, 17, 1);
                    // Screen 14 highlights the row Dialog.pageRow selects and draws the gliding
                    // pointer.
                    AnimationManager.drawItem(g, 17, 3 + Dialog.pageRow);
                    drawItemAnim(g);
                    break;

                case 15:
                    drawMiniGame(g);
                    break;

                case 111:
                    drawSaveScreen(g);
                    break;
            }
        }
    }

    // ---- State management ----

  
    public static void enterState(int newState) {
        // Entering a screen already on the stack drops everything above it; otherwise the id is
        // pushed. Example: stack [3, 4, 5] and enterState(4) leave [3, 4] with prevStateId 3.
        boolean found = false;
        // Check if this state is already in the stack (go back to it)
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == newState) {
                found = true;
                stackTop = i;
                stateId = stateStack[stackTop];
                prevStateId = stackTop > 0 ? stateStack[stackTop - 1] : -1;
                break;
            }
        }

        // A new screen records the old top as prevStateId before it is pushed.
        if (!found) {
            prevStateId = stateId;
            stateId = newState;
            stackTop++;
            stateStack[stackTop] = stateId;
        }

        // Cleanup previous state resources
        switch (prevStateId) {
            // Cleanup is keyed on prevStateId: leaving id 4 drops the arrow images and id 15
            // resets the mini-game fields.
            case 4:
                arrowImageTop = null;
                arrowImageBottom = null;
                break;
            case 15:
                targetRect = null;
                speedFactor = 0;
                playerPos = null;
                onTarget = false;
                gaugeLeft = 0;
                gaugeStep = 0;
                spriteRect = null;
                moveSpeed = 0;
                moveStep = 0;
                moveSpeedX = 0;
                hitFlag = false;
                trailPoint = null;
                break;
        }

        // Initialize new state
        switch (stateId) {
            case 0:
                break;
            case 1:
                Painter.stopSound(Dialog.soundPlayer);
                break;
            case 2:
                break;
            case 3:
                // Opening equipment closes both overlays, resets the tab cursor and rebuilds the
                // stat strings from Dialog.player before the slot list loads.
                clearStatDelta();
                bagOpen = false;
                levelTooLowOpen = false;
                pagerState[0] = 0;
                playerData = Dialog.player;
                refreshInfo();
                inventory.setTab(0, true);
                break;
            case 4:
                menuOpen = false;
                quantityOpen = false;
                inventory.setTab(5, true);
                // The pointer starts on the current row with no glide, then the arrow images are
                // loaded if not held yet.
                short[] rect = AnimationManager.getRect(1, 2 + inventory.getCursor());
                initAnim((short) (rect[0] + rect[2]), (short) (rect[1] + rect[3] / 2));
                if (arrowImageTop == null || arrowImageTop == null) {
                    arrowImageTop = Painter.loadImage("jiantou");
                    arrowImageBottom = Painter.loadImage("jiantou2");
                }
                break;
            case 5:
                confirmOpen = false;
                levelTooLowOpen = false;
                menuOpen = false;
                quantityOpen = false;
                inventory.setTab(6, true);
                break;
            case 6:
                inventory.setTab(8, true);
                break;
            case 7:
                playerData = Dialog.player;
                initPager(skillBuf, 4, 1);
                break;
            case 8: { // quest list
                // Each active quest index i reads its title at questTexts[2i] and description at
                // [2i + 1]; status 99 adds "not submitted", 100 "completed", anything else "not
                // completed".
                int[] indices = Dialog.activeQuests();
                listRows = new String[indices.length][2];
                for (int i = 0; i < indices.length; i++) {
                    listRows[i][0] = Dialog.questTexts[indices[i] << 1];
                    if (Dialog.questStates[indices[i]] == 99) {
                        listRows[i][0] = new StringBuffer().append(listRows[i][0]).append("(未提交)").toString();
                    } else if (Dialog.questStates[indices[i]] == 100) {
                        listRows[i][0] = new StringBuffer().append(listRows[i][0]).append("(已完成)").toString();
                    } else {
                        listRows[i][0] = new StringBuffer().append(listRows[i][0]).append("(未完成)").toString();
                    }
                    listRows[i][1] = Dialog.questTexts[(indices[i] << 1) + 1];
                }

                byte[] pager = pageBuf;
                int total = listRows.length;
                byte fontH = (byte) UiResources.lineHeight;

                pager[0] = 0;
                pager[1] = 0;
                pager[7] = fontH;
                // Five rows per page. Example: 12 quests give 3 pages with 2 on the last; 10 give
                // 2 pages, and the check below sets the last page to 5 instead of 0.
                pager[2] = (byte)(total / 5);
                if (total % 5 != 0) pager[2]++;
                pager[3] = 5;
                pager[4] = (byte)(total % 5);
                // An empty list keeps 0 pages and 0 on the last page, so totalCount is 0 and
                // confirm does nothing.
                if (total != 0 && total % 5 == 0) pager[4] = pager[3];
                pager[5] = -1;
                pager[6] = 2;
                pager[8] = 0;
                pageMessageOpen = false;
                break;
            }
            case 9:
                choiceBuf[0] = 0;
                break;
            case 12: {
                switch (subMenu) {
                    case 0:
                        inventory.setTab(9, true);
                        break;
                    case 1:
                        inventory.setTab(10, true);
                        break;
                }
                // The shop pointer starts on the current row of layout 6 without gliding.
                short[] rect2 = AnimationManager.getRect(6, 2 + inventory.getCursor());
                initAnim((short) (rect2[0] + rect2[2]), (short) (rect2[1] + rect2[3] / 2));
                break;
            }
            case 13:
                noSaveOpen = false;
                storeFailed = false;
                selectedSlot = 0;
                // The slot list is refreshed before the names are read, so the load screen shows
                // the stored saves.
                Dialog.refreshSaveSlots();
                slotNames = Dialog.saveSlotNames();
                break;
            case 14:
                returnConfirmOpen = false;
                break;
            case 15:
                AnimationManager.getRectOf((short) 20, (short) 2);
                gaugeBounds = AnimationManager.getRectOf((short) 20, (short) 8);
                markerRect = AnimationManager.getRectOf((short) 20, (short) 9);
                // Difficulty 1 to 5 raises drift speed and sprite id and narrows the hit zone by
                // 10 px per level. Example: a 100 px gauge at difficulty 3 gives 100 - 50 - 20 =
                // 30 px.
                switch (Dialog.difficulty) {
                    case 1:
                        speedFactor = 15;
                        moveStepSize = (moveSpeedX = Painter.random(1, 2)) + 2;
                        gaugeRangeW = (short) (gaugeBounds[2] - gaugeBounds[2] / 2);
                        spriteId = 4;
                        break;
                    case 2:
                        speedFactor = 15;
                        moveStepSize = (moveSpeedX = Painter.random(2, 3)) + 2;
                        gaugeRangeW = (short) (gaugeBounds[2] - gaugeBounds[2] / 2 - 10);
                        spriteId = 5;
                        break;
                    case 3:
                        speedFactor = 15;
                        moveStepSize = (moveSpeedX = Painter.random(3, 4)) + 2;
                        gaugeRangeW = (short) (gaugeBounds[2] - gaugeBounds[2] / 2 - 20);
                        spriteId = 6;
                        break;
                    case 4:
                        speedFactor = 15;
                        moveStepSize = (moveSpeedX = Painter.random(4, 5)) + 2;
                        gaugeRangeW = (short) (gaugeBounds[2] - gaugeBounds[2] / 2 - 30);
                        spriteId = 7;
                        break;
                    case 5:
                        speedFactor = 15;
                        moveStepSize = (moveSpeedX = Painter.random(5, 6)) + 2;
                        gaugeRangeW = (short) (gaugeBounds[2] - gaugeBounds[2] / 2 - 40);
                        spriteId = 8;
                        break;
                }
                // Dialog.vars[75] from 0 to 4 sets the target side from 130 to 170 px in 10 px
                // steps; other values keep the previous size.
                switch (Dialog.vars[75]) {
                    case 0: targetSize = 130; break;
                    case 1: targetSize = 140; break;
                    case 2: targetSize = 150; break;
                    case 3: targetSize = 160; break;
                    case 4: targetSize = 170; break;
                }
                // The square is centred on (120, 160); side 150 gives {45, 85, 150, 150}.
                targetRect = new short[]{
                    (short)(120 - targetSize / 2),
                    (short)(160 - targetSize / 2),
                    targetSize, targetSize
                };
                playerPos = AnimationManager.getRectOf((short) 20, (short) 4);
                onTarget = true;
                // The gauge starts full; a 150 px gauge drains 150 / 15 = 10 px per step.
                gaugeLeft = gaugeBounds[2];
                gaugeStep = (int)(gaugeLeft / speedFactor);
                spriteRect = new short[4];
                moveSpeed = 4;
                moveStep = 4;
                wanderDir = 0;
                wanderTimer = 0;
                hitFlag = false;
                // A fresh trail list each run, so points from an earlier run are not drawn.
                trailPoints = new Vector();
                break;
            case 23:
                initPager(auxPager, 4, 1);
                break;
            case 111: // save screen
                selectedSlot = 0;
                saveConfirmOpen = false;
                saveFailed = false;
                saveBlockedOpen = false;
                saveDone = false;
                // Both slot names are reloaded so the save screen shows the stored saves.
                loadSlots(1);
                loadSlots(2);
                break;
        }
    }

    
    public static void popState() {
        // Drops the top entry and makes the one below current; popping an empty stack sets stateId
        // to -1 and stackTop stays at -1.
        stackTop--;
        if (stackTop >= 0) {
            stateId = stateStack[stackTop];
            if (stackTop > 0) {
                prevStateId = stateStack[stackTop - 1];
            } else {
                prevStateId = -1;
            }
        } else {
            stateId = -1;
            if (stackTop < -1) stackTop = -1;
        }
    }

    // ---- Drawing helpers ----

   
    public static void drawSpriteFrame(Graphics g, short[] destRect, short spriteId,
                               short direction, short[] frameState, short[] dimen) {
        // updateFrame runs first because draw takes frameState[0] as the frame. The sprite is
        // anchored at the horizontal centre of destRect, 8 px above its bottom.
        AnimationPlayer ap = Dialog.animations[spriteId];
        ap.updateFrame(direction, frameState);
        ap.draw(g, direction, frameState[0],
            destRect[0] + (destRect[2] >> 1), destRect[1] + destRect[3] - 8,
            false, dimen);
    }

 
    private static void fillRectColor(Graphics g, short[] rect, int color) {
        short x = rect[0];
        short y = rect[1];
        short w = rect[2];
        short h = rect[3];
        int col0 = g.getColor();
        g.setColor(color);
        // Fills one pixel wider and taller so the fill covers the same area that drawRect outlines
        // with the same rectangle.
        g.fillRect(x, y, w + 1, h + 1);
        g.setColor(col0);
    }

 
    /**
     * Draws an outline in the given colour and then restores the caller's colour.
     */
    public static final void drawRectOutline(Graphics g, int x, int y, int w, int h, int color) {
        int col0 = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, w, h);
        g.setColor(col0);
    }

 
    private static void clearStatDelta() {
        // Zeroes in place so the array that drawEquip reads stays the same object.
        for (int i = 0; i < statDelta.length; i++) {
            statDelta[i] = 0;
        }
    }

    // ---- Specific draw routines ----

 
    private static final void drawEquip(Graphics g) {
        AnimationManager.drawItem(g, 0, 1);

        // Draw portrait
        short[] rect = AnimationManager.getRectOf((short) 0, (short) 15);
        // Portrait sprite from player property 6, facing 2, animated with portraitFrame.
        drawSpriteFrame(g, rect, playerData.props[6], (short) 2, portraitFrame, playerData.frameRect);

        // Draw stats list
        for (int j = 2; j <= 8; j++) {
            // Rows 2 to 8 of layout 0 show the stat strings; rows with a delta index also show the
            // previewed change.
            statBuf = AnimationManager.getRect(0, j);
            String statStr = null;
            int deltaIdx = -1;
            switch (j) {
                case 2: statStr = infoLines[6]; break;
                case 3: statStr = infoLines[8]; deltaIdx = 1; break;
                case 4: statStr = infoLines[9]; deltaIdx = 2; break;
                case 5: statStr = infoLines[0]; deltaIdx = 5; break;
                case 6: statStr = infoLines[1]; deltaIdx = 6; break;
                case 7: statStr = infoLines[4]; deltaIdx = 9; break;
                case 8: statStr = infoLines[7]; break;
            }
            // A positive change gets a plus sign and a negative one keeps its minus, giving
            // "120+15" or "120-5"; a zero change adds nothing.
            if (deltaIdx != -1) {
                if (statDelta[deltaIdx] > 0) {
                    statStr = new StringBuffer().append(statStr).append("+").append(statDelta[deltaIdx]).toString();
                } else if (statDelta[deltaIdx] < 0) {
                    statStr = new StringBuffer().append(statStr).append(statDelta[deltaIdx]).toString();
                }
            }
            AnimationManager.drawText(g, statStr, statBuf, 1);
        }
        // Cell 16 shows infoLines[5], the stats[11] value.
        statBuf = AnimationManager.getRectOf((short) 0, (short) 16);
        AnimationManager.drawText(g, infoLines[5], statBuf, 1);

        // Bag selection overlay
        if (bagOpen) {
            AnimationManager.drawItem(g, 18, 1);
            FishItem item = null;
            for (int j = 0; j < inventory.getPageSize(); j++) {
                item = inventory.getItem(j + inventory.getScroll());
                String name = "返回";
                if (item != null) {
                    name = item.getName();
                    // On the first page row 0 is the slot's current item and is marked as
                    // equipped; a null entry is the back row.
                    if (j == 0 && inventory.getScroll() == 0) {
                        name = new StringBuffer().append(name).append("(已装备)").toString();
                    }
                }
                if (j == inventory.getCursor()) {
                    AnimationManager.drawLabelAt(g, name, 18, j + 2, 15335567, -1, 1);
                } else {
                    AnimationManager.drawLabelAt(g, name, 18, j + 2, 4725504, -1, 0);
                }
            }
            // The description comes from the selected index, and the back row has none.
            if ((item = inventory.getItem(inventory.getSelectedIndex())) != null) {
                AnimationManager.drawLabelAt(g, item.getDescription(), 18, 6, 6961408, 16777215, 0);
            }
        }

        // Footer message or item list
        if (levelTooLowOpen) {
            // The level message covers the screen and the slot list is not drawn.
            Painter.drawMessageBox(g, "等级不够,无法装备", null, "返回", 0, 16777215);
            return;
        }
        if (bagOpen) return; // don't show item list when bag overlay is open

        // Slot rows start at cell 9; an empty slot reads "not equipped".
        for (int j = 0; j < inventory.getPageSize(); j++) {
            FishItem item = inventory.getItem(j + inventory.getScroll());
            String name = "未装备";
            if (item != null) name = item.getName();
            if (j == inventory.getCursor()) {
                AnimationManager.drawLabelAt(g, name, 0, j + 9, 15335567, -1, 1);
            } else {
                AnimationManager.drawLabelAt(g, name, 0, j + 9, 4725504, -1, 0);
            }
        }
    }

   
    private static void drawItemList(Graphics g) {
        AnimationManager.drawItem(g, 3, 1);
        if (inventory.getItemCount() > 0) {
            for (int j = 0; j < inventory.getPageSize(); j++) {
                FishItem item = inventory.getItem(inventory.getScroll() + j);
                String name;
                // Entries without an item show a row of question marks instead of a name.
                if (item == null) {
                    name = "？？？？？";
                } else {
                    name = item.getName();
                }
                if (j == inventory.getCursor()) {
                    AnimationManager.drawLabelAt(g, name, 3, j + 2, 15335567, -1, 1);
                } else {
                    AnimationManager.drawLabelAt(g, name, 3, j + 2, 4725504, -1, 0);
                }
            }
            FishItem selected = inventory.getSelected();
            if (selected != null) {
                AnimationManager.drawLabelAt(g, inventory.getSelected().getDescription(), 3, 12, 6961408, 16777215, 0);
            }
        }
    }

    // ---- Skills (技能) ----

   
    private static void drawSkill(Graphics g) {
        Dialog.drawBackground(g, 15314721);
        AnimationManager.drawItem(g, 4, 1);

        // Cells 10 to 13 are the four skill names; the selected one also draws its frame 2 + index
        // and uses the selected colour.
        for (int j = 10; j <= 13; j++) {
            if (skillBuf[0] == j - 10) {
                AnimationManager.drawItem(g, 4, 2 + skillBuf[0]);
                AnimationManager.drawLabelAt(g, SkillData.getName(j - 10), 4, j,
                    15335567, -1, 1);
            } else {
                AnimationManager.drawLabelAt(g, SkillData.getName(j - 10), 4, j,
                    4725504, -1, 0);
            }
        }
    }

    // ---- Paged quest list ----

 
    private static final void drawPagedList(Graphics g) {
        AnimationManager.drawItem(g, 5, 1);

        // An open description replaces the list; otherwise only the current page's rows are drawn.
        if (pageMessageOpen) {
            AnimationManager.drawItem(g, 5, 7);
            AnimationManager.drawLabelAt(g, listRows[pageIndex][1], 5, 8,
                6961408, 16777215, 0);
        } else {
            // Rows are indexed from pageStartIndex, so the list row matches what cursorIndex
            // selects.
            for (int j = 0; j < pageItemCount(pageBuf); j++) {
                if (pageStartIndex(pageBuf) + j == cursorIndex(pageBuf)) {
                    AnimationManager.drawLabelAt(g, listRows[pageStartIndex(pageBuf) + j][0], 5, j + 2,
                        15335567, -1, 1);
                } else {
                    AnimationManager.drawLabelAt(g, listRows[pageStartIndex(pageBuf) + j][0], 5, j + 2,
                        4725504, -1, 0);
                }
            }
        }
    }

  
    public static void setCategory(byte category) {
        menuCategory = category;
    }

 
    public static byte getCategory() {
        return menuCategory;
    }

  
    public static void setSubMenu(byte sub) {
        subMenu = sub;
    }

    /**
     * The shop's catalogue: a new FishItem for every table row sold in a shop (list 0 or 1), in
     * table order. PagedMenu splits it with FishItem.filter.
     */
    public static FishItem[] getItems() {
        Vector catalogue = new Vector();
        for (int row = 0; row < FishItem.table.length; row++) {
            FishItem item = new FishItem(row);
            if (item.getAttribute(4) >= 0) catalogue.addElement(item);
        }
        FishItem[] result = new FishItem[catalogue.size()];
        catalogue.copyInto(result);
        return result;
    }

    // ---- Options (系统) ----

    /**
     * The option rows with the sound setting; left turns sound on and right off, as update reads
     * them.
     */
    private static void drawOptions(Graphics g) {
        Dialog.drawScreenBackground(g);
        for (int j = 0; j < optionNames.length; j++) {
            String label = optionNames[j];
            if (j == 0) {
                label = new StringBuffer().append(label).append(Dialog.soundEnabled ? "：开" : "：关").toString();
            }
            // Rows are 120 x 28 at x 60, spaced 40 px from y 100, so row 2 sits at y 180; text is
            // centred at x 120.
            statBuf = new short[]{60, (short) (100 + j * 40), 120, 28};
            // Only the chosen row gets the filled background and frame.
            if (j == choiceBuf[0]) {
                fillRectColor(g, statBuf, 1341075);
                drawFrame(g, statBuf);
            }
            Painter.drawOutlinedString(g, label, 120, statBuf[1] + 6, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
        }
        Dialog.drawSoftKeys(g, "确定", "返回");
    }

    // ---- Shop screen ----

   
    private static void drawBuyScreen(Graphics g) {
        Dialog.drawPanel(g);
        AnimationManager.drawItem(g, 6, 1);

        if (inventory.getItemCount() > 0) {
            for (int j = 0; j < inventory.getPageSize(); j++) {
                if (j == inventory.getCursor()) {
                    AnimationManager.drawLabelAt(g,
                        inventory.getItem(inventory.getScroll() + j).getName(),
                        6, j + 2, 15335567, -1, 1);
                    // Each row shows its unit price 10 px left of the layout cell.
                    statBuf = AnimationManager.getRect(6, j + 7);
                    statBuf[0] -= 10;
                    AnimationManager.drawText(g,
                        String.valueOf(inventory.getItem(inventory.getScroll() + j).getPrice()),
                        statBuf, 1);
                } else {
                    AnimationManager.drawLabelAt(g,
                        inventory.getItem(inventory.getScroll() + j).getName(),
                        6, j + 2, 4725504, -1, 0);
                    statBuf = AnimationManager.getRect(6, j + 7);
                    statBuf[0] -= 10;
                    AnimationManager.drawText(g,
                        String.valueOf(inventory.getItem(inventory.getScroll() + j).getPrice()),
                        statBuf, 1);
                }
            }
            AnimationManager.drawLabelAt(g, inventory.getSelected().getDescription(), 6, 12, 6961408, 16777215, 0);
        }

        // Player gold
        statBuf = AnimationManager.getRectOf((short) 6, (short) 14);
        AnimationManager.drawText(g, String.valueOf(playerData.stats[11]), statBuf, 1);

        drawListPointer(g);

        if (buyOpen) {
            // The quantity box shows the full cost, quantity times price, with no halving as in
            // selling.
            for (int j = 0; j <= 6; j++) {
                if (j == 6) {
                    AnimationManager.drawItemWithText(g, 15, 6, -1, -1, String.valueOf(buyQuantity));
                    statBuf = AnimationManager.getRectOf((short) 15, (short) 7);
                    AnimationManager.drawText(g,
                        String.valueOf(buyQuantity * inventory.getSelected().getPrice()), statBuf, 1);
                } else {
                    AnimationManager.drawItem(g, 15, j);
                }
            }
        }

        if (buyFailed) {
            Painter.drawMessageBox(g, buyFailText, null, "返回", 0, 16777215);
        }
    }

    // ---- Load screen ----
  
    private static void drawLoadScreen(Graphics g) {
        Dialog.drawScreenBackground(g);
        AnimationManager.drawItem(g, 12, 1);
        AnimationManager.drawItem(g, 12, 6);
        AnimationManager.drawItem(g, 12, 7);

        // Title bar
        statBuf = AnimationManager.getRectOf((short) 12, (short) 2);
        fillRectColor(g, statBuf, 3487777);
        drawFrame(g, statBuf);
        // Centres the title in the bar: the shift applies to the difference, so width 120 and text
        // 48 give 36 px.
        Painter.drawOutlinedString(g, "读取记录",
            statBuf[0] + (statBuf[2] - g.getFont().stringWidth("读取记录") >> 1),
            statBuf[1] + (statBuf[3] - UiResources.lineHeight) / 2,
            20, 16777215, 0);

        // Two save slots
        for (int j = 0; j <= 1; j++) {
            // Cells 3 and 4 are the slot boxes and cells 5 and 6 their text areas, moved 3 px up
            // and left when drawn.
            statBuf = AnimationManager.getRectOf((short) 12, (short) (j + 3));
            if (j == selectedSlot) fillRectColor(g, statBuf, 1341075);
            drawFrame(g, statBuf);

            statBuf = AnimationManager.getRectOf((short) 12, (short) (j + 5));
            g.setColor(16777215);
            // The selected slot uses drawTextInRect in another colour; the other slot uses wrapped
            // text.
            if (j == selectedSlot) {
                g.setColor(16711680);
                Painter.drawTextInRect(g, slotNames[j], new short[]{
                    (short)(statBuf[0] - 3), (short)(statBuf[1] - 3),
                    statBuf[2], statBuf[3]
                }, 17, 16711680, 16777215);
            } else {
                Painter.drawWrappedTextColored(g, slotNames[j], 0, statBuf[0] - 3, statBuf[1] - 3,
                    statBuf[2], statBuf[3], 17, 6961408, 16777215);
            }
        }

        Dialog.drawSoftKeys(g, "确定", "返回");
    }

   
    public static void drawHud(Graphics g) {
        AnimationManager.drawItem(g, 16, 1);

        statBuf = AnimationManager.getRectOf((short) 16, (short) 8);
        // The HUD shows player stats[0] and Dialog.vars 9, 10 and 11; the vars[9] box appears only
        // when that value is above 0.
        AnimationManager.drawText(g, String.valueOf(Dialog.player.stats[0]), statBuf, 1);

        if (Dialog.vars[9] > 0) {
            AnimationManager.drawItem(g, 16, 12);
            statBuf = AnimationManager.getRectOf((short) 16, (short) 9);
            AnimationManager.drawText(g, String.valueOf(Dialog.vars[9]), statBuf, 1);
        }

        statBuf = AnimationManager.getRectOf((short) 16, (short) 10);
        AnimationManager.drawText(g, String.valueOf(Dialog.vars[10]), statBuf, 1);

        statBuf = AnimationManager.getRectOf((short) 16, (short) 11);
        AnimationManager.drawText(g, String.valueOf(Dialog.vars[11]), statBuf, 1);

        // Resets the clip to the full screen before the last two frames so an earlier clip cannot
        // cut them.
        g.setClip(0, 0, 240, 320);
        AnimationManager.drawItem(g, 16, 3);
        AnimationManager.drawItem(g, 16, 2);
    }

   
    public static final void drawKeyHint(Graphics g, int key) {
        int left = 0;
        int right = 2;
        // Four key codes replace one of the two hint frames; any other key keeps frames 0 and 2.
        if (key == 131584) left = 7;
        else if (key == 131585) left = 4;
        else if (key == 131587) right = 9;
        else if (key == 131586) right = 14;
        AnimationManager.drawItem(g, 11, left);
        AnimationManager.drawItem(g, 11, right);
    }

    // ---- Mini-game drawing ----

    
    private static void drawMiniGame(Graphics g) {
        Dialog.drawScreenBackground(g);
        g.setColor(255);

        // Frame 1 is drawn while the gauge has not gone below 0.
        if (gaugeLeft >= 0) {
            AnimationManager.drawItem(g, 20, 1);
        }

        // Draw gauge bar (shrinking)
        drawingSprite = true;
        short[] rect = AnimationManager.getRectOf((short) 20, (short) 2);
        // Clips to the remaining gauge width so the bar appears to shrink as gaugeLeft falls.
        g.setClip(rect[0], rect[1], gaugeLeft, rect[3]);
        AnimationManager.drawItem(g, 20, 2);
        drawingSprite = false;
        g.setClip(0, 0, 240, 320);

        // After the drain, the hit zone is drawn clipped to gaugeRangeW and the marker moves by
        // moveStep each drawn frame.
        if (gaugeLeft <= 0) {
            // Gauge ran out
            AnimationManager.drawItem(g, 20, 7);
            drawingSprite = true;
            g.setClip(gaugeBounds[0], gaugeBounds[1], gaugeRangeW, gaugeBounds[3]);
            AnimationManager.drawItem(g, 20, 8);
            drawingSprite = false;
            g.setClip(0, 0, 240, 320);
            AnimationManager.drawItem(g, 20, 14);
            markerRect[0] += moveStep;
            AnimationManager.playAnimationInCell(g, 20, 9, markerRect);
        }

        AnimationManager.drawItem(g, 20, 3);
        AnimationManager.playAnimationAt(g, 20, 4, spriteId, direction, playerPos);

        // Arrow button press animations
        if (leftPressed) {
            // At most one arrow highlight per frame, checked in the order left, right, up, down;
            // only the drawn flag is cleared, so others show on later frames.
            AnimationManager.drawItem(g, 20, 12);
            leftPressed = false;
        } else if (rightPressed) {
            AnimationManager.drawItem(g, 20, 13);
            rightPressed = false;
        } else if (upPressed) {
            AnimationManager.drawItem(g, 20, 10);
            upPressed = false;
        } else if (downPressed) {
            AnimationManager.drawItem(g, 20, 11);
            downPressed = false;
        }

        // Target rectangle
        if (onTarget) {
            // The target outline is drawn in one colour while the sprite is inside and another
            // once it has left.
            g.setColor(0, 0, 0);
        } else {
            g.setColor(16711680);
        }
        g.drawRect(targetRect[0], targetRect[1], targetRect[2], targetRect[3]);

        AnimationManager.drawItem(g, 20, 15);
        // A line joins the sprite's anchor point to the fixed point (120, 300).
        g.drawLine(spriteRect[0], spriteRect[1], 120, 300);

        // Hit effect
        if (hitFlag) {
            // A hit sets Dialog.vars[76] to 1 and hands control to Dialog state 8 only after the
            // hit animation finishes.
            Dialog.vars[76] = 1; // success
            AnimationManager.drawCell(g, 20, 6);
            if (AnimationManager.isAnimDone(20, 6)) {
                Dialog.changeState((byte) 8);
            }
        }

        // Miss effect
        if (missFlag) {
            // A miss sets Dialog.vars[76] to 2 and leaves at once; the flag is cleared for the
            // next run.
            Dialog.vars[76] = 2;
            Dialog.changeState((byte) 8);
            missFlag = false;
        }

        // Draw trail points
        for (int j = 0; j < trailPoints.size(); j++) {
            // Each trail point plays its animation from its own frame state at its stored
            // position.
            trailPoint = (short[][]) trailPoints.elementAt(j);
            AnimationManager.playAnimationInRect(g, 20, 5,
                trailPoint[0], trailPoint[1][0], trailPoint[1][1]);
            trailPoints.setElementAt(trailPoint, j);
            if (trailPoint[0][0] == 0 && trailPoint[0][1] == 0) {
                // A point whose frame state reads {0, 0} after playing is removed, and j-- keeps
                // the next element from being skipped.
                trailPoints.removeElementAt(j--);
            }
        }
    }

    // ---- Save screen (存档) ----

   
    private static void loadSlots(int slot) {
        // Refreshes one stored slot and then rereads both names.
        Dialog.refreshSaveSlot(slot);
        slotNames = Dialog.saveSlotNames();
    }

    
    private static void drawSaveScreen(Graphics g) {
        // Clears and draws the backdrop itself, the same as render does before the stack.
        Dialog.drawBackground(g, 0);
        Dialog.drawScreenBackground(g);

        AnimationManager.drawItem(g, 12, 1);
        AnimationManager.drawItem(g, 12, 7);
        AnimationManager.drawItem(g, 12, 8);

        // Title bar
        statBuf = AnimationManager.getRectOf((short) 12, (short) 2);
        fillRectColor(g, statBuf, 1341075);
        drawFrame(g, statBuf);
        Painter.drawOutlinedString(g, "存档",
            statBuf[0] + (statBuf[2] - g.getFont().stringWidth("存档") >> 1),
            statBuf[1] + (statBuf[3] - UiResources.lineHeight) / 2,
            20, 16777215, 0);

        // Two save slots
        for (int j = 3; j <= 4; j++) {
            statBuf = AnimationManager.getRect(12, j);
            fillRectColor(g, statBuf, 1056528);
            short[] rect = statBuf;
            // Four nested outlines, each 1 px further in, frame each slot box.
            g.setColor(4004106);
            g.drawRect(rect[0], rect[1], rect[2], rect[3]);
            g.setColor(2952963);
            g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
            g.setColor(1049600);
            g.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
            g.setColor(1049600);
            g.drawRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);

            // The selected slot also gets the frame.
            if (selectedSlot == j - 3) {
                drawFrame(g, statBuf);
            }
            statBuf = AnimationManager.getRect(12, j + 2);
            g.setColor(16777215);
            if (selectedSlot == j - 3) {
                Painter.drawTextInRect(g, slotNames[j - 3], statBuf, 17, 16777215, 16711680);
            } else {
                Painter.drawWrappedTextInRect(g, slotNames[j - 3], 0, statBuf, 17, 6961408, 16777215);
            }
        }

        Dialog.drawSoftKeys(g, "确定", "返回");
    }

  
    /**
     * Two-pixel border: an outer outline and one 1 px inside it; it leaves the colour set to the
     * inner one.
     */
    private static void drawFrame(Graphics g, short[] rect) {
        g.setColor(9496760);
        g.drawRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(1341075);
        g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
    }

    // ---- Cursor animation helpers ----

 
    static void initAnim(short x, short y) {
        // Places the pointer at once, with position and target equal, so no glide happens.
        animTargetX = x;
        animX = x;
        animTargetY = y;
        animY = y;
    }

  
    static void setAnimTarget(short targetX, short targetY) {
        // The glide takes four frames with steps rounded toward zero. Example: from y 110 to 140
        // the step is 30 / 4 = 7.
        animFrames = 4;
        animTargetX = targetX;
        animTargetY = targetY;
        animStepX = (short)((animTargetX - animX) / animFrames);
        animStepY = (short)((animTargetY - animY) / animFrames);
    }

   
    static void drawItemAnim(Graphics g) {
        // Counts the frames down. Example: with 4 frames the pointer moves to 117, 124 and 131,
        // then snaps to 140, and the snap absorbs the rounding.
        animFrames = animFrames-- > 0 ? animFrames : 0;

        if (animFrames > 0) {
            animX += animStepX;
            animY += animStepY;
            AnimationManager.playAnimationInCell(g, 13, 7, new short[]{
                animX, (short)(animY + 2), 5, 5
            });
        } else {
            animX = animTargetX;
            animY = animTargetY;
            AnimationManager.playAnimationInCell(g, 13, 6, new short[]{
                animX, (short)(animY + 2), 5, 5
            });
        }
    }

  
    private static void drawListPointer(Graphics g) {
        // Same glide as drawItemAnim but 6 px lower; both share animFrames, so calling both in one
        // frame would use up two glide frames.
        animFrames = animFrames-- > 0 ? animFrames : 0;

        if (animFrames > 0) {
            animX += animStepX;
            animY += animStepY;
            AnimationManager.playAnimationInCell(g, 13, 7, new short[]{
                animX, (short)(animY + 6), 5, 5
            });
        } else {
            animX = animTargetX;
            animY = animTargetY;
            AnimationManager.playAnimationInCell(g, 13, 6, new short[]{
                animX, (short)(animY + 6), 5, 5
            });
        }
    }
}
