/*
 * Serves, on localhost, a search page listing an img tag for each file in imageFolder whose name
 * words, lowercased and split on anything but letters and digits, all occur in the q parameter,
 * and serves those files under /images/ as image/png whatever their format. A file named "red
 * car.jpg" matches the query "big red car".
 */
package net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the web image search behind the online artwork (R.string.image_search_host and
 * image_search_path point here, on this machine). It answers a search with a result page whose
 * images are the files of one folder whose names match the query (every word of the file name
 * is a word of the query), and serves those files.
 */
public class ImageSearchServer {
    private final HttpServer server;
    private final File imageFolder;
    private int searches;

    public ImageSearchServer(int port, String searchPath, File imageFolder) throws IOException {
        this.imageFolder = imageFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext(searchPath, this::search);
        server.createContext("/images/", this::image);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many searches were answered. */
    public synchronized int getSearchCount() {
        return searches;
    }

    private void search(HttpExchange exchange) throws IOException {
        synchronized (this) {
            searches++;
        }
        Set<String> queryWords = words(query(exchange.getRequestURI().getRawQuery()));
        StringBuilder page = new StringBuilder("<html><body>");
        File[] files = imageFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                if (queryWords.containsAll(words(base))) {
                    page.append("<img class=\"result\" src=\"http://localhost:")
                            .append(server.getAddress().getPort()).append("/images/")
                            .append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")).append("\">");
                }
            }
        }
        page.append("</body></html>");
        send(exchange, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        File file = new File(imageFolder, exchange.getRequestURI().getPath().substring("/images/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(String rawQuery) {
        if (rawQuery == null) {
            return "";
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("q=")) {
                return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
