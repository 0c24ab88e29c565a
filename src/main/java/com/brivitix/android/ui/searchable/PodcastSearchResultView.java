package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The displayable version for a podcast retrieved from the search service
 */

public class PodcastSearchResultView extends SearchResultView {
}
