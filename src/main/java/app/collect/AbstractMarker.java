/*
 * Empty package-private abstract class that declares no state or behaviour.
 */
package app.collect;

abstract class AbstractMarker {

}
