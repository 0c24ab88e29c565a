/*
 * Runs a metadata search from a search intent and shows the results in the inherited item list,
 * with paging through a "more" entry. handleIntent reads the search type, command type and
 * selected terms from the intent's app-data bundle (or the shared search bundle), plus the query
 * text, then starts InitialSearchWebTask. That task picks a track search (Song, Podcast,
 * Audiobook) or a list search (Album, Artist, Playlists, AlbumOfArtist) by searchType. It fetches
 * up to 100 results with a count, and after() stores or refills currentSearchResultsWithCount.
 * showNextMoreResult starts GetMoreResultTask, which fetches the page at getNextPageStartIndex and
 * appends it to that same object. Both tasks read searchType, queryTerm and selectedItemContent
 * from the activity, so these must be set before either task runs.
 */
package com.brivitix.android.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivitix.android.SharedResources;
import com.brivitix.android.cache.MetaDataAccessHelper;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

public class SearchResultView extends BaseItemListActivity {
    /**
     * Stays null until handleIntent finds an app-data bundle; both tasks and both after() methods
     * switch on it.
     */
    private MetaSearchType searchType = null;
    
    /**
     * Search text from the intent's SearchManager.QUERY extra, passed to every search call in both
     * tasks.
     */
    private String queryTerm;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The launching intent goes through the same path as later intents, so a search starts as
        // soon as the activity is created.
        handleIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
         // Replacing the stored intent makes later getIntent() calls return this newest search
         // rather than the one that first launched the activity.
         setIntent(intent);
         handleIntent(intent);
    }
    
    @Override
    protected void executeLastInitCommand() {
    	super.executeLastInitCommand();
    	
    	// Reruns the initial search from the fields already set by handleIntent; the intent is not
    	// read again.
    	InitialSearchWebTask searchTask = new InitialSearchWebTask(this);
		searchTask.execute();
    }
    
    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents change the fields and start a search; any other intent leaves
        // the current list as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
    		// When the search UI passed no app data, the bundle kept in SharedResources supplies
    		// the search context instead.
    		if(appData == null)
    			appData = SharedResources.getInstance().getSearchBundle();
    		if(appData != null)
            {
    			// Enum.valueOf throws IllegalArgumentException for an unknown name and
    			// NullPointerException when the key is missing.
    			searchType = MetaSearchType.valueOf(appData.getString("metadata_search_type"));
            	commandType = RepositoryCommandType.valueOf(appData.getString("repository_command_key"));
            	
            	// selectedItemContent is later passed as the first term of the AlbumOfArtist
            	// searches, ahead of queryTerm.
            	selectedItemContent = appData.getString("repository_term");
            	selectedItemParentContent = appData.getString("repository_parent_term");
            }
            
            // Read even when no bundle was found; the earlier searchType and terms then stay in
            // force for this query.
            queryTerm = intent.getStringExtra(SearchManager.QUERY);
            
            InitialSearchWebTask searchTask = new InitialSearchWebTask(this);
    		searchTask.execute();
        }
    }
    
    @Override
    protected MetaSearchType getCurrentSearchType() {
		return searchType;
    }
    
    @Override
    protected void showNextMoreResult() {
    	GetMoreResultTask getMoreTask = new GetMoreResultTask(this);
    	// The page fetch runs with the task's progress dialog turned off.
    	getMoreTask.disableDialog();
    	getMoreTask.execute();
    }
    
    @Override
	protected void initComponents() {
    	
	}
    
    @Override
    protected boolean isSkipSearchButton() {
    	return false;
    }
    
    /**
     * Fetches the first page of results and either fills the list or shows an error message.
     */
    protected class InitialSearchWebTask extends BetterAsyncTask<Void, Integer, TaskResult> {
        public InitialSearchWebTask(Context context) {
            super(context);
        }
        
		/**
		 * Maps the type to a genre string, e.g. Podcast gives "podcast" and Song gives an empty
		 * string. The search is marked successful only when the returned count is above zero.
		 */
		private void processPlayAddressTypeRequest(TaskResult ret, MetaSearchType searchType) throws DidiomWebServiceException {
        	String genre = null;
        	
        	switch(searchType) {
			case Song:
				genre = "";
				break;
			case Podcast:
				genre = "podcast";
				break;
			case Audiobook:
				genre = "audiobook";
				break;
			default:
				break;
        	}
        	
			// Asks for at most 100 tracks; the reported count, not the list size, decides success
			// below.
			PlayAddressesWithCount playAddressesWithCount = MetaDataAccessHelper.
					searchStreamTracksOpen(
							SharedResources.getInstance().getAccountInfo(),
							queryTerm,
							"",
							"",
							genre,
							100);
			if(playAddressesWithCount.getCount() > 0)
			{
				ret.setSuccessful(true);
				ret.setResult(playAddressesWithCount);
			}
			else {
	    		ret.setSuccessful(false);
	    		ret.setErrorMsg("Your search did not match any music.");
			}
        }

        /**
         * Maps the type to a list type and a no-result message: Album and AlbumOfArtist give 1,
         * Artist gives 2, and Playlists gives 3.
         */
        private void processStreamListItemTypeRequest(TaskResult ret, MetaSearchType searchType) throws DidiomWebServiceException {
        	String errMsg = null;
            int listType = 0;
            switch(searchType) {
            	case Album:
            	case AlbumOfArtist:
            		errMsg = "No Album could be found.";
            		listType = 1;
            		break;
            	case Artist:
            		errMsg = "No Artist could be found.";
            		listType = 2;
            		break;
            	case Playlists:
            		errMsg = "No Playlist could be found.";
            		listType = 3;
            		break;
            	default:
            		break;
            }
        	
			StreamListItemsWithCount streamListItemsWithCount;

			// AlbumOfArtist uses its own call, which takes selectedItemContent and queryTerm
			// together; the list type chosen above is then unused.
			if(searchType == MetaSearchType.AlbumOfArtist) {
				streamListItemsWithCount = MetaDataAccessHelper.searchAlbumsByArtistOpen(
											SharedResources.getInstance().getAccountInfo(),
											selectedItemContent,
											queryTerm,
											100);
			} else {
				streamListItemsWithCount = MetaDataAccessHelper.searchStreamListsOpen(
						SharedResources.getInstance().getAccountInfo(),
						queryTerm,
						listType,
						100);
			}

			// With a count of zero, the message chosen above becomes the error that after() shows.
			if(streamListItemsWithCount.getCount() > 0)
			{
				ret.setResult(streamListItemsWithCount);
				ret.setSuccessful(true);
			}
			else {
	    		ret.setSuccessful(false);
	    		ret.setErrorMsg(errMsg);
			}
    	}

		@Override
		protected TaskResult doCheckedInBackground(Context context, Void... params) {
            // With no account info, or a negative account ID, this fresh result is returned
            // without a search.
            TaskResult ret = new TaskResult();
            AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();
            if(accountInfo != null)
            {
            	try {
	        		// SettingView's sign-out sets the ID to -1, so a signed-out account skips the
	        		// search here.
	        		if(accountInfo.getAccountID() >= 0)
	        		{
						switch(searchType) {
							case Song:
							case Podcast:
							case Audiobook:
								processPlayAddressTypeRequest(ret, searchType);
								break;
							case Album:
							case Artist:
							case Playlists:
							case AlbumOfArtist:
								processStreamListItemTypeRequest(ret, searchType);
								break;
							default:
								break;
						}
	        		}
            	} catch (Exception e) {
            		Log.e("SearchResultView.metaSearch", e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage());
            		ret.setSuccessful(false);
            		ret.setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
            	}
            }
            
            return ret;
		}

		@Override
		protected void before(Context context) {
			Log.i("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.i("AsyncTask", "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			Log.i("AsyncTask", "onCancelled()");
		}

		@Override
		protected void after(Context context, TaskResult result) {
            // A failure that carries an error message is shown and logged to the server below; a
            // failure with no message changes nothing on screen.
            if(result.isSuccessful() && result.getResult() != null)
            {
            	Log.i("AsyncTask", "onPostExecute(): " + result);
            	switch(searchType) {
            		case Song:
            		case Podcast:
            		case Audiobook:
            			// reuse the current list when it already holds tracks
            			if(currentSearchResultsWithCount != null &&
            					!(currentSearchResultsWithCount instanceof StreamListItemsWithCount))
            			{
	            			PlayAddressesWithCount resultPlayAddresses = (PlayAddressesWithCount) result.getResult();
	            			PlayAddressesWithCount playAddressesWithCount = (PlayAddressesWithCount) currentSearchResultsWithCount;
	            			
	            			playAddressesWithCount.setCount(resultPlayAddresses.getCount());
	            			playAddressesWithCount.getAddresses().clear();
	            			playAddressesWithCount.getAddresses().addAll(resultPlayAddresses.getAddresses());
	            			
	            			// GetMoreResultTask removes this entry before appending a page and
	            			// adds it back afterwards, so the entry is kept inside the result
	            			// collection itself.
	            			addMoreResultItem(currentSearchResultsWithCount);
	            			refreshListView();
            			}
            			else
            			{
            		        currentSearchResultsWithCount = (PlayAddressesWithCount) result.getResult();
            		        addMoreResultItem(currentSearchResultsWithCount);
                            
                            renewListView();  
            			}
            			
            			break;
                    case Album:            	
                	case Artist:
                	case Playlists:
                	case AlbumOfArtist:
            			// reuse the current list when it already holds stream list items
            			if(currentSearchResultsWithCount != null &&
            					!(currentSearchResultsWithCount instanceof PlayAddressesWithCount))
            			{
	            			// Same in-place-or-replace choice as for tracks, mirrored for stream
	            			// list items.
	            			StreamListItemsWithCount resultList = (StreamListItemsWithCount) result.getResult();
	            			StreamListItemsWithCount streamListItemsWithCount = (StreamListItemsWithCount) currentSearchResultsWithCount;
	            			
	            			streamListItemsWithCount.setCount(resultList.getCount());
	            			streamListItemsWithCount.getItems().clear();
	            			streamListItemsWithCount.getItems().addAll(resultList.getItems());
	            			
	            			addMoreResultItem(currentSearchResultsWithCount);
	            			refreshListView();
            			}
            			else
            			{
            		        currentSearchResultsWithCount = (StreamListItemsWithCount) result.getResult();
            		        addMoreResultItem(currentSearchResultsWithCount);
                            
                            renewListView();
            			}
    	        		
                		break;
            	}
            }
            else if(result.getErrorMsg() != null)
            {
            	showErrorMessage(result.getErrorMsg());
            	
            	logExceptionToServer("SearchResultView.metaSearch", result.getErrorMsg());
            }
		}

		@Override
		protected void handleError(Context context, Exception ex) {
        	logExceptionToServer("SearchResultView.metaSearch", ex);
        	showErrorMessage(ex.getMessage());
		}
    }

    /**
     * Fetches the next page of 100 for the current search and appends it to
     * currentSearchResultsWithCount. It relies on the initial task having already set that object
     * to the type matching searchType.
     */
    protected class GetMoreResultTask extends BetterAsyncTask<Void, Integer, TaskResult> {
        public GetMoreResultTask(Context context) {
            super(context);
        }
        
        private void processPlayAddressTypeRequest(TaskResult ret, MetaSearchType searchType) throws DidiomWebServiceException {
        	String genre = null;
        	
        	switch(searchType) {
			case Song:
				genre = "";
				break;
			case Podcast:
				genre = "podcast";
				break;
			case Audiobook:
				genre = "audiobook";
				break;
			default:
				break;
        	}
        	
        	// The start index comes from the current collection, so each page follows the one
        	// before it. The stored count is not changed when a page is appended, so it keeps the
        	// total from the first search.
        	List<PlayAddress> playAddresses = MetaDataAccessHelper.searchStreamTracks(SharedResources.getInstance().getAccountInfo(),
        			queryTerm,
        			"",
        			"",
        			genre,
        			getNextPageStartIndex(currentSearchResultsWithCount),
        			100);
        	// An empty page counts as a failure, and after() then closes the activity.
        	if(playAddresses.size() > 0)
        	{
        		ret.setResult(playAddresses);
        		ret.setSuccessful(true);
        	}
        	else {
        		ret.setSuccessful(false);
        		ret.setErrorMsg("Your search did not match any music.");
			}
        }
        
        /**
         * Uses the same type-to-list-type mapping as the initial task, adding a start index for
         * paging.
         */
        private void processStreamListItemTypeRequest(TaskResult ret, MetaSearchType searchType) throws DidiomWebServiceException {
        	String errMsg = null;
            int listType = 0;
            switch(searchType) {
            	case Album:
            	case AlbumOfArtist:
            		errMsg = "No Album could be found.";
            		listType = 1;
            		break;
            	case Artist:
            		errMsg = "No Artist could be found.";
            		listType = 2;
            		break;
            	case Playlists:
            		errMsg = "No Playlist could be found.";
            		listType = 3;
            		break;
            	default:
            		break;
            }
        	
			List<StreamListItem> streamListItems;
			if(searchType == MetaSearchType.AlbumOfArtist) {
				streamListItems = MetaDataAccessHelper.searchAlbumsByArtist(
										SharedResources.getInstance().getAccountInfo(),
										selectedItemContent,
										queryTerm,
										getNextPageStartIndex(currentSearchResultsWithCount),
										100);
			} else {
				streamListItems = MetaDataAccessHelper.searchStreamLists(
						SharedResources.getInstance().getAccountInfo(),
						queryTerm,
						listType,
						getNextPageStartIndex(currentSearchResultsWithCount),
						100);
			}
        	
        	if(streamListItems.size() > 0)
        	{
        		ret.setResult(streamListItems);
        		ret.setSuccessful(true);
        	}
        	else {
        		ret.setSuccessful(false);
        		ret.setErrorMsg(errMsg);
			}
    	}
        
        
		@Override
		protected TaskResult doCheckedInBackground(Context context, Void... params) {
			TaskResult ret = new TaskResult();
            AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();
            if(accountInfo != null)
            {
            	try {
	        		if(accountInfo.getAccountID() >= 0)
	        		{
	    				// Same dispatch and error capture as the initial task, logged under the
	    				// "moreResult" tag.
	    				switch(searchType) {
		    				case Song:
		    				case Podcast:
		    				case Audiobook:
		    					processPlayAddressTypeRequest(ret, searchType);
		    					break;
		    				case Album:
		    				case Artist:
		    				case Playlists:
		    				case AlbumOfArtist:
		    					processStreamListItemTypeRequest(ret, searchType);
		    					break;
		    				default:
		    					break;
		    			}
	        		}
            	} catch (Exception e) {
            		Log.e("SearchResultView.moreResult", e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage());
            		ret.setSuccessful(false);
            		ret.setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
            	}
            }
            
            return ret;
		}

		@Override
		protected void before(Context context) {
			Log.d("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
			// isPreCaching is cleared on every exit path of this task: cancel, after() and
			// handleError.
			isPreCaching = false;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void after(Context context, TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			if(result.isSuccessful() && result.getResult() != null)
            {
            	switch(searchType) {
	        		case Song:
	        		case Podcast:
	            	case Audiobook:
	        			// These casts hold only while currentSearchResultsWithCount has the type
	        			// set by the initial search for the same searchType.
	        			List<PlayAddress> resultPlayAddresses = (List<PlayAddress>) result.getResult();
	        			PlayAddressesWithCount playAddressesWithCount = (PlayAddressesWithCount) currentSearchResultsWithCount;
	        			
	        			// Removing the "more" entry first and adding it back after the append
	        			// keeps it behind the new items.
	        			removeMoreResultItem(playAddressesWithCount);
	        			playAddressesWithCount.getAddresses().addAll(resultPlayAddresses);
	        			addMoreResultItem(currentSearchResultsWithCount);
			        	refreshListView();
	    	        	break;
	        		case Album:
	            	case Artist:
	            	case Playlists:
	            	case AlbumOfArtist:
            			List<StreamListItem> resultList = (List<StreamListItem>) result.getResult();
            			StreamListItemsWithCount streamListItemsWithCount = (StreamListItemsWithCount) currentSearchResultsWithCount;
            			
            			removeMoreResultItem(streamListItemsWithCount);
            			streamListItemsWithCount.getItems().addAll(resultList);
            			addMoreResultItem(currentSearchResultsWithCount);
			        	refreshListView();
            			
	        			break;
	        	}
            }
			else if(result.getErrorMsg() != null)
            {
				// Unlike the initial search, a failed page closes the activity once the message is
				// shown.
				showErrorMessageAndFinish(result.getErrorMsg());
            	
            	logExceptionToServer("SearchResultView.moreResult", result.getErrorMsg());
            }
			
			isPreCaching = false;
		}

		@Override
		protected void handleError(Context context, Exception ex) {
        	logExceptionToServer("SearchResultView.moreResult", ex);
        	showErrorMessage(ex.getMessage());
        	isPreCaching = false;
		}
    }   
}
