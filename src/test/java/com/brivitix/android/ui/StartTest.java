/*
 * Checks that the app's launch flow and each screen come up under Robolectric with
 * DidiomApplication installed. The splash screen hands over to RootView once its time has passed,
 * unless Back was pressed first. Each listed activity, built from a fitting intent, must show its
 * main view. assertOpens does this shared step for every screen: it points the intent at the
 * activity class, runs the start-up lifecycle and checks the given view. command builds the
 * repository_command_key extra that the repository screens read to choose what to load.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import com.brivitix.android.DidiomApplication;
import com.brivitix.android.ui.searchable.AlbumSearchResultView;
import com.brivitix.android.ui.searchable.ArtistSearchResultView;
import com.brivitix.android.ui.searchable.AudiobookSearchResultView;
import com.brivitix.android.ui.searchable.PlaylistSearchResultView;
import com.brivitix.android.ui.searchable.PodcastSearchResultView;
import com.brivitix.android.ui.searchable.SongSearchResultView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts at SplashView and every screen opens from its intent, with the real Application.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashReachesRootViewAfterItsTime() {
		// Robolectric must have taken DidiomApplication from the manifest; otherwise every later
		// check would run against a different Application.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DidiomApplication);
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
		// Right after setup nothing has been started, so the hand-over must wait for the timer
		// rather than happen in onCreate.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Advancing the main looper's clock by SPLASHTIME runs every delayed message due by then,
		// which is what releases the splash.
		ShadowLooper.idleMainLooper(SplashView.SPLASHTIME, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RootView.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself, so it is not left on the back stack behind RootView.
		assertTrue(splash.isFinishing());
		// The intent the splash sent is reused to start RootView, which shows that this intent
		// alone is enough.
		assertOpens(RootView.class, next, R.id.ListViewMenu);
	}

	@Test
	public void backDuringSplashStopsIt() {
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
		// Only a key-down is sent; since nothing starts after the full splash time, that key alone
		// must cancel the pending hand-over.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(SplashView.SPLASHTIME, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void everyScreenOpensFromItsIntent() {
		// Screens that read no extras need only an empty intent, because assertOpens fills in the
		// component.
		assertOpens(SignInView.class, new Intent(), R.id.btnSignin);
		assertOpens(SignUpView.class, new Intent(), R.id.btnSignup);
		assertOpens(EmailPwdView.class, new Intent(), R.id.btnSendEmail);
		assertOpens(InstructionView.class, new Intent(), R.id.btnImReady);
		assertOpens(SettingView.class, new Intent(), R.id.btnSignout);
		assertOpens(PurchaseActivity.class, new Intent(), R.id.btnBuy);
		assertOpens(RepositoryActivity.class, command("InitSong"), R.id.ListViewSearchResult);
		assertOpens(RepositoryNoSearchActivity.class, command("InitPlaylists"), R.id.ListViewSearchResult);
		// AlbumView needs repository_term as well as its command.
		assertOpens(AlbumView.class, command("ItemSongOfAlbum").putExtra("repository_term", "Album"), R.id.musicTitle);
		assertOpens(PlayerView.class, command("ShowNowPlaying"), R.id.musicTitle);
		// a phone with no contacts
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
				ContactsContract.Contacts.CONTENT_URI, new RoboCursor());
		// ContactShareView queries the contacts provider, so an empty RoboCursor is registered for
		// that URI beforehand, and the screen must still show its list.
		assertOpens(ContactShareView.class, new Intent(), R.id.ListViewSearchResult);
		// MusicShareStartView is opened like a shared link, as an ACTION_VIEW intent with an http
		// URI.
		assertOpens(MusicShareStartView.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://playlists.example/7/list")), R.id.layout_splash);

		// Each search screen gets the same ACTION_SEARCH intent: the query under
		// SearchManager.QUERY, plus an APP_DATA bundle carrying the search type and repository
		// command.
		Class<?>[] searchViews = { SearchResultView.class, SongSearchResultView.class,
				AlbumSearchResultView.class, ArtistSearchResultView.class, PodcastSearchResultView.class,
				AudiobookSearchResultView.class, PlaylistSearchResultView.class };
		for (Class<?> view : searchViews) {
			Bundle appData = new Bundle();
			appData.putString("metadata_search_type", "Song");
			appData.putString("repository_command_key", "InitSong");
			Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "song")
					.putExtra(SearchManager.APP_DATA, appData);
			// asSubclass turns the Class<?> entry into the Class<? extends Activity> that
			// assertOpens takes; it throws ClassCastException for a non-activity entry.
			assertOpens(view.asSubclass(Activity.class), search, R.id.ListViewSearchResult);
		}
	}

	private static Intent command(String command) {
		return new Intent().putExtra("repository_command_key", command);
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible. isShown is true only when the
	 * view and all its ancestors are visible and attached. The assertion message names the screen
	 * that failed, and an id missing from the layout gives a NullPointerException instead.
	 */
	private static void assertOpens(Class<? extends Activity> screen, Intent intent, int mainView) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		assertTrue(screen.getSimpleName(), activity.findViewById(mainView).isShown());
	}
}
