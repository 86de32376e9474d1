/*
 * Holds fixed build-time switches, each parsed once from a literal string into a constant boolean.
 */
package solvoza.radarapp.weather;

public final class FeatureFlags {

    public static final boolean debugMode = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean showFullVersionButton = Boolean.parseBoolean("false");
    public static final boolean hideFullVersionButton = Boolean.parseBoolean("true");
}
