/*
 * End-to-end tests of playback. A list screen loads entries from the test server, and a tap or
 * shuffle asks for PlayerView. The test opens that screen and then builds the AudioPlayerService
 * it asked for. Every MediaPlayer the service creates is recorded, so the newest one can be
 * inspected. Media is emulated as one-minute tracks. Waits poll the main looper until the
 * service's title shows in the player's title view.
 */
package com.brivitix.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.brivitix.AppTestCase;
import com.brivitix.android.SharedResources;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.ui.PlayerView;
import com.brivitix.android.ui.R;
import com.brivitix.android.ui.RepositoryActivity;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.webutils.HttpHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.util.Lookup;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playing from a list: the player screen starts AudioPlayerService, which streams each track from
 * the desktop stand-in through MediaPlayer.
 */
public class PlayTest extends AppTestCase {
	/**
	 * In creation order; the last one is the player the service is using now.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ServiceController<AudioPlayerService> service;
	private PlayerView playerView;

	@Before
	public void recordPlayers() {
		emulateMedia();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	@After
	public void stopService() {
		// Destroys only when the service still has a player, because the first test has already
		// destroyed it by its end.
		if (service != null && AudioPlayerService.getAudioPlayer() != null) {
			service.destroy();
		}
	}

	@Test
	public void tappingASongStreamsItsTrack() throws Exception {
		signedIn("listener1", true);
		// Saved before the list opens, so the stream addresses carry bitrate=128, which is checked
		// below.
		settings().setStreamBitrate(128);
		Lookup.getDefault().lookup(ISettingAccessHelper.class).recordSetting();
		Activity songs = listOf("InitSong", 14);
		tap(songs, 1);
		startPlayer(songs);
		waitForTitle("Driftwood");
		assertEquals("Marble Harbor", text(R.id.subtitle));

		AudioPlayerService player = service.get();
		// Index 1 matches the tapped row.
		String address = player.getTotalSongList().get(1).getAddress();
		assertEquals("128", Uri.parse(address).getQueryParameter("bitrate"));
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(address)),
				shadowOf(current()).getDataSource());
		// The bytes served at the address must equal the server's audio file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/audio/c.wav").toPath()),
				HttpHelper.getWebpageNoZipContent(address));
		waitFor(playing());
		assertNotNull(notification());

		long counter = settings().getCounter();
		// Lets some playback time pass, so the pause must raise the counter.
		Thread.sleep(20);
		click(R.id.pauseBars);
		assertFalse(current().isPlaying());
		// A pause must remove the notification and release the wake lock; play must restore both.
		assertNull(notification());
		assertFalse(wakeLock().isHeld());
		assertTrue(settings().getCounter() > counter);
		click(R.id.playArrow);
		assertTrue(current().isPlaying());
		assertTrue(wakeLock().isHeld());
		assertEquals("Driftwood", shadowOf(notification()).getContentTitle());
		// a stop after a pause releases the player, which play then starts anew
		click(R.id.pauseBars);
		// The stop releases the player, so the next play must create and prepare a new
		// MediaPlayer.
		service.get().stop();
		click(R.id.playArrow);
		waitFor(playing());

		click(R.id.rightArrow);
		waitForTitle("Harbor Lights");
		click(R.id.leftArrow);
		waitForTitle("Driftwood");
		waitFor(playing());

		// a pause while the next track prepares holds
		emulateMedia(1000);
		click(R.id.rightArrow);
		waitForTitle("Harbor Lights");
		click(R.id.pauseBars);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(current().isPlaying());
		// a lookup that ends after the service is gone
		click(R.id.leftArrow);
		// The previous-track lookup is still running when the service is destroyed; the title must
		// still change without failing.
		service.destroy();
		waitForTitle("Driftwood");
	}

	@Test
	public void shufflingAlbumsPlaysEachAlbumInTurn() throws Exception {
		signedIn("listener2", true);
		Activity albums = listOf("InitAlbum", 7);
		albums.findViewById(R.id.btnShuffle).performClick();
		startPlayer(albums);
		List<StreamListItem> order = SharedResources.getInstance().getCurrentStreamListItems();
		// Shuffle put all 7 albums into the shared stream list in the order they will play.
		assertEquals(7, order.size());

		waitForTitle(album(order.get(0)));
		// a song shared while an album plays goes in front of it, and the albums go on in turn
		SharedResources.getInstance().setCurrentSongListItems(
				new ArrayList<PlayAddress>(service.get().getTotalSongList().subList(0, 1)));
		// Plays a one-song shared list in front of the current album.
		service.get().initPlay(RepositoryCommandType.PlaySharedMusic, 0);
		// The shared song must not change the album order.
		assertEquals(7, order.size());
		int songs = service.get().getTotalSongList().size();
		// Steps past every song, waiting for each index to advance. After the last, the second
		// album in the order must start.
		for (int i = 0; i < songs; i++) {
			final int next = i + 1;
			click(R.id.rightArrow);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return service.get().getCurrentSongIndex() == next;
				}
			});
		}
		waitForTitle(album(order.get(1)));
	}

	@Test
	public void nextAfterTheLastSongWrapsToTheFirst() throws Exception {
		signedIn("listener3", true);
		Activity podcasts = listOf("InitPodcast", 2);
		// Taps the last of the two podcasts, so that next wraps to index 0.
		tap(podcasts, 1);
		startPlayer(podcasts);
		waitForTitle("Pruning");
		click(R.id.rightArrow);
		waitForTitle("Seeds");
		assertEquals(0, service.get().getCurrentSongIndex());
	}

	@Test
	public void nextWithNothingChosenStartsNothing() {
		// An empty intent means no song was chosen; next must not start a service.
		open(PlayerView.class, new Intent()).findViewById(R.id.rightArrow).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static String album(StreamListItem item) {
		// A title such as "Blue | Ann" gives "Blue".
		return item.getTitle().split(" \\| ")[0];
	}

	/** Opens a list of the type and waits for its entries. */
	private Activity listOf(String command, final int count) throws Exception {
		final RepositoryActivity list = open(RepositoryActivity.class,
				new Intent().putExtra("repository_command_key", command));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the background fetch has filled the adapter.
				return list(list).getAdapter().getCount() == count;
			}
		});
		return list;
	}

	/** Opens the player the list asked for, and the service the player asked for. */
	private void startPlayer(Activity from) throws Exception {
		// The intent the list started opens PlayerView; startService then fails unless the next
		// requested service is AudioPlayerService.
		playerView = open(PlayerView.class, waitForStarted(from));
		service = startService(AudioPlayerService.class);
	}

	private PowerManager.WakeLock wakeLock() {
		// Read by reflection, so renaming the service's wakeLock field breaks this test.
		return ReflectionHelpers.getField(service.get(), "wakeLock");
	}

	private MediaPlayer current() {
		return players.get(players.size() - 1);
	}

	private Callable<Boolean> playing() {
		return new Callable<Boolean>() {
			public Boolean call() {
				// No player may exist yet right after the service starts.
				return !players.isEmpty() && current().isPlaying();
			}
		};
	}

	private void waitForTitle(final String part) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String title = service.get().getCurrentPlayingTitle();
				// The view may show only the start of the service's title, so a prefix match is
				// enough, but it must not be empty.
				return title != null && title.contains(part) && text(R.id.musicTitle).length() > 0
						&& title.startsWith(text(R.id.musicTitle));
			}
		});
	}

	private String text(int id) {
		return ((TextView) playerView.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		playerView.findViewById(id).performClick();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Must match the id AudioPlayerService posts under; returns null when no notification with
		// that id is showing.
		return shadowOf(nm).getNotification(16888);
	}
}
