/*
 * Stand-in for the ad network's interstitial (no ad service is here): show() covers the screen
 * with a plain "Advertisement" dialog that Back closes. It fetches nothing.
 */
package ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
	private final Context context;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void show() {
		TextView text = new TextView(context);
		text.setText("Advertisement");
		text.setGravity(Gravity.CENTER);
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(text);
		dialog.show();
	}
}
