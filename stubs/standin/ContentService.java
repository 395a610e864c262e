/*
 * Stand-in for the content service the player talks to (not the real service): a small JDK HttpServer
 * for local testing that hands out activation codes and keys, serves the content package as a zip of a
 * folder, queues commands, records every report the player sends and renders placeholder images.
 *
 * Start: java -cp <classes>:gson-2.8.9.jar standin.ContentService [--port 8080]
 *        [--content stubs/content] [--auto-claim] [--record target/standin/received.log]
 * Besides the player's own paths it serves, as a feed host and a timeline source for tickers:
 *   GET  /Feed/{name}                        an RSS or Atom file from stubs/feeds (404 when missing)
 *   GET  /Twitter/Statuses/UserTimeline/{K}?screen_name=N   stubs/twitter/N.json ({"Statuses":[..]})
 * GET /health/live answers 200 (the settings screen's connection check).
 * Control paths for a test or a person:
 *   POST /_standin/claim?code=CODE           claim an activation code (answers the key)
 *   POST /_standin/command?key=K             queue a command {"Name":..,"Arg":..} or an array (key optional)
 *   POST /_standin/fail?path=PREFIX&count=N  the next N requests under PREFIX answer 500
 *   GET  /_standin/received                  the recorded request lines
 * Test files for web modules: GET /Web/{path} serves the folder "web" beside the content folder.
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;
import java.util.zip.*;

public class ContentService {
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    private final Path content, recordFile;
    private final boolean autoClaim;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();      // code -> key, "" while unclaimed
    private final Map<String, List<JsonElement>> queues = new HashMap<>();     // key -> commands, "" = any device
    private final Map<String, Integer> failures = new HashMap<>();             // lower-case path prefix -> count
    private final List<String> received = new ArrayList<>();

    /** One request as the handlers see it; note (when set) replaces the body description in the record. */
    private static final class Req {
        HttpExchange ex;
        String method, path, note;
        Map<String, String> params;
        byte[] body;
        boolean gzipped;
        int status;
    }

    public ContentService(Path content, Path recordFile, boolean autoClaim) {
        this.content = content.toAbsolutePath().normalize();
        this.recordFile = recordFile.toAbsolutePath();
        this.autoClaim = autoClaim;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8080;
        String content = "stubs/content", record = "target/standin/received.log";
        boolean autoClaim = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--content" -> content = args[++i];
                case "--record" -> record = args[++i];
                case "--auto-claim" -> autoClaim = true;
                default -> {
                    System.err.println("usage: standin.ContentService [--port 8080] [--content stubs/content]"
                            + " [--auto-claim] [--record target/standin/received.log]");
                    System.exit(2);
                }
            }
        }
        ContentService service = new ContentService(Path.of(content), Path.of(record), autoClaim);
        if (!Files.isDirectory(service.content)) System.err.println("warning: no content folder " + service.content);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in content service on port " + port + ", content " + service.content
                + ", record " + service.recordFile + (autoClaim ? ", auto-claim" : ""));
    }

    private void handle(HttpExchange ex) {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        r.params = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            readBody(r);
            if (!r.path.startsWith("/_standin/") && shouldFail(r.path.toLowerCase())) {
                r.note = "failed on purpose";
                send(r, 500, "text/plain", "failure requested via /_standin/fail".getBytes(StandardCharsets.UTF_8));
            } else {
                route(r);
            }
        } catch (Exception e) {   // malformed JSON or numbers from the client are a 400, anything else a 500
            boolean bad = e instanceof JsonParseException || e instanceof IllegalStateException || e instanceof NumberFormatException;
            if (!bad) e.printStackTrace();
            r.note = (bad ? "bad request: " : "error: ") + e;
            if (r.status == 0) {
                try { send(r, bad ? 400 : 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            }
        } finally {
            record(Instant.now() + " " + r.method + " " + ex.getRequestURI() + " -> " + r.status + " | "
                    + (r.note != null ? r.note : describe(r.body, r.gzipped, false)));
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String[] g;
        if ((g = match(r, "/Device/Activation/Get")) != null) activation(r);
        else if ((g = match(r, "/v2/Package/Get/([^/]+)")) != null) contentPackage(r);
        else if ((g = match(r, "/v2/Device/Command/Get/([^/]+)")) != null) {
            JsonObject answer = commandsFor(g[1]);
            r.note = "delivered " + answer.get("Commands");
            json(r, 200, answer);
        } else if ((g = match(r, "/v2/Device/Ping/([^/]+)/([^/]+)")) != null) {
            r.note = "state=" + g[2] + ", bson " + r.body.length + " bytes" + (r.gzipped ? " (gunzipped)" : "") + ": " + bson(r.body);
            send(r, 200, null, null);
        } else if ((g = match(r, "/Device/Ping/([^/]+)/([^/]+)")) != null) {
            r.note = "type=" + g[2];
            send(r, 200, null, null);
        } else if ((g = match(r, "/Device/Command/([^/]+)")) != null) forwardCommands(r);
        else if ((g = match(r, "/Device/(Log|Affidavit/Create|Event/Create)/([^/]+)")) != null) send(r, 200, null, null);
        else if ((g = match(r, "/Device/fcm/register/([^/]+)")) != null) send(r, 204, null, null);
        else if ((g = match(r, "/Render/(Text|QRCode|Shape|Html|Snapshot)")) != null) render(r, g[1].toLowerCase());
        else if ((g = match(r, "/Twitter/Statuses/UserTimeline/([^/]+)")) != null) twitter(r);
        else if ((g = match(r, "/Feed/([A-Za-z0-9_.-]+)")) != null) feed(r, g[1]);
        else if ((g = match(r, "/Web/(.+)")) != null) webFile(r, g[1]);
        else if (match(r, "/health/live") != null) text(r, 200, "live");
        else if (match(r, "/_standin/claim") != null) {
            String key = claim(r.params.getOrDefault("code", ""));
            text(r, key == null ? 404 : 200, key == null ? "unknown code" : key);
        } else if (match(r, "/_standin/command") != null) {
            JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            List<JsonElement> commands = new ArrayList<>();
            if (body.isJsonArray()) body.getAsJsonArray().forEach(commands::add);
            else commands.add(body);
            commands.forEach(c -> queue(r.params.get("key"), c));
            text(r, 200, "queued " + commands.size());
        } else if (match(r, "/_standin/fail") != null) {
            String prefix = r.params.getOrDefault("path", "/").toLowerCase();
            int count = Integer.parseInt(r.params.getOrDefault("count", "1"));
            synchronized (failures) { failures.put(prefix, count); }
            text(r, 200, "next " + count + " requests under " + prefix + " answer 500");
        } else if (match(r, "/_standin/received") != null) {
            synchronized (received) { text(r, 200, String.join("\n", received) + "\n"); }
            r.note = "listed " + received.size() + " recorded lines";
        } else {
            text(r, 404, "not found");
        }
    }

    private void activation(Req r) throws IOException {
        String code = r.params.get("activationCode");
        JsonObject answer = new JsonObject();
        if (code == null || code.isBlank()) {
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                code = sb.toString();
            } while (codes.putIfAbsent(code, "") != null);
            if (autoClaim) claim(code);
            answer.addProperty("ActivationCode", code);
            r.note = "issued code " + code;
            json(r, 200, answer);
            return;
        }
        code = code.trim().toUpperCase();
        String key = codes.get(code);
        if (key == null || key.isEmpty()) {
            r.note = (key == null ? "unknown code " : "unclaimed code ") + code;
            text(r, 404, "not claimed");
        } else {
            answer.addProperty("ActivationCode", code);
            answer.addProperty("RegistrationKey", key);
            answer.addProperty("EncryptedRegistrationKey", Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
            r.note = "code " + code + " claimed, key " + key;
            json(r, 200, answer);
        }
    }

    /** Claims a code (once); returns its key, or null for an unknown code. */
    private synchronized String claim(String code) {
        code = code.trim().toUpperCase();
        String key = codes.get(code);
        if (key != null && key.isEmpty()) {
            key = String.format("DEV-%08X", random.nextInt());
            codes.put(code, key);
        }
        return key;
    }

    private boolean shouldFail(String lowerPath) {
        synchronized (failures) {
            for (Map.Entry<String, Integer> e : failures.entrySet()) {
                if (lowerPath.startsWith(e.getKey()) && e.getValue() > 0) { e.setValue(e.getValue() - 1); return true; }
            }
        }
        return false;
    }

    private void contentPackage(Req r) throws IOException {
        String timestamp = timestamp();
        boolean force = "true".equalsIgnoreCase(r.params.get("force"));
        r.ex.getResponseHeaders().set("ETag", "\"" + timestamp + "\"");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String ifNoneMatch = r.ex.getRequestHeaders().getFirst("If-None-Match");
        String desc = "timestamp " + timestamp + (force ? ", force" : "") + ", request " + describe(r.body, r.gzipped, false);
        if (!force && ifNoneMatch != null && ifNoneMatch.trim().replace("\"", "").equals(timestamp)) {
            r.note = desc + ", not modified";
            send(r, 304, null, null);
            return;
        }
        byte[] zip = buildZip("http://" + r.ex.getRequestHeaders().getFirst("Host"));
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            long start = Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? zip.length - 1 : Math.min(Long.parseLong(m.group(2)), zip.length - 1);
            boolean ok = start < zip.length && start <= end;
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + (ok ? start + "-" + end : "*") + "/" + zip.length);
            r.note = desc + (ok ? ", range " + start + "-" + end : ", bad range " + range) + " of " + zip.length;
            send(r, ok ? 206 : 416, "application/zip", ok ? Arrays.copyOfRange(zip, (int) start, (int) end + 1) : null);
            return;
        }
        r.note = desc + ", zip " + zip.length + " bytes";
        send(r, 200, "application/zip", zip);
    }

    private String timestamp() throws IOException {
        Path file = content.resolve("timestamp");
        if (Files.isRegularFile(file)) return Files.readString(file).trim();
        try (Stream<Path> files = Files.walk(content)) {
            return Long.toString(files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified()).max().orElse(0));
        }
    }

    /**
     * Zips every file under the content folder: sorted names and fixed times, so the bytes repeat.
     * In soldavan.xml, {service} becomes this service's address as the player reached it.
     */
    private byte[] buildZip(String service) throws IOException {
        TreeMap<String, Path> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(content)) {
            files.filter(p -> !p.equals(content)).forEach(p -> entries.put(
                    content.relativize(p).toString().replace('\\', '/') + (Files.isDirectory(p) ? "/" : ""), p));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Path> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(entry);
                if (e.getKey().equals("soldavan.xml")) {
                    zip.write(Files.readString(e.getValue()).replace("{service}", service).getBytes(StandardCharsets.UTF_8));
                } else if (!e.getKey().endsWith("/")) Files.copy(e.getValue(), zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private synchronized void queue(String key, JsonElement command) {
        queues.computeIfAbsent(key == null ? "" : key, k -> new ArrayList<>()).add(command);
    }

    private synchronized JsonObject commandsFor(String key) {
        JsonArray commands = new JsonArray();
        for (String k : new String[] {key, ""}) {
            List<JsonElement> queued = queues.remove(k);
            if (queued != null) queued.forEach(commands::add);
        }
        JsonObject answer = new JsonObject();
        answer.add("Commands", commands);
        return answer;
    }

    /** POST /device/command/{K}: forwards each command to each listed registration key. */
    private void forwardCommands(Req r) throws IOException {
        JsonObject body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement keys = member(body, "registrationKeys"), commands = member(body, "commands");
        int count = 0;
        if (keys != null && keys.isJsonArray() && commands != null && commands.isJsonArray()) {
            for (JsonElement key : keys.getAsJsonArray()) {
                for (JsonElement command : commands.getAsJsonArray()) {
                    queue(key.getAsString(), command);
                    count++;
                }
            }
        }
        r.note = describe(r.body, r.gzipped, false) + " (queued " + count + ")";
        send(r, 200, null, null);
    }

    private static JsonElement member(JsonObject o, String name) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private void render(Req r, String kind) throws IOException {
        int w = size(r, "w"), h = size(r, "h");
        Color bg = colour(r.params.get("bg"), new Color(0, 0, 0, 0)), fg = colour(r.params.get("fg"), Color.BLACK);
        String text = r.params.getOrDefault("text", "");
        if (r.method.equals("POST") && r.body.length > 0) text = new String(r.body, StandardCharsets.UTF_8);
        if (kind.equals("snapshot")) text = r.params.getOrDefault("url", "");   // a web page snapshot: the page's address
        if (kind.equals("html")) {   // the page's first text colour (color:#RRGGBB or color="#RRGGBB") stands for its colours
            Matcher colour = Pattern.compile("(?i)color\\s*[:=]\\s*[\"']?(#[0-9a-f]{6})").matcher(text);
            if (r.params.get("fg") == null && colour.find()) fg = colour(colour.group(1), fg);
            text = text.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&");
        }
        text = text.replaceAll("\\s+", " ").trim();
        if (kind.equals("text") && "0".equals(r.params.getOrDefault("w", "").trim())) w = textWidth(text, h);   // w=0: as wide as the line

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);   // the new image is fully transparent, so this leaves exactly bg
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        switch (kind) {
            case "shape" -> {
                if (r.params.getOrDefault("type", "").matches("(?i)Ellipse|Circle")) g.fillOval(0, 0, w, h);
                else g.fillRect(0, 0, w, h);
            }
            case "qrcode" -> {   // placeholder: a square frame with the text inside, not a real QR code
                int side = Math.min(w, h), x = (w - side) / 2, y = (h - side) / 2, t = Math.max(1, side / 16);
                g.fillRect(x, y, side, t);
                g.fillRect(x, y + side - t, side, t);
                g.fillRect(x, y, t, side);
                g.fillRect(x + side - t, y, t, side);
                drawText(g, text, x + 2 * t, y + 2 * t, side - 4 * t, side - 4 * t);
            }
            default -> drawText(g, text, 0, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.note = kind + " " + w + "x" + h + (text.isEmpty() ? "" : " \"" + shorten(text, 60) + "\"");
        send(r, 200, "image/png", png.toByteArray());
    }

    /** Draws one line of text centred in the box, with a plain font shrunk until it fits. */
    private static void drawText(Graphics2D g, String text, int x, int y, int w, int h) {
        if (text.isEmpty() || w <= 0 || h <= 0) return;
        int size = Math.max(1, h);
        FontMetrics fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        size = Math.max(1, Math.min(size * h / Math.max(1, fm.getHeight()), size * w / Math.max(1, fm.stringWidth(text))));
        fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        while (size > 1 && (fm.getHeight() > h || fm.stringWidth(text) > w)) {
            fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, --size));
        }
        g.setFont(fm.getFont());
        g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /** The width of one line of text drawn to fill the height, with a little room at the ends (1..4000). */
    private static int textWidth(String text, int h) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, h));
        int size = Math.max(1, h * h / Math.max(1, fm.getHeight()));
        fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        g.dispose();
        return Math.max(1, Math.min(4000, fm.stringWidth(text) + h / 2));
    }

    private static Color colour(String s, Color fallback) {
        if (s == null || s.isBlank()) return fallback;
        s = s.trim().toLowerCase();
        if (s.equals("white")) return Color.WHITE;
        if (s.equals("black")) return Color.BLACK;
        if (s.equals("transparent")) return new Color(0, 0, 0, 0);
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 6) return new Color(Integer.parseInt(s, 16));
            if (s.length() == 8) return new Color((int) Long.parseLong(s, 16), true);
        } catch (NumberFormatException ignored) { }
        return fallback;
    }

    /** An image size parameter: default 100, clamped to 1..4000. */
    private static int size(Req r, String name) {
        try {
            return Math.max(1, Math.min(4000, Integer.parseInt(r.params.getOrDefault(name, "").trim())));
        } catch (NumberFormatException e) { return 100; }
    }

    private void twitter(Req r) throws IOException {
        String name = r.params.getOrDefault("screen_name", "");
        Path file = content.resolve("../twitter").normalize().resolve(name + ".json");
        boolean found = name.matches("[A-Za-z0-9_]{1,50}") && Files.isRegularFile(file);
        r.note = "screen_name=" + name + (found ? ", from " + file : ", no data file");
        send(r, 200, "application/json; charset=utf-8", found ? Files.readAllBytes(file) : "{\"Statuses\":[]}".getBytes(StandardCharsets.UTF_8));
    }

    /** GET /Feed/{name}: an RSS or Atom file from the feeds folder beside the content folder. */
    private void feed(Req r, String name) throws IOException {
        Path file = content.resolve("../feeds").normalize().resolve(name);
        if (!Files.isRegularFile(file)) {
            r.note = "no feed " + name;
            text(r, 404, "no such feed");
            return;
        }
        r.note = "feed " + name;
        send(r, 200, "application/xml; charset=utf-8", Files.readAllBytes(file));
    }

    /** GET /Web/{path}: a file of the web folder beside the content folder (test pages, a stream). */
    private void webFile(Req r, String name) throws IOException {
        Path dir = content.resolve("../web").normalize(), file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            r.note = "no web file " + name;
            text(r, 404, "not found");
            return;
        }
        String type = switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "xml" -> "application/xml; charset=utf-8";
            case "mp4" -> "video/mp4";
            case "m3u8" -> "application/vnd.apple.mpegurl";
            case "ts" -> "video/mp2t";
            case "png" -> "image/png";
            default -> "application/octet-stream";
        };
        r.note = "web file " + content.relativize(file);
        send(r, 200, type, Files.readAllBytes(file));
    }

    private static String[] match(Req r, String pattern) {
        Matcher m = Pattern.compile(pattern + "/?", Pattern.CASE_INSENSITIVE).matcher(r.path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i);
        return groups;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void readBody(Req r) throws IOException {
        try (InputStream in = r.ex.getRequestBody()) { r.body = in.readAllBytes(); }
        String encoding = r.ex.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip") && r.body.length > 0) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body))) {
                r.body = in.readAllBytes();
                r.gzipped = true;
            } catch (IOException e) { System.err.println("body says gzip but is not: " + e); }
        }
    }

    private void json(Req r, int status, JsonElement body) throws IOException {
        send(r, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(Req r, int status, String body) throws IOException {
        send(r, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Req r, int status, String type, byte[] body) throws IOException {
        r.status = status;
        if (type != null) r.ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        r.ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream out = r.ex.getResponseBody()) { out.write(body); }
    }

    /** A short description of a body: its size, then its text or (binary / asHex) a hex preview of 64 bytes. */
    private static String describe(byte[] body, boolean gzipped, boolean asHex) {
        if (body == null || body.length == 0) return "no body";
        String size = body.length + " bytes" + (gzipped ? " (gunzipped)" : "");
        boolean text = !asHex;
        for (int i = 0; i < Math.min(body.length, 512) && text; i++) text = (body[i] & 0xff) >= 0x20 || "\n\r\t".indexOf(body[i]) >= 0;
        if (text) return size + ": " + shorten(new String(body, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim(), 300);
        return size + ", hex " + HexFormat.of().formatHex(body, 0, Math.min(body.length, 64)) + (body.length > 64 ? "..." : "");
    }

    /** The fields of a BSON document as text ({Name=value, ...}); binary fields show their size. */
    static String bson(byte[] body) {
        try {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            return bsonDocument(in);
        } catch (RuntimeException e) {
            return "not BSON (" + e + ")";
        }
    }

    private static String bsonDocument(java.nio.ByteBuffer in) {
        int end = in.position() + in.getInt();
        StringBuilder sb = new StringBuilder("{");
        byte type;
        while ((type = in.get()) != 0) {
            int start = in.position();
            while (in.get() != 0) { }
            String name = new String(body(in, start, in.position() - 1 - start), StandardCharsets.UTF_8);
            Object value = switch (type) {
                case 0x01 -> in.getDouble();
                case 0x02 -> { int n = in.getInt(); String v = new String(body(in, in.position(), n - 1), StandardCharsets.UTF_8); in.position(in.position() + n); yield "\"" + v + "\""; }
                case 0x03, 0x04 -> bsonDocument(in);
                case 0x05 -> { int n = in.getInt(); in.get(); in.position(in.position() + n); yield "<binary " + n + " bytes>"; }
                case 0x08 -> in.get() != 0;
                case 0x09, 0x12 -> in.getLong();
                case 0x0A -> null;
                case 0x10 -> in.getInt();
                default -> throw new IllegalStateException("BSON type " + type);
            };
            sb.append(sb.length() > 1 ? ", " : "").append(name).append('=').append(value);
        }
        in.position(end);
        return sb.append('}').toString();
    }

    private static byte[] body(java.nio.ByteBuffer in, int from, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = in.get(from + i);
        return bytes;
    }

    private static String shorten(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private void record(String line) {
        synchronized (received) {
            received.add(line);
            System.out.println(line);
            try {
                Files.createDirectories(recordFile.getParent());
                Files.writeString(recordFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) { System.err.println("cannot write " + recordFile + ": " + e); }
        }
    }
}
