/*
 * Interface with one no-argument method, get, which returns an Object.
 */
package app.function;

public interface Supplier {
  Object get();
}
