/*
 * Unchecked IllegalArgumentException subtype that may carry a message passed to its superclass.
 */
package id.fb.video.downloader.exceptions;

public class ParserException extends IllegalArgumentException {

 public ParserException(){}
 public ParserException(String msg){
     super(msg);
 }

}
