/*
 * Builds a kotlin Pair with the spec first and the value second.
 */
package app.value;

import kotlin.Pair;

public abstract class ValueFactory {

  public static final Pair of(Object spec, Object value) {
    return new Pair(spec, value);
  }
}
