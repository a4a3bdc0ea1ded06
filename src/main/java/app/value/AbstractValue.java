/*
 * Abstract subclass of ValueBase that adds only a protected no-argument constructor.
 */
package app.value;

public abstract class AbstractValue extends ValueBase {
  protected AbstractValue() {
  }
}
