/*
 * Stand-in for the ShareSDK one-key-share class of the same name, which no reachable registry
 * serves. It is not the real library: show() hands the text and the picture to Android's own
 * share chooser.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

	private String title;
	private String text;
	private String imagePath;

	/** Ignored: the chooser needs no notification. */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/** Ignored: the user always picks the target in the chooser. */
	public void setSilent(boolean silent) {
	}

	/** Ignored: the user always picks the target in the chooser. */
	public void setPlatform(String platform) {
	}

	/**
	 * Opens the system share chooser with the text and, when an image path is set, the picture.
	 */
	public void show(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (imagePath != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			intent.setType("image/*");
		} else {
			intent.setType("text/plain");
		}
		context.startActivity(Intent.createChooser(intent, title));
	}
}
