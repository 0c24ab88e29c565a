package com.brivitix.android.ui.searchable;

import com.brivitix.android.ui.SearchResultView;

/**
 * The displayable version for an audiobook retrieved from the search service
 */
public class AudiobookSearchResultView extends SearchResultView {
}
