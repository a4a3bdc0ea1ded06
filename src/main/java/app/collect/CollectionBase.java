/*
 * Abstract class with no members; it can be extended but never instantiated.
 */
package app.collect;

public abstract class CollectionBase {
}
