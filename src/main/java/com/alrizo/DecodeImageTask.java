/*
 * Decodes an image file from a path on a background thread and shows it in the given view only
 * when decoding succeeds.
 */
package com.alrizo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

public class DecodeImageTask extends AsyncTask<String, Void, Bitmap> {
	ImageView bmImage;
	static Bitmap bitmap;

	public DecodeImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first argument is used as the file path.
		return BitmapFactory.decodeFile(urls[0]);
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		this.cancel(true);
		// A failed decode leaves the view untouched, keeping its current image and visibility.
		if(result!= null) {
	        bmImage.setImageBitmap(result);
	        bmImage.setVisibility(View.VISIBLE);
		} 
	}
}
