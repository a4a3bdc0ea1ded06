/*
 * Immutable, serializable holder for one object; toString returns "null" when the held value is
 * null.
 */
package app.value;

import java.io.Serializable;

public final class ValueHolder implements Valued, Serializable {
  private final Object value;

  public ValueHolder(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return this.value;
  }
  
  @Override
  public String toString() {
    return String.valueOf(this.getValue());
  }

}
