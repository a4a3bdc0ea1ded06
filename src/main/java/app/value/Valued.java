/*
 * Single-method interface for types that expose one Object value through getValue.
 */
package app.value;

public abstract interface Valued {
  public abstract Object getValue();
}
