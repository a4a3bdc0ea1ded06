/*
 * Holds a single global mutable boolean switch that starts false.
 */
package R;

public abstract class FeatureFlags {

    public static boolean enabled = false;
}
