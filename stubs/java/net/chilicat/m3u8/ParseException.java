/* Stand-in for net.chilicat.m3u8 (no registry serves it): a body that is not a playlist. */
package net.chilicat.m3u8;

public class ParseException extends Exception {
	public ParseException(Throwable cause) {
		super(cause);
	}
}
