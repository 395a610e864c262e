/*
 * Stand-in for the weather services the player's weather module calls (not the real services): a
 * small JDK HttpServer for local testing. It answers an observations request with one reading for
 * the asked location (the temperature and icon given at start) and serves each condition icon as
 * a plain PNG, recording every request.
 *
 * Start: java -cp <classes>:gson-2.8.9.jar standin.WeatherService [--port 8084] [--temp-c 21]
 *        [--icon am_pcloudyr.png] [--record target/standin/weather.log]
 * The player reaches it through the settings pref_weather_url and pref_weather_icon_url, both
 * http://<this machine>:8084.
 *   GET /observations/{location}?client_id=..&client_secret=..   the reading ({"success","response":{"ob"}})
 *   GET /a/i/us/nws/weather/gr/{code}.png                        a condition icon
 *   GET /_standin/received                                       the recorded request lines
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.*;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.regex.*;

public class WeatherService extends StandIn {
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final double tempC;
    private final String icon;

    public WeatherService(Path recordFile, double tempC, String icon) {
        super(recordFile);
        this.tempC = tempC;
        this.icon = icon;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8084;
        double tempC = 21;
        String icon = "am_pcloudyr.png", record = "target/standin/weather.log";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--temp-c" -> tempC = Double.parseDouble(args[++i]);
                case "--icon" -> icon = args[++i];
                case "--record" -> record = args[++i];
                default -> {
                    System.err.println("usage: standin.WeatherService [--port 8084] [--temp-c 21] [--icon am_pcloudyr.png]"
                            + " [--record target/standin/weather.log]");
                    System.exit(2);
                }
            }
        }
        new WeatherService(Path.of(record), tempC, icon).start(port);
        System.out.println("stand-in weather service on port " + port);
    }

    @Override
    void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), note;
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        Matcher m;
        try {
            if ((m = Pattern.compile("/observations/([^/]+)").matcher(ex.getRequestURI().getRawPath())).matches()) {
                String location = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).trim();
                JsonObject reply = observation(location);
                answer = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                note = reply.get("success").getAsBoolean() ? "reading for " + location : "no reading for \"" + location + "\"";
            } else if ((m = Pattern.compile("/a/i/us/nws/weather/gr/([A-Za-z0-9]+)\\.png").matcher(path)).matches()) {
                answer = icon(m.group(1));
                type = "image/png";
                note = "icon " + m.group(1);
            } else if (path.equals("/_standin/received")) {
                answer = receivedListing();
                type = "text/plain; charset=utf-8";
                note = "listed";
            } else {
                status = 404;
                answer = null;
                note = "not found";
            }
        } catch (Exception e) {
            status = 500;
            answer = null;
            note = "error: " + e;
        }
        respond(ex, status, type, answer, note);
    }

    /** The reading for a location, or an unsuccessful answer when the location is empty or "null". */
    private JsonObject observation(String location) {
        JsonObject reply = new JsonObject();
        if (location.isEmpty() || location.equals("null")) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "invalid_location");
            error.addProperty("description", "The requested location was not found.");
            reply.addProperty("success", false);
            reply.add("error", error);
            reply.add("response", JsonNull.INSTANCE);
            return reply;
        }
        JsonObject ob = new JsonObject();
        ob.addProperty("timestamp", Instant.now().getEpochSecond());
        ob.addProperty("tempC", tempC);
        ob.addProperty("tempF", Math.round((tempC * 9 / 5 + 32) * 10) / 10.0);
        ob.addProperty("icon", icon);
        JsonObject place = new JsonObject();
        place.addProperty("name", location.contains(",") ? location.substring(0, location.indexOf(',')) : location);
        JsonObject response = new JsonObject();
        response.addProperty("id", "STANDIN");
        response.add("place", place);
        response.add("ob", ob);
        reply.addProperty("success", true);
        reply.add("error", JsonNull.INSTANCE);
        reply.add("response", response);
        return reply;
    }

    /** A plain PNG for an icon code: one solid colour, lighter for day (d) than for night (n) codes. */
    private static byte[] icon(String code) throws IOException {
        return picture(64, 64, code.endsWith("n") ? new Color(0x1A237E) : new Color(0x4FC3F7), "");
    }
}
