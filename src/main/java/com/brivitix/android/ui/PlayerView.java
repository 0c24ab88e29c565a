/*
 * Front end for the AudioPlayerService singleton. onCreate and onNewIntent read a command from the
 * intent extras. playMusic then starts the service, tells a running player to initPlay, or just
 * refreshes the view for ShowNowPlaying. Button handlers fetch the player through getAudioPlayer,
 * which is null until the service runs, and update the play, pause and spinner views. A screen-on
 * broadcast resyncs the controls and title with the player. setMusicTitle parses the combined
 * title, resolves album art from the local cache or starts a download, and scrolls long titles as
 * a ticker.
 */
package com.brivitix.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.player.AudioPlayerService;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.network.coverdownload.AlbumArtDataHelper;
import com.brivitix.network.coverdownload.AlbumArtPCRetrieveTask;
import com.brivitix.network.coverdownload.AlbumArtSearchTask;
import com.brivitix.network.vo.PlayAddress;

import java.util.ArrayList;
import java.util.List;

public class PlayerView extends AdsActivity {
	private static final String TAG = "Exclaim PlayerView";
	/**
	 * Both Y ends are zero, so the ticker moves only horizontally, and one pass takes
	 * TICKER_DURATION milliseconds.
	 */
	private static final float END_POS_Y = 0.0f;
	private static final float START_POS_Y = 0.0f;
	private static final int TICKER_DURATION = 10000;

	private TextView musicTitle;
	private TextView subTitle;
	private ImageView albumImageView;
	private ImageView spinner;
	private Button playButton;
	private Button pauseButton;
	private Button forwardButton;
	private Button backwardButton;
	private Button uverseButton;
	private Button shareButton;
	/**
	 * commandType is the command in force. lastCommandType keeps the last real command, so
	 * ResumePlayAfterPurchase can repeat it.
	 */
	private RepositoryCommandType commandType = null;
	private RepositoryCommandType lastCommandType = null;
	private BroadcastReceiver mReceiver;
	private Handler screenONHandler;
	private Bitmap noPictureBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		noPictureBitmap = SharedResources.getInstance().getNoPictureBitmap();
		initButtons();
		playMusic();

        mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v(TAG, "Screen ON onReceive()");
				// Posting through the handler defers the restore to a later message on the main
				// thread's queue.
				screenONHandler.sendEmptyMessageDelayed(0, 1);
			}
		};

		// Assigned after the receiver, but before any broadcast can arrive, because the receiver
		// is registered only in onResume.
		screenONHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
                Log.i(TAG, "the phone wake up");
				restorePlayerView();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Registration happens on each resume, while onDestroy unregisters.
		registerReceiver(mReceiver, mIntentFilter);
		Log.i(TAG, "broadcast receiver registered!");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		Log.i(TAG, "broadcast UNregistred!");

	}

	public void showPauseButton() {
		pauseButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
	}

	public void showPlayButton() {
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
	}

	public void startSpinning() {
		// Pause is INVISIBLE, not GONE, so it keeps its layout space while the spinner shows.
		// restorePlayerView leaves both buttons untouched while the spinner is visible.
		pauseButton.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		spinner.startAnimation(rotation);
	}

	public void stopSpinning() {
		showPauseButton();
		spinner.setVisibility(View.GONE);
		spinner.setAnimation(null);
	}

	/**
	 * Format "Song | Album | Artist | true" gives title "Song", art key "Album|Artist", subtitle
	 * "Artist" and cover-on-PC true. The three-part form "Album | Artist | false" uses the first
	 * part as both title and art key start. Any other part count hides the art and shows the whole
	 * input as title.
	 */
	public void setMusicTitle(String inputTitle) {
		String title = inputTitle;
		String subArtistTitle = null;
		boolean hasCoverArtOnPC = false;
		if (title.contains(" | ")) {
			// The split is on the bare bar, so each part is trimmed. With two or five or more
			// parts, albumArtKey stays null, and the subtitle keeps its previous text.
			String[] info = title.split("\\|");
			String albumArtKey = null;
			if (info.length == 4) {
				title = info[0].trim();
				albumArtKey = info[1].trim() + "|" + info[2].trim();
				subArtistTitle = info[2].trim();
				hasCoverArtOnPC = Boolean.valueOf(info[3].trim());
			} else if (info.length == 3) {
				title = info[0].trim();
				albumArtKey = info[0].trim() + "|" + info[1].trim();
				subArtistTitle = info[1].trim();
				hasCoverArtOnPC = Boolean.valueOf(info[2].trim());
			}
			musicTitle.setText(title);
			if (albumArtKey != null) {
				albumImageView.setVisibility(View.VISIBLE);
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(subArtistTitle);
				// A key containing "unknown" in any case skips the cache lookup unless the PC has
				// the cover.
				if (albumArtKey.toLowerCase().contains("unknown") && !hasCoverArtOnPC) {
					albumImageView.setImageBitmap(noPictureBitmap);
				} else {
					// The helper is closed right after the single query.
					AlbumArtDataHelper dbHelper = new AlbumArtDataHelper(this);
					AlbumArtDataHelper.QueryResult result = dbHelper
							.getAlbumArt(albumArtKey);
					dbHelper.close();
					if (result == null) {
						albumImageView.setImageBitmap(noPictureBitmap);
					} else {
						// Status 0 shows the placeholder, 1 the cached image, and 2 starts a
						// download. Any other status leaves the previous image in place.
						switch (result.status) {
						case 0:
							albumImageView.setImageBitmap(noPictureBitmap);
							break;
						case 1:
							albumImageView.setImageBitmap(result.artImage);
							break;
						case 2:
							// Not cached yet: show the placeholder and start the download
							albumImageView.setImageBitmap(noPictureBitmap);
							if (hasCoverArtOnPC) {
								AlbumArtPCRetrieveTask task = new AlbumArtPCRetrieveTask(
										this);
								task.disableDialog();
								task.execute(albumArtKey, albumImageView);
							} else {
								AlbumArtSearchTask task = new AlbumArtSearchTask(
										this);
								task.disableDialog();
								// The third argument is true only while an audiobook list is
								// playing.
								task.execute(
										albumArtKey,
										albumImageView,
										RepositoryCommandType.PlayAudiobookList == commandType);
							}
						}
					}
				}
			} else {
				albumImageView.setVisibility(View.GONE);
			}
		} else {
			musicTitle.setText(title);
			albumImageView.setVisibility(View.GONE);
		}

        // A ticker is needed when the text width plus 20 px exceeds the screen width minus 101 dp.
        // For example, at width 480 and density 1.5 the room is 328.5 px. A 320 px title gives
        // 340, so it scrolls from x 328.5 to -340 every 10 s, and its view width is widened to 340
        // so it is not clipped.
        if (musicTitle.getPaint().measureText(title) + 20.00f > screenWidth
                - (screenDensity * 101.00f)) {
			ViewGroup.LayoutParams layoutParams = musicTitle.getLayoutParams();
			layoutParams.width = (int) (musicTitle.getPaint()
					.measureText(title) + 20);
			Animation mAnimation = new TranslateAnimation(screenWidth
					- (screenDensity * 101.00f), -1 * ((musicTitle.getPaint()
					.measureText(title) + 20.00f)), START_POS_Y, END_POS_Y);
			mAnimation.setDuration(TICKER_DURATION);
			mAnimation.setRepeatMode(Animation.RESTART);
			mAnimation.setRepeatCount(Animation.INFINITE);
			musicTitle.setAnimation(mAnimation);
		} else {
			musicTitle.setAnimation(null);
			musicTitle.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		}

	}

	private void initButtons() {
		albumImageView = (ImageView) findViewById(R.id.album_art);
		musicTitle = (TextView) findViewById(R.id.musicTitle);
		subTitle = (TextView) findViewById(R.id.subtitle);
		spinner = (ImageView) findViewById(R.id.spinner);
		musicTitle.setTypeface(mainBoldFont);
		subTitle.setTypeface(mainFont);
		playButton = (Button) findViewById(R.id.playArrow);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPlay();
			}
		});
		pauseButton = (Button) findViewById(R.id.pauseBars);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pausePlay();
			}
		});
		forwardButton = (Button) findViewById(R.id.rightArrow);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a running player, forward restarts the service at index 0 with the
				// current command, and it does nothing before any command is set.
				AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
				if (mp != null) {
					mp.playNextAudio();
				} else if (commandType != null) {
					startAudioService(commandType, 0);
				}
			}
		});

		backwardButton = (Button) findViewById(R.id.leftArrow);
		backwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
				if (mp != null) {
					mp.playPreviousAudio();
				} else if (commandType != null) {
					startAudioService(commandType, 0);
				}
			}
		});

		uverseButton = (Button) findViewById(R.id.btnUVerse);
		uverseButton.setVisibility(View.GONE);
		
		shareButton = (Button) findViewById(R.id.btnShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onShareRequested();
		    }});
		shareButton.setVisibility(View.GONE);

		// Large screens between 590 and 610 px wide with a density near 1 get a dedicated circle
		// image.
		if (screenType == ScreenType.LargeScreen && (screenWidth < 610 && screenWidth > 590) && (screenDensity < 1.1 && screenDensity > 0.99)) {
			ImageView circle = (ImageView) findViewById(R.id.playercircle);
			circle.setImageResource(R.drawable.playercircle_600);
		}

	}

    public void onShareRequested() {
        AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
        if (mp != null) {
            List<PlayAddress> list = new ArrayList<PlayAddress>();
            // Only the current song is shared, passed through SharedResources to ContactShareView.
            list.add(mp.getTotalSongList().get(mp.getCurrentSongIndex()));
            SharedResources.getInstance().setSharedSongListItems(list);
            Intent i = new Intent(this, ContactShareView.class);
            startActivity(i);
        }
    }

	private void pausePlay() {
		AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
		// Pausing changes nothing unless the player reports PLAYING.
		if (mp != null && mp.getPlayerStatus() == AudioPlayerService.PlayerStatus.PLAYING) {
			showPlayButton();
			mp.pause();
		}
	}

	private void startPlay() {
        AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
        if (mp != null) {
            showPauseButton();
            mp.play();
        }
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Without setIntent, getIntent would still return the launching intent, and playMusic
		// would replay its old extras.
		setIntent(intent);
		playMusic();
	}

	public void playMusic() {
		int currentListIndex = 0;
		// Without extras, commandType keeps its previous value, which is null on first create, and
		// the index stays 0.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			// The extras must carry a valid RepositoryCommandType name under this key, or valueOf
			// throws.
			commandType = RepositoryCommandType.valueOf(extras
					.getString("repository_command_key"));
			if (commandType == RepositoryCommandType.ShowNowPlaying 
				|| commandType == RepositoryCommandType.ResumePlayAfterPurchase) {
			    // just display now
			} else {
                currentListIndex = extras.getInt("repository_selected_index");
			}
		}
		// For example, after a play command at index 5, ResumePlayAfterPurchase repeats that
		// command at index 0. If no command came before, commandType becomes null and only the
		// view is restored.
		if (commandType == RepositoryCommandType.ResumePlayAfterPurchase) {
			commandType = lastCommandType;
		} else {
			lastCommandType = commandType;
		}
		
		if (RepositoryCommandType.PlaySharedMusic == commandType) {
		    shareButton.setVisibility(View.GONE);
		}
		
		// Null and ShowNowPlaying only refresh the view from the running player.
		if (commandType != null
				&& commandType != RepositoryCommandType.ShowNowPlaying) {
			// start play
			AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
			if (mp == null) {
				startAudioService(commandType, currentListIndex);
			} else {
				mp.initPlay(commandType, currentListIndex);
			}
		} else {
			restorePlayerView();
		}
	}

	private void startAudioService(RepositoryCommandType playType,
			int currentListIndex) {
		Intent play = new Intent(this, AudioPlayerService.class);
		play.putExtra("PlayType", playType.toString());
		// The index travels as a string extra, next to the command name.
		play.putExtra("PositionIndex", String.valueOf(currentListIndex));
		startService(play);
	}

	private void restorePlayerView() {
		AudioPlayerService mp = AudioPlayerService.getAudioPlayer();
		if (mp != null) {
			if (spinner.getVisibility() != View.VISIBLE) {
				if (mp.isPlaying()) {
					showPauseButton();
				} else {
					showPlayButton();
				}
			}
			if (mp.getCurrentPlayingTitle() != null) {
				setMusicTitle(mp.getCurrentPlayingTitle());
			}
		}
	}

    @Override
    protected boolean isSkipSearchButton() {
        return true;
    }

}
