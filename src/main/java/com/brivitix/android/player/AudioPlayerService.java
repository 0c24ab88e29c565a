/*
 * Plays a queue of streamed audio addresses as an Android service, fetching further tracks from a
 * web service when the queue is built from album, artist or playlist groups. Requests arrive
 * through start intents (onStart, then initPlay) or through the binder. initPlayData builds the
 * queue, ResetPlayerTask creates and prepares a fresh MediaPlayer off the main thread, and
 * onPrepared starts it. Next and previous go through GetPlayAddressTask, which moves
 * currentSongIndex over the shared lists, and a finished track advances the same way. Wake and
 * Wi-Fi locks are held around playback, a static instance exposes the running service, and a
 * phone-state listener pauses for calls and resumes afterwards.
 */
package com.brivitix.android.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivitix.android.SharedResources;
import com.brivitix.android.cache.MetaDataAccessHelper;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.ui.PlayerView;
import com.brivitix.android.ui.R;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openide.util.Lookup;

public class AudioPlayerService extends Service implements IAudioPlayerService {

	/**
	 * Direction passed to GetPlayAddressTask: LEFT selects the previous song and RIGHT the next;
	 * TOP and BOTTOM have no case there and yield no address.
	 */
	private enum ArrowButton {
		LEFT, TOP, RIGHT, BOTTOM;
	}

	/**
	 * Extra keys read in onStart, both as Strings: PlayType must hold a RepositoryCommandType
	 * constant name and PositionIndex a decimal integer.
	 */
	public static final String PlayType = "PlayType";
	public static final String PositionIndex = "PositionIndex";
	/**
	 * Set in onCreate and cleared in onDestroy; getAudioPlayer hands it to other code, which gets
	 * null while no service is running.
	 */
	private static AudioPlayerService instance;

	private NotificationManager nm;
	private MediaPlayer mp;
	private static final int NOTIFY_ID = 16888;
	/**
	 * Count of errors inside the current two-minute window of onErrorListener; at 2 the player is
	 * torn down.
	 */
	private int playerErrorRetryTimes;
	/**
	 * Once true, onCompletion stops advancing to the next song.
	 */
	private boolean forceTerminate;
	private boolean displayedPurchaseViewAt45Min;
	/**
	 * Index into totalSongList of the current song; -1 means before the first, so the increment in
	 * getNextSong lands on 0.
	 */
	private int currentSongIndex;
	private final ISettingAccessHelper settingHelper = Lookup.getDefault().lookup(ISettingAccessHelper.class);
	/**
	 * Flat queue of addresses; in group modes it is the concatenation of every group loaded so
	 * far.
	 */
	private List<PlayAddress> totalSongList;
	/**
	 * Songs per loaded group, in queue order; running sums of these give each group's start and
	 * end in totalSongList.
	 */
	private List<Integer> totalNumList;
	/**
	 * Group items whose titles are passed to loadSongs and shown as the group title; index
	 * firstListIndex + i belongs to the i-th loaded group.
	 */
	private List<StreamListItem> totalItemList;
	/**
	 * Index in totalItemList of the next group to load.
	 */
	private int currentListIndex;
	private int firstListIndex;
	/**
	 * Mode of the current queue; PlayAudiobookList and PlaySharedMusic are stored as PlaySongList.
	 */
	private RepositoryCommandType commandType;
	private String selectedArtist;
	private PlayerStatus playerStatus;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Address current at the last pause; play() compares it with currentPlayAddress to decide
	 * between resume and a new player.
	 */
	private PlayAddress currentPausedPlayAddress;
	private PlayAddress currentPlayAddress;
	private String currentPlayingTitle;
	/**
	 * Milliseconds when mp.start last ran; recordCounter measures listening time from it.
	 */
	private long startPlayTimestamp;
	private Date lastTimePlayerError;
	private final IBinder binder = new ServiceBinder<AudioPlayerService>(this);
	/**
	 * Upper bound on the extra lookups initPlayData makes before giving up.
	 */
	private static final int MAXCANTRY = 3;

	public enum PlayerStatus {
		PLAYING, STOPPED
	}

	public PlayerStatus getPlayerStatus() {
		return playerStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.registerPhoneListener();
		this.forceTerminate = false;

		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Snap Music Player");
		// Not reference counted, so one release undoes any number of acquires; play, initPlayData
		// and GetPlayAddressTask acquire repeatedly while pause and stop release once.
		wakeLock.setReferenceCounted(false);

		WifiManager wm = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock("Snap Music Player");
		wifiLock.setReferenceCounted(false);

		instance = this;
		this.displayedPurchaseViewAt45Min = false;
	}

	/**
	 * START_NOT_STICKY keeps the system from restarting the service with a null intent after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Intents without extras start nothing. With extras, both keys are required: valueOf and
		// parseInt throw on a missing or malformed value.
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			RepositoryCommandType cmd = RepositoryCommandType.valueOf(extras
					.getString(PlayType));
			int index = Integer.parseInt(extras.getString(PositionIndex));

			initPlay(cmd, index);
		}
	}

	/**
	 * Stops and releases the player, removes the notification, frees whichever locks are held and
	 * clears the static instance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterPhoneListener();

		instance.internalStop();
		nm.cancel(NOTIFY_ID);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		instance = null;
	}

	/**
	 * Builds or extends the queue and returns the first address getNextSong yields, or null.
	 * PlaySharedMusic while a queue exists is spliced into that queue; any other command, or
	 * shared music with no queue yet, replaces it. getNextSong may call loadSongs, so this can
	 * block on the network and throw DidiomWebServiceException.
	 */
	public PlayAddress initPlayData(final RepositoryCommandType comType,
			final int listIndex) throws DidiomWebServiceException {
		if (RepositoryCommandType.PlaySharedMusic == comType
				&& commandType != null) {
			switch (commandType) {
			// Shared songs go right after the current one. Example: current index 4, listIndex 2:
			// the block is inserted at 5, the index becomes 6 and the next getNextSong plays 7,
			// which is shared item 2.
			case PlaySongList:
				totalSongList.addAll(this.currentSongIndex + 1,
						SharedResources.getInstance().getCurrentSongListItems());
				this.currentSongIndex += listIndex;
				break;
			case PlayAlbumList:
			case PlayArtistList:
			case PlayPlayList:
			case PlayAlbumOfArtistList:
				// The group must be found before currentSongIndex moves, because both helpers read
				// the current index. Example: counts [10, 8], index 13: group 1, start 10; shared
				// songs are inserted at 10, listIndex 2 sets the index to 11 and the next song is
				// 12, shared item 2.
				int group = getCurrentTitleScrollPos();
				this.currentSongIndex = getPreviousTotalAlbumTrackNum();
				totalSongList.addAll(this.currentSongIndex, SharedResources
						.getInstance().getCurrentSongListItems());
				this.currentSongIndex += listIndex - 1;

				// A count and a placeholder item are inserted in front of the current group so
				// that totalNumList and totalItemList grow together and the running sums still
				// line up with totalSongList. currentListIndex, one past the last loaded item,
				// moves on past the placeholder.
				totalNumList.add(
						group,
						SharedResources.getInstance()
								.getCurrentSongListItems().size());

				StreamListItem item = new StreamListItem();
				item.setTitle("shared music");
				item.setType(3);
				totalItemList.add(this.firstListIndex + group, item);
				this.currentListIndex += 1;
				break;
			}

		} else {
			// Any other case discards the old queue and starts a new one in the chosen mode.
			commandType = comType;
			if (RepositoryCommandType.PlayAudiobookList == comType
					|| RepositoryCommandType.PlaySharedMusic == comType) {
				commandType = RepositoryCommandType.PlaySongList;
			}

			switch (commandType) {
			case PlaySongList:
				totalSongList = SharedResources.getInstance()
						.getCurrentSongListItems();
				// listIndex - 1, so the first getNextSong increments onto listIndex.
				this.currentSongIndex = listIndex - 1;
				break;
			case PlayAlbumList:
			case PlayArtistList:
			case PlayPlayList:
			case PlayAlbumOfArtistList:
				// The song list starts empty; the first getNextSong loads the songs of group
				// listIndex. totalItemList is a new ArrayList, so later insertions do not touch
				// the list held by SharedResources.
				this.currentListIndex = listIndex;
				this.firstListIndex = listIndex;
				this.currentSongIndex = -1;
				totalSongList = new ArrayList<PlayAddress>();
				totalNumList = new ArrayList<Integer>();
				totalItemList = new ArrayList<StreamListItem>(SharedResources.getInstance()
						.getCurrentStreamListItems());
				if (commandType == RepositoryCommandType.PlayAlbumOfArtistList) {
					this.selectedArtist = SharedResources.getInstance()
							.getCurrentSelectedArtist();
				}
				break;
			}

		}

		// Try a few songs until one yields a playable address
		int maxTry = MAXCANTRY;
		// maxTry is the smaller of MAXCANTRY and the queue size: size 2 gives 2, size 10 gives 3,
		// and an empty list, as in group modes here, gives 0.
		if (totalSongList != null) {
			if (MAXCANTRY < totalSongList.size()) {
				maxTry = MAXCANTRY;
			} else {
				maxTry = totalSongList.size();
			}
		}
		int tryCount = 0;
		// Each pass moves on by one song. The loop makes maxTry + 1 getNextSong calls at most:
		// with maxTry 3 the fourth call returns whatever it yields, and with maxTry 0 the single
		// call does.
		do {
			this.wakeLock.acquire();
			this.wifiLock.acquire();
			PlayAddress playAddress = getNextSong();
			if (tryCount >= maxTry || playAddress != null) {
				return playAddress;
			}
		} while (tryCount++ < maxTry);
		return null;
	}

	@Override
	public void initPlay(RepositoryCommandType comType, int listIndex) {
		try {
			currentPlayAddress = initPlayData(comType, listIndex);
			if (currentPlayAddress != null) {
				ResetPlayerTask task = new ResetPlayerTask(this);
				task.disableDialog();
				task.execute(currentPlayAddress);
			}
		} catch (Exception e) {
			Log.e("AudioPlayer.constructor", e.getLocalizedMessage() == null ? ""
					: e.getLocalizedMessage());
			showErrorMessage(e.getMessage());
		}
	}

	/**
	 * Adds the time since startPlayTimestamp to the stored counter, but only for spans under
	 * 1,800,000 ms (30 minutes). Example: a 5-minute span adds 300,000; a 40-minute span adds
	 * nothing.
	 */
	private void recordCounter() {

		if (startPlayTimestamp > 0
				&& new Date().getTime() - startPlayTimestamp < 30 * 60 * 1000) {
			DidiomSettings settings = settingHelper.getSettings();
			settings.setCounter(settings.getCounter()
					+ (new Date().getTime() - startPlayTimestamp));

			settingHelper.recordSetting();
		}

	}

	@Override
	public boolean isPlaying() {
		boolean ret = false;
		if (mp != null) {
			try {
				ret = mp.isPlaying();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public void pause() {
		nm.cancel(NOTIFY_ID);
		wakeLock.release();
		wifiLock.release();

		if (mp != null) {
			try {
				currentPausedPlayAddress = this.currentPlayAddress;
				this.playerStatus = PlayerStatus.STOPPED;
				mp.pause();
				recordCounter();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops, then releases in separate try blocks, so a failed stop still releases; mp is nulled
	 * so later calls see no player. Locks and the counter are left to the callers.
	 */
	private void internalStop() {
		nm.cancel(NOTIFY_ID);
		if (mp != null) {
			try {
				this.playerStatus = PlayerStatus.STOPPED;
				mp.stop();
			} catch (Exception e) {
			}
			try {
				mp.release();
			} catch (Exception e) {
			}
			mp = null;
		}
	}

	@Override
	public void stop() {
		internalStop();
		recordCounter();
		wakeLock.release();
		wifiLock.release();
	}

	@Override
	public void play() {
		wakeLock.acquire();
		wifiLock.acquire();
		// Compares by reference: an unchanged address resumes the existing MediaPlayer, and any
		// other address, or a released player, starts a new one.
		if (mp != null && currentPausedPlayAddress == this.currentPlayAddress) {
			internalPlay();
		} else {
			ResetPlayerTask task = new ResetPlayerTask(this);
			task.disableDialog();
			task.execute(this.currentPlayAddress);
		}
	}

	/**
	 * Status and notification are set before start; the timestamp is taken after start so
	 * recordCounter measures only playing time.
	 */
	private void internalPlay() {
		if (mp != null) {
			try {
				this.playerStatus = PlayerStatus.PLAYING;
				playingNotify();
				mp.start();
				startPlayTimestamp = new Date().getTime();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the index of the group containing currentSongIndex by walking running sums. Example:
	 * counts [10, 8], index 13: [0,10) fails, [10,18) matches, giving 1. Returns 0 when nothing
	 * matches, such as index -1 or an empty list.
	 */
	private int getCurrentTitleScrollPos() {
		int pos = 0;
		int nextcount = 0;
		int precount = 0;
		for (int i = 0; i < totalNumList.size(); i++) {
			precount = nextcount;
			nextcount = nextcount + totalNumList.get(i).intValue();
			if (currentSongIndex < nextcount && currentSongIndex >= precount) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Same walk as getCurrentTitleScrollPos, but returns the group's first song index: counts [10,
	 * 8], index 13 gives 10.
	 */
	private int getPreviousTotalAlbumTrackNum() {
		int pos = 0;
		int nextcount = 0;
		int precount = 0;
		for (int i = 0; i < totalNumList.size(); i++) {
			precount = nextcount;
			nextcount = nextcount + totalNumList.get(i).intValue();
			if (currentSongIndex < nextcount && currentSongIndex >= precount) {
				pos = precount;
				break;
			}
		}
		return pos;
	}

	/**
	 * Title of the current song's group in group modes, with " | " and the artist appended in
	 * PlayAlbumOfArtistList; null in PlaySongList or with no items.
	 */
	private String getTitleOfCurrentSongIndex() {
		String ret = null;
		if (RepositoryCommandType.PlaySongList != commandType) {
			if (totalItemList != null && totalItemList.size() > 0) {
				ret = totalItemList.get(firstListIndex + getCurrentTitleScrollPos()).getTitle();
				if (RepositoryCommandType.PlayAlbumOfArtistList == commandType) {
					ret += " | " + selectedArtist;
				}
			}
		}
		return ret;
	}

	@Override
	public String getCurrentPlayingTitle() {
		return currentPlayingTitle;
	}

	/**
	 * In PlaySongList the queue wraps: size 5 at index 4 goes to 0. In group modes the next group
	 * is loaded and appended when the queue is empty or the last song is reached; with no groups
	 * left, the index wraps to 0 across everything loaded.
	 */
	private PlayAddress getNextSong() throws DidiomWebServiceException {
		PlayAddress song = null;
		if (RepositoryCommandType.PlaySongList == commandType) {
			if (totalSongList != null && totalSongList.size() > 0) {
				if (this.currentSongIndex >= totalSongList.size() - 1) {
					this.currentSongIndex = -1;
				}
				this.currentSongIndex += 1;

				song = totalSongList.get(this.currentSongIndex);
			} else {
				song = null;
			}
		} else {
			if (totalItemList != null && totalItemList.size() > 0) {
				if (totalSongList == null || totalSongList.size() == 0) {
					if (currentListIndex < totalItemList.size()) {
						loadSongs(totalItemList.get(currentListIndex).getTitle(),
								commandType);
						// After the first load the index restarts at -1, so the increment below
						// lands on the first loaded song.
						currentSongIndex = -1;
						currentListIndex += 1;
					}
				} else {
					if (this.currentSongIndex >= totalSongList.size() - 1) {
						if (currentListIndex < totalItemList.size()) {
							loadSongs(totalItemList.get(currentListIndex)
									.getTitle(), commandType);
							currentListIndex += 1;
						}
					}
				}
				if (totalSongList != null && totalSongList.size() > 0) {
					if (this.currentSongIndex >= totalSongList.size() - 1) {
						this.currentSongIndex = -1;
					}
					this.currentSongIndex += 1;

					song = totalSongList.get(this.currentSongIndex);
				}
			}
		}
		return song;
	}

	/**
	 * Steps back one song and never wraps or unloads groups: at index 0 or below it returns null
	 * and leaves the index unchanged.
	 */
	private PlayAddress getPreviousSong() {
		PlayAddress song = null;
		if (RepositoryCommandType.PlaySongList == commandType) {
			if (totalSongList == null || totalSongList.size() == 0) {
				this.currentSongIndex = -1;
				song = null;
			} else {
				if (this.currentSongIndex <= 0) {
					song = null;
				} else {
					this.currentSongIndex -= 1;
					song = totalSongList.get(this.currentSongIndex);
				}
			}
		} else {
			if (totalItemList != null && totalItemList.size() > 0) {
				if (totalSongList == null || totalSongList.size() == 0) {
					this.currentSongIndex = -1;
					song = null;
				} else {
					if (this.currentSongIndex <= 0) {
						song = null;
					} else {
						this.currentSongIndex -= 1;
						song = totalSongList.get(this.currentSongIndex);
					}
				}
			}
		}
		return song;
	}

	/**
	 * True in PlaySongList with a non-empty queue; otherwise true whenever group items exist,
	 * since getNextSong can then load or wrap.
	 */
	private boolean hasNext() {
		boolean ret = false;
		if (commandType == RepositoryCommandType.PlaySongList
				&& totalSongList != null && totalSongList.size() > 0) {
			ret = true;
		} else {
			if (totalItemList != null && totalItemList.size() > 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Same bound as getPreviousSong: only an index of 1 or more has a previous song.
	 */
	private boolean hasPrevious() {
		boolean ret = false;
		if (this.currentSongIndex <= 0) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	public void playNextAudio() {
		if (hasNext()) {
			GetPlayAddressTask task = new GetPlayAddressTask(this);
			task.disableDialog();
			task.execute(ArrowButton.RIGHT);
		}
	}

	@Override
	public void playPreviousAudio() {
		if (hasPrevious()) {
			GetPlayAddressTask task = new GetPlayAddressTask(this);
			task.disableDialog();
			task.execute(ArrowButton.LEFT);
		}
	}

	/**
	 * A title already containing "|" is used as is; otherwise the group title is appended.
	 * Example: "Song" with group "Album | Artist" gives "Song | Album | Artist". The UI is updated
	 * only when PlayerView is the current activity.
	 */
	private void setMusicTitleView(PlayAddress playAddress) {
		String title = playAddress.getTitle();
		if (title.contains("|")) {
			this.currentPlayingTitle = title;
		} else {
			String indexTitle = getTitleOfCurrentSongIndex();
			if (indexTitle != null) {
				this.currentPlayingTitle = title + " | " + indexTitle;
			} else {
				this.currentPlayingTitle = title;
			}
		}

		if (SharedResources.getInstance().getCurrentActivityContext() != null
				&& SharedResources.getInstance()
						.getCurrentActivityContext() instanceof PlayerView) {
			PlayerView playerView = (PlayerView) SharedResources
					.getInstance().getCurrentActivityContext();
			playerView.setMusicTitle(this.currentPlayingTitle);
		}
	}

	/**
	 * With an activity, the error shows in the app; otherwise it replaces the playing notification
	 * under the same id, as an ongoing, uncleared, insistent notice that opens PlayerView.
	 */
	private void showErrorMessage(String msg) {
		if (SharedResources.getInstance().getCurrentActivityContext() != null) {
			SharedResources.getInstance().getCurrentActivityContext()
					.showErrorMessage(msg);
		} else {
			Notification notification = new Notification(R.drawable.notify,
					msg, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR
					| Notification.FLAG_INSISTENT
					| Notification.FLAG_SHOW_LIGHTS;

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, PlayerView.class), 0);
			notification.setLatestEventInfo(this, msg, "", contentIntent);
			nm.notify(NOTIFY_ID, notification);
		}
	}

	public static AudioPlayerService getAudioPlayer() {
		return instance;
	}

	/**
	 * Splits the title on "|": "Song | Album | Artist" gives 3 parts, with title "Song" and text
	 * "Album"; 4 parts join the middle two with "|". Any other count leaves both empty.
	 */
	private void playingNotify() {
		String notifyTitle = "";
		String notifyTxt = "";

		if (this.currentPlayingTitle != null
				&& this.currentPlayingTitle.contains(" | ")) {
			String[] titles = this.currentPlayingTitle.split("\\|");
			if (titles.length == 4) {
				notifyTitle = titles[0].trim();
				notifyTxt = titles[1].trim() + "|" + titles[2].trim();
			} else if (titles.length == 3) {
				notifyTitle = titles[0].trim();
				notifyTxt = titles[1].trim();
			}
		}

		Notification notification = new Notification(R.drawable.notify,
				notifyTitle, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PlayerView.class), 0);
		notification.setLatestEventInfo(this, notifyTitle, notifyTxt,
				contentIntent);

		nm.notify(NOTIFY_ID, notification);
	}

	/**
	 * Fetches the addresses of one group and appends them to totalSongList, adding their count to
	 * totalNumList so the group boundaries stay in step. PlayAlbumOfArtistList searches by item
	 * and selectedArtist; the other modes pass listType. Errors are logged and rethrown. A null
	 * result appends nothing and adds no count.
	 */
	private void loadSongs(String currentSelectedItem,
			RepositoryCommandType command) throws DidiomWebServiceException {
		int listType = 0;
		switch (command) {
		case PlayAlbumList:
			listType = 1;
			break;
		case PlayArtistList:
			listType = 2;
			break;
		case PlayPlayList:
			listType = 3;
			break;
		}
		PlayAddressesWithCount playAddressesWithCount = null;
		if (command == RepositoryCommandType.PlayAlbumOfArtistList) {
			try {
				playAddressesWithCount = MetaDataAccessHelper.searchStreamTracksOpen(SharedResources
						.getInstance().getAccountInfo(), "",
						currentSelectedItem, selectedArtist, "",
						100000);
			} catch (DidiomWebServiceException e) {
				Log.e("AudioPlayer.loadSongs", e.getMessage());
				throw e;
			}
		} else {
			try {
				playAddressesWithCount = MetaDataAccessHelper.streamListOpen(SharedResources
						.getInstance().getAccountInfo(), currentSelectedItem,
						listType, 100000);
			} catch (DidiomWebServiceException e) {
				Log.e("AudioPlayer.loadSongs", e.getMessage());
				throw e;
			}
		}

		if (totalSongList != null && totalNumList != null
				&& playAddressesWithCount != null
				&& playAddressesWithCount.getAddresses() != null) {
			totalSongList.addAll(playAddressesWithCount.getAddresses());
			totalNumList.add(playAddressesWithCount.getAddresses().size());
		}
	}

	/**
	 * Acts only when PlayerView is the current activity; other screens show no spinner.
	 */
	private void stopSpinning() {
		if (SharedResources.getInstance().getCurrentActivityContext() != null
				&& SharedResources.getInstance().getCurrentActivityContext() instanceof PlayerView) {
			PlayerView playerView = (PlayerView) SharedResources.getInstance()
					.getCurrentActivityContext();
			playerView.stopSpinning();
		}
	}

	/**
	 * Same PlayerView check as stopSpinning.
	 */
	private void startSpinning() {
		if (SharedResources.getInstance().getCurrentActivityContext() != null
				&& SharedResources.getInstance().getCurrentActivityContext() instanceof PlayerView) {
			PlayerView playerView = (PlayerView) SharedResources.getInstance()
					.getCurrentActivityContext();
			playerView.startSpinning();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Moves to the previous or next song in the background. after() runs on the UI thread and
	 * either reloads the player or only updates the title.
	 */
	protected class GetPlayAddressTask extends
			BetterAsyncTask<Object, Integer, TaskResult> {

		public GetPlayAddressTask(Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(Context context,
				Object... params) {
			TaskResult ret = new TaskResult();

			try {
				// params[0] must be an ArrowButton; anything else ends up in the catch as a failed
				// result.
				ArrowButton btn = (ArrowButton) params[0];
				switch (btn) {
				case LEFT:
					ret.setResult(getPreviousSong());
					break;
				case RIGHT:
					ret.setResult(getNextSong());
					break;
				}
			} catch (Exception e) {
				Log.e("AudioPlayer.GetPlayAddressTask",
						e.getLocalizedMessage() == null ? "" : e
								.getLocalizedMessage());
				ret.setSuccessful(false);
				ret.setErrorMsg(e.getMessage());
			}
			return ret;
		}

		@Override
		protected void after(Context context, TaskResult result) {
			stopSpinning();
			if (result.isSuccessful()) {
				currentPlayAddress = (PlayAddress) result.getResult();
				if (currentPlayAddress != null) {
					// While playing, the new address is loaded at once. When stopped, only the
					// title and play button change; currentPlayAddress then differs from
					// currentPausedPlayAddress, so the next play() builds a new player.
					if (PlayerStatus.PLAYING == playerStatus) {
						ResetPlayerTask task = new ResetPlayerTask(
								AudioPlayerService.this);
						task.disableDialog();
						task.execute(currentPlayAddress);
					} else {
						if (SharedResources.getInstance()
								.getCurrentActivityContext() != null
								&& SharedResources.getInstance()
										.getCurrentActivityContext() instanceof PlayerView) {
							PlayerView playerView = (PlayerView) SharedResources
									.getInstance().getCurrentActivityContext();
							playerView.showPlayButton();
						}
						setMusicTitleView(currentPlayAddress);
					}
				}
			} else {
				if (result.getErrorMsg() != null) {
					showErrorMessage(result.getErrorMsg());
				}
			}
		}

		@Override
		protected void before(Context context) {
			startSpinning();
			// During playback, locks are held from the start of the lookup, so the fetch and the
			// following preparation can go on with the screen off.
			if (PlayerStatus.PLAYING == playerStatus) {
				wakeLock.acquire();
				wifiLock.acquire();
			}
		}

		@Override
		protected void handleError(Context context, Exception ex) {
			showErrorMessage(ex.getMessage());
		}

		@Override
		protected void onCancelled() {
			Log.d("AudioPlayer.GetPlayAddressTask", "onCancelled()");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Replaces the MediaPlayer with a new one for the given address and starts asynchronous
	 * preparation; onPrepared does the actual start. A null URL returns the result untouched.
	 */
	protected class ResetPlayerTask extends
			BetterAsyncTask<PlayAddress, Integer, TaskResult> {

		public ResetPlayerTask(Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(Context context,
				PlayAddress... params) {
			TaskResult ret = new TaskResult();
			PlayAddress currentAddress = params[0];
			String audioUrl = currentAddress.getAddress();
			if (audioUrl != null) {
				try {
					// Detaches the old player's completion callback so tearing it down cannot
					// advance the queue while it is being replaced.
					if (mp != null) {
						mp.setOnCompletionListener(null);
					}
					internalStop();

					mp = new MediaPlayer();
					// Keeps the CPU awake while this player plays, alongside the service's own
					// locks.
					mp.setWakeMode(AudioPlayerService.this,
							PowerManager.PARTIAL_WAKE_LOCK);
					mp.setOnErrorListener(onErrorListener);
					mp.setOnBufferingUpdateListener(onBufferingUpdateListener);
					mp.setOnCompletionListener(onCompletionListener);
					mp.setOnPreparedListener(onPreparedListener);
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(AudioPlayerService.this,
							Uri.parse(audioUrl));
					// Set as soon as preparation starts, not when sound begins. The actual start
					// happens in onPrepared, unless a pause came first.
					playerStatus = PlayerStatus.PLAYING;
					mp.prepareAsync();

					ret.setSuccessful(true);
					ret.setResult(currentAddress);
				} catch (Exception e) {
					Log.e("AudioPlayer.ResetPlayerTask",
							e.getLocalizedMessage() == null ? "" : e
									.getLocalizedMessage());
					ret.setSuccessful(false);
					ret.setErrorMsg(e.getMessage());
				}
			}
			return ret;
		}

		@Override
		protected void after(Context context, TaskResult result) {
			// On success the spinner keeps running until onPrepared stops it; on failure it is
			// stopped here.
			if (result.isSuccessful()) {
				PlayAddress playAddress = (PlayAddress) result.getResult();
				if (playAddress != null && playAddress.getAddress() != null) {
					setMusicTitleView(playAddress);
				}
			} else {
				stopSpinning();
				if (result.getErrorMsg() != null) {
					showErrorMessage(result.getErrorMsg());
				}
			}
		}

		@Override
		protected void before(Context context) {
			startSpinning();
		}

		@Override
		protected void handleError(Context context, Exception ex) {
			stopSpinning();
			showErrorMessage(ex.getMessage());
		}

		@Override
		protected void onCancelled() {
			Log.d("AudioPlayer.GetPlayAddressTask", "onCancelled()");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

	}

	/**
	 * The first error records its time. Errors within 120,000 ms of that time raise the count: the
	 * second makes it 1, the third makes it 2, which resets the state, sets forceTerminate and
	 * stops the player. An error after the window restarts the window. Returning false makes
	 * MediaPlayer also call the completion listener, which forceTerminate then blocks.
	 */
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
			if (lastTimePlayerError == null) {
				lastTimePlayerError = new Date();
			} else {
				Date currentTimePlayerError = new Date();
				if (currentTimePlayerError.getTime()
						- lastTimePlayerError.getTime() < 2 * 60 * 1000) {
					playerErrorRetryTimes++;
					if (playerErrorRetryTimes > 1) {
						playerErrorRetryTimes = 0;
						lastTimePlayerError = null;
						forceTerminate = true;
						internalStop();
					}
				} else {
					lastTimePlayerError = currentTimePlayerError;
				}
			}

			if (SharedResources.getInstance().getCurrentActivityContext() != null) {
				SharedResources
						.getInstance()
						.getCurrentActivityContext()
						.logExceptionToServer("AudioPlayer.onError",
								"arg1 " + arg1 + " arg2 " + arg2);
			}

			if (forceTerminate) {
				showErrorMessage("Connection failed. Make sure that Snap Music Desktop is up and running on your computer and your wireless signal is strong.");

				if (SharedResources.getInstance().getCurrentActivityContext() != null) {
					stopSpinning();
				}
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}

				// Ends the service, which leads to onDestroy.
				stopSelf();
			}
			return false;
		}
	};

	/**
	 * Starts playback only if no pause arrived during preparation. The first-play event is sent on
	 * its own thread because it calls the web service; the flag is cleared and saved whether or
	 * not the upload succeeds.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer arg0) {
			stopSpinning();
			try {
				if (PlayerStatus.PLAYING == playerStatus) {
					internalPlay();
				}

				DidiomSettings settings = settingHelper.getSettings();
				if (settings.isFirstTimePlay()) {
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								WebService
										.logPVXAnalyticsEventToServer(
												PVXAnalyticsEvent.first_time_play,
												SharedResources.getInstance()
														.getAccountInfo(),
												true);
							} catch (DidiomWebServiceException e) {
							}
						};
					};
					t.start();
					settings.setFirstTimePlay(false);
					settingHelper.recordSetting();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Advances only while still playing and not force-terminated. The parameter shadows the mp
	 * field.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!forceTerminate) {
				if (PlayerStatus.PLAYING == playerStatus) {
					recordCounter();
					playNextAudio();
				}
			}
		}
	};

	/**
	 * Buffering progress is only logged.
	 */
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i("PlayerBuffering:", String.valueOf(percent));
		}
	};

	public int getCurrentSongIndex() {
		return currentSongIndex;
	}

	/**
	 * Moves the index without touching the player; the next getNextSong or getPreviousSong steps
	 * from the new value.
	 */
	public void setCurrentSongIndex(final int currentSongIndex) {
		this.currentSongIndex = currentSongIndex;
	}

	/**
	 * Returns the live queue list that the service itself keeps changing.
	 */
	public List<PlayAddress> getTotalSongList() {
		return totalSongList;
	}

	/**
	 * needResume records that this listener caused the pause, so on idle it resumes only then; a
	 * pause made before the call leaves it false.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		private boolean needResume = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_OFFHOOK
					|| state == TelephonyManager.CALL_STATE_RINGING) {
				if (PlayerStatus.PLAYING == playerStatus) {
					pause();
					needResume = true;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (needResume) {
					play();
					needResume = false;
				}
			}
		}
	};

	/**
	 * Registered in onCreate and removed in onDestroy by listening with LISTEN_NONE.
	 */
	private void registerPhoneListener() {
		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void unregisterPhoneListener() {
		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
}
