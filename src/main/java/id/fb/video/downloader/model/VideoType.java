/*
 * Kinds of video; the model classes store one by its constant name.
 */
package id.fb.video.downloader.model;

public enum VideoType {
    FB_VIDEO, YT_VIDEO, GIF
}
