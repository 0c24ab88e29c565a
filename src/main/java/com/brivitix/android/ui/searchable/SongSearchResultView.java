package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The result of a song or ringtone search.
 */
public class SongSearchResultView extends SearchResultView {
}
