/*
 * A menu entry built by RadarTypeLoader; type holds the RadarLayer constant's name, such as "WIND"
 * rather than its key "wind", and icon and iconActive are drawable ids.
 */
package solvoza.radarapp.weather.models.radar;

/**
 * One entry of the radar-type menu: its title, its type (a RadarLayer name) and its two icons.
 */
public class RadarType {
    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
