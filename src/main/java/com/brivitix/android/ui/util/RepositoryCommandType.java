/*
 * Names twenty-one commands, grouped by prefix into Init, Item and Play families plus single
 * commands; declaration order fixes each ordinal().
 */
package com.brivitix.android.ui.util;

public enum RepositoryCommandType {
	InitSong, InitAlbum, InitArtist, InitPodcast, InitAudiobook, InitPlaylists,
	ItemSongOfAlbum, ItemAlbumOfArtist, ItemSongOfAlbumOfArtist, ItemSongOfPlaylist,
	PlaySongList, PlayAlbumList, PlayArtistList, PlayPlayList, PlayAlbumOfArtistList, PlayAudiobookList,
	ShowNowPlaying,
	InitUverse, InitMusicShare, PlaySharedMusic,
	ResumePlayAfterPurchase
}
