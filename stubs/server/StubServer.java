/*
 * Stand-in for the servers the app talks to, which cannot be reached here: the spreadsheet feed
 * that lists the preloaded and premium wallpapers (with the images it points to), the feedback
 * form and the invitation endpoint. One small HTTP server on this machine:
 *
 *   GET  /feeds/list/{sheet id}/od6/public/values?alt=json  the feed, in the format the app's json
 *                                                           classes read, built from wallpapers.txt
 *   GET  /images/{sheet id}/{row}/{full|blur|thumb}.png     an image in the wallpaper's colour
 *   POST /forms/d/FORM_ID_PLACEHOLDER/formResponse          records the feedback form's 3 fields
 *   POST /insertinvites.php                                 records the invitation's 4 fields
 *
 * An unknown sheet id, image or path gets 404, and a post missing a field gets 400.
 * Start: java stubs/server/StubServer.java [port] [data file]   (port 8089 by default)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Reads the pipe-separated data file into rows grouped by sheet id, then starts one server on the
 * loopback address whose handler routes each request by method and path. Feed and image replies
 * are built on demand from those rows; accepted posts are kept in memory in synchronized lists
 * that feedbackPosts and invitePosts hand to callers, for example to check what the app sent.
 */
public class StubServer {
    public static final String FORM_PATH = "/forms/d/FORM_ID_PLACEHOLDER/formResponse";
    public static final String INVITE_PATH = "/insertinvites.php";
    private static final List<String> FORM_FIELDS = List.of("entry.1032188428", "entry.1810005637", "entry.362780299");
    private static final List<String> INVITE_FIELDS = List.of("packageName", "recipientID", "senderID", "referral");
    private static final Pattern FEED = Pattern.compile("/feeds/list/([^/]+)/od6/public/values");
    private static final Pattern IMAGE = Pattern.compile("/images/([^/]+)/(\\d+)/(full|blur|thumb)\\.png");

    private final HttpServer server;
    /** Sheet id to its rows: name, date, colour. */
    private final Map<String, List<String[]>> sheets = new LinkedHashMap<>();
    private final List<Map<String, String>> feedbackPosts = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> invitePosts = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|");
            sheets.computeIfAbsent(fields[0], id -> new ArrayList<>()).add(new String[]{fields[1], fields[2], fields[3]});
        }
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/server/wallpapers.txt");
        new StubServer(port, data);
        System.out.println("Serving on http://127.0.0.1:" + port + "/");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> feedbackPosts() {
        return feedbackPosts;
    }

    public List<Map<String, String>> invitePosts() {
        return invitePosts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher feed = FEED.matcher(path);
            Matcher image = IMAGE.matcher(path);
            if ("GET".equals(exchange.getRequestMethod()) && feed.matches() && sheets.containsKey(feed.group(1))) {
                // The image links in the feed are built from the request's Host header, so they
                // point back at whichever address reached this server, unlike a real sheet, whose
                // cells hold fixed text.
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + feed.group(1) + "/";
                send(exchange, 200, "application/json; charset=UTF-8", feedJson(feed.group(1), base).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod()) && image.matches() && sheets.containsKey(image.group(1))
                    && Integer.parseInt(image.group(2)) < sheets.get(image.group(1)).size()) {
                String[] row = sheets.get(image.group(1)).get(Integer.parseInt(image.group(2)));
                send(exchange, 200, "image/png", png(Color.decode(row[2]), image.group(3)));
            } else if ("POST".equals(exchange.getRequestMethod()) && (FORM_PATH.equals(path) || INVITE_PATH.equals(path))) {
                boolean form = FORM_PATH.equals(path);
                Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!fields.keySet().containsAll(form ? FORM_FIELDS : INVITE_FIELDS)) {
                    send(exchange, 400, "text/plain", "missing field".getBytes(StandardCharsets.UTF_8));
                } else {
                    (form ? feedbackPosts : invitePosts).add(fields);
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String feedJson(String sheetId, String imageBase) {
        List<String[]> rows = sheets.get(sheetId);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            if (i > 0) entries.append(',');
            entries.append("{\"id\":").append(text(sheetId + "/" + i))
                    .append(",\"updated\":").append(text(row[1] + "T00:00:00.000Z"))
                    .append(",\"category\":[{\"scheme\":\"http://schemas.google.com/spreadsheets/2006\",\"term\":\"http://schemas.google.com/spreadsheets/2006#list\"}]")
                    .append(",\"title\":{\"type\":\"text\",\"$t\":").append(quote(row[0])).append('}')
                    .append(",\"content\":{\"type\":\"text\",\"$t\":").append(quote("date: " + row[1])).append('}')
                    .append(",\"link\":[{\"rel\":\"self\",\"type\":\"application/atom+xml\",\"href\":").append(quote(imageBase + i)).append("}]")
                    .append(",\"gsx$name\":").append(text(row[0]))
                    .append(",\"gsx$url\":").append(text(imageBase + i + "/full.png"))
                    .append(",\"gsx$blurrurl\":").append(text(imageBase + i + "/blur.png"))
                    .append(",\"gsx$thumb\":").append(text(imageBase + i + "/thumb.png"))
                    .append(",\"gsx$date\":").append(text(row[1]))
                    .append('}');
        }
        return "{\"version\":\"1.0\",\"encoding\":\"UTF-8\",\"feed\":{"
                + "\"xmlns\":\"http://www.w3.org/2005/Atom\",\"xmlns$opensearch\":\"http://a9.com/-/spec/opensearchrss/1.0/\","
                + "\"xmlns$gsx\":\"http://schemas.google.com/spreadsheets/2006/extended\","
                + "\"id\":" + text(sheetId) + ",\"updated\":" + text(rows.get(rows.size() - 1)[1] + "T00:00:00.000Z")
                + ",\"title\":{\"type\":\"text\",\"$t\":\"Wallpapers\"}"
                + ",\"author\":[{\"name\":" + text("wallpapers") + ",\"email\":" + text("wallpapers@localhost") + "}]"
                + ",\"opensearch$totalresults\":" + text(String.valueOf(rows.size()))
                + ",\"opensearch$startindex\":" + text("1")
                + ",\"entry\":[" + entries + "]}}";
    }

    private static String text(String value) {
        return "{\"$t\":" + quote(value) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A full-size image, a lighter one for the blurred copy, or a small thumbnail. */
    private static byte[] png(Color colour, String kind) throws IOException {
        boolean thumb = "thumb".equals(kind);
        // Every image is one flat colour taken from the row's hex field, 360 by 640 or 90 by 160
        // for a thumbnail. The blurred copy is that colour brightened, not a blurred picture.
        BufferedImage image = new BufferedImage(thumb ? 90 : 360, thumb ? 160 : 640, BufferedImage.TYPE_INT_RGB);
        Color fill = "blur".equals(kind) ? colour.brighter() : colour;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, fill.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
