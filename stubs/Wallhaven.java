// Stand-in for wallhaven.cc, th.wallhaven.cc and w.wallhaven.cc (not reachable here): an HTTPS server on
// 127.0.0.1:443 with the key in the keystore given as its argument. GET /search answers a toplist page of
// up to 24 thumbnails from a catalogue computed from each wallpaper's index; GET /full/<xx>/wallhaven-<id>.<type>
// answers the wallpaper drawn at its size, or 404 when the extension is not its type.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Wallhaven {
    static final int[][] SIZES = {{1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}, {3840, 3072}};
    static final int PER_PAGE = 24;
    // Enough that pages 1 to 599 are full for the narrowest query: one category, one purity, the largest size.
    static final int CATALOGUE = 600 * PER_PAGE * 3 * 3 * SIZES.length;

    static int category(int i) { return i % 3; }
    static int purity(int i) { return i / 3 % 3; }
    static int[] size(int i) { return SIZES[i / 9 % SIZES.length]; }
    static String type(int i) { return i % 4 == 0 ? "png" : "jpg"; }
    static String id(int i) { return String.format("%6s", Integer.toString(i, 36)).replace(' ', '0'); }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/search", Wallhaven::search);
        server.createContext("/full/", Wallhaven::full);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("wallhaven stand-in on 127.0.0.1:443");
    }

    static boolean matches(int i, Map<String, String> query) {
        String categories = query.getOrDefault("categories", "111");
        String purity = query.getOrDefault("purity", "100");
        String[] atleast = query.getOrDefault("atleast", "0x0").split("x");
        // No box ticked in a group filters nothing.
        return (categories.indexOf('1') < 0 || categories.charAt(category(i)) == '1')
                && (purity.indexOf('1') < 0 || purity.charAt(purity(i)) == '1')
                && size(i)[0] >= Integer.parseInt(atleast[0]) && size(i)[1] >= Integer.parseInt(atleast[1]);
    }

    static void search(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            int skip = (page - 1) * PER_PAGE;
            StringBuilder html = new StringBuilder("<html><body><ul>\n");
            for (int i = 0, shown = 0; i < CATALOGUE && shown < PER_PAGE; i++) {
                if (!matches(i, query) || skip-- > 0)
                    continue;
                String id = id(i);
                html.append("<li><img class=\"lazyload\" data-src=\"https://th.wallhaven.cc/small/")
                        .append(id, 0, 2).append('/').append(id).append(".jpg\"></li>\n");
                shown++;
            }
            send(exchange, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void full(HttpExchange exchange) {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().replaceFirst(".*/wallhaven-", "");
            int i = name.matches("0[0-9a-z]{5}\\.(jpg|png)") ? Integer.parseInt(name.substring(0, 6), 36) : CATALOGUE;
            if (i >= CATALOGUE || !name.substring(7).equals(type(i))) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int[] size = size(i);
            // Each wallpaper here is a flat colour picked from its index, with its id and size
            // drawn on it, not a photo as on wallhaven.cc.
            BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(i * 40503 & 0xFFFFFF));
            g.fillRect(0, 0, size[0], size[1]);
            g.setColor(Color.WHITE);
            g.drawString(id(i) + " " + size[0] + "x" + size[1], 20, 40);
            g.dispose();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ImageIO.write(image, type(i), body);
            send(exchange, 200, "image/" + (type(i).equals("jpg") ? "jpeg" : "png"), body.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
