/*
 * Declares an abstract class without members; subclasses gain only this type.
 */
package app.compare;

public abstract class StringResources {
}
