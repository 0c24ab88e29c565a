/*
 * Controls audio playback: play, pause, stop, step to next or previous, start from a position
 * chosen with a RepositoryCommandType, and report playing state and current title.
 */
package com.brivitix.android.player;

import com.brivitix.android.ui.util.RepositoryCommandType;

public interface IAudioPlayerService {

    void play();

    void pause();

    void stop();

    void playNextAudio();

    void playPreviousAudio();

    void initPlay(RepositoryCommandType repositoryCommand, int position);

    boolean isPlaying();

    String getCurrentPlayingTitle();

}
