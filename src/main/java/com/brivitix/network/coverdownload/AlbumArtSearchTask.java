/*
 * In the background it turns the key into a search term, asks the search service for one album or
 * audiobook result, downloads that result's artworkUrl100 image and stores the outcome through
 * AlbumArtPCRetrieveTask.storeAlbumArt. Back on the UI thread, showAlbumArt puts it in the view.
 */
package com.brivitix.network.coverdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.brivitix.network.webutils.HttpHelper;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the cover of an "album|artist" key online (iTunes Search API), stores the outcome and
 * shows it. Run as execute(key, imageView, isAudiobook).
 */
public class AlbumArtSearchTask extends BetterAsyncTask<Object, Integer, Bitmap> {
	private static final String SEARCH_URL = "https://itunes.apple.com/search?term=";
	/**
	 * Set in the background and read in after, so one task instance serves exactly one execute
	 * call.
	 */
	private String artKey;
	private ImageView imageView;

	public AlbumArtSearchTask(Context context) {
		super(context);
	}

	@Override
	protected Bitmap doCheckedInBackground(Context context, Object... params) throws Exception {
		artKey = (String) params[0];
		imageView = (ImageView) params[1];
		// A missing Boolean (false, or any non-Boolean value) means an album search, but params
		// must still have three entries.
		boolean isAudiobook = Boolean.TRUE.equals(params[2]);
		// "Blue|Ann" becomes the search term "Blue Ann".
		String term = artKey.replace('|', ' ');
		String reply = new String(HttpHelper.getWebpageNoZipContent(SEARCH_URL
				+ URLEncoder.encode(term, "UTF-8") + "&entity="
				+ (isAudiobook ? "audiobook" : "album") + "&limit=1"), "UTF-8");
		Bitmap art = null;
		JSONArray results = new JSONObject(reply).optJSONArray("results");
		if (results != null && results.length() > 0) {
			// A missing artwork field yields null, so nothing is downloaded and a null image is
			// stored.
			String artUrl = results.getJSONObject(0).optString("artworkUrl100", null);
			if (artUrl != null) {
				byte[] image = HttpHelper.getWebpageNoZipContent(artUrl);
				art = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		}
		// A null image is stored as well, which records that the search found nothing for this
		// key.
		AlbumArtPCRetrieveTask.storeAlbumArt(context, artKey, art);
		return art;
	}

	@Override
	protected void after(Context context, Bitmap result) {
		AlbumArtPCRetrieveTask.showAlbumArt(imageView, artKey, result);
	}

	@Override
	protected void handleError(Context context, Exception ex) {
		// Any network or JSON failure lands here, so nothing is stored or shown for the key.
		Log.e("AlbumArtSearchTask", ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage());
	}
}
