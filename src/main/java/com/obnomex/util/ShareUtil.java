package com.obnomex.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class ShareUtil {

	/**
	 * Puts the image into the media store and offers it to the apps that take a_MimeType.
	 */
	public static void shareImage(Activity a_Activity, Bitmap a_Image, String a_MimeType, int a_ChooserTitleRes) {
		try {
			String uri = MediaStore.Images.Media.insertImage(a_Activity.getContentResolver(), a_Image, null, null);
			if (uri == null)
				return;
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType(a_MimeType);
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			a_Activity.startActivity(Intent.createChooser(send, a_Activity.getText(a_ChooserTitleRes)));
		} catch (Throwable t) {
		}
	}
}
