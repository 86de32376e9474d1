/*
 * Where the real forecast service reports observed and predicted weather, these values are a pure
 * function of coordinates and time: the same latitude, longitude and second always give the same
 * JSON.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in servers (see StandInServer): stands in for the forecast service behind the
 * app's proxy (types 2 and 5). The weather is computed from latitude, longitude and time (season,
 * hour of the day, and a smooth noise per place and time), in °F and mph, in the Dark-Sky-like
 * shape the app's models read.
 */
final class Forecast {

    static JsonObject build(double lat, double lng, long timeSec) {
        ZoneId zone = zoneFor(lat, lng);
        JsonObject root = new JsonObject();
        root.addProperty("latitude", lat);
        root.addProperty("longitude", lng);
        root.addProperty("timezone", zone.getId());
        double offset = zone.getRules().getOffset(Instant.ofEpochSecond(timeSec)).getTotalSeconds() / 3600.0;
        if (offset == Math.rint(offset)) {
            root.addProperty("offset", (int) offset);
        } else {
            root.addProperty("offset", offset);
        }
        root.add("currently", point(lat, lng, timeSec));

        // Even for a request at a given time, the hourly block covers 48 hours and the daily block
        // eight days from that time, whereas the real forecast service's answer for a given time
        // covers only that one day.
        JsonArray hours = new JsonArray();
        Map<String, Integer> hourlyCount = new HashMap<>();
        long firstHour = timeSec - Math.floorMod(timeSec, 3600L);
        for (int i = 0; i < 48; i++) {
            JsonObject hour = point(lat, lng, firstHour + i * 3600L);
            hourlyCount.merge(hour.get("icon").getAsString(), 1, Integer::sum);
            hours.add(hour);
        }
        root.add("hourly", block(hourlyCount, "for the next 48 hours.", hours));

        JsonArray days = new JsonArray();
        Map<String, Integer> dailyCount = new HashMap<>();
        LocalDate date = Instant.ofEpochSecond(timeSec).atZone(zone).toLocalDate();
        for (int i = 0; i < 8; i++) {
            JsonObject day = day(lat, lng, date.plusDays(i), zone);
            dailyCount.merge(day.get("icon").getAsString(), 1, Integer::sum);
            days.add(day);
        }
        root.add("daily", block(dailyCount, "this week.", days));
        return root;
    }

    /** The zone of the nearest table city when one is near, else the whole-hour zone of the longitude. */
    private static ZoneId zoneFor(double lat, double lng) {
        Places.City city = Places.nearest(lat, lng);
        if (city != null && Places.distance(lat, lng, city.lat, city.lng) < 800) {
            return ZoneId.of(city.timezone);
        }
        // Away from every table city, the zone is a whole-hour offset from the longitude, clamped
        // to ±12, where the real service names the place's own zone; e.g. latitude 0, longitude
        // -52 is about 2,700 km from São Paulo, and -52 / 15 = -3.47 rounds to a -3 hour offset.
        return ZoneOffset.ofHours((int) Math.round(Math.max(-12, Math.min(12, lng / 15))));
    }

    private static JsonObject block(Map<String, Integer> iconCount, String tail, JsonArray data) {
        String icon = "clear-day";
        int best = -1;
        for (Map.Entry<String, Integer> entry : iconCount.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                icon = entry.getKey();
            }
        }
        JsonObject block = new JsonObject();
        block.addProperty("summary", "Mostly " + summary(icon).toLowerCase() + " " + tail);
        block.addProperty("icon", icon);
        block.add("data", data);
        return block;
    }

    private static JsonObject point(double lat, double lng, long t) {
        double hours = t / 3600.0;
        double sinElevation = sinElevation(lat, lng, t);
        double cloud = clamp((noise(lat, lng, hours, 1) - 0.2) / 0.6, 0, 1);
        double tempC = temperatureC(lat, lng, t, cloud);
        double tempF = tempC * 9 / 5 + 32;
        double humidity = clamp(0.3 + 0.5 * cloud + 0.3 * (noise(lat, lng, hours, 2) - 0.5), 0.2, 0.98);
        double n3 = noise(lat, lng, hours, 3);
        double wind = 1 + 22 * n3 * n3;
        double precipProbability = clamp((cloud - 0.6) / 0.35, 0, 1);
        boolean fog = humidity > 0.9 && cloud < 0.4;
        boolean day = sinElevation > -0.0145;

        String icon;
        if (precipProbability > 0.5) {
            icon = tempF <= 32 ? "snow" : tempF <= 36 ? "sleet" : "rain";
        } else if (wind > 18) {
            icon = "wind";
        } else if (fog) {
            icon = "fog";
        } else if (cloud > 0.8) {
            icon = "cloudy";
        } else if (cloud > 0.4) {
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
        } else {
            icon = day ? "clear-day" : "clear-night";
        }

        double apparent = tempF;
        if (tempF <= 50 && wind > 3) {
            double v = Math.pow(wind, 0.16);
            apparent = 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        } else if (tempF >= 80) {
            apparent = 0.5 * (tempF + 61 + (tempF - 68) * 1.2 + humidity * 100 * 0.094);
        }
        double gamma = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
        double dewPointC = 243.12 * gamma / (17.62 - gamma);

        JsonObject o = new JsonObject();
        o.addProperty("time", t);
        o.addProperty("summary", summary(icon));
        o.addProperty("icon", icon);
        o.addProperty("temperature", round(tempF));
        o.addProperty("apparentTemperature", round(apparent));
        o.addProperty("humidity", round(humidity));
        o.addProperty("windSpeed", round(wind));
        o.addProperty("windBearing", (int) (noise(lat, lng, hours, 4) * 360));
        o.addProperty("pressure", round(1000 + 25 * noise(lat, lng, hours, 5) - 8 * cloud));
        o.addProperty("precipProbability", round(precipProbability));
        o.addProperty("precipIntensity", precipProbability > 0.2 ? round(precipProbability * 0.12) : 0);
        o.addProperty("dewPoint", round(dewPointC * 9 / 5 + 32));
        o.addProperty("uvIndex", (int) Math.round(Math.max(0, sinElevation) * 11 * (1 - 0.75 * cloud)));
        o.addProperty("visibility", round(fog ? 0.6 : 10 - 6 * precipProbability));
        o.addProperty("cloudCover", round(cloud));
        return o;
    }

    private static JsonObject day(double lat, double lng, LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, humidity = 0, wind = 0, precip = 0;
        JsonObject wettest = null;
        for (int h = 0; h < 24; h++) {
            JsonObject p = point(lat, lng, start + h * 3600L);
            double temperature = p.get("temperature").getAsDouble();
            min = Math.min(min, temperature);
            max = Math.max(max, temperature);
            humidity += p.get("humidity").getAsDouble() / 24;
            wind += p.get("windSpeed").getAsDouble() / 24;
            if (wettest == null || p.get("precipProbability").getAsDouble() > precip) {
                precip = p.get("precipProbability").getAsDouble();
                wettest = p;
            }
        }
        JsonObject afternoon = point(lat, lng, start + 14 * 3600L);
        String icon = (precip > 0.5 ? wettest : afternoon).get("icon").getAsString().replace("-night", "-day");

        // Sunrise and sunset around the solar noon of this date at this longitude.
        long utcMidnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        long solarNoon = utcMidnight + Math.round((12 - lng / 15) * 3600);
        double decl = Math.toRadians(declination(date.getDayOfYear()));
        double phi = Math.toRadians(lat);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        long halfDay = Math.round(Math.toDegrees(Math.acos(clamp(cosW, -1, 1))) / 15 * 3600);

        JsonObject o = new JsonObject();
        o.addProperty("time", start);
        o.addProperty("summary", summary(icon) + " throughout the day.");
        o.addProperty("icon", icon);
        o.addProperty("temperatureMin", round(min));
        o.addProperty("temperatureMax", round(max));
        o.addProperty("precipProbability", round(precip));
        o.addProperty("humidity", round(humidity));
        o.addProperty("windSpeed", round(wind));
        o.addProperty("sunriseTime", solarNoon - halfDay);
        o.addProperty("sunsetTime", solarNoon + halfDay);
        return o;
    }

    private static double temperatureC(double lat, double lng, long t, double cloud) {
        int dayOfYear = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).getDayOfYear();
        double mean = 27 - 0.45 * Math.max(0, Math.abs(lat) - 12);
        double season = Math.signum(lat) * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0);
        double solarHour = solarHour(lng, t);
        double daily = (4 + 2 * (1 - cloud)) * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        return mean + 0.28 * Math.abs(lat) * season + daily + (noise(lat, lng, t / 3600.0, 0) - 0.5) * 8;
    }

    private static double sinElevation(double lat, double lng, long t) {
        int dayOfYear = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).getDayOfYear();
        double decl = Math.toRadians(declination(dayOfYear));
        double phi = Math.toRadians(lat);
        double hourAngle = Math.toRadians(15 * (solarHour(lng, t) - 12));
        return Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(hourAngle);
    }

    private static double declination(int dayOfYear) {
        return 23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365.0);
    }

    private static double solarHour(double lng, long t) {
        double utcHours = Math.floorMod(t, 86400L) / 3600.0;
        return ((utcHours + lng / 15) % 24 + 24) % 24;
    }

    /** Smooth value noise in [0, 1) per half-degree cell, changing over about six hours. */
    private static double noise(double lat, double lng, double hours, int channel) {
        long cell = (long) Math.floor(lat * 2) * 1000003L + (long) Math.floor(lng * 2) * 7919L + channel * 104729L;
        double x = hours / 6.0;
        long i = (long) Math.floor(x);
        double f = x - i;
        f = f * f * (3 - 2 * f);
        return random(cell, i) * (1 - f) + random(cell, i + 1) * f;
    }

    private static double random(long cell, long step) {
        long z = cell * 0x9E3779B97F4A7C15L + step * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) / (double) (1L << 53);
    }

    private static String summary(String icon) {
        switch (icon) {
            case "rain": return "Rain";
            case "snow": return "Snow";
            case "sleet": return "Sleet";
            case "wind": return "Windy";
            case "fog": return "Foggy";
            case "cloudy": return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night": return "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private Forecast() {
    }
}
