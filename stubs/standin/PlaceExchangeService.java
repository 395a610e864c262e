/*
 * Stand-in for the Place Exchange ad service (not the real service): a small JDK HttpServer for
 * local testing. It answers an ad request with the image creative for the request's slot size (a
 * plain PNG of that size, served here too) and a new context, and records each play reported with
 * a context it handed out.
 *
 * Start: java -cp <classes>:gson-2.8.9.jar standin.PlaceExchangeService [--port 8082]
 *        [--record target/standin/placeexchange.log]
 * The player reaches it through the setting pref_place_exchange_url = http://<this machine>:8082.
 *   POST /v3/orgs/{org}/adunits/{unit}/adrequests   ad request (name, asset{mimes}, slot{w,h})
 *   POST /v3/orgs/{org}/adunits/{unit}/plays        play record (duration, context, start)
 *   GET  /creative/{id}.png                         the creative's picture
 *   GET  /_standin/received                         the recorded request lines
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;

public class PlaceExchangeService extends StandIn {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, int[]> creatives = new ConcurrentHashMap<>();   // creative id -> {w, h}
    private final Map<String, String> contexts = new ConcurrentHashMap<>();   // context -> org id

    public PlaceExchangeService(Path recordFile) {
        super(recordFile);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8082;
        String record = "target/standin/placeexchange.log";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--record")) record = args[++i];
            else {
                System.err.println("usage: standin.PlaceExchangeService [--port 8082] [--record target/standin/placeexchange.log]");
                System.exit(2);
            }
        }
        new PlaceExchangeService(Path.of(record)).start(port);
        System.out.println("stand-in Place Exchange ad service on port " + port);
    }

    @Override
    void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), note;
        int status;
        byte[] answer = null;
        String type = "application/json; charset=utf-8";
        Matcher m;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            boolean post = ex.getRequestMethod().equals("POST");
            if (post && (m = Pattern.compile("/v3/orgs/([^/]+)/adunits/([^/]+)/adrequests").matcher(path)).matches()) {
                JsonObject reply = adFor(m.group(1), JsonParser.parseString(body).getAsJsonObject(), base(ex));
                if (reply == null) {
                    status = 204;
                    note = "no creative fits: " + body;
                } else {
                    answer = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    note = "creative " + reply.getAsJsonObject("creative").get("id").getAsString() + " context "
                            + reply.get("context").getAsString() + " for org " + m.group(1) + ", unit " + m.group(2) + ": " + body;
                }
            } else if (post && (m = Pattern.compile("/v3/orgs/([^/]+)/adunits/([^/]+)/plays").matcher(path)).matches()) {
                JsonObject play = JsonParser.parseString(body).getAsJsonObject();
                String context = play.has("context") && !play.get("context").isJsonNull() ? play.get("context").getAsString() : null;
                if (context == null || !m.group(1).equals(contexts.get(context)) || !play.has("start") || !play.has("duration")) {
                    status = 400;
                    note = "play refused: " + body;
                } else {
                    contexts.remove(context);
                    status = 201;
                    note = "play recorded for org " + m.group(1) + ", unit " + m.group(2) + ": " + body;
                }
            } else if ((m = Pattern.compile("/creative/([^/]+)\\.png").matcher(path)).matches() && creatives.containsKey(m.group(1))) {
                int[] size = creatives.get(m.group(1));
                answer = picture(size[0], size[1], new Color(0x2E7D32), "Place Exchange ad " + m.group(1));
                type = "image/png";
                status = 200;
                note = "creative " + m.group(1);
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
     * One image creative sized to the request's slot, or null when the asset takes no PNG. Each
     * answer carries a new context; a play is recorded once per context.
     */
    private JsonObject adFor(String org, JsonObject request, String base) {
        JsonObject asset = request.has("asset") ? request.getAsJsonObject("asset") : null;
        if (asset == null || !asset.has("mimes") || !asset.getAsJsonArray("mimes").contains(new JsonPrimitive("image/png"))) {
            return null;
        }
        JsonObject slot = request.has("slot") ? request.getAsJsonObject("slot") : new JsonObject();
        int w = slot.has("w") && slot.get("w").getAsInt() > 0 ? slot.get("w").getAsInt() : 640;
        int h = slot.has("h") && slot.get("h").getAsInt() > 0 ? slot.get("h").getAsInt() : 360;
        String id = "pxc-" + w + "x" + h;
        String context = UUID.randomUUID().toString();
        creatives.put(id, new int[] {w, h});
        contexts.put(context, org);

        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("mime", "image/png");
        snapshot.addProperty("iurl", base + "/creative/" + id + ".png");
        JsonArray snapshots = new JsonArray();
        snapshots.add(snapshot);
        JsonObject creative = new JsonObject();
        creative.addProperty("id", id);
        creative.addProperty("name", id + ".png");
        creative.addProperty("type", "image");
        creative.add("snapshots", snapshots);
        JsonObject reply = new JsonObject();
        reply.addProperty("context", context);
        reply.add("creative", creative);
        return reply;
    }
}
