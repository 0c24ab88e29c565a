/*
 * Opens RepositoryActivity lists with StandInServer behind them and waits, through AppTestCase's
 * waitFor, until each row's album_art view shows the expected cover. It then reads
 * AlbumArtDataHelper's database directly to see what was stored under each "album|artist" key.
 * Covers are told apart by a single pixel. cover takes the pixel at (8,8) of a PNG under
 * stubs/server/data/covers, and colour takes the centre pixel of an ImageView's bitmap. list opens
 * a screen for a command and waits for the expected row count, while position, art and bitmap find
 * a row's views by its title text.
 */
package com.brivitix.network.coverdownload;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitix.AppTestCase;
import com.brivitix.android.SharedResources;
import com.brivitix.android.player.AudioPlayerService;
import com.brivitix.android.ui.PlayerView;
import com.brivitix.android.ui.R;
import com.brivitix.android.ui.RepositoryActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Cover art of list rows: from the user's PC when the item says it is there, else from the online
 * search, stored in AlbumArtDataHelper's cache either way.
 */
public class AlbumArtTest extends AppTestCase {
	/**
	 * These are read once when the class loads. The relative path is resolved against the working
	 * directory, so the tests must run from the project root.
	 */
	private static final int TIDES = cover("tides"), SALT = cover("salt"), LIGHTHOUSE = cover("lighthouse");

	@Test
	public void albumRowsShowCoversFromThePcOrTheSearchThenFromTheCache() throws Exception {
		signedIn("viewer1", true);
		final ListView list = list("InitAlbum", 7);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return colour(art(list, "Quiet Tides")) == TIDES && colour(art(list, "Salt and Stone")) == SALT
						&& bitmap(art(list, "Paper Moons")) == SharedResources.getInstance().getNoPictureBitmap();
			}
		});
		// The two found covers keep their image. Paper Moons, shown with the shared no-picture
		// bitmap, is stored with status 0, and the unknown album with status 2.
		assertEquals(TIDES, stored("Quiet Tides|Marble Harbor").artImage.getPixel(8, 8));
		assertEquals(SALT, stored("Salt and Stone|Marble Harbor").artImage.getPixel(8, 8));
		assertEquals(0, stored("Paper Moons|Nora Vale").status);
		assertEquals(2, stored("Unknown Album|Unknown Artist").status);

		// with the desktop off, a row bound again shows the stored cover at once
		StandInServer.setDesktopRunning(false);
		// A null convertView makes the adapter inflate a new row, so no image can be left over
		// from the row already on screen.
		View row = list.getAdapter().getView(position(list, "Quiet Tides"), null, list);
		assertEquals(TIDES, colour((ImageView) row.findViewById(R.id.album_art)));
	}

	@Test
	public void audiobookRowsSearchAudiobookCovers() throws Exception {
		signedIn("viewer2", true);
		final ListView list = list("InitAudiobook", 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return colour(art(list, "Chapter 1")) == LIGHTHOUSE && colour(art(list, "Chapter 2")) == LIGHTHOUSE;
			}
		});

		// the player, opened from the list before the book's cover is stored, searches it as an audiobook too
		RuntimeEnvironment.getApplication().deleteDatabase("albumart.db");
		emulateMedia();
		Activity books = (Activity) list.getContext();
		tap(books, 0);
		final PlayerView player = open(PlayerView.class, waitForStarted(books));
		// Robolectric does not run a service that an activity starts, so the audio service is
		// started by hand. It is destroyed at the end so it does not outlive the test.
		ServiceController<AudioPlayerService> service = startService(AudioPlayerService.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// albumart.db was deleted, so this cover cannot come from the cache; the player
				// must have searched again, as an audiobook.
				return colour((ImageView) player.findViewById(R.id.album_art)) == LIGHTHOUSE;
			}
		});
		service.destroy();
	}

	@Test
	public void aRecycledRowKeepsTheCoverOfItsNewSong() throws Exception {
		signedIn("viewer3", true);
		ListView list = list("InitSong", 14);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for Quiet Tides to reach status 1 makes sure the first rows' fetches are
				// done before the row is recycled.
				return stored("Quiet Tides|Marble Harbor").status == 1;
			}
		});
		// a row bound to a song off the screen fetches its cover, and is then recycled for a song
		// whose cover is stored
		View row = list.getAdapter().getView(7, null, list);
		// Row 7 starts a fetch for Night Trains. Rebinding the same view to row 0 before that
		// fetch ends must keep a late result from overwriting row 0's cover.
		list.getAdapter().getView(0, row, list);
		final boolean[] fetched = new boolean[1];
		// The serial executor runs tasks one at a time in order, so waiting for this marker waits
		// out every task queued there before it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				fetched[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fetched[0];
			}
		});
		// Runs the results that the finished tasks posted back to the main thread, such as
		// onPostExecute, before the row is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, stored("Night Trains|The Lanterns").status);
		// Night Trains' cover was fetched and stored, yet the row shows TIDES, the cover of the
		// song it was rebound to.
		assertEquals(TIDES, colour((ImageView) row.findViewById(R.id.album_art)));
	}

	/**
	 * Waits for both the full adapter count and at least one laid-out child, because position and
	 * art look only at visible children.
	 */
	private static ListView list(String command, final int count) throws Exception {
		final ListView list = list(open(RepositoryActivity.class,
				new Intent().putExtra("repository_command_key", command)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/**
	 * Opens a new helper on every call and closes it even if the lookup throws, so no database
	 * handle outlives the check.
	 */
	private static AlbumArtDataHelper.QueryResult stored(String key) {
		AlbumArtDataHelper cache = new AlbumArtDataHelper(RuntimeEnvironment.getApplication());
		try {
			return cache.getAlbumArt(key);
		} finally {
			cache.close();
		}
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
				return i;
			}
		}
		// A title that is not on screen fails the test, with the title as the message.
		throw new AssertionError(title);
	}

	private static ImageView art(ListView list, String title) {
		return (ImageView) list.getChildAt(position(list, title)).findViewById(R.id.album_art);
	}

	private static Bitmap bitmap(ImageView view) {
		// Gives null for any drawable that is not a BitmapDrawable, including none at all; colour
		// then turns that into 0.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static int colour(ImageView view) {
		Bitmap bitmap = bitmap(view);
		return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int cover(String name) {
		return BitmapFactory.decodeFile("stubs/server/data/covers/" + name + ".png").getPixel(8, 8);
	}
}
