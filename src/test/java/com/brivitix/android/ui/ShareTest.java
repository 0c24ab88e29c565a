/*
 * Covers both ends of sharing a playlist by SMS. The first test lists a playlist, asks to share
 * it, and feeds ContactShareView contact and phone rows through the content resolver's shadow. It
 * then picks a contact and checks the share record, the SMS and the toast for its sent result. The
 * second test creates a shared playlist as one account and opens its link as another. It goes from
 * MusicShareStartView to the list, taps a song and runs AudioPlayerService, checking the playing
 * index, the data source and the bytes served for that song's address. The player's controller is
 * kept in a field so it is destroyed after the test.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.brivitix.AppTestCase;
import com.brivitix.android.player.AudioPlayerService;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.webutils.HttpHelper;
import com.brivitix.network.webutils.WebService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Sharing a list by SMS, and opening the link such an SMS carries.
 */
public class ShareTest extends AppTestCase {
	private Application app;
	/**
	 * Only the second test sets this, so it stays null otherwise and stopPlayer skips it.
	 */
	private ServiceController<AudioPlayerService> player;

	@Before
	public void keepApplication() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopPlayer() {
		if (player != null) {
			player.destroy();
		}
	}

	@Test
	public void sharingAPlaylistTextsEachChosenContactItsLink() throws Exception {
		AccountInfo me = signedIn("sharer1", true);
		final BaseItemListActivity trip = open(RepositoryNoSearchActivity.class, new Intent()
				.putExtra("repository_command_key", "ItemSongOfPlaylist").putExtra("repository_term", "Road Trip"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(trip).getAdapter().getCount() == 5;
			}
		});
		// Asking to share starts the contact picker, and its intent is later opened as
		// ContactShareView.
		trip.onShareRequested();
		Intent share = waitForStarted(trip);
		RoboCursor people = new RoboCursor();
		people.setColumnNames(Arrays.asList("_id", "display_name", "has_phone_number"));
		people.setResults(new Object[][] { { "1", "Ann", "1" }, { "2", "Bob", "1" } });
		shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, people);
		// The phone cursor rebuilds its rows on each query from the first selection argument, so
		// every contact gets a number ending in its id. Contact 2 gets the number ending in 2.
		// moveToPosition(-1) puts the cursor before its first row, as a fresh cursor would be.
		shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, new RoboCursor() {
			@Override
			public void setQuery(Uri uri, String[] projection, String selection, String[] args, String order) {
				setColumnNames(Arrays.asList(Phone.NUMBER));
				setResults(new Object[][] { { "555-010" + args[0] } });
				moveToPosition(-1);
			}
		});
		Activity contacts = open(ContactShareView.class, share);
		contacts.findViewById(R.id.btnShuffle).performClick();
		// Sending with no contact chosen gives this dialog.
		waitForDialog("Please select contacts.");

		tap(contacts, 0);
		// Ann's row, scrolled away and bound to Bob, is Bob's unselected row
		ListView rows = list(contacts);
		// Passing the first child as the view to reuse makes the adapter rebind it to row 1 before
		// the click.
		rows.performItemClick(rows.getAdapter().getView(1, rows.getChildAt(0), rows), 1, 1);
		contacts.findViewById(R.id.btnShuffle).performClick();
		waitForDialog("Share music message has been sent.");
		Map<String, String> shared = StandInServer.records("share").get(0);
		// The files of the playlist's five songs are joined with "|".
		assertEquals("t01|t03|t05|t06|t08", shared.get("files"));
		String link = "http://playlists.example/" + me.getAccountID() + "/" + shared.get("playlist");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-0102", sms.getDestinationAddress());
		assertEquals("Hi Bob you can stream my music now. " + link, sms.getText());
		// each SMS reports its sending to its contact
		app.sendOrderedBroadcast(new Intent("SMS_SENT555-0102"), null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast("SMS sent to Bob"));
		assertFalse(ShadowToast.showedToast("SMS sent to Ann"));
	}

	@Test
	public void aSharedLinkListsThePlaylistAndATapPlaysIt() throws Exception {
		AccountInfo sharer = signedIn("sharer2", true);
		assertTrue(WebService.createSharedPlaylist(sharer, "trip",
				WebService.streamListOpen(sharer, "Road Trip", 3, 100).getAddresses()));
		signedIn("friend2", true);
		Activity link = open(MusicShareStartView.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://playlists.example/" + sharer.getAccountID() + "/trip")));
		// Idling the main looper for SPLASHTIME runs the delayed step that starts the list.
		ShadowLooper.idleMainLooper(MusicShareStartView.SPLASHTIME, TimeUnit.MILLISECONDS);
		final Activity list = open(RepositoryNoSearchActivity.class, shadowOf(link).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(list).getAdapter().getCount() == 5;
			}
		});
		// An item's title joins song, album, artist and a flag with " | ".
		assertEquals("Keel | Salt and Stone | Marble Harbor | false",
				((PlayAddress) list(list).getAdapter().getItem(2)).getTitle());

		// Every data source reports a 60,000 ms duration and no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// A one-element array lets the anonymous listener hand out the player it sees created.
		final MediaPlayer[] media = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
				media[0] = created;
			}
		});
		tap(list, 2);
		open(PlayerView.class, waitForStarted(list));
		// The service is built from the intent the player screen started, then given one start
		// command.
		player = Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return media[0] != null && media[0].isPlaying();
			}
		});
		// Tapping row 2 makes the service play index 2 of the list it was given.
		assertEquals(2, player.get().getCurrentSongIndex());
		String address = player.get().getTotalSongList().get(2).getAddress();
		assertEquals(DataSource.toDataSource(app, Uri.parse(address)), shadowOf(media[0]).getDataSource());
		// Fetching the playing address returns the same bytes as the audio file on disk.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/audio/c.wav").toPath()),
				HttpHelper.getWebpageNoZipContent(address));
	}
}
