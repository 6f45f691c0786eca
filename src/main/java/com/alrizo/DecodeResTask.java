/*
 * Decodes an app resource by id on a background thread, using the shared WebFragment context, and
 * reveals the target view only if a bitmap results.
 */
package com.alrizo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

public class DecodeResTask extends AsyncTask<Integer, Void, Bitmap> {
	ImageView bmImage;
	static Bitmap bitmap;


	public DecodeResTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(Integer... urls) {
		// Only the first id is decoded.
		return BitmapFactory.decodeResource(WebFragment.con.getResources(), urls[0]);
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		if(result!= null) {
	        bmImage.setImageBitmap(result);
	        bmImage.setVisibility(View.VISIBLE);
		}
	}
}
