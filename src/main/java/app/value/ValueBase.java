/*
 * Abstract class with no fields or methods, usable only as a supertype.
 */
package app.value;

public abstract class ValueBase {
}
