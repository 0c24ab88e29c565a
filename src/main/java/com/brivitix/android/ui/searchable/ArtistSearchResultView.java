package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The displayable version for an artist retrieved from the search service
 */
public class ArtistSearchResultView extends SearchResultView {
}
