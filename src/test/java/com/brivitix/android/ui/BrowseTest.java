/*
 * Opens the library list screens with the command extras they read, drills from list to list by
 * tapping rows, and runs searches as the system delivers them, comparing what each row shows. rows
 * does most of the work: it polls until the adapter holds exactly the expected count, then renders
 * each row as its title, plus " / subtitle" when the subtitle is visible. follow taps a row, takes
 * the intent the screen started and opens that activity with it, so drill-downs chain screen to
 * screen. The data is the tracks and accounts StandInServer holds, and tests add tracks where they
 * need more.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitix.AppTestCase;
import com.brivitix.android.SharedResources;
import com.brivitix.android.ui.searchable.AlbumSearchResultView;
import com.brivitix.android.ui.searchable.ArtistSearchResultView;
import com.brivitix.android.ui.searchable.AudiobookSearchResultView;
import com.brivitix.android.ui.searchable.PlaylistSearchResultView;
import com.brivitix.android.ui.searchable.PodcastSearchResultView;
import com.brivitix.android.ui.searchable.SongSearchResultView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * The lists of the library, their drill-downs and searches, as rows show them: "title / subtitle".
 */
public class BrowseTest extends AppTestCase {

	@Before
	public void signInAfterTheStart() throws Exception {
		// Every test starts signed in under the same account name.
		signedIn("browser", true);
	}

	@Test
	public void eachTypeListsTheLibrary() throws Exception {
		// The count passed to rows is the exact size each list must reach, so this also checks the
		// totals: 14 songs, 7 albums, 6 artists, 2 podcasts, 2 audiobooks and 1 playlist.
		assertEquals("Low Water / Marble Harbor", rows(browse("InitSong"), 14).get(0));
		assertTrue(rows(browse("InitAlbum"), 7).contains("Quiet Tides / Marble Harbor"));
		assertEquals("Ada Finch", rows(browse("InitArtist"), 6).get(0));
		assertEquals(Arrays.asList("Seeds / Green Radio", "Pruning / Green Radio"), rows(browse("InitPodcast"), 2));
		assertEquals(Arrays.asList("Chapter 1 / Ada Finch", "Chapter 2 / Ada Finch"), rows(browse("InitAudiobook"), 2));
		assertEquals(Arrays.asList("Road Trip"), rows(browse("InitPlaylists"), 1));
	}

	@Test
	public void nothingFoundGivesItsMessageAndCloses() throws Exception {
		// An artist with no albums gets a dialog, and pressing its neutral button closes the
		// screen.
		final Activity albums = open(RepositoryActivity.class, new Intent()
				.putExtra("repository_command_key", "ItemAlbumOfArtist").putExtra("repository_term", "Nobody"));
		waitForDialog("No Album could be found.").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return albums.isFinishing();
			}
		});
	}

	@Test
	public void overAHundredShowsMoreAndScrollingLoadsTheNextPage() throws Exception {
		// The 96 tracks numbered 15 to 110 join the 14 already listed, 110 songs in all.
		for (int i = 15; i <= 110; i++) {
			StandInServer.addTrack("x" + i + "\tSong " + i + "\tUnknown Album\tUnknown Artist\tpop\t\taudio/a.wav\t");
		}
		Activity songs = browse("InitSong");
		final ListView list = list(songs);
		// Only the first 100 songs load, plus one row for the next page, so the list holds 101
		// rows and index 100 is that extra row.
		assertEquals("Loading 100 More / 110 results found", rows(songs, 101).get(100));

		// a tapped song hands the player the list without the "more" row
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(PlayerView.class.getName(), waitForStarted(songs).getComponent().getClassName());
		assertEquals(100, SharedResources.getInstance().getCurrentSongListItems().size());

		// Selecting the extra row at index 100 loads the rest, and the list grows to 110 rows with
		// "Song 110" last at index 109.
		list.setSelection(100);
		assertEquals("Song 110 / Unknown Artist", rows(songs, 110).get(109));
	}

	@Test
	public void aSecondOpeningComesFromTheCacheUntilRefresh() throws Exception {
		// The first opening loads the two podcasts. The episode added next is missing from the
		// second opening, which comes from what the first one loaded.
		rows(browse("InitPodcast"), 2);
		StandInServer.addTrack("t15\tWeeds\tGarden Hour\tGreen Radio\tpodcast\t\taudio/a.wav\t");
		Activity again = browse("InitPodcast");
		assertEquals(Arrays.asList("Seeds / Green Radio", "Pruning / Green Radio"), rows(again, 2));

		// Refresh fetches the list again, so it grows to 3 rows with the new episode last.
		again.findViewById(R.id.btnRefresh).performClick();
		// shuffle before the list is back does nothing
		again.findViewById(R.id.btnShuffle).performClick();
		assertEquals("Weeds / Green Radio", rows(again, 3).get(2));
		((BaseItemListActivity) again).addMoreResultItem(null);
	}

	@Test
	public void artistAlbumAndPlaylistDrillDown() throws Exception {
		Activity albums = follow(browse("InitArtist"), 6, "Marble Harbor");
		Activity songs = follow(albums, 2, "Salt and Stone / Marble Harbor");
		assertEquals(Arrays.asList("Grey Cliffs", "Keel"), rows(songs, 2));
		assertHeader(songs, "Salt and Stone", "Marble Harbor");

		Activity album = follow(browse("InitAlbum"), 7, "Night Trains / The Lanterns");
		assertEquals(Arrays.asList("Last Departure", "Platform Nine"), rows(album, 2));
		assertHeader(album, "Night Trains", "The Lanterns");

		Activity playlist = follow(browse("InitPlaylists"), 1, "Road Trip");
		// A playlist opens a RepositoryNoSearchActivity, not an album screen.
		assertTrue(playlist instanceof RepositoryNoSearchActivity);
		assertEquals("Paper Moon / Nora Vale", rows(playlist, 5).get(3));
	}

	@Test
	public void eachSearchViewListsTheMatches() throws Exception {
		// Each type has its own result view class, type and command. Queries match titles without
		// regard to case: "harbor" finds "Harbor Lights" but not the artist's other song "Low
		// Water", and "2" finds only "Chapter 2".
		assertEquals(Arrays.asList("Harbor Lights / Marble Harbor"),
				rows(search(SongSearchResultView.class, "Song", "InitSong", "harbor"), 1));
		assertEquals(Arrays.asList("Quiet Tides / Marble Harbor"),
				rows(search(AlbumSearchResultView.class, "Album", "InitAlbum", "tides"), 1));
		assertEquals(Arrays.asList("Nora Vale"), rows(search(ArtistSearchResultView.class, "Artist", "InitArtist", "vale"), 1));
		assertEquals(Arrays.asList("Pruning / Green Radio"),
				rows(search(PodcastSearchResultView.class, "Podcast", "InitPodcast", "prun"), 1));
		assertEquals(Arrays.asList("Chapter 2 / Ada Finch"),
				rows(search(AudiobookSearchResultView.class, "Audiobook", "InitAudiobook", "2"), 1));
		assertEquals(Arrays.asList("Road Trip"), rows(search(PlaylistSearchResultView.class, "Playlists", "InitPlaylists", "trip"), 1));
		// the albums of an artist, as its album list asks
		assertEquals(Arrays.asList("Salt and Stone / Marble Harbor"),
				rows(search(AlbumSearchResultView.class, "AlbumOfArtist", "ItemAlbumOfArtist", "salt"), 1));

		// The plain SearchResultView reports a query with no match in a dialog.
		search(SearchResultView.class, "Song", "InitSong", "zzz");
		waitForDialog("Your search did not match any music.");
	}

	private static Activity browse(String command) {
		// The command is the only extra, so these lists get no term.
		return open(RepositoryActivity.class, new Intent().putExtra("repository_command_key", command));
	}

	/** A search as the system delivers it, with the app data of an artist's album list. */
	private static Activity search(Class<? extends Activity> view, String type, String command, String query) {
		// Every search carries the artist term "Marble Harbor". Only the AlbumOfArtist case is
		// scoped by it; the other types receive it too.
		Bundle appData = new Bundle();
		appData.putString("metadata_search_type", type);
		appData.putString("repository_command_key", command);
		appData.putString("repository_term", "Marble Harbor");
		appData.putString("repository_parent_term", "");
		return open(view, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.putExtra(SearchManager.APP_DATA, appData));
	}

	/** Taps the row and opens the screen it starts. */
	private static Activity follow(Activity from, int count, String row) throws Exception {
		// rows waits for the full count first, so the index is looked up in a fully loaded list.
		int i = rows(from, count).indexOf(row);
		ListView list = list(from);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// The started intent names the next screen's class. It is loaded by name, and asSubclass
		// throws if that class is not an Activity.
		Intent next = waitForStarted(from);
		return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	private static void assertHeader(Activity album, String title, String subtitle) {
		// Album screens show the title and subtitle in a header outside the list rows.
		assertTrue(album instanceof AlbumView);
		assertEquals(title, ((TextView) album.findViewById(R.id.musicTitle)).getText().toString());
		assertEquals(subtitle, ((TextView) album.findViewById(R.id.subtitle)).getText().toString());
	}

	/** Waits for the list to hold count rows and gives each as "title / subtitle". */
	private static List<String> rows(Activity screen, final int count) throws Exception {
		final ListView list = list(screen);
		// The count must match exactly, so a list that loads more rows than expected never
		// satisfies the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// getView with no view to reuse inflates a fresh row for every index, so rows scrolled
			// off screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
			// Rows with a hidden subtitle, such as artists and playlists, give the title alone,
			// like "Ada Finch".
			ret.add(((TextView) row.findViewById(R.id.title)).getText()
					+ (subtitle.getVisibility() == View.VISIBLE ? " / " + subtitle.getText() : ""));
		}
		return ret;
	}
}
