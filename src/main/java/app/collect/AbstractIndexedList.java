/*
 * Base for lists whose size() and remove(int) are final and forward to computeSize() and
 * removeItem(int), so subclasses provide those along with getItem(int).
 */
package app.collect;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMutableList;

public abstract class AbstractIndexedList extends AbstractList implements List, KMutableList {
  protected AbstractIndexedList() {
  }

  public abstract int computeSize();

  public abstract Object getItem(int i);

  public abstract Object removeItem(int i);

  @Override
  public final int size() {
    return this.computeSize();
  }

  /**
   * remove(int) is final too, so subclasses implement removeItem(int) instead.
   */
  @Override
  public final Object remove(int i) {
    return this.removeItem(i);
  }

}
