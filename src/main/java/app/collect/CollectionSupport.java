/*
 * Empty abstract class: a subclass inherits nothing from it but the type.
 */
package app.collect;

public abstract class CollectionSupport {
}
