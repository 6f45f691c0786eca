package com.alrizo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the page's thumbnail for the dialog. Showing it and saving it under the video's file
 * name are VideoImageTask's.
 */
public class DownloadImageTask extends VideoImageTask {

	public DownloadImageTask(ImageView bmImage) {
		super(bmImage);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
