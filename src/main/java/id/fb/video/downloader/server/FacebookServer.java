/*
 * Signs in to the site's mobile pages with a cookie, keeps that session in shared preferences, and
 * scrapes pages into Video and User lists. Each public call wraps its work in a Request. The
 * Request runs on the executor, maps any failure to a Result and posts done to the main thread
 * through handler. List loads also become current, so stopCurrentAction can cancel them and
 * isLoadingRequest can report them. Session changes go through setSession, which stores cookie and
 * user and tells every listener; init must run first, since sessionPrefs stays null until then.
 */
package id.fb.video.downloader.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import id.fb.video.downloader.exceptions.ExpiredSessionException;
import id.fb.video.downloader.exceptions.ParserException;
import id.fb.video.downloader.fragments.ActivityVideos;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.model.VideoType;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads the site's mobile pages with the session cookie and parses them. Work runs on a background
 * executor; every callback and session change arrives on the main thread.
 */
public class FacebookServer {

    /**
     * Request.run picks the value: SESSION_ERROR for a refused or absent cookie, SERVER_ERROR for
     * an error status, NETWORK_ERROR for other I/O failures, and PARSER_ERROR for any runtime
     * exception. manualLogin also returns SERVER_ERROR when no redirect carrying cookies comes
     * back.
     */
    public enum Result { OK, NETWORK_ERROR, SESSION_ERROR, SERVER_ERROR, PARSER_ERROR }

    public interface Callback {
        void onCompleted();
    }

    public interface ResultCallback {
        void onCompleted(Result result);
    }

    public interface VideosCallback {
        void onProgress(int found);

        void onCompleted(Result result, String nextUrl, List<Video> videos);
    }

    public interface UsersCallback {
        void onProgress(int n);

        void onCompleted(Result result, List<User> users);
    }

    public interface SessionChangeListener {
        void onSessionChange(User user);
    }

    private static final String DEFAULT_SITE = "https://m.facebook.com";
    private static final String PREFS_SESSION = "session";
    private static final int TIMEOUT_MS = 15000;

    private static FacebookServer instance;

    /**
     * Every done, progress and session clear is posted here, so callers can touch their views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FacebookServer");
        t.setDaemon(true);
        return t;
    });
    private final List<SessionChangeListener> listeners = new ArrayList<>();
    private SharedPreferences settings;
    private SharedPreferences sessionPrefs;
    /**
     * The Cookie header text, such as a=1; b=2, or null when signed out. Each request copies it
     * into usedCookie when it is created.
     */
    private String cookie;
    private User user;
    private boolean checking;
    /**
     * The last list request submitted. It is cleared by that request on completion or by
     * stopCurrentAction.
     */
    private Request current;

    public static synchronized FacebookServer getInstance() {
        if (instance == null) instance = new FacebookServer();
        return instance;
    }

    /**
     * Reads the stored session; the site address is read from the "site_url" setting at each
     * request.
     */
    public void init(Context ctx) {
        // Uses the application context so the singleton does not keep an activity alive.
        Context app = ctx.getApplicationContext();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        sessionPrefs = app.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
        cookie = sessionPrefs.getString("cookie", null);
        String state = sessionPrefs.getString("user", null);
        // A stored user without a cookie, or a cookie without a user, counts as signed out.
        user = cookie != null && state != null ? new User(state) : null;
    }

    public String getLoginUrl() {
        return site() + "/login.php";
    }

    /**
     * Takes the cookies of a sign-in made in a web view; OK once the site accepts them.
     */
    public void webLogin(String cookieHeader, ResultCallback cb) {
        submit(new Request(cookieHeader) {
            User found;

            @Override
            Result work() throws IOException {
                // Loading home.php with the new cookie proves the site accepts it. If the viewer
                // block is missing, the result becomes PARSER_ERROR and nothing is stored.
                found = parseViewer(get(site() + "/home.php", usedCookie));
                return Result.OK;
            }

            @Override
            void done(Result result) {
                // The session is replaced only on OK. A failed sign-in keeps the earlier session,
                // unless run clears it because this same cookie was refused.
                if (result == Result.OK) setSession(usedCookie, found);
                cb.onCompleted(result);
            }
        }, false);
    }

    public void manualLogin(String name, String pass, ResultCallback cb) {
        // usedCookie is null here, so a SESSION_ERROR from this request never clears the stored
        // session.
        submit(new Request(null) {
            String session;
            User found;

            @Override
            Result work() throws IOException {
                // Redirects are not followed, so the response that carries the cookies is the one
                // read.
                Connection.Response r = Jsoup.connect(getLoginUrl()).data("email", name, "pass", pass)
                        .method(Connection.Method.POST).followRedirects(false).timeout(TIMEOUT_MS).execute();
                // A refused password gives the form again instead of a redirect with the cookie.
                if (r.statusCode() / 100 != 3 || r.cookies().isEmpty()) return Result.SERVER_ERROR;
                // Joins the returned cookies into one header: a=1 and b=2 give a=1; b=2.
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String> c : r.cookies().entrySet()) {
                    b.append(b.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                }
                session = b.toString();
                found = parseViewer(get(site() + "/home.php", session));
                return Result.OK;
            }

            @Override
            void done(Result result) {
                if (result == Result.OK) setSession(session, found);
                cb.onCompleted(result);
            }
        }, false);
    }

    /**
     * Asks the site whether the stored session still holds; isCheckingSession is true meanwhile. An
     * unreachable site keeps the stored session.
     */
    public void checkSession() {
        if (cookie == null) return;
        checking = true;
        notifyListeners();
        // Reuses webLogin with the stored cookie. On OK, setSession stores the session again and
        // notifies. On SESSION_ERROR, run clears the session after this callback, since usedCookie
        // equals cookie.
        webLogin(cookie, result -> {
            checking = false;
            // Without this, a network or parser failure would reach no listener, because only OK
            // goes through setSession; listeners would keep seeing checking as true.
            if (result != Result.OK) notifyListeners();
        });
    }

    /**
     * Forgets the session here and signs out on the site in the background.
     */
    public void closeSession() {
        String old = cookie;
        // Cleared first, so listeners see the sign-out at once, before the site replies.
        setSession(null, null);
        if (old != null) {
            // The old cookie was captured above, so the logout request still carries it after
            // cookie is null.
            executor.submit(() -> {
                try {
                    Jsoup.connect(site() + "/logout.php").header("Cookie", old).followRedirects(false)
                            .timeout(TIMEOUT_MS).execute();
                } catch (IOException ignored) {
                    // the local session is gone anyway
                }
            });
        }
    }

    public User getUser() {
        return user;
    }

    public boolean isSessionValid() {
        return getUser() != null;
    }

    public boolean isCheckingSession() {
        return checking;
    }

    public boolean isLoadingRequest() {
        return current != null;
    }

    /**
     * Cancels the running list request; its callback is not called.
     */
    public void stopCurrentAction() {
        // current is cleared before cancelling, so isLoadingRequest turns false at once.
        Request r = current;
        current = null;
        if (r != null) {
            // The flag stops loadUsers between pages and drops progress and done posts still
            // pending. cancel(true) interrupts the worker thread.
            r.cancelled = true;
            if (r.future != null) r.future.cancel(true);
        }
    }

    public void addSessionChangeListener(SessionChangeListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeSessionChangeListener(SessionChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Reads the video's page for its SD and HD links into video.src and video.srcHQ.
     */
    public Future updateVideoLinks(Video video, ResultCallback cb) {
        // This is not a list request, so it never becomes current; the caller can cancel it
        // through the returned Future.
        return submit(new Request(cookie) {
            @Override
            Result work() throws IOException {
                Document d = get(site() + "/video.php?v=" + Uri.encode(video.id), usedCookie);
                // The SD link is required, so a page without a.sd gives PARSER_ERROR. The HD link
                // is optional and becomes null when absent.
                video.src = ParserUtils.require(d, "a.sd").absUrl("href");
                Element hd = d.selectFirst("a.hd");
                video.srcHQ = hd == null ? null : hd.absUrl("href");
                return Result.OK;
            }

            @Override
            void done(Result result) {
                if (cb != null) cb.onCompleted(result);
            }
        }, false);
    }

    public void getNewsFeedVideos(String nextUrl, VideosCallback cb) {
        // nextUrl comes from an earlier onCompleted; null starts at the first page.
        loadVideos(nextUrl != null ? nextUrl : site() + "/home.php", cb);
    }

    public void getUserVideos(User user, String nextUrl, VideosCallback cb) {
        loadVideos(nextUrl != null ? nextUrl : site() + "/profile.php?id=" + Uri.encode(user.id), cb);
    }

    public void getActivityVideos(ActivityVideos.Type type, String nextUrl, VideosCallback cb) {
        loadVideos(nextUrl != null ? nextUrl : site() + "/videos.php?type=" + type.name().toLowerCase(), cb);
    }

    public void getFriends(UsersCallback cb) {
        loadUsers(site() + "/friends.php", User.Type.FRIEND, cb);
    }

    public void getGroups(UsersCallback cb) {
        loadUsers(site() + "/groups.php", User.Type.GROUP, cb);
    }

    public void getPages(UsersCallback cb) {
        loadUsers(site() + "/pages.php", User.Type.PAGE, cb);
    }

    /**
     * One page of people whose name matches, starting at offset.
     */
    public void searchPeople(String query, int offset, UsersCallback cb) {
        submit(new Request(cookie) {
            List<User> users = new ArrayList<>();

            @Override
            Result work() throws IOException {
                // offset goes into the s parameter, and every match is typed FRIEND.
                users = parseUsers(get(site() + "/search.php?q=" + Uri.encode(query) + "&s=" + offset, usedCookie), User.Type.FRIEND);
                progress(() -> cb.onProgress(users.size()));
                return Result.OK;
            }

            @Override
            void done(Result result) {
                cb.onCompleted(result, users);
            }
        }, true);
    }

    private void loadVideos(String url, VideosCallback cb) {
        submit(new Request(cookie) {
            final List<Video> videos = new ArrayList<>();
            String next;

            @Override
            Result work() throws IOException {
                Document d = get(url, usedCookie);
                // A page without #posts gives PARSER_ERROR. One post that parseVideo rejects fails
                // the whole page.
                for (Element post : ParserUtils.require(d, "#posts").select("div.post")) {
                    Element el = post.selectFirst("div.video");
                    // posts without a video are not listed
                    if (el != null) videos.add(parseVideo(post, el));
                }
                // This is the a#more link, or null on the last page. onCompleted gets null for any
                // result other than OK.
                next = nextUrl(d);
                progress(() -> cb.onProgress(videos.size()));
                return Result.OK;
            }

            @Override
            void done(Result result) {
                cb.onCompleted(result, result == Result.OK ? next : null, videos);
            }
        }, true);
    }

    /**
     * Walks the list page by page, telling onProgress how many each page held.
     */
    private void loadUsers(String firstUrl, User.Type type, UsersCallback cb) {
        submit(new Request(cookie) {
            final List<User> users = new ArrayList<>();

            @Override
            Result work() throws IOException {
                // The loop stops when a page has no a#more link or the request is cancelled. Users
                // read before a failure are still handed to onCompleted, along with the error
                // result.
                for (String url = firstUrl; url != null && !cancelled; ) {
                    Document d = get(url, usedCookie);
                    List<User> page = parseUsers(d, type);
                    users.addAll(page);
                    // page is a new list each round, so each posted progress reports only its own
                    // page's count.
                    progress(() -> cb.onProgress(page.size()));
                    url = nextUrl(d);
                }
                return Result.OK;
            }

            @Override
            void done(Result result) {
                cb.onCompleted(result, users);
            }
        }, true);
    }

    private Future<?> submit(Request r, boolean isList) {
        // Only list requests become current. Starting another list replaces current without
        // cancelling the earlier request, whose done still runs.
        if (isList) current = r;
        r.future = executor.submit(r);
        return r.future;
    }

    private String site() {
        String url = settings == null ? DEFAULT_SITE : settings.getString("site_url", DEFAULT_SITE);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A page read with the cookie; a redirect to the sign-in page or the sign-in form itself means
     * the session is over.
     */
    private static Document get(String url, String session) throws IOException {
        // No cookie at all is treated as an ended session, giving SESSION_ERROR without a network
        // call.
        if (session == null || session.isEmpty()) throw new ExpiredSessionException();
        Connection.Response r = Jsoup.connect(url).header("Cookie", session).followRedirects(false)
                .timeout(TIMEOUT_MS).execute();
        // Redirects are followed by hand so that a jump to a sign-in URL can be caught.
        if (r.statusCode() / 100 == 3) {
            String location = r.header("Location");
            if (location == null || location.contains("login")) throw new ExpiredSessionException();
            // Location may be relative; new URL resolves it against the address just read.
            return get(new URL(r.url(), location).toString(), session);
        }
        Document d = r.parse();
        // A sign-in form can come back with status 200, so the body is checked as well.
        if (d.selectFirst("#login_form") != null) throw new ExpiredSessionException();
        return d;
    }

    private static User parseViewer(Document d) {
        // The name link and image inside #viewer are required; data-id is read as an attribute and
        // is empty when absent.
        Element viewer = ParserUtils.require(d, "#viewer");
        Element name = ParserUtils.require(viewer, "a.name");
        return new User(name.text(), viewer.attr("data-id"), name.absUrl("href"),
                ParserUtils.require(viewer, "img").absUrl("src"), User.Type.FRIEND);
    }

    private static Video parseVideo(Element post, Element el) {
        Video v = new Video();
        v.id = el.attr("data-id");
        // attr returns an empty string when data-id is absent, so that case is caught here.
        if (v.id.isEmpty()) throw new ParserException("Video without id");
        // Class yt gives YT_VIDEO, otherwise gif gives GIF, otherwise FB_VIDEO.
        v.type = el.hasClass("yt") ? VideoType.YT_VIDEO : el.hasClass("gif") ? VideoType.GIF : VideoType.FB_VIDEO;
        v.title = ParserUtils.text(el, ".title");
        v.author = ParserUtils.text(post, ".author");
        v.date = ParserUtils.text(post, ".date");
        // An absent data-length gives 0; text that is not a number gives PARSER_ERROR.
        v.length = ParserUtils.parseInt(el.attr("data-length"));
        v.thumbnail = ParserUtils.require(el, "img").absUrl("src");
        v.src = ParserUtils.require(el, "a").absUrl("href");
        return v;
    }

    private static List<User> parseUsers(Document d, User.Type type) {
        List<User> users = new ArrayList<>();
        // Each li.user needs a link and an image, or the whole page fails with PARSER_ERROR.
        for (Element li : ParserUtils.require(d, "#users").select("li.user")) {
            Element a = ParserUtils.require(li, "a");
            users.add(new User(a.text(), li.attr("data-id"), a.absUrl("href"),
                    ParserUtils.require(li, "img").absUrl("src"), type));
        }
        return users;
    }

    private static String nextUrl(Document d) {
        Element more = d.selectFirst("a#more");
        return more == null ? null : more.absUrl("href");
    }

    private void setSession(String session, User u) {
        cookie = session;
        user = u;
        SharedPreferences.Editor e = sessionPrefs.edit();
        // Sign-out removes both keys; init treats either one missing as signed out.
        if (session == null) e.remove("cookie").remove("user");
        else e.putString("cookie", session).putString("user", u.getStateString());
        e.apply();
        notifyListeners();
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback.
        for (SessionChangeListener l : new ArrayList<>(listeners)) l.onSessionChange(getUser());
    }

    /**
     * One piece of background work. usedCookie is the session it reads with: when the site refuses
     * it and it is still the current one, the session is dropped.
     */
    private abstract class Request implements Runnable {
        final String usedCookie;
        /**
         * Written on the main thread and read on the worker by loadUsers, hence volatile.
         */
        volatile boolean cancelled;
        Future<?> future;

        Request(String usedCookie) {
            this.usedCookie = usedCookie;
        }

        abstract Result work() throws IOException;

        abstract void done(Result result);

        void progress(Runnable r) {
            // Posted to the main thread and dropped if the request was cancelled in the meantime.
            handler.post(() -> {
                if (!cancelled) r.run();
            });
        }

        @Override
        public void run() {
            Result result;
            try {
                result = work();
            } catch (ExpiredSessionException e) {
                result = Result.SESSION_ERROR;
            } catch (HttpStatusException e) {
                result = Result.SERVER_ERROR;
            } catch (IOException e) {
                result = Result.NETWORK_ERROR;
            } catch (RuntimeException e) {
                // ParserException, or a page shaped other than expected
                result = Result.PARSER_ERROR;
            }
            final Result r = result;
            handler.post(() -> {
                // current is cleared only if this request is still current, so a newer list
                // request stays tracked.
                if (current == this) current = null;
                if (!cancelled) done(r);
                // Runs after done, so the callback still sees the refused session. A cookie
                // replaced in the meantime is not cleared.
                if (r == Result.SESSION_ERROR && usedCookie != null && usedCookie.equals(cookie)) setSession(null, null);
            });
        }
    }
}
