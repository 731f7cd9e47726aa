/*
 * Serves the OpenWeatherMap and Dark Sky requests on the loopback address only, and builds each
 * answer from a hash of place and time rather than from observed weather.
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the OpenWeatherMap and Dark Sky web services, which cannot be reached here. It
 * serves the three requests that WeatherDownloadTask makes on 127.0.0.1, and works the weather
 * out from the place and the time: the temperature from latitude, season and local hour, the
 * condition from a hash of the place and the three-hour slot.
 *
 * Start it by hand with the port as its argument; tests give port 0 and read getBaseUrl().
 */
public class WeatherServer {

    private static final Map<String, double[]> CITIES = new HashMap<>();

    static {
        CITIES.put("london", new double[]{51.51, -0.13});
        CITIES.put("paris", new double[]{48.86, 2.35});
        CITIES.put("berlin", new double[]{52.52, 13.40});
        CITIES.put("oslo", new double[]{59.91, 10.75});
        CITIES.put("new york", new double[]{40.71, -74.01});
        CITIES.put("tokyo", new double[]{35.68, 139.69});
        CITIES.put("sydney", new double[]{-33.87, 151.21});
    }

    private static final int[] CONDITIONS = {800, 800, 801, 802, 803, 804, 500, 501, 300, 211, 741};
    private static final DateTimeFormatter DT_TXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/data/2.5/weather", exchange -> openWeatherMap(exchange, false));
        server.createContext("/data/2.5/forecast", exchange -> openWeatherMap(exchange, true));
        server.createContext("/forecast/", this::darkSky);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer weatherServer = new WeatherServer(Integer.parseInt(args[0]));
        System.out.println("Weather stand-in on " + weatherServer.getBaseUrl());
    }

    private void openWeatherMap(HttpExchange exchange, boolean forecast) throws IOException {
        // Any non-empty key is accepted here, whereas the real OpenWeatherMap rejects keys it has
        // not issued.
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        double lat;
        double lon;
        String name;
        if (query.containsKey("q")) {
            name = query.get("q").split(",")[0].trim();
            // Only the seven names in CITIES resolve, and any country part after a comma is
            // dropped; every other city gets 404, unlike the real service's worldwide lookup.
            double[] coordinates = CITIES.get(name.toLowerCase(Locale.ROOT));
            if (coordinates == null) {
                send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
                return;
            }
            lat = coordinates[0];
            lon = coordinates[1];
        } else {
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                return;
            }
            name = String.format(Locale.ROOT, "%.2f,%.2f", lat, lon);
        }
        String units = query.getOrDefault("units", "standard");
        long now = Instant.now().getEpochSecond();

        if (!forecast) {
            // The current-weather body holds only coordinates, condition id, temperature, time and
            // name, a small subset of the fields the real service returns.
            send(exchange, 200, String.format(Locale.ROOT,
                    "{\"coord\":{\"lat\":%.2f,\"lon\":%.2f},\"weather\":[{\"id\":%d}],\"main\":{\"temp\":%.2f},\"dt\":%d,\"name\":\"%s\"}",
                    lat, lon, condition(lat, lon, now), inUnits(temperature(lat, lon, now), units), now, name));
            return;
        }
        // Every three hours from the next full three-hour mark, for five days.
        StringBuilder list = new StringBuilder();
        long first = (now / 10800 + 1) * 10800;
        for (int i = 0; i < 40; i++) {
            long time = first + i * 10800L;
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"main\":{\"temp\":%.2f},\"weather\":[{\"id\":%d}],\"dt_txt\":\"%s\"}",
                    time, inUnits(temperature(lat, lon, time), units), condition(lat, lon, time),
                    DT_TXT.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneOffset.UTC))));
        }
        send(exchange, 200, "{\"cod\":\"200\",\"cnt\":40,\"list\":[" + list + "],\"city\":{\"name\":\"" + name + "\"}}");
    }

    /**
     * /forecast/KEY/LAT,LON: the key is part of the path, and temperatures are in Fahrenheit.
     */
    private void darkSky(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // Any non-empty key segment passes, unlike Dark Sky, which checks the key it is given.
        if (parts.length != 4 || parts[2].isEmpty()) {
            send(exchange, 403, "{\"code\":403,\"error\":\"permission denied\"}");
            return;
        }
        double lat;
        double lon;
        try {
            String[] coordinates = parts[3].split(",");
            lat = Double.parseDouble(coordinates[0]);
            lon = Double.parseDouble(coordinates[1]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            send(exchange, 400, "{\"code\":400,\"error\":\"The given location is invalid.\"}");
            return;
        }
        long now = Instant.now().getEpochSecond();
        StringBuilder days = new StringBuilder();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int day = 0; day < 8; day++) {
            long start = today.plusDays(day).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (long time = start; time < start + 86400; time += 10800) {
                min = Math.min(min, temperature(lat, lon, time));
                max = Math.max(max, temperature(lat, lon, time));
            }
            days.append(day == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"time\":%d,\"icon\":\"%s\",\"temperatureMin\":%.2f,\"temperatureMax\":%.2f}",
                    start, iconName(condition(lat, lon, start + 43200), true), inUnits(min, "imperial"), inUnits(max, "imperial")));
        }
        double solarHour = ((now % 86400) / 3600.0 + lon / 15 + 24) % 24;
        // Only the currently block and eight daily entries are returned, without the hourly data
        // and the many other fields Dark Sky sends.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"latitude\":%.4f,\"longitude\":%.4f,\"currently\":{\"time\":%d,\"icon\":\"%s\",\"temperature\":%.2f},\"daily\":{\"data\":[%s]}}",
                lat, lon, now, iconName(condition(lat, lon, now), solarHour >= 7 && solarHour < 20),
                inUnits(temperature(lat, lon, now), "imperial"), days));
    }

    /**
     * Celsius: warmest at the equator, with a season that turns with the hemisphere and a day that
     * peaks mid-afternoon local time.
     */
    static double temperature(double lat, double lon, long epochSecond) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        double season = Math.cos(2 * Math.PI * (time.getDayOfYear() - 196) / 365.0) * Math.signum(lat) * Math.min(1, Math.abs(lat) / 45);
        double solarHour = (time.getHour() + time.getMinute() / 60.0 + lon / 15 + 24) % 24;
        double day = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        return 31 - 0.4 * Math.abs(lat) + 6 * season + 3 * day + (hash(lat, lon, epochSecond / 3600) % 30) / 10.0 - 1.5;
    }

    /**
     * An OpenWeatherMap condition code that holds for six hours at a place; rain turns to snow
     * below freezing.
     */
    static int condition(double lat, double lon, long epochSecond) {
        int code = CONDITIONS[(int) (hash(lat, lon, epochSecond / 21600) % CONDITIONS.length)];
        if (code < 600 && code >= 300 && temperature(lat, lon, epochSecond) <= 0) {
            code = 600;
        }
        return code;
    }

    private static String iconName(int code, boolean daytime) {
        if (code == 800) return daytime ? "clear-day" : "clear-night";
        if (code == 801 || code == 802) return daytime ? "partly-cloudy-day" : "partly-cloudy-night";
        if (code == 803 || code == 804) return "cloudy";
        if (code == 741) return "fog";
        if (code >= 600 && code < 700) return "snow";
        if (code >= 200 && code < 300) return "thunderstorm";
        return "rain";
    }

    private static double inUnits(double celsius, String units) {
        switch (units) {
            case "metric":
                return celsius;
            case "imperial":
                return celsius * 9 / 5 + 32;
            default:
                return celsius + 273.15;
        }
    }

    private static long hash(double lat, double lon, long slot) {
        long h = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L ^ slot * 83492791L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h & Long.MAX_VALUE;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }
}
