package com.brivitix.network.coverdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.brivitix.android.SharedResources;
import com.brivitix.network.webutils.WebService;
import com.github.droidfu.concurrent.BetterAsyncTask;

/**
 * Fetches the cover of an "album|artist" key from the user's PC, stores the outcome and shows it.
 * Run as execute(key, imageView).
 */
public class AlbumArtPCRetrieveTask extends BetterAsyncTask<Object, Integer, Bitmap> {
	private String artKey;
	private ImageView imageView;

	public AlbumArtPCRetrieveTask(Context context) {
		super(context);
	}

	@Override
	protected Bitmap doCheckedInBackground(Context context, Object... params) throws Exception {
		artKey = (String) params[0];
		imageView = (ImageView) params[1];
		String[] parts = artKey.split("\\|", -1);
		Bitmap art = WebService.getCoverArt(SharedResources.getInstance().getAccountInfo(),
				parts[0], parts.length > 1 ? parts[1] : "");
		storeAlbumArt(context, artKey, art);
		return art;
	}

	@Override
	protected void after(Context context, Bitmap result) {
		showAlbumArt(imageView, artKey, result);
	}

	@Override
	protected void handleError(Context context, Exception ex) {
		Log.e("AlbumArtPCRetrieveTask", ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage());
	}

	static void storeAlbumArt(Context context, String artKey, Bitmap art) {
		AlbumArtDataHelper db = new AlbumArtDataHelper(context);
		db.insertAlbumArt(artKey, art);
		db.close();
	}

	/**
	 * A recycled row's view is tagged with the key it now expects; the image only goes to a view
	 * that is untagged or still expects this key.
	 */
	static void showAlbumArt(ImageView imageView, String artKey, Bitmap art) {
		if (imageView.getTag() == null || artKey.equals(imageView.getTag())) {
			imageView.setImageBitmap(art != null ? art : SharedResources.getInstance().getNoPictureBitmap());
		}
	}
}
