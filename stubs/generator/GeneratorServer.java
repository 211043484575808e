// Stand-in for the maker's image generator server (a server that can't be had here). Plain Java on
// loopback: it answers /meetcloud/generate.php with a GIF it draws from the query, one line per
// interval, and 400 for a request it can't read.
package generator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GeneratorServer {

    /** Background colours of themes 1 to 9. */
    private static final Color[] THEMES = {
            new Color(0xE53935), new Color(0x8E24AA), new Color(0x3949AB),
            new Color(0x039BE5), new Color(0x00897B), new Color(0x7CB342),
            new Color(0xFDD835), new Color(0xFB8C00), new Color(0x6D4C41)};

    /** Starts the server on 127.0.0.1 at that port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/meetcloud/generate.php", GeneratorServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("generator on http://127.0.0.1:" + server.getAddress().getPort()
                + "/meetcloud/generate.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = draw(exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
        } catch (RuntimeException e) {
            status = 400;
            body = ("cannot read the request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * param is four digits: theme (1-9), 24-hour, today, british; start and end are "-"-joined
     * milliseconds; starred and my, when given, are the star votes and this user's own picks.
     */
    static byte[] draw(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String param = query.get("param");
        if (param == null || !param.matches("[1-9][01][01][01]")) {
            throw new IllegalArgumentException("param");
        }
        List<Long> starts = times(query.get("start"));
        List<Long> ends = times(query.get("end"));
        if (starts.isEmpty() || starts.size() != ends.size()) {
            throw new IllegalArgumentException("start and end");
        }
        boolean voting = query.containsKey("starred");
        List<Long> starred = times(query.get("starred"));
        List<Long> my = times(query.get("my"));

        SimpleDateFormat timeFormat = new SimpleDateFormat(param.charAt(1) == '1' ? "HH:mm" : "h:mm a");
        SimpleDateFormat dayFormat = new SimpleDateFormat(param.charAt(3) == '1' ? "EEE d/M" : "EEE M/d");
        String today = dayFormat.format(new Date());

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            String day = dayFormat.format(new Date(starts.get(i)));
            if (param.charAt(2) == '1' && day.equals(today)) {
                day = "Today";
            }
            String line = day + "  " + timeFormat.format(new Date(starts.get(i))) + " - "
                    + timeFormat.format(new Date(ends.get(i)));
            if (voting) {
                int stars = 0;
                for (Long star : starred) {
                    if (star.equals(ends.get(i))) {
                        stars++;
                    }
                }
                line += "  " + stars + (stars == 1 ? " star" : " stars")
                        + (my.contains(ends.get(i)) ? " (mine)" : "");
            }
            lines.add(line);
        }

        BufferedImage image = new BufferedImage(480, 24 * lines.size() + 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color theme = THEMES[param.charAt(0) - '1'];
        graphics.setColor(theme);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Dark text on light themes, white on the others
        boolean light = theme.getRed() * 299 + theme.getGreen() * 587 + theme.getBlue() * 114 > 160000;
        graphics.setColor(light ? Color.BLACK : Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(lines.get(i), 12, 26 + 24 * i);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    private static List<Long> times(String joined) {
        List<Long> times = new ArrayList<>();
        if (joined != null && !joined.isEmpty()) {
            for (String time : joined.split("-")) {
                times.add(Long.valueOf(time));
            }
        }
        return times;
    }
}
