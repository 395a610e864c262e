/*
 * Stand-in for the Vistar Media ad service (not the real service): a small JDK HttpServer for local
 * testing. It answers an ad request with one ad for the request's first display area (its asset a
 * plain PNG of that size, served here too), and records each proof of play of an ad it handed out.
 *
 * Start: java -cp <classes>:gson-2.8.9.jar standin.VistarService [--port 8081]
 *        [--record target/standin/vistar.log]
 * The player reaches it through the setting pref_vistar_media_url = http://<this machine>:8081.
 *   POST /api/v1/get_ad/json         ad request (api_key, network_id, device_id, display_area[])
 *   GET  /pop/{adId}?display_time=N  proof of play, once per ad
 *   GET  /asset/{assetId}.png        an ad's picture
 *   GET  /_standin/received          the recorded request lines
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class VistarService extends StandIn {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonObject> ads = new ConcurrentHashMap<>();   // ad id -> the ad handed out
    private final Map<String, int[]> assets = new ConcurrentHashMap<>();     // asset id -> {w, h}
    private final Set<String> played = ConcurrentHashMap.newKeySet();
    private final AtomicInteger next = new AtomicInteger();

    public VistarService(Path recordFile) {
        super(recordFile);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8081;
        String record = "target/standin/vistar.log";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--record")) record = args[++i];
            else {
                System.err.println("usage: standin.VistarService [--port 8081] [--record target/standin/vistar.log]");
                System.exit(2);
            }
        }
        new VistarService(Path.of(record)).start(port);
        System.out.println("stand-in Vistar Media ad service on port " + port);
    }

    @Override
    void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), note;
        int status;
        byte[] answer = null;
        String type = "application/json; charset=utf-8";
        Matcher m;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (ex.getRequestMethod().equals("POST") && path.equals("/api/v1/get_ad/json")) {
                JsonObject ad = adFor(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)), base(ex));
                if (ad == null) {
                    status = 400;
                    note = "refused: " + new String(body, StandardCharsets.UTF_8);
                } else if (!ad.has("id")) {
                    status = 204;
                    note = "no ad fits: " + new String(body, StandardCharsets.UTF_8);
                } else {
                    JsonObject reply = new JsonObject();
                    JsonArray list = new JsonArray();
                    list.add(ad);
                    reply.add("advertisement", list);
                    answer = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    note = "ad " + ad.get("id").getAsString() + " for " + new String(body, StandardCharsets.UTF_8);
                }
            } else if ((m = Pattern.compile("/pop/([^/]+)").matcher(path)).matches()) {
                String id = m.group(1), time = query(ex, "display_time");
                if (!ads.containsKey(id) || time == null || !time.matches("\\d+")) {
                    status = 404;
                    note = "proof of play refused for " + id;
                } else if (!played.add(id)) {
                    status = 409;
                    note = "proof of play repeated for " + id;
                } else {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("impressions", 1.0);
                    reply.addProperty("media_cost", 0);
                    reply.addProperty("spots", 1);
                    reply.addProperty("expires", ads.get(id).get("lease_expiry").getAsLong());
                    reply.addProperty("errors", 0);
                    answer = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    note = "proof of play " + id + " display_time=" + time;
                }
            } else if ((m = Pattern.compile("/asset/([^/]+)\\.png").matcher(path)).matches() && assets.containsKey(m.group(1))) {
                int[] size = assets.get(m.group(1));
                answer = picture(size[0], size[1], new Color(0x1565C0), "Vistar " + m.group(1));
                type = "image/png";
                status = 200;
                note = "asset " + m.group(1);
            } else if (path.equals("/_standin/received")) {
                answer = receivedListing();
                type = "text/plain; charset=utf-8";
                status = 200;
                note = "listed";
            } else {
                status = 404;
                note = "not found";
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            status = 400;
            note = "bad request: " + e;
        } catch (Exception e) {
            status = 500;
            note = "error: " + e;
        }
        respond(ex, status, type, answer, note);
    }

    /**
     * One ad for the request's first display area, or null when the request lacks its key, network,
     * device or display area. An ad without "id" means no ad fits (the area takes no PNG).
     */
    private JsonObject adFor(JsonElement json, String base) {
        JsonObject request = json.getAsJsonObject();
        JsonElement areas = request.get("display_area");
        if (text(request, "api_key") == null || text(request, "network_id") == null || text(request, "device_id") == null
                || areas == null || !areas.isJsonArray() || areas.getAsJsonArray().isEmpty()
                || !areas.getAsJsonArray().get(0).isJsonObject()) {
            return null;
        }
        JsonObject area = areas.getAsJsonArray().get(0).getAsJsonObject();
        JsonObject ad = new JsonObject();
        JsonElement media = area.get("supported_media");
        if (media == null || !media.isJsonArray() || !media.getAsJsonArray().contains(new JsonPrimitive("image/png"))) return ad;

        int width = number(area, "width", 0) > 0 ? number(area, "width", 0) : 640;
        int height = number(area, "height", 0) > 0 ? number(area, "height", 0) : 360;
        int length = number(area, "static_duration", 10);
        length = Math.max(length, number(area, "min_duration", length));
        length = Math.min(length, number(area, "max_duration", length));
        long displayTime = request.has("display_time") ? request.get("display_time").getAsLong() : Instant.now().getEpochSecond();
        String id = "vad" + next.incrementAndGet(), asset = "asset-" + width + "x" + height;
        assets.put(asset, new int[] {width, height});

        ad.addProperty("id", id);
        ad.addProperty("proof_of_play_url", base + "/pop/" + id + "?device_id=" + text(request, "device_id"));
        ad.addProperty("order_id", "order-" + id);
        ad.addProperty("display_time", displayTime);
        ad.addProperty("lease_expiry", displayTime + 3600);
        ad.addProperty("display_area_id", text(area, "id"));
        ad.addProperty("creative_id", "creative-" + asset);
        ad.addProperty("asset_id", asset);
        ad.addProperty("asset_url", base + "/asset/" + asset + ".png");
        ad.addProperty("width", width);
        ad.addProperty("height", height);
        ad.addProperty("mime_type", "image/png");
        ad.addProperty("length_in_seconds", length);
        ad.addProperty("length_in_milliseconds", length * 1000);
        ad.addProperty("campaign_id", "campaign-" + text(request, "network_id"));
        ad.addProperty("creative_category", "stand-in");
        ad.addProperty("advertiser", "Stand-in advertiser");
        ads.put(id, ad);
        return ad;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static int number(JsonObject o, String name, int fallback) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }
}
