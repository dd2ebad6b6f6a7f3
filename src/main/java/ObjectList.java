/**
 * Growable object list: add extends a full array by ten slots, or doubles it when the step is not
 * positive, then copies the used entries across; get checks only the upper bound.
 */
final class ObjectList {

  private Object[] elements = new Object[25];
  private int size;
  private int growth = 10;

  private ObjectList(PagedMenu o, int capacity) {}

  ObjectList(PagedMenu o) {
    this(o, 25);
  }

  public final int getSize() {
    return size;
  }

  public final void add(Object o) {
    int ensuredSize = size + 1;

    if (ensuredSize > elements.length) {
      Object[] oldElements = elements;

      // With all 25 slots used, the 26th add makes a 35-slot array.
      int newCap = 
        growth > 0 ? elements.length + growth : elements.length << 1;
      if (newCap < ensuredSize) {
        newCap = ensuredSize;
      }

      elements = new Object[newCap];
      System.arraycopy(oldElements, 0, elements, 0, size);
    }

    elements[size++] = o;
  }

  // always replaces the first element; i is not used
  public final void setFirst(Object o, int i) {
    if (0 < size) {
      elements[0] = o;
    } else {
      throw new ArrayIndexOutOfBoundsException(0 + " >= " + size);
    }
  }

  public final void clear() {
    // Nulling the used slots drops their references so cleared items can be collected.
    for (int i = 0; i < size; i++) {
      elements[i] = null;
    }

    size = 0;
  }

  public final Object get(int index) {
    if (index < size) {
      return elements[index];
    } else {
      throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
    }
  }
}
