/*
 * Stand-in for net.chilicat.m3u8 (no registry serves it): an M3U8 media playlist, parsed by the
 * served open-m3u8 library.
 */
package net.chilicat.m3u8;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.TrackData;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Playlist implements Iterable<Element> {
	private final MediaPlaylist media;
	private final List<Element> elements = new ArrayList<Element>();

	private Playlist(MediaPlaylist media) {
		this.media = media;
		for (TrackData track : media.getTracks()) {
			elements.add(new Element(URI.create(track.getUri()),
					track.hasTrackInfo() ? track.getTrackInfo().title : null));
		}
	}

	public static Playlist parse(InputStream in) throws ParseException {
		try {
			return new Playlist(new PlaylistParser(in, Format.EXT_M3U, Encoding.UTF_8).parse().getMediaPlaylist());
		} catch (Exception e) {
			throw new ParseException(e);
		}
	}

	public int getMediaSequenceNumber() {
		return media.getMediaSequenceNumber();
	}

	public int getTargetDuration() {
		return media.getTargetDuration();
	}

	@Override
	public Iterator<Element> iterator() {
		return elements.iterator();
	}
}
