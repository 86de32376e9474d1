/*
 * Only these 28 cities and five caller prefixes are known, whereas the real services cover any
 * place and any address; every geocoding, IP and country lookup answers from these two tables
 * alone.
 */
package standin;

import java.net.InetAddress;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in servers (see StandInServer): the small table of cities that stands in for
 * the geocoding service's data, and the table of caller addresses that stands in for the IP
 * lookup's (ipfind.co) and the country-code service's (gsp1.apple.com) data.
 */
final class Places {

    static final class City {
        final String name;
        final String region;
        final String country;
        final String countryCode;
        final double lat;
        final double lng;
        final String timezone;

        City(String name, String region, String country, String countryCode, double lat, double lng, String timezone) {
            this.name = name;
            this.region = region;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
            this.timezone = timezone;
        }

        String formattedAddress() {
            return name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    static final List<City> CITIES = new ArrayList<>();

    static {
        add("New York", "New York", "United States", "US", 40.7128, -74.0060, "America/New_York");
        add("Los Angeles", "California", "United States", "US", 34.0522, -118.2437, "America/Los_Angeles");
        add("Chicago", "Illinois", "United States", "US", 41.8781, -87.6298, "America/Chicago");
        add("Denver", "Colorado", "United States", "US", 39.7392, -104.9903, "America/Denver");
        add("Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832, "America/Toronto");
        add("Mexico City", "Mexico City", "Mexico", "MX", 19.4326, -99.1332, "America/Mexico_City");
        add("São Paulo", "São Paulo", "Brazil", "BR", -23.5505, -46.6333, "America/Sao_Paulo");
        add("Buenos Aires", "Buenos Aires", "Argentina", "AR", -34.6037, -58.3816, "America/Argentina/Buenos_Aires");
        add("London", "England", "United Kingdom", "GB", 51.5074, -0.1278, "Europe/London");
        add("Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522, "Europe/Paris");
        add("Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050, "Europe/Berlin");
        add("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038, "Europe/Madrid");
        add("Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964, "Europe/Rome");
        add("Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173, "Europe/Moscow");
        add("Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357, "Africa/Cairo");
        add("Lagos", "Lagos", "Nigeria", "NG", 6.5244, 3.3792, "Africa/Lagos");
        add("Nairobi", "Nairobi County", "Kenya", "KE", -1.2921, 36.8219, "Africa/Nairobi");
        add("Dubai", "Dubai", "United Arab Emirates", "AE", 25.2048, 55.2708, "Asia/Dubai");
        add("Mumbai", "Maharashtra", "India", "IN", 19.0760, 72.8777, "Asia/Kolkata");
        add("Bangkok", "Bangkok", "Thailand", "TH", 13.7563, 100.5018, "Asia/Bangkok");
        add("Hanoi", "Hanoi", "Vietnam", "VN", 21.0278, 105.8342, "Asia/Ho_Chi_Minh");
        add("Ho Chi Minh City", "Ho Chi Minh City", "Vietnam", "VN", 10.8231, 106.6297, "Asia/Ho_Chi_Minh");
        add("Singapore", "Singapore", "Singapore", "SG", 1.3521, 103.8198, "Asia/Singapore");
        add("Beijing", "Beijing", "China", "CN", 39.9042, 116.4074, "Asia/Shanghai");
        add("Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.9780, "Asia/Seoul");
        add("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503, "Asia/Tokyo");
        add("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093, "Australia/Sydney");
        add("Auckland", "Auckland", "New Zealand", "NZ", -36.8485, 174.7633, "Pacific/Auckland");
    }

    private static void add(String name, String region, String country, String code, double lat, double lng, String tz) {
        CITIES.add(new City(name, region, country, code, lat, lng, tz));
    }

    /** Caller address prefix -> city; loopback is where the tests and the start class call from. */
    private static final String[][] CALLERS = {
            {"127.", "New York"},
            {"0:0:0:0:0:0:0:1", "New York"},
            {"192.0.2.", "Paris"},
            {"198.51.100.", "Hanoi"},
            {"203.0.113.", "Sydney"},
    };

    static City forCaller(InetAddress address) {
        String ip = address.getHostAddress();
        for (String[] row : CALLERS) {
            if (ip.startsWith(row[0])) {
                return byName(row[1]);
            }
        }
        return null;
    }

    static City byName(String name) {
        for (City city : CITIES) {
            if (city.name.equals(name)) return city;
        }
        return null;
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Always returns the nearest table city, however far away it is, so a point in mid-ocean still
     * gets a city name, unlike the real geocoding service, which names the place itself.
     */
    static City nearest(double lat, double lng) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City city : CITIES) {
            double d = distance(lat, lng, city.lat, city.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = city;
            }
        }
        return best;
    }

    /** Cities whose name, region or country has a word starting with the query (case and accents ignored). */
    static List<City> search(String query) {
        List<City> found = new ArrayList<>();
        String q = fold(query).trim();
        if (q.isEmpty()) return found;
        for (City city : CITIES) {
            String text = " " + fold(city.name + " " + city.region + " " + city.country).replaceAll("[^a-z0-9]+", " ");
            if (text.contains(" " + q.replaceAll("[^a-z0-9]+", " "))) {
                found.add(city);
            }
        }
        return found;
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US);
    }

    private Places() {
    }
}
