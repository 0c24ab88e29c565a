/*
 * Common base for the app's activities. On creation it loads two bundled typefaces from assets and
 * classifies the screen. Across onCreate, onResume and onPause it keeps activityContext and the
 * shared singleton pointing at the foreground activity, or at null while paused. It also offers
 * error dialogs, one of which can finish the activity, and fire-and-forget exception logging that
 * posts to a web service from a background task. Subclasses decide through isSkipSearchButton
 * whether the hardware search key is ignored, and they get one options menu for sharing the app
 * and going home.
 */
package com.brivitix.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivitix.android.SharedResources;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.webutils.WebService;
import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;

public abstract class BaseActivity extends BetterDefaultActivity {

	/**
	 * Key names for subclass use; nothing in this class reads them.
	 */
	protected static final String RepositorySelectedItemIndex = "repository_selected_index";
	protected static final String RepositorySelectedItemTerm = "repository_term";
	protected static final String RepositorySelectedItemParentTerm = "repository_parent_term";
	protected static final String RepositoryCommandKey = "repository_command_key";
	protected static final String RepositoryAccountId = "repository_account_id";
	
	protected enum ScreenType {SmallScreen, NormalScreen, LargeScreen, XLargeScreen}
	
	/**
	 * Carries the arguments of one log call into the background task.
	 */
	private class LogInput {
		public String functionName;
		public String message;
	}

	/**
	 * Set on create and resume and cleared on pause, so it is null whenever the activity is not in
	 * the foreground.
	 */
	protected BaseActivity activityContext;
	protected int screenWidth;
	protected int screenHeight;
	protected Typeface mainFont;
	protected Typeface mainBoldFont;
	protected ScreenType screenType;
	protected float screenDensity;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		activityContext = this;
		// Registers this activity in the singleton so callers of it can reach the current
		// activity.
		SharedResources.getInstance().setCurrentActivityContext(this);
		
		mainFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
		mainBoldFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaBold.ttf");
		
		// Must run in onCreate, before subclass code reads screenWidth, screenHeight,
		// screenDensity or screenType.
		checkIfHD();
	}

	@Override
	public void onResume() {
		super.onResume();
		activityContext = this;
		SharedResources.getInstance().setCurrentActivityContext(this);
	}

	public void onPause() {
		super.onPause();
		activityContext = null;
		// Clearing it keeps the singleton from holding a paused activity; the next onResume puts
		// it back.
		SharedResources.getInstance().setCurrentActivityContext(null);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns down every search request.
		return false;
	}

	abstract protected boolean isSkipSearchButton();
	
	// classifies the screen size from its density and pixel dimensions
	private void checkIfHD() {
		// Density picks a band, then pixel size picks a type within it. Example: density 1.0 at
		// 480x800 fails the 330x490 test but fits 610x1030, giving LargeScreen. A density of 1.6
		// or more skips every test and stays NormalScreen.
		Display display = getWindowManager().getDefaultDisplay(); 
		screenHeight = display.getHeight();
		screenWidth = display.getWidth(); 
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		screenDensity = displaymetrics.density;
		screenType = ScreenType.NormalScreen;
		
		if (screenDensity < 0.9) {
			if (screenWidth < 250 && screenHeight < 330)
				screenType = ScreenType.SmallScreen;
			else if (screenWidth < 250 && screenHeight < 440)
				screenType = ScreenType.NormalScreen;
			else if (screenWidth < 490 && screenHeight < 860)
				screenType = ScreenType.LargeScreen;
			else
				screenType = ScreenType.XLargeScreen;
		} else if (screenDensity < 1.1) {
			
			if (screenWidth < 330 && screenHeight < 490)
				screenType = ScreenType.NormalScreen;
			else if (screenWidth < 610 && screenHeight < 1030)
				screenType = ScreenType.LargeScreen;
			else
				screenType = ScreenType.XLargeScreen;
			
		} else if (screenDensity < 1.6) {
			
			if (screenWidth < 490 && screenHeight < 650)
				screenType = ScreenType.SmallScreen;
			else if (screenWidth < 610 && screenHeight < 1030)
				screenType = ScreenType.NormalScreen;
			else
				screenType = ScreenType.XLargeScreen;
			
		}
		
	}

	/**
	 * Shows an alert whose Ok button only closes it; a message containing the upgrade phrase also
	 * gets an Upgrade button that opens a store listing. A null message throws at the contains
	 * check. That and any other exception are caught, so no dialog appears and the caller is not
	 * told.
	 */
	public void showErrorMessage(String errorMsg)
	   {
	        try
	 		{
	 	        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	 	        alertbox.setMessage(errorMsg);
	 	        
	 	        if(errorMsg.contains("upgrade to premium version")){
		 			alertbox.setPositiveButton("Upgrade", new DialogInterface.OnClickListener(){
		 				@Override
		 				public void onClick(DialogInterface arg0, int arg1) {   
		 					startActivity(new Intent(Intent.ACTION_VIEW, 
		 							Uri.parse("market://details?id="+"com.example.android.jetboy"))); 
		 				}
		 		    });	
	 	        }
	 			
	 	        alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
	 		    {
	 		    	public void onClick(DialogInterface arg0, int arg1) {
	 		    	}
	 		    });
	 	        
	 	        alertbox.show();
	 	        
	 		}catch (Exception e) {
	 		}
	   }
	
	/**
	 * Same dialog without the upgrade case, except that Ok also finishes the activity; finish runs
	 * only from that button. Failures are dropped in the same way.
	 */
	public void showErrorMessageAndFinish(String errorMsg)
	   {
	        try
	 		{
	 	        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	 	        alertbox.setMessage(errorMsg);
	 			alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
	 		    {
	 		    	public void onClick(DialogInterface arg0, int arg1) {
	 		    		finish();
	 		    	}
	 		    });
	 	        
	 	        alertbox.show();
	 		}catch (Exception e) {
	 		}
	   }
	
	
	/**
	 * The message is the exception's localized text, a space, then the cause's localized text or
	 * nothing; a null exception sends an empty message. Unlike the string overload, this one
	 * leaves the task's dialog enabled.
	 */
	public final void logExceptionToServer(String functionName, Exception ex ) {
		LogInput input = new LogInput();
		input.functionName = functionName;
		
		if (ex == null)
			input.message = "";
		else
			input.message = ex.getLocalizedMessage() + " " + (ex.getCause() != null ? ex.getCause().getLocalizedMessage() : "");

		LogExceptionWebTask task = new LogExceptionWebTask(this);
		task.execute(input);
		
	}
	
	/**
	 * Sends the given text as is, with the task's dialog turned off.
	 */
	public final void logExceptionToServer(String functionName, String message) {
		LogInput input = new LogInput();
		input.functionName = functionName;
		
		input.message = message;

		LogExceptionWebTask task = new LogExceptionWebTask(this);
		task.disableDialog();
		task.execute(input);
		
	}

	/**
	 * Posts one log entry off the UI thread. Every hook except the background work is empty, so
	 * errors and results are ignored.
	 */
	private class LogExceptionWebTask extends BetterAsyncTask<LogInput, Integer, Void> {

		public LogExceptionWebTask(Context arg0) {
			super(arg0);
		}

		@Override
		protected void handleError(Context arg0, Exception arg1) {
		}

		@Override
		protected void before(Context arg0) {
		}

		@Override
		protected Void doCheckedInBackground(Context arg0, LogInput... params) {
			// Account info is read when the task runs, not when it was queued. Only params[0] is
			// sent, and failures of the web call are swallowed.
			AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();
			
			try {
			WebService.logExceptionToServer(accountInfo, params[0].functionName, params[0].message);
			} catch (Exception e) {}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void after(Context arg0, Void result) {
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		// For the search key, a subclass that skips it gets false: the event is reported as
		// unhandled and never reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && isSkipSearchButton()) {
			return false;
		} else {
			return  super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // Every activity gets the same root menu, and returning true lets it show.
	    inflater.inflate(R.menu.root_menu, menu);
	    
	    return true;
	}
	
	/**
	 * Returns true for every item, even ids that match no case below.
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.tellfriend:
	    	  // Opens a plain-text share sheet with a fixed subject and a store link.
	    	  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	          sharingIntent.setType("text/plain");
	          sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Snap Music for Android");
	          sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Get Snap Music from Android Market! https://market.android.com/details?id=com.brivitix.android.ui");
	          startActivity(sharingIntent);
	          break;

	    case R.id.home:
	        // Finishes this activity, then starts RootView with NEW_TASK and SINGLE_TOP, so an
	        // instance already at the top of the task is reused instead of stacked.
	        finish();
	      
	        Intent i = new Intent(this, RootView.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(i);
	        break;
	        
	      
	    }
	    return true;
	}
	
	
}
