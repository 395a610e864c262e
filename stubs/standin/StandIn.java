/*
 * Shared part of the small stand-in services (VistarService, PlaceExchangeService, WeatherService),
 * not any real service: a JDK HttpServer on a port, the answer sent for each request, and the
 * record of what was received (kept in memory, printed, and appended to the record file).
 */
package standin;

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;

abstract class StandIn {
    private final Path recordFile;
    private final List<String> received = new ArrayList<>();
    private HttpServer server;

    StandIn(Path recordFile) {
        this.recordFile = recordFile == null ? null : recordFile.toAbsolutePath();
    }

    /** Starts serving on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The recorded request lines, oldest first. */
    public List<String> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    abstract void handle(HttpExchange ex);

    /** The recorded request lines as the answer to GET /_standin/received. */
    byte[] receivedListing() {
        return (String.join("\n", received()) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the answer (no body when it is null) and records the request with its note. */
    void respond(HttpExchange ex, int status, String type, byte[] answer, String note) {
        try {
            if (answer != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, answer == null ? -1 : answer.length);
            if (answer != null) try (OutputStream out = ex.getResponseBody()) { out.write(answer); }
        } catch (IOException ignored) {
        } finally {
            record(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " | " + note);
            ex.close();
        }
    }

    /** The address the client used to reach this server, for the URLs in its answers. */
    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** A plain PNG: one solid colour with the label in the middle. */
    static byte[] picture(int w, int h, Color colour, String label) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        if (!label.isEmpty()) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 10, w * 3 / (2 * label.length())))));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(label, Math.max(0, (w - fm.stringWidth(label)) / 2), (h + fm.getAscent()) / 2);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void record(String line) {
        synchronized (received) {
            received.add(line);
            System.out.println(line);
            if (recordFile == null) return;
            try {
                Files.createDirectories(recordFile.getParent());
                Files.writeString(recordFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) { System.err.println("cannot write " + recordFile + ": " + e); }
        }
    }
}
