/* Stand-in for net.chilicat.m3u8 (no registry serves it): one media segment of a playlist. */
package net.chilicat.m3u8;

import java.net.URI;

public class Element {
	private final URI uri;
	private final String title;

	Element(URI uri, String title) {
		this.uri = uri;
		this.title = title;
	}

	public URI getURI() {
		return uri;
	}

	public String getTitle() {
		return title;
	}
}
