/*
 * Unchecked exception type that extends IllegalArgumentException and declares no fields or
 * constructors.
 */
package id.fb.video.downloader.exceptions;

public class ExpiredSessionException extends IllegalArgumentException {}
