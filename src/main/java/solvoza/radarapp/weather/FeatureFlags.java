package solvoza.radarapp.weather;

public final class FeatureFlags {

    /**
     * parseBoolean is true only for "true", ignoring case; anything else gives false.
     */
    public static final boolean FIRST_FEATURE_ENABLED = Boolean.parseBoolean("false");
    public static final boolean SECOND_FEATURE_ENABLED = Boolean.parseBoolean("true");
    public static final boolean THIRD_FEATURE_ENABLED = Boolean.parseBoolean("false");
    public static final boolean FOURTH_FEATURE_ENABLED = Boolean.parseBoolean("true");
}
