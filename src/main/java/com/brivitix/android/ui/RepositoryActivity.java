/*
 * Shows a list of music search results whose kind (tracks, or album, artist and playlist lists) is
 * picked by a command name passed in the launching intent's extras. onCreate reads the command and
 * search terms into inherited fields and starts WebSearchTask, which fetches the first page in the
 * background and stores it in currentSearchResultsWithCount. showNextMoreResult starts
 * GetMoreResultTask, which fetches the following page as a plain list and appends it to that same
 * object. Both tasks route each command to one of two request shapes: track results
 * (PlayAddressesWithCount) or list results (StreamListItemsWithCount). The two task families must
 * agree on which shape each command uses, because the append step casts the stored object to it.
 */
package com.brivitix.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brivitix.android.SharedResources;
import com.brivitix.android.cache.MetaDataAccessHelper;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

public class RepositoryActivity extends BaseItemListActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base class must be set up before the inherited fields below are written.
		super.onCreate(savedInstanceState);

		// Both terms are reset to empty strings so that commands which carry no term, such as
		// InitSong or InitAlbum, pass "" rather than null into the search calls.
		selectedItemContent = "";
		selectedItemParentContent = "";

		// check if we have passed a command type
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Enum.valueOf throws if the extra is missing or names no constant, so the command key
			// must hold an exact RepositoryCommandType name.
			commandType = RepositoryCommandType.valueOf(extras.getString("repository_command_key"));
			// Only item and share commands read terms. The Init commands other than InitMusicShare
			// keep the empty strings set above.
			switch (commandType) {
			case ItemSongOfAlbum:
			case ItemAlbumOfArtist:
			case ItemSongOfPlaylist:
				selectedItemContent = extras.getString("repository_term");
				break;
			case ItemSongOfAlbumOfArtist:
				selectedItemContent = extras.getString("repository_term");
				// The parent term is later passed in the argument slot marked artist in the track
				// search, while the term fills the slot before it.
				selectedItemParentContent = extras.getString("repository_parent_term");
				break;

			case InitMusicShare:
				// remember the sharer's account id
				SharedResources.getInstance().setReceivedSharedAccountId(
						Integer.valueOf(extras.getString("repository_account_id")));
				// The sharer's id is stored before any task runs so sharedTrackListOpen can read
				// it in the background. Integer.valueOf throws NumberFormatException for a
				// non-numeric id.
				selectedItemContent = extras.getString("repository_term");
				break;
			}
		}

		// do a search as soon as the activity starts
		final WebSearchTask webSearchTask = new WebSearchTask(this);
		// BetterAsyncTask runs doCheckedInBackground off the UI thread and then delivers the
		// TaskResult to after().
		webSearchTask.execute();
	}

	@Override
	protected void executeLastInitCommand() {
		super.executeLastInitCommand();
		// Reruns the first-page search with the same commandType and terms. after() then reuses
		// the existing result object when it has the same shape.
		final WebSearchTask webSearchTask = new WebSearchTask(this);
		webSearchTask.execute();
	}

	@Override
	protected MetaSearchType getCurrentSearchType() {
		// Song is the fallback for commands not listed, such as ItemSongOfAlbum,
		// ItemSongOfAlbumOfArtist and ItemSongOfPlaylist.
		MetaSearchType searchType = MetaSearchType.Song;
		switch (commandType) {
		case InitSong:
		case InitMusicShare:
			searchType = MetaSearchType.Song;
			break;
		case InitAlbum:
			searchType = MetaSearchType.Album;
			break;
		case InitArtist:
			searchType = MetaSearchType.Artist;
			break;
		case InitPodcast:
			searchType = MetaSearchType.Podcast;
			break;
		case InitAudiobook:
			searchType = MetaSearchType.Audiobook;
			break;
		case InitPlaylists:
			searchType = MetaSearchType.Playlists;
			break;
		case ItemAlbumOfArtist:
			searchType = MetaSearchType.AlbumOfArtist;
			break;
		}
		return searchType;
	}

	@Override
	protected boolean isSkipSearchButton() {
		return false;
	}

	/**
	 * Left empty because onCreate already starts the first search, so there is nothing to build
	 * before results arrive.
	 */
	@Override
	protected void initComponents() {
		// an initial search automatically starts our activity!
		return;
	}

	@Override
	protected void showNextMoreResult() {
		// fetch the next page of results in the background
		final GetMoreResultTask getMoreResultTask = new GetMoreResultTask(this);
		// The progress dialog is turned off for this task, so loading further rows does not cover
		// the list already shown.
		getMoreResultTask.disableDialog();
		getMoreResultTask.execute();
	}

	/**
	 * Loads the first page of results for commandType and hands it to after(), which either fills
	 * a new list or refreshes the existing one.
	 */
	protected class WebSearchTask extends BetterAsyncTask<Void, Integer, TaskResult> {
		public WebSearchTask(final Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(final Context context, final Void... args) {

			// If there is no account info or its ID is negative, ret is returned untouched, and
			// after() acts only on whatever defaults TaskResult carries.
			final TaskResult ret = new TaskResult();

			final AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();
			if (accountInfo != null) {
				try {
					if (accountInfo.getAccountID() >= 0) {

						// depending on what we are going to do...

						switch (commandType) {

						// PlayAddressesWithcount
						case InitSong:
						case InitPodcast:
						case InitAudiobook:
						case ItemSongOfAlbum:
						case ItemSongOfAlbumOfArtist:
						case ItemSongOfPlaylist:
						case InitMusicShare:
							processPlayAddressTypeRequest(ret, commandType);
							break;

						// StreamListsItemswithCount
						case InitAlbum:
						case InitArtist:
						case InitPlaylists:
						case ItemAlbumOfArtist:
							processStreamListItemTypeRequest(ret, commandType);
							break;

						}
					}
				} catch (Exception e) {
					// Any exception, whether from the web service or from a null result, becomes
					// an unsuccessful result carrying the exception message. Log.e gets an empty
					// string in place of a null message.
					Log.e("RepositoryActivity.metaSearch", e.getLocalizedMessage() == null ? "" : e
							.getLocalizedMessage());
					ret.setSuccessful(false);
					ret.setErrorMsg(e.getMessage());
				}
			}
			return ret;
		}

		@SuppressWarnings("incomplete-switch")
		private void processPlayAddressTypeRequest(TaskResult ret, RepositoryCommandType commandType)
				throws DidiomWebServiceException {

			// peculiarities of 'resultWithCount' types
			String errMsg = null;
			// Example: InitPodcast gives genre "podcast" and the "did not match any music"
			// message, while the item and share commands all use "Connection failed..." with an
			// empty genre.
			String genre = null;
			switch (commandType) {
			case InitSong:
				errMsg = "Your search did not match any music.";
				genre = "";
				break;
			case InitPodcast:
				errMsg = "Your search did not match any music.";
				genre = "podcast";
				break;
			case InitAudiobook:
				errMsg = "Your search did not match any music.";
				genre = "audiobook";
				break;
			case ItemSongOfAlbum:
			case ItemSongOfAlbumOfArtist:
			case ItemSongOfPlaylist:
			case InitMusicShare:
				errMsg = "Connection failed...";
				genre = "";
				break;

			}

			PlayAddressesWithCount playAddressesWithCount = null;

			// Get the first page of results
			switch (commandType) {
			case InitSong:
			case InitPodcast:
			case InitAudiobook:
			case ItemSongOfAlbumOfArtist:

				// For InitSong, InitPodcast and InitAudiobook both terms are still "" from
				// onCreate, so only the genre narrows the search. For ItemSongOfAlbumOfArtist both
				// terms are filled.
				playAddressesWithCount = MetaDataAccessHelper.searchStreamTracksOpen(SharedResources
						.getInstance().getAccountInfo(), "", selectedItemContent, selectedItemParentContent, // artist
						genre, 100);
				break;

			case ItemSongOfAlbum:

				// list type 1: album
				playAddressesWithCount = MetaDataAccessHelper.streamListOpen(SharedResources.getInstance()
						.getAccountInfo(), selectedItemContent, 1, 100);
				break;

			case ItemSongOfPlaylist:

				// list type 3: playlist
				playAddressesWithCount = MetaDataAccessHelper.streamListOpen(SharedResources.getInstance()
						.getAccountInfo(), selectedItemContent, 3, 100);

				break;

			case InitMusicShare:

				// Unlike the other cases, this uses the sharer's account id stored in onCreate
				// instead of the signed-in AccountInfo.
				playAddressesWithCount = MetaDataAccessHelper.sharedTrackListOpen(SharedResources.getInstance()
						.getReceivedSharedAccountId(), selectedItemContent, 100);

				break;
			}

			// A count above zero marks the result successful. Otherwise code 2 and the message are
			// set, and the successful flag is not changed here.
			if (playAddressesWithCount.getCount() > 0) {
				ret.setResult(playAddressesWithCount);
				ret.setSuccessful(true);
			} else {
				// code 2: no results
				ret.setCode(2);
				ret.setErrorMsg(errMsg);
			}
		}

		@SuppressWarnings("incomplete-switch")
		private void processStreamListItemTypeRequest(TaskResult ret, RepositoryCommandType commandType)
				throws DidiomWebServiceException {

			// peculiarities of 'resultWithCount' types
			String errMsg = null;
			// List types are 1 for albums (also used by ItemAlbumOfArtist), 2 for artists and 3
			// for playlists, matching the numbers passed in the track requests above.
			int listType = 0;
			switch (commandType) {
			case InitAlbum:
			case ItemAlbumOfArtist:
				errMsg = "No Album could be found.";
				listType = 1;
				break;
			case InitArtist:
				errMsg = "No Artist could be found.";
				listType = 2;
				break;
			case InitPlaylists:
				errMsg = "No Playlist could be found.";
				listType = 3;
				break;
			}

			StreamListItemsWithCount streamListItemsWithCount = null;

			// Get the first page of results
			if (commandType == RepositoryCommandType.ItemAlbumOfArtist) {

				// Searches albums by the artist held in selectedItemContent, with an empty album
				// name.
				streamListItemsWithCount = MetaDataAccessHelper.searchAlbumsByArtistOpen(SharedResources
						.getInstance().getAccountInfo(),
						// artist name
						selectedItemContent,
						// ignore album name...
						"", 100);

			} else {

				// InitAlbum, InitArtist and InitPlaylists fetch every list of the mapped type. No
				// search term is passed.
				streamListItemsWithCount = MetaDataAccessHelper.getStreamListsOpen(SharedResources.getInstance()
						.getAccountInfo(), listType, 100);
			}

			if (streamListItemsWithCount.getCount() > 0) {
				ret.setResult(streamListItemsWithCount);
				ret.setSuccessful(true);
			} else {
				// code 2: no results
				ret.setCode(2);
				ret.setErrorMsg(errMsg);
			}
		}

		@Override
		protected void before(final Context context) {
			Log.d("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
		}

		@Override
		protected void after(final Context context, final TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			// Three outcomes: successful with code 2 and a message logs it and closes the screen;
			// successful with a result shows it; unsuccessful with a message closes the screen.
			if (result.isSuccessful()) {
				if (result.getCode() == 2 && result.getErrorMsg() != null) {
					logExceptionToServer("RepositoryActivity.metaSearch", result.getErrorMsg());
					showErrorMessageAndFinish(result.getErrorMsg());
				} else if (result.getResult() != null) {

					// depending on the search type...
					// show the results - show "Show More Items..."
					switch (commandType) {

					// PlayAddressesWithCount
					case InitSong:
					case InitPodcast:
					case InitAudiobook:
					case ItemSongOfAlbum:
					case ItemSongOfAlbumOfArtist:
					case ItemSongOfPlaylist:
					case InitMusicShare:

						// When an earlier result of the same shape is already held, as after
						// executeLastInitCommand, its count and addresses are overwritten in place
						// so the same object stays current. Example: a rerun returning count 250
						// with 100 addresses sets count to 250 and replaces the old rows with
						// those 100.
						if (currentSearchResultsWithCount != null
								&& !(currentSearchResultsWithCount instanceof StreamListItemsWithCount)) {

							PlayAddressesWithCount resultPlayAddresses = (PlayAddressesWithCount) result.getResult();
							PlayAddressesWithCount playAddressesWithCount = (PlayAddressesWithCount) currentSearchResultsWithCount;
							playAddressesWithCount.setCount(resultPlayAddresses.getCount());
							playAddressesWithCount.getAddresses().clear();
							playAddressesWithCount.getAddresses().addAll(resultPlayAddresses.getAddresses());
							// addMoreResultItem is called on every successful load.
							// GetMoreResultTask removes this entry before appending, so the two
							// calls stay paired.
							addMoreResultItem(currentSearchResultsWithCount);

							refreshListView();
						} else {

							// First load, or a switch from the other result shape: the new object
							// becomes current, and the list is rebuilt with renewListView instead
							// of refreshed.
							currentSearchResultsWithCount = (PlayAddressesWithCount) result.getResult();
							addMoreResultItem(currentSearchResultsWithCount);

							renewListView();
						}
						break;

					// StreamListsItemswithCount
					case InitAlbum:
					case InitArtist:
					case InitPlaylists:
					case ItemAlbumOfArtist:

						if (currentSearchResultsWithCount != null
								&& !(currentSearchResultsWithCount instanceof PlayAddressesWithCount)) {

							// The list-shaped branch mirrors the track branch above, replacing
							// items instead of addresses.
							StreamListItemsWithCount resultList = (StreamListItemsWithCount) result.getResult();
							StreamListItemsWithCount streamListItemsWithCount = (StreamListItemsWithCount) currentSearchResultsWithCount;
							streamListItemsWithCount.setCount(resultList.getCount());
							streamListItemsWithCount.getItems().clear();
							streamListItemsWithCount.getItems().addAll(resultList.getItems());

							addMoreResultItem(currentSearchResultsWithCount);

							refreshListView();
						} else {

							currentSearchResultsWithCount = (StreamListItemsWithCount) result.getResult();
							addMoreResultItem(currentSearchResultsWithCount);

							renewListView();
						}
						break;
					}
				}
			} else {
				// An unsuccessful result without a message, as when no account info exists, shows
				// nothing and leaves the screen open.
				if (result.getErrorMsg() != null) {
					showErrorMessageAndFinish(result.getErrorMsg());
				}
			}
		}

		@Override
		protected void handleError(final Context context, final Exception ex) {
			// Unlike after(), this path shows the message without finishing the activity, and it
			// also reports the exception to the server.
			Log.e("RepositoryActivity.metaSearch", ex.getLocalizedMessage());
			logExceptionToServer("RepositoryActivity.metaSearch", ex);
			showErrorMessage(ex.getMessage());
		}
	}

	/**
	 * Fetches the page after the rows already held and appends it to
	 * currentSearchResultsWithCount. Its requests return plain lists rather than counted results.
	 */
	protected class GetMoreResultTask extends BetterAsyncTask<Void, Integer, TaskResult> {

		public GetMoreResultTask(final Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(final Context context, final Void... args) {

			// Same guards as the first-page task: no account info or a negative ID leaves ret at
			// its defaults.
			final TaskResult ret = new TaskResult();

			final AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();
			if (accountInfo != null) {
				try {
					if (accountInfo.getAccountID() >= 0) {

						// depending on what we are going to do...

						switch (commandType) {

						// PlayAddressesWithcount
						case InitSong:
						case InitPodcast:
						case InitAudiobook:
						case ItemSongOfAlbum:
						case ItemSongOfAlbumOfArtist:
						case ItemSongOfPlaylist:
							processPlayAddressTypeRequest(ret, commandType);
							break;

						// StreamListsItemswithCount
						case InitAlbum:
						case InitArtist:
						case InitPlaylists:
						case ItemAlbumOfArtist:
							processStreamListItemTypeRequest(ret, commandType);
							break;

						}
					}
				} catch (Exception e) {
					// Exceptions become an unsuccessful result with the exception message, logged
					// under the getMoreResult tag.
					Log.e("RepositoryActivity.getMoreResult", e.getLocalizedMessage() == null ? "" : e
							.getLocalizedMessage());
					ret.setSuccessful(false);
					ret.setErrorMsg(e.getMessage());
				}
			}
			return ret;
		}

		@SuppressWarnings("incomplete-switch")
		private void processPlayAddressTypeRequest(TaskResult ret, RepositoryCommandType commandType)
				throws DidiomWebServiceException {

			// peculiarities of 'resultWithCount' types
			String errMsg = null;
			String genre = null;
			switch (commandType) {
			case InitSong:
				errMsg = "Your search did not match any music.";
				genre = "";
				break;
			case InitPodcast:
				errMsg = "Your search did not match any music.";
				genre = "podcast";
				break;
			case InitAudiobook:
				errMsg = "Your search did not match any music.";
				genre = "audiobook";
				break;
			case ItemSongOfAlbum:
			case ItemSongOfAlbumOfArtist:
			case ItemSongOfPlaylist:
				errMsg = "Connection failed...";
				genre = "";
				break;

			}

			// The start offset comes from getNextPageStartIndex on the current result object, so a
			// first page must already be stored before this task runs.
			List<PlayAddress> playAddresses = null;

			// Get next results
			switch (commandType) {
			case InitSong:
			case InitPodcast:
			case InitAudiobook:
			case ItemSongOfAlbumOfArtist:
				playAddresses = MetaDataAccessHelper.searchStreamTracks(SharedResources.getInstance()
						.getAccountInfo(), "", selectedItemContent, selectedItemParentContent, // artist
						genre, getNextPageStartIndex(currentSearchResultsWithCount), 100);

				break;

			case ItemSongOfAlbum:
				// list type 1: album
				playAddresses = MetaDataAccessHelper.streamList(SharedResources.getInstance().getAccountInfo(),
						selectedItemContent, 1, getNextPageStartIndex(currentSearchResultsWithCount),
						100);
				break;

			case ItemSongOfPlaylist:
				// list type 3: playlist
				playAddresses = MetaDataAccessHelper.streamList(SharedResources.getInstance().getAccountInfo(),
						selectedItemContent, 3, getNextPageStartIndex(currentSearchResultsWithCount),
						100);

				break;
			}

			// An empty page counts as a failure here, not code 2, so after() shows errMsg and
			// finishes the activity.
			if (playAddresses.size() > 0) {
				ret.setResult(playAddresses);
				ret.setSuccessful(true);
			} else {
				ret.setSuccessful(false);
				ret.setErrorMsg(errMsg);
			}
		}

		@SuppressWarnings("incomplete-switch")
		private void processStreamListItemTypeRequest(TaskResult ret, RepositoryCommandType commandType)
				throws DidiomWebServiceException {

			// peculiarities of 'resultWithCount' types
			String errMsg = null;
			// Uses the same command-to-list-type mapping as the first-page task, so later pages
			// come from the same list type.
			int listType = 0;
			switch (commandType) {
			case InitAlbum:
			case ItemAlbumOfArtist:
				errMsg = "No Album could be found.";
				listType = 1;
				break;
			case InitArtist:
				errMsg = "No Artist could be found.";
				listType = 2;
				break;
			case InitPlaylists:
				errMsg = "No Playlist could be found.";
				listType = 3;
				break;
			}

			List<StreamListItem> streamListItems = null;

			// Get next results
			if (commandType == RepositoryCommandType.ItemAlbumOfArtist) {

				// Continues the album-by-artist search from the next start index, again with an
				// empty album name.
				streamListItems = MetaDataAccessHelper.searchAlbumsByArtist(SharedResources.getInstance()
						.getAccountInfo(),
						// artist name
						selectedItemContent,
						// ignore album name...
						"", getNextPageStartIndex(currentSearchResultsWithCount), 100);

			} else {

				streamListItems = MetaDataAccessHelper.getStreamLists(SharedResources.getInstance().getAccountInfo(),
						listType, getNextPageStartIndex(currentSearchResultsWithCount), 100);
			}

			if (streamListItems.size() > 0) {
				ret.setResult(streamListItems);
				ret.setSuccessful(true);
			} else {
				ret.setSuccessful(false);
				ret.setErrorMsg(errMsg);
			}
		}

		@Override
		protected void before(final Context context) {
			Log.d("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
			// isPreCaching is cleared on cancel, at the end of after(), and in handleError, so
			// each of these exits leaves the flag false.
			isPreCaching = false;
		}

		@Override
		protected void after(final Context context, final TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			if (result.isSuccessful() && result.getResult() != null) {

				// depending on the search type...
				// show the results - show "Show More Items..."
				switch (commandType) {

				// PlayAddressesWithCount
				case InitSong:
				case InitPodcast:
				case InitAudiobook:
				case ItemSongOfAlbum:
				case ItemSongOfAlbumOfArtist:
				case ItemSongOfPlaylist:

					// append the new search results to the current ones
					@SuppressWarnings("unchecked")
					List<PlayAddress> resultPlayAddresses = (List<PlayAddress>) result.getResult();
					PlayAddressesWithCount playAddressesWithCount = (PlayAddressesWithCount) currentSearchResultsWithCount;
					// The "more" entry is removed before appending and added back after, so it
					// ends up below the new rows. Example: 100 rows plus the entry become 200 rows
					// plus the entry.
					removeMoreResultItem(playAddressesWithCount);
					playAddressesWithCount.getAddresses().addAll(resultPlayAddresses);

					addMoreResultItem(currentSearchResultsWithCount);

					refreshListView();
					break;

				// StreamListsItemswithCount
				case InitAlbum:
				case InitArtist:
				case InitPlaylists:
				case ItemAlbumOfArtist:

					// append the new search results to the current ones
					@SuppressWarnings("unchecked")
					List<StreamListItem> resultList = (List<StreamListItem>) result.getResult();
					// Same append sequence for list results: remove the entry, append the items,
					// add the entry back, then refresh.
					StreamListItemsWithCount streamListItemsWithCount = (StreamListItemsWithCount) currentSearchResultsWithCount;
					removeMoreResultItem(streamListItemsWithCount);
					streamListItemsWithCount.getItems().addAll(resultList);

					addMoreResultItem(currentSearchResultsWithCount);

					refreshListView();

					break;

				}
			} else if (result.getErrorMsg() != null) {
				// The screen is closed first, and the message is reported to the server
				// afterwards.
				showErrorMessageAndFinish(result.getErrorMsg());
				logExceptionToServer("RepositoryActivity.getMoreResult", result.getErrorMsg());
			}

			// Cleared on success and failure alike, so another page request can start later.
			isPreCaching = false;
		}

		@Override
		protected void handleError(final Context context, final Exception ex) {
			// Unlike after(), this path shows the error but does not close the screen.
			logExceptionToServer("RepositoryActivity.getMoreResult", ex);
			showErrorMessage(ex.getMessage());
			isPreCaching = false;
		}
	}
}
