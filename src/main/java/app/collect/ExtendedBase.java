/*
 * Abstract subclass of CollectionSupport that adds only a protected no-argument constructor.
 */
package app.collect;

public abstract class ExtendedBase extends CollectionSupport {
  protected ExtendedBase() {
  }
}
