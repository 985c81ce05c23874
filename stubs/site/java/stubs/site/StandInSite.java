// Stand-in for the Facebook mobile site: serves the accounts, people and videos of data/site.txt as HTML pages.
package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages: /login.php (GET form, POST email and pass: cookie xs), /logout.php, /home.php (news feed),
 * /profile.php?id=, /videos.php?type=liked|tagged|uploaded|saved|watched, /friends.php, /groups.php,
 * /pages.php, /search.php?q=&s=offset, /video.php?v=, and /media/FILE without a session. Lists take
 * &page=N and end with a#more while more follow. Without a session a page redirects to /login.php.
 */
public class StandInSite {

    static final int POSTS_PER_PAGE = 5;
    static final int USERS_PER_PAGE = 10;

    static class Entity {
        String kind, id, name, pic;
    }

    static class Video {
        String id, kind, title, length, thumb, sd, hd;
    }

    static class Post {
        String id, wall, author, date, text, video;
    }

    final Map<String, Entity> entities = new LinkedHashMap<>();
    final Map<String, Video> videos = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final Map<String, String[]> accounts = new HashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    final Map<String, List<String>> follows = new HashMap<>();
    final Map<String, List<String>> lists = new HashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public StandInSite(int port) {
        this.port = port;
        for (String line : new String(read("site.txt"), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "person": case "page": case "group":
                    Entity e = new Entity();
                    e.kind = f[0]; e.id = f[1]; e.name = f[2]; e.pic = f[3];
                    entities.put(e.id, e);
                    break;
                case "account":
                    accounts.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "friends":
                    for (String other : f[2].split(" ")) {
                        friends.computeIfAbsent(f[1], k -> new HashSet<>()).add(other);
                        friends.computeIfAbsent(other, k -> new HashSet<>()).add(f[1]);
                    }
                    break;
                case "member":
                    follows.put(f[1], list(f[2]));
                    break;
                case "video":
                    Video v = new Video();
                    v.id = f[1]; v.kind = f[2]; v.title = f[3]; v.length = f[4]; v.thumb = f[5]; v.sd = f[6]; v.hd = f[7];
                    videos.put(v.id, v);
                    break;
                case "post":
                    Post p = new Post();
                    p.id = f[1]; p.wall = f[2]; p.author = f[3]; p.date = f[4]; p.text = f[5];
                    p.video = f[6].equals("-") ? null : f[6];
                    posts.add(p);
                    break;
                case "list":
                    lists.put(f[1] + "|" + f[2], list(f[3]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line: " + line);
            }
        }
        posts.sort(Comparator.comparing((Post p) -> p.date).reversed());
    }

    /** Starts serving on 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:8080". */
    public String start() throws IOException {
        // Listens only on the loopback address and over plain HTTP, unlike the real site, which is
        // served over HTTPS on public hosts; a port of 0 lets the system pick a free one, which
        // the returned URL reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-site");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new StandInSite(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/media/")) {
            media(ex, path.substring(7));
            return;
        }
        if (path.equals("/login.php")) {
            login(ex, q);
            return;
        }
        String token = cookie(ex);
        Entity me = token == null || sessions.get(token) == null ? null : entities.get(sessions.get(token));
        if (me == null) {
            redirect(ex, "/login.php?next=" + enc(ex.getRequestURI().toString()), null);
            return;
        }
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        switch (path) {
            case "/":
                redirect(ex, "/home.php", null);
                break;
            case "/logout.php":
                sessions.remove(token);
                redirect(ex, "/login.php", "xs=deleted; Path=/; Max-Age=0");
                break;
            case "/home.php":
                Set<String> walls = new HashSet<>(friends.getOrDefault(me.id, Collections.emptySet()));
                walls.add(me.id);
                walls.addAll(follows.getOrDefault(me.id, Collections.emptyList()));
                List<Post> feed = new ArrayList<>();
                for (Post p : posts) if (walls.contains(p.wall)) feed.add(p);
                html(ex, me, "News Feed", "", posts(feed, page, "/home.php?"));
                break;
            case "/profile.php":
                Entity wall = entities.get(q.get("id"));
                if (wall == null) {
                    html(ex, 404, me, "Not found", "<p>This content isn't available.</p>");
                    break;
                }
                List<Post> timeline = new ArrayList<>();
                for (Post p : posts) if (p.wall.equals(wall.id)) timeline.add(p);
                html(ex, me, wall.name, "<div id=\"profile\" data-id=\"" + wall.id + "\"><img class=\"profpic\" src=\"/media/"
                        + wall.pic + "\"><h2>" + esc(wall.name) + "</h2></div>", posts(timeline, page, "/profile.php?id=" + wall.id + "&"));
                break;
            case "/videos.php":
                String type = q.getOrDefault("type", "uploaded");
                List<Post> found = new ArrayList<>();
                if (type.equals("uploaded")) {
                    for (Post p : posts) if (p.author.equals(me.id) && p.video != null) found.add(p);
                } else {
                    for (String id : lists.getOrDefault(me.id + "|" + type, Collections.emptyList())) {
                        for (Post p : posts) {
                            if (id.equals(p.video)) {
                                found.add(p);
                                break;
                            }
                        }
                    }
                }
                html(ex, me, "Videos", "<h2>" + esc(type) + "</h2>", posts(found, page, "/videos.php?type=" + enc(type) + "&"));
                break;
            case "/friends.php":
                users(ex, me, "Friends", friends.getOrDefault(me.id, Collections.emptySet()), "person", page, "/friends.php?");
                break;
            case "/groups.php":
                users(ex, me, "Groups", follows.getOrDefault(me.id, Collections.emptyList()), "group", page, "/groups.php?");
                break;
            case "/pages.php":
                users(ex, me, "Pages", follows.getOrDefault(me.id, Collections.emptyList()), "page", page, "/pages.php?");
                break;
            case "/search.php":
                String query = q.getOrDefault("q", "").toLowerCase();
                int offset = q.containsKey("s") ? Integer.parseInt(q.get("s")) : 0;
                List<Entity> people = new ArrayList<>();
                for (Entity e : entities.values()) {
                    if (e.kind.equals("person") && e != me && !query.isEmpty() && e.name.toLowerCase().contains(query)) people.add(e);
                }
                String next = offset + USERS_PER_PAGE < people.size()
                        ? "/search.php?q=" + enc(query) + "&s=" + (offset + USERS_PER_PAGE) : null;
                html(ex, me, "Search", "", users(people, offset, USERS_PER_PAGE, next));
                break;
            case "/video.php":
                Video v = videos.get(q.get("v"));
                if (v == null) {
                    html(ex, 404, me, "Not found", "<p>This video isn't available.</p>");
                    break;
                }
                html(ex, me, v.title, "<div id=\"video\" data-id=\"" + v.id + "\"><h2 class=\"title\">" + esc(v.title)
                        + "</h2><img class=\"thumb\" src=\"/media/" + v.thumb + "\"><a class=\"sd\" href=\"" + link(v.sd)
                        + "\">Play</a>" + (v.hd.isEmpty() ? "" : " <a class=\"hd\" href=\"" + link(v.hd) + "\">HD</a>") + "</div>", "");
                break;
            default:
                html(ex, 404, me, "Not found", "<p>This page isn't available.</p>");
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String next = q.getOrDefault("next", "/home.php");
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String[] account = accounts.get(form.getOrDefault("email", ""));
            next = form.getOrDefault("next", "/home.php");
            if (account != null && account[0].equals(form.get("pass"))) {
                // Sessions exist only in this object's memory, so stop or a new instance ends
                // every sign-in, whereas a real site keeps them across restarts.
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, account[1]);
                redirect(ex, next.startsWith("/") ? next : "/home.php", "xs=" + token + "; Path=/");
                return;
            }
            error = "<div id=\"login_error\">The password you entered is incorrect.</div>";
        }
        html(ex, null, "Log in", error, "<form id=\"login_form\" method=\"post\" action=\"/login.php\">"
                + "<input type=\"hidden\" name=\"next\" value=\"" + esc(next) + "\">"
                + "<input type=\"text\" name=\"email\" placeholder=\"Email or phone\">"
                + "<input type=\"password\" name=\"pass\" placeholder=\"Password\">"
                + "<input type=\"submit\" name=\"login\" value=\"Log In\"></form>");
    }

    private String posts(List<Post> all, int page, String base) {
        StringBuilder b = new StringBuilder("<div id=\"posts\">");
        for (Post p : slice(all, (page - 1) * POSTS_PER_PAGE, POSTS_PER_PAGE)) {
            Entity author = entities.get(p.author);
            b.append("<div class=\"post\" id=\"post_").append(p.id).append("\"><div class=\"head\"><a class=\"author\" href=\"/profile.php?id=")
                    .append(author.id).append("\">").append(esc(author.name)).append("</a> <abbr class=\"date\">").append(esc(p.date))
                    .append("</abbr></div><p class=\"text\">").append(esc(p.text)).append("</p>");
            Video v = p.video == null ? null : videos.get(p.video);
            if (v != null) {
                b.append("<div class=\"video ").append(v.kind).append("\" data-id=\"").append(v.id).append("\" data-length=\"")
                        .append(v.length).append("\"><a href=\"").append(link(v.sd)).append("\"><img class=\"thumb\" src=\"/media/")
                        .append(v.thumb).append("\"></a><span class=\"title\">").append(esc(v.title)).append("</span></div>");
            }
            b.append("</div>");
        }
        b.append("</div>");
        return b.append(more(page * POSTS_PER_PAGE < all.size() ? base + "page=" + (page + 1) : null)).toString();
    }

    private void users(HttpExchange ex, Entity me, String title, Iterable<String> ids, String kind, int page, String base)
            throws IOException {
        List<Entity> all = new ArrayList<>();
        for (String id : ids) if (entities.get(id).kind.equals(kind)) all.add(entities.get(id));
        all.sort(Comparator.comparing(e -> e.name));
        int from = (page - 1) * USERS_PER_PAGE;
        html(ex, me, title, "", users(all, from, USERS_PER_PAGE, from + USERS_PER_PAGE < all.size() ? base + "page=" + (page + 1) : null));
    }

    private String users(List<Entity> all, int from, int count, String next) {
        StringBuilder b = new StringBuilder("<ul id=\"users\">");
        for (Entity e : slice(all, from, count)) {
            b.append("<li class=\"user\" data-id=\"").append(e.id).append("\"><img class=\"profpic\" src=\"/media/").append(e.pic)
                    .append("\"><a href=\"/profile.php?id=").append(e.id).append("\">").append(esc(e.name)).append("</a></li>");
        }
        return b.append("</ul>").append(more(next)).toString();
    }

    private void html(HttpExchange ex, Entity me, String title, String top, String body) throws IOException {
        html(ex, 200, me, title, top + body);
    }

    private void html(HttpExchange ex, int code, Entity me, String title, String body) throws IOException {
        String viewer = me == null ? "" : "<div id=\"viewer\" data-id=\"" + me.id + "\"><img class=\"profpic\" src=\"/media/" + me.pic
                + "\"><a class=\"name\" href=\"/profile.php?id=" + me.id + "\">" + esc(me.name) + "</a> <a href=\"/logout.php\">Log out</a></div>";
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + viewer + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange ex, String name) throws IOException {
        // Media files come from the same host as the pages and need no session.
        byte[] data = name.matches("[\\w.-]+") && !name.equals("site.txt") ? read(name) : null;
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "video/mp4";
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, type, data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void redirect(HttpExchange ex, String location, String setCookie) throws IOException {
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("xs=")) return c.trim().substring(3);
            }
        }
        return null;
    }

    private static String more(String next) {
        return next == null ? "" : "<a id=\"more\" href=\"" + esc(next) + "\">See more</a>";
    }

    private static String link(String file) {
        return file.startsWith("http") ? file : "/media/" + file;
    }

    private static <T> List<T> slice(List<T> all, int from, int count) {
        return all.subList(Math.min(from, all.size()), Math.min(from + count, all.size()));
    }

    private static List<String> list(String ids) {
        List<String> l = new ArrayList<>();
        for (String id : ids.split(" ")) if (!id.isEmpty()) l.add(id);
        return l;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String name) {
        try (InputStream in = StandInSite.class.getResourceAsStream("/" + name)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
