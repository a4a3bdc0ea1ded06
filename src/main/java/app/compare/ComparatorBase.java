/*
 * Abstract subclass of StringResources that adds only a protected no-argument constructor.
 */
package app.compare;

public abstract class ComparatorBase extends StringResources {
  protected ComparatorBase() {
  }
}
