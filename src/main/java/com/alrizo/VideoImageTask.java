/*
 * Grabs a frame from a video stream with FFmpegMediaMetadataRetriever and shows it as a thumbnail.
 * The frame can also be saved as a JPEG named after the download. saveAsap and onPostExecute both
 * run on the main thread and coordinate through the done and saveasap flags, so saving happens
 * whichever finishes first.
 */
package com.alrizo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoImageTask extends AsyncTask<String, Void, Bitmap> {
	ImageView bmImage;
	Bitmap bitmap;
	boolean done;
	boolean saveasap;
	String vidname;

	public VideoImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
		try {
			fmmr.setDataSource(urls[0]);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// The first frame acts as a probe; only when one exists is a second frame requested
		// 5,000,000 microseconds (five seconds) in. A failed setDataSource is logged, and this
		// probe then decides the result.
		Bitmap b = fmmr.getFrameAtTime();
		 if(b != null) {
			 b = fmmr.getFrameAtTime(5000000L, 2);
	        }
		 else {
			 b = null;
		 }
		 fmmr.release();
		 return b;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		bitmap = result;
		// If a save was requested before the frame arrived, the frame is saved and never shown.
		// Otherwise done is set so a later saveAsap saves immediately.
		if(saveasap) {
			SaveImage();
		}
		else {
			done = true;

			bmImage.setImageBitmap(bitmap);
			bmImage.setVisibility(View.VISIBLE);
		}
	}
	
	public void saveAsap(String vidname) {
		// Before completion this only records the name, which onPostExecute then uses.
		if(done == false) {
			saveasap = true;
			this.vidname = vidname;
		} else {
			this.vidname = vidname;
			SaveImage();
		}
	}
	
	public void SaveImage() {

		// A null frame means nothing is written.
		if(bitmap != null) {
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/Android/data/com.alrizo/thumbnails/" );    
			//noinspection ResultOfMethodCallIgnored
			myDir.mkdirs();

			String fname = vidname + ".jpg";
			File file = new File (myDir, fname);
			// Any earlier thumbnail with the same name is replaced.
			if (file.exists ()) file.delete (); 
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
				} finally {
					// The stream is closed in finally, so a failed compress still releases it.
					out.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
