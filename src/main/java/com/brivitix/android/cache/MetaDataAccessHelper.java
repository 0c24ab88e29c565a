/*
 * Serves web-service metadata queries from a local SQLite cache and goes to the network only on a
 * miss. Each caching method follows the same sequence: resolve the stream meta URL on WebService
 * if it is still null, read the last refresh timestamp from SharedResources, and build a
 * pipe-joined query term from the search arguments. It then asks a new MetaDataDBHelper for a
 * result keyed by account, method name, URL, term, start index and item number. On a miss it calls
 * the WebService method of the same name, stores that result, closes the helper and returns.
 */
package com.brivitix.android.cache;

import com.brivitix.android.SharedResources;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MetaDataAccessHelper class is a caching wrapper to the WebService class. It
 * caches some of the metadata returned from the web service. It has the same
 * method names as the web service, so, it can be replaced quickly.
 */
public class MetaDataAccessHelper {

	/**
	 * Non-paged list fetch. Its result is stored with start index 0, and the same key is used
	 * again on the next call.
	 */
	public static PlayAddressesWithCount streamListOpen(AccountInfo account,
			String listTitle, int listType, int itemNumber)
			throws DidiomWebServiceException {
		// The URL is part of the cache key, so it has to be set before the lookup. Results stored
		// under one server URL are not returned for another.
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		// The lookup ignores rows written before this timestamp, so moving the refresh time
		// forward makes every older cached result stale at once.
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		PlayAddressesWithCount result;
		// Key example: listTitle "Rock" and listType 2 give "Rock|2". A null title gives "|2", the
		// same key as an empty title.
		String queryTerm = (listTitle == null ? "" : listTitle) + "|"
				+ String.valueOf(listType);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		// This overload has no start index, so the row is looked up with start index 0. A null
		// return means there is no row written since the refresh, or the stored bytes could not be
		// read back.
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"streamListOpen", WebService.streamMetaURL, queryTerm,
				itemNumber, lastTimestamp);
		if (ret == null) {
			// On a miss, any exception from the web call propagates out of this method and nothing
			// is stored.
			result = WebService
					.streamListOpen(account, listTitle, listType, itemNumber);
			// Deletes any older row with the same key, then writes this result stamped with the
			// current time.
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"streamListOpen", WebService.streamMetaURL, queryTerm,
					itemNumber, result);
		} else {
			// Rows under this command name are written by the branch above with this type, so the
			// cast matches what was stored.
			result = (PlayAddressesWithCount) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Paged variant: startIndex is part of the key, so each page is cached and expires separately.
	 */
	public static List<PlayAddress> streamList(AccountInfo account,
			String listTitle, int listType, int startIndex, int itemNumber)
			throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();

		ArrayList<PlayAddress> result;
		// Same key form as the non-paged variant. The command name, not the term, keeps the two
		// apart.
		String queryTerm = (listTitle == null ? "" : listTitle) + "|"
				+ String.valueOf(listType);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"streamList", WebService.streamMetaURL, queryTerm, startIndex,
				itemNumber, lastTimestamp);
		if (ret == null) {
			// The insert needs a Serializable value and the declared List type is not one, so the
			// result is held as an ArrayList. This assumes WebService returns that type.
			result = (ArrayList<PlayAddress>) WebService.streamList(account,
					listTitle, listType, startIndex, itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"streamList", WebService.streamMetaURL, queryTerm,
					startIndex, itemNumber, result);
		} else {
			result = (ArrayList<PlayAddress>) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Non-paged album search keyed on artist and album.
	 */
	public static StreamListItemsWithCount searchAlbumsByArtistOpen(
			AccountInfo account, String artist, String album, int itemNumber)
			throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		StreamListItemsWithCount result;
		// Key example: artist "Abba" with a null album gives "Abba|". A null or empty artist with
		// album "Gold" gives "|Gold".
		String queryTerm = (artist == null ? "" : artist) + "|"
				+ (album == null ? "" : album);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchAlbumsByArtistOpen", WebService.streamMetaURL,
				queryTerm, itemNumber, lastTimestamp);
		if (ret == null) {
			result = WebService.searchAlbumsByArtistOpen(account, artist,
					album, itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchAlbumsByArtistOpen", WebService.streamMetaURL,
					queryTerm, itemNumber, result);
		} else {
			result = (StreamListItemsWithCount) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Paged album search, cached per start index and item number.
	 */
	public static List<StreamListItem> searchAlbumsByArtist(
			AccountInfo account, String artist, String album, int startIndex,
			int itemNumber) throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		ArrayList<StreamListItem> result;
		String queryTerm = (artist == null ? "" : artist) + "|"
				+ (album == null ? "" : album);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchAlbumsByArtist", WebService.streamMetaURL, queryTerm,
				startIndex, itemNumber, lastTimestamp);
		if (ret == null) {
			result = (ArrayList<StreamListItem>) WebService
					.searchAlbumsByArtist(account, artist, album, startIndex,
							itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchAlbumsByArtist", WebService.streamMetaURL,
					queryTerm, startIndex, itemNumber, result);
		} else {
			result = (ArrayList<StreamListItem>) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Non-paged track search over four optional fields.
	 */
	public static PlayAddressesWithCount searchStreamTracksOpen(
			AccountInfo account, String song, String album, String artist,
			String genre, int itemNumber) throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		PlayAddressesWithCount result;
		// All four fields keep their positions even when empty. Album "X" alone gives "|X||",
		// while artist "X" alone gives "||X|", so the same value in different fields yields
		// different keys.
		String queryTerm = (song == null ? "" : song) + "|"
				+ (album == null ? "" : album) + "|"
				+ (artist == null ? "" : artist) + "|"
				+ (genre == null ? "" : genre);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchStreamTracksOpen", WebService.streamMetaURL, queryTerm,
				itemNumber, lastTimestamp);
		if (ret == null) {
			result = WebService.searchStreamTracksOpen(account, song, album,
					artist, genre, itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchStreamTracksOpen", WebService.streamMetaURL,
					queryTerm, itemNumber, result);
		} else {
			result = (PlayAddressesWithCount) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Paged track search. It uses the same four-field key as the non-paged version, plus
	 * startIndex.
	 */
	public static List<PlayAddress> searchStreamTracks(AccountInfo account,
			String song, String album, String artist, String genre,
			int startIndex, int itemNumber) throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		ArrayList<PlayAddress> result;
		String queryTerm = (song == null ? "" : song) + "|"
				+ (album == null ? "" : album) + "|"
				+ (artist == null ? "" : artist) + "|"
				+ (genre == null ? "" : genre);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchStreamTracks", WebService.streamMetaURL, queryTerm,
				startIndex, itemNumber, lastTimestamp);
		if (ret == null) {
			// The cast assumes WebService returns an ArrayList, as in the other paged methods.
			result = (ArrayList<PlayAddress>) WebService.searchStreamTracks(
					account, song, album, artist, genre, startIndex,
					itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchStreamTracks", WebService.streamMetaURL, queryTerm,
					startIndex, itemNumber, result);
		} else {
			result = (ArrayList<PlayAddress>) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Non-paged list search. The key has the same form as streamListOpen, but the different
	 * command name keeps the cached rows apart.
	 */
	public static StreamListItemsWithCount searchStreamListsOpen(
			AccountInfo account, String listTitle, int listType, int ItemNumber)
			throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		StreamListItemsWithCount result;
		String queryTerm = (listTitle == null ? "" : listTitle) + "|"
				+ String.valueOf(listType);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchStreamListsOpen", WebService.streamMetaURL, queryTerm,
				ItemNumber, lastTimestamp);
		if (ret == null) {
			result = WebService.searchStreamListsOpen(account, listTitle,
					listType, ItemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchStreamListsOpen", WebService.streamMetaURL,
					queryTerm, ItemNumber, result);
		} else {
			result = (StreamListItemsWithCount) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Paged list search, cached per start index and item number.
	 */
	public static List<StreamListItem> searchStreamLists(AccountInfo account,
			String listTitle, int listType, int startIndex, int itemNumber)
			throws DidiomWebServiceException {
		if (WebService.streamMetaURL == null) {
			WebService.getStreamMetaURL(account);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		ArrayList<StreamListItem> result;
		String queryTerm = (listTitle == null ? "" : listTitle) + "|"
				+ String.valueOf(listType);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(account.getAccountID(),
				"searchStreamLists", WebService.streamMetaURL, queryTerm,
				startIndex, itemNumber, lastTimestamp);
		if (ret == null) {
			result = (ArrayList<StreamListItem>) WebService.searchStreamLists(
					account, listTitle, listType, startIndex, itemNumber);
			dbHelper.insertMetaQueryResult(account.getAccountID(),
					"searchStreamLists", WebService.streamMetaURL, queryTerm,
					startIndex, itemNumber, result);
		} else {
			result = (ArrayList<StreamListItem>) ret;
		}
		dbHelper.close();
		return result;
	}

	/**
	 * Passes four empty strings, which produce the key "|||". searchStreamTracksOpen called with
	 * all-null fields builds the same key, so both share one cached row.
	 */
	public static PlayAddressesWithCount streamTracksOpen(AccountInfo Account,
			int ItemNumber) throws DidiomWebServiceException {
		return searchStreamTracksOpen(Account, "", "", "", "", ItemNumber);
	}

	/**
	 * Shares cached pages with searchStreamTracks called with all fields null or empty.
	 */
	public static List<PlayAddress> streamTracks(AccountInfo Account,
			int StartIndex, int ItemNumber) throws DidiomWebServiceException {
		return searchStreamTracks(Account, "", "", "", "", StartIndex,
				ItemNumber);
	}

	/**
	 * The key becomes "|" plus the list type, for example "|3". It is shared with
	 * searchStreamListsOpen called with a null or empty title.
	 */
	public static StreamListItemsWithCount getStreamListsOpen(
			AccountInfo Account, int ListType, int ItemNumber)
			throws DidiomWebServiceException {
		return searchStreamListsOpen(Account, "", ListType, ItemNumber);
	}

	/**
	 * Shares cached pages with searchStreamLists called with a null or empty title.
	 */
	public static List<StreamListItem> getStreamLists(AccountInfo Account,
			int ListType, int StartIndex, int ItemNumber)
			throws DidiomWebServiceException {
		return searchStreamLists(Account, "", ListType, StartIndex, ItemNumber);
	}

	
	/**
	 * Takes a bare account id rather than AccountInfo, and keys on the shared stream meta URL
	 * instead of the account's stream URL.
	 */
	public static PlayAddressesWithCount sharedTrackListOpen(int accountId,
			String shareId, int itemNumber) throws DidiomWebServiceException {
		if (WebService.sharedStreamMetaUrl == null) {
			WebService.getSharedStreamMetaURL(accountId);
		}
		long lastTimestamp = SharedResources.getInstance()
				.getLastRefreshTimestamp();
		PlayAddressesWithCount result;
		// The key is the share id alone, with no separator; a null share id becomes "".
		String queryTerm = (shareId == null ? "" : shareId);
		MetaDataDBHelper dbHelper = new MetaDataDBHelper(SharedResources
				.getInstance().getCurrentActivityContext());
		Object ret = dbHelper.getMetaDataQueryResult(accountId,
				"sharedTrackListOpen", WebService.sharedStreamMetaUrl,
				queryTerm, itemNumber, lastTimestamp);
		if (ret == null) {
			result = WebService
					.sharedTrackListOpen(accountId, shareId, itemNumber);
			dbHelper.insertMetaQueryResult(accountId,
					"sharedTrackListOpen", WebService.sharedStreamMetaUrl,
					queryTerm, itemNumber, result);
		} else {
			result = (PlayAddressesWithCount) ret;
		}
		dbHelper.close();
		return result;
	}
}
