/*
 * Base screen for paged, scrollable result lists. Subclasses supply the search type, build their
 * own components and load the next page, while this class sizes and binds the list, draws rows and
 * routes taps, search, shuffle and share to other screens. Results live in
 * currentSearchResultsWithCount: addMoreResultItem appends a "Loading 100 More" placeholder row
 * when another page of 100 exists, onScroll asks showNextMoreResult for it near the bottom, and
 * removeMoreResultItem and getNextPageStartIndex help splice the next page in. Routing decisions
 * are made from commandType, and lists handed to the player or share screen travel through the
 * SharedResources singleton rather than inside the intent.
 */
package com.brivitix.android.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.ui.searchable.AlbumSearchResultView;
import com.brivitix.android.ui.searchable.ArtistSearchResultView;
import com.brivitix.android.ui.searchable.AudiobookSearchResultView;
import com.brivitix.android.ui.searchable.PlaylistSearchResultView;
import com.brivitix.android.ui.searchable.PodcastSearchResultView;
import com.brivitix.android.ui.searchable.SongSearchResultView;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.network.coverdownload.AlbumArtDataHelper;
import com.brivitix.network.coverdownload.AlbumArtPCRetrieveTask;
import com.brivitix.network.coverdownload.AlbumArtSearchTask;
import com.brivitix.network.vo.ListItemsWithCount;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class BaseItemListActivity extends AdsActivity implements AbsListView.OnScrollListener{
	
	/**
	 * Picks which search result screen onSearchRequested opens; AlbumOfArtist reuses the album
	 * result screen.
	 */
	protected enum MetaSearchType
	{
		Song,
		Album,
		Artist,
		Podcast,
		Audiobook,
		Playlists,
		AlbumOfArtist
	}
	
	private static final int MinAdsHeight= 0;
	private static final int MaxAdsHeight= 0;
	/**
	 * Bundle key under which the current MetaSearchType name is passed to the search screen and
	 * kept in SharedResources.
	 */
	protected static final String BOUNDLE_SEARCHKEY= "metadata_search_type";
	
	/**
	 * Drives every routing switch below (row taps, shuffle, share, art lookup for audiobooks), so
	 * subclasses must set it before the user can interact with the list.
	 */
	protected RepositoryCommandType commandType;
	/**
	 * Holder of the loaded rows plus the total count; when it is null, getCurrentItemListWithCount
	 * replaces it with an empty list on first access.
	 */
	protected ListItemsWithCount currentSearchResultsWithCount;	
	/**
	 * Term of the item this list was opened for; passed on as the parent term when drilling from
	 * an artist's albums into an album, and stored as the current artist for shuffle.
	 */
	protected String selectedItemContent;
	protected String selectedItemParentContent;
	protected Button searchButton;
	protected Button nowPlayingButton;
	protected Button refreshButton;
	protected Button shareButton;
	protected Button shuffleButton;		
	protected Bitmap noPictureBitmap;
	
	private ListView resultView;
	private SelectorAdapter dataAdapter;
	/**
	 * Guard so onScroll requests only one next page at a time; set here when a load starts and,
	 * within this class, cleared only in onCreate.
	 */
	protected boolean isPreCaching;
	
	private HashMap<String, Integer> indexer;
	
    private String[] sections = { "#", "A", "B", "C",
                                  "D", "E", "F", "G", "H", "I",
                                  "J", "K", "L", "M", "N", "O",
                                  "P", "Q", "R", "S", "T", "U",
                                  "V", "W", "X", "Y", "Z" } ;
	
	/**
	 * Packs the current search type, command and terms into the app data bundle and starts the
	 * system search aimed at the result screen matching getCurrentSearchType; returns true so the
	 * platform treats the request as handled.
	 */
	public boolean onSearchRequested() {
    	Bundle appData = new Bundle();
    	appData.putString(BOUNDLE_SEARCHKEY, this.getCurrentSearchType().toString());
    	appData.putString("repository_command_key", commandType.toString());
		appData.putString("repository_term", this.selectedItemContent);
		appData.putString("repository_parent_term", this.selectedItemParentContent);
		
    	SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		Class<?> classToSearch;
		switch (this.getCurrentSearchType()) {
			case Song:
				classToSearch = SongSearchResultView.class;
				break;
			case Album:
				classToSearch = AlbumSearchResultView.class;
				break;
			case Artist:
				classToSearch = ArtistSearchResultView.class;
				break;
			case Podcast:
				classToSearch = PodcastSearchResultView.class;
				break;
			case Audiobook:
				classToSearch = AudiobookSearchResultView.class;
				break;
			case Playlists:
				classToSearch = PlaylistSearchResultView.class;
				break;
			case AlbumOfArtist:
				classToSearch = AlbumSearchResultView.class;
				break;
			default:
				// Reached only if MetaSearchType gains a value the switch does not list; falls
				// back to the generic result screen.
				classToSearch = SearchResultView.class;
				break;
		}
		
		// Keep the search parameters in the shared resources as well
		SharedResources.getInstance().setSearchBundle(appData);
		
		// The bundle goes to the search screen as app data, and the same bundle stays reachable
		// through SharedResources for screens that read it there.
		searchManager.startSearch(null, false, new ComponentName(this, classToSearch), appData, false);
        return true;
    }
	
	protected abstract MetaSearchType getCurrentSearchType();
	protected abstract void initComponents();
	protected abstract void showNextMoreResult();
	
	/**
	 * Row last highlighted by the select or click listener, shared by both so a new highlight can
	 * first reset the old one.
	 */
	private View lastRow = null;
	/**
	 * Only notifies the existing adapter, which is bound to the list object present when it was
	 * created; use it after adding or removing items in place.
	 */
	protected void refreshListView() {
		 dataAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Needed when currentSearchResultsWithCount is replaced by a new object, because a new
	 * SelectorAdapter is the only way to pick up the new list instance.
	 */
	protected void renewListView() {
		dataAdapter= new SelectorAdapter(this);
		resultView.setAdapter(dataAdapter);
	}
	
	/**
	 * Subclasses may swap the layout, but it must still contain the ids looked up in onCreate;
	 * btnNowPlay and btnRefresh are used without null checks, btnSearch and btnShuffle are
	 * optional.
	 */
	protected int getContentViewResID() {
		return R.layout.itemlist;
	}
	
	/**
	 * When overridden to return false, rows never show art or subtitles, even if their title
	 * carries an album key.
	 */
	protected boolean isShowArtImage() {
		return true;
	}

	/**
	 * Height above the list in density-independent units; onCreate multiplies it by the device
	 * density.
	 */
	protected int getTopHeight() {
		return 55;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the layout before any findViewById below; adapter creation also runs
		// getCurrentItemListWithCount, so the adapter is bound to an empty list until a subclass
		// loads results and renews or refreshes the view.
		this.setContentView(this.getContentViewResID());
		
		dataAdapter = new SelectorAdapter(this);

		this.resultView = (ListView) findViewById(R.id.ListViewSearchResult);
		// List height in pixels is screen height minus the scaled top area and the status bar.
		// Example: screen 800, top 55, MinAdsHeight 0, density 1.5, status bar 38 gives 800 - 82.5
		// - 38 = 679.5, cut to 679 by the int cast.
		float resultViewHeight= SharedResources.getInstance().getScreenMeasures().getScreenHeight() - ((this.getTopHeight() + BaseItemListActivity.MinAdsHeight) * SharedResources.getInstance().getScreenMeasures().getDeviceDensity()) 
										 - (SharedResources.getInstance().getScreenMeasures().getStatusBarHeight());
		LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)resultViewHeight);		
		this.resultView.setLayoutParams(lp);
		
		this.resultView.setAdapter(this.dataAdapter);
		this.resultView.setOnItemSelectedListener(selectedListener);
		this.resultView.setOnItemClickListener(clickedListener);
		this.resultView.setOnScrollListener(this);
		// Reset so the first scroll to the end may trigger a page load.
		isPreCaching = false;
		
		noPictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nopicture);
		
		searchButton = (Button) this.findViewById(R.id.btnSearch);
		if (searchButton != null) {
			searchButton.setTypeface(mainBoldFont);
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSearchRequested();
				}
			});
		}
		
		nowPlayingButton = (Button) this.findViewById(R.id.btnNowPlay);
		nowPlayingButton.setTypeface(mainBoldFont);
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPlayerView();
			}
		});
		
		refreshButton = (Button) this.findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executeLastInitCommand();
			}
		});
		
		shuffleButton = (Button) this.findViewById(R.id.btnShuffle);
		if (shuffleButton != null) {
			shuffleButton.setTypeface(mainBoldFont);
			shuffleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only runs with at least one result; the player always starts from index 0,
					// and the command tells it which kind of list to play.
					if (currentSearchResultsWithCount != null && currentSearchResultsWithCount.getCount() > 0) { //proceed shuffle
						Intent playerIntent= new Intent(BaseItemListActivity.this, PlayerView.class);
						playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						switch (commandType) {
							case InitAlbum:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlayAlbumList.toString());
								break;
							case InitAudiobook:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlayAudiobookList.toString());
								break;
							case InitArtist:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlayArtistList.toString());
								break;
							case ItemAlbumOfArtist:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlayAlbumOfArtistList.toString());
								// The player is given the selected artist through SharedResources
								// for the album-of-artist command, since the intent carries no
								// term.
								SharedResources.getInstance().setCurrentSelectedArtist(selectedItemContent);
								break;
							case InitPlaylists:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlayPlayList.toString());
								break;
							case InitSong:
							case InitPodcast:
							case ItemSongOfAlbum:
							case ItemSongOfAlbumOfArtist:
							case ItemSongOfPlaylist:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlaySongList.toString());
								break;
							case InitMusicShare:
								playerIntent.putExtra("repository_command_key", RepositoryCommandType.PlaySharedMusic.toString());
								break;
						}
						
						playerIntent.putExtra("repository_selected_index", 0);
			    		
			    		// The cast must match the holder type: song-like command types are
			    		// expected to hold PlayAddressesWithCount and all others
			    		// StreamListItemsWithCount, otherwise the cast throws ClassCastException.
			    		switch (commandType) {
							case InitSong:
							case InitPodcast:
							case InitAudiobook:
							case ItemSongOfAlbum:
							case ItemSongOfAlbumOfArtist:
							case ItemSongOfPlaylist:
							case InitMusicShare:
								SharedResources.getInstance().setCurrentSongListItems(((PlayAddressesWithCount) currentSearchResultsWithCount).copyListItems(true));
								break;
							default:
								SharedResources.getInstance().setCurrentStreamListItems(((StreamListItemsWithCount) currentSearchResultsWithCount).copyListItems(true));
								break;
						}
						startActivity(playerIntent);
					}
				}
			});
		}
		
		initComponents();
	}

	/**
	 * Opens the player with ShowNowPlaying and no list, so whatever the player already holds is
	 * shown.
	 */
	private void showPlayerView() {
		Intent playerIntent= new Intent(this, PlayerView.class);
		playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		playerIntent.putExtra("repository_command_key", RepositoryCommandType.ShowNowPlaying.toString());
		
		startActivity(playerIntent);
	}
	
	/**
	 * Draws rows from the list returned by getCurrentItemListWithCount at construction time.
	 * Because rows are recycled, both branches of getView reset gravity, colour, typeface and
	 * visibility explicitly, or a reused placeholder row would leak its centred look into a normal
	 * item and the reverse.
	 */
	class SelectorAdapter extends ArrayAdapter {
		
		SelectorAdapter(Context ctxt) {
			super(ctxt, R.layout.itemlist_item, BaseItemListActivity.this.getCurrentItemListWithCount().getListItems());
		}
			
		public View getView(int position, View convertView, ViewGroup parent) {
			//show "Loading 100 More" at last
			SelectorWrapper wrapper= null;
			// The last position is treated as the placeholder only when isHasMoreResultItem is
			// set, matching the item addMoreResultItem appended.
			if ((position == BaseItemListActivity.this.getCurrentItemListWithCount().getListItems().size()-1) //last one
					&& BaseItemListActivity.this.getCurrentItemListWithCount().isHasMoreResultItem()) { //has more items
				if (convertView == null) {
					LayoutInflater inflater= BaseItemListActivity.this.getLayoutInflater();
					convertView= inflater.inflate(R.layout.itemlist_item, parent, false);
					wrapper= new SelectorWrapper(convertView);
					convertView.setTag(wrapper);
				}
				else {
					wrapper= (SelectorWrapper)convertView.getTag();
				}
				
				wrapper.getAlbumArtView().setVisibility(View.GONE);
				wrapper.getTitleView().setTextColor(BaseItemListActivity.this.getResources().getColor(R.drawable.menu_bg));
				wrapper.getTitleView().setGravity(Gravity.CENTER);
				wrapper.getTitleView().setTypeface(mainBoldFont);
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setGravity(Gravity.CENTER);
				wrapper.getTitleView().setText("Loading 100 More");
				// Shows the total from the server count, not the number of rows loaded so far.
				wrapper.getSubTitleView().setText(BaseItemListActivity.this.getCurrentItemListWithCount().getCount()+" results found");
				wrapper.getSubTitleView().setTypeface(mainFont);
			}
			else {//normal item
				if (null == convertView) {
					LayoutInflater inflater= BaseItemListActivity.this.getLayoutInflater();
					convertView= inflater.inflate(R.layout.itemlist_item, parent, false);
					wrapper= new SelectorWrapper(convertView);
					convertView.setTag(wrapper);
				}
				else {
					wrapper= (SelectorWrapper)convertView.getTag();
				}
				
				TextView title= wrapper.getTitleView();
				
				title.setTypeface(mainBoldFont);
				title.setGravity(Gravity.LEFT);
				title.setTextColor(getResources().getColor(R.color.black));
				wrapper.getSubTitleView().setVisibility(View.GONE);
				
				String itemTitle= BaseItemListActivity.this.getCurrentItemListWithCount().getListItems().get(position).getTitle();
				
				boolean hasCoverArtOnPC= false;
				
				// Titles containing " | " carry extra fields. Four parts, as "Song | Album |
				// Artist | true", give title "Song", art key "Album|Artist", subtitle "Artist" and
				// the cover flag true. Three parts, as "Album | Artist | false", give title
				// "Album" and key "Album|Artist". Any other count leaves the key null and shows
				// the whole raw string.
				if (itemTitle.contains(" | ")) {
					String[] itemStr= itemTitle.split("\\|");
					String albumArtKey= null;
					String subTitle= null;
					
					if (itemStr.length == 4) {//title | album | artist | has_cover_art_on_pc
						itemTitle= itemStr[0].trim();
						albumArtKey= itemStr[1].trim() + "|" + itemStr[2].trim();
						subTitle= itemStr[2].trim();
						hasCoverArtOnPC= Boolean.valueOf(itemStr[3].trim());
					}
					else if (itemStr.length == 3) {//title | artist | has_cover_art_on_pc
						itemTitle= itemStr[0].trim();
						albumArtKey= itemStr[0].trim() + "|" + itemStr[1].trim();
						subTitle= itemStr[1].trim();
						hasCoverArtOnPC= Boolean.valueOf(itemStr[2].trim());
					}					

					title.setText(itemTitle);
					
					// Without a key, or with art turned off, the else branch hides the image and
					// pads the title instead.
					if (albumArtKey != null && isShowArtImage()) {
						wrapper.getAlbumArtView().setVisibility(View.VISIBLE);
						// The image view is tagged with the key it now expects, so a fetch still
						// running for the row's previous item leaves it alone.
						wrapper.getAlbumArtView().setTag(albumArtKey);
						wrapper.getSubTitleView().setVisibility(View.VISIBLE);
						wrapper.getSubTitleView().setGravity(Gravity.LEFT);
						wrapper.getSubTitleView().setText(subTitle);
						wrapper.getSubTitleView().setTypeface(mainFont);

						// Keys naming an unknown album or artist skip the database and show the
						// placeholder picture, unless the flag says the cover can be fetched
						// anyway.
						if (albumArtKey.toLowerCase().contains("unknown") && !hasCoverArtOnPC) { //unknown album or artist
							wrapper.getAlbumArtView().setImageBitmap(noPictureBitmap);
						}
						else {
							// Each bound row opens and closes its own database helper; the query
							// result is read after close, so it must carry its data in its fields.
							AlbumArtDataHelper db= new AlbumArtDataHelper(BaseItemListActivity.this);
							
							AlbumArtDataHelper.QueryResult qr= db.getAlbumArt(albumArtKey);
							db.close();
							// Status 1 shows the stored bitmap and 0 shows the placeholder; status
							// 2 shows the placeholder and starts a background fetch, and any other
							// value leaves the image as the recycled row last had it.
							switch (qr.status) {
							case 1:
								wrapper.getAlbumArtView().setImageBitmap(qr.artImage);
								break;
							case 0:
								wrapper.getAlbumArtView().setImageBitmap(noPictureBitmap);
								break;
							case 2:
								// nothing cached yet, fetch the art in the background
								wrapper.getAlbumArtView().setImageBitmap(noPictureBitmap);
								// The tagged image view is passed to the task.
								if (hasCoverArtOnPC) {
									// The cover flag chooses the source: retrieval when the title
									// says a cover is available, otherwise a search task told
									// whether the list holds audiobooks. Both run without a
									// progress dialog so scrolling is not interrupted.
									AlbumArtPCRetrieveTask artPCRetrieveTask= new AlbumArtPCRetrieveTask(BaseItemListActivity.this);
									artPCRetrieveTask.disableDialog();
									artPCRetrieveTask.execute(albumArtKey, wrapper.getAlbumArtView());
								}
								else {
									AlbumArtSearchTask artSearchTask= new AlbumArtSearchTask(BaseItemListActivity.this);
									artSearchTask.disableDialog();
									artSearchTask.execute(albumArtKey, wrapper.getAlbumArtView(), Boolean.valueOf(RepositoryCommandType.InitAudiobook == commandType));
								}
								break;
							default:
								break;
							}
						}
					}
					else {
						title.setPadding(10, 10, 10, 10);
						wrapper.getAlbumArtView().setVisibility(View.GONE);
					}
				}
				else {
					title.setText(itemTitle);
					title.setPadding(10, 10, 10, 10);
					wrapper.getAlbumArtView().setVisibility(View.GONE);
				}
			}

			// Every row returns to the normal background, clearing a highlight that a recycled
			// view may still carry; hidden subtitle and image views are left untouched.
			wrapper.getItemLayout().setBackgroundResource(R.color.bggray);
			wrapper.getTitleView().setBackgroundResource(R.color.bggray);
			if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
				wrapper.getSubTitleView().setBackgroundResource(R.color.bggray);
			}
			if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
				wrapper.getAlbumArtView().setBackgroundResource(R.color.bggray);
			}
			
			return(convertView);
		}
	}
		
	/**
	 * Moves the highlight: the previous row goes back to the normal background, then the newly
	 * selected row and its visible parts get the highlight colour.
	 */
	AdapterView.OnItemSelectedListener selectedListener= new AdapterView.OnItemSelectedListener() {
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (lastRow != null) {
				SelectorWrapper wrapper= (SelectorWrapper)lastRow.getTag();
				wrapper.getTitleView().setBackgroundResource(R.color.bggray);
				if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
					wrapper.getSubTitleView().setBackgroundResource(R.color.bggray);
				}
				if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
					wrapper.getAlbumArtView().setBackgroundResource(R.color.bggray);
				}
				wrapper.getItemLayout().setBackgroundResource(R.color.bggray);
			}
			SelectorWrapper wrapper= (SelectorWrapper)view.getTag();
			wrapper.getTitleView().setBackgroundResource(R.color.highlightgray);
			if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
				wrapper.getSubTitleView().setBackgroundResource(R.color.highlightgray);
			}
			if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
				wrapper.getAlbumArtView().setBackgroundResource(R.color.highlightgray);
			}
			wrapper.getItemLayout().setBackgroundResource(R.color.highlightgray);

			
			lastRow = view;
		}

		// Clears lastRow so the next selection does not try to reset a row that lost focus.
		public void onNothingSelected(AdapterView<?> parent) {
			if (lastRow != null) {
				SelectorWrapper wrapper= (SelectorWrapper)lastRow.getTag();
				wrapper.getTitleView().setBackgroundResource(R.color.bggray);
				if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
					wrapper.getSubTitleView().setBackgroundResource(R.color.bggray);
				}
				if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
					wrapper.getAlbumArtView().setBackgroundResource(R.color.bggray);
				}
				lastRow = null;
			}
			
		}
	};
	
	/**
	 * Highlights the tapped row like the select listener, then opens the next screen chosen by
	 * commandType.
	 */
	AdapterView.OnItemClickListener clickedListener= new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (lastRow != null) {
				SelectorWrapper wrapper= (SelectorWrapper)lastRow.getTag();
				wrapper.getTitleView().setBackgroundResource(R.color.bggray);
				if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
					wrapper.getSubTitleView().setBackgroundResource(R.color.bggray);
				}
				if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
					wrapper.getAlbumArtView().setBackgroundResource(R.color.bggray);
				}
				wrapper.getItemLayout().setBackgroundResource(R.color.bggray);
			}
			SelectorWrapper wrapper= (SelectorWrapper)view.getTag();
			wrapper.getTitleView().setBackgroundResource(R.color.highlightgray);
			if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE) {
				wrapper.getSubTitleView().setBackgroundResource(R.color.highlightgray);
			}
			if (wrapper.getAlbumArtView().getVisibility() == View.VISIBLE) {
				wrapper.getAlbumArtView().setBackgroundResource(R.color.highlightgray);
			}
			wrapper.getItemLayout().setBackgroundResource(R.color.highlightgray);

			
			lastRow = view;
			
			// The placeholder row is recognised by its visible subtitle and its title text;
			// tapping it does nothing here, since the next page is loaded by onScroll.
			if (wrapper.getSubTitleView().getVisibility() == View.VISIBLE 
					&& wrapper.getTitleView().getText().toString().equalsIgnoreCase("Loading 100 More")) {
				return;
			}
			
			Intent newIntent= null;

			// Browse commands open a deeper list with the tapped title as the term, while playable
			// commands send the tapped position to the player and place a copy of the whole list
			// in SharedResources.
			switch (commandType) {
				case InitArtist:
					newIntent= new Intent(BaseItemListActivity.this, RepositoryActivity.class);
					newIntent.putExtra("repository_command_key", RepositoryCommandType.ItemAlbumOfArtist.toString());
					newIntent.putExtra("repository_term", wrapper.getTitleView().getText());
					break;
				case InitPlaylists:
					newIntent= new Intent(BaseItemListActivity.this, RepositoryNoSearchActivity.class);
					newIntent.putExtra("repository_command_key", RepositoryCommandType.ItemSongOfPlaylist.toString());
					newIntent.putExtra("repository_term", wrapper.getTitleView().getText());
					break;
				case InitAlbum:
					newIntent= new Intent(BaseItemListActivity.this, AlbumView.class);
					newIntent.putExtra("repository_command_key", RepositoryCommandType.ItemSongOfAlbum.toString());
					newIntent.putExtra("repository_term", wrapper.getTitleView().getText());
					break;
				case InitMusicShare:
					newIntent= new Intent(BaseItemListActivity.this, PlayerView.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					newIntent.putExtra("repository_command_key", RepositoryCommandType.PlaySharedMusic.toString());
					newIntent.putExtra("repository_selected_index", position);
					SharedResources.getInstance().setCurrentSongListItems(((PlayAddressesWithCount)currentSearchResultsWithCount).copyListItems(false));
					break;
				case InitSong:
				case InitPodcast:
				case InitAudiobook:
				case ItemSongOfAlbum:
				case ItemSongOfAlbumOfArtist:
				case ItemSongOfPlaylist: {
			    		newIntent= new Intent(BaseItemListActivity.this, PlayerView.class);
			    		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    		if (commandType == RepositoryCommandType.InitAudiobook) {
				    		newIntent.putExtra("repository_command_key", RepositoryCommandType.PlayAudiobookList.toString());
			    		}
			    		else {
				    		newIntent.putExtra("repository_command_key", RepositoryCommandType.PlaySongList.toString());
			    		}
			    		newIntent.putExtra("repository_selected_index", position);
			    		
			    		SharedResources.getInstance().setCurrentSongListItems(((PlayAddressesWithCount)currentSearchResultsWithCount).copyListItems(false));
					}
					break;
			case ItemAlbumOfArtist:
				newIntent= new Intent(BaseItemListActivity.this, AlbumView.class);
				// Drilling from an artist's album into its songs needs both the album title and
				// the artist, which is why the parent term is passed too.
				newIntent.putExtra("repository_command_key", RepositoryCommandType.ItemSongOfAlbumOfArtist.toString());
				newIntent.putExtra("repository_term", wrapper.getTitleView().getText());
				newIntent.putExtra("repository_parent_term", selectedItemContent);
				break;
			default:
				break;
			}
	
			startActivity(newIntent);
		}

	};	

	
	/**
	 * Never returns null: a missing holder or item list is replaced by an empty
	 * StreamListItemsWithCount with count 0, which later casts to PlayAddressesWithCount would not
	 * accept.
	 */
	@SuppressWarnings("unchecked")
	protected ListItemsWithCount getCurrentItemListWithCount() {
		if (currentSearchResultsWithCount == null || currentSearchResultsWithCount.getListItems() == null) {
			StreamListItemsWithCount emptyResult= new StreamListItemsWithCount();
			emptyResult.setCount(0);
			emptyResult.setItems(new ArrayList<>());
			currentSearchResultsWithCount= emptyResult;
		}
		
		return currentSearchResultsWithCount;
	}
	
	/**
	 * Records the refresh time and drops the current results, so the next access yields a fresh
	 * empty list; subclasses that override it are expected to reload.
	 */
	protected void executeLastInitCommand() {
		SharedResources.getInstance().setLastRefreshTimestamp(new Date().getTime());
		currentSearchResultsWithCount= null;
	}

	@SuppressWarnings("unchecked")
	protected void addMoreResultItem (ListItemsWithCount result) {
		if (result != null 
				&& result.getListItems() != null
				&& (result.getListItems().size()/100 < result.getCount()/100 //has more items
				|| (result.getListItems().size()/100 == result.getCount()/100 //full pages loaded, a partial one left
					&& result.getListItems().size()%100 == 0
					&& result.getListItems().size() < result.getCount()
					&& result.getCount()/100 > 0 //at least 100 items in total
				))) {
			result.setHasMoreResultItem(true);
			// The placeholder must match the element type of the holder's own list, so the
			// concrete holder class picks the item class.
			if (result instanceof PlayAddressesWithCount) {
				PlayAddress lastItem= new PlayAddress();
				lastItem.setTitle("Loading 100 More");
				
				((PlayAddressesWithCount)result).getAddresses().add(lastItem);
			}
			else {
				StreamListItem lastItem= new StreamListItem();
				lastItem.setTitle("Loading 100 More");
				
				((StreamListItemsWithCount)result).getItems().add(lastItem);
			}
		}
		else if (result != null) {
			result.setHasMoreResultItem(false);
		}
	}

	@SuppressWarnings("unchecked")
	protected void removeMoreResultItem(ListItemsWithCount result) {
		if (result != null && result.isHasMoreResultItem()) {
			result.getListItems().remove(result.getListItems().size()-1);
			result.setHasMoreResultItem(false);
		}
	}

	/**
	 * Ignores the placeholder, rounds the loaded count to a page number and returns the 1-based
	 * index after that page. Example: 101 rows with placeholder give 100 loaded, page 1, result
	 * 101; 150 rows without it give page 2, result 201; 0 rows give 1.
	 */
	protected int getNextPageStartIndex(ListItemsWithCount result) {
		int loadedSize= result.getListItems().size();
		if (result.isHasMoreResultItem()) {
			loadedSize--;
		}
		
		int pageNumber= loadedSize/100 + 1;
	    if (loadedSize%100 == 0) {
	    	pageNumber= loadedSize/100;
	    }
	    
		return pageNumber * 100 + 1;
	}
	
	/**
	 * Prefetches when the visible window reaches within 20 rows of the end. Example: 101 rows,
	 * first visible 75 and 6 visible gives 81 >= 81, so showNextMoreResult runs once and
	 * isPreCaching blocks repeats until it is cleared.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		synchronized (this) {
			 if((firstVisibleItem+visibleItemCount) >= (totalItemCount-20) && totalItemCount != 0
					&& this.getCurrentItemListWithCount().isHasMoreResultItem() && this.isPreCaching == false) {
				 isPreCaching = true;
				 //Handle the end of page
				 showNextMoreResult();
			 }
	     }
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	 }	
	
	/**
	 * Only song-like lists are copied to SharedResources before opening the share screen; for
	 * other command types the share screen opens with whatever shared list was stored before.
	 */
	public void onShareRequested() {
		switch (commandType) {
			case InitSong:
			case InitPodcast:
			case InitAudiobook:
			case ItemSongOfAlbum:
			case ItemSongOfAlbumOfArtist:
			case ItemSongOfPlaylist: {
		    		SharedResources.getInstance().setSharedSongListItems(((PlayAddressesWithCount)currentSearchResultsWithCount).copyListItems(false));
				}
				break;
		}
		
		Intent newIntent= new Intent(BaseItemListActivity.this, ContactShareView.class);
		startActivity(newIntent);
	}
	
	/**
	 * Per-row holder stored as the row view's tag; each getter looks its child view up once and
	 * caches it. The listeners cast every row's tag to this class, which holds because getView
	 * tags each row it inflates.
	 */
	class SelectorWrapper{
		View row= null;
		TextView label = null;
		TextView sublabel = null;
		ImageView albumArt = null;
		LinearLayout linearLayout = null;
		SelectorWrapper(View row) {
			this.row= row;
		}
		
		LinearLayout getItemLayout() {
			if (linearLayout == null) {
				linearLayout = (LinearLayout)row.findViewById(R.id.item_layout);
			}
			return linearLayout;
		}
		
		TextView getTitleView() {
			if (label==null) {
				label= (TextView)row.findViewById(R.id.title);
			}
			return(label);
		}
		
		TextView getSubTitleView() {
			if (sublabel==null) {
				sublabel= (TextView)row.findViewById(R.id.subtitle);
			}
			return(sublabel);
		}
		
		ImageView getAlbumArtView() {
			if (albumArt==null) {
				albumArt= (ImageView)row.findViewById(R.id.album_art);
			}
			return(albumArt);
		}
	}
}
