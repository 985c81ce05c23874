package id.fb.video.downloader.server;

import android.net.Uri;

import id.fb.video.downloader.exceptions.ParserException;

import org.jsoup.nodes.Element;

/**
 * Helpers for names taken from URLs and for reading the site's pages.
 */
public class ParserUtils {

    /**
     * The last path segment without its extension, e.g. "4001_sd" for ".../media/4001_sd.mp4?x=1".
     */
    public static String getFilename(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Drops the characters that file systems refuse in a name (path separators, control and
     * reserved characters) and trims the rest. Letters of any script are kept.
     */
    public static String getSafeUnicodeString(String text) {
        return text == null ? "" : text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /**
     * The extension of the URL's path with its dot, e.g. ".mp4"; ".mp4" when the path has none.
     */
    public static String getExtensionFromUrl(String url) {
        String ext = getExtensionFromName(lastSegment(url));
        return ext.isEmpty() ? ".mp4" : ext;
    }

    /**
     * The extension of a file name with its dot, e.g. ".gif"; "" when it has none.
     */
    public static String getExtensionFromName(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot) : "";
    }

    /**
     * The trimmed text of the first match of the selector inside the element, "" when none.
     */
    static String text(Element parent, String selector) {
        Element e = parent.selectFirst(selector);
        return e == null ? "" : e.text().trim();
    }

    /**
     * The first match of the selector; a page without it is not the page expected.
     */
    static Element require(Element parent, String selector) {
        Element e = parent.selectFirst(selector);
        if (e == null) throw new ParserException("Missing " + selector);
        return e;
    }

    static int parseInt(String value) {
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ParserException("Not a number: " + value);
        }
    }

    private static String lastSegment(String url) {
        if (url == null) return "";
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }
}
