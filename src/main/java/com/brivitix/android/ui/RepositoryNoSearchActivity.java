/*
 * Repository screen without search: hides the inherited search button after parent setup and
 * reports it skipped.
 */
package com.brivitix.android.ui;

import android.os.Bundle;
import android.view.View;

public class RepositoryNoSearchActivity extends RepositoryActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // Skips hiding when parent setup assigned no button.
		  if(searchButton != null)
		  searchButton.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean isSkipSearchButton(){
		return true;
	}
}
