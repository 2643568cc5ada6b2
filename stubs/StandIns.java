// Stand-ins, started by stubs/run, for the two servers the app reaches and this machine can't
// have: the update host (HTTPS on 127.0.0.1:443 as app-site.example) and the movie site (HTTP on
// 127.0.0.1:8585, which the app reaches through its mirror setting). The site's pages are made
// from stubs/catalogue.txt. Standard library only; run from the project's folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers requests on two local ports from tables filled once at start-up: the catalogue lines
 * give the categories, translations and movies; the manifest's versionCode is the default version;
 * and a PKCS12 key in stubs/.work serves TLS. The site's lists are filtered by category, search
 * text or year and paged ten at a time. Every response is sent whole and the connection is closed
 * after it.
 */
public class StandIns {
    static final String HOST = "https://app-site.example";
    static final int PAGE_SIZE = 10;
    static final char[] PASSWORD = "changeit".toCharArray();

    record Movie(String id, String category, String year, String name, String country, String qualities,
                 String translations, String description) {
        boolean series() {
            return translations.contains(":");
        }

        String link() {
            return "/" + category + "/" + id + ".html";
        }
    }

    static final Map<String, String> categories = new LinkedHashMap<>();
    static final Map<String, String> translations = new HashMap<>();
    static final List<Movie> movies = new ArrayList<>();
    static int versionCode;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/catalogue.txt"))) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "category" -> categories.put(f[1], f[2]);
                case "translation" -> translations.put(f[1], f[2]);
                case "movie" -> movies.add(new Movie(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
                default -> { }
            }
        }
        Matcher code = Pattern.compile("versionCode=\"(\\d+)\"").matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
        code.find();
        versionCode = Integer.parseInt(code.group(1));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/.work/host.p12"), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer host = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        host.setHttpsConfigurator(new HttpsConfigurator(ssl));
        host.createContext("/", StandIns::updateHost);
        host.start();

        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 8585), 0);
        site.createContext("/", StandIns::site);
        site.start();
    }

    /**
     * The newest version: stubs/.work/version when it exists, else the manifest's versionCode.
     */
    static int version() throws IOException {
        Path setting = Path.of("stubs/.work/version");
        return Files.exists(setting) ? Integer.parseInt(Files.readString(setting).trim()) : versionCode;
    }

    static void updateHost(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int version = version();
        String apk = "/hdrezka_" + version + ".apk";
        if (path.equals("/hdrezka") || path.equals("/hdrezka_tv")) {
            // phone and TV each have their own page
            send(exchange, 200, "application/json", "{\"url\": \"" + HOST + path + ".html\", \"version\": " + version
                    + ", \"link\": \"" + HOST + apk + "\"}");
        } else if (path.equals("/") || path.endsWith(".html")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Версия " + version + "</h1><a href=\"" + apk
                    + "\">Скачать</a></body></html>");
        } else if (path.equals("/hd.jar")) {
            file(exchange, "application/java-archive", Path.of("target/hd.jar"));
        } else if (path.equals(apk)) {
            // the package that this build's aapt makes
            file(exchange, "application/vnd.android.package-archive", Path.of("target/resources.ap_"));
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    static void site(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        // Every movie here shares this one poster file, while the site it stands in for shows each
        // movie's own poster.
        if (path.equals("/poster.png")) {
            file(exchange, "image/png", Path.of("stubs/poster.png"));
            return;
        }
        if (path.endsWith(".html")) {
            moviePage(exchange, path, query);
            return;
        }
        String category = path.replaceAll("^/|/$", "");
        Predicate<Movie> filter;
        if (category.equals("search")) {
            String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            filter = movie -> movie.name().toLowerCase(Locale.ROOT).contains(text);
        } else if (category.isEmpty()) {
            filter = movie -> true;
        } else if (categories.containsKey(category)) {
            filter = movie -> (movie.category() + "/").startsWith(category + "/");
        } else {
            send(exchange, 404, "text/plain", "");
            return;
        }
        String year = query.get("year");
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        StringBuilder html = header();
        movies.stream().filter(filter).filter(movie -> year == null || movie.year().equals(year))
                .skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(movie -> html.append("<div class=\"item\" data-id=\"").append(movie.id())
                        .append("\" data-series=\"").append(movie.series() ? 1 : 0).append("\"><a href=\"").append(movie.link())
                        .append("\"><img src=\"/poster.png\"></a><a class=\"title\" href=\"").append(movie.link()).append("\">")
                        .append(movie.name()).append("</a><div class=\"info\">").append(movie.year()).append(", ")
                        .append(movie.country()).append("</div></div>"));
        send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /**
     * Every page's menu: the categories with their sub-categories, and the years.
     */
    static StringBuilder header() {
        StringBuilder html = new StringBuilder("<html><body><ul id=\"nav\">");
        categories.forEach((path, name) -> {
            if (!path.contains("/")) {
                html.append("<li><a href=\"/").append(path).append("/\">").append(name).append("</a><ul>");
                categories.forEach((subPath, subName) -> {
                    if (subPath.startsWith(path + "/")) {
                        html.append("<li><a href=\"/").append(subPath).append("/\">").append(subName).append("</a></li>");
                    }
                });
                html.append("</ul></li>");
            }
        });
        html.append("</ul><select id=\"year\"><option value=\"\">Все годы</option>");
        movies.stream().map(Movie::year).distinct().sorted(Comparator.reverseOrder())
                .forEach(year -> html.append("<option>").append(year).append("</option>"));
        return html.append("</select>");
    }

    /**
     * A movie's page; with t (and s and e for a series) its player lists the streams of that
     * translation (and episode), one address per quality.
     */
    static void moviePage(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Movie movie = movies.stream().filter(m -> m.link().equals(path)).findFirst().orElse(null);
        if (movie == null) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><div class=\"movie\" data-id=\"").append(movie.id())
                .append("\" data-series=\"").append(movie.series() ? 1 : 0).append("\"><h1>").append(movie.name())
                .append("</h1><img src=\"/poster.png\"><div class=\"info\">").append(movie.year()).append(", ").append(movie.country())
                .append("</div><div class=\"description\">").append(movie.description()).append("</div><ul class=\"translations\">");
        Map<String, String[]> seasons = new LinkedHashMap<>();
        for (String translation : movie.translations().split(",")) {
            if (!translation.isEmpty()) {
                String[] parts = translation.split(":");
                seasons.put(parts[0], parts.length > 1 ? parts[1].split("/") : new String[0]);
                html.append("<li data-id=\"").append(parts[0]).append("\">").append(translations.get(parts[0])).append("</li>");
            }
        }
        html.append("</ul>");
        seasons.forEach((translation, episodes) -> {
            if (episodes.length > 0) {
                html.append("<ul class=\"seasons\" data-translation=\"").append(translation).append("\">");
                for (int s = 1; s <= episodes.length; s++) {
                    html.append("<li data-id=\"").append(s).append("\" data-name=\"Сезон ").append(s).append("\">");
                    for (int e = 1; e <= Integer.parseInt(episodes[s - 1]); e++) {
                        html.append("<a data-id=\"").append(e).append("\">Серия ").append(e).append("</a>");
                    }
                    html.append("</li>");
                }
                html.append("</ul>");
            }
        });
        String translation = query.get("t");
        if (translation != null) {
            String[] episodes = seasons.get(translation);
            // The stream addresses built from this path lead nowhere on this server. A request for
            // /video/... is read as the category "video/...", which is not in the table, so it
            // gets a 404 and the player receives no video.
            String video = "/video/" + movie.id() + "/" + translation + "/";
            if (episodes != null && movie.series()) {
                int season = Integer.parseInt(query.getOrDefault("s", "0"));
                int episode = Integer.parseInt(query.getOrDefault("e", "0"));
                episodes = season >= 1 && season <= episodes.length && episode >= 1
                        && episode <= Integer.parseInt(episodes[season - 1]) ? episodes : null;
                video += season + "/" + episode + "/";
            }
            if (episodes == null) {
                send(exchange, 404, "text/plain", "");
                return;
            }
            html.append("<ul id=\"streams\">");
            for (String quality : movie.qualities().split(",")) {
                if (!quality.isEmpty()) {
                    html.append("<li><a data-quality=\"").append(quality).append("\" href=\"").append(video).append(quality)
                            .append(".mp4\">").append(quality).append("</a></li>");
                }
            }
            html.append("</ul>");
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</div></body></html>").toString());
    }

    static void file(HttpExchange exchange, String type, Path file) throws IOException {
        if (Files.exists(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
