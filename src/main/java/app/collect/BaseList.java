/*
 * Abstract subclass of CollectionBase that adds only a protected no-argument constructor.
 */
package app.collect;

public abstract class BaseList extends CollectionBase {

  protected BaseList() {}

}
