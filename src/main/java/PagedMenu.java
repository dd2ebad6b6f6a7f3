/*
 * Keeps a scrolling list of items for one of thirteen menu tabs, built from the player's
 * inventory, buffs or a global item list. setTab saves the old tab's position, switches tab and
 * calls refresh, which rebuilds the list and pulls the selection back inside it; moveCursor then
 * steps through the list on key flags. The selected entry is at scroll plus cursor.
 */
import java.util.Enumeration;

public final class PagedMenu {

  public static PagedMenu INSTANCE = new PagedMenu();

  /**
   * Visible rows per tab, indexed by tab; tabs 6 and 8 show five rows and tab 11 shows three.
   */
  private static final byte[] PAGE_SIZES = {
    4, 4, 4, 4, 4, 4, 5, 4, 5, 4, 4, 3, 4
  };

  /**
   * Scroll and cursor saved per tab by setTab, stored as bytes.
   */
  private static byte[][] savedPositions = 
    new byte[PAGE_SIZES.length][2];

  private int tab;

  private int scroll;
  /**
   * Row of the highlight within the visible page, counted from scroll.
   */
  private int cursor;

  private ObjectList items = new ObjectList(this);

  private PagedMenu() {}

  public final boolean moveCursor() {

    int oldScroll = scroll;
    int oldCursor = cursor;

    // Flag 1 moves the highlight back, then scrolls, then wraps to the last item: with 7 items on
    // a 4-row page, scroll becomes 3 and cursor 3.
    if (Flags.isPressed(1)) {
      if (cursor > 0) {
        --cursor;
      } else if (scroll > 0) {
        --scroll;
      } else {
        scroll = Math.max(items.getSize() - PAGE_SIZES[tab], 0);
        cursor = items.getSize() - scroll - 1;
      }
    } else if (Flags.isPressed(2)) {
      // Flag 2 advances the highlight while it stays on the page and on an item, then scrolls,
      // then wraps to the first item.
      if (cursor < PAGE_SIZES[tab] - 1 && cursor < items.getSize() - 1) {
        ++cursor;
      } else if (scroll < items.getSize() - PAGE_SIZES[tab]) {
        ++scroll;
      } else {
        scroll = cursor = 0;
      }
    }

    return !(oldScroll == scroll && oldCursor == cursor);
  }

  public final void refresh() {

    items.clear();

    MagePlayer mage = Dialog.player;

    switch (tab) {
      case 0:
        FishItem item;
        // Four fixed entries, looked up by stat values turned into string keys.
        items.add((FishItem) mage.inventory.get(mage.stats[28] + ""));
        items.add((FishItem) mage.inventory.get(mage.stats[29] + ""));
        items.add((FishItem) mage.inventory.get(mage.stats[32] + ""));
        items.add((FishItem) mage.inventory.get(mage.stats[33] + ""));
        
        break;

      case 1:
        // Slot zero is a placeholder that setFirst replaces with an equipped item of this type;
        // tabs 1 to 4 filter types 3, 0, 2 and 4.
        items.add(null);

        Enumeration enumeration = Dialog.player.inventory.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.inventory.get(enumeration.nextElement())).getType() == 3) {
            if (mage.isEquipped(item)) {
              items.setFirst(item, 0);
            } else {
              items.add(item);
            }
          }
        }

        break;

      case 2:
        items.add(null);

        enumeration = Dialog.player.inventory.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.inventory.get(enumeration.nextElement())).getType() == 0) {
            if (mage.isEquipped(item)) {
              items.setFirst(item, 0);
            } else {
              items.add(item);
            }
          }
        }

        break;

      case 3:
        items.add(null);

        enumeration = mage.inventory.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.inventory.get(enumeration.nextElement())).getType() == 2) {
            if (mage.isEquipped(item)) {
              items.setFirst(item, 0);
            } else {
              items.add(item);
            }
          }
        }

        break;

      case 4:
        items.add(null);

        enumeration = mage.inventory.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.inventory.get(enumeration.nextElement())).getType() == 4) {
            if (mage.isEquipped(item)) {
              items.setFirst(item, 0);
            } else {
              items.add(item);
            }
          }
        }

        break;

      case 5:
        // Buffs other than type 4; tab 8 lists the type-4 ones.
        enumeration = Dialog.player.buffs.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.buffs.get(enumeration.nextElement())).getType() != 4) {
            items.add(item);
          }
        }

        break;

      case 6:
        enumeration = Dialog.player.inventory.keys();
        while (enumeration.hasMoreElements()) {
          item = (FishItem) mage.inventory.get(enumeration.nextElement());
          items.add(item);
        }

        break;

      case 8:
        enumeration = Dialog.player.buffs.keys();
        while (enumeration.hasMoreElements()) {
          if ((item = 
            (FishItem) mage.buffs.get(enumeration.nextElement())).getType() == 4) {
            items.add(item);
          }
        }
        
        // Pads tab 8 to its five rows: with two matching buffs, three nulls are added.
        int missing = PAGE_SIZES[8] - items.getSize();
        
        if (missing > 0) {
          for (int n = missing; n > 0; n--) {
            items.add(null);
          }
        }
        
        break;

      case 9:
        // Tabs 9 and 10 filter the global item list by 0 and 1; tabs 7, 11 and 12 have no case and
        // stay empty.
        FishItem[] list = 
          FishItem.filter(Inventory.getItems(), (byte) 0);

        for (int i = 0; i < list.length; i++) {
          items.add(list[i]);
        }

        break;

      case 10:
        list = FishItem.filter(Inventory.getItems(), (byte) 1);

        for (int i = 0; i < list.length; i++) {
          items.add(list[i]);
        }

        break;
    }

    // If the selection is on or past the last item, the page is aligned to the list end: with
    // scroll 5 and cursor 2 over 3 items, scroll becomes 0 and cursor 2.
    if (scroll + cursor >= items.getSize() - 1) {
      scroll = Math.max(items.getSize() - PAGE_SIZES[tab], 0);
      cursor = items.getSize() - scroll - 1;
    }
  }

  public final void setTab(int tabIndex, boolean reset) {
    // The outgoing tab's position is saved first so that a later non-reset return restores it.
    savedPositions[tab][0] = (byte) scroll;
    savedPositions[tab][1] = (byte) cursor;

    tab = (byte) tabIndex;
    if (reset) {
      scroll = cursor = 0;
    } else {
      scroll = savedPositions[tab][0];
      cursor = savedPositions[tab][1];
    }

    refresh();
  }

  public final FishItem getSelected() {
    if (items.getSize() > 0) {
      // May return null for a placeholder row in tabs 1 to 4 and 8.
      return (FishItem) items.get(scroll + cursor);
    } else {
      return null;
    }
  }

  public final int getSelectedIndex() {
    return scroll + cursor;
  }

  public final int getScroll() {
    return scroll;
  }

  public final int getCursor() {
    return cursor;
  }

  public final int getItemCount() {
    return items.getSize();
  }

  public final FishItem getItem(int index) {
    if (index >= 0 && index < items.getSize()) {
      return (FishItem) items.get(index);
    }

    return null;
  }

  public final int getPageSize() {
    if (PAGE_SIZES[tab] <= items.getSize()) {
      return PAGE_SIZES[tab];
    } else {
      return items.getSize();
    }
  }
}
