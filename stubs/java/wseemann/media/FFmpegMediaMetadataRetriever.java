/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, which is served only with native FFmpeg
 * libraries for devices: frames are grabbed by JCodec from a copy of the data source.
 */
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FFmpegMediaMetadataRetriever {
	private File file;

	public void setDataSource(String path) throws IllegalArgumentException {
		try {
			file = File.createTempFile("source", ".mp4");
			file.deleteOnExit();
			InputStream in = new URL(path).openStream();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		} catch (IOException e) {
			file = null;
			throw new IllegalArgumentException(e);
		}
	}

	public Bitmap getFrameAtTime() {
		return getFrameAtTime(0, 2);
	}

	/** The key frame nearest before timeUs, or null when there is none. */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		try (FileChannelWrapper channel = NIOUtils.readableChannel(file)) {
			FrameGrab grab = FrameGrab.createFrameGrab(channel);
			grab.seekToSecondSloppy(timeUs / 1000000.0);
			BufferedImage image = AWTUtil.toBufferedImage(grab.getNativeFrame());
			int w = image.getWidth();
			int h = image.getHeight();
			return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}
	}

	/** Deletes the copy of the data source. */
	public void release() {
		if (file != null)
			file.delete();
		file = null;
	}
}
