/*
 * Shows a splash screen for a shared-playlist link, then hands off to the playlist screen.
 * onCreate reads a friend id and a playlist id from the link in the launching intent. It then
 * posts a delayed task that closes this screen and opens RepositoryNoSearchActivity with the
 * InitMusicShare command and both ids as extras. A back press before the delay ends only cancels
 * the hand-off.
 */
package com.brivitix.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.brivitix.android.ui.util.ActivityTransitionHelper;
import com.brivitix.android.ui.util.RepositoryCommandType;

import java.util.List;

public class MusicShareStartView extends BaseActivity {

    /**
     * Splash delay in milliseconds, so one second.
     */
    protected static final int SPLASHTIME = 1000;

    private String friendId;
    private String friendPlaylistId;
    /**
     * Set to false by the back key and read once when the delayed task runs.
     */
    private boolean continueOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getData() != null) {
                Uri musicShareUri = intent.getData();
                List<String> paths = musicShareUri.getPathSegments();
                // Any other segment count leaves both ids null, and the hand-off still sends those
                // nulls as extras.
                if (paths != null && paths.size() == 2) {
                    // The segment order is chosen by length: for segments of 32 characters and
                    // then "x", the first becomes the playlist id and "x" the friend id; otherwise
                    // the first segment is the friend id.
                    if (paths.get(0).length() == 32) {
                        friendId = paths.get(1);
                        friendPlaylistId = paths.get(0);
                    }
                    else {
                        friendId = paths.get(0);
                        friendPlaylistId = paths.get(1);
                    }
                }
            }
        }

		/*
		 * Close this splash screen after a delay and open the shared
		 * playlist, unless the user pressed back or search meanwhile.
		 */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                if (continueOn) {
                    Intent mainIntent = new Intent(MusicShareStartView.this, RepositoryNoSearchActivity.class);
                    mainIntent.putExtra("repository_command_key", RepositoryCommandType.InitMusicShare.toString());
                    mainIntent.putExtra("repository_account_id", friendId);
                    mainIntent.putExtra("repository_term", friendPlaylistId);
                    MusicShareStartView.this.startActivity(mainIntent);
                    // The transition animation is applied only on API levels above DONUT.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                        ActivityTransitionHelper.transitActivity(MusicShareStartView.this, R.anim.fade, R.anim.hold);
                    }
                }
            }
        }, SPLASHTIME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only cancels the hand-off. The delayed task still runs and closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            continueOn = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isSkipSearchButton() {
        return true;
    }

}
