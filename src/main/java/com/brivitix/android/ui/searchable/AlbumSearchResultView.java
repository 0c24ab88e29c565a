package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The displayable version for an album retrieved from the search service
 */
public class AlbumSearchResultView extends SearchResultView {
}
