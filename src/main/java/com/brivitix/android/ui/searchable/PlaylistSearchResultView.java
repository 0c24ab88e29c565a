package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The displayable version for a playlist retrieved from the search service
 */
public class PlaylistSearchResultView extends SearchResultView {
}
