/*
 * Orders two Comparables so that null sorts first; identical references, including two nulls,
 * compare equal.
 */
package app.compare;

abstract class NullSafeCompare {
  public static int compareNullsFirst(Comparable left, Comparable right) {
    if (left == right)
      return 0;
    if (left == null)
      return -1;
    if (right == null)
      return 1;
    return left.compareTo(right);
  }
}
